package fiscal.printer2;

import decimal.Amounts;
import decimal.Decimal;
import java.math.BigDecimal;

/**
 * Payment summary for one sale. Every amount starts at zero, every string starts empty and every
 * array starts with length 0, so getters never return null unless a setter is given null. The one
 * exception is grossTotal, which starts at one.
 */
class SaleSummary implements FiscalPrinter.SaleItem {
    private Decimal cashPaid;
    private String currency;
    private FiscalPrinter.NamedAmount[] discounts;
    private Decimal cardPaid;
    private Decimal checkPaid;
    private Decimal bonPaid;
    private Decimal voucherPaid;
    private Decimal transferPaid;
    private Decimal creditPaid;
    private Decimal pointsPaid;
    private String customerName;
    private Decimal tax;
    private FiscalPrinter.NamedAmount[] taxRates;
    private Decimal deposit;
    private Decimal refund;
    private Decimal voidAmount;
    private String buyerNip;
    private String buyerName;
    private Decimal grossTotal;
    private Decimal tipAmount;
    private Decimal subtotal;
    private Decimal discountTotal;
    private FiscalPrinter.NamedAmount[] items;
    private Decimal advance;
    private Decimal cashOut;
    private Decimal vatTotal;
    private boolean printable;

    /**
     * The constructor sets the defaults that the printers rely on: their isZero() checks skip any
     * payment row that has not been set.
     */
    SaleSummary() {
        this.cashPaid   = Amounts.ZERO;
        this.currency   = "";
        this.discounts  = new FiscalPrinter.NamedAmount[0];
        this.cardPaid   = Amounts.ZERO;
        this.checkPaid  = Amounts.ZERO;
        this.bonPaid    = Amounts.ZERO;
        this.voucherPaid = Amounts.ZERO;
        this.transferPaid = Amounts.ZERO;
        this.creditPaid = Amounts.ZERO;
        this. pointsPaid = Amounts.ZERO;
        this.customerName = "";
        this.tax        = Amounts.ZERO;
        this.taxRates   = new FiscalPrinter.NamedAmount[0];
        this.deposit    = Amounts.ZERO;
        this.refund     = Amounts.ZERO;
        this.voidAmount = Amounts.ZERO;
        this.buyerNip   = "";
        this.buyerName  = "";
        this.tipAmount  = Amounts.ZERO;
        // Note that grossTotal starts at ONE, not zero, so a summary whose total was never set
        // still shows a non-zero total.
        this.grossTotal = Amounts.ONE;
        this.subtotal   = Amounts.ZERO;
        this.discountTotal = Amounts.ZERO;
        this.items      = new FiscalPrinter.NamedAmount[0];
        this.advance    = Amounts.ZERO;
        this.cashOut    = Amounts.ZERO;
        this.vatTotal   = Amounts.ZERO;
        // A summary is printable by default. Printers put printable summaries in the payment row
        // pass and non-printable ones in the VAT row pass.
        this.printable  = true;
    }

    @Override
    public boolean isPrintable () { return printable; }
    @Override
    public String getCustomerName () {return customerName;}
    @Override
    public Decimal getQuantity() { return Amounts.ZERO; }

    @Override
    public Decimal getNetAmount() { return Amounts.ZERO; }

    void setCashPaid(BigDecimal cashPaid) {
        // Each BigDecimal setter converts its value into the Decimal type once, and the getters
        // return that stored value.
        this.cashPaid = Amounts.fromDecimal(cashPaid);
    }

    void setCurrency(String currency) {
        // Strings are copied with new String, so a null argument throws NullPointerException.
        this.currency = new String(currency);
    }

    void setDiscounts(FiscalPrinter.NamedAmount[] discounts) {
        // Arrays are stored as given, so later changes by the caller show through the getters.
        this.discounts = discounts;
    }

    void setCardPaid(BigDecimal cardPaid) {
        this.cardPaid = Amounts.fromDecimal(cardPaid);
    }

    void setCheckPaid(BigDecimal checkPaid) {
        this.checkPaid = Amounts.fromDecimal(checkPaid);
    }

    void setBonPaid(BigDecimal bonPaid) {
        this.bonPaid = Amounts.fromDecimal(bonPaid);
    }

    /**
     * Despite the parameter name, this sets voucherPaid, not bonPaid.
     */
    void setVoucherPaid(BigDecimal bonPaid) {
        this.voucherPaid = Amounts.fromDecimal(bonPaid);
    }

    void setTransferPaid(BigDecimal transferPaid) {
        this.transferPaid = Amounts.fromDecimal(transferPaid);
    }

    void setCreditPaid(BigDecimal creditPaid) {
        this.creditPaid = Amounts.fromDecimal(creditPaid);
    }

    /**
     * @return the pointsPaid
     */
    @Override
    public Decimal getPointsPaid() {
        return pointsPaid;
    }

    /**
     * @param pointsPaid the pointsPaid to set
     */
    void setPointsPaid(BigDecimal pointsPaid) {
        this.pointsPaid = Amounts.fromDecimal(pointsPaid);
    }

    void setCustomerName(String customerName) {
        this.customerName = new String(customerName);
    }

    void setTax(BigDecimal tax) {
        this.tax = Amounts.fromDecimal(tax);
    }

