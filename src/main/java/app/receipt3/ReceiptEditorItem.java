/*
 * Wraps one ReceiptItem as a line of the receipt being edited, passing most reads and writes
 * straight through to it while adding rules of its own. Price changes are gated by the editor's
 * price mode for the product, quantity changes are checked for sign and, in some cases, against
 * stock, and discounts are translated between the editor's Discount enums and the ReceiptItem
 * enums in both directions. Sale prices come from the editor's current price level through
 * selectPrice. Lines are chained to their neighbours through previous and next links kept in step
 * by setPrevious.
 */
package app.receipt3;

import java.util.ArrayList;
import java.util.UUID;

import app.catalog.Product;
import app.catalog.ProductPackage;
import app.catalog.TerminalMode;
import app.catalog.VatRate;
import app.db.PosDatabase;
import app.loyalty.LoyaltyTicket;
import app.order.Order;
import app.receipt.ReceiptItem;
import decimal.Amounts;
import decimal.Decimal;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

// Represents a single product line within the edited receipt. The instance wraps a
// ReceiptItem and exposes helpers for discounts, price levels, comments, stock checks
// and links to the neighbouring lines.
public class ReceiptEditorItem {
    // Utility to translate the active price level to the appropriate product tariff.
    public static Decimal selectPrice(Product product, ReceiptEditor.PriceLevel level) {
        // Levels pl_2 to pl_4 pick the matching product price; every other level falls back to
        // price1, and a null level makes the enum switch throw NullPointerException.
        switch (level) {
        case pl_2:
            return product.getPrice2();
        case pl_3:
            return product.getPrice3();
        case pl_4:
            return product.getPrice4();
        default:
            return product.getPrice1();
        }
    }

    /**
     * Neighbour links in a doubly linked chain of lines, changed only through setPrevious, which
     * writes both ends of a link.
     */
    private ReceiptEditorItem previous = null;
    private ReceiptEditorItem next = null;

    // Optional original price snapshot.
    private Decimal originalPrice = null;

    // Modification flag; not changed by this class.
    private boolean modified = false;

    // Owning receipt editor.
    private final ReceiptEditor editor;

    // Wrapped receipt item.
    private final ReceiptItem item;

    // Package definition associated with this line.
    private final ProductPackage quantityMode;

    // Default price and two copies of it that are not read.
    private Decimal defaultPrice = Amounts.ZERO;
    private Decimal currentPrice = defaultPrice;
    private Decimal lastPrice = currentPrice;

    // Build a new editor wrapper around the provided ReceiptItem. If requested the
    // ReceiptItem price is set to the sale price of the current price level.
    public ReceiptEditorItem(ReceiptEditor editor, ReceiptItem item, boolean updatePrice, ProductPackage quantityMode) {
        // The assignments below must come before the optional price update, because getSalePrice
        // reads both editor and item.
        super();
        this.editor = editor;
        this.item = item;
        this.quantityMode = quantityMode;
        if (updatePrice) {
            // The second argument is the same flag that setPrice passes on as notifyRetro.
            item.setPrice(getSalePrice(), true);
        }
    };

