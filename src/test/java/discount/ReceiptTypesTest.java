package discount;

import static org.junit.Assert.assertEquals;

import decimal.Amounts;
import decimal.Decimal;
import org.junit.Test;

public class ReceiptTypesTest {

    private static String s(Decimal d) {
        return d.format("0.00");
    }

    @Test
    public void percentDiscountOnLine() {
        // 20% off two items at 10.00, minimum price 5.00: 8.00 each, 16.00 for the line.
        DiscountResult r = ReceiptTypes.calculateDiscount(Amounts.parse("20"), Amounts.parse("10.00"),
                Amounts.parse("5.00"), Amounts.parse("2"), ReceiptTypes.DiscountType.DISCOUNT_IN_PRICE);
        assertEquals("16.00", s(r.getDiscount()));
        assertEquals("4.00", s(r.getNet()));
        assertEquals("20.00", s(r.getGross()));
    }

    @Test
    public void percentDiscountStopsAtMinimumPrice() {
        // 50% off 10.00 would go below the minimum price 6.00: the rate is cut to 40%.
        DiscountResult r = ReceiptTypes.calculateDiscount(Amounts.parse("50"), Amounts.parse("10.00"),
                Amounts.parse("6.00"), Amounts.parse("1"), ReceiptTypes.DiscountType.DISCOUNT_IN_PRICE);
        assertEquals("6.00", s(r.getDiscount()));
        assertEquals("40.00", s(r.getGross()));
    }
}
