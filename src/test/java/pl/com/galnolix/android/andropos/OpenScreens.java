package pl.com.galnolix.android.andropos;

import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;

/** The screens a test opened, closed when it ends (and the sounds they started let end). */
public class OpenScreens extends ExternalResource {

    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Opens the screen for the intent (created, started, resumed). */
    public <T extends Activity> T open(Class<T> type, Intent intent) {
        return add(Robolectric.buildActivity(type, intent).setup()).get();
    }

    /** Keeps a screen opened elsewhere, to close it with the others. */
    public <T extends Activity> ActivityController<T> add(ActivityController<T> screen) {
        screens.add(screen);
        return screen;
    }

    @Override
    protected void after() {
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
        screens.clear();
        try {
            new GastroSaleScreenTest().letSoundsEnd();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
