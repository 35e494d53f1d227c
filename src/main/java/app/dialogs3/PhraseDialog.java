/*
 * A text-entry dialog for a phrase of one PhraseType that can also pick from, and add to, the
 * phrases stored in the database. Typing enables a save button, which checks on a worker thread
 * whether the text is already stored and stores it after a yes/no question. The list button loads
 * stored phrases on another worker thread into an adapter shown in a SelectionDialogFragment, and
 * choosing one copies it into the input. OK sends the text to onSuccess, while a dismissal through
 * dismiss() sends onFailure(null).
 */
package app.dialogs3;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;

import app.catalog.ProductGroupList;
import app.catalog.Phrase;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.fileselect.IconItem;
import app.fileselect.IconItemAdapter;
import app.fileselect.SelectionDialogFragment;
import android.util.Pair;
import app.ui.AppContext;
import app.util.AndroidUtils;
import app.util.ResultCallback;

import java.util.ArrayList;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AlertService;

public class PhraseDialog extends MemDialogBase {
    private final ResultCallback callback;
    private final Phrase.PhraseType phraseGroup;
    private final String initialText;
    private final String hintText;
    private final String titleText;
    private EditText phraseInput;
    private ImageButton savePhraseButton;
    private boolean refreshOnDismiss;

    public PhraseDialog(Phrase.PhraseType phraseGroup, String titleText, String text, String hint,
                        DialogInterface.OnCancelListener cancelListener, ResultCallback callback, boolean refreshOnDismiss) {
        this.phraseGroup = phraseGroup;
        this.callback = callback;
        this.initialText = text;
        this.hintText = hint;
        this.titleText = titleText;
        this.cancelListener3 = cancelListener;
        this.refreshOnDismiss = refreshOnDismiss;
    }

    /**
     * Builds a phrase of this dialog's group from the current input and passes it to
     * countByCategory with false.
     */
    private void saveNewPhrase() throws DatabaseException {
        Phrase newPhrase = new Phrase();
        newPhrase.setType(phraseGroup);
        newPhrase.setText(phraseInput.getText().toString());
        TAppAndroPos.getInstance().getDatabase2().countByCategory(newPhrase, false);
    }

    /**
     * Returns the adapter items and their texts in the same order; with no stored phrases the
     * items hold one invisible placeholder while the text list stays empty, which makes
     * onItemChosen ignore taps.
     */
    private Pair<IconItem[], ArrayList<String>> loadPhraseItems() throws DatabaseException {
        final PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
        ProductGroupList phrases = db.getPhrases(false, true, false, null, phraseGroup);
        ArrayList<String> itemNames = new ArrayList<>();
        IconItem[] items = new IconItem[phrases.size()];
        for (int i = 0; i < phrases.size(); i++) {
            final String name = phrases.get(i).getText();
            itemNames.add(name);
            items[i] = new IconItem(null, name);
        }

        if (itemNames.isEmpty())
            items = new IconItem[] { new IconItem(0, getString(R.string.lt_dialog_mem_ps_nodescriptions)).setVisible(false) };

        return new Pair<IconItem[], ArrayList<String>>(items, itemNames);
    }

    /**
     * Runs on the worker thread started by onSaveClicked and uses askQuestion's answer directly.
     * Text already among the group's phrases only produces a message, and new text is stored only
     * after YES. Errors are logged and shown to the user.
     */
    private void checkAndAddPhrase() {
        final AlertService alertService = AppContext.getAlertService();
        final PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
        try {
            final String text = phraseInput.getText().toString();
            final ProductGroupList phrases = db.getPhrases(false, true, false, null, phraseGroup);
            final Object foundPhrase = phrases.findByCode(text);

            if (foundPhrase == null) {
                if (alertService.askQuestion(getActivity(), R.string.lt_dialog_mem_ps_adddesc_title,
                        R.string.lt_dialog_mem_ps_adddesc_question, true)
                        == AlertService.DialogResult.YES)
                    saveNewPhrase();
            } else
                alertService.showMessage(getActivity(), R.string.lt_dialog_mem_ps_adddesc_title,
                        R.string.lt_dialog_mem_ps_adddesc_exists);
        } catch (Exception e) {
            AppContext.getLogger().logException(Level.SEVERE, e.getMessage(), e);
            alertService.showExceptionRes(getActivity(), R.string.lt_dialog_mem_ps_adddesc_error, e);
        }
    }

    /**
     * Replaces all adapter contents; loadPhrasesInto posts it to the UI thread.
     */
    private static void refreshAdapter(final IconItemAdapter iconsAdapter, final IconItem[] items) {
        iconsAdapter.clear();
        iconsAdapter.addAll(items);
        iconsAdapter.notifyDataSetChanged();
    }

    /**
     * Runs on the loader thread: the texts are appended to the list shared with the selection
     * listener, and the adapter swap is posted to the UI thread.
     */
    private void loadPhrasesInto(final ArrayList<String> phrases, final IconItemAdapter iconsAdapter) {
        try {
            final Pair<IconItem[], ArrayList<String>> loaded = loadPhraseItems();
            final IconItem[] items = loaded.first;
            if (loaded.second != null)
                phrases.addAll(loaded.second);
            if (items != null && items.length > 0)
                getActivity().runOnUiThread(() -> refreshAdapter(iconsAdapter, items));
            else
                AppContext.getAlertService().showInfo(getActivity(), R.string.lt_dialog_mem_goi_nodescriptions);
        } catch (Exception e) {
            AppContext.getLogger().logException(Level.SEVERE, e.getMessage(), e);
        }
    }

