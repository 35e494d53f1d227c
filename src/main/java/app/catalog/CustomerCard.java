/*
 * Maps one CustomerCard table row to an object and back. A row arrives through the Struct
 * constructor, whose column names and types match fieldTypes(). toParams() then binds the same
 * names that buildUpdateSql() and buildInsertSql() reference, so a column added in one place must
 * be added in all four. toPacket() builds a separate outgoing structure with its own key names and
 * fewer fields. getId/setId address CustomerCardId, which the update uses in its WHERE clause and
 * the insert omits.
 */
package app.catalog;

import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.MapStruct;
import app.db.result.Struct;
import datetime.CalendarDate;
import datetime.DateUtils;
import java.util.ArrayList;
import java.util.HashMap;
import velmevan.IdFactories;

public class CustomerCard implements Cloneable, SqlRecord {
    /**
     * All three ids start at 0 in both constructors before any row values are applied.
     */
    private int customerCardId, customerId, accountId;
    private boolean active;
    private String cardCode;
    private boolean suspended;
    private CalendarDate validFrom, validUntil;
    /**
     * Kept as Integer so a missing card type stays null; toParams binds it through
     * createIntegerValue rather than createIntValue for that reason.
     */
    private Integer cardType;
    private CalendarDate invalidated;
    private String owner, desc1, desc2, externalId;

    /**
     * A fresh card is inactive and not suspended, with an empty card code, and every optional date
     * and text left null.
     */
    public CustomerCard() {
        this.customerCardId = 0;
        this.customerId = 0;
        this.accountId = 0;
        this.active = false;
        this.cardCode = "";
        this.suspended = false;
        this.validFrom = null;
        this.validUntil = null;
        this.cardType = null;
        this.invalidated = null;
        this.owner = null;
        this.desc1 = null;
        this.desc2 = null;
        this.externalId = null;
    }

    /**
     * Starts from the same defaults as the no-arg constructor, then overwrites every field from
     * the row, so any column not assigned below keeps its default.
     */
    public CustomerCard(Struct s) {
        this.customerCardId = 0;
        this.customerId = 0;
        this.accountId = 0;
        this.active = false;
        this.cardCode = "";
        this.suspended = false;
        this.validFrom = null;
        this.validUntil = null;
        this.cardType = null;
        this.invalidated = null;
        this.owner = null;
        this.desc1 = null;
        this.desc2 = null;
        this.externalId = null;
        this.customerCardId = s.getInteger("CustomerCardId");
        this.customerId = s.getInteger("CustomerId");
        this.accountId = s.getInteger("AccountId");
        this.cardCode = s.getString("CardCode");
        // Flags are stored as integers; only the value 1 counts as true, so 0 or any other number
        // reads as false.
        this.suspended = s.getInteger("IsSuspended") == 1;
        this.active = s.getInteger("IsActive") == 1;
        // Each date stays null when the column is empty; otherwise it is converted to a
        // CalendarDate through DateUtils.fromDate.
        if(s.getDate("ValidFrom") != null) this.validFrom = DateUtils.fromDate( s.getDate("ValidFrom") );
        if(s.getDate("ValidUntil") != null) this.validUntil = DateUtils.fromDate( s.getDate("ValidUntil") );
        this.cardType = s.getInteger("CardType");
        if(s.getDate("Invalidated") != null) this.invalidated = DateUtils.fromDate( s.getDate("Invalidated") );
        this.owner = s.getString("Owner");
        this.desc1 = s.getString("Desc1");
        this.desc2 = s.getString("Desc2");
        this.externalId = s.getString("ExternalId");
    }

    /**
     * Declares the column types the Struct constructor reads; the flags are INTEGER because they
     * are compared with 1 rather than read as booleans. A new map is built on every call.
     */
    public static HashMap<String, Struct.FieldType> fieldTypes() {
        HashMap<String, Struct.FieldType> result = new HashMap<>();
        result.put("CustomerCardId", Struct.FieldType.INTEGER);
        result.put("CustomerId", Struct.FieldType.INTEGER);
        result.put("AccountId", Struct.FieldType.INTEGER);
        result.put("IsActive", Struct.FieldType.INTEGER);
        result.put("CardCode", Struct.FieldType.STRING);
        result.put("IsSuspended", Struct.FieldType.INTEGER);
        result.put("ValidFrom", Struct.FieldType.DATE);
        result.put("ValidUntil", Struct.FieldType.DATE);
        result.put("CardType", Struct.FieldType.INTEGER);
        result.put("Invalidated", Struct.FieldType.DATE);
        result.put("Owner", Struct.FieldType.STRING);
        result.put("Desc1", Struct.FieldType.STRING);
        result.put("Desc2", Struct.FieldType.STRING);
        result.put("ExternalId", Struct.FieldType.STRING);
        return result;
    }

