/*
 * Bridges a scanner reached through a bound Android service to BarcodeListener callbacks. connect
 * binds the service, pauses 500 ms for the binder, then asks the scanner for its parameters, and
 * the asynchronous answer sets scannerAvailable. addListener starts scanning and registers the
 * scan callback only when that flag is already set, so connect must come first and its answer must
 * have arrived. Scanned text passes a repeat filter into codeQueue, and a background thread polls
 * it every 50 ms and hands each code to the listeners. Codes a listener refuses become PendingScan
 * entries that are retried and eventually dropped.
 */
package app.barcode;

import android.content.Context;
import android.os.IBinder;

import app.printer.status.PrinterStatus;
import barcode.settings.BarcodeType;
import barcode.settings.LineBreakMode;
import barcode.settings.OptionMap;
import barcode.settings.Payload;
import barcode.settings.ScanConfig;
import barcode.settings.ScanDelay;
import barcode.settings.ScanMode;
import barcode.settings.ScanResult;
import barcode.settings.ToggleState;
import config.MonitoringFactory;
import config.Modules;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import scanner.BarcodeScannerApi;
import scanner.ScannerConnector;
import scanner.callback.ConfigListener;
import scanner.callback.ErrorListener;
import scanner.callback.ResultListener;
import scanner.callback.ScanCallback;
import ipc.ServiceClient;
import ipc.ServiceListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.logging.Level;

public class PepPaxBarcodeReader implements BarcodeReader {
   private final ArrayList<BarcodeListener> listeners = new ArrayList<>();
   /**
    * Filled by enqueueCode on the service callback thread and emptied by pollCode on
    * ListenerThread, both under this object's monitor.
    */
   private final LinkedList<String> codeQueue = new LinkedList<>();
   /**
    * While this is non-empty, ListenerThread dispatches nothing new, so a refused code holds back
    * later codes until it is accepted or expires.
    */
   private final ArrayList<PendingScan> pendingScans = new ArrayList<PendingScan>();
   private final AppLogger logger;
   private final ServiceClient connection;
   private int duplicateDelay = 0;
   private long lastScanTime = 0L;
   private String lastCode = "";
   private volatile boolean stopped = false;
   private boolean scannerAvailable;
   private BarcodeScannerApi scanner;
   private ListenerThread listenerThread = null;

   /**
    * Only obtains the connection object; binding happens in connect.
    */
   PepPaxBarcodeReader(AppLogger logger, Context context) {
      this.logger = logger;
      connection = ScannerConnector.INSTANCE.connect(context);
   }

   private synchronized void enqueueCode(String code) {
      // A repeat of the previous code is queued when duplicateDelay is 0, or when more than
      // duplicateDelay ms have passed since the last scan; a negative delay blocks every repeat.
      // lastScanTime moves even for dropped repeats, so with a delay of 500 the same code at 1000,
      // 1400 and 1800 ms queues only the first, since each gap is 400 ms.
      if (code.compareTo(this.lastCode) == 0) {
         if (this.duplicateDelay == 0) {
            this.codeQueue.addLast(code);
            this.notifyStatus(PrinterStatus.st_Error);
         } else if (this.duplicateDelay > 0 && this.lastScanTime + (long)this.duplicateDelay < System.currentTimeMillis()) {
            this.codeQueue.addLast(code);
            this.notifyStatus(PrinterStatus.st_Error);
         }
      } else {
         this.codeQueue.addLast(code);
         this.notifyStatus(PrinterStatus.st_Error);
      }

      this.lastScanTime = System.currentTimeMillis();
      this.lastCode = code;
   }

   /**
    * Offers the code to the listeners in registration order. A listener that throws is skipped
    * without stopping the others, and nothing is offered while stopped is set.
    */
   private synchronized void dispatchCode(String code) {
      MonitoringFactory.model.addEntry(Modules.ModuleCatalog.barcodeReader, BarcodeReaderFactory.LogHandlerRegistry.readerLogHandler, code);
      if (!this.stopped) {
         for (BarcodeListener listener : this.listeners) {
            try {
               // A listener that refuses the code gets it offered again later
               if (!listener.accept(code)) {
                  this.pendingScans.add(new PendingScan(code, listener));
                  if (MonitoringFactory.model != null) {
                     MonitoringFactory.model.addEntry(Modules.ModuleCatalog.barcodeReader, BarcodeReaderFactory.LogHandlerRegistry.scanLogHandler, code);
                  }
               }
            } catch (Throwable e) {
               e.printStackTrace();
            }
         }
      }

   }

