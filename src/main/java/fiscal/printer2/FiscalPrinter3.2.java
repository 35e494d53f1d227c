package fiscal.printer2;

import app.rules.OrderType;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal.TransactionData;
import coupon.Coupon;
import coupon.CouponException;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.Crc16;
import fiscal.text.StringUtils;
import item.ItemProcessingException;
import item.OrderDetails;

class FiscalPrinter3 extends AbstractFiscalPrinter {

    
    protected String lastMessage;
    protected boolean printing = false;
    protected long lastActivity = 0;


    // -----------------------------------------------------------------------------


    protected class Frame {

        protected final Param[] params;
        protected final String name;

        protected Frame(String name, Param... params) {
            this.name = name;
            this.params = params;
        }

        protected byte[] encode() {

            StringBuilder sb = new StringBuilder();

            sb.append('\u0002'); // START COMMAND
            sb.append(name);
            sb.append('\t'); // COMMAND/PARAM SEPARATOR

            for (Param param : params) {
                sb.append(param.name);
                sb.append(param.value);
                sb.append('\t');
            }

            // checksum covers everything after the start byte
            int crc = Crc16.compute(sb.substring(1));
            sb.append(String.format("#%04X", crc));
            sb.append('\u0003'); // END COMMAND

            return StringUtils.toBytes(sb.toString());
        }

        @Override
        public String toString() {
            return new String(encode(), 0)
                    .replaceAll("\u0002", "[STX]")
                    .replaceAll("\u0003", "[ETX]")
                    .replaceAll("\t", "[TAB]")
                    .replaceAll("\n", "[LF]");
        }
    }


    // -----------------------------------------------------------------------------


    protected class Receipt implements FiscalPrinter.Marker {

        protected final String label;
        protected final int receiptNumber;
        protected Decimal amount = Amounts.ZERO;
        protected Decimal paidAmount = Amounts.ZERO;
        protected Decimal total = Amounts.ZERO;
        protected ItemRegister headerBlock = new FormItemRegister();
        protected ItemRegister discounts = new FormItemRegister();
        protected boolean cancelled = false;

        protected Receipt(String label, int receiptNumber) {

            this.label = new String(label);
            this.receiptNumber = receiptNumber;

            headerBlock.setMergeSame(false);
            discounts.setMergeSame(false);
        }
    }


    // -----------------------------------------------------------------------------


    protected class Param {

        protected final String name;
        protected final String value;

        protected Param(String name, String value) {
            this.name = name;
            this.value = value;
        }

        protected Param(String name, int value) {
            this.name = name;
            this.value = String.valueOf(value);
        }

        protected Param(String name, boolean value) {
            this.name = name;
            this.value = value ? "1" : "0";
        }

        protected Param(String name, Decimal amount, int digits) {
            this.name = name;
            this.value = amount.formatWithDigits(digits);
        }

        protected Param(String name, CalendarDate date, boolean simple) {
            this.name = name;
            this.value = date.format2(simple ? "yyyy-MM-dd" : "yyyy-MM-dd,HH:mm:ss");
        }

        @Override
        public String toString() {
            return name + "=" + value;
        }
    }


    // ---------------------------------------------------------------------------------


    // characters the printer cannot print are replaced with '_'
    @Override
    protected String toPrinterCharset(String text) {
        return StringUtils.convert(text, StringUtils.Encoding.UTF8, StringUtils.Encoding.WINDOWS).replaceAll("[^\\x20-\\xFF^\\x0A^\\x0D]", "_");
    }


    // ---------------------------------------------------------------------------------


    @Override
    public boolean supportsText() {
        return true;
    }

    @Override
    public boolean supportsBarcodes() {
        return true;
    }

    protected void printBarcode(int form, String text) throws PrinterException {

        Param formParam = new Param("fn", form);
        Param barcodeParam = new Param("bc", text);

        Frame frame = new Frame("formbarcode", formParam, barcodeParam);
        sendCommand(frame);
    }

