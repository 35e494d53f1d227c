/*
 * Shows one PromoRules object as a read-only tabbed dialog, where each tab is a TabHost entry
 * paired with a fragment at the same index in a ViewPager. setRule must be called before the view
 * is created. onCreateView always adds a basic-data tab first, then adds product, product-group,
 * threshold or image tabs depending on the rule type. onTabChanged and onPageSelected keep the tab
 * strip and the pager pointing at the same index. Every list tab uses a RuleRowAdapter that shares
 * the dialog's two lookup caches, so a product or group read from the database for one tab is
 * reused by the others.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import app.catalog.Image2;
import app.catalog.Product;
import app.catalog.ProductGroup;
import app.db.DatabaseException;
import app.db.result.Identifier;
import app.loyalty.PromoRules;
import app.loyalty.PromoRules.PromoRuleType;
import app.loyalty.RuleOption;
import app.loyalty.SplitRule;

import datetime.CalendarDate;

import decimal.Amounts;
import decimal.Decimal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import velmevan.IdFactories;

/**
 * The dialog is its own pager and tab listener, so swiping and tab taps both go through this class
 * and keep the two widgets on the same index. Tab tags are only labels; a tab's position comes
 * from the order in which tabs and fragments are added.
 */
public class LoyaltyRuleDialog extends MemDialogBase implements OnPageChangeListener, OnTabChangeListener {
	/**
	 * Set through setRule and read by onCreateView, the tab builders and getTitle. It stays null
	 * until setRule runs, so building the view or the title before that fails at the first call
	 * made on it.
	 */
	private PromoRules rule = null;
	private TabHost tabHost;
	private TabPagerAdapter pagerAdapter = null;
	private ViewPager viewPager = null;
	/**
	 * Maps integer product ids to Product objects. The same map object is passed by reference into
	 * every RuleRowAdapter this dialog creates, so a product loaded on one tab is not queried
	 * again on another. A null lookup result is stored too, which stops that id from being queried
	 * again.
	 */
	private final HashMap<Integer, Product> productCache = new HashMap<Integer, Product>();
	/**
	 * Maps integer product-group ids, parsed from the String rows, to ProductGroup objects. It is
	 * shared by reference across adapters in the same way as productCache, and it also keeps null
	 * results.
	 */
	private final HashMap<Integer, ProductGroup> assortmentCache = new HashMap<Integer, ProductGroup>();

	/**
	 * TabHost requires content for every tab, but the visible page comes from the ViewPager. Each
	 * tab therefore gets a zero-size placeholder view. Every caller must add exactly one fragment
	 * to pagerAdapter per tab, in the same order, or tab index i and page i stop matching.
	 */
	private void addTabWithContent(TabSpec tabSpec) {
		tabSpec.setContent(new EmptyTabContentFactory(getActivity()));
		tabHost.addTab(tabSpec);
	}

	/**
	 * Adds one tab and its list fragment for the product-group codes returned by
	 * rule.getAllCodes(). tabId becomes only the tab's tag; the tab's index is set by the order of
	 * calls in onCreateView. pagerAdapter must already exist when this runs.
	 */
	private void addAssortmentTab(int tabId) {
		TabSpec tab;
		String baseTitle;
		String tabTitle;
		ItemListFragment assortList;
		ArrayList<HeaderSpec> assortHeaders;
		ArrayList<ColumnSpec> assortColumns;
		ArrayList<String> assortItems;
		RuleRowAdapter<String> assortAdapter;
		String assortTitle;
		String headerKey;
		RuleOption ruleOption;

		tab = tabHost.newTabSpec(String.valueOf(tabId));
		baseTitle = getString(R.string.dialog_PCLoyaltyRule_Asortymenty);
		// Only Regula_KuponKwotowyEmisja gets the extra Do_progu suffix after the base tab
		// caption; every other rule type keeps the plain caption.
		if (rule.getRuleType() == PromoRuleType.Regula_KuponKwotowyEmisja)
			tabTitle = baseTitle + " " + getString(R.string.dialog_PCLoyaltyRule_Do_progu);
		else
			tabTitle = baseTitle;
		setTabIndicator(tab, tabTitle);
		addTabWithContent(tab);

		assortList = new ItemListFragment();
		assortHeaders = new ArrayList<HeaderSpec>();
		assortHeaders.add(new HeaderSpec(R.id.tv_hdr_1, 10, getString(R.string.dialog_PCLoyaltyRule_LP)));
		assortHeaders.add(new HeaderSpec(R.id.tv_hdr_2, 90, getString(R.string.dialog_PCLoyaltyRule_Nazwa)));
		assortColumns = new ArrayList<ColumnSpec>();
		assortColumns.add(new ColumnSpec(R.id.tv_1, 10, ColumnKind.LP));
		assortColumns.add(new ColumnSpec(R.id.tv_2, 90, ColumnKind.ASSORT_NAME));
		// The codes are copied into a List of String so that RuleRowAdapter takes its String
		// branch, which parses each code as a group id and shows the group name.
		assortItems = new ArrayList<String>();
		for (String item : rule.getAllCodes())
			assortItems.add(item);

		assortAdapter = new RuleRowAdapter<String>(getContext(), R.layout.rowlayout_list_custom, assortItems, assortColumns, productCache, assortmentCache);

		// The wording inserted into the list caption depends on option 12. If the option is
		// present and its int value is 0, the Wykluczone string is used. A missing option or any
		// other value keeps the Uwzglednione string.
		headerKey = getString(R.string.dialog_PCLoyaltyRule_Uwzglednione);
		ruleOption = rule.getItemAt(12);
		if (ruleOption != null && ruleOption.getIntValue() == 0)
			headerKey = getString(R.string.dialog_PCLoyaltyRule_Wykluczone);

		// The three parts are joined with single spaces: the lead-in string, the chosen wording
		// and the W_regule string.
		assortTitle = getString(R.string.dialog_PCLoyaltyRule_Nastepujace_asortymenty_beda)
						+ " " + headerKey + " " + getString(R.string.dialog_PCLoyaltyRule_W_regule);
		assortList.setContent(rule, assortHeaders, assortAdapter, assortTitle);
		pagerAdapter.addFragment(assortList);
	}

	/**
	 * Builds a tab like addAssortmentTab, but for the rule's SplitRule lines, shown as number,
	 * code and name. rule.getLines() is handed to the adapter as is, not copied, so the list shows
	 * whatever that list holds when it is drawn. Option 11 picks the caption wording, with the
	 * same 0-means-Wykluczone test used for option 12.
	 */
	private void addProductTab(int tabId) {
		TabSpec tab;
		String baseTitle;
		String tabTitle;
		ItemListFragment productList;
		ArrayList<HeaderSpec> productHeaders;
		ArrayList<ColumnSpec> productColumns;
		RuleRowAdapter<SplitRule> productAdapter;
		String productTitle;

		tab = tabHost.newTabSpec(String.valueOf(tabId));
		baseTitle = getString(R.string.dialog_PCLoyaltyRule_Towary);
		if (rule.getRuleType() == PromoRuleType.Regula_KuponKwotowyEmisja)
			tabTitle = baseTitle + " " + getString(R.string.dialog_PCLoyaltyRule_Do_progu);
		else
			tabTitle = baseTitle;
		setTabIndicator(tab, tabTitle);
		addTabWithContent(tab);

		productList = new ItemListFragment();
		productHeaders = new ArrayList<HeaderSpec>();
		// The weights 7, 23 and 70 add up to 100. Header and column weights pair by position, so
		// each header cell lines up above its row cell; change both lists together.
		productHeaders.add(new HeaderSpec(R.id.tv_hdr_1, 7, getString(R.string.dialog_PCLoyaltyRule_LP)));
		productHeaders.add(new HeaderSpec(R.id.tv_hdr_2, 23, getString(R.string.dialog_PCLoyaltyRule_Kod)));
		productHeaders.add(new HeaderSpec(R.id.tv_hdr_3, 70, getString(R.string.dialog_PCLoyaltyRule_Nazwa)));
		productColumns = new ArrayList<ColumnSpec>();
		productColumns.add(new ColumnSpec(R.id.tv_1, 7, ColumnKind.LP));
		productColumns.add(new ColumnSpec(R.id.tv_2, 23, ColumnKind.BARCODE));
		productColumns.add(new ColumnSpec(R.id.tv_3, 70, ColumnKind.NAME));

		productAdapter = new RuleRowAdapter<SplitRule>(getContext(), R.layout.rowlayout_list_custom, rule.getLines(), productColumns, productCache, assortmentCache);

		String headerKey = getString(R.string.dialog_PCLoyaltyRule_Uwzglednione);
		RuleOption ruleOption = rule.getItemAt(11);
		if (ruleOption != null && ruleOption.getIntValue() == 0)
			headerKey = getString(R.string.dialog_PCLoyaltyRule_Wykluczone);

		productTitle = getString(R.string.dialog_PCLoyaltyRule_Nastepujace_towary_beda) + " " + headerKey + " " + getString(R.string.dialog_PCLoyaltyRule_W_regule);
		productList.setContent(rule, productHeaders, productAdapter, productTitle);
		pagerAdapter.addFragment(productList);
	}

	/**
	 * Supplies the caption of the PRICE column. It maps getQuantityLimit() 0, 1 and 2 to short
	 * labels and any other value to an empty string. RuleInfoFragment.getDiscountTypeName switches
	 * on the same value but uses longer strings.
	 */
	private String getDiscountTypeLabel() {
		String typeName = "";
		switch (rule.getQuantityLimit()) {
		case 0:
			typeName = getString(R.string.dialog_PCLoyaltyRule_Upust_proc);
			break;
		case 1:
			typeName = getString(R.string.dialog_PCLoyaltyRule_Upust_kwoto);
			break;
		case 2:
			typeName = getString(R.string.dialog_PCLoyaltyRule_Cena_konc);
			break;
		}
		return typeName;
	}

