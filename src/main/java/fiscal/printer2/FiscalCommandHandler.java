/*
 * Translates request structs that arrive through a callback into calls on one fiscal printer, and
 * builds a struct reply for each request. execute reads the "Function" name and dispatches to one
 * private handler per command. Each handler reads its arguments from the "Params" sub-struct,
 * calls the printer, and answers with "Result" plus either "Return" data or a packed "Exception".
 * Receipts opened by beginFiscalReceipt or vatInvoiceBegin are kept in a map under a numeric id
 * that is handed back to the caller. Later item, storno and end requests look the receipt up by
 * that id, and only a successful end removes it. While execute runs, the callback also receives
 * the text messages the printer reports through the inner listener.
 */
package fiscal.printer2;

import app.db.result.MapStruct;
import app.db.result.Struct;
import app.db.result.UdrException;
import app.rules.OrderType;
import app.transport.IdentifierResolver;
import app.transport.XmlConverter;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.settings.FiscalSettings;
import item.Item;
import item.ItemProcessingException;
import item.KitchenOrderException;
import item.OrderException;
import item.OrderStore;
import item.TransportOrder;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Klasa obsługuje żądania obsługi drukarki fiskalnej.
 */
public class FiscalCommandHandler implements ResultProducer {

    IdentifierResolver config = XmlConverter.createStructFactory();
    /**
     * Device that every handler delegates to; it is assigned only in the constructor and never
     * replaced afterwards.
     */
    private FiscalPrinter printer = null;
    /**
     * Next receipt id to hand out. It starts at 0 and grows by one for each stored receipt, so an
     * id is not handed out twice by one handler, even after its entry has been removed.
     */
    private int receiptCounter = 0;
    /**
     * Open receipts keyed by the decimal string of their id, for example id 7 under "7".
     * findReceipt, storeReceipt and removeReceipt all convert with Integer.toString, so a lookup
     * matches as long as the caller sends back the same number it was given.
     */
    private ConcurrentHashMap<String, FiscalPrinter.Receipt> receipts = new ConcurrentHashMap<String, FiscalPrinter.Receipt>();
    /**
     * Callback of the request currently being executed. execute sets it before dispatching and
     * resets it to null in its finally block, so it is null between requests.
     */
    private ResultProducer.Callback listener = null;

    /**
     * Attaches the inner listener to the printer immediately, so printer messages can reach
     * whichever callback is active at the time. A null printer makes the setListener call throw
     * NullPointerException.
     */
    public FiscalCommandHandler(FiscalPrinter printer) {
        this.printer = printer;
        this.printer.setListener(new PrinterEventListener());
    }

    /**
     * Adapter through which the printer talks back. It reads the handler's current callback on
     * every call instead of keeping its own copy, so messages follow whichever request is running
     * and are dropped when none is.
     */
    private class PrinterEventListener implements LinePrinter {

        @Override
        public void showMessage(String text) {
            // The null check covers messages emitted outside execute, when no callback is
            // installed.
            if (getListener() != null) {
                getListener().onResult(text, true);
            }
        }

        @Override
        public void showFlaggedMessage(String text, boolean flag) {
            if (getListener() != null) {
                getListener().onResult(text, true);
            }
        }

        @Override
        public boolean confirm(String text) {
            // Every confirmation question from the printer is answered with false, without
            // consulting the callback.
            return false;
        }
    }

    private ResultProducer.Callback getListener() {
        return listener;
    }

    /**
     * Returns null when the id was never issued or its receipt has already been removed, and the
     * handlers pass that null on to the printer call unchanged. A null receiptId throws
     * NullPointerException at toString.
     */
    private FiscalPrinter.Receipt findReceipt(Integer receiptId) {
        return receipts.get(receiptId.toString());
    }

    /**
     * Registry trace: the first receipt opened gets id 0 under key "0". printRecItem with
     * ReceiptId 0 finds it, and endFiscalReceipt with ReceiptId 0 closes it and removes "0". A
     * later request with ReceiptId 0 then gets a null receipt, and the next opened receipt gets 1.
     */
    private Integer storeReceipt(FiscalPrinter.Receipt marker) {
        // Post-increment returns the current counter value and then advances it; for example, a
        // counter of 3 yields id 3 and leaves 4 for the next receipt.
        Integer marcherId = receiptCounter++;
        receipts.put(marcherId.toString(), marker);
        return marcherId;
    }

    /**
     * Called only after the printer has accepted the closing of a receipt. Removing a key that is
     * not present leaves the map unchanged.
     */
    private void removeReceipt(Integer marcherId) {
        receipts.remove(marcherId.toString());
    }

    /**
     * Metoda ustawia obiekt, o którym należy powiadomić w chwili zakończenia
     * realizacji żądania.
     *
     * @param listener obiekt powiadamiany po zakończeniu realizacji żądania
     */
    private void setListener(ResultProducer.Callback listener) {
        this.listener = listener;
    }

    /**
     * Opens a fiscal receipt on the printer and returns its new registry id as "TransactionId".
     * Later item, storno and end requests must send that number back as "ReceiptId".
     */
    private Struct beginFiscalReceipt(Struct packet)
            throws FiscalCommandException {

        MapStruct response = new MapStruct();
        MapStruct returnData = new MapStruct();

        try {
            Struct params = packet.getStruct("Params");

            // The operator identity is built from three name fields; operatorLogOn,
            // operatorLogOff, cashIn, cashOut and vatInvoiceBegin assemble it in the same way.
            FiscalPrinter.Cashier operator = FiscalDataMapper.createOperator(
                    params.getString("OperatorName"),
                    params.getString("OperatorFirstName"),
                    params.getString("OperatorFamilyName"));
            String ecrNumber = params.getString("EcrNumber");
            String registerNumber = params.getString("SystemNo");
            // ShopNo is passed as the last argument of beginTransaction, after the literal false
            // and two nulls. vatInvoiceBegin opens its receipt through beginReceipt instead.
            String printerNumber = params.getString("ShopNo");
            FiscalPrinter.Receipt marker;

            try {
                marker = printer.beginTransaction(
                        operator,
                        ecrNumber,
                        registerNumber,
                        false,
                        null, null,
                        printerNumber);
                // The receipt is stored only after beginTransaction returns. A printer failure
                // therefore leaves no registry entry and consumes no id.
                returnData.putInteger("TransactionId", storeReceipt(marker));
                response.putBoolean("Result", Boolean.TRUE);
                response.putStruct("Return", returnData);
            } catch (PrinterException ex) {
                // A printer failure is not thrown to the caller. It comes back as Result false
                // with the packed exception and without a Return struct.
                response.putBoolean("Result", Boolean.FALSE);
                response.putStruct("Exception", FiscalDataMapper.packException(ex));
            }

        } catch (Exception ex) {
            // Any other failure, including one while reading Params or one of its fields, becomes
            // a FiscalCommandException with a localized missing-parameters message and the
            // original exception as its cause.
            throw new FiscalCommandException(MessageBundle.getInstance().getText("TShareableFiscalPrinter.Brak_parametrow_dla_funkcji_beginFiscalReceipt"), ex);
        }

        return response;
    }

    /**
     * Cancels the printer's current receipt. The packet is not read, and the receipt registry is
     * left as it is.
     */
    private Struct cancelReceipt(Struct packet) {

        MapStruct response = new MapStruct();

        try {
            printer.cancelReceipt();
            response.putBoolean("Result", Boolean.TRUE);
        } catch (PrinterException ex) {
            response.putBoolean("Result", Boolean.FALSE);
            response.putStruct("Exception", FiscalDataMapper.packException(ex));
        }

        return response;
    }

