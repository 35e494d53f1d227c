/*
 * Represents one line of a receipt: the product, its unit and base prices, VAT rates, quantity,
 * discount and several kitchen flags, with line totals derived from them. A line is built from an
 * order line, from a product and barcode, or from a database record; the extra records of a loaded
 * line are then fed one by one through applyExtraRecord. Most setters mark the owning receipt
 * modified and the line as changed for the kitchen, then call recalculateTotals, which derives the
 * gross, net and discount totals and may ask the receipt to re-sum itself. Saving uses
 * buildInsertSql with buildSqlParams plus buildRecords, whose records applyExtraRecord reads back.
 * Export goes through toPayload, toCateringRecord and the small printer and journal adapters at
 * the end.
 */
package app.receipt;

import app.catalog.ItemList;
import app.catalog.Product;
import app.catalog.ProductGroupList2;
import app.catalog.ProductType;
import app.catalog.UnitName;
import app.catalog.VatRate;
import app.catalog.VatRateList;
import app.options.Option;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.UdrException;
import app.journal.ReceiptLine;
import app.loyalty.LoyaltyTicket;
import app.model.NamedEntity;
import app.order.Order;
import app.order.OrderLine;
import app.order.OrderListener;
import app.pricing.DiscountSetting;
import rows.RowView;
import app.ui.AppContext;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import discount.DiscountResult;
import discount.ReceiptTypes;
import discount.ValuePair;
import fiscal.printer2.PrinterModel;
import fiscal.text.StringUtils;
import lombok.SneakyThrows;
import velmevan.IdFactories;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Pozycja paragonu.
 */
public class ReceiptItem implements Cloneable, OrderListener {
    /**
     * Smallest price step, 0.01; every line created in memory takes it as its minimum price, while
     * a loaded line takes PriceMin from its record.
     */
    private static Decimal minPriceStep = Amounts.parse("0.01");
    private UUID componentUuid;
    private ReceiptItem linkedItem;
    /**
     * Stays null unless an it25 extra record supplies it; buildRecords writes it back only when it
     * is not negative, and toCateringRecord adds it only when set.
     */
    private Decimal realQuantity;
    private String discountName = "";
    /**
     * Initial value for lines that do not set a source; the database constructor replaces it with
     * the stored code.
     */
    private DiscountSource discountSource = DiscountSource.dsManual;
    private Decimal totalBrutto = Amounts.ZERO;
    private Decimal totalNetto = Amounts.ZERO;
    private boolean locked = false;
    private Object attached = null;
    /**
     * Holds the extra records whose type applyExtraRecord does not map onto a field, so that
     * buildRecords can write them back unchanged after its own records.
     */
    private ArrayList<ReceiptItem2> extraRecords = new ArrayList<>();
    private String workerUuid = null;
    private ArrayList<String> gastroComments = new ArrayList<>();
    /**
     * Written as an it08 record only for storno lines; it keeps "Normal" unless a loaded record
     * replaces it.
     */
    private String stornoTypeForKitchen = "Normal";
    private boolean ignoreDiscount = false;
    private boolean synced = false;
    /**
     * Registered discount requests; recalculateTotals reads them only when discountType is neither
     * dt0_None nor dt1_Rate.
     */
    private ReceiptHandler discountSet = new ItemCollector();
    private ArrayList<LoyaltyTicket.PromotionLine> attachments = new ArrayList<>();
    private ItemList promotion = null;
    /**
     * May be null for a line built from a product; methods that call receipt methods without a
     * check need it set first.
     */
    private Receipt receipt;
    private final Product product;
    /**
     * Stable line identity; the database constructor gives a random value that an it09 extra
     * record then replaces.
     */
    private UUID uuid;
    private UUID parentUuid;
    private final int posId;
    private int itemId;
    private VatRate vatRate;
    /**
     * Rate built from the stored or product rate value; changeVatRate switches it together with
     * vatRate.
     */
    private VatRate vatRateBase;
    /**
     * Rate to return to when changeVatRate restores the line; it starts equal to vatRate.
     */
    private VatRate vatRateVmOrg;
    private final ProductType productType;
    private Decimal basePrice;
    private Decimal price;
    private DiscountType discountType;
    /**
     * Rewritten by recalculateTotals from the discount calculation, so after any recalculation it
     * holds the derived value and not the raw input.
     */
    private Decimal discountValue;
    private Decimal quantity;
    private Decimal totalDiscount;
    private boolean storno;
    private boolean returned;
    private final String barcode;
    /**
     * Minimum unit price passed to the discount and rounding calculations.
     */
    private final Decimal priceMin;
    /**
     * Item id of the line this one was copied from; copyForReceipt sets it and a new line has 0.
     */
    private int extReceiptItemId;
    private String externalId;

    private boolean sentToKitchen;
    /**
     * True while the line has changes the kitchen has not yet received; setSentToKitchen clears it
     * and most setters set it.
     */
    private boolean modifiedForKitchen;
    private Decimal extInfoFirst;
    private Decimal extInfoSecond;
    /**
     * Kitchen ordering number; 999 for lines built from a product or loaded, the order line's
     * quantity for lines built from an order.
     */
    private int itemOrderForKitchen;
    private boolean blockSentToKitchen;
    private String commentsToItem;
    private String itemRelatedInfo;
    private int sortOrder;
    /**
     * Set-menu order for v06_MELVILIX products; this line is its listener, so a change of the
     * order reprices the line through onOrderChanged.
     */
    private Order melviLix;

    private ReceiptItem parentItem;
    private String comment1;
    private String comment2;
    /**
     * -1 means no input method is known; toCateringRecord and buildRecords skip the value in that
     * case.
     */
    private int inputMethod = -1;

    /**
     * Konstruktor pozycji z zamówienia.
     *
     * @param receipt paragon-rodzic
     * @param parent  pozycja nadrzędna
     * @param line    pozycja zamówienia
     */
    public ReceiptItem(Receipt receipt, ReceiptItem parent, OrderLine line) {
        // Builds a child line of a set from one order line; its price comes from the order line,
        // not from the product.
        this.receipt = receipt;
        // The catalog product is taken from the order line's product item.
        this.product = line.getProduct().getProductItem();
        this.parentItem = parent;
        this.uuid = line.getUuid();
        // The parent UUID is set from the order line's id, tying the child to its set.
        this.parentUuid = line.getId();
        this.posId = receipt.getNumber();
        this.itemId = line.getPosition();
        this.vatRate = product.getVatRate();
        this.vatRateBase = new VatRate(product.getVatRate().getValue());

        // The markup rate starts as the current rate, so a later changeVatRate restore has a value
        // to return to.
        this.vatRateVmOrg = this.vatRate;
        this.productType = product.getProductType();
        this.basePrice = product.getPrice1();
        this.price = line.getUnitPrice();
        this.discountType = DiscountType.dt0_None;
        this.discountSource = DiscountSource.dsManual;
        this.discountValue = Amounts.ZERO;
        this.discountName = "";
        this.quantity = line.getAmount();
        this.totalDiscount = Amounts.ZERO;
        this.storno = false;
        this.returned = false;
        this.barcode = product.getDefaultBarcode();
        this.priceMin = minPriceStep;
        this.extReceiptItemId = 0;
        this.externalId = "";
        this.sentToKitchen = false;
        // A new line counts as changed for the kitchen until it is sent.
        this.modifiedForKitchen = true;
        this.extInfoFirst = Amounts.ZERO;
        this.extInfoSecond = Amounts.ZERO;
        // The kitchen order number here comes from the order line's quantity.
        this.itemOrderForKitchen = line.getQuantity();
        this.blockSentToKitchen = false;
        this.commentsToItem = "";
        this.itemRelatedInfo = "";
        this.sortOrder = 0;
        this.melviLix = line.getGroup().getParent();

        // Totals are derived at once and the receipt re-sums, so the receipt must be set for this
        // constructor.
        recalculateTotals(true);
    }

