/*
 * Screen for the protected memory of an online fiscal printer, offering an info summary, two
 * browsers and a last-print report. The info button fetches two records from the OnlineClient on a
 * worker thread, turns their fields into labelled rows and shows them in a SubtotalsDialog; errors
 * surface as an error dialog. The info and last-print actions act only when the printer's
 * connection mode is ONLINE and silently do nothing otherwise. The browser buttons open their
 * activities unconditionally.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.receipt3.ParamEntry;

import fiscal.FiscalPrinter;
import fiscal.HeaderEntry;
import fiscal.OnlineClient;
import fiscal.SettingEntry;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityBase2;
import pl.com.galnolix.android.andropos.activities.reports.ActivityListProtectedMemoryBrowserByID;
import pl.com.galnolix.android.andropos.activities.reports.ActivityListProtectedMemoryBrowserByReport;
import pl.com.galnolix.android.andropos.activities.reports.LastPrintReportDialog;
import pl.com.galnolix.android.andropos.activities.reports.SubtotalsDialog;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import app.ui.AppContext;

public class ActivityOperationsProtectedMemory extends ActivityBase2
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_operation_protected_memory);
    }

    public void onBtnInfo(View which) {
        // Captured because this inside the Runnable is the Runnable, not the activity that the
        // error dialog needs.
        final ActivityOperationsProtectedMemory activity = this;
        new Thread(new Runnable() {
            public void run() {
                try {
                    FiscalPrinter driver = TAppAndroPos.getInstance().getFiscalMemory();
                    // The ONLINE check guards the cast to OnlineClient; in any other mode the
                    // thread ends without showing anything.
                    if (driver.getDriver() == FiscalPrinter.ConnectionMode.ONLINE) {
                        OnlineClient onlineClient = (OnlineClient) driver;
                        // Both records are read before any row is built, so a failure in either
                        // call skips the dialog and goes to the error branch.
                        HeaderEntry headerEntry = onlineClient.getProtectedMemorySendInfo2();
                        SettingEntry settingEntry = onlineClient.getProtectedMemoryInfo2();

                        // Seven rows in fixed order: the setting entry's name, value and timestamp
                        // (as a decimal string), then the header entry's title, note, major and
                        // minor numbers.
                        List<ParamEntry> entries = new ArrayList<ParamEntry>();
                        // Row labels come from string resources, so the list text follows the
                        // device locale.
                        entries.add(new ParamEntry(getString(R.string.acty_protected_memory_operations_info_row_no), settingEntry.name));
                        entries.add(new ParamEntry(getString(R.string.acty_protected_memory_operations_info_row_label), settingEntry.value));
                        entries.add(new ParamEntry(getString(R.string.acty_protected_memory_operations_info_row_last_jpkid), Long.toString(settingEntry.timestamp)));
                        entries.add(new ParamEntry(getString(R.string.acty_protected_memory_operations_info_row_date_send), headerEntry.title));
                        entries.add(new ParamEntry(getString(R.string.acty_protected_memory_operations_info_row_date_valid_send), headerEntry.note));
                        entries.add(new ParamEntry(getString(R.string.acty_protected_memory_operations_info_row_to_send), Integer.toString(headerEntry.major)));
                        entries.add(new ParamEntry(getString(R.string.acty_protected_memory_operations_info_row_last_send_jpk), Integer.toString(headerEntry.minor)));

                        new SubtotalsDialog(entries, getString(R.string.acty_protected_memory_operations_showInfo), 2).show(getSupportFragmentManager(), "");
                    }
                } catch (Exception e) {
                    AppContext.getDialogs().showError(activity, getString(R.string.acty_protected_memory_operations_error), e.getMessage());
                }
            }
        }).start();
    }

    public void onBtnBrowserByID(View which) {
        Intent intent = new Intent(this, ActivityListProtectedMemoryBrowserByID.class);
        startActivity(intent);
    }

    public void onBtnBrowserByReport(View which) {
        Intent intent = new Intent(this, ActivityListProtectedMemoryBrowserByReport.class);
        startActivity(intent);
    }

    public void onBtnReportLastPrint(View which) {
        // Runs on the click's thread, unlike the info button, and the report dialog is created
        // only in ONLINE mode.
        FiscalPrinter driver = TAppAndroPos.getInstance().getFiscalMemory();
        if (driver.getDriver() == FiscalPrinter.ConnectionMode.ONLINE) {
            new LastPrintReportDialog(this).show(getSupportFragmentManager(), "");
        }
    }

    public void onBtnCancel(View which) {
        onBackPressed();
    }
}
