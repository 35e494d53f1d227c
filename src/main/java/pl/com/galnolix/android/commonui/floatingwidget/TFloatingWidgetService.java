/*
 * Shows a floating overlay window with a drag handle and a camera preview surface used by a
 * barcode reader. onCreate inflates the layout, builds the window parameters and sets the static
 * running flag. onStartCommand registers the instance with AppContext, so other code can call
 * addToWindow, removeFromWindow and setReader. Touches on the handle move the window while
 * dragging, and a tap without movement toggles the preview. Showing it attaches and connects the
 * reader; hiding it disconnects and detaches the reader. The attached flag keeps addView and
 * removeView paired, and onDestroy removes the window and clears the reader.
 */
package pl.com.galnolix.android.commonui.floatingwidget;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import app.barcode.BarcodeReader;
import app.barcode.CameraBarcodeReader;
import app.resources.LayoutIds;
import app.resources.StyleIds;
import app.resources.ViewIds;
import app.ui.AppContext;

import java.util.logging.Level;

public class TFloatingWidgetService extends Service {
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	private View floatingView;
	private SurfaceView surfaceView;
	private CameraBarcodeReader reader;
	/**
	 * True only between a successful addToWindow and the next removeFromWindow; both check it, so
	 * the view is never added twice or removed while not attached.
	 */
	private boolean attached = false;

	/**
	 * Static, so it can be read without a reference to the service; it becomes true at the end of
	 * onCreate and false in onDestroy.
	 */
	public static boolean running = false;
	
	/**
	 * Positions are computed against the window position and raw touch point saved at ACTION_DOWN
	 * rather than the previous move, so rounding from float-to-int casts does not accumulate over
	 * a drag.
	 */
	private class DragTouchListener implements View.OnTouchListener {
		private int startX, startY;
		private float touchX, touchY; 
		private boolean moved = false;
		
		private void recordTouchStart(MotionEvent e) {
			startX = layoutParams.x;
			startY = layoutParams.y;
			touchX = e.getRawX();
			touchY = e.getRawY();
		}
		
		/**
		 * Example: window at (0, 100), touch down at raw (200, 300), finger now at (250, 280)
		 * gives a delta of (50, -20), so the window moves to (50, 80).
		 */
		private void moveWidget(MotionEvent e) {
			int deltaX = (int) (e.getRawX() - touchX);
			int deltaY = (int) (e.getRawY() - touchY);
			layoutParams.x = startX + deltaX;
			layoutParams.y = startY + deltaY;
			windowManager.updateViewLayout(floatingView, layoutParams);
		}
		
		/**
		 * Order matters: the surface is made visible before the reader attaches to its holder and
		 * connects, and the reader disconnects and detaches before the surface is hidden. Failures
		 * are logged, not rethrown, so the touch handler keeps working. Nothing happens until
		 * setReader has supplied a camera reader.
		 */
		private void handleTap() {
			if ( reader != null ) {
				try {
					if ( surfaceView != null ) {
						if ( surfaceView.getVisibility() == View.GONE ) {
							showSurface();
						    reader.attachToSurface(surfaceView.getHolder());
						    reader.connect();
						}
						else
						if ( surfaceView.getVisibility() == View.VISIBLE ) {
							reader.disconnect();
							reader.attachToSurface(null);
							hideSurface();
						}
					}
				}
				catch( Throwable th ) {
					AppContext.getLogger().logWithCause( Level.SEVERE, "B\u0142\u0105d \u0142\u0105czenia z czytnikiem kod\u00f3w", th );
				}				
			}
		}
		
		
		@Override
		public boolean onTouch(View view, MotionEvent e) {
		    // Returning true for ACTION_DOWN keeps the rest of the gesture coming to this
		    // listener. Any ACTION_MOVE, however small, marks the gesture as a drag, so the
		    // following ACTION_UP does not toggle the preview.
		    switch (e.getAction() ) {
	        	case MotionEvent.ACTION_DOWN:
	        		moved = false;
	                recordTouchStart( e );
	                return true;
	            case MotionEvent.ACTION_UP:
	                // a tap without dragging toggles the scanner preview
	                if ( !moved ) {
	                	handleTap();
	                }
	                return true;		                
		        case MotionEvent.ACTION_MOVE:
		        	moved = true;
		        	moveWidget( e );
		            return false;		                
		        default:
		            return false;		                
		    }
		}
	}		
	

	public void removeFromWindow() {
		if ( attached &&  floatingView != null ) {
			// The camera is stopped only if the preview is showing, mirroring the hide branch of
			// handleTap; a failure there is logged and the view is still removed.
			if ( reader != null && surfaceView.getVisibility() == View.VISIBLE ) {
				try {
					reader.disconnect();
					reader.attachToSurface(null);
				}
				catch( Throwable th ) {
					AppContext.getLogger().logWithCause( Level.SEVERE, "B\u0142\u0105d \u0142\u0105czenia z czytnikiem kod\u00f3w", th );
				}
			}
			hideSurface();
			windowManager.removeView( floatingView );
			attached = false;
		}
	}
	
	public void hideSurface() {
		surfaceView.setVisibility(View.GONE);
	}
	
	/**
	 * Only a CameraBarcodeReader is kept; any other reader, or null, leaves the current reader
	 * unchanged.
	 */
	public void setReader( BarcodeReader br ) {
		if ( br instanceof CameraBarcodeReader ) {
			reader =  (CameraBarcodeReader) br;
		}
	}

	public void addToWindow() {
		if ( !attached && floatingView != null ) {
	        windowManager.addView( floatingView, layoutParams );
	        attached = true;
		}
	}
	
	public void showSurface() {
		surfaceView.setVisibility(View.VISIBLE);			
	}
	
	@Override
	public IBinder onBind( Intent intent ) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		setTheme( StyleIds.floatingWidgetTheme );
		floatingView = LayoutInflater.from(this).inflate( LayoutIds.floatingWidget, null );
        // TYPE_PHONE with FLAG_NOT_FOCUSABLE places the widget above other windows without taking
        // key focus, and WRAP_CONTENT sizes it to the inflated layout.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        layoutParams.gravity = Gravity.TOP|Gravity.START;
        layoutParams.x = 0;
        layoutParams.y = 100;
        
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        floatingView.findViewById( ViewIds.dragHandle ).setOnTouchListener( new DragTouchListener() );		
        // hideSurface and showSurface dereference this view, so the inflated layout must contain
        // previewSurface.
        surfaceView = (SurfaceView) floatingView.findViewById( ViewIds.previewSurface );
        running = true;
	}
	
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        removeFromWindow();
        reader = null;
        running = false;
    }	
    
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
	    // Runs on every start request, re-registering this same instance with AppContext.
	    AppContext.getInstance().setFloatingWidgetService( this );		
		return super.onStartCommand( intent, flags, startId );
	}	
}
