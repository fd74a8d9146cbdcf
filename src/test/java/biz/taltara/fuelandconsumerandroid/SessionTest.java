/*
 * Checks that a request sent with a client key the server no longer accepts recovers by logging in
 * again and resending it. After reaching home the partner server is restarted, then a redemption
 * code is requested. The screen must still show six digits, with a new client key and the model
 * logged in.
 */
package biz.taltara.fuelandconsumerandroid;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import biz.taltara.fuelandconsumerandroid.model.Model;

import org.junit.Test;

import partner.PartnerServer;

public class SessionTest extends AppScenario {
    @Test
    public void anExpiredClientKeyLogsInAgainAndResendsTheRequest() throws Exception {
        home(MEMBER, CVV);
        String oldKey = Model.getInstance().getClientKey();
        server.stop();
        server = PartnerServer.start(app().getString(R.string.mobileParterInterfaceURL), PartnerServer.DATA);

        tap("Get Redemption Code");
        String code = ((TextView) host.top().findViewById(R.id.redemption_code_textview)).getText().toString();
        assertTrue(code, code.matches("\\d{6}"));
        assertNotEquals(oldKey, Model.getInstance().getClientKey());
        assertTrue(Model.getInstance().isLoggedIn());
    }
}
