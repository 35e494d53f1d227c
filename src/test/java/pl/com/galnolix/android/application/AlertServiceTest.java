/*
 * Drives the alert service from AppContext on plain Activities: an error box shown directly, and a
 * yes/no/cancel question and a list choice asked from worker threads that wait for the user. In
 * the worker cases the test thread waits in shownFromWorker until the box appears, clicks it and
 * idles the looper once more so the click is handled. It then joins the worker and reads the value
 * it stored.
 */
package pl.com.galnolix.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.ui.AppContext;

/**
 * The app's alert service (AppContext.getAlertService(), TAlertUI) as the screens call it: a
 * message box on the screen, and a question asked from a worker thread that waits for the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertServiceTest {

    @Test
    public void errorBoxIsShownOnTheActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Called on the test thread, which is Robolectric's main thread, so the box already exists
        // when showError returns and no looper pumping is needed.
        AppContext.getAlertService().showError(activity, "Błąd", "Brak papieru");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Brak papieru", shadowOf(dialog).getMessage().toString());
        assertEquals("Błąd", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void questionFromWorkerThreadReturnsTheAnswerGiven() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<AlertService.DialogResult> answer = new AtomicReference<>();
        // The worker stores its result in an AtomicReference, so the value it sets is visible to
        // the test thread after the join.
        Thread worker = new Thread(() -> answer.set(
                AppContext.getAlertService().askYesNoCancel(activity, "Pytanie", "Zamknąć program?", true)));
        worker.start();

        AlertDialog dialog = shownFromWorker();
        assertNotNull("the question was not shown", dialog);
        assertEquals("Zamknąć program?", shadowOf(dialog).getMessage().toString());
        // The negative button maps to DialogResult.NO, as the assert below requires.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the click's work on the main looper, which is what lets the waiting worker
        // return.
        shadowOf(Looper.getMainLooper()).idle();

        // Bounded join: if the worker still waits after 5 s, answer stays null and the assert
        // below fails.
        worker.join(5000);
        assertEquals(AlertService.DialogResult.NO, answer.get());
    }

    @Test
    public void choiceWithAMessageShowsTheListAndReturnsThePickedOption() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Integer> answer = new AtomicReference<>();
        Thread worker = new Thread(() -> answer.set(AppContext.getAlertService().showChoice(
                activity, "Pytanie", "Faktura już istnieje", new String[]{"Drukuj", "Nowa"}, true)));
        worker.start();

        AlertDialog dialog = shownFromWorker();
        assertNotNull("the choice was not shown", dialog);
        // With both a message and options, the list view is shown along with the message.
        assertTrue("the options are not shown", dialog.getListView().isShown());
        // Picks the second option, position 1, then confirms it with the positive button; the
        // worker returns that position.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        worker.join(5000);
        assertEquals(Integer.valueOf(1), answer.get());
    }

    /** Runs the main looper until the box that a worker thread asked for is shown (null after 5 s). */
    private static AlertDialog shownFromWorker() throws InterruptedException {
        // getLatestAlertDialog is checked after each idle, and the 10 ms sleep gives the worker
        // time to post its request before the next round.
        AlertDialog dialog = null;
        for (int i = 0; i < 500 && dialog == null; ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            Thread.sleep(10);
        }
        return dialog;
    }
}
