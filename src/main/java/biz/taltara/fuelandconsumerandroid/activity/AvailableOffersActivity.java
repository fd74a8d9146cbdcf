/*
 * Shows the offers available at one store. onCreate reads the store ID, store name and ad path
 * from the launching intent, and updateView sends an availableOffersReq XML message through
 * MPITransport. A success response fills a vertical LinearLayout with a store section, then market
 * basket, punch card and product offer sections, each section opened by a gradient header row.
 * Swipe-to-refresh reruns updateView. Every response callback except onErrorResponse first clears
 * the list and stops the spinner, so a refresh replaces the rows instead of adding to them.
 * mListView and swiper are shared by onCreate, the callback and the section builders, so onCreate
 * must assign them before the first updateView.
 */
package biz.taltara.fuelandconsumerandroid.activity;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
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
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

public class AvailableOffersActivity extends AppCompatActivity
{
  // Keys for getting info beyond store ID
  public static final String STORE_NAME = "STORE_NAME";
  public static final String STORE_ID = "STORE_ID";
  /**
   * The URL extra is a relative path: configureAdButton appends it to the mobileParterInterfaceURL
   * string resource, and hides the ad button when the extra is absent.
   */
  public static final String URL = "URL";

  private SwipeRefreshLayout swiper;
  private LinearLayout mListView;
  private String storeID;
  private String storeName;
  /**
   * Null when the intent carried no URL extra, which is what configureAdButton tests.
   */
  private String adURL;

