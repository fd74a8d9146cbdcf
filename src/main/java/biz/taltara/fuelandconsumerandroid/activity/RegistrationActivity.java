/*
 * Shows a registration form, fills it with the values the server already holds for the member, and
 * sends the edited values back as a customer association request. onCreate wires the views, starts
 * a one-shot device location lookup and asks the server for the registration fields; the form
 * stays invisible until that reply arrives. When location permission is already held, the last
 * known location is reverse-geocoded to fill an empty city and zip and to pick a state. A
 * successful submit stores the registered flag, theme values and a one-line address in shared
 * preferences, then returns to the main screen.
 */
package biz.taltara.fuelandconsumerandroid.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import biz.taltara.fuelandconsumerandroid.R;
import biz.taltara.fuelandconsumerandroid.adapters.KVAdapter;
import biz.taltara.fuelandconsumerandroid.adapters.KVPair;
import biz.taltara.fuelandconsumerandroid.fragments.DatePickerFragment;
import biz.taltara.fuelandconsumerandroid.model.FLData;
import biz.taltara.fuelandconsumerandroid.model.MPITransport;
import biz.taltara.fuelandconsumerandroid.model.Model;
import biz.taltara.fuelandconsumerandroid.validation.PhoneValidator;
import biz.taltara.fuelandconsumerandroid.validation.ZipcodeValidator;
import biz.taltara.fuelandconsumerandroid.xpathelement.XPathElement;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.xpath.XPathExpressionException;

/**
 * Acts as its own date-set, location and Google API client listener, so each callback below
 * updates this activity's views directly.
 */
