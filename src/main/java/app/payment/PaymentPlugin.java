/*
 * Card payment device that reports fixed status values and hands each payment to a new
 * PaymentSession. Its flags are constants: busy and active are true, while initialized, enabled,
 * open, ready and in-error are false, and dispose does nothing.
 */
package app.payment;

import app.report.PrefStore;

import app.tlv.CardPaymentUi;
import app.tlv.EventHandler;
import app.tlv.PaymentDevice;

import io.printer.connection.AppLogger;

class PaymentPlugin implements PaymentDevice {

	final PrefStore settings;
	/**
	 * Read by PaymentSession through its plugin reference for all of the session's logging.
	 */
	final AppLogger log;
		
	PaymentPlugin(PrefStore settings, AppLogger log) {		
		this.settings = settings;
		this.log = log;
	}

	@Override
	public boolean isInitialized() {
		return false;
	}

	@Override
	public String getStatus() {
		return "Polskie ePłatności (PayApp)";
	}
	
	@Override
	public boolean isBusy() {
		return true;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public void dispose() {
		// no-operation
	}

	@Override
	public boolean isOpen() {
		return false;
	}

	@Override
	public boolean isReadyToUse() {
		return false;
	}

	@Override
	public boolean isInError() {
		return false;
	}

	@Override
	public String getName() {
		return "PeP2";
	}

	@Override
	public EventHandler createSession(CardPaymentUi ui) {
		return new PaymentSession(ui,this);
	}

	@Override
	public boolean isActive() {
		return true;
	}

}
