/*
 * Tests two adapter pieces directly in a bare activity. KVAdapter builds items from "key|value"
 * strings and shows the key only in the drop-down. EndlessRecyclerViewScrollListener's onLoadMore
 * calls are driven by calling onScrolled by hand on a list whose size the test changes. The
 * listener keeps state between calls: after asking for a page it waits for the item count to grow,
 * and a drop in the count restarts paging from page 1.
 */
package biz.taltara.fuelandconsumerandroid.adapters;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import biz.taltara.fuelandconsumerandroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    /**
     * A bare activity that has been set up, giving a context and a window for the list to be laid
     * out in.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void kvAdapterShowsTheValueAndTheKeyOnlyInTheDropDownUnlessHidden() {
        // The entry TX|Texas splits at the bar into key TX and value Texas.
        KVAdapter adapter = new KVAdapter(activity, R.layout.kvpair_listview_row, new String[] {"TX|Texas"});
        FrameLayout parent = new FrameLayout(activity);
        assertEquals("TX", adapter.getItem(0).getKey());
        View closed = adapter.getView(0, null, parent);
        // getView is the closed spinner's row, which hides the key.
        assertEquals(View.GONE, closed.findViewById(R.id.keyText).getVisibility());
        View open = adapter.getDropDownView(0, null, parent);
        assertEquals(View.VISIBLE, open.findViewById(R.id.keyText).getVisibility());
        // With the key field turned off, the drop-down hides the key too.
        adapter.setShowKeyField(false);
        assertEquals(View.GONE, adapter.getDropDownView(0, null, parent).findViewById(R.id.keyText).getVisibility());
    }

    /** A list of these rows in the activity, laid out. */
    private RecyclerView list(final List<String> rows) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Rows are blank 50-pixel views, since only their count matters, and at that height every
        // row of these short lists is on screen.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(activity);
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return rows.size();
            }
        });
        activity.setContentView(list);
        // Running the main looper's queue lays the list out, so the layout manager can report
        // visible positions.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    public void endlessScrollAsksForTheNextPageOnceNearTheEndAndStartsAgainWhenTheListShrinks() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            rows.add("row");
        }
        RecyclerView list = list(rows);
        final List<Integer> pages = new ArrayList<>();
        EndlessRecyclerViewScrollListener listener =
                new EndlessRecyclerViewScrollListener((LinearLayoutManager) list.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                        pages.add(page);
                    }
                };
        // All three rows are visible, so the first scroll asks for a page.
        listener.onScrolled(list, 0, 10);
        assertEquals(1, pages.size());
        // The count has not changed, so the listener is still waiting for the page it asked for.
        listener.onScrolled(list, 0, 10);
        assertEquals("no second page before the first one came", 1, pages.size());

        // A fourth row counts as that page arriving, and the next scroll asks for page 2.
        rows.add("row");
        list.getAdapter().notifyDataSetChanged();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        listener.onScrolled(list, 0, 10);
        assertEquals(Integer.valueOf(2), pages.get(1));

        // Dropping to two rows is below the count the listener last saw, so it resets and waits
        // instead of asking.
        rows.subList(0, 2).clear();
        list.getAdapter().notifyDataSetChanged();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        listener.onScrolled(list, 0, 10);
        assertEquals("a shrunken list waits for data", 2, pages.size());
        // Growing again from 2 to 3 ends the wait, and paging restarts at page 1.
        rows.add("row");
        list.getAdapter().notifyDataSetChanged();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        listener.onScrolled(list, 0, 10);
        assertEquals("paging starts again", Integer.valueOf(1), pages.get(2));

        // resetState restarts the counting by hand, so the next scroll asks for page 1 again with
        // no change in count.
        listener.resetState();
        listener.onScrolled(list, 0, 10);
        assertEquals(Integer.valueOf(1), pages.get(3));
    }
}
