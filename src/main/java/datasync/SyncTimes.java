/*
 * Keeps per-stream synchronization markers, mostly timestamps plus one integer, in an
 * ImportListener property store keyed by each constant's property name. Reads turn an empty or
 * failing value into the epoch (0 millis) or 0, so callers always get a value, while writes print
 * and swallow store errors. A separate in-memory cache is filled by cacheTime and read by
 * readTime, and this class never writes it to the store. syncAllTimes resets every key, and
 * syncEnabledTimes resets only the keys flagged enabled.
 */
package datasync;

import datetime.CalendarDate;
import datetime.DateUtils;
import fiscal.text.StringUtils;

import java.util.HashMap;

public class SyncTimes {
        
    public static enum SyncTimeKey {
        
        /**
         * The arguments are the stored property name, whether syncEnabledTimes resets the key, an
         * initial flag and the value type.
         */
        t00_SyncStart("SyncStart", true, true, SyncTimeType.st_Time),
        t01_Products("SyncTimeProductImport", true, false, SyncTimeType.st_Time),
        t02_OperatorProfiles("SyncTimeOperatorProfilesImport", true, false, SyncTimeType.st_Time),
        t03_CustomersImport("SyncTimeCustomersImport", true, false, SyncTimeType.st_Time),
        t04_CustomersExport("SyncTimeCustomersExport", true, true, SyncTimeType.st_Time),
        t05_ReceiptsExport("SyncTimeReceiptsExport", false, true, SyncTimeType.st_Time),
        t06_DailyReportsExport("SyncTimeDailyReportsExport", false, true, SyncTimeType.st_Time),
        t07_DiscountRulesImport("SyncTimeDiscountRulesImport", true, false, SyncTimeType.st_Time),
        t08_CustomerAccountImport("SyncTimeCustomerAccountsImport", true, false, SyncTimeType.st_Time),
        t09_CustomerAccountExport("SyncTimeCustomerAccountsExport", true, true, SyncTimeType.st_Time),
        t10_ImagesImport("SyncTimeImagesImport", true, false, SyncTimeType.st_Time),
        t11_PhrasesImport("SyncTimePhrases", true, false, SyncTimeType.st_Time),
        t12_ReceiptsImport("SyncTimeReceiptsImport", true, false, SyncTimeType.st_Time),
        t13_ListsImport("SyncTimeListImport", true, false, SyncTimeType.st_Time),
        t14_DocImport("SyncTimeDocImport", false, false, SyncTimeType.st_Time),
        t15_ProductStocksImport("SyncTimeProductStocksImport", true, false, SyncTimeType.st_Time),
        t15_CodeDefinitionsImport("SyncTimeCodeDefinitionsImport", true, false, SyncTimeType.st_Time),
        /**
         * The only integer key: writeTime and cacheTime ignore it, and because it is not enabled,
         * only syncAllTimes resets it, to 0.
         */
        i01_DocExtId("SyncLastExtIdDocImport", false, false, SyncTimeType.st_Integer);
        
        
        private final String property;
        private final boolean enabled;
        private final boolean initial;
        
        private final SyncTimeType type;

        SyncTimeKey(String property, boolean enabled, boolean initial, SyncTimeType type) {
            this.property = property;
            this.enabled = enabled;
            this.initial = initial;
            this.type = type;
        }

        /**
         * @return the property
         */
        public String getProperty() {
            return property;
        }

    }
    
    
    public enum SyncTimeType {
        st_Time, st_Integer
    }
    
    private final HashMap<SyncTimeKey, CalendarDate> cache = new HashMap<>();    
    private final ImportListener store;

    public SyncTimes(ImportListener store) {
        this.store = store;
    }

    public int getInt(SyncTimeKey property) {
        try {
            String value = store.getProperty(property.getProperty());
            // An empty value means never written: "" gives 0, "42" gives 42, and text toInt cannot
            // read falls back to the 0 passed in; a null value throws on equals and is caught,
            // which also gives 0.
            if (value.equals("")) {
                return 0;
            }
            return StringUtils.toInt(value, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public CalendarDate getTime(SyncTimeKey property) {
        try {
            String value = store.getProperty(property.getProperty());
            // Stored text is expected in the compact form that writeTime produces; an empty value
            // or any exception yields the epoch.
            if (value.equals("")) {
                return DateUtils.fromMillis(0);
            }
            return DateUtils.parseCompact(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return DateUtils.fromMillis(0);
    }
    
    public CalendarDate readTime(SyncTimeKey property) {
        // Looks only at the cache, never at the store, so a key not cached in this instance reads
        // as the epoch.
        CalendarDate time = cache.get(property);
        if (time == null) {
            return DateUtils.fromMillis(0);
        }
        return time;
    }

    public void syncAllTimes() {
        CalendarDate epoch = DateUtils.fromMillis(0);
        SyncTimeKey[] items = SyncTimeKey.values();
        for (SyncTimeKey key : items) {
            // The switch covers both SyncTimeType values, so every key is written.
            switch (key.type) {
                case st_Time:
                    writeTime(key, epoch);
                    break;
                case st_Integer:
                    writeInt(key, 0);
                    break;
            }
        }
    }

    public void syncEnabledTimes() {
        CalendarDate epoch = DateUtils.fromMillis(0);
        SyncTimeKey[] items = SyncTimeKey.values();
        for (SyncTimeKey key : items) {
            // Skips t05, t06, t14 and i01, whose enabled flag is false.
            if (key.enabled) {
                switch (key.type) {
                    case st_Time:
                        writeTime(key, epoch);
                        break;
                    case st_Integer:
                        writeInt(key, 0);
                        break;
                }
                
            }
        }
    }
    
    public void writeInt(SyncTimeKey property, int value) {
        try {
            // Unlike writeTime, this does not check the key's type, so any key, including a time
            // key, receives the number.
            store.setProperty(property.getProperty(), String.valueOf(value));
        } catch (ExchangeException ex) {
            ex.printStackTrace();
        }
    }

    public void writeTime(SyncTimeKey property, CalendarDate value) {
        // Non-time keys are ignored without notice; only ExchangeException is caught, so a null
        // value throws from formatCompact.
        if (property.type == SyncTimeType.st_Time) {
            try {
                store.setProperty(property.getProperty(), value.formatCompact());
            } catch (ExchangeException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void cacheTime(SyncTimeKey property, CalendarDate value) {
        // Only time keys are cached, and a second call for the same key replaces the earlier
        // value.
        if (property.type == SyncTimeType.st_Time) {
            cache.put(property, value);
        }
    }

}
