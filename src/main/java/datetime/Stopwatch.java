/*
 * Contract for starting a timer and reading elapsed milliseconds.
 */
package datetime;

public interface Stopwatch {

    long elapsedMillis();

    void start();

    void stop();
}
