/*
 * Bridges the producer callback onto a resource handle: each result goes to awaitRelease with its
 * negotiable flag, and getResult reads back the handle's current payload.
 */
package fiscal.printer;

import app.db.result.Struct;
import app.remote.ResourceHandle;
import fiscal.printer2.ResultProducer;

class PrinterListenerAdapter implements ResultProducer.Callback {
    private ResourceHandle delegate;

    PrinterListenerAdapter(ResourceHandle handle) {
        this.delegate = handle;
    }
    @Override
    public void onResult(String data, boolean negotiable) {
        delegate.awaitRelease(data, negotiable);
    }

    @Override
    public Struct getResult() {
        return delegate.getPayload();
    }
}