    /**
     * Registers a cash deposit. The presence of a "Value" field selects the form. With it, a
     * single amount goes to printPlnPayment; without it, the "PaymentInfo" table is parsed into
     * payments for printPaymentWithMethods.
     */
    private Struct cashIn(Struct packet) throws FiscalCommandException {

        MapStruct response = new MapStruct();

        try {
            Struct params = packet.getStruct("Params");

            // hasField decides the branch before any amount is read. For example, Params
            // containing Value 100.00 takes the single-amount path even when PaymentInfo is
            // present too.
            if (params.hasField("Value")) {
                FiscalPrinter.Cashier operator = FiscalDataMapper.createOperator(
                        params.getString("OperatorName"),
                        params.getString("OperatorFirstName"),
                        params.getString("OperatorFamilyName"));
                String ecrNumber = params.getString("EcrNumber");
                String addInfo = params.getString("CustomerName");
                String description = params.getString("Comment");
                // The BigDecimal from the request is converted into the printer's Decimal type
                // before the call.
                Decimal value = Amounts.fromDecimal(params.getBigDecimal("Value"));

                try {
                    printer.printPlnPayment(
                            operator,
                            ecrNumber,
                            value,
                            addInfo,
                            description);
                    response.putBoolean("Result", Boolean.TRUE);
                    return response;
                } catch (PrinterException ex) {
                    response.putBoolean("Result", Boolean.FALSE);
                    response.putStruct("Exception", FiscalDataMapper.packException(ex));
                    return response;
                }
            } else {
                FiscalPrinter.Cashier operator = FiscalDataMapper.createOperator(
                        params.getString("OperatorName"),
                        params.getString("OperatorFirstName"),
                        params.getString("OperatorFamilyName"));
                String ecrNumber = params.getString("EcrNumber");
                String addInfo = params.getString("CustomerName");
                String description = params.getString("Comment");
                // Only this branch reads PaymentInfo; parseCurrencies turns the table into the
                // Payment array handed to the printer.
                FiscalPrinter.Payment[] payments = FiscalDataMapper.parseCurrencies(params.getTable("PaymentInfo"));

                try {
                    printer.printPaymentWithMethods(
                            operator,
                            ecrNumber,
                            addInfo,
                            description,
                            payments);
                    response.putBoolean("Result", Boolean.TRUE);
                    return response;
                } catch (PrinterException ex) {
                    response.putBoolean("Result", Boolean.FALSE);
                    response.putStruct("Exception", FiscalDataMapper.packException(ex));
                    return response;
                }
            }
        } catch (UdrException ex) {
            throw new FiscalCommandException(MessageBundle.getInstance().getText("TShareableFiscalPrinter.Brak_parametrow_dla_funkcji_cashIn"), ex);
        }
    }

    /**
     * Counterpart of cashIn for withdrawals, with the same branching on "Value". With a Value, the
     * single amount goes to printPaymentPln; otherwise the PaymentInfo payments go to printSale.
     * Both paths pass CustomerName as the identifier argument.
     */
    private Struct cashOut(Struct packet) throws FiscalCommandException {

        MapStruct response = new MapStruct();

        try {
            Struct params = packet.getStruct("Params");

            // As in cashIn, the presence of Value alone picks the path, even if PaymentInfo is
            // also present.
            if (params.hasField("Value")) {
                FiscalPrinter.Cashier operator = FiscalDataMapper.createOperator(
                        params.getString("OperatorName"),
                        params.getString("OperatorFirstName"),
                        params.getString("OperatorFamilyName"));
                String ecrNumber = params.getString("EcrNumber");
                String identifier = params.getString("CustomerName");
                String description = params.getString("Comment");
                Decimal value = Amounts.fromDecimal(params.getBigDecimal("Value"));

                try {
                    printer.printPaymentPln(
                            operator,
                            ecrNumber,
                            value,
                            identifier,
                            description);
                    response.putBoolean("Result", Boolean.TRUE);
                    return response;
                } catch (PrinterException ex) {
                    response.putBoolean("Result", Boolean.FALSE);
                    response.putStruct("Exception", FiscalDataMapper.packException(ex));
                    return response;
                }
            } else {
                FiscalPrinter.Cashier operator = FiscalDataMapper.createOperator(
                        params.getString("OperatorName"),
                        params.getString("OperatorFirstName"),
                        params.getString("OperatorFamilyName"));
                String ecrNumber = params.getString("EcrNumber");
                String identifier = params.getString("CustomerName");
                String description = params.getString("Comment");
                FiscalPrinter.Payment[] payments = FiscalDataMapper.parseCurrencies(params.getTable("PaymentInfo"));

                try {
                    printer.printSale(
                            operator,
                            ecrNumber,
                            identifier,
                            description,
                            payments);
                    response.putBoolean("Result", Boolean.TRUE);
                    return response;
                } catch (PrinterException ex) {
                    response.putBoolean("Result", Boolean.FALSE);
                    response.putStruct("Exception", FiscalDataMapper.packException(ex));
                    return response;
                }
            }
        } catch (UdrException ex) {
            throw new FiscalCommandException(MessageBundle.getInstance().getText("TShareableFiscalPrinter.Brak_parametrow_dla_funkcji_cashIn"), ex);
        }
    }

    /**
     * Shows a text on the device. Message and the OperatorOnly flag are passed to the printer as
     * they are read.
     */
    private Struct displayMessage(Struct packet) throws FiscalCommandException {

        MapStruct response = new MapStruct();

        try {
            Struct params = packet.getStruct("Params");

            String message = params.getString("Message");
            Boolean operatorOnly = params.getBoolean("OperatorOnly");

            try {
                printer.displayMessage(message, operatorOnly);
                response.putBoolean("Result", Boolean.TRUE);
            } catch (PrinterException ex) {
                response.putBoolean("Result", Boolean.FALSE);
                response.putStruct("Exception", FiscalDataMapper.packException(ex));
            }
        } catch (Exception ex) {
            throw new FiscalCommandException(MessageBundle.getInstance().getText("TShareableFiscalPrinter.Brak_parametrow_dla_funkcji_displayMessage"), ex);
        }

        return response;
    }

    /**
     * Closes the receipt registered under ReceiptId. It passes the Total as the paid amount, the
     * receipt-level discount, the PaymentInfo totals and the ExtTransInfo entries to
     * finishReceipt.
     */
    private Struct endFiscalReceipt(Struct packet)
            throws FiscalCommandException {

        MapStruct response = new MapStruct();

        try {
            Struct params = packet.getStruct("Params");

            Integer marcherId = params.getInteger("ReceiptId");
            // An unknown id yields a null receipt here. It is not rejected before the printer
            // call.
            FiscalPrinter.Receipt marker = findReceipt(marcherId);
            Decimal paidAmount = Amounts.fromDecimal(params.getBigDecimal("Total"));
            FiscalPrinter.Discount discount = FiscalDataMapper.parsePayment(params.getStruct("Discount"));
            FiscalPrinter.SaleItem[] paymentInfo = FiscalDataMapper.parsePaymentTotalsList(params.getTable("PaymentInfo"));
            // All request fields are parsed before the printer is contacted, so a malformed table
            // ends the request without any finishReceipt call.
            FiscalPrinter.AdditionalInfo[] extTransInfo = FiscalDataMapper.unpackCommands(params.getTable("ExtTransInfo"));

            try {
                printer.finishReceipt(
                        marker,
                        paidAmount,
                        discount,
                        paymentInfo,
                        extTransInfo);
                response.putBoolean("Result", Boolean.TRUE);
                // The entry is removed only after finishReceipt succeeds. After a printer failure,
                // the same ReceiptId still resolves on a later request.
                removeReceipt(marcherId);
            } catch (PrinterException ex) {
                response.putBoolean("Result", Boolean.FALSE);
                response.putStruct("Exception", FiscalDataMapper.packException(ex));
            }

        } catch (UdrException ex) {
            // Field-reading errors get the localized missing-parameters text.
            throw new FiscalCommandException(MessageBundle.getInstance().getText("TShareableFiscalPrinter.Brak_parametrow_dla_funkcji_endFiscalReceipt"), ex);
        } catch (RuntimeException ex) {
            // Any other runtime failure is rethrown as FiscalCommandException carrying its own
            // message instead of the missing-parameters text.
            throw new FiscalCommandException(ex.getMessage(), ex);
        }
        return response;
    }

