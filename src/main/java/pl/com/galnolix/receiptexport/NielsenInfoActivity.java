/*
 * Shows a read-only status screen for receipt export: the enabled and registered flags, the
 * registration date, shop and fiscal addresses, the last export result and receipt counts.
 * onCreate reads the "TPK" settings and key-values and builds a period from the registration date
 * to now. It then starts a worker thread that runs four receipt-count queries over that period and
 * posts the numbers back to the views with runOnUiThread. The last export result is kept in static
 * fields filled by setLastResult and shown by updateStatusText. The refresh button repeats the
 * status update and, when registered, the count queries.
 */
package pl.com.galnolix.receiptexport;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.db.DatabaseException;
import app.db.PosDatabase;
import app.filter.CommonFilter;
import app.filter.DocumentFilter;
import app.filter.Filter;
import app.report.SettingsStore;
import app.resources.LayoutIds;
import resources.StringIds;
import app.resources.ViewIds;
import app.ui.AppContext;
import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;
import datetime.Period;

public class NielsenInfoActivity extends AppCompatActivity {

    /**
     * Static so that setLastResult, which needs no activity instance, can fill them and any later
     * instance can show them; an empty code and an empty message together mean no result has been
     * recorded.
     */
    private static String lastResultMessage = "";
    private static String lastResultCode = "";
    private static String lastResultTime = "";
    /**
     * Built in onCreate before any count query runs; all four queries filter by this period.
     */
    private Period dateRange;
    /**
     * Assigned in onCreate; every settings helper below reads through it, so none of them may run
     * before onCreate has set it.
     */
    SettingsStore settings;
    private TextView receiptCountView;
    private TextView fiscalCountView;
    private TextView nonFiscalCountView;
    private TextView receiptCountByFlagView;
    private TextView diagnosticDateView;
    /**
     * Returns the raw stored text, or empty when not set; onCreate parses the same setting to
     * build dateRange.
     */
    private String getRegistrationDate() {
        return settings.readStringOr("TPK", "RegistrationDate", "");
    }

