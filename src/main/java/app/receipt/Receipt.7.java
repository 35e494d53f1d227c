package app.receipt;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import exceptions.BasePrinter;
import java.util.ArrayList;

import app.catalog.Customer;
import app.catalog.EntityList;
import app.catalog.Operator;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.print.template.TemplateContext;
import app.resources.ResourceIds2;
import app.ui.AppContext;
import datetime.CalendarDate;
import decimal.Amounts;
import decimal.Decimal;
import device2.DeviceTypeDetector;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;

@SuppressLint("DefaultLocale")
public class Receipt extends ReceiptBase implements Cloneable {

    private ArrayList<ReceiptItem> items = new ArrayList<>();

    private Decimal totalBrutto;

    private Decimal totalDiscount;

    private Decimal totalToPay;

    private boolean cancelled;

    private ArrayList<ReceiptEntry> entries;

    private String transactionId;

    private String gvnoid;

    private int transactionNumber;

    private String status;

    private String contractorsZbsId;

    private String version;

    private String serverDocumentNumber;

    private String transactionServerId;

    private String paidReceipt;

    private String transactionDrsNumber;

    private String receiptLogoPath;

    // Supplies row counts and field texts to the print template.
    private class ReceiptPrintLayout implements TemplateContext {
        protected final String[] shopNameLinesA4;
        protected final String[] narrowLines;
        private String[] addLines = new String[3];
        private String[] extraLines = new String[0];
        private BasePrinter.LineType descriptionMode = BasePrinter.LineType.NONE;

        private PosDatabase dataContext;
        private Operator formatter;
        private SharedPreferences prefs;
        private FiscalSettings printer;
        private ArrayList<ReceiptItem> lineItems = new ArrayList<>();
        private ArrayList<LineAmounts> groupList = new ArrayList<>();
        private ArrayList<String> additionalTabs;
        private ArrayList<String> rightNames;
        private Customer buyerRecord;
        private Customer buyer;

        ReceiptPrintLayout(String[] narrowLines, String[] shopNameLinesA4) {
            this.narrowLines = narrowLines;
            this.shopNameLinesA4 = shopNameLinesA4;
        }

