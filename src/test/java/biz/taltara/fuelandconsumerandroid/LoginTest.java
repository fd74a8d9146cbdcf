/*
 * Tests the login screen. Each test drives the app to the login screen and then checks where it
 * goes next, what it keeps in Model and preferences, and what it shows.
 */
package biz.taltara.fuelandconsumerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import biz.taltara.fuelandconsumerandroid.activity.AuthorizeActivity;
import biz.taltara.fuelandconsumerandroid.activity.RegistrationActivity;
import biz.taltara.fuelandconsumerandroid.model.FLData;
import biz.taltara.fuelandconsumerandroid.model.Model;

import host.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppScenario {
    /**
     * After a successful first login, the registration screen is on top, Model holds the member,
     * CVV and a client key, and preferences mark the user as authorized.
     */
    @Test
    public void logsInAndKeepsTheMemberForTheRestOfTheApp() {
        host.launch();
        tap("Accept");
        login(MEMBER, CVV);
        assertEquals(RegistrationActivity.class, host.top().getClass());
        assertEquals(MEMBER, Model.getInstance().getMemberNumber());
        assertEquals(CVV, Model.getInstance().getCVV());
        assertNotNull(Model.getInstance().getClientKey());
        assertTrue(FLData.getPref(host.top()).getBoolean(FLData.AuthorizedUser, false));
    }

    /**
     * A wrong CVV keeps the login screen on top and toasts the server's responseText.
     */
    @Test
    public void aWrongCvvIsRefusedOnTheLoginScreen() {
        host.launch();
        tap("Accept");
        login(MEMBER, "999");
        assertEquals(AuthorizeActivity.class, host.top().getClass());
        assertEquals("Login Failure: Unknown member number or wrong CVV", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A new AppHost runs against the same application, so the preferences written by the first run
     * prefill the form.
     */
    @Test
    public void aLaterRunStartsWithTheStoredMemberNumberAndCvv() throws Exception {
        home(MEMBER, CVV);
        host = new AppHost();
        AuthorizeActivity login = (AuthorizeActivity) host.launch();
        assertEquals(MEMBER, ((EditText) login.findViewById(R.id.etMemberNumber)).getText().toString());
        assertEquals(CVV, ((EditText) login.findViewById(R.id.etCvv)).getText().toString());
    }
}
