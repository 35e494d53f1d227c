/*
 * Holds the shared state of a promotion rule and converts between numeric rule codes, rule types
 * and Polish display labels. Subclasses fill the protected fields. The constructor sets every int
 * to -1, strings to empty, dates and amounts to null and collections to empty, so unset values can
 * be told apart. The interface getters read these fields directly, often under names that differ
 * from the field. Option records are found by numeric id. Date checks combine the start and end
 * dates with the status field.
 */
package app.loyalty;

import app.db.result.Identifier;
import datetime.CalendarDate;
import decimal.Decimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractRule implements PromoRules
{

	/**
	 * Channel a rule comes from; channelCode turns each constant into 0, 1 or 2.
	 */
	public static enum SourceType
	{

		DATA_EXCHANGE,

		PCLOYALTY_ONLINE,

		LOYALTY_POINT
	}

	public static enum LoyaltyScope
	{
		ALL_WITHOUT_LOYALTY_POINT,

		ONLY_LOYALTY_POINT
	}
	/**
	 * Nullable rule id, exposed through getLimit.
	 */
	protected Integer ruleId;

	/**
	 * startDate and endDate bound the window that isWithinLimit checks; a null endDate makes
	 * canRedeem accept any date.
	 */
	protected CalendarDate startDate;
	protected CalendarDate endDate;

	/**
	 * Exposed through getPointsAmount, getAmountSum and getTotalAmount in that order.
	 */
	protected CalendarDate pointsStart;
	protected CalendarDate pointsFrom;
	protected CalendarDate pointsTo;

	protected Set<Integer> itemIds;
	/**
	 * The int settings use -1 for unset, and each is read by a getter of another name:
	 * minPurchases by getStatus, maxPurchases by getUsedCount, priority by getQuantityLimit,
	 * quantity by getRuleCount, kind by getPriority and discountType by getMaxUses.
	 */
	protected int minPurchases;
	protected int maxPurchases;
	protected int priority;
	protected int quantity;
	/**
	 * A kind of 2 makes isEligible return true whatever the rule type is.
	 */
	protected int kind;
	protected int discountType;

	protected PromoRules.PromoRuleType ruleType;

	protected Identifier settings;

	/**
	 * Only the value 1 counts as active in isActive, canRedeem and isWithinLimit.
	 */
	protected int status;

	protected String name;
	protected String shortName;
	protected String description;
	protected String caption;
	protected String label;

	/**
	 * Read by getDiscountValue, getReducedAmount and getMinAmount in that order; minValue below is
	 * read by getDiscountAmount.
	 */
	protected Decimal discountValue;
	protected Decimal altValue;
	protected Decimal maxValue;

	protected Decimal minValue;

	/**
	 * Receipt lines that findItemByCode searches and getLines returns.
	 */
	protected ArrayList<SplitRule> dataItems;

	protected List<Object> extras;

	/**
	 * The four code sets are read by getAllowedCodes (productCodes), getCardCodes (excludedCodes),
	 * getAllCodes (loyaltyCodes) and getExcludedCodes (allowedCodes).
	 */
	protected HashSet<String> productCodes;

	protected HashSet<String> excludedCodes;

	/**
	 * Option records keyed by their getId value; every lookup takes the first match in list order,
	 * so a later record with a duplicate id is never found.
	 */
	protected ArrayList<RuleOption> records;

	protected HashSet<String> loyaltyCodes;

	protected HashSet<String> allowedCodes;

	/**
	 * Last fallback in isEligible, used when the rule is neither an MPlatform type nor kind 2.
	 */
	protected boolean loyaltyOnly = false;

	/**
	 * Protected so that only subclasses create rules and overwrite these defaults. Non-null empty
	 * collections let the getters and the record scans run without null checks.
	 */
	protected AbstractRule()
	{
		ruleId = null;
		startDate = null;
		endDate = null;
		pointsStart = null;
		pointsFrom = null;
		pointsTo = null;
		itemIds = new HashSet<>();
		minPurchases = -1;
		maxPurchases = -1;
		priority = -1;
		quantity = -1;
		kind = -1;
		discountType = -1;

		ruleType = PromoRules.PromoRuleType.NotDefined;

		settings = null;
		status = 0;

		name = "";
		shortName = "";
		description = "";
		caption = "";
		label = "";

		discountValue = null;
		altValue = null;
		maxValue = null;

		minValue = null;

		dataItems = new ArrayList<>();

		extras = new ArrayList<>();

		productCodes = new HashSet<>();

		excludedCodes = new HashSet<>();

		records = new ArrayList<>();
		loyaltyCodes = new HashSet<>();
		allowedCodes = new HashSet<>();
	}

	/**
	 * Maps a stored numeric code to its rule type. Any code without a case, including 0 or a
	 * negative number, gives NotDefined. For example, 2065 gives Regula_RabatZaPunkty, and codeOf
	 * turns it back into 2065, so both switches must change together.
	 */
	public static PromoRuleType fromCode(int id)
	{
		PromoRules.PromoRuleType type = PromoRules.PromoRuleType.NotDefined;
		switch (id)
		{
			case 1000:
				type = PromoRules.PromoRuleType.Regula_Rabat_na_najtansze;
				break;
			case 1001:
				type = PromoRules.PromoRuleType.Regula_Towary_plus_gratis;
				break;
			case 1003:
				type = PromoRules.PromoRuleType.Regula_Wielopak;
				break;
			case 1010:
				type = PromoRules.PromoRuleType.Regula_RabatOdWartosciPar;
				break;
			case 1020:
				type = PromoRules.PromoRuleType.Regula_RabatOdIlosciTow;
				break;
			case 1110:
				type = PromoRules.PromoRuleType.Regula_KuponKwotowyEmisja;
				break;
			case 1111:
				type = PromoRules.PromoRuleType.Regula_KuponKwotowyRealizacja;
				break;
			case 1120:
				type = PromoRules.PromoRuleType.Regula_KuponProcentowyEmisja;
				break;
			case 1121:
				type = PromoRules.PromoRuleType.Regula_KuponProcentowyRealizacja;
				break;
			case 1030:
				type = PromoRules.PromoRuleType.Regula_ZestawZaKwote;
				break;
			case 2070:
				type = PromoRules.PromoRuleType.Regula_BonKwotowyEmisja;
				break;
			case 2071:
				type = PromoRules.PromoRuleType.Regula_BonKwotowyRealizacja;
				break;
			case 1500:
				type = PromoRules.PromoRuleType.Regula_KomunikatDlaKasjera;
				break;
			case 1501:
				type = PromoRules.PromoRuleType.Regula_KomunikatDlaKlienta;
				break;
			case 2065:
				type = PromoRules.PromoRuleType.Regula_RabatZaPunkty;
				break;
			case 2066:
				type = PromoRules.PromoRuleType.Regula_PlatnoscPunktami;
				break;
			case 2075:
				type = PromoRules.PromoRuleType.Regula_KuponKwotowyOnlineEmisja;
				break;
			case 2076:
				type = PromoRules.PromoRuleType.Regula_KuponKwotowyOnlineRealizacja;
				break;
			case 2061:
				type = PromoRules.PromoRuleType.Regula_KuponPunktowy;
				break;
			case 2062:
				type = PromoRules.PromoRuleType.Regula_BonPunktowy;
				break;
			case 2068:
				type = PromoRules.PromoRuleType.Regula_SprzedazLimitowanaNaSklep;
				break;
			case 2069:
				type = PromoRules.PromoRuleType.Regula_SprzedazLimitowanaNaKonto;
				break;
			case 5000:
				type = PromoRules.PromoRuleType.Regula_MPlatform_OkresowaObnizka;
				break;
			case 5001:
				type = PromoRules.PromoRuleType.Regula_MPlatform_Procentowa;
				break;
			case 5002:
				type = PromoRules.PromoRuleType.Regula_MPlatform_PromosztukaZaCene;
				break;
			case 5003:
				type = PromoRules.PromoRuleType.Regula_MPlatform_PromosztukaZProduktem;
				break;
			case 5004:
				type = PromoRules.PromoRuleType.Regula_MPlatform_ZestawWirtualny;
				break;
			case 5005:
				type = PromoRules.PromoRuleType.Regula_MPlatform_Promo_MIX;
				break;
			case 5999:
				type = PromoRules.PromoRuleType.Regula_MPlatform_RAD3;
				break;
			case 10:
				type = PromoRules.PromoRuleType.Regula_FiskalneWydaniePrezentu;
				break;
		}
		return type;
	}

	/**
	 * Builds a new set on every call, holding the MPlatform types that isEligible checks.
	 * Regula_MPlatform_RAD3 is not in the set, so a RAD3 rule is not eligible by its type alone.
	 */
	public static HashSet<PromoRules.PromoRuleType> mplatformRules()
	{
		HashSet<PromoRules.PromoRuleType> result = new HashSet<>();
		result.add(PromoRules.PromoRuleType.Regula_MPlatform_OkresowaObnizka);
		result.add(PromoRules.PromoRuleType.Regula_MPlatform_Procentowa);
		result.add(PromoRules.PromoRuleType.Regula_MPlatform_PromosztukaZaCene);
		result.add(PromoRules.PromoRuleType.Regula_MPlatform_PromosztukaZProduktem);
		result.add(PromoRules.PromoRuleType.Regula_MPlatform_ZestawWirtualny);
		result.add(PromoRules.PromoRuleType.Regula_MPlatform_Promo_MIX);
		return result;
	}

	/**
	 * Returns a Polish display name. A type without a case, such as NotDefined, falls back to the
	 * name of the enum constant, and a null type throws NullPointerException at toString.
	 */
	public static String label(PromoRules.PromoRuleType type)
	{
		String value = type.toString();
		switch (type)
		{
			case Regula_FiskalneWydaniePrezentu:
				value = "Fiskalne wydanie prezentu";
				break;
			case Regula_Rabat_na_najtansze:
				value = "Rabat na najtańsze";
				break;
			case Regula_Towary_plus_gratis:
				value = "Towary + gratis";
				break;
			case Regula_Wielopak:
				value = "Wielopak";
				break;
			case Regula_RabatOdWartosciPar:
				value = "Rabat od wartości paragonu";
				break;
			case Regula_RabatOdIlosciTow:
				value = "Rabat od ilości towarów";
				break;
			case Regula_KuponKwotowyEmisja:
				value = "Kupon kwotowy emisja";
				break;
			case Regula_KuponKwotowyRealizacja:
				value = "Kupon kwotowy realizacja";
				break;
			case Regula_KuponProcentowyEmisja:
				value = "Kupon procentowy emisja";
				break;
			case Regula_KuponProcentowyRealizacja:
				value = "Kupon procentowy realizacja";
				break;
			case Regula_ZestawZaKwote:
				value = "Zestaw za kwotę";
				break;
			case Regula_BonKwotowyEmisja:
				value = "Bon kwotowy emisja";
				break;
			case Regula_BonKwotowyRealizacja:
				value = "Bon kwotowy realizacja";
				break;
			case Regula_KomunikatDlaKasjera:
				value = "Komunikat dla kasjera";
				break;
			case Regula_KomunikatDlaKlienta:
				value = "Komunikat dla klienta";
				break;
			case Regula_RabatZaPunkty:
				value = "Rabat za punkty";
				break;
			case Regula_PlatnoscPunktami:
				value = "Płatność punktami";
				break;
			case Regula_KuponKwotowyOnlineEmisja:
				value = "Kupon kwotowy online emisja";
				break;
			case Regula_KuponKwotowyOnlineRealizacja:
				value = "Kupon kwotowy online realizacja";
				break;
			case Regula_KuponPunktowy:
				value = "Kupon punktowy";
				break;
			case Regula_BonPunktowy:
				value = "Bon punktowy";
				break;
			case Regula_SprzedazLimitowanaNaSklep:
				value = "Sprzedaż limitowana";
				break;
			case Regula_SprzedazLimitowanaNaKonto:
				value = "Sprzedaż limitowana na konto";
				break;
			case Regula_MPlatform_OkresowaObnizka:
				value = "Okreoswa obniżka";
				break;
			case Regula_MPlatform_Procentowa:
				value = "Procentowa";
				break;
			case Regula_MPlatform_PromosztukaZaCene:
				value = "Promosztuka za cenę";
				break;
			case Regula_MPlatform_PromosztukaZProduktem:
				value = "Promosztuka z produktem";
				break;
			case Regula_MPlatform_ZestawWirtualny:
				value = "Zestaw wirtualny";
				break;
			case Regula_MPlatform_Promo_MIX:
				value = "Promo MIX";
				break;
			case Regula_MPlatform_RAD3:
				value = "M/platform - RAD3";
				break;
		}
		return value;
	}

	/**
	 * Returns true only for the types whose fromCode codes lie in the 1000 to 2999 range. The
	 * MPlatform types, RAD3, the fiscal gift type and NotDefined all return false.
	 */
	public static boolean isStandard(PromoRules.PromoRuleType type)
	{
		switch (type)
		{
			case Regula_Rabat_na_najtansze:
			case Regula_Towary_plus_gratis:
			case Regula_Wielopak:
			case Regula_RabatOdWartosciPar:
			case Regula_RabatOdIlosciTow:
			case Regula_KuponKwotowyEmisja:
			case Regula_KuponKwotowyRealizacja:
			case Regula_KuponProcentowyEmisja:
			case Regula_KuponProcentowyRealizacja:
			case Regula_ZestawZaKwote:
			case Regula_BonKwotowyEmisja:
			case Regula_BonKwotowyRealizacja:
			case Regula_KomunikatDlaKasjera:
			case Regula_KomunikatDlaKlienta:
			case Regula_RabatZaPunkty:
			case Regula_PlatnoscPunktami:
			case Regula_KuponKwotowyOnlineEmisja:
			case Regula_KuponKwotowyOnlineRealizacja:
			case Regula_KuponPunktowy:
			case Regula_BonPunktowy:
			case Regula_SprzedazLimitowanaNaSklep:
			case Regula_SprzedazLimitowanaNaKonto:
				return true;
		}
		return false;
	}

	/**
	 * Inverse of fromCode; NotDefined and any other type without a case return -1.
	 */
	public static int codeOf(PromoRules.PromoRuleType type)
	{
		int result = -1;
		switch (type)
		{
			case Regula_Rabat_na_najtansze:
				result = 1000;
				break;
			case Regula_Towary_plus_gratis:
				result = 1001;
				break;
			case Regula_Wielopak:
				result = 1003;
				break;
			case Regula_RabatOdWartosciPar:
				result = 1010;
				break;
			case Regula_RabatOdIlosciTow:
				result = 1020;
				break;
			case Regula_KuponKwotowyEmisja:
				result = 1110;
				break;
			case Regula_KuponKwotowyRealizacja:
				result = 1111;
				break;
			case Regula_KuponProcentowyEmisja:
				result = 1120;
				break;
			case Regula_KuponProcentowyRealizacja:
				result = 1121;
				break;
			case Regula_ZestawZaKwote:
				result = 1030;
				break;
			case Regula_BonKwotowyEmisja:
				result = 2070;
				break;
			case Regula_BonKwotowyRealizacja:
				result = 2071;
				break;
			case Regula_KomunikatDlaKasjera:
				result = 1500;
				break;
			case Regula_KomunikatDlaKlienta:
				result = 1501;
				break;
			case Regula_RabatZaPunkty:
				result = 2065;
				break;
			case Regula_PlatnoscPunktami:
				result = 2066;
				break;
			case Regula_KuponKwotowyOnlineEmisja:
				result = 2075;
				break;
			case Regula_KuponKwotowyOnlineRealizacja:
				result = 2076;
				break;
			case Regula_KuponPunktowy:
				result = 2061;
				break;
			case Regula_BonPunktowy:
				result = 2062;
				break;
			case Regula_SprzedazLimitowanaNaSklep:
				result = 2068;
				break;
			case Regula_SprzedazLimitowanaNaKonto:
				result = 2069;
				break;
			case Regula_MPlatform_OkresowaObnizka:
				result = 5000;
				break;
			case Regula_MPlatform_Procentowa:
				result = 5001;
				break;
			case Regula_MPlatform_PromosztukaZaCene:
				result = 5002;
				break;
			case Regula_MPlatform_PromosztukaZProduktem:
				result = 5003;
				break;
			case Regula_MPlatform_ZestawWirtualny:
				result = 5004;
				break;
			case Regula_MPlatform_Promo_MIX:
				result = 5005;
				break;
			case Regula_MPlatform_RAD3:
				result = 5999;
				break;
			case Regula_FiskalneWydaniePrezentu:
				result = 10;
				break;
		}
		return result;
	}

	/**
	 * DATA_EXCHANGE falls through to 0. A null channel throws NullPointerException, because a Java
	 * switch on an enum dereferences its argument.
	 */
	public static int channelCode(SourceType channel)
	{
		switch (channel)
		{
			case PCLOYALTY_ONLINE:
				return 1;
			case LOYALTY_POINT:
				return 2;
		}
		return 0;
	}

	/**
	 * Returns priority, which stays -1 unless a subclass sets it.
	 */
	@Override
	public int getQuantityLimit()
	{
		return this.priority;
	}

	/**
	 * Checks three conditions in order. First, membership in the MPlatform set; then kind equal to
	 * 2; then loyaltyOnly. For example, a RAD3 rule with kind 1 and loyaltyOnly false is not
	 * eligible, while any rule with kind 2 is.
	 */
	@Override
	public boolean isEligible()
	{
		if (mplatformRules().contains(ruleType))
		{
			return true;
		}
		if (this.kind == 2)
		{
			return true;
		}
		return loyaltyOnly;
	}

	/**
	 * An eligible rule matches lines by getName, and any other rule matches by the string form of
	 * getProduct. The first match in list order wins, and null means no line matched. isEligible
	 * depends only on rule fields, so one matching mode applies to every line in the loop.
	 */
	@Override
	public SplitRule findItemByCode(String code)
	{
		for (SplitRule splitRule : dataItems)
		{

			if (isEligible() && splitRule.getName().equals(code))
			{
				return splitRule;

			}
			if( isEligible()==false && splitRule.getProduct().toString().equals(code)){
				return splitRule;
			}
		}
		return null;
	}

	@Override
	public int getRuleCount()
	{
		return this.quantity;
	}

	@Override
	public CalendarDate getAmountSum()
	{
		return this.pointsFrom;
	}

	@Override
	public CalendarDate getTotalAmount()
	{
		return this.pointsTo;
	}

	/**
	 * Returns the live set rather than a copy, so a caller that modifies it changes this rule's
	 * codes; the other collection getters behave the same way.
	 */
	@Override
	public HashSet<String> getAllCodes()
	{
		return this.loyaltyCodes;
	}

	@Override
	public Decimal getDiscountValue()
	{
		return this.discountValue;
	}

	@Override
	public int getPriority()
	{
		return this.kind;
	}

	@Override
	public String getRuleCode()
	{
		return this.shortName;
	}

	@Override
	public CalendarDate getRemainingAmount()
	{
		return this.startDate;
	}

	/**
	 * Returns true only when option id 27 exists and its int value is exactly 1; a missing option
	 * gives false.
	 */
	@Override
	public boolean isStopProcessing()
	{
		RuleOption item = getItemAt(27);

		return item != null && item.getIntValue() == 1;
	}

	/**
	 * Returns the text of the first option record with id 52, or null when there is none.
	 */
	@Override
	public String getDescription()
	{
		for (RuleOption record : records)
		{
			if (record.getId() == 52)
			{
				return record.getText();
			}
		}
		return null;
	}

	@Override
	public PromoRules.PromoRuleType getRuleType()
	{
		return this.ruleType;
	}

	@Override
	public String getRuleId()
	{
		return this.caption;
	}

	@Override
	public Identifier getProduct()
	{
		return this.settings;
	}

	@Override
	public Integer getLimit()
	{
		return this.ruleId;
	}

	@Override
	public ArrayList<RuleOption> getItems()
	{
		return this.records;
	}

	@Override
	public Decimal getReducedAmount()
	{
		return this.altValue;
	}

	@Override
	public String getCouponCode()
	{
		return this.label;
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	/**
	 * status is 0 after construction, so a rule stays inactive until a subclass sets it to 1.
	 */
	@Override
	public boolean isActive()
	{
		return this.status == 1;
	}

	/**
	 * Returns the text of the first option record with id 50, or null when there is none.
	 */
	@Override
	public String getPromoName()
	{
		for (RuleOption record : records)
		{
			if (record.getId() == 50)
			{
				return record.getText();
			}
		}
		return null;
	}

	@Override
	public int getMaxUses()
	{
		return this.discountType;
	}

	@Override
	public Decimal getMinAmount()
	{
		return this.maxValue;
	}

	@Override
	public HashSet<String> getAllowedCodes()
	{
		return this.productCodes;
	}

	@Override
	public Decimal getDiscountAmount()
	{
		return this.minValue;
	}

	/**
	 * Compares index against each record's getId, not against a list position. The first match
	 * wins and null means none; isStopProcessing relies on this lookup.
	 */
	@Override
	public RuleOption getItemAt(int index)
	{
		for (RuleOption record : records)
		{
			if (record.getId() == index)
			{
				return record;
			}
		}
		return null;
	}

	@Override
	public HashSet<String> getExcludedCodes()
	{
		return this.allowedCodes;
	}

	@Override
	public Set<Integer> getLineNumbers()
	{
		return this.itemIds;
	}

	/**
	 * Returns the text of the first option record with id 51, or null when there is none.
	 */
	@Override
	public String getStoreId()
	{
		for (RuleOption record : records)
		{
			if (record.getId() == 51)
			{
				return record.getText();
			}
		}
		return null;
	}

	@Override
	public CalendarDate getPointsAmount()
	{
		return this.pointsStart;
	}

	@Override
	public int getStatus()
	{
		return this.minPurchases;
	}

	/**
	 * With no end date, every date passes, even for an inactive rule. Otherwise compareTo below 1
	 * means the date is on or before the end date, and status must also be 1. With end date D, D
	 * itself passes and the day after fails.
	 */
	@Override
	public boolean canRedeem(CalendarDate date)
	{

		if (getCouponAmount() == null)
		{
			return true;
		}
		else
		{

			return date.compareTo(getCouponAmount()) < 1 && isActive();
		}

	}

	@Override
	public ArrayList<SplitRule> getLines()
	{
		return this.dataItems;
	}

	@Override
	public int getUsedCount()
	{
		return this.maxPurchases;
	}

	@Override
	public CalendarDate getCouponAmount()
	{
		return this.endDate;
	}

	@Override
	public HashSet<String> getCardCodes()
	{
		return this.excludedCodes;
	}

	/**
	 * Only when both dates are set does it test start <= date <= end, together with status 1. If
	 * either date is missing, it returns true without checking status. For a window from day 1 to
	 * day 10, days 1 and 10 pass and day 11 fails.
	 */
	@Override
	public boolean isWithinLimit(CalendarDate date)
	{
		if (getRemainingAmount() != null && getCouponAmount() != null)
		{
			return date.compareTo(getRemainingAmount()) > -1 && date.compareTo(getCouponAmount()) < 1 && isActive();
		}
		else
		{
			return true;
		}
	}
}
