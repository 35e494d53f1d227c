/*
 * Drives a fiscal receipt printer over a serial port through two channels. The first is framed
 * request/response exchanges (sendAndReceive with OmegaProtocol Command and Frame objects), used
 * by beginReceipt, printRecord and endReceipt. The second is escape-sequence commands confirmed by
 * status bytes (printCommandText, sendCommand, readStatusByte), used by item lines, finishReceipt
 * and getFiscalReport. beginReceipt must run first: it stores accountNumber and creates
 * currentTransaction. The item methods add each line value to that transaction's total, and
 * finishReceipt or endReceipt close the receipt and call resetState.
 */
package fiscal.printer2;

import comm.CommException;
import comm.CommPort;
import datetime.CalendarDate;
import decimal.Amounts;
import decimal.Decimal;
import java.util.ArrayList;
import java.util.List;
import io.printer.connection.AppLogger;
import lombok.SneakyThrows;
import app.report.PrefStore;
import fiscal.printer2.AbstractFiscalPrinter.FiscalReportImpl;
import printer.OmegaProtocol;
import printer.OmegaProtocol.Command;
import printer.OmegaProtocol.Frame;
import printer.OmegaProtocol.Frame.Field;
import fiscal.printer2.PrinterException.ErrorCode;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;

public class OmegaPrinterDriver extends Mera301ReceiptPrinter {

   
	/**
	 * Set from fiscalSettings.getCountry() in beginReceipt and read by buildAdditionalLines. When
	 * it is null or empty, no account line is added.
	 */
	protected String accountNumber;
	/**
	 * Package-private, so only code in this package can create the driver. All four arguments go
	 * straight to the parent.
	 */
	OmegaPrinterDriver(PrefStore mainPreferences, PrefStore parameters, AppLogger logCallback, CommPort serialPort) {
		super(mainPreferences, parameters, logCallback, serialPort);
	}

	
	/**
	 * Turns the receipt's extra info into text lines for endReceipt, which sends one frame per
	 * line. Each line is a label plus the value, fitted to 42 characters and encoded. The account
	 * line, when present, always comes first, and the other lines keep the input order. Types
	 * without a case here, such as NIP_NUMBER, produce no line. An empty input with no account
	 * gives an empty array.
	 */
	private String[] buildAdditionalLines(final AdditionalInfo[] fields) {
		List<String> result = new ArrayList<String>();
		if (accountNumber!= null && accountNumber.length() > 0) {
			result.add(String.format("", 
					encodeText(StringUtils.fit("Nr konta: " + accountNumber, 42))));
		}
		for (AdditionalInfo field: fields) {
			String line;
			switch (field.getType()) {
			case CUSTOMER_CARD:
				line = String.format("", encodeText(StringUtils.fit("Nr karty: " + field.getValue(), 42)));
				break;
			case LS_POINTS:
				line = String.format("", encodeText(StringUtils.fit("Punkty: " + field.getValue(), 42)));
				break;
			case LS_POINTS_TOTAL:
				line = String.format("", encodeText(StringUtils.fit("Suma punktów: " + field.getValue(), 42)));
				break;
			case TRANSACTION_NUMBER:
				line = String.format("", encodeText(StringUtils.fit("Nr tran.: " + field.getValue(), 42)));
				break;
			case CAR_LICENSE_PLATE:
				line = String.format("", encodeText(StringUtils.fit("" + field.getValue(), 42)));
				break;
			case CAR_MILEAGE:
				line = String.format("", encodeText(StringUtils.fit("" + field.getValue(), 42)));
				break;
			case BDO_NUMBER:
				// The BDO number only prints when printBdo is set. Otherwise continue skips the
				// field without adding anything.
				if (!printBdo) continue;
				line = String.format("", encodeText(StringUtils.fit("" + field.getValue(), 42)));
				break;
			case ORDER_FROM_CUSTOMER_NUMBER:
				line = String.format("", encodeText(StringUtils.fit("Numer zamówienia: " + field.getValue(), 42)));
				break;
			case ORDER_KITCHEN_NUMBER:
				line = String.format("", encodeText(StringUtils.fit("Numer zamówienia: " + field.getValue(), 42)));
				break;
			case CAR_DRIVER_NAME:
				line = String.format("", encodeText(StringUtils.fit("" + field.getValue(), 42)));
				break;
			case ADDITIONAL_TEXT:
				line = String.format("", encodeText(StringUtils.fit(field.getValue(), 42)));
				break;
			case MARKETING_TEXT:
				line = String.format("", encodeText(StringUtils.fit(field.getValue(), 42)));
				break;
			case GTU_GROUPS:
				line = String.format("", encodeText(StringUtils.fit("" + field.getValue(), 42)));
				break;
			default:
				continue;
			}
			result.add(line);
		}
		return result.toArray(new String[0]);
	}
	/** Error status byte read after a rejected command: any non-zero code fails the command. */
	private void handleErrorCode(byte code) throws PrinterException {
		// The mask turns the signed byte into 0..255 before it is stored in the error. For
		// example, byte -2 is reported as 254.
		if (code != 0)
			throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterOmega14.Rozkaz_odrzucony_Sprawdz_drukare"),
					createPrinterError(ErrorCode.LINE_ERROR, code & 0xff));
	}

	/**
	 * The regex needs the escaped dot, because a bare dot would match every character. For
	 * example, "12.50" becomes "12,50".
	 */
	private String toCommaDecimal(String value) {
		return value.replaceAll("\\.", ",");
	}
	private String[] buildPaymentLines(final SaleItem[] payments, boolean includeUnpaid) {
		List<String> result = new ArrayList<String>();
		int line = 1;
		for (SaleItem payment: payments) {
			// With includeUnpaid true, this loop only handles default-currency payments and the
			// second loop only the others, so each payment is listed once. With false, both loops
			// take every payment.
			if (!payment.isDefaultCurrency() && includeUnpaid) continue;
			if (!payment.getCash().isZero()) {
				result.add(String.format("", 
						line, encodeText("GOTOWKA"), 
						toCommaDecimal(payment.getCash().format("0.00")),
						1));
				line++;
			}
			if (!payment.getCard().isZero()) {
				// The card total decides whether any card line is written. Then each named card
				// gets its own numbered line with its own amount.
				for (NamedAmount namedAmount : payment.getCards()) {
					result.add(String.format("",
							line, encodeText(namedAmount.getName()),
							toCommaDecimal(namedAmount.getValue().format("0.00")),
							1));
					line++;
				}
			}
			if (!payment.getCheck().isZero()) {
				result.add(String.format("",
						line, encodeText(payment.getCheckNumber()),
						toCommaDecimal(payment.getCheck().format("0.00")),
						5));
				line++;
			}
			if (!payment.getCoupon().isZero()) {
				for (NamedAmount namedAmount : payment.getCoupons()) {
					result.add(String.format("",
							line, encodeText(namedAmount.getName()),
							toCommaDecimal(namedAmount.getValue().format("0.00")),
							4));
					line++;
				}
			}
			if (!payment.getCredit().isZero()) {
				result.add(String.format("",
						line, encodeText("KARTA KREDYTOWA"),
						toCommaDecimal(payment.getCredit().format("0.00")),
						6));
				line++;
			}
			if (!payment.getMoneyTransfer().isZero()) {
				result.add(String.format("",
						line, encodeText("PRZELEW"),
						toCommaDecimal(payment.getMoneyTransfer().format("0.00")),
						7));
				line++;
			}
			if (!payment.getResidual().isZero()) {
				result.add(String.format("",
						line, encodeText("INNA"),
						toCommaDecimal(payment.getResidual().format("0.00")),
						10));
				line++;
			}
		}
		// Foreign-currency lines follow the tender lines and continue the same numbering. Each
		// carries the currency code, the amount in that currency, and the payment total.
		for (SaleItem payment : payments) {
			if (payment.isDefaultCurrency() && includeUnpaid) continue;
			result.add(String.format("",
					line, encodeText(payment.getCurrencyCode()),
					toCommaDecimal(payment.getCashInCurrency().format("0.00")),
					toCommaDecimal(payment.getTotal().format("0.00"))));
			line++;
		}
		return result.toArray(new String[0]);
	}
	
	// Each header line is prefixed with a consecutive letter starting at 'A'
	private String buildOperatorText(String location, String title, String operator, String authCode) {
		String lines = new String();
		int o = 'A';
		String[] titles = StringUtils.splitLines(location, 42);
		for (int i = 0; i < titles.length; i++) {
			// Index 3 is the last one kept, so at most four location lines print. The title is
			// capped at three lines, which keeps the letters within A to I.
			if (i > 3) break;		
			lines += (char) o + titles[i] + "";
			o++;
		}
		titles = StringUtils.wrapLines(title, 42);
		for (int i = 0; i < titles.length; i++) {
			if (i > 2) break;		
			lines += (char) o + titles[i] + "";
			o++;
		}
		// The operator and auth code always take the next two letters. For example, two location
		// lines and one title line give A, B (location), C (title), D (operator) and E (auth
		// code).
		lines += (char) o + StringUtils.fit(operator, 42) + "";
		o++;
		
		lines += (char) o + "" + authCode;
		
		return lines;
	}
	
	@SneakyThrows
	private Command sendAndReceive(Command command) {
		ensurePortOpen();
		
		try {
			
			logFine("", command.toString(), 0);
			context.write(command.getBytes(), true);
			
			StringBuilder sb = new StringBuilder();
			
			// A response frame runs from byte 2 to byte 3
			while (true) {
				byte byteData = context.get();
				// A zero read count means nothing arrived before the port timeout. The byte just
				// returned is not real data, so the loop stops instead of appending it.
				if (context.getLastReadCount() == 0) {
					break;
				}
				if (byteData == 2) {
					// Clearing the buffer on each start byte drops any stray bytes received before
					// the frame, and any earlier partial frame.
					sb.setLength(0);
				}
				sb.append((char) byteData);
				if (byteData == 3) {
					logFine("", OmegaProtocol.toHexDump(sb.toString()), 0);
					return new Command(command.getCode(), StringUtils.decodeFrame(sb.toString()));
				}
			}
			
			logFine("", sb.toString(), 0);
			logFine("", "Drukarka nie odpowiada", 0);
			throw new PrinterException("Drukarka nie odpowiada");
			
		} catch (CommException e) {
			throw new PrinterException(
				MessageBundle.getInstance().getText("TFiscalPrinterOmega14.Blad_komunikcji_z_drukarka"),
				createPrinterError(ErrorCode.IO_ERROR, 0), e);
		} catch (PrinterException e) {
			throw e;
		} catch (Exception e) {
			throw new PrinterException(e.getLocalizedMessage());
		}
	}

	@Override
	@SneakyThrows
	public Receipt beginReceipt(Cashier parentMarkerId, String parentId,
			String orderId, FiscalSettings fiscalSettings,
			String shopNumber, String operatorName,
			CalendarDate operatorDate, Address totalizer,
			Address cashRegister, String receiptNumber,
			InvoiceInfo invoiceInfo, Callback uniqueId) {
		try {
			// Stored before any exchange, so the account line is available when endReceipt later
			// calls buildAdditionalLines, even if this method then fails.
			accountNumber = fiscalSettings.getCountry();
			
			Command command = new Command(new Frame("", 
				new Field("", new Field("", new Field("", "")))));
			sendAndReceive(command);
			
			command = new Command(new Frame("", new Field("", "0")));
			command = sendAndReceive(command);
			
			command.getField("");
			command.getFieldOrDefault("", "");

			Field[] fields = {
					new Field("", shopNumber),
					new Field("", ""),
					new Field("", "1"),
					new Field("", "1"),
					new Field("", StringUtils.fit(encodeText(receiptNumber), 42))
			};
			command = new Command(new Frame("", new Field("", fields)));
			sendAndReceive(command).getField("");
				
			// The totalizer's name, street, zip plus city and NIP fill the location, title,
			// operator and auth slots of buildOperatorText. The header therefore carries
			// letter-prefixed address lines.
			String titles = buildOperatorText(
				totalizer.getName(), totalizer.getStreetBuildingApartment(), 
				totalizer.getZipCode() + " " + totalizer.getCity(), totalizer.getNip());
			fields = new Field[]{
				new Field("", ""),
				new Field("", encodeText(titles)),
				new Field("", operatorDate.format2("dd.MM.yyyy")),
				new Field("", encodeText(StringUtils.fit(operatorName, 40)))
			};
			
			command = new Command(new Frame("", new Field("", fields)));
			sendAndReceive(command).getField("");
			
		} catch (PrinterException e) {
			throw e;
		} catch (Exception e) {
			throw new PrinterException(e.getLocalizedMessage());
		}

		// Local state is reset and a new transaction created only after every exchange succeeded.
		// A failure above leaves the previous currentTransaction in place.
		resetState();
		currentTransaction = new ReceiptTransaction(parentMarkerId, parentId,
				orderId, 0);

		return currentTransaction;
	}
	
	
	@Override
	protected void printItemLine(Receipt parentMarkerId, String description,
			String uniqueId, VatRate vat, Decimal quantity,
			Decimal price, Discount discount,
			boolean isCancellation) throws PrinterException {

		if (isCancellation) {
			printLineWithPrice(parentMarkerId, description, uniqueId, vat, quantity, price, discount, isCancellation);
			return;
		}

		checkTransaction(parentMarkerId);
		if (parentMarkerId != null
				&& ((ReceiptTransaction) parentMarkerId).printSuppressed)
			return;

		Decimal itemTotalValue = applyDiscount(quantity, price, discount,
				getDiscountMode());
		// Gross line value, rounded half up to two places. It is sent as the line value, and the
		// discount goes separately by command 24.
		Decimal withoutDiscount = quantity.multiply(price).roundHalfUp(2);
		
		// For a rate discount, the amount is the difference between gross and discounted value.
		// For example, 2 × 5.00 discounted to 9.00 gives 1.00. For any other non-NONE type, the
		// discount value itself is used.
		Decimal discountAmount = discount.getType() == DiscountType.NONE
				? Amounts.ZERO
				: discount.getType() == DiscountType.RATE
				? withoutDiscount.subtract(itemTotalValue)
				: discount.getValue();
				
		
		
		String priceLine = buildAmountLine(description, vat, "", 1, 40, '.');
		String commandValue = String.format("",
				isCancellation ? 45 : 32,
				priceLine,
				discount.getType() == DiscountType.NONE || discount.getValue().isNegative() ? 48 : 49,
				encodeDecimal(quantity, 3),
				3,
				StringUtils.fit(encodeText(uniqueId), 4),
				encodeDecimal(price, 2),
				findVatRateSymbol(vat),
				encodeDecimal(withoutDiscount, 2)
			);
		
		// The item line must be confirmed before the discount is sent, because printCommandText
		// throws if the printer rejects it.
		printCommandText(5, commandValue);
		// Only a non-zero discount is sent. A positive amount and a negative amount use different
		// texts, and the negative one is encoded as its magnitude.
		if (!discountAmount.isZero()) {
			sendCommand(24, discountAmount.isPositive()
					? String.format("", encodeDecimal(discountAmount, 2))
					: String.format("", encodeDecimal(discountAmount.negate(), 2)),
					false, false, false, false);
		}
		
		((ReceiptTransaction) currentTransaction).total = isCancellation ? ((ReceiptTransaction) currentTransaction).total
				.subtract(itemTotalValue) : ((ReceiptTransaction) currentTransaction).total
				.add2(itemTotalValue);

	}
	
	@Override
	public int getMaxDataLength() {
		return 1000;
	}
	@Override
	protected void printLineWithPrice(Receipt parentMarkerId,
			String description, String uniqueId,
			VatRate vat, Decimal quantity, Decimal price,
			Discount discount, boolean isCancellation)
			throws PrinterException {

		checkTransaction(parentMarkerId);
		if (parentMarkerId != null
				&& ((ReceiptTransaction) parentMarkerId).printSuppressed)
			return;

		Decimal itemTotalValue = applyDiscount(quantity, price, discount,
				getDiscountMode());
		Decimal unitPrice = discount.getType() == DiscountType.NONE ? price
				: itemTotalValue.divideHalfUp(quantity, 2);
		
		String priceLine = buildAmountLine(description, vat, "", 1, 40, '.');
		
		String commandValue = String.format("",
				isCancellation ? 45 : 32,
				priceLine,
				discount.getType() == DiscountType.NONE ? 48 : 49,
				encodeDecimal(quantity, 3),
				3,
				StringUtils.fit(encodeText(uniqueId), 4),
				encodeDecimal(unitPrice, 2),
				findVatRateSymbol(vat),
				encodeDecimal(itemTotalValue, 2)
			);
		((ReceiptTransaction) currentTransaction).total = isCancellation ? ((ReceiptTransaction) currentTransaction).total
				.subtract(itemTotalValue) : ((ReceiptTransaction) currentTransaction).total
				.add2(itemTotalValue);
		printCommandText(5, commandValue);

	}

	@Override
	public DeviceStatus getFiscalReport(int infoType) throws PrinterException {
		initialize();

		byte[] buffer;

		// Rate 32768 marks an unused slot, 16384 a tax-exempt one
		int vatRateCount = 0;
		for (int vatRate : vatRates) {
			if (vatRate != 32768) {
				vatRateCount++;
			}
		}
		FiscalReportImpl result = new FiscalReportImpl(vatRateCount, "");
		if ((infoType & 1) != 0) {
			buffer = sendCommandAndRead(0x66, "", 2);
			// The second received byte is passed first to bytesToInt.
			result.transactionCount = bytesToInt(buffer[1], buffer[0]);
			result.voidedFlag = true;
			buffer = sendCommandAndRead(0xd9, "", 2);
			result.recordCount = bytesToInt(buffer[1], buffer[0]);
			result.zeroFlag = true;
		}
		if ((infoType & 8) != 0) {
			// A failed 0x65 read is ignored, leaving text and closed unchanged. The 0xff read
			// below still runs.
			try {
				buffer = sendCommandAndRead(0x65, "", 13);
				result.text = new String(buffer, 0);

				result.closed = true;
			} catch (Exception ex) {
			}
			
			buffer = sendCommandAndRead(0xff, "", 1);
			result.copyText = String.format("", buffer[0]);
			result.paperOut = true;
		}
		if ((infoType & 4) != 0) {
			Decimal total;
			Decimal vat;
			Decimal netValue;
			boolean exemptVat;
			buffer = new byte[5];

			// One call returns all seven rate slots, five bytes each, and each slot is copied out
			// before conversion. Totals arrive in hundredths and are divided by 100.
			byte[] rawBuffer = sendCommandAndRead(0xda, "", 5 * 7);
			int netSkipped = 0;
			for (int i = 0; i < 7; i++) {
				for (int j = 0; j < 5; j++) {
					buffer[j] = rawBuffer[i * 5 + j];
				}
				total = bytesToDecimal(buffer);
				total = total.divideHalfUp(Amounts.HUNDRED, 2);

				// Rates are stored in hundredths of a percent, so 2300 becomes 23.00. The exempt
				// marker gives zero VAT, so the net equals the total.
				if (vatRates[i] == 16384) {
					vat = Amounts.ZERO;
					exemptVat = true;
				} else if (vatRates[i] == 32768) {
					// Unused slots are skipped after their total is read. netSkipped only counts
					// used slots, so report indices stay dense and match vatRateCount.
					continue;
				} else {
					vat = Amounts.fromInt(vatRates[i]);
					vat = vat.divideHalfUp(Amounts.HUNDRED, 2);
					exemptVat = false;
				}
				Decimal hundred = Amounts.HUNDRED;
				Decimal part = hundred.add2(vat);
				// Net is total minus total·vat/(100+vat). For example, a total of 123.00 at 23
				// percent gives 123·23/123 = 23.00 VAT and 100.00 net.
				netValue = total.subtract(total.multiply(vat).divideHalfUp(
						part, 2));
				// The letter follows the slot position, not the dense index. Slot 2 is always 'C',
				// even when an earlier slot was skipped.
				result.setTaxItemNet(netSkipped, vat, exemptVat,
						(char) (65 + i), netValue, total);
				netSkipped++;
			}
			result.dailyFlag = true;
		}
		return result;
	}
	
	@Override
	@SneakyThrows
	public void printRecord(Receipt parentMarkerId, String description,
			String uniqueId, VatRate vat, Decimal quantity, Decimal price,
			Discount discount, String[] commercialTexts, String text) {
		Decimal discountAmount = applyDiscount(quantity, price, discount, DiscountMode.DISCOUNT_IN_PRICE);
		Decimal unitPrice = discountAmount.divideHalfUp(quantity, 2);
		String commercialText = new String();
		

		try {
			// The printLineDescription setting chooses which commercial text goes with the line.
			// An unknown setting or a missing array element is swallowed, leaving commercialText
			// at its initial value.
			LineType lineType = LineType.valueOf(printLineDescription.toUpperCase());
		    switch (lineType) {
				case DESC1: commercialText = commercialTexts[0]; break;
				case DESC2: commercialText = commercialTexts[1]; break;
				case DESC3: commercialText = commercialTexts[2]; break;
				case DESC4: commercialText = commercialTexts[3]; break;
				case DESC5: commercialText = commercialTexts[4]; break;
				case DISPNO: commercialText = commercialTexts[5]; break;		    
				case TEXT: commercialText = "" + text; break;
		    }
		} catch (Throwable e) {
		}
		
		
		try {
			Field[] fields = {
						new Field("", encodeText(description)),
						new Field("", Character.toString(vat.getSymbol())),
						new Field("", toCommaDecimal(quantity.format("0.00"))),
						new Field("", toCommaDecimal(unitPrice.format("0.00"))),
						new Field("", toCommaDecimal(discountAmount.format("0.00"))),
						new Field("", "1"),
						new Field("", encodeText(uniqueId)),
						new Field("", encodeText(commercialText)),
					};
			Command command = new Command(new Frame("", new Field("", fields)));
			sendAndReceive(command).getField("");
			
			return;
		} catch (PrinterException e) {
			throw e;
		} catch (Exception e) {
			throw new PrinterException(e.getLocalizedMessage());
		}
	}
   	
   	
	// Retries up to three times until the printer confirms the command
	@SneakyThrows
	protected void printCommandText(int commandCode, final String commandText) {
		ensurePortOpen();

		for (int i = 0; i < 3; i++) {
			try {
				byte responseCode = 0;
				String requestCommand = String.format("", 
						(char) commandCode);
				logTraffic("", requestCommand, describeCommand(commandCode), 1);
				context.writeString(requestCommand, true);
				
				try {
					// Short timeout so that a printer that accepts the command silently does not
					// stall the send.
					context.setTimeout(50);
					responseCode = readStatusByte();
				} catch (Exception e) {
				} finally {
					// The normal timeout is restored even if the read fails. A failed read leaves
					// responseCode at 0, so the attempt continues as accepted.
					context.setTimeout(10000);
				}
				
				// On status 21, command 80 is sent. If the reply is 6, the next byte goes to
				// handleErrorCode, and this method throws either way without retrying.
				if (responseCode == 21) {
					requestCommand = String.format("", 
						27, 80);
					logTraffic("", requestCommand, describeCommand(80), 0);
					context.writeString(requestCommand, true);
					if (readStatusByte() == 6) {
						handleErrorCode(readStatusByte());
					}
					throw new PrinterException("");
				}

				if (commandText.length() != 0) {
					logTraffic("", commandText, "", 0);
					
					// Text of 120 characters or more is written in 120-character chunks with a
					// pause after each. For example, 300 characters go out as 120, 120 and 60.
					if (commandText.length() < 120) {
						context.writeString(commandText, true);
					} else {
						int beginIndex = 0;
						while (beginIndex < commandText.length()) {
							int endIndex = beginIndex + 120;
							if (endIndex > commandText.length()) {
								endIndex = commandText.length();
							}
							context.writeString(
								commandText.substring(beginIndex, endIndex), true);
							StringUtils.pause(120);
							beginIndex = endIndex;
						}
					}
					
				}
				
				requestCommand = String.format("", 
					27, 80);
				logTraffic("", requestCommand, describeCommand(80), 0);
				context.writeString(requestCommand, true);
				// Status 6 means the command was confirmed. Its error byte is checked, and the
				// method returns. Any other status falls through to the next attempt.
				if (readStatusByte() == 6) {
					handleErrorCode(readStatusByte());
					return;
				}
			} catch (CommException e) {
				throw new PrinterException(
					MessageBundle.getInstance().getText("TFiscalPrinterOmega14.Blad_komunikcji_z_drukarka"),
					createPrinterError(ErrorCode.IO_ERROR, 0), e);
			} catch (PrinterException e) {
				throw e;
			}
		}
		throw new PrinterException("");
	}

	@Override
	public PrintResult finishReceipt(Receipt parentMarkerId,
			Decimal otherAmount, Discount discount, 
			SaleItem[] payments, AdditionalInfo[] additionalInfo)
			throws PrinterException {

		checkTransaction(currentTransaction);
		if (parentMarkerId != null
				&& ((ReceiptTransaction) parentMarkerId).printSuppressed) {
			resetState();
			return PrinterFactory.createReport();
		}
		
		if (discount.getType() == DiscountType.RATE && !discount.getValue().isZero()) {
			sendCommand(25, String.format("", discount.getValue().toInteger()), false, false, false, false);
		}
		
		// A positive value discount is marked with a minus sign and other values with a space. The
		// encoded amount follows in both cases.
		if (discount.getType() == DiscountType.VALUE && !discount.getValue().isZero()) {
			sendCommand(25, String.format("",
					discount.getValue().isPositive() ? '-' : ' ',
					encodeDecimal(discount.getValue(), 2)
				), false, false, false, false);
		}
		
		sendCommand(7, encodeDecimal(otherAmount, 2), false, false, false, false);

		
		
		for (AdditionalInfo field : additionalInfo) {
			String line;
			switch (field.getType()) {
			case CUSTOMER_CARD:
				line = String.format("",
						StringUtils.fit(field.getValue(), 31));
				break;
			case LS_POINTS:
				line = encodeText(String.format(
								MessageBundle.getInstance().getText("TFiscalPrinterElzabMera301._pkt._biez_tran.%8s"), 
							StringUtils.fit(field.getValue(), 8)));
				break;
			case LS_POINTS_TOTAL:
				line = encodeText(String.format(
								MessageBundle.getInstance().getText("TFiscalPrinterElzabMera301._pkt._razem%13s"), 
							StringUtils.fit(field.getValue(), 13)));
				break;
			case TRANSACTION_NUMBER:
				line = String.format(
						MessageBundle.getInstance().getText("TFiscalPrinterElzabMera301._systemowy%22s"), 
					StringUtils.fit(field.getValue(), 22));
				break;
			case NIP_NUMBER:
				// The NIP is padded with NUL characters to exactly 42, and its status byte is read
				// here. continue then skips the command 9 send used for the other types.
				sendCommand(75, StringUtils.padTo(field.getValue(), 42, 42, '\0'), false, false, false, false);
				readStatusByte();
				continue;
			case CAR_LICENSE_PLATE:
				line = String.format(
							MessageBundle.getInstance().getText("TFiscalPrinterElzabMera301._rejestr.%23s"), 
						StringUtils.fit(field.getValue(), 23));
				break;
			case CAR_MILEAGE:
				line = String.format("", 
						StringUtils.fit(field.getValue(), 24));
				break;
			case BDO_NUMBER:
				if (!printBdo) continue;
				line = String.format("", 
						StringUtils.fit(field.getValue().replaceAll("", ""), 28));
				break;
			case ORDER_FROM_CUSTOMER_NUMBER:
				line = String.format("", 
							encodeText("zamówienia"), 
						StringUtils.fit(field.getValue(), 21));
				break;
			case ORDER_KITCHEN_NUMBER:
				line = String.format("", 
							encodeText("zamówienia"), 
						StringUtils.fit(field.getValue(), 21));
				break;
			default:
				continue;
			}
			sendCommand(9, line, false, false, false, false);
		}
		
		

		if (printBarcodeSystemNo) {
			sendCommand(9, String.format("", 
				AbstractFiscalPrinter.formatDateNumber(
						((ReceiptTransaction) currentTransaction).getSystemNumber(),
						((ReceiptTransaction) currentTransaction).getLabel(), 
						receiptShopNumber, null)), false, false, false, false);
		}

		
		// Row indexes run consecutively across all default-currency payments. The cash row is
		// printed for every default-currency payment, even when its cash is zero.
		int index = 1;
		for (SaleItem payment : payments) {
			if (!payment.isDefaultCurrency()) continue;
			printPaymentRow(index++, "", payment.getCash(), false);
			if (!payment.getCard().isZero()) {
				printPaymentRow(index++, "Karta", payment.getCard(), false);
			}
			if (!payment.getCheck().isZero()) {
				printPaymentRow(index++, "", payment.getCheck(), false);
			}
			if (!payment.getCoupon().isZero()) {
				printPaymentRow(index++, "", payment.getCoupon(), false);
			}
			if (!payment.getCredit().isZero()) {
				printPaymentRow(index++, "", payment.getCredit(), false);
			}
			if (!payment.getMoneyTransfer().isZero()) {
				printPaymentRow(index++, "Przelew", payment.getMoneyTransfer(), false);
			}
			if (!payment.getResidual().isZero()) {
				printPaymentRow(index++, "Inna forma", payment.getResidual(), false);
			}
			if (!payment.getChange().isZero()) {
				// Change rows always use index 1 and do not advance the index.
				printPaymentRow(1,
							MessageBundle.getInstance().getText("TFiscalPrinterElzabMera301.GOTOWKA"),
							payment.getChange(), true);
			}
		}
		for (SaleItem payment : payments) {
			if (payment.isDefaultCurrency()) continue;
			// Foreign-currency payments with no cash in that currency print no row, not even their
			// change.
			if (payment.getCashInCurrency().isZero()) continue;
			
			printPaymentRow(index++, 
					String.format("",
							payment.getCashInCurrency().format("0.00"),
							payment.getCurrencyCode()),
							payment.getTotal(), false);
			if (!payment.getChangeInCurrency().isZero()) {
				printPaymentRow(index++,
						String.format("", 
								payment.getChangeInCurrency().format("0.00"), payment.getCurrencyCode()),
								payment.getChange(), true);
			}
		}
		
	
		// If command 36 fails, the method throws before resetState, so the transaction stays open.
		if (!sendCommand(36, "", true, true, false, false))
			throw new PrinterException(
					MessageBundle.getInstance().getText("TFiscalPrinterElzabMera301.Blad_podczas_wydruku_paragonu"));
		logFine("", 
			MessageBundle.getInstance().getText("TFiscalPrinterElzabMera301.###_Zakonczono_poprawnie"), 0);
		resetState();
		try {
			// Runs after the receipt is closed. Its failures are ignored, so the result is still
			// returned.
			printAdditionalTexts(additionalInfo);
		} catch (Exception e) {}
		return PrinterFactory.createReport();
	}
	
	@Override
	@SneakyThrows
	public void endReceipt(Receipt parentMarkerId,
			Decimal otherAmount, Discount discount, 
			SaleItem[] payments, AdditionalInfo[] additionalInfo) {
		checkTransaction(currentTransaction);
		if (parentMarkerId != null
				&& ((ReceiptTransaction) parentMarkerId).printSuppressed) {
			resetState();
			return;
		}
		

		try {
			
			for (String paymentLine : buildPaymentLines(payments, true)) {
				Command command = new Command(new Frame("", new Field("", paymentLine)));
				sendAndReceive(command).getField("");
			}
			
			Command endOfSectionCommand = new Command(new Frame("", new Field("", "0")));
			sendAndReceive(endOfSectionCommand).getField("");
			
			String[] additionalLines = buildAdditionalLines(additionalInfo);
			for (String line : additionalLines) {
				Command addLineCommand = new Command(new Frame("", new Field("", line)));
				sendAndReceive(addLineCommand).getField("");
			}
			
			Field[] fields = {new Field("", toCommaDecimal(otherAmount.format("0.00")))};
			Command printCommand = new Command(new Frame("", new Field("", fields)));
			
			sendAndReceive(printCommand).getField("");
			
		} catch (PrinterException e) {
			throw e;
		} catch (Exception e) {
			throw new PrinterException(e.getLocalizedMessage());
		}
		logFine("", 
			MessageBundle.getInstance().getText("TFiscalPrinterElzabMera301.###_Zakonczono_poprawnie"), 0);
		resetState();
	}
}
