/*
 * Describes a device connection. open and send can fail with PrinterFailure, send exchanges one
 * Struct for another, and setListener attaches a DeviceListener.
 */
package fiscal.printer2;

import app.db.result.Struct;

public interface PrinterSession {
    void close();

    void open() throws PrinterFailure;

    void release();

    void setListener(DeviceListener listener);

    Struct send(Struct dataStruct) throws PrinterFailure;

}
