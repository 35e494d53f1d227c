/*
 * Builds the ElbeVik objects behind the ParamSource and PaymentDevice interfaces, so callers
 * depend only on those interfaces. The settings definition and the terminal both work with the
 * settings store they are given.
 */
package app.terminal.response;

import app.report.PrefStore;
import app.report.SettingsStore;
import app.tlv.PaymentDevice;
import app.tlv.PaymentTerminal;
import app.tlv.ReceiptTerminal;
import xml.PayloadCodec;
import comm.CommPort;
import io.printer.connection.AppLogger;
import params.ParamSource;

public class ElbeVikFactory {

    public static ParamSource createService( SettingsStore _stor ){
        return new ElbeVikServiceConfig( _stor );
    }

    /**
     * Passes its arguments to the ElbeVikTerminal constructor in the same order. The terminal then
     * reads its own connection and print settings from _stor.
     */
    public static PaymentDevice createTerminal(
            CommPort _commPort,
            PrefStore _stor,
            PaymentTerminal _settings,
            ReceiptTerminal _receiptPrint,
            AppLogger _logSink1,
            AppLogger _logSink2,
            boolean _active,
            String _devName,
            PayloadCodec _page,
            boolean _enabled )
    {
        return new ElbeVikTerminal(
                _commPort,
                _stor,
                _settings,
                _receiptPrint,
                _logSink1,
                _active,
                _devName,
                _page,
                _enabled
        );
    }
}
