package app.lifecycle;

/**
 * The cash drawer as the login and sale screens use it.
 */
public interface ManagedResource {
    /**
     * May throw CashDrawerException; dispose declares no checked exception.
     */
    void openDrawer() throws CashDrawerException;
    void dispose();

    /** Opens the drawer for the opening cash; a drawer failure is ignored, the count goes on. */
    default void prepare() {
        try {
            openDrawer();
        } catch (CashDrawerException ignored) {
        }
    }
}
