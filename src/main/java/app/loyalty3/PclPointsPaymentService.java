/*
 * Campaign for paying with loyalty points, with fixed id and name, reported as active and not
 * open. Its icon is loaded from a class resource on first request. Coupon lookups hand out a new
 * PclCouponTransactions bound to this campaign, and creating a coupon from a number and PIN is
 * refused with a localized CouponException.
 */
package app.loyalty3;

import java.io.IOException;

import coupon.Campaign;
import coupon.CouponException;
import coupon.CouponService;
import decimal.Decimal;
import imaging.BitmapHolder;
import imaging.BitmapLoader;

public class PclPointsPaymentService implements Campaign {
	/**
	 * Cached icon; it stays null when loading fails, so the next call tries again.
	 */
	private BitmapHolder icon = null;
	private BitmapHolder fallbackIcon = null;

	@Override
	public String getId() {
		return "PC-Loyalty punkty";
	}

	@Override
	public void dispose() {
	}

	@Override
	public BitmapHolder getValueType() {
		if (icon == null) {
			try {

				icon = BitmapLoader
						.loadFromClassResource(
								PclPointsPaymentService.class,
								"/pl/com/galnolix/coupons/pcl/CpBonyDemo_64x64.png");
			} catch (IOException e) {
				// A failed load prints the stack trace and returns null.
				e.printStackTrace();
			} 
		}
		return icon;
	}

	@Override
	public String getName() {
		return "PCLPointsPmtService";
	}

	@Override
	public CouponService findCoupon(String number) {
		// A new store starts with an empty list, so coupons issued through one store are not found
		// through another.
		return new PclCouponTransactions(this);
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public boolean isOpen() {
		return false;
	}

	@Override
	public Decimal createCoupon(String couponNumber, String couponPin)
			throws CouponException {
		throw new CouponException(PaymentMessages.getInstance().getText("TPCLService.Funkcja_nieobslugiwana"), false);
	}
}
