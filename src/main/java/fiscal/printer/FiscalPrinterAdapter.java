/*
 * Exposes a fiscal printer as a remote resource. The constructor wraps the printer settings in a
 * result producer from the factory. attach checks the handle and then runs that producer on a new
 * thread, passing its intermediate results back through the handle and storing the final or
 * failure payload on it. load cancels the receipt when the printer reports ready.
 */
package fiscal.printer;

import app.db.result.MapStruct;
import app.db.result.Struct;
import app.remote.BaseResource;
import app.remote.ResourceHandle;
import app.remote.TokenException;
import fiscal.printer2.FiscalCommandException;
import fiscal.printer2.PrinterException;
import fiscal.printer2.PrinterFactory;
import fiscal.printer2.ResultProducer;

class FiscalPrinterAdapter extends BaseResource {
    /**
     * Built once in the constructor; every attach calls execute on this same producer.
     */
    private ResultProducer fpProtocol = null;
    private fiscal.printer2.FiscalPrinter settings = null;

    FiscalPrinterAdapter(String name, String type, fiscal.printer2.FiscalPrinter settings) {
        super();
        setNameAndType(name, type);
        this.settings = settings;
        this.fpProtocol = PrinterFactory.wrapPrinter(settings);
    }

    @Override
    public void attach(final ResourceHandle handle) throws TokenException {
        try {
            // A none-token failure is tolerated and attach goes on; any other token error reaches
            // the caller before a thread starts.
            checkHandle(handle);
        } catch (TokenException e) {
            if(!e.isNoneToken()) {
                throw e;
            }
        }

        // The printer run happens on its own thread, so attach returns before the payload is set;
        // an execution failure is printed and set as a failed result carrying its message.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Intermediate results reach the handle through the listener adapter while
                    // execute runs; the returned struct becomes the final payload.
                    Struct payload = fpProtocol.execute(new PrinterListenerAdapter(handle));
                    handle.setPayload(payload);
                } catch (FiscalCommandException e) {
                    e.printStackTrace();
                    // Failure payload shape: Result is false, and Exception is a struct whose
                    // Message holds the exception message.
                    MapStruct error = new MapStruct();
                    error.putString("Message", e.getMessage());
                    MapStruct payload = new MapStruct();
                    payload.putBoolean("Result", Boolean.FALSE);
                    payload.putStruct("Exception", error);
                    handle.setPayload(payload);
                }
            }
        }).start();
    }

    @Override
    protected void load() {
        try {
            // Printer errors from the readiness check or the cancel are swallowed, so load never
            // reports them.
            if (settings.isReady()) {
                settings.cancelReceipt();
            }
        } catch (PrinterException ignored) {
        }
    }
}
