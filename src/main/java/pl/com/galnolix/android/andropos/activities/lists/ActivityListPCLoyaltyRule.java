/*
 * Lists loyalty and price rules from the POS database, filtered by search text, two active-state
 * checkboxes and a set of rule-type checkboxes. Every filter change goes readSelection, which
 * snapshots the filter as a RuleFilter, then applySelection, which shows a delayed spinner and
 * starts LoadRulesTask on a new thread. That task queries the database and posts ApplyCursorTask
 * back to the UI thread to swap the cursor in RuleListAdapter. The adapter finds columns by name
 * and strikes through the text of inactive rows. Tapping a row loads the full rule and opens it in
 * LoyaltyRuleDialog. Hardware keys reach the screen through a NumericKeypad, which is registered
 * with the app's SpecialKeyHandler in onResume and removed in onPause.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.cursoradapter.widget.ResourceCursorAdapter;

import java.util.ArrayList;
import java.util.List;

import app.db.PosDatabase;
import app.dialogs3.KeyEventListener;
import app.dialogs3.NumericKeypad;
import app.dialogs3.SpecialKeyHandler;
import app.filter.CommonFilter;
import app.filter.Filter;
import app.filter.PointsRuleFilter;
import app.loyalty.AbstractRule;
import app.loyalty.PromoRules;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.util.AndroidUtils;
import app.util.ResourceProvider;
import fiscal.text.StringUtils;
import ui.progress.ProgressDialogReporter;

import net.cachapa.expandablelayout.ExpandableLayout;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * firstCheckBox, secondCheckBox, selectAction, enterOnce and onResult are used here without being
 * declared, so they are inherited from SelectionActivity.
 */
public class ActivityListPCLoyaltyRule extends SelectionActivity {

    /**
     * Package-private because ApplyCursorTask reaches rulesList and adapter through its activity
     * reference to swap the cursor and set the selection.
     */
    ListView rulesList;
    RuleListAdapter adapter;

    /**
     * Holds the name filter text, and is also the target field of the NumericKeypad created in
     * onResume.
     */
    private EditText searchEdit;
    /**
     * Each rule-type checkbox adds one or two type codes in buildCriteria and triggers a reload
     * when toggled; the clear button sets them all back to checked.
     */
    private CheckBox checkRabatNaNajtansze;
    private CheckBox checkTowaryPlusGratis;
    private CheckBox checkRabatZaWielopak;
    private CheckBox checkRabatOdWartosciPar;
    private CheckBox checkRabatOdIlosciTow;
    private CheckBox checkZestawZaKwote;
    private CheckBox checkKuponKwotowy;
    private CheckBox checkKuponProcentowy;
    private CheckBox checkKomunikatDlaKasjera;
    private CheckBox checkKomunikatDlaKlienta;
    private CheckBox checkRabatZaPunkty;
    private CheckBox checkPlatnoscPunktami;
    private CheckBox checkKuponRabatowyPunktowy;
    private CheckBox checkBonRabatowyPunktowy;
    private CheckBox checkBonPlatniczy;
    private CheckBox checkKuponRabatowy;
    private CheckBox checkSprzedazLimitowana;
    private CheckBox checkSprzedazLimitowanaNaKonto;

    /**
     * Collapsible panels that hold the online and offline rule-type checkboxes, toggled by
     * onBtnShowRuleTypes.
     */
    private ExpandableLayout onlineRulesPanel;
    private ExpandableLayout offlineRulesPanel;

    /**
     * Decides whether readSelection keeps the search text and which hint the search box shows.
     */
    private FilterMode filterMode = FilterMode.BtnName;

    /**
     * Null until onCreate looks it up, so onCloseSlidingDrawer checks for null before closing it.
     */
    private SlidingDrawer drawer = null;

    /**
     * Created in onResume and set to null in onPause, so it exists only while the activity is
     * resumed.
     */
    private NumericKeypad keypad;

