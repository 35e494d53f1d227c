/*
 * Runs a preference dialog for picking a serial port: a spinner picks the port class, a text field
 * holds the port name, and a list shows detected ports that a background thread refreshes while
 * the dialog is open. The preference, cached as portDialog, holds the current type and name, and
 * spinner picks, list clicks and the close handler all read and write it. A three-way test (K17
 * device, the "AndroInwent" application, or neither) picks the spinner entries, the port list and
 * the search source. On a positive close, type and name are joined into one "TYPE:name" string.
 */
package pl.com.galnolix.android.commonui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;

import java.util.HashMap;
import java.util.List;

import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.device.DeviceInfo;
import pl.com.galnolix.android.serialport.SerialPortItem;
import pl.com.galnolix.android.serialport.SerialPortPaths;
import pl.com.galnolix.android.serialport.SerialPortRegistry;
import pl.com.galnolix.resources.R;
import pl.com.galnolix.util.tasks.BackgroundTask;

public class SerialPortPreferenceCompat extends PreferenceDialogFragmentCompat {
	/**
	 * Set in onCreateDialogView, which androidx calls before onBindDialogView, so every later
	 * handler can use it.
	 */
	private SerialPortPreferenceDialog portDialog;

	private TextView portClassDesc = null;
	private TextView portNameTitle = null;
	private EditText portNameField = null;

	private Spinner portClassSpinner = null;
	private SerialPortListAdapter deviceAdapter = null;

	/**
	 * Holds at most one running search; a new bind cancels the old one before it starts another.
	 */
	private DeviceSearchTask searchTask = null;

	/**
	 * Any type without its own case, such as Native, falls to the generic native description.
	 */
	private int getTypeDescription(SerialPortItem.PortType type) {
		switch (type) {
		case UNIX:
			return R.string.lt_portsel_descUNIX;
		case TCPIP:
			return R.string.lt_portsel_descTCPIP;
		case Bluetooth:
			return R.string.lt_portsel_descBluetooth;
		case FTDIHost:
			return R.string.lt_portsel_descFTDIHost;
		case FTDIAccessory:
			return R.string.lt_portsel_descFTDIAccessory;
        case EXAR_XR21V14xx:
            return R.string.lt_portsel_descEXARXR21V14xx;
        case CommonUSB:
            return R.string.lt_portsel_descCommonUsb;
        case USBSerial:
            return R.string.lt_portsel_descSerialUsb;
		default:
			return R.string.lt_portsel_descNative;
		}
	}

	/**
	 * UNIX names are shown in display form and other types as stored; does nothing until the view
	 * is bound.
	 */
	private void updatePortName() {
		if (portNameField != null) {
			portNameField.setText(portDialog.getPortType() == SerialPortItem.PortType.UNIX ? SerialPortPaths.toDisplayName(
					portDialog.getPortName()) : portDialog.getPortName());
		}
	}

	/**
	 * Must stay the reverse of the position mapping in onItemSelected, and in the same order as
	 * the string array loaded in onBindDialogView. In the default branch, FTDIHost gives 1 and
	 * maps back to FTDIHost; a type not listed keeps 0. In the AndroInwent branch, position 0
	 * selects Bluetooth, so every type but UNIX lands there.
	 */
	private void updatePortClassSelection() {
		if (portClassSpinner != null) {
			int position = 0;
			if (AppServices.getInstance().getDeviceInfo().isK17()) {
				switch (portDialog.getPortType()) {
				case TCPIP:
					position = 1;
					break;
				case Bluetooth:
					position = 2;
					break;
				}
			}
			else if (AppServices.getInstance().getApplicationName().equals("AndroInwent")) {
				switch (portDialog.getPortType()) {
				case UNIX:
					position = 1;
					break;
				}
			} else {
				switch (portDialog.getPortType()) {
				case TCPIP:
					position = 5;
					break;
				case Bluetooth:
					position = 6;
					break;
				case FTDIHost:
					position = 1;
					break;
				case FTDIAccessory:
					position = 2;
					break;
				case EXAR_XR21V14xx:
					position = 3;
					break;
				case CommonUSB:
					position = 4;
					break;
				case USBSerial:
					position = 7;
					break;
				}
			}
			// setSelection fires onItemSelected, which writes the type back and refreshes the
			// description and name label.
			portClassSpinner.setSelection(position);
		}
	}