   /**
    * Re-offers each pending scan only to the listener that refused it, if that listener is still
    * registered. Entries refused again, or whose listener was removed, stay until dropExpired
    * removes them. Accepted entries are removed after the loop, because removing inside the
    * for-each would throw ConcurrentModificationException.
    */
   private synchronized void removeRejected() {
      ArrayList<PendingScan> accepted = new ArrayList<>();
      if (!this.stopped) {
         for (PendingScan scan : this.pendingScans) {
            MonitoringFactory.model.addEntry(Modules.ModuleCatalog.barcodeReader, BarcodeReaderFactory.LogHandlerRegistry.errorLogHandler, scan.code);
            for (BarcodeListener listener : this.listeners) {
               if (listener == scan.listener) {
                  if (listener.accept(scan.code)) {
                     accepted.add(scan);
                  }
                  break;
               }
            }
         }
      }

      for (PendingScan scan : accepted) {
         this.pendingScans.remove(scan);
      }

   }

   /**
    * Returns "" on an empty queue. The run loop checks hasPendingCodes first, and only that thread
    * polls, so "" is not dispatched there.
    */
   private synchronized String pollCode() {
      String code = "";
      if (!this.codeQueue.isEmpty()) {
         code = this.codeQueue.getFirst();
         this.codeQueue.removeFirst();
      }

      return code;
   }

   @Override
   public void addListener(BarcodeListener b) {
      // Until scannerAvailable is set, the listener is still recorded but no scanning starts.
      // Errors from the service are logged, not thrown.
      if (this.scannerAvailable) {
         try {
            ScanConfig config = ScanConfig.CREATOR.create(
                    ToggleState.DISABLED,
                    ToggleState.DISABLED,
                    ScanMode.NORMAL,
                    ToggleState.ENABLED,
                    ToggleState.ENABLED,
                    ToggleState.DISABLED,
                    0L,
                    LineBreakMode.NO_LINE_BREAK,
                    ScanDelay.SECOND,
                    "",
                    "",
                    Arrays.asList(
                            BarcodeType.C39,
                            BarcodeType.C128,
                            BarcodeType.EAN13,
                            BarcodeType.EAN8,
                            BarcodeType.UPC_A,
                            BarcodeType.UPC_E,
                            BarcodeType.QR_CODE
                    )
            );
            ErrorListener.Stub setupCallback = new ErrorListener.Stub() {
               @Override
               public void onError(ScanResult result) {
                  PepPaxBarcodeReader.this.logger.log(Level.SEVERE, "Błąd podczas ustawiania parametrów skanera: " + result.getMessage());
               }

               @Override
               public void onComplete() {
                  PepPaxBarcodeReader.this.logger.log(Level.SEVERE, "Ustawiania parametrów skanera zakończone.");
               }
            };
            // Each addListener call with the scanner available repeats startScan and the callback
            // registration. Setup errors only reach the log through setupCallback.
            this.scanner.startScan(config, setupCallback);
            ScanCallback.Stub scanHandler = new ScanCallback.Stub() {
               @Override
               public void onError(ScanResult result) {
                  PepPaxBarcodeReader.this.logger.log(Level.SEVERE, "Błąd podczas odczytu kodu ze skanera: " + result.getMessage());
               }

               @Override
               public void onScan(Payload payload) {
                  // Runs on the service's callback thread, and null text is ignored.
                  if (payload.getText() != null)
                     enqueueCode(payload.getText());
               }
            };

            this.scanner.registerCallback(1, scanHandler);
         } catch (Exception e) {
            this.logger.logWithCause(Level.SEVERE, "Błąd podpięcia do skanera", e);
         }

      }

      // A listener already present by equals is not added twice.
      if (!this.listeners.contains(b)) {
         this.listeners.add(b);
      }

   }

   @Override
   public void connect() throws ReaderException {
      try {
         // The thread starts in its own constructor and is reused by later connect calls.
         if (this.listenerThread == null) {
            this.listenerThread = new ListenerThread();
         }

         // scanner is set and cleared only by these service callbacks.
         this.connection.setListener(new ServiceListener() {
            @Override
            public void onServiceDisconnected() {
               PepPaxBarcodeReader.this.scanner = null;
            }

            @Override
            public void onServiceConnected(IBinder binder) {
               PepPaxBarcodeReader.this.scanner = BarcodeScannerApi.ScannerStub.asInterface(binder);
            }
         });
         this.connection.connect();
         // If the binder has not arrived by the end of this pause, scanner is still null and the
         // next call fails, which surfaces as ReaderException below.
         StringUtils.sleep(500);

         ConfigListener.Stub paramsListener = new ConfigListener.Stub() {
            @Override
            public void onError(ScanResult result) {
               PepPaxBarcodeReader.this.logger.log(Level.SEVERE, "Błąd podczas odczytu parametrów skanera: " + result.getMessage());
            }

            @Override
            public void onResult(boolean available, OptionMap options) {
               if (available) {
                  PepPaxBarcodeReader.this.scannerAvailable = true;
               } else {
                  PepPaxBarcodeReader.this.logger.log(Level.SEVERE, "Skaner nie jest dostępny na urządzeniu");
               }

            }
         };
         // The answer arrives through paramsListener, and scannerAvailable stays false if the
         // scanner reports itself unavailable.
         this.scanner.setConfig(paramsListener);
      } catch (Throwable e) {
         this.logger.logWithCause(Level.SEVERE, "Błąd podczas uruchamiania czytnika kodów", e);
         throw new ReaderException("Błąd podczas uruchamiania czytnika kodów", e);
      }
   }

