package fiscal.printer2;

import app.pricing.DiscountSetting;
import tax.TaxSummary;
import datetime.CalendarDate;
import decimal.Decimal;
import document.display.DisplayData;
import rows.RowView;
import java.util.List;

/**
 * Read-only view of one document's data for the printer drivers; the getters have no documented
 * ranges.
 */
public interface PrinterModel
{
    /**
     * Selects the span a period report covers: one day or a whole term.
     */
    public enum PeriodType
    {
        DAY, TERM;
    }

    /**
     * Labels and date/time formats for laying out a receipt, kept apart from the amounts.
     */
    public interface ReceiptDetails
    {
        String getName();

        String getAddressLine1();

        String getAddressLine2();

        String getDriver();

        String getPlateNumber();

        String getOdometer();

        String getVehicleType();

        String getRemarks();

        String getTaxId();

        String getCopyLabel();

        String getHeaderText();

        String getFooterText();
    }

    /**
     * One named entry with its category, source, format and locale.
     */
    public interface Details
    {
        String getAddressLine1();

        String getAddressLine2();

        String getName();

        String getTaxId();

        String getSource();

        String getFormat();

        String getLocale();
    }

    /**
     * One sale row with its amounts, codes, labels and discount setting.
     */
    public interface Line
    {
        Decimal getNetAmount();

        String getName();

        RowView getRow();

        String getGroupCode();

        DiscountSetting getDiscountSetting();

        String getUnit();

        String getVatRate();

        String getBarcode();

        String getSku();

        String getCode();

        Decimal getQuantity();

        Decimal getDiscount();

        Decimal getNetLineTotal();

        String getNote();

        String getLabel();

        String getAltLabel();

        Decimal getGrossValue();

        Decimal getNetValue();

        Decimal getVatAmount();

        Decimal getGrossAmount();

        Decimal getGrossLineTotal();
    }

    /**
     * One tender on a document: paid amount, change, tendered amount and method name.
     */
    public interface Payment
    {
        Decimal getQuantity();

        Decimal getUnitPrice();

        Decimal getTotal();

        String getName();
    }

    /**
     * Item attributes given as display text, price and VAT rate included.
     */
    public interface ItemDetails
    {
        String getAddressLine1();

        String getAddressLine2();

        String getTaxId();

        String getName();

        String getBankAccount();

        String getBdoNumber();

        String getGroupName();

        String getPrice();
    }

    Decimal getHeader();

    String getCardNumber();

    boolean isCardPayment();

    CalendarDate getDiscount();

    String getTerminalId();

    Decimal getTotal();

    String getCashier();

    ReceiptDetails getReceiptDetails();

    String getFooter();

    String getOperator();

    String getNote();

    CalendarDate getRefund();

    String getDate();

    Decimal getSubtotal();

    String getSerialNumber();

    Decimal getTax();

    Decimal getRounding();

    PeriodType getPeriodType();

    String getTitle();

    String getAddress();

    String getCompany();

    String getVatNumber();

    String getCity();

    String getPostCode();

    String getPhone();

    /**
     * Per-rate tax totals, one entry for each tax rate on the document.
     */
    TaxSummary[] getTaxRates();

    ItemDetails getSummary();

    List<Line> getLines();

    String getLabel();

    String getMemo();

    Decimal getCashAmount();

    Decimal getChange();

    Decimal getDeposit();

    String getReference();

    CalendarDate getPayment();

    String getStatus();

    List<PrinterModel.Payment> getPayments();

    Decimal getAmount();

    String getCode();

    String getKind();

    List<Payment> getItems();

    DisplayData[] getTaxGroups();

    String getName2();

    String getUnit();

    String getGroup();

    String getRemark();

    String getText();

    Decimal getNet();

    Decimal getGross();

    String getCustomer();

    String getOwner();

    Decimal getBalance();

    Decimal getMargin();

    Decimal getQuantity();

    Details getMode();

    boolean isOpen();

    String getPrefix();
}
