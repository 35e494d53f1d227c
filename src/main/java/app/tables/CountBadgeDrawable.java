package app.tables;

/**
 * Status-bar badge with the count of external orders waiting, on the same plate as the table
 * badge.
 */
public class CountBadgeDrawable extends TableBadgeDrawable {

    public CountBadgeDrawable(String text) {
        super(text);
    }

    public CountBadgeDrawable(String text, boolean compact, int backgroundColor) {
        super(text, compact, backgroundColor);
    }
}
