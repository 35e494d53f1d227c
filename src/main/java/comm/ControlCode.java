package comm;

/**
 * Names of the ASCII control characters that the printers answer with (ACK, NAK, ...), for the
 * port traffic log.
 */
public final class ControlCode {

	private static final String[] NAMES = { "NUL", "SOH", "STX", "ETX", "EOT", "ENQ", "ACK", "BEL", "BS", "HT", "LF",
			"VT", "FF", "CR", "SO", "SI", "DLE", "DC1", "DC2", "DC3", "DC4", "NAK", "SYN", "ETB", "CAN", "EM", "SUB", "ESC",
			"FS", "GS", "RS", "US" };

	private ControlCode() {
	}

	/** "<ACK>" for a control byte, else the byte in hex, e.g. "<0x41>". */
	public static String describe(byte b) {
		int v = b & 0xff;
		return v < NAMES.length ? "<" + NAMES[v] + ">" : String.format("<0x%02X>", v);
	}
}
