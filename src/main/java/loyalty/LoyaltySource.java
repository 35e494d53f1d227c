/*
 * Promo item backed by an optional customer card: its value is looked up through the RuleService
 * by the card's display code, and its code is the card code. Without a card, the value is zero and
 * the code is empty. Name, label, config and log are only stored.
 */
package loyalty;

import app.customer.CustomerCard;
import app.loyalty.AbstractPromoItem;
import app.loyalty.RuleService;
import decimal.Amounts;
import decimal.Decimal;
import io.printer.connection.AppLogger;
import numeric.NumberFactory;

class LoyaltySource extends AbstractPromoItem {

	private String name;
	private String label;
	private AppLogger log;
	private RuleService calculator;
	private NumberFactory config;
	private CustomerCard source;

	public LoyaltySource(CustomerCard rs, String name, String label, RuleService calculator, NumberFactory config, AppLogger log) {
		this.source = rs;
		this.name = name;
		this.label = label;
		this.calculator = calculator;
		this.config = config;
		this.log = log;
	}

	@Override
	public Decimal getValue() {
		if (source == null)
			return Amounts.ZERO;
		return calculator.findValue(source.getDisplayCode());
	}

	@Override
	public String getCode() {
		if(source == null) return "";
		return source.getCardCode();
	}
}
