/*
 * Plays short sound effects from raw resources, each on its own new thread with a fresh
 * MediaPlayer, only if sound was enabled at construction. play drops every effect when disabled
 * and throttles explosions; playResource creates, starts and later releases the player.
 */
package pl.com.galnolix.rbb;

import android.content.Context;
import android.media.MediaPlayer;

import pl.com.galnolix.android.andropos.R;

class SoundPlayer {
	public enum SoundEffect {
		stExplodeAll(R.raw.rb_exploall),
		stCapsuleStart(R.raw.rb_capsulestart),
		stCapsuleStop(R.raw.rb_capsulestop),
		stScrew(R.raw.rb_screw),
		stPush(R.raw.rb_push),
		stAmmo(R.raw.rb_ammo),
		stExplosion(R.raw.rb_explo),
		stShooted(R.raw.rb_shooted),
		stDoors(R.raw.rb_doors),
		stKey(R.raw.rb_key),
		stMagnes(R.raw.rb_magnes),
		stStep(R.raw.rb_step),
		stTeleport(R.raw.rb_teleport);
		
		private final int resId;
		SoundEffect(int resId) {
			this.resId = resId;
		}
	}
	
	private final boolean enabled;
	private final Context context;

	/**
	 * Time in milliseconds when the last explosion sound started; read and written only by play.
	 */
	private long lastExplosionTime = 0;

	SoundPlayer(Context ctx, boolean enabled) {
		context = ctx;
		this.enabled = enabled;
	}
	
	private void playResource(final int resId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A new player per call lets effects overlap; the completion listener resets and
				// releases it.
				MediaPlayer mp = MediaPlayer.create(context, resId);
				mp.start();
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.reset();
						mp.release();
					}
				});
				
				try {
					// Keeps the thread alive for the clip's length plus 500 ms.
					Thread.sleep(mp.getDuration() + 500);
				} catch (InterruptedException e) {
				}
			}
		}).start();
	}
	
	void play(SoundEffect effect) {
		if (!enabled)
			return;
		
		// eksplozje odtwarzane co najmniej 150 ms od siebie, unikamy spamu
		if (effect == SoundEffect.stExplosion) {
			// Example: last explosion at 1000 ms; a request at 1150 is skipped (not strictly
			// greater), one at 1151 plays and moves the stamp forward.
			if (System.currentTimeMillis() > lastExplosionTime + 150) {
				lastExplosionTime = System.currentTimeMillis();
				playResource(effect.resId);
			}
		} else {
			playResource(effect.resId);
		}
	}
}
