package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.editor;

import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import app.coupon.emission.CouponUtils;
import app.coupon.emission.EmissionResult;
import app.loyalty.PromoRules;
import app.receipt3.ReceiptEditor;
import app.receipt3.SaleAdapter;
import coupon.Coupon;
import io.printer.connection.Loggers;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Loyalty jobs on the receipt of the sale screen, after the demo cashier logs in: the rules of the
 * shop's database (PointsRule) worked out for the receipt the sale keeps, as the loyalty session
 * runs them (its ticket is the editor's SaleAdapter).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SaleLoyaltyTest {

    private ActivityController<ActivitySale> screen;

    @After
    public void closeScreen() throws InterruptedException {
        GastroSaleScreenTest.closeSale(screen);
    }

    private ActivitySale startSale() throws Exception {
        screen = GastroSaleScreenTest.openSale();
        return screen.get();
    }

    static SQLiteDatabase db() {
        return TAppAndroPos.getInstance().getDbHelper().getWritableDatabase();
    }

    /** The active rules of the database of the given type (as the loyalty session loads them). */
    static PromoRules ruleOf(PromoRules[] rules, PromoRules.PromoRuleType type) {
        for (PromoRules rule : rules)
            if (rule.getRuleType() == type) return rule;
        throw new AssertionError("no rule of type " + type);
    }

    /**
     * Amount coupon emission (rule 1110): 10% of the receipt's value, rounded down to whole zloty,
     * is issued as a coupon named by the rule's name and code options (5, 20).
     */
    @Test
    public void amountCouponRuleIssuesACouponForTheReceipt() throws Exception {
        ActivitySale sale = startSale();
        ReceiptEditor receipt = editor(sale);
        receipt.addItemByCode("5900000000017");
        receipt.addItemByCode("5900000000024");
        receipt.addItemByCode("5900000000024");
        // Number1 0 (no step), Number3 10 (percent), Int3 0 (percent of the amount)
        db().execSQL("INSERT INTO PointsRule (RuleId, Type, Name, Number1, Number3, Int3, Int4, IsActive, Branch, Priority)"
                + " VALUES (71, 1110, 'Kupon 10%', 0, 10, 0, 0, 1, 1, 1)");
        db().execSQL("INSERT INTO PointsRuleParam (RuleId, ParamType, Param2) VALUES (71, 5, 'KUP')");
        db().execSQL("INSERT INTO PointsRuleParam (RuleId, ParamType, Param2) VALUES (71, 20, '7')");
        PromoRules[] rules = TAppAndroPos.getInstance().getDatabase().getAllPriceLevels();
        PromoRules rule = ruleOf(rules, PromoRules.PromoRuleType.Regula_KuponKwotowyEmisja);

        EmissionResult result = CouponUtils.emitAmountCoupons(rule, new SaleAdapter(receipt), rules,
                Loggers.createConsole(), "1");

        List<Coupon> coupons = result.getCoupons();
        assertEquals(1, coupons.size());
        int expected = receipt.getTotal().multiply(decimal.Amounts.fromInt(10))
                .divideHalfUp(decimal.Amounts.HUNDRED, 2).intValue();
        assertEquals(expected, coupons.get(0).getAmount().intValue());
        assertEquals("KUP0007", coupons.get(0).getNumber().substring(0, 7));
    }

    /**
     * Multipack (rule 1003, as the loyalty session runs it through ReceiptFacade): a pack is two of
     * the rule's product (Int1) and takes 1.00 (Number1); three pieces of butter make one pack, so the
     * rule's discount goes on two butter lines, 0.50 each, and on no other line of the receipt, which
     * drops by 1.00 (the pack's discount was -0.01 a line, raising it).
     */
    @Test
    public void multipackRuleDiscountsOnePackOfTheReceipt() throws Exception {
        ActivitySale sale = startSale();
        ReceiptEditor receipt = editor(sale);
        receipt.addItemByCode("5900000000017");
        for (int i = 0; i < 3; i++)
            receipt.addItemByCode("5900000000024");
        db().execSQL("INSERT INTO PointsRule (RuleId, Type, Name, Number1, Int1, IsActive, Branch, Priority)"
                + " VALUES (72, 1003, 'Dwa masla taniej', 1, 2, 1, 1, 1)");
        db().execSQL("INSERT INTO PointsRuleProduct (RuleId, ProductId, Type) VALUES (72, 2, 0)");
        // option 27: the rule also takes lines that carry no discount yet (SaleAdapter.hasLineDiscounts)
        db().execSQL("INSERT INTO PointsRuleParam (RuleId, ParamType, Param1) VALUES (72, 27, 1)");
        PromoRules rule = ruleOf(TAppAndroPos.getInstance().getDatabase().getAllPriceLevels(),
                PromoRules.PromoRuleType.Regula_Wielopak);
        SaleAdapter ticket = new SaleAdapter(receipt);

        app.loyalty.RecalcResult result = allocation.ReceiptFacade.computeResult(rule, ticket,
                new app.session2.ItemPriceMap(ticket), false, Loggers.createConsole());

        assertEquals(1, result.getItems().size());
        assertEquals(0, ticket.getLineDiscounts(0).size());
        assertEquals("0.50", ticket.getLineDiscounts(1).get(0).getDiscountValue().format("0.00"));
        assertEquals("0.50", ticket.getLineDiscounts(2).get(0).getDiscountValue().format("0.00"));
        assertEquals(0, ticket.getLineDiscounts(3).size());
        assertEquals("27.47", receipt.getTotal().format("0.00"));
    }

    /**
     * Multipack with a limit of one pack (option 9) over two products: two bread and two butter
     * make a pack each, but only one pack is discounted on the ticket.
     */
    @Test
    public void multipackLimitHoldsForTheWholeTicket() throws Exception {
        ActivitySale sale = startSale();
        ReceiptEditor receipt = editor(sale);
        for (int i = 0; i < 2; i++) {
            receipt.addItemByCode("5900000000017");
            receipt.addItemByCode("5900000000024");
        }
        db().execSQL("INSERT INTO PointsRule (RuleId, Type, Name, Number1, Int1, IsActive, Branch, Priority)"
                + " VALUES (74, 1003, 'Jeden wielopak', 1, 2, 1, 1, 1)");
        db().execSQL("INSERT INTO PointsRuleProduct (RuleId, ProductId, Type) VALUES (74, 1, 0)");
        db().execSQL("INSERT INTO PointsRuleProduct (RuleId, ProductId, Type) VALUES (74, 2, 0)");
        db().execSQL("INSERT INTO PointsRuleParam (RuleId, ParamType, Param1) VALUES (74, 27, 1)");
        db().execSQL("INSERT INTO PointsRuleParam (RuleId, ParamType, Param2) VALUES (74, 9, '1')");
        PromoRules rule = ruleOf(TAppAndroPos.getInstance().getDatabase().getAllPriceLevels(),
                PromoRules.PromoRuleType.Regula_Wielopak);
        SaleAdapter ticket = new SaleAdapter(receipt);

        app.loyalty.RecalcResult result = allocation.ReceiptFacade.computeResult(rule, ticket,
                new app.session2.ItemPriceMap(ticket), false, Loggers.createConsole());

        assertEquals(1, result.getItems().size());
        assertEquals("23.98", receipt.getTotal().format("0.00"));
    }

    /**
     * Percent coupon realisation (rule 1121): the coupon number given to the receipt (as the coupon
     * dialog sets it) names the rule by its name and code options (PRC, 0008) and carries the percent
     * (00010); the rule takes 10% off every line, and a coupon of another rule is not taken.
     */
    @Test
    public void percentCouponTakesItsPercentOffTheReceipt() throws Exception {
        ActivitySale sale = startSale();
        ReceiptEditor receipt = editor(sale);
        receipt.addItemByCode("5900000000017");
        receipt.addItemByCode("5900000000024");
        db().execSQL("INSERT INTO PointsRule (RuleId, Type, Name, Number1, IsActive, Branch, Priority)"
                + " VALUES (73, 1121, 'Kupon procentowy', 0, 1, 1, 1)");
        db().execSQL("INSERT INTO PointsRuleParam (RuleId, ParamType, Param2) VALUES (73, 5, 'PRC')");
        db().execSQL("INSERT INTO PointsRuleParam (RuleId, ParamType, Param2) VALUES (73, 20, '8')");
        // option 27: the rule also takes lines that carry no discount yet (SaleAdapter.hasLineDiscounts)
        db().execSQL("INSERT INTO PointsRuleParam (RuleId, ParamType, Param1) VALUES (73, 27, 1)");
        PromoRules rule = ruleOf(TAppAndroPos.getInstance().getDatabase().getAllPriceLevels(),
                PromoRules.PromoRuleType.Regula_KuponProcentowyRealizacja);
        SaleAdapter ticket = new SaleAdapter(receipt);
        decimal.Decimal before = receipt.getTotal();

        receipt.setCouponCodes(new String[]{"PRC0009000105"});
        app.loyalty.RecalcResult other = CouponUtils.redeemPercentCoupons(rule, ticket, new app.session2.ItemPriceMap(ticket),
                new app.coupon.emission.CouponCheckResult(receipt.getReceipt().getCoupons().get(0)));
        assertEquals(0, other.getItems().size());
        assertEquals(before, receipt.getTotal());

        receipt.setCouponCodes(new String[]{"PRC0008000105"});
        app.loyalty.RecalcResult result = CouponUtils.redeemPercentCoupons(rule, ticket, new app.session2.ItemPriceMap(ticket),
                new app.coupon.emission.CouponCheckResult(receipt.getReceipt().getCoupons().get(0)));

        assertEquals(1, result.getItems().size());
        assertEquals(before.multiply(decimal.Amounts.fromInt(90)).divideHalfUp(decimal.Amounts.HUNDRED, 2).toString(),
                receipt.getTotal().roundHalfUp(2).toString());
    }
}
