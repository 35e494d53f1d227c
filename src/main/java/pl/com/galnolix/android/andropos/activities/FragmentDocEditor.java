/*
 * Edits an order or inventory document held by a ReceiptEditor and shows its items in a list.
 * onCreate either creates a new document or loads an existing one and copies its items into the
 * adapter. Items are added in two steps on a ViewSwitcher: first a barcode is scanned, typed or
 * chosen from the product list, then a quantity is entered, and confirmEntry drives both steps.
 * Rows can be incremented, decremented, re-quantified or deleted. Save and close ask for
 * confirmation on worker threads, call acceptReceipt, then finish the activity on the UI thread.
 * The editable flag records unsaved edits, and edit paths call ensureDocOpen first.
 */
package pl.com.galnolix.android.andropos.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.barcode.BarcodeListener;
import app.barcode.BarcodeReader;
import app.catalog.OperatorProfile.OperatorRole;
import app.catalog.Product;
import app.db.PosDatabase.DocumentType;
import app.db.QueryBuildException;
import app.db.QueryService;
import decimal.Amounts;
import decimal.Decimal;
import app.receipt.Receipt;
import app.receipt.ReceiptDraft;
import app.receipt.Receipt.SendState;
import app.receipt.ReceiptSettings;
import app.dialogs3.KbdDialogFragment;
import app.dialogs3.NumericKeypad;
import app.progress.ProgressListener;
import app.receipt3.DocumentException;
import app.receipt3.ReceiptEditor;
import app.receipt3.ReceiptEditorItem;
import ui.progress.ProgressDialogReporter;
import app.fileselect.IconItem;
import app.fileselect.IconItemAdapter;
import app.fileselect.SelectionDialogFragment;
import fiscal.text.StringUtils;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.util.AndroidUtils;

import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.ActivityProductsList;
import pl.com.galnolix.android.andropos.activities.lists.DocumentHeaderDateDialog;
import pl.com.galnolix.android.andropos.activities.lists.HeaderDialog;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import pl.com.galnolix.android.application.AlertService.DialogResult;

/**
 * Handles item clicks and long clicks itself, and receives scanner input as a BarcodeListener
 * while registered with the card service between onResume and onPause.
 */
public class FragmentDocEditor extends Fragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, BarcodeListener {

	/**
	 * The two panels of entrySwitcher; the active mode is never stored, but read back from
	 * whichever view the switcher shows.
	 */
	private enum EntryMode {
		SelectItem,
		EnterQuantity
	}

	/**
	 * Set by setButtonsEnabled: true after a successful edit, false at start and after save or
	 * close. It decides whether saveDoc does anything and whether cancelDoc asks before leaving.
	 */
	private boolean editable = false;
	private ReceiptEditor editorSource;
    private ItemsAdapter itemsAdapter;
	private ListView itemList = null;
    
    private ViewSwitcher entrySwitcher; 
	private View selectItemTab = null;
	private View enterQuantityTab = null;

	/**
	 * Product found for the current barcode; null when lookup failed, in which case the quantity
	 * step refuses to add an item.
	 */
	private Product currentProduct = null;
	private String barcode = "";
	
	private TextView barcodeText = null;
	private TextView quantityText = null;

	private Button acceptButton = null;
	private Button closeDocButton = null;
	private Button selectProductButton = null;

	/**
	 * Enabling the accept and close buttons and marking the document as edited always happen
	 * together here.
	 */
	private void setButtonsEnabled(boolean enabled) {
		this.acceptButton.setEnabled(enabled);
		this.closeDocButton.setEnabled(enabled);
		this.editable = enabled;
	}

	/**
	 * Any shown view other than the quantity tab counts as SelectItem.
	 */
	private EntryMode currentMode() {
		return this.entrySwitcher.getCurrentView().getId() != R.id.acty_doc_fgmeditor_tabEnterQuantity
				? EntryMode.SelectItem : EntryMode.EnterQuantity;
	}
	
