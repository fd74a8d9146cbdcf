/*
 * Sends XML transactions as POST requests to the partner interface and turns each reply into calls
 * on a caller-supplied RequestFunctor. send reads the reply's responseCode: success marks the
 * shared Model as logged in, and code 1022 triggers relogin. relogin posts a login request through
 * a second transport, stores the returned client key in Model and resends the original XML with
 * the key swapped. Model is the shared state here: its member number, CVV and group name feed the
 * login, and its client key feeds the resend. Instances also carry the date formatters used for
 * transaction timestamps and IDs.
 */
package biz.taltara.fuelandconsumerandroid.model;

import android.content.Context;
import android.util.Log;

import biz.taltara.fuelandconsumerandroid.R;
import biz.taltara.fuelandconsumerandroid.volley.Volley;
import biz.taltara.fuelandconsumerandroid.xpathelement.XPathElement;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.xpath.XPathExpressionException;

public class MPITransport {
    private String responseXML;
    private Context context;
    /**
     * Each instance owns its formatters, and SimpleDateFormat keeps mutable parse state, so one
     * instance should not be used from several threads at once; all three use the device's default
     * locale and time zone.
     */
    public SimpleDateFormat sdfTranID;
    public SimpleDateFormat sdfXMLDateFormat;
    public SimpleDateFormat sdfXMLDateFormatZ;

