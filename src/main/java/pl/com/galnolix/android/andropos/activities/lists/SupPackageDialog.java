/*
 * Creates or edits a link between a product row and a package product, which sets a multiply mode,
 * a ratio and a quantity prompt mode. init supplies the row index, the package product, the
 * in-memory list of existing links, and the link being edited (or null for a new one). onOk
 * validates, builds a fresh ProductPackage from the controls, then appends it to the list or
 * replaces the edited entry, and calls the reload and cancel listeners. Changes go only into the
 * packages list; no database write happens here.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.catalog.Product;
import app.catalog.ProductList;
import app.catalog.ProductPackage;
import app.catalog.ProductPackage.QuantityMultiplier;
import app.catalog.ProductPackage.QuantityPrompt;
import app.db.PosDatabase;
import app.util.ResourceProvider;

import decimal.Amounts;

import java.util.ArrayList;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;

import app.ui.AppContext;

/**
 * Dialog zasobu: sup
 */
public class SupPackageDialog extends MemDialogBase {

	/**
	 * Null means a new link is being created; otherwise this is the link being edited, and its
	 * packageId identifies which list entries to replace.
	 */
	private ProductPackage pkg;
	private ProductList packages;
	private Product item;
	private	TextView multiplierDescr; 
	private Spinner multiplyModeSpinner;
	private Spinner questionModeSpinner;
	private EditText multiplierEdit;
	/**
	 * Stored in the new link as its product id.
	 */
	private int rowIndex;
	private ResourceProvider reloadCallback = null;
	
	/**
	 * Walidacja w edycji parametrów powiązania
	 * @return true, jeśli dane są poprawne
	 */
	private boolean validate() {
		
		// The assignment inside the condition makes the result true exactly when the multiplier
		// field exists and is not empty.
		boolean result = false;
		
		if( result = (multiplierEdit!=null && multiplierEdit.getText().length()!=0) ) {
			// Only a new link is checked for duplicates: any existing entry whose packageId equals
			// the selected product's id rejects it. The loop variable shadows the pkg field.
			if( pkg==null ) {
				// To jest nowe powiązanie: sprawdzam czy powiązanie ze wskazanym sup nie istnieje
				for( ProductPackage pkg : packages.getItems() ) {
					if( pkg.getPackageId() == item.getProductId() ) {
						AppContext.getDialogs().showInfo(getActivity(),getString(pl.com.galnolix.android.andropos.R.string.sup_package_type_error),
								getString(pl.com.galnolix.android.andropos.R.string.dialog_mem_sup_linking_exists)
						);
						return false; 
					}	
				}		
			}
		}
		else {
			// The empty-quantity message includes the current multiplier label, so its wording
			// follows the selected multiply mode.
			AppContext.getDialogs().showInfo(getActivity(),getString(pl.com.galnolix.android.andropos.R.string.sup_package_type_error),
					getString(pl.com.galnolix.android.andropos.R.string.dialog_mem_sup_quantity_empty,multiplierDescr.getText())
			);			
		}
		
		return result;
		
	}
	
	/**
	 * Inicjalizacja dialogu.
	 * @param rowIndex wartość zapisywana w tworzonym powiązaniu
	 * @param item produkt do powiązania
	 * @param packages lista powiązań
	 * @param pkg edytowane powiązanie lub null dla nowego
	 * @param db baza danych
	 * @param reloadCallback obiekt odświeżany po zapisaniu powiązania
	 * @param cancelListener listener wywoływany po zapisaniu powiązania
	 */
	public void init(int rowIndex,Product item,ProductList packages, ProductPackage pkg,PosDatabase db,ResourceProvider reloadCallback,DialogInterface.OnCancelListener cancelListener) {
		this.rowIndex = rowIndex;
		this.item = item;
		this.packages = packages;
		this.pkg = pkg;
		this.reloadCallback = reloadCallback;
		this.cancelListener = cancelListener;
	}

