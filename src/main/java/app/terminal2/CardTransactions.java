/*
 * Helpers for card payments over a TLV-based terminal link. They convert UUIDs to and from a
 * "0;"-prefixed Base64 text form, read tagged fields from terminal messages into a
 * TransactionContext, a DailyReport and receipts, and log and print approval or decline slips. The
 * methods are static and keep no shared state; CancelCheck only reads the cashierDone flag of a
 * TerminalPaymentHandler. CurrencyConversionTask runs one customer prompt about currency
 * conversion and leaves the reply message for the caller to collect through getResponse.
 */
package app.terminal2;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.logging.Level;

import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import io.printer.connection.AppLogger;
import app.tlv.CardPaymentException;
import app.tlv.CardPaymentUi;
import app.tlv.CardSlipPrinter;
import app.tlv.DailyReport;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import app.tlv.ReceiptTerminal;
import tlv.Tlv;
import app.tlv.TransactionContext;
import fiscal.text.StringUtils;

public class CardTransactions {

	/**
	 * Strips the optional "0;" prefix that formatUuid writes, then decodes the rest. Any failure,
	 * such as invalid Base64 or fewer than 16 decoded bytes, yields a fresh random UUID, so the
	 * result is never null.
	 */
	protected static UUID parseUuid(@NonNull String input) {
		UUID uuid = null;
		if (input.startsWith("0;")) {
			input = input.substring(2);
		}
		try {
			uuid = decodeUuid(input);
		} catch (Exception e) {
			uuid = UUID.randomUUID();
		}
		return uuid;
	}

	/**
	 * Removes every ';' from each part so the result always splits into exactly three fields on
	 * ';'. For example, "a;b", "c" and "d" give "ab;c;d".
	 */
	protected static String joinFields(@NonNull String input1, @NonNull String input2, @NonNull String input3) {
		return input1.replaceAll(";", "") + ';' + input2.replaceAll(";", "") + ';' + input3.replaceAll(";", "");
	}

	/**
	 * The result is "0;" followed by the 24 Base64 characters of the 16 UUID bytes, which is the
	 * form parseUuid accepts back.
	 */
	protected static String formatUuid(@NonNull UUID input) {
		return ("0;" + encodeUuid(input)).replaceAll("\n", "").replaceAll("\r", "");
	}

	/**
	 * Scans every field, so the last DFA1 tag wins. The result is null only when no DFA1 tag is
	 * present, because parseUuid never returns null.
	 */
	@Nullable protected static UUID extractUuid(TerminalLink.TerminalMessage responseMessage) {
		UUID uuid = null;
		for (Tlv tlv : responseMessage.fields) {
			if (tlv.getTag() == 0xDFA1) {
				uuid = parseUuid(tlv.getString());
			}
		}
		return uuid;
	}

	/**
	 * A nonzero number parsed from the transaction's card number field is used as is. Only a
	 * missing or zero value triggers the numeric prompt, which repeats until Ok, Yes, Cancel or a
	 * null result.
	 */
	public static int askTransactionNumber(@NonNull CardPaymentUi dialog, @NonNull TransactionContext transaction) throws CardPaymentException {
		int transactionNo = StringUtils.parseInt(transaction.getCardNumber(), 0);
		if (transactionNo == 0) {
			CardPaymentUi.DialogButton input = null;
			do {
				input = dialog.createPaymentOperation(CardPaymentUi.DialogType.OkCancel, "P\u0142atno\u015b\u0107 kart\u0105", "Podaj numer transakcji", null, CardPaymentUi.InputType.Num, 10, 60, CardPaymentUi.OperatorRole.OPERATOR, null);
			} while (input != null && input.getResult() != CardPaymentUi.ButtonResult.Ok && input.getResult() != CardPaymentUi.ButtonResult.Cancel && input.getResult() != CardPaymentUi.ButtonResult.Yes);
			// Reached with input null if the dialog returned null, which counts as no number
			// given.
			if (input == null || (input.getResult() != CardPaymentUi.ButtonResult.Ok && input.getResult() != CardPaymentUi.ButtonResult.Yes)) {
				throw new CardPaymentException("Brak podania numeru transakcji");
			}
			// The typed label is parsed as a decimal and truncated to an int.
			transactionNo = Amounts.parse(input.getLabel()).intValue();
		}
		return transactionNo;
	}

