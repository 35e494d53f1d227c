package app.receipt;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import app.catalog.Customer;
import app.catalog.Operator;
import app.catalog.Phrase;
import app.catalog.Product;
import app.catalog.UnitName;
import app.catalog.VatRate;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.resources.ResourceIds2;
import app.print.template.TemplateContext;
import app.ui.AppContext;
import datetime.CalendarDate;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.printer2.BasePrinter;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;
import java.util.ArrayList;
import java.util.logging.Level;

// This file is one part of the Receipt class. It holds the receipt's fields and enums and the
// print-template context used when rendering receipts.
// Members declared in other parts of the class that this part uses:
//   private class LineAmounts
//   private ReceiptItem itemAt(int i1)
//   private void addPackage(ReceiptItem j_)
//   private String formatGross()
//   private String formatNet()
//   private String formatDiff()
//   public List<ReceiptVat> groupItemsByOwner(boolean z, boolean z1)
//   public String getDocumentText()
//   public String getCustomerName()
//   public ArrayList<ReceiptPayment> regularPayments()
//   public String paymentAmount(PosDatabase.PaymentType h_, int i1)
@SuppressLint("DefaultLocale")
public class Receipt extends ReceiptBase implements Cloneable
{
    private String uniqueId;
    private ArrayList<ReceiptItem> lines = new ArrayList<>();
    private ArrayList<ReceiptItem> savedLines = new ArrayList<>();
    private ArrayList<Integer> lineNumbers = new ArrayList<>();
    private String title;
    private Decimal totalAmount;
    private Decimal paidAmount;
    private Decimal changeAmount;
    private FiscalState fiscalState;
    private CalendarDate date;
    private boolean closed;
    private Decimal depositAmount;
    private int number;
    private int shiftNumber;
    private int operatorId;
    private int stationId;
    private String externalId;
    private String reference;
    private int version;
    private Phrase phrase;
    private int statusCode;
    private String description;
    private ReceiptDetails details;
    private String documentText;
    private String customerName;
    private String header;
    private String footer;
    private String signature;
    private String cardNumber;
    private String orderNumber;
    private String barcode;

    public enum ExportState
    {
        TO_EXPORT(1),
        EXPORTED(2);

        private final int code;

        ExportState(int code)
        {
            this.code = code;
        }

        /**
         * Returns null for an unknown code, unlike the other fromCode methods, which fall back to
         * a default constant.
         */
        public static ExportState fromCode(int i1)
        {
            for (ExportState state : values())
            {
                if (state.code == i1)
                {
                    return state;
                }
            }
            return null;
        }

        public int getCode()
        {
            return code;
        }
    }

    public enum ReceiptType
    {
        tp00_Common(0),
        tp01_CashierShiftOpen(1),
        tp02_CashierShiftClose(2),
        tp14_Cashback(14),
        tp26_DepositCouponExchange(26);

        private final int code;

        ReceiptType(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }
    }

    public enum AutoburnMode
    {
        ca0_Autoburn_NO(0),
        ca1_Autoburn_YES(1);

        private final int code;

        AutoburnMode(int code)
        {
            this.code = code;
        }

        public static AutoburnMode fromCode(int i1)
        {
            for (AutoburnMode mode : values())
            {
                if (mode.code == i1)
                {
                    return mode;
                }
            }
            // Unknown codes map to ca0_Autoburn_NO.
            return ca0_Autoburn_NO;
        }

        public int getCode()
        {
            return code;
        }
    }

    public enum BillEvent
    {
        be0_Creation(0),
        be1_Closing(1),
        be2_Reporting(2);

        private final int code;

        BillEvent(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }
    }

    public enum BillPhase
    {
        bp0_Created(0),
        bp1_Open(1),
        bp2_Closed(2),
        bp3_Reported(3),
        bp4_Spent(4),
        bp5_Destroyed(5),
        bp6_Correcting(6);

        private final int code;

        BillPhase(int code)
        {
            this.code = code;
        }

        public static BillPhase fromCode(int i1)
        {
            for (BillPhase phase : values())
            {
                if (phase.code == i1)
                {
                    return phase;
                }
            }
            // Unknown codes map to bp0_Created.
            return bp0_Created;
        }

        public int getCode()
        {
            return code;
        }
    }

    public enum SourceApp
    {
        PcPos,
        AndroBiller,
        Unknown
    }

