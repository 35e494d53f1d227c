package pl.com.galnolix.android.commonui;

import android.content.Intent;

/**
 * A result that onActivityResult keeps until the screen can handle it (after resume, when
 * dialogs may be shown): request code, result code and the returned data.
 */
public class ActivityResult {

	public final int requestCode;
	public final int resultCode;
	public final Intent data;

	public ActivityResult(int requestCode, int resultCode, Intent data) {
		this.requestCode = requestCode;
		this.resultCode = resultCode;
		this.data = data;
	}
}
