/*
 * Combines several loyalty sessions behind one LoyaltySession and forwards each call to the
 * collaborators that are set. Query methods such as isConnected, isReady, calculate and
 * getCustomer return the answer of the first non-null collaborator in a fixed priority order.
 * Receipt steps such as prepare, finish, refresh, load, discounts and entries call every non-null
 * collaborator of a fixed subset in turn. prepareReceipt and buildOption first reset the ticket's
 * discounts and switch rounding off at the end. buildOption also passes the filter document's
 * warnings on to the row and value sources.
 */
package app.loyalty2;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import app.catalog.CardFormatList;
import app.customer.NamedCode;
import app.db.result.Identifier;
import app.loyalty.LoyaltySession;
import app.loyalty.LoyaltyTicket;
import app.loyalty.RuleException;
import app.loyalty.RuleValue;
import app.loyalty.SplitSource;
import app.pricing.DiscountSetting;
import app.trifft.service.CouponDocument;
import app.ui.AppContext;
import coupon.Coupon;
import document.display.DocumentManager;
import handlers.DefaultHandler2;
import loyalty.LoyaltyCustomerSession;
import loyalty2.LoyaltyTransactionHandler;

public class CompositeFilter implements LoyaltySession {

    private DefaultHandler2 condition;
    private LoyaltyCustomerSession rowSource;
    private LoyaltyTransactionHandler valueSource;
    private LoyaltySession primary;
    private LoyaltySession secondary;
    private LoyaltySession fallback;
    /**
     * required and allowEmpty are read only by buildOption, where either one lets the condition's
     * option stand alone when there is no row or value source.
     */
    private boolean required;
    private boolean allowEmpty;
    /**
     * Set only through setLoyaltyListener; it stays null until then.
     */
    private CardFormatList parseContext;
    private CouponDocument filters;

    public CompositeFilter(DefaultHandler2 condition, LoyaltyCustomerSession rowSource,
                           LoyaltyTransactionHandler valueSource, LoyaltySession primary,
                           LoyaltySession secondary, LoyaltySession fallback,
                           boolean required, boolean allowEmpty, CouponDocument filters) {
        this.condition = condition;
        this.rowSource = rowSource;
        this.valueSource = valueSource;
        this.primary = primary;
        this.secondary = secondary;
        this.fallback = fallback;
        this.required = required;
        this.allowEmpty = allowEmpty;
        this.filters = filters;
    }

    @Override
    public Coupon[] getProducts() {
        // The first non-null of rowSource, valueSource and filters supplies the products; with
        // none of them set, the result is an empty array.
        if (rowSource != null)
            return rowSource.getProducts();
        if (valueSource != null)
            return valueSource.getProducts();
        if (filters != null)
            return filters.getProducts();
        return new Coupon[0];
    }

    public LoyaltyTransactionHandler getValueSource()
    {
        return valueSource;
    }

    @Override
    public boolean isConnected() {
        // The first collaborator present decides, even if it reports false, so a disconnected
        // primary hides a connected rowSource. filters counts only once activated, and then
        // returns that activation result.
        if (primary != null)
            return primary.isConnected();
        if (secondary != null)
            return secondary.isConnected();
        if (filters != null && filters.isActivated())
            return filters.isActivated();
        if (rowSource != null)
            return rowSource.isConnected();
        if (valueSource != null)
            return valueSource.isConnected();
        if (condition != null)
            return condition.isConnected();
        if (fallback != null)
            return fallback.isConnected();
        return false;
    }

    @Override
    public void prepareReceipt(LoyaltyTicket ticket) throws RuleException {
        try {
            // With fiscal mode on, removeLineDiscount is called for each line whose
            // isLineDiscounted is false. Fiscal mode is then switched off and the discount list
            // emptied before any delegate runs.
            ticket.setFiscal(true);

            for (int i = 0; i < ticket.getLineCount(); i++) {
                if (!ticket.isLineDiscounted(i)) {
                    ticket.removeLineDiscount(i);
                }
            }

            ticket.setFiscal(false);
            ticket.setDiscountItems(new ArrayList<>());

            // primary and secondary take no part in preparation; the others run in this order.
            if (condition != null)
                condition.prepareReceipt(ticket);
            if (rowSource != null)
                rowSource.prepareReceipt(ticket);
            if (filters != null)
                filters.prepareReceipt(ticket);
            if (valueSource != null)
                valueSource.prepareReceipt(ticket);
            if (fallback != null)
                fallback.prepareReceipt(ticket);
        } finally {
            // Rounding is switched off even when a delegate throws.
            ticket.setRoundingEnabled(false);
        }
    }

