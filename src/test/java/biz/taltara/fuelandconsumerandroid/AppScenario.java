/*
 * Base for the app's scenario tests, run under Robolectric. Before each test it starts a
 * PartnerServer at the partner URL from the app's resources, creates a new AppHost and clears
 * DeviceGeocoder. Helpers drive the screens the way a user would: find a view by its text, click
 * it, then let the host settle. home chains the first-run screens, and serverFails swaps the
 * server for one that answers every transaction with a fixed failure. The failing server is
 * stopped after each test.
 */
package biz.taltara.fuelandconsumerandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import biz.taltara.fuelandconsumerandroid.activity.MainActivity;

import com.sun.net.httpserver.HttpServer;

import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import partner.PartnerServer;

/** The app in a fresh process against a fresh partner server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppScenario {
    /**
     * Twelve digits, shown on the barcode screen as UPC-A groups.
     */
    protected static final String MEMBER = "012345678905";
    protected static final String CVV = "123";
    /** A member whose data holds a system message, no transactions and a DOB that is not a date. */
    protected static final String OTHER_MEMBER = "000000000017";
    protected static final String OTHER_CVV = "456";

    protected PartnerServer server;
    protected AppHost host;
    /**
     * Only set by serverFails; stopServer stops it when present.
     */
    private HttpServer failing;

    /**
     * The geocoder's state is static and would otherwise carry over from one test to the next, so
     * it is reset here.
     */
    @Before
    public void startApp() throws Exception {
        server = PartnerServer.start(app().getString(R.string.mobileParterInterfaceURL), PartnerServer.DATA);
        host = new AppHost();
        DeviceGeocoder.reset();
    }

    @After
    public void stopServer() {
        server.stop();
        if (failing != null) {
            failing.stop(0);
        }
    }

    /** The partner server goes down, and one in its place answers every transaction with this failure. */
    protected void serverFails(String code, String text) throws Exception {
        server.stop();
        final byte[] reply = ("<r><responseCode>" + code + "</responseCode><responseText>" + text + "</responseText></r>")
                .getBytes(StandardCharsets.UTF_8);
        // The port comes from the same URL the app uses, so the app reaches the failing server
        // without any change.
        int port = URI.create(app().getString(R.string.mobileParterInterfaceURL)).getPort();
        failing = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // Every request under /trans gets the same reply with a fixed length, and the connection
        // is closed after each answer.
        failing.createContext("/trans", exchange -> {
            exchange.getResponseHeaders().set("Connection", "close");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        failing.start();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Grants both fine and coarse location to the application, so code that checks either
     * permission finds it.
     */
    protected static void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The first run: terms accepted, logged in and registered as the form came. */
    protected MainActivity home(String member, String cvv) {
        host.launch();
        tap("Accept");
        login(member, cvv);
        tap("Save");
        return (MainActivity) host.top();
    }

    /**
     * Expects the login screen to be on top; the fields are set directly, so the validators see
     * the change just as they would for typed text.
     */
    protected void login(String member, String cvv) {
        Activity login = host.top();
        ((EditText) login.findViewById(R.id.etMemberNumber)).setText(member);
        ((EditText) login.findViewById(R.id.etCvv)).setText(cvv);
        tap("Login");
    }

    /** Taps the view of the top screen that shows this text, and lets the app settle. */
    protected void tap(String text) {
        View view = find(host.top().getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on " + host.top());
        }
        view.performClick();
        host.settle();
    }

    /** What a pull on the layout ends in: its refresh listener is called. */
    protected static void pull(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search in child order that compares the whole text without regard to case; it
     * returns the first match, or null when there is none.
     */
    protected static View find(View view, String text) {
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
