package coupon2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import coupon.Campaign;
import coupon.Coupon;
import coupon.CouponException;
import coupon.CouponService;
import decimal.Amounts;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        CouponService session = campaign.findCoupon("12345678");

        Coupon first = session.issueCoupon(null, "12345678", null, Amounts.TEN, UUID.randomUUID());
        Coupon second = session.issueCoupon(null, "22345678", null, Amounts.TEN, UUID.randomUUID());
        Coupon third = session.issueCoupon(null, "32345678", null, Amounts.TEN, UUID.randomUUID());

        assertEquals(0, first.getAmount().compareTo2(Amounts.TEN));
        assertEquals(0, second.getAmount().compareTo2(Amounts.TEN));
        assertEquals(0, third.getAmount().compareTo2(Amounts.ZERO));

        assertEquals(first.getNumber(), session.loadCoupon(first.getName()).getNumber());
        try {
            session.loadCoupon(first.getName());
            fail("a coupon is handed out once");
        } catch (CouponException expected) {
        }
    }

    @Test(expected = CouponException.class)
    public void aNumberThatIsNotEightCharactersIsRefused() throws Exception {
        ServiceFactory.createService().findCoupon("1").issueCoupon(null, "1234", null, Amounts.TEN, UUID.randomUUID());
    }
}