    private enum FilterMode {
        BtnClear, BtnName
    }

    /**
     * Each columnIndex is a slot in the adapter's columnIndexes array, not a cursor position; the
     * real cursor positions are looked up by column name in bindColumnIndexes.
     */
    private enum RuleColumn {
        RuleId(0),
        Name(1),
        Type(2),
        DateFrom(3),
        DateTo(4),
        IsActive(5),
        Priority(6);

        private final int columnIndex;

        RuleColumn(int columnIndex) {
            this.columnIndex = columnIndex;
        }
    }

    /**
     * In BtnName mode this marks the name button as activated and sets the matching hint; BtnClear
     * changes nothing on screen.
     */
    private void applyFilterMode() {
        View view = findViewById(R.id.acty_pr_filterName);
        switch (filterMode) {
            case BtnClear:
                break;
            case BtnName:
                view.setActivated(true);
                searchEdit.setHint(R.string.activity_cr_btnFilterHintName);
                break;
        }
    }

    /**
     * Returns at once. The spinner cannot be cancelled, and the ProgressDialogReporter wrapping it
     * goes to the loader, which (or its UI follow-up) releases it. A selectIndex below zero leaves
     * the list position alone after loading.
     */
    @Override
    protected void applySelection(SelectionActivity.SelectionResult selection, int selectIndex) {
        DelayedProgressDialog dialog = new DelayedProgressDialog(this);
        dialog.setTitle(R.string.app_progress_defaultMessage);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setDelay(500);
        dialog.showDelayed(this);
        ProgressDialogReporter reporter = new ProgressDialogReporter(dialog, this);

        // Each call starts a separate thread. The list shows whichever cursor ApplyCursorTask
        // applies last on the UI thread.
        new Thread(new LoadRulesTask(this, reporter, selection, selectIndex)).start();
    }

    @Override
    public ResourceProvider.ResourceType getType() {
        return ResourceProvider.ResourceType.rt09_customers;
    }

    /**
     * Takes the search text only in BtnName mode and treats empty text as no name filter. The code
     * filter is always empty, the search field is always prName and fetchAll is always false.
     * Example: "kupon" typed in BtnName mode gives nameFilter "kupon".
     */
    @Override
    protected RuleFilter readSelection() {
        PosDatabase.PriceRuleColumn prField = PosDatabase.PriceRuleColumn.prName;

        String nameValue = searchEdit.getText().toString();

        if (!nameValue.isEmpty()) {
            switch (filterMode) {
                case BtnClear:
                    nameValue = "";
                    break;
                case BtnName:
                    break;
            }
        } else
            nameValue = "";

        // These are the active and inactive checkboxes. They reach buildCriteria through the
        // SelectionResult constructor as firstChecked and secondChecked.
        boolean one = firstCheckBox.isChecked();
        boolean two = secondCheckBox.isChecked();

        return new RuleFilter(nameValue, "", prField, false, one, two);
    }

    /**
     * A non-static inner class. buildCriteria reads the activity's type checkboxes when it runs,
     * which is on the loader thread, not when readSelection builds the object.
     */
    class RuleFilter extends SelectionActivity.SelectionResult {

        final String nameFilter;
        final String codeFilter;
        final PosDatabase.PriceRuleColumn prField;
        final boolean fetchAll;

        private RuleFilter(String nameFilter, String codeFilter, PosDatabase.PriceRuleColumn prField, boolean fetchAll, boolean firstChecked, boolean secondChecked) {
            super(firstChecked, secondChecked);
            this.nameFilter = nameFilter;
            this.codeFilter = codeFilter;
            this.prField = prField;
            this.fetchAll = fetchAll;
        }

