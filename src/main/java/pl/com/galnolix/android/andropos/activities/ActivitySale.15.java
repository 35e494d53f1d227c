package pl.com.galnolix.android.andropos.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.viewpager.widget.ViewPager;
import java.util.List;
import java.util.logging.Level;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.ActivityProductsList;
import pl.com.galnolix.android.andropos.activities.lists.ProductsList;
import pl.com.galnolix.android.andropos.buttons.ButtonAction;
import pl.com.galnolix.android.andropos.buttons.ButtonConfig;
import pl.com.galnolix.android.andropos.buttons.ButtonDef;
import pl.com.galnolix.android.andropos.buttons.ButtonPosition;
import pl.com.galnolix.android.andropos.commonui.ApplicationSelector;
import pl.com.galnolix.android.andropos.commonui.DiscountSelector;
import pl.com.galnolix.android.andropos.commonui.ExternalAppDialog;
import pl.com.galnolix.android.andropos.commonui.GroupSelector;
import pl.com.galnolix.android.andropos.commonui.ItemListener;
import pl.com.galnolix.android.andropos.commonui.PanelDialog;
import pl.com.galnolix.android.andropos.commonui.PaymentSelector;
import pl.com.galnolix.android.andropos.commonui.ReceiptListener;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.noui.ReadOnlyReceipt;
import pl.com.galnolix.android.andropos.noui.Receipt;
import pl.com.galnolix.android.andropos.noui.ReceiptItem;
import pl.com.galnolix.android.application.AppRegistry;
import pl.com.galnolix.android.commonui.lists.ListAdapter;
import pl.com.galnolix.android.commonui.lists.ListDialog;
import pl.com.galnolix.android.data.DataAccessException;
import pl.com.galnolix.android.data.DocumentStore;
import pl.com.galnolix.android.data.ItemFinder;
import pl.com.galnolix.android.data.documents.Document;
import pl.com.galnolix.android.data.model.GroupList;
import pl.com.galnolix.android.data.model.ItemList;
import pl.com.galnolix.android.data.model.ItemType;
import pl.com.galnolix.android.data.model.Operator;
import pl.com.galnolix.android.data.model.PaymentState;
import pl.com.galnolix.android.progress.CompletionCallback;
import pl.com.galnolix.callbacks.DataCallback;
import pl.com.galnolix.devices.display.menu.list.items.DisplayItem;
import pl.com.galnolix.devices.display.menu.list.items.ItemListProvider;
import pl.com.galnolix.money.types.Amount;
import pl.com.galnolix.settings.PriceTable;
import pl.com.galnolix.status.StatusListener;
import pl.com.galnolix.tasks.ResultListener;
import pl.com.galnolix.tasks.ResultSupplier;
import pl.com.galnolix.utils.common.NumberUtils;