public class RegistrationActivity extends AppCompatActivity
        implements DatePickerDialog.OnDateSetListener, LocationListener,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Holds the date of birth as MM/dd/yyyy text; the date picker reads it and writes it, and
     * updateAccountInfo parses it on submit.
     */
    private TextView dateOfBirth;
    private EditText city;
    private Spinner state;
    /**
     * Resource strings backing the state spinner; a spinner position equals the index into this
     * array, which setStateSelection relies on.
     */
    private String[] stateArray;
    private EditText zip;
    private EditText phone;


    private Spinner gender;
    /**
     * Resource strings backing the gender spinner, indexed the same way as stateArray.
     */
    private String[] genderArray;

    /**
     * Display format for the DOB label, e.g. 15 March 1990 shows as 03/15/1990; parse and format
     * both use it, so a label it wrote parses back to the same day.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

    /**
     * Field name to value from the registration fields reply; a name that appears twice keeps the
     * later value.
     */
    private HashMap<String, String> fieldmap = new HashMap<>();

    private FusedLocationProviderApi fusedLocationProviderApi;
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    /**
     * 1000 ms * 30 = 30000 ms, used as both the normal and the fastest interval.
     */
    private static final long LOCATION_INTERVAL = 1000 * 30;
    /**
     * Request code passed to requestPermissions when location permission is missing.
     */
    private static final int PERMISSION_REQUEST_ACCESS_LOCATION = 1234;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        // Action bar gradient runs from the member's foreground color at the top to opaque black
        // at the bottom.
        getSupportActionBar().setBackgroundDrawable(
                new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] {Model.getInstance().getForegroundColor(),0xff000000}
                )
        );
        dateOfBirth = (TextView) findViewById(R.id.tvDOB);

        city = (EditText) findViewById(R.id.etCity);

        state = (Spinner) findViewById(R.id.spState);
        stateArray = getResources().getStringArray(R.array.state_array);
        // Each row is a KVPair; getStateSelection sends the selected pair's key, not its display
        // text.
        state.setAdapter(new KVAdapter(this, R.layout.kvpair_listview_row, stateArray));

        zip = (EditText) findViewById(R.id.etZipcode);
        // The zip field is watched by ZipcodeValidator while typing; on submit its text goes
        // through ZipcodeValidator.unformat before it is sent.
        zip.addTextChangedListener(new ZipcodeValidator(zip, false));

        gender = (Spinner) findViewById(R.id.spGender);
        genderArray = getResources().getStringArray(R.array.gender_array);
        KVAdapter kva = new KVAdapter(this, R.layout.kvpair_listview_row, genderArray);
        // Gender rows hide the key column, but getGenderSelection still sends the key.
        kva.setShowKeyField(false);
        gender.setAdapter(kva);

        phone = (EditText) findViewById(R.id.etPhone);
        // The phone text goes through PhoneValidator.unformat on submit before it is sent as
        // loyaltyTokenPhoneNumber.
        phone.addTextChangedListener(new PhoneValidator(phone, false));

        // Location results arrive asynchronously in onConnected, before or after the server reply;
        // each fills only the fields it handles.
        getLocationInfo();
        // Must run after the views above are bound, because its callbacks write into them and into
        // the spinners' adapters.
        getRequiredFields();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Sends a registrationFieldsReq for the current member and, on success, copies the returned
     * values into the form.
     */
    private void getRequiredFields() {
        final MPITransport mpiTransport = new MPITransport(this);

        Date reqdate = new Date();
        String reqtimestamp = mpiTransport.formatXMLDate(reqdate);
        // Timestamp and transaction ID come from the same Date, so both describe the same moment.
        String tid = mpiTransport.sdfTranID.format(reqdate);
        String loyaltyTokenValue = Model.getInstance().getMemberNumber();
        String clientKey = Model.getInstance().getClientKey();

        String request = "" +
                "<?xml version='1.0' encoding='utf-8'?>\n" +
                "<MPIPartnerInterface>\n" +
                "  <mobileProgramGroup>" +  Model.getInstance().getMobileGroupName() + "</mobileProgramGroup>\n" +
                "  <registrationFieldsReq>\n" +
                "    <loyaltyToken tokenType='memberNumber'>" + loyaltyTokenValue + "</loyaltyToken>\n" +
                "    <clientKey>" + clientKey + "</clientKey>\n" +
                "    <transactionDateTime>" + reqtimestamp + "</transactionDateTime>\n" +
                "    <transactionID>" + tid + "</transactionID>\n" +
                "  </registrationFieldsReq>\n" +
                "</MPIPartnerInterface>";

        final View mainview = findViewById(R.id.activity_registration);
        // The form stays hidden while the request is pending; complete() shows it again on
        // success, fail or exception, while a transport error closes the screen instead.
        mainview.setVisibility(View.INVISIBLE);

        mpiTransport.send(request, new MPITransport.RequestFunctor() {

            // Leaves the form's visibility unchanged.
            @Override
            public void onSystemMessage(XPathElement root) {

            }

            @Override
            public void onSuccess(XPathElement document) throws XPathExpressionException {
                // Called before parsing, so the form becomes visible even if reading the fields
                // below throws.
                complete();
                // Each field element carries its data in the name, value and required attributes.
                List<XPathElement> fieldsElements =
                        document.getElements("//fields/field");
                for(XPathElement e : fieldsElements) {
                    final String name  = e.getSingleElement("@name").toString();
                    final String value = e.getSingleElement("@value").toString();
                    final String required = e.getSingleElement("@required").toString();

                    fieldmap.put(name, value);
                }

                ((EditText)findViewById(R.id.etFirstName)).setText(fieldmap.get("firstName"));
                ((EditText)findViewById(R.id.etLastName)).setText(fieldmap.get("lastName"));
                ((EditText)findViewById(R.id.etMiddleName)).setText(fieldmap.get("middleName"));
                ((EditText)findViewById(R.id.etAddress1)).setText(fieldmap.get("address1"));
                ((EditText)findViewById(R.id.etAddress2)).setText(fieldmap.get("address2"));
                ((EditText)findViewById(R.id.etCity)).setText(fieldmap.get("city"));
                // Picks the first state entry containing the returned text; a missing or empty
                // value leaves the spinner where it is.
                setStateSelection(fieldmap.get("state"));
                ((EditText)findViewById(R.id.etZipcode)).setText(fieldmap.get("zip"));
                // The server's DOB is parsed with the transport's XML date format and redisplayed
                // as MM/dd/yyyy; a parse failure shows a toast and leaves the label unchanged.
                String dob = fieldmap.get("DOB");
                try {
                    Date date = mpiTransport.parseXMLDate(dob);
                    ((TextView)findViewById(R.id.tvDOB)).setText(sdf.format(date));
                } catch (ParseException e1) {
                    Toast.makeText(RegistrationActivity.this, "could not parse DOB", Toast.LENGTH_SHORT).show();
                }
                // Same matching rule as the state selection.
                setGenderSelection(fieldmap.get("gender"));
                ((EditText)findViewById(R.id.etEmail)).setText(fieldmap.get("email"));
                ((EditText)findViewById(R.id.etPhone)).setText(fieldmap.get("loyaltyTokenPhoneNumber"));

            }

            @Override
            public void onFail(XPathElement document) {
                // Shows the form with whatever it already holds, without filling it from the
                // reply.
                complete();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport errors show a toast and close the activity, so the hidden form is
                // never shown.
                Toast.makeText(RegistrationActivity.this,
                        "Error Contacting Server, try again later",Toast.LENGTH_LONG).show();
                finish();
            }

            private void complete() {
                mainview.setVisibility(View.VISIBLE);
            }

            @Override
            public void onException(Exception e) {
                complete();
            }
        });
    }

    /**
     * Takes a View so it can serve as a click handler; the submit work is done by
     * updateAccountInfo.
     */
    public void doAccountUpdate(View view){
        updateAccountInfo();
    }

    /**
     * Reads every form field, builds a customerAssociationReq from them and sends it; the reply
     * decides whether the member is saved as registered.
     */
    private void updateAccountInfo() {
        final MPITransport mpiTransport = new MPITransport(this);

        Date reqdate = new Date();
        String reqtimestamp = mpiTransport.formatXMLDate(reqdate);
        String tid = mpiTransport.sdfTranID.format(reqdate);
        String loyaltyTokenValue = Model.getInstance().getMemberNumber();
        String clientKey = Model.getInstance().getClientKey();

        String firstName = ((EditText)findViewById(R.id.etFirstName)).getText().toString();
        String lastName = ((EditText)findViewById(R.id.etLastName)).getText().toString();
        String middleName = ((EditText)findViewById(R.id.etMiddleName)).getText().toString();
        String address1 = ((EditText)findViewById(R.id.etAddress1)).getText().toString();
        String address2 = ((EditText)findViewById(R.id.etAddress2)).getText().toString();
        String city = ((EditText)findViewById(R.id.etCity)).getText().toString();
        // State and gender are sent as the selected pair's key.
        String state = getStateSelection();
        String zipcode = ZipcodeValidator.unformat(((EditText)findViewById(R.id.etZipcode)).getText().toString());
        Date dob;
        // If the label is empty or not in MM/dd/yyyy form, the DOB falls back to 1 January 2000.
        try {
            dob = sdf.parse(((TextView) findViewById(R.id.tvDOB)).getText().toString());
        } catch (ParseException e) {
            // Only year, month and day are set, so the current time of day stays in the Date;
            // MONTH 0 is January.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, 2000);
            calendar.set(Calendar.MONTH, 0);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            dob = calendar.getTime();
        }
        String formattedDob = mpiTransport.formatXMLDate(dob);
        String gender = getGenderSelection();
        String email = ((EditText)findViewById(R.id.etEmail)).getText().toString();
        String phoneNumber = PhoneValidator.unformat(((EditText)findViewById(R.id.etPhone)).getText().toString());


        // A middle name of only spaces counts as empty, and the middleName element is then left
        // out of the request.
        boolean middleNameFilled = middleName != null && middleName.trim().length() > 0;
        boolean dobFilled = formattedDob != null;

        // free-text fields are escaped so they cannot break the XML request
        String request = "" +
                "<?xml version='1.0' encoding='utf-8'?>\n" +
                "<MPIPartnerInterface>\n" +
                "  <mobileProgramGroup>" +  Model.getInstance().getMobileGroupName() + "</mobileProgramGroup>\n" +
                "  <customerAssociationReq>\n" +
                "    <loyaltyToken tokenType='memberNumber'>" + loyaltyTokenValue + "</loyaltyToken>\n" +
                "    <clientKey>" + clientKey + "</clientKey>\n" +
                "    <transactionDateTime>" + reqtimestamp + "</transactionDateTime>\n" +
                "    <transactionID>" + tid + "</transactionID>\n" +
                "    <firstName>" + TextUtils.htmlEncode(firstName) + "</firstName>\n" +
                "    <lastName>" + TextUtils.htmlEncode(lastName) + "</lastName>\n" +
                (
                        middleNameFilled ?
                                "    <middleName>" + TextUtils.htmlEncode(middleName) + "</middleName>\n" : ""
                )+
                "    <address1>" + TextUtils.htmlEncode(address1) + "</address1>\n" +
                "    <address2>" + TextUtils.htmlEncode(address2) + "</address2>\n" +
                "    <city>" + TextUtils.htmlEncode(city) + "</city>\n" +
                "    <state>" + state + "</state>\n" +
                "    <zip>" + zipcode + "</zip>\n" +
                (
                        dobFilled ?
                                "    <DOB>" + formattedDob + "</DOB>\n" : ""
                )+
                "    <gender>" + gender + "</gender>\n" +
                "    <email>" + TextUtils.htmlEncode(email) + "</email>\n" +
                "    <loyaltyTokenPhoneNumber>" + phoneNumber + "</loyaltyTokenPhoneNumber>\n" +
                "  </customerAssociationReq>\n" +
                "</MPIPartnerInterface>";

        // The success callback reads address1, city, state and zipcode from the enclosing method,
        // so those values are captured as they were when the request was sent.
        mpiTransport.send(request, new MPITransport.RequestFunctor() {
            @Override
            public void onSuccess(XPathElement document) throws XPathExpressionException {
                // onRegistrationSuccess
                SharedPreferences.Editor editor = FLData.getPref(RegistrationActivity.this).edit();
                // Marks the member as registered whether or not theme data comes back.
                editor.putBoolean(FLData.RegisteredUser, true);
                // With themeInfo present, the logo URL, color and partner name are stored; without
                // it, they are removed so an earlier partner's theme is not kept.
                if(document.getSingleElement("//themeInfo") != null) {
                    String logoURL = "" + document.getSingleElement("//themeInfo/logoURL");
                    editor.putString(FLData.LogoURL, logoURL);

                    // parseInt reads base 10, so a value that is not a signed decimal throws
                    // NumberFormatException out of onSuccess before commit, and nothing in this
                    // editor is saved.
                    int foregroundColor =
                            Integer.parseInt(
                                    document.getSingleElement("//themeInfo/foregroundColor").toString()
                            );
                    editor.putInt(FLData.ForegroundColor, foregroundColor);
                    String partnerName =
                            document.getSingleElement("//themeInfo/partnerName").toString();
                    editor.putString(FLData.PartnerName, partnerName);
                } else {
                    editor.remove(FLData.LogoURL);
                    editor.remove(FLData.ForegroundColor);
                    editor.remove(FLData.PartnerName);
                }
                // Address1, city, state key and zip are joined with single spaces into one line.
                editor.putString(FLData.UserAddress, String.format("%s %s %s %s", address1, city, state, zipcode) );
                // commit writes synchronously, so the values are stored before MainActivity is
                // started below.
                editor.commit();

                Intent intent = new Intent(RegistrationActivity.this, MainActivity.class);
                // CLEAR_TOP removes the activities above an existing MainActivity in the task,
                // including this one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

            // Shows the server's systemMessage text as a toast; an XPath error is only printed.
            @Override
            public void onSystemMessage(XPathElement root) {
                try {
                    XPathElement systemMessageElement = root.getSingleElement("//systemMessage");
                    Toast.makeText(RegistrationActivity.this,
                            systemMessageElement.toString(), Toast.LENGTH_LONG).show();
                } catch (XPathExpressionException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(XPathElement document) {
                // The form stays open with the entered values, so the user can edit them and
                // submit again.
                Toast.makeText(RegistrationActivity.this,
                        "Registration Failure", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Shows the raw error text and stays on the form.
                Toast.makeText(RegistrationActivity.this, error.toString(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onException(Exception e) {
                Toast.makeText(RegistrationActivity.this, e.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Builds a request for a single balanced-power location fix and connects a Google API client
     * whose callbacks are this activity.
     */
    private void getLocationInfo() {
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setInterval(LOCATION_INTERVAL);
        locationRequest.setNumUpdates(1);
        locationRequest.setFastestInterval(LOCATION_INTERVAL);

        /* In order to use GooglePlayServices, use the builder class
         * that requires a Context. .getApplicationContext() will
         * work.
         */
        fusedLocationProviderApi = LocationServices.FusedLocationApi;

        // Built on the application context, with this activity registered for the connection
        // callbacks.
        googleApiClient = (new GoogleApiClient.Builder(this.getApplicationContext()))
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        if(googleApiClient != null)
            googleApiClient.connect();
    }

    @Override
    protected void onStart() {
        // Connecting in onStart and disconnecting in onStop ties the client to visibility; since
        // onConnected disconnects after one lookup, each return to the foreground runs another
        // lookup.
        if(googleApiClient != null)
            googleApiClient.connect();

        super.onStart();
    }

    @Override
    protected void onStop() {
        if(googleApiClient != null)
            googleApiClient.disconnect();

        super.onStop();
    }

    /**
     * Opens the date picker preset to the date in the label, or to 1 January 2000 when the label
     * does not parse.
     */
    public void showDatePickerDialog(View v)
    {
        DatePickerFragment datePicker = new DatePickerFragment();
        Bundle bundle = new Bundle();
        CharSequence text = dateOfBirth.getText();
        try {
            Date date = sdf.parse(text.toString());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // The month is zero-based as Calendar stores it: 03/15/1990 gives year 1990, month 2,
            // day 15.
            bundle.putInt("year", calendar.get(Calendar.YEAR));
            bundle.putInt("month", calendar.get(Calendar.MONTH));
            bundle.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
        } catch (ParseException e) {
            bundle.putInt("year", 2000);
            bundle.putInt("month", 0);
            bundle.putInt("day", 1);
        }
        datePicker.setArguments(bundle);
        datePicker.show(getFragmentManager(), "datePicker");
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        dateOfBirth.setText(sdf.format(calendar.getTime()));
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only shows a toast; the form is filled from the last known location in onConnected.
        Toast.makeText(this, "location changed", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConnected(Bundle savedInstanceState) {
        FusedLocationProviderApi locationProviderApi = LocationServices.FusedLocationApi;
        Location location = null;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission( getApplicationContext(),
                        android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission( getApplicationContext(),
                        android.Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {

            ActivityCompat.requestPermissions( this,
                    new String[] {  android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION },
                    PERMISSION_REQUEST_ACCESS_LOCATION
            );

        } else {
            location = locationProviderApi.getLastLocation(googleApiClient);
        }

        if(location != null) {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            try {
                // Asks for at most one address for the coordinates.
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    String cityString = address.getLocality();
                    // City and zip are filled only when empty, so values already entered or loaded
                    // from the server win.
                    if(city.getText().length() == 0) {
                        city.setText(cityString);
                    }

                    // The state is chosen whenever the geocoder's admin area text is found within
                    // an entry, replacing any selection made earlier.
                    setStateSelection(address.getAdminArea());

                    String zipString = address.getPostalCode();
                    if(zip.getText().length() == 0) {
                        zip.setText(zipString);
                    }
                }
            }
            catch(IOException e) {
                // A geocoder I/O failure shows a toast and leaves the fields unchanged.
                Toast.makeText(this, "Geocoder error", Toast.LENGTH_SHORT).show();
            }
        }

        // Disconnects after a single attempt, whether permission was requested, no location was
        // found or the lookup finished.
        googleApiClient.disconnect();
    }

    private String getStateSelection() {
        return ((KVPair)state.getSelectedItem()).getKey();
    }
    /**
     * Linear search for the first entry whose text contains stateName; with a null or empty name,
     * or no match, idx reaches the array length and the selection is left unchanged.
     */
    private void setStateSelection(String stateName) {
        int idx = 0;
        for(; idx < stateArray.length; idx++) {
            String stateString = stateArray[idx];
            if(stateName != null && !stateName.isEmpty() && stateString.contains(stateName))
                break;
        }
        if(idx >= stateArray.length)
            return;
        state.setSelection(idx);
    }
    private String getGenderSelection() {
        return ((KVPair)gender.getSelectedItem()).getKey();
    }
    /**
     * Same search as setStateSelection, over the gender entries.
     */
    private void setGenderSelection(String genderName) {
        int idx = 0;
        for(; idx < genderArray.length; idx++) {
            String genderString = genderArray[idx];
            if(genderName != null && !genderName.isEmpty() && genderString.contains(genderName))
                break;
        }
        if(idx >= genderArray.length)
            return;
        gender.setSelection(idx);
    }
    @Override
    public void onConnectionSuspended(int i) {
        // Only shows a toast; no reconnect is attempted here.
        Toast.makeText(this, "connection suspended", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only shows a toast; the form keeps its contents.
        Toast.makeText(this, "connection failed", Toast.LENGTH_SHORT).show();
    }
}
