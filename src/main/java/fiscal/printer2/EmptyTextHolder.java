/*
 * Print result that holds a single private text field, initially null.
 */
package fiscal.printer2;

public class EmptyTextHolder implements FiscalPrinter.PrintResult {
	private String text = null;

}
