/*
 * Shows a dialog in which the user picks one or several service devices of one kind and edits each
 * picked device's parameters. The constructor reads the "type" and "single" XML attributes and
 * loads the candidate devices. onBindDialogView builds either a spinner or a set of checkboxes,
 * and these add and remove devices in a DeviceAdapter. The adapter draws each picked device's
 * ParamDefs as editors, and their ParameterListeners write every change straight into the shared
 * PrefsStore. On OK, onDialogClosed saves that store and writes the sections of the picked devices
 * as the "Devices" array in the namespace named by the type.
 */
package pl.com.galnolix.android.andropos.commonui;

import android.content.Context;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.report.PrefStore;
import app.report.ReportException;
import app.ui.AppContext;
import app.ui.PrefsNamespace;
import app.ui.PrefsStore;
import app.util.AndroidUtils;

import params.ParamDef;
import params.ParamSource;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.serialport.FtdiDriverSerialPort;
import pl.com.galnolix.android.serialport.SerialPortInfo;
import pl.com.galnolix.android.serialport.TSerialPortNative;
import pl.com.galnolix.android.serialport.UnixPortInfo;
import pl.com.galnolix.android.serialport.UnixSocketSerialPort;
import pl.com.galnolix.android.serialport.UsbAccessorySerialPort;
import pl.com.galnolix.android.serialport.UsbComPort;

public class TConfigurableDevicePreference extends DialogPreference {

	/**
	 * Tells ParameterListener how to turn a widget's state into a stored value: STRING and INTEGER
	 * read EditText text, INDEXED_LIST stores the spinner position, and STRING_PORT and
	 * STRING_LIST store the entry of a parallel values list at that position.
	 */
	enum ParamType {
		STRING, INTEGER, INDEXED_LIST, STRING_PORT, STRING_LIST
	};

	/**
	 * Comes from the "type" attribute and picks the device list, the dialog layout and the
	 * namespace that holds "Devices"; the constructor calls equals on it, so the attribute must be
	 * present.
	 */
	private String deviceType = null;
	/**
	 * Stays true when the attribute is absent; when present, only the exact text "true" keeps it
	 * true, and any other value, "TRUE" included, gives multi-select.
	 */
	private boolean singleSelect = true;
	/**
	 * Holds the currently picked devices; its contents, in order, are what onDialogClosed saves.
	 */
	private DeviceAdapter adapter = null;
	/**
	 * Per-device parameter store, addressed by device section and parameter key; fetched fresh on
	 * each bind.
	 */
	private PrefsStore manager;
	private PrefStore params;
	/**
	 * Candidate devices; spinner position p maps to devices[p - 1], because position 0 is the
	 * "Brak" entry.
	 */
	private ParamSource[] devices;
	/**
	 * Assigned at the end of the constructor and used later by listPorts and the spinner adapters;
	 * loadDevices runs before it is set but does not need it.
	 */
	private Context context;
	
