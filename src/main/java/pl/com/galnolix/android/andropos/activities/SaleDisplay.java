package pl.com.galnolix.android.andropos.activities;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import decimal.Decimal;
import pl.com.galnolix.android.andropos.R;

/**
 * The amount/entry panel of the sale screen: the amount (the receipt total or what is being
 * typed), the quantity and price waiting for the next line, a status line, the customer, the
 * operator, the receipt number and the indicators (function key, new version, ready, connection
 * of the docking session). The views are the sale layout's; a layout without one of them simply
 * does not show it.
 */
class SaleDisplay implements datasync.ErrorListener {

    private static final String AMOUNT_MASK = "0.00";

    private TextView amountView;
    private TextView entryView;
    private TextView extraAmountView;
    private TextView statusView;
    private TextView quantityView;
    private TextView priceView;
    private TextView customerView;
    private TextView operatorView;
    private TextView receiptNoView;
    private View functionIndicator;
    private View newVersionIndicator;
    private View readyIndicator;
    private View connectionIndicator;

    private boolean ready = false;
    private boolean paused = false;
    private final Activity activity;
    private CommunicationStatusView.ConnectionState exchangeState = CommunicationStatusView.ConnectionState.csInactive;

    SaleDisplay(Activity activity, View.OnLongClickListener longClickListener) {
        this.activity = activity;
        amountView = activity.findViewById(R.id.tv_sale_amount);
        entryView = activity.findViewById(R.id.tv_sale_entry);
        extraAmountView = activity.findViewById(R.id.tv_sale_extraAmount);
        statusView = activity.findViewById(R.id.tv_sale_status);
        quantityView = activity.findViewById(R.id.tv_sale_quantity);
        priceView = activity.findViewById(R.id.tv_sale_price);
        customerView = activity.findViewById(R.id.tv_sale_customer);
        operatorView = activity.findViewById(R.id.tv_sale_operator);
        receiptNoView = activity.findViewById(R.id.tv_sale_receiptNo);
        functionIndicator = activity.findViewById(R.id.img_sale_function);
        newVersionIndicator = activity.findViewById(R.id.img_sale_newVersion);
        readyIndicator = activity.findViewById(R.id.img_sale_ready);
        connectionIndicator = activity.findViewById(R.id.img_sale_connection);
        if (amountView != null) {
            amountView.setOnLongClickListener(longClickListener);
        }
    }

    /** The layout has a separate line for what is being typed (else typed text replaces the amount). */
    boolean isEntryMode() {
        return entryView != null;
    }

    void setEntry(String text) {
        setText(entryView, text);
    }

    void setAmount(Decimal amount) {
        setText(amountView, amount == null ? "" : amount.format(AMOUNT_MASK));
    }

    /** Typed text shown in place of the amount. */
    void setAmount(String text) {
        setText(amountView, text);
    }

    void setExtraAmount(Decimal amount) {
        setText(extraAmountView, amount == null ? "" : amount.format(AMOUNT_MASK));
    }

    void setStatus(String text) {
        setText(statusView, text);
    }

    void showQuantity(Decimal quantity) {
        setText(quantityView, quantity == null ? "" : quantity.format("0.###"));
    }

    void showPrice(Decimal price) {
        setText(priceView, price == null ? "" : price.format(AMOUNT_MASK));
    }

    void setCustomerText(String text) {
        setText(customerView, text);
    }

    /** The loyalty card of the receipt's customer; a bonus card is marked. */
    void showCustomerCard(boolean bonus, String cardNumber) {
        if (cardNumber == null || cardNumber.length() == 0) {
            setText(customerView, "");
        } else {
            setText(customerView, bonus ? cardNumber + " *" : cardNumber);
        }
    }

    void setOperatorName(String name) {
        setText(operatorView, name);
    }

    void setReceiptNumber(String number) {
        setText(receiptNoView, number);
    }

    void setFunctionIndicator(boolean on) {
        setVisible(functionIndicator, on);
    }

    void setNewVersionAvailable(boolean available) {
        setVisible(newVersionIndicator, available);
    }

    void setReady(boolean ready) {
        this.ready = ready;
        setVisible(readyIndicator, ready && !paused);
    }

    /** While the screen is paused it is not shown as ready. */
    void setPaused(boolean paused) {
        this.paused = paused;
        setVisible(readyIndicator, ready && !paused);
    }

    /** The state of the docking session: hidden while inactive, else green (working), grey (suspended) or red (broken). */
    void setConnectionState(CommunicationStatusView.ConnectionState state) {
        if (connectionIndicator == null) {
            return;
        }
        switch (state) {
            case csWorking:
                connectionIndicator.setBackgroundColor(Color.GREEN);
                break;
            case csSuspended:
                connectionIndicator.setBackgroundColor(Color.GRAY);
                break;
            case csConnectionBreak:
                connectionIndicator.setBackgroundColor(Color.RED);
                break;
            default:
                break;
        }
        setVisible(connectionIndicator, state != CommunicationStatusView.ConnectionState.csInactive);
    }

    // The data exchange with the store server reports its state here (the sale screen registers
    // the display with the exchange hub), as CommunicationStatusView shows it.

    @Override
    public void onExchangeEvent(ErrorEvent event) {
    }

    @Override
    public void setWorking(boolean working) {
        exchangeState = working ? CommunicationStatusView.ConnectionState.csWorking : CommunicationStatusView.ConnectionState.csSuspended;
        postConnectionState(exchangeState);
    }

    @Override
    public void setAvailable(boolean available) {
    }

    @Override
    public void setVisible(boolean visible) {
    }

    @Override
    public void setConnectionBroken(boolean broken) {
        postConnectionState(broken ? CommunicationStatusView.ConnectionState.csConnectionBreak : exchangeState);
    }

    private void postConnectionState(final CommunicationStatusView.ConnectionState state) {
        activity.runOnUiThread(() -> setConnectionState(state));
    }

    /** Clears what was typed and the status line. */
    void reset() {
        setText(entryView, "");
        setText(statusView, "");
        setText(quantityView, "");
        setText(priceView, "");
    }

    /** Clears every line; the indicators keep their state. */
    void clear() {
        reset();
        setText(amountView, "");
        setText(extraAmountView, "");
        setText(customerView, "");
    }

    /** The screen is closing: the views are no longer written. */
    void release() {
        amountView = entryView = extraAmountView = statusView = quantityView = priceView = null;
        customerView = operatorView = receiptNoView = null;
        functionIndicator = newVersionIndicator = readyIndicator = connectionIndicator = null;
    }

    private static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
        }
    }

    private static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
