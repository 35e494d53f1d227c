/*
 * Checks that a cancellable message requested from a worker thread appears on the main looper, and
 * that cancelling it runs the cancel callback and lets the worker leave showCancellable.
 * Robolectric runs main-thread work only when the looper is idled, so the test thread pumps it
 * itself while the worker waits.
 */
package pl.com.galnolix.android.andropos.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.ui.AppContext;
import pl.com.galnolix.android.andropos.AppStartTest;

/** The app's message boxes (TAlertUIDialog on a FragmentActivity) as a worker thread shows them. */
@RunWith(RobolectricTestRunner.class)
public class TAlertUIDialogTest {

    @Test
    public void cancellableMessageFromWorkerThreadReturnsWhenTheUserCancelsIt() throws Exception {
        AppStartTest.startModules();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AtomicBoolean cancelled = new AtomicBoolean();
        Thread worker = new Thread(() -> AppContext.getAlertService().showCancellable(
                activity, "Informacja", "Brak połączenia z Internetem", d -> cancelled.set(true)));
        worker.start();

        Dialog dialog = null;
        // Polls at most 500 times with a 10 ms sleep, about 5 s in all. Each round idles the main
        // looper so the worker's request to show the box can run, and the loop stops as soon as a
        // dialog exists.
        for (int i = 0; i < 500 && dialog == null; ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
            Thread.sleep(10);
        }
        assertNotNull("the message was not shown", dialog);
        // a touch outside the box cancels it
        dialog.cancel();
        // Idles again so that the work cancel() queues on the main looper, including the cancel
        // callback, runs before the worker is joined.
        shadowOf(Looper.getMainLooper()).idle();

        // The join is bounded to 5 s so a worker that never returns fails the test instead of
        // hanging it.
        worker.join(5000);
        assertFalse("the worker still waits for the closed message", worker.isAlive());
        assertTrue(cancelled.get());
    }
}
