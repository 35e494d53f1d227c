package fiscal.printer2;

import datetime.CalendarDate;
import decimal.Decimal;
import fiscal.printer2.FiscalPrinter.Amount;
import fiscal.printer2.FiscalPrinter.CustomField;
import fiscal.printer2.FiscalPrinter.Discount;
import fiscal.printer2.FiscalPrinter.Document2;
import fiscal.printer2.FiscalPrinter.Invoice;
import fiscal.printer2.FiscalPrinter.LineBuffer;
import fiscal.printer2.FiscalPrinter.Marker;
import fiscal.printer2.FiscalPrinter.Receipt;
import fiscal.printer2.FiscalPrinter.Totalizer;
import fiscal.printer2.FiscalPrinter.Vat;
import fiscal.settings.FiscalSettings;

/**
 * Wykonuje czynności związane z drukowaniem dokumentów
 * na drukarce.
 */
public interface FiscalPrinter2
{
	/**
	 * Reports whether the printer is in online mode. The contract does not say whether this
	 * queries the device or returns a cached state.
	 */
	public boolean isOnline();

	/**
	 * Rozpoczyna nowy dokument.
	 */
	public Marker beginReceipt( Receipt type, String number, String clientNumber, FiscalSettings fiscalSettings, String client, String other, CalendarDate date, Totalizer fuelTotalizer, Totalizer discountTotalizer, String additionalInfo, Amount attrsT, LineBuffer lines ) throws PrinterException;

	/**
	 * Drukuje linię sprzedaży.
	 */
	public void printRecord( Marker Marker, String text, String numberStr, Vat vatClass, Decimal unitPrice, Decimal quantity, Discount additionalDiscount, String[] adds, String bLineText ) throws PrinterException;

	/**
	 * Zamyka dokument.
	 */
	public void endReceipt( Marker Marker, Decimal amountR, Discount additionalDiscount, Invoice[] Invoices, CustomField[] custom ) throws PrinterException;

	/**
	 * Pobiera status urządzenia.
	 */
	public Document2 queryStatus( PrinterModel printerModel, Invoice[] Invoices, boolean cacheStatus ) throws PrinterException;
}
