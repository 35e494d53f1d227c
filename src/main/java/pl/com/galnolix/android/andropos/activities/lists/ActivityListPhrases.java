/*
 * Lists phrases from the POS database, filtered by two checkboxes, and lets the user add, edit or
 * deactivate them. onCreate wires the checkboxes and the list, then calls applySelection, which
 * queries getPhrases with both checkbox states and hands the result to PhraseAdapter to rebuild
 * its rows. Adding and editing go through PhraseDialog. Each row's clear icon deactivates its
 * phrase, writes it back and refreshes. Clicks are guarded by enterOnce, and the clear icon is
 * withheld while isReadOnly holds.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.catalog.Phrase;
import app.catalog.ProductGroupList;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.ui.AppContext;
import app.util.AndroidUtils;
import app.util.ResourceProvider.ResourceType;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class ActivityListPhrases extends SelectionActivity {

	private  PhraseAdapter phraseAdapter = null;

	
	/**
	 * True only while an exchange is needed and the main screen is not shown. getView checks it
	 * for each row it draws, so rows drawn later follow the current state.
	 */
	private boolean isReadOnly(){
		return TAppAndroPos.getInstance().isExchangeNeeded() && !TAppAndroPos.getInstance().isMainShown();
	}
	
	@Override
	protected void applySelection(SelectionResult selectionResult, int selection) {
        // The first getPhrases argument is fixed at false and the search text is empty, so only
        // the two checkbox flags vary the query. On a database error the adapter keeps its
        // previous rows and an alert is shown.
        try {
        	ProductGroupList productGroupList = TAppAndroPos.getInstance().getDatabase2().getPhrases(false,selectionResult.firstChecked,selectionResult.secondChecked, "");
        	
        	phraseAdapter.showPhrases(productGroupList);
        }
        catch( DatabaseException ex ) {
			AppContext.getAlertService().showException(this, getString(R.string.app_err_DatabaseError), ex.getMessage(), ex);
        }
	}

	@Override
	public ResourceType getType() {
		return ResourceType.rt00_undefined;
	}

	
	/**
	 * Returns at once if enterOnce refuses entry, otherwise opens PhraseDialog on a new, empty
	 * Phrase.
	 */
	public void onBtnAdd(View _v){
        if( !enterOnce() )
            return;
		
        try {
			PhraseDialog editDialog = new PhraseDialog(this);
			PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
			editDialog.setData( new Phrase(),db,this);
			editDialog.show(this.getSupportFragmentManager(), "");
		}
		catch( Exception ex ) {
			// The dialog never opened, so onResult is called here before the alert, as onItemClick
			// also does in its branch that opens no dialog.
			onResult();
			AppContext.getAlertService().showException(this, getString(R.string.alertUi_error), ex.getMessage(), ex);
		}
	}
	
	
	private class PhraseAdapter extends ArrayAdapter<Phrase>{
		
		private final Context context;
		private final int rowLayout;
		
		private PhraseAdapter(Context context, int rowLayout) {
			super(context,rowLayout);
			this.rowLayout = rowLayout;
			this.context = context;
		}

		
		/**
		 * Only marks cancelled text. Rows are freshly inflated in getView, so active rows keep the
		 * layout's own style with no reset needed.
		 */
		private void applyCancelledStyle(TextView tv, boolean cancelled) {
			if (cancelled && tv != null){
				tv.setTextAppearance(ActivityListPhrases.this, R.style.tab1_txtapperance_cancelled_med);
				tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
		}
		
		/**
		 * Replaces all items with the list's contents. An empty list leaves the adapter empty, and
		 * the ListView then shows the empty view set in onCreate.
		 */
		void showPhrases(ProductGroupList list){
			clear();
			for( Phrase phrase : list.getItems() )
				add(phrase);
			notifyDataSetChanged();					
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			  LayoutInflater inflater = (LayoutInflater) context
				      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			  View row = inflater.inflate(rowLayout, parent, false);
			  TextView tvType = (TextView)row.findViewById(R.id.row_hl_tvType);
			  TextView tvText = (TextView)row.findViewById(R.id.row_hl_tvText);
			  ImageView imgClear= (ImageView)row.findViewById(R.id.row_hl_imgClear);

			  Phrase phrase = getItem(position);
			  tvType.setText(phrase.getType().getHintResId());
              tvText.setText(phrase.getText());

              applyCancelledStyle(tvType,!phrase.isActive());
              applyCancelledStyle(tvText, !phrase.isActive());
			  
			  
			  // In read-only state the icon is disabled, its image is removed and no listener is
			  // attached, so phrases cannot be deactivated from the list.
			  if( isReadOnly() ) {
				  imgClear.setEnabled(false);
				  imgClear.setImageDrawable(null);
			  }
			  else {
				  imgClear.setOnClickListener(new ClearPhraseListener(phrase));
			  }
			  
			  return row;
		}	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_activity_listphrases));
		
        firstCheckBox = (CheckBox)findViewById(R.id.acty_cl_cbActiveYes);
        secondCheckBox = (CheckBox)findViewById(R.id.acty_cl_cbActiveNo);

        firstCheckBox.setChecked(true);
        secondCheckBox.setChecked(false);
        
        MutualCheckListener checkListener = new MutualCheckListener();
        firstCheckBox.setOnCheckedChangeListener(checkListener);
        secondCheckBox.setOnCheckedChangeListener(checkListener);

        ListView listView = (ListView) findViewById(R.id.acty_cl_lvItems);
        int nRowResId = AndroidUtils.resolveThemeAttr(getTheme(),R.attr.alt_rowlayout_listphrase_line);
		
        listView.setAdapter( phraseAdapter = new PhraseAdapter(this,nRowResId) );
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setEmptyView(findViewById(android.R.id.empty));

        // Initial load. -1 is passed as the selection, which applySelection here does not use.
        applySelection(readSelection(),-1);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		if( !enterOnce() )
            return;
		
		
		 // The dialog gets a clone, so edits in it work on a copy rather than the adapter's item.
		 Phrase phrase = ((Phrase)parent.getItemAtPosition(position)).clone();

		 if( phrase.isActive() ) {
             //edycja zaznaczonego
			 try {
				 PhraseDialog editDialog = new PhraseDialog(this);
				 editDialog.setData(phrase, TAppAndroPos.getInstance().getDatabase2(),this);
				 editDialog.show(getSupportFragmentManager(), "");
			 }
			 catch( Exception ex ) {
				 AppContext.getAlertService().showException(this, getString(R.string.alertUi_error), ex.getMessage(), ex);
			 }
         }
		 else {
			 // Inactive phrases are not opened for editing. The long-click handler only returns
			 // false, and onResult is called because no dialog opens.
			 onItemLongClick(parent,view,position,id);
			 onResult();
		 }
	}
	
	/**
	 * Holds the adapter's own Phrase instance, not a copy, so setActive changes the item shown in
	 * the list even before refresh.
	 */
	private class ClearPhraseListener implements View.OnClickListener {
		private final Phrase phrase;

		
		private ClearPhraseListener(final Phrase phrase){
			this.phrase = phrase;
		}
		
		@Override
		public void onClick(View v) {
			PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
			phrase.setActive(false);
			try {
				// A failed write only shows an error dialog. The refresh below runs either way.
				db.countByCategory(phrase, false);
			}
			catch( DatabaseException ex ){
				AppContext.getAlertService().showErrorDialog(ActivityListPhrases.this, getString(R.string.alertUi_error), ex.getMessage());
			}
			refresh();
		}
	}
}
