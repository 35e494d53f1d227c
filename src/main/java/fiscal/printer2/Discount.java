/*
 * Holds a receipt discount as a type and an amount, converting between the numeric codes 0, 1 and
 * 2 and the DiscountType values NONE, RATE and VALUE. The constructor decodes a code and typeCode
 * encodes a type back, so the two mappings must stay in step. The name keeps the empty string set
 * at its declaration.
 */
package fiscal.printer2;

import decimal.Amounts;
import decimal.Decimal;
import java.math.BigDecimal;

class Discount implements FiscalPrinter.Discount {

  private FiscalPrinter.DiscountType type = FiscalPrinter.DiscountType.NONE;

  @Override
  public FiscalPrinter.DiscountType getType() {
    return type;
  }

  private Decimal value = Amounts.ZERO;

  @Override
  public Decimal getValue() {
    return value;
  }

  private String name = "";

  @Override
  public String getName() {
    return name;
  }

  static int typeCode(FiscalPrinter.DiscountType value) {
    final int code;

    switch (value) {
    case RATE:
      code = 1;
      break;
    case VALUE:
      code = 2;
      break;
    default:
      code = 0;
      break;
    }

    return code;
  }

  public Discount(int type, BigDecimal value)
  {
    this.value = Amounts.fromDecimal(value);
    switch (type) {
      case 0:
        this.type = FiscalPrinter.DiscountType.NONE;
        break;
      case 1:
        this.type = FiscalPrinter.DiscountType.RATE;
        break;
      case 2:
        this.type = FiscalPrinter.DiscountType.VALUE;
        break;
      // Unknown codes such as 3 or -1 fall back to NONE instead of failing.
      default:
        this.type = FiscalPrinter.DiscountType.NONE;
        break;
    }
  }
}