	/**
	 * The switcher has two children, so showNext toggles between them; it is only called when the
	 * other panel is showing, which makes a request for the current mode a no-op. After the flip
	 * the activity's keypad is rebound to the new panel's field, but only if the owner is an
	 * ActivityDoc.
	 */
	private void switchMode(EntryMode mode) {
		View currentView = this.entrySwitcher.getCurrentView();
		NumericKeypad keypad = null;
		TextView display = null;
		switch (mode) {
		case SelectItem:
			if (currentView.getId() == R.id.acty_doc_fgmeditor_tabEnterQuantity) {
				this.entrySwitcher.showNext();
				Activity owner = this.getActivity();
				if (owner instanceof ActivityDoc) {
					ActivityDoc activity = (ActivityDoc)owner;
					keypad = activity.keyboard;
					display = this.barcodeText;
				} else {
					return;
				}
			} else {
				return;
			}
			break;
		case EnterQuantity:
			if (currentView.getId() == R.id.acty_doc_fgmeditor_tabSelectItem) {
				this.entrySwitcher.showNext();
				Activity owner = this.getActivity();
				if (owner instanceof ActivityDoc) {
					ActivityDoc activity = (ActivityDoc)owner;
					keypad = activity.keyboard;
					display = this.quantityText;
				} else {
					return;
				}
			} else {
				return;
			}
			break;
		default:
			return;
		}
		// In SelectItem mode keypad input now goes to barcodeText, in EnterQuantity mode to
		// quantityText.
		keypad.bindDisplay(display);
	}
	
	/**
	 * Fills the read-only labels on the quantity panel; callers pass Amounts.ZERO, so the quantity
	 * label shows zero formatted with formatWithDigits(3).
	 */
	private void showItemInfo(String code, String itemName, Decimal quantity) {
		TextView barcodeTitle = (TextView) this.enterQuantityTab.findViewById(R.id.acty_doc_fgmeditor_tvBarcode2);
		TextView nameTitle = (TextView) this.enterQuantityTab.findViewById(R.id.acty_doc_fgmeditor_tvItemName);
		TextView quantityTitle = (TextView) this.enterQuantityTab.findViewById(R.id.acty_doc_fgmeditor_tvQuantity);
		barcodeTitle.setText(code);
		nameTitle.setText(itemName);
		quantityTitle.setText(quantity.formatWithDigits(3));
	}

	/**
	 * The item comes from the button tag set in bindView. One is subtracted from the base
	 * quantity: 2.5 becomes 1.5 and is kept, while 1 becomes 0 and 0.5 becomes -0.5, and both of
	 * those delete the item instead.
	 */
	private void onBtnClickItemMinus(View view) {
		try {
			this.ensureDocOpen();
			ReceiptEditorItem item = (ReceiptEditorItem)view.getTag(R.id.TAG_RECEIPTITEM_EDITOR);
			Decimal quantity = item.getBaseQuantity().subtract(Amounts.ONE);
			if (quantity.isPositive()) {
	    		this.editorSource.changeItemQuantity(item.getUuid(), quantity);
			} else {
				this.deleteItem(item);
			}
			// Redraws the rows so the new quantity or the missing row shows.
			this.itemsAdapter.notifyDataSetChanged();
			this.setButtonsEnabled(true);			
		} catch (Exception e) {
			AppContext.getAlerts().showError(this.getActivity(), this.getString(R.string.alertUi_error), e.getMessage(), e);
		}
	}

	/**
	 * Adds one to the item's base quantity, e.g. 2 becomes 3, with no upper check here.
	 */
	private void onBtnClickItemPlus(View view) {
		try {
			this.ensureDocOpen();
			ReceiptEditorItem item = (ReceiptEditorItem)view.getTag(R.id.TAG_RECEIPTITEM_EDITOR);
			Decimal quantity = item.getBaseQuantity().add2(Amounts.ONE);
	    	this.editorSource.changeItemQuantity(item.getUuid(), quantity);
	    	this.itemsAdapter.notifyDataSetChanged();
			this.setButtonsEnabled(true);			
		} catch (Exception e) {
			AppContext.getAlerts().showError(this.getActivity(), this.getString(R.string.alertUi_error), e.getMessage(), e);
		}
	}

    /**
     * Acts on the menu built in onItemClick; positions must match that IconItem order: 0 changes
     * quantity, 1 deletes.
     */
    private class ItemActionListener implements SelectionDialogFragment.SelectionListener {

        private final ReceiptEditorItem item;

        public ItemActionListener(ReceiptEditorItem item) {
            this.item = item;
        }

