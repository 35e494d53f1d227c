package app.info;

import app.loyalty.model.ReceiptText;

public class QuadFactory {
    /**
     * Maps header, body and footer of b to second, third and fourth in that order.
     */
    public static BasicQuad create(String a, ReceiptText b) {
        return new BasicQuad(a, b.getHeader(), b.getBody(), b.getFooter());
    }
}
