package app.loyalty;

import app.customer.CardFactory;
import app.customer.CustomerCard;
import app.customer.NamedCode;
import app.db.result.Identifier;
import app.pricing.DiscountFactory;
import app.pricing.DiscountSetting;
import app.session2.SaleDocument;
import coupon.CouponProcessor;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import document.display.DocumentManager;
import io.printer.connection.AppLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import obtaria.ObtaRiaClient;
import obtaria.Receipt;
import velmevan.IdFactories;

/**
 * Bazowy procesor promocji.
 *
 * Przechowuje stan procesora, wysyła niefiskalne dokumenty do klienta
 * ObtaRia i przy zakończeniu paragonu usuwa rabaty z pozycji, które nie
 * zostały zachowane.
 */
public abstract class AbstractPromoProcessor implements LoyaltySession {

    protected PrintListener settings = null;
    protected CouponProcessor basket = null;
    protected int selectedIndex = -1;
    protected String statusText = "";
    protected AppLogger logger = null;
    protected boolean active = true;
    protected HashMap<String, LoyaltyTicket.DiscountError> attributes = new HashMap<>();
    /**
     * Starts as an empty NONE discount of zero so reads never see null before a real result is
     * stored.
     */
    protected LoyaltyTicket.DiscountError primaryResult = DiscountFactory.createWithCondition(DiscountSetting.DiscountType.NONE, Amounts.ZERO, LoyaltyTicket.DiscountType.NOT_DEFINED);
    protected LoyaltyTicket.DiscountError secondaryResult = DiscountFactory.createWithCondition(DiscountSetting.DiscountType.NONE, Amounts.ZERO, LoyaltyTicket.DiscountType.NOT_DEFINED);

    protected CalendarDate discountDate = null;
    protected boolean applied = false;
    protected Exception error = null; // Ostatni błąd, jeśli wystąpił
    protected boolean ready = false;
    protected boolean disabled = false;

    protected boolean tentative = false;
    protected boolean locked = false;
    protected PromoRules.PromoMatchMode matchMode = PromoRules.PromoMatchMode.NONE;
    protected AbstractRule.LoyaltyScope scope = AbstractRule.LoyaltyScope.ALL_WITHOUT_LOYALTY_POINT;
    protected CustomerCard cardInfo;
    protected ArrayList<String> warnings = new ArrayList<>();
    protected RuleService ruleSet;
    protected RuleService.RuleHandle[] ruleItems;
    protected boolean skipLoyalty;

    protected boolean reverse;

    /**
     * Konstruktor AbstractPromoProcessor
     *
     * @param settings konfiguracja drukarki/systemu
     * @param logger logger systemowy
     * @param ruleSet zestaw reguł promocyjnych
     * @param basket procesor kuponów
     * @param ruleItems uchwyty reguł
     * @param skipLoyalty flaga pomijania lojalności
     * @param reverse czy to operacja reverse
     * @param error błąd wstępny (jeśli istnieje)
     * @param matchMode tryb dopasowania promocji
     */
    public AbstractPromoProcessor(PrintListener settings, AppLogger logger, RuleService ruleSet, CouponProcessor basket, RuleService.RuleHandle[] ruleItems, boolean skipLoyalty, boolean reverse, Exception error, PromoRules.PromoMatchMode matchMode) {

        this.settings = settings;
        this.logger = logger;
        this.ruleSet = ruleSet;
        this.basket = basket;
        this.ruleItems = ruleItems;
        this.skipLoyalty = skipLoyalty;

        this.reverse = reverse;
        this.error = error;
        this.matchMode = matchMode;
    }

    /**
     * Kończy paragon: usuwa rabaty z pozycji, które nie zostały zachowane,
     * i dezaktywuje procesor.
     *
     * @param input paragon
     * @throws RuleException jeśli wystąpi błąd podczas zakończenia
     */
    @Override
    public void finishReceipt(LoyaltyTicket input) throws RuleException {
        // Line count is read on every pass, so it must stay stable while discounts are removed;
        // only discounts go, never lines.
        for (int index = 0; index < input.getLineCount(); index++) {
            if (!input.isLineDiscounted(index)) {
                input.removeLineDiscount(index);
            }
        }
        // Cleared only after all unkept discounts are removed, so an exception midway leaves the
        // processor active.
        active = false;
    }

    /**
     * Wysyła dokument do klienta ObtaRia, jeśli dokument nie jest fiskalny.
     *
     * @param allowSelect czy wysyłka jest dozwolona
     * @param document dokument do wysłania
     */
    @Override
    public void refreshReceipt(boolean allowSelect, DocumentManager document) {
        // Every failure, including a missing client, is logged as a warning and swallowed so
        // sending never interrupts the sale.
        try {
            ObtaRiaClient drv = ObtaRiaClient.getInstance();
            // Tylko dla dokumentów niefiskalnych
            if (!document.isNotInvoice() && drv != null && allowSelect) {
                applyMarketFeedback(drv, document);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.WARNING, ex.getMessage());
        }
    }

