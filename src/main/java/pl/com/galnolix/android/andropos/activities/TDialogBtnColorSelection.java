/*
 * Shows a list of color swatches. Tapping a row passes that color to ColorListener and dismisses
 * the dialog. The exit and cancel buttons and the Escape key only dismiss; Enter does nothing. A
 * Dialog subclass puts the title into the layout's own title view, except on NexGo terminals, and
 * on finger-up re-applies fullscreen and hides the keyboard.
 */
package pl.com.galnolix.android.andropos.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.commonui.AK17KbdDialogFragment;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;

public class TDialogBtnColorSelection extends AK17KbdDialogFragment implements AdapterView.OnItemClickListener {

	private ListView colorList;
	private Dialog colorDialog;
	private ArrayList<Integer> colors;
	private View dialogView = null;
	private ColorListener listener;
	
	public TDialogBtnColorSelection(DialogInterface.OnCancelListener cancelListener, ArrayList<Integer> colors, ColorListener colorListener) {
		// Stored in the base class field; the dialog's own cancel listener is this fragment (see
		// setOnCancelListener below).
		this.cancelListener = cancelListener;
		this.colors = colors;
		this.listener = colorListener;
	}
	
	/**
	 * Returns the title text shown in the dialog.
	 */
	private String isPaymentTerminal() {
		return getString(R.string.dlg_bttns_assign_title);
	}
	
	private void onExitClick(View v) {
		dismissDialog();
	}
	
	private void onCancelClick(View v) {
		dismissDialog();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setNoTitle(true);

		dialogView = inflateThemedLayout(R.attr.alt_dialog_color_selection);
		colorList = (ListView) dialogView.findViewById(R.id.lt_dialog_colors);
		colorList.setAdapter(new ColorAdapter(TAppAndroPos.getAppContext(), colors));
		colorList.setOnItemClickListener(this);
		
		Button btnCancel = (Button) dialogView.findViewById(R.id.dlg_mem_btnCancel);

		Button btnExit = (Button) dialogView.findViewById(R.id.lt_dlgrp_btnExit);
		Button btnOk = (Button) dialogView.findViewById(R.id.dlg_mem_btnOk);
		
		// Buttons are null-checked because the themed layouts differ. OK is hidden since a choice
		// is made by tapping a row.
		if (btnCancel != null) {
			btnCancel.setOnClickListener((view) -> onCancelClick(view));
		}
		if (btnOk != null) {
			btnOk.setVisibility(View.GONE);
		}
		if (btnExit != null) {
			btnExit.setOnClickListener((view) -> onExitClick(view));
		}

		View space = dialogView.findViewById(R.id.dlg_mem_space);
		if (space != null) {
			space.setVisibility(View.GONE);
		}

		colorDialog = new Dialog(this.getContext()) {
			
			@Override
			public boolean dispatchTouchEvent(@NonNull MotionEvent event) {
				// Only on finger-up while some view has focus. The event is still passed on to
				// super, so taps reach the list.
				if (getCurrentFocus() != null) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (getDialog() != null) {
							scheduleFullscreen(getWindow());
						}
						hideKeyboard(this);
					}
				}
				return super.dispatchTouchEvent(event);
			}

			@Override
			public void setTitle(CharSequence title) {
				// requestWindowFeature works only before content is set; setTitle is called at
				// creation before setContentView, so that order must stay. dialogView must already
				// be inflated.
				if (!isNexGoTerminal()) {
					requestWindowFeature(Window.FEATURE_NO_TITLE);
					getWindow().setBackgroundDrawable(
							new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
					TextView tvTitle = (TextView) dialogView.findViewById(R.id.lt_dlgrp_title);
					if (tvTitle != null) {
						tvTitle.setText(title);
					}
				} else {
					super.setTitle(title);
				}
			}

		};

		colorDialog.setTitle(isPaymentTerminal());
		colorDialog.setCancelable(true);
		// The fragment itself receives cancel events, for example the back key, since the dialog
		// is cancelable.
		colorDialog.setOnCancelListener(this);
		
		// Touching outside closes the dialog only when usesCustomKeyboard() is true.
		colorDialog.setCanceledOnTouchOutside(usesCustomKeyboard());
		colorDialog.setContentView(dialogView);
		colorDialog.show();
		if (AppServices.getInstance().getDeviceInfo().isTablet()) {
			tintTitleDivider(colorDialog, R.color.k17_col_darkgray);
		}

		return colorDialog;
	}

	@Override
	protected void onEscapeKey() {
		dismissDialog();
	}

	/**
	 * Intentionally empty: a color can be chosen only by tapping a row.
	 */
	@Override
	protected void onEnterKey() {
	}

	public interface ColorListener {
		public void onColorSelected(int color);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list position indexes colors directly because the adapter was built from the same
		// list.
		listener.onColorSelected(colors.get(position));
		dismissDialog();
	}
	
	private class ColorViewHolder {
		private LinearLayout colorLayout;
		private View probeView;
	}
	
	private class ColorAdapter extends ArrayAdapter<Integer> {
		
		public ColorAdapter(Context context, ArrayList<Integer> colors) {
			super(context, 0, colors);
		}
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			ColorViewHolder viewHolder;
	        
			if (convertView == null) {
	            LayoutInflater inflater = LayoutInflater.from(getContext());
	            convertView = inflater.inflate(R.layout.rowlayout_dialog_color_selection, parent, false);
	            viewHolder = new ColorViewHolder();
	            
	            viewHolder.colorLayout = (LinearLayout) convertView.findViewById(R.id.lt_dialog_color_ll);
	            viewHolder.probeView = convertView.findViewById(R.id.lt_dialog_color_probe);
	            
	            convertView.setTag(viewHolder);
	        } else {
	            viewHolder = (ColorViewHolder) convertView.getTag();
	        }
			
	        Integer color = getItem(position);
	        
	        // Both the row background and the probe view are painted with the same int color
	        // value.
	        viewHolder.colorLayout.setBackgroundColor(color);
	        viewHolder.probeView.setBackgroundColor(color);
	        
			return convertView;
		}
		
		/**
		 * Every row stays clickable, so each swatch can be selected.
		 */
		@Override
		public boolean isEnabled(int position) {
            return true;
        }
	}
	
}
