/*
 * Lets the user choose one of up to six panels and optionally give it a name. Each button gets a
 * PanelButtonListener holding its array index. The "Basic"/"ButtonsDPanels" setting decides how
 * many buttons stay visible. A tap records selectedPanel, highlights only the tapped button and
 * enables OK. applyWindowFlags reports the name and index, and falls back to a numbered label when
 * no name was typed.
 */
package pl.com.galnolix.android.andropos.commonui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import pl.com.galnolix.common.util.NumberUtils;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_Base;

public class TDialogMem_ShortcutPanel extends TDialogMem_Base {

    private EditText nameEdit = null;
    private Button okButton;
    private PanelCallback callback = null;
    /**
     * Array position is the panel index: b1 is 0 and b6 is 5. PanelButtonListener and the callback
     * both use this index.
     */
    private Button[] panelButtons = new Button[6];
    /**
     * -1 means no panel has been picked yet, and applyWindowFlags does nothing while it stays -1.
     */
    int selectedPanel = -1;


    public TDialogMem_ShortcutPanel(
            PanelCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    protected int isPaymentTerminal() {
        return R.attr.alt_shortcutpanel;
    }

    @Override
    public Dialog a(Bundle savedInstanceState) {
        Dialog dialog = super.a(savedInstanceState);
        okButton = (Button)contentView.findViewById(R.id.dlg_mem_btnOk);
        // OK starts disabled and is only enabled by a panel tap.
        okButton.setEnabled(false);
        nameEdit = contentView.findViewById(R.id.lt_sp_et);
        panelButtons[0] = contentView.findViewById(R.id.lt_sp_b1);
        panelButtons[1] = contentView.findViewById(R.id.lt_sp_b2);
        panelButtons[2] = contentView.findViewById(R.id.lt_sp_b3);
        panelButtons[3] = contentView.findViewById(R.id.lt_sp_b4);
        panelButtons[4] = contentView.findViewById(R.id.lt_sp_b5);
        panelButtons[5] = contentView.findViewById(R.id.lt_sp_b6);
        for (int i = 0; i < panelButtons.length; ++i) {
            panelButtons[i].setOnClickListener(new PanelButtonListener(i));
        }
        // "1" is passed as the default string and 1 as the second argument, so a missing setting
        // shows a single panel.
        int max = NumberUtils.parseInt(AppServices.getInstance().getSettings().readString("Basic", "ButtonsDPanels", "1"), 1);
        // hide the buttons beyond the configured number of panels
        for (int i = 0; i < panelButtons.length; ++i) {
            // With a setting of 3, indices 3, 4 and 5 are hidden and b1 to b3 remain. A value of 0
            // or less hides every button.
            if(i>=max){
                panelButtons[i].setVisibility(View.GONE);
            }
        }
        return dialog;
    }

    @Override
    protected String registerKeyboardListener() {
        return a(R.string.lt_dialog_mem_sp_dialogtitle);
    }

    @Override
    protected void applyWindowFlags() {
        if (selectedPanel >= 0) {
            String name = nameEdit.getText().toString();
            if(name.isEmpty()){
                // The label uses a 1-based number: index 2 gives the panel label followed by "3".
                name = String.format("%s %d", a(R.string.lt_dialog_mem_sp_panelno), selectedPanel + 1);
            }
            callback.onSelect(name, selectedPanel);
            a();
        }
    }

    /**
     * Each listener keeps its own index, because the loop variable cannot be captured directly.
     */
    private class PanelButtonListener implements View.OnClickListener {
        private final int index;

        private PanelButtonListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            selectedPanel = index;
            // Every button is cleared before the tapped one is activated, so at most one is
            // highlighted at a time.
            for (int i = 0; i < panelButtons.length; ++i) {
                panelButtons[i].setActivated(false);
            }
            view.setActivated(true);
            okButton.setEnabled(true);
        }
    }

    public interface PanelCallback {
        void onSelect(String name, int index);
    }

}