    /**
     * Reads the printer clock and returns it under DateTime through toDate(). The packet is not
     * read.
     */
    private Struct getDeviceDateTime(Struct packet) {

        MapStruct response = new MapStruct();
        MapStruct returnData = new MapStruct();

        try {
            returnData.putDate("DateTime", printer.getClock().toDate());
            response.putBoolean("Result", Boolean.TRUE);
            response.putStruct("Return", returnData);

        } catch (PrinterException ex) {
            response.putBoolean("Result", Boolean.FALSE);
            response.putStruct("Exception", FiscalDataMapper.packException(ex));
        }

        return response;
    }

    /**
     * Returns the printer's line limit under MaxLinesCount. The call is not inside a try, so the
     * reply is built with Result true; a runtime failure would reach execute and be wrapped there.
     */
    private Struct getMaxLinesCount(Struct packet) {

        MapStruct response = new MapStruct();
        MapStruct returnData = new MapStruct();

        returnData.putInteger("MaxLinesCount", printer.getMaxLinesCount());
        response.putBoolean("Result", Boolean.TRUE);
        response.putStruct("Return", returnData);

        return response;
    }

    /**
     * Requests a status report of the kind named by the integer StatusRequest, and packs the
     * returned DeviceStatus into the Return struct with packStatus.
     */
    private Struct getPrinterStatus(Struct packet) throws FiscalCommandException {

        MapStruct response = new MapStruct();

        try {
            Struct params = packet.getStruct("Params");

            // Assigning to int unboxes the Integer, so if getInteger returns null this line throws
            // NullPointerException, which the broad catch below turns into a missing-parameters
            // error.
            int statusReq = params.getInteger("StatusRequest");

            FiscalPrinter.DeviceStatus status = printer.getFiscalReport(statusReq);

            response.putBoolean("Result", Boolean.TRUE);
            response.putStruct("Return", FiscalDataMapper.packStatus(status));
        } catch (PrinterException ex) {
            response.putBoolean("Result", Boolean.FALSE);
            response.putStruct("Exception", FiscalDataMapper.packException(ex));
        } catch (Exception ex) {
            throw new FiscalCommandException(MessageBundle.getInstance().getText("TShareableFiscalPrinter.Brak_parametrow_dla_funkcji_getPrinterStatus"), ex);
        }

        return response;
    }

    /**
     * Reports the printer's discount mode as a string: DISCOUNT_IN_PRICE as "InPrice",
     * DISCOUNT_IN_VALUE_1 as "InValue1" and DISCOUNT_IN_VALUE_2 as "InValue2". The packet is not
     * read.
     */
    private Struct getRecItemRoundupMethod(Struct packet) {

        MapStruct response = new MapStruct();
        MapStruct returnData = new MapStruct();

        FiscalPrinter.DiscountMode method = printer.getDiscountMode();

        String methodName;
        switch (method) {
            case DISCOUNT_IN_PRICE:
                methodName = new String("InPrice");
                returnData.putString("RoundupMethod", methodName);
                break;
            case DISCOUNT_IN_VALUE_1:
                methodName = new String("InValue1");
                returnData.putString("RoundupMethod", methodName);
                break;
            case DISCOUNT_IN_VALUE_2:
                methodName = new String("InValue2");
                returnData.putString("RoundupMethod", methodName);
                break;
            // Any other mode leaves RoundupMethod out, yet the reply still carries Result true
            // with an empty Return struct.
            default:
                break;
        }

        response.putBoolean("Result", Boolean.TRUE);
        response.putStruct("Return", returnData);

        return response;
    }

    /**
     * Initializes the printer. On failure the PrinterException is dropped, and the reply holds
     * only Result false, without an Exception struct.
     */
    private Struct initialize(Struct packet) {

        MapStruct response = new MapStruct();

        try {
            printer.initialize();
            response.putBoolean("Result", Boolean.TRUE);
        } catch (PrinterException ex) {
            response.putBoolean("Result", Boolean.FALSE);
        }

        return response;
    }

    /**
     * Capability query: the printer's answer is returned under a key named after the request, and
     * Result is set to true without any check. The same shape is used by the other is-queries
     * below.
     */
    private Struct isCashCalculated(Struct packet) {
        MapStruct response = new MapStruct();
        MapStruct returnData = new MapStruct();

        returnData.putBoolean("IsCashCalculated", printer.isCashCalculated());
        response.putBoolean("Result", Boolean.TRUE);
        response.putStruct("Return", returnData);

        return response;
    }

    /**
     * Same shape as isCashCalculated, reading isDepositAsOnlyItemAllowed from the printer.
     */
    private Struct isDepositAsOnlyItemAllowed(Struct packet) {
        MapStruct response = new MapStruct();
        MapStruct returnData = new MapStruct();

        returnData.putBoolean("IsDepositAsOnlyItemAllowed", printer.isDepositAsOnlyItemAllowed());
        response.putBoolean("Result", Boolean.TRUE);
        response.putStruct("Return", returnData);

        return response;
    }

    /**
     * Same shape, reading isDepositInFirstLineAllowed from the printer.
     */
    private Struct isDepositInFirstLineAllowed(Struct packet) {
        MapStruct response = new MapStruct();
        MapStruct returnData = new MapStruct();

        returnData.putBoolean("IsDepositInFirstLineAllowed", printer.isDepositInFirstLineAllowed());
        response.putBoolean("Result", Boolean.TRUE);
        response.putStruct("Return", returnData);

        return response;
    }

    /**
     * Same shape, reading isDepositReturnedInFirstLineAllowed from the printer.
     */
    private Struct isDepositReturnedInFirstLineAllowed(Struct packet) {
        MapStruct response = new MapStruct();
        MapStruct returnData = new MapStruct();

        returnData.putBoolean("IsDepositReturnedInFirstLineAllowed", printer.isDepositReturnedInFirstLineAllowed());
        response.putBoolean("Result", Boolean.TRUE);
        response.putStruct("Return", returnData);

        return response;
    }

    /**
     * IsInTransaction is filled from printer.isReady(). This is the only is-query whose printer
     * call sits in a try, so a PrinterException here produces a Result false reply with the packed
     * exception.
     */
    private Struct isInTransaction(Struct packet) {

        MapStruct response = new MapStruct();
        MapStruct returnData = new MapStruct();
        try {
            returnData.putBoolean("IsInTransaction", printer.isReady());
            response.putBoolean("Result", Boolean.TRUE);
            response.putStruct("Return", returnData);
        } catch (PrinterException ex) {
            response.putBoolean("Result", Boolean.FALSE);
            response.putStruct("Exception", FiscalDataMapper.packException(ex));
        }

        return response;
    }

    /**
     * Same shape, reading isPackageFractionalQuantityAllowed from the printer.
     */
    private Struct isPackageFractionalQuantityAllowed(Struct packet) {
        MapStruct response = new MapStruct();
        MapStruct returnData = new MapStruct();

        returnData.putBoolean("IsPackageFractionalQuantityAllowed", printer.isPackageFractionalQuantityAllowed());
        response.putBoolean("Result", Boolean.TRUE);
        response.putStruct("Return", returnData);

        return response;
    }

    /**
     * IsVatInvoiceSupported is filled from printer.isOnline().
     */
    private Struct isVatInvoiceSupported(Struct packet) {
        MapStruct response = new MapStruct();
        MapStruct returnData = new MapStruct();

        returnData.putBoolean("IsVatInvoiceSupported", printer.isOnline());
        response.putBoolean("Result", Boolean.TRUE);
        response.putStruct("Return", returnData);

        return response;
    }

