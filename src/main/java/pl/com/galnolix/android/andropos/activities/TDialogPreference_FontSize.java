/*
 * Stores a font size percentage as a string preference and edits it through a dialog with a
 * five-level seek bar. Levels 0 to 4 map to 85, 100, 115, 130 and 150 percent. Opening the dialog
 * turns the stored percentage into a level, and confirming turns the bar's level back into a
 * percentage and persists it.
 */
package pl.com.galnolix.android.andropos.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import fiscal.text.StringUtils;
import pl.com.galnolix.android.andropos.R;

public class TDialogPreference_FontSize extends DialogPreference {

	private SeekBar seekBar = null;
	private final Activity activity;

	private int percentToLevel(int pct) {
		// Rounds up to the next level: 90 gives 1 and 120 gives 3, so a stored "120" opens at
		// level 3 and is saved back as "130". Values above 150 fall back to level 1 (100 percent).
		if (pct <= 85) {
			return 0;
		} else if (pct <= 100) {
			return 1;
		} else if (pct <= 115) {
			return 2;
		} else if (pct <= 130) {
			return 3;
		} else if (pct <= 150) {
			return 4;
		} else {
			return 1;
		}
	}

	private int levelToPercent(int level) {
		switch (level) {
			case 0:
				return 85;
			case 1:
				return 100;
			case 2:
				return 115;
			case 3:
				return 130;
			case 4:
				return 150;
			default:
				// Any level outside 0 to 4 is treated as 100 percent.
				return 100;
		}
	}

	public TDialogPreference_FontSize(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setDialogLayoutResource(R.layout.lt_dialog_mem_fontsize);
		this.setPositiveButtonText(R.string.app_ok);
		this.setNegativeButtonText(R.string.app_cancel);
		this.activity = (Activity) context;
	}

	private void persistLevel() {
		// When the preference is not set to persist, nothing is written.
		if (this.shouldPersist()) {
			int level = seekBar.getProgress();
			int pct = levelToPercent(level);
			persistString(String.valueOf(pct));
		}
	}

	@Override
	public void onBindDialogView(View view) {
		seekBar = (SeekBar) view.findViewById(R.id.lt_fontsize_seekbar);
		// A missing value defaults to "100", and unparsable text also parses as 100, so both open
		// at level 1.
		String pct = getPersistedString("100");
		int level = percentToLevel(StringUtils.parseIntOr(pct, 100));
		seekBar.setProgress(level);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Cancelling discards the bar's position.
		if (positiveResult) {
			persistLevel();
		}
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
	}
}