    public enum FiscalState
    {
        ps0_NotFiscalized(0),
        ps1_Fiscalized(1),
        ps2_drsError(2);

        private final int code;

        FiscalState(int code)
        {
            this.code = code;
        }

        public static FiscalState fromCode(int i1)
        {
            for (FiscalState state : values())
            {
                if (state.code == i1)
                {
                    return state;
                }
            }
            // Unknown codes map to ps0_NotFiscalized.
            return ps0_NotFiscalized;
        }

        public int getCode()
        {
            return code;
        }
    }

    /**
     * Template context that resolves receipt placeholders by name. token_ is the row index for
     * repeated fields, and an index past the end of the backing list or array throws.
     */
    private class ReceiptPrintLayout implements TemplateContext
    {



        protected final String narrowLines[];
        protected final String shopNameLinesA4[];

        private ReceiptPrintLayout(String narrowLines[], String shopNameLinesA4[])
        {
            this.narrowLines = narrowLines;
            this.shopNameLinesA4 = shopNameLinesA4;
        }



        @Override
        public String formatValue(String tableName, int token_, int width_, String valueType_)
        {
            if(valueType_.equals("uf_ShopName"))
            {
                return narrowLines[token_];
            }
            else if(valueType_.equals("uf_ShopNameA4"))
            {
                return shopNameLinesA4[token_];
            }
            else if(valueType_.equals("uf_ProdName"))
            {
                return itemAt(token_).getProductInfo().getName();
            }
            else if(valueType_.equals("uf_ProdQuantity"))
            {
                return itemAt(token_).getQuantity().formatWithDigits(3);
            }
            else if(valueType_.equals("uf_ProdUnitName"))
            {
                try
                {
                    // Any failure in the unit lookup, including a missing unit, prints an empty
                    // unit name rather than stopping the rendering.
                    return AppContext.getApplication().getDatabase().getUnits(true, true, true).findById(itemAt(token_).getProductInfo().getUnitNameId()).getName4();
                }
                catch(Exception e)
                {
                    return "";
                }
            }
            else if(valueType_.equals("uf_ProdPrice"))
            {
                return itemAt(token_).getPrice().format("0.00");
            }
            else if(valueType_.equals("uf_ProdValue"))
            {
                return itemAt(token_).getPrice().multiply(itemAt(token_).getQuantity()).format("0.00");
            }
            else if(valueType_.equals("uf_ProdVatRate"))
            {
                // Zero-rate VAT prints as the rate's own text without a percent sign; other rates
                // get "%" appended.
                if(itemAt(token_).getVatRate().isZeroRate())
                {
                    return itemAt(token_).getVatRate().toString();
                }
                else
                {
                    return itemAt(token_).getVatRate().toString() + "%";
                }
            }
            else if(valueType_.equals("uf_ProdDescription"))
            {
                return buildDescription(itemAt(token_).getProductInfo());
            }
            else if(valueType_.equals("uf_ProdDiscountValue"))
            {
                // Rate and value discounts both print the total discount negated; any other type
                // prints nothing.
                switch(itemAt(token_).getDiscountType())
                {
                case dt1_Rate:
                    return itemAt(token_).getTotalDiscount().negate().format( "0.00");
                case dt2_Value:
                    return itemAt(token_).getTotalDiscount().negate().format("0.00");
                default:
                    return "";
                }
            }
            else if(valueType_.equals("uf_ProdDiscountDescription"))
            {
                // A rate discount with no name is described by its percentage, e.g. value 10 gives
                // " 10%"; otherwise the discount name is used, prefixed by a space.
                String a = "";
                if(itemAt(token_).getDiscountType().equals(ReceiptItem.DiscountType.dt1_Rate) && itemAt(token_).getDiscountName().length() == 0)
                    a =  " " + itemAt(token_).getDiscountValue().format("0") + "%";
                else
                    a=  " " + itemAt(token_).getDiscountName();
                switch(itemAt(token_).getDiscountType())
                {
                case dt1_Rate:
                    // The sign test is made on the discount type's code, not on the discount
                    // amount, so for dt1_Rate the branch depends only on that code.
                    if(Amounts.fromInt(itemAt(token_).getDiscountType().getCode()).signum() > 0)
                        return AppContext.getContext().getResources().getString(ResourceIds2.discountLabelPositive) + a;
                    else
                        return AppContext.getContext().getResources().getString(ResourceIds2.discountLabel) + a;
                case dt2_Value:
                    if(itemAt(token_).getDiscountSource() == ReceiptItem.DiscountSource.dsAdvance)
                    {
                        if(Amounts.fromInt(itemAt(token_).getDiscountType().getCode()).signum() > 0)
                            return itemAt(token_).getProductInfo().getName();
                        else
                            return AppContext.getContext().getResources().getString(ResourceIds2.discountLabel) + a;
                    }
                    else
                    {
                        if(Amounts.fromInt(itemAt(token_).getDiscountType().getCode()).signum() > 0)
                            return AppContext.getContext().getResources().getString(ResourceIds2.discountLabelPositive) + a;
                        else
                            return AppContext.getContext().getResources().getString(ResourceIds2.discountLabel) + a;
                    }
                case dt0_None:
                    return "";
                }
                // Reached only for a discount type not covered by the cases above.
                return "---";
            }
            else if(valueType_.equals("uf_PackQuantity"))
            {
                // Package quantity, price and value are always printed as "0" in this layout.
                return "0";
            }
            else if(valueType_.equals("uf_PackPrice"))
            {
                return "0";
            }
            else if(valueType_.equals("uf_PackValue"))
            {
                return "0";
            }
            else if(valueType_.equals("uf_PmtCash"))
            {
                return paymentAmount(PosDatabase.PaymentType.pt00_Cash, token_);
            }
            else if(valueType_.equals("uf_PmtCard"))
            {
                return paymentAmount(PosDatabase.PaymentType.pt02_Card, token_);
            }
            else if(valueType_.equals("uf_PmtCredit"))
            {
                return paymentAmount(PosDatabase.PaymentType.pt01_Credit, token_);
            }
            else if(valueType_.equals("uf_PmtCheck"))
            {
                return paymentAmount(PosDatabase.PaymentType.pt03_Check, token_);
            }
            else if(valueType_.equals("uf_PmtCoupon"))
            {
                return paymentAmount(PosDatabase.PaymentType.pt04_Coupon, token_);
            }
            else if(valueType_.equals("uf_PmtMoneyTransfer"))
            {
                return paymentAmount(PosDatabase.PaymentType.pt05_Moneytransfer, token_);
            }
            else if(valueType_.equals("uf_PmtResidual"))
            {
                return paymentAmount(PosDatabase.PaymentType.pt06_Other, token_);
            }
            else if(valueType_.equals("uf_VatRate"))
            {
                // Each VAT placeholder rebuilds the grouping through groupItemsByOwner and reads
                // entry token_.
                VatRate vatRate = groupItemsByOwner(false, false).get(token_).getVatRate();
                // Exempt VAT groups print "0.00" in place of the rate text.
                return  vatRate.isExempt() ? "0.00" : vatRate.toString();
            }
            else if(valueType_.equals("uf_VatBrt"))
            {
                return groupItemsByOwner(false, false).get(token_).getBrutto().format("0.00");
            }
            else if(valueType_.equals("uf_VatNet"))
            {
                return groupItemsByOwner(false, false).get(token_).getNetto().format("0.00");
            }
            else if(valueType_.equals("uf_VatVat"))
            {
                return groupItemsByOwner(false, false).get(token_).getVat().format("0.00");
            }
            else if(valueType_.equals("uf_CurrAmount"))
            {
                return regularPayments().get(token_).getValueInCurrency().format("0.00");
            }
            else if(valueType_.equals("uf_CurrRate"))
            {
                return regularPayments().get(token_).getCurrency().getRate().format("0.0000");
            }
            else if(valueType_.equals("uf_CurrValue"))
            {
                return regularPayments().get(token_).getValue().format("0.00");
            }
            else if(valueType_.equals("uf_CurrName"))
            {
                return regularPayments().get(token_).getCurrency().getName();
            }
            else if(valueType_.equals("uf_Footer"))
            {
                return addLines[token_];
            }
            else if(valueType_.equals("uf_MarketingText"))
            {
                return extraLines[token_];
            }
            else if(valueType_.equals("uf_DocNumber"))
            {
                return getDocumentNumber();
            }
            else if(valueType_.equals("uf_CustomerName"))
            {
                // Assumes buyerRecord is set; unlike uf_TaxPayerName there is no null check here.
                return buyerRecord.getName();
            }
            else if(valueType_.equals("if_CustomerText"))
            {
                return additionalTabs.get(token_);
            }
            else if(valueType_.equals("uf_TaxPayerName"))
            {
                return buyer != null ? buyer.getName() : "";
            }
            else if(valueType_.equals("if_TaxPayerText"))
            {
                return rightNames.get(token_);
            }
            else if(valueType_.equals("if_LineLp"))
            {
                // The printed line number is one-based, while token_ is the zero-based index.
                return String.valueOf(token_ + 1);
            }
            else if(valueType_.equals("if_LinePkwiu"))
            {
                return "";
            }
            else if(valueType_.equals("if_LineProductName"))
            {
                return itemAt(token_).getProductInfo().getName();
            }
            else if(valueType_.equals("if_LineProductName_1"))
            {
                // The product name is split into pieces of up to 32 characters; the first piece is
                // the first print line.
                return StringUtils.splitByLength(itemAt(token_).getProductInfo().getName(), 32)[0];
            }
            else if(valueType_.equals("if_LineProductName_2"))
            {
                String a[] = StringUtils.splitByLength(itemAt(token_).getProductInfo().getName(), 32);
                // Names of 32 characters or fewer have no second piece, so the second line is
                // printed empty.
                if(a.length > 1)
                    return a[1];
                else
                    return "";
            }
            else if(valueType_.equals("if_LineUnitName"))
            {
                UnitName unit = null;
                try
                {
                    // Unlike uf_ProdUnitName, this lookup uses the print-layout's own database and
                    // different filter flags, and logs database errors; a unit that is not found
                    // prints as empty.
                    unit = dataContext.getUnits(false, true, false).findById(itemAt(token_).getProductInfo().getUnitNameId());
                }
                catch(DatabaseException e)
                {
                    AppContext.getLogger().log(Level.SEVERE, e.toString());
                }
                if(unit != null)
                    return unit.getName4();
                else
                    return "";
            }
            else if(valueType_.equals("if_LineQuantity"))
            {
                return itemAt(token_).getQuantity().format("0.00");
            }
            else if(valueType_.equals("if_LineDiscount"))
            {
                return itemAt(token_).getTotalDiscount().format("0.00");
            }
            else if(valueType_.equals("if_LinePriceBrt"))
            {
                return itemAt(token_).getPrice().format("0.00");
            }
            else if(valueType_.equals("if_LineAmountNet"))
            {
                return itemAt(token_).getTotalNetto().format("0.00");
            }
            else if(valueType_.equals("if_LineVatRate"))
            {
                // Zero-rate VAT prints as the rate's own text; other rates print the numeric value
                // with two digits and no percent sign.
                if(itemAt(token_).getVatRate().isZeroRate())
                {
                    return itemAt(token_).getVatRate().toString();
                }
                else
                {
                    return itemAt(token_).getVatRate().getValue().formatWithDigits(2);
                }
            }
            else if(valueType_.equals("if_LineAmountVat"))
            {
                // Line VAT is derived as gross minus net, e.g. 12.30 gross and 10.00 net give
                // 2.30.
                return  itemAt(token_).getTotalBrutto().subtract(itemAt(token_).getTotalNetto()).format("0.00");
            }
            else if(valueType_.equals("if_LineAmountBrt"))
            {
                return itemAt(token_).getTotalBrutto().format("0.00");
            }
            else if(valueType_.equals("uf_SumLinesNet"))
            {
                return formatNet();
            }
            else if(valueType_.equals("uf_SumLinesVat"))
            {
                return formatDiff();
            }
            else if(valueType_.equals("uf_SumLinesBrt"))
            {
                return formatGross();
            }
            else if(valueType_.equals("if_VatRate"))
            {
                VatRate vatRate = groupItemsByOwner(false, false).get(token_).getVatRate();
                return vatRate.isExempt() ? "0.00" : vatRate.toString();
            }
            else if(valueType_.equals("if_VatNet"))
            {
                return groupItemsByOwner(false, false).get(token_).getNetto().format("0.00");
            }
            else if(valueType_.equals("if_VatVat"))
            {
                return groupItemsByOwner(false, false).get(token_).getVat().format("0.00");
            }
            else if(valueType_.equals("if_VatBrt"))
            {
                return groupItemsByOwner(false, false).get(token_).getBrutto().format("0.00");
            }
            else if(valueType_.equals("uf_SumVatNet"))
            {
                return formatNet();
            }
            else if(valueType_.equals("uf_SumVatVat"))
            {
                return formatDiff();
            }
            else if(valueType_.equals("uf_SumVatBrt"))
            {
                return formatGross();
            }
            else if(valueType_.equals("uf_Comment"))
            {
                // Comment text is printed in chunks of 90 characters
                String a = (getDocumentText() + " " + getCustomerName()).trim();
                // Chunk index token_ selects characters [token_*90, token_*90+90), clipped to the
                // text length; e.g. a 200-char text gives chunks 0..89, 90..179 and 180..199. A
                // token_ whose start lies past the end throws StringIndexOutOfBoundsException, so
                // the template must not ask for more chunks than the text holds.
                int b = (token_ + 1) * 90;
                if(b > a.length())
                    return a.substring(token_ * 90, a.length());
                else
                    return a.substring(token_ * 90, b);
            }
            else if(valueType_.equals("if_PackageLp"))
            {
                return String.valueOf(token_ + 1);
            }
            else if(valueType_.equals("if_PackageName"))
            {
                return groupList.get(token_).getLine().getProductInfo().getName();
            }
            else if(valueType_.equals("if_PackagePrice"))
            {
                return groupList.get(token_).getLine().getPrice().format("0.00");
            }
            else if(valueType_.equals("if_PackageOutQuantity"))
            {
                return groupList.get(token_).getGrossTotal().format("0");
            }
            else if(valueType_.equals("if_PackageOutAmount"))
            {
                return groupList.get(token_).getNetTotal().format("0.00");
            }
            else if(valueType_.equals("if_PackageInQuantity"))
            {
                return groupList.get(token_).getDiscountTotal().format("0");
            }
            else if(valueType_.equals("if_PackageInAmount"))
            {
                return groupList.get(token_).getVatTotal().format("0.00");
            }
            else if(valueType_.equals("uf_PackageAmountInSum"))
            {
                return sumInAmounts().format("0.00");
            }
            else if(valueType_.equals("uf_PackageAmountOutSum"))
            {
                return sumOutAmounts().format("0.00");
            }
            else if(valueType_.equals("uf_PackageAmountBalance"))
            {
                // Balance adds the two sums with add2, unlike getNetAmount, which subtracts the
                // in-sum from the out-sum.
                return sumOutAmounts().add2(sumInAmounts()).format("0.00");
            }


            // Any value type not matched above is echoed back as "%" plus its name, so an unknown
            // placeholder shows up in the printed output instead of failing.
            return "%" + valueType_;
        }

