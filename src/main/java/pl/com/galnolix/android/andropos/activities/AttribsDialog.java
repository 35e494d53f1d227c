/*
 * Shows a multi-select list of attribute names in a dialog and lets another thread block until the
 * user finishes. The constructor seeds a shared set of checked names, and each row's checkbox adds
 * or removes its name from that set as it toggles. Enter or OK marks the state selected. Back,
 * Cancel or a system cancel first empties the set and then marks it cancelled. Each of these then
 * dismisses. awaitResult polls that state and, once it leaves waiting, returns the outcome with
 * the checked names in the original item order.
 */
package pl.com.galnolix.android.andropos.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import app.ui.AppContext;
import device2.DeviceTypeDetector;
import device2.DeviceTypeDetector.DeviceType;
import app.dialogs3.KbdDialogFragment;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import fiscal.text.StringUtils;
import app.util.AndroidUtils;

/**
 * Okno dialogowe do wyboru atrybutow artykulu.
 */
public class AttribsDialog extends KbdDialogFragment {
  enum ResultType {
    rtSelected, rtCancelled
  }

  /**
   * Outcome handed back by awaitResult. On cancel, selected is an empty array, never null, because
   * the set is emptied before the state changes.
   */
  static class Result {
    final ResultType type;
    final String[] selected;

    private Result(ResultType type, String[] selected) {
      this.type = type;
      this.selected = selected;
    }
  }

  /**
   * Written by UI callbacks and read by the thread in awaitResult, so every access goes through
   * the synchronized getter and setter.
   */
  private enum State {
    stWaiting, stCancelled, stSelected
  }

  /**
   * Membership is by string value, so duplicate names in items share one checked state.
   */
  private final HashSet<String> selectedItems = new HashSet<>();
  private final String[] items;
  private final boolean cancelable;
  private View rootView = null;
  private ListView listView;
  private State state = State.stWaiting;

  public AttribsDialog(String[] items, String[] selectedItems, boolean cancelable) {
    super();
    this.items = items;
    this.cancelable = cancelable;
    Collections.addAll(this.selectedItems, selectedItems);
  }

  private synchronized State getState() {
    return state;
  }

  private synchronized void setState(State state) {
    this.state = state;
  }

  /**
   * Registered only when cancelable. The set is cleared before the state is published, so the
   * waiting thread never sees cancelled together with leftover names.
   */
  private class CancelListener implements DialogInterface.OnCancelListener {
    @Override
    public void onCancel(DialogInterface dialog) {
      selectedItems.clear();
      setState(State.stCancelled);
    }
  }

  @Override
  protected void onEnterPressed() {
    // The set is left as ticked, so awaitResult reports exactly the rows checked at this moment.
    setState(State.stSelected);
    dismiss();
  }

  @Override
  protected void onBackPressed() {
    // Same order as the cancel listener: empty the set first, then publish the state.
    selectedItems.clear();
    setState(State.stCancelled);
    dismiss();
  }

  private void onOkClicked(View view) {
    onEnterPressed();
  }

  private void onCancelClicked(View view) {
    onBackPressed();
  }

  private class AttribAdapter extends ArrayAdapter<String> {
    public AttribAdapter(Context context, String[] items) {
      super(context, 0, items);
    }

