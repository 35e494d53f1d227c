/*
 * Holds a date-type label and a from/to pair of strings for a query date filter, read and written
 * through plain getters and setters. The constructor sets date type and from to empty strings,
 * while to stays null until it is set.
 */
package pl.com.galnolix.pcksef.shared.client.request.query;

public class DateRange {

    /**DateType
     * 
     */
    private String dateType;

    /** From
     *
     * 
     */
    private String from;

    /** To
     * 
     */
    private String to;

    public DateRange() {
        setDateType("");// Default DateType Value
        setFrom("");// Default From Value
    }

    public String getDateType() {
        return dateType;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public void setDateType(String dateType) {
        this.dateType = dateType;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }
}
