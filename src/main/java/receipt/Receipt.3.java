package receipt;

import android.annotation.SuppressLint;
import app.ui.AppContext;
import app.catalog.Customer;
import app.catalog.GastroTransitionList;
import app.catalog.Operator;
import app.catalog.Phrase;
import app.catalog.ProductGroup;
import app.catalog.ProductGroupList2;
import app.catalog.ProductType;
import app.catalog.ReceiptPaymentBon;
import app.catalog.Store;
import app.catalog.TerminalMode;
import datetime.CalendarDate;
import datetime.DateUtils;
import app.db.DatabaseException;
import app.db.PosDatabase;
import decimal.Amounts;
import decimal.Decimal;
import document.display.DocumentManager;
import fiscal.settings.FiscalSettings;
import loyalty.PaymentLog;
import app.loyalty.PrinterCallbacks;
import printing.PrintOptions;
import app.db.result.Identifier;
import app.db.result.Struct;
import app.report.PrefStore;
import app.session2.SaleDocument;
import app.print.template.TemplateContext;
import fiscal.text.StringUtils;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static app.db.PosDatabase.DocumentType.dtInvoiceCorrection;
import static app.db.PosDatabase.DocumentType.dtInvoiceFromReceipt;
import static app.db.PosDatabase.DocumentType.dtReturnToReceipt;

@SuppressLint("DefaultLocale")
public class Receipt extends ReceiptBase implements Cloneable {

    private static int MAX_ITEMS = 18;

    public enum GastroType
    {
        gt_Normal,
        gt_Gastro,
        gt_Cather
    }

    public enum ExportState
    {
        TO_EXPORT(1),
        EXPORTED(2);

        private final int code;

        ExportState(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }

        public static ExportState fromCode(int i)
        {
            for (ExportState o: ExportState.values())
            {
                if (o.code == i)
                {
                    return o;
                }
            }
            return null;
        }
    }

    public enum SourceSystem {
        PcPos,
        AndroBiller,
        Unknown
    }

    public enum TransactionType
    {
        tp00_Common(0),												//	0
        tp01_CashierShiftOpen(1),										//	1
        tp02_CashierShiftClose(2),										//	2
        tp14_Cashback(14),												//  14
        tp26_DepositCouponExchange(26);

        private final int code;

        TransactionType(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }
    }

    public enum BillingEvent
    {
        be0_Creation(0),
        be1_Closing(1),
        be2_Reporting(2);

        private final int code;

        BillingEvent(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return this.code;
        }
    }

    public static enum AutoburnMode
    {
        ca0_Autoburn_NO(0),
        ca1_Autoburn_YES(1);


        private final int code;

        AutoburnMode(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }

        public static AutoburnMode fromCode(int i)
        {
            for (AutoburnMode o : AutoburnMode.values())
            {
                if (o.code == i)
                {
                    return o;
                }
            }
            return ca0_Autoburn_NO;
        }
    }

    /**	статус пакета (создан, открыт, закрыт, отчитан, использован, удален, исправляется):
     */
    public static enum PackageState
    {
        bp0_Created(0),												//	0
        bp1_Open(1),										//	1
        bp2_Closed(2),										//	2
        bp3_Reported(3),												//  3
        bp4_Spent(4),												//  4
        bp5_Destroyed(5),										//  5
        bp6_Correcting(6);											//  6

        private final int code;

        PackageState(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }

        public static PackageState fromCode(int i)
        {
            for (PackageState o : PackageState.values())
            {
                if (o.code == i)
                {
                    return o;
                }
            }
            return PackageState.bp0_Created;
        }
    }

    public static enum FiscalStatus
    {
        ps0_NotFiscalized(0),										//	0
        ps1_Fiscalized(1),											//	1
        ps2_drsError(2);											//	2

        private final int code;

        FiscalStatus(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }

        public static FiscalStatus fromCode(int i)
        {
            for (FiscalStatus o : FiscalStatus.values())
            {
                if (o.code == i)
                {
                    return o;
                }
            }

            return FiscalStatus.ps0_NotFiscalized;
        }
    }

