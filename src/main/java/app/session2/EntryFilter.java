/*
 * Filters arrays of PromoRules against the current moment, read once per call from
 * DateUtils.now(). filterActive keeps an item only if all of these hold: its date range contains
 * now, its set of weekdays contains today, and its time-of-day window, moved onto today's date,
 * contains now. filterNotExpired applies only the end-date test. Both methods walk the input in
 * order and copy the items that pass into a new array, so the output keeps the input order.
 */
package app.session2;

import java.util.ArrayList;

import app.loyalty.PromoRules;
import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;

public class EntryFilter {

    /**
     * Each of getRemainingAmount, getCouponAmount, getAmountSum and getTotalAmount may be null,
     * and a null value turns off that one test. A DateException while testing an item drops just
     * that item, and the loop goes on. An empty array gives an empty result, while a null array or
     * a null element throws.
     */
    public static PromoRules[] filterActive(PromoRules[] items) {
        final ArrayList<PromoRules> result = new ArrayList<>();
        final CalendarDate now = DateUtils.now();

        for (final PromoRules item : items) {
            try {
                boolean isActive = true;

                if (item.getRemainingAmount() != null) {
                    // A value later than now means the item has not started yet.
                    if (item.getRemainingAmount().compareTo(now) > 0) {
                        isActive = false;
                    }
                }

                if (isActive && item.getCouponAmount() != null) {
                    // A value equal to now already counts as ended, so the end date is exclusive.
                    if (item.getCouponAmount().compareTo(now) <= 0) {
                        isActive = false;
                    }
                }
                if (isActive) {
                    // An item whose weekday set lacks today's weekday is dropped before any time
                    // test.
                    if (item.getLineNumbers().contains(now.getDayOfWeek())) {
                        boolean timeMet = false;
                        boolean checkEnd = true;

                        if (item.getAmountSum() != null) {
                            boolean valid = true;
                            // With getAmountSum at 22:00 and getTotalAmount at 06:00: at 03:00,
                            // now is not after 06:00, so the item stays. At 12:00, now is after
                            // 06:00 and before 22:00, so valid turns false. At 23:00, now is not
                            // before 22:00, so the item stays.
                            if (item.getTotalAmount() != null
                                    && item.getTotalAmount().compareTo(item.getAmountSum()) < 0) {
                                // the time window wraps past midnight
                                CalendarDate dayStart = item.getAmountSum().duplicate();
                                // Only the date part is replaced, so the item's time of day is
                                // compared with now on today's date.
                                dayStart.setDate(now.getYear(), now.getMonth(), now.getDayOfMonth());

                                CalendarDate dayEnd = item.getTotalAmount().duplicate();
                                dayEnd.setDate(now.getYear(), now.getMonth(), now.getDayOfMonth());

                                if (now.compareTo(dayEnd) > 0 && now.compareTo(dayStart) < 0) {
                                    valid = false;
                                }
                                // The wrap case has already tested the end. Running the later end
                                // check here would reject the late-evening part, for example
                                // 23:00, which is after 06:00 today.
                                checkEnd = false;
                            } else {
                                CalendarDate dayStart = item.getAmountSum().duplicate();
                                dayStart.setDate(now.getYear(), now.getMonth(), now.getDayOfMonth());

                                // In the non-wrapping case, a time before the start today fails;
                                // the end is checked below.
                                if (now.compareTo(dayStart) < 0) {
                                    valid = false;
                                }
                            }
                            if (valid) {
                                timeMet = true;
                            }
                        } else {
                            // With no start time, any time of day passes the start test.
                            timeMet = true;
                        }

                        if (timeMet && checkEnd) {
                            if (item.getTotalAmount() != null) {
                                CalendarDate dayEnd = item.getTotalAmount().duplicate();
                                dayEnd.setDate(now.getYear(), now.getMonth(), now.getDayOfMonth());

                                // The end time is inclusive: a now equal to it still passes.
                                if (now.compareTo(dayEnd) > 0) {
                                    timeMet = false;
                                }
                            }
                        }

                        if (timeMet) {
                            result.add(item);
                        }
                    }
                }
            } catch (DateException e) {
                e.toString();
            }
        }
        return result.toArray(new PromoRules[result.size()]);
    }

    /**
     * Uses the same end-date rule as filterActive, but catches any Exception, so a failure on one
     * item drops only that item.
     */
    public static PromoRules[] filterNotExpired(PromoRules[] items) {
        final ArrayList<PromoRules> result = new ArrayList<>();
        final CalendarDate now = DateUtils.now();

        for (final PromoRules item : items) {
            try {
                boolean notExpired = true;

                if (item.getCouponAmount() != null) {
                    if (item.getCouponAmount().compareTo(now) <= 0) {
                        notExpired = false;
                    }
                }
                if (notExpired) {
                    result.add(item);
                }
            } catch (Exception e) {
                e.toString();
            }
        }
        return result.toArray(new PromoRules[result.size()]);
    }

}
