package fiscal.printer2;

import java.util.logging.Level;
import datetime.CalendarDate;
import decimal.Amounts;
import decimal.Decimal;
import comm.CommPort;
import fiscal.printer2.CustomField;
import fiscal.api.Discount;
import fiscal.printer2.DiscountKind;
import fiscal.api.DiscountType;
import fiscal.printer2.Invoice;
import fiscal.printer2.Marker;
import fiscal.printer2.Status;
import fiscal.printer2.Tax;
import fiscal.printer2.Vat;
import fiscal.printer2.WorkMode;
import fiscal.text.Crc16;
import fiscal.text.StringUtils;

class Combo101Printer extends AbstractFiscalPrinter {

    protected class Receipt implements Marker {

        protected boolean cancelled = false;
        protected Decimal amount = Amounts.ZERO;
        protected Decimal paidAmount = Amounts.ZERO;
        protected Decimal total = Amounts.ZERO;
        protected ItemRegister headerBlock = new ComboItemRegister();
        protected ItemRegister discounts = new ComboItemRegister();
        protected final String label;
        protected final int receiptNumber;

        protected Receipt(String label, int receiptNumber) {
            this.label = new String(label);
            this.receiptNumber = receiptNumber;
            headerBlock.setMergeSame(false);
            discounts.setMergeSame(false);
        }
    }

    protected class Frame {

        protected final String name;
        protected final Param[] params;

        protected Frame(String name, Param... params) {
            this.name = name;
            this.params = params;
        }

        protected byte[] encode() {
            StringBuilder builder = new StringBuilder();
            builder.append('\u0002');
            builder.append(name);
            builder.append('\t');
            for (Param p : params) {
                builder.append(p.name);
                builder.append(p.value);
                builder.append('\t');
            }
            return StringUtils.toBytes(builder.append(String.format("#%04X", Crc16.compute(builder.substring(1)))).append('\u0003').toString());
        }

        @Override
        public String toString() {
            return new String(encode(), 0).replaceAll("\u0002", "[STX]").replaceAll("\u0003", "[ETX]").replaceAll("\t", "[TAB]").replaceAll("\n", "[LF]");
        }
    }

    protected class Param {

        protected final String name;
        protected final String value;

        protected Param(String name, int value) {
            this.name = name;
            this.value = String.valueOf(value);
        }

        protected Param(String name, CalendarDate value, boolean date) {
            this.name = name;
            this.value = value.format2(date ? "yyyy-MM-dd" : "yyyy-MM-dd,HH:mm:ss");
        }

        protected Param(String name, Decimal value, int maxFractionDigits) {
            this.name = name;
            this.value = value.formatWithDigits(maxFractionDigits);
        }

        protected Param(String name, String value) {
            this.name = name;
            this.value = value;
        }

        protected Param(String name, boolean value) {
            this.name = name;
            this.value = value ? "1" : "0";
        }

        @Override
        public String toString() {
            return name + "=" + value;
        }
    }
    protected boolean initializing = false;
    protected boolean printing = false;
    protected long lastActivity = 0L;
    protected Decimal[] vatRates = new Decimal[7];

