/*
 * Static factory behind the coupon model. Most methods build a package-private CouponImpl through
 * one of its two constructors, filling defaults such as value type kwota and placeholder details;
 * createExternalCoupon builds a DrsCoupon instead. toCode maps display coupon types to numeric
 * codes. CampaignHolder keeps registered monitoring items in one static list that every instance
 * shares.
 */
package coupon;

import coupon.Coupon.CouponKind;
import coupon.Coupon.ValueType;
import app.coupons.drs.DrsCoupon;
import app.rpc.RemoteService;
import config.MonitoringItem;
import config.Modules;
import datetime.CalendarDate;
import decimal.Decimal;
import document.display.CouponInfo;
import java.util.ArrayList;
import java.util.UUID;
import service.registry.ServiceMap;
import service.registry.ServiceRegistry;

/**
 * Fabryka obiektów kuponów
 */
public class CouponFactory {

    /**
     * The details object takes its arguments in a different order from this method's parameters:
     * count, group id, then the texts.
     */
    public static CouponDetails createDetails(Integer couponCount, String info, String shortName,
                                              String longName, String phone, int groupId) {
        return new EmptyCouponInfo(couponCount, groupId, info, shortName, longName, phone);
    }

    /**
     * Builds a coupon with no validity period, value type kwota, not pending and without a number
     * override. The constructor therefore normalizes the empty number.
     */
    public static Coupon createCoupon(CouponKind kind, Decimal amount, String description, String number, String name, CouponDetails info) {
        return new CouponImpl(kind, "", amount, null, null, description, Coupon.ValueType.kwota, number, false, false, info, name);
    }

    /**
     * Same as createCoupon, except that the start and end dates are passed through.
     */
    public static Coupon createCouponWithPeriod(CouponKind kind, Decimal amount, String description, String number, String name, CouponDetails info,
                                                CalendarDate startDate, CalendarDate endDate) {
        return new CouponImpl(kind, "", amount, startDate, endDate, description, Coupon.ValueType.kwota, number, false, false, info, name);
    }

    /**
     * Placeholder details (-1 counts, empty texts) are attached. When pending is true and
     * overrideNumber is false, the constructor appends the amount to the number through
     * generateNumber.
     */
    public static Coupon createKupon(String number, Decimal amount, CalendarDate startDate, CalendarDate endDate, String name, String description, ValueType value,
                                     boolean pending, boolean overrideNumber, String currency) {
        return new CouponImpl(CouponKind.kupon, number, amount, startDate, endDate, name, value, description, pending, overrideNumber,
                new EmptyCouponInfo(-1, -1, "", "", "", ""), currency);
    }

    public static Coupon createCouponFull(String number, Decimal amount, CalendarDate startDate, CalendarDate endDate, String name, boolean reusable,
                                          String description, CalendarDate balance, CouponService service, UUID uuid, CouponKind kind) {
        return new CouponImpl(number, amount, startDate, endDate, name, reusable, description, balance, service, uuid, kind);
    }

    public static Coupon createExternalCoupon(String number, Decimal amount, CouponService service,
                                              int status, String systemCode, String description, String name,
                                              RemoteService rpc, CalendarDate start, CalendarDate end) {
        return new DrsCoupon(number, amount, service, status, systemCode, description, name, rpc, start, end);
    }

    /**
     * cpGift gives 1, cpValue 2 and cpOther 9999. Any other constant falls through the switch and
     * gives 0.
     */
    public static int toCode(CouponInfo.CouponType type) {
        switch (type) {
            case cpGift:
                return 1;
            case cpValue:
                return 2;
            case cpOther:
                return 9999;
        }
        return 0;
    }

    /**
     * Each call returns a new, empty registry, so campaigns added to one list are not visible in
     * another.
     */
    public static ServiceRegistry<Campaign> createCampaignList() {
        return new ServiceMap<Campaign>();
    }



    public static class CampaignHolder implements Modules.ModuleRegistrar{
        public static MonitoringItem defaultCampaign;
        public static MonitoringItem activeCampaign;
        public static MonitoringItem pendingCampaign;
        /**
         * Static, so every CampaignHolder instance reads and appends to the same list.
         */
        static ArrayList<MonitoringItem> campaigns = new ArrayList<MonitoringItem>();

        @Override
        public MonitoringItem[] getModules() {
            // Returns an array snapshot; later registrations do not change an array already
            // returned.
            return campaigns.toArray(new MonitoringItem[campaigns.size()]);
        }

        @Override
        public void registerOperations(MonitoringItem[] operations) {
            for (MonitoringItem e : operations)
                campaigns.add(e);
        }
    }
}
