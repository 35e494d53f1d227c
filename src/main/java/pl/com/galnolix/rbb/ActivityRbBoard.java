/*
 * Hosts the game screen: it draws a GameBoard on a SurfaceView, turns keys, gamepad axes and
 * on-screen buttons into direction events on the board's EventQueue, and shows the board's status
 * counters in five TextViews. The GameBoard is created only once the surface exists, so every
 * input path depends on surfaceCreated having run. A shift modifier kept in shiftAmount is added
 * to the next direction code. Status updates come back through StatusListener and are posted to
 * the UI thread.
 */
package pl.com.galnolix.rbb;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

import app.dialogs3.ActivityKeyHandler;
import app.ui.fullscreen.ImmersiveActivity;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class ActivityRbBoard extends ImmersiveActivity {
	private GameBoard game = null;
	private SurfaceView surfaceView = null;
	private TextView screwsView = null;
	private TextView livesView = null;
	private TextView keysView = null;
	private TextView ammoView = null;
	private TextView levelView = null;
	/**
	 * Added to a direction code to form a shifted event; the key and button handlers reset it to 0
	 * after one direction, while the third gamepad button keeps it set only as long as it is held.
	 */
	private int shiftAmount = 0;
	
	/**
	 * Registered with the app-wide special key handler in onCreate; maps raw key codes to the same
	 * actions as the on-screen buttons.
	 */
	private class KeyHandler implements ActivityKeyHandler {

		@Override
		public Activity getActivity2() {
			return ActivityRbBoard.this;
		} //getActivity2
		
		@Override
		public void dispatchKey(int keyCode, KeyEvent event) {
			// game is created only in surfaceCreated, so a key arriving before the surface exists
			// is ignored here.
			if (game == null) return;
			EventQueue evtQueue = game.getEventQueue();
			
			switch (keyCode) {
			// Arms the shift for the next direction key only: pressing this key and then the UP
			// key enqueues UP + SHIFT and clears the shift.
			case 7:
				shiftAmount = EventQueue.SHIFT;
				break;
			case 10:
				evtQueue.addEvent(EventQueue.UP + shiftAmount);
				shiftAmount = 0;
				break;
			case 28:
				game.explode();
				break;
			case 55:
				evtQueue.addEvent(EventQueue.LEFT + shiftAmount);
				shiftAmount = 0;
				break;
			case 66:
				evtQueue.addEvent(EventQueue.RIGHT + shiftAmount);
				shiftAmount = 0;
				break;
			case 82:
				evtQueue.addEvent(EventQueue.DOWN + shiftAmount);
				shiftAmount = 0;
				break;
			case 111:
				onBackPressed();
				break;
			}
		} //dispatchKey
	} //KeyHandler

	/**
	 * Snapshot of one status update; its fields are final, so the values cannot change between
	 * posting the runnable and running it on the UI thread.
	 */
	private class StatusRunnable implements Runnable {
		private final int screws, lives, keys, ammo, level;
		
		@Override
		public void run() {
			screwsView.setText(String.format("%02d", screws));
			keysView.setText(String.format("%02d", keys));
			ammoView.setText(String.format("%02d", ammo));
			levelView.setText(String.format("%02d", level));
			// Counters are zero-padded to two digits, so 7 shows as 07; a negative lives count
			// shows as dashes instead.
			livesView.setText(lives >= 0 ? String.format("%02d", lives) : "--"); 
		} //run
		
		private StatusRunnable(int screws, int lives, int keys, int ammo, int level) {
			this.screws = screws;
			this.lives = lives;
			this.keys = keys;
			this.ammo = ammo;
			this.level = level;
		} //StatusRunnable
	} //StatusRunnable
	
	private class BoardStatusCallback implements StatusListener {
		@Override
		public void updateStatus(int screws, int lives, int keys, int ammo, int level) {
			// runOnUiThread lets updateStatus be called from any thread while the TextViews are
			// touched only on the UI thread.
			runOnUiThread(new StatusRunnable(screws, lives, keys, ammo, level));
		} //updateStatus
	} //BoardStatusCallback

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_2 && event.getAction() == KeyEvent.ACTION_DOWN) {
				game.explode();
				return true;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_1 && event.getAction() == KeyEvent.ACTION_DOWN) {
			onBackPressed();
			return true;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_3) {
			shiftAmount = event.getAction() == KeyEvent.ACTION_DOWN ? EventQueue.SHIFT : 0;
		} 
		
		// Every key event is reported as consumed, including those not matched above.
		return true;
	} //dispatchKeyEvent
	
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
		float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
		float stickX = event.getAxisValue(MotionEvent.AXIS_X);
		float stickY = event.getAxisValue(MotionEvent.AXIS_Y);
		
		// Hat and stick are read together; an axis past 0.8 in either direction counts as pressed,
		// so small stick drift is ignored.
		int left = hatX < -0.8 || stickX < -0.8 ? 1 : 0;
		int right = hatX > 0.8 || stickX > 0.8 ? 1 : 0;
		int up = hatY < -0.8 || stickY < -0.8 ? 1 : 0;
		int down = hatY > 0.8 || stickY > 0.8 ? 1 : 0;
		if (game == null) return true;
		EventQueue evtQueue = game.getEventQueue();
		int evtState = evtQueue.getState();
		
		// only directions that were not already held produce a new event
		if ((evtState & EventQueue.LEFT) == 0 && left == 1) evtQueue.addEvent(shiftAmount + EventQueue.LEFT);
		if ((evtState & EventQueue.RIGHT) == 0 && right == 1) evtQueue.addEvent(shiftAmount + EventQueue.RIGHT);
		if ((evtState & EventQueue.UP) == 0 && up == 1) evtQueue.addEvent(shiftAmount + EventQueue.UP);
		if ((evtState & EventQueue.DOWN) == 0 && down == 1) evtQueue.addEvent(shiftAmount + EventQueue.DOWN);
		
		// The queue's state records which directions are held. With the stick held left, the first
		// event finds no LEFT in the state, so it enqueues LEFT and stores LEFT. Later events see
		// LEFT already set and enqueue nothing until the stick is released.
		int newState = (left == 0 ? 0 : EventQueue.LEFT) + 
					   (right == 0 ? 0 : EventQueue.RIGHT) + 
					   (up == 0 ? 0 : EventQueue.UP) + 
					   (down == 0 ? 0 : EventQueue.DOWN);
		
		evtQueue.setState(newState + shiftAmount);
		return true;
	} //dispatchGenericMotionEvent
	
	public void onBtnClick(View v) {
		int keyCode = v.getId();
		EventQueue evtQueue = game.getEventQueue();
		
		switch (keyCode) {
		case R.id.am_bLeft: 
			evtQueue.addEvent(EventQueue.LEFT + shiftAmount);
			shiftAmount = 0;
			break;
		case R.id.am_bRight: 
			evtQueue.addEvent(EventQueue.RIGHT + shiftAmount);
			shiftAmount = 0;
			break;
		case R.id.am_bUp: 
			evtQueue.addEvent(EventQueue.UP + shiftAmount);
			shiftAmount = 0;
			break;
		case R.id.am_bDown: 
			evtQueue.addEvent(EventQueue.DOWN + shiftAmount);
			shiftAmount = 0;
			break;
		case R.id.am_bShift:
			shiftAmount = EventQueue.SHIFT;
			break;
		case R.id.am_bExplo:
			game.explode();
			break;
		}
	} //onBtnClick
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rbboard);
		
		surfaceView = (SurfaceView)findViewById(R.id.am_surfaceView);
		screwsView = (TextView)findViewById(R.id.rb_tvScrews);
		livesView = (TextView)findViewById(R.id.rb_tvLives);
		keysView = (TextView)findViewById(R.id.rb_tvKeys);
		ammoView = (TextView)findViewById(R.id.rb_tvAmmo);
		levelView = (TextView)findViewById(R.id.rb_tvLevel);
		
		surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				try {
					// If the constructor throws, game stays null and the null checks in the key
					// and motion handlers skip input; either failure is only printed.
					game = new GameBoard(surfaceView, new BoardStatusCallback());
					game.start();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} //surfaceCreated
			
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			} //surfaceChanged
			
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
			} //surfaceDestroyed
		}); //Callback
		
		TAppAndroPos.getInstance().getSpecialKeyHandler().addListener(new KeyHandler());
	} //onCreate

	@Override
	protected void onPause() {
		game.pause();
		super.onPause();
	}
}
