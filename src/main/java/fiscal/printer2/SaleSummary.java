/*
 * Holds the payment amounts of one sale behind the FiscalPrinter.SaleItem getters that the
 * receipt-closing methods read. Package-private setters convert each BigDecimal through
 * Amounts.fromDecimal and copy strings with new String, while arrays are stored as passed. The
 * default-currency flag decides which pass reads an instance. Default-currency items feed the
 * cash, card, check, coupon, credit, transfer, residual and change rows. Other items are read for
 * cashInCurrency, changeInCurrency, the currency code, the total and change. Several getters have
 * no field and return Amounts.ZERO every time.
 */
package fiscal.printer2;

import decimal.Amounts;
import decimal.Decimal;
import java.math.BigDecimal;

/**
 * Payment summary for one sale. Every amount starts at zero, every string starts empty and every
 * array starts with length 0, so getters never return null unless a setter is given null.
 */
class SaleSummary implements FiscalPrinter.SaleItem {
    private Decimal cash;
    private String currencyCode;
    /**
     * Stored by reference from setCardDescription, so later changes to the caller's array show
     * through getCards.
     */
    private FiscalPrinter.NamedAmount[] cardDescription;
    private Decimal card;
    private Decimal check;
    private Decimal couponInCurrency;
    private Decimal coupon;
    private Decimal moneyTransfer;
    private Decimal credit;
    private Decimal creditInCurrency;
    private String cardCode;
    /**
     * Returned by getCurrencyRate; none of the printer methods in this document read it.
     */
    private Decimal currencyRate;
    private FiscalPrinter.NamedAmount[] couponDescription;
    private Decimal cashInCurrency;
    private Decimal changeInCurrency;
    private Decimal cardInCurrency;
    private String checkNumber;
    private String creditCardCode;
    /**
     * getTotal returns this. For a foreign-currency item, the printers pass it as the amount of
     * that item's cash row.
     */
    private Decimal total;
    private Decimal residual;
    private Decimal totalInCurrency;
    private Decimal checkInCurrency;
    /**
     * No setter assigns this field, so getExtraAmounts returns the empty array from the
     * constructor.
     */
    private FiscalPrinter.NamedAmount[] extraAmounts;
    private Decimal residualInCurrency;
    private Decimal change;
    private Decimal moneyTransferInCurrency;
    /**
     * The printers' first payment pass reads items where this is true; the second pass reads items
     * where it is false.
     */
    private boolean defaultCurrency;

    SaleSummary() {
        this.cash   = Amounts.ZERO;
        this.currencyCode   = "";
        this.cardDescription  = new FiscalPrinter.NamedAmount[0];
        this.card   = Amounts.ZERO;
        this.check  = Amounts.ZERO;
        this.couponInCurrency    = Amounts.ZERO;
        this.coupon = Amounts.ZERO;
        this.moneyTransfer = Amounts.ZERO;
        this.credit = Amounts.ZERO;
        this.creditInCurrency = Amounts.ZERO;
        this.cardCode = "";
        this.currencyRate        = Amounts.ZERO;
        this.couponDescription   = new FiscalPrinter.NamedAmount[0];
        this.cashInCurrency    = Amounts.ZERO;
        this.changeInCurrency     = Amounts.ZERO;
        this.cardInCurrency = Amounts.ZERO;
        this.checkNumber   = "";
        this.creditCardCode  = "";
        this.residual  = Amounts.ZERO;
        // grossTotal starts at zero like the other amounts, so a summary whose total was never set
        // shows a zero total.
        this.total = Amounts.ZERO;
        this.totalInCurrency   = Amounts.ZERO;
        this.checkInCurrency = Amounts.ZERO;
        this.extraAmounts      = new FiscalPrinter.NamedAmount[0];
        this.residualInCurrency    = Amounts.ZERO;
        this.change    = Amounts.ZERO;
        this.moneyTransferInCurrency   = Amounts.ZERO;
        // A new summary counts as default currency, so it lands in the cash/card row pass unless
        // setDefaultCurrency(false) is called.
        this.defaultCurrency  = true;
    }

    @Override
    public boolean isDefaultCurrency () { return defaultCurrency; }
    @Override
    public String getCardCode () {return cardCode;}
    /**
     * Has no backing field and returns Amounts.ZERO every time, whatever setters were called.
     */
    public Decimal getQuantity() { return Amounts.ZERO; }

