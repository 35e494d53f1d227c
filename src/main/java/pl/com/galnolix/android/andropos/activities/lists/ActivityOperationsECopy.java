/*
 * Screen with buttons for electronic-copy media operations and for opening the print browser. Each
 * media button starts a worker thread that takes the fiscal printer from the application singleton
 * and insists on the BASIC connection mode. It then asks the BasicClient to close, open or verify
 * the internal storage, and any failure becomes an error dialog. The two browser buttons open the
 * same print list, passing only a different "PrintBrowserSource" value, and Cancel behaves like
 * the back key.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import fiscal.BasicClient;
import fiscal.FiscalException;
import fiscal.FiscalPrinter;
import fiscal.MediaOperation;
import fiscal.StorageLocation;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityBase2;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import app.ui.AppContext;

public class ActivityOperationsECopy extends ActivityBase2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_operation_ecopy);
    }

    /**
     * Handlers take a single View so they match the signature Android requires for methods bound
     * through a layout's onClick attribute.
     */
    public void onBtnCloseMedia(View which) {
        // Inside the anonymous Runnable, this refers to the Runnable, so the activity is captured
        // here for the error dialog.
        final ActivityOperationsECopy activity = this;
        // The printer exchange runs on a new thread, which keeps it off the thread that delivered
        // the click.
        new Thread(new Runnable() {
            public void run() {
                try {
                    FiscalPrinter driver = TAppAndroPos.getInstance().getFiscalMemory();
                    // Checked before the cast below, because a non-BASIC driver would otherwise
                    // fail with ClassCastException; throwing FiscalException instead sends a
                    // localized message through the same catch.
                    if (driver.getDriver() != FiscalPrinter.ConnectionMode.BASIC) {
                        throw new FiscalException(getString(R.string.acty_ecopy_operations_error_operation));
                    }

                    BasicClient basicClient = (BasicClient) driver;
                    basicClient.makeOperation2(MediaOperation.CLOSE_MEDIA, StorageLocation.INTERNAL);

                } catch (Exception e) {
                    // Any failure ends here, including the mode check; a successful operation
                    // produces no message at all.
                    AppContext.getDialogs().showError(activity, getString(R.string.acty_ecopy_operations_error), e.getMessage());
                }
            }
        }).start();
    }

    public void onBtnOpenMedia(View which) {
        final ActivityOperationsECopy activity = this;
        new Thread(new Runnable() {
            public void run() {
                try {
                    FiscalPrinter driver = TAppAndroPos.getInstance().getFiscalMemory();
                    if (driver.getDriver() != FiscalPrinter.ConnectionMode.BASIC) {
                        throw new FiscalException(getString(R.string.acty_ecopy_operations_error_operation));
                    }

                    BasicClient basicClient = (BasicClient) driver;
                    basicClient.makeOperation2(MediaOperation.OPEN_MEDIA, StorageLocation.INTERNAL);

                } catch (Exception e) {
                    AppContext.getDialogs().showError(activity, getString(R.string.acty_ecopy_operations_error), e.getMessage());
                }
            }
        }).start();
    }

    public void onBtnVerifyMedia(View which) {
        final ActivityOperationsECopy activity = this;
        new Thread(new Runnable() {
            public void run() {
                try {
                    FiscalPrinter driver = TAppAndroPos.getInstance().getFiscalMemory();
                    if (driver.getDriver() != FiscalPrinter.ConnectionMode.BASIC) {
                        throw new FiscalException(getString(R.string.acty_ecopy_operations_error_operation));
                    }

                    BasicClient basicClient = (BasicClient) driver;
                    basicClient.makeOperation2(MediaOperation.VERIFY_DATA, StorageLocation.INTERNAL);

                } catch (Exception e) {
                    AppContext.getDialogs().showError(activity, getString(R.string.acty_ecopy_operations_error), e.getMessage());
                }
            }
        }).start();
    }

    public void onBtnPrintBrowserElectronicCopy(View which) {
        Intent intent = new Intent(this, ActivityListFiscalModulePrints.class);
        // Source 0 here versus 1 in the cache-memory handler is the only difference between the
        // two browser buttons.
        intent.putExtra("PrintBrowserSource", 0);
        startActivity(intent);
    }

    public void onBtnPrintBrowserCacheMemory(View which) {
        Intent intent = new Intent(this, ActivityListFiscalModulePrints.class);
        intent.putExtra("PrintBrowserSource", 1);
        startActivity(intent);
    }

    public void onBtnCancel(View which) {
        onBackPressed();
    }
}
