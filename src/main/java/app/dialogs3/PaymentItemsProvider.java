/*
 * Builds payment choices for a selection dialog from the database and reports the chosen one as a
 * text key and title. The list holds cash payment forms first, then other forms, then each
 * non-default currency. The constructor resolves themed icon resources before loading entries,
 * because each PaymentEntry picks its icons from those arrays when it is created. buildItems, the
 * click listener, findByType and findByKey all use this single entries list, which is read once
 * per instance.
 */
package app.dialogs3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import app.catalog.Currency2;
import app.catalog.EntityList;
import app.catalog.PaymentForm;

import app.db.DatabaseException;
import app.db.PosDatabase;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import app.fileselect.IconItem;
import app.fileselect.SelectionDialogFragment;

import fiscal.text.StringUtils;

/**
 * Provides payment form and currency items with icons for a selection dialog.
 * One instance is kept per context and listener.
 */
public class PaymentItemsProvider {

    /**
     * Cached provider; its entries reflect the database as it was when the provider was built.
     */
    private static PaymentItemsProvider instance;

    private final PaymentSelectListener listener;
    private final Context context;
    private final int[] dialogIcons;
    private final int[] buttonIcons;
    private final List<PaymentEntry> entries;
    
    // Enum for payment icons
    private enum PaymentIconKind {
        /**
         * Each index is the position of that kind's attribute within the first ten, and again
         * within the last ten, of the constructor's attribute array, so adding a kind means adding
         * two attributes in matching order.
         */
        itCard(0),
        itCashczk(1),
        itCasheur(2),
        itCashpln(3),
        itCashusd(4),
        itCheck(5),
        itCoupon(6),
        itCredit(7),
        itMoneytransfer(8),
        itOther(9);
        
        private final int index;
        
        PaymentIconKind(int index) {
            this.index = index;
        }
    }

    public interface PaymentSelectListener {
        void onPaymentSelected(String formId, String formName);
    }

    private PaymentItemsProvider(Context context, PaymentSelectListener listener) throws DatabaseException {
        this.context = context;
        this.listener = listener;
        // The first ten attributes are dialog icons and the next ten button icons, both in
        // PaymentIconKind order; e.g. itCredit (7) reads attribute 7 for the dialog and 17 for the
        // button.
        TypedArray icons = context.getTheme().obtainStyledAttributes(R.style.AppTheme, new int[] {
            R.attr.icon_pmt_card_dlg,
            R.attr.icon_pmt_cashczk_dlg,
            R.attr.icon_pmt_casheur_dlg,
            R.attr.icon_pmt_cashpln_dlg,
            R.attr.icon_pmt_cashusd_dlg,
            R.attr.icon_pmt_check_dlg,
            R.attr.icon_pmt_coupon_dlg,
            R.attr.icon_pmt_credit_dlg,
            R.attr.icon_pmt_moneytransfer_dlg,
            R.attr.icon_pmt_other_dlg,

            R.attr.icon_pmt_card_btn,
            R.attr.icon_pmt_cashczk_btn,
            R.attr.icon_pmt_casheur_btn,
            R.attr.icon_pmt_cashpln_btn,
            R.attr.icon_pmt_cashusd_btn,
            R.attr.icon_pmt_check_btn,
            R.attr.icon_pmt_coupon_btn,
            R.attr.icon_pmt_credit_btn,
            R.attr.icon_pmt_moneytransfer_btn,
            R.attr.icon_pmt_other_btn
        });

        dialogIcons = new int[PaymentIconKind.values().length];
        // An attribute the theme does not define falls back to a generic other-payment drawable of
        // the matching size.
        for (int i = 0; i < dialogIcons.length; i++) dialogIcons[i] = icons.getResourceId(i, R.drawable.icon_pmt_other_dark_64);

        buttonIcons = new int[PaymentIconKind.values().length];
        for (int i = 0; i < buttonIcons.length; i++) buttonIcons[i] = icons.getResourceId(i + buttonIcons.length, R.drawable.icon_pmt_other_48);

        icons.recycle();

        PosDatabase db = TAppAndroPos.getInstance().getDatabase2();

        this.entries = new ArrayList<PaymentEntry>();

        EntityList pforms = db.getPaymentForms(true, true, false);
        EntityList currencies = db.getCurrencies(true, true, false);

        // The first loop keeps only cash forms and the second all others, so cash forms come
        // before other forms; the default currency is left out of the currencies.
        for (PaymentForm pform : (List<PaymentForm>) pforms.getItems()) if (pform.getType() == PosDatabase.PaymentType.pt00_Cash) entries.add(new PaymentEntry(pform));
        for (PaymentForm pform : (List<PaymentForm>) pforms.getItems()) if (pform.getType() != PosDatabase.PaymentType.pt00_Cash) entries.add(new PaymentEntry(pform));
        for (Currency2 currency : (List<Currency2>) currencies.getItems()) if (!currency.isDefault()) entries.add(new PaymentEntry(currency));        
    }