    @Override
    public void finishReceipt(LoyaltyTicket ticket) throws RuleException {
        if (rowSource != null)
            rowSource.finishReceipt(ticket);
        if (filters != null)
            filters.finishReceipt(ticket);
        if (valueSource != null)
            valueSource.finishReceipt(ticket);
    }

    @Override
    public Coupon[] getRewards() {
        // Rewards come from valueSource, else filters, else an empty array; rowSource is not
        // asked.
        if (valueSource != null)
            return valueSource.getRewards();
        if (filters != null)
            return filters.getRewards();
        return new Coupon[0];
    }

    @Override
    public void refreshReceipt(boolean addFiscalValue, DocumentManager doc) {
        // Each one set among secondary, rowSource, valueSource and filters refreshes; primary is
        // left out.
        if (secondary != null)
            secondary.refreshReceipt(addFiscalValue, doc);
        if (rowSource != null)
            rowSource.refreshReceipt(addFiscalValue, doc);
        if (valueSource != null)
            valueSource.refreshReceipt(addFiscalValue, doc);
        if (filters != null)
            filters.refreshReceipt(addFiscalValue, doc);
    }

    @Override
    public boolean isReady() {
        // Follows the same first-present rule as isConnected, but condition and fallback are not
        // consulted and filters counts whether activated or not.
        if (primary != null)
            return primary.isReady();
        if (secondary != null)
            return secondary.isReady();
        if (rowSource != null)
            return rowSource.isReady();
        if (filters != null)
            return filters.isReady();
        if (valueSource != null)
            return valueSource.isReady();
        return false;
    }

    @Override
    public String getSessionId() {
        String result = "";
        // Ids from rowSource, filters and valueSource each end with a newline and are skipped when
        // null. Those of condition and primary are appended with no separator, and a null from
        // either adds the text null.
        if (rowSource != null && rowSource.getSessionId() != null)
            result += rowSource.getSessionId() + "\n";
        if (filters != null && filters.getSessionId() != null)
            result += filters.getSessionId() + "\n";
        if (valueSource != null && valueSource.getSessionId() != null)
            result += valueSource.getSessionId() + "\n";
        if (condition != null)
            result += condition.getSessionId();
        if (primary != null)
            result += primary.getSessionId();
        return result;
    }

    @Override
    public NamedCode getCustomer() {
        // An activated filters document with a customer takes precedence. Otherwise the first
        // present of primary, secondary, rowSource and valueSource answers, even with null.
        if (filters != null && filters.isActivated() && filters.getCustomer() != null)
            return filters.getCustomer();
        if (primary != null)
            return primary.getCustomer();
        if (secondary != null)
            return secondary.getCustomer();
        if (rowSource != null)
            return rowSource.getCustomer();
        if (valueSource != null)
            return valueSource.getCustomer();
        return null;
    }

