package fiscal.printer2;

import app.report.PrefStore;
import comm.CommException;
import comm.CommPort;
import datetime.CalendarDate;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.Crc16;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import java.util.logging.Level;

class Combo101Printer extends AbstractFiscalPrinter {
	protected Decimal[] vatRates = new Decimal[7];

	protected FiscalPrinter.Cashier cashier;
	protected String number;
	protected String cashierId;
	protected String lastMessage;
	protected boolean printing = false;
	protected boolean busy = false;
	protected long lastActivity = 0;

	protected Combo101Printer(PrefStore settings, PrefStore printerSettings, AppLogger appLogger, CommPort commPort) {
		super(settings, printerSettings, appLogger, commPort);
	}

	private String padLine(String text, String value) {
		if (value.length() > 26) {
			value = StringUtils.truncate(value, 26);
		} else {
			value = StringUtils.pad(text, 26 - value.length(), 26 - value.length(), ' ') + value;
		}

		return toPrinterCharset(value);
	}

	private Response readResponse() throws PrinterException {
		StringBuilder frame = new StringBuilder();

		try {
			while (true) {
				byte received = this.port.get();
				if (this.port.lastReadCount() == 0) {
					break;
				}

				// STX starts a new frame, ETX ends it
				if (received == 2) {
					frame.setLength(0);
				}

				frame = frame.append((char) received);
				if (received == 3) {
					return new Response(StringUtils.toBytes(frame.toString()));
				}
			}

			this.logFine("DF:", frame.toString(), 0);
			this.logFine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Drukarka_nie_odpowiada"), 0);
			throw new ProtocolException(ProtocolError.PROTO_99_UNKNOWN);
		} catch (ProtocolException e) {
			throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"), e);
		} catch (CommandException e) {
			throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_wykonania_rozkazu_na_drukarce"), e.getErrorCode(), e);
		}
	}

	private Response sendCommand(String name) throws PrinterException {
		StringBuilder frame = new StringBuilder();

		try {
			Command command = new Command("!" + name);
			this.logFine("PC:", command.toString(), 0);
			this.port.write(command.encode(), true);

			while (true) {
				byte received = this.port.get();
				if (this.port.lastReadCount() == 0) {
					break;
				}

				// STX starts a new frame, ETX ends it
				if (received == 2) {
					frame.setLength(0);
				}

				frame = frame.append((char) received);
				if (received == 3) {
					return new Response(StringUtils.toBytes(frame.toString()));
				}
			}

			this.logFine("DF:", frame.toString(), 0);
			this.logFine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Drukarka_nie_odpowiada"), 0);
			throw new ProtocolException(ProtocolError.PROTO_99_UNKNOWN);
		} catch (ProtocolException e) {
			throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"), e);
		} catch (CommException e) {
			throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"), e);
		} catch (CommandException e) {
			throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_wykonania_rozkazu_na_drukarce"), e.getErrorCode(), e);
		}
	}

	private void printPayments(boolean incoming, FiscalPrinter.Cashier cashier, String number, String description, String note, FiscalPrinter.Payment[] payments) throws PrinterException {
		this.beginForm(29, !incoming ? 1 : 0);

		try {
			this.printFormCommand(29, 0);

			for (FiscalPrinter.Payment payment : payments) {
				String symbol = StringUtils.pad(payment.getSymbol(), 3, 3, ' ');
				this.printFormText(29, incoming ? 7 : 14, payment.getValue().format("0.00") + symbol);
			}

			this.printFormCommand(29, 0);
			this.printFormText(29, 16, "");
			this.printFormCommand(29, 0);
			this.printFormCommand(29, 0);
			this.printFormText(29, 17, "");
			this.printFormText(29, 18, "");
		} finally {
			this.endForm(29);
		}

	}

