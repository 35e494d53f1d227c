/*
 * Shows a modal dialog with a caption and message and either Yes/No buttons or a single OK button.
 * The choice is reported as a broadcast whose action is the class's full name, with an answer
 * extra of "y" or "n". Caption, message, button mode and the answered flag are static, so they
 * outlive the instance. Until a button is pressed, onStop relaunches the activity without extras,
 * and the new instance shows the same text.
 */
package pl.com.galnolix.android.andropos.activities;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class ActivityDialog extends ActivityBase2 {

	/**
	 * These are static so that a relaunch without extras shows the previous dialog again.
	 */
	private static String caption = "";
	private static String message = "";
	private static boolean showOk = false;

	private static boolean answered = false;

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		setTheme(TAppAndroPos.getInstance().getThemeResId(false));
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dialog);

		getWindow().setBackgroundDrawable(new ColorDrawable(0x99000000));
		TypedArray a = getTheme().obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
		// Starts from the theme's colorBackground, or 0xFF00FF if that attribute is missing. The
		// four DarkNT theme variants override it with a fixed color.
		int attributeResourceId = a.getColor(0, 0xFF00FF);
		switch (TAppAndroPos.getInstance().getThemeResId(false)) {
			case R.style.Theme_Holo_DarkNT:
			case R.style.Theme_Holo_DarkNT_NoActionBar:
			case R.style.Theme_Holo_DarkNT_Black:
			case R.style.Theme_Holo_DarkNT_NoActionBar_Black:
				attributeResourceId = 0xFF282828;
				break;
		}
		a.recycle();

		findViewById(R.id.dialog_background).setBackgroundColor(attributeResourceId);

		findViewById(R.id.dialog_title).setBackgroundColor(attributeResourceId);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Only a launch with extras resets the state. Clearing answered here keeps a new dialog
		// from counting as already answered.
		if (extras != null) {
			caption = extras.getString("caption");
			message = extras.getString("message");
			showOk = extras.getBoolean("showok", false);
			answered = false;
		}

		TextView tvCaption = (TextView) findViewById(R.id.dialog_title);
		TextView tvMessage = (TextView) findViewById(R.id.dialog_message);

		tvCaption.setText(caption);
		tvMessage.setText(message);

		Button btnNo = (Button) findViewById(R.id.dialog_btn_no);
		Button btnYes = (Button) findViewById(R.id.dialog_btn_yes);
		Button btnOk = (Button) findViewById(R.id.dialog_btn_ok);

		if (showOk) {
			btnNo.setVisibility(View.GONE);
			btnYes.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// answered is set before finish so that the following onStop does not relaunch
					// the dialog.
					answered = true;
					Intent intent = new Intent("pl.com.galnolix.android.andropos.activities.ActivityDialog");
					// OK reports "y", the same answer as Yes.
					intent.putExtra("answer", "y");
					sendBroadcast(intent);
					finish();
				}
			});
		} else {
			btnNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					answered = true;
					Intent intent = new Intent("pl.com.galnolix.android.andropos.activities.ActivityDialog");
					intent.putExtra("answer", "n");
					sendBroadcast(intent);
					finish();
				}
			});

			btnYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					answered = true;
					Intent intent = new Intent("pl.com.galnolix.android.andropos.activities.ActivityDialog");
					intent.putExtra("answer", "y");
					sendBroadcast(intent);
					finish();
				}
			});
		}

	}

	@Override
	protected void onStop() {
		super.onStop();

		// Any stop before an answer, such as switching to another screen, starts the activity
		// again with no extras, which keeps the dialog up.
		if (!answered) {
			startActivity(new Intent(this, ActivityDialog.class));
		}
	}

}
