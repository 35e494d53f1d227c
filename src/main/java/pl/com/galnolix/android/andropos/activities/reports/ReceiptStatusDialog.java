/*
 * Lets the user view and correct a receipt's fiscal printer status. loadValues copies the
 * receipt's print copies, sequence number and copies into three fields, and its fiscal status into
 * a checkbox. On OK, applyChanges validates the fields and writes them back to the Receipt. The
 * values are then saved through the database's updateReceiptPrinterStatus and the callback is told
 * of success. Validation errors and other failures are shown as error dialogs and keep the dialog
 * open.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import app.catalog.CodedException;
import app.db.DatabaseException;
import app.receipt.Receipt;
import app.ui.AppContext;
import app.util.ResultCallback;

import fiscal.text.StringUtils;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class ReceiptStatusDialog extends MemDialogBase {

    private EditText receiptNoInput = null;
    private EditText printoutNoInput = null;
    private EditText reportNoInput = null;
    private CheckBox fiscalizedCheck = null;

    /**
     * The receipt is edited in place, so after a successful OK the caller's object carries the new
     * values.
     */
    private final Receipt receipt;
    private final ResultCallback callback;

    public ReceiptStatusDialog(Receipt receipt, ResultCallback callback) {
        this.receipt = receipt;
        this.callback = callback;
    }

    @Override
    protected int getLayoutId() {
        return R.attr.alt_dialog_mem_rcptstatus;
    }

    @Override
    protected String getTitle() {
        return this.getString(R.string.dlg_receiptStatus_dlgTitle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result = super.onCreateDialog(savedInstanceState);
        receiptNoInput = (EditText) contentView.findViewById(R.id.et_printerReceiptNo);
        printoutNoInput = (EditText) contentView.findViewById(R.id.et_printoutNo);
        reportNoInput = (EditText) contentView.findViewById(R.id.et_printerReportNo);
        fiscalizedCheck = (CheckBox) contentView.findViewById(R.id.cb_isFiscalized);
        // The receipts image is shown only on next-family device profiles.
        contentView.findViewById(R.id.rcpts_image).setVisibility(TAppAndroPos.getInstance().getDeviceProfile().isNextFamily() ? View.VISIBLE : View.GONE);
        loadValues();
        return result;
    }

    private void loadValues() {
        // The first field shows print copies, the second the sequence number and the third the
        // copies count; applyChanges reads them back in the same pairing.
        receiptNoInput.setText(String.valueOf(receipt.getPrintCopies()));
        printoutNoInput.setText(String.valueOf(receipt.getSequenceNo()));
        reportNoInput.setText(String.valueOf(receipt.getCopies()));
        // Only ps1_Fiscalized ticks the box; any other status shows it unticked.
        fiscalizedCheck.setChecked(receipt.getFiscalStatus() == Receipt.FiscalStatus.ps1_Fiscalized);
    }

    private void applyChanges() throws CodedException {
        Receipt.FiscalStatus docType = fiscalizedCheck.isChecked()
            ? Receipt.FiscalStatus.ps1_Fiscalized
            : Receipt.FiscalStatus.ps0_NotFiscalized;
        if (docType == Receipt.FiscalStatus.ps1_Fiscalized) {
            // Unparseable text becomes -1, which fails the check below; for example, an empty
            // sequence field gives -1 and throws.
            final int printCopies = StringUtils.parseIntOrDefault(receiptNoInput.getText().toString(), -1);
            final int printNo = StringUtils.parseIntOrDefault(printoutNoInput.getText().toString(), -1);
            final int copies = StringUtils.parseIntOrDefault(reportNoInput.getText().toString(), -1);
            // Print copies and sequence number must be at least 1, while copies may be 0. The
            // throw comes before any setter, so a rejected entry leaves the receipt unchanged.
            if (printCopies <= 0 || printNo <= 0 || copies < 0) {
                throw new CodedException("Numery muszą być wpisane poprawnie. Jako liczby większe od zera. Numer raportu może być zerowy.");
            }
            receipt.setFiscalStatus(docType);
            receipt.setPrintCopies(printCopies);
            receipt.setSequenceNo(printNo);
            receipt.setCopies(copies);
        } else if (docType == Receipt.FiscalStatus.ps0_NotFiscalized) {
            // Unticking resets all three counters to 0, whatever the fields hold.
            receipt.setFiscalStatus(docType);
            receipt.setPrintCopies(0);
            receipt.setSequenceNo(0);
            receipt.setCopies(0);
        }
    }

    @Override
    protected void onOk() {
        try {
            applyChanges();
            // Passes the receipt's getDecimals() and getNumber() values along with the status and
            // counters that applyChanges has just set.
            TAppAndroPos.getInstance().getDatabase2().updateReceiptPrinterStatus(receipt.getDecimals(), receipt.getNumber(), receipt.getFiscalStatus(),
                     receipt.getPrintCopies(), receipt.getSequenceNo(), receipt.getCopies());
            // The callback receives null and runs before dismiss, and only after the database call
            // returned normally.
            callback.onSuccess(null);
            dismiss();
        } catch (CodedException e) {
            AppContext.getAlertService().showErrorDialog(
                getActivity2(),
                getString(R.string.alertUi_error),
                e.getMessage()
            );
        } catch (Exception e) {
            // Any other exception, such as one from the database update, is shown under the
            // database-error title with its message.
            AppContext.getAlertService().showErrorDialog(
                getActivity2(),
                getString(R.string.app_err_DatabaseError),
                e.getMessage()
            );
        }
    }
}
