/*
 * Immutable error or status event carrying a message, cause, severity and time, each returned
 * exactly as passed to the constructor, with no null checks.
 */
package datasync;

import datetime.CalendarDate;

public class StateItem implements ErrorListener.ErrorEvent {

    private final String message;
    private final Throwable cause;
    private final CalendarDate data;
    private final ErrorListener.ErrorEvent.Severity type;

    public StateItem(String message, Throwable cause, ErrorListener.ErrorEvent.Severity type, CalendarDate data) {
        this.message = message;
        this.cause = cause;
        this.type = type;
        this.data = data;
    }
    
    @Override
    public ErrorListener.ErrorEvent.Severity getSeverity() {
        return type;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public CalendarDate getTime() {
        return data;
    }

    @Override
    public Throwable getThrowable() {
        return cause;
    }

    @Override
    public String toString() {
        // Shows only severity and message, e.g. "StateItem [Type: <severity>, Msg: disk full]";
        // cause and time are left out.
        return String.format("StateItem [Type: %s, Msg: %s]", type, message);
    }
    
    
}
