/*
 * Applies gift promo rules to the lines of a loyalty ticket and charges the gift's price
 * difference in loyalty points. chooseGift pairs every ticket line with every rule and sends
 * matching pairs to applyGiftRule. applyGiftRule rounds the issued amount, sets a target price,
 * and checks the card's points against the cost. It may then lower the amount or compute a top-up
 * price, and it appends a negative points transfer to dataList. Each call returns a GiftStatus,
 * and when several rules apply the status of the last one applied is returned.
 */
package loyalty;

import java.util.ArrayList;
import java.util.logging.Level;

import app.db.result.Identifier;
import app.db.result.UdrException;
import app.loyalty.LoyaltyTicket;
import app.loyalty.PromoRules;
import app.loyalty.RuleException;
import app.loyalty.RuleFailureException;
import app.loyalty.SplitRule;
import app.session2.ObjectFactory;
import app.session2.SaleDocument;
import decimal.Amounts;
import decimal.Decimal;
import io.printer.connection.AppLogger;

public class DefaultLoyaltyFunctions {

	/**
	 * Result of chooseGift: the first constant is the default when nothing applies, and the others
	 * record whether the amount was rounded, lowered by the code, or paid for with a top-up.
	 */
	public enum GiftStatus {
		BRAK_NIE_ZAAKCEPTOWANY_PREZENT,
		BRAK_ZAAKCEPTOWANY_PREZENT,
		ILOSC_NIE_CALKOWITA_TYLKO_ZAOKRAGLONO,
		ILOSC_NIE_CALKOWITA_ZAOKRAGLONO_LUB_OBNIZONO,
		ILOSC_CALKOWITA_PROGRAM_JA_OBNIZYL,
		ILOSC_POJEDYNCZA_WYKORZYSTANO_DOPLATE,
		ILOSC_POJEDYNCZA_WYKORZYSTANO_DOPLATE_I_ZAOKRAGLONO
	}

	/**
	 * A rule with no SplitRule lines applies to every line, prepaid ones included. A rule with
	 * lines applies only to non-prepaid lines whose identifier compares equal to a split rule's
	 * product, once per matching split rule. An empty ticket returns the default status without
	 * error.
	 */
	public static GiftStatus chooseGift(LoyaltyTicket ticket, ArrayList<PromoRules> promoRules, ArrayList<SaleDocument> dataList, Identifier acc,  AppLogger log) throws RuleException {
		GiftStatus gs = GiftStatus.BRAK_NIE_ZAAKCEPTOWANY_PREZENT;
		boolean ok = false;
		for (int i = 0; i < ticket.getLineCount(); ++i) {
			for (PromoRules gpr : promoRules) {
				if (gpr.getLines().size() == 0) {
					gs = applyGiftRule(ticket, dataList, i, gpr, acc, log);
					ok = true;
					// Skips the split-rule loop, which would have nothing to iterate for this
					// rule.
					continue;
				}
				for (SplitRule splitRule : gpr.getLines()) {
					try {
						if (!ticket.isLinePrepaid(i) && ticket.getLineIdentifier(i).compareTo(splitRule.getProduct()) == 0) {
							gs = applyGiftRule(ticket, dataList, i, gpr, acc, log);
							ok = true;
						}
					} catch (UdrException e) {
						// A failed line lookup is printed, and the scan goes on with the next
						// split rule.
						e.printStackTrace();
					}
				}
			}
		}
		if (!ok) {
			if (ticket.getLineCount() != 0) {
				throw new RuleFailureException(LoyaltyMessages.getInstance().getText("TDefaultLoyaltyFunctions.Wybrany_produkt_nie_znajduje_sie_na_liscie_produktow_dostepny_dla_reguly_fiskalnego_wydania_prezentu"));
			}
		}
		return gs;
	}

