/*
 * Fetches the logged-in member's balances once, when the screen is created, and lists them under a
 * heading. onCreate builds an accountBalanceReq from the member number and client key that a
 * successful login leaves in Model, and hands it to MPITransport with a callback object. A success
 * reply adds the heading and then one row per balance. A system message becomes a toast.
 */
package biz.taltara.fuelandconsumerandroid.activity;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import biz.taltara.fuelandconsumerandroid.R;
import biz.taltara.fuelandconsumerandroid.model.MPITransport;
import biz.taltara.fuelandconsumerandroid.model.Model;
import biz.taltara.fuelandconsumerandroid.xpathelement.XPathElement;

import com.android.volley.VolleyError;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.xpath.XPathExpressionException;

/**
 * Shows the member's balances, one row for each kind of units.
 */
public class AccountBalanceActivity extends AppCompatActivity
{
  /**
   * Vertical layout for the heading and the balance rows; only the success callback fills it, so
   * it stays empty until a reply arrives.
   */
  private LinearLayout mListView;

  @Override protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_account_balance);
    // The action bar fades from the model's foreground colour at the top to opaque black at the
    // bottom; the heading added later uses the same gradient.
    getSupportActionBar().setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] { Model.getInstance().getForegroundColor(), 0xFF000000 }));
    mListView = (LinearLayout) findViewById(R.id.the_list);

    MPITransport transport = new MPITransport(this);
    Date now = new Date();
    // The transaction date and the transaction ID are both formatted from the same Date, so the
    // two fields name one moment.
    String request = "<?xml version='1.0' encoding='utf-8'?>\n" +
        "<MPIPartnerInterface>\n" +
        "  <mobileProgramGroup>" + Model.getInstance().getMobileGroupName() + "</mobileProgramGroup>\n" +
        "  <accountBalanceReq>\n" +
        "    <loyaltyToken tokenType='memberNumber'>" + Model.getInstance().getMemberNumber() + "</loyaltyToken>\n" +
        "    <clientKey>" + Model.getInstance().getClientKey() + "</clientKey>\n" +
        "    <transactionDateTime>" + transport.formatXMLDate(now) + "</transactionDateTime>\n" +
        "    <transactionID>" + transport.sdfTranID.format(now) + "</transactionID>\n" +
        "  </accountBalanceReq>\n" +
        "</MPIPartnerInterface>";

    transport.send(request,
        new MPITransport.RequestFunctor()
        {
          @Override public void onSuccess(XPathElement doc) throws XPathExpressionException
          {
            // The heading is added before any row, so it is child 0 and the balances start at
            // child 1; with two balances the list holds three children.
            View headingLayout = getLayoutInflater().inflate(R.layout.account_balance_heading, null);
            TextView label = (TextView) headingLayout.findViewById(R.id.label);
            label.setText("Account Balance");
            label.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { Model.getInstance().getForegroundColor(), 0xFF000000 }));
            mListView.addView(headingLayout);
            // Each balance element under a balances element anywhere in the reply gets one row, in
            // document order; a reply without any shows the heading alone.
            for (XPathElement balance : doc.getElements("//balances/balance"))
            {
              View row = getLayoutInflater().inflate(R.layout.account_balance_line, null);
              TextView amountView = (TextView) row.findViewById(R.id.amount);
              // The amount text is parsed as a BigDecimal and set to two places with half-even
              // rounding, so 1.95 stays 1.95, 4 becomes 4.00 and 1.955 becomes 1.96.
              amountView.setText("" + new BigDecimal("" + balance.getSingleElement("amount")).setScale(2, BigDecimal.ROUND_HALF_EVEN));
              amountView.setTextColor(Model.getInstance().getForegroundColor());
              ((TextView) row.findViewById(R.id.units)).setText("" + balance.getSingleElement("units"));
              mListView.addView(row);
            }
          }

          @Override public void onFail(XPathElement doc)
          {
          }

          // A system message reply is shown as a long toast and the screen stays open.
          @Override public void onSystemMessage(XPathElement doc) throws XPathExpressionException
          {
            Toast.makeText(AccountBalanceActivity.this, "" + doc.getSingleElement("//systemMessage"),
                Toast.LENGTH_LONG).show();
          }

          // A network error closes the screen after the toast.
          @Override public void onErrorResponse(VolleyError error)
          {
            Toast.makeText(AccountBalanceActivity.this, "Error Contacting Server, try again later",
                Toast.LENGTH_LONG).show();
            finish();
          }

          @Override public void onException(Exception e)
          {
          }
        });
  }
}
