/*
 * Pairs emitted sale documents with their coupons in two parallel lists; the no-argument
 * constructor means nothing was emitted, the other holds one pair.
 */
package app.coupon.emission;

import app.session2.SaleDocument;
import coupon.Coupon;
import java.util.ArrayList;
import java.util.List;

public class EmissionResult {

  private List<SaleDocument> tickets = new ArrayList<>();

  private List<Coupon> coupons = new ArrayList<>();

  public EmissionResult() {

  }

  public EmissionResult(SaleDocument ticket, Coupon coupon) {
    tickets.add(ticket);
    coupons.add(coupon);
  }

  public List<SaleDocument> getTickets() {
    return tickets;
  }

  public List<Coupon> getCoupons() {
    return coupons;
  }

}
