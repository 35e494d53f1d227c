/*
 * Checks the demo coupon campaign from ServiceFactory. Issuing through a session must give amount
 * TEN for the first two coupons and ZERO for the third. Each coupon can be loaded by name only
 * once, and a number that is not eight characters long is refused. The last test ticks the Demo
 * entry in the devices settings dialog, saves it, restarts the modules and expects the service to
 * be registered among the voucher services.
 */
package coupon2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.galnolix.android.andropos.AppStartTest.QUIET;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;

import coupon.Campaign;
import coupon.Coupon;
import coupon.CouponException;
import coupon.CouponService;
import decimal.Amounts;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import pl.com.galnolix.android.andropos.AppStartTest;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.FragmentPreferences;
import pl.com.galnolix.android.andropos.activities.FragmentPreferencesTest;
import pl.com.galnolix.android.andropos.commonui.TConfigurableDevicePreference;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * The demo coupon campaign ("DEMCouponsPmtService") as the payment forms use it: a coupon number
 * is taken in, every third one is refused, and an accepted coupon is handed out once.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoCouponServiceTest {

    @Test
    public void couponsAreIssuedEveryThirdRefusedAndTakenOnce() throws Exception {
        Campaign campaign = ServiceFactory.createService();
        assertEquals("DEMCouponsPmtService", campaign.getName());
        // Every issue below goes through this one session, which keeps count of the coupons it has
        // issued.
        CouponService session = campaign.findCoupon("12345678");

        Coupon first = session.issueCoupon(null, "12345678", null, Amounts.TEN, UUID.randomUUID());
        Coupon second = session.issueCoupon(null, "22345678", null, Amounts.TEN, UUID.randomUUID());
        // The third issue is refused by giving it a zero amount; no exception is thrown.
        Coupon third = session.issueCoupon(null, "32345678", null, Amounts.TEN, UUID.randomUUID());

        // compareTo2 returns 0 when the two amounts are equal.
        assertEquals(0, first.getAmount().compareTo2(Amounts.TEN));
        assertEquals(0, second.getAmount().compareTo2(Amounts.TEN));
        assertEquals(0, third.getAmount().compareTo2(Amounts.ZERO));

        assertEquals(first.getNumber(), session.loadCoupon(first.getName()).getNumber());
        try {
            // Loading the same name a second time must throw a CouponException.
            session.loadCoupon(first.getName());
            fail("a coupon is handed out once");
        } catch (CouponException expected) {
        }
    }

    @Test(expected = CouponException.class)
    public void aNumberThatIsNotEightCharactersIsRefused() throws Exception {
        // "1234" has 4 characters rather than 8, so issueCoupon throws.
        ServiceFactory.createService().findCoupon("1").issueCoupon(null, "1234", null, Amounts.TEN, UUID.randomUUID());
    }

    /**
     * The demo coupon service ticked in the devices settings' coupon-payment list
     * (CouponsPaymentService/Devices) is registered by the next start among the coupon campaigns,
     * under the service name a coupon payment form names it by.
     */
    @Test
    public void tickedDemoCouponServiceIsRegisteredByTheNextStart() throws Exception {
        TAppAndroPos app = AppStartTest.startModules();
        try {
            FragmentPreferences page = FragmentPreferencesTest.openPage(app, "devices");
            TConfigurableDevicePreference services = (TConfigurableDevicePreference) page.findPreference("CouponsPaymentService/Devices");
            services.performClick(page.getPreferenceScreen());
            // Idling the main looper lets the device-list dialog that the click opened be shown.
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) services.getDialog();
            // The first checkbox in the dialog's device list is expected to be Demo.
            CheckBox demo = (CheckBox) ((ViewGroup) dialog.findViewById(R.id.ll_deviceList)).getChildAt(0);
            assertEquals("Demo", demo.getText().toString());
            demo.setChecked(true);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // After the OK button, the looper is idled again so the choice is stored before
            // modules restart.
            shadowOf(Looper.getMainLooper()).idle();

            // Restarting the modules reads the saved list and registers the ticked coupon service.
            app.initModules(QUIET, null, true, true);
            assertEquals("DEMCouponsPmtService", TAppAndroPos.getVoucherServices().getService("DEMCouponsPmtService").getName());
        } finally {
            // Shutting down in finally leaves no started modules for later tests.
            app.shutdownModules();
        }
    }
}