        @Override
        public boolean onItemChosen(String title, AdapterView<?> parent, View view, int position, long id) {
            try {
                switch (position) {
                    case 0:
                        changeItemQuantity(item);
                        break;
                    case 1:
                        deleteItem(item);
                        break;
                    default:
                        return true;
                }
                // Marks the document as edited; for position 0 this runs as the quantity dialog
                // opens.
                setButtonsEnabled(true);
            } catch (Throwable e) {
                AppContext.getAlerts().showExceptionRes(getActivity(), R.string.acty_doc_errorEditingItem, e);
            }
            return true;
        }

        @Override
        public void onCancelled(String title) {
            // do nothing
        }
    }

	/**
	 * A closed document is recognised by its ext type equal to the closed send-state code. The
	 * localized message becomes e.getMessage(), which callers show in their error alerts.
	 */
	private void ensureDocOpen() throws Exception {
		if (this.editorSource.getReceipt().getExtType() == SendState.et1_Closed.getCode())
			throw new Exception(this.getActivity().getString(R.string.acty_doc_errorClosedDocIsNotEditable));
	}

	/**
	 * Opens a numeric dialog prefilled with the current quantity in "0.000" form, e.g. 2 shows as
	 * "2.000". The item changes only in onConfirm; cancelling leaves it as it was.
	 */
	private void changeItemQuantity(ReceiptEditorItem item) {
		NumpadDialog.NumpadListener onQuantityChanged = new NumpadDialog.NumpadListener() {
			
			@Override
			public void onValueChanged(String value) {
				// nie istotne
			}

			@Override
			public void onConfirm(Decimal value, String input, String displayedValue) {
				try {
		    		editorSource.changeItemQuantity(item.getUuid(), value);
			    	itemsAdapter.notifyDataSetChanged();
				} catch (Throwable e) {
					AppContext.getAlerts().showExceptionRes(getActivity(), R.string.acty_doc_errorEditingItem, e);
				}
			}

			@Override
			public void onCancel2() {
				// nic nie trzeba robić
			}
		};
		NumpadDialog quantityQuestion = new NumpadDialog(
				this.getString(R.string.activity_sale_changeQuantity), 
				this.getString(R.string.activity_sale_changeQuantityDesc), 
				3, 
				false, 
				item.getBaseQuantity().format("0.000"), 
				true, false, false, true, 
				onQuantityChanged, false
				);
		// The cast requires the host activity to be a FragmentActivity, because the dialog is
		// shown through the support fragment manager.
		quantityQuestion.show(((FragmentActivity)this.getActivity()).getSupportFragmentManager(), "");
	}
    
	/**
	 * Does nothing when there are no edits. The spinner is shown through showDelayed, and the task
	 * runs on its own thread because it blocks while waiting for the yes/no answer and for
	 * acceptReceipt. The task releases the reporter in its finally block.
	 */
	private void saveDoc() {
		try {
			this.ensureDocOpen();
			if (this.editable) {
				DelayedProgressDialog progress = new DelayedProgressDialog(this.getActivity());
				progress.setTitle(this.getString(R.string.acty_doc_SavingDoc));
				progress.setIndeterminate(true);
				progress.setCancelable(false);
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progress.showDelayed(this.getActivity());
				ProgressDialogReporter progressHandler = new ProgressDialogReporter(progress, this.getActivity());
				Runnable exitAction = new SaveDocTask(this.editorSource, progressHandler);
			    Thread runner = new Thread(exitAction, "TAcceptRunnable"); 
			    runner.start();
			}
		} catch (Exception e) {
			AppContext.getAlerts().showError(this.getActivity(), this.getString(R.string.alertUi_error), e.getMessage(), e);
		}
	}