	public TConfigurableDevicePreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Attribute names are matched case-insensitively, and a later duplicate overrides an
		// earlier one.
		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			if (attrs.getAttributeName(i).equalsIgnoreCase("type")) {
				deviceType = attrs.getAttributeValue(i);
			}
			if (attrs.getAttributeName(i).equalsIgnoreCase("single")) {
				String single = attrs.getAttributeValue(i);
				singleSelect = (single.equals("true") ? true : false);
			}
		}

		// Must run after the loop, since it branches on deviceType.
		loadDevices();
		setDialogLayoutResource(deviceType.equals("eStorageService") 
				? R.layout.lt_configurable_device_params_estorage 
				: R.layout.lt_configurable_device_params);
		setPositiveButtonText(R.string.app_ok);
		setNegativeButtonText(R.string.app_cancel);
		this.context = context;
	}

	/**
	 * Maps the type to the application's service list; an unknown type gets an empty array, so the
	 * dialog offers no devices.
	 */
	private void loadDevices() {
		if (deviceType.equals("CardPaymentService")) {
			devices = TAppAndroPos.getInstance().getCardPaymentServices();
		} else if (deviceType.equals("eStorageService")) {
			devices = TAppAndroPos.getInstance().getStorageServices();
		} else if (deviceType.equals("CouponsPaymentService")) {
			devices = TAppAndroPos.getInstance().getCouponPaymentServices();
		} else {
			devices = new ParamSource[0];
		}
	}

    /**
     * Builds the port list that every vt_StringPort spinner shows; the order of the sources fixes
     * each port's index in DeviceAdapter's names and values.
     */
    private List<SerialPortInfo> listPorts() {
    	ArrayList<SerialPortInfo> r = new ArrayList<SerialPortInfo>();
    	List<SerialPortInfo> l;
    	if (!AppContext.getInstance().getDeviceInfo().isK17()) {
    		// standard device
            l = FtdiDriverSerialPort.listDevices(context);
            r.addAll(l);
            l = UsbAccessorySerialPort.listAccessories(context);
            r.addAll(l);
            l = UsbComPort.listPorts(context);
            r.addAll(l);
            l = TSerialPortNative.listPorts(context);
            r.addAll(l);
    	} else {
    		// k17 android
            l = UnixSocketSerialPort.listPorts(context);
            r.addAll(l);    		
    	}
        return r;
    }
	/**
	 * Runs each time the dialog opens and creates a new adapter, so the picked devices are rebuilt
	 * from the stored "Devices" list rather than carried over.
	 */
	@Override
	public void onBindDialogView(View view) {
		
		params = AppContext.getInstance().getNamespace(deviceType);
		manager = AppContext.getInstance().getPrefsStore();

		adapter = new DeviceAdapter(getContext());

		LinearLayout deviceList = (LinearLayout) view.findViewById(R.id.ll_deviceList);
		ListView lv = (ListView) view.findViewById(R.id.lv_deviceList);
		lv.setAdapter(adapter);
		EditText temperary = (EditText) view.findViewById(R.id.lt_temp);
		temperary.setVisibility(View.GONE);

		// read stored values
		String[] parameters = {};
		// A failed read leaves the empty array, which counts as nothing picked.
		try {
			parameters = params.readStringArray("Devices");
		} catch (ReportException e1) {
			// nothing stored yet, keep the empty list
		}

		if (singleSelect) {
			
			// select from list
			List<String> r = new ArrayList<String>();
			// Sentinel at position 0 meaning no device; choosing it leaves the adapter empty, so
			// OK saves an empty list.
			r.add(new String("Brak"));
			if (devices != null) for (ParamSource item : devices) {
				r.add(item.getName());
			}
			
			ArrayAdapter<String> spinner_adapter = new ArrayAdapter<String>(
					context,
					android.R.layout.simple_spinner_item,
					r);
			spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			Spinner ddlDevices = new Spinner(getContext());
			ddlDevices.setAdapter(spinner_adapter);
			ddlDevices.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
					// Clearing before adding keeps at most one device in the adapter in single
					// mode.
					adapter.clear();
					if (position != 0) { 
						ParamSource selected_item = devices[position - 1];
						adapter.add(devices[position - 1]);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});


			TableRow.LayoutParams param = new TableRow.LayoutParams(
					TableRow.LayoutParams.MATCH_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT);

			ddlDevices.setLayoutParams(param);
			deviceList.addView(ddlDevices);

			// Only the first stored section is restored, and the +1 skips the sentinel: with
			// stored ["B"] and devices [A, B], i = 1 gives setSelection(2), whose listener adds
			// devices[1]. With no match the spinner stays on "Brak".
			if ( parameters != null && parameters.length > 0 ) {
				for (int i = 0; i < devices.length; i++) {
					if (devices[i].getSection().equals(parameters[0])) {
						ddlDevices.setSelection(i+1);
						break;
					}
				}
			}
		} else {
			// select multiple items
			if (devices != null) for (final ParamSource device : devices) {
				CheckBox itm = new CheckBox(getContext());
				if ( AppContext.getInstance().getDeviceInfo().isK17() ) {
					itm.setButtonDrawable(R.drawable.k17_icon_checkbox_default);
					itm.setWidth((int) AndroidUtils.dpToPx(50));
				}
				itm.setText(device.getName());
				// The listener is attached before the stored values below check the box, so
				// restoring a stored device also adds it to the adapter.
				itm.setOnCheckedChangeListener(
				new CheckBox.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
						if (isChecked)
							adapter.add(device);
						else
							adapter.remove(device);
					}
				});

				TableRow.LayoutParams param = new TableRow.LayoutParams(
						TableRow.LayoutParams.MATCH_PARENT,
						TableRow.LayoutParams.WRAP_CONTENT);

				param.bottomMargin = (int) AndroidUtils.dpToPx(10);
				itm.setLayoutParams(param);
				deviceList.addView(itm);

				// set-up based on stored values
				for (String parameter : parameters)
					if (parameter.equals(device.getSection()))
						itm.setChecked(true);
			}
		}
	}

	/**
	 * Cancel writes nothing here. OK saves the parameter store, which the editors have already
	 * changed, and then replaces "Devices" with the adapter's sections in adapter order. Any
	 * exception is only printed, and that skips the remaining steps.
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			try {
				manager.save();
				List<String> res;
				res = new ArrayList<String>();
				for (int i = 0; i < adapter.getCount(); i++) {
					ParamSource param = adapter.getItem(i);
					res.add(param.getSection());
				}
				String[] resArray = res.toArray(new String[res.size()]);
				
				params.putStringArray("Devices", resArray);
				
				((PrefsNamespace) params).commit();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Links one editor widget to one store entry, the pair of device section and parameter key,
	 * and writes on every change rather than when the dialog closes. The EditText constructor
	 * serves text fields; the Spinner constructor also takes the values list that lists map
	 * positions through.
	 */
	protected class ParameterListener implements TextWatcher, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

		ParamType type;
		String paramKey;
		String deviceName;
		EditText editor = null;
		Spinner spinner = null;
		List<String> values = null;
		
		ParameterListener(ParamType type, String deviceName, String paramKey, EditText editor) {
			this.type = type;
			this.deviceName = deviceName;
			this.paramKey = paramKey;
			this.editor = editor;
		}
		
		ParameterListener(ParamType type, String deviceName, String paramKey, Spinner spinner, List<String> values) {
			this.type = type;
			this.deviceName = deviceName;
			this.paramKey = paramKey;
			this.spinner = spinner;
			this.values = values;
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		/**
		 * STRING values are trimmed. An INTEGER that fails to parse is caught, so the last good
		 * number stays stored: typing "1", "12", then "12a" stores 1, then 12, and leaves 12.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {
				if (editor != null) {
					if (type == ParamType.STRING)
						manager.setString(deviceName, paramKey, editor.getText().toString().trim());
					if (type == ParamType.INTEGER)
						manager.setInt(deviceName, paramKey, Integer.parseInt(editor.getText().toString()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Same conversion as onTextChanged but without trimming, and it acts only when an EditText
		 * was given.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			try {
				if (editor != null) {
					if (type == ParamType.STRING)
						manager.setString(deviceName, paramKey, editor.getText().toString());
					if (type == ParamType.INTEGER)
						manager.setInt(deviceName, paramKey, Integer.parseInt(editor.getText().toString()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * arg2 is the selected position. INDEXED_LIST stores it as is, list types map it through
		 * values, and any other type stores the spinner's shown text; for a port spinner, position
		 * 0 "Brak" stores the empty string.
		 */
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			try {
				if (spinner != null) {
					if (type == ParamType.INDEXED_LIST) {
						manager.setInt(deviceName, paramKey, arg2);
					} else if (type == ParamType.STRING_PORT || type == ParamType.STRING_LIST) {
						// values must be aligned with the spinner's items, or get throws and the
						// caught exception leaves the old value.
						manager.setString(deviceName, paramKey, this.values.get(arg2));
					} else {
						manager.setString(deviceName, paramKey, spinner.getSelectedItem().toString());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	/**
	 * Adapter over the picked devices; each row shows a device's name, description and a table of
	 * parameter editors. The port names and keys are gathered once per adapter and shared by every
	 * port spinner.
	 */
	private class DeviceAdapter extends ArrayAdapter<ParamSource> {
		private final Context context;
		private ArrayAdapter<String> portAdapter = null;
		/**
		 * names and values are parallel: index 0 is "Brak" with an empty key, then each port's
		 * display name with its key.
		 */
		private List<String> names = null;
		private List<String> values = null;

		public DeviceAdapter(Context context) {
			super(context, R.layout.rowlayout_configurabledevice);
			this.context = context;
			names = new ArrayList<String>();
			values = new ArrayList<String>();

			names.add("Brak");
			values.add(new String());

			// Ports are listed again whenever the dialog binds, since a new adapter is made each
			// time.
			List<SerialPortInfo> ports = listPorts();
			for (SerialPortInfo port : ports) {
				names.add(UnixPortInfo.fromAldelinPath(port.getAddress()));
				values.add(port.getKey());
			}

			portAdapter = new ArrayAdapter<String>(
					TConfigurableDevicePreference.this.context, 
					android.R.layout.simple_spinner_item, 
					names);
			portAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}

		/**
		 * Inflates a new row on every call and ignores convertView, so editors are rebuilt and
		 * re-read their values from the store, each with a new listener.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			ParamSource item = getItem(position);
			
			View rowView = inflater.inflate(R.layout.rowlayout_configurabledevice, parent, false);

			TextView tv_name = (TextView) rowView.findViewById(R.id.tv_name);
			tv_name.setText(item.getName());
			tv_name.setTextColor(Color.BLACK);
			
			TextView tv_description = (TextView) rowView.findViewById(R.id.tv_description);
			tv_description.setText(item.getDescription());
			
			TableLayout tl_deviceParams = (TableLayout) rowView.findViewById(R.id.tl_deviceParams);
			for (ParamDef param : item.getParams()) {
				// Each parameter has its own try, so a failure drops only that parameter's row.
				try {
					TableRow tr = new TableRow(getContext());

					TableRow.LayoutParams param_tr = new TableRow.LayoutParams(
							TableRow.LayoutParams.WRAP_CONTENT,
							TableRow.LayoutParams.WRAP_CONTENT, 10);

					tr.setLayoutParams(param_tr);  
					TextView tv_label = new TextView(getContext());
					tv_label.setText(param.getLabel());
					tv_label.setTextAppearance(getContext(), android.R.style.TextAppearance_DeviceDefault);
					tv_label.setTextColor(Color.BLACK);
					tv_label.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
					// Weights 5.5 for the label and 4.5 for the editor split the row about 55 to
					// 45.
					tv_label.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, (float) 5.5));  
					tr.addView(tv_label);


					View val = null;

					switch (param.getType()) {
					case vt_String:
						val = new EditText(getContext());
						((EditText) val).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
						if (val != null && val instanceof EditText) {
							((EditText) val).setText(manager.getString(item.getSection(), param.getKey(), param.getDefaultValue()));
							((EditText) val).addTextChangedListener(new ParameterListener(
									ParamType.STRING, item.getSection(), param.getKey(), ((EditText) val)));
						}
						val.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, (float) 4.5));  
						tr.addView(val);
						break;
					// The listener is created with STRING type, so onItemSelected takes its
					// fallback branch and stores the selected choice's text; if no stored value
					// matches, position 0 stays selected.
					case vt_StringList:
						
						val = new Spinner(getContext());
						
						ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(TConfigurableDevicePreference.this.context,
								android.R.layout.simple_spinner_item, param.getChoices());

						dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						((Spinner) val).setAdapter(dataAdapter);

						String storedValue = manager.getString(item.getSection(), param.getKey(), param.getDefaultValue());
						for (int i = 0; i < param.getChoices().length; i++)
							if (param.getChoices()[i].equals(storedValue))
								((Spinner) val).setSelection(i);
						
						((Spinner) val).setOnItemSelectedListener(new ParameterListener(ParamType.STRING, 
								item.getSection(), param.getKey(), ((Spinner) val), null));

						val.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, (float) 4.5));  
						tr.addView(val);
						break;
						
					// Shows getOptions() but stores the getChoices() entry at the same position,
					// so the two arrays must be aligned by index: with choices [a, b], picking the
					// second label stores "b".
					case vt_StringValuesList:
						
						val = new Spinner(getContext());
						
						ArrayAdapter<String> sAdapter = new ArrayAdapter<String>(TConfigurableDevicePreference.this.context,
								android.R.layout.simple_spinner_item, param.getOptions());

						sAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						((Spinner) val).setAdapter(sAdapter);

						List<String> values = new ArrayList<String>();
						storedValue = manager.getString(item.getSection(), param.getKey(), param.getDefaultValue());
						for (int i = 0; i < param.getChoices().length; i++) {
							values.add(param.getChoices()[i]);
							if (param.getChoices()[i].equals(storedValue))
								((Spinner) val).setSelection(i);
						}
						
						((Spinner) val).setOnItemSelectedListener(new ParameterListener(ParamType.STRING_LIST, 
								item.getSection(), param.getKey(), ((Spinner) val), values));

						val.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, (float) 4.5));  
						tr.addView(val);
						break;
						
					// The default is parsed from its string; if it is not a number, the exception
					// is caught at the loop level and this parameter's row is skipped.
					case vt_Integer:
						val = new EditText(getContext());
						((EditText) val).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
						if (val != null && val instanceof EditText) {
							((EditText) val).setText(Integer.toString(manager.getInt(item.getSection(), 
									param.getKey(), Integer.parseInt(param.getDefaultValue()))));
							((EditText) val).addTextChangedListener(new ParameterListener(
									ParamType.INTEGER, item.getSection(), param.getKey(), ((EditText) val)));
						}
						val.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, (float) 4.5));  
						tr.addView(val);
						break;
					// Stores the selected position, not its text; with nothing stored, position 0
					// is selected.
					case vt_IndexedList:
						
						val = new Spinner(getContext());
						
						ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(TConfigurableDevicePreference.this.context,
								android.R.layout.simple_spinner_item, param.getChoices());

						dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						((Spinner) val).setAdapter(dataAdapter2);
						((Spinner) val).setSelection(manager.getInt(item.getSection(), param.getKey(), 0));
						((Spinner) val).setOnItemSelectedListener(new ParameterListener(ParamType.INDEXED_LIST, 
								item.getSection(), param.getKey(), ((Spinner) val), null));

						val.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, (float) 4.5));  
						tr.addView(val);
						break;
					// Uses the shared port adapter; the stored port key is found in values to
					// restore the selection, and "Brak" maps to an empty key.
					case vt_StringPort:
						
						val = new Spinner(getContext());
						((Spinner) val).setAdapter(portAdapter);

						storedValue = manager.getString(item.getSection(), param.getKey(), param.getDefaultValue());
						for (int i = 0; i < this.values.size(); i++)
							if (this.values.get(i).equals(storedValue))
								((Spinner) val).setSelection(i);
						
						((Spinner) val).setOnItemSelectedListener(new ParameterListener(ParamType.STRING_PORT, 
								item.getSection(), param.getKey(), ((Spinner) val), this.values));

						val.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, (float) 4.5));  
						tr.addView(val);
						break;
					// Unsupported types get a read-only "---" placeholder with no listener, so
					// nothing is stored for them.
					default:
						val = new TextView(getContext());
						((TextView) val).setText("---");
						val.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, (float) 4.5));  
						tr.addView(val);
						break;
					}

					TableLayout.LayoutParams tparam = new TableLayout.LayoutParams(0,
							TableLayout.LayoutParams.WRAP_CONTENT, (float) 4.5);

					tl_deviceParams.addView(tr, tparam);
	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return rowView;
		}
	}
}
