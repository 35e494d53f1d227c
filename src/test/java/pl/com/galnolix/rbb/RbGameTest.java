/*
 * Robolectric tests for the hidden game's menu activity, its board logic and its board activity.
 * The menu test reads the on-screen labels before and after each toggle, and the settings
 * singleton that the toggles write. The board test runs turn() until the opening event ends, then
 * queues one move and takes one more turn. It checks the player's column, a board cell and the
 * level the listener reported.
 */
package pl.com.galnolix.rbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.com.galnolix.android.andropos.R;

/** The About screen's hidden game: its menu keeps the settings, the player walks on the board. */
@RunWith(RobolectricTestRunner.class)
public class RbGameTest {

    @Test
    public void menuTogglesSoundAndDifficulty() {
        ActivityRbMain menu = Robolectric.buildActivity(ActivityRbMain.class).setup().get();
        TextView effects = menu.findViewById(R.id.rbm_tvEffects);
        TextView difficulty = menu.findViewById(R.id.rbm_tvDifficulty);
        String sound = effects.getText().toString();
        menu.onLaySound(null);
        // The expected label comes from the starting one: "ON" must become "OFF", and any other
        // text must become "ON". This lets the check pass whichever sound state the settings hold.
        assertEquals(sound.equals("ON") ? "OFF" : "ON", effects.getText().toString());
        menu.onLayDifficulty(null);
        // Unlike the sound check, these expect fixed values, so they rely on the difficulty the
        // settings start with.
        assertEquals("trudniejszy", difficulty.getText().toString());
        assertEquals(1, GameSettings.getInstance(menu).getDifficulty());
    }

    @Test
    public void playerStepsRightOnceHisAppearanceIsOver() throws Exception {
        ActivityRbMain host = Robolectric.buildActivity(ActivityRbMain.class).setup().get();
        GameSettings.getInstance(host).setSound(false);
        // A one-element array lets the lambda store the level, since a captured local must be
        // effectively final.
        final int[] level = new int[1];
        // The listener gets five values and keeps only the last one.
        GameBoard board = new GameBoard(new SurfaceView(host), (screws, lives, keys, ammo, lvl) -> level[0] = lvl);
        // The cap of 50 turns bounds the wait: an opening event that never ends fails the
        // assertion below instead of hanging the test.
        for (int i = 0; i < 50 && board.eventInProgress; i++) board.turn();
        assertFalse(board.eventInProgress);
        board.getEventQueue().addEvent(EventQueue.RIGHT);
        board.turn();
        assertEquals(2, board.playerColumn);
        // After the step, the cell at column 2, row 1 must hold kind 42.
        assertEquals(42, board.cells[2][1].kind);
        assertEquals(1, level[0]);
    }

    @Test
    public void gamepadMoveBeforeTheSurfaceExistsIsIgnored() {
        ActivityRbBoard board = Robolectric.buildActivity(ActivityRbBoard.class).setup().get();
        // Down time, event time, x, y and meta state are all 0. The dispatch must report the event
        // as handled, not throw.
        assertTrue(board.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0)));
    }
}
