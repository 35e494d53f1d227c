package loyalty2;

import java.util.ArrayList;

import app.catalog.PointsRule;
import app.coupon.api.Coupon;
import app.rules.ImportOption;
import app.dataexchange2.RuleImporter;
import app.db.PosDatabase;
import app.db.PosDatabase.ToggleHolder;
import app.db.result.Cursor2;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.loyalty.AbstractRule;
import app.loyalty.PromoRules;
import app.loyalty.model.LoyaltyKeys;
import app.loyalty.model.LoyaltyRule;
import app.loyalty.model.PosClient;
import app.loyalty.model.RuleException;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import document.display.DocumentManager;
import io.printer.connection.AppLogger;

/**
 * Dane stanowiska dla PC-Loyalty w bazie kasy (grupa Config "PCLoyaltyService"): numer zadania,
 * czas ostatniego pobrania regul, listy regul zaimportowanych niepelnie (rozdzielone ";", jak zapisuje
 * je import danych) i adres zasobow; pobrane reguly zapisywane jako PointsRule. Baza nie ma kolejki
 * transakcji offline: brak transakcji do wyslania.
 */
public class PcLoyaltyStore implements PosClient {

	private static final String GROUP = "PCLoyaltyService";

	private final PosDatabase database;
	private final String imagesPath;
	private final AppLogger logger;
	/** Pola formularza rejestracji karty: e-mail (enabled) i telefon (visible), wg serwera. */
	private final Fields fields = new Fields();

	public PcLoyaltyStore(PosDatabase database, String imagesPath, AppLogger logger) {
		this.database = database;
		this.imagesPath = imagesPath;
		this.logger = logger;
	}

	@Override
	public void reset() {
	}

	/** Reguly, dla ktorych nie zaimportowano wszystkich obrazkow. */
	@Override
	public ArrayList<Integer> getIds() {
		return readIds(ImportOption.incompletedImportedGraphicsForRule.toString());
	}

	/** Baza nie przechowuje transakcji offline: nic do odnotowania. */
	@Override
	public void sendTransaction(int firstNumber, int secondNumber, Decimal firstValue, CalendarDate date, Decimal secondValue) {
	}

	@Override
	public void closeConnection() {
	}

	/** Adres zasobow (obrazkow) regul. */
	@Override
	public void setSessionKey(String sessionKey) {
		database.writeTriple(GROUP, ImportOption.resourcesUrl.toString(), sessionKey);
	}

	/** Zapis regul zaimportowanych niepelnie. */
	@Override
	public void requestItems(Integer[] ids) {
		writeIds(ImportOption.incompletedImportedRule.toString(), ids);
	}

	/** Reguly dla typu karty: baza nie ma odczytu po typie karty, wiec wszystkie aktywne. */
	@Override
	public PromoRules[] getItems(Integer n) {
		return database.getAllPriceLevels();
	}

	/** Transakcje offline do wyslania: baza ich nie przechowuje (pusty kursor). */
	@Override
	public Cursor2 getRequest() {
		return RecordUtils.wrapList(new ArrayList<Struct>());
	}

	/** Biezacy numer zadania. */
	@Override
	public Decimal getStatus() {
		String value = database.readKeyValue(GROUP, LoyaltyKeys.requestIdKey);
		return value == null || value.isEmpty() ? Amounts.ZERO : Amounts.parse(value);
	}

	@Override
	public ArrayList<Integer> getPendingIds() {
		return readIds(ImportOption.incompletedImportedRule.toString());
	}

	@Override
	public void confirmIds(Integer[] ids) {
		writeIds(ImportOption.incompletedImportedGraphicsForRule.toString(), ids);
	}

	/** Flagi z pingu serwera: pierwsza identyfikacja telefonem, druga e-mailem (ServerInfo). */
	@Override
	public void setFlags(boolean firstFlag, boolean secondFlag) {
		fields.setEnabled(secondFlag);
		fields.setVisible(firstFlag);
	}

	@Override
	public ToggleHolder getSettings() {
		return fields;
	}

	/** Numer dokumentu sprzedazy przesylany do PC-Loyalty. */
	@Override
	public String formatMessage(DocumentManager documentManager) {
		return documentManager.getSaleNumber();
	}

	/** Kolejny numer zadania (zapisany). */
	@Override
	public synchronized Decimal fetchResult() throws RuleException {
		try {
			Decimal next = getStatus().add(Amounts.ONE);
			database.writeTriple(GROUP, LoyaltyKeys.requestIdKey, next.toString());
			return next;
		} catch (Exception e) {
			throw new RuleException("Błąd odczytu numeru żądania PC-Loyalty: " + e.getMessage());
		}
	}

	/** Czas modyfikacji ostatniej pobranej reguly. */
	@Override
	public void setListener(CalendarDate date) {
		if (date != null)
			database.writeTriple(GROUP, LoyaltyKeys.ruleModTimeKey, date.formatCompact());
	}

	/** Czas modyfikacji ostatniej pobranej reguly; przed pierwszym pobraniem poczatek epoki (pobranie wszystkich). */
	@Override
	public CalendarDate getListener() {
		String value = database.readKeyValue(GROUP, LoyaltyKeys.ruleModTimeKey);
		return value == null || value.isEmpty() ? DateUtils.fromMillis(0) : DateUtils.parseCompact(value);
	}

	/** Pobrana regula zapisana w bazie (jak regula z wymiany danych, ze swoim kanalem). */
	@Override
	public Coupon processItem(LoyaltyRule loyaltyRule, AbstractRule.SourceType sourceType) {
		PointsRule rule = RuleImporter.buildRule(loyaltyRule.toPayload(), logger, true);
		rule.setInt5(AbstractRule.channelCode(sourceType));
		return database.makePriceRule(rule, imagesPath);
	}

	private ArrayList<Integer> readIds(String key) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		String value = database.readKeyValue(GROUP, key);
		if (value != null && value.length() > 0)
			for (String part : value.split(";"))
				ids.add(Integer.valueOf(part));
		return ids;
	}

	private void writeIds(String key, Integer[] ids) {
		StringBuilder value = new StringBuilder();
		for (Integer id : ids) {
			if (value.length() > 0) value.append(';');
			value.append(id);
		}
		database.writeTriple(GROUP, key, value.toString());
	}

	private static class Fields implements ToggleHolder {
		private boolean enabled = true;
		private boolean visible = true;

		@Override
		public boolean isEnabled() {
			return enabled;
		}

		@Override
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		@Override
		public boolean isVisible() {
			return visible;
		}

		@Override
		public void setVisible(boolean visible) {
			this.visible = visible;
		}
	}
}