	/**
	 * Does nothing unless rejected is true. It logs the failure reason, every response tag as
	 * uppercase hex, and the status tags except DF08. It then prints a decline slip unless the
	 * copy mode is NONE.
	 */
	protected static void logRejectedTransaction(CardPaymentUi dialog, AppLogger logger, AppLogger cplog, PaymentTerminal terminal, ReceiptTerminal receiptTerminal, boolean rejected, PaymentTerminal.ReceiptCopyMode copyMode, TerminalLink.TerminalMessage responseMessage, TerminalLink.TerminalMessage statusMessage, ReceiptBuilder receiptBuilder, String failure) {
		if (rejected) {
			CalendarDate dateUtils = DateUtils.now();
			logger.log(Level.INFO, String.format("TRANSAKCJA ODRZUCONA: {%s}", dateUtils.format("dd.MM.yyyy HH:mm:ss")));
			logger.log(Level.INFO, String.format("POWOD: %s", failure));
			for (Tlv tlv : responseMessage.fields) {
				int tag = tlv.getTag();
				logger.log(Level.INFO, String.format("%s=%s", Integer.toHexString(tlv.getTag()).toUpperCase(), tlv.getHex()));
			}
			if (statusMessage != null) {
				// A status tag whose hex cannot be read is skipped silently, so one bad field does
				// not stop the remaining ones from being logged.
				for (Tlv tlv : statusMessage.fields) {
					if (tlv.getTag() != 0xDF08) {
						try {
							logger.log(Level.INFO, String.format("%s=%s", Integer.toHexString(tlv.getTag()).toUpperCase(), tlv.getHex()));
						} catch (Exception ex) { }
					}
				}
			}
			logger.log(Level.INFO, "");
			// The footer is set before the slip is built so that the printed decline carries the
			// failure text.
			receiptBuilder.setFooter(failure);
			if (copyMode != PaymentTerminal.ReceiptCopyMode.NONE) {
				try {
					terminal.configure(false, false, "");
					CardSlipPrinter.printReceipt(copyMode, PaymentTerminal.AuthorizationResult.DECLINE, terminal, receiptTerminal, receiptBuilder.getReceipt(), dialog);
				} catch (PaymentProcessException ex) {
					// Print errors go to the cplog logger and are not rethrown, so the caller's
					// rejection handling continues.
					cplog.log(Level.SEVERE, "Wystapi\u0142 b\u0142\u0105d podczas wydruku potwierdzenia odmowy: " + ex.toString());
				}
			}
		}
	}

	/**
	 * Writes a column header for each DF54 tag found. The header's column labels line up with the
	 * rows that processTransactionRecord logs, and the report date is set to the current time.
	 */
	protected static void logBalanceStatement(AppLogger logger, TerminalLink.TerminalMessage statusMessage, DailyReport dailyReport) {
		for (Tlv tlv : statusMessage.fields) {
			if (tlv.getTag() == 0xDF54) {
				logger.log(Level.INFO, String.format("STAN ZBILANSOWANIA SALD: {%d}", tlv.getNumber()));
				logger.log(Level.INFO, "");
				logger.log(Level.INFO, "                                                         +-- DF51");
				logger.log(Level.INFO, "                                                         |+- DF50");
				logger.log(Level.INFO, "                           + DF53                        ||+ DF52");
				logger.log(Level.INFO, " DF03                 DF09 | DF07                   DF02 ||| DF01  DF04");
				logger.log(Level.INFO, "------+-------------------+-+--------------+------------+---+----+------");
				dailyReport.setDateFormatter(DateUtils.now());
			}
		}
	}

