/*
 * Shows a cashier notice for a loyalty item: a subtitle line plus up to two image tabs, each
 * backed by an ImageFragment page in a ViewPager. setData must supply the item and a close
 * listener before the view is created, because onCreateView reads the item and cancelling calls
 * the listener. Tabs and pages are added in the same order, so a tab's index equals its page
 * position. The two change listeners keep tab and page in step in both directions. The tab host
 * itself shows only empty placeholder views; the visible content is the pager.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import app.catalog.Image2;

import app.db.PosDatabase;

import app.loyalty.ItemInfo;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import velmevan.IdFactories;

import app.ui.AppContext;

public class LoyaltyNotifyDialog extends MemDialogBase implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {

	// dane wejsciowe
	private ItemInfo loyaltyInfo = null;

	// dane pomocnicze
	private PosDatabase database = null;

	/**
	 * Tab strip; its current tab index doubles as the pager position.
	 */
	private TabHost tabHost;

	/**
	 * Holds the image fragments in tab order; filled once in onCreateView.
	 */
	private TabPagerAdapter pagerAdapter = null;
	private ViewPager viewPager = null;

	/**
	 * Called with a null view after the base cancel handling, so it must be set through setData
	 * before the dialog can be cancelled.
	 */
	private View.OnClickListener closeListener2 = null;


	public LoyaltyNotifyDialog() {
	}

	/**
	 * Every tab gets an empty placeholder view because the page content is drawn by viewPager, not
	 * by the tab host.
	 */
	private void addTab(TabSpec spec) {
		spec.setContent(new EmptyTabContentFactory(getActivity()));
		tabHost.addTab(spec);
	}

	private void onDialogShown() {
	}

	private void setTabTitle(TabSpec spec, String title){
		View tabView;
		int iText;
		// Tablets and phones use different tab indicator layouts, and each layout has its own id
		// for the title text.
		if(AppContext.getInstance().getDeviceInfo().isTablet()){
			tabView = LayoutInflater.from(getActivity()).inflate(R.layout.lt_tab_menu_pr, null);
			iText = R.id.tv_tab_tilte;
		} else {
			tabView = LayoutInflater.from(getActivity()).inflate(R.layout.lt_tab_menu_indicator, null);
			iText = R.id.lt_menutab_title;
		}
		final TextView tv = (TextView) tabView.findViewById(iText);
		tv.setText(title);
		spec.setIndicator(tabView);
	}

	// ----------------------------------------------------------------------
	// publiczne API
	// ----------------------------------------------------------------------
	public void setData(ItemInfo loyaltyInfo, View.OnClickListener closeListener2) {
		this.loyaltyInfo = loyaltyInfo;
		this.closeListener2 = closeListener2;
	}

	// ----------------------------------------------------------------------
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog result = super.onCreateDialog(savedInstanceState);
		onDialogShown();
		return result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = null;

		// kontrolki

		TypedValue typedValue = new TypedValue();
		// The layout comes from the current theme: the attribute resolves to a layout resource id,
		// and it is the same attribute that getLayoutId returns.
		getContext().getTheme().resolveAttribute(R.attr.alt_dialog_mem_pclnotifycashier_information, typedValue, true);

		result = inflater.inflate(typedValue.resourceId, container, false);

		TextView tvSubtitle = (TextView)result.findViewById(R.id.tv);
		// loyaltyInfo comes from setData; if setData was not called first, this line fails.
		tvSubtitle.setText(loyaltyInfo.getSubtitle());

		tabHost = (TabHost) result.findViewById(android.R.id.tabhost);
		// The listener is registered before viewPager is assigned, and adding the first tab can
		// make the tab host select it and fire onTabChanged; this is why onTabChanged checks
		// viewPager for null.
		tabHost.setOnTabChangedListener(this);
		tabHost.setup();
		pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
		List<Image2> images = new ArrayList<>();

		// Images are looked up only when the item has a title or a value; otherwise no tabs or
		// pages are created and the pager stays empty.
		if (loyaltyInfo.getTitle() != null || loyaltyInfo.getValue() != null) {
			try {

				// The icon is converted to an int id for the image lookup. Any failure is printed
				// and leaves images as the empty list, so the dialog still opens, without tabs.
				images = TAppAndroPos.getInstance().getDatabase2().getRelatedImages(IdFactories.create().toInt(loyaltyInfo.getIcon()));
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Used as the tab tag. After the first tab it is 1, so the tags are "0" and "1",
			// matching page positions; images beyond the second are ignored.
			int count = 0;
			if (images.size() >=1) {

				final TabSpec ts = tabHost.newTabSpec(String.valueOf(count));
				setTabTitle(ts, getString(R.string.dialog_PCLoyaltyNotifyCashierInformation_Grafika));
				addTab(ts);
				ImageFragment imageFragment = new ImageFragment();
				imageFragment.setItem(images.get(0));
				pagerAdapter.addFragment(imageFragment);
				count++;

			}

			if (images.size() >= 2) {

				TabSpec ts = tabHost.newTabSpec(String.valueOf(count));
				setTabTitle(ts, getString(R.string.dialog_PCLoyaltyNotifyCashierInformation_Grafika_2));
				addTab(ts);
				ImageFragment imageFragment = new ImageFragment();
				imageFragment.setItem(images.get(1));
				pagerAdapter.addFragment(imageFragment);

			}
		}

		viewPager = (ViewPager) result.findViewById(R.id.acty_menu_pager2);
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(this);



		// Both buttons are optional in the inflated layout, and either one cancels the dialog.
		Button btnCancel = (Button)result.findViewById(R.id.btnCancel);
		if(btnCancel != null) {
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onCancelClick();
				}
			});
		}

		Button btnExit = (Button)result.findViewById(R.id.lt_dlgrp_btnExit);
		if(btnExit != null) {
			btnExit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onCancelClick();
				}
			});
		}

		// The title view is filled only when getShowsDialog() is false.
		if(!getShowsDialog()) {

			TextView tvTitle = (TextView)result.findViewById(R.id.lt_dlgrp_title);
			if(tvTitle != null) {
				String title = getTitle();
				tvTitle.setText(title);
			}

		}

		return result;
	}


	@Override
	protected int getLayoutId() {
		return R.attr.alt_dialog_mem_pclnotifycashier_information;
	}

	@Override
	protected String getTitle() {
		return getString(R.string.dialog_PCLoyaltyNotifyCashierInformation_Komunikat_dla_kasjera);
	}

	@Override
	protected void onOk() {

	}

	// ----------------------------------------------------------------------
	// grafiki

	public static class ImageFragment extends Fragment {

		private Image2 item = null;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			View result = inflater.inflate(R.layout.lt_pr_image, container, false);

			ImageView iv = (ImageView)result.findViewById(R.id.imageView);
			TextView tvEmpty = (TextView)result.findViewById(R.id.tv_empty);

			// setItem must run before the fragment view is created. When there are no image bytes,
			// the image name is appended directly after the missing-image text.
			if (item.getImg() != null) {
				Bitmap setPicture = BitmapFactory.decodeByteArray(item.getImg(), 0, item.getImg().length);
				iv.setImageBitmap(setPicture);
			} else {
				tvEmpty.setText(getString(R.string.dialog_PCLoyaltyNotifyCashierInformation_Brak_obrazka)+item.getName());
			}
			return result;
		}

		public void setItem(Image2 item) {
			this.item = item;
		}
	}

	/**
	 * Supplies a zero-size blank view for each tab, so the tab host has content without showing
	 * anything.
	 */
	private class EmptyTabContentFactory implements TabContentFactory {

		private final Context context;

		private EmptyTabContentFactory(Context context) {
			this.context = context;
		}

		@Override
		public View createTabContent(String tag) {
			final View result = new View(context);
			result.setMinimumWidth(0);
			result.setMinimumHeight(0);

			return result;
		}
	}

	private class TabPagerAdapter extends FragmentPagerAdapter {

		private List<Fragment> fragments = new ArrayList<Fragment>();

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return this.fragments.size();
		}

		/**
		 * Returning this for every object tells the pager that no existing page keeps its
		 * position, so pages are rebuilt whenever the adapter reports a data change.
		 */
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE
			return -2;
		}

		@Override
		public Fragment getItem(int i) {
			return this.fragments.get(i);
		}

		public void addFragment(Fragment fragment) {
			this.fragments.add(fragment);
		}

	}

	@Override
	public void onPageSelected(int pagePosition) {
		// Swiping the pager selects the tab with the same index.
		tabHost.setCurrentTab(pagePosition);
	}


	@Override
	public void onPageScrollStateChanged(int i) {

	}

	@Override
	public void onPageScrolled(int i, float v, int i2) {

	}

	@Override
	public void onTabChanged(String tag) {
		// Selecting a tab scrolls the pager to the same index, with animation.
		int pagePosition = tabHost.getCurrentTab();
		if (viewPager != null)
			viewPager.setCurrentItem(pagePosition,true);
	}

	@Override
	protected void onCancelClick() {
		super.onCancelClick();
		closeListener2.onClick(null);
	}

}