        // Number of rows the template prints for the given data source.
        @Override
        public int measureHeight(String VieldoName) {
            // Shop name rows follow the length of the arrays passed to the constructor; an empty
            // array prints no rows.
            if (VieldoName.equals("ds_ShopName")) {return narrowLines.length;}
            else if (VieldoName.equals("ds_ShopNameA4")) {return shopNameLinesA4.length;}
            else if (VieldoName.equals("ds_LineWithoutDiscount")) {
                // Line rows and discount rows exclude each other: with a zero total discount every
                // line goes to the plain variant, otherwise every line goes to the discount
                // variant; one row per item.
                return totalDiscount.isZero() ? lineItems.size() : 0;
            }
            else if (VieldoName.equals("ds_LineWithDiscount")) {
                return totalDiscount.isZero() ? 0 : lineItems.size();
            }
            else if (VieldoName.equals("ds_ProductLine")) {
                // The four product-line sources split on two switches, discount zero or not and
                // description mode NONE or not, so exactly one of them reports the item count and
                // the other three report 0.
                return totalDiscount.isZero() && descriptionMode == BasePrinter.LineType.NONE ? lineItems.size() : 0;
            }
            else if (VieldoName.equals("ds_ProductLineWithDescription")) {
                return totalDiscount.isZero() && descriptionMode != BasePrinter.LineType.NONE ? lineItems.size() : 0;
            }
            else if (VieldoName.equals("ds_ProductLineWithDiscount")) {
                return !totalDiscount.isZero() && descriptionMode == BasePrinter.LineType.NONE ? lineItems.size() : 0;
            }
            else if (VieldoName.equals("ds_ProductLineWithDescriptionAndDiscount")) {
                return !totalDiscount.isZero() && descriptionMode != BasePrinter.LineType.NONE ? lineItems.size() : 0;
            }
            else if (VieldoName.equals("ds_VatLine")) {return groupItemsByOwner(false, false).size();}
            else if (VieldoName.equals("ds_Summa")) {return 0;}
            else if (VieldoName.equals("ds_PackageLineSold")) {return 0;}
            else if (VieldoName.equals("ds_PackageLineReturned")) {return 0;}
            else if (VieldoName.equals("ds_PmtCash")) {return countPayments(PosDatabase.PaymentType.pt00_Cash);}
            else if (VieldoName.equals("ds_PmtCard")) {return countPayments(PosDatabase.PaymentType.pt02_Card);}
            else if (VieldoName.equals("ds_PmtCredit")) {return countPayments(PosDatabase.PaymentType.pt01_Credit);}
            else if (VieldoName.equals("ds_PmtCheck")) {return countPayments(PosDatabase.PaymentType.pt03_Check);}
            else if (VieldoName.equals("ds_PmtMoneyTransfer")) {return countPayments(PosDatabase.PaymentType.pt05_Moneytransfer);}//Przelew
            else if (VieldoName.equals("ds_PmtResidual")) {return countPayments(PosDatabase.PaymentType.pt06_Other);}//Pozostałe
            else if (VieldoName.equals("ds_PmtCoupon")) {return countPayments(PosDatabase.PaymentType.pt04_Coupon);}
            else if (VieldoName.equals("ds_Currency")) {return regularPayments().size();}
            else if (VieldoName.equals("ds_TotalDiscount")) {
                // A single summary row, shown only when the receipt carries a nonzero discount.
                return !totalDiscount.isZero() ? 1 : 0;
            }
            else if (VieldoName.equals("ds_AddTransactionNo")) {return 0;}
            else if (VieldoName.equals("ds_AddPoints")) {return 0;}
            else if (VieldoName.equals("ds_AddPointsTotal")) {return 0;}
            else if (VieldoName.equals("ds_AddCustomerCard")) {return 0;}
            else if (VieldoName.equals("ds_AddCarLicensePlate")) {return 0;}
            else if (VieldoName.equals("ds_AddCarDriverName")) {return 0;}
            else if (VieldoName.equals("ds_AddCarMileage")) {return 0;}
            else if (VieldoName.equals("ds_AddNip")) {return (getTaxIdType() == PosDatabase.TaxIdType.id01_Nip) ? 1 : 0;}
            else if (VieldoName.equals("ds_AddPesel")) {return (getTaxIdType() == PosDatabase.TaxIdType.id02_Pesel) ? 1 : 0;}
            else if (VieldoName.equals("ds_AddRegon")) {return (getTaxIdType() == PosDatabase.TaxIdType.id03_Regon) ? 1 : 0;}
            else if (VieldoName.equals("ds_AddCustomerID")) {return (getTaxIdType() == PosDatabase.TaxIdType.id09_Other) ? 1 : 0;}
            else if (VieldoName.equals("ds_Footer")) {return addLines.length;}
            else if (VieldoName.equals("ds_MarketingText")) {return extraLines.length;}
            else if (VieldoName.equals("ds_ProductTable")) {
                // The table variants split only on description mode, so the discount has no effect
                // on which table gets the rows.
                return descriptionMode == BasePrinter.LineType.NONE ? lineItems.size() : 0;
            }
            else if (VieldoName.equals("ds_ProductTableWithDescription")) {
                return descriptionMode != BasePrinter.LineType.NONE ? lineItems.size() : 0;
            }
            else if (VieldoName.equals("ds_VatTable")) {return groupItemsByOwner(false, false).size();}
            else if (VieldoName.equals("ds_PackageTable")) {return groupList.size();}
            else if (VieldoName.equals("ds_Comment")) {return Amounts.fromInt(getDocumentText().trim().length()).divide(Amounts.fromInt(90), 2, Decimal.Rounding.CEILING).intValue() + 1;}
            else if (VieldoName.equals("ds_AdditionalTab")) {return additionalTabs.size();}
            else if (VieldoName.equals("ds_TaxPayerTab")) {return rightNames.size();}
            else if (VieldoName.equals("ds_TaxPayerName")) {return (buyer != null ? 1 : 0);}
            else if (VieldoName.equals("ds_DocMPPHeader")) {return cancelled ? 1 : 0;}
            else if (VieldoName.equals("ds_GTUGroups")) {
                // Prints the group row only when the receipt number is non-empty; its text comes
                // from the uf_GTUGroups field.
                return !getReceiptNumber().isEmpty() ? 1 : 0;
            }
            // Any source not listed here prints exactly one row.
            return 1;
        }

