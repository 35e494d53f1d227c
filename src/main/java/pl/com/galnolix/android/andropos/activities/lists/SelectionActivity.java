/*
 * Base for list activities whose content is filtered by two checkboxes. Subclasses assign both
 * boxes and implement applySelection, which receives their checked states and a reference value: 0
 * after a checkbox change and -1 from refresh(), which moves to the UI thread when needed. While
 * resumed, the activity is registered as an observer on the application's data exchange hub.
 * openCount guards against repeated entries until onResult or onCancel resets it.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import datasync.ActivityObserverHub;

import app.util.ResourceProvider;

import app.dialogs3.DialogResultListener;

import pl.com.galnolix.android.andropos.activities.ActivityBase2;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public abstract class SelectionActivity extends ActivityBase2 implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ResourceProvider, DialogResultListener {

    /**
     * Returned as the SelectAction extra together with RESULT_CANCELED when back closes the
     * activity.
     */
    protected int selectAction = 1;
    /**
     * Liczba wywolan {@link #enterOnce()} od ostatniego {@link #onResult()}.
     */
    protected int openCount = 0;

    /**
     * Both boxes must be assigned by the subclass before readSelection, refresh or
     * MutualCheckListener run.
     */
    protected CheckBox firstCheckBox;
    protected CheckBox secondCheckBox;

    /**
     * Zlicza wejscia.
     *
     * @return true gdy to pierwsze wejscie
     */
    public boolean enterOnce() {
        // After a reset the first call returns true, and a second call returns false until
        // onResult sets openCount to 0.
        ++openCount;
        return (openCount == 1);
    }

    public class SelectionResult {

        final boolean firstChecked;
        final boolean secondChecked;

        protected SelectionResult(boolean firstChecked, boolean secondChecked) {
            this.firstChecked = firstChecked;
            this.secondChecked = secondChecked;
        }
    }

    protected SelectionResult readSelection() {
        return new SelectionResult(firstCheckBox.isChecked(), secondCheckBox.isChecked());
    }

    protected abstract void applySelection(SelectionResult selection, int ref);

    /**
     * May be called off the main thread; applySelection reads the checkboxes, so it runs directly
     * on the main thread and is posted there otherwise.
     */
    @Override
    public void refresh() {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            applySelection(readSelection(), -1);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    applySelection(readSelection(), -1);
                }
            });
        }
    }

    /**
     * Pilnuje, aby zawsze byl zaznaczony co najmniej jeden z dwoch checkboxow.
     */
    protected class MutualCheckListener implements CompoundButton.OnCheckedChangeListener {

        /**
         * If a change leaves both boxes unchecked, the other box is checked with its listener
         * detached, so setChecked does not re-enter this method. For example, with only the first
         * box checked, unchecking it checks the second. The selection is then applied once with
         * reference 0.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            boolean firstChecked = firstCheckBox.isChecked();
            boolean secondChecked = secondCheckBox.isChecked();
            if (!firstChecked && !secondChecked) {
                if (buttonView == firstCheckBox) {
                    secondCheckBox.setOnCheckedChangeListener(null);
                    secondCheckBox.setChecked(true);
                    secondCheckBox.setOnCheckedChangeListener(this);
                }
                if (buttonView == secondCheckBox) {
                    firstCheckBox.setOnCheckedChangeListener(null);
                    firstCheckBox.setChecked(true);
                    firstCheckBox.setOnCheckedChangeListener(this);
                }
            }
            applySelection(readSelection(), 0);
        }
    }

    protected SelectionActivity() {
        super();
    }

    /**
     * Reakcja na nacisniecie klawisza Back.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("SelectAction", selectAction);
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Reakcja na nacisniecie przycisku anulowania. Prowadzi do wolania metody
     * {@link #onBackPressed}.
     *
     * @param v referencja na klikniety {@link android.view.View View}
     */
    public void onBtnCancel(View v) {
        onBackPressed();
    }

    /**
     * A cancelled dialog counts as a result, so enterOnce returns true again.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        onResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Wyrejestrowuje aktywnosc z wydawcy.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The hub may be null here, as it may be in onResume.
        ActivityObserverHub discountRules = TAppAndroPos.getInstance().getDataExchange();
        if (discountRules != null) {
            discountRules.removeObserver(this);
        }
    }

    /**
     * Rejestruje aktywnosc w wydawcy.
     */
    @Override
    public void onResume() {
        super.onResume();
        ActivityObserverHub discountRules = TAppAndroPos.getInstance().getDataExchange();
        if (discountRules != null) {
            discountRules.addObserver(this);
        }
    }

    @Override
    public void onResult() {
        openCount = 0;
    }
}
