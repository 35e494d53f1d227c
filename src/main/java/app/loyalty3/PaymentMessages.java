/*
 * Lazily created singleton that serves localized payment texts from its named bundle, used for the
 * error messages in the coupon and campaign classes.
 */
package app.loyalty3;

import app.text.LocalizedText;

public class PaymentMessages extends LocalizedText {

	private static PaymentMessages instance = null;

	public static PaymentMessages getInstance() {
		if (instance == null) {
			instance = new PaymentMessages();
		}
		// The bundle is reloaded on every getInstance call, not only when the instance is first
		// created.
		instance.loadBundle();
		return instance;
	}

	private PaymentMessages() {
	}

	@Override
	public String getBundleName() {
		return "pl.com.galnolix.coupons.pcl.payments.messages";
	}

}