    @Override
    public void initialize() throws PrinterException {
        if (initializing) {
            return;
        }
        initializing = true;
        try {
            lastActivity = System.currentTimeMillis();
            ensureConnected();
            loadVatRates();
            try {
                sendCommand(new Frame("discounttypeset", new Param("dt", false)));
            } catch (PrinterException ex) {
                PrinterException.ErrorInfo error = ex.getInfo();
                logger.log(Level.WARNING, error != null ? ex.getInfo().getDescription() : ex.getMessage(), ex);
            }
            try {
                StringBuilder builder = new StringBuilder();
                if (addressLines[0].length() > 0) {
                    builder.append(StringUtils.truncate(addressLines[0], 40)).append('\n');
                }
                if (addressLines[1].length() > 0) {
                    builder.append(StringUtils.truncate(addressLines[1], 40)).append('\n');
                }
                if (addressLines[2].length() > 0) {
                    builder.append(StringUtils.truncate(addressLines[2], 40)).append('\n');
                }
                if (builder.toString().endsWith("\n")) {
                    builder.deleteCharAt(builder.length() - 1);
                }
                if (builder.length() > 0) {
                    Param textParam = new Param("tx", toPrinterCharset(builder.toString()));
                    Param rowParam = new Param("lb", true);
                    sendCommand(new Frame("ftrinfoset", textParam, rowParam));
                }
            } catch (PrinterException ex) {
                PrinterException.ErrorInfo error = ex.getInfo();
                logger.log(Level.WARNING, error != null ? ex.getInfo().getDescription() : ex.getMessage(), ex);
            }
            try {
                syncClock(false);
            } catch (PrinterException ex) {
                PrinterException.ErrorInfo error = ex.getInfo();
                logger.log(Level.WARNING, error != null ? ex.getInfo().getDescription() : ex.getMessage(), ex);
            }
        } finally {
            initializing = false;
        }
    }

    @Override
    public void closeConnection() {
        CommPort port = context;
        if (port != null) {
            port.close();
        }
    }

    protected void loadVatRates() throws PrinterException {
        Response response = sendCommand(new Frame("vatget"));
        vatRates[0] = response.findField("va").asDecimal("va");
        vatRates[1] = response.findField("vb").asDecimal("vb");
        vatRates[2] = response.findField("vc").asDecimal("vc");
        vatRates[3] = response.findField("vd").asDecimal("vd");
        vatRates[4] = response.findField("ve").asDecimal("ve");
        vatRates[5] = response.findField("vf").asDecimal("vf");
        vatRates[6] = response.findField("vg").asDecimal("vg");
    }

