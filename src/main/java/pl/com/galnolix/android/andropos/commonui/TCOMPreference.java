/*
 * Lets the user set the speed, data size, stop bits and parity of one serial port through a remote
 * K17Service. The port comes from the XML attribute "port": COM1, COM2 and COM3 become 1, 2 and 3.
 * Binding the dialog view wires each radio group to record the position of its checked button,
 * then binds to the service. When the service connects, ServiceConnector reads the current values
 * and checks the matching buttons. On a positive close the positions are encoded and sent with
 * setLayout, and the hosting activity reloads. Nothing is written if the dialog closes before the
 * service connects, because service is still null.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;

import k17.ipc.K17Service;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityPreferences;

/**
 * Preferences DialogPreference. TCommunication port PARAMS convigurator.
 */
public class TCOMPreference extends DialogPreference {

    private Context context;
	private ServiceConnection serviceConnection;
	private K17Service service; 
    private RadioGroup speed, size, stop, parity; 
    /**
     * port stays -1 when the attribute is missing or holds any other value; the service is then
     * still bound but never read or written. The index fields start at 0 and change only when a
     * button becomes checked.
     */
    private int speedIndex, sizeIndex, stopIndex, parityIndex, port = -1;

    public TCOMPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        for (int j = 0; j < attrs.getAttributeCount(); j++)
        	if ( attrs.getAttributeName(j).equalsIgnoreCase("port") ) {
        		// The attribute name is matched ignoring case, but the value must be exactly
        		// "COM1", "COM2" or "COM3".
        		if (attrs.getAttributeValue(j).equals("COM1"))
        			port = 1;
        		else if (attrs.getAttributeValue(j).equals("COM2"))
        			port = 2;
        		else if (attrs.getAttributeValue(j).equals("COM3"))
        			port = 3;
        	}
        
        setDialogLayoutResource(R.layout.lt_com_params);
        setPositiveButtonText(R.string.app_ok);
        setNegativeButtonText(R.string.app_cancel);
        
        this.context = context;
    }

    @Override
    public void onBindDialogView(View v) {
    	speed = (RadioGroup)v.findViewById(R.id.rg_speed);
    	// Each listener stores the checked button's position among its group's children, not its
    	// view id, so the order of buttons in the layout must match the encoding used in
    	// onDialogClosed and ServiceConnector.
    	speed.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {			
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				View rb = radioGroup.findViewById(i);
			    speedIndex = radioGroup.indexOfChild(rb);					    
			}
		});
		size = (RadioGroup)v.findViewById(R.id.rg_size);
	    size.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {		
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				View rb = radioGroup.findViewById(i);
			    sizeIndex = radioGroup.indexOfChild(rb);					    
			}
		});
		stop = (RadioGroup)v.findViewById(R.id.rg_stop);
	    stop.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {			
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				View rb = radioGroup.findViewById(i);
			    stopIndex = radioGroup.indexOfChild(rb);					    
			}
		});
		parity = (RadioGroup)v.findViewById(R.id.rg_parity);
	    parity.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {			
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				View rb = radioGroup.findViewById(i);
			    parityIndex = radioGroup.indexOfChild(rb);
			}
		});

		// create a new serviceConnection
		serviceConnection = new ServiceConnector();
		// The explicit component is set in the anonymous subclass's initializer. With flags 0 (no
		// BIND_AUTO_CREATE) the bind does not start the service, so the connection callback runs
		// only if that service is already running.
		Intent iService = new Intent() {
			{
				setClassName("pl.aldelin.k17jsrv", "pl.aldelin.k17jsrv.K17JService");
			}};
		// bind service
		context.bindService(iService, serviceConnection, 0);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
			try {
				if (service != null) {
			    	// Encoding example: speed 2, size 1, stop 0 and parity 2 give 3, 2<<4 = 32, 0
			    	// and 2<<12 = 8192, each passed as its own argument.
			    	int speedIndex_	= speedIndex + 1;
			    	int sizeIndex_	= (sizeIndex + 1) << 4;
			    	int stopIndex_	= stopIndex << 8;
			    	int parityIndex_= parityIndex << 12;
					if (port != -1)
						service.setLayout(port, speedIndex_, sizeIndex_, stopIndex_, parityIndex_);
					((ActivityPreferences)context).reload();
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        // The binding made on opening is released on every closing, whether or not the service
        // connected.
        if (serviceConnection != null) {
        	try {
        		context.unbindService(serviceConnection);
        	} catch (IllegalArgumentException e) {
        		e.printStackTrace();
        	}
        	serviceConnection = null;
        }
    }
    
	class ServiceConnector implements ServiceConnection
	{
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Each value is decoded as the inverse of the encoding in onDialogClosed. For example,
			// 32 >> 4 = 2, minus 1 gives 1, which checks the second size button. Out-of-range
			// results leave that group unchanged. Checking a button fires its listener, which
			// updates the matching index field.
			service = K17Service.K17ServiceStub.asInterface(binder);
			try {
				if (port != -1) {
			    	int speedIndex	= service.getErrorCode(port) - 1;
			    	int sizeIndex	= (service.getParam(port) >> 4) - 1;
			    	int stopIndex	= service.getCounter(port) >> 8;
			    	int parityIndex	= service.getDeviceState(port) >> 12;
					
					if ( (speedIndex >= 0) && (speedIndex <= 4)) ((RadioButton)speed.getChildAt(speedIndex)).setChecked(true);
					if ( (sizeIndex >= 0) && (sizeIndex <= 2)) ((RadioButton)size.getChildAt(sizeIndex)).setChecked(true);
					if ( (stopIndex >= 0) && (stopIndex <= 2)) ((RadioButton)stop.getChildAt(stopIndex)).setChecked(true);
					if ( (parityIndex >= 0) &&(parityIndex <= 2)) ((RadioButton)parity.getChildAt(parityIndex)).setChecked(true);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName name)
		{
			// Clearing the reference makes onDialogClosed skip the write if the service drops
			// while the dialog is open.
			service = null;
		}
		
	}

}
