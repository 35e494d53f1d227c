/*
 * Holds a three-part text read from a response element, as header, body and footer; LoyaltyCard
 * uses it for its comment.
 */
package app.loyalty.model;

import json.JsonNode;

public class ReceiptText {
    private String header;
    private String body;
    private String footer;

    private ReceiptText(String header, String body, String footer) {
        this.header = header;
        this.body = body;
        this.footer = footer;
    }

    /**
     * Maps the naglowek, tresc and stopka fields to header, body and footer respectively.
     */
    static ReceiptText parse(JsonNode element) {
        String header = ResponseFields.readString(element, "naglowek");
        String body = ResponseFields.readString(element, "tresc");
        String footer = ResponseFields.readString(element, "stopka");
        return new ReceiptText(header, body, footer);
    }

    public String getHeader() {
        return header;
    }

    public String getFooter() {
        return footer;
    }

    public String getBody() {
        return body;
    }
}
