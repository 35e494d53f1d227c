package pelnoza;

import app.text.LocalizedText;

/**
 * A class that handles getting messages from the coupon service's message bundle.
 */
public class CouponMessages extends LocalizedText {
  /**
   * Created lazily without synchronization.
   */
  private static CouponMessages instance;
  
  private CouponMessages() {    
  }
  
  /**
   * @return Singleton instance of the CouponMessages class.
   */
  public static CouponMessages getInstance() {
    if(instance == null)
      instance = new CouponMessages();

    // The bundle is loaded again on every call, not only when the instance is created.
    instance.loadBundle();

    return instance;
  }

  @Override
  public String getBundleName() {
    return "pl.com.galnolix.coupons.pcl.messages"; //$NON-NLS-1$
  }
}
