/*
 * Local loyalty provider that turns a scanned card code into a LoyaltyCustomerSession. openChannel
 * looks the card up, resolves its account through the rule service, then picks the matching card
 * and expiry, the promotion match mode, coupons, optional sales-limit settings and the discount
 * rate, and passes them all to the session; failures fall back to a reduced session. Constructor
 * flags and ServiceOptions steer each branch. setFlag sets the discount mode for cards opened
 * later, and sendItemRange prints discount coupons through the basket processor.
 */
package loyalty;

import app.customer.CardFactory;
import app.customer.CardLookup;
import app.customer.CustomerAccount;
import app.customer.CustomerCard;
import app.customer.CustomerService;
import app.loyalty.AbstractPromoProvider;
import app.loyalty.AmountRule;
import app.loyalty.LinePointsRule;
import app.loyalty.LoyaltySession;
import app.loyalty.PrintListener;
import app.loyalty.PromoRules;
import app.loyalty.RoundedRule;
import app.loyalty.Rule;
import app.loyalty.RuleException;
import app.loyalty.RuleService;
import app.loyalty.SplitContext;
import app.loyalty.SummaryRule;
import coupon.Coupon;
import coupon.CouponException;
import coupon.CouponProcessor;
import decimal.Amounts;
import decimal.Decimal;
import datetime.CalendarDate;
import datetime.DateUtils;
import io.printer.connection.AppLogger;
import numeric.NumberFactory;
import velmevan.IdFactories;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Lokalna obsluga programu lojalnosciowego
 */
public class DefaultLoyaltyService extends AbstractPromoProvider {
	
	private boolean skipSalesLimits = false;
	/** Czy nalezy zaladowac limity sprzedazy */
	private boolean loadSalesLimits = false;
	
	private boolean sendToFiscal = false;
	private boolean useCustomerCodeOnly = false;
		
	private boolean customerCodeMode = false;

	private boolean scanCustomers;
	private boolean preferRecent;
	private boolean useLinkedAccount;
	
	public DefaultLoyaltyService(PrintListener settings,
			RuleService ruleSet,
			boolean scanCustomers, 
			CustomerService customerInfo, 
			CardLookup loyaltyInfo, 
			Decimal currency, 
			boolean sendToFiscal, 
			boolean preferRecent, 
			boolean useLinkedAccount, 			
			boolean translateBonusToDiscount, String[] dayCategories, boolean skipSalesLimits, boolean loadSalesLimits, boolean reverse, boolean strict, AppLogger logger, PrintListener listener, ServiceOptions options, int level, boolean customerCodeMode) {
		
		super(settings, ruleSet, customerInfo, loyaltyInfo, listener, reverse, strict, logger, level);

		this.preferRecent = preferRecent;
		this.scanCustomers = scanCustomers;
		this.currency = currency;
		this.sendToFiscal = sendToFiscal;
		this.useLinkedAccount = useLinkedAccount;
		this.skipSalesLimits = skipSalesLimits;
		this.loadSalesLimits = loadSalesLimits;
		// The translateBonusToDiscount argument is stored here; it later decides what listCoupons
		// is asked for and whether the fallback coupon filter runs.
		this.useCustomerCodeOnly = translateBonusToDiscount;
		// Only the first element of dayCategories is kept, as the customerId passed into every
		// session; a null array leaves it null.
		if (dayCategories != null) this.customerId = dayCategories[0];
		this.options = options;
		this.customerCodeMode = customerCodeMode;
	}

	private Decimal currency;

	private String customerId = null;
	
	private ServiceOptions options = null;
	/**
	 * Reads options, so the constructor must have received a non-null ServiceOptions before
	 * openChannel runs.
	 */
	private boolean isOfflineOrNoAccount() {
		return options.isOffline() || !options.isAccountRequired();
	}

	/**
	 * Discount mode applied to each card built in openChannel; it is "1" until setFlag replaces
	 * it.
	 */
	private String cardNumber="1";

