/*
 * Holds the resource id used as the small icon of the service's notification.
 */
package pl.aldelin.noviprinter;

public final class NotificationIcons {

    // identyfikator zasobu ikony powiadomienia
    public final static int notificationIcon;

    static {
        notificationIcon = 2131230942;
    }
}
