/*
 * Runs a command through execute, reporting results to a Callback and returning a Struct.
 */
package fiscal.printer2;

import app.db.result.Struct;

public interface ResultProducer
{
    Struct execute(Callback callback) throws FiscalCommandException;

    public interface Callback
    {

        void onResult(String what, boolean success);

        Struct getResult();
    }
}
