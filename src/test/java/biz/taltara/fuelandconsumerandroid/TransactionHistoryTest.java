/*
 * Exercises the transaction history list opened from home. It covers the first page of rows and
 * how a cell is formatted, and the next page loading on scrolling near the end. It also covers
 * pull-to-refresh going back to page one, the row shown when there is no history, and the two
 * failure paths: a failure reply and an unreachable server. Cells are read through the layout
 * manager, so only rows that are laid out can be checked.
 */
package biz.taltara.fuelandconsumerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import biz.taltara.fuelandconsumerandroid.activity.MainActivity;
import biz.taltara.fuelandconsumerandroid.activity.TransactionHistoryActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class TransactionHistoryTest extends AppScenario {

    /**
     * Waits for both adapter items and laid-out children, because the history arrives
     * asynchronously and cell() needs a view at the position.
     */
    private RecyclerView history(String member, String cvv) {
        home(member, cvv);
        tap("Transaction History");
        final RecyclerView list = (RecyclerView) host.top().findViewById(R.id.recycler_view);
        host.until(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    /**
     * findViewByPosition gives null for a row that is not laid out, so asking for an off-screen
     * position fails here with a NullPointerException.
     */
    private static TextView cell(RecyclerView list, int position, int id) {
        return (TextView) list.getLayoutManager().findViewByPosition(position).findViewById(id);
    }

    @Test
    public void showsAPageNewestFirstAndTheNextOneOnScrollingNearTheEnd() {
        final RecyclerView list = history(MEMBER, CVV);
        assertEquals(TransactionHistoryActivity.class, host.top().getClass());
        // The first page holds 20 rows; after the scroll below the count reaches 22, so the second
        // page holds 2.
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals("Spend and Save", cell(list, 0, R.id.offerName).getText().toString());
        assertEquals("Fuel and Go Flower Mound", cell(list, 0, R.id.storeName).getText().toString());
        assertEquals("1.25", cell(list, 0, R.id.amount).getText().toString());
        assertEquals("9.8 gal", cell(list, 0, R.id.volumeDelivered).getText().toString());
        assertEquals("bal 1.95", cell(list, 0, R.id.runningBalance).getText().toString());
        // This amount is positive; the negative row in the next test uses a different colour for
        // both name and amount.
        assertEquals(0xff66b3ff, cell(list, 0, R.id.amount).getCurrentTextColor());

        // Scrolling far past the end brings the last row into view, which asks for the next page.
        list.scrollBy(0, 100000);
        host.until(() -> list.getAdapter().getItemCount() == 22);
    }

    @Test
    public void negativeAmountsAreRedWithTheTypeCalledOut() {
        RecyclerView list = history(MEMBER, CVV);
        // Row 2 has a negative amount, and its offer name gets the transaction type appended after
        // a slash.
        TextView offer = cell(list, 2, R.id.offerName);
        assertEquals("Fuel Rewards/REDEMPTION", offer.getText().toString());
        assertEquals(0xffaa0000, offer.getCurrentTextColor());
        assertEquals(0xffaa0000, cell(list, 2, R.id.amount).getCurrentTextColor());
    }

    /** On a screen tall enough to show every row, as a tablet's is. */
    @Test
    @Config(qualifiers = "h3000dp")
    public void pullToRefreshStartsAgainFromTheFirstPageAndKeepsTheRowsShownUntilItIsRead() throws Exception {
        // Both pages are loaded first, so a refresh that returns to page one shows as 22 rows
        // becoming 20.
        final RecyclerView list = history(MEMBER, CVV);
        list.scrollBy(0, 100000);
        host.until(() -> list.getAdapter().getItemCount() == 22);
        // Back to the top, since SwipeRefreshLayout only starts a refresh when its child cannot
        // scroll further up.
        list.scrollToPosition(0);
        host.settle();
        List<Runnable> reading = new ArrayList<>();
        // Background tasks are queued instead of run, which holds the refresh's server read so the
        // rows shown meanwhile can be checked.
        ShadowPausedAsyncTask.overrideExecutor(reading::add);
        pull((SwipeRefreshLayout) host.top().findViewById(R.id.swipe));
        host.settle();
        // While the read is held, the old 22 rows stay in the adapter rather than being cleared.
        assertEquals(22, list.getAdapter().getItemCount());
        reading.forEach(Runnable::run);
        host.until(() -> list.getAdapter().getItemCount() == 20);
    }

    @Test
    public void aMemberWithoutTransactionsIsToldSo() {
        RecyclerView list = history(OTHER_MEMBER, OTHER_CVV);
        // With no transactions the adapter holds one placeholder row instead of none.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("No Recent Transactions", cell(list, 0, R.id.offerName).getText().toString());
    }

    @Test
    public void aFailureReplyStopsTheRefreshAndIsShown() throws Exception {
        home(MEMBER, CVV);
        // The server answers with failure code 1001 and this text; the text becomes the toast, and
        // the refresh spinner must be off.
        serverFails("1001", "Service unavailable");
        tap("Transaction History");
        assertEquals("Service unavailable", ShadowToast.getTextOfLatestToast());
        assertFalse(((SwipeRefreshLayout) host.top().findViewById(R.id.swipe)).isRefreshing());
    }

    @Test
    public void whenTheServerCannotBeReachedTheScreenSaysSoAndCloses() {
        home(MEMBER, CVV);
        // With the server stopped, the history screen shows a toast and closes, leaving home on
        // top.
        server.stop();
        tap("Transaction History");
        assertEquals("Error Contacting Server, try again later", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class, host.top().getClass());
    }
}
