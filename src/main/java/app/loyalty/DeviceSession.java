/*
 * Declares one device connection: it opens loyalty channels, sends coupon arrays either by count
 * or by start and end range, reports status and receipt info, and keeps named string flags.
 */
package app.loyalty;

import coupon.Coupon;
import coupon.CouponException;
import coupon.CouponProcessor;
import flags.Flag;

public interface DeviceSession {
    public LoyaltySession openChannel(String name, boolean create);

    public LoyaltySession getResponse() throws RuleException;

    public void sendItems(Coupon[] coupons, int count) throws CouponException;

    public String getStatus();

    public void dispose();

    public Flag getReceiptInfo();

    public void setPrinter(CouponProcessor processor);

    public void sendItemRange(Coupon[] coupons, int start, int end) throws CouponException;

    public boolean hasFlag(String flag);

    public void setFlag(String flag);
}
