/*
 * Keeps a row of icon buttons and a status label in step with the state of the data exchange link.
 * Callers on any thread report link changes through setWorking and setConnectionBroken, which post
 * the work to the UI thread. There applyState turns the state into label text and into a
 * COMMUNICATION button. Buttons are specs kept in a list whose entry i is drawn into slot i of
 * buttonViews, so addButton, removeButton and refreshButtons must all run on the UI thread.
 */
package pl.com.galnolix.android.andropos.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.catalog.OperatorProfile;
import app.dialogs2.LabeledBitmapDrawable;
import app.tables.CountBadgeDrawable;
import app.tables.OrderBadgeDrawable;
import app.tables.TableBadgeDrawable;
import datasync.ErrorListener;
import device2.DeviceTypeDetector;
import app.ui.AppContext;
import app.ui.PrefsNamespace;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Klasa dziedziczaca ej aktywnosc dla okreslania statusu komunikacji danymi
 * i wyświetlania tych informacji dla użytkownika
 */
class CommunicationStatusView extends ActivityBase2 implements ErrorListener {

    /**
     * Holds the last working or suspended state set by setWorking; setConnectionBroken never
     * stores csConnectionBreak here, so clearing a break can fall back to this value.
     */
    private ConnectionState state = ConnectionState.csInactive;
    //tryb kompaktowy urządzenia, wpływa na wygląd ikon przycisków
    private final boolean compactMode;
    //aktywnosc wywolujaca komporent statusu laczy danych
    protected Activity activity = null;
    //etykieta wyswietlajaca informacje statusu laczy danych
    protected TextView statusLabel = null;
    //interwal synchronizacji wymiany danych (SyncTime)
    private Integer syncTime = 0;

    /**
     * Fixed pool of icon slots; its size caps how many specs can be shown at once.
     */
    protected List<ButtonHolder> buttonViews = new ArrayList<>();
    /**
     * Buttons to show, at most one per ButtonType, in display order: spec i is drawn into slot i
     * of buttonViews.
     */
    private ArrayList<ButtonSpec> buttonSpecs = new ArrayList<>();

    /**
     * Pairs a slot's container layout with the clickable icon inside it.
     */
    class ButtonHolder {
        final RelativeLayout container;
        final ImageView icon;

        ButtonHolder(RelativeLayout container, ImageView icon) {
            this.container = container;
            this.icon = icon;
        }

        /**
         * Hiding also drops the click listener so an invisible icon cannot fire an old action;
         * VISIBLE leaves the listener as it was.
         */
        void applyVisibility(int visibility) {
            icon.setVisibility(visibility);
            container.setVisibility(visibility);
            if (visibility == View.INVISIBLE) {
                icon.setOnClickListener(null);
            }
        }
    }

    /**
     * Describes one button: its kind, badge text, the theme attribute of its icon and its click
     * action. No setters exist, so a spec is replaced rather than edited.
     */
    protected class ButtonSpec {
        private ButtonType type;
        private final String text;
        private int iconAttr;
        private OnClickListener listener;

        public ButtonSpec(ButtonType type, String text, int iconAttr, OnClickListener listener) {
            this.type = type;
            this.text = text;
            this.iconAttr = iconAttr;
            this.listener = listener;
        }

        public ButtonType getType() {
            return type;
        }

        public OnClickListener getListener() {
            return listener;
        }
        public String getText() {
            return text;
        }

        public int getIconAttr() {
            return iconAttr;
        }
    }

    /**
     * Kinds of buttons; addButton keeps each kind in at most one slot at a time.
     */
    protected enum ButtonType {
        DISCOUNT, QUANTITY, PRICE, COMMUNICATION, NEXT_ITEM_MODE, PRICE_LEVEL, CUSTOMER_CARD, CUSTOMER_BY_NIP, CUSTOMER_BY_ID, MPLATFORM, MPLATFORM_UPDATE, MPLATFORM_RAD3, NEW_VERSION, F_KEY_PRESSED, PCL_NOTIFY_CASHIER_INFORMATION, PCL_NOTIFY_CASHIER_COUPON_EMISSION, PCL_ONLINE_NO_COMMUNICATION, GASTRO_TABLE, GASTRO_ORDER, EXT_ORDER_CNT, GASTRO_ORDERS_COMPLETED, ADVANCE_MODE, RALTEDEX_PARAMS_UPDATE, GASTRO_PRINTER_ERROR, DRS_DEACTIVATED, EDOCUMENT;
    }

