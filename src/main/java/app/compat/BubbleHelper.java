/*
 * Provides no bubble: createBubbleMetadata returns null for any argument.
 */
package app.compat;

import android.app.Notification;

public final class BubbleHelper {
    public static Notification.BubbleMetadata createBubbleMetadata(BubbleHelper bubbleHelper) {
        return null;
    }
}
