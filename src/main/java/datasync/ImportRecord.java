package datasync;

import app.db.result.Struct;

/**
 * One record of the data the store server sends for import: what it is, what to do with it, and
 * its data (a Struct, or a plain value).
 */
public interface ImportRecord {

    /** The kind of entity the record carries. */
    enum ImportEntityType {
        BARCODE_FORMAT,
        COUNTRY,
        CURRENCY,
        CUSTOMER,
        CUSTOMER_CARD_FORMAT,
        DISCOUNT_DEFINED,
        DISCOUNT_LEVEL,
        DOC_NUMBER_FORMAT,
        INGREDIENT,
        NUM_DOK,
        OPERATOR,
        PAYMENT_FORM,
        PRODUCT,
        PRODUCT_GROUP,
        PROFILE,
        STORE,
        UNIT_NAME,
        VAT_RATE
    }

    /** What the import does with the record. */
    enum ImportAction {
        UPDATE,
        DELETE_ONE_ITEM
    }

    ImportEntityType getType();

    Object getValue();

    ImportAction getSource();

    Struct getItemData();
}