    // Simple delegates to the wrapped ReceiptItem.
    public Decimal getItemPrice() { return item.getTotalBrutto(); };
    public Decimal getBasePrice() { return item.getTotalDiscount(); };
    public VatRate getTaxRate() { return item.getVatRate(); };
    public boolean isDiscountAllowed() { return item.isStorno(); };
    public boolean isDiscountEditable() { return item.isSynced(); };
    public boolean isReturnable() { return item.isIgnoreDiscount(); };
    public void setComment(String value) { item.setComments(value); };
    /**
     * Type and source are both translated before the item is touched, so an unmapped value throws
     * DocumentException with no partial change. For example, dtItemPercent with dsFromCard becomes
     * dt1_Rate with dsFromCard.
     */
    void setDiscount(Discount discount, boolean retroactive) throws DocumentException {
        ReceiptItem.DiscountType dt;
        switch (discount.type) {
        case dtNone: dt = ReceiptItem.DiscountType.dt0_None; break;
        case dtItemPercent: dt = ReceiptItem.DiscountType.dt1_Rate; break;
        case dtItemValue: dt = ReceiptItem.DiscountType.dt2_Value; break;
        default:
            throw new DocumentException("TReceiptEditorItem.setDiscount() - type");
        }
        ReceiptItem.DiscountSource ds;
        switch (discount.source) {
        case dsManual: ds = ReceiptItem.DiscountSource.dsManual; break;
        case dsFromCard: ds = ReceiptItem.DiscountSource.dsFromCard; break;
        case dsFromList: ds = ReceiptItem.DiscountSource.dsFromList; break;
        case dsFromRAD: ds = ReceiptItem.DiscountSource.dsFromRAD; break;
        case dsFromPCLoyalty: ds = ReceiptItem.DiscountSource.dsFromPCLoyalty; break;
        case dsAdvance: ds = ReceiptItem.DiscountSource.dsAdvance; break;
        default:
            throw new DocumentException("TReceiptEditorItem.setDiscount() - source");
        }
        item.applyDiscount(dt, ds, discount.value, discount.note, retroactive);
    };
    void setPrice(Decimal value, boolean allowDuringPayment, boolean resetFromList, boolean notifyRetro) throws DocumentException {
        // The change goes through only when the editor reports an open price mode for the product
        // or the caller allows it during payment; otherwise the call returns without error and
        // without effect.
        if (getEditor().findItemPrice(item.getProductInfo()) == TerminalMode.pml1_Open || allowDuringPayment) {
            if (resetFromList) {
                // Resetting discards the passed value and uses the sale price for the editor's
                // current level; a zero sale price throws and leaves the item price unchanged.
                value = getSalePrice();
                if (value.isZero())
                    throw new DocumentException(TAppAndroPos.getInstance().getBaseContext().getString(R.string.receiptEditorItem_cantRestoreDefaultPrice));
            }
            item.setPrice(value, notifyRetro);
        }
    };
    public void setLocked(boolean value) { item.setLocked(value); };
    void setQuantity(Decimal value) throws DocumentException {
        // Zero or negative values are rejected unless one of these holds: a negative value is
        // given in package-return mode for a package product; the line's current quantity is
        // already negative; or the value is zero and the product is sold by weight as a dish. For
        // example, changing 2 to 0 on a product that is not a dish by weight throws.
        if (!value.isPositive()) {
            if (value.isNegative() && getEditor().getMode() == ReceiptEditor.ReceiptMode.nx_PackageReturn &&
                item.getProductInfo().getProductType().isPackage()) {
                // allow negative quantity for package return
            } else if (!item.getQuantity().isNegative() && (!value.isZero() || !getReceipt().getDishByWeight())) {
                throw new DocumentException(TAppAndroPos.getInstance().getBaseContext().getString(R.string.receiptEditorItem_zeroQuantityNotAllowed));
            }
        } else {
            ReceiptEditor receiptEditor = getEditor();
            boolean isReturn = receiptEditor.getDocumentKind().isOneOf(PosDatabase.DocumentType.dtReturnToReceipt,
                            PosDatabase.DocumentType.dtInvoiceCorrection);
            // The stock check runs only when stock control is on, the document is neither a return
            // to receipt nor an invoice correction, the product is weighed, and the mode is not
            // frozen inventory.
            if (receiptEditor.isStockControl() && !isReturn &&
                    item.getProductInfo().getProductType().isWeighed() && getEditor().getMode() != ReceiptEditor.ReceiptMode.nx_FrozenInventory) {
                // Check available stock (only for non-returns)
                Decimal availableStock = item.getProductInfo().getStockAmount();
                // The requirement adds the new value to what the editor counts for the same
                // product id, given this line's uuid. For example, a value of 3 with a count of
                // 2.5 needs 5.5, so a stock of 5 throws, with both figures shown to three digits.
                Decimal requiredStock = value.add2(receiptEditor.countSameProduct(item.getProductInfo().getProductId(), getUuid()));
                if (availableStock.compareTo2(requiredStock) < 0) {
                    throw new DocumentException(TAppAndroPos.getInstance().getBaseContext().getString(R.string.nouiReceiptEd_negativeStockNotAllowed,
                            requiredStock.formatWithDigits(3), availableStock.formatWithDigits(3)));
                }
            }
        }
        // Reached only after every check has passed, so a rejected quantity never reaches the
        // item.
        item.setQuantity(value);
    };
    public void setEditable(boolean value) { item.setSynced(value); };
    public void setHidden(boolean value) { item.setIgnoreDiscount(value); };

    /** The line's package error (null: none); the RAD3 answer for the line clears it. */
    private String packageError = null;
    public String getPackageError() { return packageError; }
    public void setPackageError(String value) { packageError = value; }
    public ReceiptEditorItem getPrevious() { return previous; };
    public ReceiptEditorItem getNext() { return next; };
    public Decimal getOriginalPrice() { return originalPrice; };
    public ProductPackage getQuantityMode() { return quantityMode; };
    public void setPrevious(ReceiptEditorItem previousLine) {
        // A non-null line becomes this line's previous and gets this line as its next; only these
        // two references change.
        if (previousLine != null) {
            previous = previousLine;
            previousLine.next = this;
        } else if (previous != null) {
            previous.next = null;
            previous = null;
        }
    };
    public void setOriginalPrice(Decimal value) { originalPrice = value; };

