/*
 * Creates the payment device, exposing the package-private PaymentPlugin only through the
 * PaymentDevice interface.
 */
package app.payment;

import app.report.PrefStore;

import app.tlv.PaymentDevice;

import io.printer.connection.AppLogger;

public class PaymentPluginFactory {
	
	public static PaymentDevice create(PrefStore settings, AppLogger log) {
		return new PaymentPlugin(settings, log);
	}
	
}