    /**
     * Buduje paragon z dokumentu i wysyła go do klienta ObtaRia.
     *
     * @param drv klient ObtaRia
     * @param order dokument do wysłania
     */
    private void applyMarketFeedback(ObtaRiaClient drv, DocumentManager order) {
        Receipt receipt = new Receipt(order, ruleSet, drv.getReceiptType());
        try {
            Identifier identifier = order.getReceiptIdentifier();
            // The resolved array must hold at least two values; they are passed as the two target
            // numbers of the receipt.
            int[] target = IdFactories.create().toIntArray(identifier);
            drv.sendReceipt(receipt, target[0], target[1]);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.WARNING, ex.getMessage());
        }
    }

    /**
     * Wybiera dokumenty paragonu, których rodzaj należy do reguł MPlatform.
     *
     * @param loyaltyTicket paragon
     * @return lista wybranych dokumentów
     */
    protected ArrayList< SaleDocument> selectEligibleItems(LoyaltyTicket loyaltyTicket) {

        ArrayList< SaleDocument> eligibleDocuments = new ArrayList< SaleDocument>();
        SaleDocument document = null;
        // Only documents whose kind belongs to the MPlatform rule group are kept; order follows
        // the ticket.
        HashSet<PromoRules.PromoRuleType> ruleGroup = AbstractRule.mplatformRules();
        for (Iterator<SaleDocument> it = loyaltyTicket.getSaleDocuments().iterator(); it.hasNext();) {
            document = it.next();
            if (ruleGroup.contains(document.getKind())) {
                eligibleDocuments.add(document);
            }
        }
        return eligibleDocuments;
    }

    /**
     * @return wartość flagi applied
     */
    @Override
    public boolean isConnected() {
        return applied;
    }

    /**
     * @return true jeśli ustawiono dane karty
     */
    @Override
    public boolean isReady() {
        return cardInfo != null;
    }

    /**
     * Zwraca komunikat ostatniego błędu wraz z komunikatami jego przyczyn,
     * oddzielonymi znakiem nowej linii, lub pusty tekst gdy brak błędu.
     *
     * @return komunikat błędu
     */
    @Override
    public String getSessionId() {
        // With no error the result is an empty string; each cause adds one line, e.g. error plus
        // two causes gives three lines.
        String txt = "";
        if (error != null) {
            txt = error.getMessage();
            for (Throwable cause = error.getCause(); cause != null; cause = cause.getCause()) {
                txt += "\n" + cause.getMessage();
            }
        }
        return txt;
    }

    /**
     * Zwraca informacje o kliencie na podstawie danych karty.
     *
     * @return obiekt NamedCode z informacjami o kliencie
     */
    @Override
    public NamedCode getCustomer() {
        if (cardInfo == null) {
            // Without card data an entry with empty codes and the current date is returned instead
            // of null.
            return CardFactory.createCardEntry("", "", DateUtils.now());
        } else {
            // Uses discountDate, which stays null unless a subclass sets it.
            return CardFactory.createCardEntry(cardInfo.getCardCode(), cardInfo.getDisplayCode(), discountDate);
        }
    }

    /**
     * Zapisuje rabat pod podanym kluczem.
     *
     * @param key klucz atrybutu
     * @param value wartość rabatu
     * @param type typ rabatu
     */
    @Override
    public void addDiscount(String key, DiscountSetting value, LoyaltyTicket.DiscountTag type) {
        // A second call with the same key replaces the earlier discount.
        attributes.put(key, DiscountFactory.withCondition(value, type));
    }

    /**
     * Pobiera listę ostrzeżeń.
     *
     * @return lista ostrzeżeń
     */
    public ArrayList<String> getWarnings() {
        return warnings;
    }

    /**
     * Disabled always refuses; in tentative mode only tentative requests pass; otherwise every
     * request is allowed.
     */
    public boolean isAllowed(boolean tentative) {
        if (disabled) {
            return false;
        } else if (this.tentative) {
            return tentative;
        } else {
            return true;
        }
    }

    /**
     * Ustawia listę ostrzeżeń.
     *
     * @param warnings lista ostrzeżeń
     */
    public void setWarnings(ArrayList<String> warnings) {
        // Stores the given list itself, so later changes by the caller are visible here.
        this.warnings = warnings;
    }

    /**
     * Ustawia tryb próbny dla procesora promocji.
     *
     * @param tentative czy aktywować tryb próbny
     */
    public void setTentative(boolean tentative) {
        this.tentative = tentative;
    }
}
