/*
 * Exposes this payment service to outside code through two factories: one builds the settings
 * definition from a SettingsStore, the other builds the payment device from preferences, the
 * terminal and a logger.
 */
package payment.przelewy24;

import app.report.PrefStore;
import app.report.SettingsStore;
import app.tlv.PaymentDevice;
import app.tlv.PaymentTerminal;
import io.printer.connection.AppLogger;
import params.ParamSource;

public class PaymentServiceFactory {
    
    public static ParamSource createServiceInfo(SettingsStore settings) {
        return new Przelewy24ServiceInfo(settings);
    }
    
    public static PaymentDevice createPaymentMethod(
            PrefStore settings, 
            PaymentTerminal cashRegister,
            AppLogger logger) {
        
        return new Przelewy24PaymentMethod(settings, cashRegister, logger);
    }
}