    public Decimal getNetAmount() { return Amounts.ZERO; }

    void setCash(BigDecimal cash) {
        this.cash = Amounts.fromDecimal(cash);
    }

    void setCurrencyCode(String currencyCode) {
        // new String copies the text. A null argument throws NullPointerException at this point,
        // so the field never becomes null through this setter.
        this.currencyCode = new String(currencyCode);
    }

    void setCardDescription(FiscalPrinter.NamedAmount[] cardDescription) {
        // The array is kept, not copied, so the caller and this object share it.
        this.cardDescription = cardDescription;
    }

    void setCard(BigDecimal card) {
        this.card = Amounts.fromDecimal(card);
    }

    void setCheck(BigDecimal check) {
        this.check = Amounts.fromDecimal(check);
    }

    void setCouponInCurrency(BigDecimal couponInCurrency) {
        this.couponInCurrency = Amounts.fromDecimal(couponInCurrency);
    }

    void setCoupon(BigDecimal coupon) {
        this.coupon = Amounts.fromDecimal(coupon);
    }

    void setMoneyTransfer(BigDecimal moneyTransfer) {
        this.moneyTransfer = Amounts.fromDecimal(moneyTransfer);
    }

    void setCredit(BigDecimal credit) {
        this.credit = Amounts.fromDecimal(credit);
    }

    /**
     * @return the pointsPaid
     */
    @Override
    public Decimal getCreditInCurrency() {
        return creditInCurrency;
    }

    /**
     * @param pointsPaid the pointsPaid to set
     */
    void setCreditInCurrency(BigDecimal creditInCurrency) {
        // Converted like the other amounts, through Amounts.fromDecimal.
        this.creditInCurrency = Amounts.fromDecimal(creditInCurrency);
    }

    void setCardCode(String cardCode) {
        this.cardCode = new String(cardCode);
    }

    void setCurrencyRate(BigDecimal currencyRate) {
        this.currencyRate = Amounts.fromDecimal(currencyRate);
    }

    void setCouponDescription(FiscalPrinter.NamedAmount[] couponDescription) {
        this.couponDescription = couponDescription;
    }

    void setCashInCurrency(BigDecimal cashInCurrency) {
        // A non-zero value here makes a non-default-currency item print its currency row.
        this.cashInCurrency = Amounts.fromDecimal(cashInCurrency);
    }
    
    void setChangeInCurrency (BigDecimal amount) {
        // The change row for a currency item is printed only when this is non-zero, and its label
        // shows this amount with the currency code.
        this.changeInCurrency = Amounts.fromDecimal(amount);
    }

    void setCheckNumber(String checkNumber) {
        this.checkNumber = new String(checkNumber);
    }

    void setCardInCurrency(BigDecimal cardInCurrency) {
        this.cardInCurrency = Amounts.fromDecimal(cardInCurrency);
    }

    void setCreditCardCode(String creditCardCode) {
        this.creditCardCode = new String(creditCardCode);
    }

    void setTotal(BigDecimal total) {
        this.total = Amounts.fromDecimal(total);
    }

    void setDefaultCurrency(Boolean defaultCurrency) {
        // The Boolean is unboxed into the primitive field, so passing null throws
        // NullPointerException.
        this.defaultCurrency = defaultCurrency;
    }

    void setResidual(BigDecimal residual) {
        this.residual = Amounts.fromDecimal(residual);
    }

    void setTotalInCurrency(BigDecimal totalInCurrency) {
        this.totalInCurrency = Amounts.fromDecimal(totalInCurrency);
    }

    void setCheckInCurrency(BigDecimal checkInCurrency) {
        this.checkInCurrency = Amounts.fromDecimal(checkInCurrency);
    }

    void setResidualInCurrency(BigDecimal residualInCurrency) {
        this.residualInCurrency = Amounts.fromDecimal(residualInCurrency);
    }

    void setChange(BigDecimal change) {
        this.change = Amounts.fromDecimal(change);
    }

    void setMoneyTransferInCurrency(BigDecimal moneyTransferInCurrency) {
        this.moneyTransferInCurrency = Amounts.fromDecimal(moneyTransferInCurrency);
    }

