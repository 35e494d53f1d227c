package pl.com.galnolix.android.andropos.activities.lists;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.ui.AppContext;
import fiscal.BasicClient;
import fiscal.FiscalMemoryType;
import fiscal.FiscalPrinter;
import fiscal.text.StringUtils;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityBase2;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * The fiscal module's print browser (the e-copy operations screen's two browse buttons): prints
 * again the documents of a number range from the store that the extra "PrintBrowserSource" names
 * (0 the electronic copy, 1 the cache memory). Only the module's BASIC driver reads them.
 */
public class ActivityListFiscalModulePrints extends ActivityBase2 {

    private FiscalMemoryType source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_fiscal_module_prints);
        source = getIntent().getIntExtra("PrintBrowserSource", 0) == 1
                ? FiscalMemoryType.CACHE_MEMORY : FiscalMemoryType.ELECTRONIC_COPY;
    }

    public void onBtnPrint(View v) {
        final int from = StringUtils.toInt(((EditText) findViewById(R.id.fmp_etFrom)).getText().toString(), 0);
        final int to = StringUtils.toInt(((EditText) findViewById(R.id.fmp_etTo)).getText().toString(), from);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FiscalPrinter module = TAppAndroPos.getInstance().getFiscalMemory();
                    if (module.getDriver() == FiscalPrinter.ConnectionMode.BASIC) {
                        ((BasicClient) module).getEcopyData(source, 0, from, to, "", "", "");
                    }
                } catch (Exception e) {
                    AppContext.getDialogs().showError(ActivityListFiscalModulePrints.this, getString(R.string.acty_ecopy_operations_error), e.getMessage());
                }
            }
        }).start();
    }

    public void onBtnCancel(View v) {
        onBackPressed();
    }
}