        @Override
        public boolean isKnown(String valueType_)
        {
            // Every value type is reported as known; unmatched ones still resolve through the "%"
            // fallback in formatValue.
            return true;
        }


        @Override
        public int measureWidth(String formatExpression_)
        {
            // Every format expression measures as width 1, whatever its content.
            return 1;
        }

        /**
         * Returns the product text chosen by descriptionMode followed by a carriage return, or an
         * empty string for other modes or if reading the product fails.
         */
        private String buildDescription(Product prod)
        {
            String res = "";

            try
            {
                switch(descriptionMode)
                {
                case DESC1:
                    res = prod.getDescription1() + "\r";
                    break;
                case DESC2:
                    res = prod.getDescription2() + "\r";
                    break;
                case DESC3:
                    res = prod.getDescription3() + "\r";
                    break;
                case DESC4:
                    res = prod.getDescription4() + "\r";
                    break;
                case DESC5:
                    res = prod.getDescription5() + "\r";
                    break;
                case TEXT:
                // TEXT and CODE both print the product's default barcode.
                case CODE:
                    res =  prod.getDefaultBarcode() + "\r";
                    break;
                }
            }
            catch(Throwable e)
            {
            }
            return res;
        }
        private SharedPreferences prefs;
        private PosDatabase dataContext;
        private FiscalSettings bs;
        private ArrayList<String> additionalTabs;
        private ArrayList<String> rightNames;
        /**
         * Footer lines are read by index through uf_Footer, so the template must not ask for more
         * than three.
         */
        private String addLines[] = new String[3];
        /**
         * Starts empty, so any uf_MarketingText request fails until the array is replaced.
         */
        private String extraLines[] = new String[0];
        private BasePrinter.LineType descriptionMode = BasePrinter.LineType.NONE;
        private Operator shop;
        private Customer buyerRecord;
        private Customer buyer;

