/*
 * Collects notification settings in package-visible fields and hands the whole builder to
 * NotificationAssembler when build is called. The constructor fills in defaults: empty action,
 * person and people lists, showWhen on, and priority, color, visibility and alert behaviour at 0.
 * It also creates a base Notification stamped with the construction time. Extras are created on
 * first access.
 */
package app.compat;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class NotificationBuilder {
    public ArrayList<NotificationAction> actions;
    ArrayList<NotificationAction> invisibleActions;
    int badgeIconType;
    Bitmap largeIconBitmap;
    String channelId;
    public Context context;
    CharSequence contentInfo;
    PendingIntent contentIntent;
    boolean contentIntentSet;
    CharSequence contentText;
    CharSequence contentTitle;
    RemoteViews contentView;
    boolean alertOnce;
    boolean badgeEnabled;
    int color;
    boolean colorized;
    String category;
    Notification builtNotification;
    RemoteViews bigContentView;
    boolean groupSummary;
    String groupKey;
    int groupAlertBehavior;
    boolean localOnly;
    Bundle extras;
    PendingIntent fullScreenIntent;
    RemoteViews headsUpContentView;
    Icon largeIcon;
    /**
     * Base Notification created in the constructor; its when field is set there, not at build
     * time.
     */
    Notification notification;
    int number;
    int progress;
    int progressMax;
    String sortKey;
    String shortcutId;
    boolean showWhen;
    CharSequence ticker;
    RemoteViews tickerView;
    long timeoutAfter;
    boolean autoCancel;
    @Deprecated
    public ArrayList<String> peopleList;
    boolean progressIndeterminate;
    
    CharSequence[] remoteInputHistory;
    CharSequence subText;
    public ArrayList<ExchangeContext> persons;
    int priority;
    int visibility;
    public NotificationBuilder(final Context context, final String channelId) {
        this.actions = new ArrayList<NotificationAction>();
        this.persons = new ArrayList<ExchangeContext>();
        this.invisibleActions = new ArrayList<NotificationAction>();
        this.showWhen = true;
        this.localOnly = false;
        this.color = 0;
        this.visibility = 0;
        this.badgeIconType = 0;
        this.groupAlertBehavior = 0;
        (this.notification = new Notification()).when = System.currentTimeMillis();
        // -1 is Notification.STREAM_DEFAULT, the default audio stream.
        this.notification.audioStreamType = -1;
        this.priority = 0;
        this.peopleList = new ArrayList<String>();
        this.contentIntentSet = true;
        this.context = context;
        this.channelId = channelId;
    }
    
    public Notification build() {
        // Each call creates a fresh NotificationAssembler over this builder's current field
        // values.
        return new NotificationAssembler(this).build();
    }
    
    public Bundle getExtras() {
        // The Bundle is created on first use, so getExtras never returns null and callers can put
        // values straight into it.
        if (this.extras == null) {
            this.extras = new Bundle();
        }
        return this.extras;
    }
}