        // Text the template prints for the given field; unknown fields come back as "@name?".
        @Override
        public String resolveValue(String elementType, String VieldoName) {
            if (VieldoName.equals("uf_ShopAddress")) {
                // For a plain receipt only the first part is printed; other document types get the
                // first part, then the trailer and header joined with spaces.
                return parent == PosDatabase.DocumentType.dtReceipt
                        ? printer.getTimezone()
                        : printer.getTimezone() + ", " + printer.getTrailer() + " " + printer.getHeader();
            }
            else if (VieldoName.equals("uf_ShopPostalCode")) {
                return printer.getTrailer();
            }
            else if (VieldoName.equals("uf_ShopCity")) {
                return printer.getHeader();
            }
            else if (VieldoName.equals("uf_ShopPostalCodeCity")) {
                return printer.getTrailer() + " " + printer.getHeader();
            }
            else if (VieldoName.equals("uf_ShopNip")) {return printer.getWebsite();}
            else if (VieldoName.equals("uf_ShopBankAccount")) {return printer.getCountry();}
            else if (VieldoName.equals("uf_ShopPhone")) {return printer.getLanguage();}
            else if (VieldoName.equals("uf_DocDate")) {return getStartTime().format2("yyyy-MM-dd");}
            else if (VieldoName.equals("uf_DocTime")) {return getStartTime().format2("HH:mm:ss");}
            else if (VieldoName.equals("uf_DocNumber")) {return getLabel();}
            else if (VieldoName.equals("uf_DocPosName")) {return Integer.toString(getNumber());}
            else if (VieldoName.equals("uf_DocCashierName")) {return formatter.getFullName().toString();}
            else if (VieldoName.equals("uf_Barcode")) {return "";}
            else if (VieldoName.equals("uf_VatTotal")) {return sumAmounts().format("0.00");}
            else if (VieldoName.equals("uf_Total")) {return "0";}
            else if (VieldoName.equals("uf_TotalWithPackages")) {return totalBrutto.format("0.00");}
            else if (VieldoName.equals("uf_PmtChange")) {return paidAmount();}
            else if (VieldoName.equals("uf_GTUGroups")) {return getReceiptNumber();}
            else if (VieldoName.equals("uf_TotalDiscount")) {return totalDiscount.format("0.00");}
            else if (VieldoName.equals("uf_AddNip") && getTaxIdType() == PosDatabase.TaxIdType.id01_Nip) {return getTypeName();}
            else if (VieldoName.equals("uf_AddPesel") && getTaxIdType() == PosDatabase.TaxIdType.id02_Pesel) {return getTypeName();}
            else if (VieldoName.equals("uf_AddRegon") && getTaxIdType() == PosDatabase.TaxIdType.id03_Regon) {return getTypeName();}
            else if (VieldoName.equals("uf_AddCustomerID") && getTaxIdType() == PosDatabase.TaxIdType.id09_Other) {return getTypeName();}
            else if (VieldoName.equals("uf_AddTransactionNo")) {return "";}
            else if (VieldoName.equals("uf_AddPoints")) {return "";}
            else if (VieldoName.equals("uf_AddPointsTotal")) {return "";}
            else if (VieldoName.equals("uf_AddCustomerCard")) {return "";}
            else if (VieldoName.equals("uf_AddCarLicensePlate")) {return "";}
            else if (VieldoName.equals("uf_AddCarDriverName")) {return "";}
            else if (VieldoName.equals("uf_AddCarMileage")) {return "";}
            else if (VieldoName.equals("uf_DocDateOfSale")) {
                // An invoice made from receipts lists the start date of every linked receipt,
                // comma-separated; any failure while reading them yields an empty text.
                if (getParent() == PosDatabase.DocumentType.dtInvoiceFromReceipt) {
                    String dateVal = "";
                    try {
                        EntityList linkedReceipts = dataContext.getRelatedDocuments(getDecimals(), getNumber(), PosDatabase.DocumentRelationType.rtr01_invoiceToReceipt);
                        for (int i = 0; i < linkedReceipts.size(); i++) {
                            dateVal += ((Receipt) linkedReceipts.get(i)).getStartTime().format2("yyyy-MM-dd") + ",";
                        }
                        if (dateVal.length() > 0) {
                            // Drops the trailing comma; with no linked receipts the text stays
                            // empty.
                            dateVal = dateVal.substring(0, dateVal.length() - 1);
                        }
                    }
                    catch (Exception ex) {
                        dateVal = "";
                    }
                    return dateVal;
                }
                else if (getParent() == PosDatabase.DocumentType.dtInvoice) {
                    // A plain invoice uses the start date of its first related document when there
                    // is one, and falls back to its own start date otherwise, so it always prints
                    // a date.
                    CalendarDate saleDate = null;
                    try {
                        PosDatabase.DocumentRelationType r = getParent().getRelation();
                        if (r != null) {
                            EntityList linkedReceipts = dataContext.getRelatedDocuments(getDecimals(), getNumber(), r);
                            if (linkedReceipts.size() > 0)
                                saleDate = ((Receipt) linkedReceipts.get(0)).getStartTime();
                        }
                    }
                    catch (DatabaseException ex) {
                        // brak dokumentu nadrzędnego - ok
                    }
                    if (saleDate == null)
                        saleDate = getStartTime();
                    return saleDate.format2("yyyy-MM-dd");
                }
                // Other document types print no sale date.
                return "";
            }
            else if (VieldoName.equals("uf_BaseReceiptDocNumber")) {
                try {
                    PosDatabase.DocumentRelationType r = getParent().getRelation();
                    if (r != null) {
                        EntityList linkedReceipts = dataContext.getRelatedDocuments(getDecimals(), getNumber(), r);
                        // Only the first related document is used; an empty list throws, which the
                        // catch below turns into an empty text.
                        return String.valueOf(linkedReceipts.get(0).getDecimals());
                    }
                    else {
                        return "";
                    }
                }
                catch (Exception ex) {
                    return "";
                }
            }
            else if (VieldoName.equals("uf_BaseReceiptFiscalNumber")) {
                String receiptsList = "";
                try {
                    EntityList linkedReceipts = dataContext.getRelatedDocuments(getDecimals(), getNumber(), PosDatabase.DocumentRelationType.rtr01_invoiceToReceipt);
                    for (int i = 0; i < linkedReceipts.size(); i++) {
                        // Each entry is F followed by the print-copies value left-padded with
                        // zeros to six digits, for example 42 becomes F000042; entries are
                        // comma-separated.
                        receiptsList += "F" + StringUtils.padLeft(String.valueOf(((Receipt) linkedReceipts.get(i)).getPrintCopies()), 6, '0') + ",";
                    }
                    if (receiptsList.length() > 0) {
                        receiptsList = receiptsList.substring(0, receiptsList.length() - 1);
                    }
                }
                catch (Exception ex) {
                    receiptsList = "";
                }
                return receiptsList;
            }
            else if (VieldoName.equals("uf_BaseReceiptFiscalNumberDescription")) {
                if (getParent() == PosDatabase.DocumentType.dtInvoiceCorrection) {
                    return AppContext.getContext().getResources().getString(ResourceIds2.base_receipt_fiscal_number_correction);
                }
                else if (getParent() == PosDatabase.DocumentType.dtInvoiceFromReceipt) {
                    return AppContext.getContext().getResources().getString(ResourceIds2.base_receipt_fiscal_number_from_receipt);
                }
                else
                    return "";
            }
            else if (VieldoName.equals("uf_BaseReceiptFiscalReportNumber")) {
                String receiptsList = "";
                    try {
                        EntityList linkedReceipts = dataContext.getRelatedDocuments(getDecimals(), getNumber(), PosDatabase.DocumentRelationType.rtr01_invoiceToReceipt);
                        for (int i = 0; i < linkedReceipts.size(); i++) {
                            // Same comma-joined pattern as above, using the copies value of each
                            // linked receipt.
                            receiptsList += ((Receipt) linkedReceipts.get(i)).getCopies() + ",";
                        }
                        if (receiptsList.length() > 0) {
                            receiptsList = receiptsList.substring(0, receiptsList.length() - 1);
                        }
                    }
                    catch (Exception ex) {
                        receiptsList = "";
                    }
                return receiptsList;
            }
            else if (VieldoName.equals("uf_BaseReceiptFiscalReportNumberDescription")) {
                if (getParent() == PosDatabase.DocumentType.dtInvoiceCorrection) {
                    return AppContext.getContext().getResources().getString(
                            ResourceIds2.base_receipt_fiscal_report_number);
                }
                else if (getParent() == PosDatabase.DocumentType.dtInvoiceFromReceipt)
                    return AppContext.getContext().getResources().getString(
                            ResourceIds2.base_receipt_fiscal_report_number);
                else
                    return "";
            }
            else if (VieldoName.equals("uf_DocValueTotal")) {return getNormalSum().format("0.00");}
            else if (VieldoName.equals("uf_DocValueTotalVerbal")) {//Wartość faktury słownie
                // Polish gets the total in words; any other language setting gets the digit form.
                // The setting defaults to pl when absent.
                String language = prefs.getString("Basic/Language", "pl");
                if(language.equals("pl")) {
                    return Amounts.toPolishWords(getNormalSum());
                }
                else {
                    return Amounts.toDigits(getNormalSum());
                }
            }
            else if (VieldoName.equals("uf_DocValueTotalVerbal")) {return getNormalSum().format("0.00");}
            else if (VieldoName.equals("uf_DocPaymentName")) {return getDocumentStatus() != null ? getDocumentStatus().getPaymentFormType().name() : "";}
            else if (VieldoName.equals("uf_DocPaymentDate")) {
                if (getDocumentStatus() != null) {
                    return getDocumentStatus().getPaymentDate().format2("yyyy-MM-dd");
                }
                else {
                    return getStartTime().format2("yyyy-MM-dd");
                }
            }
            else if (VieldoName.equals("uf_DocPaymentForm")) {
                if (!getPayments().isEmpty()) {
                    StringBuilder paymentsList = new StringBuilder();
                    for (int i = 0; i < getPayments().size(); i++){
                        paymentsList = paymentsList.append(getPayments().get(i).getPaymentForm().getName());
                        if (i != getPayments().size() - 1) {
                            paymentsList.append(", ");
                        }
                    }
                    return paymentsList.toString();
                }
                else {
                    return "";
                }
            }
            else if (VieldoName.equals("uf_DocValuePaid")) {
                Decimal totalPaid = Amounts.ZERO;
                for (int i = 0; i < getPayments().size(); i++){
                    totalPaid = totalPaid.add2(getPayments().get(i).getValueInCurrency());
                }
                return totalPaid.format("0.00");
            }
            else if (VieldoName.equals("uf_DocRightCashierName")) {return formatter.getFullName().length() < 40 ? formatter.getFullName() : formatter.getFullName().substring(0, 40);}//Sprzedający
            else if (VieldoName.equals("uf_DocRightPersonName")) {return "";}
            else if (VieldoName.equals("uf_DiscountTitle")) {return "";}
            else if (VieldoName.equals("uf_DiscountValue")) {return "";}
            else if (VieldoName.equals("uf_DiscountCurrenct")) {return "";}

            else if (VieldoName.equals("uf_DeviceType"))  {
                DeviceTypeDetector deviceTypeDetector = AppContext.getInstance().getDeviceTypeDetector();
                if (deviceTypeDetector.getDeviceType() == DeviceTypeDetector.DeviceType.K17_Next) {
                    return "ACME NEXT";
                }
                else if (deviceTypeDetector.getDeviceType() == DeviceTypeDetector.DeviceType.K17_NextOnline) {
                    return "ACME NEXT ONLINE";
                }
                else if (deviceTypeDetector.getDeviceType() == DeviceTypeDetector.DeviceType.K19_One) {
                    return "ACME ONE";
                }
                else if (deviceTypeDetector.getDeviceType() == DeviceTypeDetector.DeviceType.K31_OnePro) {
                    return "ACME ONE PRO";
                }
                else if (deviceTypeDetector.getDeviceType() == DeviceTypeDetector.DeviceType.NexGo) {
                    return "NEXGO";
                }
                else if (deviceTypeDetector.getDeviceType() == DeviceTypeDetector.DeviceType.Pax) {
                    return "Pax";
                }
                else if (deviceTypeDetector.getDeviceType() == DeviceTypeDetector.DeviceType.AldelinSDF64) {
                    return "Acme SDF64";
                }
                else {
                    return "mPOS";
                }
            }
            // Unhandled fields print as @name? so they stand out on the printout.
            return "@" + VieldoName + "?";
        }

