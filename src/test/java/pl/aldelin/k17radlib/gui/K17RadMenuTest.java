/*
 * Starts K17RadMenu with the menu request in its "data" extra, then checks what the menu shows and
 * what it sends back through K17RadBridge. Responses are counted from the list's size before the
 * test, so responses left by other tests do not shift the indices. Two menus are opened: one
 * answered by tapping a row, one by Back.
 */
package pl.aldelin.k17radlib.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.aldelin.k17radlib.K17RadSupport;
import pl.aldelin.k17radlib.bridge.K17RadBridge;

/**
 * The K17 RAD menu: a req_show_menu request shows its positions (title + description lines); the
 * chosen row goes back as resp_show_menu {result 0, selected}, Back as {result 1, selected 0}, and
 * the library's previous context is current again.
 */
@RunWith(RobolectricTestRunner.class)
public class K17RadMenuTest {

    /**
     * Two positions: in each, the first string is the title and the rest are description lines, so
     * the second position describes itself as "programu" and "terminala".
     */
    private static final String MENU = "{\"req_show_menu\":{\"title\":\"Serwis\",\"positions\":["
            + "{\"position\":[\"Raport\",\"dobowy\"]},{\"position\":[\"Aktualizacja\",\"programu\",\"terminala\"]}]}}";

    private static ActivityController<K17RadMenu> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), K17RadMenu.class).putExtra("data", MENU);
        // setup runs the activity through create, start and resume, so the list is filled by the
        // time the test reads it.
        return Robolectric.buildActivity(K17RadMenu.class, intent).setup();
    }

    @Test
    public void choiceAndBackAreAnswered() {
        // the library shows its screens over the host's context
        K17RadSupport.setCurrentContext(RuntimeEnvironment.getApplication());
        int before = K17RadBridge.sentResponses().size();
        ActivityController<K17RadMenu> controller = open();
        K17RadMenu menu = controller.get();
        ListView list = menu.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Each description line ends in a newline: "programu\n" + "terminala\n".
        assertEquals("programu\nterminala\n", menu.descriptions.get(1));

        // Tapping row index 1 must send selected 1 and finish the screen.
        list.performItemClick(null, 1, 1);
        assertTrue(menu.isFinishing());
        // After the choice, the context set before the menu opened is current again.
        assertEquals(RuntimeEnvironment.getApplication(), K17RadSupport.getCurrentContext("test"));

        // A second menu, on which Back is pressed; its response comes after the choice's.
        open().get().onBackPressed();

        List<K17RadBridge.Response> sent = K17RadBridge.sentResponses();
        assertEquals(before + 2, sent.size());
        K17RadBridge.Response choice = sent.get(before);
        assertEquals("resp_show_menu", choice.type);
        assertEquals(0, choice.body.optInt("result", -1));
        assertEquals(1, choice.body.optInt("selected", -1));
        K17RadBridge.Response back = sent.get(before + 1);
        // Back is answered with result 1 and selected 0.
        assertEquals(1, back.body.optInt("result", -1));
        assertEquals(0, back.body.optInt("selected", -1));
    }
}