	/**
	 * Picks the caption above the name field: FTDI types ask for a serial number, TCP/IP for an IP
	 * address, Bluetooth for an address, and UNIX on a K30_NextPro uses the COM2 caption. Native
	 * and USBSerial fall to the default.
	 */
	private int getPortNameLabel(SerialPortItem.PortType type) {
		switch (type) {
		case UNIX:
			return AppServices.getInstance().getDeviceInfo().getModel() == DeviceInfo.DeviceModel.K30_NextPro ? R.string.lt_portsel_nameCOM2
					: R.string.lt_portsel_nameCOM;
		case TCPIP:
			return R.string.lt_portsel_ip;
		case Bluetooth:
			return R.string.lt_portsel_address;
		case FTDIHost:
			return R.string.lt_portsel_serno;
		case FTDIAccessory:
			return R.string.lt_portsel_serno;
        case EXAR_XR21V14xx:
            return R.string.lt_portsel_nameCOM;
        case CommonUSB:
            return R.string.lt_portsel_patchCommon;
		default:
			return R.string.lt_portsel_name;
		}
	}

    @Override
    protected View onCreateDialogView(Context context) {
        portDialog = (SerialPortPreferenceDialog) getPreference();

        return super.onCreateDialogView(context);
    }

	@Override
	public void onBindDialogView(View view) {
		super.onBindDialogView(view);

		portNameField = view.findViewById(R.id.lt_portsel_etPortName);

		portClassDesc = view.findViewById(R.id.lt_portsel_tvPortClassDesc);
		portNameTitle = view.findViewById(R.id.lt_portsel_tvPortNameTitle);
		portClassSpinner = view.findViewById(R.id.lt_portsel_spPortClass);

		// The three arrays must list their entries in the positions used by onItemSelected and
		// updatePortClassSelection.
		ArrayAdapter<CharSequence> adapter;

		if (AppServices.getInstance().getDeviceInfo().isK17()) {
			adapter = ArrayAdapter.createFromResource(s(),
				R.array.serialport_classesK17,
				android.R.layout.simple_spinner_item);
		}
		else if (AppServices.getInstance().getApplicationName().equals("AndroInwent")) {
			adapter = ArrayAdapter.createFromResource(s(),
				R.array.serialport_classesInventapp,
				android.R.layout.simple_spinner_item);
		} else {
			adapter = ArrayAdapter.createFromResource(s(),
				R.array.serialport_classes,
				android.R.layout.simple_spinner_item);
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		portClassSpinner.setAdapter(adapter);

		portClassSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
									   long id) {
				// Turns the spinner position into a port type; the default case also covers
				// position 0 and any position past the listed ones.
				if (AppServices.getInstance().getDeviceInfo().isK17()) {
					switch (position) {
					case 1:
						portDialog.setPortType(SerialPortItem.PortType.TCPIP);
						break;
					case 2:
						portDialog.setPortType(SerialPortItem.PortType.Bluetooth);
						break;
					default:
						portDialog.setPortType(SerialPortItem.PortType.UNIX);
						break;
					}
				}
				else if (AppServices.getInstance().getApplicationName().equals("AndroInwent")) {
					switch (position) {
						case 1:
							portDialog.setPortType(SerialPortItem.PortType.UNIX);
							break;
						default:
							portDialog.setPortType(SerialPortItem.PortType.Bluetooth);
							break;
					}
				} else {
					switch (position) {
					case 1:
						portDialog.setPortType(SerialPortItem.PortType.FTDIHost);
						break;
					case 2:
						portDialog.setPortType(SerialPortItem.PortType.FTDIAccessory);
						break;
					case 3:
						portDialog.setPortType(SerialPortItem.PortType.EXAR_XR21V14xx);
						break;
					case 4:
						portDialog.setPortType(SerialPortItem.PortType.CommonUSB);
						break;
					case 5:
						portDialog.setPortType(SerialPortItem.PortType.TCPIP);
						break;
					case 6:
						portDialog.setPortType(SerialPortItem.PortType.Bluetooth);
						break;
					case 7:
						portDialog.setPortType(SerialPortItem.PortType.USBSerial);
						break;
					default:
						portDialog.setPortType(SerialPortItem.PortType.Native);
						break;
					}
				}

				// Both texts follow the type just set, so they refresh on every pick, whether made
				// by the user or by setSelection.
				portClassDesc.setText(getTypeDescription(portDialog.getPortType()));
				portNameTitle.setText(getPortNameLabel(portDialog.getPortType()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		updatePortClassSelection();

		// Overwritten by updatePortName a few lines on, which uses display form only for UNIX.
		portNameField.setText(SerialPortPaths.toDisplayName(portDialog.getPortName()));

		// Create and set the adapter
		deviceAdapter = AppServices.getInstance().getDeviceInfo().isK17() ? new SerialPortListAdapter(s(),
				SerialPortRegistry.getK17Ports(s())) : AppServices.getInstance().getApplicationName().equals("AndroInwent") ? new SerialPortListAdapter(s(),
				SerialPortRegistry.getInventappPorts(s()), true) :
				new SerialPortListAdapter(s(),
				SerialPortRegistry.getAllPorts(s()));

		ListView availableDevices = view.findViewById(R.id.lt_portsel_lv);
		availableDevices.setAdapter(deviceAdapter);

		// Setup a click listener
		availableDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, final View v, final int pos, final long id) {
				final SerialPortItem device = (SerialPortItem) av.getItemAtPosition(pos);

				// Section header rows carry no real port, so a click on one leaves the selection
				// as it is.
				if (device instanceof SerialPortListAdapter.SectionHeader)
					return;

				portDialog.setPortType(device.getPortType());
				portDialog.setPortName(device.getPortName());
				// The name is refreshed before the spinner, since the spinner's listener only
				// updates the labels and not the name field.
				updatePortName();
				updatePortClassSelection();
			}
		});

		updatePortName();
		updatePortClassSelection();

		// Stops a search left from an earlier bind so two threads never poll at once.
		if (searchTask != null)
			searchTask.cancel();

		searchTask = new DeviceSearchTask(u());
		(new Thread(searchTask, "TSearchForDevicesRunnable")).start();
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		// Stops the search only when one is running, then stops discovery in the registry; nulling
		// the field means a second close does nothing here.
		if (searchTask != null) {
			searchTask.cancel();
			searchTask = null;
			SerialPortRegistry.stopDiscovery();
		}

		if (positiveResult) {
			// Whatever the user typed wins over the name chosen from the list.
			portDialog.setPortName(portNameField.getText().toString());
			String portName = portDialog.getPortName();

			SerialPortItem.PortType portClass = portDialog.getPortType();
			// ':' separates the port type from the port name in the stored value
			if (portClass == SerialPortItem.PortType.TCPIP ||
				portClass == SerialPortItem.PortType.Bluetooth)
				portName = portDialog.getPortName().replaceAll(":", ";");

			// Turns the displayed UNIX name back into its device path before it is stored.
			if (portClass == SerialPortItem.PortType.UNIX)
				portName = SerialPortPaths.toDevicePath(portDialog.getPortName());

			final String key = portDialog.getPortType().toString() + ":" + portName;
			// The value is only stored when the preference's change listener accepts it.
			if (portDialog.callChangeListener((Object) key))
				portDialog.setValue(key);
		
		}
	}

