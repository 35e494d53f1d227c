/*
 * Edits one additional barcode of a product in a dialog and, once accepted, writes it into the
 * shared ItemBarcodeSet. setup stores a copy of the barcode and the set, a(Bundle) builds the form
 * and fills it from that copy, and applyWindowFlags reads the form back, validates it, then adds
 * or replaces the entry. After a save it notifies the list through the ChangeListener2 and then
 * the cancel listener. The static validate is also called by the list dialog for scanned codes.
 * While this form is registered with the card reader, each scanned code replaces the text of the
 * code field.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.tools.barcode.NumberUtils;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.dialogs.DialogCallback;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.data.BarcodeFormatStore;
import app.db.DatabaseException;
import pl.com.galnolix.android.data.model.BarcodeErrorCode;
import pl.com.galnolix.android.data.model.ItemBarcode;
import pl.com.galnolix.android.data.model.ItemBarcodeSet;
import app.catalog.Product;
import pl.com.galnolix.android.data.model.ValidationException;
import pl.com.galnolix.android.device.DeviceInfo;
import pl.com.galnolix.android.ui.ChangeListener2;
import pl.com.galnolix.android.ui.ViewUtils;
import pl.com.galnolix.core.numbers.Amount;
import decimal.Amounts;
import pl.com.galnolix.devices.CardListener;
import pl.com.galnolix.devices.CardReader;

public class TDialogMem_AdditionalBarcode extends TDialogMem_Base implements CardListener {
    private Product priceLevelSource;

    private ItemBarcodeSet barcodes = null;
    private ItemBarcode barcode = null;
    private String originalCode = "";
    private BarcodeFormatStore registry = null;
    private ChangeListener2 scanCallback = null;
    private String mainCode = "";

    private TextView codeField = null;
    private TextView multiplierField = null;
    private TextView priceField = null;
    private Spinner priceLevelSpinner = null;


    /**
     * Checks stop at the first failure, and every one raises ValidationException with vt01_Code so
     * the caller focuses the code field. The order is: the optional EAN-8/EAN-13 checksum, a clash
     * with the product's main code, a clash with another entry in the same set, and last a
     * registry lookup that can throw DatabaseException. originalCode is the code the entry had
     * before editing; an empty string means a new entry.
     */
    static void validate(Context context, BarcodeFormatStore registry, ItemBarcodeSet itemBarcodeSet, ItemBarcode barcodeToValidate, Product priceLevelSource, String mainCode, String originalCode) throws DatabaseException, ValidationException {
        if (TAppAndroPos.getInstance().isEanChecksumCheckEnabled()) {
            //Validate EAN-13 and EAN-8 checksums
            String barcodeNo = barcodeToValidate.getCode();
            // Codes of any other length skip the checksum test. The code is passed through
            // withEan13Checksum, and any difference from the input counts as a bad checksum. The
            // message quotes the last character of the returned code: index 12 here, index 7 in
            // the EAN-8 branch.
            if (barcodeNo.length() == 13) {
                String NewBarcodeNo = NumberUtils.withEan13Checksum(barcodeNo);
                if (!NewBarcodeNo.equals(barcodeNo)) {
                    String errMsg = String.format(context.getString(R.string.lt_dialog_mem_bs_badEANChecksum), barcodeNo, NewBarcodeNo.charAt(12));
                    throw new ValidationException(errMsg, BarcodeErrorCode.vt01_Code.getValue());
                }
            }
            else if (barcodeNo.length() == 8) {
                String NewBarcodeNo = NumberUtils.withEan8Checksum(barcodeNo);
                if (!NewBarcodeNo.equals(barcodeNo)) {
                    String errMsg = String.format(context.getString(R.string.lt_dialog_mem_bs_badEANChecksum), barcodeNo, NewBarcodeNo.charAt(7));
                    throw new ValidationException(errMsg, BarcodeErrorCode.vt01_Code.getValue());
                }
            }
        }
            //..attempt to use as a main code
        if (barcodeToValidate.getCode().equals(mainCode)) {
            String errMsg = context.getString(R.string.lt_dialog_mem_bs_existsInCurrentItemAsMain, barcodeToValidate.getCode());
            throw new ValidationException(errMsg, BarcodeErrorCode.vt01_Code.getValue());
        }
        //..attempt to use as a duplicate?
        for (ItemBarcode barcode : itemBarcodeSet.getBarcodes()) {
            if (barcode.getCode().equals(barcodeToValidate.getCode())) {
                if (!barcodeToValidate.getCode().equals(originalCode)) {
                    //dodawanie new albo zmiana stareg na inny ale inny nie istnieje
                    String errMsg = context.getString(R.string.lt_dialog_mem_bs_existsInCurrentItem, barcodeToValidate.getCode());
                    throw new ValidationException(errMsg, BarcodeErrorCode.vt01_Code.getValue());
                }
            }
        }
        // Runs only after all the local checks pass. A non-null name from the registry is reported
        // as an error that quotes that name.
        String anotherItemName = registry.findItemNameByBarcode(barcodeToValidate.getCode(),  priceLevelSource.getId());
        if (anotherItemName != null) {
            String errMsg = context.getString(R.string.lt_dialog_mem_bs_existsInOtherItem, barcodeToValidate.getCode(), anotherItemName);
            throw new ValidationException(errMsg, BarcodeErrorCode.vt01_Code.getValue());
        }
    }

    @Override
    protected int isPaymentTerminal() {
        return R.attr.alt_dialog_mem_additionalbarcode;
    }

    @Override
    protected String registerKeyboardListener() {
        return a(R.string.lt_dialog_mem_bs_title1);
    }

    /**
     * Accept handler. The order matters: readFields writes into the working copy, validate checks
     * it against the set, and only then is the set changed, so a rejected entry never reaches it.
     * An empty originalCode adds the entry; otherwise the entry stored under originalCode is
     * replaced, which lets the code itself change. On success the list refresh runs before the
     * cancel listener receives null.
     */
    @Override
    protected void applyWindowFlags() {
        dialogRegistry.detach(this);
        try {
            readFields();
            validate(u(), registry, barcodes, barcode, priceLevelSource, mainCode, originalCode);
            if (originalCode.isEmpty()) {
                barcodes.add(barcode);
            } else {
                barcodes.replace(originalCode, barcode);
            }
            if (scanCallback != null) {
                scanCallback.refreshAdapter();
            }
            if (cancelListener2 != null) {
                cancelListener2.onCancel(null);
            }
            a();
        } catch (ValidationException e) {
            // After the error is shown, the error code decides which field gets focus. Any code
            // other than the three known ones returns without moving focus, while a
            // DatabaseException only shows its message.
            AppServices.getDialogManager().showError(u(), a(R.string.lt_dialog_mem_bs_notvalid), e.getMessage(), new DialogCallback(this));
            //Ustaw kursor na błędnym polu
            TextView field;
            switch (BarcodeErrorCode.fromValue(e.getErrorCode())) {
                case vt01_Code:
                    field = codeField;
                    break;
                case vt02_Multiplier:
                    field = multiplierField;
                    break;
                case vt03_Price:
                    field = priceField;
                    break;
                default:
                    return;
            }
            field.requestFocus();
        } catch (DatabaseException e) {
            AppServices.getDialogManager().showError(u(), a(R.string.app_err_DatabaseError), e.getMessage(), new DialogCallback(this));
        }
    }

    /**
     * Copies the working barcode into the form: the multiplier with 4 decimals, the price in the
     * "0.00" pattern, and the spinner at position priceLevel - 1, so level 1 selects the first of
     * the four entries.
     */
    private void showBlurredBackground() {
        codeField.setText(barcode.getCode());
        multiplierField.setText(barcode.getMultiplier().format(4));
        priceField.setText(barcode.getPrice().format("0.00"));
        priceLevelSpinner.setSelection(barcode.getPriceLevel() - 1);
    }

    /**
     * Every check that can throw runs before the first setter, so a failed read leaves the working
     * barcode unchanged. An empty multiplier defaults to ONE and an empty price to ZERO. Only a
     * typed price is checked for being negative.
     */
    private void readFields() throws ValidationException {
        //Pobierz kod kreskowy
        String barcodeNo = codeField.getText().toString();
        if (barcodeNo.isEmpty()) {
            throw new ValidationException(a(R.string.lt_dialog_mem_bs_codeIsEmpty), BarcodeErrorCode.vt01_Code.getValue());
        }
        //Pobierz mnożnik
        Amount multiplier;
        String val = multiplierField.getText().toString();
        if (val.isEmpty()) {
            multiplier = Amounts.ONE;
        }
        else {
            try {
                multiplier = Amounts.parse(val);
            } catch (NumberFormatException e) {
                throw new ValidationException(a(R.string.lt_dialog_mem_bs_multiplierIsWrong), BarcodeErrorCode.vt02_Multiplier.getValue());
            }
        }
        //Pobierz cenę
        Amount price;
        val = priceField.getText().toString();
        if (val.isEmpty()) {
            price = Amounts.ZERO;
        }
        else {
            try {
                price = Amounts.parse(val);
            } catch (NumberFormatException e) {
                throw new ValidationException(a(R.string.lt_dialog_mem_bs_priceIsWrong), BarcodeErrorCode.vt03_Price.getValue());
            }
            if (price.isNegative()) {
                throw new ValidationException(a(R.string.lt_dialog_mem_bs_priceIsNegative), BarcodeErrorCode.vt03_Price.getValue());
            }

        }
        // With the option on, the code is trimmed. If it is then 5 characters or shorter, leading
        // zeros are stripped, and the lookahead keeps the last digit: "00042" becomes "42" and
        // "000" becomes "0", while "000123" (6 characters) is kept as is.
        if (TAppAndroPos.getInstance().isTrimLeadingZerosEnabled()) {
            barcodeNo = barcodeNo.trim();
            if (barcodeNo.length() <= 5) {
                //..usuń zera nieznaczące z przodu
                barcodeNo = barcodeNo.replaceFirst("^0+(?!$)", "");
            }
        }
        //Zapisz kod kreskowy
        barcode.setCode(barcodeNo);

        barcode.setMultiplier(multiplier);
        barcode.setPrice(price);

        //Poziom cen ..brany z pozycji spinnera
        barcode.setPriceLevel(priceLevelSpinner.getSelectedItemPosition() + 1);
    }

    /**
     * Resets the card reader and registers this dialog with it before the base behaviour runs. M
     * undoes the registration, and skips it when no reader exists.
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
     * Builds the form. The fields are filled before the text change listeners are attached, so the
     * initial fill does not reach those listeners, and modified is reset to false after all of it.
     */
    @Override
    public Dialog a(Bundle savedInstanceState) {
        Dialog res = super.a(savedInstanceState);
        //Zdarzenia zmiany tekstu
        TextChangeListener tcl = new TextChangeListener();
        codeField = (TextView) contentView.findViewById(R.id.lt_dlg_mem_bs_etCode);
        multiplierField = (TextView) contentView.findViewById(R.id.lt_dlg_mem_bs_etMultiplier);
        priceField = (TextView) contentView.findViewById(R.id.lt_dlg_mem_bs_etPrice);
        registerEditText((EditText) codeField);
        registerEditText((EditText) multiplierField);
        registerEditText((EditText) priceField);
        //Grupy cen
        List<String> priceLevels = new ArrayList<String>();
        // The four entries must stay in level order, because readFields and showBlurredBackground
        // convert between spinner position and level by adding or subtracting one.
        priceLevels.add(a(R.string.app_priceLevel1));
        priceLevels.add(a(R.string.app_priceLevel2));
        priceLevels.add(a(R.string.app_priceLevel3));
        priceLevels.add(a(R.string.app_priceLevel4));
        ArrayAdapter<String> priceLevelsAdapter = new ArrayAdapter<String>(u(), android.R.layout.simple_spinner_dropdown_item, priceLevels);
        priceLevelsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        priceLevelSpinner = (Spinner) contentView.findViewById(R.id.lt_dlg_mem_bs_priceLevel);
        priceLevelSpinner.setAdapter(priceLevelsAdapter);

        //Zdarzenia zdejmowania kursora
        codeField.setOnFocusChangeListener(this);
        //Przypisz etykiety do pól i tekst
        showBlurredBackground();
        //Przypisz zdarzenia na zakończenie edycji
        codeField.addTextChangedListener(tcl);
        multiplierField.addTextChangedListener(tcl);
        priceField.addTextChangedListener(tcl);
        ((EditText) codeField).selectAll();
        //Zdarzenia zmiany fokusu
        multiplierField.setOnFocusChangeListener(new NumericFocusListener(4, true, false, Amounts.ONE));
        priceField.setOnFocusChangeListener(new NumericFocusListener(2, false, false, Amounts.ONE));
        modified = false;
        //Ustaw cursor na kod kreskowy
        codeField.requestFocus();
        return res;
    }

    /**
     * Form edits go to the object returned by copy(), and in this class the set changes only
     * through applyWindowFlags. originalCode records the code the entry had on entry; when it is
     * empty, saving adds instead of replacing. Two device models get a full-height dialog.
     */
    public void setup(ItemBarcode barcode, ItemBarcodeSet barcodes, Product priceLevelSource, BarcodeFormatStore registry, String mainCode, ChangeListener2 barcodeListener, DialogInterface.OnCancelListener cancelListener) {
        //Skopiuj obiekt
        this.barcode = barcode.copy();
        originalCode = this.barcode.getCode();
        this.priceLevelSource = priceLevelSource;
        this.barcodes = barcodes;
        this.registry = registry;
        this.scanCallback = barcodeListener;
        this.mainCode = mainCode;
        this.cancelListener2 = cancelListener;

        if (AppServices.getInstance().getEnvironment().getDeviceInfo().isModelOneOf(DeviceInfo.DeviceModel.SunmiPortrait, DeviceInfo.DeviceModel.Pax))
            setFullHeight(true);
    }


    /**
     * As a registered CardListener, this posts the update to the UI thread. Inside the Runnable,
     * barcode is the scanned string parameter, which hides the field of the same name. It returns
     * true right after posting, before the text is set.
     */
    @Override
    public boolean onBarcodeScanned(String barcode) {
        u().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                codeField.setText(barcode);
                ViewUtils.playSound(R.raw.item_scan_beep);
            }
        });
        return true;
    }


}