  @Override protected void onCreate(Bundle savedInstances)
  {
    super.onCreate(savedInstances);
    setContentView(R.layout.activity_available_offers);
    // Gradient runs from the model's foreground color at the top to opaque black; headerLine
    // paints its labels the same way.
    getSupportActionBar().setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] { Model.getInstance().getForegroundColor(), 0xFF000000 }));


    // Read once here; storeID is reused in every request, including refreshes. A missing extra
    // gives null, which string concatenation writes into the request as the text "null".
    storeID = getIntent().getStringExtra(STORE_ID);
    storeName = getIntent().getStringExtra(STORE_NAME);
    adURL = getIntent().getStringExtra(URL);
    mListView = (LinearLayout) findViewById(R.id.the_list);

    swiper = (SwipeRefreshLayout) findViewById(R.id.swipe);
    // Pulling down re-sends the whole request; the rows are rebuilt from the new response.
    swiper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
    {
      @Override public void onRefresh()
      {
        updateView();
      }
    });

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    updateView();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();


    // The up arrow enabled in onCreate simply closes this screen.
    if (id == android.R.id.home)
    {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void updateView()
  {
    // The spinner is turned off only by onComplete in the callback; onErrorResponse does not call
    // it but closes the activity instead.
    swiper.setRefreshing(true);
    MPITransport transport = new MPITransport(this);
    Date now = new Date();
    // The timestamp and the transaction ID are both taken from the same instant, now.
    String formattedDate = transport.formatXMLDate(now);
    String tranID = transport.sdfTranID.format(now);

    String memberNumber = Model.getInstance().getMemberNumber();
    String clientKey = Model.getInstance().getClientKey();
    // The request nests the member token, client key, timestamp, transaction ID and store ID
    // inside availableOffersReq, under the program group from the model.
    String request = "<?xml version='1.0' encoding='utf-8'?>\n" +
        "<MPIPartnerInterface>\n" +
        "  <mobileProgramGroup>" + Model.getInstance().getMobileGroupName() + "</mobileProgramGroup>\n" +
        "  <availableOffersReq>\n" +
        "    <loyaltyToken tokenType='memberNumber'>" + memberNumber + "</loyaltyToken>\n" +
        "    <clientKey>" + clientKey + "</clientKey>\n" +
        "    <transactionDateTime>" + formattedDate + "</transactionDateTime>\n" +
        "    <transactionID>" + tranID + "</transactionID>\n" +
        "    <storeID>" + storeID + "</storeID>\n" +
        "  </availableOffersReq>\n" +
        "</MPIPartnerInterface>";

    transport.send(request,
        new MPITransport.RequestFunctor()
        {

          @Override public void onException(Exception e)
          {
            onComplete();
          }

          @Override public void onSuccess(XPathElement doc) throws XPathExpressionException
          {
            // Clearing first means the sections below append onto an empty list. Their call order
            // fixes the on-screen order: store, market basket, punch card, product.
            onComplete();
            configStoreSection(doc, transport);
            configMarketBasketOfferSection(doc, transport);
            configPunchOfferSection(doc, transport);
            configProductOfferSection(doc, transport);
          }

          @Override public void onFail(XPathElement doc) throws XPathExpressionException
          {
            // A fail response only clears the list, so the screen is left empty with no message.
            onComplete();

          }

          @Override public void onSystemMessage(XPathElement doc) throws XPathExpressionException
          {
            onComplete();
            // Shows the first systemMessage element's text; the list has already been emptied by
            // onComplete.
            Toast.makeText(AvailableOffersActivity.this, "" + doc.getSingleElement("//systemMessage"),
                Toast.LENGTH_LONG).show();

          }

          @Override public void onErrorResponse(VolleyError error)
          {
            Toast.makeText(AvailableOffersActivity.this, "Error Contacting Server, try again later",
                Toast.LENGTH_LONG).show();
            // No onComplete here: the activity closes instead of clearing its rows.
            finish();
          }

          private void onComplete()
          {
            //XXX Move all this logic out of the functor
            mListView.removeAllViews();
            swiper.setRefreshing(false);
          }
        });
  }
  private void configPunchOfferSection(XPathElement doc, MPITransport transport)
      throws XPathExpressionException
  {
    // A null or empty result adds neither the header nor any rows.
    List<XPathElement> punchOffers = doc.getElements("//punchOffer");
    if (punchOffers != null && punchOffers.size() > 0)
    {
      headerLine("Punch Card Offers");
      for (XPathElement offer : punchOffers)
      {
        XPathElement offerName = offer.getSingleElement("offerName");
        XPathElement purchaseCountToQualify = offer.getSingleElement("purchaseCountToQualify");
        XPathElement rewardAmount = offer.getSingleElement("rewardAmount");

        View offerRow = getLayoutInflater()
            .inflate(R.layout.product_offer_row, null);
        ((TextView) offerRow.findViewById(R.id.offerName)).setText("" + offerName);
        TextView rewardView = (TextView) offerRow.findViewById(R.id.reward);
        // Punch card rows use a fixed reward label and blank units; the conditions line reads "buy
        // N", where N is purchaseCountToQualify.
        rewardView.setText("Get One Free");
        rewardView.setTextColor(Model.getInstance().getForegroundColor());
        ((TextView) offerRow.findViewById(R.id.units)).setText("");
        ((TextView) offerRow.findViewById(R.id.conditions))
            .setText("buy " + purchaseCountToQualify);
        mListView.addView(offerRow);
      }
    }

  }

  private void configMarketBasketOfferSection(XPathElement doc, MPITransport transport)
      throws XPathExpressionException
  {
    List<XPathElement> offers = doc.getElements("//marketBasketOffer");
    // With no marketBasketOffer elements the whole section, header included, is skipped.
    if (offers.size() > 0)
    {
      headerLine("Market Basket Offer");
      for (XPathElement offer : offers)
      {
        XPathElement offerName = offer.getSingleElement("offerName");
        XPathElement rewardAmount = offer.getSingleElement("rewardAmount");
        XPathElement rewardCurrency = offer.getSingleElement("rewardCurrency");
        XPathElement dollarAmountToQualify = offer.getSingleElement("dollarAmountToQualify");

        View offerRow = getLayoutInflater()
            .inflate(R.layout.product_offer_row, null);
        ((TextView) offerRow.findViewById(R.id.offerName)).setText("" + offerName);
        TextView rewardView = (TextView) offerRow.findViewById(R.id.reward);
        // The amount text is parsed as a BigDecimal and rounded half-even to two places. For
        // example, "5" becomes 5.00, "2.345" becomes 2.34 and "2.355" becomes 2.36. Text that is
        // not a number makes the constructor throw NumberFormatException.
        rewardView.setText("" + new BigDecimal("" + rewardAmount).setScale(2, BigDecimal.ROUND_HALF_EVEN));
        rewardView.setTextColor(Model.getInstance().getForegroundColor());
        ((TextView) offerRow.findViewById(R.id.units)).setText("" + rewardCurrency);
        ((TextView) offerRow.findViewById(R.id.conditions))
            .setText("spend $" + new BigDecimal("" + dollarAmountToQualify).setScale(2, BigDecimal.ROUND_HALF_EVEN));
        // The conditions line reads "spend $X.XX", with the qualifying amount rounded the same way
        // as the reward.
        mListView.addView(offerRow);

      }

    }

  }

  private void configProductOfferSection(XPathElement doc, MPITransport transport)
      throws XPathExpressionException
  {
    List<XPathElement> offers = doc.getElements("//productOffer");
    if (offers.size() > 0)
    {
      headerLine("Product Offers");
      for (XPathElement offer : offers)
      {
        XPathElement offerName = offer.getSingleElement("offerName");
        XPathElement rewardAmount = offer.getSingleElement("rewardAmount");
        XPathElement rewardCurrency = offer.getSingleElement("rewardCurrency");
        XPathElement purchaseCountToQualify = offer.getSingleElement("purchaseCountToQualify");

        View offerRow = getLayoutInflater()
            .inflate(R.layout.product_offer_row, null);
        ((TextView) offerRow.findViewById(R.id.offerName)).setText("" + offerName);
        TextView rewardView = (TextView) offerRow.findViewById(R.id.reward);
        // The amount is parsed before the FREE_ITEM check below, so rewardAmount must hold numeric
        // text even for free-item offers.
        rewardView.setText("" + new BigDecimal("" + rewardAmount).setScale(2, BigDecimal.ROUND_HALF_EVEN));
        rewardView.setTextColor(Model.getInstance().getForegroundColor());
        TextView unitsView = (TextView) offerRow.findViewById(R.id.units);
        unitsView.setText("" + rewardCurrency);
        // For FREE_ITEM, the rounded amount is replaced by "Get One Free" and the units text is
        // blanked.
        if (rewardCurrency.toString().equals("FREE_ITEM"))
        {
          rewardView.setText("Get One Free");
          unitsView.setText("");
        }
        TextView conditionsView = (TextView) offerRow.findViewById(R.id.conditions);
        conditionsView.setText("buy " + purchaseCountToQualify);
        // This is a string comparison: only the exact text "1" hides the "buy 1" line, while "01"
        // would still show it.
        if (purchaseCountToQualify.toString().equals("1"))
          conditionsView.setVisibility(View.GONE);
        mListView.addView(offerRow);
      }


    }

  }

  private void configStoreSection(XPathElement doc, MPITransport transport) throws XPathExpressionException
  {
    // Takes the first storeInfo element anywhere in the response.
    XPathElement storeInfo = doc.getSingleElement("//storeInfo");

    if (storeInfo != null)   // It won't be expected that this is null but just in case we don't want the app to crash
    {
      XPathElement name = storeInfo.getSingleElement("name");

      // The store section's header is the store name itself, not a fixed title.
      headerLine("" + name);

      XPathElement address1 = storeInfo.getSingleElement("address1");
      XPathElement address2 = storeInfo.getSingleElement("address2");
      XPathElement city = storeInfo.getSingleElement("city");
      XPathElement state = storeInfo.getSingleElement("state");
      XPathElement zip = storeInfo.getSingleElement("zip");
      XPathElement telephone = storeInfo.getSingleElement("telephone");
      XPathElement lat = storeInfo.getSingleElement("lat");
      XPathElement lon = storeInfo.getSingleElement("lon");
      // With address2 the text is "A1, A2\nCITY, ST ZIP". Without it, "A1\nCITY, ST ZIP".
      String fullAddress = "" + address1 + (address2 != null ? ", " + address2 : "") + "\n" + city + ", " + state + " " + zip;
      View textOnlyLayout = getLayoutInflater()
          .inflate(R.layout.store_simple_text_with_map, null);
      // Both buttons are set up on the inflated layout before it is added to the list.
      configureMapButton(lat, lon, textOnlyLayout);
      configureAdButton(textOnlyLayout);
      TextView addressView = (TextView) textOnlyLayout.findViewById(R.id.text);
      addressView.setText(fullAddress);
      mListView.addView(textOnlyLayout);
    }
  }

  private void configureAdButton(final View textOnlyLayout)
  {
    ImageButton adButton = (ImageButton) textOnlyLayout.findViewById(R.id.ad_button);
    // Without an ad path the button is hidden rather than left inert.
    if (adURL != null)
    {
      adButton.setOnClickListener(new View.OnClickListener()
      {
        @Override public void onClick(View view)
        {
          Intent intent = new Intent(AvailableOffersActivity.this, StoreAdPageActivity.class);
          // The ad page receives the resource base URL with adURL appended, plus the store name
          // from the intent.
          intent.putExtra(StoreAdPageActivity.AD_URL,
              (getApplicationContext()
                  .getString(R.string.mobileParterInterfaceURL) + adURL));
          intent.putExtra(StoreAdPageActivity.STORE_NAME, storeName);
          startActivity(intent);

        }
      });

    }
    else
      adButton.setVisibility(View.GONE);

  }

  private void configureMapButton(XPathElement lat, XPathElement lon, View textOnlyLayout)
  {
    ImageButton mapbutton = (ImageButton) textOnlyLayout.findViewById(R.id.map_button);

    // Builds a navigation URI from the lat and lon text. For example, lat "40.1" and lon "-75.2"
    // give google.navigation:q=40.1,-75.2.
    final Uri gmmIntentUri = Uri.parse(String.format("google.navigation:q=%s,%s", lat + "", lon + ""));

    final Intent finalIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
    // The intent is pinned to one maps package; if no installed activity resolves it, the button
    // is hidden instead of failing on click.
    finalIntent.setPackage("com.google.android.apps.maps");
    if (finalIntent.resolveActivity(getPackageManager()) != null)
    {
      mapbutton.setOnClickListener(new View.OnClickListener()
      {
        @Override public void onClick(View v)
        {
          startActivity(finalIntent);
        }
      });
    }
    else mapbutton.setVisibility(View.GONE);
  }

  /**
   * Appends one heading row whose label carries the same gradient as the action bar; it opens the
   * store section and each offer section.
   */
  private void headerLine(String headerText)
  {
    View headingLayout = getLayoutInflater()
        .inflate(R.layout.account_balance_heading, null);
    TextView label = ((TextView) headingLayout.findViewById(R.id.label));
    label.setText(headerText);
    label.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] { Model.getInstance().getForegroundColor(), 0xFF000000 }));
    mListView.addView(headingLayout);

  }
}
