/*
 * Describes a promotion rule as the loyalty code reads it: priority, identity, the codes, lines
 * and options it covers, usage limits and amounts. The nested types supply the match mode kept by
 * AbstractPromoProcessor, a handler through which amounts are written back, and the rule type
 * enum. Because PromoRuleType implements LoyaltyTicket.DiscountTag, a rule type can be passed
 * wherever a discount tag is expected, such as the rule argument of PromoDiscount.
 */
package app.loyalty;

import app.db.result.Identifier;
import datetime.CalendarDate;
import decimal.Decimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public interface PromoRules {

    /**
     * AbstractPromoProcessor starts with NONE and then takes the mode passed to its constructor.
     */
    static enum PromoMatchMode {
        NONE, BY_CARD_CODE, BY_CARD_TYPE, BY_CUSTOMER_CODE, BY_CUSTOMER_CODE_AND_ACCOUNT_ID, ALL
    };

    /**
     * PromoSource exposes one of these through getAmountHandler; setters cover balance, discount,
     * remaining amount and the auto-apply flag.
     */
    public interface PromoAmountHandler {

        void setBalance(Decimal amount);

        Decimal getBalance();

        /**
         * @return the maxAmounts
         */
        Decimal getMaxAmount();

        /**
         * @return the ref
         */
        Identifier getProductRef();

        void setDiscount(Decimal discount);

        void setApplied(boolean bAutoApply);

        void setRemaining(Decimal remAmount);

    }

    /**
     * Typ reguły promocyjnej.
     */
    public enum PromoRuleType implements LoyaltyTicket.DiscountTag {
        /**
         * Constant order fixes each value's ordinal, so inserting a value in the middle shifts the
         * ordinals of all later ones. AbstractPromoProcessor.selectEligibleItems checks
         * SaleDocument kinds against a set of these values from AbstractRule.mplatformRules().
         */
        NotDefined,
        Regula_FiskalneWydaniePrezentu,
        Regula_Rabat_na_najtansze,
        Regula_Towary_plus_gratis,
        Regula_Wielopak,
        Regula_RabatOdWartosciPar,
        Regula_RabatOdIlosciTow,
        Regula_KuponKwotowyEmisja,
        Regula_KuponKwotowyRealizacja,
        Regula_KuponProcentowyEmisja,
        Regula_KuponProcentowyRealizacja,
        Regula_ZestawZaKwote,
        Regula_BonKwotowyEmisja,
        Regula_BonKwotowyRealizacja,
        Regula_KomunikatDlaKasjera,
        Regula_KomunikatDlaKlienta,
        Regula_KuponPunktowy,
        Regula_BonPunktowy,
        Regula_RabatZaPunkty,
        Regula_PlatnoscPunktami,
        Regula_SprzedazLimitowanaNaSklep,
        Regula_SprzedazLimitowanaNaKonto,
        Regula_KuponKwotowyOnlineEmisja,
        Regula_KuponKwotowyOnlineRealizacja,
        Regula_MPlatform_OkresowaObnizka,
        Regula_MPlatform_Procentowa,
        Regula_MPlatform_PromosztukaZaCene,
        Regula_MPlatform_PromosztukaZProduktem,
        Regula_MPlatform_ZestawWirtualny,
        Regula_MPlatform_Promo_MIX,
        Regula_MPlatform_RAD3
    };

    /**
     * Pobiera przypisaną liczbę priorytetu reguły.
     * @return zwraca priorytet promocji
     */
    int getPriority();

    boolean isStopProcessing();

    String getStoreId();

    /**
     * Pobiera przypisaną nazwę reguły promocji.
     * @return zwraca nazwę promocji
     */
    String getPromoName();

    /**
     * Zwraca nazwę promocji.
     */
    String getName();

    int getRuleCount();

    String getRuleCode();

    String getRuleId();

    /**
     * Zwraca typ reguły promocyjnej.
     *
     * @return zwraca typ reguły promocyjnej
     */
    PromoRuleType getRuleType();

    boolean isEligible();

    boolean applyRule(PromoRuleType type, ArrayList<String> codes);

    SplitRule findItemByCode(String code);

    Set<Integer> getLineNumbers();

    ArrayList<SplitRule> getLines();

    HashSet<String> getAllCodes();

    HashSet<String> getAllowedCodes();

    HashSet<String> getExcludedCodes();

    HashSet<String> getCardCodes();

    RuleOption getItemAt(int index);

    String getCouponCode();

    boolean isActive();

    Identifier getProduct();

    /**
     * Returns a boxed Integer, so unlike getQuantityLimit and getMaxUses the result can be null.
     */
    Integer getLimit();

    ArrayList<RuleOption> getItems();

    int getQuantityLimit();

    /**
     * This getter and the four after it return CalendarDate rather than Decimal, so
     * implementations must supply date values here.
     */
    CalendarDate getTotalAmount();

    CalendarDate getPointsAmount();

    CalendarDate getAmountSum();

    CalendarDate getRemainingAmount();

    CalendarDate getCouponAmount();

    Decimal getDiscountValue();

    Decimal getReducedAmount();

    String getDescription();

    int getStatus();

    /**
     * zwraca maksymalną liczbę wykorzystań reguły promocyjnej
     */
    int getMaxUses();

    /**
     * zwraca aktualną liczbę wykorzystań reguły promocyjnej
     */
    int getUsedCount();

    /**
     * Sprawdza czy promocja nie została w pełni wykorzystana
     *
     * @param sum
     * @return true jeśli promocja nie przekroczyła limitu
     */
    boolean isWithinLimit(CalendarDate sum);

    /**
     * Takes the same CalendarDate argument as isWithinLimit.
     */
    boolean canRedeem(CalendarDate sum);

    Decimal getMinAmount();

    /**
     * Returns Decimal, like getMinAmount and getDiscountValue.
     */
    Decimal getDiscountAmount();

}
