/*
 * Reads barcodes from one or more serial scanners that speak a framed binary protocol and delivers
 * them to listeners. connect starts a ListenerThread and one PortThread per config. Each
 * PortThread opens and configures its port, then loops: it pauses the scanner when no listener is
 * registered or paused is set and resumes it otherwise, reads one frame, extracts the code, and
 * passes it through enqueueCode's repeat filter into the shared codeQueue. The ListenerThread
 * drains that queue to every listener. Every exchange raises RTS, waits for the port's ready line,
 * writes and drops RTS, and each received frame is answered with a frame in turn.
 */
package app.barcode;

import comm.CommException;
import comm.CommPort;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import config.MonitoringFactory;
import config.Modules;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Level;

class SsiBarcodeReader implements BarcodeReader {
   private final AppLogger logger;
   private SerialReaderConfig[] readerConfigs = null;
   private ArrayList<BarcodeListener> listeners = new ArrayList();
   private LinkedList<String> codeQueue = new LinkedList();
   /**
    * Parallel to readerConfigs: slot i holds the thread for config i, or null once it has been
    * stopped.
    */
   private SsiBarcodeReader.PortThread[] threads = null;
   private ListenerThread listenerThread = null;
   /**
    * Milliseconds within which a repeat of the last code is dropped, with the same rules as
    * enqueueCode.
    */
   private int repeatDelay = 0;
   private long lastScanTime = 0L;
   private String lastCode = "";
   private volatile boolean paused = false;
   private volatile boolean beepPending = false;

   /**
    * serialReaderConfigs must not be null here, since its length sizes threads. No port is opened
    * until connect.
    */
   SsiBarcodeReader(SerialReaderConfig[] serialReaderConfigs, AppLogger logger) {
      this.logger = logger;
      this.readerConfigs = serialReaderConfigs;
      this.threads = new SsiBarcodeReader.PortThread[serialReaderConfigs.length];
   }

   private synchronized void enqueueCode(String code) {
      // With a repeatDelay of 1000, a last scan at 2000 ms and the same code at 3500 ms, 3000 <
      // 3500, so the code is queued. At 2800 ms it would be dropped, though the timestamp still
      // moves to 2800.
      if (code.compareTo(this.lastCode) == 0) {
         if (this.repeatDelay == 0) {
            this.codeQueue.addLast(code);
         } else if (this.repeatDelay > 0 && this.lastScanTime + (long)this.repeatDelay < System.currentTimeMillis()) {
            this.codeQueue.addLast(code);
         }
      } else {
         this.codeQueue.addLast(code);
      }

      this.lastScanTime = System.currentTimeMillis();
      this.lastCode = code;
   }

   private synchronized boolean hasListeners() {
      return !this.listeners.isEmpty();
   }

   /**
    * Runs under this object's lock, so addListener and removeListener wait while listeners run.
    * The return of accept is ignored, and with no listeners the code is consumed and lost.
    */
   private synchronized void dispatchCode(String code) {
      for (BarcodeListener listener : this.listeners) {
         MonitoringFactory.model.addEntry(Modules.ModuleCatalog.barcodeReader, BarcodeReaderFactory.LogHandlerRegistry.readerLogHandler, code);
         listener.accept(code);
      }

   }

   private synchronized String pollCode() {
      String code = "";
      if (this.codeQueue.size() != 0) {
         code = this.codeQueue.getFirst();
         this.codeQueue.removeFirst();
      }

      return code;
   }

   @Override
   public synchronized void addListener(BarcodeListener b) {
      this.listeners.add(b);
   }

   @Override
   public void connect() throws ReaderException {
      // With no configs, connect starts nothing.
      if (this.readerConfigs != null && this.readerConfigs.length != 0) {
         this.logger.log(Level.FINER, "Connect");
         // Starts before any port opens. If port k fails, the threads for 0..k-1 and this thread
         // keep running until disconnect.
         this.listenerThread = new ListenerThread();

         for (int index = 0; index < this.readerConfigs.length; ++index) {
            try {
               this.threads[index] = new SsiBarcodeReader.PortThread(this.readerConfigs[index], "TBarcodeReaderSSI.TComThread(" + index + ")");
            } catch (CommException e) {
               throw new ReaderException("Błąd podczas otwierania połączenia RS-232 z czytnikiem kodów kreskowych", e);
            }
         }

      }
   }

   @Override
   public synchronized void removeAllListeners() {
      this.listeners.clear();
   }

   @Override
   public void setDuplicateDelay(int a_) {
      this.repeatDelay = a_;
   }

   @Override
   public void disconnect() {
      this.logger.log(Level.FINER, "Disconnect");

      int index;
      // Port threads are stopped first, and each closes its own port on exit. An interrupt while
      // joining is swallowed and leaves that slot set.
      for (index = 0; index < this.threads.length; ++index) {
         if (this.threads[index] != null) {
            try {
               this.threads[index].requestStop();
               this.threads[index].join();
               this.threads[index] = null;
            } catch (InterruptedException e) {
            }
         }
      }

      try {
         if (this.listenerThread != null) {
            this.listenerThread.requestStop();
            this.listenerThread.join();
            this.listenerThread = null;
         }
      } catch (InterruptedException e) {
      }

   }

