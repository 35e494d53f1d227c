package pl.com.galnolix.android.serialport;

public class UnixPortInfo implements SerialPortInfo {
	
	private final String path;
	
	UnixPortInfo(String path) {
		this.path = path;
	}
	
	/**
	 * Konwertuje nazwę portu na ciąg podstawiany przez
	 * Envelope.
	 * <p>
	 * Jeżeli nazwa portu nie została zmapowana jest zwracana
	 * bez zmian.
	 */
	public static String toAldelinPath( String portName ) { 
		// Maps only COM1 to COM3; throws on a null name.
		if ( portName.equals("COM1"))
			return "pl.aldelin.k17.ports.ext1";
		else
		if ( portName.equals("COM2"))
			return "pl.aldelin.k17.ports.ext2";
		else
		if ( portName.equals("COM3"))
			return "pl.aldelin.k17.ports.ext3";
		return portName;
	}
	
	/**
	 * Dokonuje translacji podstawianego przez Envelope ciągu do 
	 * nazwy portu („pl.aldelin.k17.ports.ext1“ -> „COM1“). 
	 * W przypadku braku dopasowania zwraca przekazany ciąg bez zmian.
	 */
	public static String fromAldelinPath( String portName ) { 
		// Inverse of toAldelinPath, so a mapped name returns to itself after a round trip.
		if ( portName.equals("pl.aldelin.k17.ports.ext1"))
			return "COM1";
		else
		if ( portName.equals("pl.aldelin.k17.ports.ext2"))
			return "COM2";
		else
		if ( portName.equals("pl.aldelin.k17.ports.ext3"))
			return "COM3";
		return portName;
	}

	@Override
	public PortType getType() {
		return PortType.UNIX;
	}

	@Override
	public String getKey() {
		return PortType.UNIX.toString() + ":" + getAddress();
	}

	@Override
	public String getAddress() {
		return path;
	}

}