        /**
         * Always returns the active filter and the type filter, with the name filter first only
         * when text was given, so 2 or 3 entries. Example: name "abc" with only checkKuponKwotowy
         * checked gives ofName("%abc%"), ofActive(...) and ofTypes([1110, 1111]).
         */
        final Filter[] buildCriteria() {
            List<Filter> list = new ArrayList<>();

            if(!nameFilter.isEmpty()) {
                // The text is wrapped in % on both sides, so it is not matched only as a whole
                // name.
                list.add(PointsRuleFilter.ofName("%" + nameFilter + "%"));
            }

            // rule type codes selected by the type checkboxes
            List<Integer> types = new ArrayList<>();

            if(checkRabatNaNajtansze.isChecked()) types.add(1000);
            if(checkRabatZaWielopak.isChecked()) types.add(1003);
            if(checkRabatOdWartosciPar.isChecked()) types.add(1010);
            if(checkRabatOdIlosciTow.isChecked()) types.add(1020);
            if(checkZestawZaKwote.isChecked()) types.add(1030);
            if(checkTowaryPlusGratis.isChecked()) types.add(1001);
            // Some checkboxes stand for two type codes, and both are added.
            if(checkKuponProcentowy.isChecked()) {
                types.add(1120);
                types.add(1121);
            }
            if(checkKuponKwotowy.isChecked()) {
                types.add(1110);
                types.add(1111);
            }
            if(checkKomunikatDlaKasjera.isChecked()) types.add(1500);
            if(checkKomunikatDlaKlienta.isChecked()) types.add(1501);
            if(checkRabatZaPunkty.isChecked()) types.add(2065);
            if(checkPlatnoscPunktami.isChecked()) types.add(2066);
            if(checkKuponRabatowyPunktowy.isChecked()) types.add(2061);
            if(checkBonRabatowyPunktowy.isChecked()) types.add(2062);
            if(checkBonPlatniczy.isChecked()) {
                types.add(2070);
                types.add(2071);
            }
            if(checkKuponRabatowy.isChecked()) {
                types.add(2075);
                types.add(2076);
            }
            if(checkSprzedazLimitowana.isChecked()) types.add(2068);
            if(checkSprzedazLimitowanaNaKonto.isChecked()) types.add(2069);

            // no type selected: match nothing
            if(types.size() == 0) types.add(-1);

            list.add(CommonFilter.ofActive(firstChecked, secondChecked));
            list.add(PointsRuleFilter.ofTypes(types));

            return list.toArray(new Filter[list.size()]);
        }
    }

    ;