    /**
     * Same shape, reading isZeroTotalizersAllowed from the printer.
     */
    private Struct isZeroTotalizersAllowed(Struct packet) {
        MapStruct response = new MapStruct();
        MapStruct returnData = new MapStruct();

        returnData.putBoolean("IsZeroTotalizersAllowed", printer.isZeroTotalizersAllowed());
        response.putBoolean("Result", Boolean.TRUE);
        response.putStruct("Return", returnData);

        return response;
    }

    /**
     * Asks the printer to open the drawer. The packet is not read.
     */
    private Struct openDrawer(Struct packet) {

        MapStruct response = new MapStruct();

        try {
            printer.openDrawer();
            response.putBoolean("Result", Boolean.TRUE);
        } catch (PrinterException ex) {
            response.putBoolean("Result", Boolean.FALSE);
            response.putStruct("Exception", FiscalDataMapper.packException(ex));
        }

        return response;
    }

    /**
     * Logs off the operator built from the three name fields, for the register given by EcrNumber.
     */
    private Struct operatorLogOff(Struct packet)
            throws FiscalCommandException {

        MapStruct response = new MapStruct();

        try {
            Struct params = packet.getStruct("Params");

            FiscalPrinter.Cashier operator = FiscalDataMapper.createOperator(
                    params.getString("OperatorName"),
                    params.getString("OperatorFirstName"),
                    params.getString("OperatorFamilyName"));
            String ecrNumber = params.getString("EcrNumber");

            try {
                printer.operatorLogOff(operator, ecrNumber);
                response.putBoolean("Result", Boolean.TRUE);
            } catch (PrinterException ex) {
                response.putBoolean("Result", Boolean.FALSE);
                response.putStruct("Exception", FiscalDataMapper.packException(ex));
            }

        } catch (Exception ex) {
            throw new FiscalCommandException(MessageBundle.getInstance().getText("TShareableFiscalPrinter.Brak_parametrow_dla_funkcji_operatorLogOff"), ex);
        }

        return response;
    }

    /**
     * Logs on the operator built from the three name fields, for the register given by EcrNumber;
     * it reads the same parameters as operatorLogOff.
     */
    private Struct operatorLogOn(Struct packet)
            throws FiscalCommandException {

        MapStruct response = new MapStruct();

        try {
            Struct params = packet.getStruct("Params");

            FiscalPrinter.Cashier operator = FiscalDataMapper.createOperator(
                    params.getString("OperatorName"),
                    params.getString("OperatorFirstName"),
                    params.getString("OperatorFamilyName"));
            String ecrNumber = params.getString("EcrNumber");

            try {
                printer.operatorLogOn(operator, ecrNumber);
                response.putBoolean("Result", Boolean.TRUE);
            } catch (PrinterException ex) {
                response.putBoolean("Result", Boolean.FALSE);
                response.putStruct("Exception", FiscalDataMapper.packException(ex));
            }

        } catch (Exception ex) {
            throw new FiscalCommandException(MessageBundle.getInstance().getText("TShareableFiscalPrinter.Brak_parametrow_dla_funkcji_operatorLogOn"), ex);
        }

        return response;
    }

    /**
     * Advances the paper by LineCount lines; the Integer read from the request goes to feedPaper
     * as is.
     */
    private Struct paperFeed(Struct packet) throws FiscalCommandException {

        MapStruct response = new MapStruct();

        try {
            Struct params = packet.getStruct("Params");

            Integer lineCount = params.getInteger("LineCount");

            try {
                printer.feedPaper(lineCount);
                response.putBoolean("Result", Boolean.TRUE);
            } catch (PrinterException ex) {
                response.putBoolean("Result", Boolean.FALSE);
                response.putStruct("Exception", FiscalDataMapper.packException(ex));
            }

        } catch (Exception ex) {
            throw new FiscalCommandException(MessageBundle.getInstance().getText("TShareableFiscalPrinter.Brak_parametrow_dla_funkcji_paperFeed"), ex);
        }

        return response;
    }

    /**
     * Builds a cash status report from the whole Params struct with parseShift, and prints it with
     * printCashStatus.
     */
    private Struct printCustomReport(Struct packet) throws FiscalCommandException {

        MapStruct response = new MapStruct();

        try {
            Struct params = packet.getStruct("Params");

            try {
                // Parsing sits inside the inner try, so a PrinterException raised while parsing
                // would also become a Result false reply. Other parsing errors fall to the outer
                // catch.
                FiscalPrinter.CashStatusReport report = FiscalDataMapper.parseShift(params);
                printer.printCashStatus(report);
                response.putBoolean("Result", Boolean.TRUE);
            } catch (PrinterException ex) {
                response.putBoolean("Result", Boolean.FALSE);
                response.putStruct("Exception", FiscalDataMapper.packException(ex));
            }

        } catch (Exception ex) {
            throw new FiscalCommandException(MessageBundle.getInstance().getText("TShareableFiscalPrinter.Brak_parametrow_dla_funkcji_printCustomShiftReport"), ex);
        }

        return response;
    }

    /**
     * Prints the daily report with all three arguments null. Nothing is read from the packet.
     */
    private Struct printDailyReport(Struct packet) {

        MapStruct response = new MapStruct();

        try {
            printer.printDailyReport(null, null, null);
            response.putBoolean("Result", Boolean.TRUE);
        } catch (PrinterException ex) {
            response.putBoolean("Result", Boolean.FALSE);
            response.putStruct("Exception", FiscalDataMapper.packException(ex));
        }

        return response;
    }

    /**
     * Prints a periodic report for the range from StartDate to EndDate, with both dates converted
     * to CalendarDate first.
     */
    private Struct printPeriodicReport(Struct packet)
            throws FiscalCommandException {

        MapStruct response = new MapStruct();

        try {
            Struct params = packet.getStruct("Params");

            CalendarDate startDate = DateUtils.fromDate(params.getDate("StartDate"));
            CalendarDate endDate = DateUtils.fromDate(params.getDate("EndDate"));
            FiscalPrinter.ReportType type = FiscalPrinter.ReportType.FULL;
            // A Type of 0 keeps FULL, and every other value selects SUMMARY; for example, 1 and 2
            // both give SUMMARY. If getInteger returns null, intValue throws NullPointerException,
            // which the outer catch wraps as a parameter error.
            if (params.getInteger("Type").intValue() != 0) {
                type = FiscalPrinter.ReportType.SUMMARY;
            }

            try {
                printer.printPeriodicReport(startDate, endDate, type);
                response.putBoolean("Result", Boolean.TRUE);
            } catch (PrinterException ex) {
                response.putBoolean("Result", Boolean.FALSE);
                response.putStruct("Exception", FiscalDataMapper.packException(ex));
            }
        } catch (Exception ex) {
            throw new FiscalCommandException(MessageBundle.getInstance().getText("TShareableFiscalPrinter.Brak_parametrow_dla_funkcji_printPeriodicReport"), ex);
        }

        return response;
    }

