package app.receipt3;

import android.content.Context;
import app.progress.ProgressListener;
import app.catalog.Product;
import app.catalog.TerminalMode;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.PosDatabase.DocumentType;
import app.db.PosDatabase.TaxIdType;
import app.loyalty.DeviceRegistry;
import app.receipt.Receipt;
import app.receipt.ReceiptItem;
import decimal.Amounts;
import decimal.Decimal;
import discount.ReceiptTypes.DiscountType;
import fiscal.printer2.LineTextStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import pl.com.galnolix.android.andropos.R;
import receiptpayment.PaymentManager;

/**
 * Sale session over one receipt: the lines being entered (ReceiptEditorItem), the entry mode of
 * the next scan (storno, check price, package return...), the price level, the quantity or
 * price entered before a product, and the payments of the receipt.
 */
public class ReceiptEditor {

    /** What the next product entry does. */
    public enum ReceiptMode {
        nx_0Default, nx_StornoByList, nx_StornoByBarcode, nx_CheckProduct, nx_PackageReturn,
        nx_CustomerCard, nx_FrozenInventory
    }

    /** Which of the product's four prices is sold. */
    public enum PriceLevel {
        pl_1, pl_2, pl_3, pl_4;

        /** Level 1..4; any other number gives level 1. */
        public static PriceLevel fromNumber(int number) {
            return number >= 1 && number <= 4 ? values()[number - 1] : pl_1;
        }

        /** The level's number 1..4 (the product's price column Price1..Price4). */
        public int getId() {
            return ordinal() + 1;
        }
    }

    private final Context context;
    private PosDatabase database;
    private final DeviceRegistry loyalty;
    private Receipt receipt;
    private final ArrayList<ReceiptEditorItem> lines = new ArrayList<>();
    private PaymentManager payments;
    // Item discount given to every line added from now on (permanent percent/value discount).
    private Discount permanentDiscount = null;

    private ReceiptMode mode = ReceiptMode.nx_0Default;
    private ReceiptMode defaultMode = ReceiptMode.nx_0Default;
    private PriceLevel priceLevel = defaultPriceLevel();
    // The level the receipt returns to after each product.
    private PriceLevel permanentPriceLevel = defaultPriceLevel();
    // Entered before the product: used by the next addProduct only.
    private Decimal pendingQuantity = null;
    private Decimal pendingPrice = null;

    // Block of sales beyond the stock: the setting that turns it on is not in the tree yet.
    private boolean stockControl = false;
    private String voucherCode = "";
    private String voucherValue = "";
    private int onlineRequestId = 0;
    private String advertisements = "";
    private LineTextStore documentIds = null;

    /** A new, empty document of the given type. */
    public ReceiptEditor(Context context, PosDatabase database, DocumentType type, DeviceRegistry loyalty) {
        this(context, database, newDocument(type), loyalty);
    }

    /** The settings' default price level (Basic/DefaultPriceLevel), at which the product list shows its prices too. */
    private static PriceLevel defaultPriceLevel() {
        return PriceLevel.fromNumber(pl.com.galnolix.android.andropos.main.TAppAndroPos.getInstance().getPriceSettings().getPriceLevel());
    }

    /** The operator a new document belongs to: the one logged in (0 when nobody is). */
    private static int loggedOperatorId() {
        return Math.max(0, pl.com.galnolix.android.andropos.main.TAppAndroPos.getInstance().getOperatorId());
    }

    /** The shift a new document belongs to: the one open at login (0 when none). */
    private static int openShiftId() {
        pl.com.galnolix.android.andropos.main.TAppAndroPos app = pl.com.galnolix.android.andropos.main.TAppAndroPos.getInstance();
        return app.getDatabase() == null ? 0 : app.getShiftManager().getCurrentShiftId();
    }

