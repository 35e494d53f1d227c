package fiscal.printer2;

/**
 * Methods specific for control device compatible with this driver.
 *
 */
public interface PrinterControl {

    /**
     * Check if optional feature is supported.
     * @param flag Feature flag.
     * @return True if feature supported, otherwise false.
     */
    public boolean supports(int flag);

    /**
     * Check if connected printer is ready to print the receipt.
     * @return True if control device is ready and printer connected, otherwise false.
     */
    public boolean isReady();

    /**
     * Connect required devices and prepare them for operation.
     */
    public void open();

    /** Disconnect devices */
    public void close();
}