	private class DeviceSearchTask extends BackgroundTask {
		/**
		 * The last port list pushed to the adapter, keyed by port key; it is only used to tell
		 * whether a new scan changed anything.
		 */
		private final HashMap<String, SerialPortItem> devicesByKey = new HashMap<String, SerialPortItem>();
		private final Activity activity;

		DeviceSearchTask(Activity activity) {
			super(2000);
			this.activity = activity;
		}

		/**
		 * Returns true when the sets of keys differ. For stored keys {A, B} and a scan of [A, C],
		 * the sizes match, C is not found and the result is true. Two empty lists give false. The
		 * first loop matches keys exactly and the second ignores case.
		 */
		private boolean differsFrom(List<SerialPortItem> devices) {
			if (devices.size() == 0 && devicesByKey.size() == 0)
				return false;

			if (devices.size() != devicesByKey.size())
				return true;

			for (SerialPortItem device : devices) {
				if (!devicesByKey.containsKey(device.getKey()))
					return true;
			}

			for (SerialPortItem device : devicesByKey.values()) {
				boolean found = false;
				for (SerialPortItem d : devices)
					if (device.getKey().equalsIgnoreCase(d.getKey())) {
						found = true;
						break;
					}
				if (!found)
					return true;
			}

			return false;
		}

		@SuppressWarnings("ConstantConditions")
        @Override
		protected void searchDevices() {
            // Must use the same three-way choice as the list built in onBindDialogView, or the
            // refresh would swap in another set of ports.
            List<SerialPortItem> devices = AppServices.getInstance().getDeviceInfo().isK17()
				? SerialPortRegistry.getK17Ports(activity)
				: AppServices.getInstance().getApplicationName().equals("AndroInwent")
					? SerialPortRegistry.getInventappPorts(activity)
					: SerialPortRegistry.getAllPorts(activity);
			// The adapter is only touched when the ports changed, which avoids redrawing the list
			// on every unchanged scan.
			if (differsFrom(devices)) {
				devicesByKey.clear();
				for (SerialPortItem device : devices)
					devicesByKey.put(device.getKey(), device);

				final List<SerialPortItem> _devices = devices;

				// Adapter changes must run on the UI thread, so the new list is handed over
				// through runOnUiThread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						deviceAdapter.setItems(_devices);
						deviceAdapter.notifyDataSetChanged();
					}
				});
			}
		}
	}
}
