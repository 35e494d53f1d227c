package fiscal.printer2;

import app.report.PrefStore;
import app.tlv.PaymentProcessException;
import comm.CommException;
import comm.CommPort;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import java.util.logging.Level;

/**
 * Thermal 102 driver (factory name "Thermal102") and the common base of the Posnet-Thermal style
 * drivers: each command is a frame "ESC P parameters command data", closed with a checksum and
 * "ESC \"; the printer answers DLE with its status byte (bit 0 error, bit 1 paper, bit 2 online)
 * and answers the query commands with a frame of its own.
 */
public class FiscalPrinterBase extends AbstractFiscalPrinter {

	protected static final char ESC = 27;
	protected static final byte DLE = 16;
	protected static final byte XON = 17;

	/** Rabat udzielony na bieżącym paragonie (drukowany pod paragonem). */
	protected Decimal receiptDiscountTotal = Amounts.ZERO;

	/** Numer kasy zalogowanego kasjera (null: nikt nie jest zalogowany). */
	protected String loggedOnEcrNumber = null;

	/** Zalogowany kasjer. */
	protected Cashier loggedOnCashier = null;

	/** Numer kolejnej pozycji bieżącego paragonu. */
	protected int lineNumber = 0;

	/** Numer następnej linii sprzedaży, jak go wysyłają sterowniki modeli (od 1; zwrot idzie z numerem 0). */
	protected int nextSaleLineNumber = 1;

	/** Suma linii bieżącego paragonu liczona przez sterownik (sprzedaż dodaje, zwrot odejmuje). */
	protected Decimal receiptLineTotal = Amounts.ZERO;

	/** Kasjer bieżącego paragonu. */
	protected Cashier receiptCashier = null;

	/** Numer kasy bieżącego paragonu. */
	protected String receiptEcrNumber = null;

	/** Dane lotu bieżącego paragonu (null: brak). */
	protected Flight receiptFlight = null;

	public FiscalPrinterBase(PrefStore cfg, PrefStore cfgCommPort, AppLogger logger, CommPort portDriver) {
		super(cfg, cfgCommPort, logger, portDriver);
	}

	/**
	 * Transakcja (paragon) otwarta na drukarce: numer systemowy i licznik pozycji.
	 */
	public static class FiscalSale implements Receipt {
		public final String number;
		public int lineCount;
		public boolean cancelled = false;
		public boolean completed = false;
		/** Rabaty linii paragonu/faktury zsumowane przez sterownik. */
		public Decimal discountTotal = Amounts.ZERO;

		public FiscalSale(String number, int lineCount) {
			this.number = number;
			this.lineCount = lineCount;
		}
	}

