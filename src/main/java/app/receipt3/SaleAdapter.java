/*
 * Bridges a ReceiptEditor sale to the LoyaltyTicket interface that loyalty rules call. Most
 * methods look up a line by row index through sale.getItem, then read or change it, and turn
 * DocumentException or other failures into RuleException. The constructor works out once whether
 * the receipt is an invoice and, for invoices, keeps the receipt's printer number as the operator
 * id. A silent flag set by setFiscal decides the flag sent with discounts pushed back through
 * setAllowClose, and whether the display is refreshed. Application-wide data such as the session,
 * POS number and database comes from the TAppAndroPos singleton.
 */
package app.receipt3;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import app.catalog.Barcode;
import app.catalog.BarcodeFormat;
import app.catalog.ItemCollection;
import app.catalog.Operator;
import app.catalog.ProductType;
import app.catalog.TerminalMode;
import app.catalog.VatRate;
import app.db.PosDatabase;
import app.db.result.Identifier;
import app.loyalty.DiscountSplitter;
import app.loyalty.LoyaltyTicket;
import app.loyalty.PositionData;
import app.loyalty.PositionGroups;
import app.loyalty.PrinterCallbacks;
import app.loyalty.RuleException;
import app.loyalty.RuleValue;
import app.model.NamedEntity;
import app.options.Option;
import app.pricing.ConditionalDiscount;
import app.pricing.DiscountFactory;
import app.pricing.DiscountSetting;
import app.receipt.ReceiptItem;
import app.receipt.ReceiptVat;
import app.session2.SaleDocument;
import app.ui.AppContext;
import rows.RowView;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import doctype.DocumentType;
import fiscal.printer2.FiscalPrinter;
import obtaria.Receipt;
import receiptpayment.CurrencyPayments;
import receiptpayment.PaymentEntry;
import receiptpayment.PaymentManager;
import discount.ReceiptTypes.RoundingStrategy;
import velmevan.IdFactories;

import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Adapts ReceiptEditor to the LoyaltyTicket API.
 * Provides methods to query and modify line items,
 * apply discounts, and retrieve ticket metadata.
 */
public class SaleAdapter implements LoyaltyTicket {

    /**
     * Set only by setFiscal; while true, removeLineDiscount and setLineReason pass false as the
     * third setAllowClose argument, otherwise they pass true.
     */
    private boolean silent = false;
    /**
     * Stays "" unless the constructor finds an invoice, in which case it holds the receipt's
     * printer number as text.
     */
    private String operatorId = "";
    /**
     * Null until setTerminalNumber is called; getTerminalNumber returns it as is.
     */
    private Integer terminalNumber = null;
    private loyalty2.Amounts callback = null;
    /**
     * Computed once in the constructor, so isInvoice and isNotInvoice do not see a later change of
     * the receipt's document type.
     */
    private boolean invoiceSale = false;
    private boolean roundingEnabled = false;

    /**
     * The wrapped editor; every line-level method indexes into it with the row number the loyalty
     * rules pass in.
     */
    private final ReceiptEditor sale;

    public SaleAdapter(ReceiptEditor sale) {
        this.sale = sale;
        try {
            // The chained null checks leave invoiceSale false, instead of throwing, when the sale,
            // its receipt or the document type is null.
            invoiceSale = this.sale != null && this.sale.getReceipt() != null && this.sale.getReceipt().getDocumentType() != null
                    && this.sale.getReceipt().getDocumentType() == PosDatabase.DocumentType.dtInvoice;

            // Only invoices get an operator id; for all other documents operatorId keeps its ""
            // default.
            if (isInvoice() && this.sale != null && this.sale.getReceipt() != null) {
                operatorId = String.valueOf(this.sale.getReceipt().getPrinterNumber());
            }
        } catch (Exception e) {
            // On any exception the adapter keeps its defaults, invoiceSale false and operatorId
            // "", and construction still succeeds.
            e.printStackTrace();
        }
    }

