/*
 * Keeps an in-memory list of coupons for one payment service. issueCoupon builds a coupon and
 * appends it, loadCoupon finds one by name and removes it, and reset empties the list. Every
 * handler owns its own list, and PclPaymentService.findCoupon creates a new handler on every call,
 * so a coupon can only be loaded through the handler that issued it.
 */
package pelnoza;

import java.util.ArrayList;
import java.util.UUID;

import coupon.Campaign;
import coupon.Coupon;
import coupon.CouponException;
import coupon.CouponFactory;
import coupon.CouponService;
import coupon.CouponTransactionRequest;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Decimal;
import document.display.DocumentManager;
import fiscal.text.StringUtils;

class CouponTransactionHandler implements CouponService  {
  private final ArrayList<Coupon> transactions;
  private final PclPaymentService service;
  
  CouponTransactionHandler(PclPaymentService service) {
    transactions = new ArrayList<>();
    this.service = service;
  }
  
  @Override
  public Campaign getCampaign() {
    return service;
  }
  
  @Override
  public Coupon issueCoupon(CouponTransactionRequest request, String operatorName, DocumentManager display, Decimal totalAmount, UUID transactionId) {
    // The expiry is the current date plus fourteen days.
    CalendarDate expiry = DateUtils.now();
    expiry.addDays(14);
    
    // The coupon is built from the operator name, the total, a time ten minutes before now, the
    // expiry and a random UUID string, with this handler passed as its service.
    Coupon newCoupon = CouponFactory.createCouponFull(
      operatorName,
      totalAmount,
      DateUtils.now().subtractMinutes(10),
      expiry,
      UUID.randomUUID().toString(),
      true,
      "Bon zaakceptowany",
      DateUtils.now(),
      this,
      null,
      Coupon.CouponKind.kupon);
    
    transactions.add(newCoupon);    
    
    return newCoupon;
  }
  
  @Override
  public Coupon loadCoupon(String couponCode) throws CouponException {
    // The loop does not stop at the first match, so if several coupons share the name, the last
    // one in the list is returned and removed.
    Coupon coupon = null;
    
    // Przeszukuje listę zarejestrowanych transakcji bonami
    // w poszukiwaniu transakcji, której identyfikator to wskazany
    // przez użytkownika kod bonu.
    for( Coupon candidate : transactions ) 
      if(candidate.getName().equals(couponCode))
        coupon = candidate;
    
    // An unknown code raises a CouponException whose text is the bundle message followed by the
    // code.
    if( coupon == null )
      throw new CouponException(CouponMessages.getInstance().getText("TPCLService.Nie_znaleziono_transakcji_bonem_o_id") + couponCode, false);
    
    // Removal makes each coupon loadable once; a second load of the same code throws.
    transactions.remove(coupon);
    
    return coupon;
  }
  
  @Override
  public void refresh() { 
  }

  @Override
  public void reset() {
    // After the pause, every issued coupon is dropped, and loadCoupon then fails for all earlier
    // codes.
    StringUtils.sleep(500);
    transactions.clear();
  }
  
}
