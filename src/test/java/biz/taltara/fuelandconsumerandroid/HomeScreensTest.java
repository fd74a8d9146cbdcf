/*
 * Tests three screens that home's buttons open and that each show a single reply. Every test logs
 * in through home, taps a button by its text, and reads the views of the screen that opens.
 */
package biz.taltara.fuelandconsumerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import biz.taltara.fuelandconsumerandroid.activity.AccountBalanceActivity;
import biz.taltara.fuelandconsumerandroid.activity.BarcodeActivity;
import biz.taltara.fuelandconsumerandroid.activity.GetRedemptionCodeActivity;
import biz.taltara.fuelandconsumerandroid.activity.MainActivity;

import org.junit.Test;

/** The screens that home's buttons open and that show one reply each. */
public class HomeScreensTest extends AppScenario {

    /**
     * Three children are the heading plus two balances, each amount shown with two decimals and
     * its units.
     */
    @Test
    public void accountBalanceShowsTheSumOfEachKindOfUnits() {
        home(MEMBER, CVV);
        tap("Account Balance");
        LinearLayout list = (LinearLayout) host.top().findViewById(R.id.the_list);
        assertEquals(AccountBalanceActivity.class, host.top().getClass());
        assertEquals(3, list.getChildCount());
        assertEquals("1.95", text(list.getChildAt(1), R.id.amount));
        assertEquals("USD", text(list.getChildAt(1), R.id.units));
        assertEquals("4.00", text(list.getChildAt(2), R.id.amount));
        assertEquals("PUNCH", text(list.getChildAt(2), R.id.units));
    }

    /**
     * The twelve-digit member number is shown in UPC-A groups of 1, 5, 5 and 1 digits, separated
     * by two spaces: 012345678905 becomes "0  12345  67890  5".
     */
    @Test
    public void barcodeShowsTheMemberNumberAsUpcAAndDismissCloses() {
        home(MEMBER, CVV);
        tap("My Barcode");
        BarcodeActivity barcode = (BarcodeActivity) host.top();
        assertNotNull(((ImageView) barcode.findViewById(R.id.barcodeImage)).getDrawable());
        assertEquals("0  12345  67890  5", text(barcode.getWindow().getDecorView(), R.id.barcodeText));
        tap("Dismiss");
        assertEquals(MainActivity.class, host.top().getClass());
    }

    /**
     * The code has to be exactly six digits, and the closing text becomes visible once it is
     * shown.
     */
    @Test
    public void redemptionCodeShowsTheCodeAndTheClosingText() {
        home(MEMBER, CVV);
        tap("Get Redemption Code");
        GetRedemptionCodeActivity screen = (GetRedemptionCodeActivity) host.top();
        String first = text(screen.getWindow().getDecorView(), R.id.redemption_code_textview);
        assertTrue(first, first.matches("\\d{6}"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.outro_textview).getVisibility());
    }
}
