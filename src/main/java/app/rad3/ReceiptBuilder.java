/*
 * Converts a point-of-sale receipt into Rad3 request objects and applies Rad3 responses back onto
 * the receipt being edited. An instance is built around a ReceiptEditor and the receipt, printout
 * and daily report numbers, and it loads the VAT rate and unit name lists once. buildHeader and
 * buildItems feed the three report builders, which differ in request type and in whether item
 * positions follow the items' sort order. applyReceiptData runs before the per-line changes,
 * because it stores the online request id and voucher data that buildDetailedReport and
 * buildHeader later read from the editor. The static buildReceiptXml produces a similar request as
 * JSON text for a receipt that has no editor.
 */
package app.rad3;

import app.catalog.Customer;
import app.catalog.OperatorList;
import app.catalog.Product;
import app.catalog.UnitName;
import app.catalog.VatRate;
import app.catalog.VatRateList;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.receipt.Receipt;
import app.receipt.ReceiptItem;
import app.receipt.ReceiptPayment;
import app.receipt3.Discount;
import app.receipt3.DocumentException;
import app.receipt3.ReceiptEditor;
import app.receipt3.ReceiptEditorItem;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.protocol2.Advertisement;
import fiscal.protocol2.FiscalReceiptRequest;
import fiscal.protocol2.ReceiptDetailsRequest;
import fiscal.protocol2.ReceiptEnvelope;
import fiscal.protocol2.ReceiptHeader;
import fiscal.protocol2.ReceiptLine;
import fiscal.protocol2.ReceiptRequest;
import fiscal.text.StringUtils;
import receiptpayment.CurrencyPayments;
import receiptpayment.PaymentEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Klasa pomocnicza do wymiany z RAD danymi na temat paragonu i pozycji
 */
public class ReceiptBuilder {

    /**
     * Editor whose receipt is read when requests are built and changed by applyItemChanges and
     * applyChanges; its receipt is cached in the receipt field at construction.
     */
    private final ReceiptEditor editor;
    private final Receipt receipt;
    /**
     * Numbers supplied by the caller and written as text into the header and every item; for
     * invoices the receipt number gets an F suffix.
     */
    private int receiptNumber;
    private int dailyReportNumber;
    private int printoutNumber;
    private final Rad3Engine engine;
    /**
     * Unit name list looked up by unit id in buildItemDetail; it stays null if loading fails in
     * the constructor.
     */
    OperatorList operators = null;
    /**
     * VAT rate list that maps a rate to its letter; it stays null if loading fails, and
     * getItemSymbol then returns an empty symbol.
     */
    private VatRateList vatRates = null;
    /**
     * Both values come from the engine at construction and are copied into every request built by
     * the instance methods.
     */
    private String terminalUniqueNumber;
    private String radId;

    /**
     * The two lists are loaded in separate try blocks, so a database failure on one is logged and
     * leaves only that field null without stopping construction.
     */
    public ReceiptBuilder(ReceiptEditor ed, int receiptNumber, int dailyReportNumber, int printoutNumber, Rad3Engine engine) {
        editor = ed;
        receipt = ed.getReceipt();
        this.receiptNumber = receiptNumber;
        this.dailyReportNumber = dailyReportNumber;
        this.printoutNumber = printoutNumber;
        this.engine = engine;
        terminalUniqueNumber = engine.getDisplayAddress();
        radId = engine.getDeviceId();
        try {
            vatRates = TAppAndroPos.getInstance().getDatabase2().getVatRates(true, true, true);
        } catch (DatabaseException ex) {
            logError(ex);
        }
        try {
            operators = TAppAndroPos.getInstance().getDatabase2().getUnitNames(true, true, true);
        } catch (DatabaseException ex) {
            logError(ex);
        }
    }