    /**
     * Maps the receipt's Discount to a loyalty DiscountSetting: the three value types become
     * VALUE, the three percent types become RATE, and dtNone becomes NONE, with the value passed
     * through. For example, dtItemPercentPermanent with 10 becomes RATE 10. Because the Discount
     * constructor turns a null or zero value into dtNone, a zero discount always maps to NONE
     * here; d must be non-null.
     */
    private DiscountSetting toDiscountSetting(Discount d) {
        DiscountSetting.DiscountType t = null;
        switch (d.type) {
            case dtItemValue:
            case dtItemValuePermanent:
            case dtReceiptValue:
                t = DiscountSetting.DiscountType.VALUE;
                break;
            case dtItemPercent:
            case dtItemPercentPermanent:
            case dtReceiptPercent:
                t = DiscountSetting.DiscountType.RATE;
                break;
            case dtNone:
                t = DiscountSetting.DiscountType.NONE;
                break;
        }
        return DiscountFactory.create(t, d.value);
    }

    /**
     * Writes amount as the line's new price. When compareTo2 finds it equal to the current price
     * it returns early, so no price change is triggered on the line.
     */
    @Override
    public void setLineDiscount(int row, Decimal amount, boolean fromRAD) throws RuleException {

        ReceiptEditorItem item = this.sale.getItem(row);
        if (item.getCurrentPrice().compareTo2(amount) == 0)
            return;

        try {
            item.setPrice(amount, false, false, true);
        } catch (DocumentException ex) {
            throw new RuleException(ex.getMessage(), ex);
        }
    }

    @Override
    public Decimal getLinePriceRounded(int row) {
        ReceiptEditorItem item = this.sale.getItem(row);
        // Effective price times base quantity, rounded half up to two places; for example 3.333 ×
        // 3 = 9.999 becomes 10.00.
        return item.getEffectivePrice().multiply(item.getBaseQuantity()).roundHalfUp(2);
    }

