package app.ui.fullscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * An {@link Activity} that hides the status and navigation bars and keeps
 * them hidden.
 */
public abstract class ImmersiveActivity extends Activity {

	private View decorView;

	private int uiVisibilityFlags;

	/**
	 * Hide the status and navigation bars. Called on resume and after every
	 * system UI visibility change.
	 */
	private void applyImmersiveFlags() {
		decorView.setSystemUiVisibility(uiVisibilityFlags);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature must be requested before super.onCreate, which is why super is called
		// last.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.getDecorView().requestLayout();
		decorView = window.getDecorView();
		// STICKY lets a swipe reveal the bars briefly; the LAYOUT flags keep content from resizing
		// when they appear.
		uiVisibilityFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		// Whenever the system shows the bars, the same flags are set again so they hide once more.
		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				applyImmersiveFlags();
			}
		});
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		// Focus changes can clear the flags, so they are applied again on every resume.
		applyImmersiveFlags();
		super.onResume();
	}
}
