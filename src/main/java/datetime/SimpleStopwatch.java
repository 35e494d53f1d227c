/*
 * Measures wall-clock time from start. elapsedMillis reads the clock on each call, so the value
 * keeps growing after stop.
 */
package datetime;

import java.util.Date;

class SimpleStopwatch implements Stopwatch {

    private Date start = null;
    private Date stop = null;
    private long ms = 0;

    @Override
    public long elapsedMillis() {
        long msStop = 0;
        try {
            // Before start the base is 0, so the result equals the current epoch time in
            // milliseconds.
            msStop = System.currentTimeMillis() - ms;
        } catch (Exception ex) {
            msStop = -1;
        }
        return msStop;
    }

    @Override
    public void start() {
        start = new Date();
        ms = System.currentTimeMillis();
    }

    @Override
    public void stop() {
        stop = new Date();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("Elapsed ms: ").append(elapsedMillis());
        return result.toString();
    }
}
