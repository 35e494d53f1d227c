package loyalty;

import app.catalog.Customer;
import app.catalog.DiscountLevel;
import app.customer.CustomerAccount;
import app.customer.CustomerCard;
import app.customer.CustomerException;
import app.customer.CustomerService;
import app.customer.CustomerWrapper;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.result.Identifier;
import app.loyalty.AbstractRule;
import app.loyalty.PromoRules;
import app.loyalty.Rule;
import app.loyalty.RuleService;
import app.loyalty.SplitContext;
import data.BinaryData;
import decimal.Amounts;
import decimal.Decimal;
import java.util.ArrayList;
import numeric.NumberFactory;

/**
 * Reguly lokalnego programu lojalnosciowego z bazy kasy: reguly PointsRule (zaimportowane z
 * PC-Loyalty), poziomy rabatowe, klienci i ich karty. Tabel progow prezentowych, limitow sprzedazy,
 * regul punktowych i szablonow kuponow baza nie ma: te zapytania daja puste wyniki.
 */
public class DatabaseRuleService implements RuleService {

	/** Grupa Config, w ktorej pod numerem karty zapisana jest jej wartosc (reszta progu prezentowego). */
	private static final String CARD_VALUES = "LoyaltyCardValue";

	private final PosDatabase database;
	private final CustomerService customerService;

	public DatabaseRuleService(PosDatabase database, CustomerService customerService) {
		this.database = database;
		this.customerService = customerService;
	}

	@Override
	public void setLimits(boolean success, int line, int lineTo) {
	}

	/** Szablony kuponow PC-Loyalty: baza ich nie przechowuje. */
	@Override
	public ArrayList<BinaryData> getTransactions(Integer settingsId, String tag) {
		return new ArrayList<BinaryData>();
	}

	/** Zapisana wartosc karty; zero, gdy nic nie zapisano. */
	@Override
	public Decimal findValue(String key) {
		String value = database.readKeyValue(CARD_VALUES, key);
		return value == null || value.isEmpty() ? Amounts.ZERO : Amounts.parse(value);
	}

	@Override
	public void storeValue(String key, Decimal value) {
		database.writeTriple(CARD_VALUES, key, value.toString());
	}

	/** Progi prezentowe karty: baza ich nie ma. */
	@Override
	public SplitContext[] findItems(String key, Integer keyType) {
		return new SplitContext[0];
	}

	@Override
	public RuleHandle[] getHandles() {
		return new RuleHandle[0];
	}

	/** Limity sprzedazy klienta: baza ich nie ma (sesja bez limitow). */
	@Override
	public NumberFactory buildSettings(String key, Identifier id) {
		return null;
	}

	/** Reguly dla karty: baza nie wiaze regul z kartami, wiec wszystkie aktywne reguly. */
	@Override
	public PromoRules[] findRules(CustomerCard customerCard, PromoRules.PromoMatchMode matchMode) {
		return database.getAllPriceLevels();
	}

	@Override
	public DiscountLevel loadByCode(int key) throws DatabaseException {
		DiscountLevel level = database.getDiscountLevels(true, true, false).findById(key);
		if (level == null)
			throw new DatabaseException("Brak poziomu rabatowego o numerze " + key);
		return level;
	}

	@Override
	public PromoRules[] findRulesByCode(String key, Integer id) {
		return database.getAllPriceLevels();
	}

	@Override
	public PromoRules[] getAllRules() {
		return database.getAllPriceLevels();
	}

	/** Klient, do ktorego nalezy karta, wraz z kartami jego kont. */
	@Override
	public CustomerAccount fetchRule(CustomerCard customerCardNumber) throws CustomerException, DatabaseException {
		Customer customer = database.findCustomerByCard(customerCardNumber.getDisplayCode());
		if (customer == null)
			throw new CustomerException("Nie znaleziono klienta dla kodu karty: " + customerCardNumber.getDisplayCode());
		return new CustomerWrapper(customer, customerService);
	}

	@Override
	public SplitContext[] findItemsByCode(String key) {
		return new SplitContext[0];
	}

	/** Reguly naliczania punktow: baza ich nie ma. */
	@Override
	public Rule[] listCoupons(boolean isDetail) {
		return new Rule[0];
	}

	/** Waluta wydawanych kuponow (jak CouponImpl). */
	@Override
	public String getServerUrl() {
		return "PLN";
	}

	@Override
	public PromoRules[] filterRules(PromoRules.PromoRuleType[] value) {
		int[] types = new int[value.length];
		for (int i = 0; i < value.length; i++)
			types[i] = AbstractRule.codeOf(value[i]);
		return database.getPriceLevels(types);
	}
}