	@Override
	public LoyaltySession openChannel(String started, boolean suspendedMode) {
		CustomerCard card = CardFactory.createCardWithLookup(started,customerInfo, loyaltyInfo);
		card.setDiscountMode(cardNumber);
		
		// Locked or invalidated cards get a session with an empty name, zero rate, no rules or
		// coupons and match mode NONE, without reading the account.
		if (card.isLocked() || card.isInvalidated()) {
			return new LoyaltyCustomerSession(card, "", Amounts.ZERO, new SplitContext[]{}, new PromoRules[]{}, PromoRules.PromoMatchMode.NONE, currency, 
					false, null, this.sendToFiscal, new Rule[]{}, null, -1, new PromoRules[]{}, new PromoRules[]{}, settings, logger, ruleSet, skipSalesLimits, loadSalesLimits, basket, ruleItems, customerId, reverse, this.useCustomerCodeOnly, true, options, true);
		} else {
			Decimal param = Amounts.ZERO;
			SplitContext[] rulesTable = new SplitContext[0];
			CalendarDate accountExpiry = null;
			PromoRules[] luckyDays = new PromoRules[0];
			PromoRules.PromoMatchMode mode = PromoRules.PromoMatchMode.NONE;
			if (customerCodeMode) mode = PromoRules.PromoMatchMode.BY_CUSTOMER_CODE;
			Rule[] coupons = new Rule[0];
			PromoRules[] birthdays = new PromoRules[0];
			PromoRules[] anniversaries = new PromoRules[0];
			// Blad przed ustaleniem trybu dopasowania wymaga jego ponownego ustawienia
			boolean modeResolved = false;
			try {
				accountExpiry = card.getExpiryDate();
				CustomerAccount account = ruleSet.fetchRule(card);
				// Unless scanCustomers is set, the first account card whose display code equals
				// the scanned encoded code, ignoring case, replaces the scanned card. Cards
				// invalidated on or before now are skipped, and a match that is neither active nor
				// in customer-card mode ends the search but leaves the scanned card in use.
				if (!this.scanCustomers) {
					CalendarDate now = DateUtils.now();
					for (int j = 0; j < account.countCards(); j++) {
						CustomerCard rec = account.getCard(j);
						if (rec.getDisplayCode().compareToIgnoreCase(card.getEncodedCode()) == 0) {
							if ((rec.getInvalidatedDate() != null && rec.getInvalidatedDate().compareTo(now) <= 0)) continue;
							if (rec.isActive() || options.isCustomerCardMode()) {
								accountExpiry = rec.getExpiryDate();
								card = rec;
							}
							break;
						}
					}
				}
				// With preferRecent, an expiry more than a day in the past moves to tomorrow: with
				// expiry on day 10 and today on day 12, 12 > 11, so expiry becomes day 13. If
				// copying the expiry throws, tomorrow is the comparison point, which today never
				// exceeds.
				if (this.preferRecent && accountExpiry != null) {
					CalendarDate today = DateUtils.now();
					CalendarDate nextExpiry = DateUtils.now();nextExpiry.addDays(1);
					try {
						nextExpiry = DateUtils.copyOf(accountExpiry);nextExpiry.addDays(1);
					} catch (Throwable e) { }
					boolean needNewExpiryDate = (today.compareTo(nextExpiry)>0);
					if (needNewExpiryDate) {
						nextExpiry = DateUtils.now();
						nextExpiry.addDays(1);
						accountExpiry = nextExpiry;
					}
				}
				// The rules table is loaded only when offline or when no account is required; in
				// customer-card mode it also needs a non-null account id, converted to int.
				if (this.isOfflineOrNoAccount()) {
					if (options.isCustomerCardMode()) {
						if (card.getAccountId() != null && !card.getAccountId().isNull()) {
							rulesTable = ruleSet.findItems(card.getDisplayCode(), IdFactories.create().toInt(card.getAccountId()));
						}
					} else {						
						rulesTable = ruleSet.findItemsByCode(card.getDisplayCode());
					}
				}

				// Customer-card mode matches by code and account id when the card has an id,
				// otherwise ALL, or BY_CUSTOMER_CODE under customerCodeMode; outside that mode,
				// matching is always by customer code.
				if (options.isCustomerCardMode()) {
					if (card.getAccountId() != null && !card.getAccountId().isNull()) {
						mode = PromoRules.PromoMatchMode.BY_CUSTOMER_CODE_AND_ACCOUNT_ID;
					} else {
						mode = PromoRules.PromoMatchMode.ALL;
						if (customerCodeMode) {
							mode = PromoRules.PromoMatchMode.BY_CUSTOMER_CODE;
						}
					}
				} else {
					mode = PromoRules.PromoMatchMode.BY_CUSTOMER_CODE;
				}
				modeResolved = true;

				coupons = ruleSet.listCoupons(!this.useCustomerCodeOnly);

				NumberFactory settings = null;
				// The if guards only the try block, so settings stay null unless sales limits are
				// skipped or loaded, while everything from the group read onward always runs. A
				// failure here is rewrapped with a localized message and handled by the catch
				// below.
				if (this.skipSalesLimits || this.loadSalesLimits)
					try {
						settings = ruleSet
								.buildSettings(account.getCode(), account.getId());
					} catch (Exception ex) {
						throw new Exception(
								LoyaltyMessages.getInstance().getText("TDefaultLoyaltyService.Blad_odczytu_limitow_sprzedazy"), ex);
					}
					param = account.getGroup();
					boolean value = false;
					if (useLinkedAccount && card.isValid()) {
						int avalue = card.getDiscountValue();
						if (avalue != -1) {
							value = true;
						}
					}
					// The rate is looked up by code when a linked card has a discount value or the
					// account group is zero; otherwise the group itself is the rate. The code is
					// the card's discount value when linked, valid, set and online, else the card
					// type in customer-card mode, else the account level if the group is zero,
					// else 0.
					if (value || param.compareTo2(Amounts.ZERO) == 0) {
						boolean useAccountLevel = false;
						int hi = 0;
						value = useLinkedAccount;
						if (value && card.isValid() && card.getDiscountValue() != -1 && !options.isOffline()) {
							hi = card.getDiscountValue();								
						} else if (options.isCustomerCardMode()) {
							hi = card.getCardType();
						} else {
							useAccountLevel = param.compareTo2(Amounts.ZERO) == 0;
						}
						
						try {
							int groupCode = hi;
							// useAccountLevel is true only on the last branch with a zero group, in which case
							// the account level is used instead of hi.
							if (useAccountLevel) {
								groupCode = account.getLevel();
							}
							
							param = ruleSet.loadByCode(groupCode).getDiscountRate();
						} catch (Exception ex) {
							// A failed lookup keeps the group as the rate; it is logged only for a
							// linked, valid card with a discount value while online.
							value = useLinkedAccount;
							if (value && card.isValid()) {
								int avalue = card.getDiscountValue();
								if (avalue != -1 && !options.isOffline()) {
									logger.logWithCause(Level.SEVERE, ex
										.getMessage(), ex);
								}
							}
						}
					}

					return new LoyaltyCustomerSession(card, account.getName(),
						param, rulesTable, luckyDays, mode, currency, true, accountExpiry, sendToFiscal, coupons, settings, account
								.getMaxCards(), birthdays, anniversaries, this.settings, logger, ruleSet, skipSalesLimits, loadSalesLimits, basket, ruleItems, customerId, reverse, this.useCustomerCodeOnly, false, options, strict);							
					
			} catch (Exception e) {
				Rule[] ordered_coupons = coupons;
				// With useCustomerCodeOnly in customer-card mode, coupons are listed again and
				// only summary, amount, line-points and rounded rules are kept; if that fails, the
				// earlier list is restored.
				if (this.useCustomerCodeOnly && options.isCustomerCardMode()) {
					try {
						ordered_coupons = ruleSet.listCoupons(false);
						List<Rule> ulist = new ArrayList<Rule>();
						for (int i = 0; i < ordered_coupons.length; i++) {
							if (ordered_coupons[i] instanceof SummaryRule 
								|| ordered_coupons[i] instanceof AmountRule 
								|| ordered_coupons[i] instanceof LinePointsRule
								|| ordered_coupons[i] instanceof RoundedRule) {
								ulist.add(ordered_coupons[i]);
							}
						}
						ordered_coupons = ulist.toArray(new Rule[ulist.size()]);
					} catch (Exception ex) {
						ex.printStackTrace();
						ordered_coupons = coupons;
					}
				}
				// A card with a discount value, or a recognized card, still gets a usable session
				// with no account name or sales-limit settings. Its rate comes from its discount
				// code, or is zero for a recognized card. If this also fails, the error is logged
				// and the error session below is returned.
				if (card.getDiscountValue() != -1 || ( card.isRecognized()  )) {
					try {						
						if (card.getDiscountValue() != -1) param = ruleSet.loadByCode(card.getDiscountValue()).getDiscountRate();
						else if (card.isRecognized()) param = Amounts.ZERO;
						// A mode set before the failure is kept; otherwise it becomes ALL, or
						// BY_CUSTOMER_CODE under customerCodeMode.
						if (!modeResolved) {
							if (!customerCodeMode) mode = PromoRules.PromoMatchMode.ALL;
							else mode = PromoRules.PromoMatchMode.BY_CUSTOMER_CODE;
						}
						return new LoyaltyCustomerSession(card, "", param, rulesTable, luckyDays, mode, currency, true,card.getExpiryDate() , sendToFiscal, ordered_coupons, null,-1, birthdays, anniversaries, settings, logger, ruleSet, skipSalesLimits, loadSalesLimits, basket, ruleItems, customerId, reverse, this.useCustomerCodeOnly, false, options, strict);	
					} catch (Exception ex) {
						logger.logWithCause(Level.SEVERE, ex.getMessage(), ex);
					}
				} 
				// Last resort: a session built from the card and the original exception e, with
				// the unfiltered coupon list.
				return new LoyaltyCustomerSession(card, currency, 
					null, sendToFiscal, coupons, e, this.settings, logger, ruleSet, this.skipSalesLimits, this.loadSalesLimits, strict, basket, ruleItems, customerId, reverse, this.useCustomerCodeOnly, this.options, mode);
			}
		}
	}
	