	/**
	 * Tells getView which value to write into a cell. LP, BARCODE, NAME, QUANTITY, MAXQUANTITY and
	 * PRICE are filled only for SplitRule rows. ASSORT_NAME is filled only for String rows. A kind
	 * that the current branch does not handle leaves the cell empty.
	 */
	private enum ColumnKind {
		LP,
		BARCODE,
		NAME,
		QUANTITY,
		MAXQUANTITY,
		PRICE,
		ASSORT_NAME
	}

	/**
	 * Describes one header cell: the id of the TextView in the header layout, the caption to show,
	 * and the layout weight to apply to it.
	 */
	private class HeaderSpec {
		private int viewId;
		private String title;
		private int weight;

		public HeaderSpec(int viewId, int weight, String title) {
			this.viewId = viewId;
			this.weight = weight;
			this.title = title;
		}
	}

	/**
	 * Describes one cell in each list row: the TextView id in the row layout, its weight, and
	 * which ColumnKind value getView writes into it.
	 */
	private class ColumnSpec {
		private int viewId;
		private int weight;
		private ColumnKind kind;

		public ColumnSpec(int viewId, int weight, ColumnKind kind) {
			this.viewId = viewId;
			this.weight = weight;
			this.kind = kind;
		}
	}

	/**
	 * A generic list page made of a caption, a header row and a ListView. setContent must run
	 * before the fragment's view is created, because onCreateView reads headers, adapter and title
	 * straight from the fields it sets.
	 */
	public static class ItemListFragment extends Fragment {

		private PromoRules rule = null;
		private List<HeaderSpec> headers = null;
		private RuleRowAdapter adapter = null;
		private String title = null;

		@SuppressWarnings("unchecked")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.lt_list_custom, container, false);

			TextView headerCaption = (TextView)view.findViewById(R.id.tv_custom_header);
			headerCaption.setText(title);

			ListView listview = (ListView)view.findViewById(R.id.lv_custom_items);

