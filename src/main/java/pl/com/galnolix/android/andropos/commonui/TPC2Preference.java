/*
 * Dialog preference that edits a port choice and its serial settings (speed, data size, stop bits
 * and parity) held by a bound K17Service. Binding the dialog view builds the controls, fills the
 * port spinner from a device-specific string array and binds the service. Once the service
 * connects, its current values for argument 12 are shown by selecting the matching spinner item
 * and radio buttons. Radio listeners copy each checked position into the index fields, which a
 * positive close packs and writes back, and every close unbinds the connection made at opening.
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
import android.widget.TextView;

import k17.ipc.K17Service;

import device2.DeviceTypeDetector;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class TPC2Preference extends DialogPreference{
	
	private RadioGroup speedGroup;
	private RadioGroup sizeGroup;
	private RadioGroup stopGroup;
	private RadioGroup parityGroup;
	private Spinner portSpinner;
	private TextView speedLabel;
	private TextView sizeLabel;
	private TextView stopLabel;
	private TextView parityLabel;
	
	/**
	 * Set only while the service is connected and cleared on disconnect, so a close before
	 * connection saves nothing.
	 */
	private K17Service service;
    private ServiceConnection connection;
	
	/**
	 * These change only through the radio listeners, so a group that is never checked keeps its
	 * previous index, which starts at 0.
	 */
	private int speedIndex;
	private int sizeIndex;
	private int stopIndex;
	private int parityIndex;
	private Context context;
	
	public TPC2Preference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setDialogLayoutResource(R.layout.lt_pc2_params);
        setPositiveButtonText(R.string.app_ok);
        setNegativeButtonText(R.string.app_cancel);
        this.context = context;
	}

    @Override
    public void onBindDialogView(View view) {
    	
    	speedGroup = (RadioGroup) view.findViewById(R.id.rg_speed);
    	// Checking a button programmatically in onServiceConnected also fires these listeners, so
    	// values loaded from the service reach the index fields without any user action.
    	speedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				View radioButton = group.findViewById(checkedId);
                speedIndex = group.indexOfChild(radioButton);
			}
		});
    	
    	sizeGroup = (RadioGroup) view.findViewById(R.id.rg_size);
    	sizeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				View radioButton = group.findViewById(checkedId);
                sizeIndex = group.indexOfChild(radioButton);
			}
		});
    	
    	stopGroup = (RadioGroup) view.findViewById(R.id.rg_stop);
    	stopGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				View radioButton = group.findViewById(checkedId);
                stopIndex = group.indexOfChild(radioButton);
			}
		});
    	
    	parityGroup = (RadioGroup) view.findViewById(R.id.rg_parity);
    	parityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				View radioButton = group.findViewById(checkedId);
                parityIndex = group.indexOfChild(radioButton);
			}
		});
    	
    	speedLabel = (TextView) view.findViewById(R.id.tv_speed);
        sizeLabel = (TextView) view.findViewById(R.id.tv_size);
        stopLabel = (TextView) view.findViewById(R.id.tv_stop);
        parityLabel = (TextView) view.findViewById(R.id.tv_parity);
    	
    	int nListResId;
    	
    	// The K30_NextPro check comes second, so its list wins over both other lists.
    	if (TAppAndroPos.getInstance().getDeviceProfile().getDeviceType().isOneOf(
    			DeviceTypeDetector.DeviceType.K19_One,
    			DeviceTypeDetector.DeviceType.K31_OnePro))
			nListResId = R.array.preferences_pc2_port_listValues_k19;
		else
			nListResId = R.array.preferences_pc2_port_listValues;
    	
    	if (TAppAndroPos.getInstance().getDeviceProfile().getDeviceType().isOneOf(
    			DeviceTypeDetector.DeviceType.K30_NextPro))
    			nListResId = R.array.preferences_pc2_port_listValues_kPro;
    	
    	final String[] portItems = view.getResources().getStringArray(nListResId);
    	
        ArrayAdapter<String> portAdapter = new ArrayAdapter<String>(view.getContext(), 
        		android.R.layout.simple_spinner_dropdown_item, portItems);
        
        portSpinner = (Spinner) view.findViewById(R.id.sp_port);
        portSpinner.setAdapter(portAdapter);
        portSpinner.setSelection(0);
		portSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				
				// Spinner position 0 hides every speed, size, stop and parity control, while any
				// other position shows them.
				int visibility = position == 0 ? View.GONE : View.VISIBLE;
				
				speedGroup.setVisibility(visibility);
				sizeGroup.setVisibility(visibility);
				stopGroup.setVisibility(visibility);
				parityGroup.setVisibility(visibility);
				
				speedLabel.setVisibility(visibility);
		        sizeLabel.setVisibility(visibility);
		        stopLabel.setVisibility(visibility);
		        parityLabel.setVisibility(visibility);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		connection = new PortServiceConnection();
        final Intent serviceIntent = new Intent()
        {
            {
                setClassName("pl.aldelin.k17jsrv", "pl.aldelin.k17jsrv.K17JService");
            }
        };
        
        // With flags 0 the binding does not create the service, so the connected callback arrives
        // only if the service is already running.
        context.bindService(serviceIntent, connection, 0);
    }
    
    class PortServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// ServiceConnection callbacks run on the main thread, and the widgets already exist
			// because the bind happens at the end of onBindDialogView.
			TPC2Preference.this.service = K17Service.K17ServiceStub.asInterface(service);
			try
            {
                int port = TPC2Preference.this.service.getItemInfo(12);
                int speed = TPC2Preference.this.service.getErrorCode(12) - 1;
                // Each read undoes the packing done in onDialogClosed, so a value of 0x20 gives
                // size index (0x20 >> 4) - 1 = 1, the second button.
                int size = (TPC2Preference.this.service.getParam(12) >> 4) - 1;
                int stop = TPC2Preference.this.service.getCounter(12) >> 8;
                int parity = TPC2Preference.this.service.getDeviceState(12) >> 12;
                
                // This device's port numbers are one higher than the spinner positions, so service
                // port 1 selects spinner item 0, and onDialogClosed adds the one back.
                if (TAppAndroPos.getInstance().getDeviceProfile().getDeviceType() == DeviceTypeDetector.DeviceType.K30_NextPro)
                	port--;

                // A value outside a range leaves that control as the layout set it, so no index
                // field changes for it.
                if (port >= 0 && port <= 3)
                    portSpinner.setSelection(port);
                
                if (speed >= 0 && speed <= 4)
                    ((RadioButton) speedGroup.getChildAt(speed)).setChecked(true);
                    
                if (size >= 0 && size <= 2)
                    ((RadioButton) sizeGroup.getChildAt(size)).setChecked(true);
                    
                if (stop >= 0 && stop <= 2)
                    ((RadioButton) stopGroup.getChildAt(stop)).setChecked(true);
                
                if (parity >= 0 && parity <= 2)
                    ((RadioButton) parityGroup.getChildAt(parity)).setChecked(true);
            }
            catch (RemoteException e)
            {
                // If the read fails partway, the controls already set keep their loaded values and
                // the rest stay as they were.
                e.printStackTrace();
            }
			
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			TPC2Preference.this.service = null;
			
		}
    };

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        try
        {
            if (positiveResult && service != null)
            {
            	// For example, speed index 2, size 1, stop 1 and parity 2 give 3, 32, 256 and
            	// 8192, which is the inverse of the shifts applied when the values were read.
            	int nPort = portSpinner.getSelectedItemPosition();
            	
            	if (TAppAndroPos.getInstance().getDeviceProfile().getDeviceType() == DeviceTypeDetector.DeviceType.K30_NextPro)
            		nPort++;
            	
            	// Serial parameters are packed into separate bit fields
            	int nSpeed = speedIndex + 1;
            	int nSize = (sizeIndex + 1) << 4;
            	int nStop = stopIndex << 8;
            	int nParity = parityIndex << 12;
            	
            	service.setPosition(12, nPort);
                service.setLayout(12, nSpeed, nSize, nStop, nParity);
            }
        }
        catch (Exception ex)
        {
            // A failed remote call or cast is only logged, and the unbind below still runs.
            ex.printStackTrace();
        }

        // The dialog binds again on every opening, so each closing releases that binding,
        // whether or not the service connected.
        if (connection != null)
        {
            try
            {
                // Unbinding a connection that is not registered throws IllegalArgumentException,
                // which is caught here. Nulling the field stops a second close from unbinding
                // twice.
                context.unbindService(connection);
            }
            catch (IllegalArgumentException ex)
            {
                ex.printStackTrace();
            }
            connection = null;
        }
    }
}
