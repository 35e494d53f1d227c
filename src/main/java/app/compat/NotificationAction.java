/*
 * Value holder for one notification action: title, intent, icon, remote inputs, extras and flags.
 * These are read through getters, while extras, showsUserInterface and the public fields are
 * written directly.
 */
package app.compat;

import android.app.PendingIntent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

public class NotificationAction {
    Bundle extras;
    private boolean allowGeneratedReplies;
    private boolean contextual;
    private IconCompat icon;
    @Deprecated
    public int iconResId;
    public PendingIntent actionIntent;
    private RemoteInput[] remoteInputs;
    boolean showsUserInterface;
    private int semanticAction;
    public CharSequence title;

    public PendingIntent getActionIntent() {
        return this.actionIntent;
    }

    public boolean isAllowGeneratedReplies() {
        return this.allowGeneratedReplies;
    }

    public Bundle getExtras() {
        return this.extras;
    }

    /**
     * Builds and caches an icon from the deprecated iconResId only when no icon is set yet. An id
     * of 0 means no icon, and null is returned. Once an icon is cached, later changes to iconResId
     * are ignored.
     */
    public IconCompat getIcon() {
        if (this.icon == null) {
            int resId = this.iconResId;
            if (resId != 0) {
                this.icon = IconCompat.createWithResource(null, "", resId);
            }
        }
        return this.icon;
    }

    public RemoteInput[] getRemoteInputs() {
        return this.remoteInputs;
    }

    public int getSemanticAction() {
        return this.semanticAction;
    }

    public boolean getShowsUserInterface() {
        return this.showsUserInterface;
    }

    public CharSequence getTitle() {
        return this.title;
    }

    public boolean isContextual() {
        return this.contextual;
    }
}
