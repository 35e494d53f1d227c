/*
 * Display details of a coupon: title, subtitle, description, count and limit.
 */
package coupon;

public interface CouponDetails {
    public String getTitle();

    public int getLimit();

    public String getSubtitle();

    public int getCount();

    public String getDetailDescription();

}
