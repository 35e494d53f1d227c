/*
 * Lists operator profiles from PosDatabase and, when started with SelectAction 2, opens
 * OperatorProfileDialog for the tapped profile. onCreate reads SelectAction from the intent, sets
 * up the list and calls applySelection, which reloads every profile into the adapter. Long presses
 * are ignored, and each row shows only the label of the profile's role.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import app.util.AndroidUtils;
import app.util.ResourceProvider;

import app.db.DatabaseException;
import app.db.PosDatabase;

import app.catalog.OperatorProfile;
import app.catalog.CodeItemList;

import app.ui.AppContext;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Aktywność listy profili operatorów
 */
public class ActivityListOperatorProfiles extends SelectionActivity {

    /**
     * Adapter listy profili operatorów.
     */
    private OperatorProfileAdapter adapter = null;

    @Override
    public ResourceProvider.ResourceType getType() {
        return ResourceProvider.ResourceType.rt10_operatorProfiles;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Czytaj parametry uruchomienia aktywności

        Intent intent = getIntent();
        // Defaults to 1 when the extra is absent; onItemClick acts only on the value 2.
        selectAction = intent.getIntExtra("SelectAction", 1);

        // Ustaw layout aktywności

        int layoutsrc = AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_activity_listoperatorprofiles);
        setContentView(layoutsrc);

        // Przypisz konrolki

        firstCheckBox = new CheckBox(this);
        secondCheckBox = new CheckBox(this);

        // Przypisz kontrolki obsługujące listę

        ListView lvItems = (ListView)findViewById( R.id.acty_opl_lvItems );
        int rowlayoutsource = AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_listoperatorprofiles_line);
        adapter = new OperatorProfileAdapter(this,rowlayoutsource);
        lvItems.setAdapter(adapter);
        lvItems.setOnItemClickListener(this);
        lvItems.setOnItemLongClickListener(this);
        lvItems.setEmptyView(findViewById(android.R.id.empty));

        applySelection(readSelection(), -1);
    }

    @Override
    protected void applySelection(SelectionResult selection, int actionID) {
        try {
            PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
            CodeItemList codeItemList = db.getOperatorProfiles();
            adapter.setItems(codeItemList);
        } catch (DatabaseException dbex) {
            AppContext.getAlertService().showException(this, getString(R.string.app_err_DatabaseError), dbex.getMessage(), dbex);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Intent lvData = new Intent();
        lvData.putExtra("SelectAction", selectAction);

        // Any SelectAction other than 2 makes a tap do nothing visible.
        switch (selectAction ) {

            case 2:
                // Tutaj Item odpowiada wierszowi w bazie
                OperatorProfile item = (OperatorProfile)parent.getItemAtPosition(position);
                // An exception while creating or showing the dialog is reported through the alert
                // service, and the list stays as it was.
                try {

                    OperatorProfileDialog dialog = new OperatorProfileDialog();
                    dialog.setData( item, TAppAndroPos.getInstance().getDatabase2(), this);
                    dialog.show(this.getSupportFragmentManager(), "");

                } catch( Exception ex ) {
                    // Poinformuj o błędzie
                    AppContext.getAlertService().showException(this, getString(R.string.alertUi_error), ex.getMessage(), ex);
                }
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Długie kliknięcie na elemencie nic nie robi...
        return false;
    }


    /******************************************************************************
     * Przedział pozycji dla modelu listy
     */
    private class OperatorProfileAdapter extends ArrayAdapter<OperatorProfile> {

        private final int layoutId;
        private final Context context;

        private OperatorProfileAdapter( Context context, int layoutId) {
            super(context,layoutId);
            this.layoutId = layoutId;
            this.context = context;
        }

        void setItems( CodeItemList itemList ) {
            // Clears before adding, so each reload replaces the whole list instead of appending
            // duplicates.
            clear();
            for ( OperatorProfile item : itemList.getItems() ) {
                add(item);
            }
			notifyDataSetChanged();
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {

            // Utwórz layout dla tego elementu listy

            LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            // A new row is inflated on every call; convertView is not reused here, unlike the
            // ingredient list.
            View rowView = inflater.inflate(layoutId, parent, false );

            // Wypełnij polami controlki w elemencie listy

            TextView tvType = rowView.findViewById( R.id.row_opl_tvType );
            OperatorProfile item = getItem(position);
            // The item is dereferenced without a null check, so every position must hold a
            // OperatorProfile with a role.
            tvType.setText(ActivityListOperatorProfiles.this.getString(item.getRole().getLabelRes()));

            return rowView;
        }
    }


}
