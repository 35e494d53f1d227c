package fiscal.text;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The worker that the list and report screens run in the background: a pause asked with
 * pauseAndWait is confirmed by the running worker.
 */
public class StoppableRunnerTest {

    @Test(timeout = 5000)
    public void pauseOfARunnerWithAnIntervalBelowTenMsIsConfirmed() {
        StoppableRunner runner = new StoppableRunner(1) {
            @Override
            protected void doWork() {
            }
        };
        Thread thread = new Thread(runner);
        thread.setDaemon(true);
        thread.start();
        try {
            runner.pauseAndWait();

            assertTrue(runner.isRunning());
        } finally {
            runner.requestStop();
        }
    }
}