public class ActivitySale extends ActivityBase implements DialogInterface.OnCancelListener, View.OnLongClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SaleValidator.Callback, ProductsList.Listener,
        DetailsFragment.Callback, SaleScreen.Callback,
        ReceiptListener, ItemListener, DataCallback, StatusListener, ResultListener {

    public static class ButtonsFragment extends androidx.e.a.d {
        private View view = null;

        @Override
        public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The inflated view is created once and reused on every later call, so its state
            // survives re-creation of the fragment view.
            if (view == null) {
                view = inflater.inflate(R.layout.k17_lt_buttons_d, container, false);
            }

            //removes "view is already in hierarchy exception"
            if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
                ViewGroup vp = (ViewGroup) view.getParent();
                vp.removeView(view);
            }
            return view;
        }

    }

    private ItemFinder docSession;
    private DocumentStore auditLog;
    private ReceiptAdapter itemAdapter;
    private Receipt receipt;
    private String input = "";
    private ViewPager pager = null;
    private SalePagerAdapter pagerAdapter = null;
    private boolean autoConfirm = true;

    private StatusPoller statusPoller = null;

    // Checks the connection state about every 30 seconds and shows each change on the display.
    private class StatusPoller implements Runnable {

        private boolean lastState = false;
        private volatile boolean stopRequested = false;

        @Override
        public void run() {

            do {

                long start = System.currentTimeMillis();

                // Waits at most about 2 seconds for the device to become ready, checking every 100
                // ms; after that the connection is read anyway.
                while (!isDeviceReady()) {
                    if (System.currentTimeMillis() - start >= 2000) {
                        break;
                    }
                    NumberUtils.sleep(100);
                }

                final boolean connected = isDeviceConnected();

                // Only a change is pushed to the display, so an unchanged state costs no UI work.
                // lastState starts false, so a device that is connected on the first pass is
                // reported once.
                if (connected != lastState) {
                    lastState = !lastState;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            display.setConnected(lastState);
                        }
                    });
                }

                // Sleeps 300 × 100 ms, about 30 seconds, in short steps so that a stop request
                // ends the wait within about 100 ms instead of a full cycle.
                for (int i = 0; i < 300; i++) {
                    NumberUtils.sleep(100);
                    if (stopRequested) {
                        break;
                    }
                }

            } while (!stopRequested);
        }
    }

    private class ReceiptLoader implements Runnable {

        private final int receiptId;
        private final int itemId;
        private final CompletionCallback callback;
        private final DocumentStore.DocumentType receiptType;

        public ReceiptLoader(int receiptId, int itemId,
                             CompletionCallback callback, DocumentStore.DocumentType receiptType) {
            this.receiptId = receiptId;
            this.itemId = itemId;
            this.callback = callback;
            this.receiptType = receiptType;
        }

        @Override
        public void run() {
            try {
                Document doc = TAppAndroPos.getInstance().getDocuments().loadDocument(receiptId, itemId);
                openInvoice(doc, receiptType, null);
            } catch (DataAccessException e) {
                AppRegistry.getLogger().log(Level.SEVERE, e.getMessage(), e);
            } finally {
                // Runs on success and on a load failure, so the caller's completion callback is
                // always notified once.
                callback.onCompleted();
            }
        }
    }

    class BackgroundTask implements Runnable {

        private volatile boolean finished = false;
        private volatile boolean succeeded = false;
        private volatile Exception error = null;
        private volatile Amount result = null;
        private volatile ResultSupplier task;

        BackgroundTask(ResultSupplier task) {
            this.task = task;
        }

        public synchronized boolean isFinished() {
            return finished;
        }

        public synchronized boolean isSucceeded() {
            return succeeded;
        }

        public synchronized Exception getError() {
            return error;
        }

        public synchronized Amount getResult() {
            return result;
        }

        @Override
        public void run() {
            try {
                result = task.compute();
                succeeded = true;
            } catch (Exception e) {
                error = e;
                succeeded = false;
            }
            // Set after result or error, so once isFinished() returns true the outcome fields are
            // already written. A Throwable that is not an Exception escapes before this line and
            // leaves the task unfinished.
            finished = true;
        }


    }

    private enum KeyboardType {
        ds_VirtualKeyboard,
        ds_K17Keyboard,
        ds_ExternalKeyboard
    }

    public enum PanelType {
        tp_Keyboard,
        tp_Items,
        tp_ItemsFavourites,
        tp_SysButtons;
    }

    private class PriceLevelListener implements ListDialog.Listener {

        @Override
        public void onDismiss(String tag) {
        }

        @Override
        public boolean onItemSelected(String tag, AdapterView<?> parent,
                                      View view, int position, long id) {

            // List positions start at 0 and price levels at 1, so row 0 becomes level 1 and row 3
            // becomes level 4.
            ReadOnlyReceipt.PriceLevel priceLevel = ReadOnlyReceipt.PriceLevel.fromNumber(position + 1);
            // This tag changes the level for the rest of the receipt; any other tag changes only
            // the current level.
            if (tag.equals("TAG_PRICELEVEL_PERM")) {
                receipt.setPermanentPriceLevel(priceLevel);
            } else {
                receipt.setPriceLevel(priceLevel);
            }

            // A failure while building or storing the price table is only logged; the receipt and
            // panels below are refreshed either way.
            try {
                PriceTable priceTable = receipt.getPricing().buildPriceTable(
                        TAppAndroPos.getInstance().getPriceSettings().getActive(), auditLog);
                switch (priceLevel) {
                    case pl_1:
                        TAppAndroPos.getSettings().put(getString(R.string.app_priceLevel1), priceTable);
                        break;
                    case pl_2:
                        TAppAndroPos.getSettings().put(getString(R.string.app_priceLevel2), priceTable);
                        break;
                    case pl_3:
                        TAppAndroPos.getSettings().put(getString(R.string.app_priceLevel3), priceTable);
                        break;
                    case pl_4:
                        TAppAndroPos.getSettings().put(getString(R.string.app_priceLevel4), priceTable);
                        break;
                }
            } catch (Throwable e) {
                TAppAndroPos.getLogger().log(Level.SEVERE, e.getMessage(), e);
            }

            showReceipt(receipt);
            pagerAdapter.refreshPanels();

            return true;
        }
    }

    private class ItemOptionsListener implements ListDialog.Listener {

        private final ReceiptItem item;
        // Entries offered for the item; each value picks an action in onItemSelected.
        private final int[] options;

        public ItemOptionsListener(ReceiptItem item) {
            this.item = item;
            // A gastro set offers 4, 0 and 2. An item with a parent offers only 0 (quantity). Any
            // other item offers 0 to 3. Row n of the dialog runs the action stored in options[n].
            this.options = (this.item.getProductInfo().getItemType() == ItemType.v06_MELVILIX)
                    ? new int[]{4, 0, 2}
                    : ((this.item.getParentItem() != null)
                        ? new int[]{0}
                        : new int[]{0, 1, 2, 3});
        }

        @Override
        public void onDismiss(String tag) {
        }

        @Override
        public boolean onItemSelected(String tag, AdapterView<?> parent,
                                      View view, int position, long id) {

            // A row beyond the options built for this item selects nothing and returns false.
            if (position >= options.length) {
                return false;
            }

            try {
                switch (options[position]) {
                    case 0:
                        editItemQuantity(item);
                        break;
                    case 1:
                        Operator xOperator = docSession.find(
                                item.getProductId(), false, new DocumentStore.QueryOption[0]);
                        // The price can be edited only while the payment state for the looked-up
                        // operator is open; otherwise an info message is shown.
                        if (receipt.getPaymentState(xOperator) == PaymentState.pml1_Open) {
                            editItemPrice(item);
                        } else {
                            TAppAndroPos.getDialogs().showMessage(ActivitySale.this,
                                    getString(R.string.alertUi_info),
                                    getString(R.string.activity_sale_fr_priceClosedInfoEditPrice));
                        }
                        break;
                    case 2:
                        addItemNote(item);
                        break;
                    case 3:
                        xOperator = docSession.find(
                                item.getProductId(), false, new DocumentStore.QueryOption[0]);
                        // A discount follows the same rule: only while the payment state is open.
                        if (receipt.getPaymentState(xOperator) == PaymentState.pml1_Open) {
                            giveItemDiscount(item);
                        } else {
                            TAppAndroPos.getDialogs().showMessage(ActivitySale.this,
                                    getString(R.string.alertUi_info),
                                    getString(R.string.activity_sale_fr_priceClosedInfoGiveDiscount));
                        }
                        break;
                    case 4:
                        editMelviLix(item);
                        break;
                }
            } catch (Throwable e) {
                showError(e);
            }

            return true;
        }
    }

    private class ShortcutListener implements ApplicationSelector.Listener,
            DiscountSelector.Listener, GroupSelector.Listener, PaymentSelector.Listener,
            ListDialog.Listener {

        private final ButtonPosition button;

        private ShortcutListener(ButtonPosition button) {
            this.button = button;
        }

        @Override
        public void onDismiss(String tag) {
        }

        @Override
        public void onPaymentSelected(String xId, String xName) {

            ButtonConfig xConfig = TAppAndroPos.getInstance().getButtonConfig();
            int color = xConfig.getButton(button).getColor();
            ButtonDef definition = xConfig.getDefault(ButtonAction.actn_ShortcutPayment).copy();
            definition.setValue(xId);
            definition.setTitle(xName);
            // -1 leaves the default definition's color in place; any other color from the current
            // button is kept on the new one.
            if (color != -1) {
                definition.setColor(color);
            }
            // The order is: store the definition in the config, then bind it to the view, then
            // redraw the buttons. Binding or redrawing first would show the old definition.
            xConfig.setButton(button, definition);
            bindButton(button, definition);
            refreshButtons(autoConfirm);
        }

        @Override
        public boolean onItemSelected(String tag, AdapterView<?> parent,
                                      View view, int position, long id) {
            try {
                Object tagged = view.getTag(R.id.TAG_BTNDEF);
                if (tagged instanceof ButtonDef) {

                    ButtonConfig config = TAppAndroPos.getInstance().getButtonConfig();
                    ButtonDef definition = ((ButtonDef) tagged).copy();
                    // The current button's color is copied here without the -1 check used by the
                    // other handlers.
                    definition.setColor(config.getButton(button).getColor());

                    // A product shortcut is not stored here. The product list is opened with
                    // select action 3 and the button position name, and its result comes back
                    // under request code 5001.
                    if (definition.getAction() == ButtonAction.actn_ShortcutProduct) {
                        Intent intent = new Intent(ActivitySale.this,
                                ActivityProductsList.class);
                        intent.putExtra("SelectAction", 3);
                        intent.putExtra("BtnPosName", button.toString());
                        startActivityForResult(intent, 5001);
                    } else if (definition.getAction() == ButtonAction.actn_ShortcutGroup) {

                        // A group, payment, discount or application shortcut is stored only after
                        // the user picks an entry in a second dialog, whose listener is this
                        // object.
                        GroupList list = auditLog.getGroups(true, false, true, false, false);
                        GroupSelector selector = new GroupSelector(list, this);
                        new ListDialog(getString(R.string.activity_sale_selectGroup), false,
                                new ListAdapter(ActivitySale.this,
                                        selector.getEntries()), selector.getSelection(), true, ActivitySale.this)
                                .a(e(), "TAG_MENUGROUP_SELECTION");

                    } else if (definition.getAction() == ButtonAction.actn_ShortcutPayment) {

                        PaymentSelector selector = PaymentSelector.create(
                                ActivitySale.this, this);
                        // With no payment entries, a message is shown instead of an empty
                        // selection dialog.
                        if (selector.getEntries().length == 0) {
                            AppRegistry.getDialogs().showMessage(ActivitySale.this, R.string.activity_sale_noPaymentElements);
                        } else {
                            new ListDialog(getString(R.string.activity_sale_selectPayment), false,
                                    new ListAdapter(ActivitySale.this, selector.getEntries()),
                                    selector.getSelection(), true, ActivitySale.this)
                                    .a(e(), "TAG_MENUPAYMENT_SELECTION");
                        }
                    } else if (definition.getAction() == ButtonAction.actn_ShortcutDiscountDefined) {

                        ItemList list = auditLog.getDiscounts(true, true, false);
                        // With no defined discounts, a message is shown instead of an empty
                        // selection dialog.
                        if (list.size() == 0) {
                            AppRegistry.getDialogs().showMessage(ActivitySale.this, R.string.activity_sale_discountListEmpty);
                        } else {
                            DiscountSelector selector = new DiscountSelector(list, this);
                            new ListDialog(getString(R.string.activity_sale_selectDiscount), false,
                                    new ListAdapter(ActivitySale.this, selector.getEntries()),
                                    selector.getSelection(), true, ActivitySale.this).a(e(), "TAG_DISCOUNTLIST_SELECTION");
                        }

                    } else if (definition.getAction() == ButtonAction.actn_ShortcutRunExternalApp) {

                        ApplicationSelector selector = ApplicationSelector.create(
                                ActivitySale.this, this);
                        // With no applications to choose from, a message is shown instead of an
                        // empty selection dialog.
                        if (selector.getEntries().length == 0) {
                            AppRegistry.getDialogs().showMessage(ActivitySale.this, R.string.activity_sale_noApplications);
                        } else {
                            new ListDialog(getString(R.string.activity_sale_selectApplication), false,
                                    new ListAdapter(ActivitySale.this, selector.getEntries()),
                                    selector.getSelection(), true, ActivitySale.this)
                                    .a(e(), "TAG_APPLICATION_SELECTION");
                        }

                    } else if (definition.getAction() == ButtonAction.actn_ShortcutPanel) {

                        PanelDialog dialog = new PanelDialog(new PanelDialog.Listener() {

                            @Override
                            public void onPanelSelected(String panelName, int panelID) {

                                ButtonConfig config = TAppAndroPos.getInstance().getButtonConfig();
                                ButtonDef panelButton = config
                                        .getDefault(ButtonAction.actn_ShortcutPanel).copy();
                                // The panel id is stored as text in the button value.
                                panelButton.setValue(String.valueOf(panelID));
                                panelButton.setTitle(panelName);
                                panelButton.setColor(config.getButton(button).getColor());
                                config.setButton(button, panelButton);
                                bindButton(button, panelButton);
                                refreshButtons(autoConfirm);
                            }
                        });
                        dialog.a(e(), "");

                    } else {
                        // Other actions need no further choice, so the copied definition is stored
                        // at once.
                        config.setButton(button, definition);
                        bindButton(button, definition);
                        refreshButtons(autoConfirm);
                    }
                }

            } catch (DataAccessException e) {
                showError(e);
            }
            return true;
        }

        @Override
        public void onGroupSelected(String groupId, String groupName) {

            ButtonConfig xConfig = TAppAndroPos.getInstance().getButtonConfig();
            int color = xConfig.getButton(button).getColor();
            ButtonDef definition = xConfig.getDefault(ButtonAction.actn_ShortcutGroup).copy();
            definition.setValue(groupId);
            definition.setTitle(groupName);
            if (color != -1) {
                definition.setColor(color);
            }
            xConfig.setButton(button, definition);
            bindButton(button, definition);
            refreshButtons(autoConfirm);
        }

        @Override
        public void onDiscountSelected(String xId, String xName) {

            ButtonConfig xConfig = TAppAndroPos.getInstance().getButtonConfig();
            int color = xConfig.getButton(button).getColor();
            ButtonDef definition = xConfig.getDefault(ButtonAction.actn_ShortcutDiscountDefined).copy();
            definition.setValue(xId);
            definition.setTitle(xName);
            if (color != -1) {
                definition.setColor(color);
            }
            xConfig.setButton(button, definition);
            bindButton(button, definition);
            refreshButtons(autoConfirm);
        }

        @Override
        public void onExternalAppSelected(final String appName, String xName) {
            final ButtonConfig config = TAppAndroPos.getInstance().getButtonConfig();
            int color = config.getButton(button).getColor();
            Intent intent = new Intent();
            // The dialog receives the proposed title and, unless it is -1, the current color; the
            // color it returns is then applied without the -1 check.
            intent.putExtra("BtnAlterTitle", xName);
            if (color != -1) {
                intent.putExtra("BtnColor", color);
            }
            ExternalAppDialog dialog = new ExternalAppDialog(intent,
                    new ExternalAppDialog.Listener() {

                        @Override
                        public void onConfirmed(String appParameters, int appColor) {

                            ButtonDef definition = config.getDefault(
                                    ButtonAction.actn_ShortcutRunExternalApp).copy();
                            definition.setValue(appName);
                            definition.setTitle(ApplicationSelector.toTitle(appParameters));
                            definition.setColor(appColor);
                            config.setButton(button, definition);
                            bindButton(button, definition);
                            refreshButtons(autoConfirm);
                        }
                    }, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the external app dialog finishes the whole activity, not just the
                    // dialog.
                    finish();
                }
            });
            dialog.a(e(), "");
        }
    }

    private class ItemArrayHolder implements ItemListProvider {

        private DisplayItem[] items = new DisplayItem[0];

        ItemArrayHolder(List<DisplayItem> aList) {
            // Copies the list into an array when the holder is built, so later changes to the list
            // are not reflected in getItems().
            items = aList.toArray(new DisplayItem[aList.size()]);
        }

        @Override
        public DisplayItem[] getItems() {
            return items;
        }

    }

}
