/*
 * Implements the Binder stub-and-proxy pattern for FiscalHandler. asInterface returns null for a
 * null binder. If the binder's local interface for the descriptor is already a FiscalHandler, it
 * returns that object directly. Otherwise it wraps the binder in a Proxy whose asBinder hands back
 * that same binder.
 */
package fiscal2;

public interface FiscalHandler extends android.os.IInterface
{
    public static abstract class Stub extends android.os.Binder implements FiscalHandler
    {
        public static FiscalHandler asInterface(android.os.IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface("com.vanstone.appsdk.api.fiscal.FiscalHandler");
            if (((iin!=null)&&(iin instanceof FiscalHandler))) {
                return ((FiscalHandler)iin);
            }
            // Reached when no local FiscalHandler exists for the descriptor, so calls go through
            // the wrapped binder.
            return new Stub.Proxy(obj);
        }
        private static class Proxy implements FiscalHandler
        {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }
            @Override public android.os.IBinder asBinder()
            {
                return mRemote;
            }
        }
    }
}
