/*
 * Calls doWork once per interval from the run loop, counting the interval in 10 ms sleeps so that
 * pause and stop requests are noticed quickly. setRunning(true) acts as a pause request, which the
 * loop acknowledges through the paused flag. requestStop ends the loop, which then calls onStop.
 */
package fiscal.text;

public abstract class StoppableRunner implements Runnable {

    private volatile boolean stopRequested = false;
    private volatile boolean running = false;
    private volatile boolean paused = false;
    private final int interval;

    private synchronized boolean isPaused() {
        return paused;
    }

    private synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * Getter zatrzymania żądania przetwarzania
     */
    public synchronized boolean isStopRequested() {
        return stopRequested;
    }

    protected abstract void doWork();

    protected void onStop() {

    }

    /**
     * Spins until run sets paused. setRunning(true) clears paused first, so an acknowledgement
     * from an earlier pause is not reused.
     */
    public void pauseAndWait() {
        setRunning(true);
        while (!isPaused()) {
            StringUtils.sleep(5);
        }
    }

    public synchronized void setRunning(boolean running) {
        if (running) {
            paused = false;
        }
        this.running = running;
    }

    /**
     * Żądanie zatrzymania
     */
    public synchronized void requestStop() {
        this.stopRequested = true;
    }

    /**
     * Co interwał wywołuje doWork(), chyba że w tym czasie ustawiono
     * running (wtedy potwierdza wstrzymanie) lub zażądano zatrzymania
     */
    @Override
    public void run() {

        int i;
        // Number of 10 ms ticks per interval: 1000 gives 100, or about one doWork per second. Any
        // interval below 10 gives 0, so doWork runs with no sleep between calls.
        int v = interval / 10;
        
        try {
            outer:
            while (true) {
                for (i = 0; i < v; i++) {
                    Thread.sleep(10);
                    if (isRunning()) {
                        setPaused(true);
                        break;
                    }
                    if (isStopRequested()) {
                        break outer;
                    }
                }
                // While running stays true, doWork is skipped and paused is set again on every
                // pass; doWork runs only after a full interval with no pause request.
                if (isRunning()) {
                    setPaused(true);
                } else if (i >= v) {
                    doWork();
                }
                if (isStopRequested()) {
                    break;
                }
            }
            onStop();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    protected StoppableRunner(int interval) {
        this.interval = interval;
    }
}
