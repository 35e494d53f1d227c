/*
 * A plain Activity that owns a LifecycleRegistry and routes key events through KeyEventDispatcher.
 * onCreate injects ReportFragment, which forwards the activity's lifecycle events into the
 * registry returned by getLifecycle. Key events reach pre-hierarchy listeners first. Full key
 * events then go through KeyEventDispatcher, which calls back into superDispatchKeyEvent for the
 * framework's default handling.
 */
package app.compat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ReportFragment;

import androidx.core.view.KeyEventDispatcher;
import androidx.collection.SimpleArrayMap;

public class LifecycleActivity extends Activity implements LifecycleOwner, KeyEventDispatcher.Component {
    private SimpleArrayMap<Class<Object>, Object> extrasMap = new SimpleArrayMap<>();
    private LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    @Override
    public Lifecycle getLifecycle() {
        return this.lifecycleRegistry;
    }

    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        Window window = getWindow();
        View decorView = window.getDecorView();
        if (decorView != null && KeyEventDispatcher.dispatchBeforeHierarchy(decorView, keyEvent)) {
            return true;
        }
        // Passing this as the component lets the dispatcher reach superDispatchKeyEvent; going
        // back through the overridden dispatchKeyEvent would recurse.
        return KeyEventDispatcher.dispatchKeyEvent(this, decorView, this, keyEvent);
    }

    public boolean dispatchKeyShortcutEvent(KeyEvent keyEvent) {
        Window window = getWindow();
        View decorView = window.getDecorView();
        if (decorView != null && KeyEventDispatcher.dispatchBeforeHierarchy(decorView, keyEvent)) {
            return true;
        }
        // After the pre-hierarchy check, shortcuts skip KeyEventDispatcher and go straight to
        // Activity.
        return super.dispatchKeyShortcutEvent(keyEvent);
    }

    @SuppressLint({"RestrictedApi"})
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ReportFragment.injectIfNeededIn(this);
    }

    protected void onSaveInstanceState(Bundle bundle) {
        // The state is lowered to CREATED before the bundle is saved, so observers no longer see
        // the activity as started while saving happens.
        this.lifecycleRegistry.markState(Lifecycle.State.CREATED);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public boolean superDispatchKeyEvent(KeyEvent keyEvent) {
        return super.dispatchKeyEvent(keyEvent);
    }

    public LifecycleActivity() {
    }
}
