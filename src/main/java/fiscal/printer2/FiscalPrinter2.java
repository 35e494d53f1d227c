/*
 * Declares the operations a printer driver offers for one document: beginReceipt opens it from
 * cashier, numbering, client, date, totalizer addresses and settings and returns a Receipt, which
 * printRecord and endReceipt take as their first argument to add sale lines and then close it with
 * an amount, discount, sale items and extra info. queryStatus reads the device state for a given
 * model, with a flag for cached status.
 */
package fiscal.printer2;

import datetime.CalendarDate;
import decimal.Decimal;
import fiscal.printer2.FiscalPrinter.InvoiceInfo;
import fiscal.printer2.FiscalPrinter.AdditionalInfo;
import fiscal.printer2.FiscalPrinter.Discount;
import fiscal.printer2.FiscalPrinter.PrintResult;
import fiscal.printer2.FiscalPrinter.SaleItem;
import fiscal.printer2.FiscalPrinter.Callback;
import fiscal.printer2.FiscalPrinter.Receipt;
import fiscal.printer2.FiscalPrinter.Cashier;
import fiscal.printer2.FiscalPrinter.Address;
import fiscal.printer2.FiscalPrinter.VatRate;
import fiscal.settings.FiscalSettings;

/**
 * Wykonuje czynności związane z drukowaniem dokumentów
 * na drukarce.
 */
public interface FiscalPrinter2
{
	/**
	 * Unlike every other method here it declares no checked exception, so a driver cannot report a
	 * PrinterException through this call and must answer with a boolean.
	 */
	public boolean isOnline();

	/**
	 * Rozpoczyna nowy dokument.
	 */
	public Receipt beginReceipt( Cashier type, String number, String clientNumber, FiscalSettings fiscalSettings, String client, String other, CalendarDate date, Address fuelTotalizer, Address discountTotalizer, String additionalInfo, InvoiceInfo attrsT, Callback lines ) throws PrinterException;

	/**
	 * Drukuje linię sprzedaży.
	 */
	public void printRecord( Receipt Receipt, String text, String numberStr, VatRate vatClass, Decimal unitPrice, Decimal quantity, Discount additionalDiscount, String[] adds, String bLineText ) throws PrinterException;

	/**
	 * Zamyka dokument.
	 */
	public void endReceipt( Receipt Receipt, Decimal amountR, Discount additionalDiscount, SaleItem[] Invoices, AdditionalInfo[] custom ) throws PrinterException;

	/**
	 * Pobiera status urządzenia.
	 */
	public PrintResult queryStatus( PrinterModel printerModel, SaleItem[] Invoices, boolean cacheStatus ) throws PrinterException;
}
