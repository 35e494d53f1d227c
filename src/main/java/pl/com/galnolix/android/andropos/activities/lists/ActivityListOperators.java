/*
 * Shows a filtered list of operators from the POS database and lets the user pick one or edit,
 * soft-delete or restore them. The two checkboxes feed readSelection, and applySelection turns
 * that into a query for operators and access profiles, then reloads OperatorAdapter, which draws
 * each row with role text and strike-through for inactive entries. A tap either returns the chosen
 * active operator's id as the activity result (SelectAction 1) or opens OperatorEditDialog
 * (SelectAction 2). A long tap opens a menu handled by OperatorMenuListener, whose delete and
 * restore actions run only after an EditOperators access check, then persist the operator and call
 * applySelection again.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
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

import app.auth.AuthCallback;
import app.auth.Permission;
import app.catalog.CodeItemList;
import app.catalog.CustomerList;
import app.catalog.Operator;
import app.catalog.OperatorProfile;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.dialogs3.KbdDialogFragment;
import app.fileselect.IconItem;
import app.fileselect.IconItemAdapter;
import app.fileselect.SelectionDialogFragment;
import app.receipt.OperatorShift;
import app.ui.AppContext;
import app.util.AndroidUtils;
import app.util.ResourceProvider;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * selectAction, firstCheckBox, secondCheckBox, readSelection, enterOnce and onResult are not
 * declared here; onCreate fills the fields, and the tap handlers and menu actions use the helpers.
 */
public class ActivityListOperators extends SelectionActivity {

	/**
	 * Filled at the start of each long click and recycled before that method returns, so it only
	 * holds a value while one menu is being built.
	 */
	private TypedArray themeAttributes;
	/**
	 * Created in onCreate before the first applySelection call, because applySelection reloads
	 * through it without a null check.
	 */
	private OperatorAdapter adapter = null;
	
	// ..........................................................
	// SelectionActivity override

    @Override
    public ResourceProvider.ResourceType getType() {
        return ResourceProvider.ResourceType.rt07_operators;
    }
    
    
	@Override
	protected void applySelection(SelectionResult selection, int selectedPrinterId) {
		// Every refresh goes through here: after onCreate, and after each delete or restore. The
		// checkbox states decide which operators the query returns.
		try {
			PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
			// The two checkbox states are passed straight to the query, so with the defaults set
			// in onCreate (first checked, second not) the query is called with true and false.
			CustomerList items = db.getOperators(false, selection.firstChecked, selection.secondChecked);
            // Profiles are loaded together with the operators so the adapter can turn each
            // operator's profile id into a role label and icon without its own database access.
            CodeItemList roles = db.getOperatorProfiles();
			adapter.reload(items, roles);
		} catch (DatabaseException e) {
			// When loading fails, reload is skipped, so the list keeps whatever it showed before
			// and only the error alert appears.
			AppContext.getAlertService().showError(this, getString(R.string.app_err_DatabaseError), e.getMessage(), e);
		}
	}
	
