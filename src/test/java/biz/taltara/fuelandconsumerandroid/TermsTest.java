/*
 * Checks that the first screen loads the terms page from the partner interface's static file path,
 * and that Accept records the agreement as a flag in shared preferences.
 */
package biz.taltara.fuelandconsumerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import biz.taltara.fuelandconsumerandroid.model.FLData;

import org.junit.Test;

public class TermsTest extends AppScenario {
    @Test
    public void showsTheTermsPageAndAcceptStoresTheAgreement() {
        WebView page = (WebView) host.launch().findViewById(R.id.webview);
        assertEquals(app().getString(R.string.mobileParterInterfaceURL) + "/file/static/TermsAndConditions.html",
                shadowOf(page).getLastLoadedUrl());
        tap("Accept");
        assertTrue(FLData.getPref(host.top()).getBoolean(FLData.AgreedTermsAndConditions, false));
    }
}
