/*
 * Shows the member's transaction history as a list that loads page by page from the server. A
 * refresh, either on start or by swipe, resets paging and requests offset 0. Scrolling near the
 * end requests the next PAGESIZE rows, using the current row count as the offset. Each request is
 * an XML message sent through MPITransport, and a successful reply is parsed on a worker thread
 * into HistoryItem rows. Those rows are merged into historyList on the UI thread. HistoryAdapter
 * holds that same list instance, so every change to it is followed by a notify call on the UI
 * thread.
 */
package biz.taltara.fuelandconsumerandroid.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import biz.taltara.fuelandconsumerandroid.R;
import biz.taltara.fuelandconsumerandroid.adapters.EndlessRecyclerViewScrollListener;
import biz.taltara.fuelandconsumerandroid.model.MPITransport;
import biz.taltara.fuelandconsumerandroid.model.Model;
import biz.taltara.fuelandconsumerandroid.xpathelement.XPathElement;

import com.android.volley.VolleyError;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.xpath.XPathExpressionException;

public class TransactionHistoryActivity extends AppCompatActivity {

    /**
     * Rows requested per page; both a refresh and the scroll listener pass it as the request's
     * limit.
     */
    private static final int PAGESIZE = 20;
    private SwipeRefreshLayout swiper;
    /**
     * Shared by reference with historyAdapter. A first page replaces its contents and later pages
     * append to it, always on the UI thread.
     */
    private List<HistoryItem> historyList;
    private RecyclerView recycler;
    private HistoryAdapter historyAdapter;
    /**
     * Held as a field so updateView can reset its paging state before each reload.
     */
    private EndlessRecyclerViewScrollListener scrollListener;

    /**
     * Display format with a 12-hour clock and AM/PM marker; Locale.US fixes the marker text
     * whatever the device locale.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_history);

        swiper = (SwipeRefreshLayout) this.findViewById(R.id.swipe);
        // Pulling down reloads from the first page, the same as on start.
        swiper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateView();
            }
        });

        // Created empty and filled only by the reply handlers; the adapter reads it through the
        // same reference.
        historyList = new ArrayList<>();
        recycler = (RecyclerView)this.findViewById(R.id.recycler_view);
        historyAdapter = new HistoryAdapter(this, historyList);
        recycler.setAdapter(historyAdapter);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recycler.setLayoutManager(manager);
        recycler.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        // Retain an instance so that you can call `resetState()` for fresh searches
        scrollListener = new EndlessRecyclerViewScrollListener(manager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // totalItemsCount is the number of rows already in the adapter, so it doubles as
                // the next offset: with 20 rows shown, the request asks for offset 20, limit 20.
                loadMore(totalItemsCount, PAGESIZE);
            }
        };
        // Adds the scroll listener to RecyclerView
        recycler.addOnScrollListener(scrollListener);

        ActionBar ab = getSupportActionBar();
        // The action bar gets a top-to-bottom gradient from the model's foreground colour to
        // black.
        ab.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Model.getInstance().getForegroundColor(), Color.BLACK}));

        // Initial load, so the list fills without a swipe.
        updateView();
    }

    /**
     * Starts a reload from offset 0. The old rows stay on screen until the first page arrives,
     * because they are cleared only in the reply handler.
     */
    private void updateView() {
        swiper.setRefreshing(true);
        historyAdapter.notifyDataSetChanged();
        // Puts the listener back into waiting, so it asks for no further page until the reload has
        // added rows.
        scrollListener.resetState();
        loadMore(0, PAGESIZE);
    }

