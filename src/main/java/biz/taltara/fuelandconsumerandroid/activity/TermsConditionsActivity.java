/*
 * Shows the terms and conditions page loaded from the partner interface server, and records in
 * shared preferences that the user accepted it.
 */
package biz.taltara.fuelandconsumerandroid.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

import biz.taltara.fuelandconsumerandroid.R;
import biz.taltara.fuelandconsumerandroid.model.FLData;

public class TermsConditionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_conditions);
        WebView webview = (WebView)findViewById(R.id.webview);
        webview.loadUrl(getString(R.string.mobileParterInterfaceURL) + "/file/static/TermsAndConditions.html");
    }


    /**
     * Sets AgreedTermsAndConditions, commits synchronously and closes; leaving the screen any
     * other way keeps the stored flag as it was.
     */
    public void acceptTerms(View view) {
        SharedPreferences sp = FLData.getPref(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(FLData.AgreedTermsAndConditions, true);
        editor.commit();
        finish();
    }
}
