/*
 * Follows the first-run route screen by screen: terms, login, registration, home. It also covers a
 * later run, in which the registered member logs in again and sees the store ad once before home.
 */
package biz.taltara.fuelandconsumerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import biz.taltara.fuelandconsumerandroid.activity.AuthorizeActivity;
import biz.taltara.fuelandconsumerandroid.activity.MainActivity;
import biz.taltara.fuelandconsumerandroid.activity.RegistrationActivity;
import biz.taltara.fuelandconsumerandroid.activity.StoreAdPageActivity;
import biz.taltara.fuelandconsumerandroid.activity.TermsConditionsActivity;

import host.AppHost;

import org.junit.Test;

public class StartTest extends AppScenario {
    @Test
    public void routesThroughTermsLoginAndRegistrationToHome() {
        // launch returns the first activity, which on a fresh start is the terms page.
        assertEquals(TermsConditionsActivity.class, host.launch().getClass());
        tap("Accept");
        assertEquals(AuthorizeActivity.class, host.top().getClass());
        login(MEMBER, CVV);
        assertEquals(RegistrationActivity.class, host.top().getClass());
        tap("Save");
        assertEquals(MainActivity.class, host.top().getClass());
        assertNotNull(find(host.top().getWindow().getDecorView(), "Car Wash Club"));
    }

    @Test
    public void opensTheGroupAdOnceAfterLoginOnALaterRun() throws Exception {
        home(MEMBER, CVV);
        // A new AppHost starts the app again after the first run's saves, and this time login
        // comes first instead of the terms.
        host = new AppHost();
        assertEquals(AuthorizeActivity.class, host.launch().getClass());
        login(MEMBER, CVV);
        assertEquals(StoreAdPageActivity.class, host.top().getClass());
        tap("Dismiss");
        // After Dismiss, recreating the top activity must not bring the ad back, so the ad is
        // shown once per login.
        host.top().recreate();
        host.settle();
        assertEquals(MainActivity.class, host.top().getClass());
    }
}