	/**
	 * Works on line i: amount is the value from getLineOriginalPrice, price is net price minus the
	 * rule's target price, and cost is price × discount value × amount in points.
	 */
	private static GiftStatus applyGiftRule(final LoyaltyTicket ticket, ArrayList<SaleDocument> dataList, int i, PromoRules gpr, Identifier acc, AppLogger log) throws RuleException {

		int ruleType = gpr.getStatus();
		// Status 1 selects the top-up branch below; any other value selects the branch that lowers
		// the amount.
		boolean isSingleSellOfGift = ruleType == 1 ? true : false;
		Decimal acceptableAmount = Amounts.copyOf(ticket.getLineOriginalPrice(i));
		boolean dataOK = true;
		GiftStatus gs = GiftStatus.BRAK_NIE_ZAAKCEPTOWANY_PREZENT;
		if (!ticket.getLineOriginalPrice(i).isInteger()) {
			// Amounts below 1 round up and others round down, so 0.4 becomes 1 and 2.7 becomes 2;
			// the ticket line is written back only in some branches below.
			acceptableAmount = Amounts.copyOf(acceptableAmount.setScale(0, acceptableAmount.compareTo2(Amounts.ONE) == -1 ? Decimal.Rounding.UP : Decimal.Rounding.DOWN));
			gs = GiftStatus.ILOSC_NIE_CALKOWITA_TYLKO_ZAOKRAGLONO;
		}

		Decimal acceptablePrice = gpr.getReducedAmount();
		if (acceptablePrice.isZero() || acceptablePrice.isNegative()) {
			// A non-positive reduced amount becomes 0.01, so the target price always stays above
			// zero.
			acceptablePrice = Amounts.parse("0.01");

		}
		Decimal price = ticket.getLineNetPrice(i).subtract(acceptablePrice);
		if (price.compareTo2(Amounts.ZERO) == 1) {
			Decimal cost = null;
			// Without a ticket address, no points are checked, dataOK stays false, and no transfer
			// or max discount is recorded.
			if (ticket.getAddress().length() > 0) {
				Decimal bonus = gpr.getDiscountValue();
				// getZeroAmount serves as the available point balance in every comparison below.
				Decimal myPoins = ticket.getZeroAmount();
				Decimal minCost = price.multiply(bonus.setScale(0, Decimal.Rounding.UP));
				cost = price.multiply(bonus);
				// With a price of 24.99, a bonus of 10 and an amount of 2, this gives 249.9 × 2 =
				// 499.8, rounded up to 500. minCost is the one-unit cost using the bonus rounded
				// up.
				cost = cost.multiply(acceptableAmount).setScale(0, Decimal.Rounding.UP);

				if (myPoins.compareTo2(cost) == -1) {
					if (isSingleSellOfGift) {
						//spr czylm moze byc dokonany doplata
						Decimal minimumPrice = gpr.getMinAmount();
						// The net price must be strictly above the rule's minimum amount.
						if (ticket.getLineNetPrice(i).compareTo2(minimumPrice) < 1) {
							throw new RuleFailureException("Dopłata do jednej sztuki jest niemożliwa, cena detaliczna prezentu jest niższa od ceny pozwalającej na dopłate.");
						}

						//spr czy starczy punktów dla tego jednego produktu
						if (myPoins.compareTo2(bonus.multiply(minimumPrice)) < 0) {
							throw new RuleFailureException("Na karcie jest zbyt mało punktów lojalnościowych do dokonania dopłaty.");
						}

						// The rounded amount must be exactly 1.
						if (acceptableAmount.compareTo2(Amounts.ONE) != 0) {
							throw new RuleFailureException("Dopłata do fiskalnego wydania prezentu możliwa jest tylko wtedy gdy prezent wydawany jest w ilości równej 1.");
						}

						//obliczyc cene produktu
						acceptablePrice = bonus.multiply(ticket.getLineNetPrice(i)).subtract(myPoins).divide(bonus, 2, Decimal.Rounding.HALF_DOWN);
						// The check fails when the balance covers nothing, that is when the result
						// is not below the net price.
						if(acceptablePrice.compareTo2(ticket.getLineNetPrice(i)) >= 0) {
							throw new RuleFailureException("Cena prezentu fiskalnego jest nieprawidłowa.");
								
						} 
						cost = ticket.getLineNetPrice(i).subtract(acceptablePrice);
						cost = cost.multiply(bonus);
						
						cost = Amounts.copyOf(cost);
						
						if (gs == GiftStatus.ILOSC_NIE_CALKOWITA_TYLKO_ZAOKRAGLONO) {
							// Writes the rounded amount back to the line only when rounding
							// happened.
							ticket.setLinePrice(i, acceptableAmount);
							gs = GiftStatus.ILOSC_POJEDYNCZA_WYKORZYSTANO_DOPLATE_I_ZAOKRAGLONO;
						} else {
							gs = GiftStatus.ILOSC_POJEDYNCZA_WYKORZYSTANO_DOPLATE;
						}
					} else {
						// The balance must cover at least one unit, or the attempt is logged and
						// rejected.
						if (myPoins.compareTo2(minCost) < 0) {
							log.log(Level.WARNING, "Prezent fiskalny " + ticket.getLineName(i) + " wymaga " + cost.toString() + " punktów lojalnościowych. Na karcie jest zbyt mało punktów lojalnościowych");
							throw new RuleFailureException("Na karcie kliencia jest niewystarczająca ilość do wydania tego prezentu.");
						}

						Decimal giftCost = price.multiply(bonus).setScale(0, Decimal.Rounding.UP);
						// With 250 points per unit and a balance of 620, avail is 2, so the line
						// gets amount 2 and cost is 500. avail can be 0 when minCost is below
						// giftCost.
						Decimal avail = myPoins.divide(giftCost, 0, Decimal.Rounding.DOWN);
						ticket.setLinePrice(i, avail);
						cost = giftCost.multiply(avail);
						if (gs == GiftStatus.ILOSC_NIE_CALKOWITA_TYLKO_ZAOKRAGLONO) {
							gs = GiftStatus.ILOSC_NIE_CALKOWITA_ZAOKRAGLONO_LUB_OBNIZONO;
						} else {
							gs = GiftStatus.ILOSC_CALKOWITA_PROGRAM_JA_OBNIZYL;
						}
					}
				} else {
					// The balance covers the full cost: the status becomes accepted, or the status
					// keeps its rounding value and the rounded amount is written back.
					if (gs == GiftStatus.BRAK_NIE_ZAAKCEPTOWANY_PREZENT) {
						gs = GiftStatus.BRAK_ZAAKCEPTOWANY_PREZENT;
					} else if (gs == GiftStatus.ILOSC_NIE_CALKOWITA_TYLKO_ZAOKRAGLONO) {
						ticket.setLinePrice(i, acceptableAmount);
					}
				}
			} else {
				dataOK = false;
			}

			if (dataOK) {
				ticket.setLineMaxDiscount(i, acceptablePrice);
				// The cost is rounded half-up to whole points and negated, so the transfer deducts
				// points from account acc.
				dataList.add(ObjectFactory.createTransfer(gpr.getProduct(), cost.roundHalfUp(0).negate(), PromoRules.PromoRuleType.Regula_FiskalneWydaniePrezentu, acc));
			}
		} else {
			// The message shows the rule's own reduced amount, not the 0.01 substitute.
			throw new RuleFailureException(LoyaltyMessages.getInstance().getText("TDefaultLoyaltyFunctions.Jako_prezent_moze_zostac_wybrany_produkt_o_cenie_wyszej_badz_rownej") + gpr.getReducedAmount().formatWithDigits(2));
		}
		return gs;
	}

}