	/**
	 * Opens the port when it is not open: a Port setting with ':' is a full port configuration,
	 * anything else (a device or "host;port") is opened at 9600 8N1.
	 */
	protected void openPort() throws PrinterException {
		if (context.isActive())
			return;
		try {
			if (port.contains(":"))
				context.openByConfig(port);
			else
				context.open2(port, CommPort.BaudRate.BR__9600, CommPort.DataBits.DATABITS_8,
						CommPort.StopBits.STOPBITS_1, CommPort.Parity.PARITY_NONE);
		} catch (CommException e) {
			throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Blad_otwarcia_portu"),
					createPrinterError(PrinterException.ErrorCode.IO_ERROR, 0), e);
		}
	}

	/**
	 * Appends the checksum and the ESC \ terminator: XOR of every byte after the ESC P lead-in,
	 * seeded with 0xFF, as two upper-case hex digits.
	 */
	protected String appendChecksum(String command) {
		byte[] bytes = StringUtils.toBytes(command);
		int checksum = 0xff;
		for (int i = 2; i < bytes.length; i++)
			checksum ^= bytes[i] & 0xff;
		return String.format("%s%02X%c\\", command, checksum & 0xff, ESC);
	}

	/**
	 * Sends one frame and waits until the printer reports it ready; an error status fails the
	 * command.
	 */
	protected void sendCommand(String frame) throws PrinterException {
		sendFrame(frame);
		waitUntilReady();
	}

	/** Sends one frame as sendCommand does, waiting up to timeout ms for each answer. */
	protected void sendCommand(String frame, int timeout) throws PrinterException {
		openPort();
		int lastTimeout = context.getTimeout();
		context.setTimeout(timeout);
		try {
			sendCommand(frame);
		} finally {
			context.setTimeout(lastTimeout);
		}
	}

	/** Writes one frame to the printer without waiting for it. */
	protected void sendFrame(String frame) throws PrinterException {
		openPort();
		logFine("PC:", frame, 0);
		try {
			context.writeString(frame, true);
		} catch (CommException e) {
			throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Blad_wyslania_znakow_na_port"),
					createPrinterError(PrinterException.ErrorCode.IO_ERROR, 0), e);
		}
	}

	/**
	 * Reads one answer frame (up to ESC \) and returns its text after ESC P, without the checksum
	 * and the terminator.
	 */
	protected String readResponse() throws PrinterException {
		StringBuilder reply = new StringBuilder();
		openPort();
		while (true) {
			byte b = context.get();
			if (context.getLastReadCount() == 0)
				throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Drukarka_nie_odpowiada"),
						createPrinterError(PrinterException.ErrorCode.IO_ERROR, 0));
			if (b == XON && reply.length() == 0)
				continue;
			reply.append((char) (b & 0xff));
			int n = reply.length();
			if (n >= 2 && reply.charAt(n - 2) == ESC && reply.charAt(n - 1) == '\\')
				break;
		}
		logFine("DF:", reply.toString(), 0);
		int start = reply.indexOf(ESC + "P");
		if (start < 0 || reply.length() < start + 6)
			throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Nieprawidlowa_odpowiedz_drukarki"),
					createPrinterError(PrinterException.ErrorCode.IO_ERROR, 0));
		return reply.substring(start + 2, reply.length() - 4);
	}

	/**
	 * Polls the status with DLE until the printer is online without errors. An error status fails
	 * at once; no answer, or no paper for ten polls, fails too.
	 *
	 * @return whether a message was shown to the user while waiting
	 */
	protected boolean waitUntilReady() throws PrinterException {
		boolean waitMessage = false;
		for (int attempt = 0; ; attempt++) {
			context.writeByte(DLE, true);
			byte status;
			do {
				status = context.get();
			} while (status == XON && context.getLastReadCount() == 1);
			if (context.getLastReadCount() == 0)
				throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Drukarka_nie_odpowiada"),
						createPrinterError(PrinterException.ErrorCode.IO_ERROR, 0));
			logFine("DF:", String.format("<DLE> %s", Integer.toString(status & 0xff, 2)), 0);
			if ((status & 1) != 0)
				throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Drukarka_zglasza_blad_wykonania_rozkazu"),
						createPrinterError(PrinterException.ErrorCode.LINE_ERROR, readErrorCode()));
			if ((status & 2) == 0 && (status & 4) != 0)
				return waitMessage;
			if (attempt >= 10)
				throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Drukarka_nie_jest_gotowa"),
						createPrinterError(PrinterException.ErrorCode.IO_ERROR, status & 0xff));
			if ((status & 2) != 0) {
				listener.showFlaggedMessage(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.SPRAWDZ_PAPIER_LUB_BATERIE_AKUMULATOROW"), true);
				waitMessage = true;
			}
			StringUtils.sleep(300);
		}
	}

	/** Asks for the number of the last error ("#n"; the answer holds "#E" and the number), 0 when unknown. */
	protected int readErrorCode() throws PrinterException {
		sendFrame(appendChecksum(ESC + "P#n"));
		context.writeByte(DLE, true);
		context.get(); // status byte; the answer follows it
		String reply = readResponse();
		int at = reply.indexOf("#E");
		return at < 0 ? 0 : StringUtils.toInt(StringUtils.getToken(reply.substring(at + 2), 0, ";/\r"), 0);
	}

	/** Szerokość linii wydruku niefiskalnego tego modelu (znaki). */
	protected int lineLength = 40;

	/** Numer nagłówka otwartego wydruku niefiskalnego (0: żaden wydruk nie jest otwarty). */
	protected int printoutHeader = 0;

	/** Width of a non-fiscal printout line, in characters. */
	public int getLineWidth() {
		return lineLength;
	}

	/**
	 * The model's line width, as the other drivers give theirs (AbstractFiscalPrinter's is 0).
	 */
	@Override
	public int getDefaultWidth() {
		return getLineWidth();
	}

	/**
	 * Begins a non-fiscal printout with the given header number, style and size. Its start frame is
	 * not in the drivers: the printout is opened on the port and its lines follow as "$w" lines.
	 */
	protected void setTextStyle(int header, int style, int size) throws PrinterException {
		openPort();
		printoutHeader = header;
	}

	/** Begins a non-fiscal printout with the printer's default size. */
	protected void setTextStyle(int header, int style) throws PrinterException {
		setTextStyle(header, style, 0);
	}

	/**
	 * One line of a non-fiscal printout: "ESC P header;mode;bold;single;font;centered;alignment $w
	 * text CR", with the checksum; the text goes as the caller gives it (already converted).
	 */
	protected void printTextLine(int header, int mode, String text, boolean bold, boolean singleLine, int font,
			boolean centered, int alignment) throws PrinterException {
		sendCommand(appendChecksum(String.format("%cP%d;%d;%d;%d;%d;%d;%d$w%s\r", ESC, header, mode, bold ? 1 : 0,
				singleLine ? 1 : 0, font, centered ? 1 : 0, alignment, text)));
	}

	/** A line of the printout with only its header and mode (code lines: 249 QR, 250 graphic; barcode header 254). */
	protected void sendRawLine(int header, int mode, String text) throws PrinterException {
		printTextLine(header, mode, text, false, false, 0, false, 0);
	}

	/** An empty line of the printout. */
	protected void printBlankLines(int header) throws PrinterException {
		sendRawLine(header, 0, "");
	}

	/** Ends the non-fiscal printout: its end frame is not in the drivers; waits until the printer is ready. */
	protected void endDocument(int header) throws PrinterException {
		printoutHeader = 0;
		waitUntilReady();
	}

	@Override
	protected PrinterException.ErrorInfo createPrinterError(PrinterException.ErrorCode kind, int code) {
		return new ErrorDetails(kind, code, MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Blad_drukarki") + " " + code);
	}

	/** Lines printed under the receipt; this model prints none. */
	protected void printPaymentLines(AdditionalInfo[] fields) {
	}

	/**
	 * Text in the Posnet printers' code page, Mazovia (as AldelinQuartoPrinter.toPrinterCharset);
	 * letters already in Mazovia stay as they are, as the layouts' lines are encoded more than once.
	 */
	@Override
	protected String encodeText(String text) {
		return StringUtils.convert(text, StringUtils.Encoding.MAZOVIA, StringUtils.Encoding.MAZOVIA);
	}

	/** The printer's VAT table (slots A-G of its "#s" status; 100 tax free, 101 unused), read once per connection. */
	protected Decimal[] vatRateTable = null;

	/**
	 * The letter of the printer's slot holding the rate: the first slot of its VAT table equal to
	 * the rate, the slot holding 100 for a tax-free rate. The sale path hands no slot ('-'), so the
	 * letter comes from the printer's own table; a rate the printer has not is refused.
	 */
	@Override
	protected char getVatLetter(VatRate taxRate) throws PrinterException {
		if (vatRateTable == null) {
			sendCommand(appendChecksum(ESC + "P#s"));
			String reply = readResponse();
			Decimal[] rates = new Decimal[7];
			try {
				for (int i = 0; i < 7; i++)
					rates[i] = Amounts.parse(StringUtils.getToken(reply, i + 1, "/"));
			} catch (RuntimeException e) {
				throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Nieprawidlowa_odpowiedz_drukarki"), e);
			}
			vatRateTable = rates;
		}
		Decimal rate = taxRate.isExempt() ? Amounts.fromInt(100) : taxRate.getValue();
		for (int i = 0; i < vatRateTable.length; i++)
			if (vatRateTable[i].compareTo(rate) == 0)
				return (char) ('A' + i);
		throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterOmega14.Na_drukarce_nie_ma_zdefiniowanej_stawki_dla_tego_towaru"));
	}

	@Override
	public Receipt beginTransaction(Cashier cashier, String number, String systemNumber, boolean fiscal, Flight header,
			Callback buffer, String description) throws PrinterException {
		if (currentTransaction != null)
			cancelReceipt();
		sendCommand(appendChecksum(ESC + "P0$h"));
		lineNumber = 0;
		packageNumber = 1;
		receiptDiscountTotal = Amounts.ZERO;
		nextSaleLineNumber = 1;
		receiptLineTotal = Amounts.ZERO;
		receiptCashier = cashier;
		receiptEcrNumber = number;
		receiptFlight = header;
		pendingLines.clear();
		pendingTotals.clear();
		currentTransaction = new FiscalSale(systemNumber, 0);
		return currentTransaction;
	}

	/**
	 * One sale or void line: "Pi[;1]$l name CR quantity CR vat/price/total/". A discounted line goes
	 * with its discounted value and the unit price worked back from it (as the Emar Printo 57T and
	 * Quarto lines without a printed discount); the discount it was given counts to the one printed
	 * under the receipt (receiptDiscountTotal), as those drivers count it.
	 */
	protected void printItemLine(Receipt receipt, String name, VatRate vat, Decimal quantity, Decimal price, Discount discount,
			boolean storno) throws PrinterException {
		checkTransaction(receipt);
		Decimal total = discount == null ? quantity.multiply(price).roundHalfUp(2) : applyDiscount(quantity, price, discount, getDiscountMode());
		Decimal given = Amounts.ZERO;
		if (discount != null && discount.getType() != DiscountType.NONE && !discount.getValue().isZero()) {
			Decimal listValue = quantity.multiply(price).roundHalfUp(2);
			price = total.divideHalfUp(quantity, 2);
			given = listValue.subtract(quantity.multiply(price).roundHalfUp(2));
		}
		lineNumber++;
		sendCommand(appendChecksum(String.format(storno ? ESC + "P%d;1$l%s\r%s\r%c/%s/%s/" : ESC + "P%d$l%s\r%s\r%c/%s/%s/",
				lineNumber, StringUtils.fit(encodeText(name), 40), quantity.format("0.###"), getVatLetter(vat),
				price.format("0.00"), total.format("0.00"))));
		receiptLineTotal = storno ? receiptLineTotal.subtract(total) : receiptLineTotal.add(total);
		receiptDiscountTotal = storno ? receiptDiscountTotal.subtract(given) : receiptDiscountTotal.add(given);
		if (receipt instanceof FiscalSale)
			((FiscalSale) receipt).lineCount = lineNumber;
	}

	@Override
	public void printItem(Receipt receipt, String name, String unit, VatRate vat, Decimal quantity, Decimal price,
			Discount discount, String[] descriptions, String code, boolean sale) throws PrinterException {
		printItemLine(receipt, name, vat, quantity, price, discount, false);
	}

	@Override
	public void stornoRecItem(Receipt receipt, String name, String unit, VatRate vat, Decimal quantity, Decimal price,
			Discount discount) throws PrinterException {
		printItemLine(receipt, name, vat, quantity, price, discount, true);
	}

	/** Number of the next package line of the receipt ("$d"). */
	protected int packageNumber = 1;

	/**
	 * A package sold (positive quantity: command 6) or returned (negative: 10), or the void of one
	 * (7, 11), as the Innova, Quarto and K17 drivers send it; it counts to the receipt's packages
	 * (pendingLines sold, pendingTotals returned), which the models' closes report.
	 */
	protected void printPackage(Receipt receipt, String name, Decimal quantity, Decimal price, boolean storno) throws PrinterException {
		checkTransaction(receipt);
		price = price.roundHalfUp(2);
		ItemRegister register = quantity.signum() > 0 ? pendingLines : pendingTotals;
		int command = quantity.signum() > 0 ? 6 : 10;
		int number = storno ? register.subtract(name, quantity.abs(), price) : packageNumber++;
		if (!storno)
			register.addWithQuantity(name, number, quantity.abs(), price);
		printPackageLine(storno ? command + 1 : command, number, quantity.abs(), price);
	}

	/** One package line: "P command $d value/number CR quantity CR". */
	protected void printPackageLine(int command, int number, Decimal quantity, Decimal price) throws PrinterException {
		sendCommand(appendChecksum(String.format(ESC + "P%d$d%s/%d\r%s\r", command,
				quantity.multiply(price).roundHalfUp(2).format("0.00"), number, quantity.format("0.00"))), 4000);
	}

	@Override
	public void printRecPackage(Receipt receipt, String name, Decimal quantity, Decimal price, Discount discount)
			throws PrinterException {
		printPackage(receipt, name, quantity, price, false);
	}

	@Override
	public void stornoRecPackage(Receipt receipt, String name, Decimal quantity, Decimal price) throws PrinterException {
		printPackage(receipt, name, quantity, price, true);
	}

	/**
	 * Closes the receipt with "$e": the register number (to 99, as the Innova and Emar Printo Line
	 * drivers send it), the cash paid and the total; the lines under the receipt go before the
	 * close. An error while closing cancels the receipt.
	 */
	@Override
	public PrintResult finishReceipt(Receipt receipt, Decimal total, Discount discount, SaleItem[] payments,
			AdditionalInfo[] fields) throws PrinterException {
		checkTransaction(receipt);
		Decimal paid = Amounts.ZERO;
		for (SaleItem payment : payments)
			paid = paid.add(payment.getTotal());
		if (discount != null && discount.getType() == DiscountType.VALUE)
			receiptDiscountTotal = discount.getValue().abs();
		try {
			printPaymentLines(fields);
			sendCommand(appendChecksum(String.format(ESC + "P1;0;0;0$e%03d\r%s/%s/", Math.min(StringUtils.toInt(receiptEcrNumber, 0), 99),
					paid.format("0.00"), total.format("0.00"))));
		} catch (PrinterException e) {
			sendCommand(appendChecksum(ESC + "P0$e"));
			currentTransaction = null;
			throw e;
		}
		logFine("", MessageBundle.getInstance().getText("TFiscalPrinterThermal102.###_Zakonczono_poprawnie"), 0);
		if (receipt instanceof FiscalSale)
			((FiscalSale) receipt).completed = true;
		currentTransaction = null;
		return PrinterFactory.createReport();
	}

	@Override
	public void cancelReceipt() throws PrinterException {
		if (currentTransaction instanceof FiscalSale)
			((FiscalSale) currentTransaction).cancelled = true;
		sendCommand(appendChecksum(ESC + "P0$e"));
		currentTransaction = null;
	}

	@Override
	public boolean isReceiptOpen() {
		return currentTransaction != null;
	}

	/**
	 * Cash in ("#i") when deposit, cash out ("#d") otherwise; the logged-in cashier (register
	 * number to 8, name to 17 characters) goes on the slip unless the cashier logins are printed.
	 */
	protected void printCashMovement(boolean deposit, Decimal amount) throws PrinterException {
		String cashierSection = (loggedOnEcrNumber != null && loggedOnCashier != null && !printCashierLogins)
				? String.format("%s\r%s\r", StringUtils.fit(loggedOnEcrNumber, 8), StringUtils.fit(encodeText(getCashierName(loggedOnCashier)), 17))
				: "";
		sendCommand(appendChecksum(ESC + (deposit ? "P0#i" : "P0#d") + amount.abs().format("0.00") + "/" + cashierSection));
	}

	@Override
	public void printPlnPayment(Cashier cashier, String extra, Decimal amount, String description, String fxType)
			throws PrinterException {
		printCashMovement(true, amount);
	}

	@Override
	public void printPaymentPln(Cashier cashier, String extra, Decimal amount, String description, String fxType)
			throws PrinterException {
		printCashMovement(false, amount);
	}

	@Override
	public void printPaymentWithMethods(Cashier cashier, String extra, String description, String fxType, Payment[] payments)
			throws PrinterException {
		printCashMovement(true, cashier, extra, description, fxType, payments);
	}

	@Override
	public void printSale(Cashier cashier, String extra, String description, String fxType, Payment[] payments)
			throws PrinterException {
		printCashMovement(false, cashier, extra, description, fxType, payments);
	}

	/**
	 * Cash in (deposit) or out by payments; this model sends its own cash command with the payment
	 * chosen from them.
	 */
	protected void printCashMovement(boolean deposit, Cashier cashier, String extra, String description, String fxType,
			Payment[] payments) throws PrinterException {
		printCashMovement(deposit, selectPaymentMethod(payments).getValue());
	}

	/** Daily (Z) report for today's date: "1;YY;MM;DD#r". */
	@Override
	public void printDailyReport(Payment2[] totalizers, Cashier cashier, String ecrNumber) throws PrinterException {
		CalendarDate date = getClock();
		int lastTimeout = context.getTimeout();
		context.setTimeout(30000);
		try {
			sendCommand(appendChecksum(String.format(ESC + "P1;%d;%d;%d#r", date.getYear() % 2000, date.getMonth(),
					date.getDayOfMonth())));
		} finally {
			context.setTimeout(lastTimeout);
		}
		try {
			syncClock(true);
		} catch (PrinterException e) {
			logger.log(Level.WARNING, e.getMessage());
		}
	}

	/** Periodic report between two dates, full (0) or summary (1): "YY;MM;DD;YY;MM;DD;P#o". */
	@Override
	public void printPeriodicReport(CalendarDate startDate, CalendarDate endDate, ReportType type) throws PrinterException {
		int lastTimeout = context.getTimeout();
		context.setTimeout(300000);
		try {
			sendCommand(appendChecksum(String.format(ESC + "P%d;%d;%d;%d;%d;%d;%d#o", startDate.getYear() % 2000,
					startDate.getMonth(), startDate.getDayOfMonth(), endDate.getYear() % 2000, endDate.getMonth(),
					endDate.getDayOfMonth(), type == ReportType.FULL ? 0 : 1)));
		} finally {
			context.setTimeout(lastTimeout);
		}
	}

	/** Shift (cashier) report "#f": cashier, register, income, outcome and cash. */
	@Override
	public void printCashStatus(CashStatusReport report) throws PrinterException {
		sendCommand(appendChecksum(String.format(ESC + "P0;0;0#f%s\r%s\r%s/%s/%s/",
				StringUtils.fit(encodeText(getCashierName(report.getOperator())), 32), report.getECRNumber(),
				report.getTotalIncome().format("0.00"), report.getTotalOutcome().format("0.00"),
				report.getTotalCash().format("0.00"))));
	}

	@Override
	public void operatorLogOn(Cashier cashier, String ecrNumber) throws PrinterException {
		sendCommand(appendChecksum(String.format(ESC + "P0#p%s\r%s\r", StringUtils.fit(encodeText(getCashierName(cashier)), 32),
				ecrNumber)));
		loggedOnCashier = cashier;
		loggedOnEcrNumber = ecrNumber;
	}

	@Override
	public void operatorLogOff(Cashier cashier, String ecrNumber) throws PrinterException {
		sendCommand(appendChecksum(String.format(ESC + "P1#p%s\r%s\r", StringUtils.fit(encodeText(getCashierName(cashier)), 32),
				ecrNumber)));
		loggedOnCashier = null;
		loggedOnEcrNumber = null;
	}

	@Override
	public void openDrawer() throws PrinterException {
		sendCommand(appendChecksum(ESC + "P1$d"));
	}

	@Override
	public void feedPaper(int lineCount) throws PrinterException {
		sendCommand(appendChecksum(String.format(ESC + "P%d#l", lineCount)));
	}

	/** Two display lines: "2;mask$d line1 LF line2". */
	@Override
	public void displayMessage(String message, boolean operatorOnly) throws PrinterException {
		sendCommand(appendChecksum(String.format(ESC + "P2;%d$d%s\n%s", operatorOnly ? 1 : 3,
				StringUtils.fit(encodeText(message), 20), "")));
	}

	@Override
	public void setClock(CalendarDate date) throws PrinterException {
		sendCommand(appendChecksum(String.format(ESC + "P%d;%d;%d;%d;%d;%d$c", date.getYear() % 2000, date.getMonth(),
				date.getDayOfMonth(), date.getHour(), date.getMinute(), date.getSecond())));
	}

	/** Clock query "0#c"; the answer holds "YY;MM;DD;HH;MM;SS". */
	@Override
	public CalendarDate getClock() throws PrinterException {
		sendCommand(appendChecksum(ESC + "P0#c"));
		String reply = readResponse();
		try {
			String body = reply.substring(reply.indexOf("#C") + 2);
			return DateUtils.ofDateTime(2000 + Integer.valueOf(StringUtils.getToken(body, 0, ";/")),
					Integer.valueOf(StringUtils.getToken(body, 1, ";/")), Integer.valueOf(StringUtils.getToken(body, 2, ";/")),
					Integer.valueOf(StringUtils.getToken(body, 3, ";/")), Integer.valueOf(StringUtils.getToken(body, 4, ";/")));
		} catch (Exception e) {
			throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Blad_odczytu_daty/czasu_z_drukarki"), e);
		}
	}

	/** Whether the status answer ends with the printer's unique number; this model's does not. */
	protected boolean hasExtendedStatus() {
		return false;
	}

	/**
	 * Status query "#s". The answer is "mode;error;fiscal;transaction;paper;-;resets;vatChanges;reports/"
	 * then the seven VAT rates, the receipt count, the seven VAT totals, the cash and (extended
	 * status) the unique number, each closed with "/"; a rate of 100 is tax free, 101 an unused group.
	 */
	@Override
	public DeviceStatus getFiscalReport(int flags) throws PrinterException {
		sendCommand(appendChecksum(ESC + "P#s"));
		String reply = readResponse();
		try {
			Decimal[] rates = new Decimal[7];
			Decimal[] totals = new Decimal[7];
			int count = 0;
			for (int i = 0; i < 7; i++) {
				rates[i] = Amounts.parse(StringUtils.getToken(reply, i + 1, "/"));
				totals[i] = Amounts.parse(StringUtils.getToken(reply, i + 9, "/"));
				if (rates[i].compareTo(Amounts.fromInt(101)) != 0)
					count++;
			}
			int n = StringUtils.countTokens(reply, ";/");
			FiscalReportImpl report = new FiscalReportImpl(count, "Thermal");
			if ((flags & 1) > 0) {
				report.transactionCount = Integer.valueOf(StringUtils.getToken(reply, 16, ";/"));
				report.voidedFlag = true;
				report.recordCount = Integer.valueOf(StringUtils.getToken(reply, 8, ";/"));
				report.zeroFlag = true;
			}
			if ((flags & 2) > 0) {
				report.total = Amounts.parse(StringUtils.getToken(reply, n - 2, ";/"));
				report.totalized = true;
			}
			if ((flags & 8) > 0 && hasExtendedStatus()) {
				report.copyText = StringUtils.getToken(reply, n - 1, ";/");
				report.paperOut = true;
			}
			if ((flags & 4) > 0) {
				char symbol = 'A';
				int k = 0;
				for (int i = 0; i < 7; i++, symbol++) {
					if (rates[i].compareTo(Amounts.fromInt(101)) == 0)
						continue;
					boolean exempt = rates[i].compareTo(Amounts.fromInt(100)) == 0;
					Decimal rate = exempt ? Amounts.ZERO : rates[i];
					Decimal tax = exempt ? Amounts.ZERO
							: totals[i].subtract(totals[i].divide(rate.divide(Amounts.HUNDRED, 4, Decimal.Rounding.HALF_UP)
									.add(Amounts.fromInt(1)), 2, Decimal.Rounding.HALF_UP));
					report.setTaxItemNet(k, rate, exempt, symbol, totals[i].subtract(tax), totals[i]);
					k++;
				}
				report.dailyFlag = true;
			}
			return report;
		} catch (RuntimeException e) {
			throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Nieprawidlowa_odpowiedz_drukarki"), e);
		}
	}

	@Override
	public DiscountMode getDiscountMode() {
		return DiscountMode.DISCOUNT_IN_VALUE_1;
	}

	@Override
	public void printPreliminaryBill(ReportSource src) throws PrinterException {
		throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Funkcja_nieobslugiwana_przez_drukarke"));
	}

	@Override
	public void printSubTotal() throws PrinterException {
	}

	@Override
	public void printTotalCash() throws PrinterException {
	}

	@Override
	public void closeConnection() {
		vatRateTable = null;
		context.close();
	}

	@Override
	public void startFiscalThread() {
	}

	@Override
	public int getMaxLength() {
		return 40;
	}

	@Override
	public boolean isDepositInFirstLineAllowed() {
		return true;
	}

	@Override
	public boolean isDepositAsOnlyItemAllowed() {
		return true;
	}

	@Override
	public boolean isDepositReturnedInFirstLineAllowed() {
		return true;
	}

	@Override
	public boolean isZeroTotalizersAllowed() {
		return false;
	}

	@Override
	public boolean isPackageFractionalQuantityAllowed() {
		return false;
	}

	@Override
	public void configure(boolean reprint, boolean cvm, String receiptCopy) throws PaymentProcessException {
	}

	private PaymentProcessException noCardSlips() {
		return new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych"));
	}

	@Override
	public void printTransactionReceipt(TransactionData transactionData, boolean signatureOnEFT) throws PaymentProcessException {
		throw noCardSlips();
	}

	@Override
	public void printSummary(TransactionData transactionData, boolean signatureOnEFT) throws PaymentProcessException {
		throw noCardSlips();
	}

	@Override
	public void printReport(ReportData reportData, ReceiptFormat receiptFormat) throws PaymentProcessException {
		throw noCardSlips();
	}

	@Override
	public void printCancellation(TransactionData transactionData, boolean signatureOnEFT) throws PaymentProcessException {
		throw noCardSlips();
	}

	@Override
	public void printCopy(TransactionData transactionData, boolean signatureOnEFT) throws PaymentProcessException {
		throw noCardSlips();
	}

	@Override
	public void printZReport(TransactionData transactionData, boolean signatureOnEFT) throws PaymentProcessException {
		throw noCardSlips();
	}

	@Override
	public void printLastTransaction(TransactionData transactionData, boolean signatureOnEFT) throws PaymentProcessException {
		throw noCardSlips();
	}
}
