/*
 * Shows a list of colour swatches and reports the tapped colour to a callback. onCreateDialog
 * inflates a themed layout, fills the list from the colours given to the constructor, wires Cancel
 * and Exit to dismiss, and hides OK. An inline Dialog subclass sends its title into the layout's
 * label. On a touch release while a view has focus, it also hides the system UI and the soft
 * keyboard. A row click passes that row's colour to the listener and then dismisses.
 */
package pl.com.galnolix.android.andropos.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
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

import java.util.ArrayList;

import app.ui.AppContext;
import app.dialogs3.KbdDialogFragment;
import pl.com.galnolix.android.andropos.R;

public class ColorPickerDialog extends KbdDialogFragment implements AdapterView.OnItemClickListener {
  
  /**
   * Called once per row tap with the colour value of that row.
   */
  public interface OnColorSelectedListener {
    public void onColorPicked(int color);
  }
  
  private Dialog dialog;
  private View rootView = null;
  private ListView colorList;
  private ArrayList<Integer> colors;
  private OnColorSelectedListener listener;

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    // setCancelable(true) runs before inflating so the layout below is built under its effect.
    setCancelable(true);

    rootView = inflateLayout(R.attr.alt_dialog_color_selection);
    colorList = rootView.findViewById(R.id.lt_dialog_colors);
    // Covers the no-argument constructor, where no list was supplied, so the adapter gets an empty
    // list instead of null.
    if (colors == null)
      colors = new ArrayList<>();
    colorList.setAdapter(new ColorAdapter(AppContext.getAppContext(), colors));
    colorList.setOnItemClickListener(this);

    Button cancelButton = rootView.findViewById(R.id.dlg_mem_btnCancel);
    Button exitButton = rootView.findViewById(R.id.lt_dlgrp_btnExit);
    Button okButton = rootView.findViewById(R.id.dlg_mem_btnOk);

    if (cancelButton != null)
      cancelButton.setOnClickListener(view -> onCancelClicked(view));
    // A colour is chosen by tapping a row, so there is nothing for OK to confirm.
    if (okButton != null)
      okButton.setVisibility(View.GONE);
    if (exitButton != null)
      exitButton.setOnClickListener(view -> onCloseClicked(view));
    View press_flash = rootView.findViewById(R.id.dlg_mem_space);
    if (press_flash != null) {
      press_flash.setVisibility(View.GONE);
    }

    (dialog = new Dialog(getContext()) {
      @Override
      public boolean dispatchTouchEvent(MotionEvent event) {
        // Only a release with a focused view triggers the hiding. Every event is still passed on
        // to the base dispatch.
        if ((getCurrentFocus() != null && event.getAction() == MotionEvent.ACTION_UP)) {
          if (getDialog() != null)
            hideSystemUiIfAllowed(getWindow());
          hideSoftInput(this);
        }
        return super.dispatchTouchEvent(event);
      }

      @Override
      public void setTitle(CharSequence title) {
        if (useSystemTitle()) {
          super.setTitle(title);
        }
        else {
          requestWindowFeature(Window.FEATURE_NO_TITLE);
          getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
          TextView xlabel = rootView.findViewById(R.id.lt_dlgrp_title);
          if (xlabel != null) {
            xlabel.setText(title);
          }
        }
      }
    }).setTitle(getAssignTitle());
    dialog.setCancelable(true);
    // The fragment itself receives the cancel callback.
    dialog.setOnCancelListener(this);
    dialog.setCanceledOnTouchOutside(closeOnTouchOutside());
    dialog.setContentView(rootView);
    dialog.show();
    
    if (AppContext.getInstance().getDeviceProfile().isNextFamily()) {
      // Colours the title divider on this device family only.
      setDividerColor(dialog, R.color.k17_col_darkgray);
    }
    
    return dialog;
  }
  
  /**
   * Used when the system re-creates the fragment; colours and listener are not kept, so the
   * list comes up empty.
   */
  public ColorPickerDialog() {
    super();
  }

  /**
   * The colours list becomes the adapter's backing list, and row clicks report through listener.
   */
  public ColorPickerDialog(DialogInterface.OnCancelListener cancelListener, ArrayList<Integer> colors, OnColorSelectedListener listener) {
    super();
    this.cancelListener = cancelListener;
    this.colors = colors;
    this.listener = listener;
  }

  /** The title goes into the layout's own label (lt_dlgrp_title), as in the other dialogs. */
  private boolean useSystemTitle() {
    return false;
  }

  /** A touch outside does not close the picker, as with the other dialogs (MemDialogBase). */
  private boolean closeOnTouchOutside() {
    return false;
  }

  private String getAssignTitle() {
    return getString(R.string.dlg_bttns_assign_title);
  }

  private void onCancelClicked(View view) {
    dismiss();
  }

  private void onCloseClicked(View view) {
    dismiss();
  }

  @Override
  protected void onEnterPressed() {
  }
  
  @Override
  protected void onBackPressed() {
    dismiss();
  }

  private class ColorAdapter extends ArrayAdapter<Integer> {
    public ColorAdapter(Context context, ArrayList<Integer> colors) {
      super(context, 0, colors);
    }

    @Override
    public boolean isEnabled(int position)
    {
      // Every row stays clickable, whatever its colour.
      return true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      ColorRowHolder holder;
      if (convertView == null) {
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.rowlayout_dialog_color_selection, parent, false);
        holder = new ColorRowHolder();
        holder.swatchContainer = convertView.findViewById(R.id.lt_dialog_color_ll);
        holder.probe = convertView.findViewById(R.id.lt_dialog_color_probe);
        convertView.setTag(holder);
      }
      else
        holder = (ColorRowHolder) convertView.getTag();

      Integer item = getItem(position);
      // The same colour fills both the row container and the probe view.
      holder.swatchContainer.setBackgroundColor(item);
      holder.probe.setBackgroundColor(item);
      return convertView;
    }
  }

  private class ColorRowHolder {
    private LinearLayout swatchContainer;
    private View probe;
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
    // position indexes colours directly because the adapter is backed by that same list.
    listener.onColorPicked(colors.get(position));
    dismiss();
  }
}
