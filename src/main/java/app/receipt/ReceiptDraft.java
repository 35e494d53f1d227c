/*
 * Mutable holder of public draft fields, whose strings start empty and whose date starts at the
 * creation time.
 */
package app.receipt;

import datetime.CalendarDate;
import datetime.DateUtils;

public class ReceiptDraft {

    public String name = "";
    public String comment = "";
    public CalendarDate amount = DateUtils.now();
    public String code = "";

}