    @Override
    public DocumentManager.ItemState buildOption(LoyaltyTicket ticket) {
        try {
            // Same ticket reset as in prepareReceipt.
            ticket.setFiscal(true);

            for (int i = 0; i < ticket.getLineCount(); i++) {
                if (!ticket.isLineDiscounted(i)) {
                    ticket.removeLineDiscount(i);
                }
            }

            ticket.setFiscal(false);
            ticket.setDiscountItems(new ArrayList<>());

            if (condition != null) {
                // The condition always builds. Its option is returned only when required or
                // allowEmpty is set and neither a row nor a value source exists; otherwise it is
                // dropped.
                DocumentManager.ItemState result = condition.buildOption(ticket);
                if ((required || allowEmpty) && valueSource == null && rowSource == null)
                    return result;
            }

            // A fallback returns early, so filters, rowSource and valueSource build nothing.
            if (fallback != null) {
                return fallback.buildOption(ticket);
            }

            if (filters != null) {
                // The filter's own option is discarded; it is built so that its warnings reach the
                // row and value sources before they build.
                filters.buildOption(ticket);
                distributeNames(filters.getWarnings());
            }

            if (rowSource != null) {
                return rowSource.buildOption(ticket);
            }

            if (valueSource != null) {
                return valueSource.buildOption(ticket);
            }

            return null;

        } catch (RuleException ex) {
            // A rule failure is logged and becomes a null option instead of propagating; the
            // finally block still switches rounding off.
            ex.printStackTrace();
            AppContext.getLogger().log(Level.WARNING, ex.getMessage());
            return null;
        } finally {
            ticket.setRoundingEnabled(false);
        }
    }

    @Override
    public List<Object> listEntries(DocumentManager.ReceiptItems selected) {
        // Entries are concatenated in the order rowSource, valueSource, filters.
        List<Object> result = new ArrayList<>();
        if (rowSource != null) {
            result.addAll(rowSource.listEntries(selected));
        }
        if (valueSource != null) {
            result.addAll(valueSource.listEntries(selected));
        }
        if (filters != null) {
            result.addAll(filters.listEntries(selected));
        }
        return result;
    }

    @Override
    public void loadReceipt(DocumentManager doc) throws RuleException {
        if (primary != null) {
            primary.loadReceipt(doc);
        }
        if (rowSource != null) {
            rowSource.loadReceipt(doc);
        }
        // filters loads only while connected; primary loads first, and secondary, condition and
        // fallback do not load.
        if (filters != null && filters.isConnected()) {
            filters.loadReceipt(doc);
        }
        if (valueSource != null) {
            valueSource.loadReceipt(doc);
        }
    }

    @Override
    public void addDiscount(String name, DiscountSetting setting, LoyaltyTicket.DiscountTag tag) {
        if (rowSource != null) {
            rowSource.addDiscount(name, setting, tag);
        }
        if (valueSource != null) {
            valueSource.addDiscount(name, setting, tag);
        }
        if (filters != null) {
            filters.addDiscount(name, setting, tag);
        }
    }

    @Override
    public void setLoyaltyListener(CardFormatList parseContext) {
        this.parseContext = parseContext;
    }

    @Override
    public SplitSource calculate(Identifier customerId, DocumentManager doc) {
        // Uses the same priority as isConnected up to valueSource; an inactive filters document is
        // skipped, and with no source the result is null.
        if (primary != null)
            return primary.calculate(customerId, doc);
        if (secondary != null)
            return secondary.calculate(customerId, doc);
        if (filters != null && filters.isActivated())
            return filters.calculate(customerId, doc);
        if (rowSource != null)
            return rowSource.calculate(customerId, doc);
        if (valueSource != null)
            return valueSource.calculate(customerId, doc);
        return null;
    }

    @Override
    public RuleValue getSessionSettings() {
        // Priority matches isConnected, so condition and fallback are reached only when the other
        // sources are absent and filters is missing or inactive.
        if (primary != null)
            return primary.getSessionSettings();
        if (secondary != null)
            return secondary.getSessionSettings();
        if (filters != null && filters.isActivated())
            return filters.getSessionSettings();
        if (rowSource != null)
            return rowSource.getSessionSettings();
        if (valueSource != null)
            return valueSource.getSessionSettings();
        if (condition != null)
            return condition.getSessionSettings();
        if (fallback != null)
            return fallback.getSessionSettings();
        return null;
    }

    public void applyFilter(DocumentManager doc)
    {
        // Does nothing when there is no filters document.
        if(filters != null)
            filters.refreshRules(doc);
    }

    public void distributeNames(ArrayList<String> names)
    {
        // The same list instance is passed to both sources.
        if(rowSource != null)
            rowSource.setWarnings(names);

        if(valueSource != null)
            valueSource.setWarnings(names);
    }
}
