/*
 * Builds one reader for each distinct protocol in the serial configs, giving it every config of
 * that protocol, and then forwards each BarcodeReader call to all of those readers. A failure
 * while building, connecting or disconnecting is logged through the prefixed logger and rethrown.
 */
package app.barcode;

import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

class MultiBarcodeReader implements BarcodeReader {
   private final BarcodeReader[] readers;
   private final AppLogger logger;

   MultiBarcodeReader(SerialReaderConfig[] serialReaderConfigs, AppLogger logger) throws ReaderException {
      Map<String, BarcodeReader> protocolMap = new HashMap();
      this.logger = Loggers.createPrefixed("BCR", logger);
      if (serialReaderConfigs != null) {
         try {
            for (SerialReaderConfig serialReaderConfig : serialReaderConfigs) {
               // A protocol already in protocolMap is skipped, so configs [Standard A, SSI B,
               // Standard C] yield a Standard reader over [A, C] and an SSI reader over [B]; the
               // inner loop gathers the matching configs.
               if (!protocolMap.containsKey(serialReaderConfig.getProtocol())) {
                  ArrayList<SerialReaderConfig> protocolConfigs = new ArrayList();

                  for (SerialReaderConfig protocolConfig : serialReaderConfigs) {
                     if (protocolConfig.getProtocol().equals(serialReaderConfig.getProtocol())) {
                        protocolConfigs.add(protocolConfig);
                     }
                  }

                  SerialReaderConfig[] sameProtocolConfigs = protocolConfigs.toArray(new SerialReaderConfig[0]);
                  this.logger.log(Level.INFO, "Inicjacja czytników kodów protokółu \"" + serialReaderConfig.getProtocol() + "\"");
                  if (serialReaderConfig.getProtocol().equals("Standard")) {
                     protocolMap.put(serialReaderConfig.getProtocol(), new SerialBarcodeReader(sameProtocolConfigs));
                  } else {
                     // Only "Standard" and "SSI" are accepted; any other protocol aborts
                     // construction with ReaderException.
                     if (!serialReaderConfig.getProtocol().equals("SSI")) {
                        throw new ReaderException("Nieznany protokół czytnika kodów: " + serialReaderConfig.getProtocol());
                     }
                     protocolMap.put(serialReaderConfig.getProtocol(), new SsiBarcodeReader(sameProtocolConfigs, this.logger));
                  }
               }
            }
         } catch (ReaderException e) {
            this.logger.logWithCause(Level.SEVERE, "Błąd podczas inicjacji czytnika kodów kreskowych", e);
            throw e;
         }
      }

      // HashMap gives no order, so readers are not called in config order. A null config array
      // leaves zero readers and makes every method a no-op.
      Collection<BarcodeReader> readers = protocolMap.values();
      this.readers = readers.toArray(new BarcodeReader[0]);
   }

   @Override
   public void addListener(BarcodeListener b) {
      for (BarcodeReader reader : this.readers) {
         reader.addListener(b);
      }

   }

   @Override
   public void connect() throws ReaderException {
      try {
         // The loop stops at the first ReaderException; readers connected before it stay
         // connected.
         for (BarcodeReader reader : this.readers) {
            reader.connect();
         }

      } catch (ReaderException e) {
         this.logger.logWithCause(Level.SEVERE, e.getMessage(), e);
         throw e;
      }
   }

   @Override
   public void removeAllListeners() {
      for (BarcodeReader reader : this.readers) {
         reader.removeAllListeners();
      }

   }

   @Override
   public void setDuplicateDelay(int a_) {
      for (BarcodeReader reader : this.readers) {
         reader.setDuplicateDelay(a_);
      }

   }

   @Override
   public void disconnect() throws ReaderException {
      try {
         for (BarcodeReader reader : this.readers) {
            reader.disconnect();
         }

      } catch (ReaderException e) {
         this.logger.logWithCause(Level.SEVERE, e.getMessage(), e);
         throw e;
      }
   }

   @Override
   public void removeListener(BarcodeListener a_) {
      for (BarcodeReader reader : this.readers) {
         reader.removeListener(a_);
      }

   }
}