    public static PaymentItemsProvider getInstance(Context context, PaymentSelectListener listener) throws DatabaseException {
        if (instance == null || instance.context != context || instance.listener != listener) {
            // Recreation reloads everything from the database and can throw DatabaseException to
            // the caller.
            instance = new PaymentItemsProvider(context, listener);
        }
        return instance;
    }

    /**
     * Builds and returns the list of payment form items.
     */
    public IconItem[] buildItems() {
        IconItem[] items = new IconItem[entries.size()];

        for (int i = 0; i < entries.size(); i++) {
            PaymentEntry entry = entries.get(i);
            items[i] = new IconItem(entry.getDialogIconId(), entry.getName());
        }

        return items;
    }

    public PaymentEntry findByType(PosDatabase.PaymentType type) {
        // Currency entries have no payment form and are never returned; with several forms of one
        // type, the first in list order wins.
        for (PaymentEntry entry: this.entries) if (entry.paymentForm != null && entry.paymentForm.getType() == type) return entry;
        return null;
    }

    public PaymentEntry findByKey(String key) {
        // Returns the first entry whose matchesFilter accepts the key, such as one produced by
        // toKey, so a stored key can be resolved back to its entry.
        for (PaymentEntry entry: entries) if (entry.matchesFilter(key)) return entry;
        return null;
    }

    /**
     * Creates a SelectionListener for handling payment form click events.
     */
    public SelectionDialogFragment.SelectionListener createClickListener() {
        return new PaymentClickListener();
    }

    private class PaymentClickListener implements SelectionDialogFragment.SelectionListener {
        @Override
        public boolean onItemChosen(String tag, AdapterView<?> adapterView, View view, int position, long id) {
            // Position is the index in entries, which matches buildItems because both walk the
            // same list.
            PaymentEntry entry = entries.get(position);
            if (listener != null) {
                String formKey = entry.toKey();
                String formTitle = entry.getTitle();
                listener.onPaymentSelected(formKey, formTitle);
            }
            return true;
        }

        @Override
        public void onCancelled(String tag) {
        }
    }

    public class PaymentEntry {

        private final PaymentForm paymentForm;
        private final Currency2 currency;
        private final int dialogIconId;
        private final int buttonIconId;

        private PaymentEntry(PaymentForm paymentForm) {
            this.paymentForm = paymentForm;
            this.currency = null;
            // Both icon ids come from the outer provider's arrays, which must already be filled
            // when entries are created.
            this.dialogIconId = resolveIcons()[0];
            this.buttonIconId = resolveIcons()[1];
        }

        private PaymentEntry(Currency2 currency) {
            this.paymentForm = null;
            this.currency = currency;
            this.dialogIconId = resolveIcons()[0];
            this.buttonIconId = resolveIcons()[1];
        }

        private String parseValue(String expression) {
            // Gives the part after the equals sign only when the expression splits into exactly
            // two parts; otherwise the value is empty.
            String[] parts = StringUtils.split(expression, "=");
            if (parts.length == 2) return parts[1];
            else return "";
        }