    public void addDiscountListener(LoyaltyTicket.DiscountRequest request) { item.addDiscount(request); };
    public void addCommentListener(LoyaltyTicket.PromotionLine line) { item.addAttachment(line); };
    public void reset() { item.clearAttachments(); };
    public void refresh() { item.clearDiscounts(); };
    public ReceiptItem getItem() { return item; };

    public String getDescription() {
        String barcode = item.getBarcode();
        // Only a null line barcode falls back to the product's default barcode; an empty string is
        // returned as it is.
        return barcode == null ? item.getProductInfo().getDefaultBarcode() : barcode;
    }

    public Decimal getEffectivePrice() {
        Decimal price = item.getPrice();
        // A locked line keeps its own price when that price is set and non-zero. Otherwise product
        // price1 is used, and if that is zero the item's base price is returned.
        if (item.isLocked() && price != null && !price.isZero()) return price;
        price = item.getProductInfo().getPrice1();
        if (!price.isZero()) return price;
        return item.getBasePrice();
    }

    public String getUnitName() { return item.getComments(); };

    public Discount getDiscount() {
        Discount.DiscountType type;
        // Unlike setDiscount, this reverse mapping never throws: unmatched types become dtNone and
        // unmatched sources become dsManual.
        switch (item.getDiscountType()) {
        case dt1_Rate: type = Discount.DiscountType.dtItemPercent; break;
        case dt2_Value: type = Discount.DiscountType.dtItemValue; break;
        default: type = Discount.DiscountType.dtNone;
        }

        Discount.DiscountSource source;
        switch (item.getDiscountSource()) {
        case dsFromCard: source = Discount.DiscountSource.dsFromCard; break;
        case dsFromList: source = Discount.DiscountSource.dsFromList; break;
        case dsFromRAD: source = Discount.DiscountSource.dsFromRAD; break;
        case dsFromPCLoyalty: source = Discount.DiscountSource.dsFromPCLoyalty; break;
        case dsAdvance: source = Discount.DiscountSource.dsAdvance; break;
        default: source = Discount.DiscountSource.dsManual;
        }

        return new Discount(type, item.getDiscountValue(), source, item.getDiscountName());
    };
    public Order getStockInfo() { return item.getMelviLix(); };
    /**
     * Equals (current price minus minimum price) times quantity; for example, price 10, minimum 8
     * and quantity 3 give 30 minus 24, which is 6.
     */
    public Decimal getTotal() { return (getCurrentPrice().multiply(getBaseQuantity())).subtract(item.getPriceMin().multiply(getBaseQuantity())); };
    public Decimal getRawPrice() { return item.getPriceMin(); };
    public String getCode() { return item.getProductInfo().getName(); };
    public ArrayList<LoyaltyTicket.DiscountRequest> getDiscountListeners() { return item.getDiscountList(); };
    public ArrayList<LoyaltyTicket.PromotionLine> getCommentListeners() { return item.getAttachments(); };
    public Decimal getCurrentPrice() { return item.getPrice(); };

    // Return the sale price for the active price level using the parent editor.
    public final Decimal getSalePrice() { return priceFor(editor.getCurrentPriceLevel()); };

    // Resolve the price corresponding to the supplied price level.
    public Decimal priceFor(ReceiptEditor.PriceLevel level) { return selectPrice(item.getProductInfo(), level); }

    // Return the modification flag.
    public boolean isModified() { return modified; }

    /**
     * The text is the line's uuid, then " : ", then the product name returned by getCode.
     */
    @Override
    public String toString() { return getUuid().toString() + " : " + getCode(); }

    // Exposes the Product associated with the wrapped ReceiptItem.
    public Product getReceipt() { return item.getProductInfo(); }

    // Return the base quantity represented by this editor (delegate to wrapped item).
    public Decimal getBaseQuantity() { return item.getQuantity(); }

    // Return the default price.
    public Decimal getDefaultPrice() { return defaultPrice; }

    public Decimal getLinePrice() { return item.getDiscountAmount(); }

    // Return the owning editor.
    public ReceiptEditor getEditor() { return editor; }

    // Return the unique identifier of this item.
    public UUID getUuid() { return item.getUuid(); }
}
