/*
 * Picker that lists phrases of one type, narrows them by search text and returns the chosen
 * phrase's id to the caller. onCreate reads the type from the PhraseFilter intent extra. Every
 * reload then goes from readSelection to applySelection: readSelection packs the current type and
 * edit text into a SearchQuery, and applySelection passes both to getPhrases and refills
 * FilteredPhraseAdapter. Reloads run once at startup, on each text change and from the search and
 * clear buttons. A row click sets RESULT_OK with the id in the PhraseId extra and finishes.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.catalog.Phrase;
import app.catalog.Phrase.PhraseType;
import app.catalog.ProductGroupList;
import app.db.DatabaseException;
import app.ui.AppContext;
import app.util.AndroidUtils;
import app.util.ResourceProvider.ResourceType;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class ActivityListPhrases2 extends SelectionActivity {

	private FilteredPhraseAdapter phraseAdapter = null;
	/**
	 * This is the default until onCreate replaces it from the intent. A missing extra is read as
	 * code 0 and passed to PhraseType.fromCode.
	 */
	private PhraseType phraseFilter = PhraseType.pTrains;
	private EditText searchEdit = null;
	
	
	/**
	 * Always built with firstChecked true and secondChecked false, so only the type and the text
	 * vary between queries.
	 */
	private class SearchQuery extends SelectionActivity.SelectionResult{
		
		private final Phrase.PhraseType	filter;
		private final String text;
		
		private SearchQuery(Phrase.PhraseType filter, String text) {
			super(true, false);
			this.filter = filter;
			this.text = text;
		}
		
	}

	@Override
	protected SelectionResult readSelection() {
		String text = this.searchEdit.getText().toString();
		return new SearchQuery(phraseFilter,text);
	}

	@Override
	protected void applySelection(SelectionResult selectionResult, int selection) {
        try {
        	ProductGroupList productGroupList = null;
        	productGroupList = TAppAndroPos.getInstance().getDatabase2().getPhrases(
        			false,
        			selectionResult.firstChecked,
        			selectionResult.secondChecked, 
					((SearchQuery)selectionResult).text,
					((SearchQuery)selectionResult).filter);
        	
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
	 * setText also notifies SearchTextWatcher, which reloads on its own. The explicit call then
	 * loads the list for the empty text.
	 */
	public void onBtnClear(View _v) {
		searchEdit.setText("");
		applySelection(readSelection(),-1);
	};
	
	public void onBtnSearch(View _v) {
		applySelection(readSelection(),-1);
	};
		
	
	private class SearchTextWatcher implements TextWatcher{
		
		private void refresh() {
			applySelection(readSelection(),-1);
		}
		
		@Override
		public void afterTextChanged(Editable editable) { }

		@Override
		public void beforeTextChanged(CharSequence s, int start,int count, int after) { }

		/**
		 * Fires on every keystroke, so each edit runs a database query. runOnUiThread runs the
		 * reload at once when already on the UI thread.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { 
			runOnUiThread(() -> refresh());
		}
	}
	
	private class FilteredPhraseAdapter extends ArrayAdapter<Phrase>{
		
		private final Context context;
		private final int rowLayout;
		
		private FilteredPhraseAdapter(Context context, int rowLayout) {
			super(context,rowLayout);
			this.rowLayout = rowLayout;
			this.context = context;
		}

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
			  
			  // Only the phrase text is bound. This row layout shows no type and no active
			  // styling.
			  TextView tvText = (TextView)row.findViewById(R.id.row_hl_tvText);
			  Phrase phrase = getItem(position);
			  tvText.setText(phrase.getText());
			  return row;
		}	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_activity_listphrases2));

		// searchEdit must be assigned before the first readSelection, which reads its text. The
		// watcher is attached here, and onCreate itself never changes the text.
		searchEdit = (EditText)findViewById(R.id.acty_hl2_etContext);
		searchEdit.addTextChangedListener(new SearchTextWatcher());

		// Set before the first applySelection below, so the initial load already uses the caller's
		// type.
		phraseFilter = PhraseType.fromCode(getIntent().getIntExtra("PhraseFilter", 0));
		
        ListView listView = (ListView) findViewById(R.id.acty_cl_lvItems);
        int nRowResId = AndroidUtils.resolveThemeAttr(getTheme(),R.attr.alt_rowlayout_listphrase2_line);
		
        listView.setAdapter( phraseAdapter = new FilteredPhraseAdapter(this,nRowResId) );
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setEmptyView(findViewById(android.R.id.empty));

        applySelection(readSelection(),-1);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		// enterOnce stops a second tap from posting another result while this one finishes.
		if( !enterOnce() )
            return;
		
		Phrase phrase = (Phrase)parent.getItemAtPosition(position);
		Intent intent=new Intent();
		// The caller receives the phrase's id under PhraseId with RESULT_OK, and onResult runs
		// before finish.
		intent.putExtra("PhraseId", phrase.getId());
		setResult(Activity.RESULT_OK,intent);
		onResult();
		finish();
	}
}