    /**
     * Adds a sale line to the receipt registered under ReceiptId. The line carries a name, a unit,
     * a VAT rate, a quantity, a unit price, a line discount, extra description lines from
     * DescriptionTab and a barcode.
     */
    private Struct printRecItem(Struct packet) throws FiscalCommandException {

        MapStruct response = new MapStruct();

        try {
            Struct params = packet.getStruct("Params");

            // The Integer from the request goes straight to findReceipt, so an id that was never
            // issued or is already closed gives a null receipt.
            FiscalPrinter.Receipt marker = findReceipt(params.getInteger("ReceiptId"));
            String description = params.getString("Name");
            String unitName = params.getString("UnitName");
            FiscalPrinter.VatRate vatRate = FiscalDataMapper.parseVatRateValue(params.getStruct("VatRate"));
            Decimal qty = Amounts.fromDecimal(params.getBigDecimal("Amount"));
            Decimal unitPrice = Amounts.fromDecimal(params.getBigDecimal("Price"));
            FiscalPrinter.Discount discount = FiscalDataMapper.parsePayment(params.getStruct("Discount"));
            String[] description2 = FiscalDataMapper.parseDescriptions(params.getTable("DescriptionTab"));
            String barcode = params.getString("Barcode");
            // The request's Online flag is what reaches the printer as its usePLU argument.
            boolean usePLU = params.getBoolean("Online");
            try {
                printer.printItem(
                        marker,
                        description,
                        unitName,
                        vatRate,
                        qty,
                        unitPrice,
                        discount,
                        description2,
                        barcode, usePLU);
                response.putBoolean("Result", Boolean.TRUE);
            } catch (PrinterException ex) {
                response.putBoolean("Result", Boolean.FALSE);
                response.putStruct("Exception", FiscalDataMapper.packException(ex));
            }
        } catch (Exception ex) {
            throw new FiscalCommandException(MessageBundle.getInstance().getText("TShareableFiscalPrinter.Brak_parametrow_dla_funkcji_printRecItem"), ex);
        }

        return response;
    }

    /**
     * Adds a package line to the receipt under ReceiptId, carrying a name, a quantity, a unit
     * price and a discount. Unlike printRecItem, it reads no unit, VAT rate, descriptions or
     * barcode.
     */
    private Struct printRecPackage(Struct packet)
            throws FiscalCommandException {

        MapStruct response = new MapStruct();

        try {
            Struct params = packet.getStruct("Params");

            FiscalPrinter.Receipt marker = findReceipt(params.getInteger("ReceiptId"));
            String description = params.getString("Name");
            Decimal qty = Amounts.fromDecimal(params.getBigDecimal("Amount"));
            Decimal unitPrice = Amounts.fromDecimal(params.getBigDecimal("Price"));
            FiscalPrinter.Discount discount = FiscalDataMapper.parsePayment(params.getStruct("Discount"));

            try {
                printer.printRecPackage(
                        marker,
                        description,
                        qty,
                        unitPrice,
                        discount);
                response.putBoolean("Result", Boolean.TRUE);
            } catch (PrinterException ex) {
                response.putBoolean("Result", Boolean.FALSE);
                response.putStruct("Exception", FiscalDataMapper.packException(ex));
            }
        } catch (Exception ex) {
            throw new FiscalCommandException(MessageBundle.getInstance().getText("TShareableFiscalPrinter.Brak_parametrow_dla_funkcji_printRecPackage"), ex);
        }

        return response;
    }

    /**
     * Asks the printer for a subtotal of the current receipt. The packet is not read.
     */
    private Struct printSubTotal(Struct packet) {

        MapStruct response = new MapStruct();

        try {
            printer.printSubTotal();
            response.putBoolean("Result", Boolean.TRUE);
        } catch (PrinterException ex) {
            response.putBoolean("Result", Boolean.FALSE);
            response.putStruct("Exception", FiscalDataMapper.packException(ex));
        }

        return response;
    }

    /**
     * Asks the printer to print the cash total. The packet is not read.
     */
    private Struct printTotalCash(Struct packet) {

        MapStruct response = new MapStruct();

        try {
            printer.printTotalCash();
            response.putBoolean("Result", Boolean.TRUE);
        } catch (PrinterException ex) {
            response.putBoolean("Result", Boolean.FALSE);
            response.putStruct("Exception", FiscalDataMapper.packException(ex));
        }

        return response;
    }

    /**
     * Parses the whole Params struct into a ReportSource and prints it as a preliminary bill.
     */
    private Struct printPreliminaryBill(Struct packet)
            throws FiscalCommandException {

        MapStruct response = new MapStruct();

        try {
            ReportSource preBill = FiscalDataMapper.parseReceiptLists(packet.getStruct("Params"));

            try {
                printer.printPreliminaryBill(preBill);
                response.putBoolean("Result", Boolean.TRUE);
            } catch (PrinterException ex) {
                response.putBoolean("Result", Boolean.FALSE);
                response.putStruct("Exception", FiscalDataMapper.packException(ex));
            }
        } catch (Exception ex) {
            // The error text appends execPreliminaryBill to the generic missing-parameters
            // message, rather than using a per-function key.
            throw new FiscalCommandException(MessageBundle.getInstance().getText("TShareableFiscalPrinter.Brak_parametrow_dla_funkcji") + "execPreliminaryBill", ex);
        }

        return response;
    }

    /**
     * Parses Params into an Item and sends it to the printer's item handling.
     */
    private Struct printKitchenDoc(Struct packet)
            throws FiscalCommandException {

        MapStruct response = new MapStruct();

        try {

            Struct params = packet.getStruct("Params");
            Item o = FiscalDataMapper.parseOrder(params);
            Boolean result;

            try {
                // An item that is not stornoed goes straight to handleItem. A stornoed one is
                // first passed to submitOrder on a newly created OrderStore, and only a non-null
                // result is handed to the printer.
                if (!o.isStornoed()) {
                    printer.handleItem(o);
                    result = Boolean.TRUE;
                } else {
                    Item p = new OrderStore().submitOrder(o);
                    if (p != null) {
                        printer.handleItem(p);
                        result = Boolean.TRUE;
                    } else {
                        // A null result from submitOrder is reported as Result false without any
                        // Exception struct.
                        result = Boolean.FALSE;
                    }
                }
                response.putBoolean("Result", result);
            } catch (KitchenOrderException ex) {
                response.putBoolean("Result", Boolean.FALSE);
                response.putStruct("Exception", FiscalDataMapper.packErrorMessage(ex));
            }
        } catch (Exception ex) {
            throw new FiscalCommandException(MessageBundle.getInstance().getText("TShareableFiscalPrinter.Brak_parametrow_dla_funkcji") + "execPrintKitchenDoc", ex);
        }

        return response;
    }

    /**
     * Passes the order Number, Cashier and TableNo to notifyItemChanged. An OrderException is
     * packed with packOrderException.
     */
    private Struct printOrderNumber(Struct packet)
            throws FiscalCommandException {

        MapStruct response = new MapStruct();

        try {

            Struct params = packet.getStruct("Params");
            // The Integer is unboxed into int, so if getInteger returns null the
            // NullPointerException is wrapped by the outer catch.
            int orderId = params.getInteger("Number");
            String cashier = params.getString("Cashier");
            String tableNo = params.getString("TableNo");

            try {
                printer.notifyItemChanged(orderId, cashier, tableNo);
                response.putBoolean("Result", Boolean.TRUE);
            } catch (OrderException ex) {
                response.putBoolean("Result", Boolean.FALSE);
                response.putStruct("Exception", FiscalDataMapper.packOrderException(ex));
            }
        } catch (Exception ex) {
            throw new FiscalCommandException(MessageBundle.getInstance().getText("TShareableFiscalPrinter.Brak_parametrow_dla_funkcji") + "execPrintOrderNumber", ex);
        }

        return response;
    }

