/*
 * Shows a ListAdapter in a list or grid inside a dialog and reports the outcome to a
 * SelectionListener. onCreateDialog inflates the layout named by a theme attribute and wires the
 * cancel buttons, item clicks, an optional search toolbar and an optional blurred full-screen
 * backdrop. It then shows and returns the dialog. A click asks the listener's onItemChosen whether
 * to close, and false keeps the dialog open. Cancel reaches the listener through onCancelled and
 * the optional OnCancelListener through the cancel buttons or onDismiss, and cancelNotified stops
 * the cancel buttons from reporting twice.
 */
package app.fileselect;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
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

import device2.DeviceTypeDetector;
import device2.DeviceTypeDetector.DeviceType;
import app.dialogs3.KbdDialogFragment;
import app.ui.AppContext;
import app.util.AndroidUtils;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Uniwersalny dialog do wybierania pozycji z listy komponentów ListView
 */
@SuppressLint("ValidFragment")
public class SelectionDialogFragment extends KbdDialogFragment implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener {

    /**
     * Oczekuje na wybranie pozycji w przekazanym <code>adapterView</code>
     */
    public interface SelectionListener {

        /**
         * Wykonuje czynności po wybraniu elementu
         *
         * @param title tytuł dialogu
         * @param adapterView widok listy
         * @param selectedView wybrany widok
         * @param itemPosition pozycja wybranego widoku
         * @param id symboliczne ID wybranego elementu
         *
         * @return <code>true</code> aby zamknąć dialog
         */
        boolean onItemChosen(String title, AdapterView<?> adapterView, View selectedView, int itemPosition, long id);

        /**
         * Anulowanie okienka
         *
         * @param title tytuł dialogu
         */
        void onCancelled(String title);
    }

    /**
     * Tryb pracy okna
     */
    public enum SelectionMode {
        ASSIGN_FUNCTION
    }

    /**
     * Shown by updateTitle or the toolbar; without the toolbar, an empty string hides the classic
     * title bar.
     */
    private final String title;
    /**
     * True wires the cancel buttons and hides OK, and the layout must then contain
     * dlg_mem_btnCancel and dlg_mem_btnOk.
     */
    private final boolean cancelable;
    /**
     * Also filtered by the toolbar search when it implements Filterable.
     */
    private ListAdapter adapter;
    /**
     * A theme attribute id, not a layout id; onCreateDialog resolves it through the activity
     * theme, so the list and grid layouts can differ by theme.
     */
    private final int layoutResId;
    private final int listViewId;
    /**
     * Set in onCreateDialog; onItemClick and onStart rely on it.
     */
    private AbsListView listView;
    private final SelectionMode mode;
    private final SelectionListener selectionListener;
    /**
     * Called with a null DialogInterface, either from a cancel button or from onDismiss.
     */
    private DialogInterface.OnCancelListener cancelListener;
    private boolean useTitleToolbar;
    /**
     * Set by a cancel button right before dismiss, so onDismiss does not call cancelListener a
     * second time.
     */
    private boolean cancelNotified;

    /**
     * Konstruktor obiektu
     *
     * @param title tytuł dialogu
     * @param grid <code>true</code> aby wybrać {@link android.widget.GridView}
     * (jeśli <code>false</code> to {@link android.widget.ListView})
     * @param selectionListener listener wybranej pozycji
     * @param adapter adapter wyświetlanych pozycji
     * @param cancelable <code>true</code> aby pokazywać przycisk Anuluj
     */
    public SelectionDialogFragment(String title, boolean grid, ListAdapter adapter, SelectionListener selectionListener, boolean cancelable) {
        // Chains with no OnCancelListener; the next constructor in turn adds no toolbar and a null
        // mode.
        this(title, grid, adapter, selectionListener, cancelable, null);
    }

    /**
     * Konstruktor obiektu
     *
     * @param title tytuł dialogu
     * @param grid <code>true</code> aby wybrać {@link android.widget.GridView}
     * (jeśli <code>false</code> to {@link android.widget.ListView})
     * @param selectionListener listener wybranej pozycji
     * @param adapter adapter wyświetlanych pozycji
     * @param cancelable <code>true</code> aby pokazywać przycisk Anuluj
     * @param onCancelListener listenr anulowanego zdarzenia
     */
    public SelectionDialogFragment(String title, boolean grid, ListAdapter adapter, SelectionListener selectionListener, boolean cancelable, DialogInterface.OnCancelListener onCancelListener) {
        this(title, grid, adapter, selectionListener, cancelable, onCancelListener, false, null);
    }

