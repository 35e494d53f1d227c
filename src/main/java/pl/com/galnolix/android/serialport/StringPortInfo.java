package pl.com.galnolix.android.serialport;

import fiscal.text.StringUtils;

/**
 * Implementacja informacji o porcie opartej o string.
 * <p>
 * String powinien zawierać typ portu i adres.
 * <p> 
 * @see UsbDevicePortInfo
 * @see NativePortInfo
 */
class StringPortInfo implements SerialPortInfo {
	private final String address;
	private final PortType type;
	
	/**
	 * Tworzy instancję informacji o porcie.
	 * <p>
	 * Dopuszczalne są następujące formaty portInfo:<br>
	 * <ul>
	 * <li> Native:/dev/ttyHSL1</li>
	 * <li> Native:/dev/ttyS3</li>
	 * <li> USBSerial:Prolific PL2303-433673A9,PL2303,0x067b,0x2303</li>
	 * <li> USBSerial:FTDI FT232R USB UART ASD-XC00BASC005,FT232R USB UART,0x0403,0x6001</li>
	 * <li> Bluetooth:00;11;22;33;44;55</li>
	 * </ul>
	 * @param portInfo opis portu
	 */
    StringPortInfo( String portInfo ) {
    	// Unknown or unreadable input falls back to a Native port with address "?".
    	PortType localType = PortType.Native;
    	String address="?";
    	
	    // Only the first comma-separated field is parsed; the rest is ignored.
	    String[] info = StringUtils.split( portInfo, "," );
		if ( info.length > 0 ) {
			// Only the part after the first colon becomes the address; later colons would cut it
			// off, which is why keys encode them as ";".
			String[] addressPart = info[ 0 ].split( ":" );
			try {
				localType = PortType.valueOf( addressPart[ 0 ]);
			}
			catch( Throwable exc ) {
				localType = PortType.Native;
			}
	        if ( addressPart.length >= 2 ) {
		        address = addressPart[ 1 ] ;
		        // Turns "00;11;22" back into the MAC form "00:11:22".
		        if (( localType == PortType.TCPIP ) || ( localType == PortType.Bluetooth ))
		        	address = address.replaceAll( ";", ":" ); 
	        }
		}
    	this.address = address;
    	this.type = 	localType; 
    }

	@Override
	public PortType getType() {
		return type;
	}

	@Override
	public String getKey() {
		// Inverse of the parsing above, so parsing a key gives back the same type and address.
		return type + ":" + address.replace( ':', ';' );
	}

	@Override
	public String getAddress() {
		return address;
	}
	
	@Override
	public String toString() {
		return getKey();
	}
}
