/*
 * Acts as the app's home screen, sending the user through terms acceptance, login and registration
 * before showing the main menu. On each resume it checks those gates in order, and only when all
 * pass does it build the server-defined link buttons and open the ad page once. Button definitions
 * are requested over MPITransport as XML, parsed into CustomButton objects and cached on the Model
 * singleton, so later resumes rebuild them from that cache without another request. The remaining
 * public methods open the other screens from the clicked view.
 */
package biz.taltara.fuelandconsumerandroid.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import biz.taltara.fuelandconsumerandroid.R;
import biz.taltara.fuelandconsumerandroid.model.FLData;
import biz.taltara.fuelandconsumerandroid.model.MPITransport;
import biz.taltara.fuelandconsumerandroid.model.Model;
import biz.taltara.fuelandconsumerandroid.xpathelement.XPathElement;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

public class MainActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
  }

  @Override
  protected void onResume() {
    super.onResume();

    SharedPreferences pref = FLData.getPref(this);
    // The gates are checked in a fixed order, terms first, then login, then registration, and only
    // the first unmet one opens its screen, so one resume starts at most one of them.
    if (pref.getBoolean(FLData.AgreedTermsAndConditions, false) == false) {
      Intent i = new Intent(this, TermsConditionsActivity.class);

      // Mark the ad page as launched so it does not open automatically after the terms screen
      Model.getInstance().setAdPageLaunched();

      startActivity(i);
    } else if (Model.getInstance().isLoggedIn() == false) {
      Intent i = new Intent(this, AuthorizeActivity.class);
      startActivity(i);
    } else if (pref.getBoolean(FLData.RegisteredUser, false) == false) {
      Intent i = new Intent(this, RegistrationActivity.class);
      startActivity(i);
    } else {
      // Buttons and the ad page are reached only when every gate passes.
      loadAuxButtons();
      autolaunchAdPage();
    }

    // App color scheme
    Model.getInstance().setForegroundColor(0xFF660000);
    GradientDrawable grad = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {0xFF000000, Model.getInstance().getForegroundColor()});
    View underline = findViewById(R.id.underline);
    underline.setBackground(grad);
  }

  private void loadAuxButtons() {
    final Model m = Model.getInstance();
    // A null cache means no successful fetch has happened yet; after one, the parsed list is
    // stored even if it is empty, so the request is not repeated.
    if (m.getCustomButtons() == null) {
      final MPITransport transport = new MPITransport(this);
      final Date d = new Date();
      // The date and the transaction ID are both formatted from the same Date, so they describe
      // one moment.
      String xml = "<?xml version='1.0'?>\n" +
              "<MPIPartnerInterface>\n" +
              "  <mobileProgramGroup>" + Model.getInstance().getMobileGroupName() + "</mobileProgramGroup>\n" +
              "  <linkButtonsReq>\n" +
              "    <loyaltyToken tokenType='memberNumber'>" + Model.getInstance().getMemberNumber() + "</loyaltyToken>\n" +
              "    <clientKey>" + Model.getInstance().getClientKey() + "</clientKey>\n" +
              "    <transactionDateTime>" + transport.formatXMLDate(d) + "</transactionDateTime>\n" +
              "    <transactionID>" + transport.sdfTranID.format(d)    + "</transactionID>\n" +
              "  </linkButtonsReq>\n" +
              "</MPIPartnerInterface>\n";

      transport.send(xml, new MPITransport.RequestFunctor() {

        @Override
        public void onSuccess(XPathElement root) throws XPathExpressionException {
          // The parsed list is cached before the views are built, so a later resume takes the else
          // branch and reuses it.
          m.setCustomButtons(parseButtons(root));
          createButtons(m.getCustomButtons());
          onComplete();
        }

        private void onComplete() {

        }

        @Override
        public void onFail(XPathElement root) throws XPathExpressionException {
          onComplete();
        }

        @Override
        public void onSystemMessage(XPathElement root) throws XPathExpressionException {
          onComplete();

          // Shows the text of the first systemMessage element the server returned.
          Toast.makeText(MainActivity.this, "" + root.getSingleElement("//systemMessage"), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
          // A network-level error closes this screen rather than just leaving the extra buttons
          // out.
          Toast.makeText(MainActivity.this, "Error Contacting Server, try again later", Toast.LENGTH_LONG).show();
          MainActivity.this.finish();
        }

        @Override
        public void onException(Exception e) {
          onComplete();
        }
      });
    } else {
      try {
        createButtons(m.getCustomButtons());
      } catch (XPathExpressionException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Reads auxID, text and url from each buttons/button element in document order; if an XPath
   * query fails, the buttons read up to that point are returned.
   */
  private List<CustomButton> parseButtons(XPathElement root) {
    List<CustomButton> buttons = new ArrayList<>();

    try {
      List<XPathElement> buttonElements = root.getElements("//buttons/button");
      for (XPathElement buttonElement : buttonElements) {
        XPathElement auxIdElement = buttonElement.getSingleElement("auxID");
        XPathElement textElement = buttonElement.getSingleElement("text");
        XPathElement urlElement = buttonElement.getSingleElement("url");

        // A non-numeric auxID throws NumberFormatException, which the catch below does not handle.
        int auxId = Integer.parseInt(auxIdElement.toString());
        String text = textElement.toString();
        String url = urlElement.toString();
        CustomButton button = new CustomButton(auxId, text, url);
        buttons.add(button);
      }
    } catch (XPathExpressionException e) {
      e.printStackTrace();
    }
    return buttons;
  }

  private void createButtons(final List<CustomButton> buttons) throws XPathExpressionException {
    LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);
    int[] drawableResources = {
            R.drawable.ic_aux_1, R.drawable.ic_aux_2, R.drawable.ic_aux_3, R.drawable.ic_aux_4, R.drawable.ic_aux_5 };

    if (buttons.size() > 0) {
      for (final CustomButton button: buttons) {
        // Inflate a fresh copy of the template for each button
        Button newButton = (Button) getLayoutInflater().inflate(R.layout.aux_button_template, buttonLayout, false);

        // Skip buttons that have already been added
        int auxId = button.getAuxID();
        // The auxID doubles as the view ID, so a button whose ID is already on screen is skipped;
        // this keeps a resume from adding the same cached buttons a second time.
        if (findViewById(auxId) != null) continue;

        newButton.setId(auxId);
        newButton.setText(button.getText());
        // Only auxIDs 0 to 4 get an icon, so 2 maps to ic_aux_3, while 7 or -1 gives 0, which
        // means no left drawable.
        int iconResource = (auxId >= 0 && auxId < drawableResources.length) ? drawableResources[auxId] : 0;
        newButton.setCompoundDrawablesWithIntrinsicBounds(iconResource, 0, 0, 0);
        newButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            // Each listener captures its own CustomButton, so every button opens its own URL.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(button.getUrl()));
            startActivity(browserIntent);
          }
        });
        buttonLayout.addView(newButton);
      }
    }
  }

  private void autolaunchAdPage() {
    Model m = Model.getInstance();
    // The flag lives on the Model singleton, so the ad page opens automatically at most once while
    // that instance lasts, and not at all after the terms screen has set it.
    if (!m.isAdPageLaunched()) {
      m.setAdPageLaunched();
      showAdPage();
    }
  }

  /**
   * Each of these public View methods opens its screen using the clicked view's context.
   */
  public void showAccountInfo(View view) {
    Context context = view.getContext();
    Intent i = new Intent(context, RegistrationActivity.class);
    startActivity(i);
  }

  public void showAccountBalance(View view) {
    Context context = view.getContext();
    Intent i = new Intent(context, AccountBalanceActivity.class);
    startActivity(i);
  }

  public void showTransactionHistory(View view) {
    Context context = view.getContext();
    Intent i = new Intent(context, TransactionHistoryActivity.class);
    startActivity(i);
  }

  public void showMyBarcode(View view) {
    Context context = view.getContext();
    Intent i = new Intent(context, BarcodeActivity.class);
    startActivity(i);
  }

  public void getRedemptionCode(View view) {
    Context context = view.getContext();
    Intent i = new Intent(context, GetRedemptionCodeActivity.class);
    startActivity(i);
  }

  public void showMyStores(View view) {
    Context context = view.getContext();
    Intent i = new Intent(context, MyStoresActivity.class);
    startActivity(i);
  }

  /**
   * Opens the same ad page that is launched automatically, but ignores the once-only flag.
   */
  public void showCurrentFlyer(View view) {
    showAdPage();
  }

  private void showAdPage() {
    // The application context is used here, and the mobile group name is passed so the ad page
    // knows which group to show.
    Intent i = new Intent(getApplicationContext(), StoreAdPageActivity.class);
    i.putExtra(StoreAdPageActivity.GROUP_NAME, Model.getInstance().getMobileGroupName());
    startActivity(i);
  }

  public void auxButton(View view) {
    // Opens a fixed address in the browser, unlike the generated buttons, which each use their own
    // server-supplied URL.
    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://google.com"));
    startActivity(browserIntent);
  }
}
