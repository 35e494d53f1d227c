/*
 * Subclass of AbstractPromoProvider built with null, false and zero superclass arguments; each of
 * its four overrides executes throw null, which raises a NullPointerException instead of
 * returning.
 */
package handlers;

import app.loyalty.AbstractPromoProvider;
import app.loyalty.LoyaltySession;

public class DefaultNumberedHandler extends AbstractPromoProvider {

    protected DefaultNumberedHandler() {
        super(null, null, null, null, null, false, false, null, 0);
    }

    @Override
    public LoyaltySession openChannel(String name, boolean create) {
        throw null;
    }

    @Override
    public LoyaltySession getResponse() {
        throw null;
    }

    @Override
    public String getStatus() {
        throw null;
    }

    @Override
    public void setFlag(String flag) {
        throw null;
    }

}
