/*
 * Edits the Tango serial settings in a preference dialog. The port name is kept in the "Tango"
 * PrefStore under "RS232". Speed, data size, stop bits and parity are read from and written to a
 * K17Service bound while the dialog is open. onBindDialogView picks a port list by device type,
 * selects the saved port, attaches radio listeners that record each group's checked child index,
 * and starts the binding. When the service connects, or the port changes while connected, the
 * radio groups are filled from the service's values for that port. onDialogClosed saves a changed
 * port name, pushes the four indexes to the service on OK, and then unbinds.
 */
package pl.com.galnolix.android.andropos.commonui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import app.report.PrefStore;
import app.report.ReportException;

import app.ui.AppContext;
import app.ui.PrefsNamespace;

import device2.DeviceTypeDetector;

import k17.ipc.K17Service;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityPreferences;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class TTangoRS232Preference extends DialogPreference {	
		private ServiceConnection connection;
		/**
		 * Set on connect and cleared on disconnect. While it is null, line parameters are neither
		 * read nor written.
		 */
		private K17Service service;
		private Context context;
		
		private Spinner portSpinner;
		private RadioGroup speedGroup;
		private RadioGroup sizeGroup;
		private RadioGroup stopGroup;
		private RadioGroup parityGroup;
		private final PrefStore settings;
		/**
		 * Child index of the checked button in each group, kept current by the group listeners and
		 * encoded in onDialogClosed.
		 */
		private int speedIndex;
		private int sizeIndex;
		private int stopIndex;
		private int parityIndex;
		private String[] ports;
		/**
		 * Despite its name, true means the port selection changed after binding. It gates saving
		 * the port name.
		 */
		private boolean suppressChanges;

		public TTangoRS232Preference(Context context, AttributeSet attrs) {
			super(context, attrs);
			this.settings= AppContext.getInstance().getPrefs("Tango");
			
			setDialogLayoutResource(R.layout.lt_tango_rs232_params);
			setPositiveButtonText(R.string.app_ok);
			setNegativeButtonText(R.string.app_cancel);
			
			this.context= context;
		}

		/**
		 * Selects the saved port name, defaulting to "COM1". If that name is not in the current
		 * list, the spinner stays on position 0, which was set just before.
		 */
		private void selectSavedPort() {
			PrefStore settings= AppContext.getInstance().getPrefs("Tango");
			String savedPortName= settings.readStringOr("RS232", "COM1");
			for(int i= 0; i < ports.length; i++)
			{
				if(savedPortName.equals(ports[i])) {
					portSpinner.setSelection(i);
					break;
				}
			}
		}

		protected void markChanged() {
			suppressChanges= true;
		}

		@Override
		public void onBindDialogView(View view) {
			int specialPortsId = R.array.preferences_tango__port_listValues;
			// The port list depends on the device type. The K30_NextPro check runs last, so its
			// list replaces any earlier choice.
			if(TAppAndroPos.getInstance().getDeviceProfile().getDeviceType().isOneOf(DeviceTypeDetector.DeviceType.K19_One, DeviceTypeDetector.DeviceType.K31_OnePro))
			{
				specialPortsId = R.array.preferences_tango__port_listValues_k19;
			}
			
			if(TAppAndroPos.getInstance().getDeviceProfile().getDeviceType().isOneOf(DeviceTypeDetector.DeviceType.K30_NextPro))
			{
				specialPortsId = R.array.preferences_tango__port_listValues_kPro;
			}

			ports = context.getResources().getStringArray(specialPortsId);
			ArrayAdapter<CharSequence> portSpinnerAdapter = new ArrayAdapter<CharSequence>(view.getContext(), android.R.layout.simple_spinner_dropdown_item, ports);
			portSpinner = (Spinner) view.findViewById(R.id.sp_port);
			portSpinner.setAdapter(portSpinnerAdapter);
			portSpinner.setSelection(0);
			selectSavedPort();

			PortSelectionListener portListener = new PortSelectionListener();
			// Each port selection marks the dialog changed and, while connected, reloads the radio
			// groups for that port.
			portSpinner.setOnItemSelectedListener(portListener);

			speedGroup = (RadioGroup) view.findViewById(R.id.rg_speed);
			speedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// The stored value is the button's position among the group's children, not
					// its view id, so the order of buttons in the layout defines the encoding.
					View radio = group.findViewById(checkedId);
					speedIndex = group.indexOfChild(radio);
				}
			});

			sizeGroup = (RadioGroup) view.findViewById(R.id.rg_size);
			sizeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					View radio = group.findViewById(checkedId);
					sizeIndex = group.indexOfChild(radio);
				}
			});

			stopGroup = (RadioGroup) view.findViewById(R.id.rg_stop);
			stopGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					View radio = group.findViewById(checkedId);
					stopIndex = group.indexOfChild(radio);
				}
			});

			parityGroup = (RadioGroup) view.findViewById(R.id.rg_parity);
			parityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					View radio = group.findViewById(checkedId);
					parityIndex = group.indexOfChild(radio);
				}
			});

			// bind to the K17 service to read and write the serial port parameters
			connection = new ServiceBinding();
			// The service is addressed by an explicit component name. With flags 0, the binding
			// connects only if the service is already running.
			Intent bindIntent = new Intent() {
				{
					setClassName("pl.aldelin.k17jsrv", "pl.aldelin.k17jsrv.K17JService");
				}
			};
			context.bindService(bindIntent, connection, 0);
			// Reset last so the setup above does not count as a change.
			suppressChanges= false;
		}

		@Override 
		protected void onDialogClosed(boolean positiveResult) {
			// The port name is saved separately from the line parameters and only when it changed.
			// A failed save is printed, and the rest of closing still runs.
			if (suppressChanges && positiveResult)
			{
				try {
					settings.putString("RS232", ports[portSpinner.getSelectedItemPosition()]);
					((PrefsNamespace) settings).commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try
			{
				// Line parameters are pushed on every OK while connected, whether or not the
				// radios changed.
				if (positiveResult && service != null) {
					// Example encoding: speed index 2, size index 1, stop index 1 and parity index
					// 2 give speed 3, size 2<<4 = 32, stop 1<<8 = 256 and parity 2<<12 = 8192.
					int speed = speedIndex + 1;
					int size = (sizeIndex + 1) << 4;
					int stop = stopIndex << 8;
					int parity = parityIndex << 12;
					// Service port numbers are the 1-based spinner position, shifted by one more
					// on K30_NextPro. Position 0 becomes port 1, or port 2 on that device.
					int port = portSpinner.getSelectedItemPosition() + 1;
					if(TAppAndroPos.getInstance().getDeviceProfile().getDeviceType() == DeviceTypeDetector.DeviceType.K30_NextPro)
						port++;
					service.setLayout(port, speed, size, stop, parity);
					((ActivityPreferences)context).reload();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The binding made on opening is released on every closing, whether or not the service
			// connected.
			if (connection != null) {
			    try {
			        context.unbindService(connection);
			    } catch (IllegalArgumentException e) {
			        e.printStackTrace();
			    }
			    connection = null;
			}
		}
		
		/**
		 * Receives the binder and fills the radio groups for the currently selected port.
		 */
		class ServiceBinding implements ServiceConnection {
			@Override
			public void onServiceConnected(ComponentName classname, IBinder obj) {
				service = K17Service.Stub.asInterface(obj);
				try {
					int port = portSpinner.getSelectedItemPosition() + 1;
					if(TAppAndroPos.getInstance().getDeviceProfile().getDeviceType() == DeviceTypeDetector.DeviceType.K30_NextPro)
						port++;
					// Decoding mirrors onDialogClosed: a size value of 32 gives (32>>4) - 1 = 1,
					// the second size button. A value outside a group's range leaves that group
					// unchanged; speed accepts 0 to 4 and the other groups 0 to 2.
					int speed = service.getErrorCode(port) - 1;
					int size = (service.getParam(port) >> 4) - 1;
					int stop = service.getCounter(port) >> 8;
					int parity = service.getDeviceState(port) >> 12;

					if (speed >= 0 && speed <= 4) {
						RadioButton radio = (RadioButton) speedGroup.getChildAt(speed);
						// Checking a button fires the group listener, which updates the matching
						// index field.
						radio.setChecked(true);
					}
					if (size >= 0 && size <= 2) {
						RadioButton radio = (RadioButton) sizeGroup.getChildAt(size);
						radio.setChecked(true);
					}
					if (stop >= 0 && stop <= 2) {
						RadioButton radio = (RadioButton) stopGroup.getChildAt(stop);
						radio.setChecked(true);
					}
					if (parity >= 0 && parity <= 2) {
						RadioButton radio = (RadioButton) parityGroup.getChildAt(parity);
						radio.setChecked(true);
					}
				} catch (RemoteException e) {
					// A remote failure stops the reading, and groups already set keep their new
					// checks.
					e.printStackTrace();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName classname) {
				service = null;
			}
		}
		
		/**
		 * Repeats the onServiceConnected read for the newly chosen position, so the radios show
		 * that port's current parameters.
		 */
		protected class PortSelectionListener implements AdapterView.OnItemSelectedListener {
			@Override
			public void onItemSelected(AdapterView<?> a, View v, int position, long id) {
				markChanged();
				try
				{
					if (service != null)
					{
						// Uses the same port mapping as onDialogClosed: position plus one, plus
						// one more on K30_NextPro.
						int port = position + 1;
						if(TAppAndroPos.getInstance().getDeviceProfile().getDeviceType() == DeviceTypeDetector.DeviceType.K30_NextPro)
							port++;
						int speed = service.getErrorCode(port) - 1;
						int size = (service.getParam(port) >> 4) - 1;
						int stop = service.getCounter(port) >> 8;
						int parity = service.getDeviceState(port) >> 12;
	
						if (speed >= 0 && speed <= 4) {
							RadioButton radio = (RadioButton) speedGroup.getChildAt(speed);
							radio.setChecked(true);
						}
						if (size >= 0 && size <= 2) {
							RadioButton radio = (RadioButton) sizeGroup.getChildAt(size);
							radio.setChecked(true);
						}
						if (stop >= 0 && stop <= 2) {
							RadioButton radio = (RadioButton) stopGroup.getChildAt(stop);
							radio.setChecked(true);
						}
						if (parity >= 0 && parity <= 2) {
							RadioButton radio = (RadioButton) parityGroup.getChildAt(parity);
							radio.setChecked(true);
						}
					}
				}
				catch(RemoteException e)
				{
					e.printStackTrace();
				}
			}
		
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		}
	}
