/*
 * Holds the classification, printer error number and text of one printer error for
 * PrinterException, with the receipt state starting as UNKNOWN.
 */
package fiscal.printer2;

public class ErrorDetails
implements PrinterException.ErrorInfo {

	/**
	 * description must not be null, since new String throws on null.
	 */
	ErrorDetails(PrinterException.ErrorCode code, int number, String description) {
		this.code = code;
		this.number = number;
		this.description = new String(description);
		this.state = PrinterException.ReceiptState.UNKNOWN;
	}

	private PrinterException.ErrorCode code;
	private int number;
	private String description;
	private PrinterException.ReceiptState state;

	@Override
	public PrinterException.ErrorCode getCode() {
		return code;
	}
	@Override
	public int getErrorNumber() {
		return number;
	}

	@Override
	public String getDescription() {
		return description;
	}

}