    /**
     * Requests `limit` rows starting at `offset`, then reports the outcome through transport
     * callbacks. Success merges the rows into historyList. An exception, a system message or a
     * fail response stops the spinner and shows a toast. A Volley error closes the activity.
     */
    private void loadMore(final int offset, final int limit) {
        final MPITransport transport = new MPITransport(this);

        // One timestamp feeds both transactionDateTime and transactionID, each formatted by the
        // transport's own formatter.
        Date date = new Date();
        String transactionDateTime = transport.formatXMLDate(date);
        String transId = transport.sdfTranID.format(date);
        String clientKey = Model.getInstance().getClientKey();
        String member = Model.getInstance().getMemberNumber();

        // The server selects the page from limit and offset; the member number and client key come
        // from the shared Model.
        String historyRequest = "<?xml version='1.0' encoding='utf-8'?>\n" +
                "<MPIPartnerInterface>\n" +
                "  <mobileProgramGroup>" + Model.getInstance().getMobileGroupName() + "</mobileProgramGroup>\n" +
                "  <transactionHistoryReq>\n" +
                "    <loyaltyToken tokenType='memberNumber'>" + member + "</loyaltyToken>\n" +
                "    <clientKey>" + clientKey + "</clientKey>\n" +
                "    <transactionDateTime>" + transactionDateTime + "</transactionDateTime>\n" +
                "    <transactionID>" + transId + "</transactionID>\n" +
                "    <limit>" + limit + "</limit>\n" +
                "    <offset>" + offset + "</offset>\n" +
                "  </transactionHistoryReq>\n" +
                "</MPIPartnerInterface>";

        // The callbacks below are the only place the spinner is turned off after a request.
        transport.send(historyRequest, new MPITransport.RequestFunctor() {

            @Override
            public void onException(Exception e) {
                // The list is left as it was, so rows already shown stay visible.
                swiper.setRefreshing(false);
                Toast.makeText(TransactionHistoryActivity.this, e.toString(), Toast.LENGTH_LONG).show();
            }

            // Receives the parsed reply and hands it to an AsyncTask; the task's Integer result is
            // unused.
            @Override
            public void onSuccess(final XPathElement xPathElement) throws XPathExpressionException {

                // The page is read into its own list on a worker thread; the adapter's list is
                // changed only on the UI thread, right before the adapter is notified.
                final List<HistoryItem> page = new ArrayList<>();

                (new AsyncTask<XPathElement, Long, Integer>() {

                    // Builds one HistoryItem per transaction into `page`, then posts the merge to
                    // the UI thread from the finally block.
                    @Override
                    protected Integer doInBackground(XPathElement... params) {
                        try {
                            // Matches every transaction element under any transactions element in
                            // the reply; no match gives an empty page.
                            List<XPathElement> transactions = params[0].getElements("//transactions/transaction");

                            // Extract the values shown for each transaction
                            for(XPathElement transaction : transactions) {
                                XPathElement transIDElement = transaction.getSingleElement("transID");
                                XPathElement transactionTypeElement = transaction.getSingleElement("transactionType");
                                XPathElement storeNameElement = transaction.getSingleElement("storeName");
                                XPathElement terminalElement = transaction.getSingleElement("terminalID");
                                XPathElement cashierElement = transaction.getSingleElement("cashierID");
                                XPathElement offerNameElement = transaction.getSingleElement("offerName");
                                XPathElement transAmountElement = transaction.getSingleElement("transAmount");
                                XPathElement transUnitsElement = transaction.getSingleElement("transUnits");
                                XPathElement volumeElement = transaction.getSingleElement("volume");
                                XPathElement totalRewardAmountElement = transaction.getSingleElement("totalRewardAmount");
                                XPathElement availableAmountElement = transaction.getSingleElement("availableAmount");
                                XPathElement runningBalanceElement = transaction.getSingleElement("runningBalance");
                                XPathElement transDateTimeElement = transaction.getSingleElement("transDateTime");
                                // Shown as the date when the server value cannot be parsed.
                                String tranDate = "---";
                                try {
                                    // The server's date text is parsed by the transport and
                                    // re-formatted with sdf for display.
                                    tranDate = sdf.format(transport.parseXMLDate(transDateTimeElement.toString()));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                XPathElement expDateTimeElement = transaction.getSingleElement("expirationDateTime");
                                XPathElement noteTextElement = transaction.getSingleElement("noteText");

                                HistoryItem item = new HistoryItem();
                                // Falls back to the transaction type when the transaction has no
                                // offerName element.
                                item.offerName = offerNameElement != null ?  offerNameElement.toString() : transactionTypeElement.toString();
                                item.storeName = storeNameElement.toString();
                                item.tranDate = tranDate;
                                // Adds a unit suffix, so "12.5" is shown as "12.5 gal"; the field
                                // is blank when there is no volume element.
                                item.volume = volumeElement != null ? volumeElement.toString() + " gal" : "";
                                item.tranAmount = transAmountElement.toString();
                                // The element's text gets a prefix, so "40.00" is shown as "bal
                                // 40.00"; the field is blank when there is no balance element.
                                item.runningBalance = runningBalanceElement != null ? "bal " + runningBalanceElement : "";
                                // The amount text is parsed as BigDecimal only to test its sign.
                                // "-5.00" takes the red branch, while "0" and positive values take
                                // the blue one. Text that is not a number throws
                                // NumberFormatException here.
                                if(new BigDecimal(transAmountElement.toString()).compareTo(BigDecimal.ZERO) < 0) {
                                    // Negative amounts are shown in red, with the transaction type called out
                                    item.amountColor = 0xffaa0000;
                                    // Opaque dark red in ARGB; the offer name is coloured the same
                                    // way so the row stands out.
                                    item.offerColor = 0xffaa0000;
                                    if(offerNameElement != null) {
                                        // Joins both names, so an offer "Fuel Reward" with type
                                        // "Redeem" becomes "Fuel Reward/Redeem".
                                        item.offerName = offerNameElement.toString() + "/" + transactionTypeElement.toString();
                                    } else {
                                        item.offerName = transactionTypeElement.toString();
                                    }
                                } else {
                                    // Light blue for the amount; offerColor keeps the gray set by
                                    // the HistoryItem constructor.
                                    item.amountColor = 0xff66b3ff;
                                }
                                // Shown as-is beside the amount.
                                item.tranUnits = transUnitsElement.toString();
                                page.add(item);
                            }
                        } catch (XPathExpressionException e) {
                            e.printStackTrace();
                        } finally {
                            // The finally block runs even after an XPath error, so the spinner
                            // still stops.
                            // doInBackground runs on a worker thread, so the views are touched
                            // only on the UI thread.
                            TransactionHistoryActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Offset 0 marks a refresh, so the previous rows are dropped
                                    // only now, just before the new page goes in.
                                    if(offset == 0) {
                                        historyList.clear();
                                    }
                                    // Later pages append, so row positions match the server
                                    // offsets requested.
                                    historyList.addAll(page);

                                    // If no records, show a single record informing the user
                                    if(historyList.size() == 0) {
                                        // Only happens when the list is still empty after the
                                        // merge. The placeholder has just an offer name and
                                        // default gray colours.
                                        HistoryItem item = new HistoryItem();
                                        item.offerName = "No Recent Transactions";
                                        historyList.add(item);
                                    }
                                    swiper.setRefreshing(false);
                                    // Redraws rows starting at the page's offset. A first page
                                    // replaces rows the list may no longer have, so all are redrawn.
                                    if(offset == 0) {
                                        historyAdapter.notifyDataSetChanged();
                                    } else {
                                        historyAdapter.notifyItemRangeChanged(offset, historyList.size() - offset);
                                    }
                                }
                            });
                        }
                        // The result is unused; the UI is updated through the posted Runnable
                        // instead.
                        return null;
                    }
                }).execute(xPathElement);
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Unlike the other failure callbacks, this one closes the screen rather than
                // stopping the spinner.
                Toast.makeText(TransactionHistoryActivity.this, "Error Contacting Server, try again later", Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onSystemMessage(XPathElement xPathElement) throws XPathExpressionException {
                swiper.setRefreshing(false);
                // The empty-string prefix turns the element into text via string concatenation
                // before it is shown.
                Toast.makeText(TransactionHistoryActivity.this, "" + xPathElement.getSingleElement("//systemMessage"), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFail(XPathElement xPathElement) throws XPathExpressionException {
                swiper.setRefreshing(false);
                // Shows the server's responseText for a failed request; the list is left
                // unchanged.
                Toast.makeText(TransactionHistoryActivity.this, "" + xPathElement.getSingleElement("//responseText"), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * One display row. Every field is prepared as text, so binding only copies values into views.
     */
    public class HistoryItem {
        String offerName;
        String storeName;
        String tranDate;
        String volume;
        String tranAmount;
        String tranUnits;
        String runningBalance;
        int offerColor;
        int amountColor;

        /**
         * Both colours start gray; only the amount-sign branch in onSuccess changes them.
         */
        HistoryItem() {
            this.offerColor = Color.GRAY;
            this.amountColor = Color.GRAY;
        }
    }

    /**
     * Looks up the row's seven TextViews once per inflated view, so binding avoids repeated
     * findViewById calls.
     */
    public class HistoryLineViewHolder extends RecyclerView.ViewHolder {
        TextView tvOfferName;
        TextView tvStoreName;
        TextView tvTransactionDate;
        TextView tvVolumeDelivered;
        TextView tvAmountView;
        TextView tvTransUnits;
        TextView tvRunningBalance;

        HistoryLineViewHolder(View view) {
            super(view);
            tvOfferName = (TextView) view.findViewById(R.id.offerName);
            tvStoreName = (TextView) view.findViewById(R.id.storeName);
            tvTransactionDate = (TextView) view.findViewById(R.id.transactionDate);
            tvVolumeDelivered = (TextView) view.findViewById(R.id.volumeDelivered);
            tvAmountView = (TextView) view.findViewById(R.id.amount);
            tvTransUnits = (TextView) view.findViewById(R.id.units);
            tvRunningBalance = (TextView) view.findViewById(R.id.runningBalance);
        }
    }

    /**
     * Reads the list the activity changes. getItemCount reflects it directly, so the activity must
     * notify after each change.
     */
    public class HistoryAdapter extends RecyclerView.Adapter<HistoryLineViewHolder> {
        private List<HistoryItem> historyList;
        private Context context;

        HistoryAdapter(Context context, List<HistoryItem> historyList) {
            this.context = context;
            this.historyList = historyList;
        }

        public Context getContext() {
            return context;
        }

        @Override
        public HistoryLineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_history_line, parent, false);
            return new HistoryLineViewHolder(view);
        }

        /**
         * Every field is set on each bind, because a holder is reused for different rows and would
         * otherwise keep old text or colours.
         */
        @Override
        public void onBindViewHolder(HistoryLineViewHolder holder, int position) {
            HistoryItem item = historyList.get(position);

            holder.tvOfferName.setText(item.offerName);
            holder.tvOfferName.setTextColor(item.offerColor);
            holder.tvStoreName.setText(item.storeName);
            holder.tvTransactionDate.setText(item.tranDate);
            holder.tvVolumeDelivered.setText(item.volume);
            holder.tvAmountView.setText(item.tranAmount);
            holder.tvAmountView.setTextColor(item.amountColor);
            holder.tvTransUnits.setText(item.tranUnits);
            holder.tvRunningBalance.setText(item.runningBalance);
        }

        @Override
        public int getItemCount() {
            // Counts the shared list, including the "No Recent Transactions" placeholder when
            // present.
            return historyList.size();
        }
    }
}
