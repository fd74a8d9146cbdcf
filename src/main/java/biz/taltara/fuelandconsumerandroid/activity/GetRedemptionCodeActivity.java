/*
 * Fetches a pump redemption code for the member by sending a pickPumpReq message, and shows the
 * code once the server answers. onCreate blanks the code view, hides the closing text and calls
 * getCode. getCode builds the request from the model's member number, client key and program
 * group, then sends it through MPITransport. onSuccess writes the pickPumpCode into the view and
 * reveals the closing text. Exceptions and fail responses are shown as toasts, system messages are
 * ignored, and an error contacting the server closes the screen.
 */
package biz.taltara.fuelandconsumerandroid.activity;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import biz.taltara.fuelandconsumerandroid.R;
import biz.taltara.fuelandconsumerandroid.model.MPITransport;
import biz.taltara.fuelandconsumerandroid.model.Model;
import biz.taltara.fuelandconsumerandroid.xpathelement.XPathElement;

import com.android.volley.VolleyError;

import java.util.Date;

import javax.xml.xpath.XPathExpressionException;

public class GetRedemptionCodeActivity extends AppCompatActivity
{
  private TextView redemptionCodeText;
  private TextView outroText;

  @Override protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_get_redemption_code);

    redemptionCodeText = (TextView) findViewById(R.id.redemption_code_textview);
    redemptionCodeText.setTextColor(Model.getInstance().getForegroundColor());
    outroText = (TextView) findViewById(R.id.outro_textview);
    // The code view starts empty and the closing text hidden, so nothing appears until a code
    // arrives.
    redemptionCodeText.setText("");
    outroText.setVisibility(View.INVISIBLE);

    getSupportActionBar().setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] { Model.getInstance().getForegroundColor(), 0xFF000000 }));

    getCode();
  }

  public void getCode()
  {
    MPITransport transport = new MPITransport(this);
    Date now = new Date();
    String formattedDate = transport.formatXMLDate(now);
    // The timestamp and the transaction ID come from the same instant.
    String tranID = transport.sdfTranID.format(now);

    String memberNumber = Model.getInstance().getMemberNumber();
    String clientKey = Model.getInstance().getClientKey();
    // Unlike the offers request, pickPumpReq carries no store ID: only the member token, client
    // key, timestamp and transaction ID.
    String request = "<?xml version='1.0' encoding='utf-8'?>\n" +
        "<MPIPartnerInterface>\n" +
        "  <mobileProgramGroup>" + Model.getInstance().getMobileGroupName() + "</mobileProgramGroup>\n" +
        "  <pickPumpReq>\n" +
        "    <loyaltyToken tokenType='memberNumber'>" + memberNumber + "</loyaltyToken>\n" +
        "    <clientKey>" + clientKey + "</clientKey>\n" +
        "    <transactionDateTime>" + formattedDate + "</transactionDateTime>\n" +
        "    <transactionID>" + tranID + "</transactionID>\n" +
        "  </pickPumpReq>\n" +
        "</MPIPartnerInterface>";

    transport.send(request,
        new MPITransport.RequestFunctor()
        {

          @Override public void onException(Exception e)
          {
            // The raw exception text is shown to the user.
            Toast.makeText(GetRedemptionCodeActivity.this, e.toString(), Toast.LENGTH_LONG).show();
            complete();
          }

          @Override public void onSuccess(XPathElement doc) throws XPathExpressionException
          {
            // Takes the first pickPumpCode element anywhere in the response.
            String code = doc.getSingleElement("//pickPumpCode").toString();
            redemptionCodeText.setText(code);
            outroText.setVisibility(View.VISIBLE);
            complete();
          }

          @Override public void onFail(XPathElement doc) throws XPathExpressionException
          {
            // A fail response shows its responseText, and the code view stays empty.
            Toast.makeText(GetRedemptionCodeActivity.this, "" + doc.getSingleElement("//responseText"),
                Toast.LENGTH_LONG).show();
            complete();
          }

          // System messages produce neither a toast nor a screen change.
          @Override public void onSystemMessage(XPathElement doc)
          {
          }

          @Override public void onErrorResponse(VolleyError error)
          {
            Toast.makeText(GetRedemptionCodeActivity.this, "Error Contacting Server, try again later",
                Toast.LENGTH_LONG).show();
            // The screen closes, so the user has to reopen it to try again.
            finish();
          }

          // Has no body, so after an exception or a fail response the screen keeps its empty
          // state below the toast that tells why.
          private void complete()
          {
          }
        });
  }

  /**
   * Click handler that closes the screen.
   */
  public void dismiss(View v)
  {
    finish();
  }

}
