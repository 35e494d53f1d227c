/*
 * Shows a product's additional barcodes in a list and lets the user add, edit or delete them, with
 * every change going straight into the ItemBarcodeSet given to setup. The Add button and the Edit
 * choice open TDialogMem_AdditionalBarcode on that same set, passing this object as its
 * ChangeListener2 so it can call refreshAdapter after saving. A scanned code skips the form: it
 * goes through the static validate and is added at once. Adding, scanning and row actions are all
 * blocked while item editing is locked without permission.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.dialogs.DialogCallback;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.commonui.seldial.SelectionAdapter;
import pl.com.galnolix.android.commonui.seldial.SelectionItem;
import pl.com.galnolix.android.commonui.seldial.TDialogSelection;
import pl.com.galnolix.android.data.BarcodeFormatStore;
import app.db.DatabaseException;
import pl.com.galnolix.android.data.model.ItemBarcode;
import pl.com.galnolix.android.data.model.ItemBarcodeSet;
import app.catalog.Product;
import pl.com.galnolix.android.data.model.ValidationException;
import pl.com.galnolix.android.ui.ChangeListener2;
import pl.com.galnolix.android.ui.ViewUtils;
import decimal.Amounts;
import pl.com.galnolix.devices.CardListener;
import pl.com.galnolix.devices.CardReader;

public class TDialogMem_AdditionalBarcodes extends TDialogMem_Base implements AdapterView.OnItemClickListener, ChangeListener2, CardListener {

    private ItemBarcodeSet barcodes = null;
    private Product priceLevelSource = null;
    private BarcodeFormatStore registry = null;

    private BarcodeAdapter adapter = null;
    private String mainCode = "";

    /**
     * Counts Add presses since the last reset. Only the first press opens the child form, so fast
     * repeated taps do not stack several forms.
     */
    private int openCount = 0;


    /**
     * Opens the add form only once per reset. The new entry is built with an empty code, which is
     * what the child's add-or-replace choice keys on. openCount returns to 0 only when the cancel
     * listener given here runs; until then, further presses only raise the counter.
     */
    private void showBlurredBackground() {
        openCount++;
        if (openCount == 1) {
            dialogRegistry.detach(this);
            ItemBarcode barcode = new ItemBarcode(priceLevelSource.getId(), "", Amounts.ONE, "", 1, Amounts.ZERO, null);
            TDialogMem_AdditionalBarcode dlg = new TDialogMem_AdditionalBarcode();
            dlg.setup(barcode, barcodes, priceLevelSource, registry, mainCode,this, new DialogCallback(this, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    openCount = 0;
                }
            }));
            dlg.a(y(), "");
        }
    }

    /**
     * Uses the same reader registration as the single-barcode form: reset, attach this listener,
     * then run the base behaviour. M detaches only if a reader exists.
     */
    @Override
    public void L() {
        //Przyłącz zdarzenie czytnika kart
        CardReader reader = TAppAndroPos.getInstance().getCardReader();
        reader.reset();
        reader.addListener(this);
        super.L();
    }

    @Override
    public void M() {
        //Odłącz zdarzenie czytnika kart
        CardReader reader = TAppAndroPos.getInstance().getCardReader();
        if (reader != null) {
            reader.removeListener(this);
        }
        super.M();
    }

    /**
     * Builds the list. setup must have run first, because barcodes is read here for the index
     * label and for the initial load. The index row appears only when the environment enables it,
     * and its text stays unset when the set has no index barcode. The Add button is disabled under
     * the editing lock.
     */
    @Override
    public Dialog a(Bundle savedInstanceState) {
        Dialog res = super.a(savedInstanceState);
        ListView lvItems = (ListView) contentView.findViewById(R.id.lt_dialog_mem_bs_lvItems);
        adapter = new BarcodeAdapter(u(), R.layout.rowlayout_dialog_additionalbarcodes_line);
        lvItems.setAdapter(adapter);
        lvItems.setOnItemClickListener(this);
        lvItems.setEmptyView(contentView.findViewById(android.R.id.empty));
        Button btnAdd = (Button)contentView.findViewById(R.id.lt_dialog_mem_bs_btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBlurredBackground();
            }
        });
        if (AppServices.getInstance().getEnvironment().isIndexVisible()) {
            contentView.findViewById(R.id.lt_index).setVisibility(View.VISIBLE);
            TextView tvIndex = (TextView) contentView.findViewById(R.id.tv_index);
            ItemBarcode barcode = barcodes.getIndexBarcode();
            if (barcode != null)
                tvIndex.setText(barcode.getCode());
        }
        if (TAppAndroPos.getInstance().isItemEditingLocked() && !TAppAndroPos.getInstance().isItemEditingPermitted()) {
            ViewUtils.setViewEnabled(btnAdd, false);
        }
        adapter.loadBarcodes(barcodes);
        return res;
    }


    /**
     * Keeps references, not copies, so edits made here and in the child form land in the caller's
     * set.
     */
    public void setup(ItemBarcodeSet barcodes, Product priceLevelSource, String mainCode, BarcodeFormatStore registry, DialogInterface.OnCancelListener cancelListener) {
        this.barcodes = barcodes;
        this.priceLevelSource = priceLevelSource;
        this.registry = registry;
        this.mainCode = mainCode;
        this.cancelListener2 = cancelListener;
    }

    @Override
    protected int isPaymentTerminal() {
        return R.attr.alt_dialog_mem_additionalbarcodes;
    }

    @Override
    protected String registerKeyboardListener() {
        return a(R.string.lt_dialog_mem_bs_title);
    }

    @Override
    protected void applyWindowFlags() {
    }

    /**
     * Runs on the UI thread and does nothing under the editing lock. validate gets an empty
     * originalCode, so any set entry already holding the scanned code is a duplicate. Only a valid
     * code is added, followed by a beep and a full list reload. A failure shows an error dialog
     * and leaves the set unchanged.
     */
    @Override
    public boolean onBarcodeScanned(final String barcode) {
        u().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (TAppAndroPos.getInstance().isItemEditingLocked() && !TAppAndroPos.getInstance().isItemEditingPermitted())
                    return;
                try {
                    ItemBarcode itemBarcode = new ItemBarcode(priceLevelSource.getId(), barcode, Amounts.ONE, "", 1, Amounts.ZERO, null);
                    TDialogMem_AdditionalBarcode.validate(u(), registry, barcodes, itemBarcode, priceLevelSource, mainCode,"");
                    barcodes.add(itemBarcode);
                    //Sygnał dzwiekowy oraz odśwież listę
                    ViewUtils.playSound(R.raw.item_scan_beep);
                    refreshAdapter();
                } catch (ValidationException e) {
                    AppServices.getDialogManager().showError(u(), a(R.string.lt_dialog_mem_bs_notvalid), e.getMessage(), new DialogCallback(TDialogMem_AdditionalBarcodes.this));
                } catch (DatabaseException e) {
                    AppServices.getDialogManager().showError(u(), a(R.string.app_err_DatabaseError), e.getMessage(), new DialogCallback(TDialogMem_AdditionalBarcodes.this));
                }
            }
        });


        return true;
    }

    /**
     * Tapping a row offers Edit at position 0 and Delete at position 1. Their icons are read from
     * two theme attributes in the same order. The choice is handled by an ItemSelectionCallback
     * bound to the tapped barcode.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (TAppAndroPos.getInstance().isItemEditingLocked() && !TAppAndroPos.getInstance().isItemEditingPermitted())
            return;
        dialogRegistry.detach(this);
        final ItemBarcode itemBarcode = (ItemBarcode) parent.getItemAtPosition(position);
        TypedArray a = u().getTheme().obtainStyledAttributes(R.style.AppTheme, new int[]{
                R.attr.icon_item_48_dlg,
                R.attr.icon_deletetrash_48_dlg
        });
        //Przygotuj zawartość listy
        SelectionItem[] items = new SelectionItem[]{
                new SelectionItem(a.getResourceId(0, 0), R.string.item_selEdit),
                new SelectionItem(a.getResourceId(1, 0), R.string.item_selDelete),
        };
        int rowLayoutId = ViewUtils.getThemeResourceId(u().getTheme(), R.attr.alt_rowlayout_dialogsel_stringlist_big);
        TDialogSelection selectionList = new TDialogSelection(itemBarcode.getCode(), false, new SelectionAdapter(u(), rowLayoutId, items), new ItemSelectionCallback(itemBarcode), true, new DialogCallback(TDialogMem_AdditionalBarcodes.this));
        selectionList.a(u().m(), "TAG_PRODUCTITEM_SELECTION");
    }

    @Override
    public ChangeListener2.DialogType getDialogType() {
        return DialogType.rt00_undefined;
    }

    /**
     * Acts on the barcode captured when the row was tapped. Edit opens the form on it; that form
     * works on a copy and, when saved, replaces the entry under its old code. Delete removes the
     * barcode from the set and reloads the list at once. Any other position does nothing, and
     * every choice returns true.
     */
    private class ItemSelectionCallback implements TDialogSelection.SelectionCallback {

        private final ItemBarcode barcode;

        private ItemSelectionCallback(ItemBarcode barcode) {
            this.barcode = barcode;
        }

        @Override
        public void onSelectionClosed(String tag) {
        }

        @Override
        public boolean onSelectionItem(String tag, AdapterView<?> parent, View view, int position, long id) {
            dialogRegistry.detach(TDialogMem_AdditionalBarcodes.this);
            TDialogMem_AdditionalBarcode dlg;
            switch (position) {
                case 0:  //Modyfikuj
                    dlg = new TDialogMem_AdditionalBarcode();
                    dlg.setup(barcode, barcodes, priceLevelSource, registry, mainCode, TDialogMem_AdditionalBarcodes.this,new DialogCallback(TDialogMem_AdditionalBarcodes.this));
                    dlg.a(y(), "");
                    break;
                case 1: //usuń
                    barcodes.remove(barcode);
                    refreshAdapter();
                default:
                    break;
            }

            return true;
        }
    }

    /**
     * Rebuilds the whole list from the set; the child form calls this after each save.
     */
    @Override
    public void refreshAdapter() {
        adapter.loadBarcodes(barcodes);
    }

    private class BarcodeAdapter extends ArrayAdapter<ItemBarcode> {
        private final int rowLayoutRes;
        private final Context context;

        private BarcodeAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            rowLayoutRes = textViewResourceId;
            this.context = context;
        }

        /**
         * Clears and re-adds every barcode, so the list mirrors the set's current content,
         * removals included.
         */
        void loadBarcodes(ItemBarcodeSet barcodes) {
            clear();
            for (ItemBarcode barcode : barcodes.getBarcodes())
                add(barcode);
            notifyDataSetChanged();
        }

        /**
         * Inflates a new row on every call rather than reusing the row passed in. Missing views
         * are skipped, so a row layout may leave out any column. A zero price shows the short name
         * of the price level instead. priceLevel is 1-based, so level 3 reads index 2,
         * app_priceLevel3_shrt. Other prices use the "0.00" pattern, and the multiplier shows 4
         * decimals.
         */
        @Override
        public View getView(int position, View row, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(rowLayoutRes, parent, false);
            TextView tvBarcode = (TextView) row.findViewById(R.id.lt_addBcd_tvBarcode);
            TextView tvMultiplier = (TextView) row.findViewById(R.id.lt_addBcd_tvMultiplier);
            TextView tvPrice = (TextView) row.findViewById(R.id.lt_addBcd_tvPrice);

            ItemBarcode barcode = getItem(position);

            if (tvBarcode != null) {
                tvBarcode.setText(barcode.getCode());
            }

            if (tvMultiplier != null) {
                tvMultiplier.setText(barcode.getMultiplier().format(4));
            }
            if (tvPrice != null) {
                if (barcode.getPrice().isZero()) {
                    int[] levelNames = {
                            R.string.app_priceLevel1_shrt,
                            R.string.app_priceLevel2_shrt,
                            R.string.app_priceLevel3_shrt,
                            R.string.app_priceLevel4_shrt
                    };

                    tvPrice.setText(levelNames[barcode.getPriceLevel() - 1]);
                } else {
                    tvPrice.setText(barcode.getPrice().format("0.00"));
                }
            }

            return row;
        }

    }
}