	/*
	 * Inicjalizacja okna
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// These views are looked up on the dialog returned by the base class, not on contentView.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Panel informacji o pakiecie
	    TextView tvName = (TextView)dialog.findViewById(R.id.sup_package_name_text);
	    TextView tvBarcode = (TextView)dialog.findViewById(R.id.sup_package_barcode_text);
		// Panel edycji parametrów powiązania		
		multiplyModeSpinner = (Spinner)dialog.findViewById(R.id.sup_package_multiplymode_spinner);		
		multiplierDescr = (TextView)dialog.findViewById(R.id.sup_package_multiplier_descr);
		multiplierEdit = (EditText)dialog.findViewById(R.id.sup_package_multiplier_edittext);
		questionModeSpinner = (Spinner)dialog.findViewById(R.id.sup_package_question_mode_spinner);
		// Any exception during setup is only logged, and the dialog is still returned, possibly
		// half-initialised.
		try {
			// Informacje o pakiecie do powiązania
			String name = item.getName();
		    String barcode = item.getDefaultBarcode();
		    tvName.setText(name);
		    tvBarcode.setText(barcode);
		    QuantityMultiplier[] quantity = QuantityMultiplier.values();
		    ArrayList<String> strings = new ArrayList<String>();
		    // Spinner entries are taken in declaration order and stop at the first value whose
		    // code equals mmUnknown's, so that value and every value after it are left out.
		    for( QuantityMultiplier itemMode : quantity ) {
		    	if( itemMode.getCode() == QuantityMultiplier.mmUnknown.getCode() )
		    		break;
		    	strings.add(getString(itemMode.getMessageId()));
		    }  
			// values will be available as spinner dropdown list
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),selectedItemLayout, strings);
	        adapter.setDropDownViewResource(getDefaultId());
	        multiplyModeSpinner.setAdapter(adapter);
	        
	        // On item select listener
	        multiplyModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	            @Override
	            public void onItemSelected(AdapterView<?> parent, View view, 
	                    int pos, long id) {
	            	
	            	// The mode is recognised by comparing the displayed text with each mode's
	            	// localized message. Modes other than the two compared here leave the label
	            	// unchanged.
	            	String modeDescr = parent.getItemAtPosition(pos).toString();
	                if( modeDescr.equals(getString(QuantityMultiplier.mmFixedQuantity.getMessageId())) )
	                	multiplierDescr.setText(getString(pl.com.galnolix.android.andropos.R.string.dialog_mem_sup_quantity1));
	                else 
	                	if( modeDescr.equals(getString(QuantityMultiplier.mmQuantityMultiplied.getMessageId())) )  
	 	                   multiplierDescr.setText((pl.com.galnolix.android.andropos.R.string.dialog_mem_sup_quantity2));
		        }
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}	        	
			});			
				
	        QuantityPrompt[] question = QuantityPrompt.values();
	        strings = new ArrayList<String>();
	        for( QuantityPrompt mode : question ) {
	        	if( mode.getCode() == QuantityPrompt.qmUnknown.getCode() ) 
	        		break;
	        	strings.add(getString(mode.getMessageId()));
	        }
	        adapter = new ArrayAdapter<String>(getActivity(),selectedItemLayout, strings);
	        adapter.setDropDownViewResource(getDefaultId());
	        questionModeSpinner.setAdapter(adapter);
	        
	        // Initialize controls
	        if( pkg!=null ) {
	        	// The mode's code is used directly as the spinner position, which lines up with
	        	// the list only when the codes count from 0 in declaration order.
	        	multiplyModeSpinner.setSelection(pkg.getMultiplyMode().getCode());
	        	questionModeSpinner.setSelection(pkg.getQuestionMode().getCode());
	        	// The ratio is shown rounded half up to two decimals; for example, 2.345 displays
	        	// as "2.35".
	        	multiplierEdit.setText(Amounts.copyOf(pkg.getRatio()).roundHalfUp(2).format("0.00"));
	        }
		}
		catch(Exception e) {
			AppContext.getLogger().log(Level.SEVERE,getString(pl.com.galnolix.android.andropos.R.string.dialog_mem_sup_oncreate_error) + e.getMessage());
		}
	        
		return dialog;
	}

	@Override
	protected int getLayoutId() {
		return R.attr.alt_dialog_mem_sup;
	}

	@Override
	protected String getTitle() {
		return getString(R.string.dialog_mem_sup_tite);
	}

	@Override
	protected void onOk() {
		
		if( !validate() )
			return;
		
		// A new object is always built, even when editing; for an existing link, it replaces the
		// old entry in the list.
		ProductPackage curPkg = new ProductPackage();
		try {
			curPkg.setProductId(rowIndex);
			curPkg.setLinkType(ProductPackage.PackageLinkType.pltSUP);
			curPkg.setPackageId(item.getProductId());
			String spinnerText = multiplyModeSpinner.getSelectedItem().toString(); 
			// The selected mode is recovered by matching its displayed text; if nothing matches,
			// the multiply mode is left unset.
			if( spinnerText.equals(getString(QuantityMultiplier.mmFixedQuantity.getMessageId())) )
				curPkg.setMultiplyMode(QuantityMultiplier.mmFixedQuantity);
			else 
				if( spinnerText.equals(getString(QuantityMultiplier.mmQuantityMultiplied.getMessageId())) )
					curPkg.setMultiplyMode(QuantityMultiplier.mmQuantityMultiplied);
			// The ratio is rounded half up to two places and parsed back from its formatted text;
			// for example, "1.005" becomes 1.01.
			curPkg.setRatio(Amounts.parse(Amounts.parse(multiplierEdit.getText().toString()).roundHalfUp(2).format("0.00")));
	        spinnerText = questionModeSpinner.getSelectedItem().toString();
	        // The three prompt modes are matched by their localized text in turn; text matching
	        // none of them leaves the question mode unset.
	        if(  spinnerText.equals(getString(QuantityPrompt.qmNoQuestion.getMessageId())) )
	        	curPkg.setQuestionMode(QuantityPrompt.qmNoQuestion);
	        else {
	        	if(  spinnerText.equals(getString(QuantityPrompt.qmAfterModify.getMessageId())) )
	        		curPkg.setQuestionMode(QuantityPrompt.qmAfterModify);
	        	else {
	        		if( spinnerText.equals(getString(QuantityPrompt.qmAfterModifyOrAdd.getMessageId())) )
	        			curPkg.setQuestionMode(QuantityPrompt.qmAfterModifyOrAdd);
	        	}
	        }
	        
	        if( pkg==null ) {
	        	// The sort order is one more than that of the last list entry, not the largest in
	        	// the list: a last entry of 4 gives 5, and an empty list gives 1.
	        	int sortOrder = 1;  
	        	if( packages.size()!=0 ) 
	        		sortOrder += packages.get(packages.size()-1).getSortOrder();
	        	curPkg.setSortOrder(sortOrder);
	        	packages.add(curPkg);
	        }
	        else {
	        	// Indeks sortowania pozostaje bez zmian jeśli edytuję istniejący asortyment
	        	curPkg.setSortOrder(pkg.getSortOrder());
	        	// Every entry with the edited link's packageId is replaced, not just the first one
	        	// found.
	        	for( int i = 0;i<packages.size();++i ) {
	        		if( packages.get(i).getPackageId() == pkg.getPackageId() ) {
	        			packages.set(i, curPkg);
	        		}
	        	}
	        }
	        if( reloadCallback!=null )
	        	reloadCallback.refresh();
    		// The cancel listener is called with a null dialog argument to tell the caller the
    		// link was saved.
    		if( cancelListener!=null )
    			cancelListener.onCancel(null);
		    dismiss();			
		}
		catch(Exception e) {
			// Errors while building or storing the link are only logged; dismiss is skipped, so
			// the dialog stays open.
			AppContext.getLogger().log(Level.SEVERE,getString(pl.com.galnolix.android.andropos.R.string.dialog_mem_sup_saving_error) + " " + e.getMessage());			
		}
	}

}
