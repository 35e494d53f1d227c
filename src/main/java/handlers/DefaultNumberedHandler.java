package handlers;

import app.loyalty.AbstractPromoProvider;

/**
 * Provider built with null, false and 0 for all superclass arguments.
 */
public class DefaultNumberedHandler extends AbstractPromoProvider {

    protected DefaultNumberedHandler() {
        super(null, null, null, null, null, false, false, null, 0);
    }

}
