/*
 * Shows a modal picker that presents a ListAdapter as a list or a grid, reports the picked row or
 * a cancellation to a SelectionCallback, and keeps the host window's system UI visibility while it
 * is open. The constructor picks a theme attribute and view id from the grid flag; a(Bundle)
 * inflates the themed layout, wires the cancel buttons, attaches the adapter, optionally shows a
 * blurred full-screen backdrop window, builds the Dialog and fills its title either in a
 * searchable toolbar or in the layout's own title. Row clicks go to onItemClick, which lets the
 * callback decide whether the dialog closes. The cancel buttons and onCancel notify both the
 * optional OnCancelListener and the callback, and m() also dismisses the backdrop window held in
 * the dialog field.
 */
package pl.com.galnolix.android.commonui.seldial;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.commonui.AK17KbdDialogFragment;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.device.DeviceInfo;
import pl.com.galnolix.android.ui.ViewUtils;

@SuppressLint("ValidFragment")
public class TDialogSelection extends AK17KbdDialogFragment implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener {
   public enum SelectionMode {
      ASSIGN_FUNCTION
   };

   /**
    * onItemSelected returns true to let the dialog close and false to keep it open with the list
    * scrolled back to the first row; onSelectionCancelled receives o() as its tag.
    */
   public interface SelectionCallback {
      void onSelectionCancelled(String tag);

      boolean onItemSelected(String tag, AdapterView<?> parent, View view, int position, long id);
   }

   private final boolean cancelable;
   private final String title;
   private final int themeAttr;
   private final int listViewId;
   private ListAdapter adapter;
   /**
    * Holds only the blurred backdrop window made by applyWindowFlags, so it stays null when blur
    * is off; the Dialog returned by a(Bundle) is a separate local object.
    */
   private Dialog dialog;
   private AbsListView listView;
   private final SelectionCallback callback;
   private final SelectionMode selectionMode;
   /**
    * Always invoked with a null DialogInterface argument, so listeners must not rely on it.
    */
   private DialogInterface.OnCancelListener cancelListener = null;
   private boolean useToolbar;
   /**
    * Set when a(Bundle) inflates the layout; isPaymentTerminal and the title setup read it, so
    * they can only run after that step.
    */
   private View dialogView;

   @SuppressWarnings("unused")
   private TDialogSelection() {
      this.cancelable = true;
      this.title = "";
      this.themeAttr = 0;
      this.listViewId = 0;
      this.adapter = null;
      this.callback = null;
      this.selectionMode = null;
   }

   /**
    * Runs when the search icon opens: the title is hidden and the search field takes the full
    * width, then system UI hiding is scheduled for the window from f().
    */
   private void collapseSearch(TextView titleText, SearchView searchView, final View view) {
      titleText.setVisibility(View.GONE);
      searchView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
      scheduleHideSystemUi(f().getWindow());
   }

   /**
    * Runs when the search field closes; returning false lets SearchView carry on with its default
    * close, clearing the query and iconifying.
    */
   private static boolean expandSearch(TextView titleText, SearchView searchView) {
      titleText.setVisibility(View.VISIBLE);
      searchView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
      return false;
   }

   public TDialogSelection(String title, boolean grid, ListAdapter adapter, SelectionCallback callback, boolean cancelable) {
      // Delegates with no cancel listener, no toolbar and no selection mode.
      this(title, grid, adapter, callback, cancelable, null, false, null);
   }

   public TDialogSelection(String title, boolean grid, ListAdapter adapter, SelectionCallback callback, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
      this(title, grid, adapter, callback, cancelable, cancelListener, false, null);
   }

   public TDialogSelection(String title, boolean grid, ListAdapter adapter, SelectionCallback callback, boolean cancelable, DialogInterface.OnCancelListener cancelListener, boolean useToolbar, SelectionMode selectionMode) {
      super();
      this.title = title;
      this.cancelable = cancelable;
      this.adapter = adapter;
      this.callback = callback;
      this.cancelListener = cancelListener;
      this.useToolbar = useToolbar;
      this.selectionMode = selectionMode;
      // For example, grid=true selects the grid theme attribute and the GridView id; the layout
      // resolved from that attribute must contain a view with the matching id, because a(Bundle)
      // casts it to AbsListView.
      if(grid) {
         themeAttr = R.attr.alt_dialog_selection_grid;
         listViewId = R.id.lt_dialogSelection_GridView;
      } else {
         themeAttr = R.attr.alt_dialog_selection_list;
         listViewId = R.id.lt_dialogSelection_ListView;
      }
   }

   private String registerKeyboardListener() {
      // Returns the title unchanged; isPaymentTerminal uses it as the text to show.
      return title;
   }

   @Override
   protected void onEscapeKey() {
      // Only the cancel listener is told about Escape; the callback's onSelectionCancelled is not
      // called on this path.
      if (cancelListener != null) {
         cancelListener.onCancel(null);
      }
      a();
   }

   @Override
   protected void onEnterKey() {}