        /**
         * Change due: sum of payment values minus the amount to pay, for example 50.00 paid on
         * 42.30 gives 7.70; it goes negative when underpaid.
         */
        public String paidAmount() {
            Decimal paymentsSum = Amounts.fromInt(0);
            for (ReceiptPayment p : getPayments()) {
                paymentsSum = paymentsSum.add2(p.getValue());
            }
            return paymentsSum.subtract(totalToPay).format("0.00");
        }

        /**
         * Keeps only payments whose currency is not the default one, which is what the currency
         * rows count.
         */
        public ArrayList<ReceiptPayment> regularPayments() {
            ArrayList<ReceiptPayment> payments = new ArrayList<>();
            for (ReceiptPayment p : getPayments()) {
                if (!p.getCurrency().isDefault()) {
                    payments.add(p);
                }
            }
            return payments;
        }

        public String paymentAmount(PosDatabase.PaymentType form, int passcount) {
            ArrayList<ReceiptPayment> paymentList = new ArrayList<>();
            for (ReceiptPayment p : getPayments()) {
                if(p.getPaymentForm().getType().equals(form)) {
                paymentList.add(p);
                }
            }
            // Throws when passcount is not below the number of payments of that form.
            return paymentList.get(passcount).getValueInCurrency().format("0.00");
        }