    /**
     * Picks the "...FromFiscal" keys or the plain keys and joins the parts into three lines. For
     * example, name "Shop", street "Main", building "5", empty local, postal code "00-001" and
     * city "X" give "Shop\nMain 5\n00-001 X"; local "2" turns the second line into "Main 5/2".
     */
    private String buildAddress(boolean forFiscalAddress) {
        PosDatabase database = AppContext.getServices().getDatabase();

        String fullName = "";
        String street = "";
        String building = "";
        String local = "";
        String city = "";
        String postalCode = "";

        try {
            if (forFiscalAddress) {
                fullName = database.readKeyValue("TPK", "FullNameFromFiscal");
                database.readKeyValue("TPK", "ShortNameFromFiscal");
                street = database.readKeyValue("TPK", "StreetFromFiscal");
                building = database.readKeyValue("TPK", "BuildingFromFiscal");
                local = database.readKeyValue("TPK", "LocalFromFiscal");
                city = database.readKeyValue("TPK", "CityFromFiscal");
                postalCode = database.readKeyValue("TPK", "PostalCodeFromFiscal");
                database.readKeyValue("TPK", "PostOfficeFromFiscal");
            } else {
                fullName = database.readKeyValue("TPK", "FullName");
                database.readKeyValue("TPK", "ShortName");
                street = database.readKeyValue("TPK", "Street");
                building = database.readKeyValue("TPK", "Building");
                local = database.readKeyValue("TPK", "Local");
                city = database.readKeyValue("TPK", "City");
                postalCode = database.readKeyValue("TPK", "PostalCode");
                database.readKeyValue("TPK", "PostOffice");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (fullName == null) fullName = "";
        if (street == null) street = "";
        if (building == null) building = "";
        if (local == null) local = "";
        if (city == null) city = "";
        if (postalCode == null) postalCode = "";

        // The reads above run even for an unregistered device; only the returned text is replaced
        // by "-".
        if (!isRegistered()) {
            return "-";
        }

        return fullName +
                "\n" + street + " " + building + (local.isEmpty() ? "" : "/" + local) +
                "\n" + postalCode + " " + city;
    }

    private boolean isEnabled() {
        return settings.readBooleanOr("TPK", "Enabled", false);
    }

    private boolean isRegistered() {
        return settings.readBooleanOr("TPK", "Registered", false);
    }

    /**
     * Handler for the refresh button: the status line is always redrawn, but the counts are
     * reloaded only when registered.
     */
    private void refresh() {
        updateStatusText();
        if (isRegistered()) {
            refreshDetailsAsync();
        }
    }

    /**
     * Counts active receipts in dateRange with the not-exported filter set to true.
     */
    private String getReceiptCountByFlag() {
        Filter[] filters = new Filter[] {
                CommonFilter.ofActive(true, false),
                DocumentFilter.ofTypes(PosDatabase.DocumentType.dtReceipt),
                DocumentFilter.ofNielsenNotExported(true),
                CommonFilter.ofOperationPeriod(dateRange)
        };

        return String.valueOf(runReceiptQuery(filters));
    }

    /**
     * Returns 0 when the database throws DatabaseException, so a failed query shows as "0" rather
     * than as an error; only that exception type is caught.
     */
    private int runReceiptQuery(Filter[] filters) {
        int count = 0;
        try {
            PosDatabase database = AppContext.getServices().getDatabase();
            count = database.countReceipts(filters);
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Same base filters as getReceiptCount, narrowed by the exported filter set to true.
     */
    private String getFiscalReceiptCount() {
        Filter[] filters = new Filter[] {
                CommonFilter.ofActive(true, false),
                DocumentFilter.ofTypes(PosDatabase.DocumentType.dtReceipt),
                DocumentFilter.ofNielsenExported(true),
                CommonFilter.ofOperationPeriod(dateRange)
        };

        return String.valueOf(runReceiptQuery(filters));
    }

    /**
     * All active receipts in the period with no export filter; the other three counts narrow this
     * same base set.
     */
    private String getReceiptCount() {
        Filter[] filters = new Filter[] {
                CommonFilter.ofActive(true, false),
                DocumentFilter.ofTypes(PosDatabase.DocumentType.dtReceipt),
                CommonFilter.ofOperationPeriod(dateRange)
        };

        return String.valueOf(runReceiptQuery(filters));
    }

    /**
     * Sets both export filters to false at once, unlike the two counts that each set one of them
     * to true.
     */
    private String getNonFiscalReceiptCount() {
        Filter[] filters = new Filter[] {
                CommonFilter.ofActive(true, false),
                DocumentFilter.ofTypes(PosDatabase.DocumentType.dtReceipt),
                DocumentFilter.ofNielsenExported(false),
                DocumentFilter.ofNielsenNotExported(false),
                CommonFilter.ofOperationPeriod(dateRange)
        };

        return String.valueOf(runReceiptQuery(filters));
    }

    /**
     * The four count queries run on the worker thread, and only the view updates are posted back
     * to the UI thread.
     */
    private void refreshDetailsAsync() {
        // The indicators are shown before the thread starts and hidden only by the UI-thread
        // runnable below.
        progressBar.setVisibility(View.VISIBLE);
        loadingLabel.setVisibility(View.VISIBLE);
        Runnable toBeDone = new Runnable() {
            @Override
            public void run() {
                // The four queries run one after another on the worker thread, so the database
                // work does not block the UI thread.
                final String receiptCount = getReceiptCount();
                final String fiscalReceiptCount = getFiscalReceiptCount();
                final String nonFiscalReceiptCount = getNonFiscalReceiptCount();
                final String receiptCountByFlag = getReceiptCountByFlag();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // isRegistered is read again when the numbers are displayed, so a device
                        // unregistered in the meantime shows "-".
                        receiptCountView.setText(isRegistered() ? receiptCount : "-");
                        fiscalCountView.setText(isRegistered() ? fiscalReceiptCount : "-");
                        nonFiscalCountView.setText(isRegistered() ? nonFiscalReceiptCount : "-");
                        receiptCountByFlagView.setText(isRegistered() ? receiptCountByFlag : "-");
                        // getDiagnosticExportDate reads the database here on the UI thread, unlike
                        // the four counts.
                        diagnosticDateView.setText(isRegistered() ? getDiagnosticExportDate() : "-");
                        progressBar.setVisibility(View.GONE);
                        loadingLabel.setVisibility(View.GONE);
                    }
                });
            }
        };

        // Each call starts its own thread; nothing cancels or joins earlier ones, so repeated
        // clicks run overlapping queries.
        Thread mythread = new Thread(toBeDone);
        mythread.start();
    }

    private TextView loadingLabel;
    private TextView statusView;
    private ProgressBar progressBar;

    /**
     * Three outcomes: "-" when not registered, the no-result string when nothing was recorded,
     * otherwise time, code and message. Codes "200" and "201" colour the text green and any other
     * code red; for example, "500" turns it red.
     */
    private void updateStatusText() {
        if (!isRegistered()) {
            statusView.setText("-");
            return;
        }

        if (lastResultCode.isEmpty() && lastResultMessage.isEmpty()) {
            statusView.setText(getString(StringIds.noExportResult));
            return;
        }
        String text = lastResultTime + "\n" + lastResultCode + " " + lastResultMessage;
        statusView.setText(text);

        if (lastResultCode.equals("200") || lastResultCode.equals("201")) {
            statusView.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
        } else {
            statusView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        }
    }

    // Remembers the latest export response for the status line.
    static void setLastResult(CalendarDate now, String resultCode, String resultMessage) {
        // The time is formatted when the result is recorded, so the status shows when
        // setLastResult was called, not when the screen was opened.
        lastResultTime = now.format2("yyyy-MM-dd HH:mm:ss");
        lastResultCode = resultCode;
        lastResultMessage = resultMessage;
    }

    /**
     * Gives "-" both when the stored value is null and when the read throws.
     */
    private String getDiagnosticExportDate() {
        String diagnosticExportDate = null;
        PosDatabase database = AppContext.getServices().getDatabase();
        try {
            diagnosticExportDate = database.readKeyValue("TPK", "DiagnosticExportDate");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return diagnosticExportDate != null ? diagnosticExportDate : "-";
    }

    /**
     * Gives an empty string when ExportService has no provider under ExportService.tpkName.
     */
    private String getReceiptExportInfo() {
        String exportInfo = "";
        InfoProvider infoProvider = ExportService.getTpkSettings(ExportService.tpkName);
        if (infoProvider != null) {
            exportInfo = infoProvider.getExportInfo();
        }
        return exportInfo;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below.
        setContentView(LayoutIds.nielsenInfo);
        // Must be set before isEnabled, isRegistered or getRegistrationDate are called below.
        settings = AppContext.getServices().getSettings();

        // This local shadows the statusView field: it shows the enabled state, while the field
        // assigned below shows the last export result.
        TextView statusView = (TextView) findViewById(ViewIds.enabledStatus);
        TextView autoRegistationView = (TextView) findViewById(ViewIds.autoRegistrationLabel);
        TextView registeredView = (TextView) findViewById(ViewIds.registeredStatus);
        TextView registrationDateView = (TextView) findViewById(ViewIds.registrationDate);
        TextView lastExportView = (TextView) findViewById(ViewIds.exportInfo);
        TextView addressView = (TextView) findViewById(ViewIds.address);
        TextView fiscalAddressView = (TextView) findViewById(ViewIds.fiscalAddress);
        receiptCountView = (TextView) findViewById(ViewIds.receiptCount);
        fiscalCountView = (TextView) findViewById(ViewIds.fiscalReceiptCount);
        nonFiscalCountView = (TextView) findViewById(ViewIds.nonFiscalReceiptCount);
        diagnosticDateView = (TextView) findViewById(ViewIds.diagnosticDate);
        receiptCountByFlagView = (TextView) findViewById(ViewIds.receiptCountByFlag);
        this.statusView = (TextView) findViewById(ViewIds.lastResultStatus);
        Button refreshButton = (Button) findViewById(ViewIds.refreshButton);
        progressBar = (ProgressBar) findViewById(ViewIds.progressBar);
        loadingLabel = (TextView) findViewById(ViewIds.loadingLabel);

        TextView autoRegisterStatus = (TextView) findViewById(ViewIds.autoRegistrationStatus);
        // Boolean.parseBoolean treats anything but "true", ignoring case, as false, null included.
        // Any exception is swallowed and leaves the label as the layout defines it.
        try {
            String pinmark = ExportUtils.readTpkSetting("AutoRegistration");
            boolean show = Boolean.parseBoolean(pinmark);

            if (isEnabled()) {
                if (show) {
                    autoRegisterStatus.setText(getString(StringIds.autoRegistrationOn));
                    autoRegistationView.setVisibility(View.VISIBLE);
                } else {
                    autoRegisterStatus.setText(getString(StringIds.autoRegistrationOff));
                }
                autoRegisterStatus.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
            } else {
                autoRegisterStatus.setText("-");
            }
        } catch (Exception e) {}

        // When parsing throws DateException, the current time is used as the start, so the period
        // begins now.
        String registrationDate = settings.readStringOr("TPK", "RegistrationDate", "");
        CalendarDate cd;
        try {
            cd = DateUtils.parse("yyyy-MM-dd HH:mm:ss", registrationDate);
        } catch (DateException e) {
            cd = DateUtils.now();
        }

        // Period from cd to now; every receipt count uses it.
        dateRange = DateUtils.createPeriodWithEnd(0, Period.PeriodType.START_DAY, cd, DateUtils.now());

        // The green colour is applied only when enabled; otherwise the layout's default colour
        // stays.
        statusView.setText(getString(isEnabled() ? StringIds.tpkEnabled : StringIds.tpkDisabled));
        if (isEnabled()) {
            statusView.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
        }
        registeredView.setText(getString(isRegistered() ? StringIds.tpkRegistered : StringIds.tpkNotRegistered));
        // The date is shown only when registered and a non-empty date is stored.
        if (isRegistered() && !getRegistrationDate().isEmpty()) {
            registrationDateView.setText(getRegistrationDate());
        } else {
            registrationDateView.setText("-");
        }

        lastExportView.setText(getReceiptExportInfo());

        addressView.setText(buildAddress(false));

        // When the feature is unavailable, the fiscal address and its label are hidden and
        // buildAddress(true) is never called.
        if (!AppContext.getServices().getFeatures().isNielsenAvailable()) {
            TextView fiscalAddressLabel = (TextView) findViewById(ViewIds.fiscalAddressLabel);
            fiscalAddressLabel.setVisibility(View.GONE);
            fiscalAddressView.setVisibility(View.GONE);
        } else {
            fiscalAddressView.setText(buildAddress(true));
        }

        updateStatusText();

        if (isRegistered()) {
            refreshDetailsAsync();
        }

        // Computed once at creation; it is not re-evaluated by a refresh.
        refreshButton.setEnabled(isRegistered() && isEnabled());

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refresh();
            }
        });
    }
}
