/*
 * Drives the registration screen through the whole app, checking four things: the form fills from
 * the server's account data, it saves into shared preferences and reopens from home, empty city,
 * zip and state are completed from the device's location, and the date of birth is edited through
 * a date picker. Each test starts at the terms screen and logs in, so the form is reached by the
 * route a new member takes. DeviceGeocoder is installed as a Robolectric shadow, so the location
 * test can give the address lookup its answer.
 */
package biz.taltara.fuelandconsumerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import biz.taltara.fuelandconsumerandroid.activity.MainActivity;
import biz.taltara.fuelandconsumerandroid.activity.RegistrationActivity;
import biz.taltara.fuelandconsumerandroid.adapters.KVPair;
import biz.taltara.fuelandconsumerandroid.model.FLData;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = DeviceGeocoder.class)
public class RegistrationTest extends AppScenario {

    /**
     * Launches the app, accepts the terms and logs in as MEMBER, then casts the top activity. The
     * cast only holds because this member's login lands on the registration form rather than home,
     * as StartTest also expects.
     */
    private RegistrationActivity accountInfo() {
        host.launch();
        tap("Accept");
        login(MEMBER, CVV);
        return (RegistrationActivity) host.top();
    }

    /**
     * Reads any view as a TextView, which covers both the EditText fields and the plain TextView
     * that shows the date of birth.
     */
    private static String text(RegistrationActivity form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    @Test
    public void fillsTheFormFromTheServerAndSavesIt() {
        RegistrationActivity form = accountInfo();
        assertEquals("Pat", text(form, R.id.etFirstName));
        assertEquals("04/12/1985", text(form, R.id.tvDOB));
        assertEquals("(972) 555-0188", text(form, R.id.etPhone));
        assertEquals("F", ((KVPair) ((Spinner) form.findViewById(R.id.spGender)).getSelectedItem()).getKey());
        ((EditText) form.findViewById(R.id.etCity)).setText("Denton");
        ((Spinner) form.findViewById(R.id.spState)).setSelection(43);
        ((EditText) form.findViewById(R.id.etZipcode)).setText("762011234");
        // The nine typed digits come back with a dash after the fifth, so the zip field is
        // formatted as soon as its text is set.
        assertEquals("76201-1234", text(form, R.id.etZipcode));
        tap("Save");

        // Saving returns to the home screen, and the preferences checked next must already be
        // written by then.
        assertEquals(MainActivity.class, host.top().getClass());
        SharedPreferences pref = FLData.getPref(host.top());
        assertTrue(pref.getBoolean(FLData.RegisteredUser, false));
        // The stored address joins street, city, state key and the zip without its dash, so the
        // dash exists only in the field's display.
        assertEquals("2500 Cross Timbers Rd Denton TX 762011234", pref.getString(FLData.UserAddress, null));
        assertEquals(16744448, pref.getInt(FLData.ForegroundColor, 0));
        assertEquals("Fuel and Go", pref.getString(FLData.PartnerName, null));

        // Reopening from home must show the city, zip and state just saved, although the server
        // sent city and zip empty.
        tap("Account Info");
        form = (RegistrationActivity) host.top();
        assertEquals("Denton", text(form, R.id.etCity));
        assertEquals("76201-1234", text(form, R.id.etZipcode));
        // Spinner position 43, chosen before saving, reads back with key TX.
        assertEquals("TX", ((KVPair) ((Spinner) form.findViewById(R.id.spState)).getSelectedItem()).getKey());
    }

    @Test
    public void fillsEmptyCityZipAndStateFromTheDevicesLocation() {
        // Permission is granted first so the form may read the last known GPS fix placed below.
        grantLocation();
        // The fix uses the same coordinates DeviceGeocoder is given next, so the lookup from the
        // last known location resolves to Denton.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(33.2148);
        here.setLongitude(-97.1331);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        DeviceGeocoder.knows("Denton", "Texas", "76201", 33.2148, -97.1331);

        RegistrationActivity form = accountInfo();
        // the server's empty city and zip came after the first lookup; coming back looks again
        host.leaveAndReturn();
        assertEquals("Denton", text(form, R.id.etCity));
        assertEquals("76201", text(form, R.id.etZipcode));
        // The geocoder gives the state name Texas, but the spinner ends on the entry whose key is
        // TX.
        assertEquals("TX", ((KVPair) ((Spinner) form.findViewById(R.id.spState)).getSelectedItem()).getKey());
    }

    @Test
    public void picksTheDateOfBirthStartingFromTheOneShown() {
        RegistrationActivity form = accountInfo();
        // The date of birth is shown as the date itself, so tapping that text opens the picker.
        tap("04/12/1985");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker starts from the shown date, not from today.
        assertEquals(1985, picker.getDatePicker().getYear());
        // DatePicker months count from zero, so month 6 is July, and the field shows 07/04/1990 in
        // month/day/year order.
        picker.updateDate(1990, 6, 4);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle lets the dialog's callback reach the form before the field is read.
        host.settle();
        assertEquals("07/04/1990", text(form, R.id.tvDOB));
    }

    @Test
    public void aDateOfBirthThatIsNotADateIsReportedAndThePickerOpensOnJanuary2000() {
        // OTHER_MEMBER's date of birth from the server is not a date, and the form reports that in
        // a toast while it loads.
        host.launch();
        tap("Accept");
        login(OTHER_MEMBER, OTHER_CVV);
        assertEquals("could not parse DOB", ShadowToast.getTextOfLatestToast());
        host.top().findViewById(R.id.tvDOB).performClick();
        host.settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(2000, picker.getDatePicker().getYear());
        // With no parsed date the picker falls back to January 2000, month 0 being January.
        assertEquals(0, picker.getDatePicker().getMonth());
    }
}
