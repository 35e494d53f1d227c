package app.lifecycle;

public interface ManagedResource {
    /**
     * May throw CashDrawerException; dispose declares no checked exception.
     */
    void open() throws CashDrawerException;
    void dispose();
}
