/*
 * Records a refused code, the listener that refused it, and its creation time for expiry.
 */
package app.barcode;

public class PendingScan {
   final String code;
   final BarcodeListener listener;
   final long timestamp;

   public PendingScan(String code, BarcodeListener listener) {
      this.code = code;
      this.listener = listener;
      this.timestamp = System.currentTimeMillis();
   }
}