    /**
     * Builds an outgoing structure whose keys differ from the table columns: suspended goes out as
     * Lock, validUntil as Date, and active is inverted into IsDeleted, so an active card sends
     * IsDeleted=false. Dates are put only when set; CustomerId, Owner, the descriptions and
     * ExternalId are not sent.
     */
    public Struct toPacket() {
        MapStruct struct = new MapStruct();
        struct.putIdentifier("CustomerCardId", IdFactories.create().ofInt(customerCardId));
        struct.putString("CardCode", cardCode);
        struct.putBoolean("Lock", suspended);
        if(validUntil != null) struct.putDate("Date", validUntil.toDate());
        if(validFrom != null) struct.putDate("ValidFrom", validFrom.toDate());
        if(invalidated != null) struct.putDate("Invalidated", invalidated.toDate());
        struct.putIdentifier("AccountId", IdFactories.create().ofInt(accountId));
        struct.putInteger("CardType", cardType);
        struct.putBoolean("IsDeleted", ! active);
        return struct;
    }

    /**
     * Shallow copy via Object.clone, so the CalendarDate references are shared between original
     * and copy rather than duplicated. If the exception were thrown, the stack trace is printed
     * and null is returned.
     */
    @Override public CustomerCard clone() {
        CustomerCard clone = null;
        try {
            clone = (CustomerCard) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;
    }

    public int getAccountId() {
        return accountId;
    }

    public Integer getCardType() {
        return cardType;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public int getId() {
        return customerCardId;
    }

    @Override
    public void setId(int id) {
        this.customerCardId = id;
    }

    /**
     * Every column except the key is rewritten from toParams(); the key appears only in the WHERE
     * clause, so the id must be set before this statement is run.
     */
    @Override
    public String buildUpdateSql() {
        return "UPDATE CustomerCard SET " +
                "CustomerId = :CustomerId, AccountId = :AccountId, " +
                "IsActive = :IsActive, CardCode = :CardCode, IsSuspended = :IsSuspended, ValidFrom = :ValidFrom, ValidUntil = :ValidUntil, " +
                "CardType = :CardType, Invalidated = :Invalidated, Owner = :Owner, Desc1 = :Desc1, Desc2 = :Desc2, ExternalId = :ExternalId  " +
                " WHERE CustomerCardId =:CustomerCardId ";
    }
    /**
     * Booleans are bound as 1/0, matching how the constructor decodes them; null dates and a null
     * cardType are passed to ValueFactory as they are. The list holds all fourteen names,
     * including CustomerCardId, which only the update statement references.
     */
    @Override
    public ArrayList<NamedValue> toParams() {
        ArrayList<NamedValue> r = new ArrayList<>();
        r.add(ValueFactory.createIntValue("CustomerCardId", customerCardId));
        r.add(ValueFactory.createIntValue("CustomerId", customerId));
        r.add(ValueFactory.createIntValue("AccountId", accountId));
        r.add(ValueFactory.createIntValue("IsActive", active ? 1 : 0));
        r.add(ValueFactory.createString("CardCode", cardCode));
        r.add(ValueFactory.createIntValue("IsSuspended", suspended ? 1 : 0));
        r.add(ValueFactory.createTimestamp("ValidFrom", validFrom));
        r.add(ValueFactory.createTimestamp("ValidUntil", validUntil));
        r.add(ValueFactory.createIntegerValue("CardType", cardType));
        r.add(ValueFactory.createTimestamp("Invalidated", invalidated));
        r.add(ValueFactory.createString("Owner", owner));
        r.add(ValueFactory.createString("Desc1", desc1));
        r.add(ValueFactory.createString("Desc2", desc2));
        r.add(ValueFactory.createString("ExternalId", externalId));
        return r;
    }
    /**
     * The identityInsert flag does not change the text: CustomerCardId is never listed in the
     * column or value lists.
     */
    @Override
    public String buildInsertSql(boolean identityInsert) {
        return "INSERT INTO CustomerCard (" +
                "CustomerId, AccountId, IsActive, CardCode, IsSuspended, ValidFrom, ValidUntil, CardType, Invalidated, Owner, Desc1, Desc2, ExternalId ) " +
                "VALUES (" +
                ":CustomerId, :AccountId, :IsActive, :CardCode, :IsSuspended, :ValidFrom, :ValidUntil, :CardType, :Invalidated, :Owner, :Desc1, :Desc2, :ExternalId) ";
    }
}