	/**
	 * Turns one status message into one DailyReport transaction and one log row. Tags missing from
	 * the message leave the matching values at 0, an empty string or the zero amount.
	 */
	protected static void processTransactionRecord(AppLogger logger, TerminalLink.TerminalMessage statusMessage, DailyReport dailyReport) {
		DailyReport.Transaction rTransaction = new DailyReport.Transaction();
		Decimal amount3 = Amounts.ZERO;
		double amount1 = 0.0;
		Decimal cashback = amount3;
		int nSeq = 0;
		int seqType = 0;
		String df07 = "";
		String df50 = "";
		String df51 = "";
		String df52 = "";
		String df53 = "";
		String df04 = "";
		String cardNumber = "";
		for (Tlv tlv2 : statusMessage.fields) {
			switch (tlv2.getTag()) {
				case 0xDF0C: // kwota cashback
					cashback = tlv2.getAmount();
					rTransaction.setCashBackAmount(tlv2.getAmount());
					break;
				case 0xDF01: // typ operacji
					seqType = tlv2.getNumber();
					// Operation types other than 1, 2, 3 and 8 leave the transaction type unset.
					switch (seqType) {
						case 3: rTransaction.setType(DailyReport.TransactionType.REFUND); break;
						case 1: case 8: rTransaction.setType(DailyReport.TransactionType.SALE); break;
						case 2: rTransaction.setType(DailyReport.TransactionType.SALE_CANCEL); break;
					}
					break;
				case 0xDF02:
					amount1 = tlv2.getAmount().doubleValue();
					amount3 = tlv2.getAmount();
					break;
				case 0xDF03: // nSeq
					nSeq = tlv2.getNumber();
					rTransaction.setTransactionNumber(Integer.toString(tlv2.getNumber()));
					break;
				case 0xDF04:
					df04 = tlv2.getString();
					break;
				case 0xDF07:
					df07 = tlv2.getHex();
					try {
						// DF07 is read as its hex digits and parsed with a yyyyMMddHHmmss pattern.
						// On failure the error is logged and the date stays unset.
						rTransaction.setDate(DateUtils.parse("yyyyMMddHHmmss", tlv2.getHex()));
					} catch (Exception ex) {
						logger.log(Level.SEVERE, "Error parsing date (yyMMddHHmmss): " + tlv2.getHex());
					}
					break;
				case 0xDF08: // KOD TERMINALA
					dailyReport.setTerminalId(tlv2.getHex());
					break;
				case 0xDF09: // nr karty
					cardNumber = tlv2.getString();
					rTransaction.setCardNumber(tlv2.getString());
					break;
				case 0xDF50:
					df50 = tlv2.getString();
					break;
				case 0xDF51:
					df51 = tlv2.getString();
					break;
				case 0xDF52:
					df52 = tlv2.getString();
					break;
				case 0xDF53:
					df53 = tlv2.getString();
					break;
				case 0xDF55:
					rTransaction.setCardName(tlv2.getString());
					break;
				case 0xDF56:
					dailyReport.setMerchantId(tlv2.getString());
					break;
			}
		}
		// The stored amount is net of cashback. For example, a DF02 of 120.00 with a DF0C of 20.00
		// gives 100.00. A zero DF02 leaves the amount unset.
		if (!amount3.isZero()) {
			rTransaction.setAmount(amount3.subtract(cashback));
		}
		// Both the begin and end values are overwritten with this record's sequence number, so
		// after a run of calls they hold the number from the latest record.
		dailyReport.setBeginTime(Integer.toString(nSeq));
		dailyReport.setEndTime(Integer.toString(nSeq));
		dailyReport.addTransaction(rTransaction);

		// The fixed-width columns match the header written by logBalanceStatement.
		logger.log(Level.INFO, String.format("%6d %19s %1s %14s %12.2f %1s%1s%1s %4s %6s", nSeq, cardNumber, df53, df07, amount1, df51, df50, df52, seqType, df04));
	}