	@Override
	public LoyaltySession getResponse() throws RuleException {
		Rule[] ddi = new Rule[0];
		SplitContext[] rulesTable = new SplitContext[0];
		PromoRules[] luckyDays = new PromoRules[0];
		// Cardless sessions are allowed only in card-only, anonymous or print-enabled mode; any
		// other configuration throws a RuleException with a localized message.
		if (options.isCardOnly() || options.isAnonymousMode() || options.isPrintEnabled()) {
		} else {
			throw new RuleException(LoyaltyMessages.getInstance().getText("TDefaultLoyaltyService.Tryb_pracy_bez_karty_klienta_nie_jest_obslugiwany"));
		}
		PromoRules[] birthdays = new PromoRules[0];
		PromoRules[] anniversaries = new PromoRules[0];

		return new LoyaltyCustomerSession(null, "", Amounts.ZERO, 
				rulesTable, luckyDays, PromoRules.PromoMatchMode.ALL, currency, true, null, sendToFiscal, ddi, null, -1, birthdays, anniversaries, settings, logger, ruleSet, skipSalesLimits, loadSalesLimits, basket, ruleItems, customerId, reverse, this.useCustomerCodeOnly, false, options, true);
	}

	@Override
	public String getStatus() {
		return "DefaultLoyalty";
	}

