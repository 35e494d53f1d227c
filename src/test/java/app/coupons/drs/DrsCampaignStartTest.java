package app.coupons.drs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ui.PrefsNamespace;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import service.registry.ServiceException;
import stubs.drs.DrsServerStub;
import pl.com.galnolix.android.andropos.AppStartTest;

/**
 * The start (initModules) joins the DRS deposit system (its store service and the coupon campaign
 * that the coupon payment form names, DRSCouponsPmtService) only when its settings switch it on
 * and the module is bought; the licence stays in force, so a till whose licence holds no DRS
 * module (the licence server's stand-in refuses every registration) gets neither.
 */
@RunWith(RobolectricTestRunner.class)
public class DrsCampaignStartTest {

    private final TAppAndroPos app = (TAppAndroPos) RuntimeEnvironment.getApplication();

    private void start(DrsServerStub server) {
        PrefsNamespace drs = app.getPrefs("DRS");
        drs.putBoolean("DRSCompService", true);
        drs.commit();
        PrefsNamespace service = app.getPrefs("DRSCompService");
        service.putString("Host", server.getUrl());
        service.putString("LocationId", "LOC-7");
        service.putString("PIN", "1234");
        service.commit();
        AppStartTest.startModules();
    }

    @After
    public void stop() {
        app.shutdownModules();
    }

    @Test
    public void withoutTheBoughtModuleNoDrsCampaignIsJoined() throws Exception {
        try (DrsServerStub server = new DrsServerStub("LOC-7", "1234")) {
            start(server);

            assertEquals(0, TAppAndroPos.getVoucherServices().getServices().length);
            try {
                TAppAndroPos.getRemoteServices().getService("DRSCompService");
                fail("the DRS service started without the bought module");
            } catch (ServiceException expected) {
            }
        }
    }
}
