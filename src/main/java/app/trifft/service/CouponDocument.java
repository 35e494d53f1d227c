/*
 * Connects a remote loyalty service to the sales-document promo framework by extending
 * AbstractPromoProcessor. The constructors store the member response passed in (couponInfo), the
 * gateway and an activation flag, partly in inherited fields. listEntries takes a snapshot of the
 * receipt items into pendingItems; refreshRules then sends the receipt with that snapshot and, on
 * success, fetches fresh card data into cardInfo2, which calculate wraps in a PointsProvider, so
 * listEntries should run before refreshRules. getWarnings fetches the activated coupon codes and
 * keeps the response in a static field that resolveCode queries. Several promo hooks return empty
 * arrays or do nothing.
 */
package app.trifft.service;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

import app.catalog.CardFormatList;
import app.customer.CustomerCard;
import app.db.result.Identifier;
import app.loyalty.AbstractPromoProcessor;
import app.loyalty.DiscountOption;
import app.loyalty.LoyaltyTicket;
import app.loyalty.PrintListener;
import app.loyalty.RuleContext;
import app.loyalty.RuleService;
import app.loyalty.RuleValue;
import app.loyalty.SplitSource;
import coupon.Coupon;
import datetime.CalendarDate;
import document.display.DocumentManager;
import io.printer.connection.AppLogger;
import model.CouponsResponse;
import model.MemberResponse;
import model.StatusResponse;

/**
 * Obsługa kart i kuponów systemu Trifft w dokumencie sprzedaży.
 */
public class CouponDocument extends AbstractPromoProcessor {

	/**
	 * Listener handed in by the constructors; it is protected, so subclasses can reach it.
	 */
	protected PrintListener state = null;

	/** Klient API serwisu Trifft. */
	private TrifftGateway service = null;

	/**
	 * Member response from the second constructor; its request id drives every gateway call here,
	 * and getSessionSettings reports it as connected card points.
	 */
	private MemberResponse couponInfo = null;

	/**
	 * Card data that refreshRules fetches after a successful receipt submission; it is null until
	 * then and is passed to PointsProvider together with couponInfo.
	 */
	private MemberResponse cardInfo2 = null;

	/** Ostatni wynik rozliczenia dokumentu przez Trifft. */
	private StatusResponse ruleResult = null;

	/** Pozycje dokumentu z ostatniego wywołania {@link #listEntries}. */
	private List<DocumentManager.ReceiptItem> pendingItems = new ArrayList<DocumentManager.ReceiptItem>();

	/**
	 * Passed to processReceipt as the discount flag.
	 */
	private boolean useDiscount = false;

	private String reason = "";

	/**
	 * Codes from the last coupon fetch that returned a response; null until then, and left
	 * unchanged when a fetch fails.
	 */
	private ArrayList<String> activatedCodes = null;

	/**
	 * Static, so resolveCode works without an instance; each getWarnings fetch overwrites it for
	 * all instances, even with null.
	 */
	private static CouponsResponse codeResolver = null;

	/**
	 * Gives the superclass nulls for the card, discount and other values that the longer
	 * constructor fills in afterwards; isConnected reports activated, stored as the applied flag.
	 */
	public CouponDocument(AppLogger logger, RuleService ruleService, RuleService.RuleHandle[] handles, boolean allowLongString, boolean offlineConnection, Exception excError, PrintListener state, TrifftGateway trifftService, boolean activated) {
		super(null, logger, ruleService, null, handles, allowLongString, offlineConnection, excError, null);
		this.state = state;
		this.service = trifftService;
		this.applied = activated;
	}

	public CouponDocument(CustomerCard cardInfo1, LoyaltyTicket.DiscountError dc, PrintListener state, CalendarDate today, int schemesIndex, AppLogger logger, RuleService ruleService, RuleService.RuleHandle[] handles, boolean allowLongString, boolean bestEffortMode, boolean offlineConnection, TrifftGateway trifftService, boolean activated, MemberResponse cardInfo)
	{
		// Chains with no stored error, then fills the inherited card, discount, scheme index and
		// date fields.
		this(logger, ruleService, handles, allowLongString, offlineConnection, null, state, trifftService, activated);
		this.selectedIndex = schemesIndex;
		this.cardInfo = cardInfo1;
		this.secondaryResult = dc;
		this.applied = activated;
		this.discountDate = today;
		this.couponInfo = cardInfo;
		// Only in best-effort mode, and only when every link from the response to the display name
		// is non-null, does the name become the status text.
		if (bestEffortMode && cardInfo != null && cardInfo.getMember() != null && cardInfo.getMember().getDisplayName() != null)
			this.statusText = cardInfo.getMember().getDisplayName();
	}

