/*
 * Fills the list from the database and rewrites it on each confirmed edit. onCreate builds the
 * adapter and calls reload, which replaces the transitions field and the adapter's rows with a
 * fresh read. A tap opens a numpad whose confirm passes the typed code to assignProduct.
 * assignProduct changes the tapped item, saves the whole list, then reloads. The adapter holds the
 * same objects as transitions, so a change to a tapped row is a change to the list being saved.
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

import app.catalog.GastroTransition;
import app.catalog.GastroTransitionList;
import app.catalog.Product;
import app.db.PosDatabase;
import app.ui.AppContext;

import decimal.Decimal;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityBase2;
import pl.com.galnolix.android.andropos.activities.NumpadDialog;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * The gastronomy transitions (maintenance menu, Lists tab): for each VAT rate, the service product
 * that stands for a gastro and a catering order on an invoice. A row is edited by typing the
 * product's code; an empty code clears the row. Each change is saved at once.
 */
public class ActivityListGastroTransitions extends ActivityBase2 implements AdapterView.OnItemClickListener {

	private GastroTransitionList transitions;
	private TransitionAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_gastrotransitions);
		ListView listView = (ListView) findViewById(R.id.acty_gt_lvItems);
		// The adapter must exist before reload, which clears and fills it.
		listView.setAdapter(adapter = new TransitionAdapter(this));
		listView.setOnItemClickListener(this);
		// The empty view shows while reload leaves the adapter with no rows, for example after a
		// read error.
		listView.setEmptyView(findViewById(android.R.id.empty));
		reload();
	}

	private void reload() {
		try {
			// The list is kept as a field because assignProduct saves this whole object, not only
			// the changed row.
			transitions = TAppAndroPos.getInstance().getDatabase().getGastroTransitionList();
			adapter.clear();
			for (GastroTransition transition : transitions.getItems())
				adapter.add(transition);
			adapter.notifyDataSetChanged();
		} catch (Exception ex) {
			AppContext.getAlertService().showException(this, getString(R.string.app_err_DatabaseError), ex.getMessage(), ex);
		}
	}

	public void onBtnClose(View view) {
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter's items come from transitions.getItems(), so this object is an element of
		// the list that assignProduct saves.
		final GastroTransition transition = (GastroTransition) parent.getItemAtPosition(position);
		NumpadDialog.NumpadListener listener = new NumpadDialog.NumpadListener() {
			@Override
			public void onValueChanged(String newVal) {
			}

			// Only the typed code is used; the numpad's decimal result and its comment are
			// ignored, and cancelling changes nothing.
			@Override
			public void onConfirm(Decimal result, String code, String comment) {
				assignProduct(transition, code);
			}

			@Override
			public void onCancel2() {
			}
		};
		NumpadDialog dialog = new NumpadDialog(getString(R.string.activity_gt_enterCode),
				getString(R.string.activity_gt_enterCodeDescription), 0, false, "", true, false, true, true,
				listener, false);
		dialog.show(getSupportFragmentManager(), "");
	}

	/** Points the transition at the product with the code (none for an empty code) and saves the list. */
	private void assignProduct(GastroTransition transition, String code) {
		PosDatabase db = TAppAndroPos.getInstance().getDatabase();
		try {
			if (code == null || code.isEmpty()) {
				transition.setProductAndName(0, "");
			} else {
				// The code is looked up as the product whose id and name the row takes.
				Product product = db.buildSearchQuery(code, true);
				transition.setProductAndName(product.getProductId(), product.getName());
			}
			db.saveDocumentTotal(transitions);
		} catch (Exception ex) {
			AppContext.getAlertService().showException(this, getString(R.string.alertUi_error), ex.getMessage(), ex);
		}
		// Runs on success and on failure, so the rows always show what the database now holds, not
		// an unsaved change.
		reload();
	}

	private class TransitionAdapter extends ArrayAdapter<GastroTransition> {

		private TransitionAdapter(Context context) {
			super(context, R.layout.rowlayout_list_gastrotransition);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView != null ? convertView
					: LayoutInflater.from(getContext()).inflate(R.layout.rowlayout_list_gastrotransition, parent, false);
			// Any type other than gtGastro is labelled as catering.
			GastroTransition transition = getItem(position);
			((TextView) row.findViewById(R.id.row_gt_tvType)).setText(
					transition.getType() == GastroTransition.TransitionType.gtGastro
							? R.string.activity_gt_typeGastro : R.string.activity_gt_typeCatering);
			((TextView) row.findViewById(R.id.row_gt_tvVat)).setText(transition.getVatRate().toString());
			((TextView) row.findViewById(R.id.row_gt_tvProduct)).setText(transition.getDisplayName());
			return row;
		}
	}
}
