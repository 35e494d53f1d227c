package fiscal.printer2;

/**
 * Base of the Delio 403 driver family (drivers extend it, see the driver factory); for now it
 * holds only the description-line kind that app.receipt.Receipt and the drivers read from the
 * setting PrintLineDescription (matched by name in upper case). The driver base itself is
 * still to be joined by the drivers' owner.
 */
public class BasePrinter {

	/** Which extra text goes with a sale line: none, description 1..5, dispenser number, product code text or barcode. */
	public enum LineType {
		NONE, DESC1, DESC2, DESC3, DESC4, DESC5, DISPNO, TEXT, CODE
	}
}
