/*
 * Edits the Tango TCP/IP connection settings (mode, IP and port) in a preference dialog backed by
 * the "Tango" PrefStore namespace. When the dialog view is bound, it looks up the widgets, gives
 * the mode spinner a two-line adapter and loads the saved values. Only after that does it attach
 * the change listeners and reset the suppressChanges flag. Any later edit sets that flag, and
 * onDialogClosed writes and commits the three keys only when the flag is set and OK was pressed.
 */
package pl.com.galnolix.android.andropos.commonui;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.report.PrefStore;
import app.report.ReportException;

import app.ui.AppContext;
import app.ui.PrefsNamespace;

import java.util.Arrays;
import java.util.List;

import pl.com.galnolix.android.andropos.R;

public class TTangoEthernetPreference extends DialogPreference {
	private Context context;
	
	private Spinner modeSpinner;
	private EditText ipEdit;
	private EditText portEdit;
	private final PrefStore settings;
	/**
	 * Stored mode values from the listValues resource. A spinner position indexes this array, so
	 * its order must match the listOptions array shown in the spinner.
	 */
	private String[] modes;
	/**
	 * Despite its name, true means the user changed something after the dialog was bound. It gates
	 * saving in onDialogClosed.
	 */
	private boolean suppressChanges;

	public TTangoEthernetPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context= context;
		this.settings= AppContext.getInstance().getPrefs("Tango");
		
		setDialogLayoutResource(R.layout.lt_tango_ethernet_params);
		setPositiveButtonText(R.string.app_ok);
		setNegativeButtonText(R.string.app_cancel);
	}

	private void loadSettings() {
		PrefStore settings= AppContext.getInstance().getPrefs("Tango");
		String savedMode= settings.readStringOr("TcpipMode", "server");
		modes= context.getResources().getStringArray(R.array.preferences_tango_ethernet_mode_listValues);
		for(int i= 0; i < modes.length; i++)
		{
			if(savedMode.equals(modes[i])) {
				modeSpinner.setSelection(i);				
				break;
			}
		}
		ipEdit.setText(settings.readStringOr("TcpipIp", "127.0.0.1"));
		portEdit.setText(settings.readStringOr("TcpipPort", "5001"));
	}

	protected void markChanged() {
		suppressChanges= true;
	}

	@Override
	public void onBindDialogView(View view) {
		ipEdit = (EditText) view.findViewById(R.id.et_ip);
		portEdit = (EditText) view.findViewById(R.id.et_port);
		modeSpinner = (Spinner) view.findViewById(R.id.sp_mode);
		CharSequence[] tv = context.getResources().getTextArray(R.array.preferences_tango_ethernet_mode_listOptions);
		CharSequence[] sv = context.getResources().getTextArray(R.array.preferences_tango_ethernet_mode_listOptionDescs);
		
		TwoLineAdapter adapter = new TwoLineAdapter(Arrays.asList(tv), Arrays.asList(sv));
		adapter.setDropDownViewResource(R.layout.spinner_twolines_dropdown_item);		
		modeSpinner.setAdapter(adapter);

		// Loaded before the listeners are attached, so filling the text fields here does not mark
		// the dialog changed.
		loadSettings();
		
		// setup change listeners
		ChangeWatcher watcher= new ChangeWatcher();		
		ipEdit.addTextChangedListener(watcher);
		portEdit.addTextChangedListener(watcher);
		modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Mode position 0 disables the IP field, and any other position enables it.
				ipEdit.setEnabled(position == 0 ? false : true);
				markChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}			
		});

		// Cleared last, after loading and listener setup, so the dialog starts out unchanged.
		suppressChanges= false;
	}

	@Override 
	protected void onDialogClosed(boolean positiveResult) {
		// Cancel, or OK without edits, leaves the stored settings untouched. An exception while
		// writing is only printed, and the dialog still closes.
		if (suppressChanges && positiveResult)
		{
			try {
				// The selected position is mapped back through modes, so the stored value is the
				// list value, not the label shown.
				settings.putString("TcpipMode", modes[modeSpinner.getSelectedItemPosition()]);
				System.out.println(modes[modeSpinner.getSelectedItemPosition()]);
				settings.putString("TcpipIp", ipEdit.getText().toString());
				settings.putString("TcpipPort", portEdit.getText().toString());
				((PrefsNamespace) settings).commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Marks the dialog changed on any text edit or checkbox toggle. Only onTextChanged and
	 * onCheckedChanged react.
	 */
	protected class ChangeWatcher implements TextWatcher, CompoundButton.OnCheckedChangeListener {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			markChanged();				
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			markChanged();				
		}		
	}		
	
	/**
	 * Shows the label alone in the closed spinner, and the label with its description in the
	 * drop-down. Both lists are read at the same position, so descriptions needs at least as many
	 * entries as labels.
	 */
	private class TwoLineAdapter extends ArrayAdapter<CharSequence> {
		List<CharSequence> labels;
		List<CharSequence> descriptions;

		public TwoLineAdapter(List<CharSequence> labels, List<CharSequence> descriptions) {
			super(context, android.R.layout.simple_spinner_item, 0, labels);

			this.labels= labels;
			this.descriptions= descriptions;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call rather than reusing convertView.
			View view= LayoutInflater.from(context).inflate(R.layout.spinner_twolines_dropdown_item, parent, false);
			TextView tvTitle= (TextView)view.findViewById(R.id.tvTitle);
			tvTitle.setText(labels.get(position));
			TextView tvDesc= (TextView)view.findViewById(R.id.tvDesc);
			tvDesc.setText(descriptions.get(position));
			return view;
		}
	}
}
