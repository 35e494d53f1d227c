package app.device;

import xml.PayloadCodec;
import app.tlv.CardPaymentException;
import app.tlv.PaymentTerminal;

/**
 * Strona terminala w usłudze kart DEMO: autoryzuje sprzedaż i zwrot oraz drukuje raport dobowy;
 * o pytania do kasjera i wydruki w trakcie transakcji prosi listenera (DeviceOperations).
 */
interface DeviceFactory {

    /** Sprzedaż. */
    DeviceState createDevice(DeviceConfig operation);

    /** Zwrot. */
    DeviceState createDemoDevice(DeviceConfig operation);

    /** Raport dobowy terminala, drukowany na podanym urządzeniu. */
    void configure(PaymentTerminal report, PayloadCodec codec) throws CardPaymentException;

    void setListener(DeviceOperations listener);
}
