/*
 * Login form that sends a loginReq and, on success, records the member in both Model and the app's
 * shared preferences. onCreate fills the two fields from preferences when a member number and a
 * CVV were stored earlier, and attaches a validator to each field. doLogin reads the fields at tap
 * time, builds the request and passes it to MPITransport. The callbacks either finish the screen
 * on success or show a toast and leave the form open for another try.
 */
package biz.taltara.fuelandconsumerandroid.activity;

import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import biz.taltara.fuelandconsumerandroid.R;
import biz.taltara.fuelandconsumerandroid.model.FLData;
import biz.taltara.fuelandconsumerandroid.model.MPITransport;
import biz.taltara.fuelandconsumerandroid.model.Model;
import biz.taltara.fuelandconsumerandroid.validation.CvvValidator;
import biz.taltara.fuelandconsumerandroid.validation.NonEmptyValidator;
import biz.taltara.fuelandconsumerandroid.xpathelement.XPathElement;

import com.android.volley.VolleyError;

import java.util.Date;

import javax.xml.xpath.XPathExpressionException;

/**
 * Login screen. The member number and CVV are sent as a loginReq; on success the new client key,
 * member number and CVV are kept for the rest of the app and the screen closes, so MainActivity
 * moves on to its next check.
 */
public class AuthorizeActivity extends AppCompatActivity {
    /**
     * Member number field; it is prefilled from preferences and checked by NonEmptyValidator on
     * every change.
     */
    private EditText memberNumber;
    /**
     * CVV field; it is prefilled from preferences and checked by CvvValidator on every change.
     */
    private EditText cvv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorize);
        getSupportActionBar().setBackgroundDrawable(
                new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] {Model.getInstance().getForegroundColor(),0xff000000}
                )
        );
        memberNumber = (EditText) findViewById(R.id.etMemberNumber);
        cvv = (EditText) findViewById(R.id.etCvv);

        // A member who logged in before starts with the stored member number and CVV.
        SharedPreferences pref = FLData.getPref(this);
        // Both keys must be present; if only one was stored, both fields start empty.
        if (pref.contains(FLData.MemberNumber) && pref.contains(FLData.CVV)) {
            memberNumber.setText(pref.getString(FLData.MemberNumber, ""));
            cvv.setText(pref.getString(FLData.CVV, ""));
        }
        // The validators are attached after the prefill, so they react to the member's edits
        // rather than to the stored values being set.
        memberNumber.addTextChangedListener(new NonEmptyValidator(memberNumber));
        cvv.addTextChangedListener(new CvvValidator(cvv));
    }

    /**
     * Takes a View so it can serve as a click handler. It sends whatever the fields hold, without
     * waiting for the validators.
     */
    public void doLogin(View view) {
        // Declared final so the anonymous callback can keep the exact values that were sent and
        // store them on success.
        final String member = memberNumber.getText().toString();
        final String cvvValue = cvv.getText().toString();
        MPITransport transport = new MPITransport(this);
        Date current = new Date();
        // The same request MPITransport's relogin builds.
        String loginTran = "<?xml version='1.0' encoding='utf-8'?>\n" +
                "<MPIPartnerInterface>\n" +
                "  <mobileProgramGroup>" + Model.getInstance().getMobileGroupName() + "</mobileProgramGroup>\n" +
                "  <loginReq>\n" +
                "    <loyaltyToken tokenType='memberNumber'>" + member + "</loyaltyToken>\n" +
                "    <transactionDateTime>" + transport.formatXMLDate(current) + "</transactionDateTime>\n" +
                "    <transactionID>" + transport.sdfTranID.format(current) + "</transactionID>\n" +
                "    <cvv>" + cvvValue + "</cvv>\n" +
                "  </loginReq>\n" +
                "</MPIPartnerInterface>";

        transport.send(loginTran, new MPITransport.RequestFunctor() {
            @Override
            public void onSuccess(XPathElement node) throws XPathExpressionException {
                // Model is updated first, so the rest of the app has the member number, CVV and
                // new client key as soon as the screen closes.
                Model m = Model.getInstance();
                m.setMemberNumber(member);
                m.setCVV(cvvValue);
                // The new client key is the text of the newClientKey element; later requests such
                // as the balance request send it as clientKey.
                m.setClientKey(node.getSingleElement("//newClientKey/text()").toString());

                // The same values go to preferences together with AuthorizedUser, so a later run
                // finds them; commit writes them before finish runs.
                SharedPreferences.Editor editor = FLData.getPref(AuthorizeActivity.this).edit();
                editor.putBoolean(FLData.AuthorizedUser, true);
                editor.putString(FLData.MemberNumber, member);
                editor.putString(FLData.CVV, cvvValue);
                editor.commit();
                finish();
            }

            @Override
            public void onFail(XPathElement node) throws XPathExpressionException {
                // A failure reply shows its responseText behind "Login Failure: " and keeps the
                // form, for example "Login Failure: Unknown member number or wrong CVV".
                Toast.makeText(AuthorizeActivity.this,
                        "Login Failure: " + node.getSingleElement("//responseText"), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSystemMessage(XPathElement node) throws XPathExpressionException {
                Toast.makeText(AuthorizeActivity.this,
                        "" + node.getSingleElement("//systemMessage"), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike the balance screen, a network error here only toasts; the form stays so
                // the member can tap Login again.
                Toast.makeText(AuthorizeActivity.this,
                        "Error Contacting Server, try again later", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onException(Exception e) {
                // Any exception raised while the reply is handled is shown as its toString text.
                Toast.makeText(AuthorizeActivity.this, e.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