    /** State of the data exchange link, as the status icon and label show it. */
    public enum ConnectionState {
        csInactive, csSuspended, csWorking, csConnectionBreak
    }

    /**
     * Konstruktor
     *
     * @param activity aktywnośc wywołująca
     */
    public CommunicationStatusView(final Activity activity) {
        super();
        this.activity = activity;
        // Read once here, so a later change of device mode does not restyle the badges.
        compactMode = AppContext.getApp().getDeviceInfo().isCompact();
    }

    /**
     * Adds or updates the spec for a type and then redraws. An existing spec with different text
     * or icon is replaced in place and keeps its position. One with equal text and icon is left as
     * it is, including its old listener, and nothing is redrawn. A new type is appended only while
     * a free slot remains; otherwise the request is dropped without notice.
     */
    private void addButton(final ButtonType type, final String text, final int iconAttr, final OnClickListener listener) {
        boolean found = false;
        for (int i = 0; i < buttonSpecs.size(); i++) {
            ButtonSpec specIter = buttonSpecs.get(i);
            if (specIter.getType() != type) {
                continue;
            } else {
                found = true;
            }
            // For example, a GASTRO_TABLE spec with text "5" that receives "6" is replaced at the
            // same index, so the buttons do not move.
            if (!specIter.getText().equals(text) || specIter.getIconAttr() != iconAttr) {
                buttonSpecs.set(i, new ButtonSpec(type, text, iconAttr, listener));
            } else
                return;
            break;
        }
        if (!found) {
            // brak wolnego miejsca na kolejny przycisk
            if (buttonSpecs.size() == buttonViews.size())
                return;
            // Appending only below the slot count keeps the number of specs at or below the number
            // of slots, which refreshButtons relies on when it indexes buttonViews.
            buttonSpecs.add(new ButtonSpec(type, text, iconAttr, listener));
        }
        refreshButtons();
    }

    /**
     * Removes the first spec of the given type and redraws, so later specs shift down one slot. A
     * type that is not present changes nothing and skips the redraw.
     */
    private void removeButton(final ButtonType type) {
        for (int i = 0; i<buttonSpecs.size(); i++) {
            ButtonSpec specIter = buttonSpecs.get(i);
            if (specIter.getType() == type) {
                buttonSpecs.remove(i);
                refreshButtons();
                return;
            }
        }
    }

