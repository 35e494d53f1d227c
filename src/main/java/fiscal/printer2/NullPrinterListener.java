/*
 * Printer control with empty open and close that always reports ready and supports any capability.
 */
package fiscal.printer2;

public class NullPrinterListener implements PrinterControl {

	@Override
	public boolean supports(int capability) {
		return true;
	}

	@Override
	public void open() {
	}

	@Override
	public void close() {
	}

	@Override
	public boolean isReady() {
		return true;
	}
}
