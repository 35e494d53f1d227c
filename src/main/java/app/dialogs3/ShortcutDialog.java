/*
 * Dialog that lets the user rename a shortcut button and choose its color, with a sample button
 * that previews both. The constructor stores the input intent, and its "BtnAlterTitle" extra
 * supplies the dialog title, the edit field and the preview text. onCreateDialog wires the preview
 * once the base class call has returned, and onOk hands the edited title and chosen color to the
 * AlterListener, then closes the dialog.
 */
package app.dialogs3;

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

import device2.DeviceTypeDetector;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ColorPickerDialog;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Okno dialogowe do zmiany opisu i koloru przycisku skrotu
 *
 */
public class ShortcutDialog extends MemDialogBase {

	public interface AlterListener {
		
		/**
		 * Receives the confirmed title and the selected color value, which is still -1 when
		 * nothing was preset or picked.
		 */
		void onAlter(String title, int selectedIcon);
	}
	
	public enum ShortcutType {
		SHORTCUT_PRODUCT, 
		SHORTCUT_APP
	}
	
	private Intent intent;
	private ShortcutType shortcutType;
	private AlterListener listener;
	private EditText titleEdit = null;
	private TextView descriptionView = null;
	/**
	 * Color value reported on confirmation; it stays -1 unless setSelectedIcon or the color picker
	 * assigns one.
	 */
	int selectedIcon = -1;
	int selectedIconIndex = 0;

	/**
	 * Tworzenie okna
	 * 
	 * @param intent - dane wejsciowe z opisem przycisku
	 * @param listener - obsluga zatwierdzenia
	 * @param cancelListener - obsluga zamkniecia
	 * @param shortcutType - rodzaj skrotu
	 */
	public ShortcutDialog(Intent intent, AlterListener listener, DialogInterface.OnCancelListener cancelListener, ShortcutType shortcutType) {
		this.intent = intent;
		this.listener = listener;
		// The cancel listener is stored in the inherited field, not in a field of this class.
		cancelListener3 = cancelListener;
		this.shortcutType = shortcutType;
	}
	
    public void setSelectedIcon(int selectedIcon) {
        this.selectedIcon = selectedIcon;
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// The view lookups below read contentView, so they must stay after this base call.
		Dialog result = super.onCreateDialog(savedInstanceState);
		
		titleEdit = (EditText) contentView.findViewById(R.id.lt_sb_et);
		descriptionView = (TextView) contentView.findViewById(R.id.lt_sb_textDesc);
		final Button button = (Button) contentView.findViewById(R.id.lt_sb_btn);

		String description = "";
		switch (shortcutType) {
		
		case SHORTCUT_APP:
		    description = getString(R.string.activity_pl_btnAlterTextDescriptionApp);
		    button.setMaxLines(1);
            // Only devices outside the next family and outside the listed device types get the
            // external-app icon above the preview text.
            if (!TAppAndroPos.getInstance().getDeviceProfile().isNextFamily() && 
                !TAppAndroPos.getInstance().getDeviceProfile().getDeviceType().isOneOf(DeviceTypeDetector.DeviceType.NexGo, DeviceTypeDetector.DeviceType.K2Pay,
                    DeviceTypeDetector.DeviceType.SunmiPortrait, DeviceTypeDetector.DeviceType.Pax, DeviceTypeDetector.DeviceType.AldelinSDF64)) {
                button.setCompoundDrawablesWithIntrinsicBounds(null, getActivity().getResources().getDrawable(R.drawable.su1_fun_runexternalapp), null, null);
            }
			break;

		case SHORTCUT_PRODUCT:
		    description = getString(R.string.activity_pl_btnAlterTextDescription);
      button.setMaxLines(4);
			break;

		default:
			break;
		}
		
		// The layout may lack a description view, so the text is set only when the view was found.
		if (descriptionView != null) {
			descriptionView.setText(description);
		}

		button.setText(intent.getStringExtra("BtnAlterTitle"));
		titleEdit.setText(intent.getStringExtra("BtnAlterTitle"));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Pick a color
				new ColorPickerDialog(null, TAppAndroPos.getInstance().getButtonColors(), new ColorPickerDialog.OnColorSelectedListener() {
					public void onColorPicked(int color) {
						// A drawable id of 0 means there is no background for that color, so the
						// preview keeps its current one, yet the color is still recorded.
						int rid = TAppAndroPos.getInstance().getButtonDrawable(color);
						if (rid != 0) {
						    button.setBackgroundResource(rid);
						}
						selectedIcon = color;
					}
				}).show(getActivity().getSupportFragmentManager(), "");
			}
		});

		titleEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Keeps the preview button text in step with every edit.
				button.setText(s);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		return result;
	}

	@Override
	protected int getLayoutId() {
		return R.attr.alt_shortcutbtn_title;
	}

	@Override
	protected String getTitle() {
		return intent.getStringExtra("BtnAlterTitle");
	}

	@Override
	protected void onOk() {
		// Sends the text as currently typed, not the original title, together with the recorded
		// color.
		listener.onAlter(titleEdit.getText().toString(), selectedIcon);
		dismiss();
	}

}
