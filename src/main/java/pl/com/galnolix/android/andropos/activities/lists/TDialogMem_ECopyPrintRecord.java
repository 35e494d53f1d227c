/*
 * Reads a range of records from a fiscal device's copy store and shows the decoded text in a
 * scrollable, read-only view. The constructor builds the start and end query strings from the
 * given records. createDialog builds the view and loads the text at once through
 * showBlurredBackground. Data arrives in several requests, which are joined before being decoded
 * and converted from Windows to UTF-8 encoding. Any failure while reading is reported as an alert
 * on the activity passed in, and confirming the dialog does nothing but call a().
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.fiscal.DeviceException;
import pl.com.galnolix.fiscal.FiscalDevice;
import pl.com.galnolix.fiscal.ReadableFiscalDevice;
import pl.com.galnolix.fiscal.copy.CopyMedium;
import pl.com.galnolix.fiscal.copy.CopyRecord;
import pl.com.galnolix.fiscal.copy.CopyResponse;
import pl.com.galnolix.text.encoding.TextConverter;

public class TDialogMem_ECopyPrintRecord extends TDialogMem_Base {

    private Activity activity5;
    private TextView printDateView;
    private CopyRecord startRecord;
    private CopyRecord endRecord;
    /**
     * Also decides whether the prefix is added to the start query.
     */
    private CopyMedium copyType;

    /**
     * Both queries are fixed in the constructor and sent unchanged with every request in the read
     * loop.
     */
    private String startQuery;
    private String endQuery;

    public TDialogMem_ECopyPrintRecord(Activity act,
                                       CopyMedium copyType,
                                       CopyRecord startRecord,
                                       CopyRecord endRecord,
                                       String prefix) {
        super();
        this.activity5 = act;
        this.startRecord = startRecord;
        this.endRecord = endRecord;
        this.copyType = copyType;
        this.startQuery = "";
        // The prefix is used only for CopyMedium.ELECTRONIC_COPY; for other media the start query
        // is just the record number, so record 42 gives "42".
        if (this.copyType == CopyMedium.ELECTRONIC_COPY) {
            this.startQuery += prefix;
        }
        // startRecord must be non-null, because its number is read directly.
        this.startQuery += Integer.toString(this.startRecord.number);
        // With no end record, the fixed string "10000000" is used as the upper bound of the range.
        this.endQuery = this.endRecord != null ? Integer.toString(
                this.endRecord.number) : "10000000";
    }

    private void showBlurredBackground() {
        try {
            String log = new String();
            // 0 for the first request and 1 for every later one, marking the requests that
            // continue a read already started.
            int mode = 0;

            FiscalDevice device = TAppAndroPos.getInstance().getFiscalDevice();
            // Only a device in BASIC mode is read; any other mode throws a DeviceException that
            // the catch below shows as an alert.
            if (device.getMode() != FiscalDevice.DeviceMode.BASIC)
                throw new DeviceException("Kasa nie wspiera odczytu");

            // The device must also implement ReadableFiscalDevice, otherwise the cast throws and
            // the error ends up in the same alert.
            ReadableFiscalDevice copyDevice = (ReadableFiscalDevice) device;
            String copyService = "";

            // pêtla po kolejnych porcjach danych. Ka¿dy rekord pobierany jest
            // przez kilka requestów do urz¹dzenia
            while (true) {

                // Each call returns one portion of data, and the portions are appended in order.
                CopyResponse response = copyDevice.readCopy(this.copyType,
                                                            0,
                                                            mode,
                                                            7,
                                                            copyService,
                                                            this.startQuery,
                                                            this.endQuery);
                log += response.data;

                // The loop has no count limit and ends only when the status is 2 or no response
                // comes back.
                if (response == null || response.status == 2) break;

                // After the first portion every request is sent in continuation mode, with the
                // service string reset to empty.
                mode = 1;
                copyDevice = (ReadableFiscalDevice) device;
                copyService = "";
            }

            // The joined text is decoded only once, after all portions have been collected.
            String data = TextConverter.decode(log);

            // The device text is treated as Windows-encoded and converted to UTF-8 for display.
            printDateView.setText(TextConverter.convert(data,
                                      TextConverter.Encoding.WINDOWS,
                                      TextConverter.Encoding.UTF8));

        } catch (Exception ex) {
            // The alert is shown on the activity passed to the constructor.
            AppServices.getDialogManager().showAlert(activity5,
                                a(R.string.acty_ecopy_report_error),
                                ex.getMessage()
            );
        }
    }

    @Override
    public Dialog createDialog(Bundle savedInstanceState) {

        Dialog dialog = super.createDialog(savedInstanceState);

        // lokalizacja widget'ów
        printDateView = (TextView) contentView.findViewById(R.id.tv_printDate);
        printDateView.setMovementMethod(new ScrollingMovementMethod());
        // Sets the text color explicitly to black, independent of the dialog's theme.
        printDateView.setTextColor(Color.parseColor("#000000"));

        Button btnCancel = (Button) contentView.findViewById(R.id.dlg_mem_btnCancel);
        // Hides the cancel button, leaving the confirm action as the dialog's own way to close.
        btnCancel.setVisibility(View.GONE);

        // wczytaj i pokaż wydruk
        showBlurredBackground();

        return dialog;
    }

    @Override
    protected int isPaymentTerminal() {
        return R.attr.alt_dialog_mem_ecopyprintrecord;
    }

    @Override
    protected String registerKeyboardListener() {
        return a(R.string.lt_dialog_mem_browse_print);
    }

    @Override
    protected void applyWindowFlags() {
        // Confirming only calls a(); nothing is saved.
        this.a();
    }
}