        private int[] resolveIcons() {
            PaymentIconKind iconKind = null;
            // Payment types map one to one onto icon kinds; cash forms get the PLN cash icon and
            // any unlisted type gets the other icon.
            if (this.paymentForm != null) {
                switch (this.paymentForm.getType()) {
                case pt00_Cash:
                    iconKind = PaymentIconKind.itCashpln;
                    break;
                case pt01_Credit:
                    iconKind = PaymentIconKind.itCredit;
                    break;
                case pt02_Card:
                    iconKind = PaymentIconKind.itCard;
                    break;
                case pt03_Check:
                    iconKind = PaymentIconKind.itCheck;
                    break;
                case pt04_Coupon:
                    iconKind = PaymentIconKind.itCoupon;
                    break;
                case pt05_Moneytransfer:
                    iconKind = PaymentIconKind.itMoneytransfer;
                    break;
                default:
                    iconKind = PaymentIconKind.itOther;
                    break;
                }
            } else if (this.currency == null) {
                // ignore
            } else {
                // Currencies pick by code: USD, EUR and CZK have their own icons, and every other
                // code uses the PLN cash icon.
                String code = this.currency.getCode();
                if (code.equals("USD")) iconKind = PaymentIconKind.itCashusd;
                else if (code.equals("EUR")) iconKind = PaymentIconKind.itCasheur;
                else if (code.equals("CZK")) iconKind = PaymentIconKind.itCashczk;
                else iconKind = PaymentIconKind.itCashpln;
            }

            if (iconKind == null) iconKind = PaymentIconKind.itOther;
            return new int[] {
                dialogIcons[iconKind.index],
                buttonIcons[iconKind.index]
            };

        }

        boolean matchesFilter(String key) {
            // The key is split on semicolons and needs at least three fields. A PMT key can match
            // only a payment form and a CUR key only a currency. Any other first field, with three
            // or more fields, matches every entry.
            String[] expressions = StringUtils.split(key, ";");
            if (expressions.length < 3) return false;            
            if (expressions[0].equals("PMT")) {
                if (this.paymentForm == null) return false;
                String externalId = parseValue(expressions[2]);
                // A non-empty external id decides on its own; e.g.
                // "PMT;PaymentFormId=5;ExternalId=A7" matches the form whose external id is A7
                // even if its id is not 5.
                if (!externalId.isEmpty()) {
                    if (!externalId.equals(this.paymentForm.getExternalId())) return false;
                    else return true;
                } else {
                    // Without an external id the form id is parsed, with -1 when it is not a
                    // number, and compared with the form's id.
                    int paymentFormId = StringUtils.toInt(parseValue(expressions[1]), -1);
                    return paymentFormId == this.paymentForm.getId();
                }
            } else if (expressions[0].equals("CUR")) {
                if (this.currency == null) return false;
                if (expressions.length < 4) return false;
                // Only the Code field is compared, e.g. "Code=EUR" matches the EUR currency; the
                // currency id and external id in the key are ignored.
                String pattern = parseValue(expressions[3]);
                if (!pattern.equals(this.currency.getCode())) return false;
                return true;
            }
            return true;
        }

        @SuppressLint("DefaultLocale")
        String toKey() {
            if (this.paymentForm != null) {
                // Produces the three-field form key that matchesFilter reads; a null external id
                // is written as an empty value, e.g. form 5 without one gives
                // "PMT;PaymentFormId=5;ExternalId=".
                return String.format(
                    "PMT;PaymentFormId=%d;ExternalId=%s",
                    this.paymentForm.getId(),
                    this.paymentForm.getExternalId() == null ? "" : this.paymentForm.getExternalId()
                );
            } else if (this.currency != null) {
                return String.format(
                    "CUR;CurrencyId=%d;ExternalId=%s;Code=%s",
                    this.currency.getCurrencyId(),
                    this.currency.getExternalId(),
                    this.currency.getCode()
                );
            } else return "";
        }

        public int getButtonIconId() {
            return buttonIconId;
        }

        public int getDialogIconId() {
            return dialogIconId;
        }

        /**
         * Title sent to the listener: for a currency it is the #TotalInCurrency# marker followed
         * by the code, not the localized text that getName shows.
         */
        String getTitle() {
            if (this.paymentForm != null) return this.paymentForm.getName();
            else if (this.currency != null) return "#TotalInCurrency# " + this.currency.getCode();
            else return "";
        }

        String getName() {
            if (this.paymentForm != null) return this.paymentForm.getName();
            else if (this.currency != null) return context.getString(R.string.app_pform_Currency) + " " + this.currency.getCode();
            else return "";            
        }

        public Object getSource() {
            return (this.paymentForm != null) ? this.paymentForm : this.currency;
        }

        @Override
        public String toString() {
            return this.toKey();
        }

    }

}
