/*
 * Forwards fiscal-printer operations to a remote service. Each working method builds a named
 * command with FiscalDataMapper, adds a "Params" map, sends it through the PrinterSession and
 * checks the reply with parseResult; on failure it lets rethrowRemoteException raise the server's
 * error. Receipts and VAT invoices are tracked by opaque Receipt markers mapped to server-issued
 * transaction ids: begin methods open the session and register a marker, item methods look the id
 * up, and finish methods release the session and drop the marker. Capability queries ask the
 * server once, cache the answer and fall back to false, zero or in-price discounting on any
 * failure. Many interface methods are empty or return fixed values.
 */
package fiscal.printer2;

import app.db.result.MapStruct;
import app.db.result.Struct;
import app.db.result.UdrException;
import app.info.Quad;
import app.print.template.TemplateContext;
import app.rules.OrderType;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import coupon.Coupon;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Decimal;
import fiscal.settings.FiscalSettings;
import io.printer.connection.AppLogger;
import item.TransportOrder;
import fiscal.printer2.FiscalDataMapper.FiscalCommand;
import item.Item;
import item.ItemProcessingException;
import item.KitchenOrderException;
import item.OrderException;
import service.Bundle2;
import service.Executor;
import java.util.concurrent.ConcurrentHashMap;

class RemoteFiscalPrinter implements FiscalPrinter {

	/**
	 * The constructor replaces a null session with UninitializedConnection, so this field is never
	 * null afterwards and calls fail with PrinterFailure rather than NullPointerException.
	 */
	private PrinterSession connection = null;
	/**
	 * Maps each marker handed out by addTransaction to the server's transaction id. An entry lives
	 * from a successful begin call until a successful finishReceipt or endReceipt.
	 */
	private ConcurrentHashMap<Receipt,Integer> transactionIds = new ConcurrentHashMap<Receipt,Integer>();
	/**
	 * Each value/Loaded pair below caches one server answer. The Loaded flag is set even when the
	 * query fails, so a failure is cached as well and never retried. Nothing in this class clears
	 * these flags.
	 */
	private int cachedMaxLinesCount = 0;
	private boolean maxLinesLoaded = false;
	private boolean fractionalLoaded = false;
	private boolean fractionalAllowed = false;
	private boolean cashCalculatedLoaded = false;
	private boolean cashCalculated = false;
	private boolean depositOnlyLoaded = false;
	private boolean depositOnlyAllowed = false;
	private boolean zeroTotalizersLoaded = false;
	private boolean zeroTotalizersAllowed = false;
	private boolean depositFirstLoaded = false;
	private boolean depositFirstAllowed = false;
	private boolean depositReturnedLoaded = false;
	private boolean depositReturnedAllowed = false;
	private boolean roundupLoaded = false;
	/**
	 * Starts as in-price and stays so until getDiscountMode has read a recognised answer from the
	 * server.
	 */
	private DiscountMode roundupMethod = FiscalPrinter.DiscountMode.DISCOUNT_IN_PRICE;
	private boolean vatSupportedLoaded = false;
	private boolean vatSupported = false;
	/**
	 * Read by DisplayListener each time a server message arrives; while null, messages are
	 * answered with bundle text instead of being shown.
	 */
	private LinePrinter listener = null;

	/**
	 * Only a real session gets a DisplayListener here. The placeholder ignores listeners anyway,
	 * and setListener registers a fresh one later.
	 */
	public RemoteFiscalPrinter(AppLogger logger, PrinterSession connection) {
		if (connection == null) {
			this.connection = new UninitializedConnection();
		} else {
			this.connection = connection;
			connection.setListener(new DisplayListener());
		}
	}
	
	
	/**
	 * Drops the marker so later item calls with it fail the id check; removing an unknown marker
	 * does nothing.
	 */
	private void removeTransactionId(Receipt transaction) {
		transactionIds.remove(transaction);
	}
	
	/**
	 * The marker is a fresh anonymous Receipt with no data of its own; the server id lives only in
	 * the map. A null id makes ConcurrentHashMap.put throw NullPointerException, which both begin
	 * methods wrap in PrinterException through their catch of Exception.
	 */
	private Receipt addTransaction(Integer id) {
		Receipt marker = new Receipt(){};
		transactionIds.put(marker,id);
		return marker;
	}
	
    /**
     * Returns null for a marker that was never registered or has already been finished, and
     * callers turn that into PrinterException before anything is sent.
     */
    private Integer findTransactionId(Receipt transaction) {
        return transactionIds.get(transaction);
    }

	
	@Override
	public void printTotalCash() throws PrinterException {

		try {

			// No "Params" map is attached; the bare command is sent.
			MapStruct value = FiscalDataMapper.packCommand(FiscalCommand.printTotalCash);
			Struct result = connection.send(value);
			// If rethrowRemoteException returns without throwing, the method ends normally as if
			// the command had succeeded.
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

		} catch (ConnectionException ex) {
			throw new PrinterException("TRemoteFiscalPrinter::printTotalCash(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PrinterException("TRemoteFiscalPrinter::printTotalCash(): "+ex.getMessage(), ex);
		}

	}

	@Override
	public int getCharsPerLine() {
		// No query is made; the width is fixed at zero.
		return 0;
	}

	@Override
	public int getDefaultWidth() {
		// No command asks the server for its width: as getCharsPerLine.
		return getCharsPerLine();
	}

	@Override
	public void printPlnPayment(Cashier operator, String posId, Decimal value, String name, String desc) throws PrinterException {
		
		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.cashIn);
			MapStruct params = new MapStruct();
			params.putString("OperatorName", new String(operator.getName()));
			params.putString("OperatorFirstName", new String(operator.getFirstName()));
			params.putString("OperatorFamilyName", new String(operator.getFamilyName()));
			params.putString("EcrNumber", new String(posId));
			params.putDecimal("Value", value.toBigDecimal());
			params.putString("CustomerName", new String(name));
			params.putString("Comment", new String(desc));
			command.putStruct("Params", params);
			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

		} catch (ConnectionException ex) {
			throw new PrinterException("TRemoteFiscalPrinter::cashIn(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PrinterException("TRemoteFiscalPrinter::cashIn(): "+ex.getMessage(), ex);
		}
		
	}

	@Override
	public void printCashierReport(ReceiptInfo listener) {
	}

	@Override
	public void printFiscalReportByNumbers(int header, int invoice, ReportType fullReport) {
	}

	@Override
	public Receipt beginTransaction(Cashier operator, String orderNo, String name, boolean fisw, Flight header, Callback buffer, String cashier) throws PrinterException {
		
		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.beginFiscalReceipt);
			MapStruct params = new MapStruct();
			params.putString("OperatorName", new String(operator.getName()));
			params.putString("OperatorFirstName", new String(operator.getFirstName()));
			params.putString("OperatorFamilyName", new String(operator.getFamilyName()));
			params.putString("EcrNumber", new String(orderNo));
			params.putString("SystemNo", new String(name));
			params.putString("ShopNo", new String(cashier));
			command.putStruct("Params", params);