    private ArrayList<ReceiptItem> lines = new ArrayList<>();
    private int cachedIndex;   //случайный индекс, вычисляется при первом запросе
    private ReceiptItem[] items;                  //список строк чека
    private Decimal totalBrutto;                      //сумма по документу вся
    private Decimal totalNetto;                        //сумма по документу нетто
    private Decimal totalDiscount;                   //сумма скидок по документу
    private int copies;
    private Decimal cashTotal;                //сумма взятого залога (DRS)
    private Decimal cardTotal;               //сумма возвращенного залога (DRS)
    private Decimal totalToPay;                       //сумма к оплате
    private ArrayList<ReceiptItem> deletedItems = new ArrayList<>();
    private FiscalStatus fiscalStatus;
    private Identifier operator;
    private ArrayList<Integer> extraIds = new ArrayList<>();
    private Decimal depositSold;
    private Decimal depositReturned;
    private Decimal valueDiscount;
    private CalendarDate kitchenOrderTime;
    private int extType;
    private int gastroTableNumber;
    private int facilityId;
    private int stationId;
    private String orderNote;
    private String cashierShiftType;
    private String receiptAdvanceId;
    private Phrase customer2;
    private int phraseId;
    private String phraseText;
    private PaymentPlan currentShift;
    private ArrayList<ReceiptDescriptor> comments;
    private boolean modified;
    private boolean printed;
    private String tableName;
    private GastroType orderType;
    private String headerText;
    private String randomText1;
    private String randomText2;
    private String randomText3;
    private String randomText4;
    private String randomText5;
    private String randomText6;
    private String randomText7;
    private String randomText8;
    private String randomText9;
    private String randomText10;
    private String drsFractionCode;
    private String drsPackBagCode;
    private CalendarDate changePayment;
    private int drsCouponSendStatus;
    private ArrayList<SaleDocument> attachments;
    private List<DocumentManager.Coupon> coupons;
    private String fiscalHash;
    private ArrayList<PaymentLog.Entry> discountList;
    private String cachedLabel;
    private Store printer;
    private Customer customer;
    private String ksefReferenceNumber;
    private String ksefSendStatus;
    private String ksefSendDate;
    private String ksefInvoiceNumber;
    private String ksefErrorMessage;
    private String ksefUpoNumber;
    private String ksefInvoiceLink;
    private ExportState exportState;
    private String exportFileName;
    private String exportMessage;
    private String exportDate;
    private PrintOptions.Layout printLayout;
    private String buyerName;
    private String buyerNip;
    private String buyerStreet;
    private String buyerCity;
    private String buyerAddress;
    private String buyerAccount;
    private String buyerCountryName;
    private String buyerCountryCode;
    private String payerPrintName;
    private String payerPrintNip;
    private String payerPrintStreet;
    private String buyerPostCode;
    private String payerPrintCity;
    private String payerPrintAddress;
    private String payerPrintAccount;
    private String payerPrintHouseNo;
    private String payerPrintFlatNo;
    private String payerPrintVoivodeship;
    private String payerPrintCounty;
    private String payerPrintCommune;
    private String payerPrintPostOffice;
    private String payerPrintCountryName;
    private String payerPrintCountryCode;
    private int printoutNumber;
    private int printCopies;

