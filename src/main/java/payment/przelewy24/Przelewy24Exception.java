/*
 * Signals a service error reply or a missing BLIK input.
 */
package payment.przelewy24;

public class Przelewy24Exception extends Exception {
	
	public Przelewy24Exception(String message) {
		super(message);
	}	
}
