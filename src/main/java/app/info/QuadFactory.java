package app.info;

import app.loyalty.model.ReceiptText;

public class QuadFactory {
    /**
     * Maps header, body and footer of text to second, third and fourth in that order.
     */
    public static BasicQuad create(String first, ReceiptText text) {
        return new BasicQuad(first, text.getHeader(), text.getBody(), text.getFooter());
    }
}
