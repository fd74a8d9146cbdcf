/*
 * Sends one request at a time through MPITransport to a local HTTP server on the port of the
 * configured partner URL, and records which RequestFunctor callbacks fire. Each test queues the
 * server's replies in order, and the handler serves one per request, so extra requests show as
 * used-up replies or as the request count. Recorded calls build up across send() calls within a
 * test, and later assertions rely on that.
 */
package biz.taltara.fuelandconsumerandroid.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import biz.taltara.fuelandconsumerandroid.R;
import biz.taltara.fuelandconsumerandroid.xpathelement.XPathElement;

import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpServer;

import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.xpath.XPathExpressionException;

/** MPITransport against a server that gives the replies each test lists, in turn. */
@RunWith(RobolectricTestRunner.class)
public class MPITransportTest {
    /**
     * Taken from the front one per request; a request with none left makes removeFirst throw
     * inside the handler, so each test must queue a reply for every request it expects.
     */
    private final Deque<String> replies = new ArrayDeque<>();
    /**
     * Callback names in firing order, never cleared, so each send() returns the test's whole
     * history.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Incremented on the server's thread and read on the test thread, hence atomic.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Milliseconds each reply is held, written by the test and read by the handler thread, hence
     * volatile.
     */
    private volatile long delay;
    private HttpServer server;
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        // Binding the port named in the app's partner URL lets the transport reach this server
        // with its normal configuration.
        int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.mobileParterInterfaceURL)).getPort();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // The request body is never read; the reply depends only on the queue.
        server.createContext("/trans", exchange -> {
            requests.incrementAndGet();
            byte[] body = replies.removeFirst().getBytes(StandardCharsets.UTF_8);
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Asks the client to close each connection after its reply, so every request opens its
            // own.
            exchange.getResponseHeaders().set("Connection", "close");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private List<String> send(String... answers) {
        replies.addAll(Arrays.asList(answers));
        // The request carries client key K1; each callback only records its name, and
        // onSystemMessage also records the systemMessage text.
        new MPITransport(RuntimeEnvironment.getApplication()).send("<req><clientKey>K1</clientKey></req>", new MPITransport.RequestFunctor() {
            @Override
            public void onSuccess(XPathElement node) {
                calls.add("success");
            }

            @Override
            public void onFail(XPathElement node) {
                calls.add("fail");
            }

            @Override
            public void onSystemMessage(XPathElement node) throws XPathExpressionException {
                calls.add("message " + node.getSingleElement("//systemMessage"));
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                calls.add("error");
            }

            @Override
            public void onException(Exception e) {
                calls.add("exception");
            }
        });
        // settle lets the reply come back to the callbacks on the main thread before calls is
        // read.
        host.settle();
        return calls;
    }

    /**
     * Wraps a responseCode, a fixed responseText and any extra elements in one root element.
     */
    private static String reply(String code, String more) {
        return "<r><responseCode>" + code + "</responseCode><responseText>t</responseText>" + more + "</r>";
    }

    @Test
    public void successAndFailureCodesEachGetTheirCallbackAndASystemMessageFollows() {
        // Code 0000 calls onSuccess, then onSystemMessage because the reply has a systemMessage
        // element.
        assertEquals(Arrays.asList("success", "message hi"), send(reply("0000", "<systemMessage>hi</systemMessage>")));
        // calls still holds the first send's two entries, so index 2 is this send's result: 1001
        // calls onFail.
        assertEquals("fail", send(reply("1001", "")).get(2));
    }

    @Test
    public void aReplyThatIsNotXmlGoesToOnExceptionAndOneWithoutCodeToNothing() {
        // Text that is not XML reaches onException.
        assertEquals(Arrays.asList("exception"), send("not xml"));
        // The one entry is left from the previous send; a reply with no responseCode adds nothing.
        assertEquals(1, send("<r/>").size());
    }

    @Test
    public void whenTheLoginAfterAnExpiredKeyFailsTheRequestGetsTheFailure() {
        // Starts logged in so the check below shows the failed login clearing it.
        Model.getInstance().setLoggedIn(true);
        // Code 1022 makes the transport log in again, which uses the second reply; that login
        // fails with 1001, and the original request gets onFail.
        assertEquals(Arrays.asList("fail"), send(reply("1022", ""), reply("1001", "")));
        assertFalse(Model.getInstance().isLoggedIn());
        // Both replies were used, so exactly two requests were made.
        assertEquals(0, replies.size());
    }

    @Test
    public void aTransactionThatTimesOutIsAnErrorAndIsNotSentAgain() throws Exception {
        // Each reply is held six seconds, longer than the transport waits for an answer.
        delay = 6000;
        assertEquals(Arrays.asList("error"), send(reply("0000", "")));
        // Leaves time for a resend, had one been made, to reach the server before the count is
        // read.
        Thread.sleep(1500);
        assertEquals(1, requests.get());
    }
}
