/*
 * Runs the report task on a background thread, each time a time window is open and a set interval
 * has passed. The constructor shares one EngineState with the ReportTaskRunner. connect starts the
 * thread, which waits, runs the task, and repeats until disconnect sets MODE_OFF or the thread
 * field no longer points to it.
 */
package fiscal.task;

import java.util.logging.Level;

import ecr.protocol.Channel2;
import ecr.protocol.PrinterException;
import io.printer.connection.AppLogger;
import of.ByteUtil;
import of.SessionHandler;

public class FtpEngine implements Channel2
{
    private Config config = null;
    private AppLogger logger = null;
    private AppLogger fileLogger = null;
    private ReportTaskRunner worker = null;
    /**
     * Volatile so the background thread reads the current state reference.
     */
    private volatile EngineState state = null;
    private Thread thread = null;

    public FtpEngine(SessionHandler session, AppLogger poslogger, AppLogger npoLogger, Config ftpConfig,
                     String dataPath)
    {
        super();
        logger = poslogger;
        state = new EngineState();
        config = ftpConfig;
        fileLogger = npoLogger;
        state.mode = EngineState.EngineMode.MODE_LISTENING;
        worker = new ReportTaskRunner(config, session, dataPath, poslogger, npoLogger, state);
    }

    /**
     * Polls every 100 ms. It is ready only inside the configured window and once intervalMinutes
     * have passed since state.timestamp; for example, 15 minutes is 900000 ms.
     */
    private void awaitConnectionReady()
    {
        boolean ready;
        do
        {
            ByteUtil.sleepMillis(100);
            ready = ByteUtil.isWithinTimeWindow(config.windowStart, config.windowEnd);
            if (ready)
            {
                long nextWorkTime = state.timestamp;
                ready = System.currentTimeMillis() - nextWorkTime >= config.intervalMinutes * 60000;
            }
        }
        while (!ready);
    }

    @Override
    public void connect()
    {
        // A second connect is ignored while a thread is recorded.
        if (thread != null)
        {
            return;
        }
        thread = new Thread("TTangoFTPManagerEngine - communication thread")
        {
            @Override
            public synchronized void run()
            {
                while (true)
                {
                    // The identity check lets an old thread exit after disconnect and a new
                    // connect have replaced it, even though connect sets the mode back to
                    // listening. A stop is seen only here, after any wait and task in progress
                    // have returned.
                    if (state.mode == EngineState.EngineMode.MODE_OFF || FtpEngine.this.thread != this)
                    {
                        break;
                    }
                    try
                    {
                        awaitConnectionReady();
                        worker.run();      // wykonaj zadanie
                    }
                    catch (PrinterException e)
                    {
                        worker.release();
                    }
                    catch (Throwable err)
                    {
                        worker.release();
                        logger.logWithCause(Level.SEVERE, "B\u0142\u0105d Throwable w\u0105tku TTangoFTPManagerEngine", err);
                    }
                }
            }
        };
        state.mode = EngineState.EngineMode.MODE_LISTENING;
        thread.start();
    }

    @Override
    public void disconnect()
    {
        state.mode = EngineState.EngineMode.MODE_OFF;
        thread = null;
    }
}
