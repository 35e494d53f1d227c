/*
 * Lets the cashier pick how much loyalty-points discount to apply to the sale, in steps of a
 * nominal value. The PromoSource given to init supplies every figure: the starting amount (its
 * balance if non-zero, else its discount total), the upper limit (net total) and the nominal step
 * (gross total). The plus and minus buttons and the OK path all go through validateDiscount. An
 * accepted value is stored through the PcLoyaltyHandler from the app's loyalty sessions, then the
 * sale screen's receipt is refreshed and the dialog closes. init must run before onCreateDialog,
 * which reads discountContext.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import java.util.logging.Level;

import app.dialogs3.KbdDialogFragment;
import app.loyalty.PromoSource;
import app.receipt3.ReceiptEditor;
import app.receipt3.SaleAdapter;
import app.ui.AppContext;

import decimal.Amounts;
import decimal.Decimal;

import loyalty2.PcLoyaltyHandler;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

@TargetApi(19)
public class PclPointsDiscountDialog extends KbdDialogFragment {

    private ActivitySale sale;
    private ReceiptEditor saleData;
    private PromoSource discountContext;
    private EditText discountInput;
    private Window dialogWindow;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.lt_dialog_discount_pclpoints);
        dialog.setTitle(R.string.dlg_PCLPointDiscount);
        // The balance wins when it is non-zero; for example, a balance of 0 with a discount total
        // of 20.00 prefills 20.00.
        final Decimal discountValue = discountContext.getAmountHandler().getBalance().isNonZero()
              ? discountContext.getAmountHandler().getBalance()
              : discountContext.getDiscountTotal();
        discountInput = (EditText)dialog.findViewById(R.id.etEnterValue);
        discountInput.setText(discountValue.format("0.00"));
        focusedEditText = discountInput;
        // With a zero nominal there is nothing to step by, so the plus/minus row is hidden; the
        // listeners below are still attached.
        if (!discountContext.getGrossTotal().isNonZero())
          dialog.findViewById(R.id.dlg_discount_pclpoints_buttons).setVisibility(View.GONE);
        ((Button)dialog.findViewById(R.id.btnPlus)).setOnClickListener(
                new NominalStepClickListener(discountContext.getGrossTotal()));
        ((Button)dialog.findViewById(R.id.btnMinus)).setOnClickListener(
                new NominalStepClickListener(discountContext.getGrossTotal().negate()));
        ((Button)dialog.findViewById(R.id.dlg_mem_btnCancel)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
            }
        });
        ((Button)dialog.findViewById(R.id.dlg_mem_btnOk)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitDiscount();
            }
        });
        dialog.show();
        // Called after show(); outside touches cancel the dialog only on a terminal-model
        // keyboard.
        dialog.setCanceledOnTouchOutside(isTerminalModelKeyboard());
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onBackPressed() {
        dismiss();
    }

    /**
     * Enter submits the typed value directly; there is no separate add step.
     */
    @Override
    protected void onEnterPressed() {
        submitDiscount();
    }

    public void init(ActivitySale sale, ReceiptEditor saleData, PromoSource discountContext) {
        this.sale = sale;
        this.saleData = saleData;
        this.discountContext = discountContext;
    }

    /**
     * Checks run in order, and the first failure shows its error and returns false. With a nominal
     * of 10.00 and a net total of 50.00: -5 fails as negative, 60 exceeds the net total, 0 passes,
     * 5 is below the nominal, 25 leaves a remainder of 5 and fails, and 30 passes.
     */
    public boolean validateDiscount(Decimal discountValue) {
        if (discountValue.isNegative()) {
            AppContext.getAlertService().showErrorDialog(
                    sale,
                    "Wartość rabatu nie może być ujemna",
                    "Wartość rabatu nie może być ujemna");
            return false;
        }
        if (discountValue.compareTo2(discountContext.getNetTotal()) > 0) {
            AppContext.getAlertService().showErrorDialog(
                    sale,
                    "Błąd",
                    "Maksymalna dopuszczalna wartość rabatu: " + discountContext.getNetTotal().format("0.00"));
            return false;
        }
        // A zero nominal turns off the step rules, and a zero discount always passes once the
        // earlier checks have, which lets the cashier clear the discount.
        if (!discountContext.getGrossTotal().isNonZero() || discountValue.isZero())
            return true;
        if (discountValue.compareTo2(discountContext.getGrossTotal()) < 0) {
            AppContext.getAlertService().showErrorDialog(
                    sale,
                    "Błąd",
                    "Wartość rabatu nie może być mniejsza niż nominał. Nominał rabatu: " + discountContext.getGrossTotal().format("0.00"));
            return false;
        }
        // Index 1 of divideAndRemainder is the remainder, so only an exact multiple of the nominal
        // gets past this check.
        if (!discountValue.divideAndRemainder(discountContext.getGrossTotal())[1].isZero()) {
            AppContext.getAlertService().showErrorDialog(
                    sale,
                    "Błąd",
                    "Wartość rabatu może być wyłącznie wielokrotnością nominału: " + discountContext.getGrossTotal().format("0.00"));
            return false;
        }
        return true;
    }

    private void submitDiscount() {
        // The field text is parsed fresh on each submit, so manual edits and button steps are
        // handled the same way.
        final Decimal discountValue = Amounts.parse(discountInput.getText().toString());
        if (!validateDiscount(discountValue))
            return;
        PcLoyaltyHandler loyalty = TAppAndroPos
                .getInstance()
                .getLoyaltySessions()
                .getConfig();
        try {
            // Records the discount against the sale's loyalty session, together with the subtotal
            // and the amount handler's product reference. If this throws, an error is shown and
            // the dialog stays open without refreshing the receipt.
            loyalty.storeResult(
                new SaleAdapter(saleData),
                saleData.getLoyaltySession(),
                discountValue,
                discountContext.getSubtotal(),
                discountContext.getAmountHandler().getProductRef()
            );
        } catch (Exception e) {
            AppContext.getAlertService().showErrorDialog(
                    sale,
                    "Błąd",
                    "Nie udało się przeliczyć wartości paragonu");
            return;
        }
        try {
            // The refresh runs only after storeResult succeeded; a failure here is logged rather
            // than shown, and the dialog then stays open.
            sale.refreshReceipt();
            dismiss();
        } catch (Exception ex) {
            AppContext.getLogger().log(Level.WARNING, "Błąd przy przypiswaniu kuponów odo systemu lojalnościowego", ex);
        }
    }

    /**
     * Adds a fixed step to the current field value; the plus button gets the nominal and the minus
     * button gets its negation.
     */
    private class NominalStepClickListener implements View.OnClickListener {

        private Decimal step;

        public NominalStepClickListener(Decimal step) {
            this.step = step;
        }

        @Override
        public void onClick(View view) {
            Decimal currentValue = Amounts.parse(discountInput.getText().toString());
            Decimal newValue = currentValue.add2(step);
            // Steps that would go below zero or above the net total are dropped silently, before
            // validateDiscount could show an error for them.
            if (newValue.isNegative()) return;
            if (newValue.compareTo2(discountContext.getNetTotal()) > 0) return;
            // Other rule breaks still show an error. For example, with 25 typed, a nominal of 10
            // and plus pressed, the new value is 35, whose remainder of 5 is reported, and the
            // field keeps 25.
            if (!validateDiscount(newValue)) return;
            discountInput.setText(currentValue.add2(step).format("0.00"));
        }
    }

    @Override
    public void onStart() {
        // Immersive flags are applied before super.onStart(), and only for next-family profiles
        // that support KitKat.
        if (TAppAndroPos.getInstance().getDeviceProfile().isNextFamily() && TAppAndroPos.getInstance().supportsApiLevel(Build.VERSION_CODES.KITKAT)) {
          // full-screen immersive mode
          dialogWindow = getDialog().getWindow();
          dialogWindow.setFlags(1024, 1024);
          dialogWindow.getDecorView().setSystemUiVisibility(5894);
        }
        super.onStart();
    }
}
