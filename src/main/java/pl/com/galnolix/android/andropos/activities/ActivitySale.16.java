package pl.com.galnolix.android.andropos.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.ItemList;
import pl.com.galnolix.android.andropos.activities.lists.ListPanel;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.noui.Receipt;
import pl.com.galnolix.android.andropos.noui.ReceiptItem;
import pl.com.galnolix.android.application.BaseApplication;
import pl.com.galnolix.android.callbacks.Refreshable;
import pl.com.galnolix.android.callbacks.ResultCallback;
import pl.com.galnolix.android.data.access.DocumentCounters;
import pl.com.galnolix.android.data.docs.DocumentType;
import pl.com.galnolix.android.data.docs.SearchFlag;
import pl.com.galnolix.android.device.DeviceInfo;
import pl.com.galnolix.core.money.Amount;
import pl.com.galnolix.core.money.AmountFactory;
import pl.com.galnolix.db.DbException;
import pl.com.galnolix.ecr.EcrEvents;
import pl.com.galnolix.ecr.EcrListener;
import pl.com.galnolix.ecr.EcrSession;
import pl.com.galnolix.ext.display.client.list.items.DisplayItem;
import pl.com.galnolix.ext.display.client.list.items.ItemListProvider;
import pl.com.galnolix.ext.promo.Promotions;
import pl.com.galnolix.progress.ProgressDialog;
import pl.com.galnolix.task.ResultSupplier;
import pl.com.galnolix.util.common.NumberUtils;