    /**
     * Shown under an empty fragment tag, so this code never looks the dialog up again by tag.
     */
    void openRuleDialog(PromoRules rule) {
        LoyaltyRuleDialog dialog = new LoyaltyRuleDialog();

        dialog.setRule(rule);

        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Reached from the filter buttons and from RuleKeyListener. The clear button sets active to
     * checked, inactive to unchecked, every type to checked, and empties the text. setChecked
     * fires the attached listeners only when a box changes state, so clearing after unchecking
     * types starts one reload per changed type box before the final reload below.
     */
    public void onBtnFilter(View view) {

        switch (view.getId()) {
            case R.id.acty_pr_filterClear:
                firstCheckBox.setChecked(true);
                secondCheckBox.setChecked(false);

                checkRabatNaNajtansze.setChecked(true);
                checkTowaryPlusGratis.setChecked(true);
                checkRabatZaWielopak.setChecked(true);
                checkRabatOdIlosciTow.setChecked(true);
                checkRabatOdWartosciPar.setChecked(true);
                checkZestawZaKwote.setChecked(true);
                checkKuponKwotowy.setChecked(true);
                checkKuponProcentowy.setChecked(true);
                checkKomunikatDlaKasjera.setChecked(true);
                checkKomunikatDlaKlienta.setChecked(true);
                checkRabatZaPunkty.setChecked(true);
                checkPlatnoscPunktami.setChecked(true);
                checkKuponRabatowyPunktowy.setChecked(true);
                checkBonRabatowyPunktowy.setChecked(true);
                checkBonPlatniczy.setChecked(true);
                checkKuponRabatowy.setChecked(true);
                checkSprzedazLimitowana.setChecked(true);
                checkSprzedazLimitowanaNaKonto.setChecked(true);

                searchEdit.setText("");
                break;
            case R.id.acty_pr_filterName:
                filterMode = FilterMode.BtnName;
                break;
            default:
                break;
        }

        // readSelection captures the text before the box is emptied on the last line, so the
        // filter still applies while the field comes back blank for the next entry.
        applyFilterMode();
        applySelection(readSelection(), 0);
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        searchEdit.setText("");
    }

    /**
     * Clicks from any other view return before the toggle.
     */
    public void onBtnShowRuleTypes(View view) {
        ExpandableLayout layout;

        switch (view.getId()) {
            case R.id.btnShowOfflineRulesType:
                layout = offlineRulesPanel;
                break;
            case R.id.btnShowOnlineRulesType:
                layout = onlineRulesPanel;
                break;
            default:
                return;
        }

        layout.toggle();
    }

    public void onCloseSlidingDrawer(View view) {

        if(drawer != null) {
            drawer.animateClose();
        }
    }

    /**
     * The theme supplies both the screen and row layouts through attributes. The checkboxes get
     * their first states before any listeners are attached, so setting them up does not start
     * loads. The single first load comes near the end with selectIndex -1.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int rowLayout = AndroidUtils.resolveThemeAttr(this.getTheme(),
                R.attr.alt_rowlayout_listpcloyaltyrule_line);
        int activityLayout = AndroidUtils.resolveThemeAttr(this.getTheme(),
                R.attr.alt_activity_listpcloyaltyrule);
        setContentView(activityLayout);

        // retrieve selection action.
        Intent intent = getIntent();
        // Defaults to 1 when the caller gave no extra. onItemClick puts the value into its result
        // Intent.
        selectAction = intent.getIntExtra("SelectAction", 1);

        rulesList = (ListView) findViewById(R.id.acty_pr_lvItems);
        // Starts with no cursor, so column indexes are bound only when ApplyCursorTask calls
        // changeCursor.
        adapter = new RuleListAdapter(this, rowLayout, null, false);
        rulesList.setAdapter(adapter);
        rulesList.setOnItemClickListener(this);
        rulesList.setEmptyView(findViewById(android.R.id.empty));

        drawer = (SlidingDrawer) findViewById(R.id.acty_cl_sd);

        onlineRulesPanel = (ExpandableLayout) findViewById(R.id.el_online_rule);
        offlineRulesPanel = (ExpandableLayout) findViewById(R.id.el_offline_rule);

        searchEdit = (EditText) findViewById(R.id.acty_pr_etContext);
        // Only the keyboard's search action reloads and hides the keyboard. Other actions return
        // false and get the default editor handling.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_SEARCH) {
                    applySelection(readSelection(), 0);
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        firstCheckBox = (CheckBox) findViewById(R.id.acty_pr_cbActiveYes);
        secondCheckBox = (CheckBox) findViewById(R.id.acty_pr_cbActiveNo);

        checkRabatNaNajtansze = (CheckBox) findViewById(R.id.acty_ListPCL_RuleType_RabatNaNajtansze);
        checkTowaryPlusGratis = (CheckBox) findViewById(R.id.acty_ListPCL_RuleType_TowaryPlusGratis);
        checkRabatZaWielopak = (CheckBox) findViewById(R.id.acty_ListPCL_RuleType_RabatZaWielopak);
        checkRabatOdWartosciPar = (CheckBox) findViewById(R.id.acty_ListPCL_RuleType_RabatOdWartosciPar);
        checkRabatOdIlosciTow = (CheckBox) findViewById(R.id.acty_ListPCL_RuleType_RabatOdIlosciTow);
        checkZestawZaKwote = (CheckBox) findViewById(R.id.acty_ListPCL_RuleType_ZestawZaKwote);
        checkKuponKwotowy = (CheckBox) findViewById(R.id.acty_ListPCL_RuleType_KuponKwotowy);
        checkKuponProcentowy = (CheckBox) findViewById(R.id.acty_ListPCL_RuleType_KuponProcentowy);
        checkKomunikatDlaKasjera = (CheckBox) findViewById(R.id.acty_ListPCL_RuleType_KomunikatDlaKasjera);
        checkKomunikatDlaKlienta = (CheckBox) findViewById(R.id.acty_ListPCL_RuleType_KomunikatDlaKlienta);
        checkRabatZaPunkty = (CheckBox) findViewById(R.id.acty_prType_RabatZaPunkty);
        checkPlatnoscPunktami = (CheckBox) findViewById(R.id.acty_prType_PlatnoscPunktami);
        checkKuponRabatowyPunktowy = (CheckBox) findViewById(R.id.acty_prType_KuponRabatowyPunktowy);
        checkBonRabatowyPunktowy = (CheckBox) findViewById(R.id.acty_prType_BonRabatowyPunktowy);
        checkBonPlatniczy = (CheckBox) findViewById(R.id.acty_prType_BonPlatniczy);
        checkKuponRabatowy = (CheckBox) findViewById(R.id.acty_prType_KuponRabatowy);
        checkSprzedazLimitowana = (CheckBox) findViewById(R.id.acty_prType_SprzedazLimitowana);
        checkSprzedazLimitowanaNaKonto = (CheckBox) findViewById(R.id.acty_prType_SprzedazLimitowanaNaKonto);

        // Done before the listeners are attached below, so these calls do not trigger a reload.
        firstCheckBox.setChecked(true);
        secondCheckBox.setChecked(false);

        applyFilterMode();

        MutualCheckListener listener = new MutualCheckListener();
        firstCheckBox.setOnCheckedChangeListener(listener);
        secondCheckBox.setOnCheckedChangeListener(listener);

        RuleTypeCheckListener rtListener = new RuleTypeCheckListener();
        checkRabatNaNajtansze.setOnCheckedChangeListener(rtListener);
        checkTowaryPlusGratis.setOnCheckedChangeListener(rtListener);
        checkRabatZaWielopak.setOnCheckedChangeListener(rtListener);
        checkRabatOdWartosciPar.setOnCheckedChangeListener(rtListener);
        checkRabatOdIlosciTow.setOnCheckedChangeListener(rtListener);
        checkZestawZaKwote.setOnCheckedChangeListener(rtListener);
        checkKuponKwotowy.setOnCheckedChangeListener(rtListener);
        checkKuponProcentowy.setOnCheckedChangeListener(rtListener);
        checkKomunikatDlaKasjera.setOnCheckedChangeListener(rtListener);
        checkKomunikatDlaKlienta.setOnCheckedChangeListener(rtListener);
        checkRabatZaPunkty.setOnCheckedChangeListener(rtListener);
        checkPlatnoscPunktami.setOnCheckedChangeListener(rtListener);
        checkKuponRabatowyPunktowy.setOnCheckedChangeListener(rtListener);
        checkBonRabatowyPunktowy.setOnCheckedChangeListener(rtListener);
        checkBonPlatniczy.setOnCheckedChangeListener(rtListener);
        checkKuponRabatowy.setOnCheckedChangeListener(rtListener);
        checkSprzedazLimitowana.setOnCheckedChangeListener(rtListener);
        checkSprzedazLimitowanaNaKonto.setOnCheckedChangeListener(rtListener);

        // Keeps the soft keyboard from opening on its own; the screen is meant to be driven by
        // buttons and hardware keys.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        applySelection(readSelection(), -1);

        // Only warns; the rules are still listed when loyalty is off.
        if(!TAppAndroPos.getInstance().isLoyaltyEnabled()){
            AppContext.getAlertService().showWarning(this, getString(R.string.app_ActivityListPCLoyaltyRule_Uwaga), getString(R.string.app_ActivityListPCLoyaltyRule_Wykorzystanie_regul_rabatowaych_PC_Loyalty_wymaga_zmiany_konfiguracji));
        }

        // Without an active extension, the button that opens the online rule-type panel is removed
        // from the layout.
        if(!TAppAndroPos.getInstance().hasActiveExtension()){
            findViewById(R.id.btnShowOnlineRulesType).setVisibility(View.GONE);
        }

        // When hasOeLoyaltyService is true and hasActiveExtension is false, the offline rule-type
        // panel starts expanded.
        if(TAppAndroPos.getInstance().hasOeLoyaltyService() && !TAppAndroPos.getInstance().hasActiveExtension()){
            offlineRulesPanel.toggle();
        }
    }

    /**
     * newView inflates a row and caches its TextViews in a RuleRowHolder tag. bindView fills that
     * holder from the current cursor row.
     */
    class RuleListAdapter extends ResourceCursorAdapter {

        private class RuleRowHolder {
            private TextView ruleIdView;
            private TextView nameView;
            private TextView typeView;
            private TextView priorityView;
            private TextView dateFromView;
            private TextView dateToView;
        }

        /**
         * Cursor column positions by RuleColumn slot, rebuilt on every cursor change.
         * getColumnIndex gives -1 for a column the cursor lacks.
         */
        private int[] columnIndexes = new int[RuleColumn.values().length];
        private final int rowLayoutId;

        private RuleListAdapter(Context context, int layId, Cursor c, boolean autoRequery) {
            super(context, layId, c, autoRequery);
            this.rowLayoutId = layId;
            if (c != null)
                bindColumnIndexes(c);
        }

        /**
         * The query's Date1 and Date2 columns fill the DateFrom and DateTo slots.
         */
        private void bindColumnIndexes(Cursor cursor) {
            columnIndexes[RuleColumn.RuleId.columnIndex] = cursor.getColumnIndex("RuleId");
            columnIndexes[RuleColumn.Name.columnIndex] = cursor.getColumnIndex("Name");
            columnIndexes[RuleColumn.Type.columnIndex] = cursor.getColumnIndex("Type");
            columnIndexes[RuleColumn.DateFrom.columnIndex] = cursor.getColumnIndex("Date1");
            columnIndexes[RuleColumn.DateTo.columnIndex] = cursor.getColumnIndex("Date2");
            columnIndexes[RuleColumn.IsActive.columnIndex] = cursor.getColumnIndex("IsActive");
            columnIndexes[RuleColumn.Priority.columnIndex] = cursor.getColumnIndex("Priority");
        }

        /**
         * Sets or clears only the strike-through bit and keeps the other paint flags. Rows are
         * recycled, so a row struck for an inactive rule must be cleared when it later shows an
         * active one.
         */
        private void setStrikeThrough(TextView v, boolean strikeThrough) {
            if (v != null)
                v.setPaintFlags(strikeThrough ? v.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG : v.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }

        /**
         * A new query result may order its columns differently, so the indexes are looked up again
         * after every swap.
         */
        @Override
        public void changeCursor(Cursor newCursor) {
            super.changeCursor(newCursor);
            bindColumnIndexes(newCursor);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The holder was stored by newView under the same tag id, so every recycled row
            // already carries one.
            RuleRowHolder rh = (RuleRowHolder) view.getTag(R.id.TAG_CUSTOMERLISTITEM_HOLDER);

            // Decodes the numeric Type column into a PromoRuleType. The switch on the name and the
            // type label both use it.
            PromoRules.PromoRuleType type = AbstractRule.fromCode(cursor.getInt(columnIndexes[RuleColumn.Type.columnIndex]));

            if (rh.ruleIdView != null)
                rh.ruleIdView.setText(cursor.getString(columnIndexes[RuleColumn.RuleId.columnIndex]));
            if (rh.nameView != null) {
                String s = cursor.getString(columnIndexes[RuleColumn.Name.columnIndex]);

                // Emission rule types get the _Emi suffix string and realization types the _Rea
                // suffix. Any other type shows the plain name.
                switch (type) {
                    case Regula_KuponKwotowyOnlineEmisja:
                    case Regula_KuponProcentowyEmisja:
                    case Regula_KuponKwotowyEmisja:
                    case Regula_BonKwotowyEmisja:
                        s += getString(R.string.app_ActivityListPCLoyaltyRule_Emi);
                        break;
                    case Regula_KuponKwotowyOnlineRealizacja:
                    case Regula_KuponProcentowyRealizacja:
                    case Regula_KuponKwotowyRealizacja:
                    case Regula_BonKwotowyRealizacja:
                        s += getString(R.string.app_ActivityListPCLoyaltyRule_Rea);
                        break;
                    default:
                        break;
                }

                rh.nameView.setText(s);
            }

            if (rh.typeView != null)
                rh.typeView.setText(AbstractRule.label(type));
            if (rh.priorityView != null)
                rh.priorityView.setText(String.valueOf(cursor.getInt(columnIndexes[RuleColumn.Priority.columnIndex])));
            // A null start date shows the activity_pr_bezOgr string instead.
            if (rh.dateFromView != null) {
                String s = getString(R.string.activity_pr_bezOgr);

                String dByF = cursor.getString(columnIndexes[RuleColumn.DateFrom.columnIndex]);

                if (dByF != null)
                    s = dByF;

                rh.dateFromView.setText(s);
            }

            if (rh.dateToView != null) {
                String s = getString(R.string.activity_pr_bezOgr);

                String dByT = cursor.getString(columnIndexes[RuleColumn.DateTo.columnIndex]);
                s = dByT;

                rh.dateToView.setText(s);
            }

            // Only the string "1" counts as active. Any other value strikes through every view in
            // the row.
            boolean isActive = cursor.getString(columnIndexes[RuleColumn.IsActive.columnIndex]).equals("1");

            setStrikeThrough(rh.ruleIdView, !isActive);
            setStrikeThrough(rh.nameView, !isActive);
            setStrikeThrough(rh.typeView, !isActive);
            setStrikeThrough(rh.priorityView, !isActive);
            setStrikeThrough(rh.dateFromView, !isActive);
            setStrikeThrough(rh.dateToView, !isActive);
        }

        /**
         * findViewById gives null for views the themed row layout does not contain, which is why
         * bindView null-checks each holder field.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(rowLayoutId, parent, false);

            RuleRowHolder rh = new RuleRowHolder();
            rh.ruleIdView = (TextView) v.findViewById(R.id.row_pr_tvId);
            rh.nameView = (TextView) v.findViewById(R.id.row_pr_tvName);
            rh.typeView = (TextView) v.findViewById(R.id.row_pr_tvType);
            rh.priorityView = (TextView) v.findViewById(R.id.row_pr_tvPriority);
            rh.dateFromView = (TextView) v.findViewById(R.id.row_pr_tvDateFrom);
            rh.dateToView = (TextView) v.findViewById(R.id.row_pr_tvDateTo);

            v.setTag(R.id.TAG_CUSTOMERLISTITEM_HOLDER, rh);
            return v;
        }
    }

    /**
     * Acts only when enterOnce() returns true. It moves the cursor to the tapped position, parses
     * RuleId with -1 as the fallback, loads that rule and opens it in the dialog. Any exception
     * from loading or opening is shown as an error alert.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (enterOnce()) {
            Intent data = new Intent();
            data.putExtra("SelectAction", selectAction);

            RuleListAdapter adapter = (RuleListAdapter) adapterView.getAdapter();
            Cursor cursor = adapter.getCursor();
            cursor.moveToPosition(i);

            int ruleId = StringUtils.toIntOrDefault(cursor.getString(cursor.getColumnIndex("RuleId")), -1);

            try {
                openRuleDialog(TAppAndroPos.getInstance().getDatabase().getPromoRule(ruleId));
            } catch (Exception ex) {
                onResult();
                AppContext.getAlertService().showError(ActivityListPCLoyaltyRule.this,
                        getString(R.string.alertUi_error), ex.getMessage(), ex);
            }
            onResult();
        }
    }

    /**
     * Consumes the long click so no further handling runs, and does nothing else.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        return true;
    }

    /**
     * Shared by all rule-type checkboxes. Each change reloads with selectIndex 0, so the list
     * jumps to its first row.
     */
    private class RuleTypeCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton button, boolean b) {
            applySelection(readSelection(), 0);
        }
    }

    /**
     * The keypad is unregistered before the reference is dropped, so the shared key handler does
     * not keep sending keys to a paused screen. The soft keyboard is then hidden for whichever
     * view has focus.
     */
    @Override
    public void onPause() {

        SpecialKeyHandler journal = TAppAndroPos.getInstance().getSpecialKeyHandler();
        if (journal != null)
            journal.removeListener(keypad);
        keypad = null;

        // hide the keyboard of the focused view
        View view = this.getCurrentFocus();
        if (view != null)
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);

        super.onPause();
    }

