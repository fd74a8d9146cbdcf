/*
 * Shows an ad page in a WebView: either a store ad whose URL arrives with the starting intent, or
 * a group ad whose path is fetched from the server. A GROUP_NAME extra selects the group branch,
 * which sends a groupAdsReq and loads the reply's url after the partner interface base URL.
 * Without it, AD_URL is loaded directly and STORE_NAME titles the action bar. Up navigation and
 * dismissView both just finish the activity.
 */
package biz.taltara.fuelandconsumerandroid.activity;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import biz.taltara.fuelandconsumerandroid.R;
import biz.taltara.fuelandconsumerandroid.model.MPITransport;
import biz.taltara.fuelandconsumerandroid.model.Model;
import biz.taltara.fuelandconsumerandroid.xpathelement.XPathElement;

import com.android.volley.VolleyError;

import java.util.Date;

import javax.xml.xpath.XPathExpressionException;

public class StoreAdPageActivity extends AppCompatActivity {

    /**
     * Intent extra keys read in onCreate.
     */
    public static final String AD_URL = "AD_URL";
    public static final String STORE_NAME = "STORE_NAME";
    public static final String GROUP_NAME = "GROUP_NAME";
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_view);
        getSupportActionBar().setBackgroundDrawable(
                new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] {Model.getInstance().getForegroundColor(),0xff000000}
                )
        );
        webView = (WebView) findViewById(R.id.webview);
        String groupName = getIntent().getStringExtra(GROUP_NAME);
        String url = getIntent().getStringExtra(AD_URL);
        String storeName = getIntent().getStringExtra(STORE_NAME);
        // GROUP_NAME wins even when AD_URL is also supplied.
        if(groupName != null) { // show ad for group
            showAdForGroup(groupName);
        }
        else { // show ad for store
            webView.loadUrl(url);
            getSupportActionBar().setTitle(storeName + " Ad Page");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The title and Up button are set only after a successful reply; on fail or exception the page
     * stays blank.
     */
    private void showAdForGroup(final String groupName) {

        final MPITransport mpiTransport = new MPITransport(this);
        Date reqdate = new Date();
        String reqtimestamp = mpiTransport.formatXMLDate(reqdate);
        String tid = mpiTransport.sdfTranID.format(reqdate);

        String clientKey = Model.getInstance().getClientKey();

        String request = "" +
                "<?xml version='1.0' encoding='utf-8'?>\n" +
                "<MPIPartnerInterface>\n" +
                "  <mobileProgramGroup>" +groupName+ "</mobileProgramGroup>\n" +
                "  <groupAdsReq>\n" +
                "    <loyaltyToken tokenType='memberNumber'>" + Model.getInstance().getMemberNumber() + "</loyaltyToken>\n" +
                "    <clientKey>" + clientKey + "</clientKey>\n" +
                "    <transactionDateTime>" + reqtimestamp + "</transactionDateTime>\n" +
                "    <transactionID>" + tid + "</transactionID>\n" +
                "  </groupAdsReq>\n" +
                "</MPIPartnerInterface>";
        mpiTransport.send(request, new MPITransport.RequestFunctor() {
            @Override
            public void onSuccess(XPathElement document) throws XPathExpressionException {
                // The reply's url text is appended directly to the base URL string, with no
                // separator added.
                String url = document.getSingleElement("//url").toString();
                url = getString(R.string.mobileParterInterfaceURL) + url;
                webView.loadUrl(url);

                getSupportActionBar().setTitle(groupName + " Ad Page");
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                onComplete();
            }

            @Override
            public void onSystemMessage(XPathElement document) throws XPathExpressionException {

            }

            @Override
            public void onFail(XPathElement document) throws XPathExpressionException {
                onComplete();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Only transport errors close the screen. Fail and exception leave it open with
                // nothing loaded, an exception with a toast.
                onCommFail();
            }

            @Override
            public void onException(Exception e) {
                Toast.makeText(StoreAdPageActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                onComplete();
            }

            private void onComplete() {
            }
            // Shows a toast and closes the screen.
            private void onCommFail() {
                Toast.makeText(StoreAdPageActivity.this,
                        "Error Contacting Server, try again later",Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Click handler that closes the screen.
     */
    public void dismissView(View view) {
        finish();
    }
}