    /**
     * Prints a delivery document from the order number, driver, pickup and update flags, delivery
     * time, dining option and phone number.
     */
    private Struct printTransportOrder(Struct packet)
            throws FiscalCommandException {

        MapStruct response = new MapStruct();

        try {
            Struct params = packet.getStruct("Params");

            // Customer, DiningOption and DeliveryPhoneNumber are optional. Each is read only when
            // hasField finds it; otherwise the printer receives null in its place.
            TransportOrder.CustomerAddress address = null;
            if (params.hasField("Customer")) {
                address = FiscalDataMapper.parseAddress(params.getStruct("Customer"));
            }
            String orderNumber = params.getString("OrderNumber");
            String driverName = params.getString("DriverName");
            boolean pickup = params.getBoolean("IsCustomerPickup");
            boolean updateOnly = params.getBoolean("IsUpdate");
            // DeliveryDate, OrderNumber, DriverName and both flags are read without a hasField
            // check.
            CalendarDate deliveryTime = DateUtils.fromDate(params.getDate("DeliveryDate"));
            OrderType orderType = null;
            if (params.hasField("DiningOption")) {
                // The numeric DiningOption is converted to an OrderType through fromCode before
                // the call.
                orderType = OrderType.fromCode(params.getInteger("DiningOption").intValue());
            }
            String phoneNumber = null;
            if (params.hasField("DeliveryPhoneNumber")) {
                phoneNumber = params.getString("DeliveryPhoneNumber");
            }

            try {
                printer.printTransportOrder(
                        address,
                        orderNumber,
                        driverName,
                        pickup,
                        updateOnly,
                        deliveryTime,
                        orderType,
                        phoneNumber);
                response.putBoolean("Result", Boolean.TRUE);
            } catch (ItemProcessingException ex) {
                response.putBoolean("Result", Boolean.FALSE);
                response.putStruct("Exception", FiscalDataMapper.packItemProcessingException(ex));
            }
        } catch (Exception ex) {
            throw new FiscalCommandException(MessageBundle.getInstance().getText("TShareableFiscalPrinter.Brak_parametrow_dla_funkcji") + "execPrintTransportOrder", ex);
        }

        return response;
    }

    /**
     * Prints a payment terminal document from transaction data parsed out of Params. printRTAN,
     * printRTAP, printRTAS, printRTC, printRTD and printRTE differ only in the printer method they
     * call.
     */
    private Struct printRTAN(Struct packet) throws FiscalCommandException {

        MapStruct response = new MapStruct();

        try {
            Struct params = packet.getStruct("Params");

            PaymentTerminal.TransactionData transactionData = FiscalDataMapper.parseTransaction(params);

            // Copy is optional. Any exception thrown while reading it is swallowed, and the
            // default false stays.
            boolean copy = false;
            try {
                copy = params.getBoolean("Copy");
            } catch (Exception ex) {
                // Brak pola kopii
            }

            try {
                // printSummary receives the transaction and the copy flag. A
                // PaymentProcessException is packed with packPaymentException instead of
                // packException.
                printer.printSummary(transactionData, copy);
                response.putBoolean("Result", Boolean.TRUE);
            } catch (PaymentProcessException ex) {
                response.putBoolean("Result", Boolean.FALSE);
                response.putStruct("Exception", FiscalDataMapper.packPaymentException(ex));
            }
        } catch (Exception ex) {
            throw new FiscalCommandException(MessageBundle.getInstance().getText("TShareableFiscalPrinter.Brak_parametrow_dla_funkcji_stornoRecPackage"), ex);
        }

        return response;
    }

    /**
     * Same flow as printRTAN, ending in printLastTransaction with the parsed transaction and the
     * copy flag.
     */
    private Struct printRTAP(Struct packet) throws FiscalCommandException {

        MapStruct response = new MapStruct();

        try {
            Struct params = packet.getStruct("Params");

            PaymentTerminal.TransactionData transactionData = FiscalDataMapper.parseTransaction(params);

            // Copy again falls back to false whenever reading it throws.
            boolean copy = false;
            try {
                copy = params.getBoolean("Copy");
            } catch (Exception ex) {
                // Brak pola kopii
            }

            try {
                printer.printLastTransaction(transactionData, copy);
                response.putBoolean("Result", Boolean.TRUE);
            } catch (PaymentProcessException ex) {
                response.putBoolean("Result", Boolean.FALSE);
                response.putStruct("Exception", FiscalDataMapper.packPaymentException(ex));
            }
        } catch (Exception ex) {
            throw new FiscalCommandException(MessageBundle.getInstance().getText("TShareableFiscalPrinter.Brak_parametrow_dla_funkcji_stornoRecPackage"), ex);
        }

        return response;
    }

    /**
     * Same flow as printRTAN, ending in printCancellation.
     */
    private Struct printRTAS(Struct packet) throws FiscalCommandException {

        MapStruct response = new MapStruct();

        try {
            Struct params = packet.getStruct("Params");

            PaymentTerminal.TransactionData transactionData = FiscalDataMapper.parseTransaction(params);

            // Any exception from reading Copy leaves false.
            boolean copy = false;
            try {
                copy = params.getBoolean("Copy");
            } catch (Exception ex) {
                // Brak pola kopii
            }

            try {
                printer.printCancellation(transactionData, copy);
                response.putBoolean("Result", Boolean.TRUE);
            } catch (PaymentProcessException ex) {
                response.putBoolean("Result", Boolean.FALSE);
                response.putStruct("Exception", FiscalDataMapper.packPaymentException(ex));
            }
        } catch (Exception ex) {
            throw new FiscalCommandException(MessageBundle.getInstance().getText("TShareableFiscalPrinter.Brak_parametrow_dla_funkcji_stornoRecPackage"), ex);
        }

        return response;
    }

    /**
     * Same flow as printRTAN, ending in printZReport.
     */
    private Struct printRTC(Struct packet) throws FiscalCommandException {

        MapStruct response = new MapStruct();

        try {
            Struct params = packet.getStruct("Params");

            PaymentTerminal.TransactionData transactionData = FiscalDataMapper.parseTransaction(params);

            // Copy falls back to false when reading it throws.
            boolean copy = false;
            try {
                copy = params.getBoolean("Copy");
            } catch (Exception ex) {
                // Brak pola kopii
            }

            try {
                printer.printZReport(transactionData, copy);
                response.putBoolean("Result", Boolean.TRUE);
            } catch (PaymentProcessException ex) {
                response.putBoolean("Result", Boolean.FALSE);
                response.putStruct("Exception", FiscalDataMapper.packPaymentException(ex));
            }
        } catch (Exception ex) {
            throw new FiscalCommandException(MessageBundle.getInstance().getText("TShareableFiscalPrinter.Brak_parametrow_dla_funkcji_stornoRecPackage"), ex);
        }

        return response;
    }

    /**
     * Same flow as printRTAN, ending in printTransactionReceipt.
     */
    private Struct printRTD(Struct packet) throws FiscalCommandException {

        MapStruct response = new MapStruct();

        try {
            Struct params = packet.getStruct("Params");

            PaymentTerminal.TransactionData transactionData = FiscalDataMapper.parseTransaction(params);

            // Copy falls back to false when reading it throws.
            boolean copy = false;
            try {
                copy = params.getBoolean("Copy");
            } catch (Exception ex) {
                // Brak pola kopii
            }

            try {
                printer.printTransactionReceipt(transactionData, copy);
                response.putBoolean("Result", Boolean.TRUE);
            } catch (PaymentProcessException ex) {
                response.putBoolean("Result", Boolean.FALSE);
                response.putStruct("Exception", FiscalDataMapper.packPaymentException(ex));
            }
        } catch (Exception ex) {
            throw new FiscalCommandException(MessageBundle.getInstance().getText("TShareableFiscalPrinter.Brak_parametrow_dla_funkcji_stornoRecPackage"), ex);
        }

        return response;
    }

    /**
     * Same flow as printRTAN, ending in printCopy, which also receives the copy flag read here.
     */
    private Struct printRTE(Struct packet) throws FiscalCommandException {

        MapStruct response = new MapStruct();

        try {
            Struct params = packet.getStruct("Params");

            PaymentTerminal.TransactionData transactionData = FiscalDataMapper.parseTransaction(params);

            // Copy falls back to false when reading it throws.
            boolean copy = false;
            try {
                copy = params.getBoolean("Copy");
            } catch (Exception ex) {
                // Brak pola kopii
            }

            try {
                printer.printCopy(transactionData, copy);
                response.putBoolean("Result", Boolean.TRUE);
            } catch (PaymentProcessException ex) {
                response.putBoolean("Result", Boolean.FALSE);
                response.putStruct("Exception", FiscalDataMapper.packPaymentException(ex));
            }
        } catch (Exception ex) {
            throw new FiscalCommandException(MessageBundle.getInstance().getText("TShareableFiscalPrinter.Brak_parametrow_dla_funkcji_stornoRecPackage"), ex);
        }

        return response;
    }