    /**
     * A new keypad is built on each resume, bound to searchEdit and to RuleKeyListener. With no
     * key handler, keypad stays null.
     */
    @Override
    public void onResume() {
        super.onResume();

        SpecialKeyHandler journal = TAppAndroPos.getInstance().getSpecialKeyHandler();

        KeyEventListener listener = new RuleKeyListener();

        if (journal != null)
            journal.addListener(keypad = new NumericKeypad(null, searchEdit, true, 0, false, "", this, listener));
    }

    /**
     * Moves the keypad in and out of the key handler as focus changes, so while a dialog such as
     * the rule dialog has focus, hardware keys stop reaching this list.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        SpecialKeyHandler journal = TAppAndroPos.getInstance().getSpecialKeyHandler();
        if (journal != null) {
            if (hasFocus)
                journal.addListener(keypad);
            else
                journal.removeListener(keypad);
        }
    }

    /**
     * Escape clears the filter when text is present, otherwise it leaves the screen. Enter with
     * text reloads and empties the box. Enter with no text opens the only row when exactly one is
     * listed, or reloads when none are. Page Up acts as the name filter button. Page Down is
     * consumed and does nothing. All other keys return false.
     */
    private class RuleKeyListener implements KeyEventListener {

        @Override
        public boolean onKey2(int keyCode, KeyEvent event) {

            switch (keyCode) {
                case KeyEvent.KEYCODE_ESCAPE:
                    if (searchEdit.getText().length() != 0)
                        onBtnFilter(findViewById(R.id.acty_pr_filterClear));
                    else
                        onBackPressed();
                    return true;
                case KeyEvent.KEYCODE_ENTER:
                    if (searchEdit.getText().length() != 0) {
                        applySelection(readSelection(), -1);
                        searchEdit.setText("");
                    } else {
                        // getCount reflects the cursor applied so far, which may still be from
                        // before a load that is in progress.
                        if (adapter.getCount() == 1) {
                            rulesList.performItemClick(rulesList.getChildAt(0), 0, 0);
                        }
                        if (adapter.getCount() == 0) {
                            searchEdit.setText("");
                            applySelection(readSelection(), -1);
                        }
                    }
                    return true;
            }

            switch (keyCode) {
                case KeyEvent.KEYCODE_PAGE_UP:
                    onBtnFilter(findViewById(R.id.acty_pr_filterName));
                    return true;
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    return true;
            }

            return false;
        }
    }
}