	/**
	 * Always returns true, even when printing fails; in that case the operator sees a success
	 * message that mentions the printer problem. The DF50 value, "0" when absent, together with
	 * customerVerification selects the slip type.
	 */
	protected static boolean printTransactionReceipt(@NonNull CardPaymentUi dialog, @NonNull AppLogger cplog, @NonNull PaymentTerminal terminal, @NonNull ReceiptTerminal receiptTerminal, @NonNull PaymentTerminal.ReceiptCopyMode copyMode, TerminalLink.TerminalMessage responseMessage, TerminalLink link, Decimal cashbackAmount, ReceiptBuilder builder, boolean customerVerification, @NonNull TransactionContext transaction, Decimal amount) {
		try {
			String sign = "0";
			for (Tlv tlv : responseMessage.fields) {
				if (tlv.getTag() == 0xDF50) {
					sign = tlv.getString();
				}
			}
			builder.fillReceipt(responseMessage, true, amount);
			terminal.configure(false, true, transaction.getTerminalId());
			// "1" without customerVerification prints a PIN slip. "5", or customerVerification on
			// its own, prints a SIGNATURE slip, so "1" with customerVerification true also gives
			// SIGNATURE. Any other value prints NON_APPROVAL.
			if (sign.equals("1") && !customerVerification) {
				CardSlipPrinter.printReceipt(copyMode, PaymentTerminal.AuthorizationResult.PIN, terminal, receiptTerminal, builder.getReceipt(), dialog);
			} else if (sign.equals("5") || customerVerification) {
				CardSlipPrinter.printReceipt(copyMode, PaymentTerminal.AuthorizationResult.SIGNATURE, terminal, receiptTerminal, builder.getReceipt(), dialog);
			} else {
				CardSlipPrinter.printReceipt(copyMode, PaymentTerminal.AuthorizationResult.NON_APPROVAL, terminal, receiptTerminal, builder.getReceipt(), dialog);
			}
			return true;
		} catch (Throwable ex) {
			cplog.logWithCause(Level.SEVERE, "Wystapi\u0142 b\u0142\u0105d podczas wydruku:", ex);
			dialog.showStatus("Transakcja zako\u0144czona pomy\u015blnie! Nie uda\u0142 si\u0119 tylko wydruk z powodu problemu z drukark\u0105.");
			return true;
		}
	}

	protected static void showTransactionResult(@NonNull CardPaymentUi dialog, @NonNull PaymentTerminal.ReceiptCopyMode copyMode, boolean operationAccepted) {
		String text = null;
		if (copyMode == PaymentTerminal.ReceiptCopyMode.NONE) {
			text = operationAccepted? "Transakcja zaakceptowana." : "Transakcja odrzucona.";
		} else {
			text = operationAccepted? "Transakcja zaakceptowana - trwa drukowanie." : "Transakcja odrzucona - trwa drukowanie.";
		}
		dialog.showMessage(text);
	}

	/**
	 * A missing DF09 stores "" through setMerchantId, and a missing DF03 stores "0" through
	 * setCustomerMessage.
	 */
	protected static void applyReceiptFields(@NonNull TransactionContext transaction, @NonNull TerminalLink.TerminalMessage responseMessage) {
		int nSeq = 0;
		String df09 = "";
		for (Tlv tlv : responseMessage.fields) {
			switch (tlv.getTag()) {
				case 0xDF03:
					nSeq = tlv.getNumber();
					break;
				case 0xDF09:
					df09 = tlv.getString();
					break;
			}
		}
		transaction.setMerchantId(df09);
		transaction.setCustomerMessage(Integer.toString(nSeq));
	}

	/**
	 * The first 8 bytes become the most significant half and the next 8 the least significant
	 * half. Extra bytes are ignored, and fewer than 16 throw, which parseUuid catches.
	 */
	private static UUID decodeUuid(String en) {
		ByteBuffer bb = ByteBuffer.wrap(Base64.decode(en, Base64.NO_WRAP));
		long firstLong = bb.getLong();
		long secondLong = bb.getLong();
		return new UUID(firstLong, secondLong);
	}

	/**
	 * ByteBuffer writes big-endian by default, which matches the byte order decodeUuid reads back.
	 */
	private static String encodeUuid(UUID uuid) {
		ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
		bb.putLong(uuid.getMostSignificantBits());
		bb.putLong(uuid.getLeastSignificantBits());
		return Base64.encodeToString(bb.array(), Base64.NO_WRAP);
	}

	/**
	 * Reports valid once the handler's cashierDone flag is set. CurrencyConversionTask passes it
	 * to the customer prompt and checks it afterwards to decide whether to build a reply.
	 */
	protected static class CancelCheck implements CardPaymentUi.InputValidator {
		private TerminalPaymentHandler task;

		CancelCheck(TerminalPaymentHandler task) {
			this.task = task;
		}