    public void recalculateTotals()
    {
        totalBrutto = Amounts.ZERO;
        totalNetto = Amounts.ZERO;
        totalDiscount = Amounts.ZERO;
        Decimal codeTypeDocument = Amounts.ZERO;
        depositSold = Amounts.ZERO;
        depositReturned = Amounts.ZERO;
        cashTotal = Amounts.ZERO;
        cardTotal = Amounts.ZERO;


        // Storno lines are skipped entirely, so they never count toward gross, discount or deposit
        // totals.
        for (ReceiptItem line : lines)
        {
            if (line.isStorno()) continue;
            // On an invoice made from a receipt, package lines are summed apart and kept out of
            // the gross total. They reappear only in totalToPay, so totalBrutto excludes them for
            // this document type.
            if (getDocumentType().isAnyOf(dtInvoiceFromReceipt) && line.getProduct().getType().isPackage())
            {
                codeTypeDocument = codeTypeDocument.add2(line.getValue());
            }
            else
            {
                totalBrutto = totalBrutto.add2(line.getValue());
                totalDiscount = totalDiscount.add2(line.getDiscountValue());
            }
            ProductType type = line.getProduct().getType();
            // Deposit counters are filled only outside invoice-from-receipt documents.
            // v10_PACKAGE_DRS packages go to cashTotal and cardTotal, and every other package type
            // goes to depositSold and depositReturned.
            if ((!getDocumentType().isAnyOf(dtInvoiceFromReceipt)) && type.isPackage())
            {
                if (line.isReturn())
                {
                    if (type == ProductType.v10_PACKAGE_DRS)
                    {
                        // Return lines carry negative values, so negating them keeps cardTotal and
                        // depositReturned positive. A return line of -0.50 adds 0.50.
                        cardTotal = cardTotal.add2(line.getValue().negate());
                    }
                    else
                    {
                        depositReturned = depositReturned.add2(line.getValue().negate());
                    }
                }
                else
                {
                    if (type == ProductType.v10_PACKAGE_DRS)
                    {
                        cashTotal = cashTotal.add2(line.getValue());
                    }
                    else
                    {
                        depositSold = depositSold.add2(line.getValue());
                    }
                }
            }
        }

        // The second argument differs by document type, so the net total is grouped differently
        // for invoices made from receipts.
        List<ReceiptVat> list = getDocumentType().isAnyOf(dtInvoiceFromReceipt) ? this.groupItemsByOwner(false, false) : groupItemsByOwner(false, true);
        this.totalNetto = Amounts.ZERO;

        for (ReceiptVat nr : list)
        {
            this.totalNetto = this.totalNetto.add2(nr.getNetto());
        }

        // The document-level value discount is added after the per-line discounts. It must not be
        // null here, or add2 is given a null operand.
        this.totalDiscount = this.totalDiscount.add2(this.valueDiscount);
        // Example: gross 10.00 plus package lines 0.50 gives 10.50 to pay on an invoice from a
        // receipt. On every other document type the amount to pay is the gross alone.
        this.totalToPay = getDocumentType().isAnyOf(dtInvoiceFromReceipt) ? (this.totalBrutto.add2(codeTypeDocument)) : this.totalBrutto;
        // Returns and invoice corrections hold the amount to pay as a negative value.
        if (getDocumentType() == dtReturnToReceipt || getDocumentType() == dtInvoiceCorrection)
        {
            this.totalToPay = totalToPay.negate();
        }
        // Clearing the cached label forces it to be rebuilt from the new totals.
        this.cachedLabel = null;
    }

    public String getCustomerName()
    {
        return this.phraseText;
    }

