package driver;

/**
 * A device the program starts when it is chosen and releases when it is dropped.
 */
public interface DeviceDriver {

    void activate();

    void dispose();
}