    private void onSaveClicked(View ignored) {
        Thread savePhraseThread = new Thread(() -> checkAndAddPhrase());
        savePhraseThread.start();
    }

    private void onShowPhrasesClicked(View v) {
        // Without an attached activity there is no theme or fragment manager to use, so nothing is
        // shown.
        if (getActivity() == null)
            return;

        int mRowResId = AndroidUtils.resolveThemeAttr(getActivity().getTheme(), R.attr.alt_rowlayout_dialogsel_stringlist_big);
        final String loadingPleaseWaitTitle = getString(R.string.lt_dialog_mem_ps_loadingdescs);
        final IconItem loadingIcon = new IconItem(0, loadingPleaseWaitTitle).setVisible(false);
        // The adapter starts with an invisible loading entry, which the loader later replaces.
        final IconItemAdapter iconsAdapter = new IconItemAdapter(getContext(), mRowResId, loadingIcon);
        final ArrayList<String> phrases = new ArrayList<>();
        // The loader starts before the dialog is shown, so items may arrive while it is already
        // open.
        Thread loader = new Thread(() -> loadPhrasesInto(phrases, iconsAdapter));
        loader.start();

        final SelectionDialogFragment.SelectionListener listener = new SelectionDialogFragment.SelectionListener() {
            @Override
            public boolean onItemChosen(String tag, AdapterView<?> adapterView, View view, int itemId, long rowId) {
                // itemId indexes the text list, which follows the adapter order; an empty list,
                // while loading or with no phrases, returns false and leaves the input unchanged.
                if (phrases.size() > 0) {
                    final String text = phrases.get(itemId);
                    AppContext.getLogger().logMessage(Level.INFO, "Wybrano frazę z listy zapisanych: " + text);
                    phraseInput.setText(text);
                    return true;
                } else
                    return false;
            }

            @Override
            public void onCancelled(String tag) {
                onResult();
            }
        };

        final SelectionDialogFragment selectionDlg = new SelectionDialogFragment(getString(R.string.lt_dialog_mem_goi_selectDesc),
                false, iconsAdapter, listener, true, null);

        selectionDlg.show(getParentFragmentManager(), "TAG_DESCRIPTION_SELECTION");
    }

    /**
     * Every dismissal through this method reports onFailure(null); onOk calls super.dismiss()
     * instead, so an accepted text is not followed by a failure.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (callback != null)
            callback.onFailure(null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppContext.getLogger().logMessage(Level.INFO, "Wyświetlenie okienka wpisywania frazy/komentarza");

        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // contentView is used only after super.onCreateDialog, which is why these lookups come
        // after it.
        final ImageButton btnShow = (ImageButton) this.contentView.findViewById(R.id.lt_dialog_mem_btnDescriptions);
        this.savePhraseButton = (ImageButton) this.contentView.findViewById(R.id.lt_dialog_mem_ps_btnSaveDescription);
        this.phraseInput = (EditText) this.contentView.findViewById(R.id.lt_dialog_mem_goi_etOrderDesc);

        if (initialText != null)
            this.phraseInput.setText(initialText);
        if (hintText != null)
            this.phraseInput.setHint(hintText);
        attachFocusTouch(this.phraseInput);
        this.phraseInput.setOnFocusChangeListener(this);
        // The watcher is added after the initial text is set, so that text does not enable saving;
        // the button starts disabled below and enables on the first edit.
        this.phraseInput.addTextChangedListener(new PhraseTextWatcher());
        this.dirty = false;

        this.phraseInput.requestFocus();
        btnShow.setOnClickListener(this::onShowPhrasesClicked);
        this.savePhraseButton.setOnClickListener(this::onSaveClicked);
        this.savePhraseButton.setEnabled(false);
        return dialog;
    }

    @Override
    public void onStop() {
        super.onStop();
        Activity activity = getActivity();
        // With refreshOnDismiss, stopping the dialog registers a hosting ActivityKeyHandler
        // activity with the special key handler.
        if (refreshOnDismiss && activity instanceof ActivityKeyHandler)
            TAppAndroPos.getInstance().getSpecialKeyHandler().addListener((ActivityKeyHandler) activity);
    }

    @Override
    protected int getLayoutId() {
        // Returns a theme attribute id rather than a layout id.
        return R.attr.alt_dialog_phraseselect;
    }

    @Override
    protected String getTitle() {
        return this.titleText;
    }

    @Override
    protected void onOk() {
        // With no callback, OK does nothing and the dialog stays open.
        if (callback != null) {
            final String text = this.phraseInput.getText().toString();
            AppContext.getLogger().logMessage(Level.INFO, "Akceptacja okienka frazy/komentarza: " + text);
            callback.onSuccess(text);
            super.dismiss();
        }
    }

    private class PhraseTextWatcher extends MemDialogBase.TextChangeWatcher {

        private PhraseTextWatcher() {
            super();
        }

        @Override
        public void afterTextChanged(Editable editable) {
            super.afterTextChanged(editable);
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            super.beforeTextChanged(charSequence, i, i2, i3);
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            super.onTextChanged(charSequence, i, i2, i3);
            final TAppAndroPos app = TAppAndroPos.getInstance();
            // While an exchange is needed, the main screen is not shown and the mode is not
            // PCMarket, the save button keeps its current state.
            if (app.isExchangeNeeded() && !app.isMainShown()
                    && app.getConnectionMode() != TAppAndroPos.ConnectionMode.PCMarket) return;

            // Any non-empty text, even one character, enables saving; clearing the input disables
            // it.
            savePhraseButton.setEnabled(charSequence.length() > 0);
        }
    }
}
