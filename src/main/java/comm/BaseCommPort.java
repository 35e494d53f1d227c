/*
 * Turns a configuration line into port settings and passes them to the subclass's open2, filling
 * defaults for anything not given.
 */
package comm;

import java.util.ArrayList;
import java.util.List;
import comm.CommPort.BaudRate;
import comm.CommPort.DataBits;
import comm.CommPort.Parity;
import comm.CommPort.StopBits;
import fiscal.text.StringUtils;

public abstract class BaseCommPort {

	public abstract void open2(String address, BaudRate baudRate, DataBits dataBits, StopBits stopBits, Parity parity)
			throws CommException;

	/**
	 * Tokens split on '|' or ',' are either Key:Value or a bare value; the first token is always
	 * the port whatever its key, and a later Port: entry overrides it. Values must equal enum
	 * constant names exactly, and unknown keys or names are ignored so the default applies.
	 * Example: "COM2,Speed:BR115200" opens COM2 at 115200 baud with 8 data bits, 1 stop bit and no
	 * parity.
	 */
	public void openByConfig(String config) throws CommException {
		List<String> arr;
		String port;
		BaudRate baud;
		DataBits dataBits;
		Parity parity;
		StopBits stopBits;
		int i, itemLen;

		arr = new ArrayList<String>();
		itemLen = StringUtils.countTokens(config, "|,");
		for (i = 0; i < itemLen; i++) {
			String item = StringUtils.getToken(config, i, "|,").trim();
			arr.add(item);
		}
		port = null;
		baud = null;
		dataBits = null;
		stopBits = null;
		parity = null;
		for (i = 0; i < arr.size(); i++) {
			String key = StringUtils.getToken(arr.get(i), 0, ":").trim();
			// A token without a colon serves as both key and value.
			String value = arr.get(i).indexOf(':') < 0 ? key : StringUtils.getToken(arr.get(i), 1, ":").trim();
			if (key.compareTo("Port") == 0 || i == 0) {
				port = value;
			} else if (key.equals("Speed")) {
				for (BaudRate br : BaudRate.values())
					if (value.compareTo(br.name()) == 0) {
						baud = br;
						break;
					}
			} else if (key.equals("Parity")) {
				for (Parity p : Parity.values())
					if (value.compareTo(p.name()) == 0) {
						parity = p;
						break;
					}
			} else if (key.equals("StopBits")) {
				for (StopBits sb : StopBits.values())
					if (value.compareTo(sb.name()) == 0) {
						stopBits = sb;
						break;
					}
			} else if (key.equals("DataBits")) {
				for (DataBits db : DataBits.values())
					if (value.compareTo(db.name()) == 0) {
						dataBits = db;
						break;
					}
			}
		}
		// port can be null here only when the config produced no tokens, since the first token
		// always sets it.
		if (port == null) {
			throw new CommException("Nieprawidłowy port: " + config);
		} else {
			/* domyślnie 9600, 8, 1, None */
			if (baud == null) {
				baud = BaudRate.BR__9600;
			}
			if (parity == null) {
				parity = Parity.PARITY_NONE;
			}
			if (dataBits == null) {
				dataBits = DataBits.DATABITS_8;
			}
			if (stopBits == null) {
				stopBits = StopBits.STOPBITS_1;
			}
			open2(port, baud, dataBits, stopBits, parity);
		}
	}

}