    protected void printQrCode(int form, String text) throws PrinterException {

        int size = text.length() > 20 ? 4 : 8;
        Param pxParam = new Param("px", size);
        Param txParam = new Param("tx", text);

        Frame frame = new Frame("qrcode", txParam, pxParam); // CREATE QR CODE IN CORE
        sendCommand(frame);

        Param formParam = new Param("fn", form);
        frame = new Frame("formbarcode2d", formParam); // USE QR CODE FROM CORE
        sendCommand(frame);
    }

    protected void printFormText(int form, int line, String... texts) throws PrinterException {

        StringBuilder text = new StringBuilder();

        for (String s : texts) {
            s = s.length() == 0 ? " " : s;
            text.append(s);
            text.append("\n");
        }

        if (text.toString().endsWith("\n")) {
            text.deleteCharAt(text.length() - 1);
        }

        Param textParam = new Param("s1", text.toString());
        Param formParam = new Param("fn", form);
        Param lineParam = new Param("fl", line);

        Frame frame;

        if (texts.length == 0) {
            frame = new Frame("formline", formParam, lineParam);
        } else {
            frame = new Frame("formline", textParam, formParam, lineParam);
        }

        sendCommand(frame);
    }

    protected void printFormImage(int form, String name) throws PrinterException {

        Param formParam = new Param("fn", form);
        Param imParam = new Param("no", name);

        Frame frame = new Frame("formimage", formParam, imParam);
        sendCommand(frame);
    }

    protected void printFormLine(int form, int line, boolean wide, boolean tall, String... texts) throws PrinterException {

        StringBuilder text = new StringBuilder();

        for (String s : texts) {
            s = s.length() == 0 ? " " : s;
            text.append(s);
            text.append("\n");
        }

        if (text.toString().endsWith("\n")) {
            text.deleteCharAt(text.length() - 1);
        }

        Param textParam = new Param("s1", text.toString());
        Param formParam = new Param("fn", form);
        Param lineParam = new Param("fl", line);
        Param widthParam = new Param("sw", wide);
        Param heightParam = new Param("sh", tall);

        Frame frame;

        if (texts.length == 0) {
            frame = new Frame("formline", formParam, lineParam);
        } else {
            frame = new Frame("formline", textParam, formParam, lineParam, widthParam, heightParam);
        }

        sendCommand(frame);
    }

    protected void printFormCommand(int form, int cmd) throws PrinterException {

        Param formParam = new Param("fn", form);
        Param cmdParam = new Param("cm", cmd);

        Frame frame = new Frame("formcmd", formParam, cmdParam);
        sendCommand(frame);
    }

    protected void beginForm(int form, int type) throws PrinterException {

        Param formParam = new Param("fn", form);
        Param typeParam = new Param("fh", type);

        Frame frame = new Frame("formstart", formParam, typeParam);
        sendCommand(frame);
    }

    protected void endForm(int form) throws PrinterException {

        Param formParam = new Param("fn", form);

        Frame frame = new Frame("formend", formParam);
        sendCommand(frame);
    }

    protected void printCardInfo(int form, TransactionData transactionData) throws PrinterException {

        if (transactionData.getAtc().length() != 0) {
            printFormText(form, 36, StringUtils.truncate(transactionData.getAtc(), 33));
        }

        if (transactionData.getResponseCode().length() != 0) {
            printFormText(form, 37, StringUtils.truncate(transactionData.getResponseCode(), 35));
        }

        if (transactionData.getCurrencyName().length() != 0) {
            printFormText(form, 38, StringUtils.truncate(transactionData.getCurrencyName(), 35));
        }

        if (transactionData.getErrorMessage().length() != 0) {
            printFormText(form, 40, StringUtils.truncate(transactionData.getErrorMessage(), 35));
        }

        if (transactionData.getCardNumberMasked().length() != 0) {
            printFormText(form, 41, StringUtils.truncate(transactionData.getCardNumberMasked(), 35));
        }
    }