    @Override
    public boolean isLineLocked(int row) {
        // Lines whose product type reports isPackage are locked; all others are not.
        if (this.sale.getItem(row).getReceipt().getProductType().isPackage()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Finds the receipt's operator in the operator list and returns the field named by itemType.
     * The full name is first name, a space and family name, or only the family name when the first
     * name is empty. Any Throwable, including a null operator when the id is not found, becomes a
     * RuleException; item types not in the switch yield "".
     */
    @Override
    public String getCashierField(FiscalPrinter.ItemType itemType) throws RuleException {
        String s = "";
        try {
            Operator seller = TAppAndroPos.getInstance().getDatabase2().getOperators(false, true, false)
                    .findById(this.sale.getReceipt().getOperatorId());
            switch (itemType) {
                case cnIdentifier:
                    return seller.getLoginName();
                case cnFullName:
                    if (!seller.getFirstName().isEmpty())
                        return seller.getFirstName() + " " + seller.getFamilyName();
                    else
                        return seller.getFamilyName();
                case cnDbId:
                    return String.valueOf(seller.getId());
                case cnDbExternalId:
                    return seller.getExternalId();
            }
        } catch (Throwable ex) {
            throw new RuleException("Brak danych kasjera", ex);
        }
        return s;
    }

    @Override
    public PrinterCallbacks getDiscountSettings() {
        // Hands out the receipt's price calculator as the PrinterCallbacks interface.
        return this.sale.getReceipt().getPriceCalc();
    }

    @Override
    public void setLinePromotion(int row, LoyaltyTicket.PromotionLine promotion) {
        // The promotion is registered as a comment listener on the line; getLinePromotions and
        // getLineDiscountSum read those listeners back.
        this.sale.getItem(row).addCommentListener(promotion);
    }

    @Override
    public Decimal getLineUnitPrice(int row) {
        return this.sale.getItem(row).getRawPrice();
    }

    @Override
    public String getDataFolderPath() {
        try {
            return TAppAndroPos.getInstance().getDataFolder();
        } catch (Exception e) {
            e.printStackTrace();
            // The folder path falls back to "" when the application cannot supply it.
            return "";
        }
    }

    @Override
    public String getSaleNumber() {
        // Null when the editor has no receipt; otherwise the receipt number as text.
        if (this.sale.getReceipt() != null)
            return String.valueOf(this.sale.getReceipt().getNumber());
        return null;
    }

    @Override
    public Decimal getLineDiscountAmount(int row) {
        // Always null for every row.
        return null;
    }

    @Override
    public Integer getTerminalNumber() {
        return this.terminalNumber;
    }

    @Override
    public boolean isLineGastro(int row) {
        // True only when the line's product type is the v06_MELVILIX constant.
        return this.sale.getItem(row).getReceipt().getProductType() == ProductType.v06_MELVILIX;
    }

    @Override
    public Decimal getLineValue(int row) {
        return this.sale.getItem(row).getCurrentPrice();
    }

    @Override
    public Decimal getLineValueAfterDiscounts(int row) {
        return this.sale.getItem(row).getItemPrice();
    }

    /**
     * Applies a loyalty discount request to one line in a fixed order: optionally clear the manual
     * price change, optionally drop an existing positive discount, set a percent discount for a
     * positive RATE request, then register the request as a listener and optionally hide the line.
     * VALUE requests set no Discount here; they are only registered as listeners. Any
     * DocumentException becomes a RuleException.
     */
    @Override
    public void applyDiscount(int row, LoyaltyTicket.DiscountRequest discount, boolean hidden, boolean removeManualDiscount,
            boolean removeAutoDiscount) throws RuleException {

        try {
            ReceiptEditorItem item = this.sale.getItem(row);

            // Refreshing the item is used to drop a manual price change, and only when the line
            // price is positive.
            if (removeManualDiscount && item.getLinePrice().isPositive()) {
                item.refresh();
            }

            if (removeAutoDiscount && item.getDiscount() != null && item.getDiscount().value.isPositive()) {
                // A zero-valued Discount is stored as dtNone by its constructor, so this clears
                // the automatic discount.
                Discount dr = new Discount(Discount.DiscountType.dtNone, Amounts.ZERO, Discount.DiscountSource.dsManual, "");
                item.setDiscount(dr, true);
            }

            DiscountSetting s = discount.getReason();
            // Only percent requests with a positive value change the line's Discount; the source
            // is tagged dsFromPCLoyalty.
            if (s.getType() == DiscountSetting.DiscountType.RATE && s.getValue().isPositive()) {
                Discount dr = new Discount(Discount.DiscountType.dtItemPercent, s.getValue(),
                        Discount.DiscountSource.dsFromPCLoyalty, "");
                item.setDiscount(dr, true);
                // This check must run before addDiscountListener below: only the first request on
                // a line, when the listener list is still null or empty, gets the line's base
                // price as its amount.
                if (item.getDiscountListeners() == null || item.getDiscountListeners().size() == 0) {
                    discount.setAmount(item.getBasePrice());
                }
            }

            // Every request is registered, whatever its type, so getLineDiscounts returns it
            // later.
            item.addDiscountListener(discount);
            if (hidden) {
                item.setHidden(true);
            }
        } catch (DocumentException ex) {
            throw new RuleException(ex.getMessage(), ex);
        }
    }

    @Override
    public Identifier getLineIdentifier(int row) {
        ReceiptEditorItem item = this.sale.getItem(row);
        // The product id wrapped as an integer Identifier.
        return IdFactories.create().ofInt(item.getReceipt().getProductId());
    }

    @Override
    public void clearCouponCodes() {
        // Clears codes by passing an empty array rather than null.
        this.sale.setCouponCodes(new String[0]);
    }

    @Override
    public String getLineUuidText(int row) {
        return this.sale.getItem(row).getUuid().toString();
    }

    @Override
    public Decimal getLineNetPrice(int row) {
        return this.sale.getItem(row).getCurrentPrice();
    }

    @Override
    public boolean isLineOpen(int row) {
        ReceiptEditorItem item = this.sale.getItem(row);
        // Open means either of the two open terminal modes; isLineOpenWithCard checks only the
        // second.
        return item.getReceipt().getMode() == TerminalMode.pml1_Open
                || item.getReceipt().getMode() == TerminalMode.pml2_OpenWithCard;
    }

    @Override
    public Decimal getLineOriginalPrice(int row) {
        return this.sale.getItem(row).getBaseQuantity();
    }

    @Override
    public CalendarDate getDocumentDate() {
        // Falls back to the current time when there is no sale, receipt or start time.
        if (this.sale != null && this.sale.getReceipt() != null && this.sale.getReceipt().getStartTime() != null)
            return this.sale.getReceipt().getStartTime();
        else
            return DateUtils.now();
    }

    @Override
    public String getStatusCodeText() {
        // The POS number as text, or null when no POS is set in the application.
        if (TAppAndroPos.getInstance().getPos() != null)
            return String.valueOf(TAppAndroPos.getInstance().getPos().getNumber());
        else
            return null;
    }

    @Override
    public RuleValue getRuleValue() {
        RuleValue r = null;

        try {
            // Null is returned when there is no sale or loyalty session, or when reading the
            // session settings throws.
            if (this.sale != null && this.sale.getLoyaltySession() != null)
                r = this.sale.getLoyaltySession().getSessionSettings();
        } catch (Exception ex) {
            // nothing do to here
        }
        return r;
    }

    @Override
    public int getItemCount() {
        return this.sale.getItemCount();
    }

    @Override
    public UUID getLineUuid(int row) {
        return this.sale.getItem(row).getUuid();
    }

    @Override
    public String getLineName(int row) {
        // Returns the item's code, not its description; getLineLabel gives the description.
        return this.sale.getItem(row).getCode();
    }

    @Override
    public String getLineProductLabel(int row) {
        // Starts from the line description and looks for a barcode format whose alias matches it;
        // a match masks the description with that format, no match returns it unchanged. Lookup
        // errors are logged as warnings and the plain description is returned.
        String descrtiption = this.getLineLabel(row);

        try {
            BarcodeFormat sbf = TAppAndroPos.getInstance().getDatabase2().getBarcodeFormats(true, true, false).findByAlias(descrtiption);
            return sbf != null ? sbf.maskCode(descrtiption) : descrtiption;
        } catch (Exception e) {
            e.printStackTrace();
            AppContext.getLogger().log(Level.WARNING, e.getMessage());
        }
        return descrtiption;
    }

    @Override
    public boolean isNotInvoice() {
        return !isInvoice();
    }

    @Override
    public void recalculate() {
        this.sale.refresh();
    }

    @Override
    public RoundingStrategy getPaymentProvider() {
        // Always the same strategy, whatever the receipt holds.
        return RoundingStrategy.VDPR_STANDARD_WITH_SPLIT_ITEMS;
    }

    @Override
    public Decimal getZeroAmount() {
        return Amounts.ZERO;
    }

    @Override
    public void setNote(String s) {
        this.sale.getReceipt().setNote(s);
    }

    @Override
    public boolean hasLineDiscounts(int row) {
        // True when the underlying receipt item holds at least one entry in its discount list.
        return this.sale.getItem(row).getItem().getDiscountList().size() > 0;
    }

    @Override
    public Decimal getDiscountBase() {
        return null;
    }

    @Override
    public void applyPositionGroups(PositionGroups dividers) throws RuleException {
        try {
            // Any exception from the editor becomes a RuleException with the same message.
            this.sale.applyPositionGroups(dividers);
        } catch (Exception e) {
            throw new RuleException(e.getMessage(), e);
        }
    }

    @Override
    public Decimal getDefaultAmount() {
        return Amounts.ZERO;
    }

    @Override
    public void setCashierName(String s) {
    }

    @Override
    public Decimal getLineBasePrice(int row) throws RuleException {
        try {
            // Failures reading the base price are rewrapped as RuleException.
            return this.sale.getItem(row).getBasePrice();
        } catch (Exception e) {
            throw new RuleException(e.getMessage(), e);
        }
    }

    @Override
    public boolean isLinePrepaid(int row) {
        // True only for the prepaid product type.
        return this.sale.getItem(row).getReceipt().getProductType() == ProductType.v03_PREPAID;
    }

    @Override
    public Decimal getLinePointsValue(int row) {
        return this.sale.getItem(row).getBasePrice();
    }

    @Override
    public ProductType getLineProductType(int row) {
        if (this.sale.getItem(row).getReceipt() != null) {
            return this.sale.getItem(row).getReceipt().getProductType();
        } else {
            return null;
        }
    }

    @Override
    public Identifier getLineOperatorIdentifier(int row) {
        ReceiptEditorItem item = this.sale.getItem(row);
        // The line's category id wrapped as an integer Identifier.
        return IdFactories.create().ofInt(item.getReceipt().getCategoryId());
    }

    @Override
    public Decimal getLineValueRounded(int row) {
        ReceiptEditorItem item = this.sale.getItem(row);
        return item.getEffectivePrice().multiply(item.getBaseQuantity())
                .roundHalfUp(2);
    }

    @Override
    public boolean isLineOpenWithCard(int i) {
        return this.sale.getItem(i).getReceipt().getMode() == TerminalMode.pml2_OpenWithCard;
    }

    @Override
    public void setTotalDiscount(Decimal value) {
    }

    @Override
    public boolean isLineDiscountLocked(int row) {
        return false;
    }

    @Override
    public Decimal getZeroTotal() {
        return Amounts.ZERO;
    }

    /**
     * Clears a line's discount: refreshes the item when its price is positive and unhides it, both
     * even for RAD lines. Only then does it return early for discounts whose source is dsFromRAD,
     * keeping them. Every other line gets a zero discount marked applied, sent through
     * setAllowClose with true as the fourth argument.
     */
    @Override
    public void removeLineDiscount(int row) throws RuleException {
        ReceiptEditorItem item = this.sale.getItem(row);

        if (item.getLinePrice().isPositive()) {
            item.refresh();
        }

        item.setHidden(false);

        // This local shadows the field and holds its inverse: true when the adapter is not silent,
        // so it is the value passed to setAllowClose.
        boolean silent = !SaleAdapter.this.silent;
        if (item.getItem().getDiscountSource() == app.receipt.ReceiptItem.DiscountSource.dsFromRAD)
            return;

        try {
            Discount dr = new Discount(Discount.DiscountType.dtNone, Amounts.ZERO, Discount.DiscountSource.dsManual, "");
            // The zero discount is marked applied before it is handed to the editor.
            dr.setApplied(true);
            this.sale.setAllowClose(item.getUuid(), dr, silent, true);
        } catch (DocumentException ex) {
            throw new RuleException(ex.getMessage(), ex);
        }
    }

    @Override
    public Option getLineOption(int row) {
        return null;
    }

    @Override
    public Decimal getZeroBase() {
        return Amounts.ZERO;
    }

    @Override
    public boolean isLineDiscounted(int row) {
        // A live line takes part in the promotions; a storno line (isDiscountAllowed reads storno) does not.
        return !this.sale.getItem(row).isDiscountAllowed();
    }

    @Override
    public void clearSelection() {

    }

    @Override
    public boolean isLoyaltyActive() {
        return true;
    }

    @Override
    public void addDiscountListener(LoyaltyTicket.OptionEntry item) {
        this.sale.getReceipt().addDiscount(item);
    }

    @Override
    public String getOperatorId() {
        return operatorId;
    }

    @Override
    public String getSessionIdentifier() {
        // The session id as text, or null when there is no session.
        if (TAppAndroPos.getInstance().getSession() != null)
            return String.valueOf(TAppAndroPos.getInstance().getSessionId());
        return null;
    }

    @Override
    public String getAddress() {
        // The customer card number given to the receipt (setCustomerCard), "" when none.
        return this.sale.getNote();
    }

    @Override
    public Decimal getLineBaseZero(int row) {
        return Amounts.ZERO;
    }

    @Override
    public int getLineCount() {
        return this.sale.getItemCount();
    }

    /**
     * Flattens the payment manager into Receipt.Payment entries. Each currency group yields one
     * entry per payment, with the form code, currency code, rounded amount as reference value and
     * raw amount as currency value. Only cash payments get change values, taken from the group's
     * amount and rate; others get zero. An error on one payment skips that payment, and an error
     * on a group skips the whole group.
     */
    @Override
    public List<Receipt.Payment> getPaymentEntries() {
        ArrayList<Receipt.Payment> payments = new ArrayList<>();
        PaymentManager entries = this.sale.getRcEditorPort();

        for (int i = 0; i < entries.size(); i++) {
            try {
                CurrencyPayments next = entries.get(i);

                for (int j = 0; j < next.size(); j++) {
                    Receipt.Payment entry = new Receipt.Payment();

                    try {
                        PaymentEntry po = next.get(j);
                        entry.setPaymentForm(Receipt.paymentFormCode(po.getForm().getType()));
                        entry.setCurrency(next.getCurrency().getCode());
                        entry.setValueRef(po.getRoundedAmount().toBigDecimal());
                        entry.setValueInCurrency(po.getAmount().toBigDecimal());

                        // Non-cash forms keep zero change in both fields.
                        BigDecimal change = new BigDecimal(0);
                        BigDecimal changeRate = new BigDecimal(0);
                        if (po.getForm().getType() == PosDatabase.PaymentType.pt00_Cash) {
                            change = next.getAmount().toBigDecimal();
                            changeRate = next.getRate().toBigDecimal();
                        }

                        entry.setChangeRef(change);
                        entry.setChangeInCurrency(changeRate);

                        // Payments whose rounded amount is zero are left out of the result.
                        if (!po.getRoundedAmount().isZero()) {
                            payments.add(entry);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return payments;
    }

    @Override
    public Identifier getCustomerId() {
        return null;
    }

    /**
     * Turns a loyalty DiscountSetting into a line Discount: VALUE maps to dtItemValue, RATE to
     * dtItemPercent, any other type to dtNone, and a zero value ends as dtNone through the
     * Discount constructor. A null line returns with no change. The result goes through
     * setAllowClose with false as the fourth argument, where removeLineDiscount passes true.
     */
    @Override
    public void setLineReason(int row, DiscountSetting discount) throws RuleException {
        try {
            ReceiptEditorItem line = this.sale.getItem(row);

            if (line == null)
                return;

            Discount.DiscountType type = Discount.DiscountType.dtNone;
            switch (discount.getType()) {
                case VALUE:
                    type = Discount.DiscountType.dtItemValue;
                    break;
                case RATE:
                    type = Discount.DiscountType.dtItemPercent;
                    break;
            }

            UUID uuid = getLineUuid(row);
            Discount dr = null;
            // True unless the adapter is silent; same rule as in removeLineDiscount.
            boolean source = SaleAdapter.this.silent ? false : true;

            if (discount instanceof ConditionalDiscount) {
                ConditionalDiscount cd = (ConditionalDiscount) discount;
                // Only a ConditionalDiscount whose condition is RABAT_Z_LISTY is tagged
                // dsFromList; every other setting is tagged dsManual.
                if (cd.getCondition() == LoyaltyTicket.DiscountType.RABAT_Z_LISTY)
                    dr = new Discount(type, discount.getValue(), Discount.DiscountSource.dsFromList, "");
                else
                    dr = new Discount(type, discount.getValue(), Discount.DiscountSource.dsManual, "");
            } else {
                dr = new Discount(type, discount.getValue(), Discount.DiscountSource.dsManual, "");
            }

            this.sale.setAllowClose(uuid, dr, source, false);
        } catch (DocumentException ex) {
            throw new RuleException(ex.getMessage(), ex);
        }
    }

    public void setTerminalNumber(Integer terminalNumber) {
        this.terminalNumber = terminalNumber;
    }

    @Override
    public Identifier getCashierId() {
        return null;
    }

    @Override
    public boolean isDiscountEnabled() {
        return false;
    }

    @Override
    public String getStoreCode() {
        return this.sale.getStoreCode();
    }

    @Override
    public boolean isGiftIssue() {
        return this.sale.getDocumentType() == DocumentType.WydaniePrezentuFiskalnego;
    }

    @Override
    public boolean isLineDiscountable(int row) {
        ReceiptEditorItem item = this.sale.getItem(row);
        return item.isReturnable();
    }

    @Override
    public boolean isLineReturned(int row) {
        return this.sale.getItem(row).getItem().isReturned();
    }

    @Override
    public VatRate getLineTaxRate(int row) {
        return this.sale.getItem(row).getTaxRate();
    }

    @Override
    public UUID getReceiptUuid() {
        return this.sale.getUuid();
    }

    @Override
    public CalendarDate getReceiptDate() {
        return this.sale.getReceipt().getStartTime();
    }

    @Override
    public Integer getDocumentNumber() {
        try {
            // The receipt code, or 0 if reading it throws.
            return this.sale.getReceipt().getCode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public String getOperatorIdentifier() {
        if (TAppAndroPos.getInstance().getSession() != null) {
            return String.valueOf(TAppAndroPos.getInstance().getSession().getOperatorId());
        }
        return null;
    }

    @Override
    public void setCouponCodes(String[] codes) {
        this.sale.setCouponCodes(codes);
    }

    @Override
    public Identifier getReceiptIdentifier() {
        // Builds a two-part identifier from the receipt's decimals and number, in that order.
        return IdFactories.create().ofIntPair(this.sale.getReceipt().getDecimals(), this.sale.getReceipt().getNumber());
    }

    @Override
    public void setLinePrice(int row, Decimal value) throws RuleException {
        ReceiptEditorItem item = this.sale.getItem(row);

        try {
            // DocumentException from the line is rewrapped as RuleException.
            item.setQuantity(value);
        } catch (DocumentException ex) {
            throw new RuleException(ex.getMessage(), ex);
        }
    }

    @Override
    public int getLineNumber() {
        return this.sale.getCurrentLine();
    }

    @Override
    public void clearLineDiscount(int row) {
        ReceiptEditorItem item = this.sale.getItem(row);
        // Resets the item directly, with no call through the editor and no silent handling.
        item.reset();
    }

    @Override
    public ArrayList<LoyaltyTicket.DiscountRequest> getLineDiscounts(int i) {
        return this.sale.getItem(i).getDiscountListeners();
    }

    @Override
    public PositionGroups splitLines(ArrayList<PositionData> aoi, Decimal bottomLimit, Decimal topLimit) {
        // Delegates to DiscountSplitter with the last flag set to true; splitSingle does the same
        // for one line.
        return DiscountSplitter.splitDiscount(aoi, bottomLimit, topLimit, true);
    }

    @Override
    public ArrayList<SaleDocument> getSaleDocuments() {
        return this.sale.getReceipt().getAttachments();
    }

    /**
     * Adds up the values of the line's promotion listeners starting from zero; an empty list gives
     * 0, and values 2.00 and 1.50 give 3.50.
     */
    @Override
    public Decimal getLineDiscountSum(int i) {
        Decimal result = Amounts.ZERO;
        for (PromotionLine r : (this.sale.getItem(i).getCommentListeners())) {
            result = result.add2(r.getValue());
        }
        return result;
    }

    /**
     * Returns the multiplier of the barcode that matches the line's description. The product's
     * item collection is loaded from the database when not yet present. A null item, a null
     * description, no match or any exception gives Amounts.ONE.
     */
    @Override
    public Decimal getLineDefaultPrice(int i) {

        try {
            ReceiptEditorItem item = this.sale.getItem(i);
            if (item != null && item.getDescription() != null) {
                ItemCollection items = null;
                String desc = null;
                if (item.getItem().getProductInfo().getItems() == null) {
                    items = item.getItem().getProductInfo().loadProductDetails(TAppAndroPos.getInstance().getDatabase2());
                    desc = item.getDescription();
                } else {
                    items = item.getItem().getProductInfo().getItems();
                    desc = item.getDescription();
                }

                Barcode barcode = items.findItem(desc);
                if (barcode != null)
                    return barcode.getMultiplier();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Amounts.ONE;
    }

    @Override
    public Decimal getLineDiscountTotal(int i) {
        return this.sale.getItem(i).getItem().getDiscountAmount();
    }

    @Override
    public Decimal getTotal() {
        return this.sale.getTotal();
    }

    @Override
    public NamedEntity getLineCategory(int i) throws RuleException {
        // Looks up the line's category id in the product group tree; lookup failures become
        // RuleException.
        Integer id = this.sale.getItem(i).getReceipt().getCategoryId();
        try {
            return TAppAndroPos.getInstance().getDatabase2().getProductGroupTree(false, false, true, true, false).find(id);
        } catch (Exception ex) {
            throw new RuleException(ex.getMessage(), ex);
        }
    }

    @Override
    public String getFiscalNumber() {
        return String.valueOf(this.sale.getReceipt().getPrinterNumber());
    }

    /**
     * Stores hide as the silent flag; only turning silence off refreshes the display at once.
     */
    @Override
    public void setFiscal(boolean hide) {
        this.silent = hide;
        if (!this.silent)
            this.sale.refreshDisplay();
    }

    @Override
    public ArrayList<PromotionLine> getLinePromotions(int i) {
        return this.sale.getItem(i).getCommentListeners();
    }

    @Override
    public void setLineMaxDiscount(int i, Decimal discount) throws RuleException {
        // Delegates to setLineDiscount with fromRAD false, so the value becomes the line price.
        setLineDiscount(i, discount, false);
    }

    @Override
    public Decimal getRoundingDifference() {
        return this.sale.getRoundingDifference();
    }

    @Override
    public boolean isRoundingDisabled() {
        return false;
    }

    @Override
    public DiscountSetting getLineDiscountSetting(int row) {
        return toDiscountSetting(this.sale.getItem(row).getDiscount());
    }

    @Override
    public boolean isInvoice() {
        return this.invoiceSale;
    }

    @Override
    public String getLineCode(int row) {
        return this.sale.getItem(row).getReceipt().getIndex();
    }

    @Override
    public Decimal getPaymentSum() {
        // Signed base minus total from the payment manager; for example 50.00 and 42.30 give 7.70.
        return this.sale.getRcEditorPort().getSignedBase().subtract(this.sale.getRcEditorPort().getTotal());
    }

    @Override
    public Decimal getLineZeroValue(int row) {
        return Amounts.ZERO;
    }

    @Override
    public List<ReceiptVat> getReceiptVats(boolean b, boolean b1) {
        // Null when there is no sale or receipt; the two flags pass straight through to
        // groupItemsByOwner.
        if (this.sale != null && this.sale.getReceipt() != null)
            return this.sale.getReceipt().groupItemsByOwner(b, b1);
        return null;
    }

    @Override
    public ArrayList<LoyaltyTicket.OptionEntry> getOptionEntries() {
        return this.sale.getReceipt().getDiscountList();
    }

    @Override
    public void setRoundingEnabled(boolean value) {
        this.roundingEnabled = value;
    }

    @Override
    public String getDocumentCode() {
        // The document type's numeric value as text, or null when the type is unknown.
        if (this.sale != null && this.sale.getReceipt() != null && this.sale.getReceipt().getDocumentType() != null)
            return String.valueOf(this.sale.getReceipt().getDocumentType().getValue());
        return null;
    }

    @Override
    public Decimal getReceiptTotal() {
        return this.sale.getTotal();
    }

    @Override
    public RowView createRowView(int row) {
        // Wraps the line's VAT rate in a VatRateRow view.
        ReceiptEditorItem item = this.sale.getItem(row);
        return new VatRateRow(item.getReceipt().getVatRate());
    }

    @Override
    public void setDiscountItems(ArrayList<SaleDocument> r) {
        this.sale.getReceipt().setDiscounts(r);
    }

    @Override
    public boolean isLineModified(int idx) {
        return this.sale.getItem(idx).isModified();
    }

    @Override
    public void setCallback(loyalty2.Amounts callback) {
        this.callback = callback;
    }

    @Override
    public PositionGroups splitSingle(PositionData line, Decimal value) {
        return DiscountSplitter.singleSplit(line, value, true);
    }

    /**
     * Presents a VatRate as a RowView, reading the rate on each call rather than copying its
     * values; isReadOnly is always false and getGrossValue returns the rate factor.
     */
    private class VatRateRow implements RowView {
        private VatRate vatRate;

        public VatRateRow(VatRate vatRate) {
            this.vatRate = vatRate;
        }

        @Override
        public boolean isZeroRate() {
            return this.vatRate.isZeroRate();
        }

        @Override
        public String getExternalId() {
            return this.vatRate.getExternalId();
        }

        @Override
        public boolean isLoaded() {
            // Returns the inverse of the rate's isActive.
            return !this.vatRate.isActive();
        }

        @Override
        public Decimal getValue() {
            return this.vatRate.getValue();
        }

        @Override
        public boolean isReadOnly() {
            return false;
        }

        @Override
        public Decimal getGrossValue() {
            return this.vatRate.getRateFactor();
        }

        @Override
        public String getName() {
            // A positive rate is formatted with two digits, exactly -1 gives "zw", and zero or any
            // other negative value gives "".
            Decimal value = getValue();

            if (value.isPositive())
                return value.formatWithDigits(2);
            else if (value.compareTo2(Amounts.fromInt(-1)) == 0)
                return "zw";
            else
                return "";
        }

        @Override
        public boolean isExempt() {
            return this.vatRate.isExempt();
        }
    }

    @Override
    public String getLineLabel(int i) {
        // The description read here is also the starting point for getLineProductLabel.
        ReceiptEditorItem item = this.sale.getItem(i);
        return item.getDescription();
    }
}
