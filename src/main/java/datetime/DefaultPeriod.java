/*
 * Builds a date range whose bounds depend on its PeriodType, and recomputes today-relative dates
 * on every call instead of storing them. Constructors store the type, a day count and optional
 * begin and end dates. getBegin and getEndOrToday resolve the effective bounds from these.
 * compareTo orders periods by enum order of type, then by begin, then by end.
 */
package datetime;

class DefaultPeriod implements Period {

    private PeriodType type;
    private CalendarDate begin;
    private CalendarDate end;

    private int daysBack;

    DefaultPeriod(int daysBack, PeriodType type, CalendarDate begin) {
        // The stored end is today's midnight at construction time, but getEndOrToday ignores it
        // for every type except BEGIN_AND_END.
        this(daysBack, type, begin, today());
    }

    DefaultPeriod(int daysBack, PeriodType type, CalendarDate begin, CalendarDate end) {
        this.daysBack = daysBack;
        this.type = type;
        this.begin = begin;
        this.end = end;
    }

    DefaultPeriod(PeriodType type) {
        this(0, type, today(), today());
    }

    /**
     * Gives midnight of the current local day by formatting now as yyyy-MM-dd and parsing the text
     * back. If that parse fails, the current moment with its time of day is returned instead.
     */
    private static CalendarDate today() {
        try {
            return DateUtils.parse("yyyy-MM-dd", DateUtils.now().format2("yyyy-MM-dd"));
        } catch (DateException e) {
            return DateUtils.now();
        }
    }

    @Override
    public PeriodType getType() {
        return type;
    }

    @Override
    public CalendarDate getBegin() {
        switch (type) {
            case START_DAY: {
                return begin;
            }
            case BEGIN_AND_END: {
                return begin;
            }
            case TODAY: {
                return today();
            }
            // A new date is built on each call, so daysBack 7 always gives midnight seven days
            // before the day of the call.
            case DAYS_BACK: {
                CalendarDate cal = today();
                cal.subtractDays(daysBack);
                return cal;
            }
            default: {
                // Covers ALL: midnight of the local date of epoch millisecond 1.
                try {
                    //Minimalna data: poczatek epoki (1970-01-01)
                    return DateUtils.parse("yyyy-MM-dd", DateUtils.fromMillis(1).format2("yyyy-MM-dd"));
                } catch (DateException e) {
                    e.printStackTrace();
                    return DateUtils.now();
                }
            }
        }
    }

    @Override
    public int compareTo(Period p2) {
        int ret = type.compareTo(p2.getType());
        if (ret == 0) {
            ret = getBegin().compareTo(p2.getBegin());
        }

        if (ret == 0) {
            ret = getEndOrToday().compareTo(p2.getEndOrToday());
        }
        return ret;
    }

    @Override
    public CalendarDate getStartDay() {
        return begin;
    }

    @Override
    public CalendarDate getEnd() {
        return end;
    }

    @Override
    public CalendarDate getEndOrToday() {
        return type != PeriodType.BEGIN_AND_END ? today() : end;
    }
}