        private ArrayList<ReceiptItem> lineItems = new ArrayList<>();


        /**
         * Gathers every non-storno line into lineItems without separating packages; calling it
         * again appends duplicates.
         */
        private void collectPlainLines() {
            for (ReceiptItem lc1 : lines) {
                if (!lc1.isStorno()) {
                    lineItems.add(lc1);
                }
            }
        }

        private Decimal getNetAmount()
        {
            // Out total minus in total over groupList; e.g. out 120.00 and in 45.00 give 75.00.
            return sumOutAmounts().subtract(sumInAmounts());
        }

        /**
         * Sums getVatTotal of every group entry as the "in" amount; an empty groupList yields
         * zero.
         */
        private Decimal sumInAmounts()
        {
            Decimal sum = Amounts.ZERO;
            for(LineAmounts amt : groupList)
            {
                sum = sum.add2(amt.getVatTotal());
            }
            return sum;
        }

        /**
         * Sums getNetTotal of every group entry as the "out" amount; an empty groupList yields
         * zero.
         */
        private Decimal sumOutAmounts()
        {
            Decimal sum = Amounts.ZERO;
            for(LineAmounts amt : groupList)
            {
                sum = sum.add2(amt.getNetTotal());
            }
            return sum;
        }

        private ArrayList<LineAmounts> groupList = new ArrayList<>();


