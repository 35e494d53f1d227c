/*
 * Spinner listener for the phrase type: it runs the base SpinnerListener handling and then updates
 * the phrase dialog's price-level row.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.view.View;
import android.widget.AdapterView;

class PhraseTypeListener extends MemDialogBase.SpinnerListener {

  final PhraseDialog phraseDialog;

  PhraseTypeListener(PhraseDialog phraseDialog) {
    // SpinnerListener is an inner class of MemDialogBase, so this qualified super call makes
    // phraseDialog its enclosing instance.
    phraseDialog.super();
    this.phraseDialog = phraseDialog;
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    super.onItemSelected(parent, view, position, id);
    phraseDialog.updatePriceLevelVisibility();
  }
}