    // -----------------------------------------------------------------------------


    @Override
    public int getMaxPrintLength() {
        return 250;
    }


    // -----------------------------------------------------------------------------


    @Override
    public void printSignatureCardTransaction(TransactionData transactionData, boolean merchantCopy) throws PaymentProcessException {

        if (transactionData.getTip() != null && !transactionData.getTip().isZero() && transactionData.getAmount() != null && !transactionData.getAmount().isZero()) {
            printSignatureCheck(transactionData, merchantCopy);
            return;
        }

        try {
            if (transactionData.getLanguage().compareTo("R") == 0) {
                beginForm(22, 3);
            } else {
                beginForm(22, 0);
            }
            try {
                printShortReceipt(22, transactionData);

                if (transactionData.getLanguage().compareTo("R") == 0) {
                    printFormText(22, 22);
                } else {
                    printFormText(22, 21);
                }

                printFormCommand(22, 0);
                printFormCommand(22, 0);
                printFormText(22, 25);
                printFormText(22, 26);
                printFormCommand(22, 0);

                if (merchantCopy) {
                    printFormText(22, 30);
                } else {
                    printFormText(22, 29);
                }
                printFormCommand(22, 0);
                printCardInfo(22, transactionData);
                printOperationDate(22, transactionData);

                if (transactionData.getProcessorName() != null && transactionData.getProcessorName().length() > 0) {
                    printFormText(22, 14, "Operator: " + transactionData.getProcessorName());
                }

            } finally {
                endForm(22);
            }
        } catch (PrinterException ex) {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    @Override
    public void printCardTransaction(TransactionData transactionData, boolean merchantCopy) throws PaymentProcessException {

        if (transactionData.getTip() != null && !transactionData.getTip().isZero() && transactionData.getAmount() != null && !transactionData.getAmount().isZero()) {
            printSignatureSlip(transactionData, merchantCopy);
            return;
        }

        try {
            if (transactionData.getLanguage().compareTo("R") == 0) {
                beginForm(22, 3);
            } else {
                beginForm(22, 0);
            }
            try {
                printShortReceipt(22, transactionData);

                if (transactionData.getLanguage().compareTo("R") == 0) {
                    printFormText(22, 22);
                } else {
                    printFormText(22, 21);
                }

                if (transactionData.getInvoiceNumber() != null && transactionData.getInvoiceNumber().length() > 0) {

                    printFormCommand(22, 0);

                    String[] split = StringUtils.wrap(transactionData.getInvoiceNumber(), 31);
                    for (String str : split) {
                        printFormText(22, 14, toPrinterCharset(str));
                    }

                    printFormCommand(22, 0);
                }

                printFormCommand(22, 0);
                printFormText(22, 14, toPrinterCharset(" Transakcja potwierdzona       "));

                if (transactionData.getVerificationMethod() == TransactionData.CardholderVerification.CONTACTLESS) {
                    printFormText(22, 14, toPrinterCharset("  Karta bezstykowa             "));
                    printFormCommand(22, 0);
                }

                if (merchantCopy) {
                    printFormText(22, 30);
                } else {
                    printFormText(22, 29);
                }
                printFormCommand(22, 0);
                printCardInfo(22, transactionData);
                printOperationDate(22, transactionData);

                if (transactionData.getProcessorName() != null && transactionData.getProcessorName().length() > 0) {
                    printFormText(22, 14, "Operator: " + transactionData.getProcessorName());
                }

            } finally {
                endForm(22);
            }
        } catch (PrinterException ex) {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    public void printSignatureSlip(TransactionData transactionData, boolean merchantCopy) throws PaymentProcessException {
        try {
            beginForm(3, 0);
            try {
                printFullReceipt(3, transactionData, false);
                String invoice = transactionData.getInvoiceNumber();
                if (invoice != null && transactionData.getInvoiceNumber().length() > 0) {

                    printFormText(3, 0, "", "");

                    String[] split = StringUtils.wrap(transactionData.getInvoiceNumber(), 31);
                    for (String str : split) {
                        printFormText(3, 0, "", toPrinterCharset(str));
                    }
                }

                printFormText(3, 0, "", "");

                if (transactionData.getLanguage().compareTo("R") == 0) {
                    printFormText(3, 0, "", toPrinterCharset("    Signature not required     "));
                }

                if (transactionData.getVerificationMethod() == TransactionData.CardholderVerification.CONTACTLESS) {
                    printFormText(3, 0, "", toPrinterCharset("    Contactless                "));
                    printFormText(3, 0, "", "");
                }

                printEmvTagsAndCopy(3, transactionData, merchantCopy);

            } finally {
                endForm(3);
            }
        } catch (PrinterException ex) {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    public void printSignatureCheck(TransactionData transactionData, boolean merchantCopy) throws PaymentProcessException {
        try {
            beginForm(3, 0);
            try {
                printFullReceipt(3, transactionData, false);

                printFormText(3, 0, "", "");

                if (merchantCopy) {
                    printFormText(3, 0, "", toPrinterCharset("   Signature is correct  "));
                    printFormText(3, 0, "", "");
                } else {
                    printFormText(3, 0, "", "");
                    printFormText(3, 0, "", toPrinterCharset(" ....................... "));
                    printFormText(3, 0, "", toPrinterCharset("   Cardholder signature  "));
                    printFormText(3, 0, "", "");
                }

                printEmvTagsAndCopy(3, transactionData, merchantCopy);

            } finally {
                endForm(3);
            }
        } catch (PrinterException ex) {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    public void printPinSlip(TransactionData transactionData, boolean merchantCopy) throws PaymentProcessException {
        try {
            beginForm(3, 0);
            try {
                printFullReceipt(3, transactionData, false);

                printFormText(3, 0, "", "");

                if (transactionData.getLanguage().compareTo("R") == 0) {
                    printFormText(3, 0, "", toPrinterCharset("    Signature not required     "));
                }

                printFormText(3, 0, "", toPrinterCharset("       PIN Verified      "));
                printFormText(3, 0, "", "");

                printEmvTagsAndCopy(3, transactionData, merchantCopy);

            } finally {
                endForm(3);
            }
        } catch (PrinterException ex) {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    @Override
    public void printCashReceipt(TransactionData transactionData, boolean merchantCopy) throws PaymentProcessException {

        if (transactionData.getTip() != null && !transactionData.getTip().isZero() && transactionData.getAmount() != null && !transactionData.getAmount().isZero()) {
            printCardSlip(transactionData, merchantCopy);
            return;
        }

        try {
            beginForm(22, 4);
            try {

                String waitMessage = StringUtils.truncate(toPrinterCharset(transactionData.getMessage()), 7);
                printFormText(22, 0, String.valueOf(transactionData.getTimeoutSeconds()), waitMessage);
                printFormCommand(22, 0);
                printFormText(22, 5, StringUtils.padRight(String.valueOf(transactionData.getRetryCount()), 19, ' '));

                printFormText(22, 23);
                printFormCommand(22, 0);

                if (merchantCopy) {
                    printFormText(22, 30);
                } else {
                    printFormText(22, 29);
                }
                printFormCommand(22, 0);
                printCardInfo(22, transactionData);
                printOperationDate(22, transactionData);

            } finally {
                endForm(22);
            }
        } catch (PrinterException ex) {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    public void printCardSlip(TransactionData transactionData, boolean merchantCopy) throws PaymentProcessException {
        try {
            beginForm(3, 0);
            try {
                printFullReceipt(3, transactionData, true);

                printFormText(3, 0, "", "");

                if (transactionData.getMerchantName() != null && transactionData.getMerchantName().length() > 0) {
                    String[] split = StringUtils.wrap(transactionData.getMerchantName(), 26);

                    for (String str : split) {
                        printFormText(3, 0, "", str);
                    }

                    printFormText(3, 0, "", "");
                }

                printEmvTagsAndCopy(3, transactionData, merchantCopy);

            } finally {
                endForm(3);
            }
        } catch (PrinterException ex) {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    // -----------------------------------------------------------------------------

    @Override
    public void printShiftReport(FiscalPrinter.Receipt receipt, String salesmanTitle, String shiftTitle, String operatorTitle, FiscalPrinter.Line[] payLabels) throws PrinterException {
        printPayments(false, receipt, salesmanTitle, shiftTitle, operatorTitle, payLabels);
    }

    @Override
    public void printPeriodicReport(CalendarDate start, CalendarDate end, FiscalPrinter.ReportType type) throws PrinterException {
        getDateTime();
        Param fdp = new Param("fd", start, true);
        Param tdp = new Param("td", end, true);
        Param sup = new Param("su", type == FiscalPrinter.ReportType.SUMMARY);
        Frame frame = new Frame("periodicrepbydates", fdp, tdp, sup);
        readReplyWaiting(frame, 60000);
        try {
            getDateTime();
        } catch (Exception ignore) {}
    }

    @Override
    public void printFiscalReport(FiscalPrinter.Receipt receipt, String salesmanTitle, String shiftTitle, String operatorTitle, FiscalPrinter.Line[] payLabels) throws PrinterException {
        printPayments(true, receipt, salesmanTitle, shiftTitle, operatorTitle, payLabels);
    }

    @Override
    public void printDailyReport(FiscalPrinter.DailyReport[] entries, FiscalPrinter.Receipt receipt, String pluItem) throws PrinterException {
        getDateTime();
        Param fdp = new Param("da", DateUtils.now(), true);
        Frame frame = new Frame("dailyrep", fdp);
        readReplyWaiting(frame, 60000);
        try {
            getDateTime();
        } catch (Exception ignore) {}
    }

    @Override
    public void printSummaryReceipt(Coupon coupon, String couponDescriptionTitle) throws CouponException {

        try {
            beginForm(42, 2);

            Param barcodeParam = new Param("bc", coupon.getNumber());
            sendCommand(new Frame("ftrcfg", barcodeParam));

            String startDate = coupon.getStartDate() != null ? coupon.getStartDate().format2("dd-MM-yyyy") : "-";
            String endDate = coupon.getEndDate() != null ? coupon.getEndDate().format2("dd-MM-yyyy") : "-";

            printFormText(42, 3, toPrinterCharset(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.wazny_od_") + startDate
                    + MessageBundle.getInstance().getText("TFiscalPrinterCombo101._do_") + endDate));

            printFormText(42, 8, "", couponDescriptionTitle);

            if (coupon.getDescription() != null && coupon.getDescription().length()>0) {
                printFormText(42, 10, toPrinterCharset(StringUtils.truncate(coupon.getDescription().replaceAll("\n", " "), 35)));
            }

            if (coupon.getValueType() == Coupon.ValueType.procent) {
                printFormText(42, 35, coupon.getAmount().format("0.00") + " %");
            } else {
                printFormText(42, 35, coupon.getAmount().format("0.00") + (coupon.getCurrency() != null && coupon.getCurrency().length() > 0 ? " " + coupon.getCurrency() : " PLN"));
            }

            endForm(42);
        } catch (PrinterException ex) {
            throw new CouponException(ex.getMessage(), ex, false);
        }
    }

    @Override
    public void printDeliveryOrder(OrderDetails.Customer customer, String kitchenOrderNumber, String driverName, boolean pickup, boolean changed, CalendarDate deliveryDate, OrderType orderType, String phoneNumber) throws ItemProcessingException {

        try {
            beginForm(3, 0);
            try {
                printFormCommand(3, 0);

                if (orderType == OrderType.EAT_IN) {
                    printFormText(3, 0, "", toPrinterCharset("        NA MIEJSCU        "));
                } else if (orderType == OrderType.TAKEAWAY) {
                    printFormText(3, 0, "", toPrinterCharset("         NA WYNOS         "));
                } else if (pickup) {
                    printFormText(3, 0, "", toPrinterCharset("      ODBI\u00d3R W\u0141ASNY      "));
                } else {
                    printFormText(3, 0, "", toPrinterCharset("   ZLECENIE TRANSPORTU    "));
                }

                if (changed) {
                    printFormText(3, 0, "", toPrinterCharset("     NAST\u0104PI\u0141Y ZMIANY     "));
                }

                printFormText(3, 0, "", StringUtils.padLeft(DateUtils.now().format2("dd.MM.yyyy HH:mm"), 26, ' '));

                if (deliveryDate != null) {
                    printFormText(3, 0, "", StringUtils.pad("Data dostawy:", 26, 26, ' '));
                    printFormText(3, 0, "", StringUtils.truncate(deliveryDate.format2("dd.MM.yyyy HH:mm"), 26));
                }

                printFormText(3, 0, "", "");

                if (customer != null && customer.getName() != null) {
                    printFormText(3, 0, "", StringUtils.pad("Nazwa klienta:", 26, 26, ' '));
                    printFormText(3, 0, "", StringUtils.truncate(toPrinterCharset(customer.getName()), 26));
                }

                if (driverName != null && driverName.length() > 0) {
                    printFormText(3, 0, "", StringUtils.pad("Nazwa kierowcy:", 26, 26, ' '));
                    printFormText(3, 0, "", StringUtils.truncate(toPrinterCharset(driverName), 26));
                }

                if (driverName == null && phoneNumber != null) {
                    printFormText(3, 0, "", StringUtils.pad("Numer telefonu:", 26, 26, ' '));
                    printFormText(3, 0, "", phoneNumber);
                } else if (customer != null && customer.getPhone() != null) {
                    printFormText(3, 0, "", StringUtils.pad("Numer telefonu:", 26, 26, ' '));
                    printFormText(3, 0, "", customer.getPhone());
                }

                String street;
                if (customer != null && customer.getStreet() != null) {
                    street = customer.getStreet() + "\n";
                } else {
                    street = "";
                }
                String address = customer != null && customer.getCity() != null ? street + customer.getCity() : street;

                printFormText(3, 0, "", StringUtils.pad("Adres:", 26, 26, ' '));
                String[] split = StringUtils.wrap(address, 26);
                for (String str : split) {
                    printFormText(3, 0, "", toPrinterCharset(str));
                }

                if (kitchenOrderNumber != null && kitchenOrderNumber.length() > 0) {
                    printFormText(3, 0, "", "");
                    printFormText(3, 0, "", toPrinterCharset(String.format("Zam\u00f3wienie kuchenne:%-6s", kitchenOrderNumber)));
                }

            } finally {
                endForm(3);
            }
        } catch (PrinterException ex) {
            throw new ItemProcessingException(ex.getMessage(), ex);
        }
    }

    // -----------------------------------------------------------------------------


    protected void applyDiscount(FiscalPrinter.Discount d) throws PrinterException {

        if (!d.getValue().isZero()) {

            Decimal total;
            Receipt r = (Receipt) currentTransaction;

            if (d.kind() == FiscalPrinter.DiscountKind.RATE) {
                total = Amounts.ONE;
                Param rateParam = new Param("rp", StringUtils.formatAmount(d.getValue(), 2));
                Frame frame = new Frame("trdiscntbill", rateParam);
                sendCommand(frame);
                total = calculateDiscount(total, r.amount, d, getDiscountType());
            } else if (d.kind() == FiscalPrinter.DiscountKind.VALUE) {
                Param rateParam = new Param("rw", StringUtils.formatAmount(d.getValue(), 2));
                Frame frame = new Frame("trdiscntbill", rateParam);
                sendCommand(frame);
                total = r.amount.subtract(d.getValue());
            } else {
                return; // UNKNOWN DISCOUNT TYPE
            }

            r.amount = total;
        }
    }
}