    /**
     * A new, empty document of the type, made on this program's Pos record (its id the point of
     * sale, its number the document's PosNo: its version, as read back from the database; 0 when none),
     * its line discounts worked out as the fiscal printer works them out (value discounts when there is none).
     */
    private static Receipt newDocument(DocumentType type) {
        pl.com.galnolix.android.andropos.main.TAppAndroPos app = pl.com.galnolix.android.andropos.main.TAppAndroPos.getInstance();
        app.db.Pos pos = app.getDatabase() == null ? null : app.getPos();
        pl.com.galnolix.android.andropos.main.FiscalReceiptPrinter printer = app.getFiscalReceiptPrinter();
        return new Receipt(0, pos == null ? 0 : pos.getId(), pos == null ? 0 : pos.getNumber(), loggedOperatorId(), openShiftId(),
                printer == null ? DiscountType.DISCOUNT_IN_VALUE_1 : printer.getDiscountMode(), type);
    }

    /**
     * The electronic receipt journal (Monitoring settings) each sale event is handed to: the
     * receipt as the journal reads it (Receipt.createReceiptWriter), a line's VAT rate as
     * ReceiptItem.createVatRateCopy gives it; the cashier is the operator logged in (by name, as the
     * shift's journal events name him).
     */
    private static app.journal.ReceiptListenerSet journal() {
        return pl.com.galnolix.android.andropos.main.TAppAndroPos.getReceiptListeners();
    }

    private static String cashier() {
        app.catalog.Operator op = pl.com.galnolix.android.andropos.main.TAppAndroPos.getInstance().getOperator();
        return op == null ? "" : op.getFullName();
    }

    /** Edits an existing document (loaded receipt, invoice...). */
    public ReceiptEditor(Context context, PosDatabase database, Receipt receipt) {
        this(context, database, receipt, null);
    }

    private ReceiptEditor(Context context, PosDatabase database, Receipt receipt, DeviceRegistry loyalty) {
        this.context = context;
        this.database = database;
        this.loyalty = loyalty;
        this.receipt = receipt;
        for (ReceiptItem item : receipt.getActiveItems()) {
            lines.add(new ReceiptEditorItem(this, item, false, null));
        }
        this.payments = createPayments();
    }

