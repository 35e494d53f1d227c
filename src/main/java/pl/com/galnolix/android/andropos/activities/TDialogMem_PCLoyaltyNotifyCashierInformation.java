/*
 * Shows the cashier message of a PointsRule, plus up to two rule images, each on its own tab and
 * pager page. setRule must run before the view is built, because rule is read there and
 * closeListener is called on cancel. When the rule reports a first or second image, the stored
 * images are loaded from the database by the rule's resolved id. Each image is wrapped in a
 * TFragmentPointsRuleImage page. onTabChanged hands the current tab index to the pager, and b(int)
 * selects a tab by index, so tabs and pages stay matched by position. Cancel and exit both go
 * through requestCancel, which also notifies closeListener.
 */
package pl.com.galnolix.android.andropos.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources.Theme;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import androidx.fragment.app.l;
import androidx.fragment.app.p;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_Base;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.data.BarcodeFormatStore;
import pl.com.galnolix.android.data.records.RuleImage;
import pl.com.galnolix.catalog.ProductCatalog;
import pl.com.galnolix.loyalty.rules.PointsRule;

@SuppressWarnings("deprecation")
public class TDialogMem_PCLoyaltyNotifyCashierInformation extends
		TDialogMem_Base implements TabHost.OnTabChangeListener,
		ViewPager.f {

	private TabHost tabHost;

	private PointsRule rule = null;
	private BarcodeFormatStore helper = null;
	/**
	 * Holds one page per loaded image, in tab order, so a tab's index equals its page index.
	 */
	private PointsRuleImagePagerAdapter pagerAdapter = null;
	private ViewPager pager = null;
	private View.OnClickListener closeListener = null;

	/**
	 * Tabs carry only an empty view with zero minimum size. The images themselves are in the
	 * pager's fragments.
	 */
	private class DummyTabContentFactory implements TabHost.TabContentFactory {

		private final Context context;

		private DummyTabContentFactory(final Context context) {
			this.context = context;
		}

		@Override
		public View createTabContent(String arg0) {
			final View tmp = new View(context);
			tmp.setMinimumWidth(0);
			tmp.setMinimumHeight(0);
			return tmp;
		}
	}

	/**
	 * Page for one RuleImage. It decodes the image bytes into a bitmap, or, when there are no
	 * bytes, shows a label followed by the image name. setImage must be called before the view is
	 * created, because image is read there.
	 */
	public static class TFragmentPointsRuleImage extends androidx.fragment.app.c_2 {

		private RuleImage image = null;

		public TFragmentPointsRuleImage() {
			super();
		}

		@Override
		public View a(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.lt_pr_image, container, false);

			ImageView iv = (ImageView) v.findViewById(R.id.imageView);
			TextView tv = (TextView) v.findViewById(R.id.tv_empty);

			// A null data array leaves the ImageView empty and fills tv_empty instead. When data
			// is present, decoding uses the whole array from offset 0.
			if (image.getData() != null)
				iv.setImageBitmap(BitmapFactory.decodeByteArray(
						image.getData(), 0, image.getData().length));
			else {
				tv.setText(a(R.string.dialog_PCLoyaltyNotifyCashierInformation_Brak_obrazka)
						+ image.getName());
			}

			return v;
		}

		public void setImage(RuleImage i) {
			image = i;
		}

	}

	/**
	 * Pages are kept in the order they were added. Position n returns the nth added fragment, and
	 * the page count is the list size.
	 */
	private class PointsRuleImagePagerAdapter extends p {

		private List<androidx.fragment.app.c_2> fragments = new ArrayList<androidx.fragment.app.c_2>();

		public PointsRuleImagePagerAdapter(l fm) {
			super(fm);
		}

		/* Forces the pager to recreate its pages on every data change */
		@Override
		public int a(Object object) {
			return -2;
		}

		@Override
		public androidx.fragment.app.c_2 a(int position) {
			return fragments.get(position);
		}

		public void addFragment(androidx.fragment.app.c_2 fragment) {
			fragments.add(fragment);
		}

		@Override
		public int b() {
			return fragments.size();
		}

	}

	public TDialogMem_PCLoyaltyNotifyCashierInformation() {
		super();
	}

	/**
	 * Attaches the empty-content factory and adds the tab. tabHost.setup() has to have run first,
	 * which the view-building method does before any tab is added.
	 */
	private void setTab(final TabSpec tabSpec) {
		/* Create an empty, nondescript view for the tab spec */
		tabSpec.setContent(new DummyTabContentFactory(this.u()));
		tabHost.addTab(tabSpec);
	}

	private void setTabIndicator(final TabSpec tabSpec, final String title) {
		/* Create a new view to be the indicator for this tab spec */
		View indicator;
		int id;

		// The layout setting chooses both the indicator layout and the id of its title view, so
		// the two must stay paired.
		if (AppServices.getConfiguration().getLayoutSettings().isAlternativeLayout()) {
			indicator = LayoutInflater.from(this.u()).inflate(
					R.layout.lt_tab_menu_pr, null);
			id = R.id.tv_tab_tilte;
		} else {
			indicator = LayoutInflater.from(this.u()).inflate(
					R.layout.lt_tab_menu_indicator, null);
			id = R.id.lt_menutab_title;
		}

		TextView tabTitle = (TextView) indicator.findViewById(id);

		tabTitle.setText(title);
		tabSpec.setIndicator(indicator);
	}

	private void showBlurredBackground() {
	}

	@Override
	public Dialog a(Bundle savedInstanceState) {
		Dialog d = super.a(savedInstanceState);
		showBlurredBackground();

		return d;
	}

	@Override
	public View a(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		int themeId = 0;
		TypedValue typedValue = new TypedValue();
		Theme theme = this.s().getTheme();
		theme.resolveAttribute(R.attr.alt_dialog_mem_pclnotifycashier_information, typedValue,
				true);
		themeId = typedValue.resourceId;

		View view = inflater.inflate(themeId, container, false);
		((TextView) view.findViewById(R.id.tv)).setText(rule.getCashierMessage());

		// setup() is needed before tabs are added, because this TabHost comes from an inflated
		// layout rather than a TabActivity.
		tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
		tabHost.setOnTabChangedListener(this);
		tabHost.setup();

		pagerAdapter = new PointsRuleImagePagerAdapter(
				this.A());

		// Images are fetched only when the rule reports a first or second image. A database
		// failure is printed and leaves the list empty, so no tabs or pages are added.
		if (rule.getFirstImage() != null || rule.getSecondImage() != null) {
			List<RuleImage> images = new ArrayList<RuleImage>();

			try {
				images = TAppAndroPos.getInstance().getDatabase().getRuleImages(
						ProductCatalog.getInstance().resolve(rule.getId()));
			} catch (Exception e) {
				e.printStackTrace();
			}

			// idx keeps each tab tag, image index and pager position equal. One image gives tab 0,
			// two images give tabs 0 and 1, and any images past the second are not shown.
			int idx = 0;
			if (images.size() >= 1) {
				final TabSpec tabSpec = this.tabHost.newTabSpec(String
						.valueOf(idx));
				setTabIndicator(tabSpec, a(R.string.dialog_PCLoyaltyNotifyCashierInformation_Grafika));
				setTab(tabSpec);

				TFragmentPointsRuleImage fragment = new TFragmentPointsRuleImage();
				fragment.setImage(images.get(idx));
				pagerAdapter.addFragment(fragment);

				idx++;
			}

			if (images.size() >= 2) {
				final TabSpec tabSpec = this.tabHost.newTabSpec(String.valueOf(idx));
				setTabIndicator(tabSpec, a(R.string.dialog_PCLoyaltyNotifyCashierInformation_Grafika_2));
				setTab(tabSpec);

				TFragmentPointsRuleImage fragment = new TFragmentPointsRuleImage();
				fragment.setImage(images.get(idx));
				pagerAdapter.addFragment(fragment);
			}
		}
		pager = (ViewPager) view.findViewById(R.id.acty_menu_pager2);

		// The adapter is set even when it has no pages, which leaves an empty pager.
		pager.setAdapter(pagerAdapter);
		pager.a(this);

		Button cancelButton = (Button) view.findViewById(R.id.btnCancel);
		if (cancelButton != null) {
			cancelButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					requestCancel();
				}
			});
		}
	
		/* Button exit */
		Button btnExit = (Button) view.findViewById(R.id.lt_dlgrp_btnExit);
		if (btnExit != null) {
			btnExit.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					requestCancel();
				}
			});
		}
	
		// When isNexGoTerminal is true, no title is set here.
		if (!this.isNexGoTerminal()) {
			TextView txtTitle = (TextView) view
					.findViewById(R.id.lt_dlgrp_title);
			if (txtTitle != null) {
				txtTitle.setText(this.registerKeyboardListener());
			}
		}

		return view;
	}

	@Override
	public void a(int arg0, float arg1, int arg2) {
	}

	/**
	 * Stores the rule and the listener that requestCancel calls. Both must be set before the view
	 * is built or the dialog is cancelled.
	 */
	public void setRule(PointsRule r, View.OnClickListener closeListener) {
		rule = r;
		this.closeListener = closeListener;
	}

	@Override
	public void a_(int arg0) {
	}

	@Override
	public void onTabChanged(String arg0) {
		// The tab index is used directly as the page index. This holds because tabs and fragments
		// are added in the same order.
		int pos = this.tabHost.getCurrentTab();

		if (pager != null) {
			pager.a(pos, true);
		}
	}

	@Override
	protected int isPaymentTerminal() {
		return R.attr.alt_dialog_mem_pclnotifycashier_information;
	}

	@Override
	protected String registerKeyboardListener() {
		return a(R.string.dialog_PCLoyaltyNotifyCashierInformation_Komunikat_dla_kasjera);
	}

	@Override
	protected void applyWindowFlags() {
	}

	@Override
	protected void requestCancel() {
		// Runs the base cancel first, then calls closeListener with a null view.
		super.requestCancel();
		closeListener.onClick(null);
	}

	@Override
	public void b(int index) {
		// Selects the tab at the given index. TabHost reports the change to onTabChanged when the
		// index differs from the current tab.
		this.tabHost.setCurrentTab(index);
	}
}
