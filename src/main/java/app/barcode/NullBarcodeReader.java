/*
 * A reader with no device behind it: connect, disconnect and setDuplicateDelay do nothing, and it
 * holds at most one listener.
 */
package app.barcode;

import java.util.ArrayList;

class NullBarcodeReader implements BarcodeReader {
   private ArrayList<String> codes = new ArrayList();
   private BarcodeListener listener = null;

   public NullBarcodeReader() {
      this.codes.add("1");
      this.codes.add("1");
      this.codes.add("1");
   }

   @Override
   public void addListener(BarcodeListener b) {
      // Each call replaces the previous listener.
      this.listener = b;
   }

   @Override
   public void connect() {
   }

   @Override
   public void removeAllListeners() {
      this.listener = null;
   }

   @Override
   public void setDuplicateDelay(int a_) {
   }

   @Override
   public void disconnect() {
   }

   @Override
   public void removeListener(BarcodeListener a_) {
      // Compared by identity, so only that same instance is cleared.
      if (this.listener == a_) {
         this.listener = null;
      }

   }
}