        /**
         * Builds the buyerRecord's address line and tax-id line into additionalTabs; the parameter
         * is not read. The address line is omitted when empty, and a postal code without a town,
         * or the reverse, is dropped entirely.
         */
        private void addCustomerTexts(Customer customer)
        {
            if(buyerRecord != null)
            {
                String a = "";
                if(!buyerRecord.getAddress().equals(""))
                {
                    a += buyerRecord.getAddress() + ", ";
                }

                if(!buyerRecord.getPostalCode().equals("") && !buyerRecord.getTown().equals(""))
                {
                    a += buyerRecord.getPostalCode() + " " + buyerRecord.getTown();
                }

                if(!a.isEmpty())
                {
                    additionalTabs.add(a);
                }
                // A tax-id line is always added, using the missing-id text when the number is
                // empty.
                if(!buyerRecord.getNip().equals(""))
                {
                    additionalTabs.add(AppContext.getApplication().getString(ResourceIds2.taxIdLabel) + " " + buyerRecord.getNip());
                }
                else
                {
                    additionalTabs.add(AppContext.getApplication().getString(ResourceIds2.taxIdLabel) + " " + AppContext.getApplication().getString(ResourceIds2.taxIdMissing));
                }
            }



        }


        /**
         * Mirrors addCustomerTexts for the buyer, writing into rightNames; nothing is added when
         * buyer is null.
         */
        private void addTaxPayerTexts()
        {
            if(buyer != null)
            {
                String s="";
                if(!buyer.getAddress().equals(""))
                {
                    s += buyer.getAddress() + ", ";
                }
                if(!buyer.getPostalCode().equals("") && !buyer.getTown().equals(""))
                {
                    s += buyer.getPostalCode() + " " + buyer.getTown();
                }

                if(!s.isEmpty())
                {
                    rightNames.add(s);
                }
                // A tax-id line is always added for a present buyer, with the missing-id text when
                // the number is empty.
                if(!buyer.getNip().equals(""))
                {
                    rightNames.add(AppContext.getApplication().getString(ResourceIds2.taxIdLabel) + " " + buyer.getNip());
                }
                else
                {
                    rightNames.add(AppContext.getApplication().getString(ResourceIds2.taxIdLabel) + " " + AppContext.getApplication().getString(ResourceIds2.taxIdMissing));
                }
            }
        }

        /**
         * Skips storno lines and routes package products to addPackage, so they stay out of
         * lineItems; repeated calls append again.
         */
        private void collectLines() {
            for (ReceiptItem lc1 : lines) {
                if (!lc1.isStorno()) {
                    if (lc1.getProductInfo().getProductType().isPackage()) {
                        addPackage(lc1);
                    } else {
                        lineItems.add(lc1);
                    }
                }
            }
        }
    }
}