			// The session is opened before the begin command and held for the whole receipt;
			// finishReceipt and cancelReceipt release it.
			connection.open();
			Struct result = connection.send(command);
			// On success the server's TransactionId from the Return struct becomes the key of a
			// new marker.
			if (FiscalDataMapper.parseResult(result)) {
				Struct ret = result.getStruct("Return");
				Integer id = ret.getInteger("TransactionId");
				return addTransaction(id);
			} else {
				FiscalDataMapper.rethrowRemoteException(result);
				// Reached only when the server reports failure but rethrowRemoteException returns,
				// so the caller never receives a null marker.
				throw new PrinterException(MessageBundle
						.getInstance()
							.getText("TRemoteFiscalPrinter.TRemoteFiscalPrinterbeginFiscalReceipt()_Nie_otrzymano_identyfikatora_transakcji_pomimo_braku_zgloszonego_bledu"));
			}
			
		} catch (ConnectionException ex) {
			throw new PrinterException("TRemoteFiscalPrinter::beginFiscalReceipt(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PrinterException("TRemoteFiscalPrinter::beginFiscalReceipt(): "+ex.getMessage(), ex);
		} catch (PrinterException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PrinterException("TRemoteFiscalPrinter::beginFiscalReceipt(): "+ex.getMessage(), ex);
		}

	}

	@Override
	public void printTransactionReceipt(PaymentTerminal.TransactionData data, boolean spyAllowed) throws PaymentProcessException {
		
		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.printRTD);
			MapStruct printData = FiscalDataMapper.packTransaction(data, spyAllowed);
			command.putStruct("Params", printData);
			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

		} catch (PrinterException ex) {
			throw new PaymentProcessException("TRemoteFiscalPrinter::printRTD(): "+ex.getMessage(), ex);
		} catch (ConnectionException ex) {
			throw new PaymentProcessException("TRemoteFiscalPrinter::printRTD(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PaymentProcessException("TRemoteFiscalPrinter::printRTD(): "+ex.getMessage(), ex);
		}
		
	}

	@Override
	public Receipt beginReceipt(Cashier operator, String name, String invoiceNo, FiscalSettings settings,
			String recvDate, String code, CalendarDate saleDate, Address buyerData, Address payerData, String number, InvoiceInfo header,
			Callback endType) throws PrinterException {
		
		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.vatInvoiceBegin);
			MapStruct params = new MapStruct();
			params.putString("OperatorName", new String(operator.getName()));
			params.putString("OperatorFirstName", new String(operator.getFirstName()));
			params.putString("OperatorFamilyName", new String(operator.getFamilyName()));
			params.putString("EcrNumber", new String(name));
			params.putString("SystemNo", new String(invoiceNo));
			// The shop settings are packed into a nested ShopInfo struct rather than flat fields.
			params.putStruct("ShopInfo", FiscalDataMapper.packShopSettings(settings));
			params.putString("InvoiceNo", new String(recvDate));
			params.putString("PaymentForm", new String(code));
			// A null saleDate throws NullPointerException here, and the catch of Exception turns
			// it into PrinterException.
			params.putDate("PaymentDate", saleDate.toDate());
			// Buyer and Customer keys are left out entirely when their address is null, rather
			// than being sent empty.
			if (buyerData != null) {
				params.putStruct("Buyer", FiscalDataMapper.packCompany(buyerData));
			}
			if (payerData != null) {
				params.putStruct("Customer", FiscalDataMapper.packCompany(payerData));
			}
			params.putString("Comment", new String(number));
			command.putStruct("Params", params);

			connection.open();
			Struct result = connection.send(command);
			if (FiscalDataMapper.parseResult(result)) {
				Struct ret = result.getStruct("Return");
				Integer id = ret.getInteger("TransactionId");
				return addTransaction(id);
			} else {
				FiscalDataMapper.rethrowRemoteException(result);
				throw new PrinterException(MessageBundle
						.getInstance()
							.getText("TRemoteFiscalPrinter.TRemoteFiscalPrintervatInvoiceBegin()_Nie_otrzymano_identyfikatora_transakcji_pomimo_braku_zgloszonego_bledu"));
			}
			
		} catch (ConnectionException ex) {
			throw new PrinterException("TRemoteFiscalPrinter::vatInvoiceBegin(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PrinterException("TRemoteFiscalPrinter::vatInvoiceBegin(): "+ex.getMessage(), ex);
		} catch (PrinterException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PrinterException("TRemoteFiscalPrinter::vatInvoiceBegin(): "+ex.getMessage(), ex);
		}
			
	}

	@Override
	public boolean isPackageFractionalQuantityAllowed() {
		
		if (!fractionalLoaded) {

			try {

				MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.isPackageFractionalQuantityAllowed);
				Struct result = connection.send(command);
				if (FiscalDataMapper.parseResult(result)) {
					Struct ret = result.getStruct("Return");
					// A missing IsPackageFractionalQuantityAllowed value fails to unbox, and the
					// catch of Exception below stores false.
					fractionalAllowed = ret.getBoolean("IsPackageFractionalQuantityAllowed");
				} else {
					fractionalAllowed = false;
				}

			} catch (ConnectionException ex) {
				fractionalAllowed = false;
			} catch (PrinterFailure ex) {
				fractionalAllowed = false;
			} catch (Exception ex) {
				fractionalAllowed = false;
			}
			fractionalLoaded = true;

		}
		
		return fractionalAllowed;
		
	}

	@Override
	public void printPreliminaryBill(ReportSource source) throws PrinterException {
		
		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.printPreliminaryBill);
			MapStruct printData = new MapStruct();
			printData.putTable("RecItems", FiscalDataMapper.packItems(source.getTotalizerItems()));
			printData.putTable("RecPackagesReturned", FiscalDataMapper.packPackages(source.getInvoiceItems()));
			printData.putTable("RecPackagesSold", FiscalDataMapper.packPackageItems(source.getReceiptItems()));
			printData.putTable("RecVatTable", FiscalDataMapper.packVatRateEntries(source.getPaymentItems()));
			command.putStruct("Params", printData);
			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

		} catch (ConnectionException ex) {
			throw new PrinterException("TRemoteFiscalPrinter::printPreliminaryBill(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PrinterException("TRemoteFiscalPrinter::printPreliminaryBill(): "+ex.getMessage(), ex);
		} catch (PrinterException ex) {
			throw new PrinterException("TRemoteFiscalPrinter::printPreliminaryBill(): "+ex.getMessage(), ex);
		} catch (Exception ex) {
			throw new PrinterException("TRemoteFiscalPrinter::printPreliminaryBill(): "+ex.getMessage(), ex);
		}
		
	}

	@Override
	public void printAdvance(Receipt entry, boolean reverse, String barcode, VatRate stock, Decimal name, Decimal amount) {
	}

	@Override
	public boolean isCashCalculated() {
		
		if (!cashCalculatedLoaded) {

			try {

				MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.isCashCalculated);
				Struct result = connection.send(command);
				if (FiscalDataMapper.parseResult(result)) {
					Struct ret = result.getStruct("Return");
					cashCalculated = ret.getBoolean("IsCashCalculated");
				} else {
					cashCalculated = false;
				}

			} catch (ConnectionException ex) {
				cashCalculated = false;
			} catch (PrinterFailure ex) {
				cashCalculated = false;
			} catch (Exception ex) {
				cashCalculated = false;
			}
			cashCalculatedLoaded = true;
		}
		
		return cashCalculated;

	}

	@Override
	public void printItem(Receipt transaction, String name, String unit, VatRate rate, Decimal qty, Decimal price, Discount discount, String[] infoLines, String barcode, boolean canceled)
			throws PrinterException {

		Integer id = findTransactionId(transaction);
		if (id == null) {
			throw new PrinterException(
					 MessageBundle
					.getInstance()
						.getText("TRemoteFiscalPrinter.Nieprawidlowy_identyfikator_transakcji"));
		}

		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.printRecItem);
			MapStruct params = new MapStruct();
			params.putInteger("ReceiptId", id);
			params.putString("Name", new String(name));
			params.putString("UnitName", new String(unit));
			params.putStruct("VatRate", FiscalDataMapper.packVatRate(rate));
			params.putDecimal("Amount", qty.toBigDecimal());
			params.putDecimal("Price", price.toBigDecimal());
			// The Discount is packed by packPayment into a nested struct, as in the other line and
			// finish commands.
			params.putStruct("Discount", FiscalDataMapper.packPayment(discount));
			// infoLines travel as the DescriptionTab table; barcode is sent as a plain string.
			params.putTable("DescriptionTab", FiscalDataMapper.packDescriptions(infoLines));
			params.putString("Barcode", new String(barcode));
			params.putBoolean("Online", canceled);
			command.putStruct("Params", params);
			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

		} catch (ConnectionException ex) {
			throw new PrinterException("TRemoteFiscalPrinter::printRecItem(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PrinterException("TRemoteFiscalPrinter::printRecItem(): "+ex.getMessage(), ex);
		} catch (PrinterException ex) {
			// Passed through unchanged so the catch of Exception does not double-wrap it; that
			// catch still turns a NullPointerException from a null string argument into
			// PrinterException.
			throw ex;
		} catch (Exception ex) {
			throw new PrinterException("TRemoteFiscalPrinter::printRecItem(): "+ex.getMessage(), ex);
		}

	}

	@Override
	public void printReport(PaymentTerminal.ReportData data, PaymentTerminal.ReceiptFormat head) {
	}

	@Override
	public void operatorLogOff(Cashier operator, String posId) throws PrinterException {
		
		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.operatorLogOff);
			MapStruct params = new MapStruct();
			params.putString("OperatorName", new String(operator.getName()));
			params.putString("OperatorFirstName", new String(operator.getFirstName()));
			params.putString("OperatorFamilyName", new String(operator.getFamilyName()));
			params.putString("EcrNumber", new String(posId));
			command.putStruct("Params", params);
			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

		} catch (ConnectionException ex) {
			throw new PrinterException("TRemoteFiscalPrinter::operatorLogOff(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PrinterException("TRemoteFiscalPrinter::operatorLogOff(): "+ex.getMessage(), ex);
		}
		
	}
	

	@Override
	public void configure(boolean resetPayment, boolean logging, String desc) {
	}

	@Override
	public void apply(Quad quad) {
	}

	@Override
	public void printAdvanceCopy(Receipt entry, boolean reverse, String barcode, VatRate stock, Decimal name, Decimal amount) {
	}

	@Override
	public void execute(Bundle2 flows, TemplateContext address, Executor.Checkable order) {
	}

	@Override
	public void applyCoupon(Coupon coupon, String text) {
	}

	@Override
	public void printLines(PrintLine[] lines) {
	}

	@Override
	public void joinFiscalThread() {
	}

	@Override
	public void programVatRates(VatRate[] rates) {
	}

	@Override
	public void printTransportOrder(TransportOrder.CustomerAddress address, String number, String name, boolean status, boolean canceled, CalendarDate pickup, OrderType type, String phoneNumber)
		throws ItemProcessingException {
		
		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.printTransportOrder);
			MapStruct params = new MapStruct();
			if (address != null) {
				params.putStruct("Customer", FiscalDataMapper.packAddress(address));
			}
			params.putString("OrderNumber", new String(number));
			params.putString("DriverName", new String(name));
			params.putBoolean("IsCustomerPickup", status);
			params.putBoolean("IsUpdate", canceled);
			params.putDate("DeliveryDate", pickup.toDate());
			if (type != null) {
				// The dining option is sent as the numeric code from OrderType.getCode, not as a
				// name.
				params.putInteger("DiningOption", type.getCode());
			}
			if (phoneNumber != null) {
				params.putString("DeliveryPhoneNumber", phoneNumber);
			}
			command.putStruct("Params", params);
			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

		} catch (ConnectionException ex) {
			throw new ItemProcessingException("TRemoteFiscalPrinter::printTransportOrder(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new ItemProcessingException("TRemoteFiscalPrinter::printTransportOrder(): "+ex.getMessage(), ex);
		} catch (PrinterException ex) {
			throw new ItemProcessingException("TRemoteFiscalPrinter::printTransportOrder(): "+ex.getMessage(), ex);
		}
		
	}

	@Override
	public int getMaxLinesCount() {
		
		if (!maxLinesLoaded) {

			try {

				MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.getMaxLinesCount);
				Struct result = connection.send(command);
				if (FiscalDataMapper.parseResult(result)) {
					Struct ret = result.getStruct("Return");
					cachedMaxLinesCount = ret.getInteger("MaxLinesCount");
				} else {
					cachedMaxLinesCount = 0;
				}

			} catch (ConnectionException ex) {
				cachedMaxLinesCount = 0;
			} catch (PrinterFailure ex) {
				cachedMaxLinesCount = 0;
			} catch (Exception ex) {
				cachedMaxLinesCount = 0;
			}
			maxLinesLoaded = true;

		}
		
		return cachedMaxLinesCount;

	}

	@Override
	public void printPeriodicReport(CalendarDate startDate, CalendarDate endDate, ReportType type)
		throws PrinterException {

		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.printPeriodicReport);
			MapStruct params = new MapStruct();
			params.putDate("StartDate", startDate.toDate());
			params.putDate("EndDate", endDate.toDate());
			// FULL is sent as Type 0 and SUMMARY as Type 1; any other report type leaves Type out.
			// A null type throws NullPointerException at the switch, which is not caught.
			switch (type) {
			case FULL:
				Integer fullType = new Integer(0);
				params.putInteger("Type", fullType);
				break;
			case SUMMARY:
				Integer summaryType = new Integer(1);
				params.putInteger("Type", summaryType);
			}
			command.putStruct("Params", params);
			
			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

		} catch (ConnectionException ex) {
			throw new PrinterException("TRemoteFiscalPrinter::printPeriodicReport(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PrinterException("TRemoteFiscalPrinter::printPeriodicReport(): "+ex.getMessage(), ex);
		}

	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public void printCancellation(PaymentTerminal.TransactionData data, boolean spyAllowed) throws PaymentProcessException {

		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.printRTAS);
			MapStruct printData = FiscalDataMapper.packTransaction(data, spyAllowed);
			command.putStruct("Params", printData);
			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

		} catch (PrinterException ex) {
			throw new PaymentProcessException("TRemoteFiscalPrinter::printRTAS(): "+ex.getMessage(), ex);
		} catch (ConnectionException ex) {
			throw new PaymentProcessException("TRemoteFiscalPrinter::printRTAS(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PaymentProcessException("TRemoteFiscalPrinter::printRTAS(): "+ex.getMessage(), ex);
		}

	}

	@Override
	public void printSale(Cashier operator, String posId, String customerName, String comment, Payment[] payments) throws PrinterException {
		
		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.cashOut);
			MapStruct params = new MapStruct();
			params.putString("OperatorName", new String(operator.getName()));
			params.putString("OperatorFirstName", new String(operator.getFirstName()));
			params.putString("OperatorFamilyName", new String(operator.getFamilyName()));
			params.putString("EcrNumber", new String(posId));
			params.putTable("PaymentInfo", FiscalDataMapper.packCurrencies(payments));
			params.putString("CustomerName", new String(customerName));
			params.putString("Comment", new String(comment));
			command.putStruct("Params", params);

			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

		} catch (Throwable ex) {
			throw new PrinterException("TRemoteFiscalPrinter::cashOut(): "+ex.getMessage(), ex);
		}

	}

	@Override
	public void printNonFiscalItems(Acceptable orientation, PrintLine[] lines) {
	}

	@Override
	public void printCopy(PaymentTerminal.TransactionData data, boolean spyAllowed) throws PaymentProcessException {

		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.printRTE);
			MapStruct printData = FiscalDataMapper.packTransaction(data, spyAllowed);
			command.putStruct("Params", printData);
			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

		} catch (PrinterException ex) {
			throw new PaymentProcessException("TRemoteFiscalPrinter::printRTE(): "+ex.getMessage(), ex);
		} catch (ConnectionException ex) {
			throw new PaymentProcessException("TRemoteFiscalPrinter::printRTE(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PaymentProcessException("TRemoteFiscalPrinter::printRTE(): "+ex.getMessage(), ex);
		}

	}

	@Override
	public void printPaymentWithMethods(Cashier operator, String customerName, String comment, String id, Payment[] value) throws PrinterException {
		
		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.cashIn);
			MapStruct params = new MapStruct();
			params.putString("OperatorName", new String(operator.getName()));
			params.putString("OperatorFirstName", new String(operator.getFirstName()));
			params.putString("OperatorFamilyName", new String(operator.getFamilyName()));
			params.putString("EcrNumber", new String(customerName));
			params.putTable("PaymentInfo", FiscalDataMapper.packCurrencies(value));
			params.putString("CustomerName", new String(comment));
			params.putString("Comment", new String(id));
			command.putStruct("Params", params);

			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

		} catch (Throwable ex) {
			throw new PrinterException("TRemoteFiscalPrinter::cashIn(): "+ex.getMessage(), ex);
		}

	}

	@Override
	public void print(PrinterModel model, SaleItem[] value, String documentType, int copies) throws PrinterException {
		// Always throws; the message embeds the requested documentType.
		throw new PrinterException("Ten typ drukarki nie drukuje dokumentów typu "+documentType+".");
	}

	@Override
	public boolean isOnline() {
		
		if (!vatSupportedLoaded) {

			try {

				MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.isVatInvoiceSupported);
				Struct result = connection.send(command);
				if (FiscalDataMapper.parseResult(result)) {
					Struct ret = result.getStruct("Return");
					vatSupported = ret.getBoolean("IsVatInvoiceSupported");
				} else {
					vatSupported = false;
				}

			} catch (ConnectionException ex) {
				vatSupported = false;
			} catch (PrinterFailure ex) {
				vatSupported = false;
			} catch (Exception ex) {
				vatSupported = false;
			}
			vatSupportedLoaded = true;
		}

		return vatSupported;
	}

	@Override
	public void printDailyReport(Payment2[] totalizers, Cashier operator, String posId) throws PrinterException {

		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.printDailyReport);
			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

		} catch (ConnectionException ex) {
			throw new PrinterException("TRemoteFiscalPrinter::printDailyReport(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PrinterException("TRemoteFiscalPrinter::printDailyReport(): "+ex.getMessage(), ex);
		}

	}

	@Override
	public int getStatus() {
		return 0;
	}

	@Override
	public boolean isSpecialMode() {
		return false;
	}

	@Override
	public void printSummary(PaymentTerminal.TransactionData data, boolean spyAllowed) throws PaymentProcessException {

		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.printRTAN);
			MapStruct printData = FiscalDataMapper.packTransaction(data, spyAllowed);
			command.putStruct("Params", printData);
			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

		} catch (PrinterException ex) {
			throw new PaymentProcessException("TRemoteFiscalPrinter::printRTAN(): "+ex.getMessage(), ex);
		} catch (ConnectionException ex) {
			throw new PaymentProcessException("TRemoteFiscalPrinter::printRTAN(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PaymentProcessException("TRemoteFiscalPrinter::printRTAN(): "+ex.getMessage(), ex);
		}

	}

	@Override
	public boolean isDepositInFirstLineAllowed() {

		if (!depositFirstLoaded) {

			try {

				MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.isDepositInFirstLineAllowed);
				Struct result = connection.send(command);
				if (FiscalDataMapper.parseResult(result)) {
					Struct ret = result.getStruct("Return");
					depositFirstAllowed = ret.getBoolean("IsDepositInFirstLineAllowed");
				} else {
					depositFirstAllowed = false;
				}

			} catch (ConnectionException ex) {
				depositFirstAllowed = false;
			} catch (PrinterFailure ex) {
				depositFirstAllowed = false;
			} catch (Exception ex) {
				depositFirstAllowed = false;
			}
			depositFirstLoaded = true;
		}

		return depositFirstAllowed;
	}

	@Override
	public boolean isZeroTotalizersAllowed() {
		
		if (!zeroTotalizersLoaded) {

			try {

				MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.isZeroTotalizersAllowed);
				Struct result = connection.send(command);
				if (FiscalDataMapper.parseResult(result)) {
					Struct ret = result.getStruct("Return");
					zeroTotalizersAllowed = ret.getBoolean("IsZeroTotalizersAllowed");
				} else {
					zeroTotalizersAllowed = false;
				}

			} catch (ConnectionException ex) {
				zeroTotalizersAllowed = false;
			} catch (PrinterFailure ex) {
				zeroTotalizersAllowed = false;
			} catch (Exception ex) {
				zeroTotalizersAllowed = false;
			}
			zeroTotalizersLoaded = true;
		}

		return zeroTotalizersAllowed;
	}

	@Override
	public ReceiptItemInfo getShopInfo() throws PrinterException {
		// Always throws; there is no remote command behind this call.
		throw new PrinterException("getShopInfo() nie jest oprogramowana dla drukarki zdalnej");
	}

	@Override
	public Callback.NamedId[] getAvailablePaymentTypes() {
		// Returns an empty array, never null, so callers can iterate without a check.
		return new Callback.NamedId[0];
	}

	/**
	 * The remote printer has no local template step to prepare.
	 */
	@Override
	public void prepare() {
	}

	@Override
	public void openDrawer() {
		
		try {
			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.openDrawer);
			connection.send(command);
		} catch (ConnectionException ex) {
			// ignored
		} catch (PrinterFailure ex) {
			// ignored
		}
	
	}
	

	@Override
	public void printPaymentPln(Cashier operator, String name, Decimal value, String comment, String customerName) throws PrinterException {
		
		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.cashOut);
			MapStruct params = new MapStruct();
			params.putString("OperatorName", new String(operator.getName()));
			params.putString("OperatorFirstName", new String(operator.getFirstName()));
			params.putString("OperatorFamilyName", new String(operator.getFamilyName()));
			params.putString("EcrNumber", new String(name));
			params.putDecimal("Value", value.toBigDecimal());
			params.putString("CustomerName", new String(comment));
			params.putString("Comment", new String(customerName));
			command.putStruct("Params", params);
			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

		} catch (ConnectionException ex) {
			throw new PrinterException("TRemoteFiscalPrinter::cashOut(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PrinterException("TRemoteFiscalPrinter::cashOut(): "+ex.getMessage(), ex);
		}

	}

	@Override
	public void initialize() throws PrinterException {
		
		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.initialize);
			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

		} catch (ConnectionException ex) {
			throw new PrinterException("TRemoteFiscalPrinter::initialize(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PrinterException("TRemoteFiscalPrinter::initialize(): "+ex.getMessage(), ex);
		}

	}

	@Override
	public void closeConnection() {
		// Delegates to the session; with the placeholder session this does nothing.
		connection.close();
	}

	@Override
	public byte[] readData(int code) throws PrinterException {
		// Always throws.
		throw new PrinterException("getImage() nie jest oprogramowana dla drukarki zdalnej");
	}

	@Override
	public void dispose() {
	}

	@Override
	public void writeData(int width, byte[] payload) throws PrinterException {
		// Always throws, whatever the width and payload.
		throw new PrinterException("setImage() nie jest oprogramowana dla drukarki zdalnej");
	}

	@Override
	public DeviceStatus getFiscalReport(int req) throws PrinterException {
		
		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.getPrinterStatus);
			MapStruct params = new MapStruct();
			Integer id = new Integer(req);
			params.putInteger("StatusRequest", id);
			command.putStruct("Params", params);
			Struct result = connection.send(command);
			if (FiscalDataMapper.parseResult(result)) {
				Struct response = result.getStruct("Return");
				return FiscalDataMapper.wrapStatus(response);
			} else {
				FiscalDataMapper.rethrowRemoteException(result);
				// Reached only when the server signals failure but rethrowRemoteException returns,
				// so the method never returns null.
				throw new PrinterException(
						 MessageBundle
						.getInstance()
							.getText("TRemoteFiscalPrinter.TRemoteFiscalPrintergetPrinterStatus()_Nie_otrzymano_statusu_drukarki_pomimo_braku_zgloszonego_bledu"));
			}
			
		} catch (ConnectionException ex) {
			throw new PrinterException("TRemoteFiscalPrinter::getPrinterStatus(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PrinterException("TRemoteFiscalPrinter::getPrinterStatus(): "+ex.getMessage(), ex);
		} catch (PrinterException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PrinterException("TRemoteFiscalPrinter::getPrinterStatus(): "+ex.getMessage(), ex);
		}

	}

	@Override
	public int getReaderCount() {
		return 0;
	}
	
	@Override
	public void printRecord(Receipt transaction, String name, String unit, VatRate rate, Decimal qty, Decimal price, Discount discount, String[] infoLines, String barcode) throws PrinterException {

		Integer id = findTransactionId(transaction);
		if (id == null) {
			throw new PrinterException(
					 MessageBundle
					.getInstance()
						.getText("TRemoteFiscalPrinter.Nieprawidlowy_identyfikator_transakcji"));
		}

		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.vatInvoicePrintItem);
			MapStruct params = new MapStruct();
			params.putInteger("ReceiptId", id);
			params.putString("Name", new String(name));
			params.putString("UnitName", new String(unit));
			params.putStruct("VatRate", FiscalDataMapper.packVatRate(rate));
			params.putDecimal("Amount", qty.toBigDecimal());
			params.putDecimal("Price", price.toBigDecimal());
			params.putStruct("Discount", FiscalDataMapper.packPayment(discount));
			command.putStruct("Params", params);
			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

		} catch (ConnectionException ex) {
			throw new PrinterException("TRemoteFiscalPrinter::vatInvoicePrintItem(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PrinterException("TRemoteFiscalPrinter::vatInvoicePrintItem(): "+ex.getMessage(), ex);
		}

	}
	
	@Override
	public int getMaxLength() {
		return 0;
	}

	@Override
	public void handleItem(Item order) throws KitchenOrderException {
		
		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.printKitchenDoc);
			MapStruct param = FiscalDataMapper.packOrder(order);
			command.putStruct("Params", param);
			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

		} catch (ConnectionException ex) {
			throw new KitchenOrderException("TRemoteFiscalPrinter::printKitchenDoc(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new KitchenOrderException("TRemoteFiscalPrinter::printKitchenDoc(): "+ex.getMessage(), ex);
		} catch (PrinterException ex) {
			throw new KitchenOrderException("TRemoteFiscalPrinter::printKitchenDoc(): "+ex.getMessage(), ex);
		} catch (Exception ex) {
			throw new KitchenOrderException("TRemoteFiscalPrinter::printKitchenDoc(): "+ex.getMessage(), ex);
		}

	}

	@Override
	public int getTimeout() {
		return 0;
	}


	@Override
	public void operatorLogOn(Cashier operator, String posId) throws PrinterException {

		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.operatorLogOn);
			MapStruct params = new MapStruct();
			params.putString("OperatorName", new String(operator.getName()));
			params.putString("OperatorFirstName", new String(operator.getFirstName()));
			params.putString("OperatorFamilyName", new String(operator.getFamilyName()));
			params.putString("EcrNumber", new String(posId));
			command.putStruct("Params", params);
			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

		} catch (ConnectionException ex) {
			throw new PrinterException("TRemoteFiscalPrinter::operatorLogOn(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PrinterException("TRemoteFiscalPrinter::operatorLogOn(): "+ex.getMessage(), ex);
		}

	}


	@Override
	public boolean isAvailable(int number) {
		
		return false;
	}

	@Override
	public StringPair getDeviceVersion() {
		// Builds a new pair on each call whose two parts are both empty strings; the server is not
		// queried.
		return new StringPair() {
			@Override
			public String getFirst() {
				return "";
			}
			@Override
			public String getSecond() {
				return "";
			}
		};
	}


	@Override
	public void startFiscalThread() {
	}

	@Override
	public int getBatchNumber() {
		return 0;
	}


	@Override
	public PrintResult queryStatus(PrinterModel model, SaleItem[] accounts, boolean recursive) throws PrinterException {

		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.vatInvoice);
			
			MapStruct printData = new MapStruct();
			MapStruct receipt = FiscalDataMapper.packReceipt(model);
			printData.putStruct("Data", receipt);
			printData.putTable("PaymentInfo", FiscalDataMapper.packPaymentTotals(accounts));
			printData.putBoolean("Copy", recursive);
			command.putStruct("Params", printData);
			
			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

		} catch (PrinterException ex) {
			throw new PrinterException("TRemoteFiscalPrinter::vatInvoice(): "+ex.getMessage(), ex);
		} catch (ConnectionException ex) {
			throw new PrinterException("TRemoteFiscalPrinter::vatInvoice(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PrinterException("TRemoteFiscalPrinter::vatInvoice(): "+ex.getMessage(), ex);
		} catch (Exception ex) {
			throw new PrinterException("TRemoteFiscalPrinter::vatInvoice(): "+ex.getMessage(), ex);
		}

		return PrinterFactory.createReport();

	}

	@Override
	public boolean isOnline2() {
		return false;
	}

	@Override
	public void notifyItemChanged(int number, String id, String name) throws OrderException {
		
		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.printOrderNumber);
			MapStruct params = new MapStruct();
			params.putInteger("Number", number);
			params.putString("Cashier", id);
			params.putString("TableNo", name);
			command.putStruct("Params", params);
			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

		} catch (ConnectionException ex) {
			throw new OrderException("TRemoteFiscalPrinter::printOrderNumber(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new OrderException("TRemoteFiscalPrinter::printOrderNumber(): "+ex.getMessage(), ex);
		} catch (PrinterException ex) {
			throw new OrderException("TRemoteFiscalPrinter::printOrderNumber(): "+ex.getMessage(), ex);
		}
		
	}

	@Override
	public int getStatusCode() {
		return 0;
	}

	@Override
	public PrintResult finishReceipt(Receipt transaction, Decimal value, Discount discount, SaleItem[] movement, AdditionalInfo[] desc) throws PrinterException {

		Integer id = findTransactionId(transaction);
		if (id == null) {
			throw new PrinterException(
					 MessageBundle
					.getInstance()
						.getText("TRemoteFiscalPrinter.Nieprawidlowy_identyfikator_transakcji"));
		}

		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.endFiscalReceipt);
			
			MapStruct printData = new MapStruct();
			printData.putInteger("ReceiptId", id);
			printData.putDecimal("Total", value.toBigDecimal());
			printData.putStruct("Discount", FiscalDataMapper.packPayment(discount));
			printData.putTable("PaymentInfo", FiscalDataMapper.packPaymentTotals(movement));
			printData.putTable("ExtTransInfo", FiscalDataMapper.packCommands(desc));
			command.putStruct("Params", printData);
			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

			// The session is released and the marker dropped only after a successful send. On any
			// failure both stay in place, so the same marker still passes the id check for a later
			// call.
			connection.release();
			removeTransactionId(transaction);

		} catch (ConnectionException ex) {
			throw new PrinterException("TRemoteFiscalPrinter::endFiscalReceipt(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PrinterException("TRemoteFiscalPrinter::endFiscalReceipt(): "+ex.getMessage(), ex);
		} catch (PrinterException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PrinterException("TRemoteFiscalPrinter::endFiscalReceipt(): "+ex.getMessage(), ex);
		}

		// Reached only after the try block completes; each failure path throws instead.
		return PrinterFactory.createReport();

	}
	
	/**
	 * Bridges server-pushed messages to the outer listener field, read at message time so a later
	 * setListener takes effect. callback.reply is sent in both cases: "OK" when the message was
	 * shown, otherwise the bundle text.
	 */
	private class DisplayListener implements DeviceListener {
		@Override
		public void onMessage(String message, MessageCallback callback) {
			String result;
			if (listener != null) {
				listener.showMessage(message);
				result = "OK";
			} else {
				result = MessageBundle
			            .getInstance()
			                .getText("TRemoteFiscalPrinter.Brak_listenera_do_pokazania_okienka_z_komunikatem");
			}
			callback.reply(result);
		}
	}

	@Override
	public void cancelReceipt() throws PrinterException {
		
		try {
			
			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.cancelReceipt);
			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);
			connection.release();

		} catch (ConnectionException ex) {
			throw new PrinterException("TRemoteFiscalPrinter::cancelReceipt(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PrinterException("TRemoteFiscalPrinter::cancelReceipt(): "+ex.getMessage(), ex);
		}

	}

	@Override
	public void setListener(LinePrinter listener) {
		this.listener = listener;
		// A fresh DisplayListener is registered on every call; with the placeholder session
		// registration is ignored and no messages arrive.
		connection.setListener(new DisplayListener());
	}

	@Override
	public boolean isReady() throws PrinterException {
		
		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.isInTransaction);
			Struct result = connection.send(command);
			if (FiscalDataMapper.parseResult(result)) {
				Struct paymentData = result.getStruct("Return");
				return paymentData.getBoolean("IsInTransaction");
			} else {
				FiscalDataMapper.rethrowRemoteException(result);
				throw new PrinterException(MessageBundle
						.getInstance()
							.getText("TRemoteFiscalPrinter.TRemoteFiscalPrinterisInTransaction()_Nie_otrzymano_informacji_od_drukarki_pomimo_braku_zgloszonego_bledu"));
			}
			
		} catch (ConnectionException ex) {
			throw new PrinterException("TRemoteFiscalPrinter::isInTransaction(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PrinterException("TRemoteFiscalPrinter::isInTransaction(): "+ex.getMessage(), ex);
		} catch (PrinterException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PrinterException("TRemoteFiscalPrinter::isInTransaction(): "+ex.getMessage(), ex);
		}

	}

	@Override
	public void printSubTotal() throws PrinterException {
		
		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.printSubTotal);
			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

		} catch (ConnectionException ex) {
			throw new PrinterException("TRemoteFiscalPrinter::printSubTotal(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PrinterException("TRemoteFiscalPrinter::printSubTotal(): "+ex.getMessage(), ex);
		}

	}

	@Override
	public void stornoRecItem(Receipt transaction, String name, String unit, VatRate rate, Decimal qty, Decimal price, Discount discount)
			throws PrinterException {

		Integer id = findTransactionId(transaction);
		if (id == null) {
			throw new PrinterException(
					 MessageBundle
					.getInstance()
						.getText("TRemoteFiscalPrinter.Nieprawidlowy_identyfikator_transakcji"));
		}

		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.stornoRecItem);
			MapStruct params = new MapStruct();
			params.putInteger("ReceiptId", id);
			params.putString("Name", new String(name));
			params.putString("UnitName", new String(unit));
			params.putStruct("VatRate", FiscalDataMapper.packVatRate(rate));
			params.putDecimal("Amount", qty.toBigDecimal());
			params.putDecimal("Price", price.toBigDecimal());
			params.putStruct("Discount", FiscalDataMapper.packPayment(discount));
			command.putStruct("Params", params);
			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

		} catch (ConnectionException ex) {
			throw new PrinterException("TRemoteFiscalPrinter::stornoRecItem(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PrinterException("TRemoteFiscalPrinter::stornoRecItem(): "+ex.getMessage(), ex);
		}

	}

	@Override
	public void printRecPackage(Receipt transaction, String name, Decimal qty, Decimal price, Discount discount) throws PrinterException {
		
		Integer id = findTransactionId(transaction);
		if (id == null) {
			throw new PrinterException(
					 MessageBundle
					.getInstance()
						.getText("TRemoteFiscalPrinter.Nieprawidlowy_identyfikator_transakcji"));
		}

		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.printRecPackage);
			MapStruct params = new MapStruct();
			params.putInteger("ReceiptId", id);
			params.putString("Name", new String(name));
			params.putDecimal("Amount", qty.toBigDecimal());
			params.putDecimal("Price", price.toBigDecimal());
			params.putStruct("Discount", FiscalDataMapper.packPayment(discount));
			command.putStruct("Params", params);
			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

		} catch (ConnectionException ex) {
			throw new PrinterException("TRemoteFiscalPrinter::printRecPackage(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PrinterException("TRemoteFiscalPrinter::printRecPackage(): "+ex.getMessage(), ex);
		}

	}

	@Override
	public boolean isReceiptOpen() {
		// Fixed answer; the server's state is available through isReady instead.
		return false;
	}

	@Override
	public void feedPaper(int lines) throws PrinterException {
		
		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.paperFeed);
			MapStruct params = new MapStruct();
			Integer count = new Integer(lines);
			params.putInteger("LineCount", count);
			command.putStruct("Params", params);
			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

		} catch (ConnectionException ex) {
			throw new PrinterException("TRemoteFiscalPrinter::paperFeed(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PrinterException("TRemoteFiscalPrinter::paperFeed(): "+ex.getMessage(), ex);
		}

	}
	


	@Override
	public void printZReport(PaymentTerminal.TransactionData data, boolean spyAllowed) throws PaymentProcessException {
		
		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.printRTC);
			MapStruct printData = FiscalDataMapper.packTransaction(data, spyAllowed);
			command.putStruct("Params", printData);
			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

		} catch (PrinterException ex) {
			throw new PaymentProcessException("TRemoteFiscalPrinter::printRTC(): "+ex.getMessage(), ex);
		} catch (ConnectionException ex) {
			throw new PaymentProcessException("TRemoteFiscalPrinter::printRTC(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PaymentProcessException("TRemoteFiscalPrinter::printRTC(): "+ex.getMessage(), ex);
		}

	}

	@Override
	public void printLastTransaction(PaymentTerminal.TransactionData data, boolean spyAllowed) throws PaymentProcessException {
		
		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.printRTAP);
			MapStruct printData = FiscalDataMapper.packTransaction(data, spyAllowed);
			command.putStruct("Params", printData);
			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

		} catch (PrinterException ex) {
			throw new PaymentProcessException("TRemoteFiscalPrinter::printRTAP(): "+ex.getMessage(), ex);
		} catch (ConnectionException ex) {
			throw new PaymentProcessException("TRemoteFiscalPrinter::printRTAP(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PaymentProcessException("TRemoteFiscalPrinter::printRTAP(): "+ex.getMessage(), ex);
		}
		
	}


	@Override
	public boolean isDepositAsOnlyItemAllowed() {
		
		if (!depositOnlyLoaded) {

			try {

				MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.isDepositAsOnlyItemAllowed);
				Struct result = connection.send(command);
				if (FiscalDataMapper.parseResult(result)) {
					Struct ret = result.getStruct("Return");
					depositOnlyAllowed = ret.getBoolean("IsDepositAsOnlyItemAllowed");
				} else {
					depositOnlyAllowed = false;
				}

			} catch (ConnectionException ex) {
				depositOnlyAllowed = false;
			} catch (PrinterFailure ex) {
				depositOnlyAllowed = false;
			} catch (Exception ex) {
				depositOnlyAllowed = false;
			}
			depositOnlyLoaded = true;
		}

		return depositOnlyAllowed;
	}

	@Override
	public boolean isDisplayAvailable() {
		return false;
	}

	@Override
	public boolean isDepositReturnedInFirstLineAllowed() {

		if (!depositReturnedLoaded) {

			try {

				MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.isDepositReturnedInFirstLineAllowed);
				Struct result = connection.send(command);
				if (FiscalDataMapper.parseResult(result)) {
					Struct ret = result.getStruct("Return");
					depositReturnedAllowed = ret.getBoolean("IsDepositReturnedInFirstLineAllowed");
				} else {
					depositReturnedAllowed = false;
				}

			} catch (ConnectionException ex) {
				depositReturnedAllowed = false;
			} catch (PrinterFailure ex) {
				depositReturnedAllowed = false;
			} catch (Exception ex) {
				depositReturnedAllowed = false;
			}
			depositReturnedLoaded = true;
		}

		return depositReturnedAllowed;

	}

	@Override
	public void printCashStatus(CashStatusReport shift) throws PrinterException {
		
		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.printCustomReport);
			MapStruct printData = FiscalDataMapper.packShiftReport(shift);
			command.putStruct("Params", printData);
			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

		} catch (ConnectionException ex) {
			throw new PrinterException("TRemoteFiscalPrinter::printCustomReport(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PrinterException("TRemoteFiscalPrinter::printCustomReport(): "+ex.getMessage(), ex);
		} catch (PrinterException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PrinterException("TRemoteFiscalPrinter::printCustomReport(): "+ex.getMessage(), ex);
		}

	}

	@Override
	public DiscountMode getDiscountMode() {
		
		if (!roundupLoaded) {

			try {
				MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.getRecItemRoundupMethod);
				Struct result = connection.send(command);
				if (FiscalDataMapper.parseResult(result)) {
					Struct ret = result.getStruct("Return");
					String model = ret.getString("RoundupMethod");
					if (model.compareToIgnoreCase("InPrice") == 0) {
						roundupMethod = DiscountMode.DISCOUNT_IN_PRICE;
					} else if (model.compareToIgnoreCase("InValue1") == 0) {
						roundupMethod = DiscountMode.DISCOUNT_IN_VALUE_1;
					} else if (model.compareToIgnoreCase("InValue2") == 0) {
						roundupMethod = DiscountMode.DISCOUNT_IN_VALUE_2;
					} else {
						roundupMethod = DiscountMode.DISCOUNT_IN_PRICE;
					}

				} else {
					roundupMethod = DiscountMode.DISCOUNT_IN_PRICE;
				}

			} catch (ConnectionException ex) {
				roundupMethod = DiscountMode.DISCOUNT_IN_PRICE;

			} catch (PrinterFailure ex) {
				roundupMethod = DiscountMode.DISCOUNT_IN_PRICE;

			} catch (Exception ex) {
				roundupMethod = DiscountMode.DISCOUNT_IN_PRICE;

			}
			roundupLoaded = true;
		}

		return roundupMethod;
	}

	@Override
	public void displayMessage(String text, boolean print) throws PrinterException {
		
		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.displayMessage);
			MapStruct params = new MapStruct();
			params.putString("Message", new String(text));
			params.putBoolean("OperatorOnly", new Boolean(print));
			command.putStruct("Params", params);
			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

		} catch (ConnectionException ex) {
			throw new PrinterException("TRemoteFiscalPrinter::displayMessage(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PrinterException("TRemoteFiscalPrinter::displayMessage(): "+ex.getMessage(), ex);
		}

	}

	@Override
	public void setOwner(PrinterControl other) {
	}

	@Override
	public void setClock(CalendarDate date) throws PrinterException {
		// Always throws, whatever the date.
		throw new PrinterException("setDeviceDateTime() nie jest oprogramowana dla drukarki zdalnej");
	}

	@Override
	public void displayText(String[] lines, String dictionary) {
	}

	@Override
	public int getPaperLength() {
		return 0;
	}


	@Override
	public void endReceipt(Receipt transaction, Decimal amount, Discount discount, SaleItem[] loads, AdditionalInfo[] infoData) throws PrinterException {

		Integer id = findTransactionId(transaction);
		if (id == null) {
			throw new PrinterException(
					 MessageBundle
					.getInstance()
						.getText("TRemoteFiscalPrinter.Nieprawidlowy_identyfikator_transakcji"));
		}

		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.vatInvoiceEnd);

			MapStruct myDataData = new MapStruct();
			myDataData.putInteger("ReceiptId", id);
			myDataData.putDecimal("Total", amount.toBigDecimal());
			myDataData.putStruct("Discount", FiscalDataMapper.packPayment(discount));
			myDataData.putTable("PaymentInfo", FiscalDataMapper.packPaymentTotals(loads));
			myDataData.putTable("ExtTransInfo", FiscalDataMapper.packCommands(infoData));

			command.putStruct("Params", myDataData);
			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

			connection.release();
			removeTransactionId(transaction);

		} catch (ConnectionException ex) {
			throw new PrinterException("TRemoteFiscalPrinter::vatInvoiceEnd(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PrinterException("TRemoteFiscalPrinter::vatInvoiceEnd(): "+ex.getMessage(), ex);
		} catch (PrinterException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PrinterException("TRemoteFiscalPrinter::vatInvoiceEnd(): "+ex.getMessage(), ex);
		}

	}


	@Override
	public CalendarDate getClock() throws PrinterException {
		
		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.getDeviceDateTime);
			Struct result = connection.send(command);
			if (FiscalDataMapper.parseResult(result)) {
				Struct response = result.getStruct("Return");
				return DateUtils.copyOf(DateUtils.fromDate(response.getDate("DateTime")));
			} else {
				FiscalDataMapper.rethrowRemoteException(result);
				throw new PrinterException(
						 MessageBundle
						.getInstance()
							.getText("TRemoteFiscalPrinter.TRemoteFiscalPrintergetDeviceDateTime()_Nie_otrzymano_daty_i_czasu_drukarki_pomimo_braku_zgloszonego_bledu"));
			}
			
		} catch (ConnectionException ex) {
			throw new PrinterException("TRemoteFiscalPrinter::getDeviceDateTime(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PrinterException("TRemoteFiscalPrinter::getDeviceDateTime(): "+ex.getMessage(), ex);
		} catch (PrinterException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PrinterException("TRemoteFiscalPrinter::getDeviceDateTime(): "+ex.getMessage(), ex);
		}

	}

	@Override
	public int getCount2() {
		
		return 0;
	}

	@Override
	public void stornoRecPackage(Receipt transaction, String name, Decimal qty, Decimal price) throws PrinterException {
		
		Integer id = findTransactionId(transaction);
		if (id == null) {
			throw new PrinterException(
					 MessageBundle
					.getInstance()
						.getText("TRemoteFiscalPrinter.Nieprawidlowy_identyfikator_transakcji"));
		}

		try {

			MapStruct command = FiscalDataMapper.packCommand(FiscalCommand.stornoRecPackage);
			MapStruct params = new MapStruct();
			params.putInteger("ReceiptId", id);
			params.putString("Name", new String(name));
			params.putDecimal("Amount", qty.toBigDecimal());
			params.putDecimal("Price", price.toBigDecimal());
			command.putStruct("Params", params);
			Struct result = connection.send(command);
			if (!FiscalDataMapper.parseResult(result)) FiscalDataMapper.rethrowRemoteException(result);

		} catch (ConnectionException ex) {
			throw new PrinterException("TRemoteFiscalPrinter::stornoRecPackage(): "+ex.getMessage(), ex);
		} catch (PrinterFailure ex) {
			throw new PrinterException("TRemoteFiscalPrinter::stornoRecPackage(): "+ex.getMessage(), ex);
		}

	}

	/**
	 * Placeholder session used when no remote connection was supplied; every send fails.
	 */
	private class UninitializedConnection implements PrinterSession {

		@Override
		public void open() {
		}

		@Override
		public void release() {
		}

		/**
		 * Every command sent through the placeholder fails here. Capability getters therefore
		 * cache their fallback for good, openDrawer stays silent, and the other methods wrap this
		 * in their own exception types.
		 */
		@Override
		public Struct send(Struct value) throws PrinterFailure {
			throw new PrinterFailure(
					 MessageBundle
					.getInstance()
						.getText("TRemoteFiscalPrinter.Zdalne_polaczenie_nie_zostalo_zainicjowane"));
		}

		@Override
		public void setListener(DeviceListener listener) {
		}

		/**
		 * Like open, release and setListener, this is a no-op, so closeConnection never fails on
		 * the placeholder.
		 */
		@Override
		public void close() {
		}
		
	}

}
