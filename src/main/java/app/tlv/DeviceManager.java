/*
 * Lists payment devices, refreshes that list, and opens or closes a device by name.
 */
package app.tlv;

public interface DeviceManager {

    DeviceDescriptor[] getDevices();

    void refreshDevices();

    PaymentDevice openDevice(String name) throws CardPaymentException;

    void closeDevice(PaymentDevice device) throws CardPaymentException;

}