    public ReceiptItem(Receipt receipt, Product product, String barcode) {
        this.receipt = receipt;
        this.product = product;
        this.parentItem = null;
        this.uuid = UUID.randomUUID();
        // This constructor accepts a null receipt; posId is then 0 and recalculateTotals skips the
        // receipt.
        this.posId = receipt != null ? receipt.getNumber() : 0;
        this.itemId = 0;
        this.vatRate = product.getVatRate();
        this.vatRateBase = new VatRate(product.getVatRate().getValue());
        this.vatRateVmOrg = this.vatRate;
        this.productType = product.getProductType();
        this.basePrice = product.getPrice1();
        // Both base and current price start from the product's first price; setPrice later changes
        // only the current one unless the product price is zero.
        this.price = product.getPrice1();
        this.discountType = DiscountType.dt0_None;
        this.discountValue = Amounts.ZERO;
        this.discountName = "";
        this.quantity = Amounts.ONE;
        this.totalDiscount = Amounts.ZERO;
        this.storno = false;
        this.returned = false;
        this.barcode = barcode;
        this.priceMin = minPriceStep;
        this.extReceiptItemId = 0;
        this.externalId = "";
        this.sentToKitchen = false;
        this.modifiedForKitchen = true;
        this.extInfoFirst = Amounts.ZERO;
        this.extInfoSecond = Amounts.ZERO;
        this.itemOrderForKitchen = 999;
        this.blockSentToKitchen = false;
        this.commentsToItem = "";
        this.itemRelatedInfo = "";
        this.comment1 = "";
        this.comment2 = "";
        // Every product line gets a set-menu order here, whatever the product type, with this line
        // as its listener.
        this.melviLix = new Order(product.getMelviLix(), this);
        // Totals start as price times quantity 1, then the receipt re-sums if present.
        recalculateTotals(true);
    }

    /**
     * Konstruktor używany podczas wczytywania dokumentu z bazy danych.
     *
     * @param receipt rodzic
     * @param record  rekord z bazy danych
     * @param product produkt
     * @throws DatabaseException błąd bazy danych
     */
    public ReceiptItem(Receipt receipt, Struct record, Product product) throws DatabaseException {
        this.receipt = receipt;
        this.product = product;
        this.parentItem = null;
        // Placeholder identity; the it09 extra record applied after loading overwrites it.
        this.uuid = UUID.randomUUID();
        this.posId = record.getInteger("PosId");
        this.itemId = record.getInteger("ReceiptItemId");

        // The rate list is loaded from the application database so the stored percentage can be
        // matched to a configured rate object.
        PosDatabase db = AppContext.getInstance().getDatabase();
        VatRateList vatRateList = db.getVatRates(true, true, true);
        // The stored rate is converted to a rate object only to get its value in cents, which is
        // the key used for the lookup; when nothing matches, the product's rate is used.
        VatRate foundRate = vatRateList.getByRate(new VatRate(Amounts.fromDecimal(record.getBigDecimal("VatRate"))).getValueCents());
        this.vatRate = foundRate != null ? foundRate : product.getVatRate();
        // The base rate is rebuilt directly from the stored value, without the lookup used for
        // vatRate.
        this.vatRateBase = new VatRate(Amounts.fromDecimal(record.getBigDecimal("VatRate")));
        VatRate foundVmOrg = null;
        // The markup original rate is read only for VAT-markup receipts whose record has the
        // column; otherwise it falls back to vatRate.
        if (receipt.isVatMarkup() && record.hasField("VatRateVMOrg")) {
            foundVmOrg = vatRateList.getByRate(new VatRate(Amounts.fromDecimal(record.getBigDecimal("VatRateVMOrg"))).getValueCents());
        }
        this.vatRateVmOrg = foundVmOrg != null ? foundVmOrg : this.vatRate;

        this.productType = ProductType.fromCode(record.getInteger("ProductType"));
        // Money values are rounded half up to two places and quantity below to four, so a stored
        // 1.23456 quantity loads as 1.2346.
        this.basePrice = Amounts.fromDecimal(record.getBigDecimal("BasePrice")).roundHalfUp(2);
        this.price = Amounts.fromDecimal(record.getBigDecimal("Price")).roundHalfUp(2);
        this.discountType = DiscountType.fromCode(record.getInteger("DiscountType"));
        this.discountSource = DiscountSource.fromCode(record.getInteger("DiscountSource"));
        this.discountValue = Amounts.fromDecimal(record.getBigDecimal("DiscountValue")).roundHalfUp(2);
        this.quantity = Amounts.fromDecimal(record.getBigDecimal("Quantity")).roundHalfUp(4);
        this.totalBrutto = Amounts.fromDecimal(record.getBigDecimal("TotalBrutto")).roundHalfUp(2);
        this.totalNetto = Amounts.fromDecimal(record.getBigDecimal("TotalNetto")).roundHalfUp(2);
        this.totalDiscount = Amounts.fromDecimal(record.getBigDecimal("TotalDiscount")).roundHalfUp(2);

        // Return and invoice-correction documents keep positive numbers in the database but
        // negative ones in memory; buildSqlParams negates them again when saving, so a stored
        // quantity 2 loads as -2 and saves back as 2.
        if (receipt.getDocumentType() == PosDatabase.DocumentType.dtReturnToReceipt || receipt.getDocumentType() == PosDatabase.DocumentType.dtInvoiceCorrection) {
            this.quantity = this.quantity.negate();
            this.totalBrutto = this.totalBrutto.negate();
            this.totalNetto = this.totalNetto.negate();
            this.totalDiscount = this.totalDiscount.negate();
        }
        this.storno = record.getInteger("IsStorno") == 1;
        this.returned = record.getInteger("IsReturn") == 1;
        this.barcode = record.getString("Barcode");
        this.priceMin = Amounts.fromDecimal(record.getBigDecimal("PriceMin")).roundHalfUp(2);
        // A null external item id becomes 0, the value used for lines that are not copies.
        this.extReceiptItemId = record.getInteger("ExtReceiptItemId") != null ? record.getInteger("ExtReceiptItemId") : 0;
        this.externalId = record.getString("ExternalId");
        this.extInfoFirst = Amounts.ZERO;
        this.extInfoSecond = Amounts.ZERO;
        this.itemOrderForKitchen = 999;
        this.blockSentToKitchen = false;

        // Unlike the product constructor, a loaded line gets a set-menu order only for
        // v06_MELVILIX products.
        if (this.productType == ProductType.v06_MELVILIX) {
            this.melviLix = new Order(product.getMelviLix(), this);
        } else {
            this.melviLix = null;
        }

        // A loaded line starts neither modified for nor sent to the kitchen; it07 and it10 extra
        // records may set these afterwards.
        modifiedForKitchen = false;
        sentToKitchen = false;
        commentsToItem = "";
        comment1 = "";
        comment2 = "";
        itemRelatedInfo = "";
    }

    /**
     * Column name to value type map for reading ReceiptItem records; it lists LotId and LotNr
     * although the database constructor reads neither.
     */
    public static HashMap<String, Struct.FieldType> fieldTypes() {
        HashMap<String, Struct.FieldType> fieldTypes = new HashMap<>();
        fieldTypes.put("PosId", Struct.FieldType.INTEGER);
        fieldTypes.put("ProductId", Struct.FieldType.INTEGER);
        fieldTypes.put("ReceiptItemId", Struct.FieldType.INTEGER);
        fieldTypes.put("VatRate", Struct.FieldType.BIGDECIMAL);
        fieldTypes.put("VatRateVMOrg", Struct.FieldType.BIGDECIMAL);
        fieldTypes.put("ProductType", Struct.FieldType.INTEGER);
        fieldTypes.put("BasePrice", Struct.FieldType.BIGDECIMAL);
        fieldTypes.put("Price", Struct.FieldType.BIGDECIMAL);
        fieldTypes.put("DiscountType", Struct.FieldType.INTEGER);
        fieldTypes.put("DiscountSource", Struct.FieldType.INTEGER);
        fieldTypes.put("DiscountValue", Struct.FieldType.BIGDECIMAL);
        fieldTypes.put("Quantity", Struct.FieldType.BIGDECIMAL);
        fieldTypes.put("TotalBrutto", Struct.FieldType.BIGDECIMAL);
        fieldTypes.put("TotalNetto", Struct.FieldType.BIGDECIMAL);
        fieldTypes.put("TotalDiscount", Struct.FieldType.BIGDECIMAL);
        fieldTypes.put("IsStorno", Struct.FieldType.INTEGER);
        fieldTypes.put("IsReturn", Struct.FieldType.INTEGER);
        fieldTypes.put("Barcode", Struct.FieldType.STRING);
        fieldTypes.put("PriceMin", Struct.FieldType.BIGDECIMAL);
        fieldTypes.put("LotId", Struct.FieldType.INTEGER);
        fieldTypes.put("LotNr", Struct.FieldType.STRING);
        fieldTypes.put("ExtReceiptItemId", Struct.FieldType.INTEGER);
        fieldTypes.put("ExternalId", Struct.FieldType.STRING);

        return fieldTypes;
    }