	/**
	 * Returns null for a null or empty code, or before getWarnings has stored any response;
	 * otherwise the stored response does the lookup.
	 */
	public static String resolveCode(String code) {
		if (codeResolver == null || code == null || code.isEmpty())
			return null;
		return codeResolver.findCouponId(code);
	}

	private String buildTextLines(DocumentManager paragon, boolean test) {
		return "";
	}

	/**
	 * Always returns an empty array.
	 */
	@Override
	public Coupon[] getProducts() {
		ArrayList<Coupon> coupons = new ArrayList<Coupon>();
		return coupons.toArray(new Coupon[coupons.size()]);
	}

	@Override
	public boolean isConnected() {
		return applied;
	}

	@Override
	public void prepareReceipt(LoyaltyTicket paragon) {

	}

	/**
	 * Always returns an empty array.
	 */
	@Override
	public Coupon[] getRewards() {
		ArrayList<Coupon> coupons = new ArrayList<Coupon>();
		return coupons.toArray(new Coupon[coupons.size()]);
	}

	@Override
	public void refreshReceipt(boolean test, DocumentManager paragon) {

	}

	@Override
	public DocumentManager.ItemState buildOption(LoyaltyTicket paragon) {
		// The option is built with true; if construction throws, the catch returns one built with
		// false.
		try {
			return new DiscountOption(true, false, "");
		}
		catch (Exception e) {
			e.printStackTrace();
			return new DiscountOption(false, false, "");
		}
	}

	@Override
	public void setLoyaltyListener(CardFormatList formaty) {

	}


	@Override
	public List<Object> listEntries(DocumentManager.ReceiptItems paragon) {
		// Clearing first keeps items from an earlier receipt out of the next refreshRules call.
		pendingItems.clear();
		for (int i = 0; i < paragon.getItems().length; i++)
			pendingItems.add(paragon.getItems()[i]);

		List<Object> items = new ArrayList<>();
		// Each item, in receipt order, is wrapped in a RuleContext with a true flag and empty
		// text.
		for (DocumentManager.ReceiptItem item : pendingItems)
			items.add(new RuleContext(item, true, ""));

		return items;
	}

	@Override
	public void loadReceipt(DocumentManager paragon)
	{

	}

	@Override
	public SplitSource calculate(Identifier cardIdOverride, DocumentManager paragon) {
		// cardInfo2 is still null if refreshRules has not yet succeeded; null is returned only
		// when construction throws.
		try {
			return new PointsProvider(logger, couponInfo, cardInfo2);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * With no card, the card code falls back to an empty string; with no member data, a
	 * placeholder response with id -1 and an empty JSON object stands in.
	 */
	@Override
	public RuleValue getSessionSettings() {
		// Bez danych karty z serwisu zwracana wartosc jest oznaczona jako niepolaczona
		if (couponInfo != null)
			return new CardPoints(couponInfo, cardInfo != null ? cardInfo.getCardCode() : "", true);
		else
			return new CardPoints(new MemberResponse(-1, new JSONObject(), cardInfo != null ? cardInfo.getCardCode() : ""), cardInfo != null ? cardInfo.getCardCode(): "", false);
	}


	@Override
	public ArrayList<String> getWarnings() {
		try {
			// A fetch happens only when member data exists; otherwise the codes from an earlier
			// call, or null, are returned.
			if (couponInfo != null) {
				CouponsResponse resp = service.fetchCouponInfo(couponInfo.getRequestId());
				// Stored before the null check, so a null response also makes resolveCode return
				// null.
				codeResolver = resp;

				if (resp != null)
					activatedCodes = resp.toJson();
			}
		} catch (ServiceException | RejectedOperationException ex) {
			// Both failure types are logged and swallowed, and the method returns the earlier
			// codes.
			logger.log(Level.WARNING, "Blad podczas pobierania kodow aktywowanych regul");
			logger.log(Level.WARNING, ex.getMessage());
			ex.printStackTrace();
		}
		return activatedCodes;
	}


	public boolean isActivated() {
		// True only when a card was supplied and the activation flag is set.
		return cardInfo != null && applied;
	}

	public void refreshRules(DocumentManager paragon) {
		// Invoices are skipped, so neither the receipt nor the card data is sent or refreshed.
		if(paragon.isNotInvoice()){
			// Sends the items last captured by listEntries, and passes true for the
			// offlineConnection flag, which processReceipt requires before it sends anything.
			ruleResult = service.processReceipt(true, paragon, pendingItems, useDiscount, couponInfo);
			// Card data is refreshed only after a successful submission; a failed refresh is
			// printed and the previous cardInfo2 is kept.
			if (ruleResult != null && ruleResult.isSuccess())
				try {
					cardInfo2 = service.fetchCardInfo(couponInfo.getRequestId());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			buildTextLines(paragon, true);
		}
	}
}
