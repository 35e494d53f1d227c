/*
 * Lists document types with their current counters so that one can be picked for editing.
 * buildEntries fills entries with fixed pairs of type and flags and copies them into the adapter.
 * getView shows each pair's resolved name and the number read from the database for that pair. A
 * tap that passes enterOnce opens DocumentNumberEditDialog for the tapped entry's type, flags and
 * name.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.db.DatabaseException;
import app.db.PosDatabase;
import app.ui.AppContext;
import app.util.AndroidUtils;
import app.util.ResourceProvider.ResourceType;

import java.util.ArrayList;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class ActivityDocNumber extends SelectionActivity {
	
	private ArrayList<DocumentEntry> entries = new ArrayList<DocumentEntry>();
	private DocumentCounterAdapter adapter;
	
	/**
	 * Pairs a document type with a flags value; the same type with different flags is a separate
	 * row and counter, as with dtInvoice under flags 0 and under flags 1. The one-argument
	 * constructor uses flags 0.
	 */
	private class DocumentEntry {
		
		private final PosDatabase.DocumentType type;
		private final int flags;
				
		private DocumentEntry(PosDatabase.DocumentType type) {
			super();
			this.type = type;
			this.flags = 0;
		}

		private DocumentEntry(PosDatabase.DocumentType type, int flags) {
			super();
			this.type = type;
			this.flags = flags;
		}

	}
	
	/**
	 * The name comes from describeDocument for the type and flags pair, so two entries of one type
	 * can show different names.
	 */
	private String getDocumentName(DocumentEntry entry) {
		return getString(TAppAndroPos.getInstance().describeDocument(entry.type, entry.flags).nameResId);
	}

	/**
	 * Clears and rebuilds the list on each call, so repeated calls add no duplicate rows; adapter
	 * must already exist, which onCreate ensures by creating it first.
	 */
	public void buildEntries() {
		entries.clear();
		entries.add(new DocumentEntry(PosDatabase.DocumentType.dtReceipt));
		entries.add(new DocumentEntry(PosDatabase.DocumentType.dtInvoiceFromReceipt));
		entries.add(new DocumentEntry(PosDatabase.DocumentType.dtInvoiceFromReceipt, 3));
		entries.add(new DocumentEntry(PosDatabase.DocumentType.dtInvoice, 0));
		entries.add(new DocumentEntry(PosDatabase.DocumentType.dtInvoice, 1));
		entries.add(new DocumentEntry(PosDatabase.DocumentType.dtFrozenReceipt));
		entries.add(new DocumentEntry(PosDatabase.DocumentType.dtCashIn));
		entries.add(new DocumentEntry(PosDatabase.DocumentType.dtCashOut));		
		entries.add(new DocumentEntry(PosDatabase.DocumentType.dtDocumentOnOpen));
		entries.add(new DocumentEntry(PosDatabase.DocumentType.dtDocumentOnClose));
		entries.add(new DocumentEntry(PosDatabase.DocumentType.dtKitchenOrder));
		entries.add(new DocumentEntry(PosDatabase.DocumentType.dtReturnablePackaging, 1));
		entries.add(new DocumentEntry(PosDatabase.DocumentType.dtReturnablePackaging, 3));
		// The external-release entry is added only when that feature is not disabled, so the list
		// holds 13 or 14 rows.
		if (!(TAppAndroPos.getInstance().isExternalReleaseDisabled())) {
			entries.add(new DocumentEntry(PosDatabase.DocumentType.dtReceiptExternalRelease, 3));
		}
		// setItems clears the adapter and adds each entry in order, then the list is told to
		// redraw.
		adapter.setItems(entries);
        adapter.notifyDataSetChanged();
	}
	
	@Override
	public ResourceType getType() {
		return null;
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_activity_listdoccounters));		
		ListView listView = (ListView)findViewById(R.id.acty_dn_lvItems);
		int rowLayout = AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_listdoccounter_line);
		// The resolved row layout is passed in so the adapter can inflate rows itself in getView.
		adapter = new DocumentCounterAdapter(AppContext.getContext(), rowLayout);
		buildEntries();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setEmptyView(findViewById(android.R.id.empty));
	}

	@Override
	protected void applySelection(SelectionResult result, int position) {
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View item, int position, long id) {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
		// When enterOnce returns false the tap is ignored and no dialog opens.
		if (!enterOnce()) return;
		DocumentEntry entry = (DocumentEntry)parent.getItemAtPosition(position);
		DocumentNumberEditDialog dlg = new DocumentNumberEditDialog(entry.type, entry.flags, getDocumentName(entry), this);
		dlg.show(getSupportFragmentManager(), "");
	}

	private class DocumentCounterAdapter extends ArrayAdapter<DocumentEntry> {

		private final int rowLayout;
		
		public DocumentCounterAdapter(Context context, int rowLayout) {
			// The row layout is also kept in a field because getView inflates rows directly.
			super(context, rowLayout);
			this.rowLayout = rowLayout;
		}
		
		private void setItems(ArrayList<DocumentEntry> items) {
			clear();
			for (int i=0; i < items.size(); i++)
				add(items.get(i));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// Rows are recycled: a convertView handed back by the list is reused, and only a null
			// one causes inflation.
			if (rowView == null) {
				LayoutInflater inflater =
						(LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(rowLayout, parent, false);
			}
			TextView name = (TextView) rowView.findViewById(R.id.docName);
			TextView counter = (TextView) rowView.findViewById(R.id.docCounter);
			DocumentEntry current = getItem(position);
			name.setText(getDocumentName(current));
			try {
				// The counter is read from the database each time a row is drawn, so a redraw
				// shows the current value. On a DatabaseException the name is still set, the
				// counter keeps whatever text the recycled row already had, and an alert is shown.
				long number = TAppAndroPos.getInstance().getDatabase2().findIntValue(current.type, current.flags);
				counter.setText(String.valueOf(number));
			} catch (DatabaseException e) {
				AppContext.getAlerts().showException(ActivityDocNumber.this,
						getString(R.string.alertUi_error), e.getMessage(), e);
			}
			return rowView;
		}

	}
	
}
