/*
 * Keeps a screen in immersive fullscreen on the device types checked by needsImmersiveMode and
 * switches between immersive and keyboard input as the user taps. The constructor or
 * attachTouchListener registers this one instance on a whole view tree. On each finger lift,
 * onTouch either drops navigation hiding and shows the keyboard for an EditText, or re-enters
 * immersive mode and hides the keyboard for anything else. Window changes are posted to the main
 * looper instead of being applied inside touch dispatch.
 */
package app.dialogs3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import device2.DeviceTypeDetector;

import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Touch listener that keeps immersive fullscreen on supported devices.
 * Touching an EditText leaves immersive mode and shows the keyboard;
 * touching any other view restores immersive mode and hides the keyboard.
 * It is attached to a view and, recursively, to all its children.
 */
public class FullscreenTouchListener implements View.OnTouchListener {

	private static void enterImmersive(Activity activity) {
		activity.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Hides both navigation and status bars; the sticky flag lets a swipe reveal them briefly
		// before they hide again.
		activity.getWindow()
				.getDecorView()
				.setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
								| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
	}

	private static void exitImmersive(Activity activity) {
		// Same flags as enterImmersive minus navigation hiding, so the navigation bar can return
		// while the keyboard is open and the status bar stays hidden.
		activity.getWindow()
				.getDecorView()
				.setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
								| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
	}
	

    private boolean keyboardVisible = false;

	private boolean needsImmersiveMode() {
		DeviceTypeDetector deviceProfile = TAppAndroPos.getInstance().getDeviceProfile();
		return deviceProfile.isNextFamily() || 
		    deviceProfile.getDeviceType().isOneOf(DeviceTypeDetector.DeviceType.NexGo, DeviceTypeDetector.DeviceType.K2Pay, DeviceTypeDetector.DeviceType.Sunmi, DeviceTypeDetector.DeviceType.SunmiPortrait, DeviceTypeDetector.DeviceType.Pax, DeviceTypeDetector.DeviceType.AldelinSDF64);
	}


    private static Activity getActivity(Context context) {
        // Unwraps only one ContextWrapper level, which covers a view whose context wraps the
        // activity directly.
        if (!(context instanceof Activity) && context instanceof ContextWrapper)
            return (Activity)((ContextWrapper)context).getBaseContext();

        return (Activity)context;
    }

    public void hideKeyboard(Activity activity) {
        // With no focused view there is no window token to pass, so nothing is hidden and
        // keyboardVisible keeps its value.
        if (activity.getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE); 
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            keyboardVisible = false;
        }
    }

    public void scheduleImmersive(final Activity activity) {
		if (!needsImmersiveMode()) return;
        
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post( () -> enterImmersive(activity) );
    }

    public boolean getKeyboardVisible() {
        return keyboardVisible;
    }

	public FullscreenTouchListener(View view) {
		// On other devices no listener is attached, so onTouch never runs there.
		if (!needsImmersiveMode()) return;
		
		attachTouchListener(view);
	}

    public void attachTouchListener(View view) {		
		if (!needsImmersiveMode()) return;
		
		// Replaces any touch listener the view already had; children added after this call are
		// covered only if it is called again.
		view.setOnTouchListener(this);
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup)view;
			for (int i = 0; i < viewGroup.getChildCount(); i++)
				attachTouchListener(viewGroup.getChildAt(i));
		}
	}

    public void scheduleExitImmersive(final Activity activity) {
		if (!needsImmersiveMode()) return;
        
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post( () -> exitImmersive(activity) );
    }

    public void showKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE); 
        // The flag is set to true without checking whether the keyboard actually appeared.
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        keyboardVisible = true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
	public boolean onTouch(View view, MotionEvent event) {
		// Only the finger lift acts, so pressing or dragging alone changes nothing.
		if (event.getAction() == MotionEvent.ACTION_UP) {
            Activity activity = getActivity(view.getContext());
            if (view instanceof EditText) {
                scheduleExitImmersive(activity);
                showKeyboard(activity);
            } else {
                scheduleImmersive(activity);
                hideKeyboard(activity);
            }
		}

		// Returning false leaves the event unconsumed, so the view still handles its own click,
		// focus and text input.
		return false;
	}

}
