package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.editor;
import static pl.com.galnolix.android.andropos.SaleLoyaltyTest.db;
import static pl.com.galnolix.android.andropos.SaleLoyaltyTest.ruleOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import app.coupon.emission.CouponCheckResult;
import app.coupon.emission.CouponUtils;
import app.loyalty.PromoRules;
import app.loyalty.model.OnlineTransactionClient;
import app.receipt.ReceiptItem;
import app.receipt3.Discount;
import app.receipt3.ReceiptEditor;
import app.receipt3.SaleAdapter;
import coupon.Coupon;
import decimal.Amounts;
import io.printer.connection.Loggers;
import loyalty2.PcLoyaltyClient;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.pcloyalty.PcLoyaltyServerStub;

/**
 * The figures the loyalty jobs work out for the receipt of the sale screen (the demo cashier's
 * receipt, its editor's SaleAdapter as the loyalty ticket; a multipack's discount per line:
 * SaleLoyaltyTest): the points an amount rule earns, a coupon's value taken off the lines, a percent coupon's value, and the line values a PC-Loyalty
 * transaction sends to the server. The
 * services themselves stay behind their licence: the engines are called as the loyalty session
 * calls them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class LoyaltyResultsTest {

    private static final String CARD = "2900000000017";

    private ActivityController<ActivitySale> screen;

    @After
    public void closeScreen() throws InterruptedException {
        GastroSaleScreenTest.closeSale(screen);
    }

    /** Bread (4.50) and the given number of butter lines (7.99 each) on the sale screen's receipt. */
    private ReceiptEditor receiptOfBreadAndButter(int butters) throws Exception {
        screen = GastroSaleScreenTest.openSale();
        ReceiptEditor receipt = editor(screen.get());
        receipt.addItemByCode("5900000000017");
        for (int i = 0; i < butters; i++)
            receipt.addItemByCode("5900000000024");
        return receipt;
    }

    /**
     * Amount coupon realisation (rule 1111, a coupon a full 10.00 of the receipt): the coupon of 5 zł
     * given to the receipt (KUP, 0007, value 00005) is spread over the lines by their values, 1.80
     * on the bread and 3.20 on the butter, and the receipt drops from 12.49 to 7.49.
     */
    @Test
    public void amountCouponTakesItsValueOffTheLinesByTheirShare() throws Exception {
        ReceiptEditor receipt = receiptOfBreadAndButter(1);
        db().execSQL("INSERT INTO PointsRule (RuleId, Type, Name, Number1, IsActive, Branch, Priority)"
                + " VALUES (84, 1111, 'Kupon kwotowy', 10, 1, 1, 1)");
        db().execSQL("INSERT INTO PointsRuleParam (RuleId, ParamType, Param2) VALUES (84, 5, 'KUP')");
        db().execSQL("INSERT INTO PointsRuleParam (RuleId, ParamType, Param2) VALUES (84, 20, '7')");
        db().execSQL("INSERT INTO PointsRuleParam (RuleId, ParamType, Param1) VALUES (84, 27, 1)");
        PromoRules rule = ruleOf(TAppAndroPos.getInstance().getDatabase().getAllPriceLevels(),
                PromoRules.PromoRuleType.Regula_KuponKwotowyRealizacja);
        SaleAdapter ticket = new SaleAdapter(receipt);
        receipt.setCouponCodes(new String[]{"KUP0007000055"});
        CouponCheckResult[] coupons = {new CouponCheckResult(receipt.getReceipt().getDiscounts().get(0))};

        promotion.Basket basket = CouponUtils.processCoupons(rule, ticket, false, new app.session2.ItemPriceMap(ticket),
                coupons, Loggers.createConsole());
        promotion.DiscountCalculator.applyDiscounts(basket, ticket, false, rule, new app.session2.ItemPriceMap(ticket));

        assertEquals("1.80", ticket.getLineDiscounts(0).get(0).getDiscountValue().format("0.00"));
        assertEquals("3.20", ticket.getLineDiscounts(1).get(0).getDiscountValue().format("0.00"));
        assertEquals("7.49", receipt.getTotal().format("0.00"));
    }

    /**
     * Percent coupon emission (rule 1120, 10% in Number3): the coupon carries the rule's percent as
     * its amount and a number of the rule's name and code options (PRC, 0008).
     */
    @Test
    public void percentCouponEmissionIssuesACouponOfTheRulesPercent() throws Exception {
        ReceiptEditor receipt = receiptOfBreadAndButter(1);
        db().execSQL("INSERT INTO PointsRule (RuleId, Type, Name, Number1, Number3, Int3, Int4, IsActive, Branch, Priority)"
                + " VALUES (82, 1120, 'Kupon procentowy', 0, 10, 0, 0, 1, 1, 1)");
        db().execSQL("INSERT INTO PointsRuleParam (RuleId, ParamType, Param2) VALUES (82, 5, 'PRC')");
        db().execSQL("INSERT INTO PointsRuleParam (RuleId, ParamType, Param2) VALUES (82, 20, '8')");
        PromoRules[] rules = TAppAndroPos.getInstance().getDatabase().getAllPriceLevels();

        List<Coupon> coupons = CouponUtils.emitPercentCoupons(ruleOf(rules, PromoRules.PromoRuleType.Regula_KuponProcentowyEmisja),
                new SaleAdapter(receipt), rules, Loggers.createConsole(), "PLN").getCoupons();

        assertEquals(1, coupons.size());
        assertEquals(10, coupons.get(0).getAmount().intValue());
        assertEquals("PRC0008", coupons.get(0).getNumber().substring(0, 7));
    }

    /**
     * PC-Loyalty transaction (the server's stand-in gives a point a zloty of the lines' values): a
     * receipt of 8.50 after half off the butter earns 8 points, not 12 for the undiscounted 12.49.
     */
    @Test
    public void pcLoyaltyTransactionSendsTheLineValuesAfterTheirDiscounts() throws Exception {
        ReceiptEditor receipt = receiptOfBreadAndButter(0);
        ReceiptItem butter = receipt.addItemByCode("5900000000024");
        receipt.setAllowClose(butter.getUuid(), new Discount(Discount.DiscountType.dtItemPercent,
                Amounts.parse("50"), Discount.DiscountSource.dsManual, ""), true, false);
        try (PcLoyaltyServerStub server = new PcLoyaltyServerStub().addCard(CARD, "ZLOTA", "100")) {
            OnlineTransactionClient online = new OnlineTransactionClient(server.getAddress(), "", "", 5000, 5000, "2", "7",
                    "T1", "secret", bytes -> "00", new app.xml.XmlHandlerFactory(), Loggers.createConsole());
            PcLoyaltyClient client = new PcLoyaltyClient(online, null, null, null, Loggers.createConsole(), true);

            online.getTransactionInfo(client.buildTransactionRequest(new SaleAdapter(receipt), CARD, "1",
                    new Coupon[0], new Coupon[0], Amounts.ZERO), Amounts.ONE, true);

            assertEquals("8.50", receipt.getTotal().format("0.00"));
            assertEquals(108, server.getPoints(CARD).intValue());
        }
    }
}
