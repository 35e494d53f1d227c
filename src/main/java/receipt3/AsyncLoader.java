package receipt3;

import android.app.Activity;

import java.util.logging.Level;

import app.db.DatabaseException;
import app.progress.ProgressListener;
import app.ui.AppContext;

/**
 * Runs a load off the UI thread and hands its result to the callback on the UI thread; a failed
 * load is logged and handed over as null. The progress listener, when given, is released after
 * the load.
 */
public class AsyncLoader<T> {

    public interface LoadCallback<T> {

        void attachLoader(AsyncLoader loader);

        T load() throws DatabaseException;

        void onLoaded(T result);
    }

    private final Activity activity;
    private final LoadCallback<T> callback;
    private final ProgressListener progress;

    public AsyncLoader(Activity activity, LoadCallback<T> callback, ProgressListener progress) {
        this.activity = activity;
        this.callback = callback;
        this.progress = progress;
    }

    public void execute() {
        callback.attachLoader(this);
        new Thread(() -> {
            T result = null;
            try {
                result = callback.load();
            } catch (Exception e) {
                AppContext.getLogger().log(Level.SEVERE, e.getMessage(), e);
            } finally {
                if (progress != null)
                    progress.release();
            }
            final T loaded = result;
            activity.runOnUiThread(() -> callback.onLoaded(loaded));
        }, "AsyncLoader").start();
    }
}
