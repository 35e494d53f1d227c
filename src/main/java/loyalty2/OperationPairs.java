/*
 * Collects up to four optional entries of a receipt operation, two vouchers and two rules, each
 * paired with a Decimal amount. All eight fields start null and are set independently through
 * setters. The has methods report an entry as present only when both its object and its amount are
 * set, so setting only one half still reads as absent.
 */
package loyalty2;

import app.loyalty.model.Receipt;
import app.loyalty.model.ReceiptSummary;
import decimal.Decimal;

public class OperationPairs {
    /**
     * Pairings are voucherOne with amountOne, ruleOne with amountRule, ruleTwo with amountTwo, and
     * voucherTwo with amountVoucher. The amount names follow no single pattern, so check the has
     * methods when changing them.
     */
    private Receipt voucherOne;
    private Decimal amountOne;
    private ReceiptSummary ruleOne;
    private Decimal amountRule;
    private ReceiptSummary ruleTwo;
    private Decimal amountTwo;
    private Receipt voucherTwo;
    private Decimal amountVoucher;
    
    public OperationPairs() {
        super();
        this.voucherOne = null;
        this.amountOne = null;
        this.ruleOne = null;
        this.amountRule = null;
        this.ruleTwo = null;
        this.amountTwo = null;
        this.voucherTwo = null;
        this.amountVoucher = null;
    }
    
    public ReceiptSummary getRuleOne() {
        return this.ruleOne;
    }
    
    public Decimal getAmountRule() {
        return this.amountRule;
    }
    
    public Receipt getVoucherTwo() {
        return this.voucherTwo;
    }
    
    public Decimal getAmountVoucher() {
        return this.amountVoucher;
    }
    
    public Receipt getVoucherOne() {
        return this.voucherOne;
    }
    
    public Decimal getAmountOne() {
        return this.amountOne;
    }
    
    public ReceiptSummary getRuleTwo() {
        return this.ruleTwo;
    }
    
    public Decimal getAmountTwo() {
        return this.amountTwo;
    }
    
    public boolean hasRuleOne() {
        // For example, after setRuleOne(r) without setAmountRule, this returns false while
        // getRuleOne still returns r.
        return this.ruleOne != null && this.amountRule != null;
    }
    
    public boolean hasVoucherTwo() {
        return this.voucherTwo != null && this.amountVoucher != null;
    }
    
    public boolean hasVoucherOne() {
        return this.voucherOne != null && this.amountOne != null;
    }
    
    public boolean hasRuleTwo() {
        return this.ruleTwo != null && this.amountTwo != null;
    }
    
    /**
     * Setters accept null, which clears that half of the pair and makes the matching has method
     * return false.
     */
    public void setRuleOne(final ReceiptSummary ruleOne) {
        this.ruleOne = ruleOne;
    }
    
    public void setAmountRule(final Decimal amountRule) {
        this.amountRule = amountRule;
    }
    
    public void setVoucherTwo(final Receipt voucherTwo) {
        this.voucherTwo = voucherTwo;
    }
    
    public void setAmountVoucher(final Decimal amountVoucher) {
        this.amountVoucher = amountVoucher;
    }
    
    public void setVoucherOne(final Receipt voucherOne) {
        this.voucherOne = voucherOne;
    }
    
    public void setAmountOne(final Decimal amountOne) {
        this.amountOne = amountOne;
    }
    
    public void setRuleTwo(final ReceiptSummary ruleTwo) {
        this.ruleTwo = ruleTwo;
    }
    
    public void setAmountTwo(final Decimal amountTwo) {
        this.amountTwo = amountTwo;
    }
}