    /**
     * The payments of the document, with the active currencies and the payment forms of the
     * database (the payment dialog picks from them); none when they cannot be read.
     */
    private PaymentManager createPayments() {
        PaymentManager result = new PaymentManager(context, this);
        if (database != null) {
            try {
                result.load(database.getCurrencies(true, true, false), database.getPaymentForms(true, true, false));
            } catch (DatabaseException e) {
                app.ui.AppContext.getLogger().logWithCause(java.util.logging.Level.SEVERE, "Błąd odczytu walut i form płatności", e);
            }
        }
        return result;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public PaymentManager getRcEditorPort() {
        return payments;
    }

    public DocumentType getDocumentKind() {
        return receipt.getDocumentType();
    }

    public UUID getUuid() {
        return receipt.getUuid();
    }

    public int getReceiptId() {
        return receipt.getDecimals();
    }

    /** Gross total of the lines (storno lines left out). */
    public Decimal getTotal() {
        return receipt.getNormalSum();
    }

    public int getItemCount() {
        return lines.size();
    }

    public UUID getItemUuid(int index) {
        return lines.get(index).getUuid();
    }

    /** The line at index, null when there is none. */
    public ReceiptEditorItem getItem(int index) {
        return index >= 0 && index < lines.size() ? lines.get(index) : null;
    }

    public ArrayList<ReceiptItem> getAllItems() {
        return receipt.getAllItems();
    }

    public app.catalog.Customer getCustomer() {
        return receipt.getCustomerRecord();
    }

    /** Code of the receipt's default currency, "" when none is loaded. */
    public String getCurrency() {
        for (int i = 0; i < payments.size(); i++) {
            if (payments.get(i).getCurrency().isDefault()) {
                return payments.get(i).getCurrency().getCode();
            }
        }
        return "";
    }

    // --- entry mode, price level, values entered before a product ---

    public ReceiptMode getMode() {
        return mode;
    }

    public void setMode(ReceiptMode mode) {
        this.mode = mode;
    }

    /** The mode the editor returns to after each line (package return held down). */
    public void setDefaultEntryMode(ReceiptMode mode) {
        this.defaultMode = mode;
    }

    public PriceLevel getCurrentPriceLevel() {
        return priceLevel;
    }

    /** Price level of the next product only. */
    public void setPriceLevel(PriceLevel level) {
        this.priceLevel = level;
    }

    /** Price level for the rest of the receipt. */
    public void setPermanentPriceLevel(PriceLevel level) {
        this.permanentPriceLevel = level;
        this.priceLevel = level;
    }

    public void setQuantity(Decimal quantity) {
        this.pendingQuantity = quantity;
    }

    /** Quantity for the next product (1 when none was entered). */
    public Decimal getQuantity() {
        return pendingQuantity != null ? pendingQuantity : Amounts.ONE;
    }

    public void setPendingPrice(Decimal price) {
        this.pendingPrice = price;
    }

    /** Price entered for the next product, null when none. */
    public Decimal getPendingPrice() {
        return pendingPrice;
    }

    public boolean isStockControl() {
        return stockControl;
    }

    /** How freely the terminal lets the product's price be changed. */
    public TerminalMode findItemPrice(Product product) {
        return product.getPriceModifyLevel();
    }

    /** Quantity of the product on the other active lines (the line with exclude left out). */
    public Decimal countSameProduct(int productId, UUID exclude) {
        Decimal sum = Amounts.ZERO;
        for (ReceiptEditorItem line : lines) {
            if (line.getUuid().equals(exclude)) continue;
            if (line.getReceipt().getProductId() == productId) {
                sum = sum.add2(line.getBaseQuantity());
            }
        }
        return sum;
    }

    // --- lines ---

    /**
     * Adds the product as a new line at the current price level, with the quantity and price
     * entered before it (then cleared); in package-return mode the quantity is negative and the line a return. The entry
     * mode goes back to the default one.
     */
    public ReceiptEditorItem addProduct(Product product, String barcode, Decimal quantity, Decimal price,
                                        boolean updatePrice, boolean allowDuringPayment) throws DocumentException {
        ReceiptItem item = new ReceiptItem(receipt, product, barcode);
        ReceiptEditorItem line = new ReceiptEditorItem(this, item, updatePrice, null);
        Decimal qty = quantity != null ? quantity : pendingQuantity != null ? pendingQuantity : Amounts.ONE;
        if (mode == ReceiptMode.nx_PackageReturn) {
            qty = qty.abs().negate();
            item.setReturned(true);
        }
        line.setQuantity(qty);
        Decimal p = price != null ? price : pendingPrice;
        if (p != null) {
            line.setPrice(p, true, false, false);
        }
        pendingQuantity = null;
        pendingPrice = null;
        if (permanentDiscount != null) {
            line.setDiscount(permanentDiscount, false);
        }
        receipt.addItem(item, true);
        lines.add(line);
        journal().onItemAdded(lines.size(), cashier(), barcode, product.getName(), item.getQuantity(), item.getPrice(),
                getTotal(), item.getTotalDiscount(), item.createVatRateCopy(), false, receipt.createReceiptWriter(0, database));
        mode = defaultMode;
        priceLevel = permanentPriceLevel;
        return line;
    }

    /**
     * Adds the active product whose barcode is the code (a product key, a typed code) as
     * addProduct does; returns its receipt item. An unknown code is refused. A 13-digit code of an
     * active barcode format (weighed goods) sells the product stored under its masked code (as the
     * product dialog saves it), its value digits the quantity or, for a value format, the price.
     */
    public ReceiptItem addItemByCode(String code) throws DocumentException, DatabaseException {
        app.catalog.BarcodeFormat format = code.length() == 13 ? database.getBarcodeFormats(true, true, false).findByAlias(code) : null;
        Product product;
        Decimal value = null;
        try {
            product = database.queryJoined(new app.filter.Filter[]{
                    app.filter.ProductFilter.ofBarcode(format != null ? format.maskCode(code) : code), app.filter.ProductFilter.ofActiveIn(true, false)});
            if (format != null) value = format.toDecimal(code);
        } catch (DatabaseException e) {
            throw e;
        } catch (Exception e) {
            throw new DocumentException(e.getMessage());
        }
        boolean isValue = format != null && format.getWeighedInterpretation() == app.catalog.BarcodeFormat.WeighedInterpretation.VALUE;
        return addProduct(product, code, isValue ? null : value, isValue ? value : null, true, false).getItem();
    }

    /** The discount of the line holding the item (as ReceiptEditorItem.getDiscount); none for another item. */
    public Discount getItemDiscount(ReceiptItem item) {
        for (ReceiptEditorItem line : lines) {
            if (line.getItem() == item) return line.getDiscount();
        }
        return Discount.DEFAULT;
    }

    /** The loyalty session opened for the customer card given to the receipt (ActivitySale.applyLoyaltyCard). */
    private app.loyalty.LoyaltySession cardSession;

    public void setLoyaltySession(app.loyalty.LoyaltySession session) {
        this.cardSession = session;
    }

    /**
     * The loyalty session of the receipt: the session of its customer card, else the default
     * session of the loyalty services the editor was given; null when there are none or no service
     * provides one.
     */
    public app.loyalty.LoyaltySession getLoyaltySession() {
        if (cardSession != null) return cardSession;
        if (loyalty == null) return null;
        try {
            return loyalty.getSession();
        } catch (app.loyalty.RuleException e) {
            return null;
        }
    }

    /** The database products are looked up in and documents saved to (again after a restore swapped it). */
    public void setDatabase(PosDatabase database) {
        this.database = database;
    }

    /**
     * The loyalty coupon codes of the receipt, each a coupon of zero value (as the coupon dialog
     * gives them); more coupons than the receipt takes are refused.
     */
    public void setCouponCodes(String[] codes) {
        List<document.display.DocumentManager.ReceiptItem> coupons = new ArrayList<>();
        for (String code : codes) {
            coupons.add(new app.loyalty.ReceiptItem(code, Amounts.ZERO));
        }
        try {
            receipt.setCoupons(coupons);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** The customer (discount/loyalty) card number of the receipt (its CustomerCard column). */
    public void setCustomerCard(String cardNumber) {
        receipt.setNote(cardNumber);
    }

    /** The latest line sold under the code (its barcode, else the product's), or null. */
    public ReceiptItem findItem(String code) {
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (code.equals(lines.get(i).getDescription())) return lines.get(i).getItem();
        }
        return null;
    }

    /**
     * Adds a line prepared outside the editor (a gastro set, its elements chosen in the set
     * dialog); the entry mode and the price level go back to their defaults, as after addProduct.
     */
    public ReceiptItem addItem(ReceiptEditorItem line) {
        receipt.addItem(line.getItem(), true);
        lines.add(line);
        mode = defaultMode;
        priceLevel = permanentPriceLevel;
        return line.getItem();
    }

    private ReceiptEditorItem findLine(UUID uuid) throws DocumentException {
        for (ReceiptEditorItem line : lines) {
            if (line.getUuid().equals(uuid)) return line;
        }
        throw new DocumentException("TReceiptEditor - item " + uuid);
    }

    public void changeItemQuantity(UUID uuid, Decimal quantity) throws DocumentException {
        findLine(uuid).setQuantity(quantity);
        receipt.recalculateTotals();
    }

    /** Item price (e.g. the price the loyalty engine sent). */
    public void setFlagged(UUID uuid, Decimal price, boolean allowDuringPayment) throws DocumentException {
        findLine(uuid).setPrice(price, allowDuringPayment, false, false);
        receipt.recalculateTotals();
    }

    /** Item discount. */
    public void setAllowClose(UUID uuid, Discount discount, boolean retroactive, boolean recalcOnly) throws DocumentException {
        findLine(uuid).setDiscount(discount, retroactive);
        receipt.recalculateTotals();
    }

    /** A line whose price the loyalty engine set is locked against changes. */
    public void setItemMonitor(UUID uuid, boolean value) throws DocumentException {
        findLine(uuid).setLocked(value);
    }

    /** ...and takes no further discounts. */
    public void setItemLoyalty(UUID uuid, boolean value) throws DocumentException {
        findLine(uuid).getItem().setIgnoreDiscount(value);
    }

    /** Storno of a line: it stays on the receipt as storno and leaves the editor's lines. */
    public void cancelItem(UUID uuid, boolean recalculate) throws DocumentException {
        ReceiptEditorItem line = findLine(uuid);
        int position = lines.indexOf(line) + 1;
        line.getItem().setStorno(true);
        lines.remove(line);
        if (recalculate) {
            receipt.recalculateTotals();
        }
        journal().onItemVoided(position, cashier(), line.getItem().getProductInfo().getName(), line.getDescription(),
                line.getItem().getQuantity(), line.getItem().getPrice(), getTotal(), receipt.createReceiptWriter(0, database));
    }

    /** Storno of the last line; returns its item (null when the receipt has no lines). */
    public ReceiptItem removeLastItem() throws DocumentException {
        if (lines.isEmpty()) return null;
        ReceiptEditorItem last = lines.get(lines.size() - 1);
        cancelItem(last.getUuid(), true);
        return last.getItem();
    }

    /**
     * Fills this (new) document from a sale receipt: a copy of each of its active lines and its
     * buyer (customer, tax id), as the document type given.
     */
    public void createInvoiceFromReceipt(Receipt source, DocumentType type) throws CloneNotSupportedException {
        receipt.setDocumentType(type);
        sourceDocument = source;
        for (ReceiptItem item : source.getActiveItems()) {
            ReceiptItem copy = item.clone();
            copy.setReceipt(receipt);
            receipt.addItem(copy, false);
            lines.add(new ReceiptEditorItem(this, copy, false, null));
        }
        receipt.setCustomerId(source.getCustomerId());
        receipt.setTypeWithName(source.getTaxIdType(), source.getTypeName());
        // the receipt's payments go with it (the invoice dialog rebuilds them when positions are left out)
        List<app.receipt.ReceiptPayment> paid = new ArrayList<>();
        for (app.receipt.ReceiptPayment p : source.getPayments())
            paid.add(new app.receipt.ReceiptPayment(receipt, p.getCurrency(), p.getPaymentForm(), p.getValue(), p.getValueInCurrency(), p.getChange(), p.getChangeInCurrency(), p.getDescription()));
        List<app.receipt.ReceiptCurrency> currencies = new ArrayList<>();
        for (app.receipt.ReceiptCurrency c : source.getCurrencies())
            currencies.add(new app.receipt.ReceiptCurrency(receipt, c.getCurrency(), c.getTotal(), c.getTotalInCurrency()));
        receipt.setPaymentsAndCurrencies(paid, currencies);
        receipt.recalculateTotals();
    }

    /** The document this one is made from (createInvoiceFromReceipt); null for a new sale. */
    private Receipt sourceDocument;

    public void refresh() {
        receipt.recalculateTotals();
        payments.refresh();
    }

    /**
     * Whether the invoice being accepted is to be validated in KSeF (InvoiceIssueDialog sets it by
     * the rule of its validate button: an invoice to a receipt for a buyer with a NIP).
     */
    private boolean ksefValidationRequired = false;

    public void setScaleRequired(boolean required) {
        ksefValidationRequired = required;
    }

    /** The second amount of the compact sale display: what is left to pay on the receipt. */
    public Decimal getExtraAmount() {
        return payments.getTotal();
    }

    /** The loyalty ticket's refreshDisplay: the receipt is shown again with its totals recalculated. */
    public void refreshDisplay() {
        refresh();
    }

    /**
     * Splits lines as the loyalty engine's groups say: each part of all (a quantity of a line)
     * becomes a new line of the same product and price, taken off its line, which keeps the rest;
     * the part then names the new line. A part as large as its whole line stays on it.
     */
    public void applyPositionGroups(app.loyalty.PositionGroups groups) throws DocumentException {
        for (app.loyalty.PositionEntry part : groups.all) {
            ReceiptEditorItem source = null;
            for (ReceiptEditorItem line : lines) {
                if (line.getUuid().equals(part.originalUuid)) source = line;
            }
            if (source == null || !part.amount.isPositive()
                    || part.amount.compareTo2(source.getBaseQuantity().abs()) >= 0) continue;
            changeItemQuantity(source.getUuid(), source.getBaseQuantity().subtract(part.amount));
            ReceiptEditorItem split = addProduct(source.getReceipt(), source.getDescription(), part.amount,
                    source.getCurrentPrice(), false, true);
            part.setUuid(split.getUuid());
        }
    }

    /** The shop number the PC-Loyalty program knows this shop by (setting ShopNumber of its section). */
    public String getStoreCode() {
        return String.valueOf(app.ui.AppContext.getSession().getPrefs("PCLoyaltyService").readIntOr("ShopNumber", 0));
    }

    /** The loyalty program's kind of the document: the editor makes retail sales (no fiscal gift issue document here). */
    public doctype.DocumentType getDocumentType() {
        return doctype.DocumentType.SprzedazDet;
    }

    /** The index of the current (latest) line; -1 with no lines. */
    public int getCurrentLine() {
        return lines.size() - 1;
    }

    /** The rounding of the payments: each currency's rounded amount in the base currency minus the unrounded one. */
    public Decimal getRoundingDifference() {
        Decimal difference = Amounts.ZERO;
        for (int i = 0; i < payments.size(); i++) {
            receiptpayment.CurrencyPayments group = payments.get(i);
            difference = difference.add2(group.getRoundedTotal().subtract(group.getTotal().multiply(group.getCurrency().getRate())));
        }
        return difference;
    }

    /**
     * After the settings changed (the maintenance menu): the currencies and payment forms are
     * read anew and the totals recalculated.
     */
    public void reloadSettings() {
        payments = createPayments();
        receipt.recalculateTotals();
    }

    /** Clears the lines and modes for the next receipt. */
    public void resetState() {
        for (ReceiptEditorItem line : lines) {
            line.getItem().setStorno(true);
        }
        lines.clear();
        receipt.recalculateTotals();
        mode = ReceiptMode.nx_0Default;
        defaultMode = ReceiptMode.nx_0Default;
        pendingQuantity = null;
        pendingPrice = null;
        priceLevel = permanentPriceLevel;
        clear(); // the next receipt is a new one: the saved one keeps its id and rows
    }

    /**
     * A discount given on the sale screen: an item discount goes to the last line, a permanent
     * one also to every line added later, a receipt percent to every line, a receipt value is
     * split over the lines that take discounts by their value (the rest of the rounding on the last of them).
     */
    public void addDiscount(Discount discount) throws DocumentException {
        switch (discount.type) {
            case dtItemPercent:
            case dtItemValue:
                if (!lines.isEmpty()) {
                    lines.get(lines.size() - 1).setDiscount(discount, false);
                }
                break;
            case dtItemPercentPermanent:
            case dtItemValuePermanent:
                Discount.DiscountType itemType = discount.type == Discount.DiscountType.dtItemPercentPermanent
                        ? Discount.DiscountType.dtItemPercent : Discount.DiscountType.dtItemValue;
                permanentDiscount = new Discount(itemType, discount.value, discount.source, discount.note);
                if (permanentDiscount.type == Discount.DiscountType.dtNone) {
                    permanentDiscount = null;
                }
                break;
            case dtReceiptPercent:
                for (ReceiptEditorItem line : lines) {
                    line.setDiscount(new Discount(Discount.DiscountType.dtItemPercent, discount.value, discount.source, discount.note), true);
                }
                break;
            case dtReceiptValue:
                // over the lines that take a discount (a package or a gastro set takes none: ReceiptItem.applyDiscount)
                List<ReceiptEditorItem> takers = new ArrayList<>();
                Decimal total = Amounts.ZERO;
                for (ReceiptEditorItem line : lines) {
                    app.catalog.ProductType type = line.getItem().getProductInfo().getProductType();
                    if (type != app.catalog.ProductType.v06_MELVILIX && !type.isPackage()) {
                        takers.add(line);
                        total = total.add2(line.getItem().getTotalBrutto());
                    }
                }
                Decimal rest = discount.value;
                for (int i = 0; i < takers.size(); i++) {
                    ReceiptEditorItem line = takers.get(i);
                    Decimal share = i == takers.size() - 1 || total.isZero() ? rest
                            : discount.value.multiply(line.getItem().getTotalBrutto()).divide(total, 2, Decimal.Rounding.HALF_UP);
                    rest = rest.subtract(share);
                    line.setDiscount(new Discount(Discount.DiscountType.dtItemValue, share, discount.source, discount.note), true);
                }
                break;
            default:
                break;
        }
        receipt.recalculateTotals();
    }

    /** Cancels the receipt: a stored one or one with lines is kept as inactive; the editor starts a new receipt. */
    public void cancel() throws DatabaseException {
        journal().onTransactionCancelled(cashier(), getTotal(), receipt.createReceiptWriter(0, database));
        if (receipt.getDecimals() != 0 || !lines.isEmpty()) {
            receipt.setEnabled(false);
            database.saveReceipt(receipt, true);
        }
        clear();
    }

    /** Starts a new, empty receipt in the editor (after the last one was saved, frozen or cancelled). */
    public void clear() {
        setDocument(newDocument(DocumentType.dtReceipt));
    }

    /** Puts the document (a restored frozen receipt, a new one) in the editor in place of the current one. */
    public void setDocument(Receipt document) {
        lines.clear();
        mode = ReceiptMode.nx_0Default;
        defaultMode = ReceiptMode.nx_0Default;
        pendingQuantity = null;
        pendingPrice = null;
        priceLevel = permanentPriceLevel;
        permanentDiscount = null;
        cardSession = null;
        receipt = document;
        for (ReceiptItem item : receipt.getActiveItems()) {
            lines.add(new ReceiptEditorItem(this, item, false, null));
        }
        payments = createPayments();
    }

    // --- header: buyer, kind, note ---

    public String getTaxId() {
        return receipt.getTypeName();
    }

    public TaxIdType getTaxIdType() {
        return receipt.getTaxIdType();
    }

    public void setTaxId(TaxIdType type, String code) {
        receipt.setTypeWithName(type, code);
    }

    public int getCustomerId() {
        return receipt.getCustomerId();
    }

    /** Buyer (customer) id. */
    public void setCustomerId(int customerId) {
        receipt.setCustomerId(customerId);
    }

    public void setTaxPayerId(int taxPayerId) {
        receipt.setTaxPayerId(taxPayerId);
    }

    /** Turns the document into another type (receipt <-> invoice). */
    public void setDocumentType(DocumentType type) {
        receipt.setDocumentType(type);
        refresh();
    }

    /** The invoice comment chosen from the stored phrases (the document's phrase, saved and printed with it), null for a free-text comment. */
    public void setCommentPhrase(app.catalog.Phrase phrase, boolean keep) {
        receipt.setCustomer(phrase);
    }

    /** The invoice comment: the chosen phrase, else the free text. */
    public String getInvoiceComment() {
        if (!receipt.getCustomerName().isEmpty()) return receipt.getCustomerName();
        String text = receipt.getDocumentText();
        return text == null ? "" : text;
    }

    public void setDocumentComment(String comment) {
        receipt.setDocumentComment(comment == null ? "" : comment);
    }

    public String getNote() {
        return receipt.getCardNumber();
    }

    public String getVoucherCode() {
        return voucherCode;
    }

    public void setVoucherCode(String code) {
        this.voucherCode = code;
    }

    public String getVoucherValue() {
        return voucherValue;
    }

    public void setVoucherValue(String value) {
        this.voucherValue = value;
    }

    public int getOnlineRequestId() {
        return onlineRequestId;
    }

    public void setOnlineRequestId(int id) {
        this.onlineRequestId = id;
    }

    public void setAdvertisements(String text) {
        this.advertisements = text;
    }

    /** E-document ids of the buyer (per document type), null when none were entered. */
    public LineTextStore getDocumentIds() {
        return documentIds;
    }

    public void setDocumentIds(LineTextStore ids) {
        this.documentIds = ids;
    }

    // --- closing ---

    /** Saves the document with its lines and payments to the database. */
    public void acceptReceipt(ProgressListener reporter) throws DatabaseException {
        if (reporter != null) {
            reporter.setStageDescription(context.getString(R.string.nouiReceiptEd_progressSavingReceiptState));
        }
        receipt.recalculateTotals();
        receipt.setReceiptId(database.saveReceipt(receipt, true));
        // a receipt's lines add to their products' sold totals (as its cancel takes them off again)
        if (receipt.getDocumentType() == DocumentType.dtReceipt)
            receipt.updateTotalizers(false, database, app.ui.AppContext.getLogger());
        journal().onTransactionFinished(cashier(), getTotal(), payments.getTotal().isNegative() ? payments.getTotal().negate() : Amounts.ZERO,
                receipt.getDecimals(), receipt.getDocumentType().name(), receipt.createReceiptWriter(0, database));
        // a document made from another (invoice/return to a receipt, correction) is tied to it by its type's relation
        if (sourceDocument != null && receipt.getDocumentType().getRelation() != null)
            database.addDocumentRelation(receipt.getDecimals(), receipt.getNumber(), sourceDocument.getDecimals(), sourceDocument.getNumber(), receipt.getDocumentType().getRelation());
        // a receipt is fiscalised once saved: printed on the fiscal printer, its status stored
        if (receipt.getDocumentType().isOneOf(DocumentType.dtReceipt, DocumentType.dtInvoice, DocumentType.dtInvoiceFromReceipt, DocumentType.dtReceiptExternalRelease)) {
            try {
                if (receipt.getDocumentType() == DocumentType.dtReceipt)
                    ReceiptFiscalizer.fiscalizeReceipt(context, reporter, receipt, null, receipt.getDecimals());
                else { // an invoice (an external release: its kind's series, the printer's release document) is numbered and printed as the invoice details' print does it
                    pl.com.galnolix.android.andropos.main.TAppAndroPos.DocInfo number = pl.com.galnolix.android.andropos.main.TAppAndroPos.getInstance().describeDocument(receipt.getDocumentType(), receipt.getExtType());
                    receipt.setCodeAndLabel(number.counter, number.docNo);
                    database.insertAudit(receipt.getDecimals(), receipt.getNumber(), receipt.getLabel(), false);
                    if (receipt.getDocumentType() == DocumentType.dtReceiptExternalRelease)
                        ReceiptFiscalizer.fiscalizeExternalRelease(context, reporter, receipt, null, receipt.getDecimals());
                    else
                        ReceiptFiscalizer.fiscalizeInvoice(context, reporter, receipt, receipt.getDocumentType() == DocumentType.dtInvoiceFromReceipt, null, receipt.getDecimals(), null);
                    database.updateNumbering(receipt.getDocumentType(), receipt.getExtType(), receipt.getCode());
                }
            } catch (DatabaseException e) {
                throw e;
            } catch (Exception e) {
                throw new DatabaseException(e.getMessage(), e);
            }
        }
    }
}
