package coupon;

/**
 * Coupon details from plain values: the coupon count, the group id (the limit), the description
 * and the short and long names. The "empty" form is built with -1 and "" everywhere.
 */
public class EmptyCouponInfo implements CouponDetails {
    private final int count;
    private final int limit;
    private final String description;
    private final String title;
    private final String subtitle;
    private final String phone;

    public EmptyCouponInfo(int count, int limit, String description, String title, String subtitle, String phone) {
        this.count = count;
        this.limit = limit;
        this.description = description;
        this.title = title;
        this.subtitle = subtitle;
        this.phone = phone;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getLimit() {
        return limit;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public String getDetailDescription() {
        return description;
    }
}
