package app.tables;

/**
 * Status-bar badge of the gastro order button: the order number (up to three characters) on the
 * same plate as the table badge.
 */
public class OrderBadgeDrawable extends TableBadgeDrawable {

    public OrderBadgeDrawable(String text) {
        super(text);
    }

    public OrderBadgeDrawable(String text, boolean compact, int backgroundColor) {
        super(text, compact, backgroundColor);
    }
}
