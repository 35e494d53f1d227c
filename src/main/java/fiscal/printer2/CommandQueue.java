/*
 * Moves receipt lines from callers to the printer on one background thread. enqueue puts lines on
 * the queue. start2 resets the queue and the stored failure, then starts a QueueWorker that polls
 * lines and hands each one to the shared FiscalPrinterDriver according to its type.
 * awaitCompletion asks the worker to stop, waits for it to drain the queue and end, then rethrows
 * any failure the worker recorded. start2 must run before awaitCompletion, because worker and
 * thread are assigned only there.
 */
package fiscal.printer2;

import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import java.util.concurrent.LinkedBlockingQueue;

class CommandQueue
{
    /**
     * Created without a capacity bound, so put does not wait for free space; the worker polls from
     * it and start2 clears it.
     */
    protected LinkedBlockingQueue<ReceiptLine> queue = new LinkedBlockingQueue();
    private final AppLogger settings = null;
    private QueueWorker worker = null;
    private Thread thread = null;
    /**
     * Written by the worker thread and read by awaitCompletion after the join; volatile so the
     * caller sees the value set before the worker returned.
     */
    private volatile PrinterException failure = null;
    private final FiscalPrinterDriver printer;

    CommandQueue(FiscalPrinterDriver printer2)
    {
        this.printer = printer2;
    }

    /**
     * If the caller is interrupted while putting, the line is still queued and the interrupt is kept.
     */
    void enqueue(ReceiptLine line)
    {
        try {
            queue.put(line);
        }
        catch (InterruptedException ex)
        {
            queue.offer(line);
            Thread.currentThread().interrupt();
            return;
        }
    }

    void awaitCompletion() throws PrinterException
    {
        // Setting the stop flag does not end the worker at once: it keeps running until the queue
        // is empty or a send fails, so lines queued earlier are still attempted.
        worker.requestStop();
        boolean interrupted = false;
        // join is retried after each interrupt, so the method returns only once the worker thread
        // has ended; the interrupt is remembered and restored afterwards.
        while (thread.isAlive())
        {
            try
            {
                thread.join();
            }
            catch (InterruptedException ex)
            {
                interrupted = true;
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
        // An interrupt during join does not end the wait, so a failure is still reported here.
        if (failure != null)
            throw failure;
    }

    void start2()
    {
        // Clearing here drops lines and a failure left from an earlier run before the new worker
        // starts.
        failure = null;
        queue.clear();
        worker = new QueueWorker();
        thread = new Thread(worker, "TFSThread");
        thread.start();
    }

    private class QueueWorker implements Runnable
    {
        private volatile boolean stopRequested = false;

        private void requestStop()
        {
            this.stopRequested = true;
        }

        @Override
        public void run()
        {
            ReceiptLine line = null;
            // Drains the queue until it is empty and a stop was requested; the first failure ends the worker.
            do {
                try
                {
                    // poll does not block; when the queue is empty, pause(5) runs and the loop
                    // checks again.
                    line = queue.poll();
                    if (line != null) {
                        // Only these three types are sent. A line of any other type is taken off
                        // the queue and skipped. Items go out as text, and the other two go out as
                        // commands with 4000 passed to sendCommand.
                        switch (line.type) {
                            case fs_RecItem:
                                printer.sendText(line.name);
                                break;
                            case fs_RecPackage:
                                printer.sendCommand(line.name, 4000);
                                break;
                            case fs_RecAdvance:
                                printer.sendCommand(line.name, 4000);
                        }

                    }
                    else
                        StringUtils.pause(5);
                }
                catch (Throwable error)
                {
                    // line is null when the failure came while the queue was empty, and the
                    // message then quotes an empty text; the message uses line.text while the send
                    // used line.name.
                    String lineText = line == null ? "" : line.text;
                    failure = new PrinterException("Błąd wydruku pozycji: \"" + lineText + "\"", error);
                    return;
                }
            }
            while ((!queue.isEmpty()) || (!stopRequested));
        }
    }
}
