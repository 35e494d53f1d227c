package app.cardpayment;

import params.ParamSource;

import app.report.PrefStore;
import app.report.SettingsStore;
import app.tlv.PaymentDevice;
import app.tlv.PaymentTerminal;
import io.printer.connection.AppLogger;

public class PaymentFactory {
    public static ParamSource createServiceDescriptor(SettingsStore rootStore) {
        return new HoppayServiceDescriptor(rootStore);
    }

    /**
     * Creates the Hoppay payment service.
     *
     * @param opts             its a {@link PrefStore} to property options obtainer
     * @param context          the payment terminal context
     * @param loggingParent    the parent logger; the service logs with the "HPY" prefix
     * @param simulated        ignored, the service is never simulated
     * @param directory        the directory from which the auth token is read
     * @param pluginName       the device name
     * @param terminalId       terminal id
     * @param posSerialForName device vendor
     * @return the payment service
     */
    public static PaymentDevice createPaymentService(
            PrefStore opts,
            PaymentTerminal context,
            AppLogger loggingParent,
            boolean simulated,
            String directory,
            String pluginName,
            String terminalId,
            String posSerialForName) {
        return new HoppayPaymentService(opts, context, loggingParent,
                simulated, directory,
                pluginName, terminalId, posSerialForName);
    }
}
