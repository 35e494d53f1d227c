/*
 * Public mutable settings fields: strings start empty, both dates start at the creation time and
 * count starts at 1.
 */
package app.receipt;

import datetime.CalendarDate;
import datetime.DateUtils;

public class ReceiptSettings {

    public String externalId = "";
    public String name = "";
    public CalendarDate total = DateUtils.now();
    public CalendarDate amount = DateUtils.now();
    public int count = 1;

}
