/*
 * Builds a dialog for changing a shortcut button's title and colour, with a preview button that
 * shows the result. The intent's "BtnAlterTitle" extra gives the starting title, and the shortcut
 * type picks the description text, the preview's line limit and its icon. Typing in the edit field
 * updates the preview. Tapping the preview opens a colour picker, and the chosen index is kept in
 * selectedColor. applyWindowFlags passes the edited title and that index to the callback.
 * a(Bundle) must run first, because titleEdit is only assigned there.
 */
package pl.com.galnolix.android.andropos.commonui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.TDialogBtnColorSelection;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_Base;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.device.DeviceInfo.DeviceModel;

public class TDialogMem_ShortcutBtn extends TDialogMem_Base {

    /**
     * Product shortcuts and app shortcuts differ only in their description text, the preview's
     * line limit and the app icon.
     */
    public enum ShortcutType {SHORTCUT_PRODUCT, SHORTCUT_APP}

    private EditText titleEdit = null;
    private TextView descriptionView = null;
    private Intent intent = null;
    private ShortcutCallback callback = null;
    private ShortcutType type;
    /**
     * Stays -1 until a colour is picked, so onSet receives -1 when the user never chose one.
     */
    int selectedColor = -1;
    int pendingIndex = 0;


    public TDialogMem_ShortcutBtn(
            Intent intent,
            ShortcutCallback callback,
            DialogInterface.OnCancelListener cancelListener,
            ShortcutType type) {
        super();
        this.intent = intent;
        this.callback = callback;
        this.cancelListener = cancelListener;
        this.type = type;
    }

    /**
     * Supplies this dialog's own R.attr id to the base class hook it overrides.
     */
    @Override
    protected int isPaymentTerminal() {
        return R.attr.alt_shortcutbtn_title;
    }

    @Override
    public Dialog a(Bundle savedInstanceState) {
        Dialog dialog = super.a(savedInstanceState);
        titleEdit = contentView.findViewById(R.id.lt_sb_et);
        descriptionView = contentView.findViewById(R.id.lt_sb_textDesc);
        final Button button = contentView.findViewById(R.id.lt_sb_btn);
        String descriptionText = "";
        switch(type) {
            case SHORTCUT_APP:
                descriptionText = a(R.string.activity_pl_btnAlterTextDescriptionApp);
                // App shortcuts get a one-line preview, while products allow up to four lines.
                button.setMaxLines(1);
                // the external-app icon is left out in compact layout and on the listed terminal models
                if(!(TAppAndroPos.getInstance().getDeviceSettings().isCompactLayout()))
                {
                    if (!TAppAndroPos.getInstance().getDeviceSettings().getDeviceModel().isAnyOf(DeviceModel.NexGo, DeviceModel.K2Pay, DeviceModel.SunmiPortrait,DeviceModel.Pax)) {
                        button.setCompoundDrawablesWithIntrinsicBounds(null, u().getResources().getDrawable(R.drawable.su1_fun_runexternalapp), null, null);
                    }
                }
                break;
            case SHORTCUT_PRODUCT:
                descriptionText = a(R.string.activity_pl_btnAlterTextDescription);
                button.setMaxLines(4);
                break;
        }
        // Set only when the layout contains the description view, since findViewById returns null
        // when it is absent.
        if(descriptionView!=null) {
            descriptionView.setText(descriptionText);
        }
        // The preview and the edit field start from the same extra, so they match before any
        // typing.
        button.setText(intent.getStringExtra("BtnAlterTitle"));
        titleEdit.setText(intent.getStringExtra("BtnAlterTitle"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The colour listener captures the final preview button, so the chosen colour is
                // applied to that same preview.
                new TDialogBtnColorSelection(null, TAppAndroPos.getInstance().getButtonColors(), new TDialogBtnColorSelection.ColorListener() {
                    @Override
                    public void onColorSelected(int index) {
                        // A resource id of 0 leaves the current background unchanged. The index is
                        // still stored below, so the callback gets it anyway.
                        int res = TAppAndroPos.getInstance().getColorResource(index);
                        if (res != 0) {
                            button.setBackgroundResource(res);
                        }
                        selectedColor = index;
                    }
                }).a(u().m(), "");
            }
        });
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The preview follows every change, so it always shows the exact text that onSet
                // will receive.
                button.setText(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        return dialog;
    }

    @Override
    protected String registerKeyboardListener() {
        // Returns the starting title taken from the intent, not the edited text.
        return intent.getStringExtra("BtnAlterTitle");
    }

    @Override
    protected void applyWindowFlags() {
        // Reads the live edit text rather than the intent's title, and reports selectedColor as it
        // stands, which may still be -1.
        callback.onSet(titleEdit.getText().toString(), selectedColor);
        a();
    }

    public interface ShortcutCallback {
        void onSet(String name, int index);
    }
}
