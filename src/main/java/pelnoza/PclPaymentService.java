/*
 * A campaign that is always active and never open, with a fixed id and name. It loads its image
 * lazily, hands out a fresh coupon handler for every lookup, and refuses coupon creation by
 * throwing a localized CouponException.
 */
package pelnoza;

import java.io.IOException;

import coupon.Campaign;
import coupon.CouponException;
import coupon.CouponService;
import decimal.Decimal;
import imaging.BitmapHolder;
import imaging.BitmapLoader;

public class PclPaymentService implements Campaign {
  private BitmapHolder logo = null;
  private BitmapHolder fallbackLogo = null;
  
  @Override
  public String getId() {  
    return "PC-Loyalty"; //$NON-NLS-1$
  }

  @Override
  public void dispose() {
  }

  @Override
  public BitmapHolder getValueType() {
    // The image is loaded on the first call and cached. If loading throws IOException, the trace
    // is printed, null is returned, and the next call tries again.
    if(logo == null) try {
      logo = BitmapLoader.loadFromClassResource(PclPaymentService.class, "/pl/com/galnolix/coupons/pcl/CpBonyDemo_64x64.png");  //$NON-NLS-1$
    } catch (IOException e) {
      e.printStackTrace();
    } 
    
    return logo;
  }

  @Override
  public String getName() {
    return "PelnoZaPmtService";
  }
  
  /**
   * The coupon id is ignored; each call gets a new handler with an empty coupon list.
   */
  @Override
  public CouponService findCoupon(String couponGID) {
    return new CouponTransactionHandler(this);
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
  public Decimal createCoupon(String couponCode, String cashierName) throws CouponException {
    throw new CouponException(CouponMessages.getInstance().getText("TPCLService.Funkcja_nieobslugiwana"), false);
  }
}