    private boolean isChecked(int position) {
      String item = getItem(position);
      return selectedItems.contains(item);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      AttribRowHolder holder;

      if (convertView == null) {
        convertView = LayoutInflater.from(getContext()).inflate(AndroidUtils.resolveThemeAttr(getActivity().getTheme(), R.attr.alt_rowlayout_dialogattrib_line), parent, false);
        holder = new AttribRowHolder();
        holder.nameView = convertView.findViewById(R.id.row_dlgattrib_name);
        holder.checkBox = convertView.findViewById(R.id.row_dlgattrib_checkbox);
        convertView.setTag(holder);
      }
      else
        holder = (AttribRowHolder) convertView.getTag();

      holder.nameView.setText(getItem(position));
      // The new listener is attached before setChecked. If the old one were still in place,
      // setChecked on a recycled row would add or remove the old position's name. With the new one
      // first, any callback it fires only re-applies the current name's existing membership.
      holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if (position < items.length) {
            if (isChecked)
              selectedItems.add(items[position]);
            else
              selectedItems.remove(items[position]);
          }
        }
      });
      holder.checkBox.setChecked(isChecked(position));

      return convertView;
    }

    class AttribRowHolder {
      TextView nameView;
      CheckBox checkBox;
    }
  }

  /**
   * Walks items rather than the set, so the result keeps display order. For example, items
   * {"A","B","C"} with C and A checked yields {"A","C"}, and a name listed twice and checked
   * appears twice.
   */
  private String[] getSelectedItems() {
    ArrayList<String> result = new ArrayList<>();
    for (String item : items)
      if (selectedItems.contains(item))
        result.add(item);
    return result.toArray(new String[result.size()]);
  }

  private int getTitleResId() {
    return R.string.attribsDialog_selectAttribs;
  }

  /**
   * Reads rootView, so it works only after onCreateDialog has inflated the layout. The window
   * title is used only when the layout has no title label.
   */
  public void applyTitle(Dialog theDialog) {
    TextView textView = rootView.findViewById(R.id.lt_dlgrp_title);
    if (textView != null)
      textView.setText(getTitleResId());
    else
      theDialog.setTitle(getTitleResId());
  }

  /**
   * Blocks the calling thread, checking every 10 ms, and returns only after a UI callback moves
   * the state off waiting. Those callbacks run on the dialog's thread, so this has to be called
   * from a different one.
   */
  public Result awaitResult() {
    // czeka, az uzytkownik zamknie okno
    while (true) {
      StringUtils.sleep(10);
      if (getState() == State.stWaiting)
        continue;
      ResultType type = getState() == State.stSelected ? ResultType.rtSelected : ResultType.rtCancelled;
      String[] selected = getSelectedItems();
      return new Result(type, selected);
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The theme is applied first because both the dialog layout and the row layout are resolved
    // from theme attributes.
    getActivity().setTheme(TAppAndroPos.getInstance().getThemeResId(true));

    int layoutResId = AndroidUtils.resolveThemeAttr(getActivity().getTheme(), R.attr.alt_dialogselection_list);
    rootView = getActivity().getLayoutInflater().inflate(layoutResId, null);
    if (AppContext.getInstance().getDeviceProfile().getDeviceType().isOneOf(DeviceType.Sunmi, DeviceType.SunmiPortrait, DeviceType.Common, DeviceType.K2Pay))
      rootView.findViewById(R.id.su1_dialog_title_bar).setVisibility(View.GONE);
    final AttribsDialog  dialog = this;

    Button okButton = rootView.findViewById(R.id.dlg_mem_btnOk);
    okButton.setOnClickListener(view -> onOkClicked(view));

    listView = rootView.findViewById(R.id.lt_dialogSelection_ListView);
    // Checked rows are tracked in selectedItems. The ListView's own checked positions are never
    // read.
    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

    AttribAdapter adapter = new AttribAdapter(getContext(), items);
    listView.setAdapter(adapter);

    DeviceTypeDetector deviceProfile = TAppAndroPos.getInstance().getDeviceProfile();
    // Fullscreen devices keep the default window background, while the others get a transparent
    // one below.
    boolean needsFullscreen = deviceProfile.isNextFamily() || //
        deviceProfile.getDeviceType().isOneOf(DeviceType.NexGo, DeviceType.AldelinSDF64);

    Dialog theDialog = new Dialog(getContext());
    // This has to be requested before setContentView. applyTitle then writes the title into the
    // layout's own label when one exists.
    theDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    applyTitle(theDialog);
    theDialog.setCanceledOnTouchOutside(false);
    // When not cancelable, the system does not cancel the dialog and the Cancel button is hidden,
    // so OK or Enter is the way out.
    theDialog.setCancelable(cancelable);
    if (cancelable) {
      theDialog.setOnCancelListener(new CancelListener());
      Button cancelButton = rootView.findViewById(R.id.dlg_mem_btnCancel);
      cancelButton.setOnClickListener(view -> dialog.onCancelClicked(view));
    }
    else {
      Button cancelButton = rootView.findViewById(R.id.dlg_mem_btnCancel);
      cancelButton.setVisibility(View.GONE);
    }

    // The window is shown non-focusable. After show, the activity's current system UI visibility
    // is copied onto the dialog's decor view. Only then is focus re-enabled and the layout pushed
    // to the window manager, so the dialog carries the activity's bar state before it takes focus.
    theDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

    if (!needsFullscreen) {
      theDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    theDialog.setContentView(rootView);
    theDialog.show();
    
    if (AppContext.getInstance().getDeviceProfile().isNextFamily()) {
      // The divider is looked up by its platform resource name. When no such view is found,
      // nothing is coloured.
      final View nxt_divider = theDialog.findViewById(theDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
      if (nxt_divider != null) {
        final int nxt_system_bar_color = getActivity().getResources().getColor(R.color.k17_col_darkgray);
        nxt_divider.setBackgroundColor(nxt_system_bar_color);
      }
    }

    // Apply current system UI state to dialog window
    View decorView = theDialog.getWindow().getDecorView();
    int currentSystemUiFlags = getActivity().getWindow().getDecorView().getSystemUiVisibility();
    decorView.setSystemUiVisibility(currentSystemUiFlags);
    theDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
    windowManager.updateViewLayout(theDialog.getWindow().getDecorView(), theDialog.getWindow().getAttributes());

    return theDialog;
  }

  @Override
  public void onStart() {
    super.onStart();
    DeviceTypeDetector deviceProfile = TAppAndroPos.getInstance().getDeviceProfile();
    // Uses listView set in onCreateDialog. Only these two device types are stretched, each with
    // its own value.
    if (deviceProfile.getDeviceType().isOneOf(DeviceType.K30_NextPro)) {
      stretchDialog(listView, requireDialog(), 17);
    }else  if (deviceProfile.getDeviceType().isOneOf(DeviceType.K31_OnePro)) {
      stretchDialog(listView, requireDialog(), 15);
    }
  }
}
