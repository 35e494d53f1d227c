/*
 * Turns camera preview frames into barcode strings and hands them to listeners on a separate
 * delivery thread. The preview callback runs each frame through the image scanner and passes every
 * decoded symbol through the duplicate filter in addBarcode into a FIFO queue.
 * CameraListenerThread drains that queue via notifyListeners, or, while any rejected code is held,
 * retries those about every 200 ms and drops them after 20 s. attachToSurface lets surfaceCreated
 * open the camera, connect starts the delivery thread, and disconnect stops both.
 */
package app.barcode;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.sunmi.scan.Image;
import com.sunmi.scan.ImageScanner;
import com.sunmi.scan.Symbol;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Level;

import config.MonitoringFactory;
import config.MonitoringModel;
import config.Modules;
import io.printer.connection.AppLogger;
import pl.com.galnolix.android.commonui.floatingwidget.TFloatingWidgetService;
import app.printer.status.PrinterStatus;
import app.resources.ErrorMessages;
import app.util.AndroidUtils;

public class CameraBarcodeReader implements BarcodeReader, SurfaceHolder.Callback {

    /**
     * Used both for the Image buffer, sized once in the constructor, and for the camera preview
     * size, so a change after construction leaves the two out of step.
     */
    public static int previewWidth = 640;
    public static int previewHeight = 480;
    private ImageScanner scanner;
    private final Image image;