   @SuppressWarnings("deprecation")
   @Override
   public void L() {
      super.L();

      // Only two device models are resized, with 8 or 6 passed to resizeDialogToList; listView
      // must already be set by a(Bundle), so this relies on that method running first.
      final DeviceInfo deviceInfo = TAppAndroPos.getInstance().getDeviceInfo();
      if (deviceInfo.getModel().is(DeviceInfo.DeviceModel.K30_NextPro)) {
         resizeDialogToList(listView, f(), 8);
      } else if (deviceInfo.getModel().is(DeviceInfo.DeviceModel.K31_OnePro)) {
         resizeDialogToList(listView, f(), 6);
      }
   }

   @SuppressWarnings("deprecation")
   @Override
   public Dialog a(Bundle savedInstanceState) {
      super.a(savedInstanceState);
      // Resolving the layout through a theme attribute lets the active theme supply a different
      // list or grid layout.
      final int layoutId = ViewUtils.resolveResourceId(u().getTheme(), themeAttr);
      dialogView = u().getLayoutInflater().inflate(layoutId, null, false);
      b(true);

      // The Cancel button and the optional Exit button run the same steps: listener first, then
      // the callback if set, then a(); the OK button and spacer are hidden, so only cancelling
      // remains.
      if (cancelable) {
         ((Button)dialogView.findViewById(R.id.dlg_mem_btnCancel)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               if (cancelListener != null) {
                  cancelListener.onCancel(null);
               }
               if (callback != null) {
                  callback.onSelectionCancelled(o());
               }
               a();
            }
         });
         Button btnExit = (Button)dialogView.findViewById(R.id.lt_dlgrp_btnExit);
         if (btnExit != null) {
            btnExit.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                  if (cancelListener != null) {
                     cancelListener.onCancel(null);
                  }
                  if (callback != null) {
                     callback.onSelectionCancelled(o());
                  }
                  a();
               }
            });
         }
         Button btnOK = (Button)dialogView.findViewById(R.id.dlg_mem_btnOk);
         btnOK.setVisibility(View.GONE);
         View space = dialogView.findViewById(R.id.dlg_mem_space);
         if (space != null) {
            space.setVisibility(View.GONE);
         }
      }

      // The view found with listViewId must be an AbsListView or this cast throws.
      listView = (AbsListView)dialogView.findViewById(listViewId);
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(this);

      // The blurred backdrop window is created and shown before this dialog is built.
      if (TAppAndroPos.getInstance().isBackgroundBlurEnabled()) {
         applyWindowFlags();
      }

      // Any touch while a view has focus calls hideKeyboard before the event is dispatched
      // normally.
      Dialog dialog = new Dialog(s()) {
         @Override
         public boolean dispatchTouchEvent(MotionEvent ev) {
            if (this.getCurrentFocus() != null) {
               hideKeyboard(this);
            }
            return super.dispatchTouchEvent(ev);
         }
      };
      dialog.setCancelable(cancelable);
      if (cancelable) {
         // Routes back-key and outside-touch cancellations to this class's onCancel.
         dialog.setOnCancelListener(this);
      }

      // With a toolbar, the older title bar is hidden unless the terminal check returns true, and
      // the toolbar with its search field is shown.
      if (useToolbar) {
         if (!isNexGoTerminal()) {
            dialogView.findViewById(R.id.su1_dialog_title_bar).setVisibility(View.GONE);
         }
         View titleBar = dialogView.findViewById(R.id.title_toolbar);
         titleBar.setVisibility(View.VISIBLE);
         setupTitleBar(titleBar);
      }

      isPaymentTerminal();

      if (!isNexGoTerminal()) {
         // ColorDrawable(0) is fully transparent, so the themed layout supplies the visible frame.
         dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
      }

      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(dialogView);

      // The window is shown while not focusable, given the host's system UI visibility and only
      // then made focusable, so showing it does not bring back system bars the host hides.
      dialog.getWindow().setFlags(
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
      dialog.show();

      AbsListView lv = dialogView.findViewById(listViewId);

      dialog.getWindow().getDecorView().setSystemUiVisibility(u().getWindow().getDecorView().getSystemUiVisibility());
      if (useToolbar) {
         // With a toolbar, FLAG_ALT_FOCUSABLE_IM is cleared as well, so the search field can bring
         // up the soft keyboard.
         dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                 | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
         );
      } else {
         dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
      }

      WindowManager wm = (WindowManager)u().getSystemService(Context.WINDOW_SERVICE);
      // Flags changed after show() reach the live window only through this layout update.
      wm.updateViewLayout(dialog.getWindow().getDecorView(), dialog.getWindow().getAttributes());

      // Outside touches cancel the dialog only when usesCustomKeyboard() returns true.
      dialog.setCanceledOnTouchOutside(usesCustomKeyboard());
      return dialog;
   }

   private void applyWindowFlags() {
      dialog = new Dialog(u(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
      dialog.getWindow().setWindowAnimations(R.style.dialog_animation);
      dialog.getWindow().setDimAmount(0f);
      dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
      dialog.getWindow().setGravity(Gravity.CENTER);
      dialog.getWindow().setFlags(
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
      dialog.show();

      // Ukryj pasek systemowy w nowym oknie
      dialog.getWindow().getDecorView().setSystemUiVisibility(u().getWindow().getDecorView().getSystemUiVisibility());
      dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
      WindowManager wm = (WindowManager)u().getSystemService(Context.WINDOW_SERVICE);
      wm.updateViewLayout(dialog.getWindow().getDecorView(), dialog.getWindow().getAttributes());

      // The worker thread only posts to the UI thread, so screen capture and blur run there after
      // the backdrop window is shown.
      Thread t = new Thread(new Runnable() {   // invoke the thread
         public void run() {
            u().runOnUiThread(new Runnable() {   // This method runs in the same thread as the UI.
               public void run() {
                  Bitmap bgBitmap = ViewUtils.blurBitmap(ViewUtils.captureScreen(u()), TAppAndroPos.getInstance().getBlurRadius(), u());
                  Drawable background1 = new ColorDrawable(Color.TRANSPARENT);

                  BitmapDrawable background2;
                  background2 = new BitmapDrawable(u().getResources(), bgBitmap);

                  final TransitionDrawable backgroundTrans = new TransitionDrawable(new Drawable[]{
                          background1,
                          background2
                  });
                  backgroundTrans.setCrossFadeEnabled(true);
                  dialog.getWindow().setBackgroundDrawable(backgroundTrans);
                  // A duration of 0 jumps straight to the blurred bitmap; cross-fade keeps the
                  // transparent first layer from showing under it.
                  backgroundTrans.startTransition(0);
               }
            });
         }
      });
      t.start();   // start the above Thread
   }

   private void setupTitleBar(final View titleBar) {
      final TextView titleText = titleBar.findViewById(R.id.title_text);
      titleText.setText(title);
      if (isNexGoTerminal()) {
         titleText.setTextColor(x().getColor(R.color.k17_col_darkgray));
      }
      final SearchView searchView = titleBar.findViewById(R.id.title_search_view);
      // Typing filters the adapter only when it is Filterable; other adapters ignore the query.
      // Submitting returns false so SearchView handles it by default.
      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
         @Override
         public boolean onQueryTextSubmit(String query) {
            return false;
         }

         @Override
         public boolean onQueryTextChange(String query) {
            if (adapter instanceof Filterable) {
               ((Filterable)adapter).getFilter().filter(query);
            }
            return true;
         }
      });
      // On one device model a tap anywhere on the search view opens it; on the others, opening and
      // closing the field toggles the title as in collapseSearch and expandSearch.
      if (AppServices.getAppInstance().getDeviceInfo().getModel().is(DeviceInfo.DeviceModel.SunmiPortrait)) {
         searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               searchView.setIconified(false);
            }
         });
      } else {
         searchView.setOnSearchClickListener(view -> TDialogSelection.this.collapseSearch(titleText, searchView, view));
         searchView.setOnCloseListener(() -> TDialogSelection.expandSearch(titleText, searchView));
      }
   }

   public void isPaymentTerminal() {
      // Cases: with a toolbar and this bar present, the bar is hidden. Otherwise, if the layout
      // has the title text view, an empty title hides the bar when one exists and a non-empty
      // title is written into it; with no such text view the title goes to f() when it is not
      // null.
      View titleBar = dialogView.findViewById(R.id.lt_dialog_mem_titleBar);

      if ( !useToolbar || (titleBar == null) ) {
         TextView titleBara = dialogView.findViewById(R.id.lt_dlgrp_title);
         if (titleBara != null){
            if ("".equals(registerKeyboardListener())) {
               if (titleBar == null) {
                  return;
               } else {
                  titleBar.setVisibility(View.GONE);
               }
            } else {
               titleBara.setText(registerKeyboardListener());
            }
         } else if (f() != null){
            f().setTitle(registerKeyboardListener());
         }
      } else {
         titleBar.setVisibility(View.GONE);
      }
   }

   @Override
   public void m() {
      // The dismiss message is cleared only when f() exists and H() returns true; the backdrop
      // window is dismissed after the superclass step.
      if ((f() != null) && H()) {
         f().setDismissMessage(null);
      }
      super.m();
      if (dialog != null) {
         dialog.dismiss();
      }
   }

   @Override
   public void onCancel(DialogInterface dialog) {
      // The listener is told first, then the callback, then the superclass handles the cancel.
      if (cancelListener != null) {
         cancelListener.onCancel(null);
      }
      callback.onSelectionCancelled(o());
      super.onCancel(dialog);
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // Any button click on the dialog interface is reported to the callback as a cancellation.
      callback.onSelectionCancelled(o());
   }

   @Override
   public void onDismiss(DialogInterface dialog) {
      // Fullscreen is scheduled for the host window before the superclass handles the dismissal.
      scheduleFullscreen(u().getWindow());

      super.onDismiss(dialog);
   }

   @Override
   public void onItemClick(AdapterView<?> aView, View v, int pos, long id) {
      // The dialog is unregistered while the callback runs; if it returns false the dialog is
      // registered again and the list jumps back to row 0, otherwise a() is called.
      unregisterDialog();
      if (callback.onItemSelected(o(), aView, v, pos, id)) {
         a();
      } else {
         registerDialog();
         listView.setSelection(0);
      }
   }
}
