package pl.com.galnolix.android.andropos.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.progress.ProgressListener;
import app.ui.PrefsNamespace;

@RunWith(RobolectricTestRunner.class)
public class ScratchCardprefs7Test {
    @Test
    public void serial() throws Exception {
        TAppAndroPos app = (TAppAndroPos) RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis();
        PrefsNamespace services = app.getSection("CardPaymentService");
        services.putStringArray("Devices", new String[] {"CPElbeVikService", "CPeServiceService", "CPPePService"});
        services.commit();
        PrefsNamespace t = app.getSection("CPPePService");
        t.putString("PEP_RS232ConnectString", "TCPIP:127.0.0.1;1");
        t.commit();
        app.initModules(new ProgressListener() {
            @Override public void setStageDescription(String description) { }
            @Override public void setProgress(ProgressListener.ProgressUnit unit, int value) { }
            @Override public void release() { }
        }, null, true, true);
        for (app.tlv.DeviceDescriptor d : app.getReceiptPrinterService().getDevices()) System.out.println("SCRATCH " + d.getName() + " / " + d.getDescription());
        assertEquals(3, app.getReceiptPrinterService().getDevices().length);
        assertEquals(9, app.getPaymentMethods().length);
    }
}