    /**
     * @return the netAmountDue
     */
    public Decimal getNetAmountDue() {
        // Has no backing field and always returns zero.
        return Amounts.ZERO;
    }
    

    /**
     * @return the tax
     */
    @Override
    public Decimal getCurrencyRate() {
        return currencyRate;
    }

    /**
     * @return the cashOut
     */
    @Override
    public Decimal getChange() {
        // A non-zero value prints a change row, as row 1 in the default-currency pass or as an
        // extra row after a currency cash row.
        return change;
    }

    /**
     * @return the buyerName
     */
    @Override
    public String getCreditCardCode() {
        return creditCardCode;
    }

    /**
     * @return the checkPaid
     */
    @Override
    public Decimal getCheck() {
        return check;
    }

    /**
     * @return the grossTotal
     */
    @Override
    public Decimal getTotal() {
        return total;
    }

    /**
     * @return the creditPaid
     */
    @Override
    public Decimal getCredit() {
        return credit;
    }

    /**
     * @return the transferPaid
     */
    @Override
    public Decimal getMoneyTransfer() {
        return moneyTransfer;
    }

    @Override
    public Decimal getCoupon() {
        return coupon;
    }
    /**
     * @return the vatTotal
     */
    @Override
    public Decimal getMoneyTransferInCurrency() {
        return moneyTransferInCurrency;
    }

    /**
     * @return the tipAmount
     */
    @Override
    public Decimal getResidual() {
        return residual;
    }

    /**
     * @return the cashPaid
     */
    @Override
    public Decimal getCash() {
        // Printed as the first payment row of a default-currency item even when it is zero.
        return cash;
    }

    /**
     * @return the bonPaid
     */
    @Override
    public Decimal getCouponInCurrency() {
        return couponInCurrency;
    }

    /**
     * @return the items
     */
    @Override
    public FiscalPrinter.NamedAmount[] getExtraAmounts() {
        return extraAmounts;
    }


    /**
     * @return the refund
     */
    @Override
    public Decimal getChangeInCurrency() {
        return changeInCurrency;
    }

    /**
     * @return the buyerNip
     */
    @Override
    public String getCheckNumber() {
        return checkNumber;
    }

    /**
     * @return the discountRateAmount
     */
    public Decimal getDiscountRateAmount() {
        // Has no backing field; returns the same zero constant on every call.
        return Amounts.ZERO;
    }

    /**
     * @return the taxRates
     */
    @Override
    public FiscalPrinter.NamedAmount[] getCoupons() {
        // Returns the array given to setCouponDescription, which is empty until that setter is
        // called.
        return couponDescription;
    }

    /**
     * @return the cardPaid
     */
    @Override
    public Decimal getCard() {
        return card;
    }

    /**
     * @return the discountRate
     */
    public Decimal getDiscountRate() {
        // Has no backing field and always returns zero.
        return Amounts.ZERO;
    }

    /**
     * @return the discountTotal
     */
    @Override
    public Decimal getCheckInCurrency() {
        return checkInCurrency;
    }

    /**
     * @return the deposit
     */
    @Override
    public Decimal getCashInCurrency() {
        // Used together with the currency code to label the foreign-currency row, formatted with
        // the "0.00" pattern.
        return cashInCurrency;
    }

    /**
     * @return the advance
     */
    @Override
    public Decimal getResidualInCurrency() {
        return residualInCurrency;
    }

    /**
     * @return the discounts
     */
    @Override
    public FiscalPrinter.NamedAmount[] getCards() {
        // Returns the array given to setCardDescription, not a copy.
        return cardDescription;
    }

    /**
     * @return the subtotal
     */
    @Override
    public Decimal getTotalInCurrency() {
        return totalInCurrency;
    }

    public Decimal getUnitPrice() {
        // Has no backing field and returns Amounts.ZERO whatever amounts were set.
        return Amounts.ZERO;
    }

    /**
     * @return the voidAmount
     */
    @Override
    public Decimal getCardInCurrency() {
        return cardInCurrency;
    }

    /**
     * @return the currency
     */
    @Override
    public String getCurrencyCode() {
        // Starts empty. The foreign-currency row label appends this code after the formatted
        // amount, separated by a space.
        return currencyCode;
    }

  }
