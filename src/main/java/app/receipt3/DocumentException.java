package app.receipt3;

/**
 * A change the sale editor refuses (quantity, price, discount of a line, unknown line...).
 */
public class DocumentException extends Exception {

    public DocumentException(String message) {
        super(message);
    }
}
