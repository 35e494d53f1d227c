/*
 * Defines a Binder interface whose 27 getters each hand back another remote service object, plus
 * the client-side plumbing that turns an IBinder into that interface. Stub.asInterface chooses
 * either the object already living in the caller's process or a new Proxy2 around the remote
 * binder. Each Proxy2 getter writes only the interface token into a request parcel, makes a
 * blocking transaction with its own code, rethrows any exception the remote side reported, and
 * converts the returned binder into the matching service interface. When the remote side reports
 * the code as unhandled and a static default implementation is set, the getter delegates to that
 * instead, and both parcels are recycled on every path.
 */
package app.sdk.engine;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import core.ConfigService;
import core.Ledger;
import core.DocumentMapper;
import core.Document2;
import core.KeyInterceptor;
import core.PromoHelper;
import core.ReportWriter;
import core.ResourceRegistry;
import keys.CertService;
import keys.KeyService;
import fiscal.FiscalService;
import crypto.CryptoService;
import pin.PinService;
import card.CardService;
import printer.PrinterService;
import scanner.ScannerService;
import terminal.TerminalService;
import network.NetworkService;
import security.SecurityService;
import reader.ReaderService;
import memory.MemoryService;
import log.LogService;
import display.DisplayService;
import timer.TimerService;
import storage.StorageService;
import device.DeviceService;
import sensor.SensorService;

/**
 * Every method takes no arguments, so a remote call carries nothing but the interface token. Each
 * can throw RemoteException when the binder call itself fails, for example DeadObjectException
 * once the serving process has died.
 */