    @Override
    public Status getFiscalReport(int options) throws PrinterException {
        if (vatRates[0] == null) {
            loadVatRates();
        }
        // rates equal to 101 are not counted as active tax groups
        int taxCount = 0;
        for (Decimal r : vatRates) {
            if (r.compareTo2(Amounts.fromInt(101)) != 0) {
                ++taxCount;
            }
        }
        FiscalReportImpl report = new FiscalReportImpl(taxCount, "Posnet Combo DF 1.01");
        if ((options & 1) > 0) {
            Response response = sendCommand(new Frame("scnt"));
            report.transactionCount = response.findField("bn").asDecimal("bn").intValue();
            report.pageCount = response.findField("fn").asDecimal("fn").intValue();
            report.recordCount = response.findField("rd").asDecimal("rd").intValue();
            report.voidedFlag = true;
            report.cancelled = true;
            report.zeroFlag = true;
        }
        if ((options & 2) > 0) {
            report.totalized = false;
        }
        if ((options & 4) > 0) {
            Response response = sendCommand(new Frame("stot"));
            Decimal[] taxes = new Decimal[7];
            taxes[0] = response.findField("pa").asDecimal("pa").divideHalfUp(Amounts.HUNDRED, 2);
            taxes[1] = response.findField("pb").asDecimal("pb").divideHalfUp(Amounts.HUNDRED, 2);
            taxes[2] = response.findField("pc").asDecimal("pc").divideHalfUp(Amounts.HUNDRED, 2);
            taxes[3] = response.findField("pd").asDecimal("pd").divideHalfUp(Amounts.HUNDRED, 2);
            taxes[4] = response.findField("pe").asDecimal("pe").divideHalfUp(Amounts.HUNDRED, 2);
            taxes[5] = response.findField("pf").asDecimal("pf").divideHalfUp(Amounts.HUNDRED, 2);
            taxes[6] = response.findField("pg").asDecimal("pg").divideHalfUp(Amounts.HUNDRED, 2);
            int taxIndex = 0;
            for (int i = 0; i < vatRates.length; i++) {
                if (vatRates[i].compareTo2(Amounts.fromInt(101)) != 0) {
                    Decimal vatRate;
                    boolean taxInfo;
                    if (vatRates[i].compareTo2(Amounts.fromInt(100)) == 0) {
                        vatRate = Amounts.fromInt(0);
                        taxInfo = true;
                    } else {
                        vatRate = Amounts.copyOf(vatRates[i]);
                        taxInfo = false;
                    }
                    Decimal denominator = vatRate.divideHalfUp(Amounts.fromInt(100), 2).add2(Amounts.ONE);
                    report.setTaxItemNet(taxIndex,
                            vatRate,
                            taxInfo,
                            (char)('A' + i), taxes[i].divideHalfUp(denominator, 2), taxes[i]);
                    ++taxIndex;
                }
            }
            report.dailyFlag = true;
        }
        if ((options & 0x10) > 0) {
            Response response = sendCommand(new Frame("stot"));
            Decimal[] taxes = new Decimal[7];
            taxes[0] = response.findField("fa").asDecimal("fa").divideHalfUp(Amounts.HUNDRED, 2);
            taxes[1] = response.findField("fb").asDecimal("fb").divideHalfUp(Amounts.HUNDRED, 2);
            taxes[2] = response.findField("fc").asDecimal("fc").divideHalfUp(Amounts.HUNDRED, 2);
            taxes[3] = response.findField("fd").asDecimal("fd").divideHalfUp(Amounts.HUNDRED, 2);
            taxes[4] = response.findField("fe").asDecimal("fe").divideHalfUp(Amounts.HUNDRED, 2);
            taxes[5] = response.findField("ff").asDecimal("ff").divideHalfUp(Amounts.HUNDRED, 2);
            taxes[6] = response.findField("fg").asDecimal("fg").divideHalfUp(Amounts.HUNDRED, 2);
            int taxIndex = 0;
            for (int i = 0; i < vatRates.length; i++) {
                if (vatRates[i].compareTo2(Amounts.fromInt(101)) != 0) {
                    Decimal vatRate;
                    boolean taxInfo;
                    if (vatRates[i].compareTo2(Amounts.fromInt(100)) == 0) {
                        vatRate = Amounts.fromInt(0);
                        taxInfo = true;
                    } else {
                        vatRate = Amounts.copyOf(vatRates[i]);
                        taxInfo = false;
                    }
                    Decimal denominator = vatRate.divideHalfUp(Amounts.fromInt(100), 2).add2(Amounts.ONE);
                    report.setTaxItem(taxIndex,
                            vatRate,
                            taxInfo,
                            (char)('A' + i), taxes[i].divideHalfUp(denominator, 2), taxes[i]);
                    ++taxIndex;
                }
            }
            report.printedFlag = true;
        }
        if ((options & 8) > 0) {
            Response response = sendCommand(new Frame("sfsk"));
            report.sequence = response.findField("cl").asDecimal("cl").intValue();
            report.text = response.findField("nu").valueAfter("nu");
            report.reportType = response.findField("fs").isTrue("fs") ? WorkMode.FISCAL : WorkMode.TRAINING;
            report.reset = true;
            report.closed = true;
            report.cashDrawer = true;
            report.paperOut = false;
        }
        return report;
    }

