package pl.com.galnolix.android.andropos.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import java.util.List;
import java.util.logging.Level;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.ListPanel;
import pl.com.galnolix.android.andropos.buttons.ButtonDefinition;
import pl.com.galnolix.android.andropos.buttons.ButtonPosition;
import pl.com.galnolix.android.andropos.commonui.DialogHost;
import pl.com.galnolix.android.andropos.commonui.MagneticStripeReader;
import pl.com.galnolix.android.andropos.commonui.SaleHost;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.noui.ReadOnlyReceipt;
import pl.com.galnolix.android.andropos.noui.Receipt;
import pl.com.galnolix.android.andropos.noui.ReceiptItem;
import pl.com.galnolix.android.application.AppRegistry;
import pl.com.galnolix.android.commonui.ActivityResult;
import pl.com.galnolix.android.commonui.menu.MenuDialog;
import pl.com.galnolix.android.commonui.menu.MenuOption;
import pl.com.galnolix.android.commonui.menu.MenuOptionAdapter;
import pl.com.galnolix.android.data.DataStore;
import pl.com.galnolix.android.data.ItemFinder;
import pl.com.galnolix.android.data.model.Operator;
import pl.com.galnolix.android.data.model.ProductType;
import pl.com.galnolix.android.hardware.DeviceInfo;
import pl.com.galnolix.android.remote.DockSession;
import pl.com.galnolix.devices.display.customer.items.DisplayItem;
import pl.com.galnolix.devices.display.customer.items.ItemListProvider;
import pl.com.galnolix.events.EventListener;
import pl.com.galnolix.io.SecondScreen;
import pl.com.galnolix.math.amount.Amount;
import pl.com.galnolix.math.amount.AmountFactory;
import pl.com.galnolix.session.SessionListener;
import pl.com.galnolix.tasks.ResultSupplier;
import pl.com.galnolix.tasks.TaskListener;
import pl.com.galnolix.utils.common.NumberUtils;

/**
 * Obsługa ekranu sprzedaży
 *
 */