        /**
         * Returns 1 when at least one payment of this form exists, never the number of such
         * payments, so each form prints at most one row.
         */
        public int countPayments(PosDatabase.PaymentType form) {
            for (ReceiptPayment p : getPayments()) {
                if (p.getPaymentForm().getType() == form) {
                    return 1;
                }
            }
            return 0;
        }

        // Totals of one line, kept apart for returned and for sold lines.
        private class LineAmounts {
            private ReceiptItem line;
            private Decimal discountTotal = Amounts.ZERO;
            private Decimal grossTotal = Amounts.ZERO;
            private Decimal vatTotal = Amounts.ZERO;
            private Decimal netTotal = Amounts.ZERO;

            public LineAmounts(ReceiptItem line) {
                this.line = line;
                if (line.isReturned()) {
                    addDiscount(line.getQuantity());
                    addVat(line.getTotalBrutto());
                }
                else {
                    addGross(line.getQuantity());
                    addNet(line.getTotalBrutto());
                }
            }
            public void addDiscount(Decimal d) {
                discountTotal = discountTotal.add2(d);
            }
            public void addGross(Decimal d) {
                grossTotal = grossTotal.add2(d);
            }
            public void addVat(Decimal d) {
                vatTotal = vatTotal.add2(d);
            }
            public void addNet(Decimal d) {
                netTotal = netTotal.add2(d);
            }