	/**
	 * With unsaved edits, the question is asked on a worker thread because askYesNoCancel blocks
	 * until answered; only YES finishes the activity, which has to happen on the UI thread. NO and
	 * CANCEL both keep the editor open. Without edits it finishes at once.
	 */
	private void cancelDoc() {
		if (this.editable) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					DialogResult answer = AppContext.getAlerts().askYesNoCancel(
							getActivity(), 
							getActivity().getString(R.string.lt_dialog_mem_cancelQuestionTitle), 
							getActivity().getString(R.string.lt_dialog_mem_cancelQuestionMessage),
							false
					);
					if (answer == DialogResult.YES) {
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								getActivity().finish();									
							}
						});
					}
				}
			};
			Thread t = new Thread(r);
			t.start();	    	
		} else {
			this.getActivity().finish();
		}
	}

	/**
	 * Unlike saveDoc this does not check editable, so an open document with no new edits can still
	 * be closed.
	 */
	private void closeDoc() {
		try {
			this.ensureDocOpen();
			DelayedProgressDialog progress = new DelayedProgressDialog(this.getActivity());
			progress.setTitle(this.getString(R.string.acty_doc_ClosingDoc));
			progress.setIndeterminate(true);
			progress.setCancelable(false);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.showDelayed(this.getActivity());
			ProgressDialogReporter progressHandler = new ProgressDialogReporter(progress, this.getActivity());
			Runnable exitAction = new CloseDocTask(this.editorSource, progressHandler);
		    Thread runner = new Thread(exitAction, "TCloseDocRunnable");
		    runner.start();
		} catch (Exception e) {
			AppContext.getAlerts().showError(this.getActivity(), this.getString(R.string.alertUi_error), e.getMessage(), e);
		}
	}
	
	/**
	 * Picks the header dialog by document kind: a date dialog for internal orders, a header dialog
	 * for inventories; other kinds return without showing anything.
	 */
	private void editDocDetails() {
		try {
			DocumentType docType = this.editorSource.getDocumentKind(); 
			MemDialogBase dialog = null;
			FragmentManager fm = null;
			if (docType == DocumentType.dtOrderInternal) {
				DocumentHeaderDateDialog dateDialog = new DocumentHeaderDateDialog();
				dateDialog.setHeader(new ReceiptSettings());
				dialog = dateDialog;
				fm = ((FragmentActivity)this.getActivity()).getSupportFragmentManager();
			} else if (docType == DocumentType.dtInventory) {
				HeaderDialog invDialog = new HeaderDialog();
				invDialog.bindHeader(new ReceiptDraft());
				dialog = invDialog;
				fm = ((FragmentActivity)this.getActivity()).getSupportFragmentManager();
			} else {
				return;
			}		
			dialog.show(fm, "");
		} catch (Exception e) {
			AppContext.getAlerts().showError(this.getActivity(), this.getString(R.string.alertUi_error), e.getMessage(), e);
		}
	}

	/**
	 * Starts the product list in selection mode with request code 5001; the chosen product comes
	 * back through onActivityResult.
	 */
	private void selectProduct() {
		try {
			this.ensureDocOpen();
			Intent intent = new Intent(this.getActivity(), ActivityProductsList.class);
			intent.putExtra("SelectAction", 1);
			this.startActivityForResult(intent, 5001);
		} catch (Exception e) {
			AppContext.getAlerts().showError(this.getActivity(), this.getString(R.string.alertUi_error), e.getMessage(), e);
		}
	}

	/**
	 * The editor cancels the item first, so if cancelItem throws the row stays in the list.
	 */
	private void deleteItem(ReceiptEditorItem item) throws DocumentException {
		this.editorSource.cancelItem(item.getUuid(), true);
		this.itemsAdapter.removeItem(item);
	}
	
	/**
	 * Runs off the UI thread, since askQuestion blocks until the user answers. On YES the receipt
	 * is marked closed and accepted with the progress listener, then the UI thread disables the
	 * buttons and finishes the activity. release runs in finally on every path (NO, failure or
	 * success), so the progress dialog never stays up.
	 */
	private class CloseDocTask implements Runnable {
    	
    	private final ProgressListener lock;
    	private final ReceiptEditor documentService;

    	private CloseDocTask(ReceiptEditor editorSource, ProgressListener progressHandler) {
    		this.lock = progressHandler;
    		this.documentService = editorSource;
    	}

		@Override
		public void run() {
			try {
				DialogResult answer = AppContext.getAlerts().askQuestion(
						getActivity(), 
						R.string.alertUi_question, 
						R.string.acty_doc_CloseQuestion,
						false);
				if (answer == DialogResult.YES) {
					// The type code is set before acceptReceipt, so the document is saved already
					// marked closed.
					this.documentService.getReceipt().setReceiptTypeCode(SendState.et1_Closed.getCode());
					this.documentService.acceptReceipt(this.lock);
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setButtonsEnabled(false);
							getActivity().finish();									
						}
					});
				} 
			} catch (Throwable e) {
				AppContext.getAlerts().showExceptionRes(getActivity(), R.string.acty_doc_errorClosingDoc, e);
			} finally {
				this.lock.release();	
			}
		}
    }

	/**
	 * Same flow as CloseDocTask, but the receipt type is left unchanged, so the saved document
	 * stays open for further editing.
	 */
	private class SaveDocTask implements Runnable {
    	
    	private final ProgressListener lock;
    	private final ReceiptEditor documentService;
    	
    	private SaveDocTask(ReceiptEditor editorSource, ProgressListener progressHandler) {
    		this.lock = progressHandler;
    		this.documentService = editorSource;
    	}

		@Override
		public void run() {
			try {
				DialogResult answer = AppContext.getAlerts().askQuestion(
						getActivity(), 
						R.string.alertUi_question, 
						R.string.acty_doc_SaveQuestion,
						false);
				if (answer == DialogResult.YES) {
					this.documentService.acceptReceipt(this.lock);
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setButtonsEnabled(false);
							getActivity().finish();									
						}
					});
				} 
			} catch (Throwable e) {
				AppContext.getAlerts().showExceptionRes(getActivity(), R.string.acty_doc_errorSavingDoc, e);
			} finally {
				this.lock.release();	
			}
		}
    	
    }

	/**
	 * List adapter over the editor's items with a single row layout and one view type; rows carry
	 * their item in tags, which the row buttons read back.
	 */
	private class ItemsAdapter extends ArrayAdapter<ReceiptEditorItem> {
		
		private final Context context;
		
		public ItemsAdapter(Context context) {
			super(context, R.layout.rowlayout_docitem);
			this.context = context;
		}

		// klasa pomocnicza sluzy binduje dane buforowane z widokiem listy
    	private class ItemViewHolder {
    		private TextView lineNumberText;
    		private TextView nameText;
    		private TextView barcodeText;
    		private TextView quantityText;
    		private Button minusButton;
    		private Button plusButton;
    	}

		/**
		 * A row without a cached holder is inflated, its widgets looked up and its button
		 * listeners attached once. Otherwise the holder is read from the row's tag. The item tags
		 * are set on every call, because a recycled row and its buttons must point at the item now
		 * at this position.
		 */
		private View bindView(int position, View rowView, ViewGroup parent, ReceiptEditorItem holder) {
			// ustaw UI wierszy listy
			ItemViewHolder viewHolder;
			if (rowView == null || rowView.getId() != R.layout.rowlayout_docitem) {
				LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.rowlayout_docitem, parent, false);
				viewHolder = new ItemViewHolder();
				viewHolder.lineNumberText = (TextView) rowView.findViewById(R.id.row_docitem_tvLp);
				viewHolder.nameText = (TextView) rowView.findViewById(R.id.row_docitem_tvName);
				viewHolder.barcodeText = (TextView) rowView.findViewById(R.id.row_docitem_tvBarcode);
				viewHolder.quantityText = (TextView) rowView.findViewById(R.id.row_docitem_tvQuantity);
				viewHolder.minusButton = (Button) rowView.findViewById(R.id.row_docitem_btnMinus);
				viewHolder.plusButton = (Button) rowView.findViewById(R.id.row_docitem_btnPlus);
				rowView.setTag(R.id.TAG_RECEIPTITEM_HOLDER, viewHolder);
				
				viewHolder.minusButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onBtnClickItemMinus(view);
					}
				});

				viewHolder.plusButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onBtnClickItemPlus(view);
					}
				});
			} else {
				viewHolder = (ItemViewHolder) rowView.getTag(R.id.TAG_RECEIPTITEM_HOLDER);	
			}
						
			// przypisz dane do widoków i przepnij pod klawisze tag
			rowView.setTag(R.id.TAG_RECEIPTITEM_EDITOR, holder);
			viewHolder.minusButton.setTag(R.id.TAG_RECEIPTITEM_EDITOR, holder);
			viewHolder.plusButton.setTag(R.id.TAG_RECEIPTITEM_EDITOR, holder);

			// do etykiet przypisz bindowane dane
			viewHolder.lineNumberText.setText((Integer.toString(position + 1).concat(".")));
			viewHolder.nameText.setText(holder.getCode());
			viewHolder.barcodeText.setText(holder.getDescription());
			// Quantity is formatted with formatWithDigits(3), followed by the localized pieces
			// label.
			String quant = holder.getBaseQuantity().formatWithDigits(3) + " " + getString(R.string.acty_doc_pcs);
			viewHolder.quantityText.setText(quant);
			
			return rowView;
		}
		
	    /**
	     * Appends, refreshes and scrolls to the new last row; it uses itemList, so it needs
	     * onCreateView to have run.
	     */
	    void addItem(ReceiptEditorItem item) {
	        add(item);
	        notifyDataSetChanged();
	        // przewiń listę na dół, to nowo dodanej pozycji
	        itemList.smoothScrollToPosition(this.getCount() - 1);
	    }

        /**
         * Matches by UUID rather than by reference and removes only the first match.
         */
        void removeItem(ReceiptEditorItem item) {
	        for (int i = 0; i< getCount(); i++) {
                if (getItem(i).getUuid().equals(item.getUuid())) {
                    remove(getItem(i));
                    notifyDataSetChanged();
                    break;
                }
            }
        }

		// zwróc widoczny wiersz listy
		@Override
		public View getView(int position, View rowView, ViewGroup parent) {
			return this.bindView(position, rowView, parent, this.getItem(position));
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}
	}

	/**
	 * Only results of the product list (5001) with RESULT_OK are handled. ProductId arrives as a
	 * string and parses to 0 if missing or invalid. The product's default barcode becomes the
	 * current barcode, the quantity panel is filled with zero, and entry moves to the quantity
	 * step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( requestCode == 5001 && resultCode == Activity.RESULT_OK) {
	        int productId = StringUtils.parseInt(data.getStringExtra("ProductId"), 0);
			try {
				this.currentProduct = TAppAndroPos.getInstance().getDatabase().getProduct(productId);
				this.barcode = this.currentProduct.getDefaultBarcode();
				this.showItemInfo(this.barcode, this.currentProduct.getName(), Amounts.ZERO);
				this.switchMode(EntryMode.EnterQuantity);
			} catch (Exception e) {
				AppContext.getAlerts().showExceptionRes(this.getActivity(), R.string.acty_doc_errorEnteringItem, e);				
			}
		}		
	}

	/**
	 * Reads document type and id from the host activity's intent; id -1 means a new document of
	 * that type, otherwise the document is loaded by id for this POS and its items are copied into
	 * the adapter. If no operator is logged in, a cashier login is made first.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Activity owner = this.getActivity();
    	Intent intent = owner.getIntent();
    	DocumentType docType = DocumentType.fromValue(intent.getIntExtra("iDocType", -1));
    	int docId = intent.getIntExtra("iDocId", -1);
    	this.itemsAdapter = new ItemsAdapter(getActivity());
		try {
			TAppAndroPos app = TAppAndroPos.getInstance();
			if (app.getOperator() == null) 
				app.loginWithRole(OperatorRole.Cashier);
			
			if (docId == -1) {				
		        this.editorSource = new ReceiptEditor(
		        		this.getActivity(), 
		        		TAppAndroPos.getInstance().getDatabase(), 
		        		docType, 
		        		TAppAndroPos.getLoyaltySessions()
		        );
			} else {
				Receipt doc = app.getDatabase2().getDocumentAt(docId, app.getPos().getId());
				this.editorSource = new ReceiptEditor(
						this.getActivity(), 
						TAppAndroPos.getInstance().getDatabase(), 
						doc
				);
				for (int i = 0; i< this.editorSource.getItemCount(); i++) {
					ReceiptEditorItem item = this.editorSource.getItem(i);
					this.itemsAdapter.add(item);
				}
			}
		} catch (Exception e) {
        	AppContext.getAlerts().showExceptionWithTitle(this.getActivity(), R.string.alertUi_error, R.string.acty_doc_creatingError, e);
		}
	}

	/**
	 * Builds the view and wires the header, entry panels and footer buttons. The title is set only
	 * for orders and inventories, using the editor's note as the number.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.activity_doc_fgmeditor, container, false);

    	Intent intent = this.getActivity().getIntent();
    	DocumentType docType = DocumentType.fromValue(intent.getIntExtra("iDocType", -1));
    	int docId = intent.getIntExtra("iDocId", -1);
		
		// Items list
		this.itemList = (ListView) rootView.findViewById(R.id.acty_doc_fgmeditor_lvItems);
		this.itemList.setAdapter(this.itemsAdapter);
		this.itemList.setOnItemClickListener(this);
		this.itemList.setOnItemLongClickListener(this);
		this.itemList.setEmptyView(rootView.findViewById(android.R.id.empty));

		// Entry tabs
        this.entrySwitcher = (ViewSwitcher) rootView.findViewById(R.id.acty_doc_fgmeditor_lt2);
		this.selectItemTab = rootView.findViewById(R.id.acty_doc_fgmeditor_tabSelectItem);
		this.enterQuantityTab = rootView.findViewById(R.id.acty_doc_fgmeditor_tabEnterQuantity);
		this.barcodeText = (TextView) rootView.findViewById(R.id.acty_doc_fgmeditor_tvBarcode);
		this.quantityText = (TextView) rootView.findViewById(R.id.acty_doc_fgmeditor_tvQuantity);
		
		// Header layout
		TextView docTitle = (TextView) rootView.findViewById(R.id.acty_doc_fgmeditor_tvDocTitle);
		Button editBtn = (Button) rootView.findViewById(R.id.acty_doc_fgmeditor_btnEdit);
		editBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				editDocDetails();
			}
		});
		this.selectProductButton = (Button) rootView.findViewById(R.id.acty_doc_fgmeditor_btnSelectProduct);
		this.selectProductButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectProduct();
			}
		});
		
		// Footer buttons
		Button cancelBtn = (Button) rootView.findViewById(R.id.acty_doc_fgmeditor_btnCancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancelDoc();
			}
		});
		this.acceptButton = (Button) rootView.findViewById(R.id.acty_doc_fgmeditor_btnAccept);		
		this.acceptButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveDoc();
			}
		});
		this.closeDocButton = (Button) rootView.findViewById(R.id.acty_doc_fgmeditor_btnCloseDoc);		
		this.closeDocButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeDoc();
			}
		});
		
		Activity owner = this.getActivity();
		String title;
		switch (docType) {
		case dtOrderInternal:
			editBtn.setText(R.string.acty_doc_editOrderDetails);
			this.closeDocButton.setText(R.string.acty_doc_closeDocOrder);
			title = String.format("%s %s %s"
					, owner.getString(R.string.app_docNameOrder)
					, owner.getString(R.string.app_nr)
					, this.editorSource.getNote()
			);
			docTitle.setText(title);
			break;

		case dtInventory:
			editBtn.setText(R.string.acty_doc_editInventoryDetails);
			this.closeDocButton.setText(R.string.acty_doc_closeDocInventory);
			title = String.format("%s %s %s"
					, owner.getString(R.string.app_docNameInventory)
					, owner.getString(R.string.app_nr)
					, this.editorSource.getNote()
			);
			docTitle.setText(title);
			break;

		default:
			editBtn.setText(R.string.app_dummy);
			break;
		}
		
		// Accept stays disabled until an edit. Close and select-product are enabled only for an
		// existing document whose ext type is the open code, so for a new document both start
		// disabled.
		this.acceptButton.setEnabled(false);
		if (docId == -1 || this.editorSource.getReceipt().getExtType() != SendState.et0_Open.getCode()) {
			this.closeDocButton.setEnabled(false);
			this.selectProductButton.setEnabled(false);
		} else {
			this.closeDocButton.setEnabled(true);
			this.selectProductButton.setEnabled(true);
		}
		
		return rootView;
	}
	
	/**
	 * Held only during onItemClick and recycled before the dialog is shown.
	 */
	private TypedArray styleAttributes;

	/**
	 * Builds a two-entry menu (change quantity, delete) with themed icons, titled with the item
	 * code, and hands the item to an ItemActionListener. A closed document raises an error here,
	 * so the menu never opens.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        ReceiptEditorItem item = (ReceiptEditorItem)adapter.getItemAtPosition(position);
		try {
			this.ensureDocOpen();

			this.styleAttributes = this.getActivity().getTheme().obtainStyledAttributes(R.style.AppTheme, new int[] {
					R.attr.icon_quantity_dlg,
					R.attr.icon_deletetrash_48_dlg
			});

            IconItem[] items = new IconItem[] {
                    new IconItem(styleAttributes.getResourceId(0, 0), R.string.activity_sale_changeQuantity),
                    new IconItem(styleAttributes.getResourceId(1, 1), R.string.activity_sale_delPos),
            };

            int rowlayout = AndroidUtils.resolveThemeAttr(getActivity().getTheme(), R.attr.alt_rowlayout_dialogsel_stringlist_big);

            KbdDialogFragment listDlg = new SelectionDialogFragment(
                    item.getCode(),
                    false,
                    new IconItemAdapter(
                            getActivity(),
                            rowlayout,
                            items
                    ),
                    new ItemActionListener(item), true);

			if (styleAttributes != null) {
				styleAttributes.recycle();
			}

            listDlg.show(((FragmentActivity)getActivity()).getSupportFragmentManager(), "TAG_MENUITEM_SELECTION");

		} catch (Throwable e) {
			AppContext.getAlerts().showExceptionRes(getActivity(), R.string.acty_doc_errorEditingItem, e);
		}		
	}

	/**
	 * Opens the same menu as a click; returning true consumes the long click.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
		this.onItemClick(adapter, view, position, id);
		return true;
	}

	/**
	 * Stops scanner callbacks while paused; onResume registers again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		BarcodeReader cardService = TAppAndroPos.getInstance().getCardService();
		if (cardService != null)
			cardService.removeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		TAppAndroPos.getInstance().getCardService().addListener(this);
	}

	/**
	 * Scanner callbacks are posted to the UI thread, and the scan is always reported as accepted.
	 * In barcode mode the code is written into the field and confirmed as if typed. In quantity
	 * mode it is refused with a warning, so a pending quantity is never overwritten.
	 */
	@Override
	public boolean accept(final String barcode) {
		this.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					ensureDocOpen();
					String logMessage = String.format("SKAN KODU: %s", barcode);
					AppContext.getLogger().log(Level.INFO, logMessage);
					if (currentMode() == EntryMode.SelectItem) {
						barcodeText.setText(barcode);
						confirmEntry();
					} else {
						AppContext.getAlerts().showWarningWithTitle(
								getActivity(), 
								R.string.alertUi_warning, 
								R.string.acty_doc_youMustEnterQuantityFirst);
					}
				} catch (Exception e) {
					AppContext.getAlerts().showError(getActivity(), getString(R.string.alertUi_error), e.getMessage(), e);
				}
			}
		});
		return true; 
	}
	
	/**
	 * Advances the two-step entry. In the barcode step a non-empty code is looked up and the
	 * quantity step opens whether or not a product was found; an empty code only clears the field
	 * and warns. In the quantity step an empty field does nothing, and zero clears the field and
	 * stays in that step.
	 */
	void confirmEntry() {
		try {
			this.ensureDocOpen();
			
			if (currentMode() == EntryMode.SelectItem) {
				this.barcode = this.barcodeText.getText().toString();
				if (!this.barcode.isEmpty()) {
					QueryService database = TAppAndroPos.getInstance().getDatabase();
					try {
						this.currentProduct = database.buildSearchQuery(this.barcode, true);
						this.showItemInfo(
								this.barcode, 
								this.currentProduct.getName(), 
								Amounts.ZERO);
					} catch (Exception e) {
						// buildSearchQuery reports "not found" with a QueryBuildException (sneakily thrown).
						if (!(e instanceof QueryBuildException)) throw e;
						this.currentProduct = null;
						this.showItemInfo(this.barcode, 
								this.getString(R.string.acty_doc_noItemInDatabase), 
								Amounts.ZERO);
					}
					this.switchMode(EntryMode.EnterQuantity);
				} else {
					this.barcodeText.setText("");
					AppContext.getAlerts().showWarningWithTitle(this.getActivity(),
							R.string.alertUi_warning,
							R.string.acty_doc_noBarcodeEntered);
				}
			} else if (this.currentMode() == EntryMode.EnterQuantity) {
				String recQty = this.quantityText.getText().toString();
				if (!recQty.isEmpty()) {
					// A non-zero value such as "2.5" adds a row only when a product is known.
					// Otherwise an info message is shown, and in both cases entry returns to the
					// barcode step.
					Decimal quantity = Amounts.parse(recQty);
					if (quantity.isZero()) {
						this.quantityText.setText("");
					} else {
						if (this.currentProduct != null) {
							// addProduct gets no quantity argument; the quantity is set on the
							// editor just before the call.
							this.editorSource.setQuantity(quantity);
					    	ReceiptEditorItem item = this.editorSource.addProduct(
					    			this.currentProduct, 
					    			null, 
					    			null, 
					    			null, 
					    			true, 
					    			false);
					    	this.itemsAdapter.addItem(item);
					    	this.setButtonsEnabled(true);
						} else {
				        	AppContext.getAlerts().showInfo(this.getActivity(), R.string.acty_doc_noDatabaseItemsNotSupported);
						}
						this.switchMode(EntryMode.SelectItem);
					}
				}
			}
		} catch (Exception e) {
        	AppContext.getAlerts().showExceptionRes(getActivity(), R.string.acty_doc_errorEnteringItem, e);
		}
	}

}