    /**
     * Konstruktor obiektu
     *
     * @param title tytuł dialogu
     * @param grid <code>true</code> aby wybrać {@link android.widget.GridView}
     * (jeśli <code>false</code> to {@link android.widget.ListView})
     * @param selectionListener listener wybranej pozycji
     * @param adapter adapter wyświetlanych pozycji
     * @param cancelable <code>true</code> aby pokazywać przycisk Anuluj
     * @param onCancelListener listenr anulowanego zdarzenia
     * @param useTitleToolbar <code>true</code> aby używać nowego paska tytułowego
     * w miejsce tytułu dialogu
     * @param mode tryb pracy okna
     */
    public SelectionDialogFragment(String title, boolean grid, ListAdapter adapter, SelectionListener selectionListener, boolean cancelable, DialogInterface.OnCancelListener onCancelListener, boolean useTitleToolbar, SelectionMode mode) {
        this.title = title;
        this.cancelable = cancelable;
        this.adapter = adapter;
        this.selectionListener = selectionListener;
        this.cancelListener = onCancelListener;
        this.useTitleToolbar = useTitleToolbar;
        this.mode = mode;

        // grid picks the grid layout attribute and GridView id, otherwise the list pair; the view
        // found is used as an AbsListView either way.
        if (grid) {
            layoutResId = R.attr.alt_dialog_selection_grid;
            listViewId = R.id.lt_dialogSelection_GridView;
        } else {
            layoutResId = R.attr.alt_dialog_selection_list;
            listViewId = R.id.lt_dialogSelection_ListView;
        }
    }

    /**
     * The full-screen backdrop, created only when blurring is on; onDestroyView dismisses it.
     */
    private Dialog dialog;
    /**
     * Inflated in onCreateDialog; updateTitle reads it, so updateTitle may only be called after
     * that.
     */
    private View contentView;