	@Override
	public void sendItemRange(Coupon[] ranges,
			int initialDocumentSeq, int docType) throws CouponException {
		// An empty array returns before the basket is checked; a disabled basket rejects the whole
		// batch.
		if (ranges.length == 0) return;
		if (!this.basket.isEnabled()) 
			throw new CouponException(
					LoyaltyMessages.getInstance().getText("TDefaultLoyaltyCustomerSession.Drukarka_fiskalna_nie_obsluguje_wydruku_kuponow"),false
				);
		for (Coupon range: ranges) {			
			// Null coupons and those without a positive amount are skipped. Each other coupon is
			// applied with the provider level as a string and logged; docType 31 is labelled as a
			// VAT invoice and any other value as a receipt.
			if (range == null || !range.getAmount().isPositive()) continue;
			if (this.basket != null ) {
				CouponProcessor proc = this.basket;				
				proc.applyCoupon(range,""+level);
				logger.log(Level.INFO, "[PC-Loyalty] Wydruk kuponu rabatowego o warto\u015bci: "+range.getAmount() + 
						" dla "+(docType == 31 ? "faktury VAT" : "paragonu")+ " o numerze systemowym: "+initialDocumentSeq);
			}
		}
	}

	@Override
	public void setFlag(String tag) {
		this.cardNumber = tag;
	}
	
}
