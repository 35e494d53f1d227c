/*
 * Exposes one stored Amounts object as Totals views for a split source. Each nextSplit call wraps
 * the same data in a new view. setSplitTimeout ignores the timeout value and only checks that the
 * data is not empty.
 */
package loyalty2;

import app.loyalty.RuleException;
import app.loyalty.SplitSource;
import app.loyalty.Totals;
import decimal.Decimal;

public class LoyaltyRequestHandler implements SplitSource {
    private Amounts data;
    
    public LoyaltyRequestHandler(final Amounts data) {
        super();
        this.data = data;
    }
    
    @Override
    public Totals nextSplit() {
        return new LoyaltyDataView(this.data);
    }
    
    @Override
    public void setSplitTimeout(final long milis) throws RuleException {
        if (this.data.isEmpty()) {
            // Empty data is rejected with an exception that carries an empty message.
            throw new RuleException("");
        }
    }
    
    /**
     * Widok na kwoty
     *
     */
    private class LoyaltyDataView implements Totals {
        /**
         * Same reference as the handler's data, assigned without copying, so changes to that
         * Amounts object show through every view.
         */
        private Amounts data;
        
        public LoyaltyDataView(final Amounts data) {
            super();
            this.data = data;
        }
        
        @Override
        public Decimal getNet() {
            return this.data.getBase();
        }
        
        @Override
        public Decimal getGross() {
            return this.data.getTotal();
        }
        
        @Override
        public Decimal getTax() {
            return this.data.getDiscount();
        }
        
        @Override
        public Decimal getDiscount() {
            return this.data.getTax();
        }
    }
}