			LinearLayout hdr = (LinearLayout)view.findViewById(R.id.acty_custom_hdr);
            // Each listed header cell is made visible, given its caption, and given its weight.
            // The weight is changed on the view's existing LayoutParams object, which the first
            // layout pass then uses.
            for(HeaderSpec header : headers) {
                TextView hdrView = hdr.findViewById(header.viewId);
                hdrView.setVisibility(View.VISIBLE);
                hdrView.setText(header.title);
                LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) hdrView.getLayoutParams();
                par.weight = header.weight;
            }

            listview.setAdapter(adapter);
			return view;
		}

		/**
		 * Only stores the references. The adapter and header list are used as given when
		 * onCreateView runs.
		 */
		public void setContent(PromoRules rule, List<HeaderSpec> headers, RuleRowAdapter adapter, String title) {
			this.rule = rule;
			this.headers = headers;
			this.adapter = adapter;
			this.title = title;
		}
	}

	/**
	 * The row adapter behind every list tab. T is either SplitRule, for product rows, or String,
	 * for product-group id rows. getView chooses its branch from the runtime type of each item,
	 * and any other item type gets the row view back with nothing rewritten.
	 */
	private static class RuleRowAdapter<T> extends BaseAdapter {
		private List<ColumnSpec> columns = null;
		private final Context context;
		private List<T> items = new ArrayList<T>();
		private final int layoutId;
		private final HashMap<Integer, Product> productCache;
		private final HashMap<Integer, ProductGroup> assortmentCache;

		/**
		 * The items list passed in is kept by reference, not copied. The two caches are the
		 * dialog's shared maps.
		 */
		public RuleRowAdapter(Context context, int layoutId, List<T> items, List<ColumnSpec> columns, HashMap<Integer, Product> productCache, HashMap<Integer, ProductGroup> assortmentCache) {
			this.layoutId = layoutId;
			this.context = context;
			this.items = items;
			this.columns = columns;
			this.productCache = productCache;
			this.assortmentCache = assortmentCache;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public T getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports -1, so rows carry no stable ids.
			return -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated only when the ListView has no recycled view to offer. Recycled
			// rows reach the loops below, which rewrite every listed column, so old text in those
			// cells is replaced.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(layoutId, null);
			}

			T item = getItem(position);

			Product product = null;
			SplitRule splitRule = null;
			ProductGroup productGroup = null;

			if (item instanceof SplitRule) {
				splitRule = (SplitRule) item;
				try {
					// The product id is parsed from the text form of the line's product
					// identifier. For example, a getProduct() whose string form is "42" gives the
					// key 42.
					Integer productId = Integer.valueOf(splitRule.getProduct().toString());

					// containsKey is used rather than a null check on get, so a cached null also
					// counts as a hit and is not queried again.
					if (productCache.containsKey(productId)) {
						product = productCache.get(productId);
					} else {
						product = TAppAndroPos.getInstance().getDatabase().getProduct(productId);
						productCache.put(productId, product);
					}
				} catch (DatabaseException e) {
					e.printStackTrace();
				}

				for (ColumnSpec column : columns) {
					TextView view = (TextView) convertView.findViewById(column.viewId);
					view.setVisibility(View.VISIBLE);
					LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) view.getLayoutParams();
					par.weight = column.weight;
					String text = "";
					Decimal qty = null;
					Decimal max = null;
					Decimal price = null;

					switch (column.kind) {
						case LP:
							// Row numbers start at 1: position 0 shows "1".
							text = String.valueOf(position + 1);
							break;
						case BARCODE:
							// A non-empty SplitRule name wins over the product's default barcode.
							// With neither available, the cell is empty.
							if (splitRule != null && splitRule.getName() != null && !splitRule.getName().isEmpty()) {
								text = splitRule.getName();
							} else if (product != null) {
								text = product.getDefaultBarcode();
							}
							break;
						case NAME:
							if (product != null)
								text = product.getName();
							break;
						case QUANTITY:
							qty = splitRule.getValueA();
							text = qty.format("0.00");
							break;
						// Without value C the cell shows the Brak string. Otherwise value C is
						// divided by 10000 and rounded half-up to two places: 15000 gives 1.50,
						// and 12345 gives 1.23.
						case MAXQUANTITY:
							text = context.getString(R.string.dialog_PCLoyaltyRule_Brak);
							if (splitRule.getValueC() != null) {
								max = splitRule.getValueC().divideHalfUp(Amounts.fromInt(10000), 2);
								text = max.format("0.00");
							}
							break;
						case PRICE:
							price = splitRule.getValueB();
							text = price.format("0.00");
							break;
						default:
							break;
					}
					view.setText(text);
				}
			} else if (item instanceof String) {
				try {
					Integer groupId = Integer.valueOf((String) item);

					if (assortmentCache.containsKey(groupId)) {
						productGroup = assortmentCache.get(groupId);
					} else {
						// On a cache miss the whole product-group tree is fetched with
						// getProductGroupTree and searched by id. The result is stored even when
						// it is null, so each id costs at most one successful fetch.
						productGroup = TAppAndroPos.getInstance().getDatabase2().getProductGroupTree(false, false, true, true, false).findById(Integer.valueOf((String) item));
						assortmentCache.put(groupId, productGroup);
					}
				} catch (DatabaseException e) {
					e.printStackTrace();
				}

				for (ColumnSpec column : columns) {
					TextView view = (TextView) convertView.findViewById(column.viewId);
					view.setVisibility(View.VISIBLE);
					LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) view.getLayoutParams();
					par.weight = column.weight;
					String text = "";

					// Only LP and ASSORT_NAME produce text for group rows; every other kind in the
					// column list gets an empty string.
					switch (column.kind) {
						case LP:
							text = String.valueOf(position + 1);
							break;
						case ASSORT_NAME:
							if (productGroup != null)
								text = productGroup.getName();
							break;
						default:
							break;
					}
					view.setText(text);
				}
			}

			return convertView;
		}
	}

	/**
	 * Shows one Image2, either as a bitmap or as a text line when there are no image bytes.
	 * setImage must run before the view is created.
	 */
	public static class ImageFragment extends Fragment {

		private Image2 image = null;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.lt_pr_image, container, false);

			ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
			TextView txtEmpty = (TextView) view.findViewById(R.id.tv_empty);

			// The image bytes are decoded from offset 0 to their full length. When getImg() is
			// null, the Brak_obrazka string is shown with the image's name appended directly after
			// it.
			if(image.getImg() != null) {
				Bitmap bmp = BitmapFactory.decodeByteArray(image.getImg(), 0, image.getImg().length);
				imageView.setImageBitmap(bmp);
			} else {
				txtEmpty.setText(getString(R.string.dialog_PCLoyaltyRule_Brak_obrazka) + image.getName());
			}

			return view;
		}

		public void setImage(Image2 image) {
			this.image = image;;
		}

	}

	/**
	 * The first page of every rule, built as two tables of label/value rows. A label view's id
	 * ends in _1 and its value view's id ends in _2. Which rows of the second table appear, and
	 * what they hold, depends on the rule type.
	 */
	public static class RuleInfoFragment extends Fragment {
		private PromoRules rule = null;

		/**
		 * Returns the text of option 50, or an empty string when the option is missing.
		 */
		private String getNote(PromoRules rule) {
			RuleOption info;
			info = rule.getItemAt(50);
			return info != null ? info.getText() : "";
		}

		/**
		 * Names longer than 20 characters keep their first 19 characters plus "...", so a
		 * 25-character name becomes 22 characters. Names of 20 characters or fewer are returned
		 * unchanged, and a null name stays null.
		 */
		private String getShortName(PromoRules rule) {
			String shortName = "";
			String name = rule.getPromoName();
			shortName = name != null && name.length() > 20 ? name.substring(0, 19) + "..." : name;
			return shortName;
		}

		/**
		 * Returns option 25's text only when it is non-null and non-empty; in every other case it
		 * returns "-".
		 */
		private String getCodeText(PromoRules rule) {
			RuleOption option = rule.getItemAt(25);
			return (option != null && option.getText() != null && option.getText().length() > 0) ? option.getText() : "-";
		}

		/**
		 * A missing option 9 gives "-". A present option whose text is null passes that null on to
		 * setText.
		 */
		private String getSecondaryText(PromoRules rule) {
			RuleOption option = rule.getItemAt(9);
			return option != null ? option.getText() : "-";
		}

		/**
		 * A usedCount of 0 or -1 shares one label, while 1 and 3 each have their own. Any other
		 * value, 2 for example, gives an empty string.
		 */
		private String getQuantityModeLabel(PromoRules rule) {
			if (rule.getUsedCount() == 0 || rule.getUsedCount() == -1)
				return getString(R.string.dialog_PCLoyaltyRule_Wszystkie_poz_rabatowane);
			else if (rule.getUsedCount() == 1)
				return getString(R.string.dialog_PCLoyaltyRule_Wielokrotne_ilosci_rabatowane);
			else if (rule.getUsedCount() == 3)
				return getString(R.string.dialog_PCLoyaltyRule_Wielokr_ilosci_przy_wielokr_progu);
			else
				return "";
		}

		/**
		 * A ruleCount of exactly 1 selects Przyrostowo; any other count, including 0, selects
		 * Calosciowo.
		 */
		private String getCalcModeLabel(PromoRules rule) {
			return rule.getRuleCount() == 1
				? getString(R.string.dialog_PCLoyaltyRule_Przyrostowo)
				: getString(R.string.dialog_PCLoyaltyRule_Calosciowo);
		}

		/**
		 * Maps option 60's int value 0 to 3 to four labels, and a missing option counts as 0. A
		 * value outside 0 to 3 gives an empty string. isThresholdMode tests the same option for
		 * the value 3.
		 */
		private String getScopeLabel(PromoRules rule) {
			RuleOption option = rule.getItemAt(60);
			int value = option != null ? option.getIntValue() : 0;
			if (value == 0)
				return getString(R.string.dialog_PCLoyaltyRule_WszystkieTowary);
			if (value == 1)
				return getString(R.string.dialog_PCLoyaltyRule_TowarySpelniajaceRegule);
			if (value == 2)
				return getString(R.string.dialog_PCLoyaltyRule_TowaryZNiezamknietaCena);
			if (value == 3)
				return getString(R.string.dialog_PCLoyaltyRule_WgListTowAsortymentowProgowych);
			return "";
		}

		/**
		 * Unlike getScopeLabel, a missing option 55 gives an empty string rather than a default
		 * label. A value of 0 selects Normalny and any other value selects Zminimalizowany.
		 */
		private String getDisplayModeLabel(PromoRules rule) {
			RuleOption option = rule.getItemAt(55);
			return option != null ? getString(option.getIntValue() == 0 ? R.string.dialog_PCLoyaltyRule_Normalny : R.string.dialog_PCLoyaltyRule_Zminimalizowany) : "";
		}

		/**
		 * Maps getQuantityLimit() 0, 1 and 2 to the long discount-type names, and every other
		 * value to an empty string.
		 */
		private String getDiscountTypeName(PromoRules rule) {
			switch (rule.getQuantityLimit()) {
				case 0:
					return getString(R.string.dialog_PCLoyaltyRule_UpustProcentowy);
				case 1:
					return getString(R.string.dialog_PCLoyaltyRule_UpustKwotowy);
				case 2:
					return getString(R.string.dialog_PCLoyaltyRule_CenaKoncowa);
				default:
					return "";
			}
		}

		/**
		 * getMinAmount() is formatted with two decimals, and a percent sign is added only when
		 * getQuantityLimit() is 0. For example, 15 becomes "15.00%" when the limit is 0 and
		 * "15.00" otherwise.
		 */
		private String getDiscountValueText(PromoRules rule) {
			String value = rule.getMinAmount().format("0.00");
			if (rule.getQuantityLimit() == 0)
				value = value + "%";
			return value;
		}

		/**
		 * Switches on the same getQuantityLimit() value as the discount-type helpers, but yields
		 * rounding-direction labels. Values other than 0, 1 and 2 show the Brak string.
		 */
		private String getThresholdDirectionLabel(PromoRules rule) {
			switch (rule.getQuantityLimit()) {
				case 0:
					return getString(R.string.dialog_PCLoyaltyRule_W_dol);
				case 1:
					return getString(R.string.dialog_PCLoyaltyRule_W_gore);
				case 2:
					return getString(R.string.dialog_PCLoyaltyRule_Wg_reguly_0_5);
				default:
					return getString(R.string.dialog_PCLoyaltyRule_Brak);
			}
		}

		private void setRowsVisibility(int visibility, TableRow... rows) {
			for (TableRow row : rows)
				row.setVisibility(visibility);
		}

		/**
		 * The null test must come first, because comparing limit with -1 unboxes it. A null limit
		 * gives Bez_karty, -1 gives Wszystkie, and any other number is shown as digits, so 3 shows
		 * "3".
		 */
		private String getCardTypeLabel(Integer limit) {
			if (limit == null)
				return getString(R.string.dialog_PCLoyaltyRule_Bez_karty);
			if (limit == -1)
				return getString(R.string.dialog_PCLoyaltyRule_Wszystkie);
			return String.valueOf(limit);
		}

		/**
		 * Option 10's text is parsed with Amounts.parse and formatted with two decimals. A missing
		 * option, null text, or a null parse result shows "-".
		 */
		private String getBaseAmountText(PromoRules rule) {
			RuleOption option = rule.getItemAt(10);
			Decimal value = (option != null && option.getText() != null) ? Amounts.parse(option.getText()) : null;
			return value != null ? value.format("0.00") : "-";
		}

		public void setRule(PromoRules rule) {
			this.rule = rule;
		}

		/**
		 * Builds the page in three steps: hide every row, reveal the rows the rule type uses and
		 * fill the second table, then fill the first table the same way for all types.
		 */
		@SuppressLint("SetTextI18n")
        @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.lt_pr_info, container, false);

			TextView t1 = (TextView) view.findViewById(R.id.tv_tbl_1_left_1_1);
			t1.setText(this.rule.getName());
			TextView t2 = (TextView) view.findViewById(R.id.tv_tbl_1_left_1_2);
			t2.setText(this.rule.getName());

			TableRow leftRow1 = (TableRow) view.findViewById(R.id.tr_tbl_1_left_1);
			TableRow leftRow2 = (TableRow) view.findViewById(R.id.tr_tbl_1_left_2);
			TableRow leftRow3 = (TableRow) view.findViewById(R.id.tr_tbl_1_left_3);
			TableRow leftRow4 = (TableRow) view.findViewById(R.id.tr_tbl_1_left_4);
			TableRow leftRow5 = (TableRow) view.findViewById(R.id.tr_tbl_1_left_5);
			TableRow rightRow1 = (TableRow) view.findViewById(R.id.tr_tbl_1_right_1);
			TableRow rightRow2 = (TableRow) view.findViewById(R.id.tr_tbl_1_right_2);
			TableRow rightRow3 = (TableRow) view.findViewById(R.id.tr_tbl_1_right_3);
			TableRow rightRow4 = (TableRow) view.findViewById(R.id.tr_tbl_1_right_4);
			TableRow rightRow5 = (TableRow) view.findViewById(R.id.tr_tbl_1_right_5);

			TableRow sp1LeftRow1 = (TableRow) view.findViewById(R.id.tr_tbl_2_left_1);
			TableRow sp1LeftRow2 = (TableRow) view.findViewById(R.id.tr_tbl_2_left_2);
			TableRow sp1LeftRow3 = (TableRow) view.findViewById(R.id.tr_tbl_2_left_3);
			TableRow sp1LeftRow4 = (TableRow) view.findViewById(R.id.tr_tbl_2_left_4);
			TableRow sp1LeftRow5 = (TableRow) view.findViewById(R.id.tr_tbl_2_left_5);
			TableRow sp1RightRow1 = (TableRow) view.findViewById(R.id.tr_tbl_2_right_1);
			TableRow sp1RightRow2 = (TableRow) view.findViewById(R.id.tr_tbl_2_right_2);
			TableRow sp1RightRow3 = (TableRow) view.findViewById(R.id.tr_tbl_2_right_3);
			TableRow sp1RightRow4 = (TableRow) view.findViewById(R.id.tr_tbl_2_right_4);
			TableRow sp1RightRow5 = (TableRow) view.findViewById(R.id.tr_tbl_2_right_5);

			// All twenty rows are hidden first, so a row stays hidden unless the rule type's
			// branch lists it below.
			setRowsVisibility(View.GONE, leftRow1, leftRow2, leftRow3, leftRow4, leftRow5, rightRow1, rightRow2, rightRow3, rightRow4, rightRow5,
					sp1LeftRow1, sp1LeftRow2, sp1LeftRow3, sp1LeftRow4, sp1LeftRow5,
					sp1RightRow1, sp1RightRow2, sp1RightRow3, sp1RightRow4, sp1RightRow5);

			// Every branch, including default, reveals rows 1 to 5 on the left and rows 1 to 3 on
			// the right of the first table, and these are filled after the switch. Rows 4 and 5 on
			// the right of the first table stay hidden in every branch.
			switch (this.rule.getRuleType()) {
				// Text is written into second-table pairs only for rows this branch reveals; rows
				// it does not list keep whatever the layout holds and stay hidden.
				case Regula_Towary_plus_gratis:
					setRowsVisibility(View.VISIBLE,
							leftRow1, leftRow2, leftRow3, leftRow4, leftRow5,
							rightRow1, rightRow2, rightRow3,
							sp1LeftRow1, sp1LeftRow2, sp1LeftRow3, sp1LeftRow4,
							sp1RightRow1);
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Liczba_towarow_wyzwalajacych);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_2);
					t2.setText(this.rule.getDiscountValue() != null ? this.rule.getDiscountValue().format("0") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_2_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Liczba_towarow_rabatowanych);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_2_2);
					t2.setText(this.rule.getReducedAmount() != null ? this.rule.getReducedAmount().format("0") : "-");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_3_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Powtorzenia_towarow);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_3_2);
					// A status of exactly 1 shows Tak; every other status shows Nie.
					t2.setText(String.valueOf(getString(this.rule.getStatus() == 1 ? R.string.dialog_PCLoyaltyRule_Tak : R.string.dialog_PCLoyaltyRule_Nie)));
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_4_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Kompensacja_niezerowej_ceny);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_4_2);
					// Here the same usedCount that decides the discounted-products columns in the
					// dialog's onCreateView is shown as yes or no, with 1 meaning Tak.
					t2.setText(String.valueOf(getString(this.rule.getUsedCount() == 1 ? R.string.dialog_PCLoyaltyRule_Tak : R.string.dialog_PCLoyaltyRule_Nie)));
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Typ_upustu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_2);
					t2.setText(getDiscountTypeName(this.rule));
					break;
				case Regula_Rabat_na_najtansze:
					setRowsVisibility(View.VISIBLE,
							leftRow1, leftRow2, leftRow3, leftRow4, leftRow5,
							rightRow1, rightRow2, rightRow3,
							sp1LeftRow1, sp1LeftRow2, sp1LeftRow3, sp1LeftRow4,
							sp1RightRow1);
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Liczba_towarow_wyzwalajacych);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_2);
					t2.setText(this.rule.getDiscountValue() != null ? this.rule.getDiscountValue().format("0") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_2_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Liczba_towarow_nierabatowanych);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_2_2);
					t2.setText(this.rule.getReducedAmount() != null ? this.rule.getReducedAmount().format("0") : "-");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_3_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Powtorzenia_towarow);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_3_2);
					t2.setText(String.valueOf(getString(this.rule.getStatus() == 1 ? R.string.dialog_PCLoyaltyRule_Tak : R.string.dialog_PCLoyaltyRule_Nie)));
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_4_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Ogr_ilosci_zestawow_rabatowanych);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_4_2);
					t2.setText(getSecondaryText(this.rule));
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Typ_upustu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_2);
					t2.setText(getDiscountTypeName(this.rule));
					break;
				// This type reveals four rows on each side of the second table, more than most
				// other types.
				case Regula_BonPunktowy:
					setRowsVisibility(View.VISIBLE,
							leftRow1, leftRow2, leftRow3, leftRow4, leftRow5,
							rightRow1, rightRow2, rightRow3,
							sp1LeftRow1, sp1LeftRow2, sp1LeftRow3, sp1LeftRow4,
							sp1RightRow1, sp1RightRow2, sp1RightRow3, sp1RightRow4);
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Ilosc_punktow);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_2);
					t2.setText(this.rule.getDiscountValue() != null ? this.rule.getDiscountValue().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_2_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Za_kwote_PLN);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_2_2);
					t2.setText(this.rule.getReducedAmount() != null ? this.rule.getReducedAmount().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_3_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Tryb_zaokr_pkt);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_3_2);
					t2.setText(getThresholdDirectionLabel(this.rule));
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_4_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Ogr_wartosci_bonu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_4_2);
					t2.setText(this.rule.getDiscountAmount() != null ? this.rule.getDiscountAmount().format("0.00") : "-");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Min_stan_konta);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_2);
					t2.setText(this.rule.getMinAmount() != null ? this.rule.getMinAmount().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_2_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Waznosc_od_wydania);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_2_2);
					// The raw status number is shown as is, without the Tak/Nie mapping used by
					// other types.
					t2.setText(String.valueOf(this.rule.getStatus()));
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_3_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Wydanie_obligatoryjne);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_3_2);
					t2.setText(getString(this.rule.getUsedCount() == 1 ? R.string.dialog_PCLoyaltyRule_Tak : R.string.dialog_PCLoyaltyRule_Nie));
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_4_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Informacja_na_bon);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_4_2);
					t2.setText(getShortName(this.rule));
					break;
				case Regula_ZestawZaKwote:
					setRowsVisibility(View.VISIBLE,
							leftRow1, leftRow2, leftRow3, leftRow4, leftRow5,
							rightRow1, rightRow2, rightRow3,
							sp1LeftRow1, sp1LeftRow2, sp1LeftRow3, sp1LeftRow4);
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Liczba_towarow_w_zestawie);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_2);
					t2.setText(String.valueOf(this.rule.getDiscountValue() != null ? this.rule.getDiscountValue().format("0") : ""));
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_2_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Kwota_za_zestaw);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_2_2);
					t2.setText(String.valueOf(this.rule.getMinAmount() != null ? this.rule.getMinAmount().format("0.00") : "-"));
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_3_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Powtorzenia_towarow);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_3_2);
					t2.setText(String.valueOf(getString(this.rule.getStatus() == 1 ? R.string.dialog_PCLoyaltyRule_Tak : R.string.dialog_PCLoyaltyRule_Nie)));
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_4_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Max_Ilosc_zestawow);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_4_2);
					t2.setText(getSecondaryText(this.rule));
					break;
				case Regula_Wielopak:
					setRowsVisibility(View.VISIBLE,
							leftRow1, leftRow2, leftRow3, leftRow4, leftRow5,
							rightRow1, rightRow2, rightRow3,
							sp1LeftRow1, sp1LeftRow2, sp1LeftRow3,
							sp1RightRow1, sp1RightRow2);
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Szerokosc_dla_I_przedzialu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_2);
					// String.valueOf receives either the boxed status or "-", so a status of -1
					// shows "-" and a status of 4 shows "4".
					t2.setText(String.valueOf(this.rule.getStatus() != -1 ? this.rule.getStatus() : "-"));
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_2_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Upust_dla_I_przedzialu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_2_2);
					t2.setText(String.valueOf(this.rule.getDiscountValue() != null ? this.rule.getDiscountValue().format("0.00") : "-"));
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_3_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Max_ilosc_wielopakow);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_3_2);
					t2.setText(getSecondaryText(this.rule));
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Szerokosc_dla_II_przedzialu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_2);
					// Uses the same -1-to-"-" mapping as above, applied to getUsedCount().
					t2.setText(String.valueOf(this.rule.getUsedCount() != -1 ? this.rule.getUsedCount() : "-"));
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_2_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Upust_dla_II_przedzialu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_2_2);
					t2.setText(String.valueOf(this.rule.getReducedAmount() != null ? this.rule.getReducedAmount().format("0.00") : "-"));
					break;
				case Regula_RabatOdIlosciTow:
					setRowsVisibility(View.VISIBLE,
							leftRow1, leftRow2, leftRow3, leftRow4, leftRow5,
							rightRow1, rightRow2, rightRow3,
							sp1LeftRow1, sp1LeftRow2, sp1LeftRow3,
							sp1RightRow1, sp1RightRow2);
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Min_wartosc_paragonu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_2);
					t2.setText(this.rule.getDiscountValue() != null ? this.rule.getDiscountValue().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_2_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Tryb_wyliczania_progu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_2_2);
					t2.setText(getScopeLabel(this.rule));
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_3_1);
					// The label of left row 3 is cleared, so that row shows only the option 9
					// value.
					t1.setText("");
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_3_2);
					t2.setText(getSecondaryText(this.rule));
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Typ_upustu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_2);
					t2.setText(getDiscountTypeName(this.rule));
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_2_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Rabatowanie);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_2_2);
					t2.setText(getQuantityModeLabel(this.rule));
					break;
				// The only type that reveals all five left rows of the second table together with
				// three right rows.
				case Regula_RabatOdWartosciPar:
					setRowsVisibility(View.VISIBLE,
							leftRow1, leftRow2, leftRow3, leftRow4, leftRow5,
							rightRow1, rightRow2, rightRow3,
							sp1LeftRow1, sp1LeftRow2, sp1LeftRow3, sp1LeftRow4, sp1LeftRow5,
							sp1RightRow1, sp1RightRow2, sp1RightRow3);
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Min_wartosc_paragonu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_2);
					t2.setText(this.rule.getDiscountValue() != null ? this.rule.getDiscountValue().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_2_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Upust_po_przekroczeniu_1_progu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_2_2);
					t2.setText(this.rule.getMinAmount() != null ? this.rule.getMinAmount().format("0.00") : "-");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_3_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Dodatkowy_prog_wartosci_par);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_3_2);
					t2.setText(this.rule.getReducedAmount() != null ? this.rule.getReducedAmount().format("0.00") : "-");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_4_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Upust_po_przekroczeniu_2_progu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_4_2);
					t2.setText(this.rule.getDiscountAmount() != null ? this.rule.getDiscountAmount().format("0.00") : "-");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_5_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Ogr_podstawy_rabatu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_5_2);
					t2.setText(getBaseAmountText(this.rule));
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Typ_upustu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_2);
					t2.setText(getDiscountTypeName(this.rule));
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_2_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Tryb_wyliczania_progu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_2_2);
					t2.setText(getScopeLabel(this.rule));
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_3_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Spos_obliczania_progu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_3_2);
					t2.setText(getCalcModeLabel(this.rule));
					break;
				case Regula_KomunikatDlaKasjera:
					setRowsVisibility(View.VISIBLE,
							leftRow1, leftRow2, leftRow3, leftRow4, leftRow5,
							rightRow1, rightRow2, rightRow3,
							sp1LeftRow1, sp1LeftRow2, sp1LeftRow3,
							sp1RightRow1, sp1RightRow2);
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Min_wartosc_paragonu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_2);
					t2.setText(this.rule.getDiscountValue() != null ? this.rule.getDiscountValue().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_2_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Maks_wartosc_paragonu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_2_2);
					t2.setText(this.rule.getReducedAmount() != null ? this.rule.getReducedAmount().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_3_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Min_wartosc_towarow);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_3_2);
					t2.setText(this.rule.getMinAmount() != null ? this.rule.getMinAmount().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Tryb_wyliczania_progu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_2);
					t2.setText(getScopeLabel(this.rule));
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_2_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Tryb_wyswietlania_komunikatu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_2_2);
					t2.setText(getDisplayModeLabel(this.rule));
					break;
				case Regula_KomunikatDlaKlienta:
					setRowsVisibility(View.VISIBLE,
							leftRow1, leftRow2, leftRow3, leftRow4, leftRow5,
							rightRow1, rightRow2, rightRow3,
							sp1LeftRow1, sp1LeftRow2, sp1LeftRow3,
							sp1RightRow1);
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Min_wartosc_paragonu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_2);
					t2.setText(this.rule.getDiscountValue() != null ? this.rule.getDiscountValue().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_2_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Maks_wartosc_paragonu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_2_2);
					t2.setText(this.rule.getReducedAmount() != null ? this.rule.getReducedAmount().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_3_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Min_wartosc_towarow);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_3_2);
					t2.setText(this.rule.getMinAmount() != null ? this.rule.getMinAmount().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Tryb_wyliczania_progu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_2);
					t2.setText(getScopeLabel(this.rule));
					break;
				// Both realization types share a single layout: the threshold value, the threshold
				// mode and the raw status.
				case Regula_KuponKwotowyOnlineRealizacja:
				case Regula_BonKwotowyRealizacja:
					setRowsVisibility(View.VISIBLE,
							leftRow1, leftRow2, leftRow3, leftRow4, leftRow5,
							rightRow1, rightRow2, rightRow3,
							sp1LeftRow1,
							sp1RightRow1, sp1RightRow2);
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Prog_wart_paragonu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_2);
					t2.setText(this.rule.getDiscountValue() != null ? this.rule.getDiscountValue().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Tryb_wyliczania_progu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_2);
					t2.setText(getScopeLabel(this.rule));
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_2_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Waznosc_od_wydania);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_2_2);
					t2.setText(String.valueOf(this.rule.getStatus()));
					break;
				// Besides the table rows, these two types reveal the ll_1 block, whose
				// tv_1_1/tv_1_2 pair is filled with the option 50 note below.
				case Regula_KuponKwotowyOnlineEmisja:
				case Regula_BonKwotowyEmisja:
					setRowsVisibility(View.VISIBLE,
							leftRow1, leftRow2, leftRow3, leftRow4, leftRow5,
							rightRow1, rightRow2, rightRow3,
							sp1LeftRow1, sp1LeftRow2, sp1LeftRow3, sp1LeftRow4, sp1LeftRow5,
							sp1RightRow1, sp1RightRow2);
					view.findViewById(R.id.ll_1).setVisibility(View.VISIBLE);
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Prog_wart_paragonu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_2);
					t2.setText(this.rule.getDiscountValue() != null ? this.rule.getDiscountValue().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_2_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Upust_po_przekroczeniu_1_progu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_2_2);
					t2.setText(this.rule.getMinAmount() != null ? this.rule.getMinAmount().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_3_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Dod_prog_wart_paragonu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_3_2);
					t2.setText(this.rule.getReducedAmount() != null ? this.rule.getReducedAmount().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_4_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Upust_po_przekroczeniu_2_progu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_4_2);
					t2.setText(this.rule.getDiscountAmount() != null ? this.rule.getDiscountAmount().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Tryb_wyliczania_progu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_2);
					t2.setText(getScopeLabel(this.rule));
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_2_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Ograniczenie_liczby_bonow);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_2_2);
					t2.setText(String.valueOf(this.rule.getStatus()));
					t1 = (TextView) view.findViewById(R.id.tv_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Informacja_na_kupon);
					t2 = (TextView) view.findViewById(R.id.tv_1_2);
					t2.setText(getNote(this.rule));
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_5_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Maks_wartosc_paragonu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_5_2);
					t2.setText(getCodeText(this.rule));
					break;
				case Regula_RabatZaPunkty:
					setRowsVisibility(View.VISIBLE,
							leftRow1, leftRow2, leftRow3, leftRow4, leftRow5,
							rightRow1, rightRow2, rightRow3,
							sp1LeftRow1, sp1LeftRow2, sp1LeftRow3,
							sp1RightRow1, sp1RightRow2, sp1RightRow3);
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Ilosc_punktow);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_2);
					t2.setText(this.rule.getDiscountValue() != null ? this.rule.getDiscountValue().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_2_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Za_kwote_PLN);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_2_2);
					t2.setText(this.rule.getReducedAmount() != null ? this.rule.getReducedAmount().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_3_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Tryb_zaokr_pkt);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_3_2);
					t2.setText(getThresholdDirectionLabel(this.rule));
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Min_wartosc_paragonu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_2);
					t2.setText(this.rule.getMinAmount() != null ? this.rule.getMinAmount().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_2_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Ogr_wartosci_platnosci);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_2_2);
					t2.setText(this.rule.getDiscountAmount() != null ? this.rule.getDiscountAmount().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_3_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Nominal_rabatu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_3_2);
					// A non-empty rule code is parsed with Amounts.parse and shown with two
					// decimals; a null or empty code shows the Brak string.
					t2.setText(this.rule.getRuleCode() != null && this.rule.getRuleCode().length() > 0 ? Amounts.parse(this.rule.getRuleCode()).format("0.00") : getString(R.string.dialog_PCLoyaltyRule_Brak));
					break;
				case Regula_PlatnoscPunktami:
					setRowsVisibility(View.VISIBLE,
							leftRow1, leftRow2, leftRow3, leftRow4, leftRow5,
							rightRow1, rightRow2, rightRow3,
							sp1LeftRow1, sp1LeftRow2, sp1LeftRow3,
							sp1RightRow1, sp1RightRow2);
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Ilosc_punktow);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_2);
					t2.setText(this.rule.getDiscountValue() != null ? this.rule.getDiscountValue().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_2_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Za_kwote_PLN);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_2_2);
					t2.setText(this.rule.getReducedAmount() != null ? this.rule.getReducedAmount().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_3_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Tryb_zaokr_pkt);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_3_2);
					t2.setText(getThresholdDirectionLabel(this.rule));
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Min_wartosc_paragonu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_2);
					t2.setText(this.rule.getMinAmount() != null ? this.rule.getMinAmount().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_2_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Ogr_wartosci_platnosci);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_2_2);
					t2.setText(this.rule.getDiscountAmount() != null ? this.rule.getDiscountAmount().format("0.00") : "");
					break;
				case Regula_KuponProcentowyRealizacja:
				case Regula_KuponKwotowyRealizacja:
					setRowsVisibility(View.VISIBLE,
							leftRow1, leftRow2, leftRow3, leftRow4, leftRow5,
							rightRow1, rightRow2, rightRow3,
							sp1LeftRow1,
							sp1RightRow1);
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Prog_wart_paragonu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_2);
					t2.setText(this.rule.getDiscountValue() != null ? this.rule.getDiscountValue().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Tryb_wyliczania_progu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_2);
					t2.setText(getScopeLabel(this.rule));
					break;
				case Regula_KuponKwotowyEmisja:
					setRowsVisibility(View.VISIBLE,
							leftRow1, leftRow2, leftRow3, leftRow4, leftRow5,
							rightRow1, rightRow2, rightRow3,
							sp1LeftRow1, sp1LeftRow2, sp1LeftRow3, sp1LeftRow4,
							sp1RightRow1, sp1RightRow2, sp1RightRow3);
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Prog_wart_paragonu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_2);
					t2.setText(this.rule.getDiscountValue() != null ? this.rule.getDiscountValue().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_2_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Upust_po_przekroczeniu_1_progu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_2_2);
					t2.setText(this.rule.getMinAmount() != null ? this.rule.getMinAmount().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_3_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Dod_prog_wart_paragonu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_3_2);
					t2.setText(this.rule.getReducedAmount() != null ? this.rule.getReducedAmount().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_4_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Upust_po_przekroczeniu_2_progu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_4_2);
					t2.setText(this.rule.getDiscountAmount() != null ? this.rule.getDiscountAmount().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Typ_upustu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_2);
					t2.setText(getDiscountTypeName(this.rule));
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_2_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Tryb_wyliczania_progu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_2_2);
					t2.setText(getScopeLabel(this.rule));
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_3_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Sposob_obliczenia_kwoty_kuponu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_3_2);
					t2.setText(getCalcModeLabel(this.rule));
					break;
				case Regula_KuponProcentowyEmisja:
					setRowsVisibility(View.VISIBLE,
							leftRow1, leftRow2, leftRow3, leftRow4, leftRow5,
							rightRow1, rightRow2, rightRow3,
							sp1LeftRow1, sp1LeftRow2, sp1LeftRow3, sp1LeftRow4,
							sp1RightRow1);
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Prog_wart_paragonu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_1_2);
					t2.setText(this.rule.getDiscountValue() != null ? this.rule.getDiscountValue().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_2_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Upust_po_przekroczeniu_1_progu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_2_2);
					t2.setText(this.rule.getMinAmount() != null ? this.rule.getMinAmount().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_3_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Dod_prog_wart_paragonu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_3_2);
					t2.setText(this.rule.getReducedAmount() != null ? this.rule.getReducedAmount().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_left_4_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Upust_po_przekroczeniu_2_progu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_left_4_2);
					t2.setText(this.rule.getDiscountAmount() != null ? this.rule.getDiscountAmount().format("0.00") : "");
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Tryb_wyliczania_progu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_2);
					t2.setText(getScopeLabel(this.rule));
					break;
				// This type reveals no rows on the left of the second table, only right rows 1 and
				// 2.
				case Regula_SprzedazLimitowanaNaKonto:
					setRowsVisibility(View.VISIBLE,
							leftRow1, leftRow2, leftRow3, leftRow4, leftRow5,
							rightRow1, rightRow2, rightRow3,
							sp1RightRow1, sp1RightRow2);
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Typ_upustu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_1_2);
					t2.setText(getDiscountTypeName(this.rule));
					t1 = (TextView) view.findViewById(R.id.tv_tbl_2_right_2_1);
					t1.setText(R.string.dialog_PCLoyaltyRule_Wartosc_upustu);
					t2 = (TextView) view.findViewById(R.id.tv_tbl_2_right_2_2);
					t2.setText(getDiscountValueText(this.rule));
					break;
				// Rule types without a case here, for example Regula_SprzedazLimitowanaNaSklep,
				// show only the first table.
				default:
					setRowsVisibility(View.VISIBLE,
							leftRow1, leftRow2, leftRow3, leftRow4, leftRow5,
							rightRow1, rightRow2, rightRow3);
					break;
			}

			// The first table's content does not depend on the rule type, so it is filled once
			// after the switch.
			t1 = (TextView) view.findViewById(R.id.tv_tbl_1_left_1_1);
			t1.setText(R.string.dialog_PCLoyaltyRule_Nazwa_reguly);
			t2 = (TextView) view.findViewById(R.id.tv_tbl_1_left_1_2);
			t2.setText(this.rule.getName());
			t1 = (TextView) view.findViewById(R.id.tv_tbl_1_left_2_1);
			t1.setText(R.string.dialog_PCLoyaltyRule_Typ_karty);
			t2 = (TextView) view.findViewById(R.id.tv_tbl_1_left_2_2);
			t2.setText(getCardTypeLabel(this.rule.getLimit()));
			t1 = (TextView) view.findViewById(R.id.tv_tbl_1_left_3_1);
			t1.setText(R.string.dialog_PCLoyaltyRule_Data_od);
			t2 = (TextView) view.findViewById(R.id.tv_tbl_1_left_3_2);
			// The start and end dates both go through formatDate, which shows the bezOgr string
			// for a null date.
			t2.setText(formatDate(this.rule.getRemainingAmount()));
			t1 = (TextView) view.findViewById(R.id.tv_tbl_1_left_4_1);
			t1.setText(R.string.dialog_PCLoyaltyRule_Data_do);
			t2 = (TextView) view.findViewById(R.id.tv_tbl_1_left_4_2);
			t2.setText(formatDate(this.rule.getCouponAmount()));
			t1 = (TextView) view.findViewById(R.id.tv_tbl_1_left_5_1);
			t1.setText(R.string.dialog_PCLoyaltyRule_Priorytet);
			t2 = (TextView) view.findViewById(R.id.tv_tbl_1_left_5_2);
			t2.setText(String.valueOf(this.rule.getMaxUses()));
			t1 = (TextView) view.findViewById(R.id.tv_tbl_1_right_1_1);
			t1.setText(R.string.dialog_PCLoyaltyRule_ID);
			t2 = (TextView) view.findViewById(R.id.tv_tbl_1_right_1_2);
			t2.setText(String.valueOf(this.rule.getProduct()));
			t1 = (TextView) view.findViewById(R.id.tv_tbl_1_right_2_1);
			t1.setText(R.string.dialog_PCLoyaltyRule_ID_zewn);
			t2 = (TextView) view.findViewById(R.id.tv_tbl_1_right_2_2);
			t2.setText(this.rule.getCouponCode());
			t1 = (TextView) view.findViewById(R.id.tv_tbl_1_right_3_1);
			t1.setText(R.string.dialog_PCLoyaltyRule_Zmiana);
			t2 = (TextView) view.findViewById(R.id.tv_tbl_1_right_3_2);
			t2.setText(this.rule.getPointsAmount().format2("dd.MM.yyyy HH:mm:ss"));
			return view;
		}

		/**
		 * Non-null dates are formatted with the pattern yyyy-MM-dd HH:mm; a null date returns the
		 * activity_pr_bezOgr string.
		 */
		String formatDate(CalendarDate date) {
			if (date != null) {
				return date.format2("yyyy-MM-dd HH:mm");
			}
			return getString(R.string.activity_pr_bezOgr);
		}
	}

	private void setUpDialog() {
	}

	/**
	 * The tablet and phone indicator layouts keep their title TextView under different ids, so the
	 * layout and the id are chosen together. The indicator is inflated without a parent because
	 * TabHost attaches it when the tab is added.
	 */
	private void setTabIndicator(TabSpec tab, String title) {
		int textElementId;
		String tabText;
		View tabIndicator;

		if (isTabletLayout()) {
			tabIndicator = LayoutInflater.from(getActivity()).inflate(
					R.layout.lt_tab_menu_pr, null);
			textElementId =  R.id.tv_tab_tilte;
		} else {
			tabIndicator = LayoutInflater.from(getActivity()).inflate(
					R.layout.lt_tab_menu_indicator, null);
            textElementId =  R.id.lt_menutab_title;
		}

		TextView tv = (TextView) tabIndicator.findViewById(textElementId);
		tabText = title;
		tv.setText(tabText);
		tab.setIndicator(tabIndicator);
	}

	/**
	 * Reads the device's tablet flag from the application's device info. It decides both the tab
	 * indicator layout and where the dialog title is shown.
	 */
	private boolean isTabletLayout() {
		return TAppAndroPos.getInstance().getDeviceInfo().isTablet();
	}

	/**
	 * The dialog itself is built by MemDialogBase; this override only adds the setUpDialog call
	 * before returning it.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog result = super.onCreateDialog(savedInstanceState);

		setUpDialog();

		return result;
	}

	/**
	 * Returns true only when option 60 is present with int value 3, because a missing option
	 * counts as 0. In onCreateView it decides whether the two threshold tabs are added.
	 */
	public boolean isThresholdMode(PromoRules rule) {
		RuleOption limitOption = rule.getItemAt(60);
		return (limitOption != null ? limitOption.getIntValue() : 0) == 3;
	}

	public void setRule(PromoRules rule) {
		this.rule = rule;
	}

	/**
	 * Builds the tab strip and the pager pages. Every tab added here must be matched by exactly
	 * one pagerAdapter.addFragment call, in the same order.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TypedValue typedValue = new TypedValue();

		// The dialog layout is found by resolving a theme attribute, so the theme decides which
		// layout is inflated. The last argument makes the lookup follow references through to the
		// final resource id.
		getContext().getTheme().resolveAttribute(R.attr.alt_dialog_mem_pclrule, typedValue, true);
		int layoutId = typedValue.resourceId;

		View view = inflater.inflate(layoutId, container, false);

		tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
		tabHost.setOnTabChangedListener(this);
		// TabHost.setup() must run before any addTab call when the host is found with
		// findViewById.
		tabHost.setup();

		// The adapter must exist before any tab is built, because the tab helpers append their
		// fragments to it straight away.
		this.pagerAdapter = new TabPagerAdapter(getChildFragmentManager());

		// The basic-data tab is added for every rule type and is always at index 0.
		TabSpec tabSpec = tabHost.newTabSpec(String.valueOf(0));
		setTabIndicator(tabSpec, getString(R.string.dialog_PCLoyaltyRule_Dane_podstawowe));
		addTabWithContent(tabSpec);
		RuleInfoFragment info = new RuleInfoFragment();
		info.setRule(rule);
		pagerAdapter.addFragment(info);

		// Rule types listed with a bare break, and any type not listed at all, end up with only
		// the basic-data tab.
		switch (this.rule.getRuleType()) {
			case Regula_Wielopak:
				tabSpec = tabHost.newTabSpec(String.valueOf(1));
				setTabIndicator(tabSpec, getString(R.string.dialog_PCLoyaltyRule_Towary));
				addTabWithContent(tabSpec);
				// headers, columns, adapter, header and list are declared in this case. Later
				// cases reuse those names because a switch body is a single scope, and each case
				// assigns them before using them.
				ArrayList<HeaderSpec> headers = new ArrayList<HeaderSpec>();
				headers.add(new HeaderSpec(R.id.tv_hdr_1, 7, getString(R.string.dialog_PCLoyaltyRule_LP)));
				headers.add(new HeaderSpec(R.id.tv_hdr_2, 23, getString(R.string.dialog_PCLoyaltyRule_Kod)));
				headers.add(new HeaderSpec(R.id.tv_hdr_3, 70, getString(R.string.dialog_PCLoyaltyRule_Nazwa)));

				ArrayList<ColumnSpec> columns = new ArrayList<ColumnSpec>();
				columns.add(new ColumnSpec(R.id.tv_1, 7, ColumnKind.LP));
				columns.add(new ColumnSpec(R.id.tv_2, 23, ColumnKind.BARCODE));
				columns.add(new ColumnSpec(R.id.tv_3, 70, ColumnKind.NAME));

				RuleRowAdapter<SplitRule> adapter = new RuleRowAdapter<SplitRule>(getContext(), R.layout.rowlayout_list_custom, rule.getLines(), columns, this.productCache, this.assortmentCache);
				String header = getString(R.string.dialog_PCLoyaltyRule_Towary_w_regule);

				ItemListFragment list = new ItemListFragment();
				list.setContent(rule, headers, adapter, header);
				pagerAdapter.addFragment(list);
				break;
			// These three types share a five-column product list. The last column holds each
			// line's value B, captioned by getDiscountTypeLabel, and the five weights add up to
			// 100.
			case Regula_RabatOdIlosciTow:
			case Regula_Rabat_na_najtansze:
			case Regula_SprzedazLimitowanaNaSklep: {
				tabSpec = tabHost.newTabSpec(String.valueOf(1));
				setTabIndicator(tabSpec, getString(R.string.dialog_PCLoyaltyRule_Towary));
				addTabWithContent(tabSpec);

				headers = new ArrayList<HeaderSpec>();
				headers.add(new HeaderSpec(R.id.tv_hdr_1, 7, getString(R.string.dialog_PCLoyaltyRule_LP)));
				headers.add(new HeaderSpec(R.id.tv_hdr_2, 23, getString(R.string.dialog_PCLoyaltyRule_Kod)));
				headers.add(new HeaderSpec(R.id.tv_hdr_3, 50, getString(R.string.dialog_PCLoyaltyRule_Nazwa)));
				headers.add(new HeaderSpec(R.id.tv_hdr_4, 10, getString(R.string.dialog_PCLoyaltyRule_Ilosc)));
				headers.add(new HeaderSpec(R.id.tv_hdr_5, 10, getDiscountTypeLabel()));

				columns = new ArrayList<ColumnSpec>();
				columns.add(new ColumnSpec(R.id.tv_1, 7, ColumnKind.LP));
				columns.add(new ColumnSpec(R.id.tv_2, 23, ColumnKind.BARCODE));
				columns.add(new ColumnSpec(R.id.tv_3, 50, ColumnKind.NAME));
				columns.add(new ColumnSpec(R.id.tv_4, 10, ColumnKind.QUANTITY));
				columns.add(new ColumnSpec(R.id.tv_5, 10, ColumnKind.PRICE));

				adapter = new RuleRowAdapter<SplitRule>(getContext(), R.layout.rowlayout_list_custom, rule.getLines(), columns, this.productCache, this.assortmentCache);
				// The caption stays empty unless one of the two checks below matches.
				// Regula_Rabat_na_najtansze uses the shorter Towary_w_regule caption.
				header = "";

				if(rule.getRuleType() == PromoRules.PromoRuleType.Regula_RabatOdIlosciTow || rule.getRuleType() == PromoRules.PromoRuleType.Regula_SprzedazLimitowanaNaSklep) {
					header = getString(R.string.dialog_PCLoyaltyRule_Nastepujace_towary_beda_uwzglednione_w_regule);
				} else if(rule.getRuleType() == PromoRules.PromoRuleType.Regula_Rabat_na_najtansze) {
					header = getString(R.string.dialog_PCLoyaltyRule_Towary_w_regule);
				}

				list = new ItemListFragment();
				list.setContent(rule, headers, adapter, header);
				pagerAdapter.addFragment(list);
			}
				break;
			case Regula_RabatZaPunkty:
				break;
			case Regula_BonPunktowy:
				break;
			case Regula_PlatnoscPunktami:
				break;
			case Regula_KuponProcentowyRealizacja:
				break;
			case Regula_KuponProcentowyEmisja:
				break;
			case Regula_Towary_plus_gratis:
				// This type splits the rule's lines over two tabs, one for triggering products and
				// one for discounted products.
				tabSpec = tabHost.newTabSpec(String.valueOf(1));
				setTabIndicator(tabSpec, getString(R.string.dialog_PCLoyaltyRule_Towary_wyzwalajace));
				addTabWithContent(tabSpec);

				ItemListFragment pluginList = new ItemListFragment();

				headers = new ArrayList<HeaderSpec>();
				headers.add(new HeaderSpec(R.id.tv_hdr_1, 7, getString(R.string.dialog_PCLoyaltyRule_LP)));
				headers.add(new HeaderSpec(R.id.tv_hdr_2, 23, getString(R.string.dialog_PCLoyaltyRule_Kod)));
				headers.add(new HeaderSpec(R.id.tv_hdr_3, 55, getString(R.string.dialog_PCLoyaltyRule_Nazwa)));
				headers.add(new HeaderSpec(R.id.tv_hdr_4, 15, getString(R.string.dialog_PCLoyaltyRule_Ilosc)));

				columns = new ArrayList<ColumnSpec>();
				columns.add(new ColumnSpec(R.id.tv_1, 7, ColumnKind.LP));
				columns.add(new ColumnSpec(R.id.tv_2, 23, ColumnKind.BARCODE));
				columns.add(new ColumnSpec(R.id.tv_3, 55, ColumnKind.NAME));
				columns.add(new ColumnSpec(R.id.tv_4, 15, ColumnKind.QUANTITY));

				ArrayList<SplitRule> rows = new ArrayList<SplitRule>();

				for(SplitRule row : this.rule.getLines()) {
					// Lines of type 0 or 2 go to the triggering list, and lines of type 1 or 2 go
					// to the discounted list, so a type 2 line shows in both. For example, lines
					// typed 0, 1 and 2 give triggering {0, 2} and discounted {1, 2}.
					if(row.getRuleType() == 0 || row.getRuleType() == 2) {
						rows.add(row);
					}
				}

				adapter = new RuleRowAdapter<SplitRule>(getContext(),
						R.layout.rowlayout_list_custom, rows, columns, this.productCache, this.assortmentCache);
				header = getString(R.string.dialog_PCLoyaltyRule_Towary_wyzwalajace);

				pluginList.setContent(rule, headers, adapter, header);
				pagerAdapter.addFragment(pluginList);

				tabSpec = tabHost.newTabSpec(String.valueOf(2));
				setTabIndicator(tabSpec, getString(R.string.dialog_PCLoyaltyRule_Towary_rabatowane));
				addTabWithContent(tabSpec);

				ItemListFragment rabList = new ItemListFragment();

				headers = new ArrayList<HeaderSpec>();
				columns = new ArrayList<ColumnSpec>();

				// A usedCount of 0 adds a fourth column with each line's value B, captioned by
				// getDiscountTypeLabel. Any other count shows only number, code and name.
				if(rule.getUsedCount() == 0) {
					headers.add(new HeaderSpec(R.id.tv_hdr_1, 7, getString(R.string.dialog_PCLoyaltyRule_LP)));
					headers.add(new HeaderSpec(R.id.tv_hdr_2, 23, getString(R.string.dialog_PCLoyaltyRule_Kod)));
					headers.add(new HeaderSpec(R.id.tv_hdr_3, 55, getString(R.string.dialog_PCLoyaltyRule_Nazwa)));
					headers.add(new HeaderSpec(R.id.tv_hdr_4, 15, getDiscountTypeLabel()));
					columns.add(new ColumnSpec(R.id.tv_1, 7, ColumnKind.LP));
					columns.add(new ColumnSpec(R.id.tv_2, 23, ColumnKind.BARCODE));
					columns.add(new ColumnSpec(R.id.tv_3, 55, ColumnKind.NAME));
					columns.add(new ColumnSpec(R.id.tv_4, 15, ColumnKind.PRICE));
				}
				else {
					headers.add(new HeaderSpec(R.id.tv_hdr_1, 7, getString(R.string.dialog_PCLoyaltyRule_LP)));
					headers.add(new HeaderSpec(R.id.tv_hdr_2, 23, getString(R.string.dialog_PCLoyaltyRule_Kod)));
					headers.add(new HeaderSpec(R.id.tv_hdr_3, 70, getString(R.string.dialog_PCLoyaltyRule_Nazwa)));
					columns.add(new ColumnSpec(R.id.tv_1, 7, ColumnKind.LP));
					columns.add(new ColumnSpec(R.id.tv_2, 23, ColumnKind.BARCODE));
					columns.add(new ColumnSpec(R.id.tv_3, 70, ColumnKind.NAME));
				}

				rows = new ArrayList<SplitRule>();

				for(SplitRule row : this.rule.getLines()) {
					if(row.getRuleType() == 1 || row.getRuleType() == 2) {
						rows.add(row);
					}
				}

				adapter = new RuleRowAdapter<SplitRule>(getContext(), R.layout.rowlayout_list_custom, rows, columns, this.productCache, this.assortmentCache);
				header = getString(R.string.dialog_PCLoyaltyRule_Towary_rabatowane);

				rabList.setContent(rule, headers, adapter, header);
				pagerAdapter.addFragment(rabList);

				break;
			case Regula_RabatOdWartosciPar:
			case Regula_ZestawZaKwote:
			case Regula_KuponKwotowyRealizacja:
			case Regula_KuponKwotowyEmisja:
			case Regula_BonKwotowyRealizacja:
			case Regula_KuponKwotowyOnlineRealizacja:
			case Regula_SprzedazLimitowanaNaKonto:
				// These types always get a product tab at index 1 and a group tab at index 2. When
				// isThresholdMode is true, two threshold tabs follow at indexes 3 and 4.
				addProductTab(1);
				addAssortmentTab(2);
				if (isThresholdMode(rule)) {
					tabSpec = tabHost.newTabSpec(String.valueOf(3));
					setTabIndicator(tabSpec, getString(R.string.dialog_PCLoyaltyRule_Towary_do_progu));
					addTabWithContent(tabSpec);

					ItemListFragment thresholdProductList = new ItemListFragment();

					headers = new ArrayList<HeaderSpec>();
					headers.add(new HeaderSpec(R.id.tv_hdr_1, 7, getString(R.string.dialog_PCLoyaltyRule_LP)));
					headers.add(new HeaderSpec(R.id.tv_hdr_2, 23, getString(R.string.dialog_PCLoyaltyRule_Kod)));
					headers.add(new HeaderSpec(R.id.tv_hdr_3, 70, getString(R.string.dialog_PCLoyaltyRule_Nazwa)));

					columns = new ArrayList<ColumnSpec>();
					columns.add(new ColumnSpec(R.id.tv_1, 7, ColumnKind.LP));
					columns.add(new ColumnSpec(R.id.tv_2, 23, ColumnKind.BARCODE));
					columns.add(new ColumnSpec(R.id.tv_3, 70, ColumnKind.NAME));

					// threshold products come as plain ids; wrap each in a row the adapter can show
					rows = new ArrayList<SplitRule>();
					for (String code : rule.getCardCodes()) {
						Identifier productId = IdFactories.create().ofInt(Integer.valueOf(code));
						rows.add(new SplitRule(productId, null, null, null, null, null));
					}

					adapter = new RuleRowAdapter<SplitRule>(getContext(), R.layout.rowlayout_list_custom, rows, columns, this.productCache, this.assortmentCache);

					// The threshold product caption uses option 15, and the threshold group
					// caption below uses option 16. Both follow the rule of options 11 and 12: an
					// int value of 0 selects the Wykluczane wording, and anything else, or a
					// missing option, selects Uwzgledniane.
					String thresholdMode = getString(R.string.dialog_PCLoyaltyRule_Uwzgledniane);
					RuleOption thresholdOption = rule.getItemAt(15);
					if (thresholdOption != null && thresholdOption.getIntValue() == 0)
						thresholdMode = getString(R.string.dialog_PCLoyaltyRule_Wykluczane);

					header = getString(R.string.dialog_PCLoyaltyRule_Towary) + " " + thresholdMode
							+ getString(R.string.dialog_PCLoyaltyRule_Przy_obliczaniu_wartosci_prou);
					thresholdProductList.setContent(rule, headers, adapter, header);
					pagerAdapter.addFragment(thresholdProductList);

					tabSpec = tabHost.newTabSpec(String.valueOf(4));
					setTabIndicator(tabSpec, getString(R.string.dialog_PCLoyaltyRule_Asort_do_progu));
					addTabWithContent(tabSpec);

					ItemListFragment thresholdAssortList = new ItemListFragment();

					headers = new ArrayList<HeaderSpec>();
					headers.add(new HeaderSpec(R.id.tv_hdr_1, 10, getString(R.string.dialog_PCLoyaltyRule_LP)));
					headers.add(new HeaderSpec(R.id.tv_hdr_2, 90, getString(R.string.dialog_PCLoyaltyRule_Nazwa)));

					columns = new ArrayList<ColumnSpec>();
					columns.add(new ColumnSpec(R.id.tv_1, 10, ColumnKind.LP));
					columns.add(new ColumnSpec(R.id.tv_2, 90, ColumnKind.ASSORT_NAME));

					// The threshold group ids come from getExcludedCodes and are shown through the
					// adapter's String branch, like the ordinary group tab.
					ArrayList<String> assortItems = new ArrayList<String>();
					for (String code : rule.getExcludedCodes())
						assortItems.add(code);

					RuleRowAdapter<String> assortAdapter = new RuleRowAdapter<String>(getContext(), R.layout.rowlayout_list_custom, assortItems, columns, this.productCache, this.assortmentCache);

					thresholdMode = getString(R.string.dialog_PCLoyaltyRule_Uwzgledniane);
					thresholdOption = rule.getItemAt(16);
					if (thresholdOption != null && thresholdOption.getIntValue() == 0)
						thresholdMode = getString(R.string.dialog_PCLoyaltyRule_Wykluczane);

					header = getString(R.string.dialog_PCLoyaltyRule_Asortymenty) + thresholdMode
							+ getString(R.string.dialog_PCLoyaltyRule_Przy_obliczaniu_wartosci_prou);
					thresholdAssortList.setContent(rule, headers, assortAdapter, header);
					pagerAdapter.addFragment(thresholdAssortList);
				}
				break;
			case Regula_KomunikatDlaKasjera:
			case Regula_KomunikatDlaKlienta:
			case Regula_BonKwotowyEmisja:
			case Regula_KuponKwotowyOnlineEmisja:
				addProductTab(1);
				addAssortmentTab(2);
				// Holds the tag for the next image tab. It moves to 4 once the first image tab
				// takes tag 3, so the second image tab gets tag 4.
				int tab = 3;
				RuleOption logo1 = rule.getItemAt(70);
				RuleOption logo2 = rule.getItemAt(71);
				Set<String> imageNames = new HashSet<String>();
				// count records how many of options 70 and 71 are present. The names go into a
				// set, so two equal names leave one entry while count is still 2.
				int count = 0;
				if(logo1 != null) {
					count++;
					imageNames.add(logo1.getText());
				}
				if(logo2 != null) {
					count++;
					imageNames.add(logo2.getText());
				}

				if (count > 0) {
					List<Image2> imageList = new ArrayList<Image2>();
					try {
						// Images related to the rule's product id are loaded. On any exception
						// imageList stays the empty list, and both slots fall back to name-only
						// images below.
						imageList = TAppAndroPos.getInstance().getDatabase2().getRelatedImages(IdFactories.create().toInt(rule.getProduct()));
					} catch (Exception e) {
						e.printStackTrace();
					}

					Image2 img1 = null;
					Image2 img2 = null;

					// The first two database images are used in list order. Their names are
					// removed from the set, so only option names without a matching database image
					// remain.
					if(imageList.size() >= 1) {
						img1 = imageList.get(0);
						imageNames.remove(img1.getName());
					}
					if(imageList.size() >= 2) {
						img2 = imageList.get(1);
						imageNames.remove(img2.getName());
					}

					// An empty slot gets a new Image2 named after one remaining name; HashSet
					// order decides which one. The loop breaks right after the remove, so
					// iteration stops before the iterator would see the change. For example,
					// options "a" and "b" with one database image named "a" give img1 from the
					// database and an img2 named "b".
					if(img1 == null) {
						img1 = new Image2();
						for (String name : imageNames) {
							img1.setName(name);
							imageNames.remove(name);
							break;
						}
					}

					if(img2 == null) {
						img2 = new Image2();
						for (String name : imageNames) {
							img2.setName(name);
							imageNames.remove(name);
							break;
						}
					}

					// One image tab is added per present option: a count of 1 gives a tab at index
					// 3, and a count of 2 gives tabs at indexes 3 and 4.
					if(count >= 1) {
						tabSpec = tabHost.newTabSpec(String.valueOf(3));
						setTabIndicator(tabSpec, getString(R.string.dialog_PCLoyaltyRule_Grafika));
						addTabWithContent(tabSpec);

						ImageFragment ifr = new ImageFragment();
						ifr.setImage(img1);

						pagerAdapter.addFragment(ifr);
						tab = 4;
					}
					if(count >= 2) {
						tabSpec = tabHost.newTabSpec(String.valueOf(tab));
						setTabIndicator(tabSpec, getString(R.string.dialog_PCLoyaltyRule_Grafika) + " 2");
						addTabWithContent(tabSpec);

						ImageFragment ifr = new ImageFragment();
						ifr.setImage(img2);

						pagerAdapter.addFragment(ifr);
					}
				}
				break;
		}

		// The pager is given its adapter only after all fragments have been added, so the page
		// count it reads at that point matches the number of tabs.
		this.viewPager = (ViewPager) view.findViewById(R.id.acty_menu_pager2);
		this.viewPager.setAdapter(this.pagerAdapter);
		this.viewPager.addOnPageChangeListener(this);

		// The buttons are looked up by id and checked for null because the theme-resolved layout
		// may lack either of them. Both buttons close the dialog through onCancelClick.
		Button buttonCancel = (Button) view.findViewById(R.id.btnCancel);
		if (buttonCancel != null) {
			buttonCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onCancelClick();
				}
			});
		}
		Button buttonExit = (Button) view.findViewById(R.id.lt_dlgrp_btnExit);
		if (buttonExit != null) {
			buttonExit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onCancelClick();
				}
			});
		}

		// On phones the title goes into the layout's own title view, when it has one. On tablets
		// it is set on the dialog field from MemDialogBase.
		if (!isTabletLayout()) {
			TextView titleView = (TextView) view.findViewById(R.id.lt_dlgrp_title);
			if (titleView != null) {
				titleView.setText(getTitle());
			}
		} else {
			dialog.setTitle(getTitle());
		}

		return view;
	}

	/**
	 * Returns the theme attribute id, the same attribute that onCreateView resolves to the actual
	 * layout resource.
	 */
	@Override
	protected int getLayoutId() {
		return R.attr.alt_dialog_mem_pclrule;
	}

	/**
	 * Joins the title string with the rule's product id; an id of 42 gives the title followed by "
	 * [id: 42]".
	 */
	@Override
	protected String getTitle() {
		return getString(R.string.lt_dialog_mem_pr_name) + " [id: " + String.valueOf(rule.getProduct()) + "]";
	}

	@Override
	protected void onOk() {
	}

	@Override
	protected void onCancelClick() {
		super.onCancelClick();
	}

	/**
	 * Syncs by index, not by tag. viewPager is assigned only after every tab has been added, so a
	 * tab change fired during tab construction finds it null and is skipped.
	 */
	@Override
	public void onTabChanged(String tabId) {
		int i = tabHost.getCurrentTab();
		if (viewPager != null) {
			viewPager.setCurrentItem(i,true);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * The reverse sync, from pager to tabs. TabHost ignores a request for the tab it already
	 * shows, and ViewPager reports no new selection for the page it is already on, so the two
	 * listeners do not keep calling each other.
	 */
	@Override
	public void onPageSelected(int position) {
		tabHost.setCurrentTab(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Creates the empty placeholder view that TabHost needs for each tab, while the real content
	 * of that tab is shown by the ViewPager.
	 */
	private class EmptyTabContentFactory implements TabContentFactory {
		private final Context context;

		private EmptyTabContentFactory(Context context) {
			this.context = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(context);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	/**
	 * Serves fragments in the order they were added, so page index i is the fragment added with
	 * tab i.
	 */
	private class TabPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> fragments = new ArrayList<Fragment>();

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		// forces the pager to recreate pages whenever the data set changes
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {
			return this.fragments.get(position);
		}

		/**
		 * Only appends to the list. Fragments added after the pager has its adapter would need a
		 * data-set change notification before the pager showed them.
		 */
		public void addFragment(Fragment fragment) {
			fragments.add(fragment);
		}
	}
}
