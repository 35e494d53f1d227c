/*
 * Supplies one totals object describing how a member's point balance changed between two lookups:
 * `before` (memberInfo) and `after` (cardInfo). The summary is computed once, in the constructor.
 * nextSplit returns that same object on every call, and setSplitTimeout has no effect. In the
 * summary, net holds the later balance, gross holds a negative change, and tax and discount hold a
 * non-negative change. For example, 120 points before and 150 after gives net 150, gross 0 and
 * discount 30.
 */
package app.trifft.service;

import decimal.Amounts;
import decimal.Decimal;

import java.util.logging.Level;

import app.loyalty.RuleException;
import app.loyalty.SplitSource;
import app.loyalty.Totals;
import io.printer.connection.AppLogger;
import model.MemberResponse;

public class PointsProvider implements SplitSource {

    private MemberResponse memberInfo;
    private MemberResponse cardInfo;
    private AppLogger logger;
    private PointsSummary summary;

    PointsProvider(AppLogger logger, MemberResponse before, MemberResponse after) {
        this.logger = logger;
        memberInfo = before;
        cardInfo = after;
        // This must run after both responses are assigned, because PointsSummary reads the outer
        // fields while it is being constructed.
        summary = new PointsSummary();
    }

    @Override
    public void setSplitTimeout(long splitTimeout) {

    }

    @Override
    
    public Totals nextSplit() throws RuleException {
        if (summary == null) {
            throw new RuleException("Brak informacji o przyznanych punktach");
        }
        return summary;
    }

    class PointsSummary implements Totals {

        private Decimal deficit = Amounts.ZERO;
        private Decimal surplus = Amounts.ZERO;
        private Decimal balance = Amounts.ZERO;

        PointsSummary() {
            try {
                if (memberInfo != null && cardInfo != null) {
                    balance = Amounts.fromInt(cardInfo.getMember().getPoints());
                    // The change is the later balance minus the earlier one. For example, 100
                    // after and 130 before gives -30, which is stored as a negative deficit; 150
                    // after and 120 before gives 30 in surplus.
                    int change = (balance.intValue() - memberInfo.getMember().getPoints());
                    // A change of exactly zero goes to surplus, so deficit stays ZERO.
                    if (change < 0) {
                        deficit = Amounts.fromInt(change);
                    } else {
                        surplus = Amounts.fromInt(change);
                    }
                }
            } catch (Throwable e) {
                // On failure, every field not yet assigned keeps its ZERO default. If the earlier
                // lookup is what fails, balance may already hold the later value while deficit and
                // surplus stay zero.
                Exception error = new ServiceException(e.getMessage(), e);
                logger.logWithCause(Level.SEVERE, error.getMessage(), error);
            }
        }

        @Override
        
        public Decimal getNet() {
            return (balance != null) ? balance : Amounts.fromInt(-1);
        }

        @Override
        
        public Decimal getGross() {
            return (deficit == null) ? Amounts.ZERO : deficit;
        }

        @Override
        
        public Decimal getTax() {
            return surplus;
        }

        @Override
        
        public Decimal getDiscount() {
            return (surplus == null) ? Amounts.ZERO : surplus;
        }

    }

}