   @Override
   public synchronized void removeListener(BarcodeListener a_) {
      this.listeners.remove(a_);
   }

   public synchronized boolean hasCodes() {
      return this.codeQueue.size() != 0;
   }

   private class ListenerThread extends Thread {
      private boolean stopRequested = false;

      ListenerThread() {
         this.setName("TBarcodeReader.TListenersThread");
         this.start();
      }

      private synchronized boolean isStopped() {
         return this.stopRequested;
      }

      public synchronized void requestStop() {
         this.stopRequested = true;
      }

      @Override
      public void run() {
         // Queued codes are dispatched back to back without sleeping. While paused is set, the
         // loop sleeps 50 ms and checks again without looking at the stop flag. The flag is
         // checked only after a 300 ms idle sleep, so disconnect waits for the queue to empty plus
         // up to about 300 ms.
         try {
            while (true) {
               while (true) {
                  if (SsiBarcodeReader.this.hasCodes()) {
                     if (!SsiBarcodeReader.this.paused) {
                        SsiBarcodeReader.this.dispatchCode(SsiBarcodeReader.this.pollCode());
                        continue;
                     }

                     Thread.sleep(50L);
                  } else {
                     Thread.sleep(300L);
                     if (this.isStopped()) {
                        return;
                     }
                  }
               }
            }
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }
   }

   private class PortThread extends Thread {
      private boolean stopped = false;
      /**
       * The scanner state last commanded by this thread, separate from the outer paused flag that
       * requests it.
       */
      private boolean paused = false;
      private final SerialReaderConfig config;
      private final CommPort port;

      /**
       * Opens the port, sets the timeout and control lines, and configures the scanner. If setup
       * throws, the port is closed and the exception is rethrown, so the thread starts only after
       * success.
       */
      PortThread(SerialReaderConfig config, String threadName) throws CommException {
         this.config = config;
         this.port = config.getPort();
         this.port.openByConfig(config.getPortName());
         try {
            this.port.setTimeout(100);
            this.port.setDTR(false);
            this.port.setRTS(false);
            this.configureScanner();
         } catch (CommException e) {
            this.port.close();
            throw e;
         }
         this.setName(threadName);
         this.start();
      }

      // Negated 16-bit sum of the frame bytes
      private int checksum(byte[] data) {
         // Example: bytes summing to 0x0123 (291) give -291 & 0xFFFF = 0xFEDD.
         int sum = 0;

         for (byte b : data) {
            sum += b & 255;
         }

         return '\uffff' & sum * -1;
      }

      /**
       * Layout: length (args+4), address, 4, command, the args, then a two-byte checksum, giving
       * args+6 bytes in all, which is frame[0]+2. Three args give 9 bytes with frame[0] = 7, and
       * the checksum covers the first 7. frame[0] fits an unsigned byte for up to 251 args.
       */
      private byte[] buildFrame(byte deviceAddr, byte cmd, byte[] args) {
         byte[] frame = new byte[args.length + 6];
         frame[0] = (byte) (args.length + 4);
         frame[1] = deviceAddr;
         frame[2] = 4;
         frame[3] = cmd;

         int i;
         for (i = 0; i < args.length; ++i) {
            frame[i + 4] = args[i];
         }

         // Stored high byte first, so 0xFEDD becomes 0xFE then 0xDD.
         i = this.checksum(StringUtils.subArray(frame, 0, frame.length - 2));
         frame[frame.length - 2] = (byte) (i >> 8 & 255);
         frame[frame.length - 1] = (byte) (i & 255);
         return frame;
      }

      private synchronized boolean isStopped() {
         return this.stopped;
      }

      private String parseFrame(byte[] packet) {
         // Frames under 7 bytes, or whose second byte is not -13, yield "", which run treats as no
         // code. The code bytes are taken from offset 5.
         if (packet.length < 7) {
            return "";
         } else {
            return packet[1] != -13
                    ? ""
                    : new String(StringUtils.subArray(packet, 5, packet.length - 7));
         }
      }

      private String readCode() throws CommException {
         byte[] bytes = this.readFrame();
         return bytes == null ? "" : this.parseFrame(bytes);
      }

      private byte[] readFrame() throws CommException {
         try {
            ArrayList<Byte> rawFrame = new ArrayList();
            // A zero read count means nothing arrived within the port timeout. The frame is then
            // abandoned and any bytes already read are discarded.
            byte length = this.port.get();
            if (this.port.getLastReadCount() == 0) {
               return null;
            }

            rawFrame.add(length);

            // The length is masked to be unsigned: 7 means 8 more bytes, 9 in total, matching a
            // 3-arg frame from buildFrame, and -1 means 256 more.
            for (int i = 0; i < (length & 255) + 1; ++i) {
               byte value = this.port.get();
               if (this.port.getLastReadCount() == 0) {
                  return null;
               }

               rawFrame.add(value);
            }

            // The reply is sent only after the full frame arrives. waitForLine timeouts do not
            // stop it from being written.
            this.port.setRTS(true);
            this.waitForLine(true, 1000);
            byte[] ack = this.buildFrame((byte)-48, (byte)0, new byte[0]);
            this.port.write(ack, true);
            this.port.setRTS(false);
            this.waitForLine(false, 300);
            byte[] bytes = new byte[rawFrame.size()];

            for (int i = 0; i < bytes.length; ++i) {
               bytes[i] = rawFrame.get(i);
            }

            SsiBarcodeReader.this.logger.log(Level.FINEST, "Rcvd: " + StringUtils.toHex(bytes));
            return bytes;
         } finally {
            // Drops RTS on every exit path, including a thrown read.
            this.port.setRTS(false);
         }
      }

