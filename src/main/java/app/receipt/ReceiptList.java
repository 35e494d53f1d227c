package app.receipt;

import app.catalog.EntityList;

/** Lista paragonów. */
public class ReceiptList extends EntityList<Receipt> {}
