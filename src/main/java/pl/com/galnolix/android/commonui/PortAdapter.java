/*
 * Builds the rows of a serial port picker list from SerialPortInfo items. setItems fills the
 * adapter, and when the list is empty it adds a single EmptyPortItem so the list still has one
 * row. getView checks each item: the placeholder (or a null item) gets the empty-row layout, and a
 * real port gets a row whose type text, address, description and icon depend on its PortType.
 */
package pl.com.galnolix.android.commonui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.DrawableIds;
import pl.com.galnolix.android.andropos.R;
import app.resources.ResourceIds2;

import java.util.List;

import pl.com.galnolix.android.serialport.SerialPortInfo;
import pl.com.galnolix.android.serialport.UnixPortInfo;

class PortAdapter extends ArrayAdapter<SerialPortInfo> {

	/**
	 * Placeholder item used only by setItems; getType returns null, so getView must recognise it
	 * before touching the type.
	 */
	static class EmptyPortItem implements SerialPortInfo {
		@Override
		public SerialPortInfo.PortType getType() {
			return null;
		}

		@Override
		public String getKey() {
			return "";
		}

		@Override
		public String getAddress() {
			return "";
		}
	}

	/**
	 * Layout used for real port rows; the constructor hands the same layout to the base adapter.
	 */
	private int layoutId = R.layout.port_list_item;

	PortAdapter(Context context, List<SerialPortInfo> p) {
		super(context, R.layout.port_list_item);
		setItems(p);
	}

	/**
	 * Replaces all items. An empty list leaves exactly one EmptyPortItem, so getCount is 1 rather
	 * than 0.
	 */
	void setItems(List<SerialPortInfo> p){
		clear();
		if(p.size() != 0) {
			addAll(p);
		}else{
			add(new EmptyPortItem());
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a new row on every call and does not use convertView.
		LayoutInflater inflater = LayoutInflater.from(getContext());
		SerialPortInfo portInfo = getItem(position);
		View portRow;
		if(portInfo instanceof EmptyPortItem || portInfo == null){
			portRow = inflater.inflate(R.layout.port_list_empty, parent, false);
		}else {

			portRow = inflater.inflate(layoutId, parent, false);

			TextView txtType = (TextView) portRow.findViewById(R.id.portType);
			TextView txtAddress = (TextView) portRow.findViewById(R.id.portAddress);
			TextView txtDescription = (TextView) portRow.findViewById(R.id.portDescription);
			TextView txtInfo = (TextView) portRow.findViewById(R.id.portInfo);
			ImageView imgPortIcon = (ImageView) portRow.findViewById(R.id.portIcon);

			// Starts from the enum's text and the raw address; the switch below may overwrite
			// both.
			txtType.setText(portInfo.getType().toString());
			txtAddress.setText(portInfo.getAddress());
			// Both lines are forced to black whatever colour the layout sets.
			txtDescription.setTextColor(Color.BLACK);
			txtInfo.setTextColor(Color.BLACK);

			// PortType values not listed here keep the type and address text, while the
			// description and icon stay as the layout defines them.
			switch (portInfo.getType()){
				case Native:
					txtDescription.setText(ResourceIds2.portNativeDescription);
					imgPortIcon.setImageResource(DrawableIds.portNative);
					break;
				case Bluetooth:
					txtDescription.setText(ResourceIds2.portSerialDescription);
					imgPortIcon.setImageResource(DrawableIds.portBluetooth);
					// Bluetooth rows show the key in place of the address set above.
					txtAddress.setText(portInfo.getKey());
					break;
				case USBSerial:
					txtDescription.setText(ResourceIds2.portSerialDescription);
					imgPortIcon.setImageResource(DrawableIds.portUsb);
					break;
				case FTDIHost:
				case FTDIAccessory:
					txtDescription.setText(ResourceIds2.portFtdiDescription);
					imgPortIcon.setImageResource(DrawableIds.portUsb);
					break;
				case CommonUSB:
					txtDescription.setText(ResourceIds2.portCommonUsbDescription);
					imgPortIcon.setImageResource(DrawableIds.portUsb);
					break;
				case EXAR_XR21V14xx:
					txtDescription.setText(ResourceIds2.portExarDescription);
					imgPortIcon.setImageResource(DrawableIds.portUsb);
					break;
				// UNIX rows swap the type text for a resource string and pass the address through
				// UnixPortInfo.fromAldelinPath before showing it.
				case UNIX:
					txtType.setText(ResourceIds2.portUnixType);
					txtAddress.setText(UnixPortInfo.fromAldelinPath(portInfo.getAddress()));
					txtDescription.setText(ResourceIds2.portUnixDescription);
					imgPortIcon.setImageResource(DrawableIds.portNative);
					break;

			}
		}
		return portRow;
	}
}
