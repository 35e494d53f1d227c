package datasync;

import datetime.CalendarDate;

/**
 * Listener of the data-exchange state: receives the exchange's events (errors, warnings,
 * information) and its status changes.
 */
public interface ErrorListener {

    /**
     * One event of the data exchange.
     */
    interface ErrorEvent {

        enum Severity {
            ERROR, WARNING, INFO
        }

        Severity getSeverity();

        String getMessage();

        CalendarDate getTime();

        Throwable getThrowable();
    }

    void onExchangeEvent(ErrorEvent event);

    void setWorking(boolean isOn);

    void setAvailable(boolean isOn);

    void setVisible(boolean isOn);

    void setConnectionBroken(boolean isBroken);
}