    protected void printExtraFooter(CustomField[] fields) {
        Receipt receipt = (Receipt) currentTransaction;
        try {
            for (CustomField field : fields) {
                int fieldID = -1;
                String fieldValue = "";
                switch (field.getType()) {
                    case NIP_NUMBER:
                        if (!printNipOnCashier) {
                            fieldID = 30;
                            fieldValue = new StringBuilder().append("NIP ").append(field.getValue()).toString();
                        }
                        break;
                    case CAR_LICENSE_PLATE:
                        fieldID = 3;
                        fieldValue = field.getValue();
                        break;
                    case CAR_MILEAGE:
                        fieldID = 34;
                        fieldValue = field.getValue();
                        break;
                    case CAR_DRIVER_NAME:
                        fieldID = 4;
                        fieldValue = field.getValue();
                        break;
                    case BDO_NUMBER:
                        if (printBdo) {
                            fieldID = 30;
                            fieldValue = new StringBuilder().append("BDO ").append(field.getValue().replaceAll("[^\\d.]", "")).toString();
                        }
                        break;
                    case TRANSACTION_NUMBER:
                        fieldID = 0;
                        fieldValue = field.getValue();
                        break;
                    case LS_POINTS:
                        fieldID = 1;
                        fieldValue = field.getValue();
                        break;
                    case LS_POINTS_TOTAL:
                        fieldID = 2;
                        fieldValue = field.getValue();
                        break;
                    case CUSTOMER_CARD:
                        fieldID = 6;
                        fieldValue = field.getValue();
                        break;
                    case ORDER_FROM_CUSTOMER_NUMBER:
                        fieldID = 30;
                        fieldValue = new StringBuilder().append(toPrinterCharset("zam\u00f3wienia ")).append(field.getValue()).toString();
                        break;
                    case ORDER_KITCHEN_NUMBER:
                        fieldID = 30;
                        fieldValue = new StringBuilder().append(toPrinterCharset("zam\u00f3wienia ")).append(field.getValue()).toString();
                        break;
                }
                if (fieldID != -1) {
                    Param arg1 = new Param("id", fieldID);
                    Param arg2 = new Param("na", StringUtils.truncate(fieldValue, 40));
                    sendCommand(new Frame("trftrln", arg1, arg2));
                }
            }
            if (!receipt.paidAmount.isZero()) {
                Param arg1 = new Param("id", 29);
                Param arg2 = new Param("na", receipt.paidAmount.format("0.00"));
                sendCommand(new Frame("trftrln", arg1, arg2));
            }
        } catch (PrinterException ex) {
            logger.log(Level.SEVERE, MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_podczas_drukowania_linii_dodatkowych_stopki"), ex);
        }
    }

    @Override
    public void openDrawer() {
        try {
            sendCommand(new Frame("opendrwr"));
        } catch (PrinterException ex) {
            logger.log(Level.SEVERE, MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_podczas_otwierania_szuflady"), ex);
        }
    }

    protected Decimal sumCurrencyPayments(Invoice[] invoices) throws PrinterException {
        Decimal sum = Amounts.ZERO;
        for (Invoice record : invoices) {
            if (!record.isPln()) {
                if (!record.getCurrencyAmount().isZero()) {
                    Param arg1 = new Param("wc", StringUtils.formatAmount(record.getCurrencyAmount(), 2));
                    Param arg2 = new Param("ra", StringUtils.formatAmount(record.getRate(), 4));
                    Param arg3 = new Param("na", "");
                    Param arg4 = new Param("sb", toPrinterCharset(StringUtils.truncate(record.getCurrencyName(), 25)));
                    sendCommand(new Frame("trpaymentcurr", arg1, arg2, arg3, arg4));
                    sum = sum.add2(record.getCurrencyAmount().multiply(record.getRate()).setScale(2, Decimal.Rounding.CEILING));
                }
            }
        }
        return sum;
    }

    protected Decimal sumPayments(Invoice[] invoices) throws PrinterException {
        Decimal sum = Amounts.ZERO;
        for (Invoice record : invoices) {
            if (record.isPln()) {
                if (!record.getCash().isZero()) {
                    printPayment(0, record.getCash(), "");
                    sum = sum.add2(record.getCash());
                }
                if (!record.getNamedTotal().isZero()) {
                    for (Tax values : record.getNamedAmounts()) {
                        printPayment(2, values.getValue(), values.getName());
                        sum = sum.add2(values.getValue());
                    }
                }
                if (!record.getCheck().isZero()) {
                    printPayment(3, record.getCheck(), record.getCheckName());
                    sum = sum.add2(record.getCheck());
                }
                if (!record.getOtherTotal().isZero()) {
                    for (Tax values : record.getOtherAmounts()) {
                        printPayment(4, values.getValue(), values.getName());
                        sum = sum.add2(values.getValue());
                    }
                }
                if (!record.getCredit().isZero()) {
                    printPayment(2, record.getCredit(), MessageBundle.getInstance().getText("TFiscalPrinterCombo101.kredytowa"));
                    sum = sum.add2(record.getCredit());
                }
                if (!record.getTransfer().isZero()) {
                    printPayment(6, record.getTransfer(), MessageBundle.getInstance().getText("TFiscalPrinterCombo101.przelew"));
                    sum = sum.add2(record.getTransfer());
                }
                if (!record.getOther().isZero()) {
                    printPayment(6, record.getOther(), "");
                    sum = sum.add2(record.getOther());
                }
            }
        }
        return sum;
    }

    protected void printPayment(int paymentType, Decimal paymentAmount, String paymentName) throws PrinterException {
        Param arg1 = new Param("ty", paymentType);
        Param arg2 = new Param("wa", StringUtils.formatAmount(paymentAmount, 2));
        Param arg3 = new Param("na", toPrinterCharset(StringUtils.truncate(paymentName, 25)));
        sendCommand(new Frame("trpayment", arg1, arg2, arg3));
    }

    protected void printPackageEnds() throws PrinterException {
        Receipt receipt = (Receipt) currentTransaction;
        for (int i = 0; i < receipt.headerBlock.size(); i++) {
            ItemRegister.RegisterItem item = receipt.headerBlock.get(i);
            Param arg1 = new Param("ne", false);
            Param arg2 = new Param("pr", StringUtils.formatAmount(item.getPrice(), 2));
            Param arg3 = new Param("il", item.getAmount(), 3);
            sendCommand(new Frame("trpackprnend", arg1, arg2, arg3));
        }
        for (int i = 0; i < receipt.discounts.size(); i++) {
            ItemRegister.RegisterItem item = receipt.discounts.get(i);
            Param arg1 = new Param("ne", true);
            Param arg2 = new Param("pr", StringUtils.formatAmount(item.getPrice(), 2));
            Param arg3 = new Param("il", item.getAmount(), 3);
            sendCommand(new Frame("trpackprnend", arg1, arg2, arg3));
        }
    }

    @Override
    public void printRecord(Marker marker, String name, String code, Vat vatGroup, Decimal price, Decimal quantity, Discount discount, String[] packing, String plu) throws PrinterException {
        Decimal itemTotal = applyDiscount(price, quantity, discount, DiscountType.DISCOUNT_IN_PRICE);
        Decimal discountShare = itemTotal.divideHalfUp(price, 2);
        Receipt receipt = (Receipt) marker;
        receipt.total = receipt.total.add2(itemTotal);
        printReceipt(marker, name, code, vatGroup, price, discountShare, new DiscountImpl(DiscountImpl.typeCode(DiscountKind.NONE), Amounts.ZERO.toBigDecimal()), new String[0], "", false);
    }

    @Override
    public int getMaxTextWidth() {
        return 26;
    }

    protected Response sendCommand(Frame frame) throws PrinterException {
        return readReply(frame, 5000);
    }

    protected void sendTrend(Decimal amount, boolean onScreen) throws PrinterException {
        Receipt receipt = (Receipt) currentTransaction;
        Param arg1 = new Param("to", StringUtils.formatAmount(receipt.amount, 2));
        Param arg2 = new Param("op", StringUtils.formatAmount(receipt.headerBlock.total(), 2));
        Param arg3 = new Param("om", StringUtils.formatAmount(receipt.discounts.total(), 2));
        Param arg4 = new Param("fp", StringUtils.formatAmount(amount, 2));
        Param arg5 = new Param("fe", onScreen);
        sendCommand(new Frame("trend", arg1, arg2, arg3, arg4, arg5));
    }

    @Override
    public boolean isTrendSupported() {
        return true;
    }

    protected void clearTrend() throws PrinterException {
        try {
            readReply(new Frame("trftrend"), 30000);
        } catch (PrinterException ex) {
            // printer error 2064 is tolerated here
            PrinterException.ErrorInfo error = ex.getInfo();
            if (error == null || error.getErrorNumber() != 2064) {
                throw ex;
            }
        }
    }
}