    static {
        // Runs once per process when the class loads; HttpURLConnection consults the default
        // CookieHandler, so connections made through it keep cookies across requests.
        CookieManager cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);
    }

    public MPITransport(Context context) {
        this.context = context;
        // HH is the 24-hour field, so day 14 at 13:05:07.123 gives "14130507123" and 01:05:07.123
        // gives "14010507123".
        sdfTranID = new SimpleDateFormat("ddHHmmssSSS");
        sdfXMLDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        sdfXMLDateFormatZ = new SimpleDateFormat("yyyy-MM-ddZ");
    }

    /**
     * Returns the queue held by the Volley singleton for this context, the same queue that send
     * and relogin use.
     */
    public RequestQueue getRequestQueue() {
        return Volley.getInstance(context).getRequestQueue();
    }

    /**
     * Raw text of the last reply this instance received; it is stored before parsing, so it is
     * kept even when parsing fails, and it is null until a reply arrives.
     */
    public String getResponseXML() {
        return responseXML;
    }

    private void setResponseXML(String responseXML) {
        this.responseXML = responseXML;
    }

    /**
     * Tries the zone-less date-time pattern first and, on ParseException, the date-plus-zone
     * pattern, so both a yyyy-MM-ddTHH:mm:ss value and a yyyy-MM-dd value followed by an offset
     * such as -0500 parse; if both fail, the second ParseException reaches the caller.
     */
    public Date parseXMLDate(String dateStr) throws ParseException {
        Date date;
        try {
            date = sdfXMLDateFormat.parse(dateStr);
        } catch (ParseException e) {
            date = sdfXMLDateFormatZ.parse(dateStr);
        }
        return date;
    }

    /**
     * Writes only the zone-less date-time pattern, which parseXMLDate reads on its first attempt.
     */
    public String formatXMLDate(Date date) {
        return sdfXMLDateFormat.format(date);
    }

    /**
     * Queues xmlContent as an asynchronous POST and returns at once; the functor hears the outcome
     * later through Volley's callbacks, and one reply can produce more than one call, such as
     * onSuccess followed by onSystemMessage.
     */
    public void send(final String xmlContent, final RequestFunctor functor) {
        String partnerInterfaceURL = context.getString(R.string.mobileParterInterfaceURL);
        // The endpoint is the configured partner interface URL with /trans appended, so a resource
        // value ending in a slash would yield a double slash.
        String url = partnerInterfaceURL+"/trans";
        RequestQueue requestQueue = Volley.getInstance(context).getRequestQueue();
        StringRequest runTransactionReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // the response may carry a client key, so its content is not logged
                        Log.d("MPITransport", "response received");
                        setResponseXML(response);
                        XPathElement node = null;
                        try {
                            node = new XPathElement(response);
                            // A reply without a responseCode skips all code handling but can still
                            // reach onSystemMessage below.
                            if (node.getSingleElement("//responseCode") != null) {
                                String responseCode = node.getSingleElement("//responseCode").toString();
                                String responseText = node.getSingleElement("//responseText").toString();
                                // Only the exact text 0000 counts as success; the shared logged-in
                                // flag is set before onSuccess runs, so the callback already sees
                                // it.
                                if (responseCode.equals("0000")) {
                                    Model.getInstance().setLoggedIn(true);
                                    functor.onSuccess(node);
                                } else if (responseCode.equals("1022")) {
                                    Model.getInstance().setLoggedIn(false);
                                    relogin(context, new RetryFunctor() {
                                        @Override
                                        public void retry() {
                                            try {
                                                // retrieve old clientKey
                                                XPathElement node = new XPathElement(xmlContent);
                                                // The old key is read from the request as it was
                                                // sent, because Model already holds the new key by
                                                // the time retry runs.
                                                String oldClientKey = node.getSingleElement("//clientKey").toString();
                                                // replace the oldClientKey with the new one
                                                String newKey = Model.getInstance().getClientKey();
                                                // String.replace swaps every occurrence of the old
                                                // key text anywhere in the XML, e.g. old key abc and
                                                // new key xyz turn <clientKey>abc</clientKey> into
                                                // <clientKey>xyz</clientKey>; the resent request
                                                // goes through the full send path again, including
                                                // another relogin if it also gets 1022.
                                                send(xmlContent.replace(oldClientKey, newKey), functor);
                                            } catch (Exception e) {
                                                // A failure while rebuilding the request goes to
                                                // the caller's functor.
                                                e.printStackTrace();
                                                functor.onException(e);
                                            }
                                        }

                                        @Override
                                        public void reloginFailed(XPathElement node) {
                                            Model.getInstance().setLoggedIn(false);
                                            try {
                                                // A failed login reports the login reply's node to
                                                // onFail, not the original reply.
                                                functor.onFail(node);
                                            } catch (Exception e) {
                                                functor.onException(e);
                                            }
                                        }

                                        @Override
                                        public void reloginErrorResponse(VolleyError error) {
                                            Model.getInstance().setLoggedIn(false);
                                            functor.onErrorResponse(error);
                                        }

                                        @Override
                                        public void reloginException(Exception e) {
                                            Model.getInstance().setLoggedIn(false);
                                            functor.onException(e);
                                        }
                                    });
                                } else {
                                    // Any other response code reports the original reply through
                                    // onFail.
                                    functor.onFail(node);
                                }
                            }
                            // This check runs whatever the responseCode was, so a system message
                            // is reported after onSuccess or onFail, and at once in the 1022 case
                            // while the relogin is still pending.
                            if (node.getSingleElement("//systemMessage") != null) {
                                functor.onSystemMessage(node);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            functor.onException(e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures, HTTP error statuses and timeouts go straight to the
                        // caller, since onConfigure allows no retry.
                        functor.onErrorResponse(error);
                    }
                }
        ) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // String.getBytes() encodes the XML with the platform default charset.
                return xmlContent.getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/xml";
            }
        };
        // The retry policy has to be set before the request is queued, because the queue may start
        // the request right away.
        onConfigure(runTransactionReq);
        requestQueue.add(runTransactionReq);
    }

    private void relogin(Context context, final RetryFunctor retryFunctor) {
        // A separate transport sends the login, so the login reply is stored on that instance and
        // leaves this one's responseXML alone.
        MPITransport relogin = new MPITransport(context);
        Date current = new Date();
        String xmlDate = relogin.formatXMLDate(current);
        // The timestamp and the transaction ID come from the same instant; the constructor shows
        // the ID format.
        String tranId = relogin.sdfTranID.format(current);
        String memberNumber = Model.getInstance().getMemberNumber();
        String cvv = Model.getInstance().getCVV();
        String loginTran = "<?xml version='1.0' encoding='utf-8'?>\n" +
                "<MPIPartnerInterface>\n" +
                "  <mobileProgramGroup>" + Model.getInstance().getMobileGroupName() + "</mobileProgramGroup>\n" +
                "  <loginReq>\n" +
                "    <loyaltyToken tokenType='memberNumber'>" + memberNumber + "</loyaltyToken>\n" +
                "    <transactionDateTime>" + xmlDate + "</transactionDateTime>\n" +
                "    <transactionID>" + tranId + "</transactionID>\n" +
                "    <cvv>" + cvv + "</cvv>\n" +
                "  </loginReq>\n" +
                "</MPIPartnerInterface>";
        // The login goes through send, so a 0000 reply also sets the logged-in flag in the success
        // branch before onSuccess below runs.
        relogin.send(loginTran, new RequestFunctor() {
            @Override
            public void onSuccess(XPathElement node) throws XPathExpressionException {
                // Reads the text of newClientKey and stores it in Model before calling retry,
                // because retry reads the new key back from Model.
                String newClientKey = node.getSingleElement("//newClientKey/text()").toString();
                Model.getInstance().setClientKey(newClientKey);
                retryFunctor.retry();
            }

            @Override
            public void onFail(XPathElement node) throws XPathExpressionException {
                retryFunctor.reloginFailed(node);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                retryFunctor.reloginErrorResponse(error);
            }

            @Override
            public void onException(Exception e) {
                retryFunctor.reloginException(e);
            }

            // System messages on the login reply are ignored.
            @Override
            public void onSystemMessage(XPathElement node) throws XPathExpressionException {
            }
        });
    }

    private void onConfigure(StringRequest runTransactionReq) {
        // A transaction is not sent twice: a POST that times out after 5000 ms goes to
        // onErrorResponse without a retry.
        int MY_SOCKET_TIMEOUT_MS = 5000;
        int MAX_RETRIES = 0;
        float BACKOFF_MULTI = 1.5f;
        runTransactionReq.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, MAX_RETRIES, BACKOFF_MULTI));
    }

    /**
     * Outcome callbacks for send; an XPathExpressionException thrown by one of the three node
     * callbacks is caught inside send's response handler and passed to onException.
     */
    public interface RequestFunctor {
        void onSuccess(XPathElement node) throws XPathExpressionException;
        void onFail(XPathElement node) throws XPathExpressionException;
        void onSystemMessage(XPathElement node) throws XPathExpressionException;
        void onErrorResponse(VolleyError error);
        void onException(Exception e);
    }

    /**
     * Links relogin to send: retry runs once the new key is stored, and the other three methods
     * cover each way the login can fail.
     */
    public interface RetryFunctor {
        void retry();
        void reloginFailed(XPathElement node);
        void reloginErrorResponse(VolleyError error);
        void reloginException(Exception e);
    }

}