    /**
     * Covers the screen with an undimmed full-screen dialog shown before the selection dialog,
     * then fades a blurred screen capture in as its background.
     */
    private void showBlurredBackground() {
        // Create dummy dialog to cover the screen
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.getWindow().setWindowAnimations(R.style.dialog_animation);
        dialog.getWindow().setDimAmount(0f);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        // The window is shown while not focusable, copies the activity's system UI visibility, and
        // only then becomes focusable; updateViewLayout applies the changed attributes to the
        // window already on screen.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();

        dialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        WindowManager windowManager
                = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        windowManager
                .updateViewLayout(dialog.getWindow().getDecorView(), dialog.getWindow().getAttributes());

        // Prepare background
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The thread only posts back to the UI thread, so capture and blur run there
                // later, once the current UI work finishes.
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Blur background
                        Bitmap image = AndroidUtils.captureScreen(getActivity());
                        Bitmap blurredImage = AndroidUtils.blurBitmap(image, TAppAndroPos.getInstance().getBlurDialogRadius(), getActivity());

                        // Prepare transition effect
                        ColorDrawable colorDrawable = new ColorDrawable(android.graphics.Color.TRANSPARENT);
                        BitmapDrawable backgroundDrawable = new BitmapDrawable(getActivity().getResources(), blurredImage);
                        TransitionDrawable crossfader = new TransitionDrawable(new Drawable[]{colorDrawable, backgroundDrawable});

                        // Apply
                        crossfader.setCrossFadeEnabled(true);
                        // Crossfades from transparent to the blurred bitmap; startTransition(0)
                        // with zero duration shows the blurred image at once.
                        dialog.getWindow().setBackgroundDrawable(crossfader);
                        // Run transition effect
                        crossfader.startTransition(0);
                    }
                });
            }
        }).start();

    }

    private String getTitle() {
        return title;
    }

    /**
     * Width -1 is MATCH_PARENT, so the expanded search field takes the width the hidden title
     * leaves free.
     */
    private void onSearchExpanded(final TextView title, final SearchView searchView, final View v) {
        title.setVisibility(View.GONE);
        searchView.getLayoutParams().width = -1;
        showSoftInputFlags(getDialog().getWindow());
    }

    /**
     * Restores the title and the wrap-content width; returning false lets SearchView carry out its
     * default collapse.
     */
    private static boolean onSearchCollapsed(final TextView title, final SearchView searchView) {
        title.setVisibility(View.VISIBLE);
        searchView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        return false;
    }

    private void setupTitleBar(View view) {
        final TextView titleTv = (TextView) view.findViewById(R.id.title_text);
        titleTv.setText(title);
        if (isTerminalModelKeyboard()) {
            titleTv.setTextColor(getResources().getColor(R.color.k17_col_darkgray));
        }
        final SearchView searchView = (SearchView) view.findViewById(R.id.title_search_view);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // False leaves submit to SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing filters the adapter only when it implements Filterable, as any
                // ArrayAdapter such as FileListAdapter does; other adapters ignore the query.
                if (adapter instanceof Filterable) {
                    Filterable filterableListAdapter = (Filterable) adapter;
                    filterableListAdapter.getFilter().filter(newText);
                }
                return true;
            }
        });

        // On this one device type a click only expands the search field, and the title is neither
        // hidden nor restored.
        if (AppContext.getInstance().getDeviceProfile().getDeviceType().isOneOf(DeviceType.SunmiPortrait)) {
            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchView.setIconified(false);
                }
            });
        } else {
            searchView.setOnSearchClickListener((v) -> onSearchExpanded(titleTv, searchView, v));
            searchView.setOnCloseListener(() -> onSearchCollapsed(titleTv, searchView));
        }
    }

    /**
     * Odświeża tytuł na dialogu
     */
    public void updateTitle() {
        // With the toolbar on and the classic title bar present, that bar is hidden. Otherwise a
        // title view gets the title, or an empty title hides the bar instead; without a title
        // view, the title goes to the dialog window.
        View titleBar = contentView.findViewById(R.id.lt_dialog_mem_titleBar);
        if (!useTitleToolbar || titleBar == null) {
            TextView title = (TextView) contentView.findViewById(R.id.lt_dlgrp_title);
            if (title != null) {
                if (!"".equals(getTitle())) {
                    title.setText(getTitle());
                } else {
                    if (titleBar != null) {
                        titleBar.setVisibility(View.GONE);
                    }
                }
            } else {
                if (getDialog() != null) {
                    getDialog().setTitle(getTitle());
                }
            }
        } else {
            titleBar.setVisibility(View.GONE);
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        int layoutId = AndroidUtils.resolveThemeAttr(getActivity().getTheme(), layoutResId);
        contentView = getActivity().getLayoutInflater().inflate(layoutId, null, false);

        setCancelable(true);

        // Both cancel buttons report the same way: cancelListener, then onCancelled with the
        // fragment tag as title, then dismiss. dlg_mem_btnOk must exist here, while
        // lt_dlgrp_btnExit and dlg_mem_space are optional.
        if (cancelable) {
            Button btnCancel = (Button) contentView.findViewById(R.id.dlg_mem_btnCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (cancelListener != null) {
                        cancelListener.onCancel(null);
                    }

                    if (selectionListener != null) {
                        selectionListener.onCancelled(getTag());
                    }

                    cancelNotified = true;
                    dismiss();
                }
            });

            Button btnCancelKeyboard = (Button) contentView.findViewById(R.id.lt_dlgrp_btnExit);
            if (btnCancelKeyboard != null) {
                btnCancelKeyboard.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (cancelListener != null) {
                            cancelListener.onCancel(null);
                        }

                        if (selectionListener != null) {
                            selectionListener.onCancelled(getTag());
                        }

                        cancelNotified = true;
                        dismiss();
                    }
                });
            }

            Button okButton = (Button) contentView.findViewById(R.id.dlg_mem_btnOk);
            okButton.setVisibility(View.GONE);

            View dlgSpace = contentView.findViewById(R.id.dlg_mem_space);
            if (dlgSpace != null) {
                dlgSpace.setVisibility(View.GONE);
            }
        }

        // The layout must hold a view with listViewId; clicks come back to onItemClick.
        listView = (AbsListView) (contentView.findViewById(listViewId));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // The backdrop is shown before this dialog is built, so this dialog opens above it.
        if (TAppAndroPos.getInstance().isBlurDialogBackground()) {
            showBlurredBackground();
        }

        Dialog newDialog;
        // Any touch while a view holds focus hides the soft keyboard before normal dispatch.
        newDialog = new Dialog(getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                if (getCurrentFocus() != null) {
                    hideSoftInput(this);
                }
                return super.dispatchTouchEvent(event);
            }
        };

        newDialog.setCancelable(cancelable);
        if (cancelable) {
            newDialog.setOnCancelListener(this);
        }

        // The toolbar replaces the older title bar except on keyboard terminal models, and its
        // search is wired in setupTitleBar.
        if (useTitleToolbar) {
            if (!isTerminalModelKeyboard()) {
                contentView.findViewById(R.id.su1_dialog_title_bar).setVisibility(View.GONE);
            }
            View v = contentView.findViewById(R.id.title_toolbar);
            v.setVisibility(View.VISIBLE);
            setupTitleBar(v);
        }

        // Runs after the toolbar choice, since updateTitle hides the classic bar when the toolbar
        // is on.
        updateTitle();

        // A transparent window background leaves only the layout's own background visible, except
        // on keyboard terminal models.
        if (!isTerminalModelKeyboard()) {
            newDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        // requestWindowFeature must come before setContentView, or the window rejects the feature
        // request.
        newDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        newDialog.setContentView(contentView);

        // Same order as the backdrop: show while not focusable, copy the activity's system UI
        // visibility, then clear the flag.
        newDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        newDialog.show();

        // The list or grid view found in the layout.
        final AbsListView listV = (AbsListView) contentView.findViewById(listViewId);

        newDialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        // With the toolbar, FLAG_ALT_FOCUSABLE_IM is cleared too, so the search field can use the
        // soft keyboard once the window is focusable.
        newDialog.getWindow().clearFlags(
                useTitleToolbar ? WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM :
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        );
        WindowManager windowManager
                = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        windowManager
                .updateViewLayout(newDialog.getWindow().getDecorView(), newDialog.getWindow().getAttributes());

        // Touching outside cancels only on keyboard terminal models.
        newDialog.setCanceledOnTouchOutside(isTerminalModelKeyboard());

        return newDialog;
    }

    /**
     * Back dismisses without a cancel: onDismiss still calls cancelListener, but onCancelled is
     * not called.
     */
    @Override
    protected void onBackPressed() {
        //Wciśnięcie klawisza Back zamyka to okienko
        dismiss();
    }

    /**
     * Enter is ignored; only an item click makes a choice.
     */
    @Override
    protected void onEnterPressed() {
    }

    @Override
    public void onDestroyView() {
        // On a retained instance, a null dismiss message keeps view teardown from running
        // onDismiss, which would report a cancel.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
        // The backdrop dialog is separate from the fragment's dialog, so it has to be dismissed
        // here.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * onCancelled is called here without a null check, so cancelable dialogs need a non-null
     * selectionListener.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Listeners hear cancel through onCancelled, and cancelListener hears it through
        // onDismiss.
        selectionListener.onCancelled(getTag());
        super.onCancel(dialog);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Treats any dialog button click as a cancel, reporting the fragment tag.
        selectionListener.onCancelled(getTag());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismiss, also after a selection (callers release the screen here), unless a
        // cancel button has already reported it.
        if (cancelListener != null && !cancelNotified) {
            cancelListener.onCancel(null);
        }
        hideSystemUiIfAllowed(getActivity().getWindow());
        super.onDismiss(dialog);
    }

    /**
     * Handles item selection
     *
     * @param adapterView adapter, w którym nastąpiło zdarzenie
     * @param view element widoku
     * @param position pozycja elementu
     * @param id ID elementu
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The fragment tag is passed as title. FileSelectionListener, for example, refills its
        // FileListAdapter with a chosen directory and returns false unless onDirectorySelected
        // asks to close.
        attachKeyboardManager();
        if (selectionListener.onItemChosen(getTag(), adapterView, view, position, id)) {
            //Domyślnie okienko zamykane jest po wybraniu elementu z listy
            dismiss();
        } else {
            // Staying open undoes the keyboard-manager attach and scrolls back to the first item,
            // which below the root is a reloaded directory's '..' entry.
            detachKeyboardManager();
            listView.setSelection(0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Two device types stretch the dialog, passing 8 and 6 respectively; listView is already
        // set because the dialog is created before onStart.
        final DeviceTypeDetector profile = TAppAndroPos.getInstance().getDeviceProfile();
        // Stretch this dialog on these devices
        if (profile.getDeviceType().isOneOf(DeviceType.K30_NextPro)) {
            stretchDialog(listView, getDialog(), 8);
        } else if (profile.getDeviceType().isOneOf(DeviceType.K31_OnePro)) {
            stretchDialog(listView, getDialog(), 6);
        }
    }

}