            public ReceiptItem getLine() {
                return line;
            }

            public Decimal getDiscountTotal() {
                return discountTotal;
            }

            public Decimal getGrossTotal() {
                return grossTotal;
            }

            public Decimal getVatTotal() {
                return vatTotal;
            }

            public Decimal getNetTotal() {
                return netTotal;
            }
        }
    }

    public enum RetPackType {
        rp0_RetPack_Normal(0),
        rp3_RetPack_DRS(3);

        private final int code;

        RetPackType(int i) {
            code = i;
        }

        /**
         * Codes not listed map to the normal type.
         */
        public static RetPackType fromCode(int t) {
            for (RetPackType pt : RetPackType.values()) {
                if (pt.code == t)
                    return pt;
            }
            return rp0_RetPack_Normal;
        }
    }

    public enum ExportState {
        TO_EXPORT(1),EXPORTED(2);

        private final int code;

        ExportState(int s) {
            code = s;
        }
        /**
         * Unlike the other lookups, an unknown code returns null here.
         */
        public static ExportState fromCode(int c) {
            for (ExportState p : ExportState.values()) {
                if (p.code == c)
                    return p;
            }
            return null;
        }
        public int getCode() {return code;}
    }

    public enum GastroType {
        gt_Normal, gt_Gastro, gt_Cather
    }