    /**
     * Runs on each preview frame: the frame bytes replace the Image data and are scanned right
     * here, on the callback's thread.
     */
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {

            try {
                    image.setData(data);
                    int result = scanner.scanImage(image);
                    if (result != 0) {
                        for (Symbol sym : scanner.getResults()) {
                            String barcode = sym.getResult();
                            addBarcode(barcode);
                        }
                    }
            } catch (Throwable e) {
                // A failure in one frame is only logged, so later frames are still scanned.
                errorReporter.logWithCause(Level.SEVERE,
                        "Błąd podczas przetwarzania klatki obrazu", e);
            }

        }
    };

    /**
     * 0 passes every repeat, a positive value is a window in milliseconds, and any negative value
     * drops every immediate repeat.
     */
    private int duplicateDelay = 0;

    private final AppLogger errorReporter;
    private final TFloatingWidgetService widgetService;

    CameraBarcodeReader(
            AppLogger errorReporter,
            TFloatingWidgetService widgetService) {
        this.errorReporter = errorReporter;
        this.widgetService = widgetService;

        image = new Image(previewWidth, previewHeight, "Y800");

        configureScanner();
    }

    private long lastScanTime = 0;

    private final ArrayList<BarcodeListener> listeners = new ArrayList<>();
    private final LinkedList<String> pendingBarcodes = new LinkedList<>();
    private String lastBarcode = "";
    /**
     * Codes a listener returned false for, each paired with that listener; kept until that
     * listener accepts them or 20 s pass.
     */
    private final ArrayList<PendingScan> rejectedBarcodes = new ArrayList<>();

    private volatile boolean stopped = false;

    /**
     * With duplicateDelay 1000, a repeat seen 500 ms after the previous sighting fails t0 + 1000 <
     * t0 + 500 and is dropped. lastScanTime still moves forward, so a code held in front of the
     * camera is queued again only after a full 1 s gap. Each queued code plays the scan sound.
     */
    private synchronized void addBarcode(String barcode) {
        if (barcode.compareTo(lastBarcode) == 0) {
            if (duplicateDelay == 0) {
                pendingBarcodes.addLast(barcode);
                showStatus(PrinterStatus.st_Error);
            } else if (duplicateDelay > 0) {
                if (lastScanTime + duplicateDelay < System.currentTimeMillis()) {
                    pendingBarcodes.addLast(barcode);
                    showStatus(PrinterStatus.st_Error);
                }
            }
        } else {
            pendingBarcodes.addLast(barcode);
            showStatus(PrinterStatus.st_Error);
        }
        lastScanTime = System.currentTimeMillis();
        lastBarcode = barcode;
    }

    /**
     * Offers the code to every listener in turn. A false return parks it for that listener only,
     * and an exception from one listener is printed without skipping the rest.
     */
    private synchronized void notifyListeners(String barcodeId) {
        MonitoringFactory.model.addEntry(
                Modules.ModuleCatalog.barcodeReader,
                BarcodeReaderFactory.LogHandlerRegistry.readerLogHandler,
                barcodeId);
        if (!stopped) {
            for (BarcodeListener listener : listeners) {
                try {
                    if (!listener.accept(barcodeId)) {
                        rejectedBarcodes.add(new PendingScan(barcodeId, listener));
                        MonitoringModel model = MonitoringFactory.model;
                        if (model != null) {
                            model.addEntry(
                                    Modules.ModuleCatalog.barcodeReader,
                                    BarcodeReaderFactory.LogHandlerRegistry.scanLogHandler,
                                    barcodeId);
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
    }

    /**
     * Re-offers each parked code only to the very listener instance that rejected it; if that
     * listener has been removed, the code stays parked until removeExpired drops it.
     */
    private synchronized void retryRejected() {
        ArrayList<PendingScan> pending = new ArrayList<>();
        if (!stopped) {
            for (PendingScan scan : rejectedBarcodes) {
                MonitoringFactory.model.addEntry(
                        Modules.ModuleCatalog.barcodeReader,
                        BarcodeReaderFactory.LogHandlerRegistry.errorLogHandler,
                        scan.code);
                for (BarcodeListener listener : listeners) {
                    if (listener == scan.listener) {
                        if (listener.accept(scan.code)) {
                            pending.add(scan);
                        }
                        // addListener skips duplicates, so the search can stop at the first match.
                        break;
                    }
                }
            }
        }
        // Accepted codes are removed only after the loop, so rejectedBarcodes is never modified
        // while it is being iterated.
        for (PendingScan p : pending) {
            rejectedBarcodes.remove(p);
        }
    }

    private synchronized String takeBarcode() {
        if (pendingBarcodes.size() == 0) return "";

        String code = pendingBarcodes.getFirst();
        pendingBarcodes.removeFirst();
        return code;
    }

    private void hideWidget() {
        if (widgetService != null) {
            widgetService.removeFromWindow();
        }
    }

    /**
     * Called once from the constructor, so the scanner is ready before the camera can deliver any
     * frame.
     */
    private void configureScanner() {
        // konfiguracja skanera i obsługiwanych symbologii
        scanner = new ImageScanner();
        scanner.setConfig(0, 512, 0);
        scanner.setConfig(64, 0, 1);
        scanner.setConfig(57, 0, 0);
        scanner.setConfig(70, 0, 0);
        scanner.setConfig(65, 0, 0);
    }

    private void showWidget() {
        if (widgetService != null) {
            widgetService.addToWindow();
        }
    }

    private Camera camera;

    /**
     * Does nothing until surfaceCreated has provided a holder. On failure the camera is released
     * and the reference is cleared.
     */
    private void startCamera() {

        try {
            if (surfaceHolder != null) {
                // An already open camera is reused, so a later surfaceCreated reconfigures it
                // rather than opening a second one.
                if (camera == null) {
                    camera = Camera.open();
                }

                Camera.Parameters params = camera.getParameters();
                params.setPreviewSize(previewWidth, previewHeight);
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(params);

                // Rotates only the on-screen preview; the frame bytes given to the callback keep
                // the sensor orientation.
                camera.setDisplayOrientation(90);

                camera.setPreviewDisplay(surfaceHolder);

                camera.setPreviewCallback(previewCallback);
                camera.startPreview();
            }
        } catch (Throwable e) {
            if (camera != null) {
                camera.release();
            }
            camera = null;
            errorReporter.logWithCause(Level.SEVERE,
                    "Błąd podczas uruchamiania kamery", e);
        }

    }

    /**
     * The preview is stopped and the callback cleared before release, so no frame reaches a
     * released camera; with no camera open this does nothing.
     */
    private void stopCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    @Override
    public void addListener(BarcodeListener barcodeListener) {
        if (!listeners.contains(barcodeListener))
            listeners.add(barcodeListener);
        if (listeners.size() > 0) {
            showWidget();
        }
    }

    private CameraListenerThread listenerThread = null;

    @Override
    public void connect() throws ReaderException {

        try {

            // Only one delivery thread is created, and it starts itself in its constructor; the
            // camera is not opened here.
            if (listenerThread == null) {
                listenerThread = new CameraListenerThread();
            }

        } catch (Throwable e) {
            camera = null;
            errorReporter.logWithCause(Level.SEVERE,
                    "Błąd podczas uruchamiania czytnika kodów", e);
            throw new ReaderException("Błąd podczas uruchamiania czytnika kodów", e);
        }
    }

    @Override
    public void removeAllListeners() {
        listeners.clear();
        hideWidget();
    }

    @Override
    public void setDuplicateDelay(int timeout) {
        duplicateDelay = timeout;
    }

    @Override
    public void disconnect() throws ReaderException {
        try {
            // The camera stops first, so no new codes are queued while the delivery thread is
            // stopped and joined; an interrupted join leaves listenerThread set.
            stopCamera();
            try {
                if (listenerThread != null) {
                    listenerThread.requestStop();
                    listenerThread.join();
                    listenerThread = null;
                }
            } catch (InterruptedException ignored) {
            }
        } catch (Throwable e) {
            throw new ReaderException("Błąd podczas wyłączania czytnika kodów", e);
        }
    }

    @Override
    public void removeListener(BarcodeListener barcodeListener) {
        listeners.remove(barcodeListener);
        if (listeners.size() == 0) {
            hideWidget();
        }
    }

    private SurfaceHolder surfaceHolder;

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Reached only if attachToSurface registered this object on the holder; it is the sole place
     * the camera is started.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
        startCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Wakes every 50 ms. While any rejected code is held, newly queued codes are not delivered, so
     * one rejecting listener holds back later scans for up to 20 s.
     */
    private class CameraListenerThread extends Thread {

        private boolean stopRequested = false;

        CameraListenerThread() {
            setName("TBarcodeReaderCameraSunmiV2s.TListenersThread");
            start();
        }

        private synchronized boolean isStopRequested() {
            return stopRequested;
        }

        /**
         * A code is given up 20000 ms after its PendingScan timestamp, whether or not its listener
         * is still registered.
         */
        private void removeExpired() {
            ArrayList<PendingScan> remove = new ArrayList<>();
            long time = System.currentTimeMillis();
            for (PendingScan scan : rejectedBarcodes) {
                if (time > scan.timestamp + 20000) remove.add(scan);
            }
            for (PendingScan p : remove) {
                rejectedBarcodes.remove(p);
            }
        }

        synchronized void requestStop() {
            stopRequested = true;
        }

        @Override
        public void run() {
            long lastTime = System.currentTimeMillis();
            while (true) {
                try {
                    if (rejectedBarcodes.size() > 0) {
                        if (System.currentTimeMillis() > lastTime + 200) {
                            lastTime = System.currentTimeMillis();
                            retryRejected();
                        }
                        removeExpired();
                    } else
                        while (hasPendingBarcodes() && !isStopRequested() && !stopped) {
                            // Drains the whole queue in one pass, checking the stop flags again
                            // before each code.
                            notifyListeners(takeBarcode());
                        }
                    Thread.sleep(50);
                } catch (InterruptedException x) {
                    // zakończenie
                    requestStop();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                // An interrupt during sleep becomes a stop request, so the loop exits on that same
                // pass.
                if (isStopRequested()) break;
            }
        }
    }

    public synchronized boolean hasPendingBarcodes() {
        return pendingBarcodes.size() != 0;
    }

    public synchronized void showStatus(PrinterStatus status) {
        AndroidUtils.playSound(ErrorMessages.scanSound);
    }

    /**
     * A null holder is ignored, and in that case the camera never starts.
     */
    public void attachToSurface(SurfaceHolder holder) {
        if (holder != null) {
            holder.addCallback(this);
        }
    }
}
