/*
 * Describes, as a read-only contract, the document data a printer implementation draws on: header
 * and party data, dates, totals and VAT figures, item lines, payments and packages sold or
 * returned. Every member is an abstract getter, so each value, and whether it may be null or
 * empty, depends wholly on the implementing class. Nested interfaces group the parts that come as
 * objects or lists: party records, item lines and payment rows.
 */
package fiscal.printer2;

import app.pricing.DiscountSetting;
import tax.TaxSummary;
import datetime.CalendarDate;
import decimal.Decimal;
import document.display.DisplayData;
import rows.RowView;
import java.util.List;

public interface PrinterModel
{
    /**
     * Two-valued kind returned by getPaymentType.
     */
    public enum PeriodType
    {
        DAY, TERM;
    }

    /**
     * Party record returned by getCustomerInfo. It carries the same seven getters as Details, plus
     * a comment and the car, registration, meter and drive fields.
     */
    public interface ReceiptDetails
    {
        String getName();

        String getStreetBuildingApartment();

        String getZipCode();

        String getCity();

        String getMiastoPoczta();

        String getNip();

        String getDescription();

        String getComment();

        String getCarType();

        String getRegistrationNumber();

        String getMeterInfo();

        String getDriveName();
    }

    /**
     * Party record returned by getTaxPayerInfo, with name, address parts, NIP and description.
     */
    public interface Details
    {
        String getName();

        String getStreetBuildingApartment();

        String getZipCode();

        String getCity();

        String getMiastoPoczta();

        String getNip();

        String getDescription();
    }

    /**
     * One item row, returned as a List by getItems. Prices and amounts come in netto and brutto
     * forms, with separate base-price getters, and the discount is given both as a DiscountSetting
     * and as a Decimal value.
     */
    public interface Line
    {
        String getProductName();

        String getBarcode();

        String getUnitName();

        Decimal getQuantity();

        DiscountSetting getDiscount();

        Decimal getDiscountValue();

        String getVatRate();

        RowView getVat();

        Decimal getVatAmount();

        Decimal getPriceNetto();

        Decimal getPriceBrutto();

        Decimal getPriceBaseNetto();

        Decimal getPriceBaseBrutto();

        Decimal getAmountNetto();

        Decimal getAmountBrutto();

        String getDescription1();

        String getDescription2();

        String getDescription3();

        String getDescription4();

        String getDescription5();

        String getDispenserNo();
    }

    /**
     * Row type of the lists from getPackagesSold and getPackagesReturned: product name, quantity,
     * price and amount.
     */
    public interface Payment
    {
        String getProductName();

        Decimal getQuantity();

        Decimal getPrice();

        Decimal getAmount();
    }

    /**
     * Party record returned by getShopInfo. It shares the first six getters of Details but has
     * getBdo and getBankAccount in place of getDescription.
     */
    public interface ItemDetails
    {
        String getName();

        String getStreetBuildingApartment();

        String getZipCode();

        String getCity();

        String getMiastoPoczta();

        String getNip();

        String getBdo();

        String getBankAccount();
    }

    Decimal getValueToPay();

    String getPaymentMethod();

    boolean isDuplicate();

    CalendarDate getPaymentDate();

    String getPackagesDocNo();

    Decimal getPackagesReturnedAmount();

    String getCashier();

    ReceiptDetails getCustomerInfo();

    String getFooter();

    String getOperator();

    String getNote();

    CalendarDate getDocumentDateOfSale();

    String getDate();

    Decimal getVatTotalBrutto();

    String getSerialNumber();

    Decimal getTotalNettoSp();

    Decimal getPackagesSoldAmount();

    PeriodType getPaymentType();

    String getTitle();

    String getAddress();

    String getPosName();

    String getVatNumber();

    String getCity();

    String getPostCode();

    String getPhone();

    /**
     * The VAT breakdown comes as an array of TaxSummary, and getPayments below returns a
     * DisplayData array rather than a List.
     */
    TaxSummary[] getVatInfo();

    ItemDetails getShopInfo();

    List<Line> getItems();

    String getLabel();

    String getMemo();

    Decimal getTotal();

    Decimal getTotalPackages();

    Decimal getDeposit();

    String getDocumentNumber();

    CalendarDate getDocumentDate();

    String getStatus();

    List<PrinterModel.Payment> getPackagesSold();

    Decimal getPackagesDocTotalValue();

    String getComment();

    String getInvoiceSaleType();

    List<Payment> getPackagesReturned();

    DisplayData[] getPayments();

    String getName2();

    String getUnit();

    String getGroup();

    String getKsefStatus();

    String getText();

    Decimal getVatTotalNetto();

    Decimal getTotalVatSp();

    String getCustomer();

    String getKsefDate();

    Decimal getVatTotalVat();

    Decimal getMargin();

    Decimal getValuePaid();

    Details getTaxPayerInfo();

    boolean isSourceRetailValueBrutto();

    String getPrefix();
}