      private void sendFrame(byte[] sendData) throws CommException {
         try {
            this.port.setRTS(true);
            this.waitForLine(true, 1000);
            SsiBarcodeReader.this.logger.log(Level.FINEST, "Sent: " + StringUtils.toHex(sendData));
            this.port.write(sendData, true);
            this.port.setRTS(false);
            this.waitForLine(false, 300);
            // Reads the scanner's response to the frame and discards it. If none arrives in time,
            // readFrame returns null and the send still completes.
            this.readFrame();
         } finally {
            this.port.setRTS(false);
         }

      }

      private void pause() throws CommException {
         if (!this.paused) {
            SsiBarcodeReader.this.logger.log(Level.FINER, "Pause");
            // When the idle bytes are exactly one zero byte, no command is sent, but paused is
            // still set, so this runs once per transition.
            if (this.config.getIdleBytes().length != 1 || this.config.getIdleBytes()[0] != 0) {
               byte[] stream = this.buildFrame((byte)-22, (byte)0, new byte[0]);
               this.sendFrame(stream);
            }

            this.paused = true;
         }

      }

      private void playSound() throws CommException {
         SsiBarcodeReader.this.logger.log(Level.FINER, "PlaySound");
         byte[] stream = this.buildFrame((byte)-26, (byte)0, new byte[]{20});
         this.sendFrame(stream);
      }

      private void unpause() throws CommException {
         if (this.paused) {
            SsiBarcodeReader.this.logger.log(Level.FINER, "UnPause");
            // Same rule as pause, applied to the listening bytes.
            if (this.config.getListeningBytes().length != 1 || this.config.getListeningBytes()[0] != 0) {
               byte[] stream = this.buildFrame((byte)-23, (byte)0, new byte[0]);
               this.sendFrame(stream);
            }

            this.paused = false;
         }

      }

      private void configureScanner() throws CommException {
         SsiBarcodeReader.this.logger.log(Level.FINER, "SetScannerParams");
         byte[] params = new byte[]{23, -18, 1};
         byte[] stream = this.buildFrame((byte)-58, (byte)8, params);
         this.sendFrame(stream);
         // The value chosen here depends only on whether the listening bytes are exactly one zero
         // byte.
         byte reportEvent = 7;
         if (this.config.getListeningBytes().length == 1 && this.config.getListeningBytes()[0] == 0) {
            reportEvent = 4;
         }

         params = new byte[]{23, -118, reportEvent};
         stream = this.buildFrame((byte)-58, (byte)8, params);
         this.sendFrame(stream);
         // Ends with the command unpause sends and records paused as false, so the first pass of
         // run sends pause only when it is needed.
         stream = this.buildFrame((byte)-23, (byte)0, new byte[0]);
         this.sendFrame(stream);
         this.paused = false;
      }

      private void waitForLine(boolean waitForReady, int timeoutMs) throws CommException {
         long start = System.currentTimeMillis();

         // XOR is true while the line differs from the wanted state: waitForReady true with
         // isReady false keeps waiting. A timeout returns silently instead of throwing, and the
         // line is polled every 50 ms.
         while (this.port.isReady() ^ waitForReady) {
            if (System.currentTimeMillis() > start + timeoutMs) {
               return;
            }

            StringUtils.sleep(50);
         }

      }

      public synchronized void requestStop() {
         this.stopped = true;
      }

      @Override
      public void run() {
         try {
            do {
               // When beepPending is set, the sound plays once and the flag is cleared.
               if (SsiBarcodeReader.this.beepPending) {
                  this.playSound();
                  SsiBarcodeReader.this.beepPending = false;
               }

               if (!SsiBarcodeReader.this.hasListeners() || SsiBarcodeReader.this.paused) {
                  this.pause();
               } else {
                  this.unpause();
               }

               // The stop flag is checked only after this read returns.
               String code = this.readCode();
               if (code.length() > 0) {
                  SsiBarcodeReader.this.logger.log(Level.FINER, "Barcode: " + code);
                  SsiBarcodeReader.this.enqueueCode(new String(code));
               }
            } while (!this.isStopped());

            // On a normal stop the scanner is paused before the port closes. On CommException the
            // port is closed, the error is logged, and the thread ends.
            this.pause();
            this.port.close();
         } catch (CommException e) {
            this.port.close();
            SsiBarcodeReader.this.logger.logWithCause(Level.SEVERE, e.getMessage(), e);
         }
      }
   }
}
