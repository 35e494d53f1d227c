package app.device;

import xml.PayloadCodec;
import app.report.PrefStore;
import app.report.SettingsStore;
import app.tlv.PaymentDevice;
import app.tlv.PaymentTerminal;
import app.tlv.ReceiptTerminal;
import params.ParamSource;

/**
 * Tworzy usługi i urządzenie obsługi kart płatniczych na potrzeby aplikacji.
 */
public class ServiceFactory {

    /**
     * Zwraca usługę demonstracji obsługi kart płatniczych.
     *
     * @param settings        zbiór konfiguracji dla usługi
     * @return usługa demonstracji
     */
    public static ParamSource createService(SettingsStore settings) {
        // Each call returns a new service bound to the given settings.
        return new DemoService(settings);
    }

    /**
     * Zwraca obsługę demonstracyjną urządzenia płatności kartowych.
     * @return demonstracyjny device
     */
    public static PaymentDevice createPaymentHandler(PrefStore preferences, PaymentTerminal paymentTerminal, ReceiptTerminal receiptTerminal, PayloadCodec codec, boolean failFast) {
        // A new handler is created for each device, but the verification method is static and
        // therefore shared between them.
        CardPaymentHandler handler = new CardPaymentHandler();
        // failFast is passed through unchanged to the device.
        return new DemoDevice(handler, paymentTerminal, receiptTerminal, preferences, codec, failFast);
    }

}