public class ActivitySale extends PosActivity	implements DialogInterface.OnCancelListener, View.OnLongClickListener,
	                                          AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
                                              SaleValidator.Listener, ListPanel.Listener, DetailsFragment.Listener,
	                                          InputDialog.Listener, SaleHost,
			                                  DialogHost, EventListener,
			                                  SessionListener, TaskListener{
	
	private enum KeyboardType { ds_VirtualKeyboard, ds_K17Keyboard, ds_ExternalKeyboard} 
	
	private ItemFinder docSession;
	private DataStore auditLog;

	private SaleValidator     actionPanel;
	private ReceiptItemAdapter itemAdapter;

	private Receipt receipt;
	private ListView itemList = null;
	private View buttonPanel = null;

	public static class ButtonsFragment extends Fragment {
		private View view = null;
		
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			
			// The view is inflated once and kept, so later calls return the same instance with its
			// state instead of building a new one.
			if(view == null) {
				view = inflater.inflate(R.layout.k17_lt_buttons_d, container, false);
			}
			// A fragment view can be reused only after it is detached, so the cached view is
			// removed from its old parent before it is returned; adding a view that still has a
			// parent throws IllegalStateException.
			if(view.getParent() != null && view.getParent() instanceof ViewGroup) {
				((ViewGroup)view.getParent()).removeView(view);
			}
			return view;
		}	
	
	}
	private String input = "";

	private SaleDisplay display = null;

	/**
	 * Ekrany sprzedaży
	 */
	public enum PanelType { tp_Keyboard, tp_Items, tp_ItemsFavourites, tp_SysButtons }
	
	private View leftPanel  = null;
	private View bottomPanel = null;
	private View[] bottomPanels = null;
	
	/**
	 * Kropeczki statusu przewijania dolnych paneli
	 */
	private ImageView[] pdImages = null;
	
	/**
	 * Pager i adapter paneli perspektywy sprzedaży
	 */
	private ViewPager pager = null;
	private SalePagerAdapter pagerAdapter = null;
	private ViewPager bottomPager = null;
	private ButtonsPagerAdapter bottomAdapter = null;
	
	/**
	 * Bieżący wygląd formatki sprzedaży
	 */
	private TAppAndroPos.ColorTheme     colorTheme  = TAppAndroPos.ColorTheme.Dark;
	private TAppAndroPos.LayoutSize     layoutSize  = TAppAndroPos.LayoutSize.Long;
	/**
	 * Aktualne ustawienia ekranu sprzedaży
	 */
	private boolean     autoConfirm = true;
	
	/**
	 * Broadcast reciver do komunikacji pomiędzy Activity i Task-ami
	 */
	private BroadcastReceiver broadcastReceiver = null;
	
    /**
     * Poczekalnia na wynik z onActivityResult, obsługiwany w onPostResume.
     */
    private ActivityResult activityResult = null;

    private StatusPoller statusPoller = null;

    private boolean cancelAllowed = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionPanel = new SaleValidator(this);
            
        docSession = TAppAndroPos.getInstance().getItemFinder();
        auditLog   = TAppAndroPos.getInstance().getDataStore();
           
        int layoutResID;
        TAppAndroPos app = TAppAndroPos.getInstance();
 
        
        // Układ dla K17
        if(AppRegistry.getInstance().getDeviceInfo().isK17()) {
        	// K17 ignores the theme and size settings and uses its own layout.
        	layoutResID = R.layout.k17_activity_sale;
        } else {
        	colorTheme = app.getColorTheme();
        	layoutSize = app.getLayoutSize();
	        switch(layoutSize) {
	            case Long: switch(colorTheme) {
						           case Dark:
						           case DarkBlack: layoutResID = R.layout.activity_sale_long; break;
	                               case ScoBf:     layoutResID = R.layout.bf_activity_sale_long; break;
	                               default:        layoutResID = R.layout.nt_activity_sale_long; break;
	            } break;
	            default: switch(colorTheme) {
			                 case Dark:
					         case DarkBlack: layoutResID = R.layout.activity_sale_notlong; break;
			                 // ScoBf uses the long layout for both sizes.
			                 case ScoBf:     layoutResID = R.layout.bf_activity_sale_long; break;
			                 default:        layoutResID = R.layout.nt_activity_sale_notlong;  break;
	            } break;
	        }
        }

        setContentView(layoutResID);

        // Dobieramy zakładki pagera
        PanelType[] tabLayout;
    	if(app.isSimplifiedMode()) {
            // In simplified mode a cashier sees only the favourites tab; other roles also get
            // system buttons.
            if(TAppAndroPos.getInstance().getOperator().getRole() == Operator.Role.Cashier)                        	
                	tabLayout =  new PanelType[] { PanelType.tp_ItemsFavourites };
            else {
                	tabLayout =  new PanelType[] { PanelType.tp_SysButtons, PanelType.tp_ItemsFavourites };
            }
        } else {
	        if(AppRegistry.getInstance().getDeviceInfo().getModel() ==
	        	DeviceInfo.Model.K19_One) {
	            // K19_One currently gets the same tab set as other devices, so both branches give
	            // four tabs with system buttons at index 0.
	            tabLayout =  new PanelType[] { PanelType.tp_SysButtons, PanelType.tp_Items, PanelType.tp_ItemsFavourites,
                                                PanelType.tp_Keyboard };
	        } else {
	        	// Wszystkie ekrany obsługi sprzedaży
	            tabLayout =  new PanelType[] { PanelType.tp_SysButtons, PanelType.tp_Items, PanelType.tp_ItemsFavourites,
	                                                PanelType.tp_Keyboard };
	        }
        }
        // The pager adapter is also the page-change listener, so it is created before both
        // setOnPageChangeListener and setAdapter.
        pagerAdapter = new pl.com.galnolix.android.andropos.activities.ActivitySale.SalePagerAdapter(getSupportFragmentManager(), tabLayout);
        pager = findViewById(R.id.pgr_pager);
        pager.setOnPageChangeListener(pagerAdapter);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(0);

        // Tab highlighting is refreshed by hand for page 0, since setting the current item before
        // any page change does not notify the listener.
        pagerAdapter.selectTab(pager.getCurrentItem());
        
        // No i dolny panel, jeśli w ogóle jest 
        bottomAdapter = new pl.com.galnolix.android.andropos.activities.ActivitySale.ButtonsPagerAdapter(getSupportFragmentManager());
        // The bottom pager exists only in layouts that have bottom panels. Without them,
        // bottomPager stays null and no page dots are looked up.
        if(TAppAndroPos.getInstance().hasBottomPanels()) {
	        bottomPager = findViewById(R.id.pgr_bpanels);
	        bottomPager.setOnPageChangeListener(bottomAdapter);
	        bottomPager.setAdapter(bottomAdapter);
        }
        
		// Pobieramy referencje zakładki klawiatury i przycisków systemowych
		leftPanel = pagerAdapter.getFragment(PanelType.tp_Keyboard).onCreateView(getLayoutInflater(), pager, null);
	    bottomPanel = pagerAdapter.getFragment(PanelType.tp_SysButtons).onCreateView(getLayoutInflater(), pager, null);
	    
	    // Inflacja widoków przycisków dolnego panelu
        bottomPanels = bottomAdapter.createViews();      
        
        // Id-ki kropek na panelu
        if(TAppAndroPos.getInstance().hasBottomPanels()) {
	        // There are six dots because the layout has img_pd0 to img_pd5, so more than six
	        // bottom panels cannot all be shown by dots.
	        this.pdImages = new ImageView[6];
	        for(int i = 0; i < pdImages.length; ++i)
	        	switch(i) {
	        		case 0: pdImages[i] = findViewById(R.id.img_pd0); break;
	        		case 1: pdImages[i] = findViewById(R.id.img_pd1); break;
	        		case 2: pdImages[i] = findViewById(R.id.img_pd2); break;
	        		case 3: pdImages[i] = findViewById(R.id.img_pd3); break;
	        		case 4: pdImages[i] = findViewById(R.id.img_pd4); break;
	        		case 5: pdImages[i] = findViewById(R.id.img_pd5); break;
	        	}
        } else {
        	// An empty array lets setPageIndicatorCount and selectPageDot run the same path
        	// without null checks.
        	pdImages = new ImageView[0];       	
        }
        
        setPageIndicatorCount(bottomPanels.length);
        selectPageDot(0);
        
        for(ButtonPosition button : ButtonPosition.values()) {
                	if(button != null)
                		bindButton(button, app.getButtonConfig().getButton(button) );
        }
        applyAutoConfirm(autoConfirm);
        layoutButtons(bottomPanels);
        
        // The empty view shows the button panel while the receipt has no items.
        buttonPanel = findViewById(android.R.id.empty); // Jak nie ma paragonu to zeby widac przyciski
                
       itemAdapter = new ReceiptItemAdapter(this);
        
		itemList = findViewById(R.id.lv_Items);
		itemList.setAdapter(itemAdapter);
		itemList.setOnItemClickListener(this);
		itemList.setOnItemLongClickListener(this);
		itemList.setEmptyView(buttonPanel);

        // If the receipt cannot be created, an error is shown but the screen keeps going with a
        // null receipt; setReceiptNumber below guards against that.
        try {
			receipt = new Receipt(this, TAppAndroPos.getInstance().getItemFinder(), DataStore.DocumentType.dtReceipt, TAppAndroPos.getSaleContext());
		} catch (Exception e) {
	        AppRegistry.getAlertUi().showError(this,
	        		           getString(R.string.alertUi_error),
	        		           getString(R.string.activity_sale_onCreateError),
	        		           e);
	    }

		// DLA K17
		SlidingDrawer k17Drawer = findViewById(R.id.lt_slidingDrawer1);

		if(k17Drawer != null) {
			k17Drawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener(){

				@Override
				public void onDrawerOpened() {
					RelativeLayout.LayoutParams params;

					// When the drawer opens, the list and the empty view are anchored above the
					// drawer. When it closes, they go back above the bottom panels, so both must
					// be changed together.
					params = (RelativeLayout.LayoutParams) itemList.getLayoutParams();
					params.addRule(RelativeLayout.ABOVE, R.id.lt_slidingDrawer1);
					itemList.setLayoutParams(params);


					params = (RelativeLayout.LayoutParams) buttonPanel.getLayoutParams();
					params.addRule(RelativeLayout.ABOVE, R.id.lt_slidingDrawer1);
					buttonPanel.setLayoutParams(params);

					// Scrolling is posted so that it runs after the new layout params take effect
					// and the list shows the last item.
					itemList.post(new Runnable() {
						@Override
						public void run() {
							itemList.smoothScrollToPosition(itemAdapter.getCount() - 1);
							itemList.setSelection(itemAdapter.getCount() - 1);
						}
					});
				}
			});

			k17Drawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener(){
				@Override
				public void onDrawerClosed() {
					RelativeLayout.LayoutParams params;

					params = (RelativeLayout.LayoutParams) itemList.getLayoutParams();
					params.addRule(RelativeLayout.ABOVE, R.id.lt_bpanels);
					itemList.setLayoutParams(params);


					params = (RelativeLayout.LayoutParams) buttonPanel.getLayoutParams();
					params.addRule(RelativeLayout.ABOVE, R.id.lt_bpanels);
					buttonPanel.setLayoutParams(params);
				}
			});
	
			View.OnClickListener drawerHandler = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleDrawer();
			   }
			};
			buttonPanel.setOnClickListener(drawerHandler);
		}
		
		// Wyjście przez długie przyciśnięcie logo
		View logo = findViewById(R.id.img_bfLogo);
		if(logo != null) {
			logo.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					confirmExit();
					return true;
				}
			});
		}

        // Powiąż widoki wyświetlacza
        display = new SaleDisplay(this, this);
      
        display.setOperatorName(app.getOperator().getName());
        display.setReceiptNumber(receipt == null ? ""  : receipt.getNumber());
        
        // Odbieranie żądania zamknięcia ekranu sprzedaży
        broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// This closes the screen when another component sends the "finishActivitySale"
				// broadcast; the display is released before finish.
				if( intent.getAction().equals("finishActivitySale") ) {
					display.release();
					finish();
				}
			}
        };
		registerReceiver(broadcastReceiver, new IntentFilter("finishActivitySale"));

        // Jak startujemy ActivitySale, a paragon jest aktywny, odtwarzamy sobie prezentację 
        restoreReceipt(receipt);
        
        // Czyścimy dane wyświetlacza...
        display.clear();
        // ...co nie zmienia stanu gotowości
        display.setReady(true);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

        ReceiptItem ri = (ReceiptItem) arg0.getItemAtPosition(arg2);
        try {
            // In storno-by-list mode, a tap on an item removes it instead of opening the menu.
            if(receipt.getMode() == ReadOnlyReceipt.Mode.nx_StornoByList)
            	cancelItem(ri);
            else {
                // Kasjer w tym trybie nie edytuje pozycji
            	if(TAppAndroPos.getInstance().isSimplifiedMode() && TAppAndroPos.getInstance().getOperator().getRole() == Operator.Role.Cashier) {                	
                	return;
                } else
                	if(isSingleKeyPress()) {                		
                	    int[] pseudoAttrs = { R.attr.icon_stornobylist_dlg,
                                              R.attr.icon_price_dlg,
                                              R.attr.icon_quantity_dlg,
                                              R.attr.icon_discountpercitem_dlg,
                                              R.attr.icon_melvilix_dlg };
                
                        // The icon indices match pseudoAttrs order: 0 remove, 1 price, 2 quantity,
                        // 3 discount, 4 gastro set. The default of each getResourceId is the same
                        // index.
                        TypedArray styledAttributes = getTheme().obtainStyledAttributes( R.style.AppTheme, pseudoAttrs );
                
                        // A gastro set allows edit, remove and quantity; an erroneous item allows
                        // only removal; any other item allows remove, price, quantity and discount
                        // percent.
                        MenuOption[] items = ri.getProduct().getType() == ProductType.v06_MELVILIX ? // Dla zestawu: edycja, usuwanie i zmiana ilości
                          	new MenuOption[]{
                            new MenuOption( styledAttributes.getResourceId( 4, 4 ), R.string.activity_sale_editMelviLix ),
                            new MenuOption( styledAttributes.getResourceId( 0, 0 ), R.string.activity_sale_delPos),
                            new MenuOption( styledAttributes.getResourceId( 2, 2 ), R.string.activity_sale_changeQuantity ) }
                           :
                        	(ri.getError() != null ? // Jeśli jest to pozycja błędna, to tylko usuwanie
                            new MenuOption[]{ new MenuOption( styledAttributes.getResourceId( 0, 0), R.string.activity_sale_delPos) }
                           :                         
                           new MenuOption[]{ new MenuOption( styledAttributes.getResourceId( 0, 0), R.string.activity_sale_delPos),
                                        new MenuOption( styledAttributes.getResourceId( 1, 1 ), R.string.activity_sale_changePrice ),
                                        new MenuOption( styledAttributes.getResourceId( 2, 2 ), R.string.activity_sale_changeQuantity ),
                                        new MenuOption( styledAttributes.getResourceId( 3, 3 ), R.string.activity_sale_changeDiscountPerc) 
                           	            });                
                    
                        	new MenuDialog( ri.getName(),
		                               false, 
		                               new MenuOptionAdapter(this, items),
		                               new MenuSelectionHandler(ri),
		                               true,
		                               this ).show( getSupportFragmentManager(), "TAG_MENUITEM_SELECTION" );

                }
            }
        } catch(Throwable t) {

        	// Any failure resets the counter before the error is reported.
        	resetCounter();
        	handleError(t);    	

        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    	// A long press on an item behaves the same as a tap.
    	onItemClick(parent, view, position, id);
   		return true;
    }

   	@Override
	public boolean onLongClick(View v) {
   		if(v instanceof Button) {
   			Button btn = (Button)v;
   			Object                      btnBinding     = btn.getTag(R.id.TAG_BTNDEF);
   			Object                      btnPosition    = btn.getTag(R.id.TAG_BTNPOS);

   			// Only buttons tagged with both a definition and a position can be edited; any Button
   			// still consumes the long press.
   			if(btnBinding != null && btnPosition != null) {
   				final ButtonDefinition btnDesc = (ButtonDefinition)btnBinding;
   				editButton((ButtonPosition)btnPosition, btnDesc.getAction(), btnDesc.getParameter());
   			}

   			return true;
   		}
		return false;
	}

    @Override
	public void onPause() {
    	DockSession dockSession =
    										TAppAndroPos.getInstance().getDockSession();
       	if(dockSession != null) {
    		dockSession.detachDisplay(display);                
    		dockSession.removePageListener(pagerAdapter);                
    	}
       	display.setPaused(true);
       	
       	TAppAndroPos app = TAppAndroPos.getInstance(); 
       	SecondScreen scr = app.getSecondScreen();
       	
       	// The second screen is suspended only when this screen owns it; a shared screen keeps
       	// running for the other user.
       	if(scr != null && app.isSecondScreenShared() == false)
       		scr.suspend();

    	MagneticStripeReader magneticStripe = TAppAndroPos.getInstance().getMagneticStripeReader();
		if(magneticStripe != null)
			magneticStripe.unregister(this);
		// Only a stop is requested here; the poller thread notices the flag within one 100 ms
		// sleep.
		if(statusPoller != null)
			statusPoller.stopRequested=true;
		resetCounter();
		super.onPause();
    }
    
    /**
     * Obsługa wyniku odłożonego z onActivityResult.
     */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// The result kept by onActivityResult is handled here, after resume, when the fragment
		// manager accepts dialogs. It is cleared in finally so that a throwing handler does not
		// run again on the next resume.
		if(activityResult != null)
			try {
				processActivityResult(activityResult.requestCode, activityResult.resultCode, activityResult.data);
			}
			finally {
				activityResult = null;
			}
	}
    
    @Override
    public void onResume() {
    	docSession = TAppAndroPos.getInstance().getItemFinder();
        auditLog   = TAppAndroPos.getInstance().getDataStore();

        // The item finder is fetched again on each resume because the application may have swapped
        // it while this screen was paused. This line also needs receipt to be non-null, and
        // onCreate leaves it null if construction failed.
        receipt.setItemFinder(TAppAndroPos.getInstance().getItemFinder());
        
    	TAppAndroPos    app         = TAppAndroPos.getInstance();        
    	
    	DockSession dockSession = app.getDockSession();

       	// onResume calls the dock session without a null check, unlike onPause, so it relies on
       	// getDockSession() returning an object here.
       	dockSession.attachDisplay(display, true); 
       		                
       	dockSession.addPageListener(pagerAdapter);                

        if(!dockSession.isInactive()) {
           	if(!dockSession.isConnectionBroken())
           		display.setConnectionState(dockSession.isWorking() ? SaleDisplay.ConnectionState.csWorking : SaleDisplay.ConnectionState.csSuspended);
           	else
           		display.setConnectionState(SaleDisplay.ConnectionState.csConnectionBreak);
        } else
           	display.setConnectionState(SaleDisplay.ConnectionState.csInactive);
       	
       	display.setPaused(false);
       	
    	MagneticStripeReader magneticStripe = TAppAndroPos.getInstance().getMagneticStripeReader();
		if(magneticStripe != null)
			magneticStripe.register(this);
		resetCounter();
		super.onResume();
		checkFrozenOnExternalShutdown2();

        // A new poller is started on every resume; the one from the previous resume was told to
        // stop in onPause and exits on its own.
        statusPoller = new StatusPoller();
        Thread updateSrvStatus = new Thread(statusPoller, "TCheckNewAppVersionRunnable");
		updateSrvStatus.start();
    }

    /**
     * Cykliczne sprawdzanie dostępności nowej wersji aplikacji
     */
    private class StatusPoller implements Runnable {
        private boolean lastState = false;
        /**
         * This is volatile because onPause sets it on the UI thread while run() reads it on the
         * poller thread.
         */
        private volatile boolean stopRequested = false;

        @Override
        public void run() {

            do {
                long opTimeout = System.currentTimeMillis();

                // This waits at most about 2000 ms, polling every 100 ms, for the version check to
                // finish; after that the last known availability is used as it stands.
                while(isVersionCheckDone() == false) {
                    if(System.currentTimeMillis() - opTimeout < 2000)
                        NumberUtils.sleep(100);
                    else {
                        break;
                    }
                }

                // The display is updated only when availability changes, and the write happens on
                // the UI thread because the display is a view object.
                if(isNewVersionAvailable() != lastState) {
                    lastState = !lastState;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           display.setNewVersionAvailable(lastState);
                        }
                    });
                }

                // This sleeps about 30 s between checks (300 × 100 ms) in short steps, so a stop
                // request from onPause ends the thread within about 100 ms instead of 30 s.
                for(int i = 0; i < 300; ++i) {
                    NumberUtils.sleep(100);
                    if(stopRequested)
                        break;
                }
            }
            while(stopRequested == false);
        }
    }

	/**
	 * Przełączenie wysuwanego panelu.
	 */
	public void onBtnClickK17Slider(android.view.View sender) {
		toggleDrawer();
	}
	
 	/**
* Przełączenie zakładki pagera*/
	public void onBtnClickTab(View sender) {
		switch(sender.getId()) {
			// Tapping the tab that is already shown reloads that page instead of switching.
			case R.id.btn_sale_tabItems: 		  if(pager.getCurrentItem() != 1) pager.setCurrentItem(1, true); else pagerAdapter.refreshCurrentPage(); break;
            case R.id.btn_sale_tabItemsFavorites: if(pager.getCurrentItem() != 2) pager.setCurrentItem(2, true); else pagerAdapter.refreshCurrentPage(); break;
			case R.id.btn_sale_tabSysButtons:     pager.setCurrentItem(0, true); break;
			case R.id.btn_sale_tabKeyboard:       pager.setCurrentItem(3, true); break;		
		}
	}
	
	/**
* Klik + zmienia ilość pozycji o wprowadzoną wartość*/	
	public void onBtnClickItemPlus(View sender) {
		try
		{
			ReceiptItem ri = (ReceiptItem)sender.getTag(R.id.TAG_RECEIPTITEM_EDITOR);
			Amount oldQty = ri.getQuantity();
			Amount newQty = oldQty;

			// With no typed input, the default quantity step is used. Input that cannot be parsed
			// is logged and the default step is used instead.
			Amount inputValue = AmountFactory.DEFAULT_QUANTITY;
			if(!input.isEmpty())		  
				try    	   { inputValue = AmountFactory.parse(input); }
				catch(Exception e) { AppRegistry.getLogger().log(Level.WARNING, "Błąd konwersji ilości po klawiszu +", e); }

			// The step moves away from zero, so a negative (return) quantity of -2 with input 1
			// becomes -3, and +2 becomes 3.
			newQty = newQty.isNegative() ? newQty.subtract(inputValue) : newQty.add(inputValue);

			// Input is cleared before the quantity is set, so a failing setQuantity still drops
			// the typed value.
			input = ""; receipt.setQuantity(ri.getIndex(), newQty);
			itemAdapter.notifyDataSetChanged();
			showOnDisplay(ri.getDisplayText());
		}   catch(Throwable t) {
	    	handleError(t);
		}			
	}
	
	// Callback-i AlertDialog-a
	@Override
	public void onCancel(DialogInterface dialog) {
		resetCounter();
	}

	private class ItemArrayHolder implements ItemListProvider
	{
		private DisplayItem[] items = new DisplayItem[0];
		
		ItemArrayHolder(List<DisplayItem> items)
		{
			this.items = items.toArray(new DisplayItem[items.size()]);
		}
		
		@Override
		public DisplayItem[] getItems() {
			return items;
		}

	}
	
	/**
	 * Zadanie działające w tle
	 */
	class BackgroundTask implements Runnable {
		private volatile boolean 	 finished  = false;
		private volatile boolean 	 succeeded = false;
		private volatile Exception	 error	   = null;
		private volatile Amount 	 result	   = null;
        private volatile ResultSupplier task;

		BackgroundTask(ResultSupplier task) {
			this.task = task;	
		}
		
		/**
		 * The fields are volatile and also read through synchronized getters, but run() writes
		 * them without the lock; finished is written last, so once it reads true, result or error
		 * is already set.
		 */
		public synchronized boolean isFinished() {
			return finished;
		}

		public synchronized boolean isSucceeded() {
			return succeeded;
		}

		public synchronized Exception getError() {
			return error;
		}

		public synchronized Amount getResult() {
			return result;
		}
		
		@Override
		public void run() {
			try
			{
				// A null result from compute() is a success with a null result; only a thrown
				// Exception sets error.
				result = task.compute();
				succeeded = true;				
			} catch(Exception e)
			{
				this.error = e;
				succeeded = false;
			}
			finished = true;
		}
	}

}