    /**
     * Reverses a sale line on the receipt under ReceiptId. It reads the same fields as
     * printRecItem except DescriptionTab, Barcode and Online, and calls the printer's
     * stornoRecItem.
     */
    private Struct stornoRecItem(Struct packet) throws FiscalCommandException {

        MapStruct response = new MapStruct();

        try {
            Struct params = packet.getStruct("Params");

            // As in printRecItem, an unknown id reaches the printer as a null receipt.
            FiscalPrinter.Receipt marker = findReceipt(params.getInteger("ReceiptId"));
            String description = params.getString("Name");
            String unitName = params.getString("UnitName");
            FiscalPrinter.VatRate vatRate = FiscalDataMapper.parseVatRateValue(params.getStruct("VatRate"));
            Decimal qty = Amounts.fromDecimal(params.getBigDecimal("Amount"));
            Decimal unitPrice = Amounts.fromDecimal(params.getBigDecimal("Price"));
            FiscalPrinter.Discount discount = FiscalDataMapper.parsePayment(params.getStruct("Discount"));

            try {
                printer.stornoRecItem(
                        marker,
                        description,
                        unitName,
                        vatRate,
                        qty,
                        unitPrice,
                        discount);
                response.putBoolean("Result", Boolean.TRUE);
            } catch (PrinterException ex) {
                response.putBoolean("Result", Boolean.FALSE);
                response.putStruct("Exception", FiscalDataMapper.packException(ex));
            }
        } catch (Exception ex) {
            throw new FiscalCommandException(MessageBundle.getInstance().getText("TShareableFiscalPrinter.Brak_parametrow_dla_funkcji_printRecItem"), ex);
        }

        return response;
    }

    /**
     * Reverses a package line. No discount is read, so stornoRecPackage receives only the receipt,
     * the name, the quantity and the unit price.
     */
    private Struct stornoRecPackage(Struct packet)
            throws FiscalCommandException {

        MapStruct response = new MapStruct();

        try {
            Struct params = packet.getStruct("Params");

            FiscalPrinter.Receipt marker = findReceipt(params.getInteger("ReceiptId"));
            String description = params.getString("Name");
            Decimal qty = Amounts.fromDecimal(params.getBigDecimal("Amount"));
            Decimal unitPrice = Amounts.fromDecimal(params.getBigDecimal("Price"));

            try {
                printer.stornoRecPackage(marker, description, qty, unitPrice);
                response.putBoolean("Result", Boolean.TRUE);
            } catch (PrinterException ex) {
                response.putBoolean("Result", Boolean.FALSE);
                response.putStruct("Exception", FiscalDataMapper.packException(ex));
            }
        } catch (Exception ex) {
            throw new FiscalCommandException(MessageBundle.getInstance().getText("TShareableFiscalPrinter.Brak_parametrow_dla_funkcji_stornoRecPackage"), ex);
        }

        return response;
    }

    /**
     * Opens an invoice receipt with beginReceipt and registers it in the same map as fiscal
     * receipts. vatInvoicePrintItem and vatInvoiceEnd then find it through the same ReceiptId
     * lookup.
     */
    private Struct vatInvoiceBegin(Struct packet)
            throws FiscalCommandException {

        MapStruct response = new MapStruct();
        MapStruct returnData = new MapStruct();

        try {
            Struct params = packet.getStruct("Params");

            FiscalPrinter.Cashier operator = FiscalDataMapper.createOperator(
                    params.getString("OperatorName"),
                    params.getString("OperatorFirstName"),
                    params.getString("OperatorFamilyName"));
            String ecrNumber = params.getString("EcrNumber");
            String registerNumber = params.getString("SystemNo");
            // ShopInfo is parsed into FiscalSettings. Buyer and Customer are parsed into two
            // separate addresses, passed as buyer and recipient.
            FiscalSettings shop = FiscalDataMapper.parseShopSettings(
                    params.getStruct("ShopInfo"));

            String invoiceId = params.getString("InvoiceNo");
            String formName = params.getString("PaymentForm");
            // PaymentDate is converted to a CalendarDate and passed as the due date alongside the
            // InvoiceNo and PaymentForm text.
            CalendarDate dueDate = DateUtils.fromDate(params.getDate("PaymentDate"));
            FiscalPrinter.Address buyer = FiscalDataMapper.parseCompany(
                    params.getStruct("Buyer"));
            FiscalPrinter.Address recipient = FiscalDataMapper.parseCompany(
                    params.getStruct("Customer"));
            String description = params.getString("Comment");

            try {
                FiscalPrinter.Receipt marker = printer.beginReceipt(
                        operator,
                        ecrNumber,
                        registerNumber,
                        shop,
                        invoiceId,
                        formName,
                        dueDate,
                        buyer, recipient, description, null, null);
                // As in beginFiscalReceipt, an id is taken only after the printer has opened the
                // receipt, and it is returned as TransactionId.
                returnData.putInteger("TransactionId", storeReceipt(marker));
                response.putBoolean("Result", Boolean.TRUE);
                response.putStruct("Return", returnData);
            } catch (PrinterException ex) {
                response.putBoolean("Result", Boolean.FALSE);
                response.putStruct("Exception", FiscalDataMapper.packException(ex));
            }
        } catch (Exception ex) {
            throw new FiscalCommandException(MessageBundle.getInstance().getText("TShareableFiscalPrinter.Brak_parametrow_dla_funkcji_beginFiscalReceipt"), ex);
        }

        return response;
    }

    /**
     * Closes an invoice receipt through endReceipt, with the same arguments that endFiscalReceipt
     * gives finishReceipt. The registry entry is removed only on success.
     */
    private Struct vatInvoiceEnd(Struct packet)
            throws FiscalCommandException {

        MapStruct response = new MapStruct();

        try {
            Struct params = packet.getStruct("Params");

            Integer marcherId = params.getInteger("ReceiptId");
            FiscalPrinter.Receipt marker = findReceipt(marcherId);
            Decimal paidAmount = Amounts.fromDecimal(params.getBigDecimal("Total"));
            FiscalPrinter.Discount discount = FiscalDataMapper.parsePayment(params.getStruct("Discount"));
            FiscalPrinter.SaleItem[] paymentInfo = FiscalDataMapper.parsePaymentTotalsList(params.getTable("PaymentInfo"));
            FiscalPrinter.AdditionalInfo[] exTransInfo = FiscalDataMapper.unpackCommands(params.getTable("ExtTransInfo"));

            try {
                printer.endReceipt(
                        marker,
                        paidAmount,
                        discount,
                        paymentInfo,
                        exTransInfo);
                response.putBoolean("Result", Boolean.TRUE);
                // After a failed endReceipt the entry stays, so the same ReceiptId still resolves
                // on a later request.
                removeReceipt(marcherId);
            } catch (PrinterException ex) {
                response.putBoolean("Result", Boolean.FALSE);
                response.putStruct("Exception", FiscalDataMapper.packException(ex));
            }
        } catch (UdrException ex) {
            throw new FiscalCommandException(MessageBundle.getInstance().getText("TShareableFiscalPrinter.Brak_parametrow_dla_funkcji_endFiscalReceipt"), ex);
        } catch (RuntimeException ex) {
            // Runtime failures keep their own message, as in endFiscalReceipt.
            throw new FiscalCommandException(ex.getMessage(), ex);
        }

        return response;
    }