    /**
     * Returns the absolute value when the flag is set and the value unchanged otherwise; toPayload
     * uses it for every document type except dtFormula.
     */
    private Decimal maybeNegate(Decimal value, boolean negate) {
        return negate ? value.abs() : value;
    }

    /**
     * Ponowne obliczanie wartości.
     *
     * @param doSum czy przeliczyć dokument
     */
    private void recalculateTotals(boolean doSum) {
        // Rate and no-discount lines go through calculateDiscount with the receipt's discount
        // mode, or DISCOUNT_IN_VALUE_2 when the line has no receipt.
        if (this.discountType == DiscountType.dt1_Rate || this.discountType == DiscountType.dt0_None) {
            ReceiptTypes.DiscountType dType = receipt != null ? receipt.getDiscountType() : ReceiptTypes.DiscountType.DISCOUNT_IN_VALUE_2;
            DiscountResult discount = ReceiptTypes.calculateDiscount(this.discountValue, this.price, priceMin, quantity, dType);
            // The three parts of the result are stored as line gross total, total discount and
            // normalised discount value, in the mapping shown.
            this.totalBrutto = discount.getDiscount();
            this.totalDiscount = discount.getNet();
            this.discountValue = discount.getGross();
        } else {
            ValuePair rounding;
            // With registered discounts, their combined per-unit result is scaled by quantity and
            // rounded; for example 2.50 times quantity 3 gives 7.50, then rounding against price
            // and minimum price gives the totals.
            if (discountSet.getItems().size() > 0) {
                Decimal priceBrutto = discountSet.calculateTotals(false);

                priceBrutto = priceBrutto.multiply(quantity);
                priceBrutto = priceBrutto.roundHalfUp(2);
                rounding = ReceiptTypes.calculateRounding(priceBrutto, this.price, priceMin, quantity, false);
            } else if (this.discountType == DiscountType.dt2_Value && discountSource == DiscountSource.dsAdvance) {
                rounding = ReceiptTypes.calculateRounding(this.discountValue, this.price, Amounts.ZERO, quantity, true);
            } else {
                rounding = ReceiptTypes.calculateRounding(this.discountValue, this.price, priceMin, quantity, false);
            }
            // The lower rounded value becomes the gross total and the upper one both total
            // discount and discount value.
            this.totalBrutto = rounding.getLower();
            this.totalDiscount = rounding.getUpper();
            this.discountValue = rounding.getUpper();
        }

        Decimal vatRateValue;
        // Net is gross divided by one plus rate over one hundred; for 23 the divisor is 1.23 and a
        // gross 12.30 gives net 10.00. Zero and negative rate values leave net equal to gross.
        if (this.vatRate.getValue().isPositive()) {
            vatRateValue = this.vatRate.getValue().divideHalfUp(Amounts.HUNDRED, 2).add2(Amounts.ONE);
            this.totalNetto = this.totalBrutto.divideHalfUp(vatRateValue, 2);
        } else {
            this.totalNetto = this.totalBrutto;
        }

        // The receipt is re-summed only when asked, so callers that change several lines can pass
        // false and sum once.
        if (doSum) {
            if (receipt != null) receipt.recalculateTotals();
        }
    }

    public String getExternalId() {
        return externalId;
    }

    public void setReceipt(Receipt receipt) {
        this.receipt = receipt;
    }

    /**
     * Changing the item id re-keys every stored extra record to the receipt number, receipt id and
     * new item id, so they stay attached to this line; this needs a receipt when such records
     * exist.
     */
    public void setItemId(int id) {
        this.itemId = id;
        for (ReceiptItem2 item : extraRecords)
            item.setKeys(receipt.getNumber(), receipt.getDecimals(), this.itemId);
    }

