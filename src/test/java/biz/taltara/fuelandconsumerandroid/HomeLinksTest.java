/*
 * Tests the link buttons on the home screen and the group's ad page. Each test logs in through
 * home, taps through the screens, and checks either the intents the host records for other apps or
 * the activity that ends up on top.
 */
package biz.taltara.fuelandconsumerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import biz.taltara.fuelandconsumerandroid.activity.MainActivity;
import biz.taltara.fuelandconsumerandroid.activity.StoreAdPageActivity;
import biz.taltara.fuelandconsumerandroid.model.Model;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** Home's link buttons and the group's ad page. */
public class HomeLinksTest extends AppScenario {

    /**
     * Index 0 of the compound drawables is the left one, so the button carries its icon there.
     */
    @Test
    public void linkButtonsShowWithTheirIconAndOpenTheirUrlAndAreAddedOnce() {
        MainActivity home = home(MEMBER, CVV);
        Button carWash = (Button) find(home.getWindow().getDecorView(), "Car Wash Club");
        assertNotNull(carWash.getCompoundDrawables()[0]);
        carWash.performClick();
        host.settle();
        // The last intent the host recorded for another app is the one the button sent.
        Intent opened = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(app().getString(R.string.mobileParterInterfaceURL) + "/file/pages/carwash.html", opened.getDataString());

        // Opening and dismissing the barcode screen brings home back to the front; the count of
        // nine shows that the buttons were not added a second time.
        tap("My Barcode");
        tap("Dismiss");
        assertEquals(9, ((LinearLayout) host.top().findViewById(R.id.buttonLayout)).getChildCount());
    }

    /**
     * The title joins the mobile group name with " Ad Page", and the web view loads the page for
     * all stores.
     */
    @Test
    public void currentFlyerShowsTheGroupsAdAndUpCloses() {
        home(MEMBER, CVV);
        tap("Current Flyer");
        StoreAdPageActivity ad = (StoreAdPageActivity) host.top();
        assertEquals(Model.getInstance().getMobileGroupName() + " Ad Page", ad.getSupportActionBar().getTitle().toString());
        assertEquals(app().getString(R.string.mobileParterInterfaceURL) + "/file/ads/all-stores.html",
                shadowOf((WebView) ad.findViewById(R.id.webview)).getLastLoadedUrl());
        // The Up arrow is a menu item with android.R.id.home; it is handled and closes the ad page
        // back to home.
        MenuItem up = new RoboMenuItem(android.R.id.home);
        assertTrue(ad.onOptionsItemSelected(up));
        host.settle();
        assertEquals(MainActivity.class, host.top().getClass());
    }
}
