/*
 * Shows one PointsRule as a read-only dialog made of a TabHost strip and a ViewPager whose pages
 * are the nested page classes. setRule must be called before the dialog view is built, because the
 * builder reads the rule's type to decide which tabs exist. Every tab added to the TabHost is
 * paired with exactly one page added to RulePagerAdapter in the same order, so tab index and page
 * index agree, and onTabChanged and b(int) pass a change on either side across to the other. The
 * first page lays out label/value rows chosen by rule type. Later pages list rule items,
 * assortments, threshold lists or coupon graphics through RowAdapter, whose cells follow
 * ColumnSpec lists while HeaderSpec lists label the header row.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.c_2;
import androidx.fragment.app.l;
import androidx.fragment.app.p;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.database.BarcodeFormatStore;
import app.db.DatabaseException;
import pl.com.galnolix.android.database.entities.Assortment;
import app.catalog.Product;
import pl.com.galnolix.android.database.entities.RuleImage;
import pl.com.galnolix.catalog.ProductCatalog;
import pl.com.galnolix.loyalty.rules.PointsRule;
import pl.com.galnolix.loyalty.rules.RuleAttribute;
import pl.com.galnolix.loyalty.rules.RuleItem;
import pl.com.galnolix.records.ProductRecord;
import pl.com.galnolix.types.amounts.Amount;
import decimal.Amounts;
import pl.com.galnolix.types.dates.DateCalculator;

/**
 * Builds its view from a theme-resolved layout, then adds tabs and pages in lockstep. The rule
 * field is the single source every page reads, and the tabHost and viewPager fields are used by
 * the listener methods at the end.
 */
public class TDialogMem_PCLoyaltyRule extends TDialogMem_Base implements TabHost.OnTabChangeListener, ViewPager.f {
	
	/**
	 * Page showing one coupon graphic. setImage must run before the view is built, since the
	 * builder dereferences image without a null check; a null image there throws
	 * NullPointerException.
	 */
	public static class TFragmentPointsRuleImage extends c_2 {

		private RuleImage image = null;

		public TFragmentPointsRuleImage() {
			super();
		}