    /**
     * Maps one loaded extra record onto the line by type; records of any other type are kept in
     * extraRecords for saving back.
     */
    protected void applyExtraRecord(ReceiptItem2 extra) {
        switch (extra.type) {
            case it04_ParentUUID:
                parentUuid = UUID.fromString(extra.itemIndex);
                break;
            case it05_ExtRecItemInfo:
                // Expects the layout buildRecords writes, such as zero flag;rate id;amount;amount,
                // and reads only the third and fourth parts; fewer than four parts leave both
                // values at their current values, and an unparsable part becomes zero.
                String info[] = StringUtils.split(extra.itemIndex, ";");
                if (info.length >= 4) {
                    try {
                        this.extInfoFirst = Amounts.parse(info[2]);
                    } catch (NumberFormatException ignored) {
                        this.extInfoFirst = Amounts.ZERO;
                    }

                    try {
                        this.extInfoSecond = Amounts.parse(info[3]);
                    } catch (NumberFormatException ignored) {
                        this.extInfoSecond = Amounts.ZERO;
                    }
                }
                break;
            case it06_GastroComments:
                // Goes through setGastroComments, which also marks the receipt modified and sets
                // modifiedForKitchen; a later it07 record then sets the kitchen flag to its stored
                // value.
                setGastroComments(StringUtils.split(extra.itemIndex, ";"));
                break;
            case it07_ModifiedForKitchen:
                // Boolean.valueOf yields true only for "true" in any letter case; any other text
                // gives false.
                modifiedForKitchen = Boolean.valueOf(extra.itemIndex);
                break;
            case it08_StornoTypeForKitchen:
                stornoTypeForKitchen = extra.itemIndex;
                break;
            case it09_UUID:
                uuid = UUID.fromString(extra.itemIndex);
                break;
            case it10_SentToKitchen:
                sentToKitchen = Boolean.valueOf(extra.itemIndex);
                break;
            case it11_ParentReceiptItemId:
                // The parent is looked up among lines already in the receipt by item id; 0 means
                // none, and when several lines match, the last one wins.
                int positionId = Integer.valueOf(extra.itemIndex);
                if (positionId != 0) {
                    for (int i = 0; i < receipt.getItemCount(); i++) {
                        ReceiptItem item = receipt.getItem(i);
                        if (item.getItemId() == positionId) {
                            parentItem = item;
                        }
                    }
                }
                break;
            case it13_Comment1:
                comment1 = extra.itemIndex;
                break;
            case it14_Comment2:
                comment2 = extra.itemIndex;
                break;
            case it16_ItemRelatedInfo:
                itemRelatedInfo = extra.itemIndex;
                break;
            case it17_ItemOrderForKitchen:
                itemOrderForKitchen = Integer.valueOf(extra.itemIndex);
                break;
            case it18_CommentsToItem:
                commentsToItem = extra.itemIndex;
                break;
            case it21_SkladnikZestawuProduktUUID:
                componentUuid = UUID.fromString(extra.itemIndex);
                break;
            case it24_DiscountName:
                discountName = extra.itemIndex;
                break;
            case it25_RealQuantity:
                try {
                    realQuantity = Amounts.parse(extra.itemIndex);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            case it29_ItemBlockSendToKitchen:
                try {
                    blockSentToKitchen = false;
                    // Only the text "1" blocks sending to the kitchen; any other value clears the
                    // flag.
                    if (extra.itemIndex.equalsIgnoreCase("1"))
                        blockSentToKitchen = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    blockSentToKitchen = false;
                }
                break;
            case it31_InputMethod:
                inputMethod = Integer.parseInt(extra.itemIndex);
                break;
            case it47_UuidPowPozDlaWorka:
                workerUuid = extra.itemIndex;
                break;
            // Unmapped types are kept as they are and appended after the line's own records by
            // buildRecords.
            default:
                extraRecords.add(extra);
                break;
        }
    }

    /**
     * Zwraca promocję przypisaną do pozycji.
     *
     * @return promocja
     */
    public ItemList getPromotion() {
        return promotion;
    }

    /**
     * Ustawia fakt zwrotu.
     *
     * @param value czy zwrot
     */
    public void setReturned(boolean value) {
        this.returned = value;
    }

    public int getItemOrderForKitchen() {
        return itemOrderForKitchen;
    }

    public void setSentToKitchen(boolean value) {
        // Marking the line sent also clears its pending-change flag, so the kitchen will not see
        // it as modified until it changes again.
        receipt.setModified(true);
        modifiedForKitchen = false;
        sentToKitchen = value;
    }

    public String getItemRelatedInfo() {
        return itemRelatedInfo;
    }

    public void setComponentUuid(UUID componentUuid) {
        this.componentUuid = componentUuid;
    }

    public Decimal getPriceMin() {
        return priceMin;
    }

    /**
     * Ustawia fakt storna pozycji.
     *
     * @param value czy storno
     */
    public void setStorno(boolean value) {
        // Storno counts as a kitchen change; buildRecords then also writes the storno type record.
        receipt.setModified(true);
        modifiedForKitchen = true;
        storno = value;
    }

    public ReceiptLine createItemInfo(int pozPodKat, PosDatabase db) {
        return new ItemInfo(pozPodKat, db);
    }

    public void setAttached(Object attached) {
        this.attached = attached;
    }

    public String getWorkerUuid() {
        return workerUuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public ReceiptItem getParentItem() {
        return parentItem;
    }

    /** The package (deposit) line sold with this line, null when none. */
    public ReceiptItem getLinkedItem() {
        return linkedItem;
    }

    public void setLinkedItem(ReceiptItem linkedItem) {
        this.linkedItem = linkedItem;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public UUID getParentUuid() {
        return parentUuid;
    }

    public void setIgnoreDiscount(boolean ignoreDiscount) {
        this.ignoreDiscount = ignoreDiscount;
    }

    /**
     * Zwraca listę zarejestrowanych rabatów.
     *
     * @return lista
     */
    public ArrayList<LoyaltyTicket.DiscountRequest> getDiscountList() {
        return discountSet.getItems();
    }

    /**
     * Zmienia stawkę VAT na stawkę ZT.
     *
     * @param usVatZT  czy zmienić
     * @param isZtItem czy jest to oryginalnie ZT
     * @throws DatabaseException błąd bazy danych przy próbie załadowania listy stawek z bazy danych
     */
    @SneakyThrows
    public void changeVatRate(boolean usVatZT, boolean isZtItem) {
        // Switching stores the current rate as the markup original and uses the rate found under
        // the key -3 for both current and base rate; the other branch restores that stored rate
        // and the product's base rate. Totals are recomputed without re-summing the receipt.
        if (usVatZT && !isZtItem) {
            PosDatabase db = AppContext.getInstance().getDatabase();
            VatRateList rates = db.getVatRates(true, true, false);
            VatRate found = rates.getByRate(-3);
            if (found == null) {
                // @SneakyThrows lets this checked exception escape although the method declares
                // none.
                throw new Exception("Brak stawki ZT");
            }
            vatRateVmOrg = this.vatRate;
            vatRate = found;
            vatRateBase = found;
            recalculateTotals(false);
        } else {
            // Restoring relies on vatRateVmOrg holding the rate saved by an earlier switch or the
            // rate set at construction.
            vatRate = vatRateVmOrg;
            vatRateBase = new VatRate(product.getVatRate().getValue());
            recalculateTotals(false);
        }
    }


    public ArrayList<LoyaltyTicket.PromotionLine> getAttachments() {
        return attachments;
    }

    /**
     * The VatRateVMOrg column and parameter are included only when asked for, so both halves of
     * the statement keep the same column count.
     */
    public String buildInsertSql(boolean withVmOrg) {
        return "INSERT INTO ReceiptItem (" +
                "PosId, ReceiptId, ProductId, VatRate, " + (withVmOrg ? "VatRateVMOrg, " : "") + "ProductType, BasePrice, Price, " +
                "DiscountType, DiscountSource, DiscountValue, " +
                "Quantity, TotalBrutto, TotalNetto, TotalDiscount, " +
                "IsStorno, IsReturn, Barcode, PriceMin, LotId, LotNr, ExtReceiptItemId, ExternalId" +
                ") VALUES(" +
                ":PosId, :ReceiptId, :ProductId, :VatRate, " + (withVmOrg ? ":VatRateVMOrg, " : "") + ":ProductType, :BasePrice, :Price, " +
                ":DiscountType, :DiscountSource, :DiscountValue, " +
                ":Quantity, :TotalBrutto, :TotalNetto, :TotalDiscount, " +
                ":IsStorno, :IsReturn, :Barcode, :PriceMin, :LotId, :LotNr, :ExtReceiptItemId, :ExternalId)";
    }

    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * Supplies one named value for each parameter of buildInsertSql, including VatRateVMOrg
     * whether or not the statement uses it.
     */
    @SuppressWarnings({"StringConcatenation", "UnnecessaryCallToStringValueOf"})
    public ArrayList<NamedValue> buildSqlParams() {
        ArrayList<NamedValue> fields = new ArrayList<>();
        // ReceiptId and PosId are added only when the line has a receipt; ReceiptId takes the
        // receipt's getDecimals value.
        if (receipt != null) {
            fields.add(ValueFactory.createIntValue("ReceiptId", receipt.getDecimals()));
            fields.add(ValueFactory.createIntValue("PosId", posId));
        }
        fields.add(ValueFactory.createIntegerValue("ProductId", product.getProductId()));
        fields.add(ValueFactory.createNumber("VatRate", vatRate.getAmount()));
        fields.add(ValueFactory.createNumber("VatRateVMOrg", vatRateVmOrg.getAmount()));
        fields.add(ValueFactory.createIntValue("ProductType", productType.getEffectiveCode()));
        fields.add(ValueFactory.createNumber("BasePrice", basePrice));
        fields.add(ValueFactory.createNumber("Price", price));
        fields.add(ValueFactory.createIntValue("DiscountType", discountType.getCode()));
        fields.add(ValueFactory.createIntValue("DiscountSource", discountSource.getCode()));
        fields.add(ValueFactory.createNumber("DiscountValue", discountValue));

        PosDatabase.DocumentType parent = receipt != null ? receipt.getDocumentType() : PosDatabase.DocumentType.dtUnknown;
        // Mirrors the database constructor: for return and correction documents the in-memory
        // negative values are negated back, so a quantity -2 is stored as 2.
        boolean haveToNegate = parent == PosDatabase.DocumentType.dtReturnToReceipt || parent == PosDatabase.DocumentType.dtInvoiceCorrection;
        Decimal quantity = this.quantity;
        Decimal totalBrutto = this.totalBrutto;
        Decimal totalNetto = this.totalNetto;
        Decimal totalDiscount = this.totalDiscount;

        fields.add(ValueFactory.createNumber("Quantity", haveToNegate ? quantity.negate() : quantity));
        fields.add(ValueFactory.createNumber("TotalBrutto", haveToNegate ? totalBrutto.negate() : totalBrutto));
        fields.add(ValueFactory.createNumber("TotalNetto", haveToNegate ? totalNetto.negate() : totalNetto));
        fields.add(ValueFactory.createNumber("TotalDiscount", haveToNegate ? totalDiscount.negate() : totalDiscount));
        fields.add(ValueFactory.createIntValue("IsStorno", storno ? 1 : 0));
        fields.add(ValueFactory.createIntValue("IsReturn", returned ? 1 : 0));
        // A null barcode is stored as an empty string.
        fields.add(ValueFactory.createString("Barcode", barcode != null ? barcode : ""));
        fields.add(ValueFactory.createNumber("PriceMin", this.priceMin));
        // Lot columns are always written as 0 and an empty string.
        fields.add(ValueFactory.createIntValue("LotId", 0));
        fields.add(ValueFactory.createString("LotNr", ""));
        fields.add(ValueFactory.createIntValue("ExtReceiptItemId", extReceiptItemId));
        fields.add(ValueFactory.createString("ExternalId", externalId));
        return fields;
    }

    /**
     * Zwraca cenę jednostkową pozycji.
     *
     * @return cena
     */
    public Decimal getPrice() {
        return price;
    }

    public Struct toCateringRecord() {
        // Builds a record with the item id at the top level and the line data in a nested ItemData
        // struct.
        MapStruct item = new MapStruct();
        MapStruct data = new MapStruct();

        data.putDecimal("Ilosc", quantity.toBigDecimal());
        data.putDecimal("Cena", price.toBigDecimal());
        data.putDecimal("CenaDet", basePrice.toBigDecimal());
        // TowId is the product's external id parsed as an integer, or null when the id is null or
        // empty; Integer.parseInt throws NumberFormatException for non-numeric text.
        data.putInteger("TowId", product.getExternalId() == null || product.getExternalId().isEmpty() ? null : Integer.valueOf(Integer.parseInt(product.getExternalId())));
        data.putInteger("Stawka", product.getVatRate() != null ? Integer.valueOf(product.getVatRate().getValueCents()) : null);
        data.putString("Barcode", barcode);
        data.putString("Comment1", comment1);
        data.putString("Comment2", comment2);

        if (realQuantity != null)
            data.putDecimal("RealQuantity", realQuantity.toBigDecimal());

        // A non-zero discount value is sent as a fraction with four places, so 15 becomes 0.1500.
        if (!discountValue.isZero())
            data.putDecimal("DiscountValue", discountValue.divideHalfUp(Amounts.fromInt(100), 4).toBigDecimal());

        if (inputMethod != -1)
            data.putInteger("InputMethod", inputMethod);

        item.putInteger("ItemId", itemId);
        item.putStruct("ItemData", data);
        return item;
    }

    public Product getProductInfo() {
        return product;
    }

    /**
     * CReceiptItem
     *
     * @param db baza danych
     */
    public Struct toPayload(PosDatabase db) throws DatabaseException, UdrException {
        // Builds the export struct for the line; it reads several receipt properties, so the line
        // needs a receipt.
        MapStruct item = new MapStruct();
        item.putString("ProductExtId", product.getExternalId());
        item.putInteger("ReceiptItemId", itemId);
        item.putString("ExternalId", (String) null);
        item.putBoolean("IsStorno", storno);
        item.putString("VatRateExtId", vatRate.getExternalId());


        // Returnable packaging documents get the tax-free flag as 1 or 0; other documents get it
        // as a boolean.
        if (receipt.getDocumentType() == PosDatabase.DocumentType.dtReturnablePackaging) {
            item.putInteger("VatRateTaxFree", vatRate.isZeroRate() ? 1 : 0);
        } else {
            item.putBoolean("VatRateTaxFree", vatRate.isZeroRate());
        }
        item.putDecimal("VatRateValue", vatRate.getAmount().toBigDecimal());
        item.putString("VatRateVMOrgExtId", vatRateVmOrg.getExternalId());
        item.putBoolean("VatRateVMOrgTaxFree", vatRateVmOrg.isZeroRate());
        item.putDecimal("VatRateVMOrgValue", vatRateVmOrg.getAmount().toBigDecimal());
        item.putInteger("ProductType", productType.getEffectiveCode());
        item.putString("Barcode", barcode);
        item.putString("Pkwiu", "");
        item.putBoolean("IsReturn", returned);
        item.putInteger("DiscountType", discountType.getCode());
        item.putInteger("DiscountSource", discountSource.getCode());
        item.putDecimal("DiscountValue", discountValue.toBigDecimal());
        item.putBoolean("AllowValueDiscount", false);
        item.putString("BaseItemExtId", (String) null);
        item.putBoolean("IsLotClear", false);
        item.putBoolean("IsLotStoreClear", false);
        item.putBoolean("IsFuel", productType == ProductType.v04_FUEL);
        item.putDecimal("Price", price.toBigDecimal());
        item.putDecimal("DiscountedPrice", price.toBigDecimal());
        item.putDecimal("SellPrice", basePrice.toBigDecimal());
        item.putDecimal("BasePrice", basePrice.toBigDecimal());
        // Every document type except dtFormula sends absolute quantity and totals, so a return
        // line with quantity -2 is exported as 2; total discount is sent with its sign.
        boolean haveToNegate = receipt.getDocumentType() != PosDatabase.DocumentType.dtFormula;
        item.putDecimal("Quantity", maybeNegate(quantity, haveToNegate).toBigDecimal());
        item.putDecimal("TotalNetto", maybeNegate(totalNetto, haveToNegate).toBigDecimal());
        // VAT is the difference of the stored totals, for example 12.30 gross and 10.00 net give
        // 2.30.
        item.putDecimal("TotalVat", maybeNegate(totalBrutto.subtract(totalNetto), haveToNegate).toBigDecimal());
        item.putDecimal("TotalBrutto", maybeNegate(totalBrutto, haveToNegate).toBigDecimal());
        item.putDecimal("TotalDiscount", totalDiscount.toBigDecimal());

        // Advance receipts send the receipt's random code; other lines send the discount name,
        // unless the discount comes from an advance, in which case the name is sent as the advance
        // id.
        if (receipt.documentType == PosDatabase.DocumentType.dtReceiptAdvance) {
            String randomCode = receipt.getRandomCode();
            item.putString("ReceiptAdvanceID", randomCode);
        } else if (discountSource != DiscountSource.dsAdvance)
            item.putString("DiscountName", discountName);
        else
            item.putString("ReceiptAdvanceID", discountName);

        // Returnable packaging lines get extra fields and set ExternalId, ReceiptItemId and
        // Barcode again, with an empty product external id sent as "0".
        if (receipt.documentType == PosDatabase.DocumentType.dtReturnablePackaging) {
            item.putBoolean("issourceretailvaluebrutto", false);
            String externalId = getProductInfo().getExternalId();
            item.putString("ExternalId", externalId.isEmpty() ? "0" : externalId);
            item.putString("externalpossition", (String) null);
            // The sign of the quantity picks the field: -2 gives corrected quantity 2 and original
            // 0, while 3 gives corrected 0 and original 3.
            item.putDecimal("correcteddeliveryquantity", quantity.isNegative() ? quantity.toBigDecimal().abs() : Amounts.ZERO.toBigDecimal());
            item.putDecimal("Originaldeliveryquantity", quantity.isPositive() ? quantity.toBigDecimal().abs() : Amounts.ZERO.toBigDecimal());
            item.putDecimal("QuantityInBullPack", null);
            item.putDecimal("RetailPriceBrutto", basePrice.toBigDecimal().abs());
            item.putDecimal("OldRetailPriceBrutto", basePrice.toBigDecimal().abs());
            item.putDecimal("PercentDiscount", Amounts.ZERO.toBigDecimal());
            item.putIdentifier("ReceiptItemId", IdFactories.create().ofInt(getItemId()));
            item.putString("Barcode", getBarcode());
        }
        item.putTable("PcLoyaltyInfo", RecordUtils.createTable());

        // Kitchen comments are joined with "|" here, while buildRecords joins them with ";".
        String[] comments = getGastroComments();
        if (comments.length > 0) {
            item.putString("GastroComments", StringUtils.join("|", comments));
        }
        // The kitchen status sent is the receipt's, not this line's sentToKitchen flag.
        item.putString("SentToKitchen", receipt.getKitchenSendStatus().getValue());
        // Related info is loaded from the database by item id; the struct is added only when a row
        // is found.
        Struct info = db.loadItemRelatedInfo(itemId);
        if (info != null) {
            CalendarDate date = DateUtils.fromDate(info.getDate("ReceiptDate"));
            MapStruct m = RecordUtils.toMutableStruct(info);
            m.remove2("ReceiptDate");
            m.putString("ReceiptDateStr", date.formatCompact());

            item.putStruct("ReceiptItemRelatedInfo", info);
        }
        if (workerUuid != null && !workerUuid.isEmpty()) {
            item.putString("UuidPowPozDlaWorka", workerUuid);
        }


        return item;
    }

    public Decimal getQuantity() {
        return quantity;
    }

    /**
     * Zwraca wartość wyliczoną z zarejestrowanych rabatów.
     *
     * @return wartość
     */
    public Decimal getDiscountAmount() {
        // Evaluates the registered discount requests without re-summing anything.
        return discountSet.calculateTotals(false);
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public int getItemId() {
        return itemId;
    }

    public List<ReceiptItem2> buildRecords() {
        // The local list shadows the field; the field's kept records are appended at the end.
        ArrayList<ReceiptItem2> extraRecords = new ArrayList<>();
        StringBuilder extInfo = new StringBuilder();
        // Zero-rate flag, rate id and the two extra amounts with two digits each, separated by
        // ";", which applyExtraRecord splits back apart.
        extInfo.append(String.format("%d;%d;%s;%s",
                vatRate.isZeroRate() ? 1 : 0,
                vatRate.getVatRateId(),
                extInfoFirst.formatWithDigits(2),
                extInfoSecond.formatWithDigits(2)));
        extraRecords.add(new ReceiptItem2(receipt.getNumber(), receipt.getDecimals(), itemId,
                ReceiptItem2.ReceiptItemType.it05_ExtRecItemInfo, 0, extInfo.toString()));

        StringBuilder comments = new StringBuilder();
        for (String s : gastroComments)
            comments.append(s).append(';');
        // Comments are joined with ";" and the trailing separator removed, so ["a","b"] becomes
        // "a;b"; with no comments no record is written, and a comment that contains ";" reads back
        // as separate comments.
        if (comments.length() > 0) {
            comments.deleteCharAt(comments.length() - 1);
            extraRecords.add(new ReceiptItem2(receipt.getNumber(), receipt.getDecimals(), itemId,
                    ReceiptItem2.ReceiptItemType.it06_GastroComments, 0, comments.toString()));
        }

        extraRecords.add(new ReceiptItem2(receipt.getNumber(), receipt.getDecimals(), itemId,
                ReceiptItem2.ReceiptItemType.it07_ModifiedForKitchen, 0, Boolean.valueOf(modifiedForKitchen).toString()));
        // The storno type is written only for storno lines.
        if (storno)
            extraRecords.add(new ReceiptItem2(receipt.getNumber(), receipt.getDecimals(), itemId,
                    ReceiptItem2.ReceiptItemType.it08_StornoTypeForKitchen, 0, stornoTypeForKitchen));

        extraRecords.add(new ReceiptItem2(receipt.getNumber(), receipt.getDecimals(), itemId,
                ReceiptItem2.ReceiptItemType.it09_UUID, 0, uuid.toString()));

        if (parentUuid != null)
            extraRecords.add(new ReceiptItem2(receipt.getNumber(), receipt.getDecimals(), itemId,
                    ReceiptItem2.ReceiptItemType.it04_ParentUUID, 0, parentUuid.toString()));

        extraRecords.add(new ReceiptItem2(receipt.getNumber(), receipt.getDecimals(), itemId,
                ReceiptItem2.ReceiptItemType.it10_SentToKitchen, 0, Boolean.valueOf(sentToKitchen).toString()));
        // The parent is saved by its item id, which applyExtraRecord resolves against the
        // receipt's lines on loading.
        if (parentItem != null)
            extraRecords.add(new ReceiptItem2(receipt.getNumber(), receipt.getDecimals(), itemId,
                    ReceiptItem2.ReceiptItemType.it11_ParentReceiptItemId, 0, parentItem != null ? String.valueOf(parentItem.getItemId()) : "0"));

        if (null != comment1 && comment1.length() > 0)
            extraRecords.add(new ReceiptItem2(receipt.getNumber(), receipt.getDecimals(), itemId,
                    ReceiptItem2.ReceiptItemType.it13_Comment1, 0, comment1));
        if (null != comment2 && comment2.length() > 0)
            extraRecords.add(new ReceiptItem2(receipt.getNumber(), receipt.getDecimals(), itemId,
                    ReceiptItem2.ReceiptItemType.it14_Comment2, 0, comment2));

        if (itemRelatedInfo.length() > 0)
            extraRecords.add(new ReceiptItem2(receipt.getNumber(), receipt.getDecimals(), itemId,
                    ReceiptItem2.ReceiptItemType.it16_ItemRelatedInfo, 0, itemRelatedInfo));

        extraRecords.add(new ReceiptItem2(receipt.getNumber(), receipt.getDecimals(), itemId,
                ReceiptItem2.ReceiptItemType.it17_ItemOrderForKitchen, 0, String.valueOf(itemOrderForKitchen)));

        if (commentsToItem.length() > 0)
            extraRecords.add(new ReceiptItem2(receipt.getNumber(), receipt.getDecimals(), itemId,
                    ReceiptItem2.ReceiptItemType.it18_CommentsToItem, 0, commentsToItem));

        if (componentUuid != null)
            extraRecords.add(new ReceiptItem2(receipt.getNumber(), receipt.getDecimals(), itemId,
                    ReceiptItem2.ReceiptItemType.it21_SkladnikZestawuProduktUUID, 0, componentUuid.toString()));

        // The discount name is cut to 40 characters.
        if (discountName.length() > 0) {
            extraRecords.add(new ReceiptItem2(receipt.getNumber(), receipt.getDecimals(), itemId,
                    ReceiptItem2.ReceiptItemType.it24_DiscountName, 0, StringUtils.truncate(discountName, 40)));
        }

        // A blocked parent passes its block to this line, and the field itself is changed, not
        // only the written record.
        if (parentItem != null && parentItem.isBlockSentToKitchen())
            blockSentToKitchen = parentItem.isBlockSentToKitchen();

        // The block record is written only when set, since a missing record loads as unblocked.
        if (blockSentToKitchen)
            extraRecords.add(new ReceiptItem2(receipt.getNumber(), receipt.getDecimals(), itemId,
                    ReceiptItem2.ReceiptItemType.it29_ItemBlockSendToKitchen, 0, blockSentToKitchen ? "1" : "0"));

        // Real quantity is written with three digits and only when set and not negative.
        if (realQuantity != null && !realQuantity.isNegative())
            extraRecords.add(new ReceiptItem2(receipt.getNumber(), receipt.getDecimals(), itemId,
                    ReceiptItem2.ReceiptItemType.it25_RealQuantity, 0, realQuantity.formatWithDigits(3)));

        if (inputMethod != -1)
            extraRecords.add(new ReceiptItem2(receipt.getNumber(), receipt.getDecimals(), itemId,
                    ReceiptItem2.ReceiptItemType.it31_InputMethod, 0, String.valueOf(inputMethod)));

        if (workerUuid != null && !workerUuid.isEmpty())
            extraRecords.add(new ReceiptItem2(receipt.getNumber(), receipt.getDecimals(), itemId,
                    ReceiptItem2.ReceiptItemType.it47_UuidPowPozDlaWorka, 0, workerUuid));

        // Records of types not mapped by applyExtraRecord follow the line's own records unchanged.
        extraRecords.addAll(this.extraRecords);

        return extraRecords;
    }

    public ArrayList<ReceiptItem> getGastroChildren() {
        // A new list of new child lines is built on each call, one for each paid line of the set
        // order; other product types give an empty list.
        ArrayList<ReceiptItem> gastroChildren = new ArrayList<>();
        if (getProductInfo().getProductType() == ProductType.v06_MELVILIX) {
            Order set = getMelviLix();
            List<OrderLine> children = set.getPaidLines();
            for (OrderLine line : children) {
                ReceiptItem item = new ReceiptItem(receipt, this, line);
                // Children copy the parent's storno and block flags; setStorno and
                // setBlockSentToKitchen mark the receipt modified, so calling this method does
                // too.
                item.setStorno(storno);
                item.setBlockSentToKitchen(blockSentToKitchen);
                gastroChildren.add(item);
            }
        }
        return gastroChildren;
    }

    public Order getMelviLix() {
        return melviLix;
    }

    public Object getAttached() {
        return attached;
    }

    /**
     * The line as the customer display shows it: the product name, then quantity x price = value.
     */
    public String getDisplayText() {
        return getProductInfo().getName() + "\n" + getQuantity().formatWithDigits(3) + " x "
                + getPrice().formatWithDigits(2) + " = " + getTotalBrutto().formatWithDigits(2);
    }

    public Decimal getTotalBrutto() {
        return totalBrutto;
    }

    public Decimal getTotalDiscount() {
        return totalDiscount;
    }

    @Override
    public void onOrderChanged(Order order) {
        this.price = order.getTotal();
        this.receipt.setModified(true);
        this.modifiedForKitchen = true;
        recalculateTotals(true);
    }

    public Decimal getTotalNetto() {
        return totalNetto;
    }

    public UUID getUuid() {
        return uuid;
    }

    public RowView createVatRateCopy() {
        // Builds a view from a fresh rate object made from the current rate value.
        return new VatRate(getVatRate().getValue()).createView();
    }

    public PrinterModel.Line createRowAdapter() {
        return new ItemFormatter(this);
    }

    public PrinterModel.Payment createDiscountAdapter() {
        return new ItemValues(this);
    }

    public VatRate getVatRate() {
        return vatRate;
    }

    public VatRate getVatRateBase() {
        return vatRateBase;
    }

    /**
     * Dodaje kolejny rabat.
     *
     * @param req rabat do dodania
     */
    public void addDiscount(LoyaltyTicket.DiscountRequest req) {
        // A VALUE discount switches the line to value discounting from the loyalty source, which
        // is what makes recalculateTotals use the registered requests; other requests are added
        // without changing the type.
        discountSet.add(req);
        if (req.getReason().getType() == DiscountSetting.DiscountType.VALUE) {
            discountType = DiscountType.dt2_Value;
            discountSource = DiscountSource.dsFromPCLoyalty;
        }
        recalculateTotals(true);
    }


    public boolean isBlockSentToKitchen() {
        return blockSentToKitchen;
    }

    public void appendRelatedInfo(String info) {
        // Entries are joined with commas: an empty text plus "A" gives "A", and adding "B" then
        // gives "A,B".
        itemRelatedInfo = itemRelatedInfo.isEmpty() ? info : itemRelatedInfo + "," + info;
    }

    /**
     * Czy pozycja jest blokowana.
     *
     * @return czy blokowana
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * Dodaje kolejną pozycję promocyjną.
     *
     * @param ian pozycja promocyjna do dodania
     */
    public void addAttachment(LoyaltyTicket.PromotionLine ian) {
        attachments.add(ian);
    }

    /**
     * Zwraca, czy pozycja jest zwrotem.
     *
     * @return czy zwrot
     */
    public boolean isReturned() {
        return returned;
    }

    /**
     * The error of a line that could not be sold as entered (the sale screen then offers only its
     * removal); nothing in this program marks a line erroneous, so there is none.
     */
    public String getError() {
        return null;
    }

    public boolean isSentToKitchen() {
        return sentToKitchen;
    }

    /**
     * Usuwa wszystkie dołączone pozycje.
     */
    public void clearAttachments() {
        // A new list replaces the old one, so a list returned earlier by getAttachments keeps its
        // entries.
        attachments = new ArrayList<>();
    }

    /**
     * Zwraca, czy pozycja jest storno.
     *
     * @return czy storno
     */
    public boolean isStorno() {
        return storno;
    }

    /**
     * Usuwa rabaty z pozycji.
     */
    public void clearDiscounts() {
        // Totals are recomputed and the receipt re-summed after the requests are removed.
        discountSet.clear();
        recalculateTotals(true);
    }

    public boolean isSynced() {
        return synced;
    }

    public boolean isIgnoreDiscount() {
        return ignoreDiscount;
    }

    @Override
    public ReceiptItem clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly; the lists handled below get new copies, while
        // attachments, the discount set and the linked and parent lines stay shared with the
        // original.
        ReceiptItem clone = (ReceiptItem) super.clone();
        clone.gastroComments = new ArrayList<>();
        for (String s : this.gastroComments)
            clone.gastroComments.add(s);
        // The set order is cloned and its listener pointed at the clone, so changes to the copy's
        // set reprice the copy and not the original.
        if (this.product.getProductType() == ProductType.v06_MELVILIX) {
            clone.melviLix = this.melviLix.clone();
            clone.melviLix.setListener(clone);
        }

        clone.extraRecords = new ArrayList<>();
        for (ReceiptItem2 item : this.extraRecords) {
            ReceiptItem2 newItem = item.clone();
            // Kept records are re-keyed with the clone's receipt, which at this point is still the
            // original's receipt.
            newItem.setKeys(clone.getReceipt().getNumber(), clone.getReceipt().getDecimals(), clone.getItemId());

            clone.extraRecords.add(newItem);
        }

        return clone;
    }

    public ReceiptItem copyForReceipt(Receipt fp) throws CloneNotSupportedException {
        // The copy points back to this line by item id and gets a new identity and receipt; its
        // item id is 0 until the new receipt assigns one, and setItemId then re-keys its kept
        // records to the new receipt.
        ReceiptItem rix = clone();
        rix.extReceiptItemId = itemId;
        rix.uuid = UUID.randomUUID();
        rix.receipt = fp;
        rix.itemId = 0;
        rix.externalId = "";
        // The related info is built from this line and its receipt, not from the copy.
        rix.itemRelatedInfo = buildRelatedInfo();
        return rix;
    }

    public void setComments(String comments) {
        receipt.setModified(true);
        modifiedForKitchen = true;

        commentsToItem = comments;
    }

    @SuppressWarnings("StringConcatenation")
    public String buildRelatedInfo() {
        return receipt.getNumber() + ";" +
                receipt.getDecimals() + ";" +
                (itemId) + ";" +
                receipt.getLabel() + ";" +
                receipt.getStartTime().format2("yyyyMMddHHmmssSSS") + ";" +
                "0";
    }

    public void applyDiscount(DiscountType discountType, DiscountSource discountSource, Decimal value, String name, boolean combine) {
        // Set-menu and package lines ignore discounts and stay unchanged.
        if (this.productType == ProductType.v06_MELVILIX || this.productType.isPackage()) return;

        receipt.setModified(true);
        modifiedForKitchen = true;

        this.discountType = discountType;
        this.discountSource = discountSource;
        this.discountValue = value;
        this.discountName = name;

        // The combine flag decides whether the receipt is re-summed after the line totals change.
        recalculateTotals(combine);
    }

    public String[] getGastroComments() {
        // Returns a new array, so changing it does not change the line.
        return gastroComments.toArray(new String[0]);
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    /**
     * Ustawia komentarze dla kuchni.
     *
     * @param extra komentarz dla kuchni
     */
    public void setGastroComments(String extra[]) {
        // The array replaces the current comments; it is also the route used by applyExtraRecord,
        // so loading comments marks the receipt modified.
        receipt.setModified(true);
        modifiedForKitchen = true;

        gastroComments.clear();
        gastroComments.addAll(Arrays.asList(extra));
    }

    public void setPromotion(ItemList promotion) {
        this.promotion = promotion;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBlockSentToKitchen(boolean value) {
        // Blocking marks the receipt modified but does not count as a kitchen change.
        receipt.setModified(true);
        blockSentToKitchen = value;

    }

    public Decimal getBasePrice() {
        return basePrice;
    }

    public void setItemOrder(int number) {
        receipt.setModified(true);
        modifiedForKitchen = true;

        itemOrderForKitchen = number;
    }

    public String getComments() {
        return commentsToItem;
    }

    public void setWorkerUuid(String uuidPowPozDlaWorka) {
        this.workerUuid = uuidPowPozDlaWorka;
    }

    public String getDiscountName() {
        return discountName;
    }

    public void setParentUuid(UUID newUuid) {
        this.parentUuid = newUuid;
    }

    public DiscountSource getDiscountSource() {
        return discountSource;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public DiscountType getDiscountType() {
        return discountType;
    }

    /**
     * Ustawia cenę dla pozycji.
     *
     * @param price   nowa cena brutto
     * @param combine czy przeliczyć dokument
     */
    public void setPrice(Decimal price, boolean combine) {
        // Set-menu lines take their price only from their order through onOrderChanged.
        if (this.productType == ProductType.v06_MELVILIX) return;

        if (receipt != null) {
            receipt.setModified(true);
        }
        modifiedForKitchen = true;

        this.price = price;
        // When the catalog price is zero, the entered price also becomes the base price, so base
        // and current price stay equal for such products.
        if (this.product.getPrice1().isZero()) {
            this.basePrice = price;
        }

        recalculateTotals(combine);
    }

    public Decimal getDiscountValue() {
        return discountValue;
    }

    /**
     * Ustawia fakt blokady pozycji.
     *
     * @param value czy blokować
     */
    public void setLocked(boolean value) {
        locked = value;
    }

    public int getExtReceiptItemId() {
        return extReceiptItemId;
    }

    /**
     * Ustawia ilość dla pozycji.
     *
     * @param qty nowa ilość
     */
    public void setQuantity(Decimal qty) {
        // The quantity is stored as given and totals recomputed with a receipt re-sum whenever the
        // line has a receipt.
        if (receipt != null) {
            receipt.setModified(true);
        }
        modifiedForKitchen = true;

        this.quantity = qty;
        recalculateTotals(true);
    }

    /**
     * Printer line view of a line; most values are read live from the line, so it reflects later
     * changes.
     */
    private class ItemFormatter implements PrinterModel.Line {
        ReceiptItem item;

        public ItemFormatter(ReceiptItem item) {
            this.item = item;
        }

        @Override
        public String getBarcode() {
            return item.getBarcode() != null ? item.getBarcode() : "";
        }

        @Override
        public Decimal getQuantity() {
            return item.getQuantity();
        }

        @Override
        public DiscountSetting getDiscount() {
            return null;
        }

        @Override
        public String getVatRate() {
            // Shows the rate value with two digits for zero-rate or non-exempt rates, and "0" for
            // other exempt rates.
            return item.getVatRate().isZeroRate() || !item.getVatRate().isExempt() ? item.getVatRate().getValue().formatWithDigits(2) : "0";
        }

        @Override
        public String getUnitName() {
            // Falls back to "szt." when the unit lookup throws anything.
            String uname = "szt.";
            try {
                PosDatabase db = AppContext.getInstance().getDatabase();
                UnitName unitName = db.getUnitNames(true, true, true).findById(item.getProductInfo().getUnitNameId());
                uname = unitName.getName4();
            } catch (Throwable ignored) {
            }
            return uname;
        }

        @Override
        public RowView getVat() {
            return null;
        }

        @Override
        public String getDescription5() {
            return item.getProductInfo().getDescription5();
        }

        @Override
        public String getDescription4() {
            return item.getProductInfo().getDescription4();
        }

        @Override
        public String getDescription3() {
            return item.getProductInfo().getDescription3();
        }

        @Override
        public String getDescription2() {
            return item.getProductInfo().getDescription2();
        }

        @Override
        public String getProductName() {
            return item.getProductInfo().getName();
        }

        @Override
        public String getDescription1() {
            return item.getProductInfo().getDescription1();
        }

        @Override
        public Decimal getDiscountValue() {
            return item.getTotalDiscount();
        }

        @Override
        public Decimal getAmountNetto() {
            return item.getTotalNetto();
        }

        @Override
        public Decimal getAmountBrutto() {
            return item.getTotalBrutto();
        }

        @Override
        public Decimal getPriceNetto() {
            return null;
        }

        @Override
        public Decimal getPriceBrutto() {
            return item.getPrice();
        }

        @Override
        public Decimal getPriceBaseBrutto() {
            // Reads the enclosing line's base price rather than the wrapped item's.
            return basePrice;
        }

        @Override
        public Decimal getVatAmount() {
            // VAT amount is gross minus net of the line.
            return item.totalBrutto.subtract(ReceiptItem.this.getTotalNetto());
        }

        @Override
        public Decimal getPriceBaseNetto() {
            return null;
        }

        @Override
        public String getDispenserNo() {
            return "";
        }
    }

    /**
     * Payment view of a line; quantity is given as an absolute value while price and amount keep
     * their sign.
     */
    private class ItemValues implements PrinterModel.Payment {
        ReceiptItem item;

        public ItemValues(ReceiptItem item) {
            this.item = item;
        }

        @Override
        public Decimal getQuantity() {
            return item.getQuantity().abs();
        }

        @Override
        public Decimal getPrice() {
            return item.getPrice();
        }

        @Override
        public Decimal getAmount() {
            return item.getTotalBrutto();
        }

        @Override
        public String getProductName() {
            return item.getProductInfo().getName();
        }
    }

    public class ItemInfo implements ReceiptLine {
        private final int index;
        /**
         * Despite its name this field holds the database used for unit and group lookups.
         */
        private final PosDatabase receipt;

        public ItemInfo(int poz, PosDatabase db) {
            this.index = poz;
            this.receipt = db;
        }

        @Override
        public String getCode() {
            return ReceiptItem.this.getProductInfo().getDefaultBarcode();
        }

        @Override
        public Decimal getQuantity() {
            return ReceiptItem.this.quantity;
        }

        @Override
        public String getItemId() {
            return ReceiptItem.this.getProductInfo().getExternalId() == null ? String.valueOf(4) : ReceiptItem.this.getProductInfo().getExternalId();
        }

        @Override
        public Decimal getUnitPrice() {
            return ReceiptItem.this.price;
        }

        @Override
        public Option getUnit() {
            UnitName unitName = null;
            try {
                // A database error is logged and the lookup result stays null.
                unitName = receipt.getUnitNames(false, true, false).findById(ReceiptItem.this.getProductInfo().getUnitNameId());
            } catch (DatabaseException e) {
                AppContext.getLogger().log(Level.SEVERE, e.toString());
            }
            return unitName.createOption();
        }

        @Override
        public NamedEntity getVatRate() {
            ProductGroupList2 groupList = null;
            try {
                // A database error is logged, leaving the group list null.
                groupList = receipt.getProductGroupTree(false, false, true, false, false);
            } catch (DatabaseException e) {
                AppContext.getLogger().log(Level.SEVERE, e.toString());
            }
            return groupList.findById(ReceiptItem.this.getProductInfo().getGroupId());
        }

        @Override
        public String getName() {
            return ReceiptItem.this.getProductInfo().getName();
        }

        @Override
        public Decimal getValue() {
            return ReceiptItem.this.getTotalBrutto();
        }
    }

    /**
     * Typ rabatu dla paragonu fiskalnego.
     */
    @SuppressWarnings("PackageVisibleInnerClass")
    public enum DiscountType {
        /**
         * The code is the value stored in the DiscountType column.
         */
        dt0_None(0),
        dt1_Rate(1),
        dt2_Value(2);

        private final int code;

        DiscountType(int code) {
            this.code = code;
        }

        /**
         * Unknown codes map to dt0_None, so a loaded line with an unrecognised type is treated as
         * undiscounted.
         */
        public static DiscountType fromCode(int code) {
            for (DiscountType value : DiscountType.values())
                if (value.code == code) return value;
            return dt0_None;
        }

        public int getCode() {
            return code;
        }

    }


    /**
     * The code is the value stored in the DiscountSource column.
     */
    @SuppressWarnings("PackageVisibleInnerClass")
    public enum DiscountSource {
        dsManual(0),
        dsFromCard(1),
        dsFromList(2),
        dsFromRAD(3),
        dsFromPCLoyalty(4),
        dsAdvance(5);

        private final int code;

        DiscountSource(int code) {
            this.code = code;
        }

        /**
         * Unknown codes map to dsManual.
         */
        public static DiscountSource fromCode(int value) {
            for (DiscountSource ds : DiscountSource.values())
                if (ds.code == value) return ds;

            return dsManual;
        }

        public int getCode() {
            return code;
        }
    }
}