    /**
     * Sets the product code fields of a protocol item from the receipt item's barcode. A null
     * barcode leaves them untouched. A barcode equal to the product default, or one containing
     * '?', uses the normalized default. Any other barcode is looked up among the product's stored
     * barcodes to decide whether a linked code and quantity are also sent. A database failure is
     * logged and leaves whatever was already set.
     */
    private static void fillItemPrices(fiscal.protocol2.ReceiptItem ri, app.receipt.ReceiptItem i) {
        String barcode;
        Decimal divider;
        try {
            if (i.getBarcode() != null && (i.getBarcode().equals(i.getProductInfo().getDefaultBarcode()) || i.getBarcode().contains("?"))) {
                barcode = normalizeBarcode(i);
                ri.setProdCode(barcode);
                ri.setProdBarcode(barcode);
            } else if (i.getBarcode() != null && !i.getBarcode().equals(i.getProductInfo().getDefaultBarcode()) && !i.getBarcode().contains("?")) {
                // Loads the product details from the database to find the entry matching the
                // scanned code; a null result means the code is not among the stored barcodes.
                app.catalog.Barcode bc = i.getProductInfo().loadProductDetails(TAppAndroPos.getInstance().getDatabase2()).findItem(i.getBarcode());
                if (bc != null && !bc.isDefault() && bc.getMultiplier().compareTo2(Amounts.ONE) == 0) {
                    // gdy poprawny barcode nie jest default pakowaniem 1 to przekazujemy barcode do prodcode i prodbarcode
                    // linkcode pozostaje drugą wersją barcodu.
                    ri.setProdCode(bc.getCode());
                    ri.setProdBarcode(bc.getCode());
                    ri.setLinkedProdCode(normalizeBarcode(i));
                    // The linked quantity is the item quantity divided by the package multiplier,
                    // rounded half up to two places; with a multiplier of 1 it equals the
                    // quantity, so 5 gives 5.00.
                    divider = i.getQuantity().divideHalfUp(bc.getMultiplier(), 2);
                    ri.setLinkedQuantity(divider.format("0.00"));
                } else if (bc == null || bc.isDefault()) {
                    // Jeżeli nie ma bc lub bc jest defaultem to zapisuj default barcode
                    ri.setProdCode(normalizeBarcode(i));
                    ri.setProdBarcode(normalizeBarcode(i));
                } else {
                    // gdy jest bc, ale nie default i nie pakowanie 1, to prodcode i prodbarcode dostają domyślny barcode,
                    // a linkcode barcode pozycji
                    ri.setProdCode(normalizeBarcode(i));
                    ri.setProdBarcode(normalizeBarcode(i));
                    ri.setLinkedProdCode(i.getBarcode());
                    // For example, 12 units with a multiplier of 6 give 2.00 packages, and 10
                    // units with a multiplier of 3 give 3.33.
                    divider = i.getQuantity().divideHalfUp(bc.getMultiplier(), 2);
                    ri.setLinkedQuantity(divider.format("0.00"));
                }
            }
        } catch (DatabaseException e) {
            logError(e);
        }
    }

