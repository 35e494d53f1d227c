/*
 * Dialog that asks for a name and one of up to six numbered shortcut panels, then passes both to a
 * PanelNameListener. All panel buttons share one click listener class, which stores the picked
 * index and highlights that button. OK stays disabled until a panel is picked, and onOk builds a
 * default name when the text field is empty. A preference sets how many panel buttons are visible.
 */
package app.dialogs3;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.ui.AppContext;

import fiscal.text.StringUtils;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;

/**
 * Klasa obsługuje dialog do nazwania panelu skrótów
 */

public class PanelNameDialog extends MemDialogBase {

    // implementowane przez listenera wyniku dialogu
    public interface PanelNameListener {
        // wywoływane po kliknięciu przycisku OK, przekazywana jest nazwa i indeks panelu
        public void onPanelNamed(String name, int selectedIndex);
    }

    private PanelNameListener listener;

    private EditText nameField = null;
    private Button[] panelButtons = new Button[6];          // przyciski z numerami paneli (max 6)
    private Button okButton;
    /**
     * Zero-based index of the picked panel; -1 means no panel has been picked yet.
     */
    int selectedIndex = -1;

    private class PanelButtonListener implements View.OnClickListener {
        private final int index;

        private PanelButtonListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            // Only the clicked button stays activated, so exactly one panel appears selected.
            // Enabling OK here is what lets onOk run with a valid index.
            selectedIndex = index;
            for(int i = 0; i < 6; i++)
                panelButtons[i].setActivated(false);
            v.setActivated(true);
            okButton.setEnabled(true);
        }
    }

    public PanelNameDialog(PanelNameListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog res = super.onCreateDialog(savedInstanceState);
        okButton = (Button)contentView.findViewById(R.id.dlg_mem_btnOk);
        // OK starts disabled so the dialog cannot be confirmed before a panel is picked.
        okButton.setEnabled(false);
        nameField = (EditText) contentView.findViewById(R.id.lt_sp_et);
        panelButtons[0] = (Button) contentView.findViewById(R.id.lt_sp_b1);
        panelButtons[1] = (Button) contentView.findViewById(R.id.lt_sp_b2);
        panelButtons[2] = (Button) contentView.findViewById(R.id.lt_sp_b3);
        panelButtons[3] = (Button) contentView.findViewById(R.id.lt_sp_b4);
        panelButtons[4] = (Button) contentView.findViewById(R.id.lt_sp_b5);
        panelButtons[5] = (Button) contentView.findViewById(R.id.lt_sp_b6);
        for(int i = 0; i < 6; i++)
            panelButtons[i].setOnClickListener(new PanelButtonListener(i));

        // The panel count is parsed from the Basic/ButtonsDPanels preference, falling back to 1
        // when the value is missing or unparsable. For example, "3" leaves buttons 1 to 3 visible
        // and hides 4 to 6, and any value above 6 shows all six.
        int maxIndex = StringUtils.toInt(AppContext.getInstance().getPrefs().getString("Basic", "ButtonsDPanels", "1"), 1);

        for (int i = 0; i < panelButtons.length; i++) {
            if(i >= maxIndex)
                panelButtons[i].setVisibility(View.GONE);
        }
        return res;
    }

    @Override
    protected int getLayoutId() {
        return R.attr.alt_shortcutpanel;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.lt_dialog_mem_sp_dialogtitle);
    }

    @Override
    protected void onOk() {
        // Without a picked panel, OK does nothing and the dialog stays open.
        if(selectedIndex >= 0) {
            String name = nameField.getText().toString();
            // An empty name becomes the panel-number label followed by the one-based panel number;
            // for example, selectedIndex 2 gives the label followed by 3.
            if(name.isEmpty())
                name = String.format("%s %d", getString(R.string.lt_dialog_mem_sp_panelno), selectedIndex+1);
            listener.onPanelNamed(name, selectedIndex);
            dismiss();
        }
    }
}
