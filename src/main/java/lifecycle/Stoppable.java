/*
 * Single-method contract for components that can be told to stop.
 */
package lifecycle;

public interface Stoppable {

    void stop();

}