		@Override
		public boolean isValid() {
			return this.task.cashierDone;
		}

	}

	/**
	 * The response stays null before run completes, and also when the cashier has already finished
	 * by the time the customer answers.
	 */
	protected static class CurrencyConversionTask implements Runnable {
		private CancelCheck cancelCheck;
		private TerminalLink link;
		private CardPaymentUi dialog;
		private TerminalLink.TerminalMessage responseMessage;
		private byte[] response = null;

		public CurrencyConversionTask(@NonNull CardPaymentUi dialog, @NonNull TerminalLink link, @NonNull TerminalLink.TerminalMessage responseMessage, @NonNull CancelCheck cancelCheck) {
			this.dialog = dialog;
			this.link = link;
			this.responseMessage = responseMessage;
			this.cancelCheck = cancelCheck;
		}

		public byte[] getResponse() {
			return this.response;
		}

		@Override
		public void run() {
			Tlv df5a = null;
			Tlv df5b = null;
			String currency = "";
			int digits = 0;
			Decimal amount = Amounts.ZERO;
			Decimal rate = amount;
			Decimal converted = rate;
			for (Tlv tlv : this.responseMessage.fields) {
				switch (tlv.getTag()) {
					case 0xDF02:
						// The DF02 hex digits are read as an amount in minor units and divided by
						// 100. For example, "000000012345" becomes 123.45.
						amount = Amounts.parse(tlv.getHex()).divideHalfUp(Amounts.HUNDRED, 2);
						break;
					case 0xDF5A:
						df5a = tlv;
						break;
					case 0xDF5B:
						df5b = tlv;
						break;
					case 0xDF90:
						converted = Amounts.parse(tlv.getHex());
						break;
					case 0xDF91:
						digits = tlv.getNumber();
						break;
					case 0xDF92:
						currency = tlv.getString();
						break;
					case 0xDF93: {
						// the first digit gives the number of decimal places of the rate
						String rateStr = Integer.toString(tlv.getNumber());
						int ex = Integer.parseInt(rateStr.substring(0, 1));
						// The remaining digits are scaled by 10 to the power of the first digit.
						// For example, 41234567 gives a scale of 4 and "1234567" divided by 10000,
						// which is 123.4567.
						rate = Amounts.parse(rateStr.substring(1, rateStr.length())).divideHalfUp(Amounts.fromDouble(Math.pow(10, ex)), ex);
						break;
					}
				}
			}
			// The converted amount is scaled by the DF91 digit count. For example, a DF90 of
			// "12345" with a DF91 of 2 shows 123.45 in the DF92 currency.
			String msg = "Czy p\u0142atno\u015b\u0107 w walucie karty?\n" +
					"Kwota transakcji: " + amount.format("0.00") + " PLN\n" +
					"Kurs wymiany: " + rate.toString() + "\n" +
					"Kwota transakcji po przewalutowaniu: " + converted.divideHalfUp(Amounts.fromDouble(Math.pow(10, digits)), digits).format("0.00") + " " + currency;
			boolean result = this.dialog.requestInput(msg, this.cancelCheck, CardPaymentUi.DisplayTarget.CUSTOMER);
			this.dialog.showMessage("Przetwarzanie...");
			// The reply is built only if the cashier has not finished. It echoes the DF5A and DF5B
			// fields back to the terminal and sets DF5D to 2 when the customer accepted and to 1
			// when the customer declined.
			if (!this.cancelCheck.isValid()) {
				if (result) {
					Tlv df5d = Tlv.bcdTag((byte) 0xDF, (byte) 0x5D, 2, 1);
					this.response = this.link.buildMessage(TerminalLink.Direction.UP0_toTerminal, TerminalLink.TaskType.tt_01CardPayment, TerminalLink.Operation.op_71CashierDialogResult, "", df5a, df5b, df5d);
				} else {
					Tlv df5d = Tlv.bcdTag((byte) 0xDF, (byte) 0x5D, 1, 1);
					this.response = this.link.buildMessage(TerminalLink.Direction.UP0_toTerminal, TerminalLink.TaskType.tt_01CardPayment, TerminalLink.Operation.op_71CashierDialogResult, "", df5a, df5b, df5d);
				}
			}
		}
	}

}