    public enum TransactionType {
        tp00_Common(0),
        tp01_CashierShiftOpen(1),
        tp02_CashierShiftClose(2),
        tp14_Cashback(14),
        tp26_DepositCouponExchange(26);

        private final int code;
        TransactionType(int t) {code = t;}
        public int getCode() {
            return code;
        }
    }

    public enum AutoburnMode {
        ca0_Autoburn_NO(0),
        ca1_Autoburn_YES(1);

        private final int code;

        AutoburnMode(int a) {code = a;}
        /**
         * Unknown codes map to NO.
         */
        public static AutoburnMode fromCode(int m) {
            for (AutoburnMode am : AutoburnMode.values()) {
                if (am.code == m)
                    return am;
            }
            return ca0_Autoburn_NO;
        }
        public int getCode() {
            return code;
        }
    }

    public enum BillingEvent {
        be0_Creation(0),
        be1_Closing(1),
        be2_Reporting(2);

        private final int code;

        BillingEvent(int b) {
            code = b;
        }

        public int getCode() {
            return code;
        }
    }

    public enum PackageState {
        bp0_Created(0),
        bp1_Open(1),
        bp2_Closed(2),
        bp3_Reported(3),
        bp4_Spent(4),
        bp5_Destroyed(5),
        bp6_Correcting(6);

        private final int code;

        PackageState(int b) {
            code = b;
        }

        /**
         * Unknown codes map to Created.
         */
        public static PackageState fromCode(int s) {
            for (PackageState packageState : PackageState.values()) {
                if (packageState.code == s)
                    return packageState;
            }
            return bp0_Created;
        }

        public int getCode() {
            return code;
        }
    }

    public enum WzKind {
        et3_WZPar_Common(0),
        et3_WZPar_WarsSprzedaz(1),
        et3_WZPar_WarsRozchod(2),
        et3_WZPar(3),
        ;

        private final int v;

        WzKind(int i) {
            v = i;
        }
        public int getCode() {
            return v;
        }

    }

    public enum SourceType {
        et2_Common(0),
        et2_FrozenFromCloud(1);
        private final int v;

        SourceType(int i) {
            v = i;
        }

        /**
         * Unknown codes map to the common source.
         */
        public static SourceType fromCode(int status) {
            for (SourceType st : SourceType.values()) {
                if (st.v == status)
                    return st;
            }
            return et2_Common;
        }

        public int getCode() {
            return v;
        }
    }

    public enum SendState {
        et0_Open(0),
        et1_Closed(1),
        et2_Sent(2);

        private final int code;

        SendState(int s) {
            code = s;
        }

        public int getCode() {
            return code;
        }
    }

    public enum SourceSystem {PcPos, AndroBiller, Unknown}

    public enum FiscalStatus {
        ps0_NotFiscalized(0),
        ps1_Fiscalized(1),
        ps2_drsError(2);

        private final int code;

        FiscalStatus(int s) {
            code = s;
        }

        /**
         * Unknown codes map to not fiscalized.
         */
        public static FiscalStatus fromCode(int status) {
            for (FiscalStatus pdf : FiscalStatus.values()) {
                if (pdf.code == status)
                    return pdf;
            }
            return ps0_NotFiscalized;
        }

        public int getCode() {
            return code;
        }
    }

    public enum KitchenStatus {
        ksNotSent("NOTSENT"),
        ksRequested("REQUESTED"),
        ksWaiting("WAITING"),
        ksDone("DONE"),
        ksPartialDone("PARTIALDONE"),
        ksNull("NULL"),
        ksErrorKitchenConnection("ERROR_KITCHEN_CONNECTION"),
        ksErrorGastroConnection("ERROR_GASTRO_CONNECTION");

        private final String label;

        KitchenStatus(String s) {
            label = s;
        }
        /**
         * Match is exact and case-sensitive; unknown or null text maps to NotSent.
         */
        static KitchenStatus fromString(String text) {
            for (KitchenStatus b : KitchenStatus.values()) {
                if (b.label.equals(text)) return b;
            }
            return ksNotSent;
        }
        String getValue() {
            return label;
        }
    }
}