    /**
     * Redraws every slot from buttonSpecs by index, then hides the slots past the last spec.
     */
    private void refreshButtons() {
        // With no specs, every slot is hidden and its listener cleared.
        if (buttonSpecs.size() == 0) {
            for (ButtonHolder buttonHolder : buttonViews) {
                buttonHolder.applyVisibility(View.INVISIBLE);
            }
            return;
        }

        for (int i = 0; i < buttonSpecs.size(); i++) {
            ButtonSpec buttonSpec = buttonSpecs.get(i);
            ButtonHolder buttonHolderView = buttonViews.get(i);

            buttonHolderView.container.setVisibility(View.VISIBLE);
            // A spec with a zero icon attribute keeps its slot container visible but hides the
            // icon and detaches its listener.
            if (buttonSpec.getIconAttr() > 0) {
                buttonHolderView.icon.setVisibility(View.VISIBLE);
                final TypedValue tv = new TypedValue();
                // Resolves the theme attribute to the resource id used for the plain icon or for
                // the badge colour.
                activity.getTheme().resolveAttribute(buttonSpec.getIconAttr(), tv, true);
                if (buttonSpec.getType() == ButtonType.GASTRO_TABLE && !buttonSpec.getText().isEmpty()) { // adnotacja z opisem
                    // Table badges fit two characters: for example "12" is shown as is, while
                    // "123" becomes the infinity sign.
                    final String iconText = buttonSpec.getText().length() <= 2 ? buttonSpec.getText() : "\u221E";
                    // On compact devices or the two listed device types the badge keeps its
                    // default styling; otherwise it is tinted with the themed colour.
                    buttonHolderView.icon.setImageDrawable(
                            compactMode || AppContext.getApp().getDeviceProfile().getDeviceType()
                                    .isOneOf(DeviceTypeDetector.DeviceType.SunmiPortrait, DeviceTypeDetector.DeviceType.K2Pay)
                                    ? new TableBadgeDrawable(iconText)
                                    : new TableBadgeDrawable(iconText, compactMode, ContextCompat.getColor(activity, tv.resourceId))
                    );
                } else if (buttonSpec.getType() == ButtonType.GASTRO_ORDER && !buttonSpec.getText().isEmpty()) { // adnotacja z opisem
                    // Order badges allow three characters before they fall back to the infinity
                    // sign.
                    final String order = buttonSpec.getText().length() <= 3 ? buttonSpec.getText() : "\u221E";
                    buttonHolderView.icon.setImageDrawable(compactMode ? new OrderBadgeDrawable(order) : new OrderBadgeDrawable(order, compactMode, ContextCompat.getColor(activity, tv.resourceId)));
                } else if (buttonSpec.getType() == ButtonType.EXT_ORDER_CNT && !buttonSpec.getText().isEmpty()) { // adnotacja z opisem
                    // Count badges put a fixed symbol before the text; up to two characters are
                    // shown, and longer counts become the infinity sign.
                    final String orderCnt = buttonSpec.getText().length() <= 2 ? String.format("\u26DF %s", buttonSpec.getText()) : String.format("\u26DF \u221E");
                    buttonHolderView.icon.setImageDrawable(compactMode ? new CountBadgeDrawable(orderCnt) : new CountBadgeDrawable(orderCnt, compactMode, ContextCompat.getColor(activity, tv.resourceId)));
                } else if (buttonSpec.getType() == ButtonType.GASTRO_ORDERS_COMPLETED && !buttonSpec.getText().isEmpty()) {
                    final String orderCnt = buttonSpec.getText().length() <= 2 ? buttonSpec.getText() : "\u221E";
                    // Draws the themed drawable into a bitmap of its intrinsic size so that the
                    // count label can be drawn over it.
                    Drawable completedOrdersIcon = activity.getResources().getDrawable(tv.resourceId);
                    Bitmap bitmap = Bitmap.createBitmap(completedOrdersIcon.getIntrinsicWidth(), completedOrdersIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    completedOrdersIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    completedOrdersIcon.draw(canvas);
                    buttonHolderView.icon.setImageDrawable(new LabeledBitmapDrawable(orderCnt, bitmap, compactMode, 0));
                } else {
                    // Other types, and badge types with empty text, show the themed icon
                    // unchanged.
                    buttonHolderView.icon.setImageResource(tv.resourceId);
                }
                buttonHolderView.icon.setOnClickListener(buttonSpec.getListener());
            } else {
                buttonHolderView.icon.setVisibility(View.INVISIBLE);
                buttonHolderView.icon.setOnClickListener(null);
            }
        }
        // Hides the slots left over after a removal.
        for (int i = buttonSpecs.size(); i<buttonViews.size(); i++) {
            buttonViews.get(i).applyVisibility(View.INVISIBLE);
        }
    }

    /**
     * Metoda wywoływana przez wątek sterującyy do ustawienia stanu komunikacji
     *
     * @param state stan komunikacji danymi
     */
    private void postState(final ConnectionState state) {
        // Moves the state change onto the UI thread, because applyState changes views.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyState(state);
            }
        });
    }

    @Override
    public void onExchangeEvent(ErrorListener.ErrorEvent event) {
    }

    /**
     * Lets any thread change the buttons; called from the UI thread, runOnUiThread runs the action
     * at once, so the calls made by applyState take effect immediately.
     */
    protected void addButtonOnUi(ButtonType type, String text, int buttonIconAttr, OnClickListener l) {
        activity.runOnUiThread(() -> {
            addButton(type, text, buttonIconAttr, l);
        });
    }

    protected void removeButtonOnUi(ButtonType buttonType) {
        activity.runOnUiThread(() -> {
            removeButton(buttonType);
        });
    }
    /**
     * Metoda wywoływana z kontekście wątku kontroli do ustawienia w kontrolkach statusu
     * komunikacji danymi parametrów reprezentujących stan tej komunikacji
     *
     * @param state parametry reprezentujące stan komunikacji danymi
     */
    void applyState(final ConnectionState state) {
        // Empty text leaves the label showing its previous text.
        String stateString = "";
        int visibility = View.INVISIBLE;
        int buttonIconAttr = 0;
        // csInactive hides the COMMUNICATION button; the other states show it with an icon for
        // that state.
        switch (state) {
            case csInactive:
                if (statusLabel != null) {
                    stateString = activity.getString(R.string.dataExchange_stateInactive);
                }
                break;

            case csSuspended:
                visibility = View.VISIBLE;
                buttonIconAttr = R.attr.icon_lcd_communication_susp;
                if (statusLabel != null) {
                    // SyncTime is read when first needed and cached once it is positive. A missing
                    // key gives -1, so the value is read again on the next call; a non-numeric
                    // value such as "abc" gives 999, which is then cached.
                    if (syncTime <= 0) {
                        final PrefsNamespace ns = TAppAndroPos.getInstance().getNamespace("DataExchange");
                        try {
                            syncTime = Integer.valueOf(ns.readStringOr("SyncTime", "-1"));
                        } catch (NumberFormatException ignored) {
                            syncTime = 999;
                        }
                    }
                    stateString = activity.getString(R.string.dataExchange_stateSuspended, syncTime);
                }
                break;

            case csWorking:
                visibility = View.VISIBLE;
                buttonIconAttr = R.attr.icon_lcd_communication_work;
                if (statusLabel != null)
                    stateString = activity.getString(R.string.dataExchange_stateWorking);
                break;

            case csConnectionBreak:
                visibility = View.VISIBLE;
                buttonIconAttr = R.attr.icon_lcd_communication_nocom;
                if (statusLabel != null)
                    stateString = activity.getString(R.string.dataExchange_stateConnectionBreak);
                break;
        }

        // The button text is always empty, so showing the same state again changes nothing, while
        // a change of state swaps only the icon in the same slot.
        if (visibility == View.VISIBLE) {
            addButtonOnUi(ButtonType.COMMUNICATION, "", buttonIconAttr, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When isScoBfTerminal holds and the operator's role is Cashier, the click is
                    // ignored.
                    if (TAppAndroPos.getInstance().isScoBfTerminal()
                            && TAppAndroPos.getInstance().getOperator().getRole() == OperatorProfile.OperatorRole.Cashier)
                        return;
                    // kliknięcie ikony stanu komunikacji otwiera konsolę
                    activity.startActivity(
                            new Intent(activity, ActivityConsoleView.class));
                }
            });
        } else {
            removeButtonOnUi(ButtonType.COMMUNICATION);
        }

        if (statusLabel != null) {
            if (!stateString.isEmpty())
                statusLabel.setText(stateString);
        }
    }

    @Override
    public void setWorking(boolean working) {
        // Working and suspended are stored; for example, setWorking(false) shows the suspended
        // icon and, with a label, the SyncTime interval.
        state = working ? ConnectionState.csWorking : ConnectionState.csSuspended;
        postState(state);
    }

    @Override
    public void setAvailable(boolean available) {
    }

    @Override
    public void setVisible(boolean visible) {
    }

    @Override
    public void setConnectionBroken(boolean broken) {
        // A break is shown without being stored, so setConnectionBroken(false) redraws the last
        // working or suspended state, or csInactive if setWorking was never called.
        postState(broken ? ConnectionState.csConnectionBreak : state);
    }


}