	private boolean checkPrinterStatus() throws PrinterException {
		boolean retVal = false;
		String menuMessage;

		while (true) {
			Response deviceStatus = this.sendCommand("sdev");
			if (!"sdev".equals(deviceStatus.getName3())) {
				deviceStatus = this.readResponse();
			}

			Response printerStatus = this.sendCommand("sprn");
			if (!"sdev".equals(deviceStatus.getName3()) && !"sprn".equals(printerStatus.getName3())) {
				return false;
			}

			if (deviceStatus.findField("ds").asDecimal("ds").intValue() == 3) {
				String message = null;
				switch (printerStatus.findField("pr").asDecimal("pr").intValue()) {
				case 1:
					message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Podniesiona_dzwignia");
					retVal = true;
					break;
				case 2:
					message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_dostepu_do_mechanizmu_-_drukowanie_anulowane!");
					retVal = false;
					break;
				case 3:
					message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Podniesiona_pokrywa");
					retVal = true;
					break;
				case 4:
					message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Zabraklo_papieru_-_kopia");
					retVal = true;
					break;
				case 5:
					message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Zabraklo_papieru_-_oryginal");
					retVal = true;
					break;
				case 6:
					message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nieodpowiednia_temperatura_lub_zasilanie_-_drukowanie_anulowane!");
					retVal = false;
					break;
				case 7:
					message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Chwilowy_zanik_zasilania_-_drukowanie_anulowane!");
					retVal = false;
					break;
				case 8:
					message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_obcinacza_-_drukowanie_anulowane!");
					retVal = false;
					break;
				case 9:
					message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_zasilacza_-_drukowanie_anulowane!");
					retVal = false;
					break;
				case 10:
					message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Podniesiona_pokrywa_przy_obcinaniu");
					retVal = true;
					break;
				default:
					retVal = false;
				}

				// recoverable states: ask the user to unblock the printer and poll again
				if (message != null && retVal && !this.reportType) {
					this.logFine("PC:", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.(okienko_ODBLOKUJ_DRUKARKE)_") + message, 0);
					this.listener.showMessage(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Odblokuj_drukarke_") + message);
					StringUtils.sleep(1000);
					continue;
				}

				if (message != null) {
					throw new PrinterException(message);
				}

				continue;
			}

			if (deviceStatus.findField("ds").asDecimal("ds").intValue() != 1) {
				return retVal;
			}

			menuMessage = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Drukarka_w_menu");
			this.logFine("PC:", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.(okienko_ODBLOKUJ_DRUKARKE)_") + menuMessage, 0);
			this.listener.showMessage(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Odblokuj_drukarke_") + menuMessage);
			StringUtils.sleep(1000);
			if (this.reportType) {
				break;
			}

			retVal = true;
		}

		throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Odblokuj_drukarke_") + menuMessage);
	}

	private String formatRecipient(String name, String address1, String address2, int width) {
		String address = "!";
		String nameText = address;

		try {
			address = address1 + ", " + address2;
			String[] addressLines = StringUtils.splitLines(address, width);
			nameText = "";
			if (addressLines.length != 0) {
				if (addressLines.length == 1) {
					address = addressLines[0];
				} else {
					address = addressLines[0] + "\n" + addressLines[1];
				}
			} else {
				address = "";
			}

			try {
				String[] nameLines = StringUtils.splitLines(name, width);
				// a two-line address leaves room for one line of the name
				if (addressLines.length > 1) {
					nameText = nameLines[0];
				} else {
					if (nameLines.length != 0) {
						if (nameLines.length == 1) {
							nameText = nameLines[0];
						} else {
							nameText = nameLines[0] + "\n" + nameLines[1];
						}
					}
				}
			} catch (Throwable e) {
				nameText = name;
				throw e;
			}
		} catch (Throwable e) {
			this.logger.logWithCause(Level.SEVERE, MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_podczas_formatowania_danych_odbiorcy") + name + ", " + address1 + ", " + address2 + "\"", e);
		}

		return this.toPrinterCharset(nameText + "\n" + address);
	}

	@Override
	public void reset() {
	}

	protected void sendTransaction(FiscalPrinter.Receipt receipt, String itemName, Decimal quantity, Decimal price, boolean storno) throws PrinterException {
		if (receipt == null || !((ReceiptState) receipt).cancelled) {
			this.checkTransaction(receipt);
			Param negative = new Param("ne", quantity.isNegative());
			Param amount = new Param("il", quantity.abs(), 3);
			Param unitPrice = new Param("pr", StringUtils.formatDecimal(price, 2));
			Param stornoParam = new Param("st", storno);
			Command command = new Command("trpack", negative, stornoParam, unitPrice, amount);
			this.sendCommand(command);
		}
	}

	protected class ReceiptState implements FiscalPrinter.Receipt {
		protected final String label;
		protected final int receiptNumber;
		protected boolean cancelled;
		protected Decimal amount;
		protected Decimal paidAmount;
		protected Decimal total;
		protected ItemRegister headerBlock;
		protected ItemRegister discounts;

		protected ReceiptState(String label, int receiptNumber) {
			this.cancelled = false;
			this.amount = Amounts.ZERO;
			this.paidAmount = Amounts.ZERO;
			this.total = Amounts.ZERO;
			this.headerBlock = Combo101Printer.this.new ComboItemRegister();
			this.discounts = Combo101Printer.this.new ComboItemRegister();
			this.label = new String(label);
			this.receiptNumber = receiptNumber;
			this.headerBlock.setMergeSame(false);
			this.discounts.setMergeSame(false);
		}
	}

	protected class Command {
		protected final String name;
		protected final Param[] params;

		protected Command(String name, Param... params) {
			this.name = name;
			this.params = params;
		}

		protected byte[] encode() {
			StringBuilder builder = new StringBuilder();
			builder.append('\u0002');
			builder.append(this.name);
			builder.append('\t');
			Param[] allParams = this.params;
			int count = this.params.length;

			for (int index = 0; index < count; ++index) {
				Param param = allParams[index];
				builder.append(param.name);
				builder.append(param.value);
				builder.append('\t');
			}

			// checksum covers everything after STX
			String body = builder.substring(1);
			int checksum = Crc16.compute(body);
			builder.append(String.format("#%04X", checksum));
			builder.append('\u0003');
			body = builder.toString();
			return StringUtils.toBytes(body);
		}

		@Override
		public String toString() {
			String text = new String(this.encode(), 0);
			text = text.replaceAll("\u0002", "[STX]");
			text = text.replaceAll("\u0003", "[ETX]");
			text = text.replaceAll("\t", "[TAB]");
			text = text.replaceAll("\n", "[LF]");
			return text;
		}
	}

	protected class Param {
		protected final String name;
		protected final String value;

		protected Param(String name, int value) {
			this.name = name;
			this.value = String.valueOf(value);
		}

		protected Param(String name, Decimal value, int digits) {
			this.name = name;
			this.value = value.formatWithDigits(digits);
		}

		protected Param(String name, CalendarDate date, boolean dateOnly) {
			this.name = name;
			this.value = date.format2(dateOnly ? "yyyy-MM-dd" : "yyyy-MM-dd,HH:mm:ss");
		}

		protected Param(String name, boolean value) {
			this.name = name;
			this.value = value ? "1" : "0";
		}

		protected Param(String name, String value) {
			this.name = name;
			this.value = value;
		}

		@Override
		public String toString() {
			return this.name + "=" + this.value;
		}
	}
}