    /**
     * Prints a complete invoice in one request, without the receipt registry. Data is parsed into
     * a PrinterModel and handed to queryStatus along with the PaymentInfo totals and the Copy
     * flag.
     */
    private Struct vatInvoice(Struct packet) throws FiscalCommandException {

        MapStruct response = new MapStruct();

        try {
            Struct params = packet.getStruct("Params");

            PrinterModel invoice = FiscalDataMapper.parseReceipt(params.getStruct("Data"));
            FiscalPrinter.SaleItem[] paymentInfo = FiscalDataMapper.parsePaymentTotalsList(params.getTable("PaymentInfo"));
            // Unlike the terminal handlers, Copy has no fallback here; a failure while reading it
            // ends the request with FiscalCommandException.
            boolean printDuplicate = params.getBoolean("Copy");

            try {
                printer.queryStatus(invoice, paymentInfo, printDuplicate);
                response.putBoolean("Result", Boolean.TRUE);
            } catch (PrinterException ex) {
                response.putBoolean("Result", Boolean.FALSE);
                response.putStruct("Exception", FiscalDataMapper.packException(ex));
            }
        } catch (UdrException ex) {
            throw new FiscalCommandException(MessageBundle.getInstance().getText("TShareableFiscalPrinter.Brak_parametrow_dla_funkcji_endFiscalReceipt"), ex);
        } catch (RuntimeException ex) {
            throw new FiscalCommandException(ex.getMessage(), ex);
        }

        return response;
    }

    /**
     * Adds a line to an invoice receipt through printRecord. The two trailing arguments are passed
     * as null, and DescriptionTab, Barcode and Online are not read, unlike in printRecItem.
     */
    private Struct vatInvoicePrintItem(Struct packet)
            throws FiscalCommandException {

        MapStruct response = new MapStruct();

        try {
            Struct params = packet.getStruct("Params");

            // The receipt is looked up in the shared registry, so an id returned by
            // vatInvoiceBegin resolves here in the same way a fiscal receipt id does.
            FiscalPrinter.Receipt marker = findReceipt(params.getInteger("ReceiptId"));
            String description = params.getString("Name");
            String unitName = params.getString("UnitName");
            FiscalPrinter.VatRate vatRate = FiscalDataMapper.parseVatRateValue(params.getStruct("VatRate"));
            Decimal qty = Amounts.fromDecimal(params.getBigDecimal("Amount"));
            Decimal unitPrice = Amounts.fromDecimal(params.getBigDecimal("Price"));
            FiscalPrinter.Discount discount = FiscalDataMapper.parsePayment(params.getStruct("Discount"));

            try {
                printer.printRecord(
                        marker,
                        description,
                        unitName,
                        vatRate,
                        qty,
                        unitPrice,
                        discount,
                        null,
                        null);
                response.putBoolean("Result", Boolean.TRUE);
            } catch (PrinterException ex) {
                response.putBoolean("Result", Boolean.FALSE);
                response.putStruct("Exception", FiscalDataMapper.packException(ex));
            }
        } catch (Exception ex) {
            throw new FiscalCommandException(MessageBundle.getInstance().getText("TShareableFiscalPrinter.Brak_parametrow_dla_funkcji_printRecItem"), ex);
        }

        return response;
    }

    /**
     * Metoda realizuje żądanie o podanym kodzie.
     *
     * @return struktura <code>Struct</code> z danymi zwrotnymi
     * @throws FiscalCommandException gdy brak kodu lub parametrów funkcji albo
     * funkcja nie jest obsługiwana
     */
    @Override
    public Struct execute(ResultProducer.Callback producer)
            throws FiscalCommandException {

        // The callback supplies the request itself and, once installed as listener, also receives
        // printer messages. This line is outside the try, so a failure here is neither wrapped nor
        // followed by the listener reset.
        Struct packet = producer.getResult();

        try {
            // The callback is installed before dispatch, so printer messages produced while the
            // handler runs reach it.
            setListener(producer);
            String funcName = packet.getString("Function");

            // parseCommand maps the Function text to the enum used in this switch. A null result
            // would throw NullPointerException at the switch, which ends up as the generic
            // missing-function-code error.
            switch (FiscalDataMapper.parseCommand(funcName)) {
                case beginFiscalReceipt:
                    return beginFiscalReceipt(packet);

                case cancelReceipt:
                    return cancelReceipt(packet);

                case cashIn:
                    return cashIn(packet);

                case cashOut:
                    return cashOut(packet);

                case endFiscalReceipt:
                    return endFiscalReceipt(packet);

                case getDeviceDateTime:
                    return getDeviceDateTime(packet);

                case getMaxLinesCount:
                    return getMaxLinesCount(packet);

                case getPrinterStatus:
                    return getPrinterStatus(packet);

                case getRecItemRoundupMethod:
                    return getRecItemRoundupMethod(packet);

                case initialize:
                    return initialize(packet);

                case isCashCalculated:
                    return isCashCalculated(packet);

                case isDepositAsOnlyItemAllowed:
                    return isDepositAsOnlyItemAllowed(packet);

                case isDepositInFirstLineAllowed:
                    return isDepositInFirstLineAllowed(packet);

                case isDepositReturnedInFirstLineAllowed:
                    return isDepositReturnedInFirstLineAllowed(packet);

                case isInTransaction:
                    return isInTransaction(packet);

                case isPackageFractionalQuantityAllowed:
                    return isPackageFractionalQuantityAllowed(packet);

                case isVatInvoiceSupported:
                    return isVatInvoiceSupported(packet);

                case isZeroTotalizersAllowed:
                    return isZeroTotalizersAllowed(packet);

                case openDrawer:
                    return openDrawer(packet);

                case operatorLogOff:
                    return operatorLogOff(packet);

                case operatorLogOn:
                    return operatorLogOn(packet);

                case paperFeed:
                    return paperFeed(packet);

                case printCustomReport:
                    return printCustomReport(packet);

                case printDailyReport:
                    return printDailyReport(packet);

                case printPeriodicReport:
                    return printPeriodicReport(packet);

                case printRecItem:
                    return printRecItem(packet);

                case printRecPackage:
                    return printRecPackage(packet);

                case printSubTotal:
                    return printSubTotal(packet);

                case printTotalCash:
                    return printTotalCash(packet);

                case printPreliminaryBill:
                    return printPreliminaryBill(packet);

                case printKitchenDoc:
                    return printKitchenDoc(packet);

                case printOrderNumber:
                    return printOrderNumber(packet);

                case printTransportOrder:
                    return printTransportOrder(packet);

                case printRTAN:
                    return printRTAN(packet);

                case printRTAP:
                    return printRTAP(packet);

                case printRTAS:
                    return printRTAS(packet);
                case printRTC:
                    return printRTC(packet);

                case printRTD:
                    return printRTD(packet);

                case printRTE:
                    return printRTE(packet);

                case stornoRecItem:
                    return stornoRecItem(packet);

                case stornoRecPackage:
                    return stornoRecPackage(packet);

                case displayMessage:
                    return displayMessage(packet);

                case vatInvoiceBegin:
                    return vatInvoiceBegin(packet);

                case vatInvoicePrintItem:
                    return vatInvoicePrintItem(packet);

                case vatInvoiceEnd:
                    return vatInvoiceEnd(packet);

                case vatInvoice:
                    return vatInvoice(packet);
                default:
                    // An enum value without a case here is rejected, with the function name
                    // appended to the localized not-supported message.
                    throw new FiscalCommandException(MessageBundle.getInstance().getText("TShareableFiscalPrinter.Funkcja_nie_obslugiwana_") + funcName);
            }
        } catch (FiscalCommandException ex) {
            // Handler exceptions already carry a specific message, so they are rethrown unchanged
            // rather than rewrapped by the next clause.
            throw ex;
        } catch (Exception ex) {
            // Any other failure, for example one while reading Function, is reported with the
            // generic missing-function-code message and the original exception as its cause.
            throw new FiscalCommandException(MessageBundle.getInstance().getText("TShareableFiscalPrinter.Brak_kodu_funkcji"), ex);
        } finally {
            // The reset runs after the handler has produced its reply, so messages emitted during
            // handling still reach the callback, while later ones find no listener and are
            // dropped.
            setListener(null);
        }
    }
}
