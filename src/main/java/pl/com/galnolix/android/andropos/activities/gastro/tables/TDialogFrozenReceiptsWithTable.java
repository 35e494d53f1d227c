package pl.com.galnolix.android.andropos.activities.gastro.tables;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.gastro.ReceiptClickListener;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_Base;
import pl.com.galnolix.android.data.receipts.FrozenReceipt;
import pl.com.galnolix.android.data.receipts.FrozenReceiptStore;
import pl.com.galnolix.math.money.Amount;
import decimal.Amounts;

/**
* Dialog wyświetlający listę zamówień zaparkowanych 
* przypisanych do bieżącego stolika.
*/
public class TDialogFrozenReceiptsWithTable extends TDialogMem_Base {

	/**
	* Numer stolika dla którego ma być utworzony dialog.
	*/
	private int tableNumber;
	
	/**
	* Tryb wyświetlania przekazywany do adaptera listy.
	*/
	private int displayMode;
	
	/**
	* Repozytorium zaparkowanych paragonów.
	*/
	private FrozenReceiptStore receiptStore;
	
	/**
	* Tworzy nową instancję dialogu i inicjalizuje ją danymi.
	*
	* @param tableNumber 	Numer stolika dla którego ma być utworzony dialog.
	* @param displayMode	Tryb wyświetlania przekazywany do adaptera listy.
	* @param receiptStore	Repozytorium zaparkowanych paragonów.
	* @param listener		Obiekt powiadamiany o kliknięciu paragonu.
	*/
	public static TDialogFrozenReceiptsWithTable newInstance( int tableNumber, int displayMode, FrozenReceiptStore receiptStore, ReceiptClickListener listener ) {
		// Factory instead of constructor arguments: all four values are set before createDialog
		// runs, which reads them when the dialog is built.
		TDialogFrozenReceiptsWithTable dialog = new TDialogFrozenReceiptsWithTable();
		dialog.setTableNumber( tableNumber );
		dialog.setDisplayMode( displayMode );
		dialog.setReceiptStore( receiptStore );
		dialog.setReceiptClickListener( listener );
		return dialog;
	}
	
	private ReceiptClickListener receiptClickListener;
	private TextView itemCountView;
	private TextView ordersValueView;
	
	/**
	* Zapamiętuje obiekt który ma być powiadomiony o kliknięciu.
	*/
	private void setReceiptClickListener( ReceiptClickListener listener ) {
		this.receiptClickListener = listener;
	}
	
	/**
	* Obsługuje kliknięcie paragonu.
	*/
	private void onReceiptRowClick(FrozenReceiptsAdapter adapter, Dialog dialog, AdapterView<?> parent, View view, int position, long id ) {
		// The adapter may return null for a position; such clicks are ignored and the dialog stays
		// open.
		FrozenReceipt frozenReceipt = adapter.getItem( position );
		if ( frozenReceipt == null ) return;
		// The listener is required: a dialog built without one throws here on the first row click.
		this.receiptClickListener.onReceiptClick( frozenReceipt.getReceiptId() );
		dialog.dismiss();
	}
	
	/**
	* Zapamiętuje repozytorium zaparkowanych paragonów.
	*/
	private void setReceiptStore( FrozenReceiptStore store ) {
		this.receiptStore = store;
	}
	
	/**
	* Zapamiętuje ustawienie wyświetlania zamówień.
	*/
	private void setDisplayMode( int displayMode ) {
		this.displayMode = displayMode;
	}
	
	/**
	* Zapamiętuje numer stolika.
	*/
	private void setTableNumber( int table_number ) {
		tableNumber = table_number;
	}
	
	
//Tworzenie dialogu
	/**
	* Tworzy obiekt Dialog i wypełnia danymi.
	*/
	@Override
	public Dialog createDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.createDialog(savedInstanceState);
		
		// Looked up on the dialog, not contentView; the layout chosen through isPaymentTerminal
		// must contain this id.
		ListView lvFrozenReceipts = (ListView) dialog.findViewById( R.id.dialog_frznlist );
		
		// ukrywam przycisk OK
		Button btnOk = (Button) contentView.findViewById( R.id.dlg_mem_btnOk );
		// The OK button is optional in the layout; choosing a receipt row is what closes this
		// dialog.
		if ( btnOk != null ) btnOk.setVisibility(Button.GONE);

		
		// Both totals cover only receipts whose table number equals this dialog's table, e.g. two
		// receipts of 3 and 5 items show 8.
		int itemCountSum = 0;
		Amount ordersValueSum = Amounts.ZERO;
		
		List<FrozenReceipt> lstFrozenReceipts = new ArrayList<FrozenReceipt>();
		// Filtering happens once at creation; receipts parked later do not appear until the dialog
		// is rebuilt.
		for ( FrozenReceipt a : receiptStore.getReceipts() )
		 if ( a.getTableNumber() == tableNumber ) {
			//Do listy wyświetlanych
			lstFrozenReceipts.add( a );
			//Sumy
			itemCountSum += a.getItemCount();
			ordersValueSum = ordersValueSum.add( a.getValue() ); 
		}
				
		itemCountView = (TextView)dialog.findViewById( R.id.tv_frozenListWithTable_itemCountSum );
		ordersValueView = (TextView)dialog.findViewById( R.id.tv_frozenListWithTable_ordersValueSum );
		
		itemCountView.setText( String.valueOf( itemCountSum ));
		// Sum of the listed receipt values, shown with two decimals; with no matching receipts it
		// shows 0.00.
		ordersValueView.setText( ordersValueSum.format( "0.00" ) );
		
		final FrozenReceiptsAdapter adapter = new FrozenReceiptsAdapter( l_(), R.layout.rowlayout_frozenreceiptswithtable_item, lstFrozenReceipts, displayMode );
		lvFrozenReceipts.setAdapter( adapter );
		
		lvFrozenReceipts.setOnItemClickListener( (parent, view, position, id) -> onReceiptRowClick( adapter, dialog, parent, view, position, id ) );
		// With no matching receipts the list shows the android.R.id.empty view from the layout.
		lvFrozenReceipts.setEmptyView( dialog.findViewById( android.R.id.empty ));
		
		return dialog;
	}
	

	/**
	* Dokonuje powiązania dialogu z odpowiednim układem ekranu.
	*/
	@Override
	protected int isPaymentTerminal() {
			// Returns the theme attribute that selects this dialog's layout.
			return R.attr.alt_dialog_mem_frozenreceiptswithtable;
	}
	
	@Override
	protected String registerKeyboardListener() {
		String prefix = a(R.string.lt_dialog_mem_frwt_title);
		// Title text followed by the table number, e.g. table 7 gives the title resource plus "7".
		return prefix + tableNumber;
	}
	
	@Override
	protected void applyWindowFlags() {}
}
