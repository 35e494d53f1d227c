package pl.com.galnolix.external.product.model;

/**
 * Stand-in for the external product catalogue library, which the first commit does not hold: a
 * product found by its EAN in an outside catalogue (the product list offers to create it). Only
 * the member the callers use: its data, null when the catalogue knows nothing about the code.
 */
public class ExternalProduct {

    private final Object data;

    public ExternalProduct(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
