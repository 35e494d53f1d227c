package fiscal.printer2;

import app.report.PrefStore;
import comm.CommPort;
import datetime.CalendarDate;
import decimal.Decimal;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;

/**
 * Innova DF1 driver (factory names "InnovaDF1", "InnovaDF1_a", "InnovaMarket492_a"): the
 * Posnet-Thermal receipt printer that also prints VAT invoices (header "$h" with the buyer, the
 * items as receipt lines, closed like a receipt).
 */
public class DocumentPrinterBase extends FiscalPrinterBase {

	/** Skrócona nazwa nabywcy bieżącej faktury. */
	protected String buyerNameAbbrev = null;

	/** Numer (opis) bieżącej faktury. */
	protected String invoiceDescription = null;

	public DocumentPrinterBase(PrefStore cfg, PrefStore cfgCommPort, AppLogger logger, CommPort portDriver) {
		super(cfg, cfgCommPort, logger, portDriver);
	}

	/** The buyer's name, street and postal code with city, one CR-closed line each, cut to width. */
	protected String formatAddressBlock(String name, String street, String city, int width) {
		return StringUtils.fit(encodeText(name), width) + "\r" + StringUtils.fit(encodeText(street), width) + "\r"
				+ StringUtils.fit(encodeText(city), width);
	}

	@Override
	public Receipt beginReceipt(Cashier cashier, String number, String clientNumber, FiscalSettings fs, String client,
			String other, CalendarDate date, Address buyer, Address recipient, String additionalInfo, InvoiceInfo invoice,
			Callback lines) throws PrinterException {
		if (isReceiptOpen())
			cancelReceipt();
		receiptCashier = cashier;
		buyerNameAbbrev = buyer.getNameAbbrev();
		receiptEcrNumber = number;
		invoiceDescription = other;
		sendCommand(appendChecksum(ESC + "P0;0;1;0;0;0;0$h" + StringUtils.fit(encodeText(client), 15) + "\r"
				+ formatAddressBlock(buyer.getName(), buyer.getStreetBuildingApartment(), buyer.getCity() + " " + buyer.getZipCode(), 47)
				+ "\r" + StringUtils.fit(buyer.getNip(), 13) + "\r"));
		currentTransaction = new FiscalSale(clientNumber, 0);
		lineNumber = 0;
		return currentTransaction;
	}

	@Override
	public void printRecord(Receipt rcpt, String name, String description, VatRate taxRate, Decimal quantity, Decimal price,
			Discount disc, String[] extraLines, String unit) throws PrinterException {
		printItemLine(rcpt, name, taxRate, quantity, price, disc, false);
	}

	/** Closes the invoice as a receipt; the cashier and the invoice number go to the close. */
	@Override
	public void endReceipt(Receipt rcpt, Decimal total, Discount disc, SaleItem[] saleItems, AdditionalInfo[] info)
			throws PrinterException {
		finishReceipt(rcpt, total, disc, saleItems, info);
		receiptCashier = null;
		invoiceDescription = null;
	}
}
