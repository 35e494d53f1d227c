package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.editor;
import static pl.com.galnolix.android.andropos.SaleLoyaltyTest.db;
import static pl.com.galnolix.android.andropos.SaleLoyaltyTest.ruleOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.coupon.emission.CouponCheckResult;
import app.coupon.emission.CouponUtils;
import app.loyalty.PromoRules;
import app.loyalty.model.OnlineTransactionClient;
import app.pricing.DiscountFactory;
import app.pricing.DiscountSetting;
import app.receipt.ReceiptItem;
import app.receipt3.Discount;
import app.receipt3.ReceiptEditor;
import app.receipt3.SaleAdapter;
import coupon.Coupon;
import decimal.Amounts;
import io.printer.connection.Loggers;
import loyalty2.LoyaltyTransactionHandler;
import loyalty2.PcLoyaltyClient;
import loyalty2.PcLoyaltyHandler;
import promotion.Basket;
import promotion.BasketItem;
import promotion.DiscountGroup;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.drs.DrsServerStub;
import stubs.pcloyalty.PcLoyaltyServerStub;

/**
 * The figures the loyalty jobs work out for the receipt of the sale screen (the demo cashier's
 * receipt, its editor's SaleAdapter as the loyalty ticket; a multipack's discount per line:
 * SaleLoyaltyTest): the points an amount rule earns, a coupon's value taken off the lines, a percent coupon's value, and the line values a PC-Loyalty
 * transaction sends to the server; a PC-Loyalty session's goods-plus-gift rule, its transaction at
 * a card receipt's close, the ping's registration fields and the offline sync's first rule download;
 * a PC-Loyalty voucher taken at payment;
 * a DRS deposit coupon taken at payment, confirmed on the DRS server when the payment is committed;
 * a DRS coupon document whose check after its issue failed, checked again under the code it was issued with;
 * the lines of a Trifft card receipt's order, a Trifft card given on the sale screen; a card receipt
 * that a local programme's or a PC-Loyalty session's rule changes keeps its card.
 * The services themselves stay behind their licence: the engines are called as the loyalty session
 * calls them (the PC-Loyalty handler built as the app's start builds it, on its server's stand-in).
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
        CouponCheckResult[] coupons = {new CouponCheckResult(receipt.getReceipt().getCoupons().get(0))};

        promotion.Basket basket = CouponUtils.processCoupons(rule, ticket, false, new app.session2.ItemPriceMap(ticket),
                coupons, Loggers.createConsole());
        promotion.DiscountCalculator.applyDiscounts(basket, ticket, false, rule, new app.session2.ItemPriceMap(ticket));

        assertEquals("1.80", ticket.getLineDiscounts(0).get(0).getDiscountValue().format("0.00"));
        assertEquals("3.20", ticket.getLineDiscounts(1).get(0).getDiscountValue().format("0.00"));
        assertEquals("7.49", receipt.getTotal().format("0.00"));
    }

    /**
     * A value discount group (1.00 off) over three loaves that carry a discount share of 3.00 from
     * an earlier rule, cut down to one loaf (the group's balance): the loaf split off takes its
     * third of the share, 1.00, not one loaf times the item's original amount.
     */
    @Test
    public void splitOfADiscountedLineGivesThePartItsShareOfTheDiscount() throws Exception {
        screen = GastroSaleScreenTest.openSale();
        ReceiptEditor receipt = editor(screen.get());
        receipt.setQuantity(Amounts.parse("3"));
        receipt.addItemByCode("5900000000017");
        db().execSQL("INSERT INTO PointsRule (RuleId, Type, Name, Number1, IsActive, Branch, Priority)"
                + " VALUES (84, 1111, 'Kupon kwotowy', 10, 1, 1, 1)");
        PromoRules rule = ruleOf(TAppAndroPos.getInstance().getDatabase().getAllPriceLevels(),
                PromoRules.PromoRuleType.Regula_KuponKwotowyRealizacja);
        SaleAdapter ticket = new SaleAdapter(receipt);
        ArrayList<BasketItem> items = new ArrayList<>();
        items.add(new BasketItem(0, Amounts.parse("3"), ticket.getLineUuid(0), Amounts.parse("3.00"), Amounts.parse("3"), false));
        DiscountGroup group = new DiscountGroup(DiscountFactory.create(DiscountSetting.DiscountType.VALUE, Amounts.parse("1.00")),
                new ArrayList<>(items));
        group.setBalance(Amounts.ONE);
        ArrayList<DiscountGroup> groups = new ArrayList<>();
        groups.add(group);

        promotion.DiscountCalculator.allocateDiscounts(new Basket(groups, items, 1, 0), ticket, rule);

        assertEquals("1", group.getItems().get(0).getAmount().format("0.###"));
        assertEquals("1.00", group.getItems().get(0).getDiscountedAmount().format("0.00"));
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

    /**
     * Goods plus gift (rule 1001) in a PC-Loyalty session (the handler's session of a receipt
     * without a card, its rules read from the database as its first pass loads them): a loaf
     * (product 1, type 0, one a set) makes a butter (product 2, type 1, one a set) the gift at half
     * price (Int3 0: a percent, the gift's Price 50), so the receipt drops from 12.49 to 8.50.
     */
    @Test
    public void pcLoyaltyGoodsPlusGiftRuleTakesTheGiftsDiscount() throws Exception {
        ReceiptEditor receipt = receiptOfBreadAndButter(1);
        assertEquals("8.50", totalWithHalfPriceButterGift(receipt, 1));
    }

    /**
     * Goods plus gift as above, but two loaves a set (Number1 2): two loaves of the one product
     * make the set, so the butter is the gift at half price and the receipt drops from 16.99 to
     * 13.00.
     */
    @Test
    public void pcLoyaltyGoodsPlusGiftRuleTakesTwoUnitsOfOneProductAsTheSet() throws Exception {
        ReceiptEditor receipt = receiptOfBreadAndButter(1);
        receipt.addItemByCode("5900000000017");
        assertEquals("13.00", totalWithHalfPriceButterGift(receipt, 2));
    }

    /**
     * The goods-plus-gift rule 86 (loaves a set as given, a butter the gift at half price) run by a
     * PC-Loyalty session over the receipt; the receipt's total after it.
     */
    private String totalWithHalfPriceButterGift(ReceiptEditor receipt, int loavesASet) throws Exception {
        db().execSQL("INSERT INTO PointsRule (RuleId, Type, Name, Number1, Number2, Int3, IsActive, Branch, Priority)"
                + " VALUES (86, 1001, 'Maslo za pol ceny', ?, 1, 0, 1, 1, 1)", new Object[]{loavesASet});
        db().execSQL("INSERT INTO PointsRuleProduct (RuleId, ProductId, Type, Quantity) VALUES (86, 1, 0, 1)");
        db().execSQL("INSERT INTO PointsRuleProduct (RuleId, ProductId, Type, Quantity, Price) VALUES (86, 2, 1, 1, 50)");
        db().execSQL("INSERT INTO PointsRuleParam (RuleId, ParamType, Param1) VALUES (86, 27, 1)");
        try (PcLoyaltyServerStub server = new PcLoyaltyServerStub()) {
            PcLoyaltyHandler handler = pcLoyaltyHandler(server);

            ((LoyaltyTransactionHandler) handler.getResponse()).processTransaction(new SaleAdapter(receipt), false);

            return receipt.getTotal().format("0.00");
        }
    }

    /**
     * A card receipt of the local programme that a multipack rule changes (rule 1003 of
     * SaleLoyaltyTest: two butters a pack, 1.00 off; its code, Str1, empty), in the card's session
     * as the local programme's service opens it (TAppAndroPos.startLocalLoyalty, behind the
     * mposPcLoyalty licence): the rule takes its 1.00 off and the receipt keeps its customer card,
     * which the rule's code no longer overwrites.
     */
    @Test
    public void localProgrammeRuleThatChangesACardReceiptKeepsTheCard() throws Exception {
        ReceiptEditor receipt = receiptOfBreadAndButter(2);
        db().execSQL("INSERT INTO PointsRule (RuleId, Type, Name, Number1, Int1, IsActive, Branch, Priority)"
                + " VALUES (88, 1003, 'Dwa masla taniej', 1, 2, 1, 1, 1)");
        db().execSQL("INSERT INTO PointsRuleProduct (RuleId, ProductId, Type) VALUES (88, 2, 0)");
        db().execSQL("INSERT INTO PointsRuleParam (RuleId, ParamType, Param1) VALUES (88, 27, 1)");
        // the card's customer, as SaleLocalLoyaltyTest gives it
        db().execSQL("INSERT INTO Customer (CustomerId, Name, IsActive, LevelNumber, DiscountRate) VALUES (501, 'Jan Kowalski', 1, 0, 0)");
        db().execSQL("INSERT INTO CustomerAccount (AccountId, CustomerId, Type, IsActive, Name, LastUpdateBalance) VALUES (601, 501, 1, 1, 'Punkty', '2026-01-02 10:00:00.000')");
        db().execSQL("INSERT INTO CustomerCard (CustomerId, AccountId, IsActive, CardCode, IsSuspended, CardType) VALUES (501, 601, 1, '" + CARD + "', 0, 3)");
        TAppAndroPos pos = TAppAndroPos.getInstance();
        app.customer.CustomerService cards = new app.devicedb.CardFormatAdapter();
        cards.setListener(pos.getDatabase().getCardFormats(true, true, false));
        loyalty.LoyaltyDialogs dialogs = new loyalty.LoyaltyDialogs();
        loyalty.DefaultLoyaltyService service = new loyalty.DefaultLoyaltyService(dialogs, new loyalty.DatabaseRuleService(pos.getDatabase(), cards), false, cards
                , new app.devicedb.DataSourceAdapter(), Amounts.ZERO, false, false, false, false, null, false, false, false, false
                , Loggers.createConsole(), dialogs
                , new loyalty.ServiceOptions(true, false, true, false, false, false, app.loyalty.LoyaltyTicket.TaxCategory.NO, false), 0, false);
        service.setPrinter(pos.getFiscalPrinter());
        app.loyalty.LoyaltySession session = service.openChannel(CARD, false);
        receipt.setCustomerCard(CARD);

        session.prepareReceipt(new SaleAdapter(receipt));

        assertEquals("19.48", receipt.getTotal().format("0.00"));
        assertEquals(CARD, receipt.getNote());
    }

    /**
     * A receipt of a PC-Loyalty card (the card's session opened as the sale screen opens it, the
     * card given to the receipt): at its close the session sends its transaction, which earns the
     * card a point a zloty of the 12.49 (100 + 12).
     */
    @Test
    public void pcLoyaltyCardReceiptSendsItsTransactionAtTheClose() throws Exception {
        ReceiptEditor receipt = receiptOfBreadAndButter(1);
        try (PcLoyaltyServerStub server = new PcLoyaltyServerStub().addCard(CARD, "3", "100")) {
            app.loyalty.LoyaltySession session = pcLoyaltyHandler(server).openChannel(CARD, false);
            receipt.setCustomerCard(CARD);

            session.loadReceipt(new SaleAdapter(receipt));

            assertEquals(112, server.getPoints(CARD).intValue());
        }
    }

    /**
     * A PC-Loyalty card receipt that a multipack rule changes (rule 1003 as in the local programme's
     * case above, its code Str1 'WP2'), in the card's session as the sale screen opens it: the rule
     * takes its 1.00 off and the receipt keeps its customer card, which the rule's code no longer
     * overwrites.
     */
    @Test
    public void pcLoyaltyRuleThatChangesACardReceiptKeepsTheCard() throws Exception {
        ReceiptEditor receipt = receiptOfBreadAndButter(2);
        db().execSQL("INSERT INTO PointsRule (RuleId, Type, Name, Number1, Int1, Str1, IsActive, Branch, Priority)"
                + " VALUES (89, 1003, 'Dwa masla taniej', 1, 2, 'WP2', 1, 1, 1)");
        db().execSQL("INSERT INTO PointsRuleProduct (RuleId, ProductId, Type) VALUES (89, 2, 0)");
        db().execSQL("INSERT INTO PointsRuleParam (RuleId, ParamType, Param1) VALUES (89, 27, 1)");
        try (PcLoyaltyServerStub server = new PcLoyaltyServerStub().addCard(CARD, "3", "100")) {
            app.loyalty.LoyaltySession session = pcLoyaltyHandler(server).openChannel(CARD, false);
            receipt.setCustomerCard(CARD);

            session.prepareReceipt(new SaleAdapter(receipt));

            assertEquals("19.48", receipt.getTotal().format("0.00"));
            assertEquals(CARD, receipt.getNote());
        }
    }

    /**
     * The card registration form's fields follow the server's ping: a server that names no
     * identification parameters leaves e-mail identification on and phone identification off.
     */
    @Test
    public void pcLoyaltyPingLeavesTheEmailFieldOnAndThePhoneFieldOff() throws Exception {
        screen = GastroSaleScreenTest.openSale();
        try (PcLoyaltyServerStub server = new PcLoyaltyServerStub()) {
            PcLoyaltyClient client = pcLoyaltyHandler(server).getClient();

            client.pingOnline();

            assertTrue(client.getConfig().isEnabled());
            assertFalse(client.getConfig().isVisible());
        }
    }

    /**
     * The PC-Loyalty offline sync (one cycle of its thread, shop 7): before any rule was downloaded
     * it asks the server for the rules changed since the earliest time, so the first download
     * takes them all.
     */
    @Test
    public void pcLoyaltyOfflineSyncAsksForTheRulesAtItsFirstCycle() throws Exception {
        screen = GastroSaleScreenTest.openSale();
        try (PcLoyaltyServerStub server = new PcLoyaltyServerStub()) {
            loyalty2.LoyaltyOfflineSync sync = pcLoyaltyHandler(server).getClient().connection;

            sync.start4(true);

            GastroSaleScreenTest.waitFor(() -> server.getRuleRequests().size() == 1);
            sync.stop();
        }
    }

    /**
     * A PC-Loyalty voucher taken at payment (voucher payments switched on in the loyalty settings; the
     * handler and its payment services as the start registers them behind the mposPcLoyalty licence,
     * on the server's stand-in) in the voucher dialog of a payment form of the voucher service
     * (PelnoZaPmtService, as the payment dialog opens this dialog for it): the voucher the server
     * knows goes on the receipt's payments instead of "service not found".
     */
    @Test
    public void pcLoyaltyVoucherTakenAtPaymentGoesOnTheReceiptsPayments() throws Exception {
        ReceiptEditor receipt = receiptOfBreadAndButter(1);
        db().execSQL("INSERT INTO PaymentForm (PaymentFormId, IsActive, Name, Type, CardPaymentService, IsChangeAllowed)"
                + " VALUES (9, 1, 'Bon PC-Loyalty', 4, 'PelnoZaPmtService', 0)");
        TAppAndroPos pos = TAppAndroPos.getInstance();
        pos.getSettings().writeBoolean("LoyaltyService", "PcLoyaltyOnline/PelnoZaPmtService", true);
        pos.getSettings().flush();
        try (PcLoyaltyServerStub server = new PcLoyaltyServerStub().addCard(CARD, "3", "100").addVoucher("200000000001", "5")) {
            PcLoyaltyHandler handler = pcLoyaltyHandler(server);
            TAppAndroPos.getLoyaltySessions().disconnect(handler);
            pos.registerPcLoyaltyPayments();
            try {
                receipt.setCustomerCard(CARD);
                receipt.setLoyaltySession(handler.openChannel(CARD, false));
                receiptpayment.PaymentManager payments = receipt.getRcEditorPort();
                payments.load(pos.getDatabase2().getCurrencies(true, true, false), pos.getDatabase2().getPaymentForms(false, true, false));
                pl.com.galnolix.android.andropos.activities.CouponPaymentDialog2 dialog = new pl.com.galnolix.android.andropos.activities.CouponPaymentDialog2();
                dialog.init(screen.get(), receipt, true, payments.getTotal(),
                        payments.findDefault().findByFormType(app.db.PosDatabase.PaymentType.pt04_Coupon), null);
                dialog.show(screen.get().getSupportFragmentManager(), "TAG_DIALOGCOUPONPAYMENT");
                GastroSaleScreenTest.idle();
                ((android.widget.EditText) dialog.getDialog().findViewById(R.id.etEnterCoupon)).setText("2000000000015");

                dialog.getDialog().findViewById(R.id.btnAddCoupon).performClick();

                GastroSaleScreenTest.waitFor(() -> payments.getVoucherPaymentManager().getVoucherPayments().length == 1);
                assertEquals("200000000001", payments.getVoucherPaymentManager().getVoucherPayments()[0].getInfo().getCode());
            } finally {
                // the registry is the app's (static): the next tests start without the PC-Loyalty handler
                java.lang.reflect.Field registry = TAppAndroPos.class.getDeclaredField("storage");
                registry.setAccessible(true);
                registry.set(null, null);
            }
        }
    }

    /**
     * A DRS coupon taken at payment (the DRS service built as the start builds it, on its server's
     * stand-in, the till registered as the DRS settings register it) in the coupon payment dialog
     * of a payment form that names the DRS campaign as its service (form "Kupon DRS", service
     * DRSCouponsPmtService, as the payment form dialog saves it and the payment dialog opens this
     * dialog for it): the dialog finds the campaign, the coupon's value read from the DRS server
     * (1.50) becomes the form's amount, and when the payment is committed, as the payment dialog's
     * finish commits it, the coupon is confirmed on the DRS server with that value, in the name of the
     * logged-in cashier.
     */
    @Test
    public void drsCouponTakenAtPaymentPaysItsValueAndIsConfirmedAtTheCommit() throws Exception {
        ReceiptEditor receipt = receiptOfBreadAndButter(1);
        db().execSQL("INSERT INTO PaymentForm (PaymentFormId, IsActive, Name, Type, CardPaymentService, IsChangeAllowed)"
                + " VALUES (9, 1, 'Kupon DRS', 4, 'DRSCouponsPmtService', 0)");
        try (DrsServerStub server = new DrsServerStub("LOC-7", "1234").addCoupon("KUP000777", 150)) {
            app.storage.DrsCompService drs = drsService(server);
            try {
                TAppAndroPos.getVoucherServices().register(
                        app.coupons.drs.DrsCouponServiceFactory.createCouponService(new app.rpc.RemoteService[]{drs}));
                app.db.PosDatabase pos = TAppAndroPos.getInstance().getDatabase2();
                receiptpayment.PaymentManager payments = receipt.getRcEditorPort();
                payments.load(pos.getCurrencies(true, true, false), pos.getPaymentForms(false, true, false));
                receiptpayment.PaymentEntry coupons = payments.findDefault().findByFormType(app.db.PosDatabase.PaymentType.pt04_Coupon);
                pl.com.galnolix.android.andropos.activities.CouponPaymentDialog dialog = new pl.com.galnolix.android.andropos.activities.CouponPaymentDialog();
                dialog.initPayment(screen.get(), receipt, payments.getTotal(), coupons, new app.util.ResultCallback() {
                    @Override public void onSuccess(Object data) { }
                    @Override public void onFailure(Object error) { }
                });
                dialog.show(screen.get().getSupportFragmentManager(), "TAG_DIALOGCOUPONPAYMENT");
                GastroSaleScreenTest.idle();
                ((android.widget.EditText) dialog.getDialog().findViewById(R.id.etEnterCoupon)).setText("KUP000777");

                dialog.getDialog().findViewById(R.id.btnAddCoupon).performClick();

                GastroSaleScreenTest.waitFor(() -> "1.50".equals(coupons.getAmount().format("0.00")));
                payments.findDefault().findByFormType(app.db.PosDatabase.PaymentType.pt00_Cash).setAmount(payments.getTotal());
                payments.commit();

                assertEquals(150, server.getConfirmation("KUP000777").get("coupon_value").getAsInt());
                // the cashier is the logged-in demo cashier's id (1), not the invoice-only fiscal number
                // that leaves a receipt's coupon to "Kasjer"
                assertEquals("1", server.getConfirmation("KUP000777").get("cashier").getAsString());
            } finally {
                drs.dispose();
            }
        }
    }

    /**
     * A DRS deposit coupon document without a code (type 44, as the DRS coupons report lists it; its
     * line's EAN on the DRS EAN list, as the EAN sync stores it) sent by the DRS service's export (the service built as the start
     * builds it, on its server's stand-in): the export gives it a free code and issues it, the
     * server is out at the check that follows, and when the DRS status dialog's sync runs the export
     * again, the check is made for the code the coupon was issued with, which the document keeps.
     */
    @Test
    public void drsCouponWhoseCheckFailedIsCheckedAgainUnderTheCodeItWasIssuedWith() throws Exception {
        screen = GastroSaleScreenTest.openSale();
        TAppAndroPos pos = TAppAndroPos.getInstance();
        app.db.PosDatabase db = pos.getDatabase2();
        new drs.DrsHandler(pos.getSettingsStore(), pos.getPos().getId(), Loggers.createConsole(), db).sendProducts(
                new app.rpc.Product[] {app.storage.TokenStore.parseItem(new org.json.JSONObject().put("ean", "5900000000017")
                        .put("name", "Butelka PET 0,5 l").put("fraction", 2).put("fraction_name", "Plastik PET").put("value", "50"))}, false);
        ReceiptEditor document = new ReceiptEditor(org.robolectric.RuntimeEnvironment.getApplication(), db,
                app.db.PosDatabase.DocumentType.dtDRSCouponIssue, TAppAndroPos.getLoyaltySessions());
        document.addProduct(db.queryJoined(new app.filter.Filter[]{app.filter.ProductFilter.ofId(1)}), "5900000000017",
                Amounts.ONE, Amounts.parse("0.50"), false, false);
        document.acceptReceipt(null);
        int couponId = db.listReceiptIds(app.filter.DocumentFilter.ofTypes(app.db.PosDatabase.DocumentType.dtDRSCouponIssue)).get(0);
        try (DrsServerStub server = new DrsServerStub("LOC-7", "1234")) {
            app.storage.DrsCompService drs = drsService(server);
            try {
                // issued (its state "sent" saved), then the server is out at the check
                GastroSaleScreenTest.waitFor(() -> db.getDocumentAt(couponId, -1).getDrsCouponSendStatus() == 1);
                server.setBlocked(true);
                GastroSaleScreenTest.waitFor(() -> drs.getLastExportTime() != 0);
                server.setBlocked(false);

                drs.resetSyncTimes();

                GastroSaleScreenTest.waitFor(() -> db.getDocumentAt(couponId, -1).getFiscalStatus()
                        == app.receipt.Receipt.FiscalStatus.ps1_Fiscalized);
                String code = db.getDocumentAt(couponId, -1).getLabel();
                // the server's value of that code is the one issued (the document's 0.50, negated as the
                // export sends a coupon's lines), not the 0.00 of a code never issued
                assertEquals("-0.50", drs.login(code, null).getPrice().format("0.00"));
            } finally {
                drs.dispose();
            }
        }
    }

    /**
     * A Trifft card receipt (the card's session opened by the Trifft provider on the gateway of the
     * Trifft settings, on the service's stand-in) sends its order when the session settles it: the
     * lines sold go with their barcodes as the SKU, as the stored receipts' resend sends them, and a
     * bottle brought back in the package-return mode is left out, as the resend leaves out returns.
     */
    @Test
    public void trifftOrderSendsTheSoldLinesByTheirBarcodesWithoutTheReturnedBottle() throws Exception {
        ReceiptEditor receipt = receiptOfBreadAndButter(1);
        TAppAndroPos pos = TAppAndroPos.getInstance();
        app.catalog.Product bottle = pos.getDatabase().queryJoined(new app.filter.Filter[]{app.filter.ProductFilter.ofId(1)});
        bottle.setProductId(0);
        bottle.setName("Butelka zwrotna 0,5 l");
        bottle.setType(app.catalog.ProductType.v01_PACKAGE);
        pos.getDatabase().saveItem(bottle, true);
        receipt.setMode(ReceiptEditor.ReceiptMode.nx_PackageReturn);
        receipt.addProduct(bottle, null, Amounts.ONE, Amounts.parse("0.50"), false, false);
        try (stubs.trifft.TrifftServerStub server = new stubs.trifft.TrifftServerStub("tok", "V1").addMember(CARD, 50)) {
            app.ui.PrefsNamespace settings = pos.getPrefs("LoyaltyService");
            settings.putString("Trifft/ApiAddress", server.getAddress());
            settings.putString("Trifft/Token", "tok");
            settings.putString("Trifft/VenueID", "V1");
            settings.commit();
            app.trifft.service.CouponDocument session = (app.trifft.service.CouponDocument) pos.createTrifftProvider().openChannel(CARD, false);
            receipt.setCustomerCard(CARD);
            receipt.setLoyaltySession(session);

            session.refreshRules(new SaleAdapter(receipt));

            org.json.JSONArray items = new org.json.JSONObject(server.getTransactions().get(0)).getJSONArray("items");
            assertEquals(2, items.length());
            assertEquals("5900000000017", items.getJSONObject(0).getString("sku"));
            assertEquals("5900000000024", items.getJSONObject(1).getString("sku"));
        }
    }

    /**
     * Trifft switched on in the loyalty settings (LoyaltyService/Trifft, on the service's stand-in): the
     * provider the start registers behind the mposTrifft licence (TAppAndroPos.startTrifft, here
     * registered as it does) serves a customer card given on the sale screen, so the receipt takes its
     * Trifft session with the member's 50 points instead of "no loyalty service for this card".
     */
    @Test
    public void trifftCardOnTheSaleScreenTakesTheTrifftSession() throws Exception {
        ReceiptEditor receipt = receiptOfBreadAndButter(0);
        TAppAndroPos pos = TAppAndroPos.getInstance();
        try (stubs.trifft.TrifftServerStub server = new stubs.trifft.TrifftServerStub("tok", "V1").addMember(CARD, 50)) {
            app.ui.PrefsNamespace settings = pos.getPrefs("LoyaltyService");
            settings.putBoolean("Trifft", true);
            settings.putString("Trifft/ApiAddress", server.getAddress());
            settings.putString("Trifft/Token", "tok");
            settings.putString("Trifft/VenueID", "V1");
            settings.commit();
            TAppAndroPos.getLoyaltySessions().disconnect(pos.createTrifftProvider());
            try {
                SaleEditTest.type(screen.get(), CARD);

                screen.get().handleKeyAction(app.buttons.SaleButton.btn_sale_A1, app.buttons.ActionType.actn_CustomerCard, "");
                GastroSaleScreenTest.idle();

                app.trifft.service.CouponDocument session = (app.trifft.service.CouponDocument) receipt.getLoyaltySession();
                assertTrue(session.isActivated());
                assertEquals(50, session.getSessionSettings().getValue().intValue());
            } finally {
                // the registry is the app's (static): the next tests start without the Trifft provider
                java.lang.reflect.Field registry = TAppAndroPos.class.getDeclaredField("storage");
                registry.setAccessible(true);
                registry.set(null, null);
            }
        }
    }

    /**
     * The DRS service as the start makes it (TAppAndroPos.startDrs, behind the mposDRS licence), its
     * till registered first as the DRS settings' registration does it (token and key in the data
     * folder), on the server's stand-in.
     */
    private static app.storage.DrsCompService drsService(DrsServerStub server) throws Exception {
        TAppAndroPos pos = TAppAndroPos.getInstance();
        String tokens = fiscal.text.StringUtils.resolvePath(pos.getFilesDir().getAbsolutePath() + "/data/");
        drs.DrsHandler store = new drs.DrsHandler(pos.getSettingsStore(), pos.getPos().getId(), Loggers.createConsole(), pos.getDatabase2());
        new app.storage.AuthSession(Loggers.createConsole(), pos.getShopInfo(), store, tokens, server.getUrl(), "LOC-7", "1234",
                app.storage.DrsApiClient.Vendor.INSFT, app.storage.DrsApiClient.PosModel.mPos, pos.getDataFolder(), pos.getSerialNumber())
                .refreshToken();
        app.ui.PrefsNamespace settings = pos.getPrefs("DRSCompService");
        settings.putString("Host", server.getUrl());
        settings.putString("LocationId", "LOC-7");
        settings.putString("PIN", "1234");
        settings.commit();
        return app.storage.SessionFactory.create(Loggers.createConsole(), pos.getShopInfo(), store, tokens,
                pos.getSettings().getSection("DRSCompService"), app.storage.DrsApiClient.Vendor.INSFT,
                app.storage.DrsApiClient.PosModel.mPos, pos.getDataFolder(), pos.getSerialNumber(), false);
    }

    /**
     * The PC-Loyalty handler as the app's start makes it (its client with the offline sync, not
     * started; rules and cards of the shop's database), on the server's stand-in.
     */
    private static PcLoyaltyHandler pcLoyaltyHandler(PcLoyaltyServerStub server) throws Exception {
        TAppAndroPos pos = TAppAndroPos.getInstance();
        OnlineTransactionClient online = new OnlineTransactionClient(server.getAddress(), "", "", 5000, 5000, "2", "7",
                "T1", "secret", bytes -> "00", new app.xml.XmlHandlerFactory(), Loggers.createConsole());
        app.customer.CustomerService cards = new app.devicedb.CardFormatAdapter();
        cards.setListener(pos.getDatabase().getCardFormats(true, true, false));
        loyalty2.PcLoyaltyStore store = new loyalty2.PcLoyaltyStore(pos.getDatabase(), "", Loggers.createConsole());
        loyalty2.LoyaltyOfflineSync sync = new loyalty2.LoyaltyOfflineSync(online, store, cards, 10, true, true, true, 7,
                Loggers.createConsole(), app.loyalty.AbstractRule.SourceType.PCLOYALTY_ONLINE, flags -> { });
        loyalty.LoyaltyDialogs dialogs = new loyalty.LoyaltyDialogs();
        PcLoyaltyHandler handler = new PcLoyaltyHandler(dialogs, new PcLoyaltyClient(online, sync, store, dialogs, Loggers.createConsole(), true),
                new loyalty.DatabaseRuleService(pos.getDatabase(), cards), store, cards, new app.devicedb.DataSourceAdapter(),
                false, false, false, 0, dialogs, Loggers.createConsole(), false);
        handler.setPrinter(pos.getFiscalPrinter());
        return handler;
    }
}
