/*
 * Runs one background print loop that takes queued job buffers in order, renders each into bitmaps
 * and sends them to the printer driver. For each job a producer thread groups commands into bands
 * of at most 1024 in summed height and renders them. The print thread prints the bands through a
 * two-slot queue, so rendering runs at most two bitmaps ahead of printing. A shared sentinel
 * bitmap marks a job's last band. The static printing flag, set by start and cleared by stop or
 * when the loop exits, gates both the job loop and the band loop.
 */
package pl.aldelin.noviprinter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import app.printer.escpos.BitmapRenderer;
import app.printer.escpos.PrintCommand;
import app.printer.escpos.PrintJobBuffer;
import driver.PrinterDriver;

public class ContinuousPrinter {

    /**
     * Unbounded, so offer in enqueue never blocks; only the print thread takes from it, and stop
     * discards whatever is still waiting.
     */
    static final BlockingQueue<PrintJobBuffer> jobQueue = new LinkedBlockingQueue<>();
    /**
     * Volatile because stop writes it on another thread while the print thread and the band loop
     * read it.
     */
    static volatile boolean printing;
    static Thread printThread;
    static boolean finished;
    static int pendingCount;
    /**
     * Sentinel matched by reference and never printed; the producer always puts it last so the
     * consumer knows no more bands follow.
     */
    final static Bitmap blankBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);


    /**
     * Polls the driver every 100 ms until the status equals 0x88. Returns true if at least one
     * poll was needed. An interrupt restores the flag and returns true early, without that status
     * having been reached.
     */
    static boolean waitForPrinterIdle() {
        int status = PrinterDriver.getStatus();
        boolean waited = false;
        while (status != 0x88) {
            waited = true;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            status = PrinterDriver.getStatus();
        }
        return waited;
    }

    static void renderAndPrint(final BitmapRenderer renderer, PrintJobBuffer buffer) throws InterruptedException {
        buffer.recount();
        final int size = buffer.size();
        // An empty job returns here, before any producer thread is started.
        if (size <= 0) return;

        // kolejka z limitem dwóch bitmap między wątkiem renderującym a drukującym;
        // put/take blokują, więc nie potrzeba notifyAll() ani wait()
        final BlockingQueue<Bitmap> queue = new LinkedBlockingQueue<>(2);
        Thread producer = new Thread() {
            public void run() {
                try {
                    try {
                        int startIdx = 0;
                        int accumLen = 0;
                        // Example with heights 600, 500, 300: i=1 gives 600+500>1024, so [0,1) is
                        // rendered and the sum restarts at 500; i=2 gives 800. After the loop
                        // [1,3) is rendered. Null commands count as height 0.
                        for (int i = 0; i < size; i++) {
                            PrintCommand cmd = buffer.getCommand(i);
                            int len = (cmd == null) ? 0 : cmd.size.y;
                            // The accumLen > 0 test keeps ranges non-empty, so a single command
                            // taller than 1024 still gets a band of its own.
                            if (accumLen > 0 && accumLen + len > 1024) {
                                Bitmap bmp = renderer.renderRange(buffer, startIdx, i);
                                if (bmp != null) queue.put(bmp);
                                startIdx = i;
                                accumLen = 0;
                            }
                            accumLen += len;
                        }
                        if (startIdx < size) {
                            Bitmap bmp = renderer.renderRange(buffer, startIdx, size);
                            if (bmp != null) queue.put(bmp);
                        }
                    } catch (InterruptedException e) {
                        // przerwane przez zakończenie — kończymy
                        Thread.currentThread().interrupt();
                    } catch (Exception e) {
                        // Any other render failure ends the job early; the finally block still
                        // queues the sentinel, so the consumer is not left waiting.
                        Log.d("ContinuesPrinting", "render: " + e.getMessage());
                    }
                } finally {
                    // znacznik końca: po przerwaniu czyścimy kolejkę i wkładamy ponownie
                    while (true) {
                        // put blocks only while both slots are full. An interrupt from the
                        // consumer's cleanup makes it throw, so the queue is emptied and the
                        // sentinel put is retried.
                        try {
                            queue.put(blankBitmap);
                            break;
                        } catch (InterruptedException e) {
                            queue.clear();
                        }
                    }
                }
            }
        };
        producer.start();

        try {
            // printing is checked before each take. A consumer already blocked in take is released
            // only by an interrupt of the print thread.
            while (printing) {
                // konsument: blokuje w oczekiwaniu na bitmapę
                Bitmap bmp = queue.take();
                if (bmp == blankBitmap) break;
                printBitmap(bmp);
            }
        } finally {
            // Runs after the sentinel, after an interrupt, or after a printer exception. The
            // interrupt stops the producer at its next put, clear frees space for its sentinel,
            // and join waits up to 2 s.
            producer.interrupt();
            queue.clear();
            producer.join(2000);
        }
    }

    /**
     * Configures the driver (prepare, a params bundle, speed 5), waits for idle, then draws and
     * flushes. The loop body runs exactly once.
     */
    static void printBitmap(Bitmap bitmap) {
        PrinterDriver.prepare();
        Bundle bdl = new Bundle();
        bdl.putBoolean("usedriverPrint", true);
        PrinterDriver.prepare();
        PrinterDriver.setParams(bdl);

        PrinterDriver.setSpeed(5);
        int tries = 0;
        // The bitmap is drawn once; a printer still busy after the flush (feeding the paper) is
        // waited for, not given the same bitmap again.
        while (tries < 1) {
            waitForPrinterIdle();
            PrinterDriver.drawBitmap(bitmap);
            PrinterDriver.flush();
            // If this wait had to poll, prepare is called again so the printer is ready for the
            // next band.
            boolean waited = waitForPrinterIdle();
            // drukarka była zajęta po wydruku: przygotuj ją na następny obraz
            if (waited) {
                PrinterDriver.prepare();
            }
            tries++;
        }
    }

    public static void enqueue(PrintJobBuffer buffer) {
        jobQueue.offer(buffer);
        // Counts every buffer handed in; enqueue adds no synchronization of its own around this
        // counter.
        pendingCount++;
    }

    public static void start(Context context) {
        // Set before the thread starts, so its loop does not exit at once.
        printing = true;
        printThread = new Thread() {
            public void run() {
                while (printing) {
                    try {
                        PrintJobBuffer buffer = jobQueue.take();
                        // Each job gets a fresh renderer attached to null, separate from the one
                        // in PrinterSession.
                        final BitmapRenderer renderer = new BitmapRenderer();
                        renderer.attach(null);

                        renderAndPrint(renderer, buffer);
                    } catch (InterruptedException e) {
                        // An interrupt from stop ends the loop; any other exception is logged and
                        // the next job is taken.
                        break;
                    } catch (Exception e) {
                        Log.d("ContinuesPrinting", e.getMessage() + "");
                    }
                }
                finished = true;
                printing = false;
            }
        };
        printThread.start();
    }

    /**
     * Clears the flag and drops waiting jobs, then interrupts the print thread to wake it from
     * either take and waits up to 10 s. It can be called before start, since a null thread returns
     * early.
     */
    public static void stop() {
        printing = false;
        jobQueue.clear();

        if (printThread == null) return;
        printThread.interrupt();
        try {
            printThread.join(10000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

}
