/*
 * Supplies common Decimal constants and builds Decimal values from Identifier objects.
 */
package numeric;

import app.db.result.Identifier;
import decimal.Decimal;

public interface NumberFactory {

	Decimal zero();

	Decimal one();
	
	Decimal two();

	Decimal fromObject(Identifier value);

	Decimal minusOne();

	Decimal maxValue();

	Decimal ten();

	boolean isExact();

	Decimal fromOther(Identifier v);

}