	// ..........................................................
	// implementacja metody interfejsu AdapterView.OnItemLongClickListener
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,  int position, long id) {

		// The menu works on a clone. Changes made by its actions reach the list only when
		// applySelection reloads from the database, not through the adapter's own item.
		Operator operator = ((Operator) parent.getItemAtPosition(position)).clone();

		// przygotuj elementy menu wyboru
		IconItem selAtCode[];
		// Menu order is part of the contract with OperatorMenuListener: an active operator gets
		// edit at position 0 and delete at position 1, while an inactive one gets only restore at
		// position 0.
		if(operator.isActive()) {
			themeAttributes = getTheme().obtainStyledAttributes(R.style.AppTheme,
			        new int[] {R.attr.icon_item_48_dlg, R.attr.icon_deletetrash_48_dlg});
	        selAtCode = new IconItem[] {
					new IconItem(themeAttributes.getResourceId(0, 0), R.string.item_selEdit),
		            new IconItem(themeAttributes.getResourceId(1, 1), R.string.item_selDelete)
		    };
		} else {
			themeAttributes = getTheme().obtainStyledAttributes(R.style.AppTheme,
			        new int[] {R.attr.icon_recycle_48_dlg});
	        selAtCode = new IconItem[] {
		            new IconItem(themeAttributes.getResourceId(0, 0), R.string.item_selRestore)
		    };
		}

		// przygotuj okno wyboru
		int rowLayoutId = AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_dialogsel_stringlist_big);
		KbdDialogFragment selDlg = new SelectionDialogFragment(operator.getFullName(), false, 
				new IconItemAdapter(this, rowLayoutId, selAtCode), new OperatorMenuListener(operator), true, this);
		// Recycling is safe at this point because the resource ids have already been copied into
		// the IconItems above.
		if(themeAttributes != null) {
			themeAttributes.recycle();
		}

			// pokaż okno wyboru, nazwa: TAG_PRODUCTITEM_SELECTION
		selDlg.show(getSupportFragmentManager(), "TAG_PRODUCTITEM_SELECTION");

		// Returning true consumes the long click, so the list does not also treat it as an
		// ordinary item click.
		return true;
	}
	
	// Concrete Listeners .....................................
	
	// Obsługa okna menu (edycja, usunięcie) skojarzonego z wybranym operatorem
	private class OperatorMenuListener implements SelectionDialogFragment.SelectionListener {
		/**
		 * The same cloned operator is used to pick the menu branch and is changed by the delete or
		 * restore callback, so the branch always matches the menu that was built for it.
		 */
		private final Operator operator;
		
		private OperatorMenuListener(Operator operator) {
			this.operator = operator;
		}

		@Override
		public boolean onItemChosen(String tag, AdapterView<?> parent, View view, int position, long id) {
			// Positions are read against the menu built in onItemLongClick. Any position outside
			// those branches does nothing and still returns true.
			if(operator.isActive()) {
				if(position == 0) {
			        // edytuj
					OperatorEditDialog dlg = new OperatorEditDialog(ActivityListOperators.this);
					PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
					dlg.setData(operator, db, ActivityListOperators.this);
					// The dialog gets the activity as its third argument, which is the same
					// pattern used when adding a new operator.
					dlg.show(getSupportFragmentManager(), "");
				} else if(position == 1) {
			        // usuń
					if(TAppAndroPos.getInstance().isExchangeNeeded() && !TAppAndroPos.getInstance().isMainShown()) {
						// Delete is refused while an external exchange is needed and the main
						// screen is not shown. The same condition disables the add button in
						// onCreate.
						AppContext.getAlertService().showInfo(ActivityListOperators.this, R.string.app_cannotDeleteElementDueToExternalExchange);
					} else {
						// The default counts as day closed and any failure while reading the shift
						// is ignored. So if the shift cannot be read, deletion goes ahead as if
						// the day were closed.
						OperatorShift.ShiftStatus status = OperatorShift.ShiftStatus.st04_DayClosed;
						try {
							OperatorShift shift = TAppAndroPos.getInstance().getDatabase2().getOperatorShift(operator.getOperatorId());
							status = shift.shiftStatus;
						} catch (Throwable e) {
							// swallow this
						}
						// Only an operator whose shift status is day closed can be deactivated.
						// Any other status, for example an open shift, ends in the warning below.
						if(status == OperatorShift.ShiftStatus.st04_DayClosed) {
							AuthCallback callback = new AuthCallback() {
								
								@Override
								public void onResult(boolean allowed) {
					        		if(allowed) {
										try {
											// Deletion is soft: the operator stays in the database
											// with the active flag cleared, and the adapter shows
											// it struck through when inactive entries are listed.
											operator.setActive(false);
											TAppAndroPos.getInstance().getDatabase2().persist(operator, false);
					        				// The refresh re-reads the checkbox states, so with
					        				// only active entries shown the operator drops out of
					        				// the list.
					        				applySelection(readSelection(), -1); // odśwież stan elementów
										} catch (DatabaseException e) {
											AppContext.getAlertService().showExceptionRes(ActivityListOperators.this, R.string.app_err_DatabaseError, e);
										}
					        		}
					        		else {
					            		// On refusal nothing is changed or persisted; only the
					            		// denial message is shown.
					            		TAppAndroPos.getInstance().getPrinterConfig().showDenied(Permission.EditOperators, 
					            				ActivityListOperators.this, null, null); 
					        		}
								}
							};
				            // Nothing is written before this check. The change happens only inside
				            // the callback, and only when access for EditOperators is granted.
				            TAppAndroPos.getInstance().getPrinterConfig().requestAccess(Permission.EditOperators, 
				            		ActivityListOperators.this, callback);

						} else {
							AppContext.getAlertService().showWarning(ActivityListOperators.this, R.string.cashiershiftMgr_CannotDeleteCashierWithOpenShift);
						}
					}
				}
			} else {
				// An inactive operator's menu has a single restore entry at position 0.
				if(position == 0) {
			        // przywróć na liście
					if(TAppAndroPos.getInstance().isExchangeNeeded() && !TAppAndroPos.getInstance().isMainShown()) {
						// Restore is blocked under the same exchange condition as delete. Unlike
						// delete, it needs no shift check.
						AppContext.getAlertService().showInfo(ActivityListOperators.this, R.string.app_cannotDeleteElementDueToExternalExchange);
					} else {
						AuthCallback callback = new AuthCallback() {
							
							@Override
							public void onResult(boolean allowed) {
				        		if(allowed) {
									try {
										// Restoring sets the active flag back and persists through
										// the same path as deletion, then the list is refreshed
										// the same way.
										operator.setActive(true);
										TAppAndroPos.getInstance().getDatabase2().persist(operator, false);
				        				applySelection(readSelection(), -1); // odśwież stan elementów
									} catch (DatabaseException e) {
										AppContext.getAlertService().showExceptionRes(ActivityListOperators.this, R.string.app_err_DatabaseError, e);
									}
				        		}
				        		else {
				            		TAppAndroPos.getInstance().getPrinterConfig().showDenied(Permission.EditOperators, 
				            				ActivityListOperators.this, null, null); 
				        		}
							}
						};
			            TAppAndroPos.getInstance().getPrinterConfig().requestAccess(Permission.EditOperators, 
			            		ActivityListOperators.this, callback);
					}
				}
			}
			// The dialog's selection is always reported as handled, whichever branch ran.
			return true;
		}

		@Override
		public void onCancelled(String tag) {
		}
		
	}
	
	// Listenery obsługi naciśnięć przycisków ...........................
	
	public void onBtnAddOperator(View v) {
		// enterOnce guards against opening the dialog twice from repeated taps. On failure,
		// onResult is called before the error alert.
		if(enterOnce()) {
			try {
				OperatorEditDialog dlg = new OperatorEditDialog(this);
				PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
				// A fresh Operator goes into the same edit dialog that is used for existing
				// operators.
				Operator item = new Operator();
				dlg.setData(item, db, this);
				dlg.show(getSupportFragmentManager(), "");
			} catch (Exception e) {
				onResult();
				AppContext.getAlertService().showError(this, getString(R.string.alertUi_error), e.getMessage(), e);
			}
		}
	}
	
	// ..............................................................
	// Klasa adaptera listy/tabeli
	
	private class OperatorAdapter extends ArrayAdapter<Operator> {

		private final int rowLayout;
		private final Context context;
        /**
         * Replaced on each reload. While it is null, every row shows "???" for the role.
         */
        private CodeItemList accessRoles = null;

		private OperatorAdapter(Context context, int resourceId) {
			super(context, resourceId);
			rowLayout = resourceId;
			this.context = context;
		}
		
		/**
		 * Only adds the cancelled look and never removes it. That is enough because getView
		 * inflates a new row every time, so no old strike-through carries over.
		 */
		private void applyStrike(TextView view, boolean cancelled) {
			if(view != null && cancelled) {
				view.setTextAppearance(ActivityListOperators.this, R.style.tab1_txtapperance_cancelled_med);
				view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
		}

        /**
         * Roles are stored before the items are added, so the notifyDataSetChanged redraw resolves
         * labels against the new profile list.
         */
        void reload(CustomerList items, CodeItemList roles) {
            this.accessRoles = roles;
            clear();
            for (Operator item : items.getItems()) {
                add(item);
            }
            notifyDataSetChanged();
        }
		
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 1. Create inflater     
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    // The row is inflated anew on each call, and the layout comes from a theme attribute
		    // resolved in onCreate.
		    View rowView = inflater.inflate(rowLayout, parent, false);

            // 2. Get views        
		    TextView tvNumber = (TextView) rowView.findViewById(R.id.row_ol_tvNumber);
		    // Each view is checked for null below, because the themed row layout may leave out any
		    // of these fields.
		    TextView tvNameFirst = (TextView) rowView.findViewById(R.id.row_ol_tvNameFirst);
		    TextView tvNameLast = (TextView) rowView.findViewById(R.id.row_ol_tvNameLast);
		    TextView tvNameFull = (TextView) rowView.findViewById(R.id.row_ol_tvNameFull);
		    TextView tvLogin = (TextView) rowView.findViewById(R.id.row_ol_tvLogin);
		    TextView tvAccess = (TextView) rowView.findViewById(R.id.row_ol_tvAccess);
            ImageView imgAccess = (ImageView) rowView.findViewById(R.id.row_ol_imgAccess);

            // 3. Set the text for textView
            Operator item = getItem(position);
		    if(tvNumber != null) {
		    	String code = String.valueOf(item.getNumber());
		    	tvNumber.setText(code);
		    }
		    
		    if(tvNameFirst != null) {
		    	String name = item.getFirstName();
		    	tvNameFirst.setText(name);
		    }
		    
	    
		    if(tvNameLast != null) {
		    	String name = item.getFamilyName();
		    	tvNameLast.setText(name);
		    }

            if(tvNameFull != null) {
                String name = item.getFullName();
                tvNameFull.setText(name);
            }
            
		    if(tvLogin != null) {
		    	String name = item.getLoginName();
		    	tvLogin.setText(name);
		    }
		    
		    // If roles are not loaded or the operator's profile id is not found, the fallback
		    // branch shows "???" and hides the icon.
		    OperatorProfile accessProfile = null;
		    if(accessRoles != null) {
		        accessProfile = accessRoles.findById(item.getProfileId());
		    }

            if(accessProfile != null) {
		        if(tvAccess != null) {
		            tvAccess.setText(accessProfile.getRole().getLabelRes());
		        }
                
                if(imgAccess != null) {
                    // The access icon is visible only for the Cashier and Supervisor roles; every
                    // other role leaves it invisible but keeps its space.
                    if(accessProfile.getRole() == OperatorProfile.OperatorRole.Cashier ||
                            accessProfile.getRole() == OperatorProfile.OperatorRole.Supervisor) {
                        imgAccess.setVisibility(View.VISIBLE);
                    } else {
                        imgAccess.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                if(tvAccess != null) {
                    tvAccess.setText("???");
                }

                if(imgAccess != null) {
                    imgAccess.setVisibility(View.INVISIBLE);
                }
            }
		    
		    // wartość pola (active) oznacza, że element oznaczony jest jako usunięty
		    applyStrike(tvNumber, !item.isActive());
		    // Every text field, including the role text, is struck through for an inactive
		    // operator; the icon is not affected.
		    applyStrike(tvNameFirst, !item.isActive());
		    applyStrike(tvNameLast, !item.isActive());
		    applyStrike(tvNameFull, !item.isActive());
		    applyStrike(tvLogin, !item.isActive());
		    applyStrike(tvAccess, !item.isActive());
		    
		    // 4. return rowView
		    return rowView;
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is chosen through a theme attribute, so the row and view ids looked up below
		// must exist in whichever layout the theme supplies.
		int id = AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_activity_listoperators);
		setContentView(id);

		Intent intent = this.getIntent(); // intent uruchamiający
		
		// 1 means pick and return an operator, 2 means edit on tap. Any other value makes a tap do
		// nothing.
		selectAction = intent.getIntExtra("SelectAction", 1); // do wyboru lub do edycji ?
		
		firstCheckBox = (CheckBox) findViewById(R.id.acty_cl_cbActiveYes);
		secondCheckBox = (CheckBox) findViewById(R.id.acty_cl_cbActiveNo);

		// jeżeli nie transmisja danych nie jest dozwolona, to ukryj operacje edycji danych		
		TAppAndroPos app = TAppAndroPos.getInstance();
		// Adding is disabled under the same exchange condition that blocks delete and restore in
		// the menu.
		if(!app.isMainShown() && app.isExchangeNeeded()) {
			AndroidUtils.setViewTreeEnabled(findViewById(R.id.btnAdd), false);
		}
		
		// ustaw pola persystentne okna
		firstCheckBox.setChecked(true); // domyślnie pokazuj tylko aktywne wpisy
		secondCheckBox.setChecked(false);
		// The listener is attached after the initial checked states are set, so those setChecked
		// calls do not reach it.
		MutualCheckListener listener = new MutualCheckListener();
		firstCheckBox.setOnCheckedChangeListener(listener);
		secondCheckBox.setOnCheckedChangeListener(listener);
		
        ListView listView = (ListView) findViewById(R.id.acty_cl_lvItems);
		int rowid = AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_listoperator_line);
		// The adapter must exist before applySelection runs at the end of this method.
		adapter = new OperatorAdapter(this, rowid);
		listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        
        // ustaw widok empty
		listView.setEmptyView(findViewById(android.R.id.empty));

        // The first load uses the default checkbox states, so only active operators are shown.
        applySelection(readSelection(), -1); // zastosuj wybór       
	}
	
	// ...................................................................
	// Obsługa kliknięcia pojedynczego elementu listy (wybór lub przejście do edycji)
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position , long id) {
		if(enterOnce()) {
			Intent intent = new Intent();
			intent.putExtra("SelectAction", selectAction);
			
			// Picking returns the id as a string in the "OperatorId" extra with RESULT_OK and
			// closes the activity. Inactive operators cannot be picked.
			if(selectAction == 1) { // wybór elementu
				Operator selected = (Operator)parent.getItemAtPosition(position);
				if(selected.isActive()) {
					intent.putExtra("OperatorId", String.valueOf(selected.getOperatorId()));
					setResult(RESULT_OK, intent);
					onResult();
					finish();
				} else {
					onResult();
					AppContext.getAlertService().showInfo(this, R.string.activity_ol_cannotSelectInactiveOperator);
				}
			} else if(selectAction == 2) { // edycja elementu
				// In edit mode an active operator opens the editor on a clone. An inactive one
				// falls through to the long-click menu, which offers only restore.
				Operator selected = ((Operator)parent.getItemAtPosition(position)).clone();
				if(selected.isActive()) {
					try {
						OperatorEditDialog dlg = new OperatorEditDialog(this);
						dlg.setData(selected, TAppAndroPos.getInstance().getDatabase2(), this);
						dlg.show(getSupportFragmentManager(), "");
					} catch (Exception e) {
						AppContext.getAlertService().showError(this, getString(R.string.alertUi_error), e.getMessage(), e);
					}
				} else {
					// kliknięcie długie otworzy menu skojarzone
					onItemLongClick(parent, view, position , id);
				}
			}
		}
	}	
}
