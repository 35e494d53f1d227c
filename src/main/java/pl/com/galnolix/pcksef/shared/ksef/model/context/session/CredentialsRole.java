/*
 * Describes one role entry with a description, a role type, a type and a start timestamp in UTC
 * text form, all empty strings after construction. getStartTimestampDate parses the timestamp
 * locally with a fixed pattern in the GMT zone, and getStartTimestampDateLong converts that result
 * to epoch milliseconds.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.context.session;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CredentialsRole {

    /**
     * RoleDescription
     *
     * 
     */
    private String roleDescription;

    /**
     * RoleType
     *
     * 
     */
    private String roleType;

    /**
     * StartTimestamp
     *
     * UTC-Date
     */
    private String startTimestamp;

    /**
     * Type
     *
     * 
     */
    private String type;

    public CredentialsRole() {
        setStartTimestamp(""); // Default StartTimestamp Value
        setType(""); // Default Type Value
        setRoleDescription(""); // Default RoleDescription Value
        setRoleType(""); // Default RoleType Value
    }

    public String getRoleDescription() {
        return roleDescription;
    }

    public String getRoleType() {
        return roleType;
    }

    public String getStartTimestamp() {
        return startTimestamp;
    }

    /**
     * UTC-Date as Date; the current date if empty or unparsable
     */
    public Date getStartTimestampDate() {
        Date result = new Date();

        // A new formatter is built on each call. Text without the dot and milliseconds before the
        // Z fails to parse and leaves the current-time fallback in place.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The Z is only a literal in the pattern, so this line is what makes the parsed text count
        // as UTC rather than the JVM default zone.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        try {
            if (!getStartTimestamp().isEmpty()) {
                result = sdf.parse(getStartTimestamp());
            }
        } catch (ParseException ex) {
            // Only prints the stack trace, so a failed parse returns normally with the current
            // time.
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Epoch milliseconds of getStartTimestampDate, so it falls back to the current time in the
     * same cases.
     */
    public long getStartTimestampDateLong() {
        return getStartTimestampDate().getTime();
    }

    public String getType() {
        return type;
    }

    public void setRoleDescription(String roleDescription) {
        this.roleDescription = roleDescription;
    }

    public void setRoleType(String roleType) {
        this.roleType = roleType;
    }

    public void setStartTimestamp(String startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "StartTimestamp: " + getStartTimestamp() + "\nType: " + getType() + "\nRoleDescription: "
                + getRoleDescription() + "\nRoleType: " + getRoleType() + "\n";
    }
}