   @Override
   public void removeAllListeners() {
      this.listeners.clear();
   }

   @Override
   public void setDuplicateDelay(int a_) {
      this.duplicateDelay = a_;
   }

   @Override
   public void disconnect() throws ReaderException {
      this.logger.log(Level.SEVERE, "PEP PAX disconnect");

      // The thread is stopped first so nothing is dispatched during teardown. An interrupt while
      // joining is swallowed, leaving listenerThread set, and teardown goes on.
      try {
         try {
            if (this.listenerThread != null) {
               this.listenerThread.requestStop();
               this.listenerThread.join();
               this.listenerThread = null;
            }
         } catch (InterruptedException e) {
         }

         ResultListener.Stub stopCallback = new ResultListener.Stub() {
            @Override
            public void onError(ScanResult result) {
               PepPaxBarcodeReader.this.logger.log(Level.SEVERE, "Błąd podczas zatrzymania pracy skanera: " + result.getMessage());
            }

            @Override
            public void onComplete() {
            }
         };
         // This fails if the service is unbound, and the catch below turns that into
         // ReaderException before the connection is released.
         this.scanner.stopScan(stopCallback);

         if (connection != null) {
            connection.disconnect();
            connection.release();
         }

      } catch (Throwable e) {
         throw new ReaderException("Błąd podczas wyłączania czytnika kodów", e);
      }
   }

   @Override
   public void removeListener(BarcodeListener a_) {
      this.listeners.remove(a_);
   }

   /**
    * Reports codeQueue only, not pendingScans.
    */
   public synchronized boolean hasPendingCodes() {
      return !this.codeQueue.isEmpty();
   }

   public synchronized void notifyStatus(PrinterStatus a_) {
   }

   private class ListenerThread extends Thread {
      /**
       * Read and written only through the synchronized accessors, on this thread's own monitor.
       */
      private boolean stopRequested = false;

      ListenerThread() {
         this.setName("TBarcodeReaderPePPax.TListenersThread");
         this.start();
      }

      private synchronized boolean isStopRequested() {
         return this.stopRequested;
      }

      // Drops codes that no listener took within 20 seconds
      private void dropExpired() {
         ArrayList<PendingScan> expired = new ArrayList<>();
         long now = System.currentTimeMillis();

         for (PendingScan scan : PepPaxBarcodeReader.this.pendingScans) {
            if (now > scan.timestamp + 20000L) {
               expired.add(scan);
            }
         }

         for (PendingScan scan : expired) {
            PepPaxBarcodeReader.this.pendingScans.remove(scan);
         }

      }

      synchronized void requestStop() {
         this.stopRequested = true;
      }

      @Override
      public void run() {
         long lastRetry = System.currentTimeMillis();

         while (true) {
            try {
               // While scans are pending, they are retried at most every 200 ms and checked for
               // expiry on every 50 ms pass. A scan refused at t=0 is retried roughly every
               // 200–250 ms and dropped once the clock passes 20000.
               if (!PepPaxBarcodeReader.this.pendingScans.isEmpty()) {
                  if (System.currentTimeMillis() > lastRetry + 200L) {
                     lastRetry = System.currentTimeMillis();
                     PepPaxBarcodeReader.this.removeRejected();
                  }

                  this.dropExpired();
               } else {
                  // Drains the whole queue in one burst, stopping early only on a stop request. A
                  // code refused mid-burst does not halt this burst; it blocks only the bursts
                  // that follow.
                  for (; PepPaxBarcodeReader.this.hasPendingCodes() && !this.isStopRequested() && !PepPaxBarcodeReader.this.stopped; PepPaxBarcodeReader.this.dispatchCode(PepPaxBarcodeReader.this.pollCode())) {
                  }
               }

               Thread.sleep(50L);
            } catch (InterruptedException e) {
               // The interrupt becomes a stop request, so the check below ends the loop; other
               // errors are printed and the loop continues.
               this.requestStop();
            } catch (Throwable e) {
               e.printStackTrace();
            }

            if (this.isStopRequested()) {
               return;
            }
         }
      }
   }
}