    public void setPriceLevel(int paymentType)
    {
        modified = true;
        this.gastroTableNumber = paymentType;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof Receipt)
        {
            Receipt r = (Receipt) obj;
            // Two receipts are equal when both decimals and number match, and no other field is
            // compared. hashCode is not overridden alongside this.
            return decimals == r.decimals && number == r.number;
        }
        return false;
    }

    // убираем из чека позиции, входящие в гастросеты
    public void removeGastroItems()
    {
        // Lines are copied first so that removing from lines cannot disturb the loop that walks
        // the copy.
        ArrayList<ReceiptItem> copyItems = new ArrayList<>();
        for (ReceiptItem item : lines)
        {
            copyItems.add(item);

            // гастросет сворачиваем
            if (item.getProduct().getType() == ProductType.v06_MELVILIX)
            {
                item.getMelviLix().setExpanded(false);
            }
        }

        for (ReceiptItem item : copyItems)
        {
            // Only child items whose parent is a melvilix and which that set still contains are
            // removed. Top-level lines and the melvilix line itself stay.
            if (item.getParentItem() == null) continue;
            if (item.getParentItem().getProduct().getType() == ProductType.v06_MELVILIX)
            {
                if (item.getParentItem().getMelviLix().containsItem(item))
                {
                    lines.remove(item);
                }
            }
        }
        // Removing lines changes the sums, so totals must be recomputed.
        recalculateTotals();
    }

    public Decimal findAmount(PosDatabase.PaymentType paramPaymentType)
    {
        // A fresh zero copy is returned when no payment matches. Only the first payment of the
        // requested type is taken, and later ones of the same type are ignored.
        Decimal decimal = Amounts.copyOf(Amounts.ZERO);
        for (ReceiptPayment rp : getPayments())
        {
            if (rp.getPaymentForm().getPaymentType().equals(paramPaymentType))
            {
                decimal = rp.getValueInCurrency();
                break;
            }
        }
        return decimal;
    }

    public void setExportState(ExportState state)
    {
        this.modified = true;
        this.exportState = state;
    }

    public void clearPaymentLog()
    {
        discountList.clear();
    }

    public InvoicePrintModel createView(PosDatabase databaseService, boolean extendedItems)
    {
        return new InvoicePrintModel(this, databaseService, extendedItems);
    }

    public void setPricePlanName(String pricePlanName)
    {
        this.ksefInvoiceLink = pricePlanName;
    }

    @Override
    public Receipt clone() throws CloneNotSupportedException
    {
        // super.clone gives a shallow copy. Lists and dates that both receipts would otherwise
        // share are replaced below.
        Receipt copy = (Receipt) super.clone();

        //Копирование строк чека
        copy.lines = new ArrayList<>();
        for (ReceiptItem item : lines)
        {
            ReceiptItem itemCopy = item.clone();
            // Each cloned line is pointed back to the copy, so its receipt reference no longer
            // leads to the source receipt.
            itemCopy.setReceipt(copy);
            copy.lines.add(itemCopy);
        }
        //Копирование дат чека
        copy.operationDate = this.operationDate.duplicate();
        copy.closeDate = this.closeDate.duplicate();
        copy.lastUpdate = this.lastUpdate.duplicate();
        copy.kitchenOrderTime = this.kitchenOrderTime.duplicate();

        //Копирование данных
        copy.comments = new ArrayList<>();
        for (ReceiptDescriptor c : this.comments)
        {
            ReceiptDescriptor dd = c.clone();
            dd.setReceiptRef(copy);
            copy.comments.add(dd);
        }

        // extraIds gets a new list so that adding ids to the copy leaves the source unchanged.
        // Fields not reassigned here stay shared between both receipts.
        copy.extraIds = new ArrayList<>();
        copy.extraIds.addAll(extraIds);

        return copy;
    }

    public TemplateContext createPrintJob(FiscalSettings settings, PrefStore store, Operator op)
    {
        return new ReceiptPrintLayout(this, settings, store, op);
    }

    public void setCoupons(List<DocumentManager.Coupon> lst) throws Exception
    {
        // The limit is inclusive of MAX_ITEMS. With MAX_ITEMS at 18, a list of 18 or more coupons
        // is rejected and at most 17 are accepted. The list is stored as given, without copying.
        if (lst.size() >= MAX_ITEMS)
            throw new Exception("Dozwolona maksymalna ilość kuponów to: " + MAX_ITEMS);
        this.coupons = lst;
    }

    public Decimal computeDiscountSum()
    {
        // A frozen receipt always reports zero, whatever its payments hold.
        if (this.getDocumentType() == PosDatabase.DocumentType.dtFrozenReceipt) return Amounts.ZERO;
        Decimal amnt = Amounts.ZERO;
        for (ReceiptPayment payment : getPayments())
        {
            // The payments' change amounts are summed into the returned value.
            amnt = amnt.add2(payment.getChange());
        }
        return amnt;
    }

    public int getSequenceNo()
    {
        return printoutNumber;
    }

    public void setModified(boolean b)
    {
        this.modified = b;
    }

    public int getPrintCopies()
    {
        return printCopies;
    }

    public void addExtraIds(List<Integer> ids)
    {
        extraIds.addAll(ids);
    }

    public int getCopies()
    {
        return copies;
    }

    public void setTableNote(String tableComment)
    {
        this.ksefInvoiceNumber = tableComment;
    }

    public FiscalStatus getFiscalStatus()
    {
        return fiscalStatus;
    }

    public void setPrimaryPayment(CalendarDate paymentTime)
    {
        this.operationDate = paymentTime == null ?
                DateUtils.now()
                :
                paymentTime;
    }

    public GastroType getOrderType()
    {
        return orderType;
    }

    public String getInfoLine(int lineNumber)
    {
        switch(lineNumber)
        {
            case 1:
                return randomText1;
            case 2:
                return randomText2;
            case 3:
                return randomText3;
            case 4:
                return randomText4;
            case 5:
                return randomText5;
            case 6:
                return randomText6;
            case 7:
                return randomText7;
            case 8:
                return randomText8;
            case 9:
                return randomText9;
            case 10:
                return randomText10;
            default:
                return "";
        }
    }

    public void setPrintMode(PosDatabase.OrderStatus status)
    {
        this.extType = status.getValue();
    }

    public void switchOrderType(GastroType order, GastroTransitionList trs, PosDatabase db) throws DatabaseException
    {
        if (orderType == order) return;
        // Going from normal to gastro or catering parks the current lines in deletedItems and
        // loads fresh ones. Going back restores the parked lines.
        if ((order == GastroType.gt_Gastro || order == GastroType.gt_Cather) && (orderType == GastroType.gt_Normal))
        {
            deletedItems.clear();
            deletedItems.addAll(lines);
            lines.clear();
            loadItems(order, trs, db);
            recalculateTotals();
        }
        else if (order == GastroType.gt_Normal && (orderType == GastroType.gt_Gastro || orderType == GastroType.gt_Cather))
        {
            // The current gastro lines are dropped and replaced by the parked normal lines.
            lines.clear();
            lines.addAll(deletedItems);
            deletedItems.clear();
            recalculateTotals();

        }
        else if ((order == GastroType.gt_Gastro || order == GastroType.gt_Cather) && (orderType == GastroType.gt_Gastro || orderType == GastroType.gt_Cather))
        {
            // Switching between gastro and catering goes through normal first, so the parked
            // normal lines are restored before the new set is loaded. The inner call sets
            // orderType on the way.
            switchOrderType(GastroType.gt_Normal, trs, db);
            switchOrderType(order, trs, db);
        }
        orderType = order;
    }

    public String getRandomCode()
    {
        // Any call marks the receipt modified, even when the code already exists.
        modified = true;
        // receiptAdvanceId must not be null here. The code is generated once and then reused. The
        // %06d format pads it to six digits, so 42 becomes "000042".
        if (receiptAdvanceId.length() == 0)
            receiptAdvanceId = String.format("%06d", StringUtils.randomInt(999999));
        return receiptAdvanceId;
    }

    public void setOperator(Identifier userId)
    {
        operator = userId;
    }

    public ArrayList<ReceiptItem> getActiveItems()
    {
        // Storno lines are left out. The list is new, but the items are the same objects as in the
        // receipt.
        ArrayList<ReceiptItem> list = new ArrayList<>(lines.size());
        for (ReceiptItem item : lines)
        {
            if (item.isStorno()) continue;
            list.add(item);
        }
        return list;
    }

    public List<ReceiptCoupon> getCouponList()
    {
        List<ReceiptCoupon> qq = new ArrayList<ReceiptCoupon>();
        // Every coupon is wrapped with 0 as its second argument. coupons must have been set
        // beforehand, or this throws NullPointerException.
        for (DocumentManager.Coupon item : this.coupons)
            qq.add(new ReceiptCoupon(this, 0, item.getValue()));
        return qq;
    }

    private List<ReceiptPaymentBon> paymentTypes;

    public void setVatRates(List<ReceiptPaymentBon> lst)
    {
        this.paymentTypes = lst;
    }

    public ArrayList<ReceiptItem> getAllItems()
    {
        ArrayList<ReceiptItem> items = new ArrayList<>();
        for (ReceiptItem item : lines)
        {
            items.add(item);
            // Sub-items follow directly after their parent in the result.
            items.addAll(item.getSubItems());
        }
        return items;
    }

    private PrinterCallbacks discountInfo;

    public PrinterCallbacks getPriceCalc()
    {
        return this.discountInfo;
    }

    public void setOwner(PaymentPlan cashierShift)
    {
        this.currentShift = cashierShift;
    }

    public String getReceiptCode()
    {
        return cashierShiftType;
    }

    private HashSet<Identifier> documentIds;

    public HashSet<Identifier> getOperatorSet()
    {
        return documentIds;
    }

    public void setCustomer(Phrase phrase)
    {
        this.customer2 = phrase;
        // A null phrase resets the id to 0 and the text to empty. Because of this, getCustomerName
        // returns "" rather than null after such a reset.
        if (phrase != null)
        {
            phraseId = phrase.getId();
            phraseText = phrase.getText();
        }
        else
        {
            phraseId = 0;
            phraseText = "";
        }
    }

    public int countClosedItems()
    {
        int cnt = 0;
        for (ReceiptItem ri : this.getActiveItems())
        {
            // getActiveItems already drops storno lines, so this check never skips a line.
            if (ri.isStorno()) continue;
            if (ri.getProduct().getTerminalMode().equals(TerminalMode.pml0_Closed))
            {
                ++cnt;
            }
        }
        return cnt;
    }

    public String getCashierName()
    {
        return ksefSendStatus;
    }

    public void setSequenceNo(int serialNumber)
    {
        this.printoutNumber = serialNumber;
    }

    public String getDisplayNumber()
    {
        // The customer name is shown when present, and the document text otherwise.
        if (StringUtils.isEmpty(this.getCustomerName()))
            return this.getDocumentText();
        else
            return this.getCustomerName();
    }

    public Store getPrinter()
    {
        return this.printer;
    }

    public void setPrintCopies(int c)
    {
        this.printCopies = c;
    }

    public int getCachedIndex()
    {
        // -1 marks "not computed yet". A value of -1 returned by randomNumber would make it be
        // drawn again on the next call.
        if (cachedIndex == -1) cachedIndex = randomNumber();
        return cachedIndex;
    }

    public Decimal getNormalSum()
    {
        return this.totalBrutto;
    }

    public void setCopies(int copies)
    {
        this.copies = copies;
    }

    @Override
    public String toString()
    {
        return String.format("ReceiptId: %d, ExternalId: %d", this.decimals, this.externalId);
    }

    public CalendarDate getSecondaryPayment()
    {
        return this.closeDate;
    }

    public Decimal computeGrossSum()
    {
        // The gross sum with deposits removed. Example: gross 12.00 with 1.00 deposit sold and
        // 0.50 returned gives 12.00 - 1.00 + 0.50 = 11.50 before the DRS amounts are applied.
        return totalBrutto
                .subtract(depositSold)
                .add2(depositReturned)
                .subtract(cashTotal)
                .add2(cardTotal);
    }


    private CalendarDate operationDate;
    private CalendarDate closeDate;                      //время закрытия
    private CalendarDate lastUpdate;                      //время последнего редактирования заказа
    private int externalId;                             //внешний ID документа

    public void setFiscalStatus(FiscalStatus fiscalStatus)
    {
        this.fiscalStatus = fiscalStatus;
    }

    public Customer getCustomerRecord()
    {
        return this.customer;
    }

    public Decimal computeTaxableSum()
    {
        Decimal totalToPay = Amounts.ZERO;
        ProductGroupList2 paymentGroups = null;
        try
        {
            paymentGroups = AppContext.getInstance().getDatabase().loadPaymentOptions(true, false, true, true, false);
        }
        catch (DatabaseException e)
        {
            // без групп решаем только по признаку товара
        }
        for (ReceiptItem item : lines)
        {
            if (item.isStorno()) continue;

            ProductGroup pgrp;
            boolean groupWaived;
            // A line is left out if its product or its group is excisable. A group id that is not
            // found falls back to the product flag.
            if (paymentGroups == null || (pgrp = paymentGroups.findById(item.getProduct().getGroupId())) == null)
                groupWaived = item.getProduct().isExisable();
            else
                groupWaived = pgrp.isExisable() || item.getProduct().isExisable();

            // Package lines never count toward this sum.
            boolean packageWaived = item.getProduct().getType().isPackage();
            if (groupWaived || packageWaived) continue;

            totalToPay = totalToPay.add2(item.getValue());
        }
        return totalToPay;
    }

    public void setInfoLine(int lineNumber, String text)
    {
        switch(lineNumber)
        {
            case 1:
                randomText1 = text;
                break;
            case 2:
                randomText2 = text;
                break;
            case 3:
                randomText3 = text;
                break;
            case 4:
                randomText4 = text;
                break;
            case 5:
                randomText5 = text;
                break;
            case 6:
                randomText6 = text;
                break;
            case 7:
                randomText7 = text;
                break;
            case 8:
                randomText8 = text;
                break;
            case 9:
                randomText9 = text;
                break;
            case 10:
                randomText10 = text;
                break;
            default:
                break;
        }
    }

    public int getDiscountPercent()
    {
        return this.drsCouponSendStatus;
    }

    public Decimal getTaxSum()
    {
        return this.totalNetto;
    }

    public void applyItemRecords(final Struct[] rows)
    {
        ArrayList<ReceiptItem2> staged = new ArrayList<>();
        ReceiptItem owner = null;

        ReceiptItem2 previous = null;
        for (Struct row : rows)
        {
            int itemId = row.getInteger("ReceiptItemId");
            ReceiptItem2 candidate = new ReceiptItem2(0, 0, itemId, row);

            // Ordinal 0 starts a new staged record. Later ordinals add their index to the matching
            // record, checked first against the previous record and then by scanning all staged
            // ones.
            if (candidate.ordinal == 0)
            {
                staged.add(candidate);
                previous = candidate;
            }
            else if (previous != null && previous.type == candidate.type && previous.getReceiptItemId() == candidate.getReceiptItemId())
            {
                previous.appendItemIndex(candidate.itemIndex);
            }
            else
            {
                for (ReceiptItem2 t : staged)
                {
                    if (t.type == candidate.type && t.getReceiptItemId() == candidate.getReceiptItemId())
                    {
                        t.appendItemIndex(candidate.itemIndex);
                        previous = t;
                        break;
                    }
                }
            }
        }

        for (ReceiptItem2 item2 : staged)
        {
            // The last matched line is tried first, so consecutive records for the same item skip
            // the scan over lines.
            if (owner != null && owner.getItemId() == item2.getReceiptItemId())
            {
                item2.setKeys(owner.getReceipt().getFacilityId(), owner.getReceipt().getStationId(), owner.getItemId());
                owner.applyExtraRecord(item2);
            }
            else
            {
                for (ReceiptItem item : lines)
                {
                    // Records whose item id matches no line are left unapplied.
                    if (item.getItemId() != item2.getReceiptItemId()) continue;

                    item2.setKeys(item.getReceipt().getFacilityId(), item.getReceipt().getStationId(), item.getItemId());
                    item.applyExtraRecord(item2);
                    owner = item;
                    break;
                }
            }
        }
    }

    public String getFooterLine()
    {
        return this.drsFractionCode;
    }

    public void setRemarks(String remarksText)
    {
        fiscalHash = remarksText;
    }

    public String getFooterNote()
    {
        return this.drsPackBagCode;
    }

    public void setCashierName(String cashierName)
    {
        this.ksefSendStatus = cashierName;
    }

    public CalendarDate getChangePayment()
    {
        return this.changePayment;
    }

    public ArrayList<SaleDocument> getAttachments()
    {
        return attachments;
    }

    public void loadBuyerData()
    {
        // Buyer data is loaded only for invoices made from receipts that have a customer id above
        // 0. Database failures are rethrown unchecked.
        if (getCustomerId() > 0 && getDocumentType().isAnyOf(dtInvoiceFromReceipt))
        {
            try
            {
                Customer customer = AppContext.getInstance().getDatabase().loadDocumentHeader(getCustomerId(), false);
                this.payerPrintName = customer.getName();
                this.payerPrintNip = customer.getNip();
                this.payerPrintStreet = customer.getStreet();
                this.buyerPostCode = customer.getInternalId();
                this.payerPrintCity = customer.getCityName();
                // An empty address gives an empty string. Otherwise the parts are joined as
                // "address, internalId cityName".
                this.payerPrintAddress = customer.getAddress().isEmpty() ? "" : customer.getAddress() + ", " + customer.getInternalId() + " " + customer.getCityName();
                this.payerPrintAccount = customer.getBankAccount();
                this.payerPrintHouseNo = customer.getHouse();
                this.payerPrintFlatNo = customer.getApartmentNo();
                this.payerPrintVoivodeship = customer.getVoivodeship();
                this.payerPrintCounty = customer.getCounty();
                this.payerPrintCommune = customer.getCommune();
                this.payerPrintPostOffice = customer.getCity();
                this.payerPrintCountryName = customer.loadCountryDictionary().getCountryName(customer.getCountryId());
                this.payerPrintCountryCode = customer.loadCountryDictionary().getCountryCode(customer.getCountryId());
            }
            catch (DatabaseException err)
            {
                throw new RuntimeException(err);
            }
        }
    }
}