    void setTaxRates(FiscalPrinter.NamedAmount[] taxRates) {
        this.taxRates = taxRates;
    }

    void setDeposit(BigDecimal deposit) {
        this.deposit = Amounts.fromDecimal(deposit);
    }
    
    void setRefund (BigDecimal amount) {
        this.refund = Amounts.fromDecimal(amount);
    }

    void setBuyerNip(String buyerNip) {
        this.buyerNip = new String(buyerNip);
    }

    void setVoidAmount(BigDecimal voidAmount) {
        this.voidAmount = Amounts.fromDecimal(voidAmount);
    }

    void setBuyerName(String buyerName) {
        this.buyerName = new String(buyerName);
    }

    void setGrossTotal(BigDecimal grossTotal) {
        this.grossTotal = Amounts.fromDecimal(grossTotal);
    }

    /**
     * A null Boolean throws NullPointerException when it is unboxed.
     */
    void setPrintable(Boolean printable) {
        this.printable = printable;
    }

    void setTipAmount(BigDecimal tipAmount) {
        this.tipAmount = Amounts.fromDecimal(tipAmount);
    }

    void setSubtotal(BigDecimal subtotal) {
        this.subtotal = Amounts.fromDecimal(subtotal);
    }

    void setDiscountTotal(BigDecimal discountTotal) {
        this.discountTotal = Amounts.fromDecimal(discountTotal);
    }

    void setAdvance(BigDecimal advance) {
        this.advance = Amounts.fromDecimal(advance);
    }

    void setCashOut(BigDecimal cashOut) {
        this.cashOut = Amounts.fromDecimal(cashOut);
    }

    void setVatTotal(BigDecimal vatTotal) {
        this.vatTotal = Amounts.fromDecimal(vatTotal);
    }

    /**
     * @return the netAmountDue
     */
    @Override
    public Decimal getNetAmountDue() {
        return Amounts.ZERO;
    }
    

    /**
     * @return the tax
     */
    @Override
    public Decimal getTax() {
        return tax;
    }

    /**
     * @return the cashOut
     */
    @Override
    public Decimal getCashOut() {
        return cashOut;
    }

    /**
     * @return the buyerName
     */
    @Override
    public String getBuyerName() {
        return buyerName;
    }

    /**
     * @return the checkPaid
     */
    @Override
    public Decimal getCheckPaid() {
        return checkPaid;
    }

    /**
     * @return the grossTotal
     */
    @Override
    public Decimal getGrossTotal() {
        return grossTotal;
    }

    /**
     * @return the creditPaid
     */
    @Override
    public Decimal getCreditPaid() {
        return creditPaid;
    }

    /**
     * @return the transferPaid
     */
    @Override
    public Decimal getTransferPaid() {
        return transferPaid;
    }

    @Override
    public Decimal getVoucherPaid() {
        return voucherPaid;
    }
    /**
     * @return the vatTotal
     */
    @Override
    public Decimal getVatTotal() {
        return vatTotal;
    }

    /**
     * @return the tipAmount
     */
    @Override
    public Decimal getTipAmount() {
        return tipAmount;
    }

    /**
     * @return the cashPaid
     */
    @Override
    public Decimal getCashPaid() {
        return cashPaid;
    }

    /**
     * @return the bonPaid
     */
    @Override
    public Decimal getBonPaid() {
        return bonPaid;
    }

    /**
     * @return the items
     */
    @Override
    public FiscalPrinter.NamedAmount[] getItems() {
        return items;
    }


    /**
     * @return the refund
     */
    @Override
    public Decimal getRefund() {
        return refund;
    }

    /**
     * @return the buyerNip
     */
    @Override
    public String getBuyerNip() {
        return buyerNip;
    }

    /**
     * @return the discountRateAmount
     */
    @Override
    public Decimal getDiscountRateAmount() {
        return Amounts.ZERO;
    }

    /**
     * @return the taxRates
     */
    @Override
    public FiscalPrinter.NamedAmount[] getTaxRates() {
        return taxRates;
    }

    /**
     * @return the cardPaid
     */
    @Override
    public Decimal getCardPaid() {
        return cardPaid;
    }

    /**
     * @return the discountRate
     */
    @Override
    public Decimal getDiscountRate() {
        return Amounts.ZERO;
    }

    /**
     * @return the discountTotal
     */
    @Override
    public Decimal getDiscountTotal() {
        return discountTotal;
    }

    /**
     * @return the deposit
     */
    @Override
    public Decimal getDeposit() {
        return deposit;
    }

    /**
     * @return the advance
     */
    @Override
    public Decimal getAdvance() {
        return advance;
    }

    /**
     * @return the discounts
     */
    @Override
    public FiscalPrinter.NamedAmount[] getDiscounts() {
        return discounts;
    }

    /**
     * @return the subtotal
     */
    @Override
    public Decimal getSubtotal() {
        return subtotal;
    }

    @Override
    public Decimal getUnitPrice() {
        return Amounts.ZERO;
    }

    /**
     * @return the voidAmount
     */
    @Override
    public Decimal getVoidAmount() {
        return voidAmount;
    }

    /**
     * @return the currencyRate
     */
    @Override
    public Decimal getCurrencyRate() {
        return Amounts.ZERO;
    }

    /**
     * @return the currency
     */
    @Override
    public String getCurrency() {
        return currency;
    }

  }