    /**
     * Copies receipt-level data from a Rad3 response into the editor: the online request id (0
     * when it does not parse), all advertisement texts, and any voucher.
     */
    private void applyReceiptData(ReceiptEnvelope re) {

        editor.setOnlineRequestId(StringUtils.parseInt(re.getOnlineRequestId(), 0));

        // Each advertisement text is followed by a newline, so two texts become two lines, each
        // ending in a newline, and no advertisements give an empty string.
        String all = "";
        for (Advertisement adv : re.getReceipt().getAdvertisements()) {
            all += adv.getText() + "\n";
        }
        editor.setAdvertisements(all);

        try {
            Decimal couponAmount = Rad3Utils.parseOrDefault(re.getReceipt().getVoucherValue());

            // Only a nonzero voucher value changes the payments.
            if (!couponAmount.isZero()) {
                // Only the first coupon-type entry among the default currency's payments receives
                // the voucher amount. The voucher code and value are stored in the editor only
                // when such an entry exists, so buildHeader sends them only in that case.
                CurrencyPayments cp = editor.getRcEditorPort().findDefault();
                for (int i = 0; i < cp.size(); i++) {
                    PaymentEntry pe = cp.get(i);
                    if (pe.getForm().getType() == PosDatabase.PaymentType.pt04_Coupon) {
                        pe.setAmount(couponAmount);
                        editor.setVoucherCode(re.getReceipt().getVoucherId());
                        editor.setVoucherValue(re.getReceipt().getVoucherValue());
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure here is logged; the online request id and advertisements set above
            // remain in place.
            logError(ex);
        }

    }

    /**
     * Returns the product's default barcode with every '?' replaced by '0', so 59012?? becomes
     * 5901200; the item's own scanned barcode is not used.
     */
    private static String normalizeBarcode(app.receipt.ReceiptItem i) {
        String barcode = i.getProductInfo().getDefaultBarcode();
        if (barcode.contains("?")) {
            barcode = StringUtils.replaceChars(barcode, new char[]{'?'}, '0');
        }
        return barcode;
    }

    /**
     * Returns the cash actually kept: the value minus the change of the first cash payment in the
     * default currency. For example, 100.00 paid with 12.30 change gives 87.70. The result is zero
     * when there is no such payment.
     */
    private static Decimal cashAmount(Receipt receipt) {
        Decimal cashAmount = Amounts.ZERO;
        for (ReceiptPayment payment : receipt.getPayments()) {
            if (payment.getCurrency().isDefault() && payment.getPaymentForm().getType() == PosDatabase.PaymentType.pt00_Cash) {
                cashAmount = payment.getValue().subtract(payment.getChange());
                break;
            }
        }
        return cashAmount;
    }

    /**
     * Returns the code of the default currency from the database and falls back to PLN when the
     * lookup throws any exception.
     */
    private static String currencyCode() {
        String currencyCode;

        try {
            currencyCode = TAppAndroPos.getInstance().getDatabase2().getCurrencies(true, true, false).findDefault().getCode();
        } catch (Exception ex) {
            logError(ex);

            currencyCode = "PLN";
        }

        return currencyCode;
    }

    /*
     * Format pola currency (pola rozdzielone tekstem "\t"):
     *
     * <kod waluty>
     * <Numer identyfikacji podatkowej nabywcy>
     * <ID operatora dokumentu>
     * <nazwa operatora dokumentu>
     * <waluta płatności> <0 dla gotówki, inaczej 1> <kwota płatności>;
     */
    private static String buildSummaryLine(Receipt receipt) {
        // oid and operator stay empty when the operator lookup fails.
        String summary, nip, oid = "", operator = "";

        try {
            oid = Integer.toString(TAppAndroPos.getInstance().getDatabase2().findOperatorById(receipt.getOperatorId()).getId());
            operator = TAppAndroPos.getInstance().getDatabase2().findOperatorById(receipt.getOperatorId()).getName();
        } catch (Exception ex) {
            logError(ex);
        }

        // The buyer's tax number comes from the receipt itself when its tax id type is NIP.
        // Otherwise it comes from the linked customer's record, when a customer id is set and that
        // NIP is non-empty. Every other case, including a database failure, yields an empty
        // string.
        if (receipt.getTaxIdType() == PosDatabase.TaxIdType.id01_Nip) {
            nip = receipt.getTypeName();
        } else if (receipt.getCustomerId() != 0) {
            Customer customer;
            try {
                customer = TAppAndroPos.getInstance().getDatabase2().loadDocumentHeader(receipt.getCustomerId(), false);
                if (customer != null && !customer.getNip().isEmpty()) {
                    nip = customer.getNip();
                } else {
                    nip = "";
                }
            } catch (DatabaseException ex) {
                logError(ex);
                nip = "";
            }
        } else {
            nip = "";
        }

        // Each pass appends one entry per payment to summary. No payments
        // leave this field empty.
        summary = "";
        for (ReceiptPayment payment : receipt.getPayments()) {
            // Payment form 0 marks cash and 1 marks anything else, and the amount is the value
            // minus the change, so cash of 100.00 with 12.30 change in PLN gives PLN 0 87.70;
            summary += payment.getCurrency().getCode() + " " + (payment.getPaymentForm().getType() == PosDatabase.PaymentType.pt00_Cash ? "0" : "1") + " " + payment.getValue().subtract(payment.getChange()).format("0.00") + ";";
        }

        // The separator literal is a backslash followed by t, two characters rather than a tab
        // character, and a trailing separator follows the payment summary.
        return currencyCode() + "\\t" + nip + "\\t" + oid + "\\t" + operator + "\\t" + summary + "\\t";
    }

    /*
     * prod_name: <nazwa pozycji paragonu>{=}<nazwa jednostki miary>{=}0{=}<stawka VAT>
     */
    private static String buildItemDetail(OperatorList operators, ReceiptItem item) {
        // The unit name is looked up by the product's unit id, and a missing unit leaves that
        // field empty. The name, the constant 0 and the VAT rate formatted to two decimals fill
        // the other fields, giving for example Milk{=}l{=}0{=}23.00.
        UnitName unitName = operators.findById(item.getProductInfo().getUnitNameId());
        VatRate vatRate = item.getProductInfo().getVatRate();

        String unitS;
        if (unitName != null) {
            unitS = unitName.getName4();
        } else {
            unitS = "";
        }

        return item.getProductInfo().getName() + "{=}" + unitS + "{=}" + "0" + "{=}" + vatRate.getAmount().format("0.00");
    }

    /**
     * Returns the letter assigned to the item's VAT rate, or an empty string when the rate list is
     * null or has no letter for that rate.
     */
    private static String getItemSymbol(VatRateList vatRates, ReceiptItem item) {
        String itemSymbol = "";
        if (vatRates != null) {
            VatRate vatRate = item.getProductInfo().getVatRate();
            Character itemVatSymbol = vatRates.getLetter(vatRate);
            if (itemVatSymbol != null) {
                itemSymbol = Character.toString(itemVatSymbol);
            }
        }
        return itemSymbol;
    }

    /**
     * Builds the header from the constructor's numbers and the receipt; the voucher fields are set
     * only when applyReceiptData stored a non-empty code or value in the editor.
     */
    private ReceiptHeader buildHeader() {
        boolean docInvoice = receipt.getDocumentType() == PosDatabase.DocumentType.dtInvoice;

        ReceiptHeader rh = new ReceiptHeader();
        String rcString = Integer.toString(receiptNumber);
        // Invoices carry an F suffix, so receipt 154 becomes 154F; buildItems repeats this so the
        // header and its items share the same number.
        rcString += docInvoice ? "F" : "";
        rh.setReceiptNumber(rcString);
        rh.setPrintoutNumber(Integer.toString(printoutNumber));
        rh.setDailyReportNumber(Integer.toString(dailyReportNumber));
        rh.setTimestampDate(receipt.getStartTime().format("yyyy.MM.dd"));
        rh.setTimestampTime(receipt.getStartTime().format("HH:mm:ss"));
        rh.setTotalPositions(Integer.toString(receipt.getItemCount()));
        rh.setValue(receipt.getNormalSum().format("0.00"));
        // cashAmount reports only cash in the default currency, while the currency field lists
        // every payment.
        rh.setCash(cashAmount(receipt).format("0.00"));
        rh.setCurrency(buildSummaryLine(receipt));
        rh.setPrinterId(terminalUniqueNumber);
        rh.setFiscalization(String.valueOf(TAppAndroPos.getInstance().isFiscalMode()));
        rh.setCardNumber(receipt.getCardNumber());

        if (editor.getVoucherCode() != null && editor.getVoucherCode().length() > 0) {
            rh.setVoucherId(editor.getVoucherCode());
        }
        if (editor.getVoucherValue() != null && editor.getVoucherValue().length() > 0) {
            rh.setVoucherValue(editor.getVoucherValue());
        }

        return rh;
    }

    /**
     * Builds one protocol item per receipt item, in receipt order. With applySortOrder true, the
     * position is the item's sort order, which applyItemChanges may have set from Rad3 positions;
     * otherwise it is the 1-based index.
     */
    private List<fiscal.protocol2.ReceiptItem> buildItems(boolean applySortOrder) {
        boolean docInvoice = receipt.getDocumentType() == PosDatabase.DocumentType.dtInvoice;

        List<fiscal.protocol2.ReceiptItem> items = new ArrayList<>();
        fiscal.protocol2.ReceiptItem ri;
        app.receipt.ReceiptItem item;

        for (int i = 0; i < receipt.getItemCount(); i++) {
            item = receipt.getItem(i);
            ri = new fiscal.protocol2.ReceiptItem();
            String rcString = Integer.toString(receiptNumber);
            rcString += docInvoice ? "F" : "";
            ri.setReceiptNumber(rcString);
            ri.setTimestampDate(receipt.getStartTime().format("yyyy.MM.dd"));
            ri.setTimestampTime(receipt.getStartTime().format("HH:mm:ss"));
            ri.setPosition(applySortOrder ? String.valueOf(item.getSortOrder()) : Integer.toString(i + 1));
            ri.setTotalPositions(Integer.toString(receipt.getItemCount()));
            ri.setGroup(Integer.toString(item.getProductInfo().getGroupId()));
            ri.setQuantity(item.getQuantity().format("0.000"));
            ri.setPrice(item.getPrice().format("0.00"));
            ri.setValue(item.getTotalBrutto().format("0.00"));
            ri.setVat(getItemSymbol(vatRates, item));
            // currencyCode queries the database once per item, so a failing lookup gives PLN on
            // every item.
            ri.setCurrency(currencyCode());
            ri.setProdName(buildItemDetail(operators, item));
            ri.setPackage(item.getProductInfo().getProductType().isPackage());
            ri.setReturn(item.isReturned());
            ri.setCancelled(item.isStorno());
            // fillItemPrices runs after the other fields are set and touches only the code and
            // linked-quantity fields.
            fillItemPrices(ri, item);
            // The discount is the rounded list value minus the actual gross value. For example, 3
            // × 2.50 = 7.50 against a total of 7.00 gives 0.50, and a total above the list value
            // gives a negative discount.
            Decimal discount = item.getQuantity().multiply(item.getPrice())
                    .roundHalfUp(2).subtract(item.getTotalBrutto());
            ri.setDiscount(discount.format("0.00"));
            items.add(ri);
        }

        return items;
    }

    /**
     * Buduje postać żądania typu ReceiptRequest zgodnie z protokołem Rad3 i
     * zwraca ją jako tekst.
     */
    public static String buildReceiptXml(Receipt receipt) throws org.json.JSONException {
        // Static variant for a receipt without an editor. It takes the receipt number, printout
        // and daily report numbers from the receipt, and the ids from the application's Rad3
        // service. It sends no voucher fields, numbers items from 1 upward, and reads each item's
        // discount directly instead of computing it. The returned text is the JSON form of the
        // ReceiptRequest.
        int counter;
        boolean docInvoice;
        app.receipt.ReceiptItem item;
        Rad3Engine eng = TAppAndroPos.getInstance().getRad3Service();
        String puid = eng.getDisplayAddress();
        String radid = eng.getDeviceId();
        // The lists are loaded here because a static method cannot use the instance fields; either
        // one stays null on a database failure.
        VatRateList vatRateList = null;
        OperatorList operatorList = null;
        try {
            vatRateList = TAppAndroPos.getInstance().getDatabase2().getVatRates(true, true, true);
        } catch (DatabaseException ex) {
            logError(ex);
        }
        try {
            operatorList = TAppAndroPos.getInstance().getDatabase2().getUnitNames(true, true, true);
        } catch (DatabaseException ex) {
            logError(ex);
        }

        // -------------------------------------------------------------------------
        // REKORDY
        // -------------------------------------------------------------------------
        docInvoice = receipt.getDocumentType() == PosDatabase.DocumentType.dtInvoice;

        ReceiptHeader rh = new ReceiptHeader();
        // The printer number serves as the receipt number here, with the same F suffix for
        // invoices.
        String rcString = Integer.toString(receipt.getPrinterNumber());
        rcString += docInvoice ? "F" : "";
        rh.setReceiptNumber(rcString);
        rh.setPrintoutNumber(Integer.toString(receipt.getSequenceNo()));
        rh.setDailyReportNumber(Integer.toString(receipt.getDailyReportNumber()));
        rh.setTimestampDate(receipt.getStartTime().format("yyyy.MM.dd"));
        rh.setTimestampTime(receipt.getStartTime().format("HH:mm:ss"));
        rh.setTotalPositions(Integer.toString(receipt.getItemCount()));
        rh.setValue(receipt.getNormalSum().format("0.00"));
        rh.setCash(cashAmount(receipt).format("0.00"));
        rh.setCurrency(buildSummaryLine(receipt));
        rh.setPrinterId(puid);
        rh.setFiscalization(String.valueOf(TAppAndroPos.getInstance().isFiscalMode()));
        rh.setCardNumber(receipt.getCardNumber());

        // -------------------------------------------------------------------------
        // POZYCJE
        // -------------------------------------------------------------------------
        List<fiscal.protocol2.ReceiptItem> items = new ArrayList<>();
        fiscal.protocol2.ReceiptItem ri;

        for (counter = 0; counter < receipt.getItemCount(); counter++) {
            item = receipt.getItem(counter);

            ri = new fiscal.protocol2.ReceiptItem();
            rcString = Integer.toString(receipt.getPrinterNumber());
            rcString += docInvoice ? "F" : "";
            ri.setReceiptNumber(rcString);
            ri.setTimestampDate(receipt.getStartTime().format("yyyy.MM.dd"));
            ri.setTimestampTime(receipt.getStartTime().format("HH:mm:ss"));
            ri.setPosition(Integer.toString(counter + 1));
            ri.setTotalPositions(Integer.toString(receipt.getItemCount()));
            ri.setGroup(Integer.toString(item.getProductInfo().getGroupId()));
            ri.setQuantity(item.getQuantity().format("0.000"));
            ri.setPrice(item.getPrice().format("0.00"));
            ri.setValue(item.getTotalBrutto().format("0.00"));
            ri.setVat(getItemSymbol(vatRateList, item));
            ri.setCurrency(currencyCode());
            ri.setProdName(buildItemDetail(operatorList, item));
            ri.setPackage(item.getProductInfo().getProductType().isPackage());
            ri.setReturn(item.isReturned());
            ri.setCancelled(item.isStorno());
            fillItemPrices(ri, item);
            ri.setDiscount(item.getDiscountValue().format("0.00"));
            items.add(ri);
        }

        ReceiptRequest request = new ReceiptRequest();
        request.setRadId(radid);
        request.setTerminalUniqueNumber(puid);
        request.setReceipt(rh);
        request.setReceiptDetails(items);

        return request.toJson().toString();
    }

    /**
     * Logs at SEVERE level with a fixed class prefix, the exception's message and its stack trace;
     * it is used for the database and parsing failures caught in this class.
     */
    private static void logError(Exception ex) {
        TAppAndroPos.getInstance().getLogger().log(Level.SEVERE, "TRad3Receipt: " + ex.getMessage(), ex);
    }

    /**
     * Applies Rad3 item lines to the editor and returns the items it had to add. Each line names a
     * 1-based original position. The first line for a position updates the existing item, and each
     * later line for the same position adds a new item from the same product. Lines whose original
     * position is 0 or beyond the item count are ignored, and a failure on one line is logged
     * without stopping the rest.
     */
    public List<ReceiptEditorItem> applyItemChanges(ReceiptEnvelope re) {
        app.receipt.ReceiptItem i; // Referencja na istniejącą w liście pozycję
        ReceiptEditorItem rei; // Referencja na aktualnie analizowaną pozycję
        editor.getOnlineRequestId();
        // Receipt-level data goes first, so the voucher and the online request id are set before
        // any item changes.
        applyReceiptData(re);
        List<ReceiptEditorItem> importedItems = new ArrayList<>();
        boolean needInvalidate;

        Set<Integer> oldIdxs = new HashSet<>();
        // Maps an existing item's uuid to its discount from outside Rad3, so items added for the
        // same original position can carry that discount.
        Map<Object, Discount> sdm = new HashMap<>();

        // The item count is captured before the loop, so items added while processing do not widen
        // the accepted range of original positions.
        int rcnt = receipt.getItemCount();
        for (ReceiptLine rl : re.getReceiptDetails()) {
            try {
                needInvalidate = false;
                int idx = StringUtils.parseInt(rl.getOriginalPosition(), 0);
                int pos = StringUtils.parseInt(rl.getPosition(), 0);

                Decimal price = Rad3Utils.parseOrDefault(rl.getPrice());
                Decimal qty = Rad3Utils.parseOrDefault(rl.getQuantity());
                Decimal discount = Rad3Utils.parseOrDefault(rl.getDiscount());

                Rad3Utils.nullToEmpty(rl.getProdBarcode());
                String discountDesc = Rad3Utils.nullToEmpty(rl.getDiscountText());

                if (idx != 0 && idx <= rcnt) {
                    // Sprawdzamy, czy indeks żądanej pozycji nie został już użyty
                    if (oldIdxs.contains(idx)) {
                        // tak został - mamy do czynienia z nową pozycją dla istniejącej już oryginalnej
                        rei = editor.getItem(idx - 1);
                        if (rei == null) {
                            continue;
                        }

                        Product p = rei.getReceipt();
                        // The copy is added without a package id.
                        p.setPackageId(0);

                        // A zero base price makes the editor hold a pending price of 0.01 before
                        // the copy is added; the Rad3 price below is applied afterwards if it
                        // differs and is nonzero.
                        if (p.getPrice1().isZero()) {
                            editor.setPendingPrice(Amounts.parse("0.01"));
                        }

                        ReceiptEditorItem newP = editor.addProduct(p, null, null, null, false, true);

                        // Przepisujemy rabat ze sprawdzonej wcześniej listy
                        Discount d = sdm.get(rei.getUuid());
                        if (d != null) {
                            editor.setAllowClose(newP.getUuid(), d, false, false);
                        }

                        importedItems.add(newP);

                        if (pos != 0) // tzn. otrzymaliśmy pozycję sortowania
                        {
                            newP.getItem().setSortOrder(pos);
                        }
                        i = newP.getItem();
                        needInvalidate = true;
                    } else {
                        oldIdxs.add(idx);
                        // Pobierz pozycję
                        rei = editor.getItem(idx - 1);
                        if (rei == null) {
                            continue;
                        }

                        // A stored package error on the item is cleared the first time Rad3 sends
                        // a line for it.
                        if (rei.getPackageError() != null) {
                            rei.setPackageError(null);
                        }

                        // Zapamiętujemy rabat spoza RAD, by przepisać go na kolejne pozycje z tym samym indeksem
                        Discount discount2 = rei.getDiscount();
                        // Only a nonzero discount that did not come from Rad3 is remembered for
                        // later lines with the same original position.
                        if (!discount2.value.isZero() && discount2.source != Discount.DiscountSource.dsFromRAD)
                        {
                            sdm.put(rei.getUuid(), discount2);
                        }

                        if (pos != 0) {
                            rei.getItem().setSortOrder(pos);
                        }

                        i = rei.getItem();
                    }

                    // A differing price is passed to the editor only when it is nonzero, so a 0
                    // from Rad3 keeps the current price.
                    if (i.getPrice().compareTo2(price) != 0) {
                        if (!price.isZero()) {
                            try {
                                editor.setFlagged(i.getUuid(), price, false);
                            } catch (DocumentException ex) {
                                ex.printStackTrace();
                            }
                            needInvalidate = true;
                        }
                    }

                    // Quantity follows the same rule: a zero quantity never replaces the current
                    // one.
                    if (i.getQuantity().compareTo2(qty) != 0) {
                        if (!qty.isZero()) {
                            try {
                                editor.changeItemQuantity(i.getUuid(), qty);
                            } catch (DocumentException ex) {
                                ex.printStackTrace();
                            }
                            needInvalidate = true;
                        }
                    }

                    // A Rad3 discount is set when it is nonzero, and also when the item's current
                    // discount came from Rad3. A zero value therefore replaces an earlier Rad3
                    // discount: 1.50 followed by 0 leaves a zero Rad3 discount.
                    if (!discount.isZero() || i.getDiscountSource().equals(Discount.DiscountSource.dsFromRAD)) {
                        Discount d = new Discount(Discount.DiscountType.dtItemValue, discount, Discount.DiscountSource.dsFromRAD, discountDesc);
                        try {
                            editor.setAllowClose(i.getUuid(), d, false, false);
                        } catch (DocumentException ex) {
                            ex.printStackTrace();
                        }
                        needInvalidate = true;
                    }
                    // The monitor and loyalty flags are set only when something changed and the
                    // line carries a nonzero discount.
                    if (needInvalidate)
                    {
                        if (!discount.isZero()) {
                            editor.setItemMonitor(i.getUuid(), true);
                            editor.setItemLoyalty(i.getUuid(), true);
                        }
                    }
                }
            } catch (Exception ex) {
                logError(ex);
            }
        }

        // The editor is refreshed once, after all lines have been applied.
        editor.refresh();

        return importedItems;
    }

    /**
     * Simpler form of applyItemChanges. Lines are matched by their 1-based position rather than
     * the original position, no items are added, and quantity is not changed. A differing price is
     * applied even when it is zero, and only a nonzero discount is applied. The monitor and
     * loyalty flags are set whenever the price or the discount changed.
     */
    public void applyChanges(ReceiptEnvelope re) {
        app.receipt.ReceiptItem i;
        boolean needInvalidate;
        applyReceiptData(re);

        for (ReceiptLine rl : re.getReceiptDetails()) {
            try {
                needInvalidate = false;
                int pos = StringUtils.parseInt(rl.getPosition(), 0);

                Decimal price = Rad3Utils.parseOrDefault(rl.getPrice());
                Decimal discount = Rad3Utils.parseOrDefault(rl.getDiscount());
                String discountDesc = Rad3Utils.nullToEmpty(rl.getDiscountText());

                // Because no items are added here, the accepted range of positions stays fixed
                // throughout the loop.
                if (pos != 0 && pos <= receipt.getItemCount()) {
                    i = receipt.getItem(pos - 1);

                    Discount d;
                    if (i.getPrice().compareTo2(price) != 0) {
                        try {
                            editor.setFlagged(i.getUuid(), price, false);
                        } catch (DocumentException ex) {
                            ex.printStackTrace();
                        }
                        needInvalidate = true;
                    }

                    if (!discount.isZero()) {
                        d = new Discount(Discount.DiscountType.dtItemValue, discount, Discount.DiscountSource.dsFromRAD, discountDesc);
                        try {
                            editor.setAllowClose(i.getUuid(), d, false, false);
                        } catch (DocumentException ex) {
                            ex.printStackTrace();
                        }
                        needInvalidate = true;
                    }

                    if (needInvalidate) {
                        editor.setItemMonitor(i.getUuid(), true);
                        editor.setItemLoyalty(i.getUuid(), true);
                    }
                }
            } catch (Exception ex) {
                logError(ex);
            }
        }

        editor.refresh();
    }

    /**
     * Builds a ReceiptRequest whose items are numbered in receipt order.
     */
    public ReceiptRequest buildReport() {
        ReceiptRequest request = new ReceiptRequest();
        request.setRadId(radId);
        request.setTerminalUniqueNumber(terminalUniqueNumber);

        request.setReceipt(buildHeader());
        request.setReceiptDetails(buildItems(false));

        return request;
    }

    /**
     * Like buildReport, but builds a FiscalReceiptRequest that adds the online request id stored
     * by applyReceiptData and the fiscal mode flag, with positions taken from the items' sort
     * order.
     */
    public FiscalReceiptRequest buildDetailedReport() {
        FiscalReceiptRequest request = new FiscalReceiptRequest();
        request.setRadId(radId);
        request.setTerminalUniqueNumber(terminalUniqueNumber);

        request.setOnlineRequestId(editor.getOnlineRequestId());
        request.setFiscalization(String.valueOf(TAppAndroPos.getInstance().isFiscalMode()));
        request.setReceipt(buildHeader());
        request.setReceiptDetails(buildItems(true));

        return request;
    }

    /**
     * Uses the same header and sort-ordered items as buildDetailedReport, but in a
     * ReceiptDetailsRequest with no request-level online request id or fiscal flag.
     */
    public ReceiptDetailsRequest buildSummaryReport() {
        ReceiptDetailsRequest request = new ReceiptDetailsRequest();
        request.setRadId(radId);
        request.setTerminalUniqueNumber(terminalUniqueNumber);
        request.setReceipt(buildHeader());
        request.setReceiptDetails(buildItems(true));

        return request;
    }

    /**
     * True when the receipt has a non-empty card number.
     */
    public boolean hasCustomerInfo() {
        return receipt.getCardNumber() != null && receipt.getCardNumber().length() > 0;
    }
}