public abstract interface SdkApiEngine
        extends IInterface
{
    /**
     * The proxy converts this result through ReportWriter.TerminalPort rather than a nested Stub,
     * so that asInterface must keep producing a ReportWriter from a raw binder.
     */
    public abstract ReportWriter getReportWriter()
            throws RemoteException;

    public abstract CryptoService getCryptoService()
            throws RemoteException;

    public abstract PinService getPinService()
            throws RemoteException;

    public abstract CardService getCardService()
            throws RemoteException;

    public abstract FiscalService getFiscalService()
            throws RemoteException;

    public abstract PrinterService getPrinterService()
            throws RemoteException;

    public abstract ScannerService getScannerService()
            throws RemoteException;

    public abstract TerminalService getTerminalService()
            throws RemoteException;

    public abstract NetworkService getNetworkService()
            throws RemoteException;

    public abstract SecurityService getSecurityService()
            throws RemoteException;

    public abstract ReaderService getReaderService()
            throws RemoteException;

    public abstract MemoryService getMemoryService()
            throws RemoteException;

    public abstract LogService getLogService()
            throws RemoteException;

    public abstract ConfigService getConfigService()
            throws RemoteException;

    public abstract TimerService getTimerService()
            throws RemoteException;

    public abstract DisplayService getDisplayService()
            throws RemoteException;

    public abstract PromoHelper getPromoHelper()
            throws RemoteException;

    public abstract DocumentMapper getDocumentMapper()
            throws RemoteException;

    public abstract Ledger getLedger()
            throws RemoteException;

    public abstract KeyService getKeyService()
            throws RemoteException;

    public abstract StorageService getStorageService()
            throws RemoteException;

    public abstract CertService getCertService()
            throws RemoteException;

    public abstract DeviceService getDeviceService()
            throws RemoteException;

    /**
     * The proxy builds this result with Document2.DocumentType.asInterface, one of three getters
     * here that do not go through a nested Stub.
     */
    public abstract Document2 getDocument2()
            throws RemoteException;

    public abstract SensorService getSensorService()
            throws RemoteException;

    public abstract ResourceRegistry getResourceRegistry()
            throws RemoteException;

    /**
     * The proxy builds this result with KeyInterceptor.ReceiptFilterField.asInterface rather than
     * a nested Stub.
     */
    public abstract KeyInterceptor getKeyInterceptor()
            throws RemoteException;

    /**
     * Abstract base for the serving side. As a Binder, an instance can be passed across processes;
     * it declares the SdkApiEngine getters without implementing them, so each one falls to a
     * concrete subclass.
     */
    public static abstract class Stub
            extends Binder
            implements SdkApiEngine
    {
        public static SdkApiEngine asInterface(IBinder paramIBinder)
        {
            // A null binder yields null rather than a proxy wrapping nothing, so callers must
            // null-check the result before calling any getter.
            if (paramIBinder == null) {
                return null;
            }
            // queryLocalInterface returns non-null only when the binder lives in this process and
            // was registered under this exact descriptor. In that case calls go straight to the
            // object with no parceling.
            IInterface localIInterface = paramIBinder.queryLocalInterface("com.vanstone.appsdk.api.engine.SdkApiEngine");
            // The instanceof test keeps a local object registered under the same descriptor but
            // not implementing this interface from being cast; such an object falls through and is
            // wrapped in a proxy.
            if ((localIInterface != null) && ((localIInterface instanceof SdkApiEngine))) {
                return (SdkApiEngine)localIInterface;
            }
            // A remote binder gets a new proxy on each call with nothing cached, so two calls with
            // the same binder give two distinct proxies that share one remote reference.
            return new Proxy2(paramIBinder);
        }

        /**
         * Every proxy getter consults this after a declined transaction, so one value serves all
         * proxies at once. While it returns null, a declined transaction is not redirected and the
         * getter goes on to read the reply as usual.
         */
        public static SdkApiEngine getDefaultImpl()
        {
            return Proxy2.defaultImpl;
        }

        // Each call falls back to the default implementation when the remote side does not handle the transaction.
        private static class Proxy2
                implements SdkApiEngine
        {
            /**
             * Being static, this is shared by every Proxy2 instance. When non-null it receives the
             * same getter call the remote side declined; since it is itself an SdkApiEngine, it
             * may be a local implementation or another proxy.
             */
            public static SdkApiEngine defaultImpl;
            /**
             * Every getter transacts on this binder and asBinder hands it back. It is never null
             * when set from asInterface, which returns early on a null binder.
             */
            private IBinder remote;

            Proxy2(IBinder paramIBinder)
            {
                this.remote = paramIBinder;
            }

            /**
             * Sends transaction code 3. The request holds nothing after the token, so the serving
             * side tells this call apart from the other 26 by the code alone; each getter uses its
             * own code from 1 to 27.
             */
            @Override
            public ReportWriter getReportWriter()
                    throws RemoteException
            {
                // Two pooled parcels are needed: the first holds the outgoing request, the second
                // receives the reply that transact fills in before returning.
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    // The token must be written before anything else so the serving side's
                    // interface check can reject a parcel meant for a different interface.
                    localParcel1.writeInterfaceToken("com.vanstone.appsdk.api.engine.SdkApiEngine");
                    // transact returns false when the serving side does not handle the code.
                    // Because of the short circuit, a true result never reaches getDefaultImpl,
                    // and a false result with no default set still goes on to readException.
                    if ((!this.remote.transact(3, localParcel1, localParcel2, 0)) && (SdkApiEngine.Stub.getDefaultImpl() != null)) {
                        // The fallback's result is returned directly and the reply parcel is never
                        // read. The finally block still recycles both parcels.
                        return SdkApiEngine.Stub.getDefaultImpl().getReportWriter();
                    }
                    // readException consumes the status header the serving side writes first and
                    // rethrows a reported exception here in the caller, so it must come before the
                    // binder is read.
                    localParcel2.readException();
                    // The return value is computed before the finally block runs, so the binder is
                    // read out of the reply while the parcel is still valid.
                    return ReportWriter.TerminalPort.asInterface(localParcel2.readStrongBinder());
                }
                finally
                {
                    // Both parcels go back to the pool on the success, fallback and exception
                    // paths alike, and neither may be touched afterwards.
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Returning the wrapped binder, not this proxy, means that passing the proxy to
             * another process sends the original remote reference. Calling asInterface on it there
             * yields a fresh proxy.
             */
            @Override
            public IBinder asBinder()
            {
                return this.remote;
            }

            /**
             * Uses code 21 with CryptoService.Stub as the converter. The flow is the same as
             * getReportWriter; only the code, the fallback method and the converter differ.
             */
            @Override
            public CryptoService getCryptoService()
                    throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken("com.vanstone.appsdk.api.engine.SdkApiEngine");
                    // If transact throws, the RemoteException propagates before the fallback check
                    // is reached, and the finally block still recycles both parcels.
                    if ((!this.remote.transact(21, localParcel1, localParcel2, 0)) && (SdkApiEngine.Stub.getDefaultImpl() != null)) {
                        return SdkApiEngine.Stub.getDefaultImpl().getCryptoService();
                    }
                    localParcel2.readException();
                    return CryptoService.Stub.asInterface(localParcel2.readStrongBinder());
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Uses code 24. The fallback call mirrors this method by name, so a default
             * implementation answers with its own getPinService.
             */
            @Override
            public PinService getPinService()
                    throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken("com.vanstone.appsdk.api.engine.SdkApiEngine");
                    if ((!this.remote.transact(24, localParcel1, localParcel2, 0)) && (SdkApiEngine.Stub.getDefaultImpl() != null)) {
                        return SdkApiEngine.Stub.getDefaultImpl().getPinService();
                    }
                    // An exception of a kind Parcel can carry, thrown by the serving method, is
                    // rethrown here with its type. Callers can therefore see runtime exceptions
                    // besides RemoteException.
                    localParcel2.readException();
                    return PinService.Stub.asInterface(localParcel2.readStrongBinder());
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Uses code 18, converted with CardService.Stub.
             */
            @Override
            public CardService getCardService()
                    throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken("com.vanstone.appsdk.api.engine.SdkApiEngine");
                    // Flag 0 makes this a two-way blocking call: the calling thread waits until
                    // the reply parcel is filled or the transaction fails.
                    if ((!this.remote.transact(18, localParcel1, localParcel2, 0)) && (SdkApiEngine.Stub.getDefaultImpl() != null)) {
                        return SdkApiEngine.Stub.getDefaultImpl().getCardService();
                    }
                    localParcel2.readException();
                    return CardService.Stub.asInterface(localParcel2.readStrongBinder());
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Uses code 23. If the remote side declines code 23 and no default is set, execution
             * continues to readException on the reply as received.
             */
            @Override
            public FiscalService getFiscalService()
                    throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken("com.vanstone.appsdk.api.engine.SdkApiEngine");
                    if ((!this.remote.transact(23, localParcel1, localParcel2, 0)) && (SdkApiEngine.Stub.getDefaultImpl() != null)) {
                        return SdkApiEngine.Stub.getDefaultImpl().getFiscalService();
                    }
                    localParcel2.readException();
                    return FiscalService.Stub.asInterface(localParcel2.readStrongBinder());
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Uses code 13, converted with PrinterService.Stub.
             */
            @Override
            public PrinterService getPrinterService()
                    throws RemoteException
            {
                // Parcel.obtain draws from a shared pool, which is why each getter pairs it with
                // recycle in finally instead of leaving the parcels to garbage collection.
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken("com.vanstone.appsdk.api.engine.SdkApiEngine");
                    if ((!this.remote.transact(13, localParcel1, localParcel2, 0)) && (SdkApiEngine.Stub.getDefaultImpl() != null)) {
                        return SdkApiEngine.Stub.getDefaultImpl().getPrinterService();
                    }
                    localParcel2.readException();
                    return PrinterService.Stub.asInterface(localParcel2.readStrongBinder());
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Uses code 10. As in every getter, the binder read from the reply is handed to the
             * converter unchecked.
             */
            @Override
            public ScannerService getScannerService()
                    throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken("com.vanstone.appsdk.api.engine.SdkApiEngine");
                    if ((!this.remote.transact(10, localParcel1, localParcel2, 0)) && (SdkApiEngine.Stub.getDefaultImpl() != null)) {
                        return SdkApiEngine.Stub.getDefaultImpl().getScannerService();
                    }
                    localParcel2.readException();
                    return ScannerService.Stub.asInterface(localParcel2.readStrongBinder());
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Uses code 20, converted with TerminalService.Stub.
             */
            @Override
            public TerminalService getTerminalService()
                    throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken("com.vanstone.appsdk.api.engine.SdkApiEngine");
                    if ((!this.remote.transact(20, localParcel1, localParcel2, 0)) && (SdkApiEngine.Stub.getDefaultImpl() != null)) {
                        return SdkApiEngine.Stub.getDefaultImpl().getTerminalService();
                    }
                    localParcel2.readException();
                    return TerminalService.Stub.asInterface(localParcel2.readStrongBinder());
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Uses code 12. The codes are not in declaration order, so a getter's code must match
             * the serving side's dispatch regardless of where the getter sits in this file.
             */
            @Override
            public NetworkService getNetworkService()
                    throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken("com.vanstone.appsdk.api.engine.SdkApiEngine");
                    if ((!this.remote.transact(12, localParcel1, localParcel2, 0)) && (SdkApiEngine.Stub.getDefaultImpl() != null)) {
                        return SdkApiEngine.Stub.getDefaultImpl().getNetworkService();
                    }
                    localParcel2.readException();
                    return NetworkService.Stub.asInterface(localParcel2.readStrongBinder());
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Uses code 9, converted with SecurityService.Stub.
             */
            @Override
            public SecurityService getSecurityService()
                    throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken("com.vanstone.appsdk.api.engine.SdkApiEngine");
                    if ((!this.remote.transact(9, localParcel1, localParcel2, 0)) && (SdkApiEngine.Stub.getDefaultImpl() != null)) {
                        return SdkApiEngine.Stub.getDefaultImpl().getSecurityService();
                    }
                    localParcel2.readException();
                    return SecurityService.Stub.asInterface(localParcel2.readStrongBinder());
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Uses code 7, converted with ReaderService.Stub.
             */
            @Override
            public ReaderService getReaderService()
                    throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken("com.vanstone.appsdk.api.engine.SdkApiEngine");
                    if ((!this.remote.transact(7, localParcel1, localParcel2, 0)) && (SdkApiEngine.Stub.getDefaultImpl() != null)) {
                        return SdkApiEngine.Stub.getDefaultImpl().getReaderService();
                    }
                    localParcel2.readException();
                    return ReaderService.Stub.asInterface(localParcel2.readStrongBinder());
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Uses code 6. Like the other getters, it writes the token into the request and reads
             * only a status and one binder from the reply.
             */
            @Override
            public MemoryService getMemoryService()
                    throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken("com.vanstone.appsdk.api.engine.SdkApiEngine");
                    if ((!this.remote.transact(6, localParcel1, localParcel2, 0)) && (SdkApiEngine.Stub.getDefaultImpl() != null)) {
                        return SdkApiEngine.Stub.getDefaultImpl().getMemoryService();
                    }
                    localParcel2.readException();
                    return MemoryService.Stub.asInterface(localParcel2.readStrongBinder());
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Uses code 22, converted with LogService.Stub.
             */
            @Override
            public LogService getLogService()
                    throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken("com.vanstone.appsdk.api.engine.SdkApiEngine");
                    if ((!this.remote.transact(22, localParcel1, localParcel2, 0)) && (SdkApiEngine.Stub.getDefaultImpl() != null)) {
                        return SdkApiEngine.Stub.getDefaultImpl().getLogService();
                    }
                    localParcel2.readException();
                    return LogService.Stub.asInterface(localParcel2.readStrongBinder());
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Uses code 16, converted with ConfigService.Stub.
             */
            @Override
            public ConfigService getConfigService()
                    throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken("com.vanstone.appsdk.api.engine.SdkApiEngine");
                    if ((!this.remote.transact(16, localParcel1, localParcel2, 0)) && (SdkApiEngine.Stub.getDefaultImpl() != null)) {
                        return SdkApiEngine.Stub.getDefaultImpl().getConfigService();
                    }
                    localParcel2.readException();
                    return ConfigService.Stub.asInterface(localParcel2.readStrongBinder());
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Uses code 14, converted with TimerService.Stub.
             */
            @Override
            public TimerService getTimerService()
                    throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken("com.vanstone.appsdk.api.engine.SdkApiEngine");
                    if ((!this.remote.transact(14, localParcel1, localParcel2, 0)) && (SdkApiEngine.Stub.getDefaultImpl() != null)) {
                        return SdkApiEngine.Stub.getDefaultImpl().getTimerService();
                    }
                    localParcel2.readException();
                    return TimerService.Stub.asInterface(localParcel2.readStrongBinder());
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Uses code 5, converted with DisplayService.Stub.
             */
            @Override
            public DisplayService getDisplayService()
                    throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken("com.vanstone.appsdk.api.engine.SdkApiEngine");
                    if ((!this.remote.transact(5, localParcel1, localParcel2, 0)) && (SdkApiEngine.Stub.getDefaultImpl() != null)) {
                        return SdkApiEngine.Stub.getDefaultImpl().getDisplayService();
                    }
                    localParcel2.readException();
                    return DisplayService.Stub.asInterface(localParcel2.readStrongBinder());
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Uses code 15, converted with PromoHelper.Stub.
             */
            @Override
            public PromoHelper getPromoHelper()
                    throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken("com.vanstone.appsdk.api.engine.SdkApiEngine");
                    if ((!this.remote.transact(15, localParcel1, localParcel2, 0)) && (SdkApiEngine.Stub.getDefaultImpl() != null)) {
                        return SdkApiEngine.Stub.getDefaultImpl().getPromoHelper();
                    }
                    localParcel2.readException();
                    return PromoHelper.Stub.asInterface(localParcel2.readStrongBinder());
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Uses code 1, the lowest of the 27. A new getter needs a code not yet taken, 28 or
             * above, and the serving side must dispatch that same value.
             */
            @Override
            public DocumentMapper getDocumentMapper()
                    throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken("com.vanstone.appsdk.api.engine.SdkApiEngine");
                    if ((!this.remote.transact(1, localParcel1, localParcel2, 0)) && (SdkApiEngine.Stub.getDefaultImpl() != null)) {
                        return SdkApiEngine.Stub.getDefaultImpl().getDocumentMapper();
                    }
                    localParcel2.readException();
                    return DocumentMapper.Stub.asInterface(localParcel2.readStrongBinder());
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Uses code 19, converted with Ledger.Stub.
             */
            @Override
            public Ledger getLedger()
                    throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken("com.vanstone.appsdk.api.engine.SdkApiEngine");
                    if ((!this.remote.transact(19, localParcel1, localParcel2, 0)) && (SdkApiEngine.Stub.getDefaultImpl() != null)) {
                        return SdkApiEngine.Stub.getDefaultImpl().getLedger();
                    }
                    localParcel2.readException();
                    return Ledger.Stub.asInterface(localParcel2.readStrongBinder());
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Uses code 4, converted with KeyService.Stub.
             */
            @Override
            public KeyService getKeyService()
                    throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken("com.vanstone.appsdk.api.engine.SdkApiEngine");
                    if ((!this.remote.transact(4, localParcel1, localParcel2, 0)) && (SdkApiEngine.Stub.getDefaultImpl() != null)) {
                        return SdkApiEngine.Stub.getDefaultImpl().getKeyService();
                    }
                    localParcel2.readException();
                    return KeyService.Stub.asInterface(localParcel2.readStrongBinder());
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Uses code 11, converted with StorageService.Stub.
             */
            @Override
            public StorageService getStorageService()
                    throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken("com.vanstone.appsdk.api.engine.SdkApiEngine");
                    if ((!this.remote.transact(11, localParcel1, localParcel2, 0)) && (SdkApiEngine.Stub.getDefaultImpl() != null)) {
                        return SdkApiEngine.Stub.getDefaultImpl().getStorageService();
                    }
                    localParcel2.readException();
                    return StorageService.Stub.asInterface(localParcel2.readStrongBinder());
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Uses code 17, converted with CertService.Stub.
             */
            @Override
            public CertService getCertService()
                    throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken("com.vanstone.appsdk.api.engine.SdkApiEngine");
                    if ((!this.remote.transact(17, localParcel1, localParcel2, 0)) && (SdkApiEngine.Stub.getDefaultImpl() != null)) {
                        return SdkApiEngine.Stub.getDefaultImpl().getCertService();
                    }
                    localParcel2.readException();
                    return CertService.Stub.asInterface(localParcel2.readStrongBinder());
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Uses code 8, converted with DeviceService.Stub.
             */
            @Override
            public DeviceService getDeviceService()
                    throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken("com.vanstone.appsdk.api.engine.SdkApiEngine");
                    if ((!this.remote.transact(8, localParcel1, localParcel2, 0)) && (SdkApiEngine.Stub.getDefaultImpl() != null)) {
                        return SdkApiEngine.Stub.getDefaultImpl().getDeviceService();
                    }
                    localParcel2.readException();
                    return DeviceService.Stub.asInterface(localParcel2.readStrongBinder());
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Uses code 26. The reply binder goes through Document2.DocumentType instead of a
             * nested Stub, so this getter stays tied to that nested type's asInterface.
             */
            @Override
            public Document2 getDocument2()
                    throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken("com.vanstone.appsdk.api.engine.SdkApiEngine");
                    if ((!this.remote.transact(26, localParcel1, localParcel2, 0)) && (SdkApiEngine.Stub.getDefaultImpl() != null)) {
                        return SdkApiEngine.Stub.getDefaultImpl().getDocument2();
                    }
                    localParcel2.readException();
                    // The converter here must accept the raw binder from readStrongBinder and
                    // return a Document2, matching what the serving side writes for code 26.
                    return Document2.DocumentType.asInterface(localParcel2.readStrongBinder());
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Uses code 25, converted with SensorService.Stub.
             */
            @Override
            public SensorService getSensorService()
                    throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken("com.vanstone.appsdk.api.engine.SdkApiEngine");
                    if ((!this.remote.transact(25, localParcel1, localParcel2, 0)) && (SdkApiEngine.Stub.getDefaultImpl() != null)) {
                        return SdkApiEngine.Stub.getDefaultImpl().getSensorService();
                    }
                    localParcel2.readException();
                    return SensorService.Stub.asInterface(localParcel2.readStrongBinder());
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Uses code 27, the highest code in use, converted with ResourceRegistry.Stub.
             */
            @Override
            public ResourceRegistry getResourceRegistry()
                    throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken("com.vanstone.appsdk.api.engine.SdkApiEngine");
                    if ((!this.remote.transact(27, localParcel1, localParcel2, 0)) && (SdkApiEngine.Stub.getDefaultImpl() != null)) {
                        return SdkApiEngine.Stub.getDefaultImpl().getResourceRegistry();
                    }
                    localParcel2.readException();
                    return ResourceRegistry.Stub.asInterface(localParcel2.readStrongBinder());
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Uses code 2. Its result goes through KeyInterceptor.ReceiptFilterField rather than a
             * nested Stub.
             */
            @Override
            public KeyInterceptor getKeyInterceptor()
                    throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken("com.vanstone.appsdk.api.engine.SdkApiEngine");
                    if ((!this.remote.transact(2, localParcel1, localParcel2, 0)) && (SdkApiEngine.Stub.getDefaultImpl() != null)) {
                        return SdkApiEngine.Stub.getDefaultImpl().getKeyInterceptor();
                    }
                    localParcel2.readException();
                    // As in every getter, the binder is read only after readException has passed,
                    // so a reported failure never reaches the converter.
                    return KeyInterceptor.ReceiptFilterField.asInterface(localParcel2.readStrongBinder());
                }
                finally
                {
                    // Recycling the reply before the request is harmless, since each parcel is
                    // independent once the call has returned.
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }
        }
    }
}
