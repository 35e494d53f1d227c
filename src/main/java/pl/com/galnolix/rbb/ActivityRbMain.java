/*
 * Main menu of the game: it toggles sound and difficulty in the shared GameSettings and opens the
 * board and instructions screens. After each change it calls refreshLabels to keep the two labels
 * in step.
 */
package pl.com.galnolix.rbb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.ui.fullscreen.ImmersiveActivity;
import pl.com.galnolix.android.andropos.R;

public class ActivityRbMain extends ImmersiveActivity {
	private GameSettings settings = null;
	TextView effectsLabel = null;
	TextView difficultyLabel = null;

	private void refreshLabels() {
		effectsLabel.setText(settings.isSoundOn() ? "ON" : "OFF");
		// Difficulty 0 shows the easier label, and any other value shows the harder one.
		difficultyLabel.setText(settings.getDifficulty() == 0 ? "latwiejszy" : "trudniejszy");
	}

	public void onBtnFinish(View v) {
		finish();
	}

	public void onBtnPlay(View v) {
		Intent intent = new Intent(this, ActivityRbBoard.class);
		startActivity(intent);
	}

	public void onLayDifficulty(View v) {
		// Toggles the difficulty: 1 becomes 0, and any other value becomes 1.
		int diffLevel = settings.getDifficulty() == 1 ? 0 : 1;

		settings.setDifficulty(diffLevel);
		refreshLabels();
	}

	public void onLayInstr(View v) {
		Intent intent = new Intent(this, ActivityRbInstr.class);
		startActivity(intent);
	}
	
	public void onLaySound(View v) {
		settings.setSound(!settings.isSoundOn());
		refreshLabels();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_rbmain);

		settings = GameSettings.getInstance(this);
		effectsLabel = (TextView)findViewById(R.id.rbm_tvEffects);
		difficultyLabel = (TextView)findViewById(R.id.rbm_tvDifficulty);
		findViewById(R.id.rbm_logo).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The current difficulty is saved first because the steps below switch difficulty
				// before each setLevel call; the saved value is put back at the end.
				int diffLevel = settings.getDifficulty();

				// reset the level to 1 for both difficulties, then restore the chosen one
				settings.setDifficulty(0);
				settings.setLevel(1);
				settings.setDifficulty(1);
				settings.setLevel(1);
				settings.setDifficulty(diffLevel);
				try{
					// The sound only confirms the reset; any failure to play it is ignored, and
					// returning false leaves the long press unconsumed.
					new SoundPlayer(ActivityRbMain.this, true).play(SoundPlayer.SoundEffect.stExplodeAll);
				} catch(Exception ignore){};
				return false;
			}
		});

		refreshLabels();
	}
}
