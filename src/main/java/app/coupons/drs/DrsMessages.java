/*
 * Lazily created singleton that supplies the DRS message texts from a named resource bundle.
 * getInstance calls loadBundle on every call, not only the first.
 */
package app.coupons.drs;

import app.text.LocalizedText;

public class DrsMessages extends LocalizedText {

	private DrsMessages(){
	};

	private static DrsMessages instance;
	
	public static DrsMessages getInstance() {
		if(instance == null)
			instance = new DrsMessages();
		instance.loadBundle();
		return instance;
	}

	@Override
	public String getBundleName() {
		return "pl.com.galnolix.coupons.drs.messages";
	}
}