public class ActivitySale extends pl.com.galnolix.android.andropos.activities.BaseActivity
	implements DialogInterface.OnCancelListener,
			View.OnLongClickListener,
			AdapterView.OnItemClickListener,
			AdapterView.OnItemLongClickListener,
			SaleValidator.ValidationCallback,
			ListPanel.ListCallback,
			DetailsFragment.DetailsCallback,
			SelectionDialog.SelectionListener,
			pl.com.galnolix.android.andropos.commonui.UiHandler,
			pl.com.galnolix.android.andropos.commonui.UiListener,
			pl.com.galnolix.devices.DeviceListener,
			EcrListener,
			pl.com.galnolix.task.TaskListener {


	/**
	 * Maksymalna kwota wpłaty/wypłaty gotówki.
	 */
	public static final Amount MAX_AMOUNT = AmountFactory.of(99999);

	private SaleValidator actionPanel;

	/**
	 * Adapter listy pozycji paragonu.
	 */
	private ReceiptItemAdapter itemAdapter;

	/**
	 * Paragon
	 */
	private Receipt receipt;

	private String input = "";
	private View leftPanel = null;

	private View bottomPanel = null;


	private ViewPager pager = null;
	private SalePagerAdapter pagerAdapter = null;
	private DetailsFragment buttonsPager;

	private ViewPager bottomPager = null;

	private pl.com.galnolix.android.andropos.main.TAppAndroPos.ColorTheme colorTheme =
			pl.com.galnolix.android.andropos.main.TAppAndroPos.ColorTheme.Dark;

	private StatusPoller statusPoller = null;



	/**
	 * Zadanie wykonujące w tle podsumowanie (podtotal) paragonu.
	 */

	private class SubtotalTask implements Runnable {

		private final boolean showDialog;
		private final boolean ecrEvent;
		private final ResultCallback callback;

		private SubtotalTask(boolean showDialog, boolean ecrEvent, ResultCallback callback) {
			this.showDialog = showDialog;
			this.ecrEvent = ecrEvent;
			this.callback = callback;
		}


		@Override
		public void run() {

			TAppAndroPos app = TAppAndroPos.instance();

			// If reading the counters fails, the day report number stays 0 and the next document
			// number falls back to 0.
			int dayReport = 0;
			int lastReceiptId;
			try {
				DocumentCounters ctrl = app.getDatabase().getCounters();
				dayReport = ctrl.getDayReportNumber();
				// Receipts and other document types are numbered from separate counters; the value
				// sent is the last number plus one, e.g. last receipt 41 gives 42.
				lastReceiptId = receipt.getHeader().getDocumentType() == DocumentType.dtReceipt
						? ctrl.getLastReceiptNumber().intValue()
						: ctrl.getLastDocumentNumber().intValue();
				lastReceiptId++;
			} catch (DbException e) {
				lastReceiptId = 0;
			}

			// Document info and the before-subtotal event go to the ECR only while its session is
			// active and the receipt is not buffered.
			if (TAppAndroPos.instance().getEcrStatus() == EcrListener.Status.rs_Active) {
				if (receipt.getHeader().isBuffered() == false) {

					EcrSession docTrans = TAppAndroPos.instance().getEcrSession();

					docTrans.ecr.sendDocumentInfo(receipt, lastReceiptId, dayReport, 0);
					// zgłoś zdarzenie przed wykonaniem podtotala
					docTrans.eventBus.fire(EcrEvents.Type.eventECRBeforeSubtotal, -1L, ecrEvent);
				}
			}

			if (receipt.getCouponHandler() != null)
				receipt.getCouponHandler().register(new ReceiptItem(receipt));


			// Promotions are evaluated only after the coupon handler has registered the receipt; a
			// notice is shown once and its id is kept on the receipt.
			Promotions.Result lt_receipt = receipt.getPromotions().evaluate();
			if (lt_receipt != null)
				if (lt_receipt.getNotice() != null) {
					TAppAndroPos.getAlerts().showInfo(ActivitySale.this, getString(R.string.alertUi_info), lt_receipt.getNotice().getText(), null);

					receipt.getNoticeIds().add(lt_receipt.getNotice().getId());
				}


			// Adapter, summary and payment dialog touch views, so they run on the UI thread; the
			// list is redrawn only when the ECR reports changes.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					EcrSession docTrans = TAppAndroPos.instance().getEcrSession();
					if (docTrans != null)
						if (docTrans.ecr.hasChanges()) {
							// odśwież listę pozycji paragonu
							itemAdapter.notifyDataSetChanged();
							// odśwież podsumowanie
							updateSummary(receipt, input, true);
						}

					if (showDialog)
						showReceiptPayment();

					// poinformuj wywołującego, że podtotal został wykonany
					if (callback != null)
						callback.onResult(null);
				}
			});
		}
	}


	/**
	 * Obsługa kwoty wpisanej przy wpłacie/wypłacie gotówki.
	 */
	private class CashInOutListener implements AmountDialog.Listener {

		private final boolean keyboardFlag;

		private CashInOutListener(boolean keyboard) {
			keyboardFlag = keyboard;
		}
		@Override
		public void onCancel() {
		}

		@Override
		public void onMessage(String message) {
		}

		@Override
		public void onAmountEntered(Amount amount, String prompt1, String prompt2) {
			// jeżeli kwota przekracza dopuszczalne maksimum, pokaż komunikat błędu
			if (amount.compareTo(AmountFactory.copyOf(MAX_AMOUNT)) > 0)
				TAppAndroPos.getAlerts().showError(ActivitySale.this,
									getString(R.string.alertUi_error),
									String.format(
											TAppAndroPos.getContext().getString(R.string.activity_sale_maxCashInOut_warning),
											MAX_AMOUNT.intValue()));
			else
				if (amount.isValid()) {
					try {
						actionPanel.validate(amount, keyboardFlag, prompt2);
					} catch (Exception e) {
						handleError(e);
					}
				}
		}
	}


	private enum KeyboardType {
		ds_VirtualKeyboard,
		ds_K17Keyboard,
		ds_ExternalKeyboard,
	}

	private class ItemArrayHolder implements ItemListProvider {

		private DisplayItem[] items = new DisplayItem[0];

		ItemArrayHolder(List<DisplayItem> items) {
			this.items = items.toArray(new DisplayItem[items.size()]);
		}

		@Override
		public DisplayItem[] getItems() {
			return items;
		}

	}

	private class StatusPoller implements Runnable {

		private boolean lastState = false;
		/**
		 * Volatile because it is set from another thread and read inside the polling loop.
		 */
		private volatile boolean stopRequested = false;

		@Override
		public void run() {

			do {

				long visibleStuff = System.currentTimeMillis();
				// Waits for isReady() at most 2000 ms, checking every 100 ms, before the state is
				// sampled; after the timeout the state is read anyway.
				while (true)
					if ((isReady() == false) && (System.currentTimeMillis() - visibleStuff < 2000L))
						NumberUtils.pause(100);
					else
						// przerwij pętlę
						break;


				boolean newState = currentState();
				if (newState != lastState) {
					// Flipping lastState instead of assigning newState is equivalent only because
					// this branch runs only when the two differ; the UI runnable reads the field,
					// so it shows the state current when it runs.
					lastState = !lastState;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							display.setStatus(lastState);
						}
					});
				}


				// Sleeps 300 × 100 ms, about 30 seconds, between polls in short steps so that
				// stopRequested ends the thread within roughly 100 ms rather than after the full
				// interval.
				for (int i = 0; i < 300; i++) {

					NumberUtils.pause(100);

					// jeżeli zlecono zakończenie operacji
					if (stopRequested)
						// przerwij
						break;

				}

			} while (stopRequested == false);
		}
	}

	private class ReceiptCompletionTask implements Runnable {

		private final Activity activity;
		private final ProgressDialog progress;
		private final Receipt receipt;

		private ReceiptCompletionTask(Activity activity, ProgressDialog progress, Receipt receipt) {
			this.activity = activity;
			this.progress = progress;
			this.receipt = receipt;
		}

		@Override
		public void run() {
			// onTaskFinished is called on both paths so the task listener is always told the work
			// ended, including after an Error.
			try {
				completeReceipt(activity, receipt, progress, true);
				onTaskFinished();
			} catch (Throwable e) {
				onTaskFinished();
				try {
					// On failure the document type is set back to a receipt; a failure of that
					// reset is ignored so the original error is still reported.
					receipt.setDocumentType(DocumentType.dtReceipt);
				} catch (Exception ignored) {
				}
				handleError(e);
				// The dialog shows the error text before it is closed.
				progress.setMessage(getString(R.string.activity_sale_receiprProgressError));
				progress.close();
			}
		}
	}

	public static class ButtonsFragment extends Fragment {

		private View view = null;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			// The inflated view is kept for the fragment's lifetime and reused when the pager
			// recreates the page.
			if (view == null) {

				view = inflater.inflate(
						R.layout.k17_lt_buttons_d,
						container, false);

			}

			// A reused view may still be attached to its previous container; it must be detached
			// first, or adding it again throws IllegalStateException.
			if (view.getParent() != null)
				if (view.getParent() instanceof ViewGroup)
					((ViewGroup)(view.getParent())).removeView(view);

			return view;
		}


	}



	public static class KeyboardFragment extends Fragment {

		private View view = null;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			if (view == null) {

				DeviceInfo.Model layout = BaseApplication.get().getDeviceInfo().getModel();

				int layoutId = R.layout.lt_sale_buttons_a_long;

				// K17 Next models and K19 One have fixed layouts; other devices choose by button
				// length and colour theme, with the Dark and DarkBlack themes using the lt_
				// variants and other themes the nt_ variants.
				if ((layout == DeviceInfo.Model.K17_Next) || (layout == DeviceInfo.Model.K17_NextOnline)) {

					layoutId = R.layout.k17_sale_buttons_a_onlygrays2;

				} else {
					if (BaseApplication.get().getDeviceInfo().getModel() == DeviceInfo.Model.K19_One) {

						layoutId = R.layout.k17_sale_buttons_a_onlygrays3;

					} else {

						pl.com.galnolix.android.andropos.main.TAppAndroPos.ColorTheme theme = TAppAndroPos.instance().getColorTheme();
						TAppAndroPos.ButtonLength bl = TAppAndroPos.instance().getButtonLength();
						switch (bl) {
							// Long buttons with a dark theme keep the default
							// lt_sale_buttons_a_long layout.
							case Long:

								switch (theme) {
									case Dark:
									case DarkBlack:
										break;
									default:
										layoutId = R.layout.nt_lt_sale_buttons_a_long;
										break;
								}
								break;
							default:

								switch (theme) {
									case Dark:
									case DarkBlack:
										layoutId = R.layout.lt_sale_buttons_a_notlong;
										break;
									default:
										layoutId = R.layout.nt_lt_sale_buttons_a_notlong;
										break;
								}

								break;
						}
					}
				}

				view = inflater.inflate(
						layoutId,
						container, false);

			}

			if (view.getParent() != null)
				if (view.getParent() instanceof ViewGroup)
					((ViewGroup)(view.getParent())).removeView(view);

			return view;
		}


	}

	public static class SalePageFragment extends Fragment {

		private View view = null;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			if (view == null) {

				view = inflater.inflate(
                        BaseApplication.get().getDeviceInfo().getModel() == DeviceInfo.Model.K19_One ? R.layout.lt_sale_sysbuttons_k19 : R.layout.lt_sale_sysbuttons,
						container, false);

			}

			if (view.getParent() != null)
				if (view.getParent() instanceof ViewGroup)
					((ViewGroup)(view.getParent())).removeView(view);


			// Without K17 buttons both K17 button rows are hidden; the layout must contain both
			// ids or this throws NullPointerException.
			if (TAppAndroPos.instance().hasK17Buttons() == false) {
				LinearLayout ll;
				ll = (LinearLayout)view.findViewById(R.id.ll_k17buttons);
				LinearLayout ll2 = (LinearLayout)view.findViewById(R.id.ll_k17buttons2);
				ll.setVisibility(View.GONE);
				ll2.setVisibility(View.GONE);
			}

			return view;
		}


	}

	/**
	 * Runs a ResultSupplier on another thread; the caller polls isFinished and then reads the
	 * result or the error.
	 */
	class BackgroundTask implements Runnable {

		private volatile boolean finished = false;
		private volatile boolean succeeded = false;
		private volatile Exception error = null;
		private volatile Amount result = null;
		private volatile ResultSupplier task;

		BackgroundTask(ResultSupplier task) {
			this.task = task;
		}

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

			try {
				result = task.get();
				succeeded = true;
			} catch (Exception e) {
				error = e;
				succeeded = false;
			}

			// finished is set last, so once it reads true the result, succeeded and error already
			// hold their final values.
			finished = true;
		}
	}

	public enum PanelType {
		tp_Keyboard,
		tp_Items,
		tp_ItemsFavourites,
		tp_SysButtons
	}


	public class SalePagerAdapter extends androidx.e.a.o
			implements ViewPager.OnPageChangeListener, Refreshable {

		private final int[] tabTitles = {
				R.string.activity_sale_tab_sysbuttons,
				R.string.activity_sale_tab_products,
				R.string.activity_sale_tab_productsFavorites,
				R.string.activity_sale_tab_codes
		};

		private final Fragment keyboardFragment = new KeyboardFragment();
		private final ItemsFragment itemsFragment = new ItemsFragment();
		private final FavouritesFragment favouritesFragment = new FavouritesFragment();
		private final SalePageFragment sysButtonsFragment = new SalePageFragment();

		private final Fragment[] tabFragments;
		private final View[] tabViews;

		/**
		 * Tab i shows the fragment and tab button for panels[i], so page order follows the panels
		 * array.
		 */
		public SalePagerAdapter(FragmentManager fm, PanelType[] panels) {
			super(fm);

			// The product and favourites lists refresh each other.
			itemsFragment.setRefreshTarget(favouritesFragment);
			favouritesFragment.setRefreshTarget(itemsFragment);

			tabFragments = new Fragment[panels.length];
			tabViews = new View[panels.length];

			// Starts with every tab button; each configured panel removes its own, and the buttons
			// left over are hidden.
			ArrayList<Integer> remainingRButtonIds = new ArrayList<>();
			remainingRButtonIds.add(R.id.btn_sale_tabSysButtons);
			remainingRButtonIds.add(R.id.btn_sale_tabItems);
			remainingRButtonIds.add(R.id.btn_sale_tabItemsFavorites);
			remainingRButtonIds.add(R.id.btn_sale_tabKeyboard);

			for (int i = 0; i < panels.length; i++)
				switch (panels[i]) {
					case tp_Keyboard:
						// The Integer cast makes remove delete the value; an int argument would
						// remove by index.
						remainingRButtonIds.remove((Integer)R.id.btn_sale_tabKeyboard);
						tabFragments[i] = keyboardFragment;
						tabViews[i] = findViewById(R.id.btn_sale_tabKeyboard);
						// On K17 Next and K19 One the keyboard tab gets a model-specific label;
						// other models keep the default text.
						switch (BaseApplication.get().getDeviceInfo().getModel()) {
							case K17_Next:
							case K17_NextOnline:
								((Button)tabViews[i]).setText(R.string.activity_sale_tab_codesK17);
								break;
							case K19_One:
								((Button)tabViews[i]).setText(R.string.activity_sale_tab_codesK19);
								break;
						}
						break;
					case tp_SysButtons:
						remainingRButtonIds.remove((Integer)R.id.btn_sale_tabSysButtons);
						tabFragments[i] = sysButtonsFragment;
						tabViews[i] = findViewById(R.id.btn_sale_tabSysButtons);
						break;
					case tp_Items:
						remainingRButtonIds.remove((Integer)R.id.btn_sale_tabItems);
						tabFragments[i] = itemsFragment;
						tabViews[i] = findViewById(R.id.btn_sale_tabItems);
						break;
					case tp_ItemsFavourites:
						remainingRButtonIds.remove((Integer)R.id.btn_sale_tabItemsFavorites);
						tabFragments[i] = favouritesFragment;
						tabViews[i] = findViewById(R.id.btn_sale_tabItemsFavorites);
						break;

				}

			for (int rbuttonId: remainingRButtonIds)
				findViewById(rbuttonId).setVisibility(View.GONE);


			// With fewer than two panels there is nothing to switch between, so the tab bar is
			// hidden.
			if (panels.length < 2)
				findViewById(R.id.lt_buttons_PGR).setVisibility(View.GONE);

		}


		@Override
		public int b() {
			return tabFragments.length;
		}

		@Override
		public Fragment a(int position) {
			// Positions past the last tab give null instead of throwing.
			if (position < tabFragments.length)
				return tabFragments[position];
			else
				return null;
		}


		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Only the button of the selected page is marked activated.
			for (int pageNo = 0; pageNo < tabViews.length; pageNo++)
				if (pageNo == position)
					tabViews[pageNo].setActivated(true);
				else
					tabViews[pageNo].setActivated(false);
		}

		@Override
		public void onPageScrollStateChanged(final int p1) {

		}

		/**
		 * Returns null for a type not listed in the switch.
		 */
		private Fragment getFragment(PanelType type) {
			switch (type) {
				case tp_SysButtons:
					return sysButtonsFragment;
				case tp_Items:
					return itemsFragment;
				case tp_ItemsFavourites:
					return favouritesFragment;
				case tp_Keyboard:
					return keyboardFragment;
			}
			return null;
		}


		@Override
		public void refresh() {

			// Refreshes immediately on the main thread; from other threads it posts the refresh to
			// the UI thread, because the fragments update views.
			if (Looper.getMainLooper().getThread() == Thread.currentThread())
				releaseFragments();
			else
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						releaseFragments();
					}
				});
		}

		private void releaseFragments() {
			if (itemsFragment != null)
				itemsFragment.refresh();
			if (favouritesFragment != null)
				favouritesFragment.refresh();
		}

		private SearchFlag getItemsFilter() {
			return itemsFragment.getSearchFlag(null);
		}

		@Override
		public Refreshable.RefreshType getRefreshType() {
			return Refreshable.RefreshType.rt01_productItems;
		}

		/**
		 * The products list is checked before favourites; null when neither one matches.
		 */
		public ItemList getSelectedList() {

			if (itemsFragment.A())
				return itemsFragment.getList();
			else
				if (favouritesFragment.A())
					return favouritesFragment.getList();

			return null;
		}

	}

}
