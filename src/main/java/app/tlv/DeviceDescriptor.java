/*
 * Name and description identifying one available payment device.
 */
package app.tlv;

public interface DeviceDescriptor {

    String getName();

    String getDescription();
}
