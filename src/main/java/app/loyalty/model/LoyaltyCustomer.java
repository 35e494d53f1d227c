/*
 * Models a loyalty customer in two directions. fromResponse reads the used-email and used-phone
 * flags, the email, the default discount and the customer's accounts out of a response node. The
 * public constructor takes an email and phone for toRequest to write into a customer request
 * object. The two paths fill different fields: a parsed customer never gets a phone, and a
 * customer built for a request has no discount and an empty account list. Each child of
 * accountItems becomes one account through LoyaltyAccount.fromResponse.
 */
package app.loyalty.model;

import decimal.Decimal;
import json.JsonNode;
import json.JsonObject;
import java.util.ArrayList;

public class LoyaltyCustomer {
    private String email = null;
    private String phone = null;
    private Decimal discount = null;
    private ArrayList<LoyaltyAccount> accounts = new ArrayList();
    /**
     * Set only from the idUsedEmail attribute in fromResponse; false for customers built with the
     * public constructor, as is usedPhone.
     */
    private boolean usedEmail;
    private boolean usedPhone;
    private LoyaltyCustomer(final String email, final Decimal discount, final ArrayList<LoyaltyAccount> accounts, final boolean usedEmail, final boolean usedPhone) {
        super();
        this.email = email;
        this.discount = discount;
        this.accounts = accounts;
        this.usedEmail = usedEmail;
        this.usedPhone = usedPhone;
    }
    
    public LoyaltyCustomer(final String email, final String phone) {
        super();
        this.accounts = new ArrayList<LoyaltyAccount>();
        this.email = email;
        this.phone = phone;
    }
    
    public static LoyaltyCustomer fromResponse(final JsonNode source) {
        final String idUsedEmail = source.getAttributes().getValue("idUsedEmail");
        // The flags come from node attributes, not child elements. Only the exact string 1 counts
        // as true, so a missing attribute, 0 or true all give false.
        final boolean usedEmail = idUsedEmail != null && idUsedEmail.equals("1");
        final String idUsedPhone = source.getAttributes().getValue("idUsedPhone");
        final boolean usedPhone = idUsedPhone != null && idUsedPhone.equals("1");
        final String email = ResponseFields.readString(source, "email");
        final Decimal discount = ResponseFields.readAmount(source, "dflDiscount");
        final ArrayList<LoyaltyAccount> accounts = new ArrayList<LoyaltyAccount>();
        // Without accountItems the customer gets an empty account list.
        if (source.hasChild("accountItems")) {
            final JsonNode items = source.getChild("accountItems");
            for (final JsonNode item : items.getChildren()) {
                accounts.add(LoyaltyAccount.fromResponse(item));
            }
        }
        return new LoyaltyCustomer(email, discount, accounts, usedEmail, usedPhone);
    }
    
    public ArrayList<LoyaltyAccount> getAccounts() {
        return this.accounts;
    }
    
    public boolean isUsedEmail() {
        return this.usedEmail;
    }
    
    public boolean isUsedPhone() {
        return this.usedPhone;
    }
    
    /**
     * Only email and phone are written under a customer element; discount, flags and accounts are
     * not sent.
     */
    public JsonObject toRequest() {
        final JsonObject container = new JsonObject("customer", "");
        container.addElement("email", this.email);
        container.addElement("phone", this.phone);
        return container;
    }
}