		@Override
		public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.lt_pr_image, container, false);
			ImageView img = (ImageView)rootView.findViewById(R.id.imageView);
			TextView tv = (TextView)rootView.findViewById(R.id.tv_empty);
			// With image bytes present they are decoded into a bitmap; BitmapFactory returns null
			// for bytes it cannot decode, which leaves the ImageView empty rather than falling
			// back to the text.
			if (image.getImageData() != null) {
				img.setImageBitmap(BitmapFactory.decodeByteArray(image.getImageData(), 0, image.getImageData().length));
			} else {
				// When getImageData returns null, the empty-state text is the Brak_obrazka label
				// with the file name appended directly, with no separator; the dialog's
				// placeholder images carry only a file name, so that name is what identifies the
				// absent graphic.
				tv.setText(a(R.string.dialog_PCLoyaltyRule_Brak_obrazka) + image.getFileName());
			}
			return rootView;
		}

		// region Interface
		public void setImage (RuleImage image) { this.image = image; }
		// endregion Interface
	}

	/**
	 * Describes one header cell of a list page: the TextView id in the header row, its layout
	 * weight and its text. In each tab the header weights equal the weights of the matching
	 * ColumnSpec entries, for example 7, 23 and 70, so header cells line up with the row cells
	 * below them.
	 */
	private class HeaderSpec {
		private int viewId = 0;
		private int weight = 0;
		private String text = "";

		public HeaderSpec (int viewId, int weight, String text) {
			this.viewId = viewId;
			this.weight = weight;
			this.text = text;
		}
	}
	
	/**
	 * Selects which value RowAdapter writes into a cell. RuleItem rows handle LP, BARCODE, NAME,
	 * QUANTITY, MAXQUANTITY and PRICE; String rows handle only LP and ASSORT_NAME; any other
	 * pairing falls to a default branch and leaves the cell as empty text.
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
	 * Describes one cell of a list row: the TextView id in the row layout, its layout weight and
	 * the ColumnKind whose value RowAdapter writes there. The list order is only the order cells
	 * are filled; their position on screen comes from the row layout.
	 */
	private class ColumnSpec {
		private int viewId = 0;
		private int weight = 0;
		private ColumnKind column = null;

		public ColumnSpec (int viewId, int weight, ColumnKind forColumn) {
			this.viewId = viewId;
			this.weight = weight;
			this.column = forColumn;
		}
	}

	/**
	 * Generic list page: a title, a header row and a ListView fed by a RowAdapter. setup must be
	 * called before the view is built; the builder reads title, headers and adapter directly, so a
	 * null headers list throws NullPointerException in the header loop.
	 */
	public static class TFragmentPointsRuleProducts extends c_2 {
		
		private PointsRule rule = null;
		private List<HeaderSpec> headers = null;
		private RowAdapter adapter = null;
		private String title = null;

		public TFragmentPointsRuleProducts() {
			super();
		}

		@Override
		public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rv = inflater.inflate(R.layout.lt_list_custom, container, false);
			TextView tv_title = (TextView)rv.findViewById(R.id.tv_custom_header);
			tv_title.setText(title);
			ListView lv = (ListView)rv.findViewById(R.id.lv_custom_items);
			LinearLayout row = (LinearLayout)rv.findViewById(R.id.acty_custom_hdr);
			// Each named header cell is made visible and given its weight; header cells not named
			// in the list keep the visibility the layout gives them. The LayoutParams object is
			// changed in place, so the new weight applies at the next layout pass.
			for (HeaderSpec header: headers) {
				TextView tv_h = (TextView) row.findViewById(header.viewId);
				tv_h.setVisibility(View.VISIBLE);
				tv_h.setText(header.text);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv_h.getLayoutParams();
				lp.weight = header.weight;
			} //for each header

			// The adapter is created by the dialog and handed over through setup, so each page
			// lists whatever collection was given to that adapter.
			lv.setAdapter(adapter);

			return rv;
		}

		/**
		 * Only stores the inputs the view builder needs; nothing is rendered here, so calling
		 * setup after the view already exists does not refresh it.
		 */
		public void setup(PointsRule rule, List<HeaderSpec> headers, RowAdapter adapter, String title) {
			this.rule = rule;
			this.headers = headers;
			this.adapter = adapter;
			this.title = title;
		}
	}

	/**
	 * First page of the dialog: two tables of label/value rows. The builder hides every row,
	 * reveals the subset the rule type uses and fills those cells, then fills the first table's
	 * common rows for every type. setRule must run before the view is built.
	 */
	public static class TFragmentPointsRuleMainInfo extends c_2 {

		private PointsRule rule = null;

		public TFragmentPointsRuleMainInfo() {
			super();
		}

		/**
		 * Turns the card type into display text: null gives the Bez_karty label, -1 the Wszystkie
		 * label, and any other number its decimal form, so 3 shows as "3". The null test comes
		 * first, so the -1 comparison never unboxes a null.
		 */
		private String formatCard(Integer card) {
			if (card == null)
				return a(R.string.dialog_PCLoyaltyRule_Bez_karty);
			else if (card == -1)
				return a(R.string.dialog_PCLoyaltyRule_Wszystkie);
			else
				return String.valueOf(card);
		}

		/**
		 * Applies one visibility value to any number of rows; the builder calls it once with GONE
		 * for all twenty rows and once with VISIBLE for the rows a rule type uses.
		 */
		private void setRowsVisibility(int visibility, TableRow... rows) {
			for (TableRow tr : rows) {
				tr.setVisibility(visibility);
			}
		}

		/**
		 * Text of attribute 50, or an empty string when the rule has no such attribute; it fills
		 * the ll_1 row that only the voucher and online-coupon issue case reveals.
		 */
		private String getExtraInfo(PointsRule rule) {
			RuleAttribute pExtra = rule.getAttribute(50);
			return pExtra != null ? pExtra.getStringValue() : "";
		}

		/**
		 * Text of attribute 9, or "-" when absent. Several rule types reuse this value under
		 * different labels, such as the set-count and multipack limits.
		 */
		private String getExternalId(PointsRule rule) {
			RuleAttribute pExternalId = rule.getAttribute(9);
			String externalId = "-";
			if (pExternalId != null) externalId = pExternalId.getStringValue();
			return externalId;
		}

		/**
		 * Calculation mode 1 selects the Przyrostowo label; every other value, including 0 and
		 * negative ones, selects Calosciowo.
		 */
		private String getRewardMode(PointsRule rule) {
			int mode = rule.getCalculationMode();
			return a(mode == 1 ? R.string.dialog_PCLoyaltyRule_Przyrostowo : R.string.dialog_PCLoyaltyRule_Calosciowo);
		}

		/**
		 * Text of attribute 25 when present and non-empty, otherwise "-"; an empty string is
		 * treated the same as a missing attribute.
		 */
		private String getValidity(PointsRule rule) {
			RuleAttribute pValidity = rule.getAttribute(25);
			String validity = "-";
			if (pValidity != null && pValidity.getStringValue() != null && pValidity.getStringValue().length() > 0) validity = pValidity.getStringValue();
			return validity;
		}

		/**
		 * Attribute 10 parsed as an Amount and shown with the "0.00" pattern, so a stored 15
		 * displays as 15.00; a missing attribute or missing text gives "-".
		 */
		private String getRoundedValue(PointsRule rule) {
			RuleAttribute pRoundedValue = rule.getAttribute(10);
			Amount roundedValue = null;
			if (pRoundedValue != null && pRoundedValue.getStringValue() != null) roundedValue = Amounts.parse(pRoundedValue.getStringValue());
			final String amountFormat = "0.00";
			String value = "-";
			if (roundedValue != null) value = roundedValue.format(amountFormat);
			return value;
		}

		/**
		 * Info text capped for display: anything longer than 20 characters becomes its first 19
		 * characters plus "...", so a 25-character text shows as 22 characters. Text of exactly 20
		 * characters, and null, pass through unchanged.
		 */
		private String getTruncatedName(PointsRule rule) {
			String name = rule.getInfoText();
			if (name != null && name.length() > 20) name = name.substring(0, 19) + "...";
			return name;
		}

		/**
		 * A missing attribute 55 gives an empty string; value 0 gives the Normalny label and any
		 * other value Zminimalizowany.
		 */
		private String getDisplayMode(PointsRule rule) {
			RuleAttribute pDisplayMode = rule.getAttribute(55);
			String mode = "";
			if (pDisplayMode != null) mode = a(pDisplayMode.getIntValue() == 0 ? R.string.dialog_PCLoyaltyRule_Normalny : R.string.dialog_PCLoyaltyRule_Zminimalizowany);
			return mode;
		}

		/**
		 * Maps getIntValue2 to a discount-limit label: 0 and -1 share one label, 1 and 3 each have
		 * their own, and any other value, 2 included, leaves the cell empty.
		 */
		private String getLimitLabel(PointsRule rule) {
			String limit = "";
			if (rule.getIntValue2() == 0 || rule.getIntValue2() == -1)
				limit = a(R.string.dialog_PCLoyaltyRule_Wszystkie_poz_rabatowane);
			else if (rule.getIntValue2() == 1)
				limit = a(R.string.dialog_PCLoyaltyRule_Wielokrotne_ilosci_rabatowane);
			else if (rule.getIntValue2() == 3)
				limit = a(R.string.dialog_PCLoyaltyRule_Wielokr_ilosci_przy_wielokr_progu);
			return limit;
		}

		/**
		 * Maps attribute 60 to a threshold-target label; a missing attribute counts as 0, and
		 * values outside 0 to 3 give an empty string. Value 3 is the same case
		 * isProductsByThreshold tests, so the threshold tabs appear exactly when this row shows
		 * the WgListTowAsortymentowProgowych label.
		 */
		private String getTargetLabel(PointsRule rule) {
			RuleAttribute pCalcMode = rule.getAttribute(60);
			int targetMode = 0;
			if (pCalcMode != null) targetMode = pCalcMode.getIntValue();
			String target = "";
			if (targetMode == 0)
				target = a(R.string.dialog_PCLoyaltyRule_WszystkieTowary);
			else if (targetMode == 1)
				target = a(R.string.dialog_PCLoyaltyRule_TowarySpelniajaceRegule);
			else if (targetMode == 2)
				target = a(R.string.dialog_PCLoyaltyRule_TowaryZNiezamknietaCena);
			else if (targetMode == 3)
				target = a(R.string.dialog_PCLoyaltyRule_WgListTowAsortymentowProgowych);
			return target;
		}

		/**
		 * Discount types 0, 1 and 2 map to their labels; any other type gives an empty string. The
		 * same three values drive showBlurredBackground in the dialog.
		 */
		private String getTypeLabel(PointsRule rule) {
			String typeStr = "";
			int type = rule.getDiscountType();
			if (type == 0)
				typeStr = a(R.string.dialog_PCLoyaltyRule_UpustProcentowy);
			else if (type == 1)
				typeStr = a(R.string.dialog_PCLoyaltyRule_UpustKwotowy);
			else if (type == 2)
				typeStr = a(R.string.dialog_PCLoyaltyRule_CenaKoncowa);
			return typeStr;
		}

		/**
		 * Used only by the Regula_SprzedazLimitowanaNaKonto case, for its discount-value row.
		 */
		private String getValueText(PointsRule rule) {
			final String amountFormat = "0.00";
			// A missing getValue3 shows as "-", as in the other branches. A percentage
			// discount, type 0, adds "%", so 12.5 shows as "12.50%".
			if (rule.getValue3() == null) return "-";
			String value = rule.getValue3().format(amountFormat);
			if (rule.getDiscountType() == 0) value += "%";
			return value;
		}

		/**
		 * Chooses the rounding label from the discount type: 1, 2 and 0 map to their labels and
		 * every other value falls to the Brak label, so unlike getTypeLabel this never returns an
		 * empty string.
		 */
		private String getRoundingLabel(PointsRule rule) {
			String roundingStr = "";
			int rounding = rule.getDiscountType();
			if (rounding == 1)
				roundingStr = a(R.string.dialog_PCLoyaltyRule_W_gore);
			else if (rounding == 2)
				roundingStr = a(R.string.dialog_PCLoyaltyRule_Wg_reguly_0_5);
			else if (rounding == 0)
				roundingStr = a(R.string.dialog_PCLoyaltyRule_W_dol);
			else
				roundingStr = a(R.string.dialog_PCLoyaltyRule_Brak);
			return roundingStr;
		}

		@SuppressLint("SetTextI18n")
		@Override
		public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The layout holds two tables, each with five left and five right rows, plus an ll_1
			// block that one case reveals. Cell ids follow the pattern tv_tbl_T_SIDE_R_1 for a
			// label and tv_tbl_T_SIDE_R_2 for its value.
			View rootView = inflater.inflate(R.layout.lt_pr_info, container, false);

			((TextView) rootView.findViewById(R.id.tv_tbl_1_left_1_1)).setText(rule.getName());
			((TextView) rootView.findViewById(R.id.tv_tbl_1_left_1_2)).setText(rule.getName());

			TableRow trLeft1 = (TableRow) rootView.findViewById(R.id.tr_tbl_1_left_1);
			TableRow trLeft2 = (TableRow) rootView.findViewById(R.id.tr_tbl_1_left_2);
			TableRow trLeft3 = (TableRow) rootView.findViewById(R.id.tr_tbl_1_left_3);
			TableRow trLeft4 = (TableRow) rootView.findViewById(R.id.tr_tbl_1_left_4);
			TableRow trLeft5 = (TableRow) rootView.findViewById(R.id.tr_tbl_1_left_5);
			TableRow trRight1 = (TableRow) rootView.findViewById(R.id.tr_tbl_1_right_1);
			TableRow trRight2 = (TableRow) rootView.findViewById(R.id.tr_tbl_1_right_2);
			TableRow trRight3 = (TableRow) rootView.findViewById(R.id.tr_tbl_1_right_3);
			TableRow trRight4 = (TableRow) rootView.findViewById(R.id.tr_tbl_1_right_4);
			TableRow trRight5 = (TableRow) rootView.findViewById(R.id.tr_tbl_1_right_5);
			TableRow tr2Left1 = (TableRow) rootView.findViewById(R.id.tr_tbl_2_left_1);
			TableRow tr2Left2 = (TableRow) rootView.findViewById(R.id.tr_tbl_2_left_2);
			TableRow tr2Left3 = (TableRow) rootView.findViewById(R.id.tr_tbl_2_left_3);
			TableRow tr2Left4 = (TableRow) rootView.findViewById(R.id.tr_tbl_2_left_4);
			TableRow tr2Left5 = (TableRow) rootView.findViewById(R.id.tr_tbl_2_left_5);
			TableRow tr2Right1 = (TableRow) rootView.findViewById(R.id.tr_tbl_2_right_1);
			TableRow tr2Right2 = (TableRow) rootView.findViewById(R.id.tr_tbl_2_right_2);
			TableRow tr2Right3 = (TableRow) rootView.findViewById(R.id.tr_tbl_2_right_3);
			TableRow tr2Right4 = (TableRow) rootView.findViewById(R.id.tr_tbl_2_right_4);
			TableRow tr2Right5 = (TableRow) rootView.findViewById(R.id.tr_tbl_2_right_5);
			// All twenty rows start hidden so that each case only has to list the rows it fills; a
			// row left out of a case's list stays hidden. The first table's right rows 4 and 5 are
			// never revealed by any case.
			setRowsVisibility(View.GONE, trLeft1, trLeft2, trLeft3, trLeft4, trLeft5,
					trRight1, trRight2, trRight3, trRight4, trRight5,
					tr2Left1, tr2Left2, tr2Left3, tr2Left4, tr2Left5,
					tr2Right1, tr2Right2, tr2Right3, tr2Right4, tr2Right5);

			// Each case reveals the first table's five left and three right rows plus the
			// second-table rows it fills. Amounts show with two decimals and counts with none; a
			// null amount shows as an empty string or "-" depending on the row. A type with no
			// case, such as Regula_SprzedazLimitowanaNaSklep, reaches default.
			switch (rule.getRuleType()) {
				// Quantity discount: minimum receipt value, target mode, type and limit rows, plus
				// a third left row whose label is blanked and whose value is the attribute 9 text.
				case Regula_RabatOdIlosciTow:
					setRowsVisibility(View.VISIBLE,
							trLeft1, trLeft2, trLeft3, trLeft4, trLeft5,
							trRight1, trRight2, trRight3,
							tr2Left1, tr2Left2, tr2Left3,
							tr2Right1, tr2Right2);

					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_1)).setText(R.string.dialog_PCLoyaltyRule_Min_wartosc_paragonu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_2)).setText(rule.getValue1() != null ? rule.getValue1().format("0.00") : "");
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_2_1)).setText(R.string.dialog_PCLoyaltyRule_Tryb_wyliczania_progu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_2_2)).setText(getTargetLabel(rule));
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_3_1)).setText("");
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_3_2)).setText(getExternalId(rule));

					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_1)).setText(R.string.dialog_PCLoyaltyRule_Typ_upustu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_2)).setText(getTypeLabel(rule));
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_2_1)).setText(R.string.dialog_PCLoyaltyRule_Rabatowanie);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_2_2)).setText(getLimitLabel(rule));
					break;
				// Receipt-value discount: two thresholds, each with its own discount (value1 with
				// value3, value2 with value4), a base limit from attribute 10, and right rows for
				// type, target and calculation mode. Missing discount and second-threshold amounts
				// show "-", a missing first threshold shows empty.
				case Regula_RabatOdWartosciPar:
					setRowsVisibility(View.VISIBLE,
							trLeft1, trLeft2, trLeft3, trLeft4, trLeft5,
							trRight1, trRight2, trRight3,
							tr2Left1, tr2Left2, tr2Left3, tr2Left4, tr2Left5,
							tr2Right1, tr2Right2, tr2Right3);

					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_1)).setText(R.string.dialog_PCLoyaltyRule_Min_wartosc_paragonu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_2)).setText(rule.getValue1() != null ? rule.getValue1().format("0.00") : "");
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_2_1)).setText(R.string.dialog_PCLoyaltyRule_Upust_po_przekroczeniu_1_progu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_2_2)).setText(rule.getValue3() != null ? rule.getValue3().format("0.00") : "-");
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_3_1)).setText(R.string.dialog_PCLoyaltyRule_Dodatkowy_prog_wartosci_par);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_3_2)).setText(rule.getValue2() != null ? rule.getValue2().format("0.00") : "-");
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_4_1)).setText(R.string.dialog_PCLoyaltyRule_Upust_po_przekroczeniu_2_progu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_4_2)).setText(rule.getValue4() != null ? rule.getValue4().format("0.00") : "-");
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_5_1)).setText(R.string.dialog_PCLoyaltyRule_Ogr_podstawy_rabatu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_5_2)).setText(getRoundedValue(rule));

					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_1)).setText(R.string.dialog_PCLoyaltyRule_Typ_upustu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_2)).setText(getTypeLabel(rule));
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_2_1)).setText(R.string.dialog_PCLoyaltyRule_Tryb_wyliczania_progu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_2_2)).setText(getTargetLabel(rule));
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_3_1)).setText(R.string.dialog_PCLoyaltyRule_Spos_obliczania_progu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_3_2)).setText(getRewardMode(rule));
					break;
				// Set for an amount: value1 is formatted without decimals as a count, value3 is
				// the set price, getIntValue1 equal to 1 shows Tak and anything else Nie, and the
				// attribute 9 text fills the Max_Ilosc_zestawow row. No right-column rows of the
				// second table are revealed.
				case Regula_ZestawZaKwote:
					setRowsVisibility(View.VISIBLE,
							trLeft1, trLeft2, trLeft3, trLeft4, trLeft5,
							trRight1, trRight2, trRight3,
							tr2Left1, tr2Left2, tr2Left3, tr2Left4);

					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_1)).setText(R.string.dialog_PCLoyaltyRule_Liczba_towarow_w_zestawie);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_2)).setText(String.valueOf(rule.getValue1() != null ? rule.getValue1().format("0") : ""));
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_2_1)).setText(R.string.dialog_PCLoyaltyRule_Kwota_za_zestaw);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_2_2)).setText(String.valueOf(rule.getValue3() != null ? rule.getValue3().format("0.00") : "-"));
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_3_1)).setText(R.string.dialog_PCLoyaltyRule_Powtorzenia_towarow);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_3_2)).setText(String.valueOf(a(rule.getIntValue1() == 1 ? R.string.dialog_PCLoyaltyRule_Tak : R.string.dialog_PCLoyaltyRule_Nie)));
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_4_1)).setText(R.string.dialog_PCLoyaltyRule_Max_Ilosc_zestawow);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_4_2)).setText(getExternalId(rule));

					break;
				// Items plus gift: trigger and discounted counts come from value1 and value2
				// without decimals; intValue1 and intValue2 each show Tak only when equal to 1.
				// The intValue2 flag is the same value that decides whether the discounted-items
				// tab gets a price column.
				case Regula_Towary_plus_gratis:
					setRowsVisibility(View.VISIBLE,
							trLeft1, trLeft2, trLeft3, trLeft4, trLeft5,
							trRight1, trRight2, trRight3,
							tr2Left1, tr2Left2, tr2Left3, tr2Left4,
							tr2Right1);

					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_1)).setText(R.string.dialog_PCLoyaltyRule_Liczba_towarow_wyzwalajacych);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_2)).setText(String.valueOf(rule.getValue1() != null ? rule.getValue1().format("0") : ""));
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_2_1)).setText(R.string.dialog_PCLoyaltyRule_Liczba_towarow_rabatowanych);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_2_2)).setText(String.valueOf(rule.getValue2() != null ? rule.getValue2().format("0") : "-"));
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_3_1)).setText(R.string.dialog_PCLoyaltyRule_Powtorzenia_towarow);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_3_2)).setText(String.valueOf(a(rule.getIntValue1() == 1 ? R.string.dialog_PCLoyaltyRule_Tak : R.string.dialog_PCLoyaltyRule_Nie)));
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_4_1)).setText(R.string.dialog_PCLoyaltyRule_Kompensacja_niezerowej_ceny);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_4_2)).setText(String.valueOf(a(rule.getIntValue2() == 1 ? R.string.dialog_PCLoyaltyRule_Tak : R.string.dialog_PCLoyaltyRule_Nie)));

					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_1)).setText(R.string.dialog_PCLoyaltyRule_Typ_upustu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_2)).setText(getTypeLabel(rule));
					break;
				// Discount on the cheapest: the same rows as the gift case, but the second count
				// is the non-discounted one and the fourth left row shows the attribute 9 text as
				// the limit on discounted sets.
				case Regula_Rabat_na_najtansze:
					setRowsVisibility(View.VISIBLE,
							trLeft1, trLeft2, trLeft3, trLeft4, trLeft5,
							trRight1, trRight2, trRight3,
							tr2Left1, tr2Left2, tr2Left3, tr2Left4,
							tr2Right1);

					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_1)).setText(R.string.dialog_PCLoyaltyRule_Liczba_towarow_wyzwalajacych);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_2)).setText(String.valueOf(rule.getValue1() != null ? rule.getValue1().format("0") : ""));
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_2_1)).setText(R.string.dialog_PCLoyaltyRule_Liczba_towarow_nierabatowanych);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_2_2)).setText(String.valueOf(rule.getValue2() != null ? rule.getValue2().format("0") : "-"));
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_3_1)).setText(R.string.dialog_PCLoyaltyRule_Powtorzenia_towarow);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_3_2)).setText(String.valueOf(a(rule.getIntValue1() == 1 ? R.string.dialog_PCLoyaltyRule_Tak : R.string.dialog_PCLoyaltyRule_Nie)));
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_4_1)).setText(R.string.dialog_PCLoyaltyRule_Ogr_ilosci_zestawow_rabatowanych);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_4_2)).setText(getExternalId(rule));

					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_1)).setText(R.string.dialog_PCLoyaltyRule_Typ_upustu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_2)).setText(getTypeLabel(rule));
					break;
				// Multipack: two ranges, each with a width from an int value and a discount from
				// an amount. A width of -1 shows "-"; the ternary yields either a boxed Integer or
				// a String, and String.valueOf turns both into text, so 4 shows as "4".
				case Regula_Wielopak:
					setRowsVisibility(View.VISIBLE,
							trLeft1, trLeft2, trLeft3, trLeft4, trLeft5,
							trRight1, trRight2, trRight3,
							tr2Left1, tr2Left2, tr2Left3,
							tr2Right1, tr2Right2);

					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_1)).setText(R.string.dialog_PCLoyaltyRule_Szerokosc_dla_I_przedzialu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_2)).setText(String.valueOf(rule.getIntValue1() != -1 ? rule.getIntValue1() : "-"));
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_2_1)).setText(R.string.dialog_PCLoyaltyRule_Upust_dla_I_przedzialu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_2_2)).setText(String.valueOf(rule.getValue1() != null ? rule.getValue1().format("0.00") : "-"));
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_3_1)).setText(R.string.dialog_PCLoyaltyRule_Max_ilosc_wielopakow);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_3_2)).setText(getExternalId(rule));

					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_1)).setText(R.string.dialog_PCLoyaltyRule_Szerokosc_dla_II_przedzialu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_2)).setText(String.valueOf(rule.getIntValue2() != -1 ? rule.getIntValue2() : "-"));
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_2_1)).setText(R.string.dialog_PCLoyaltyRule_Upust_dla_II_przedzialu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_2_2)).setText(String.valueOf(rule.getValue2() != null ? rule.getValue2().format("0.00") : "-"));
					break;
				// Amount coupon issue: two thresholds with their discounts, where missing amounts
				// show empty, plus type, target and calculation-mode rows on the right.
				case Regula_KuponKwotowyEmisja:
					setRowsVisibility(View.VISIBLE,
							trLeft1, trLeft2, trLeft3, trLeft4, trLeft5,
							trRight1, trRight2, trRight3,
							tr2Left1, tr2Left2, tr2Left3, tr2Left4,
							tr2Right1, tr2Right2, tr2Right3);

					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_1)).setText(R.string.dialog_PCLoyaltyRule_Prog_wart_paragonu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_2)).setText(rule.getValue1() != null ? rule.getValue1().format("0.00") : "");
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_2_1)).setText(R.string.dialog_PCLoyaltyRule_Upust_po_przekroczeniu_1_progu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_2_2)).setText(rule.getValue3() != null ? rule.getValue3().format("0.00") : "");
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_3_1)).setText(R.string.dialog_PCLoyaltyRule_Dod_prog_wart_paragonu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_3_2)).setText(rule.getValue2() != null ? rule.getValue2().format("0.00") : "");
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_4_1)).setText(R.string.dialog_PCLoyaltyRule_Upust_po_przekroczeniu_2_progu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_4_2)).setText(rule.getValue4() != null ? rule.getValue4().format("0.00") : "");

					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_1)).setText(R.string.dialog_PCLoyaltyRule_Typ_upustu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_2)).setText(getTypeLabel(rule));
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_2_1)).setText(R.string.dialog_PCLoyaltyRule_Tryb_wyliczania_progu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_2_2)).setText(getTargetLabel(rule));
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_3_1)).setText(R.string.dialog_PCLoyaltyRule_Sposob_obliczenia_kwoty_kuponu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_3_2)).setText(getRewardMode(rule));
					break;
				// Percentage coupon issue: the same four left rows as the amount coupon, but only
				// the target row on the right.
				case Regula_KuponProcentowyEmisja:
					setRowsVisibility(View.VISIBLE,
							trLeft1, trLeft2, trLeft3, trLeft4, trLeft5,
							trRight1, trRight2, trRight3,
							tr2Left1, tr2Left2, tr2Left3, tr2Left4,
							tr2Right1);

					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_1)).setText(R.string.dialog_PCLoyaltyRule_Prog_wart_paragonu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_2)).setText(rule.getValue1() != null ? rule.getValue1().format("0.00") : "");
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_2_1)).setText(R.string.dialog_PCLoyaltyRule_Upust_po_przekroczeniu_1_progu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_2_2)).setText(rule.getValue3() != null ? rule.getValue3().format("0.00") : "");
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_3_1)).setText(R.string.dialog_PCLoyaltyRule_Dod_prog_wart_paragonu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_3_2)).setText(rule.getValue2() != null ? rule.getValue2().format("0.00") : "");
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_4_1)).setText(R.string.dialog_PCLoyaltyRule_Upust_po_przekroczeniu_2_progu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_4_2)).setText(rule.getValue4() != null ? rule.getValue4().format("0.00") : "");

					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_1)).setText(R.string.dialog_PCLoyaltyRule_Tryb_wyliczania_progu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_2)).setText(getTargetLabel(rule));
					break;
				// Discount for points: value1 points per value2 amount, rounding from
				// getRoundingLabel, and on the right the minimum receipt value, the payment limit
				// and the nominal.
				case Regula_RabatZaPunkty:
					setRowsVisibility(View.VISIBLE,
							trLeft1, trLeft2, trLeft3, trLeft4, trLeft5,
							trRight1, trRight2, trRight3,
							tr2Left1, tr2Left2, tr2Left3,
							tr2Right1, tr2Right2, tr2Right3);

					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_1)).setText(R.string.dialog_PCLoyaltyRule_Ilosc_punktow);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_2)).setText(rule.getValue1() != null ? rule.getValue1().format("0.00") : "");
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_2_1)).setText(R.string.dialog_PCLoyaltyRule_Za_kwote_PLN);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_2_2)).setText(rule.getValue2() != null ? rule.getValue2().format("0.00") : "");
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_3_1)).setText(R.string.dialog_PCLoyaltyRule_Tryb_zaokr_pkt);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_3_2)).setText(getRoundingLabel(rule));
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_1)).setText(R.string.dialog_PCLoyaltyRule_Min_wartosc_paragonu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_2)).setText(rule.getValue3() != null ? rule.getValue3().format("0.00") : "");
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_2_1)).setText(R.string.dialog_PCLoyaltyRule_Ogr_wartosci_platnosci);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_2_2)).setText(rule.getValue4() != null ? rule.getValue4().format("0.00") : "");
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_3_1)).setText(R.string.dialog_PCLoyaltyRule_Nominal_rabatu);
					String nominal = "";
					// A non-empty nominal string is parsed and shown with two decimals; null or
					// empty shows the Brak label. The length check runs first, so an empty string
					// never reaches Amounts.parse.
					if (rule.getNominal() != null && rule.getNominal().length() > 0) { Amount nominalAmount = Amounts.parse(rule.getNominal()); nominal = nominalAmount.format("0.00"); }
					else nominal = a(R.string.dialog_PCLoyaltyRule_Brak);
					((TextView) rootView.findViewById(R.id.tv_tbl_2_right_3_2)).setText(nominal);
					break;
				// Points voucher, the widest layout with four left and four right rows. Validity
				// is the raw getIntValue1 number, obligatory issue shows Tak only for intValue2
				// equal to 1, and the info row uses getTruncatedName, so long texts are cut to 19
				// characters plus "...".
				case Regula_BonPunktowy:
					setRowsVisibility(View.VISIBLE,
							trLeft1, trLeft2, trLeft3, trLeft4, trLeft5,
							trRight1, trRight2, trRight3,
							tr2Left1, tr2Left2, tr2Left3, tr2Left4,
							tr2Right1, tr2Right2, tr2Right3, tr2Right4);

					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_1)).setText(R.string.dialog_PCLoyaltyRule_Ilosc_punktow);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_2)).setText(rule.getValue1() != null ? rule.getValue1().format("0.00") : "");
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_2_1)).setText(R.string.dialog_PCLoyaltyRule_Za_kwote_PLN);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_2_2)).setText(rule.getValue2() != null ? rule.getValue2().format("0.00") : "");
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_3_1)).setText(R.string.dialog_PCLoyaltyRule_Tryb_zaokr_pkt);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_3_2)).setText(getRoundingLabel(rule));
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_4_1)).setText(R.string.dialog_PCLoyaltyRule_Ogr_wartosci_bonu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_4_2)).setText(rule.getValue4() != null ? rule.getValue4().format("0.00") : "-");

					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_1)).setText(R.string.dialog_PCLoyaltyRule_Min_stan_konta);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_2)).setText(rule.getValue3() != null ? rule.getValue3().format("0.00") : "");
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_2_1)).setText(R.string.dialog_PCLoyaltyRule_Waznosc_od_wydania);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_2_2)).setText(String.valueOf(rule.getIntValue1()));
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_3_1)).setText(R.string.dialog_PCLoyaltyRule_Wydanie_obligatoryjne);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_3_2)).setText(a(rule.getIntValue2() == 1 ? R.string.dialog_PCLoyaltyRule_Tak : R.string.dialog_PCLoyaltyRule_Nie));
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_4_1)).setText(R.string.dialog_PCLoyaltyRule_Informacja_na_bon);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_4_2)).setText(getTruncatedName(rule));
					break;
				// Payment with points: the discount-for-points rows without the nominal row.
				case Regula_PlatnoscPunktami:
					setRowsVisibility(View.VISIBLE,
							trLeft1, trLeft2, trLeft3, trLeft4, trLeft5,
							trRight1, trRight2, trRight3,
							tr2Left1, tr2Left2, tr2Left3,
							tr2Right1, tr2Right2);

					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_1)).setText(R.string.dialog_PCLoyaltyRule_Ilosc_punktow);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_2)).setText(rule.getValue1() != null ? rule.getValue1().format("0.00") : "");
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_2_1)).setText(R.string.dialog_PCLoyaltyRule_Za_kwote_PLN);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_2_2)).setText(rule.getValue2() != null ? rule.getValue2().format("0.00") : "");
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_3_1)).setText(R.string.dialog_PCLoyaltyRule_Tryb_zaokr_pkt);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_3_2)).setText(getRoundingLabel(rule));
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_1)).setText(R.string.dialog_PCLoyaltyRule_Min_wartosc_paragonu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_2)).setText(rule.getValue3() != null ? rule.getValue3().format("0.00") : "");
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_2_1)).setText(R.string.dialog_PCLoyaltyRule_Ogr_wartosci_platnosci);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_2_2)).setText(rule.getValue4() != null ? rule.getValue4().format("0.00") : "");
					break;
				// Voucher issue and online coupon issue share this case. Besides five left and two
				// right rows it reveals ll_1 for the attribute 50 text, the voucher-count limit is
				// the raw getIntValue1 number, and the fifth left row pairs the
				// Maks_wartosc_paragonu label with the attribute 25 text from getValidity.
				case Regula_BonKwotowyEmisja:
				case Regula_KuponKwotowyOnlineEmisja:
					setRowsVisibility(View.VISIBLE,
							trLeft1, trLeft2, trLeft3, trLeft4, trLeft5,
							trRight1, trRight2, trRight3,
							tr2Left1, tr2Left2, tr2Left3, tr2Left4, tr2Left5,
							tr2Right1, tr2Right2);
					rootView.findViewById(R.id.ll_1).setVisibility(View.VISIBLE);

					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_1)).setText(R.string.dialog_PCLoyaltyRule_Prog_wart_paragonu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_2)).setText(rule.getValue1() != null ? rule.getValue1().format("0.00") : "");
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_2_1)).setText(R.string.dialog_PCLoyaltyRule_Upust_po_przekroczeniu_1_progu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_2_2)).setText(rule.getValue3() != null ? rule.getValue3().format("0.00") : "");
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_3_1)).setText(R.string.dialog_PCLoyaltyRule_Dod_prog_wart_paragonu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_3_2)).setText(rule.getValue2() != null ? rule.getValue2().format("0.00") : "");
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_4_1)).setText(R.string.dialog_PCLoyaltyRule_Upust_po_przekroczeniu_2_progu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_4_2)).setText(rule.getValue4() != null ? rule.getValue4().format("0.00") : "");

					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_1)).setText(R.string.dialog_PCLoyaltyRule_Tryb_wyliczania_progu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_2)).setText(getTargetLabel(rule));
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_2_1)).setText(R.string.dialog_PCLoyaltyRule_Ograniczenie_liczby_bonow);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_2_2)).setText(String.valueOf(rule.getIntValue1()));

					((TextView)rootView.findViewById(R.id.tv_1_1)).setText(R.string.dialog_PCLoyaltyRule_Informacja_na_kupon);
					((TextView)rootView.findViewById(R.id.tv_1_2)).setText(getExtraInfo(rule));
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_5_1)).setText(R.string.dialog_PCLoyaltyRule_Maks_wartosc_paragonu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_5_2)).setText(getValidity(rule));
					break;
				// Limited sale per account: only two right rows of the second table, discount type
				// and value, where getValueText adds "%" for a percentage discount.
				case Regula_SprzedazLimitowanaNaKonto:
					setRowsVisibility(View.VISIBLE,
							trLeft1, trLeft2, trLeft3, trLeft4, trLeft5,
							trRight1, trRight2, trRight3,
							tr2Right1, tr2Right2);

					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_1)).setText(R.string.dialog_PCLoyaltyRule_Typ_upustu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_2)).setText(getTypeLabel(rule));
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_2_1)).setText(R.string.dialog_PCLoyaltyRule_Wartosc_upustu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_2_2)).setText(getValueText(rule));
					break;
				// Online coupon and voucher redemption: threshold, target mode and validity, the
				// latter shown as the raw getIntValue1 number.
				case Regula_KuponKwotowyOnlineRealizacja:
				case Regula_BonKwotowyRealizacja:
					setRowsVisibility(View.VISIBLE,
							trLeft1, trLeft2, trLeft3, trLeft4, trLeft5,
							trRight1, trRight2, trRight3,
							tr2Left1,
							tr2Right1, tr2Right2);

					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_1)).setText(R.string.dialog_PCLoyaltyRule_Prog_wart_paragonu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_2)).setText(rule.getValue1() != null ? rule.getValue1().format("0.00") : "");
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_1)).setText(R.string.dialog_PCLoyaltyRule_Tryb_wyliczania_progu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_2)).setText(getTargetLabel(rule));
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_2_1)).setText(R.string.dialog_PCLoyaltyRule_Waznosc_od_wydania);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_2_2)).setText(String.valueOf(rule.getIntValue1()));
					break;
				// Amount and percentage coupon redemption: only the threshold and target-mode
				// rows.
				case Regula_KuponKwotowyRealizacja:
				case Regula_KuponProcentowyRealizacja:
					setRowsVisibility(View.VISIBLE,
							trLeft1, trLeft2, trLeft3, trLeft4, trLeft5,
							trRight1, trRight2, trRight3,
							tr2Left1,
							tr2Right1);

					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_1)).setText(R.string.dialog_PCLoyaltyRule_Prog_wart_paragonu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_2)).setText(rule.getValue1() != null ? rule.getValue1().format("0.00") : "");
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_1)).setText(R.string.dialog_PCLoyaltyRule_Tryb_wyliczania_progu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_2)).setText(getTargetLabel(rule));
					break;
				// Cashier message: a receipt value range from value1 and value2, minimum goods
				// value from value3, and on the right the target mode and the display mode from
				// attribute 55.
				case Regula_KomunikatDlaKasjera:
					setRowsVisibility(View.VISIBLE,
							trLeft1, trLeft2, trLeft3, trLeft4, trLeft5,
							trRight1, trRight2, trRight3,
							tr2Left1, tr2Left2, tr2Left3,
							tr2Right1, tr2Right2);

					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_1)).setText(R.string.dialog_PCLoyaltyRule_Min_wartosc_paragonu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_2)).setText(rule.getValue1() != null ? rule.getValue1().format("0.00") : "");
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_2_1)).setText(R.string.dialog_PCLoyaltyRule_Maks_wartosc_paragonu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_2_2)).setText(rule.getValue2() != null ? rule.getValue2().format("0.00") : "");
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_3_1)).setText(R.string.dialog_PCLoyaltyRule_Min_wartosc_towarow);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_3_2)).setText(rule.getValue3() != null ? rule.getValue3().format("0.00") : "");

					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_1)).setText(R.string.dialog_PCLoyaltyRule_Tryb_wyliczania_progu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_2)).setText(getTargetLabel(rule));
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_2_1)).setText(R.string.dialog_PCLoyaltyRule_Tryb_wyswietlania_komunikatu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_2_2)).setText(getDisplayMode(rule));
					break;
				// Customer message: the cashier-message rows without the display-mode row.
				case Regula_KomunikatDlaKlienta:
					setRowsVisibility(View.VISIBLE,
							trLeft1, trLeft2, trLeft3, trLeft4, trLeft5,
							trRight1, trRight2, trRight3,
							tr2Left1, tr2Left2, tr2Left3,
							tr2Right1);

					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_1)).setText(R.string.dialog_PCLoyaltyRule_Min_wartosc_paragonu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_1_2)).setText(rule.getValue1() != null ? rule.getValue1().format("0.00") : "");
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_2_1)).setText(R.string.dialog_PCLoyaltyRule_Maks_wartosc_paragonu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_2_2)).setText(rule.getValue2() != null ? rule.getValue2().format("0.00") : "");
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_3_1)).setText(R.string.dialog_PCLoyaltyRule_Min_wartosc_towarow);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_left_3_2)).setText(rule.getValue3() != null ? rule.getValue3().format("0.00") : "");

					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_1)).setText(R.string.dialog_PCLoyaltyRule_Tryb_wyliczania_progu);
					((TextView)rootView.findViewById(R.id.tv_tbl_2_right_1_2)).setText(getTargetLabel(rule));
					break;
				// Types without their own case show only the first table's common rows.
				default:
					setRowsVisibility(View.VISIBLE,
							trLeft1, trLeft2, trLeft3, trLeft4, trLeft5,
							trRight1, trRight2, trRight3);
					break;
			} //switch (rule.getRuleType())

			((TextView)rootView.findViewById(R.id.tv_tbl_1_left_1_1)).setText(R.string.dialog_PCLoyaltyRule_Nazwa_reguly);
			((TextView)rootView.findViewById(R.id.tv_tbl_1_left_1_2)).setText(rule.getName());
			((TextView)rootView.findViewById(R.id.tv_tbl_1_left_2_1)).setText(R.string.dialog_PCLoyaltyRule_Typ_karty);
			((TextView)rootView.findViewById(R.id.tv_tbl_1_left_2_2)).setText(formatCard(rule.getCardType()));
			((TextView)rootView.findViewById(R.id.tv_tbl_1_left_3_1)).setText(R.string.dialog_PCLoyaltyRule_Data_od);
			((TextView)rootView.findViewById(R.id.tv_tbl_1_left_3_2)).setText(formatDate(rule.getDateFrom()));
			((TextView)rootView.findViewById(R.id.tv_tbl_1_left_4_1)).setText(R.string.dialog_PCLoyaltyRule_Data_do);
			((TextView)rootView.findViewById(R.id.tv_tbl_1_left_4_2)).setText(formatDate(rule.getDateTo()));
			((TextView)rootView.findViewById(R.id.tv_tbl_1_left_5_1)).setText(R.string.dialog_PCLoyaltyRule_Priorytet);
			((TextView)rootView.findViewById(R.id.tv_tbl_1_left_5_2)).setText(String.valueOf(rule.getPriority()));

			((TextView)rootView.findViewById(R.id.tv_tbl_1_right_1_1)).setText(R.string.dialog_PCLoyaltyRule_ID);
			((TextView)rootView.findViewById(R.id.tv_tbl_1_right_1_2)).setText(String.valueOf(rule.getId()));
			((TextView)rootView.findViewById(R.id.tv_tbl_1_right_2_1)).setText(R.string.dialog_PCLoyaltyRule_ID_zewn);
			((TextView)rootView.findViewById(R.id.tv_tbl_1_right_2_2)).setText(rule.getExternalCode());
			((TextView)rootView.findViewById(R.id.tv_tbl_1_right_3_1)).setText(R.string.dialog_PCLoyaltyRule_Zmiana);
			((TextView)rootView.findViewById(R.id.tv_tbl_1_right_3_2)).setText(rule.getModificationDate().format("dd.MM.yyyy HH:mm:ss"));

			return rootView;
		}

		/**
		 * Formats given date into string. If date is null the place-holder
		 * static text is returned.
		 *
		 * @param date
		 * @return formatted date or place-holder
		 */
		String formatDate(DateCalculator date) {
			return date != null ? date.format("yyyy-MM-dd HH:mm") : a(R.string.activity_pr_bezOgr);
		}

		// region Interface
		public void setRule (PointsRule rule) { this.rule = rule; }
		// endregion Interface
	}

	/**
	 * Table row adapter. Table is filled with rows based on properties of
	 * items on a list supplied by the caller. Caller also controls what
	 * attributes are exposed as columns. The columns and the cell order
	 * is determined by the list of ColumnSpec objects. The column's data
	 * is one of the properties of the item bound to the row.
	 * <p/>
	 * Parameters:
	 * - Context object -> this context is used to inflate rows and retrieve strings
	 * - layout resource id ,
	 * - list items -> a list of objects of specified class that will be used
	 * to fetch the data in columns
	 * - columns -> list of column specifications, specifies what value to put
	 * in column and table column's weight
	 *
	 * @param <T> class of the items for the table rows
	 */
	private static class RowAdapter<T> extends BaseAdapter {
		/**
		 * Row layout inflated for each new row view.
		 */
		private int layoutRes;
		/**
		 * Used to inflate rows and to read the Brak string for MAXQUANTITY cells.
		 */
		private Context context;
		/**
		 * Rows in display order; the constructor replaces the initial empty list with the caller's
		 * list as given, so a null argument makes getCount throw.
		 */
		private List<T> items = new ArrayList<T>();
		/**
		 * Cells filled for each row, in list order.
		 */
		private List<ColumnSpec> columns = null;

		public RowAdapter(Context context, int layoutRes, List<T> items, List<ColumnSpec> columns) {
			super();
			this.layoutRes = layoutRes;
			this.context = context;
			this.items = items;
			this.columns = columns;
		}

		@Override
		public int getCount() {
			// One row per item; tabs built from rule.getItems() share that list with the rule.
			return items.size();
		}

		@Override
		public T getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports the id -1, so ids cannot tell rows apart.
			return -1;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A recycled row view is reused as is; because every cell listed in columns is
			// rewritten on each call, no text from a previous item survives in those cells.
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				// Inflated with no parent, so the layout parameters on the row layout's root
				// element are not applied by the inflater.
				view = inflater.inflate(layoutRes, null);
			} //if

			// Both lookups start null and stay null if their database call fails, which the cell
			// switches turn into empty text.
			Product product = null;
			Assortment assortment = null;
			T item = getItem(position);
			// RuleItem rows: the product is read from the database on every row bind and not
			// cached, so scrolling repeats the lookup.
			if (item instanceof RuleItem) {
				RuleItem ri = (RuleItem)item;
				try {
					// The product id is converted through its string form. If the lookup throws,
					// the error is only printed, product stays null, and the BARCODE and NAME
					// columns below are then left empty.
					product = TAppAndroPos.getInstance().getDatabase().getProduct(Integer.valueOf(ri.getProductId().toString()).intValue(), new BarcodeFormatStore.ProductFilter[0]);
				} catch (DatabaseException e) {
					e.printStackTrace();
				} //catch

				// The same row layout serves every tab, so each bind makes its listed cells
				// visible and sets their weights; cells not in the list keep their layout
				// visibility.
				for (ColumnSpec cspec : columns) {
					TextView tv = (TextView) view.findViewById(cspec.viewId);
					tv.setVisibility(View.VISIBLE);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
					lp.weight = cspec.weight;
					String text = "";
					switch (cspec.column) {
						case BARCODE:
							text = product != null ? product.getBarcode() : "";
							break;
						case NAME:
							text = product != null ? product.getName() : "";
							break;
						case QUANTITY:
							Amount qty = ri.getQuantity();
							text = qty.format("0.00");
							break;
						case LP:
							// Row numbers are 1-based: position 0 shows "1".
							text = String.valueOf(position + 1);
							break;
						case MAXQUANTITY:
							// Defaults to the Brak text when the item has no maximum; a stored
							// maximum is divided by 10000 and shown with two decimals, so 25000
							// shows as 2.50.
							text = context.getString(R.string.dialog_PCLoyaltyRule_Brak);
							if (ri.getMaxQuantity() != null) {
								Amount scaledQty = ri.getMaxQuantity().divide(Amounts.valueOf(10000), 2);
								text = scaledQty.format("0.00");
							}
							break;
						case PRICE:
							Amount price = ri.getPrice();
							text = price.format("0.00");
							break;
						default:
							break;
					} //switch

					tv.setText(text);
				} //for each column
			} else if (item instanceof String) {
				try {
					// The assortment list is fetched again for every row. If the fetch throws,
					// assortment stays null, and the ASSORT_NAME column is then left empty.
					assortment = TAppAndroPos.getInstance().getDatabase().getProductGroupTree(false, false, true, true, false).findById(Integer.valueOf((String) item).intValue());
				} catch (DatabaseException e) {
					e.printStackTrace();
				}

				// Only LP and ASSORT_NAME produce text for these rows.
				for (ColumnSpec cspec : columns) {
					TextView tv = (TextView) view.findViewById(cspec.viewId);
					tv.setVisibility(View.VISIBLE);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
					lp.weight = cspec.weight;
					String text = "";
					switch (cspec.column) {
						case ASSORT_NAME:
							text = assortment != null ? assortment.getName() : "";
							break;
						case LP:
							text = String.valueOf(position + 1);
							break;
						default:
							break;
					} //switch

					tv.setText(text);
				} //for each column
			} //else if

			return view;
		} //getView

	} //RowAdapter

	/**
	 * Holds pages in the order addFragment is called. The dialog adds exactly one page right after
	 * each tab, so page position n is the page for tab n.
	 */
	private class RulePagerAdapter extends p {
		
		private List<c_2> fragments = new ArrayList<c_2>();

		public RulePagerAdapter(l fm) {
			super(fm);
		}
		
		@Override
		public int a(Object object) {
			return -2;
		}

		@Override
		public c_2 a(int position) {
			// Returns the page at a position; valid positions run from 0 to b() minus 1.
			return fragments.get(position);
		}
		
		public void addFragment(c_2 fragment) {
			fragments.add(fragment);
		}

		@Override
		public int b() {
			// Number of pages added so far.
			return fragments.size();
		}
	} //RulePagerAdapter

	/**
	 * Gives each tab an empty view with zero minimum size; TabHost needs content for every tab,
	 * while the visible content lives in the pager.
	 */
	private class DummyTabContentFactory implements TabHost.TabContentFactory {
		private final Context context;
		private DummyTabContentFactory(Context context) {
			this.context = context;
		}

		@Override
		public View createTabContent(String tag) {
			View view = new View(context);
			view.setMinimumWidth(0);
			view.setMinimumHeight(0);
			return view;
		}
	} //DummyTabContentFactory

	/**
	 * Found in the view builder; onTabChanged and b(int) both read it, so they rely on the view
	 * having been built.
	 */
	private TabHost tabHost;
	/**
	 * Set through setRule before the view is built; every page reads this same object.
	 */
	private PointsRule rule = null;
	private BarcodeFormatStore dataHolder = null;

	/**
	 * Receives one page per tab while the view is built, before it is handed to viewPager.
	 */
	private RulePagerAdapter pagerAdapter = null;
	/**
	 * Null until the view builder looks it up, which is why onTabChanged checks it: adding the
	 * first tab during setup already fires the tab listener.
	 */
	private ViewPager viewPager = null;


	/**
	 * Supplies the tab's placeholder content and adds it; addTabWithTitle must run first, since
	 * TabHost.addTab rejects a spec without an indicator.
	 */
	private void addTab(TabHost.TabSpec tab) {
		tab.setContent(new DummyTabContentFactory(u()));
		tabHost.addTab(tab);
	}

	/**
	 * Builds a custom indicator view holding the title; aQ() chooses between two indicator
	 * layouts, and each has its own title view id, so the id is switched together with the layout.
	 */
	private void addTabWithTitle(TabHost.TabSpec tab, String title) {
		View indicator = null;
		int resTitleId = R.id.lt_menutab_title;
		if (aQ()) {
			indicator = LayoutInflater.from(u()).inflate(R.layout.lt_tab_menu_pr, null);
			resTitleId = R.id.tv_tab_tilte;
		} else {
			indicator = LayoutInflater.from(u()).inflate(R.layout.lt_tab_menu_indicator, null);
			resTitleId = R.id.lt_menutab_title;
		}
		TextView titleView = (TextView)indicator.findViewById(resTitleId);
		titleView.setText(title);
		tab.setIndicator(indicator);
	}

	/**
	 * Header text for the price column of item tabs, chosen by discount type: 0, 1 and 2 each have
	 * a short label, and any other type leaves the header empty.
	 */
	private String showBlurredBackground() {
		String blurred = "";
		switch (rule.getDiscountType()) {
			case 0:	//upust procentowy
				blurred = a(R.string.dialog_PCLoyaltyRule_Upust_proc);
				break;
			case 1:	//upust kwotowy
				blurred = a(R.string.dialog_PCLoyaltyRule_Upust_kwoto);
				break;
			case 2:	//cena koncowa
				blurred = a(R.string.dialog_PCLoyaltyRule_Cena_konc);
				break;
		}
		return blurred;
	}

	private void initDialog() {
	}

	/**
	 * Adds the assortment tab: rows are the rule's assortment id strings, shown as a row number
	 * and an assortment name.
	 */
	private void addProductsTab(int tabId) {
		TabHost.TabSpec trigger = tabHost.newTabSpec(String.valueOf(tabId));
		final String assortTabCaptionBase = a(R.string.dialog_PCLoyaltyRule_Asortymenty);
		String assortTabTitle = assortTabCaptionBase;
		// Only for Regula_KuponKwotowyEmisja the caption gets the Do_progu suffix, separated by a
		// space.
		if (rule.getRuleType() == PointsRule.RuleType.Regula_KuponKwotowyEmisja) assortTabTitle += " " + a(R.string.dialog_PCLoyaltyRule_Do_progu);
		addTabWithTitle(trigger, assortTabTitle);
		addTab(trigger);
		TFragmentPointsRuleProducts triggerProd = new TFragmentPointsRuleProducts();
		List<HeaderSpec> triggerHeaders = new ArrayList<TDialogMem_PCLoyaltyRule.HeaderSpec>();
		triggerHeaders.add(new HeaderSpec(R.id.tv_hdr_1, 10, a(R.string.dialog_PCLoyaltyRule_LP)));
		triggerHeaders.add(new HeaderSpec(R.id.tv_hdr_2, 90, a(R.string.dialog_PCLoyaltyRule_Nazwa)));
		List<ColumnSpec> triggerColumns = new ArrayList<TDialogMem_PCLoyaltyRule.ColumnSpec>();
		triggerColumns.add(new ColumnSpec(R.id.tv_1, 10, ColumnKind.LP));
		triggerColumns.add(new ColumnSpec(R.id.tv_2, 90, ColumnKind.ASSORT_NAME));
		// The ids are copied into a new list, so the adapter does not share the rule's collection.
		List<String> rows = new ArrayList<String>();
		for (String q : rule.getAssortmentIds())
			rows.add(q);
		RowAdapter triggerAdapter = new RowAdapter<String>(s(), R.layout.rowlayout_list_custom, rows, triggerColumns);
		String uwzgledniane = a(R.string.dialog_PCLoyaltyRule_Uwzglednione);
		// Attribute 12 with int value 0 switches the title word from Uwzglednione to Wykluczone; a
		// missing attribute or any other value keeps Uwzglednione.
		RuleAttribute uwzgl = rule.getAttribute(12);
		if (uwzgl != null && uwzgl.getIntValue() == 0) {
			uwzgledniane = a(R.string.dialog_PCLoyaltyRule_Wykluczone);
		}
		String triggerTitle = a(R.string.dialog_PCLoyaltyRule_Nastepujace_asortymenty_beda) + " " + uwzgledniane + " " + a(R.string.dialog_PCLoyaltyRule_W_regule);
		triggerProd.setup(rule, triggerHeaders, triggerAdapter, triggerTitle);
		pagerAdapter.addFragment(triggerProd);
	}

	/**
	 * Adds the items tab: one row per rule item with number, barcode and name, and the adapter is
	 * given rule.getItems() directly.
	 */
	private void addItemsTab(int tabId) {
		TabHost.TabSpec items2 = tabHost.newTabSpec(String.valueOf(tabId));
		final String itemsTabCaptionBase = a(R.string.dialog_PCLoyaltyRule_Towary);
		String itemsTabTitle = itemsTabCaptionBase;
		if (rule.getRuleType() == PointsRule.RuleType.Regula_KuponKwotowyEmisja) itemsTabTitle += " " + a(R.string.dialog_PCLoyaltyRule_Do_progu);
		addTabWithTitle(items2, itemsTabTitle);
		addTab(items2);
		TFragmentPointsRuleProducts items2f = new TFragmentPointsRuleProducts();
		List<HeaderSpec> items2headers = new ArrayList<TDialogMem_PCLoyaltyRule.HeaderSpec>();
		items2headers.add(new HeaderSpec(R.id.tv_hdr_1, 7, a(R.string.dialog_PCLoyaltyRule_LP)));
		items2headers.add(new HeaderSpec(R.id.tv_hdr_2, 23, a(R.string.dialog_PCLoyaltyRule_Kod)));
		items2headers.add(new HeaderSpec(R.id.tv_hdr_3, 70, a(R.string.dialog_PCLoyaltyRule_Nazwa)));
		List<ColumnSpec> items2columns = new ArrayList<TDialogMem_PCLoyaltyRule.ColumnSpec>();
		items2columns.add(new ColumnSpec(R.id.tv_1, 7, ColumnKind.LP));
		items2columns.add(new ColumnSpec(R.id.tv_2, 23, ColumnKind.BARCODE));
		items2columns.add(new ColumnSpec(R.id.tv_3, 70, ColumnKind.NAME));
		RowAdapter items2adapter = new RowAdapter<RuleItem>(s(), R.layout.rowlayout_list_custom, rule.getItems(), items2columns);
		String uwzgledniane2 = a(R.string.dialog_PCLoyaltyRule_Uwzglednione);
		// Attribute 11 plays the same role for this title as attribute 12 does for the assortment
		// title.
		RuleAttribute uwzgl2 = rule.getAttribute(11);
		if (uwzgl2 != null && uwzgl2.getIntValue() == 0) {
			uwzgledniane2 = a(R.string.dialog_PCLoyaltyRule_Wykluczone);
		}
		String items2title = a(R.string.dialog_PCLoyaltyRule_Nastepujace_towary_beda) + " " + uwzgledniane2 + " " + a(R.string.dialog_PCLoyaltyRule_W_regule);
		items2f.setup(rule, items2headers, items2adapter, items2title);
		pagerAdapter.addFragment(items2f);
	}

	// region TDialogMem_Base overrides
	@Override
	public Dialog a(Bundle savedInstanceState) {
		Dialog dialog = super.a(savedInstanceState);
		initDialog();
		return dialog;
	} //a(Bundle)

	@Override
	public View a(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LayoutInflater localInflater = inflater;
		ViewGroup localContainer = container;
		TypedValue tv = new TypedValue();
		// The layout is not fixed: the theme attribute alt_dialog_mem_pclrule resolves to a layout
		// resource, the same attribute isPaymentTerminal returns.
		s().getTheme().resolveAttribute(R.attr.alt_dialog_mem_pclrule, tv, true);
		View rootView = localInflater.inflate(tv.resourceId, localContainer, false);

		// setup must run before any addTab on a TabHost found with findViewById; the listener is
		// registered first, so adding the first tab already calls onTabChanged.
		tabHost = (TabHost)rootView.findViewById(android.R.id.tabhost);
		tabHost.setOnTabChangedListener(this);
		tabHost.setup();

		// Created before any tab so each addFragment has a target; it is attached to viewPager
		// only after all pages exist.
		pagerAdapter = new RulePagerAdapter(A());
		// The main page is always tab and page 0; type-specific tabs follow with tags from 1
		// upward.
		TabHost.TabSpec rule_main = tabHost.newTabSpec(String.valueOf(0));
		final String mainTabCaptionBase = a(R.string.dialog_PCLoyaltyRule_Dane_podstawowe);
		final String mainTabCaption = mainTabCaptionBase;
		addTabWithTitle(rule_main, mainTabCaption);
		addTab(rule_main);
		TFragmentPointsRuleMainInfo mainInfo = new TFragmentPointsRuleMainInfo();
		mainInfo.setRule(rule);
		pagerAdapter.addFragment(mainInfo);

		// Which extra tabs exist depends only on the rule type; a type in none of these branches
		// gets only the main tab.
		if (rule.getRuleType() == PointsRule.RuleType.Regula_Wielopak) {
			//items tab
			TabHost.TabSpec items = tabHost.newTabSpec(String.valueOf(1));
			// Multipack: one items tab without quantity or price columns.
			final String itemsTabCaption = a(R.string.dialog_PCLoyaltyRule_Towary);
			addTabWithTitle(items, itemsTabCaption);
			addTab(items);
			List<HeaderSpec> itemsHeaders = new ArrayList<TDialogMem_PCLoyaltyRule.HeaderSpec>();
			itemsHeaders.add(new HeaderSpec(R.id.tv_hdr_1, 7, a(R.string.dialog_PCLoyaltyRule_LP)));
			itemsHeaders.add(new HeaderSpec(R.id.tv_hdr_2, 23, a(R.string.dialog_PCLoyaltyRule_Kod)));
			itemsHeaders.add(new HeaderSpec(R.id.tv_hdr_3, 70, a(R.string.dialog_PCLoyaltyRule_Nazwa)));
			List<ColumnSpec> itemsColumns = new ArrayList<TDialogMem_PCLoyaltyRule.ColumnSpec>();
			itemsColumns.add(new ColumnSpec(R.id.tv_1, 7, ColumnKind.LP));
			itemsColumns.add(new ColumnSpec(R.id.tv_2, 23, ColumnKind.BARCODE));
			itemsColumns.add(new ColumnSpec(R.id.tv_3, 70, ColumnKind.NAME));
			RowAdapter itemsAdapter = new RowAdapter<RuleItem>(s(), R.layout.rowlayout_list_custom, rule.getItems(), itemsColumns);
			String itemsRule = a(R.string.dialog_PCLoyaltyRule_Towary_w_regule);
			TFragmentPointsRuleProducts fItems = new TFragmentPointsRuleProducts();
			fItems.setup(rule, itemsHeaders, itemsAdapter, itemsRule);
			pagerAdapter.addFragment(fItems);
		} else if (rule.getRuleType() == PointsRule.RuleType.Regula_RabatOdIlosciTow
				|| rule.getRuleType() == PointsRule.RuleType.Regula_Rabat_na_najtansze
				|| rule.getRuleType() == PointsRule.RuleType.Regula_SprzedazLimitowanaNaSklep) {
			//items tab with quantity and discount columns
			TabHost.TabSpec items = tabHost.newTabSpec(String.valueOf(1));
			// Quantity discount, cheapest-item discount and per-shop limited sale: one items tab
			// with five columns, the last two being the item quantity and price.
			final String itemsTabCaption = a(R.string.dialog_PCLoyaltyRule_Towary);
			addTabWithTitle(items, itemsTabCaption);
			addTab(items);
			List<HeaderSpec> itemsHeaders = new ArrayList<TDialogMem_PCLoyaltyRule.HeaderSpec>();
			itemsHeaders.add(new HeaderSpec(R.id.tv_hdr_1, 7, a(R.string.dialog_PCLoyaltyRule_LP)));
			itemsHeaders.add(new HeaderSpec(R.id.tv_hdr_2, 23, a(R.string.dialog_PCLoyaltyRule_Kod)));
			itemsHeaders.add(new HeaderSpec(R.id.tv_hdr_3, 50, a(R.string.dialog_PCLoyaltyRule_Nazwa)));
			itemsHeaders.add(new HeaderSpec(R.id.tv_hdr_4, 10, a(R.string.dialog_PCLoyaltyRule_Ilosc)));
			// The fifth header takes its text from the discount type, naming what the PRICE column
			// holds.
			itemsHeaders.add(new HeaderSpec(R.id.tv_hdr_5, 10, showBlurredBackground()));
			List<ColumnSpec> itemsColumns = new ArrayList<TDialogMem_PCLoyaltyRule.ColumnSpec>();
			itemsColumns.add(new ColumnSpec(R.id.tv_1, 7, ColumnKind.LP));
			itemsColumns.add(new ColumnSpec(R.id.tv_2, 23, ColumnKind.BARCODE));
			itemsColumns.add(new ColumnSpec(R.id.tv_3, 50, ColumnKind.NAME));
			itemsColumns.add(new ColumnSpec(R.id.tv_4, 10, ColumnKind.QUANTITY));
			itemsColumns.add(new ColumnSpec(R.id.tv_5, 10, ColumnKind.PRICE));
			RowAdapter itemsAdapter = new RowAdapter<RuleItem>(s(), R.layout.rowlayout_list_custom, rule.getItems(), itemsColumns);
			// Only the title depends on which of the three types this is; two share one sentence,
			// and the cheapest-item type uses Towary_w_regule.
			String itemsRule = "";
			if (rule.getRuleType() == PointsRule.RuleType.Regula_RabatOdIlosciTow
					|| rule.getRuleType() == PointsRule.RuleType.Regula_SprzedazLimitowanaNaSklep) {
				itemsRule = a(R.string.dialog_PCLoyaltyRule_Nastepujace_towary_beda_uwzglednione_w_regule);
			} else if (rule.getRuleType() == PointsRule.RuleType.Regula_Rabat_na_najtansze) {
				itemsRule = a(R.string.dialog_PCLoyaltyRule_Towary_w_regule);
			}
			TFragmentPointsRuleProducts fItems = new TFragmentPointsRuleProducts();
			fItems.setup(rule, itemsHeaders, itemsAdapter, itemsRule);
			pagerAdapter.addFragment(fItems);
		} else if (rule.getRuleType() == PointsRule.RuleType.Regula_Towary_plus_gratis) {
			//trigger items tab
			TabHost.TabSpec trigger = tabHost.newTabSpec(String.valueOf(1));
			// Items plus gift: two tabs built from one item list split by role.
			final String triggerTabCaption = a(R.string.dialog_PCLoyaltyRule_Towary_wyzwalajace);
			addTabWithTitle(trigger, triggerTabCaption);
			addTab(trigger);
			TFragmentPointsRuleProducts triggerProd = new TFragmentPointsRuleProducts();
			List<HeaderSpec> triggerHeaders = new ArrayList<TDialogMem_PCLoyaltyRule.HeaderSpec>();
			triggerHeaders.add(new HeaderSpec(R.id.tv_hdr_1, 7, a(R.string.dialog_PCLoyaltyRule_LP)));
			triggerHeaders.add(new HeaderSpec(R.id.tv_hdr_2, 23, a(R.string.dialog_PCLoyaltyRule_Kod)));
			triggerHeaders.add(new HeaderSpec(R.id.tv_hdr_3, 55, a(R.string.dialog_PCLoyaltyRule_Nazwa)));
			triggerHeaders.add(new HeaderSpec(R.id.tv_hdr_4, 15, a(R.string.dialog_PCLoyaltyRule_Ilosc)));
			List<ColumnSpec> triggerColumns = new ArrayList<TDialogMem_PCLoyaltyRule.ColumnSpec>();
			triggerColumns.add(new ColumnSpec(R.id.tv_1, 7, ColumnKind.LP));
			triggerColumns.add(new ColumnSpec(R.id.tv_2, 23, ColumnKind.BARCODE));
			triggerColumns.add(new ColumnSpec(R.id.tv_3, 55, ColumnKind.NAME));
			triggerColumns.add(new ColumnSpec(R.id.tv_4, 15, ColumnKind.QUANTITY));
			List<RuleItem> triggerItems = new ArrayList<RuleItem>();
			// Role 2 items pass both this filter and the target filter, so they appear on both
			// tabs; roles other than 0, 1 and 2 appear on neither.
			for (RuleItem ri : rule.getItems()) {
				if (ri.getRole() == 0 || ri.getRole() == 2)	//trigger, both trigger and target
					triggerItems.add(ri);
			}
			// The adapter gets the filtered copy, not the rule's own list.
			RowAdapter triggerAdapter = new RowAdapter<RuleItem>(s(), R.layout.rowlayout_list_custom, triggerItems, triggerColumns);
			String triggerTitle = a(R.string.dialog_PCLoyaltyRule_Towary_wyzwalajace);
			triggerProd.setup(rule, triggerHeaders, triggerAdapter, triggerTitle);
			pagerAdapter.addFragment(triggerProd);
			//rebated items tab
			TabHost.TabSpec targetTab = tabHost.newTabSpec(String.valueOf(2));
			final String targetTabCaption = a(R.string.dialog_PCLoyaltyRule_Towary_rabatowane);
			addTabWithTitle(targetTab, targetTabCaption);
			addTab(targetTab);
			TFragmentPointsRuleProducts targetProd = new TFragmentPointsRuleProducts();
			List<HeaderSpec> targetHeaders = new ArrayList<TDialogMem_PCLoyaltyRule.HeaderSpec>();
			List<ColumnSpec> targetColumns = new ArrayList<TDialogMem_PCLoyaltyRule.ColumnSpec>();
			// intValue2 equal to 0 adds a 15-weight PRICE column and shrinks the name to 55; any
			// other value keeps three columns with a 70-weight name. When this column is present
			// the main page shows Kompensacja_niezerowej_ceny as Nie.
			if (rule.getIntValue2() == 0) {	//with price column
				targetHeaders.add(new HeaderSpec(R.id.tv_hdr_1, 7, a(R.string.dialog_PCLoyaltyRule_LP)));
				targetHeaders.add(new HeaderSpec(R.id.tv_hdr_2, 23, a(R.string.dialog_PCLoyaltyRule_Kod)));
				targetHeaders.add(new HeaderSpec(R.id.tv_hdr_3, 55, a(R.string.dialog_PCLoyaltyRule_Nazwa)));
				targetHeaders.add(new HeaderSpec(R.id.tv_hdr_4, 15, showBlurredBackground()));
				targetColumns.add(new ColumnSpec(R.id.tv_1, 7, ColumnKind.LP));
				targetColumns.add(new ColumnSpec(R.id.tv_2, 23, ColumnKind.BARCODE));
				targetColumns.add(new ColumnSpec(R.id.tv_3, 55, ColumnKind.NAME));
				targetColumns.add(new ColumnSpec(R.id.tv_4, 15, ColumnKind.PRICE));
			} else {
				targetHeaders.add(new HeaderSpec(R.id.tv_hdr_1, 7, a(R.string.dialog_PCLoyaltyRule_LP)));
				targetHeaders.add(new HeaderSpec(R.id.tv_hdr_2, 23, a(R.string.dialog_PCLoyaltyRule_Kod)));
				targetHeaders.add(new HeaderSpec(R.id.tv_hdr_3, 70, a(R.string.dialog_PCLoyaltyRule_Nazwa)));
				targetColumns.add(new ColumnSpec(R.id.tv_1, 7, ColumnKind.LP));
				targetColumns.add(new ColumnSpec(R.id.tv_2, 23, ColumnKind.BARCODE));
				targetColumns.add(new ColumnSpec(R.id.tv_3, 70, ColumnKind.NAME));
			}
			List<RuleItem> targetItems = new ArrayList<RuleItem>();
			for (RuleItem ri : rule.getItems()) {
				if (ri.getRole() == 1 || ri.getRole() == 2)	//target, both trigger and target
					targetItems.add(ri);
			}
			RowAdapter targetAdapter = new RowAdapter<RuleItem>(s(), R.layout.rowlayout_list_custom, targetItems, targetColumns);
			String targetTitle = a(R.string.dialog_PCLoyaltyRule_Towary_rabatowane);
			targetProd.setup(rule, targetHeaders, targetAdapter, targetTitle);
			pagerAdapter.addFragment(targetProd);
		} else if (rule.getRuleType() == PointsRule.RuleType.Regula_RabatOdWartosciPar
				|| rule.getRuleType() == PointsRule.RuleType.Regula_ZestawZaKwote
				|| rule.getRuleType() == PointsRule.RuleType.Regula_KuponKwotowyRealizacja
				|| rule.getRuleType() == PointsRule.RuleType.Regula_KuponKwotowyEmisja
				|| rule.getRuleType() == PointsRule.RuleType.Regula_BonKwotowyRealizacja
				|| rule.getRuleType() == PointsRule.RuleType.Regula_KuponKwotowyOnlineRealizacja
				|| rule.getRuleType() == PointsRule.RuleType.Regula_SprzedazLimitowanaNaKonto) {
			// Each of these types gets the items tab as tag 1 and the assortment tab as tag 2.
			addItemsTab(1);
			addProductsTab(2);
			//produkty do Progu
			if (isProductsByThreshold(rule)) {
				// Threshold lists appear only when attribute 60 equals 3, and they add tabs with
				// tags 3 and 4.
				TabHost.TabSpec progProducts = tabHost.newTabSpec(String.valueOf(3));
				final String progProductsTabCaption = a(R.string.dialog_PCLoyaltyRule_Towary_do_progu);
				addTabWithTitle(progProducts, progProductsTabCaption);
				addTab(progProducts);
				TFragmentPointsRuleProducts progProdsFrag = new TFragmentPointsRuleProducts();
				List<HeaderSpec> progProds_headers = new ArrayList<TDialogMem_PCLoyaltyRule.HeaderSpec>();
				progProds_headers.add(new HeaderSpec(R.id.tv_hdr_1, 7, a(R.string.dialog_PCLoyaltyRule_LP)));
				progProds_headers.add(new HeaderSpec(R.id.tv_hdr_2, 23, a(R.string.dialog_PCLoyaltyRule_Kod)));
				progProds_headers.add(new HeaderSpec(R.id.tv_hdr_3, 70, a(R.string.dialog_PCLoyaltyRule_Nazwa)));
				List<ColumnSpec> progProds_columns = new ArrayList<TDialogMem_PCLoyaltyRule.ColumnSpec>();
				progProds_columns.add(new ColumnSpec(R.id.tv_1, 7, ColumnKind.LP));
				progProds_columns.add(new ColumnSpec(R.id.tv_2, 23, ColumnKind.BARCODE));
				progProds_columns.add(new ColumnSpec(R.id.tv_3, 70, ColumnKind.NAME));
				List<RuleItem> progProds_items = new ArrayList<RuleItem>();
				// Each threshold id string is parsed as an int, so a non-numeric id throws
				// NumberFormatException while the view is being built.
				for (String assortId: rule.getThresholdProductIds()) {
					int pid = Integer.valueOf(assortId).intValue();
					ProductRecord product = ProductCatalog.getInstance().getRecord(pid);
					progProds_items.add(new RuleItem(product, null, null, null, null, null));
				}
				final RowAdapter progProdAdapter = new RowAdapter<RuleItem>(s(), R.layout.rowlayout_list_custom, progProds_items, progProds_columns);
				String uwzgledniane_progProdRule = a(R.string.dialog_PCLoyaltyRule_Uwzgledniane);
				RuleAttribute uwzgl_progProdRule = rule.getAttribute(15);
				// Attribute 15 with int value 0 switches the title word from Uwzgledniane to
				// Wykluczane.
				if (uwzgl_progProdRule != null && uwzgl_progProdRule.getIntValue() == 0) {
					uwzgledniane_progProdRule = a(R.string.dialog_PCLoyaltyRule_Wykluczane);
				}
				// The title reads Towary, a space, the include or exclude word, then the
				// Przy_obliczaniu text with no space before it.
				String progProdRule_title = a(R.string.dialog_PCLoyaltyRule_Towary) + " " + uwzgledniane_progProdRule + a(R.string.dialog_PCLoyaltyRule_Przy_obliczaniu_wartosci_prou);
				progProdsFrag.setup(rule, progProds_headers, progProdAdapter, progProdRule_title);
				pagerAdapter.addFragment(progProdsFrag);
				//KONIEC: produkty do Progu
				//asortymenty do Progu
				TabHost.TabSpec progAssort = tabHost.newTabSpec(String.valueOf(4));
				final String progAssortTabCaption = a(R.string.dialog_PCLoyaltyRule_Asort_do_progu);
				addTabWithTitle(progAssort, progAssortTabCaption);
				addTab(progAssort);
				TFragmentPointsRuleProducts progAssortFrag = new TFragmentPointsRuleProducts();
				List<HeaderSpec> progAssort_headers = new ArrayList<TDialogMem_PCLoyaltyRule.HeaderSpec>();
				progAssort_headers.add(new HeaderSpec(R.id.tv_hdr_1, 10, a(R.string.dialog_PCLoyaltyRule_LP)));
				progAssort_headers.add(new HeaderSpec(R.id.tv_hdr_2, 90, a(R.string.dialog_PCLoyaltyRule_Nazwa)));
				List<ColumnSpec> progAssort_columns = new ArrayList<TDialogMem_PCLoyaltyRule.ColumnSpec>();
				progAssort_columns.add(new ColumnSpec(R.id.tv_1, 10, ColumnKind.LP));
				progAssort_columns.add(new ColumnSpec(R.id.tv_2, 90, ColumnKind.ASSORT_NAME));
				List<String> progAssort_items = new ArrayList<String>();
				// Threshold assortment ids are shown with the same two columns as the main
				// assortment tab.
				for (String assortId: rule.getThresholdAssortmentIds())
					progAssort_items.add(assortId);
				RowAdapter progAssortAdapter = new RowAdapter<String>(s(), R.layout.rowlayout_list_custom, progAssort_items, progAssort_columns);
				String uwzgledniane_progAssortRule = a(R.string.dialog_PCLoyaltyRule_Uwzgledniane);
				RuleAttribute uwzgl_progAssortRule = rule.getAttribute(16);
				// Attribute 16 controls this title the same way attribute 15 controls the
				// threshold product title.
				if (uwzgl_progAssortRule != null && uwzgl_progAssortRule.getIntValue() == 0) {
					uwzgledniane_progAssortRule = a(R.string.dialog_PCLoyaltyRule_Wykluczane);
				}
				String progAssortRule_title = a(R.string.dialog_PCLoyaltyRule_Asortymenty) + uwzgledniane_progAssortRule + a(R.string.dialog_PCLoyaltyRule_Przy_obliczaniu_wartosci_prou);
				progAssortFrag.setup(rule, progAssort_headers, progAssortAdapter, progAssortRule_title);
				pagerAdapter.addFragment(progAssortFrag);
			} //Prod za prog
			//KONIEC asortymenty za prog
		} else if (rule.getRuleType() == PointsRule.RuleType.Regula_KomunikatDlaKasjera
				|| rule.getRuleType() == PointsRule.RuleType.Regula_KomunikatDlaKlienta
				|| rule.getRuleType() == PointsRule.RuleType.Regula_BonKwotowyEmisja
				|| rule.getRuleType() == PointsRule.RuleType.Regula_KuponKwotowyOnlineEmisja) {
			// Message rules and voucher or online coupon issue rules: items and assortment tabs,
			// then one or two graphic tabs.
			addItemsTab(1);
			addProductsTab(2);
			//grafiki kuponow 1 i 2
			int nextTabIdx = 3;
			// Counts which of attributes 70 and 71 exist; this count, not the number of loaded
			// images, decides how many graphic tabs appear.
			int imagesCount = 0;
			RuleAttribute greenGrafik = rule.getAttribute(70);
			RuleAttribute whiteGrafik = rule.getAttribute(71);
			// Starts with the file names the attributes name; names matched by loaded images are
			// removed, leaving names no loaded image covers.
			Set<String> imagesForExclusion = new HashSet<String>();
			if (greenGrafik != null) { imagesCount++; imagesForExclusion.add(greenGrafik.getStringValue()); }
			if (whiteGrafik != null) { imagesCount++; imagesForExclusion.add(whiteGrafik.getStringValue()); }
			// With neither attribute present no images are loaded and no graphic tab is added.
			if (imagesCount > 0) {
				List<RuleImage> imgList = new ArrayList<RuleImage>();
				try {
					// Any failure is only printed and imgList stays the empty list, so both
					// graphics become placeholders.
					imgList = TAppAndroPos.getInstance().getDatabase().getRuleImages(ProductCatalog.getInstance().getRecord(rule.getId()));
				} catch (Exception e) { e.printStackTrace(); }	//try
				RuleImage greenImg = null;
				RuleImage whiteImg = null;
				// The first loaded image becomes the first graphic and the second the second, by
				// list order rather than by matching file names to attribute 70 or 71.
				if (imgList.size() >= 1) {
					greenImg = imgList.get(0);
					imagesForExclusion.remove(greenImg.getFileName());
				}
				if (imgList.size() >= 2) {
					whiteImg = imgList.get(1);
					imagesForExclusion.remove(whiteImg.getFileName());
				}
				// A missing image is replaced by a new RuleImage carrying one leftover name from
				// the set; HashSet order is unspecified, so with two leftovers either may go to
				// the first graphic. The removal inside the loop is followed at once by break, so
				// iteration never continues after the set changes.
				if (greenImg == null) {
					greenImg = new RuleImage();
					for (String imgName : imagesForExclusion) {
						greenImg.setFileName(imgName);
						imagesForExclusion.remove(imgName);
						break;
					}
				}
				// The second placeholder takes whatever name is still in the set; if none is left
				// its file name is never set.
				if (whiteImg == null) {
					whiteImg = new RuleImage();
					for (String imgName : imagesForExclusion) {
						whiteImg.setFileName(imgName);
						imagesForExclusion.remove(imgName);
						break;
					}
				}
				// imagesCount is at least 1 inside this block, so the first graphic tab is always
				// added; nextTabIdx then moves to the next free tag.
				if (imagesCount >= 1) {
					TabHost.TabSpec grafiki1 = tabHost.newTabSpec(String.valueOf(nextTabIdx));
					nextTabIdx += 1;
					final String grafiki1TabCaption = a(R.string.dialog_PCLoyaltyRule_Grafika);
					addTabWithTitle(grafiki1, grafiki1TabCaption);
					addTab(grafiki1);
					TFragmentPointsRuleImage grGreen = new TFragmentPointsRuleImage();
					grGreen.setImage(greenImg);
					pagerAdapter.addFragment(grGreen);
				}
				// The second graphic tab appears only when both attributes exist, and its caption
				// adds " 2".
				if (imagesCount >= 2) {
					TabHost.TabSpec grafiki2 = tabHost.newTabSpec(String.valueOf(nextTabIdx));
					final String grafiki2TabCaption = a(R.string.dialog_PCLoyaltyRule_Grafika) + " 2";
					addTabWithTitle(grafiki2, grafiki2TabCaption);
					addTab(grafiki2);
					TFragmentPointsRuleImage grWhite = new TFragmentPointsRuleImage();
					grWhite.setImage(whiteImg);
					pagerAdapter.addFragment(grWhite);
				}
			} //Grafiki
			//KONIEC grafiki 1 i 2
		}
		final TDialogMem_PCLoyaltyRule self = this;
		// The pager gets the adapter only after every page was added; the dialog then passes
		// itself, as a ViewPager.f, to viewPager.a.
		viewPager = (ViewPager)rootView.findViewById(R.id.acty_menu_pager2);
		viewPager.setAdapter(pagerAdapter);
		viewPager.a(self);
		
		// Both buttons are optional in the layout; each one present ends the dialog through
		// requestCancel.
		Button btnCancel = (Button)rootView.findViewById(R.id.btnCancel);
		if(btnCancel != null){
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestCancel();
				}
			});
		}
		
		Button btnExit = (Button)rootView.findViewById(R.id.lt_dlgrp_btnExit);
		if(btnExit != null){
			btnExit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestCancel();
				}
			});
		}
		
		// The same title text from registerKeyboardListener goes into the layout's title view, or
		// to dialog.setTitle when aQ() is true.
		if( !aQ() ) {
			TextView tvTitle = (TextView)rootView.findViewById(R.id.lt_dlgrp_title);
			if(tvTitle != null){
				tvTitle.setText(registerKeyboardListener());
			}
		} else {
			dialog.setTitle(registerKeyboardListener());
		}

		return rootView;
	} //a(LayoutInflater, ViewGroup, Bundle)

	@Override
	protected int isPaymentTerminal() {
		// Returns the theme attribute that also resolves the dialog layout in the view builder.
		return R.attr.alt_dialog_mem_pclrule;
	}
	
	@Override
	protected String registerKeyboardListener() {
		// Title text: the dialog name resource followed by the rule id in brackets, so rule 42
		// ends with "[id: 42]"; a null rule throws here.
		return a(R.string.lt_dialog_mem_pr_name) + " [id: " + rule.getId() + "]"; 
	}

	@Override
	protected void applyWindowFlags() {
		// NOP
	}

	@Override
	protected void requestCancel() {
		// Only delegates to the base class.
		super.requestCancel();	
	}

	// endregion TDialogMem_Base overrides

	// region Interface
	public void setRule (PointsRule rule) { this.rule = rule; }

	/**
	 * True only when attribute 60 exists with int value 3; a missing attribute counts as 0 and
	 * gives false.
	 */
	public boolean isProductsByThreshold (PointsRule rule) {
		RuleAttribute attr60 = rule.getAttribute(60);
		int attr60val = 0;
		if (attr60 != null) attr60val = attr60.getIntValue();
		return attr60val == 3;
	}
	// endregion Interface

	// region OnTabChangeListener implementation
	@Override
	public void onTabChanged(String tabId) {
		// The tab index is used as the page index because tabs and pages were added in the same
		// order; the null check covers calls made while the view is still being built.
		int position = tabHost.getCurrentTab();
		if (viewPager != null) {
			viewPager.a(position, true);
		} //ViewPager updated
	} //onTabChanged
	// endregion OnTabChangeListener implementation

	// region ViewPager.f implementation
	@Override
	public void a(int position, float positionOffset,
			int positionOffsetPixels) { 
		//NOP
	}

	@Override
	public void a_(int state) {
		//NOP
	}

	@Override
	public void b(int position) {
		// Moves the tab strip to the given position, keeping tab n matched with page n.
		tabHost.setCurrentTab(position);
	}

	// endregion ViewPager.f implementation
}
