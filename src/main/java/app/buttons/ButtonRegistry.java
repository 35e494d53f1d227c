/*
 * Builds the catalogue of point-of-sale action buttons. A static initializer creates one
 * ButtonSpec per action, and a lazily created singleton picks which of them to expose and binds
 * sale-panel keys to them. Building an instance first adjusts a few shared specs from application
 * settings. It then registers specs in display order through addButton, which fills an ordered
 * list and an ActionType index; many of these steps depend on settings or on the detected device
 * type. Finally one of two fixed tables binds the keys btn_sale_S01 to btn_sale_S55 to specs.
 * Callers read the result through the four getters, and reset discards the instance so that the
 * next build reads current settings.
 */
package app.buttons;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;

import app.ui.AppContext;
import device2.DeviceTypeDetector;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Package-private singleton that holds the ButtonSpec definitions and the lookups built from them.
 * The specs are static and shared by every instance, while the list and the two maps belong to one
 * instance. reset therefore rebuilds the selection and the key bindings but reuses the same spec
 * objects, and configurePlatformButtons mutates some of them on each build.
 */
class ButtonRegistry {
    static {
        // Runs once, when the class is first initialized, and assigns static final fields that are
        // declared further down; Java allows this because each use is the left side of an
        // assignment. Each ButtonSpec takes an ActionType, three description string ids, an icon
        // theme attribute, four SaleButton slots, two strings and a flag. nullButton fills all
        // four slots with btn_sale_Null. Both sale tables bind keys that carry no action to this
        // spec.
        nullButton = new ButtonSpec(
                ActionType.actn_Null,
                pl.com.galnolix.android.andropos.R.string.btn_Null_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_Null_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_Null_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_null, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // Uses the array form of the ButtonSpec constructor, so each of the four slots takes a
        // SaleButton[] and one spec can list several keys in a single slot. Here the first slot
        // holds btn_sale_A1, and each of the other three holds the pair btn_sale_A6 and
        // btn_sale_D5. This file only supplies the values; ButtonSpec defines what each slot
        // position means.
        totalButton = new ButtonSpec(
                ActionType.actn_Total,
                pl.com.galnolix.android.andropos.R.string.btn_Total_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_Total_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_Total_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_total, new SaleButton[]{SaleButton.btn_sale_A1},
                new SaleButton[]{SaleButton.btn_sale_A6, SaleButton.btn_sale_D5},
                new SaleButton[]{SaleButton.btn_sale_A6, SaleButton.btn_sale_D5},
                new SaleButton[]{SaleButton.btn_sale_A6, SaleButton.btn_sale_D5},
                "",
                "",
                true);
        // Shares icon_total with totalButton, invoiceVatMButton and preliminaryBillButton. The
        // spec is always built, but the constructor registers it, together with invoiceVatMButton,
        // only when isVatMarkup() returns true for the build in progress.
        totalVatMButton = new ButtonSpec(
                ActionType.actn_TotalVatM,
                pl.com.galnolix.android.andropos.R.string.btn_TotalVatM_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_TotalVatM_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_TotalVatM_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_total, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // The action type is actn_IssueInvoiceVatM, which doesn't match the field name, so
        // getButtonByAction must be called with that constant to reach this spec.
        invoiceVatMButton = new ButtonSpec(
                ActionType.actn_IssueInvoiceVatM,
                pl.com.galnolix.android.andropos.R.string.btn_InvoiceVatM_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_InvoiceVatM_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_InvoiceVatM_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_total, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // Another array-form spec. Its last two slots each carry btn_sale_A5 plus a second key
        // (btn_sale_D11, then btn_sale_D08), so btn_sale_A5 appears in three of its four slots.
        pluButton = new ButtonSpec(
                ActionType.actn_Plu,
                pl.com.galnolix.android.andropos.R.string.btn_Plu_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_Plu_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_Plu_ldesc, pl.com.galnolix.android.andropos.R.attr.icon_plu,
                new SaleButton[]{SaleButton.btn_sale_A2},
                new SaleButton[]{SaleButton.btn_sale_A5}, new SaleButton[]{SaleButton.btn_sale_A5,
                SaleButton.btn_sale_D11}, new SaleButton[]{SaleButton.btn_sale_A5,
                SaleButton.btn_sale_D08},
                "",
                "",
                true);
        // Uses the single-value constructor form: btn_sale_A3 in the first slot and btn_sale_D07
        // in the other three. Sale key S26 points at this spec in both fillSaleMapFull and
        // fillSaleMapReduced.
        cancelReceiptButton = new ButtonSpec(
                ActionType.actn_CancelReceipt,
                pl.com.galnolix.android.andropos.R.string.btn_CancelReceipt_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CancelReceipt_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CancelReceipt_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_cancelreceipt,
                SaleButton.btn_sale_A3, SaleButton.btn_sale_D07,
                SaleButton.btn_sale_D07,
                SaleButton.btn_sale_D07,
                "",
                "",
                true);
        // The long-description id is spelled btn_stornoByLast_ldesc, with a lowercase s unlike the
        // other two ids, so a search for the resources must use that spelling. Sale key S27 maps
        // here in both tables.
        stornoByLastButton = new ButtonSpec(
                ActionType.actn_StornoByLast,
                pl.com.galnolix.android.andropos.R.string.btn_StornoByLast_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_StornoByLast_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_stornoByLast_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_stornobylast, SaleButton.btn_sale_A5,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // Array slots: btn_sale_A6 first, then btn_sale_A4 alone, then btn_sale_A4 with
        // btn_sale_D17, then btn_sale_A4 with btn_sale_D3. btn_sale_A6 also appears in
        // totalButton's later slots, so more than one spec can list the same SaleButton. Nothing
        // in this file checks for such overlaps.
        priceButton = new ButtonSpec(
                ActionType.actn_Price,
                pl.com.galnolix.android.andropos.R.string.btn_Price_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_Price_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_Price_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_price,
                new SaleButton[]{SaleButton.btn_sale_A6}, new SaleButton[]{SaleButton.btn_sale_A4},
                new SaleButton[]{SaleButton.btn_sale_A4,
                        SaleButton.btn_sale_D17}, new SaleButton[]{SaleButton.btn_sale_A4,
                SaleButton.btn_sale_D3},
                "",
                "",
                true);
        // Takes icon_quantity2, while quantity2Button takes icon_quantity. Each of its four slots
        // names a different key: btn_sale_A7, btn_sale_A3, btn_sale_D23 and btn_sale_D09.
        quantityButton = new ButtonSpec(
                ActionType.actn_Quantity,
                pl.com.galnolix.android.andropos.R.string.btn_Quantity_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_Quantity_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_Quantity_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_quantity2,
                SaleButton.btn_sale_A7, SaleButton.btn_sale_A3,
                SaleButton.btn_sale_D23, SaleButton.btn_sale_D09,
                "",
                "",
                true);
        // All four slots are btn_sale_Null, and no sale table names this spec. It can therefore be
        // reached through getButtonByAction and getButtonList, but never through getButtonBySale.
        quantity2Button = new ButtonSpec(
                ActionType.actn_Quantity2,
                pl.com.galnolix.android.andropos.R.string.btn_Quantity2_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_Quantity2_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_Quantity2_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_quantity, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // Bound to S11 in both sale tables. Among the six discount specs that follow, only the two
        // receipt-level ones set a first-slot key; the item-level ones leave every slot at
        // btn_sale_Null.
        discountPercItemButton = new ButtonSpec(
                ActionType.actn_DiscountPercItem,
                pl.com.galnolix.android.andropos.R.string.btn_DiscountPercItem_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_DiscountPercItem_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_DiscountPercItem_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_discountpercitem,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // Bound to S12 in both sale tables.
        discountPercItemPermanentButton = new ButtonSpec(
                ActionType.actn_DiscountPercItemPermanent,
                pl.com.galnolix.android.andropos.R.string.btn_DiscountPercItemPermanent_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_DiscountPercItemPermanent_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_DiscountPercItemPermanent_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_discountpercitempermanent,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // First slot is btn_sale_A8, which also appears in k17SliderButton's second slot; the
        // other slots are empty. Sale key S13 maps here in both tables.
        discountPercReceiptButton = new ButtonSpec(
                ActionType.actn_DiscountPercReceipt,
                pl.com.galnolix.android.andropos.R.string.btn_DiscountPercReceipt_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_DiscountPercReceipt_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_DiscountPercReceipt_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_discountpercreceipt,
                SaleButton.btn_sale_A8, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // Sale key S14 maps here only in fillSaleMapFull. The reduced table puts nullButton on
        // S14, and also on S15 where the full table holds the permanent value-discount spec.
        discountValueItemButton = new ButtonSpec(
                ActionType.actn_DiscountValueItem,
                pl.com.galnolix.android.andropos.R.string.btn_DiscountValueItem_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_DiscountValueItem_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_DiscountValueItem_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_discountvalueitem,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // Bound to S15 in the full table only; with every slot at btn_sale_Null, on reduced-table
        // devices it is reachable only by action type or through the list.
        discountValueItemPermanentButton = new ButtonSpec(
                ActionType.actn_DiscountValueItemPermanent,
                pl.com.galnolix.android.andropos.R.string.btn_DiscountValueItemPermanent_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_DiscountValueItemPermanent_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_DiscountValueItemPermanent_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_discountvalueitempermanent,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // First slot is btn_sale_A9. Bound to S20 in the full table only; the reduced table puts
        // nullButton there.
        discountValueReceiptButton = new ButtonSpec(
                ActionType.actn_DiscountValueReceipt,
                pl.com.galnolix.android.andropos.R.string.btn_DiscountValueReceipt_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_DiscountValueReceipt_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_DiscountValueReceipt_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_discountvaluereceipt,
                SaleButton.btn_sale_A9, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // Slots are btn_sale_BE, btn_sale_Null, btn_sale_D13 and btn_sale_D2_2. An empty middle
        // slot can sit before filled later ones, so each slot position stands on its own. Bound to
        // S06 in both tables.
        browseReceiptsButton = new ButtonSpec(
                ActionType.actn_BrowseReceipts,
                pl.com.galnolix.android.andropos.R.string.btn_BrowseReceipts_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_BrowseReceipts_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_BrowseReceipts_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_browsereceipts, SaleButton.btn_sale_BE,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_D13,
                SaleButton.btn_sale_D2_2,
                "",
                "",
                true);
        // Bound to S07 in both tables; only the first slot, btn_sale_BD, is set.
        browseInvoicesButton = new ButtonSpec(
                ActionType.actn_BrowseInvoices,
                pl.com.galnolix.android.andropos.R.string.btn_BrowseInvoices_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_BrowseInvoices_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_BrowseInvoices_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_browseinvoices, SaleButton.btn_sale_BD,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // btn_sale_A4 in the first slot, which priceButton also lists, and btn_sale_D2 in the
        // other three. Bound to S08 in both tables.
        productsListButton = new ButtonSpec(
                ActionType.actn_ProductsList,
                pl.com.galnolix.android.andropos.R.string.btn_ProductsList_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ProductsList_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ProductsList_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_productslist, SaleButton.btn_sale_A4,
                SaleButton.btn_sale_D2,
                SaleButton.btn_sale_D2,
                SaleButton.btn_sale_D2,
                "",
                "",
                true);
        // Bound to S01 in both tables. addButton registers it right after logoutButton, so in
        // getButtonList it can be followed only by the specs added conditionally at the end of the
        // constructor.
        exitButton = new ButtonSpec(
                ActionType.actn_Exit,
                pl.com.galnolix.android.andropos.R.string.btn_Exit_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_Exit_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_Exit_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_exit, SaleButton.btn_sale_BA,
                SaleButton.btn_sale_D1,
                SaleButton.btn_sale_D1,
                SaleButton.btn_sale_D1,
                "",
                "",
                true);
        // Bound to S03 in both tables. Its slots use btn_sale_D23_2 and btn_sale_D10_2; constants
        // with the _2 suffix are separate enum values from btn_sale_D23 and btn_sale_D10, which
        // other specs use.
        reportDailyButton = new ButtonSpec(
                ActionType.actn_ReportDaily,
                pl.com.galnolix.android.andropos.R.string.btn_ReportDaily_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ReportDaily_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ReportDaily_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_reportdaily, SaleButton.btn_sale_BB,
                SaleButton.btn_sale_D11,
                SaleButton.btn_sale_D23_2,
                SaleButton.btn_sale_D10_2,
                "",
                "",
                true);
        // Bound to S55 in the full table only; the reduced table leaves S55 as nullButton, so on
        // those devices this spec is reached through the list or by action type.
        menuMaintenanceButton = new ButtonSpec(
                ActionType.actn_MenuMaintenance,
                pl.com.galnolix.android.andropos.R.string.btn_MenuMaintenance_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_MenuMaintenance_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_MenuMaintenance_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_menumaintenance, SaleButton.btn_sale_BF,
                SaleButton.btn_sale_D12,
                SaleButton.btn_sale_D11_2,
                SaleButton.btn_sale_D11_2,
                "",
                "",
                true);
        // Slots are btn_sale_BC, btn_sale_Null, btn_sale_D17_2 and btn_sale_D4_2. Bound to S09 in
        // the full table; the reduced table puts nullButton there.
        cashierShiftCloseButton = new ButtonSpec(
                ActionType.actn_CashierShiftClose,
                pl.com.galnolix.android.andropos.R.string.btn_CashierShiftClose_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CashierShiftClose_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CashierShiftClose_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_cashiershiftclose,
                SaleButton.btn_sale_BC, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_D17_2,
                SaleButton.btn_sale_D4_2,
                "",
                "",
                true);
        // Bound to S10 in the full table only.
        reportSaleButton = new ButtonSpec(
                ActionType.actn_ReportSale,
                pl.com.galnolix.android.andropos.R.string.btn_ReportSale_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ReportSale_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ReportSale_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_reportsale, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // Bound to S28 in both tables.
        stornoByBarcodeButton = new ButtonSpec(
                ActionType.actn_StornoByBarcode,
                pl.com.galnolix.android.andropos.R.string.btn_StornoByBarcode_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_StornoByBarcode_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_StornoByBarcode_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_stornobybarcode, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // Bound to S04 in the full table only. It shares icon_reportdailyperiodic with
        // reportMonthlyButton.
        reportDailyPeriodicButton = new ButtonSpec(
                ActionType.actn_ReportDailyPeriodic,
                pl.com.galnolix.android.andropos.R.string.btn_ReportDailyPeriodic_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ReportDailyPeriodic_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ReportDailyPeriodic_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_reportdailyperiodic,
                SaleButton.btn_sale_Null, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // Bound to S29 in the full table only; S30 holds the permanent variant, and the reduced
        // table puts nullButton on both keys.
        packageReturnButton = new ButtonSpec(
                ActionType.actn_PackageReturn,
                pl.com.galnolix.android.andropos.R.string.btn_PackageReturn_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_PackageReturn_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_PackageReturn_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_packagereturn, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // Bound to S30 in the full table only.
        packageReturnPermanentButton = new ButtonSpec(
                ActionType.actn_PackageReturnPermanent,
                pl.com.galnolix.android.andropos.R.string.btn_PackageReturnPermanent_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_PackageReturnPermanent_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_PackageReturnPermanent_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_packagereturnpermanent,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // Bound to S31 in the full table only. On reduced-table devices the spec is still added to
        // the list, but no sale key returns it.
        openDrawerButton = new ButtonSpec(
                ActionType.actn_OpenDrawer,
                pl.com.galnolix.android.andropos.R.string.btn_OpenDrawer_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_OpenDrawer_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_OpenDrawer_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_opendrawer, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // Bound to S32 in both tables. Its second slot holds btn_sale_A1, the same key totalButton
        // lists in its first slot.
        paperFeedButton = new ButtonSpec(
                ActionType.actn_PaperFeed,
                pl.com.galnolix.android.andropos.R.string.btn_PaperFeed_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_PaperFeed_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_PaperFeed_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_paperfeed, SaleButton.btn_sale_AA,
                SaleButton.btn_sale_A1,
                SaleButton.btn_sale_D19,
                SaleButton.btn_sale_D08_2,
                "",
                "",
                true);
        // Bound to S16 in both tables, with cashOutButton on S17. Each of the two specs sets only
        // a first-slot key: btn_sale_BG here, btn_sale_BH for cash out.
        cashInButton = new ButtonSpec(
                ActionType.actn_CashIn,
                pl.com.galnolix.android.andropos.R.string.btn_CashIn_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CashIn_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CashIn_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_cashin, SaleButton.btn_sale_BG,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // Bound to S17 in both tables.
        cashOutButton = new ButtonSpec(
                ActionType.actn_CashOut,
                pl.com.galnolix.android.andropos.R.string.btn_CashOut_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CashOut_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CashOut_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_cashout, SaleButton.btn_sale_BH,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        invoiceButton = new ButtonSpec(
                ActionType.actn_Invoice,
                pl.com.galnolix.android.andropos.R.string.btn_Invoice_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_Invoice_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_Invoice_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_invoice, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // Bound to S54 in the full table. The reduced table uses S54 for mplatformRad3Button while
        // that spec is enabled. The last slot here is btn_sale_D5_2, which k17SliderButton also
        // lists.
        checkProductButton = new ButtonSpec(
                ActionType.actn_CheckProduct,
                pl.com.galnolix.android.andropos.R.string.btn_CheckProduct_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CheckProduct_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CheckProduct_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_checkproduct, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_D08,
                SaleButton.btn_sale_D08,
                SaleButton.btn_sale_D5_2,
                "",
                "",
                true);
        // Bound to S24 in the full table, with the permanent variant on S25. The reduced table
        // puts nullButton on both keys.
        priceLevelButton = new ButtonSpec(
                ActionType.actn_PriceLevel,
                pl.com.galnolix.android.andropos.R.string.btn_PriceLevel_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_PriceLevel_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_PriceLevel_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_pricelevel, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // Bound to S25 in the full table only.
        priceLevelPermanentButton = new ButtonSpec(
                ActionType.actn_PriceLevelPermanent,
                pl.com.galnolix.android.andropos.R.string.btn_PriceLevelPermanent_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_PriceLevelPermanent_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_PriceLevelPermanent_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_pricelevelpermanent,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // Registered right after nullButton, together with the other shortcut specs, so the
        // shortcuts come first in getButtonList after the filler.
        shortcutProductButton = new ButtonSpec(
                ActionType.actn_ShortcutProduct,
                pl.com.galnolix.android.andropos.R.string.btn_ShortcutProduct_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ShortcutProduct_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ShortcutProduct_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_shortcutproduct, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        shortcutPaymentButton = new ButtonSpec(
                ActionType.actn_ShortcutPayment,
                pl.com.galnolix.android.andropos.R.string.btn_ShortcutPayment_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ShortcutPayment_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ShortcutPayment_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_shortcutpayment, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "PMT;PaymentFormId=1;ExternalId=",
                "Got\u00f3wka",
                true);
        // Registered among the leading shortcut specs; no sale key maps to it.
        shortcutGroupButton = new ButtonSpec(
                ActionType.actn_ShortcutGroup,
                pl.com.galnolix.android.andropos.R.string.btn_ShortcutGroup_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ShortcutGroup_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ShortcutGroup_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_shortcutgroup, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // Shares icon_slider with k17SliderButton. The constructor adds it only on next-family
        // devices and on the five device types listed with that check.
        shortcutPanelButton = new ButtonSpec(
                ActionType.actn_ShortcutPanel,
                pl.com.galnolix.android.andropos.R.string.btn_ShortcutPanel_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ShortcutPanel_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ShortcutPanel_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_slider, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // Registered only when isKitchenPrinterEnabled() is true and the device belongs to the
        // next family.
        tablesButton = new ButtonSpec(
                ActionType.actn_Tables,
                pl.com.galnolix.android.andropos.R.string.btn_Tables_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_Tables_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_Tables_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_tables, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // The first slot is chosen once, during class initialization, from AppContext's device
        // detector: btn_sale_Null for the one device type tested here, btn_sale_AB otherwise.
        // AppContext.getInstance() must already return a working detector when ButtonRegistry is
        // first touched. If this expression throws, initialization fails with
        // ExceptionInInitializerError and later uses of the class fail with NoClassDefFoundError.
        // reset() doesn't rerun this block.
        barcodeCamButton = new ButtonSpec(
                ActionType.actn_BarcodeCam,
                pl.com.galnolix.android.andropos.R.string.btn_BarcodeCam_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_BarcodeCam_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_BarcodeCam_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_barcodecam,
                AppContext.getInstance().getDeviceTypeDetector().getDeviceType().isOneOf(DeviceTypeDetector.DeviceType.Sunmi) ? SaleButton.btn_sale_Null : SaleButton.btn_sale_AB,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // Bound to S33 in both tables. productWeightsButton shares icon_weight but is added only
        // when the kitchen printer setting is on.
        productWeightButton = new ButtonSpec(
                ActionType.actn_ProductWeight,
                pl.com.galnolix.android.andropos.R.string.btn_ProductWeight_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ProductWeight_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ProductWeight_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_weight,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        productWeightsButton = new ButtonSpec(
                ActionType.actn_ProductWeights,
                pl.com.galnolix.android.andropos.R.string.btn_ProductWeights_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ProductWeights_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ProductWeights_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_weight, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // Bound to S02 in both tables.
        logoutButton = new ButtonSpec(
                ActionType.actn_Logout,
                pl.com.galnolix.android.andropos.R.string.btn_Logout_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_Logout_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_Logout_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_logout, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // Array form whose first slot is a one-element array holding btn_sale_Null. The second
        // slot pairs btn_sale_A8 with btn_sale_D6. The full table binds S45 to this spec whatever
        // the device, even where the constructor's device checks don't add it to the list.
        k17SliderButton = new ButtonSpec(
                ActionType.actn_K17_Slider,
                pl.com.galnolix.android.andropos.R.string.btn_K17Slider_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_K17Slider_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_K17Slider_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_slider, new SaleButton[]{SaleButton.btn_sale_Null},
                new SaleButton[]{SaleButton.btn_sale_A8,
                        SaleButton.btn_sale_D6},
                new SaleButton[]{SaleButton.btn_sale_D5_2},
                new SaleButton[]{SaleButton.btn_sale_D11},
                "",
                "",
                true);

        // Bound to S35 in the full table, next to browseFrozensButton on S34. The reduced table
        // puts nullButton on both keys. The last slot is btn_sale_D09_2, while the middle two are
        // btn_sale_D09.
        freezeReceiptButton =
                new ButtonSpec(ActionType.actn_FreezeReceipt,
                        pl.com.galnolix.android.andropos.R.string.btn_FreezeReceipt_bdesc,
                        pl.com.galnolix.android.andropos.R.string.btn_FreezeReceipt_sdesc,
                        pl.com.galnolix.android.andropos.R.string.btn_FreezeReceipt_ldesc,
                        pl.com.galnolix.android.andropos.R.attr.icon_freeze, SaleButton.btn_sale_Null,
                        SaleButton.btn_sale_D09,
                        SaleButton.btn_sale_D09,
                        SaleButton.btn_sale_D09_2,
                        "",
                        "",
                        true);
        // Slots are btn_sale_Null, then btn_sale_D3 twice, then btn_sale_D3_2.
        browseFrozensButton =
                new ButtonSpec(ActionType.actn_BrowseFrozens,
                        pl.com.galnolix.android.andropos.R.string.btn_BrowseFrozens_bdesc,
                        pl.com.galnolix.android.andropos.R.string.btn_BrowseFrozens_sdesc,
                        pl.com.galnolix.android.andropos.R.string.btn_BrowseFrozens_ldesc,
                        pl.com.galnolix.android.andropos.R.attr.icon_browsefrozens,
                        SaleButton.btn_sale_Null, SaleButton.btn_sale_D3,
                        SaleButton.btn_sale_D3,
                        SaleButton.btn_sale_D3_2,
                        "",
                        "",
                        true);

        // Reuses icon_browsefrozens. Bound to S05 in the full table only.
        browseOrdersButton =
                new ButtonSpec(ActionType.actn_BrowseOrders,
                        pl.com.galnolix.android.andropos.R.string.btn_BrowseOrders_bdesc,
                        pl.com.galnolix.android.andropos.R.string.btn_BrowseOrders_sdesc,
                        pl.com.galnolix.android.andropos.R.string.btn_BrowseOrders_ldesc,
                        pl.com.galnolix.android.andropos.R.attr.icon_browsefrozens,
                        SaleButton.btn_sale_Null, SaleButton.btn_sale_Null,
                        SaleButton.btn_sale_Null,
                        SaleButton.btn_sale_Null,
                        "",
                        "",
                        true);

        // Bound to S18 in both tables.
        assignClientButton = new ButtonSpec(
                ActionType.actn_AssignClient,
                pl.com.galnolix.android.andropos.R.string.btn_AssignClient_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_AssignClient_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_AssignClient_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_addclient, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // Bound to S19 only in the full table; the reduced table puts nullButton there.
        unassignClientButton = new ButtonSpec(
                ActionType.actn_UnassignClient,
                pl.com.galnolix.android.andropos.R.string.btn_UnassignClient_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_UnassignClient_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_UnassignClient_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_removeclient, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // Bound to S40 in the full table only. customerIdeDocumentButton is a separate spec that
        // is added right after this one, and only when isEDocumentEnabled() holds.
        customerIdButton = new ButtonSpec(
                ActionType.actn_CustomerID,
                pl.com.galnolix.android.andropos.R.string.btn_CustomerID_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CustomerID_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CustomerID_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_customerid, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // Shares icon_customercard with customerCardByPhoneNumberButton. configurePlatformButtons
        // resets the click guard of the phone-number variant from the loyalty setting, but not the
        // guard of this spec.
        customerCardButton = new ButtonSpec(
                ActionType.actn_CustomerCard,
                pl.com.galnolix.android.andropos.R.string.btn_CustomerCard_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CustomerCard_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CustomerCard_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_customercard, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // Bound to S41 in both tables, with btn_sale_D10 in its last three slots.
        issueInvoiceButton = new ButtonSpec(
                ActionType.actn_IssueInvoice,
                pl.com.galnolix.android.andropos.R.string.btn_IssueInvoice_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_IssueInvoice_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_IssueInvoice_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_issue_invoice, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_D10,
                SaleButton.btn_sale_D10,
                SaleButton.btn_sale_D10,
                "",
                "",
                true);

        // Bound to S43 in both tables.
        issueInvoiceCorrectionButton = new ButtonSpec(
                ActionType.actn_IssueInvoiceCorrection,
                pl.com.galnolix.android.andropos.R.string.btn_IssueInvoiceCorrection_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_IssueInvoiceCorrection_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_IssueInvoiceCorrection_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_issue_invoicecorrection,
                SaleButton.btn_sale_Null, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // Shares icon_issue_invoice with issueInvoiceButton. Bound to S36 in both tables, with
        // btn_sale_D4 in its last three slots.
        issueInvoiceToReceiptButton = new ButtonSpec(
                ActionType.actn_IssueInvoiceToReceipt,
                pl.com.galnolix.android.andropos.R.string.btn_IssueInvoiceToReceipt_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_IssueInvoiceToReceipt_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_IssueInvoiceToReceipt_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_issue_invoice, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_D4,
                SaleButton.btn_sale_D4,
                SaleButton.btn_sale_D4,
                "",
                "",
                true);

        // Bound to S42 in both tables.
        issueReturnToReceiptButton = new ButtonSpec(
                ActionType.actn_IssueReturnToReceipt,
                pl.com.galnolix.android.andropos.R.string.btn_IssueReturnToReceipt_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_IssueReturnToReceipt_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_IssueReturnToReceipt_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_issue_return, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // Keys S21, S22 and S23 hold the end-of-day, refund and reversal specs in both tables.
        // icon_cardpaymentcloseday is reused by the pairing, menu and last-transaction specs.
        cardServiceEndOfDayButton = new ButtonSpec(
                ActionType.actn_CardServiceEndOfDay,
                pl.com.galnolix.android.andropos.R.string.btn_CardServiceEndOfDay_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CardServiceEndOfDay_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CardServiceEndOfDay_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_cardpaymentcloseday,
                SaleButton.btn_sale_Null, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // Bound to S22 in both tables.
        cardServiceRefundButton = new ButtonSpec(
                ActionType.actn_CardServiceRefund,
                pl.com.galnolix.android.andropos.R.string.btn_CardServiceRefund_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CardServiceRefund_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CardServiceRefund_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_cardpaymentrefund,
                SaleButton.btn_sale_Null, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // Bound to S23 in both tables.
        cardServiceReversalButton = new ButtonSpec(
                ActionType.actn_CardServiceReversal,
                pl.com.galnolix.android.andropos.R.string.btn_CardServiceReversal_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CardServiceReversal_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CardServiceReversal_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_cardpaymentreversal,
                SaleButton.btn_sale_Null, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // Bound to S37 in both tables.
        receiptNoteButton = new ButtonSpec(
                ActionType.actn_ReceiptNote,
                pl.com.galnolix.android.andropos.R.string.btn_ReceiptNote_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ReceiptNote_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ReceiptNote_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_receiptnote_48,
                SaleButton.btn_sale_Null, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // Always registered, between lastReceiptButton and menuMaintenanceButton.
        androSetupButton = new ButtonSpec(
                ActionType.actn_AndroSetup,
                pl.com.galnolix.android.andropos.R.string.btn_androSetup_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_androSetup_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_androSetup_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_androsetup_48, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // The action type is actn_ReportDailyMonthly, which doesn't match the field name, so look
        // the spec up by that constant. No sale key maps to it.
        reportMonthlyButton = new ButtonSpec(
                ActionType.actn_ReportDailyMonthly,
                pl.com.galnolix.android.andropos.R.string.btn_ReportMonthly_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ReportMonthly_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ReportMonthly_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_reportdailyperiodic,
                SaleButton.btn_sale_Null, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // Package-visible like nullButton, so other classes in app.buttons can read it directly.
        // Its second slot holds btn_sale_A2, which is also pluButton's first-slot key.
        k17FunctionKeyButton = new ButtonSpec(
                ActionType.actn_K17_FunctionKey,
                pl.com.galnolix.android.andropos.R.string.btn_K17FunctionKey_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_K17FunctionKey_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_K17FunctionKey_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_null, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_A2,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // Built here with the btn_MplatformRad3_* strings and icon_mplatform, but
        // configurePlatformButtons rewrites all four of those values on every registry build,
        // choosing between this set and the btn_EplatformRad3_* set.
        mplatformRad3Button =
                new ButtonSpec(
                        ActionType.actn_MplatformRad3,
                        pl.com.galnolix.android.andropos.R.string.btn_MplatformRad3_bdesc,
                        pl.com.galnolix.android.andropos.R.string.btn_MplatformRad3_sdesc,
                        pl.com.galnolix.android.andropos.R.string.btn_MplatformRad3_ldesc,
                        pl.com.galnolix.android.andropos.R.attr.icon_mplatform,
                        SaleButton.btn_sale_Null, SaleButton.btn_sale_Null,
                        SaleButton.btn_sale_Null,
                        SaleButton.btn_sale_Null,
                        "",
                        "",
                        true);
        // The action type is actn_MplatformRad3PGetCardForPhone. configurePlatformButtons rewrites
        // its descriptions and icon the same way as mplatformRad3Button's.
        mplatformRad3PhoneNoButton =
                new ButtonSpec(
                        ActionType.actn_MplatformRad3PGetCardForPhone,
                        pl.com.galnolix.android.andropos.R.string.btn_MplatformRad3PhoneNo_bdesc,
                        pl.com.galnolix.android.andropos.R.string.btn_MplatformRad3PhoneNo_sdesc,
                        pl.com.galnolix.android.andropos.R.string.btn_MplatformRad3PhoneNo_ldesc,
                        pl.com.galnolix.android.andropos.R.attr.icon_mplatform,
                        SaleButton.btn_sale_Null, SaleButton.btn_sale_Null,
                        SaleButton.btn_sale_Null,
                        SaleButton.btn_sale_Null,
                        "",
                        "",
                        true);
        // Bound to S46 in both tables. It shares icon_discountdefined with
        // shortcutDiscountDefinedButton.
        discountListButton = new ButtonSpec(
                ActionType.actn_discountList,
                pl.com.galnolix.android.andropos.R.string.btn_discountList_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_discountList_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_discountList_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_discountdefined,
                SaleButton.btn_sale_Null, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // Registered with the leading shortcut specs, before pluButton.
        shortcutDiscountDefinedButton = new ButtonSpec(
                ActionType.actn_ShortcutDiscountDefined,
                pl.com.galnolix.android.andropos.R.string.btn_ShortcutDiscountDefined_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ShortcutDiscountDefined_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ShortcutDiscountDefined_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_discountdefined,
                SaleButton.btn_sale_Null, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // Also registered in the leading shortcut group; no sale key maps to it.
        shortcutRunExternalAppButton = new ButtonSpec(
                ActionType.actn_ShortcutRunExternalApp,
                pl.com.galnolix.android.andropos.R.string.btn_ShortcutRunExternalApp_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ShortcutRunExternalApp_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ShortcutRunExternalApp_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_runexternalapp,
                SaleButton.btn_sale_Null, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // Added only on next-family devices, while lastReceiptButton is added on every device.
        reprintButton = new ButtonSpec(
                ActionType.actn_Reprint,
                pl.com.galnolix.android.andropos.R.string.btn_Reprint_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_Reprint_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_Reprint_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_reprint, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // Always registered, right after the conditional reprint spec.
        lastReceiptButton = new ButtonSpec(
                ActionType.actn_LastReceipt,
                pl.com.galnolix.android.andropos.R.string.btn_LastReceipt_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_LastReceipt_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_LastReceipt_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_lastreceipt, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // Its resource ids use the btn_PCLCoupon_* names. configurePlatformButtons resets its
        // click guard from isLoyaltyEnabled(), as it does for five other specs.
        couponRealizationButton = new ButtonSpec(
                ActionType.actn_CouponRealization,
                pl.com.galnolix.android.andropos.R.string.btn_PCLCoupon_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_PCLCoupon_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_PCLCoupon_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_coupon, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // The resource ids are spelled btn_CardServiceParing_*, so a search on the field name
        // won't find them. Bound to S39 in the full table only.
        cardServicePairingButton = new ButtonSpec(
                ActionType.actn_CardServicePairing,
                pl.com.galnolix.android.andropos.R.string.btn_CardServiceParing_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CardServiceParing_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CardServiceParing_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_cardpaymentcloseday,
                SaleButton.btn_sale_Null, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // Always registered, after the pairing spec, and not bound to any sale key.
        cardServiceMenuButton = new ButtonSpec(
                ActionType.actn_CardServiceMenu,
                pl.com.galnolix.android.andropos.R.string.btn_CardServiceMenu_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CardServiceMenu_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CardServiceMenu_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_cardpaymentcloseday,
                SaleButton.btn_sale_Null, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // Registered right after the end-of-day spec and before refund, so the list order differs
        // from the S21 to S23 key order.
        cardServiceLastTransactionButton = new ButtonSpec(
                ActionType.actn_CardServiceLastTransaction,
                pl.com.galnolix.android.andropos.R.string.btn_CardServiceLastTransaction_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CardServiceLastTransaction_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CardServiceLastTransaction_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_cardpaymentcloseday,
                SaleButton.btn_sale_Null, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // One of the six specs whose click guard configurePlatformButtons resets from
        // isLoyaltyEnabled() on each build.
        discountByPclPointsButton = new ButtonSpec(
                ActionType.actn_DiscountByPCLPoints,
                pl.com.galnolix.android.andropos.R.string.btn_DiscountByPCLPoints_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_DiscountByPCLPoints_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_DiscountByPCLPoints_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_pcl_points_discount,
                SaleButton.btn_sale_Null, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // Shares icon_checkpoints with registerCardPclButton; both have their guard reset from the
        // loyalty setting.
        checkCardPointsButton = new ButtonSpec(
                ActionType.actn_CheckCardPoints,
                pl.com.galnolix.android.andropos.R.string.btn_CheckCardPoints_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CheckCardPoints_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CheckCardPoints_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_checkpoints, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // Registered after checkCardPointsButton, near the end of the always-added group.
        registerCardPclButton = new ButtonSpec(
                ActionType.actn_RegisterCardPCL,
                pl.com.galnolix.android.andropos.R.string.btn_RegisterCardPCL_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_RegisterCardPCL_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_RegisterCardPCL_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_checkpoints, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // Registered right after customerCardButton; unlike that spec, its click guard follows the
        // loyalty setting.
        customerCardByPhoneNumberButton = new ButtonSpec(
                ActionType.actn_CustomerCardByPhoneNumber,
                pl.com.galnolix.android.andropos.R.string.btn_CustomerCardByPhoneNumber_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CustomerCardByPhoneNumber_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CustomerCardByPhoneNumber_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_customercard, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // The last of the six loyalty-guarded specs; it is registered after
        // customerCardByPhoneNumberButton.
        fiscalGiftButton = new ButtonSpec(
                ActionType.actn_FiscalGift,
                pl.com.galnolix.android.andropos.R.string.btn_FiscalGift_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_FiscalGift_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_FiscalGift_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_pcl_fiscal_gift, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // This spec and the kitchen send, comment, order-complete and receipt-split specs are
        // added together, only when isKitchenPrinterEnabled() returns true.
        gastroInfoButton = new ButtonSpec(
                ActionType.actn_GastroInfo,
                pl.com.galnolix.android.andropos.R.string.btn_GastroInfo_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_GastroInfo_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_GastroInfo_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_gastroinfo, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // Added in the kitchen-printer group after kitchenSendButton.
        kitchenCommentButton = new ButtonSpec(
                ActionType.actn_KitchenComment,
                pl.com.galnolix.android.andropos.R.string.btn_KitchenComment_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_KitchenComment_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_KitchenComment_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_kitchen_comment, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // Added last in the kitchen-printer group.
        receiptSplitButton = new ButtonSpec(
                ActionType.actn_ReceiptSplit,
                pl.com.galnolix.android.andropos.R.string.btn_ReceiptSplit_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ReceiptSplit_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ReceiptSplit_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_receiptsplit, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // Shares icon_kitchen_send with itemsOrderForKitchenButton, which is added in an earlier
        // kitchen-printer check.
        kitchenSendButton = new ButtonSpec(
                ActionType.actn_KitchenSend,
                pl.com.galnolix.android.andropos.R.string.btn_KitchenSend_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_KitchenSend_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_KitchenSend_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_kitchen_send, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // Added in the kitchen-printer group before receiptSplitButton.
        gastroOrderCompleteButton = new ButtonSpec(
                ActionType.actn_GastroOrderComplete,
                pl.com.galnolix.android.andropos.R.string.btn_GastroOrderComplete_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_GastroOrderComplete_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_GastroOrderComplete_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_gastroordercomplete,
                SaleButton.btn_sale_Null, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // Added together with receiptAdvanceSmtButton, only when the device detector reports
        // isOnlineCapable(). icon_advance is shared with the two information specs built with
        // actn_TpkInfo and actn_KsefInfo.
        receiptAdvanceButton = new ButtonSpec(
                ActionType.actn_ReceiptAdvance,
                pl.com.galnolix.android.andropos.R.string.btn_ReceiptAdvance_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ReceiptAdvance_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ReceiptAdvance_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_advance, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // Uses icon_advancesmt; it is added and skipped together with receiptAdvanceButton.
        receiptAdvanceSmtButton = new ButtonSpec(
                ActionType.actn_ReceiptAdvanceSmt,
                pl.com.galnolix.android.andropos.R.string.btn_ReceiptAdvanceSmt_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ReceiptAdvanceSmt_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ReceiptAdvanceSmt_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_advancesmt, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // trainsButton, wzspButton and wzroButton share icon_trains and are added as one group.
        // The constructor adds either that group or wzButton, never both.
        trainsButton = new ButtonSpec(
                ActionType.actn_Trains,
                pl.com.galnolix.android.andropos.R.string.btn_Trains_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_Trains_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_Trains_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_trains, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // Part of the three-spec train group; it has no sale key.
        wzspButton = new ButtonSpec(
                ActionType.actn_WZSP,
                pl.com.galnolix.android.andropos.R.string.btn_WZSP_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_WZSP_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_WZSP_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_trains, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
        // Last of the train group, and added only with it.
        wzroButton = new ButtonSpec(
                ActionType.actn_WZRO,
                pl.com.galnolix.android.andropos.R.string.btn_WZRO_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_WZRO_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_WZRO_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_trains, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // The alternative to the train group: it is added in every build that doesn't add
        // trainsButton.
        wzButton = new ButtonSpec(
                ActionType.actn_WZ,
                pl.com.galnolix.android.andropos.R.string.btn_WZ_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_WZ_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_WZ_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_externalrelease, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // Always added, and browseFrozenInventoriesButton right after it.
        frozenInventoryButton = new ButtonSpec(
                ActionType.actn_DocFrozenInventory,
                pl.com.galnolix.android.andropos.R.string.btn_FrozenInventory_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_FrozenInventory_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_FrozenInventory_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_frozen_inventory,
                SaleButton.btn_sale_Null, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // Uses icon_browse_frozen_inventories; always registered.
        browseFrozenInventoriesButton = new ButtonSpec(
                ActionType.actn_BrowseFrozenInventories,
                pl.com.galnolix.android.andropos.R.string.btn_BrowseFrozenInventories_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_BrowseFrozenInventories_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_BrowseFrozenInventories_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_browse_frozen_inventories,
                SaleButton.btn_sale_Null, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // Always added, between menuMaintenanceButton and logoutButton.
        syncDataButton = new ButtonSpec(
                ActionType.actn_SyncData,
                pl.com.galnolix.android.andropos.R.string.btn_SyncData_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_SyncData_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_SyncData_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_syncdata, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // Built with actn_TpkInfo and icon_advance, and its description ids use another name
        // again, so neither the field name nor the action constant matches its resources. It is
        // added only on next-family devices or the two device types tested with it in the
        // constructor.
        nielsenActivityInfoButton = new ButtonSpec(
                ActionType.actn_TpkInfo,
                pl.com.galnolix.android.andropos.R.string.btn_NielsenActivityInfo_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_NielsenActivityInfo_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_NielsenActivityInfo_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_advance, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // Shares icon_total. It is added only when the device is outside the next family and the
        // kitchen printer is enabled, which is the opposite device condition from tablesButton.
        preliminaryBillButton = new ButtonSpec(
                ActionType.actn_PreliminaryBill,
                pl.com.galnolix.android.andropos.R.string.btn_PreliminaryBill_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_PreliminaryBill_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_PreliminaryBill_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_total, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // This spec and the next three DRS specs are added together when isDrsEnabled() holds.
        // drsCouponsButton reuses icon_drs_check.
        drsCouponCheckButton = new ButtonSpec(
                ActionType.actn_DRSCouponCheck,
                pl.com.galnolix.android.andropos.R.string.btn_DRSCouponCheck_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_DRSCouponCheck_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_DRSCouponCheck_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_drs_check, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // Part of the DRS group; it uses icon_drs_payout.
        drsCouponPayOutButton = new ButtonSpec(
                ActionType.actn_DRSCouponPayOut,
                pl.com.galnolix.android.andropos.R.string.btn_DRSCouponPayOut_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_DRSCouponPayOut_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_DRSCouponPayOut_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_drs_payout, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // The resource ids are the singular btn_DRSPackBag_* while the field and action type say
        // PackBags.
        drsPackBagsButton = new ButtonSpec(
                ActionType.actn_DRSPackBags,
                pl.com.galnolix.android.andropos.R.string.btn_DRSPackBag_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_DRSPackBag_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_DRSPackBag_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_drs_packbags, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // The last DRS spec, sharing icon_drs_check with drsCouponCheckButton.
        drsCouponsButton = new ButtonSpec(
                ActionType.actn_DRSCoupons,
                pl.com.galnolix.android.andropos.R.string.btn_DRSCoupons_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_DRSCoupons_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_DRSCoupons_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_drs_check, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // Reuses icon_kitchen_send. It is added with productWeightsButton in the first
        // kitchen-printer check, not with kitchenSendButton in the later one, so it comes earlier
        // in the list.
        itemsOrderForKitchenButton = new ButtonSpec(
                ActionType.actn_ItemsOrderForKitchen,
                pl.com.galnolix.android.andropos.R.string.btn_ItemsOrderForKitchen_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ItemsOrderForKitchen_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_ItemsOrderForKitchen_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_kitchen_send, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // The action type is actn_CustomerIDEDocument. It is added only when isEDocumentEnabled()
        // is true, directly after customerIdButton.
        customerIdeDocumentButton = new ButtonSpec(
                ActionType.actn_CustomerIDEDocument,
                pl.com.galnolix.android.andropos.R.string.btn_CustomerIDEDocument_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CustomerIDEDocument_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_CustomerIDEDocument_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_edocument, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);

        // The resource ids are btn_KsefActivityInfo_*. It is added on every device type except
        // K17_Next.
        ksefInfoButton = new ButtonSpec(
                ActionType.actn_KsefInfo,
                pl.com.galnolix.android.andropos.R.string.btn_KsefActivityInfo_bdesc,
                pl.com.galnolix.android.andropos.R.string.btn_KsefActivityInfo_sdesc,
                pl.com.galnolix.android.andropos.R.string.btn_KsefActivityInfo_ldesc,
                pl.com.galnolix.android.andropos.R.attr.icon_advance, SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                SaleButton.btn_sale_Null,
                "",
                "",
                true);
    }

    /**
     * Package-visible so other classes in app.buttons can use the filler spec. Both sale tables
     * bind unused keys to this one instance, so any such key returns this exact object.
     */
    static final ButtonSpec nullButton;

    /**
     * Each private static final below holds one spec for as long as the class is loaded. Building
     * the registry selects and mutates these objects but never replaces them.
     */
    private static final ButtonSpec totalButton;
    private static final ButtonSpec totalVatMButton;
    private static final ButtonSpec invoiceVatMButton;
    private static final ButtonSpec pluButton;

    private static final ButtonSpec cancelReceiptButton;
    private static final ButtonSpec stornoByLastButton;
    private static final ButtonSpec priceButton;
    private static final ButtonSpec quantityButton;
    private static final ButtonSpec quantity2Button;
    private static final ButtonSpec discountPercItemButton;
    private static final ButtonSpec discountPercItemPermanentButton;
    private static final ButtonSpec discountPercReceiptButton;
    private static final ButtonSpec discountValueItemButton;
    private static final ButtonSpec discountValueItemPermanentButton;
    private static final ButtonSpec discountValueReceiptButton;

    private static final ButtonSpec browseReceiptsButton;
    private static final ButtonSpec browseInvoicesButton;
    private static final ButtonSpec productsListButton;
    private static final ButtonSpec exitButton;
    private static final ButtonSpec reportDailyButton;
    private static final ButtonSpec menuMaintenanceButton;
    private static final ButtonSpec cashierShiftCloseButton;
    private static final ButtonSpec reportSaleButton;
    private static final ButtonSpec stornoByBarcodeButton;
    private static final ButtonSpec reportDailyPeriodicButton;
    private static final ButtonSpec packageReturnButton;
    private static final ButtonSpec packageReturnPermanentButton;
    private static final ButtonSpec openDrawerButton;
    private static final ButtonSpec paperFeedButton;
    private static final ButtonSpec cashInButton;
    private static final ButtonSpec cashOutButton;
    private static final ButtonSpec invoiceButton;
    private static final ButtonSpec checkProductButton;
    private static final ButtonSpec priceLevelButton;
    private static final ButtonSpec priceLevelPermanentButton;
    private static final ButtonSpec shortcutProductButton;
    private static final ButtonSpec shortcutPaymentButton;
    private static final ButtonSpec shortcutGroupButton;
    private static final ButtonSpec shortcutPanelButton;
    private static final ButtonSpec tablesButton;
    private static final ButtonSpec barcodeCamButton;
    private static final ButtonSpec productWeightButton;
    private static final ButtonSpec productWeightsButton;
    private static final ButtonSpec logoutButton;
    private static final ButtonSpec k17SliderButton;
    private static final ButtonSpec freezeReceiptButton;
    private static final ButtonSpec browseFrozensButton;
    private static final ButtonSpec browseOrdersButton;
    private static final ButtonSpec assignClientButton;
    private static final ButtonSpec unassignClientButton;
    private static final ButtonSpec customerIdButton;
    private static final ButtonSpec customerCardButton;
    private static final ButtonSpec issueInvoiceButton;
    private static final ButtonSpec issueInvoiceCorrectionButton;
    private static final ButtonSpec issueInvoiceToReceiptButton;
    private static final ButtonSpec issueReturnToReceiptButton;
    private static final ButtonSpec cardServiceEndOfDayButton;
    private static final ButtonSpec cardServiceRefundButton;
    private static final ButtonSpec cardServiceReversalButton;
    private static final ButtonSpec receiptNoteButton;
    private static final ButtonSpec androSetupButton;
    private static final ButtonSpec reportMonthlyButton;
    static final ButtonSpec k17FunctionKeyButton;
    private static final ButtonSpec mplatformRad3Button;
    private static final ButtonSpec mplatformRad3PhoneNoButton;
    private static final ButtonSpec discountListButton;
    private static final ButtonSpec shortcutDiscountDefinedButton;
    private static final ButtonSpec shortcutRunExternalAppButton;
    private static final ButtonSpec reprintButton;
    private static final ButtonSpec lastReceiptButton;
    private static final ButtonSpec couponRealizationButton;
    private static final ButtonSpec cardServicePairingButton;
    private static final ButtonSpec cardServiceMenuButton;
    private static final ButtonSpec cardServiceLastTransactionButton;
    private static final ButtonSpec discountByPclPointsButton;
    private static final ButtonSpec checkCardPointsButton;
    private static final ButtonSpec registerCardPclButton;
    private static final ButtonSpec customerCardByPhoneNumberButton;
    private static final ButtonSpec fiscalGiftButton;
    private static final ButtonSpec gastroInfoButton;
    private static final ButtonSpec kitchenCommentButton;
    private static final ButtonSpec receiptSplitButton;
    private static final ButtonSpec kitchenSendButton;
    private static final ButtonSpec gastroOrderCompleteButton;
    private static final ButtonSpec receiptAdvanceButton;
    private static final ButtonSpec receiptAdvanceSmtButton;
    private static final ButtonSpec trainsButton;
    private static final ButtonSpec wzspButton;
    private static final ButtonSpec wzroButton;
    private static final ButtonSpec wzButton;
    private static final ButtonSpec frozenInventoryButton;
    private static final ButtonSpec browseFrozenInventoriesButton;
    private static final ButtonSpec syncDataButton;
    private static final ButtonSpec nielsenActivityInfoButton;
    private static final ButtonSpec preliminaryBillButton;
    private static final ButtonSpec drsCouponCheckButton;
    private static final ButtonSpec drsCouponPayOutButton;
    private static final ButtonSpec drsPackBagsButton;
    private static final ButtonSpec drsCouponsButton;
    private static final ButtonSpec itemsOrderForKitchenButton;

    private static final ButtonSpec customerIdeDocumentButton;
    private static final ButtonSpec ksefInfoButton;

    /**
     * Holds the current build. reset clears it so that the next getInstance call constructs a new
     * one.
     */
    private static ButtonRegistry instance = null;

    /**
     * Specs in addButton order, which is the order callers of getButtonList see; a spec appears
     * once per addButton call.
     */
    private final ArrayList<ButtonSpec> m_buttonList;
    /**
     * Index by action type. A second spec with the same ActionType would replace the first here
     * while both stayed in the list.
     */
    private final EnumMap<ActionType, ButtonSpec> m_buttonsMapByActionType;
    /**
     * Filled only by fillSaleMapFull or fillSaleMapReduced, with keys btn_sale_S01 to
     * btn_sale_S55. The filling doesn't depend on which specs were added to the list.
     */
    private final EnumMap<SaleButton, ButtonSpec> m_buttonsMapBySaleButton;

    /**
     * Order matters here: configurePlatformButtons must run before a sale table is filled, because
     * both fill methods read mplatformRad3Button.isEnabled(). It touches only static specs, so it
     * works before the collections exist.
     */
    private ButtonRegistry() {
        configurePlatformButtons();

        // Each build starts with empty collections; EnumMap needs the enum class to set up its
        // keys.
        m_buttonList = new ArrayList<>();
        m_buttonsMapByActionType = new EnumMap<>(ActionType.class);
        m_buttonsMapBySaleButton = new EnumMap<>(SaleButton.class);
        // nullButton is registered first, so it is element 0 of getButtonList and the spec
        // returned for actn_Null.
        addButton(nullButton);
        addButton(shortcutProductButton);
        addButton(shortcutPaymentButton);
        addButton(shortcutGroupButton);
        addButton(shortcutDiscountDefinedButton);
        addButton(shortcutRunExternalAppButton);
        addButton(pluButton);
        addButton(totalButton);
        // Settings are read on each build, so a changed setting only affects the lists after
        // reset() creates a new instance.
        if (TAppAndroPos.getInstance().isVatMarkup()) {
            addButton(totalVatMButton);
            addButton(invoiceVatMButton);
        }
        // Example: a kitchen-printer setup on a next-family device skips preliminaryBillButton
        // here and gets tablesButton later. The same setup on a device outside that family gets
        // the preliminary bill and no tables spec.
        if (!AppContext.getInstance().getDeviceTypeDetector().isNextFamily() && TAppAndroPos.getInstance().isKitchenPrinterEnabled()) {
            addButton(preliminaryBillButton);
        }
        addButton(cancelReceiptButton);
        addButton(stornoByLastButton);
        addButton(stornoByBarcodeButton);
        addButton(priceButton);
        addButton(quantityButton);
        addButton(quantity2Button);
        addButton(priceLevelButton);
        addButton(priceLevelPermanentButton);
        addButton(productWeightButton);
        // The first of two kitchen-printer checks; it places these two specs between the weight
        // and check-product specs in list order.
        if (TAppAndroPos.getInstance().isKitchenPrinterEnabled()) {
            addButton(productWeightsButton);
            addButton(itemsOrderForKitchenButton);
        }
        addButton(checkProductButton);
        addButton(freezeReceiptButton);
        addButton(browseFrozensButton);
        addButton(browseOrdersButton);
        addButton(assignClientButton);
        addButton(unassignClientButton);
        addButton(customerIdButton);
        // When this is false, customerIdeDocumentButton stays unregistered and
        // getButtonByAction(actn_CustomerIDEDocument) returns null.
        if (TAppAndroPos.getInstance().isEDocumentEnabled()) {
            addButton(customerIdeDocumentButton);
        }
        addButton(customerCardButton);
        addButton(customerCardByPhoneNumberButton);
        addButton(fiscalGiftButton);
        addButton(issueInvoiceButton);
        addButton(issueInvoiceCorrectionButton);
        addButton(issueInvoiceToReceiptButton);
        addButton(issueReturnToReceiptButton);
        addButton(receiptNoteButton);
        addButton(discountPercItemButton);
        addButton(discountPercItemPermanentButton);
        addButton(discountPercReceiptButton);
        addButton(discountValueItemButton);
        addButton(discountValueItemPermanentButton);
        addButton(discountValueReceiptButton);
        addButton(discountListButton);
        addButton(packageReturnButton);
        addButton(packageReturnPermanentButton);
        addButton(cashInButton);
        addButton(cashOutButton);
        addButton(browseReceiptsButton);
        addButton(browseInvoicesButton);
        addButton(productsListButton);
        addButton(reportDailyButton);
        addButton(reportDailyPeriodicButton);
        addButton(reportMonthlyButton);
        addButton(reportSaleButton);
        addButton(cashierShiftCloseButton);
        addButton(cardServiceEndOfDayButton);
        addButton(cardServiceLastTransactionButton);
        addButton(cardServiceRefundButton);
        addButton(cardServiceReversalButton);
        addButton(cardServicePairingButton);
        addButton(cardServiceMenuButton);

        addButton(mplatformRad3Button);
        addButton(mplatformRad3PhoneNoButton);

        // Example: with isTrains() true on one of the two excluded device types, the condition is
        // false and only wzButton is added. With isTrains() false, wzButton is added on any
        // device.
        if (TAppAndroPos.getInstance().isTrains() &&
                !AppContext.getInstance().getDeviceTypeDetector().getDeviceType().isOneOf(
                        DeviceTypeDetector.DeviceType.Sunmi,
                        DeviceTypeDetector.DeviceType.SunmiPortrait)) {
            addButton(trainsButton);
            addButton(wzspButton);
            addButton(wzroButton);
        } else {
            addButton(wzButton);
        }
        // Online capability decides both advance specs together.
        if (AppContext.getInstance().getDeviceTypeDetector().isOnlineCapable()) {
            addButton(receiptAdvanceButton);
            addButton(receiptAdvanceSmtButton);
        }
        // Caches the detector for the remaining checks; the earlier checks fetch it through
        // AppContext each time.
        final DeviceTypeDetector detector = AppContext.getInstance().getDeviceTypeDetector();
        // Outer gate: a next-family device or one of the five listed types gets the panel spec,
        // and the inner check then withholds k17SliderButton from two of those types. Example: a
        // device in the outer list and in the inner pair gets only shortcutPanelButton. A
        // next-family device whose type isn't in the pair gets both, slider first.
        if (detector.isNextFamily() ||
                detector.getDeviceType().isOneOf(
                        DeviceTypeDetector.DeviceType.NexGo,
                        DeviceTypeDetector.DeviceType.K2Pay,
                        DeviceTypeDetector.DeviceType.SunmiPortrait,
                        DeviceTypeDetector.DeviceType.Pax,
                        DeviceTypeDetector.DeviceType.AldelinSDF64)) {
            if (!detector.getDeviceType()
                    .isOneOf(DeviceTypeDetector.DeviceType.SunmiPortrait, DeviceTypeDetector.DeviceType.Pax)) {
                addButton(k17SliderButton);
            }
            addButton(shortcutPanelButton);
        }
        // Second kitchen-printer check, adding the five kitchen-related specs in this order.
        if (TAppAndroPos.getInstance().isKitchenPrinterEnabled()) {
            addButton(gastroInfoButton);
            addButton(kitchenSendButton);
            addButton(kitchenCommentButton);
            addButton(gastroOrderCompleteButton);
            addButton(receiptSplitButton);
        }
        // Needs both the kitchen printer and the next family.
        if (TAppAndroPos.getInstance().isKitchenPrinterEnabled() && AppContext.getInstance().getDeviceTypeDetector().isNextFamily()) {
            addButton(tablesButton);
        }
        addButton(frozenInventoryButton);
        addButton(browseFrozenInventoriesButton);
        addButton(couponRealizationButton);
        addButton(discountByPclPointsButton);
        addButton(checkCardPointsButton);
        addButton(registerCardPclButton);
        // Skips the barcode camera spec on next-family devices and on the two listed types. The
        // static initializer's slot choice tested only one type, and the S38 binding in
        // fillSaleMapFull uses yet another test.
        if (!detector.isNextFamily() &&
                !detector.getDeviceType().isOneOf(DeviceTypeDetector.DeviceType.Sunmi,
                        DeviceTypeDetector.DeviceType.SunmiPortrait)) {
            addButton(barcodeCamButton);
        }
        addButton(openDrawerButton);
        addButton(paperFeedButton);
        // Only next-family devices get the reprint spec.
        if (detector.isNextFamily()) {
            addButton(reprintButton);
        }
        addButton(lastReceiptButton);
        addButton(androSetupButton);
        addButton(menuMaintenanceButton);
        addButton(syncDataButton);
        addButton(logoutButton);
        addButton(exitButton);

        // The information spec built with actn_TpkInfo is added for the next family or the two
        // listed types.
        if (detector.isNextFamily() ||
                detector.getDeviceType().isOneOf(DeviceTypeDetector.DeviceType.Sunmi,
                        DeviceTypeDetector.DeviceType.SunmiPortrait)) {
            addButton(nielsenActivityInfoButton);
        }

        // All four DRS specs depend on the one setting.
        if (TAppAndroPos.getInstance().isDrsEnabled()) {
            addButton(drsCouponCheckButton);
            addButton(drsCouponPayOutButton);
            addButton(drsPackBagsButton);
            addButton(drsCouponsButton);
        }
        // Every device type except K17_Next gets the actn_KsefInfo spec.
        if (!detector.getDeviceType().isOneOf(DeviceTypeDetector.DeviceType.K17_Next)) {
            addButton(ksefInfoButton);
        }

        // these devices get the reduced sale panel mapping
        switch (detector.getDeviceType()) {
            // A null device type would make this switch throw NullPointerException, as switching
            // on a null enum does. Any type not listed falls to the default and gets the full
            // table.
            case K19_One:
            case K31_OnePro:
            case NexGo:
            case K2Pay:
            case Pax:
            case AldelinSDF64:
                fillSaleMapReduced();
                break;
            default:
                fillSaleMapFull();
        }
    }

    /**
     * Appends without a duplicate check and indexes the spec by its action type. EnumMap rejects a
     * null key, so a spec with a null ActionType would make put throw NullPointerException after
     * the list already holds it.
     */
    private void addButton(ButtonSpec buttonSpec) {
        m_buttonList.add(buttonSpec);
        m_buttonsMapByActionType.put(buttonSpec.getActionType(), buttonSpec);
    }

    /**
     * Drops the current build and constructs a new one at once. The static specs are the same
     * objects as before, so configurePlatformButtons rewrites their earlier changes, and the
     * barcodeCamButton slot chosen at class initialization stays as it was.
     */
    static  ButtonRegistry reset() {
        instance = null;
        return ButtonRegistry.getInstance();
    }

    /**
     * Creates the registry on the first call and returns the same instance until reset. Creation
     * reads application settings and the device detector, so both must be ready at that point.
     */
    static ButtonRegistry getInstance() {
        if (instance == null) {
            instance = new ButtonRegistry();
        }
        return instance;
    }

    /**
     * Mutates shared static specs. mplatformRad3Button's guard is reset with true on every build,
     * and the six loyalty specs get the current isLoyaltyEnabled() value. Because the specs
     * outlive each build, both branches of the environment test set all four description and icon
     * values. Without the else branch, a reset after an environment change would keep the other
     * set.
     */
    private void configurePlatformButtons() {
        mplatformRad3Button.resetClickGuard(true);
        // Read once, so all six specs receive the same value within a build.
        boolean loyalty = TAppAndroPos.getInstance().isLoyaltyEnabled();
        couponRealizationButton.resetClickGuard(loyalty);
        discountByPclPointsButton.resetClickGuard(loyalty);
        checkCardPointsButton.resetClickGuard(loyalty);
        registerCardPclButton.resetClickGuard(loyalty);
        customerCardByPhoneNumberButton.resetClickGuard(loyalty);
        fiscalGiftButton.resetClickGuard(loyalty);

        // Example: when isRad3EpEnvironment() is true, both platform specs get the
        // btn_EplatformRad3* ids and icon_europlatform. Otherwise they get the same values the
        // static initializer gave them.
        if (TAppAndroPos.getInstance().isRad3EpEnvironment()) {
            mplatformRad3Button.setButtonDescription(pl.com.galnolix.android.andropos.R.string.btn_EplatformRad3_bdesc);
            mplatformRad3Button.setShortDescription(pl.com.galnolix.android.andropos.R.string.btn_EplatformRad3_sdesc);
            mplatformRad3Button.setLongDescription(pl.com.galnolix.android.andropos.R.string.btn_EplatformRad3_ldesc);
            mplatformRad3Button.setIcon(pl.com.galnolix.android.andropos.R.attr.icon_europlatform);

            mplatformRad3PhoneNoButton.setButtonDescription(
                    pl.com.galnolix.android.andropos.R.string.btn_EplatformRad3PhoneNo_bdesc);
            mplatformRad3PhoneNoButton.setShortDescription(
                    pl.com.galnolix.android.andropos.R.string.btn_EplatformRad3PhoneNo_sdesc);
            mplatformRad3PhoneNoButton.setLongDescription(
                    pl.com.galnolix.android.andropos.R.string.btn_EplatformRad3PhoneNo_ldesc);
            mplatformRad3PhoneNoButton.setIcon(pl.com.galnolix.android.andropos.R.attr.icon_europlatform);
        } else {
            mplatformRad3Button.setButtonDescription(pl.com.galnolix.android.andropos.R.string.btn_MplatformRad3_bdesc);
            mplatformRad3Button.setShortDescription(pl.com.galnolix.android.andropos.R.string.btn_MplatformRad3_sdesc);
            mplatformRad3Button.setLongDescription(pl.com.galnolix.android.andropos.R.string.btn_MplatformRad3_ldesc);
            mplatformRad3Button.setIcon(pl.com.galnolix.android.andropos.R.attr.icon_mplatform);

            mplatformRad3PhoneNoButton.setButtonDescription(
                    pl.com.galnolix.android.andropos.R.string.btn_MplatformRad3PhoneNo_bdesc);
            mplatformRad3PhoneNoButton.setShortDescription(
                    pl.com.galnolix.android.andropos.R.string.btn_MplatformRad3PhoneNo_sdesc);
            mplatformRad3PhoneNoButton.setLongDescription(
                    pl.com.galnolix.android.andropos.R.string.btn_MplatformRad3PhoneNo_ldesc);
            mplatformRad3PhoneNoButton.setIcon(pl.com.galnolix.android.andropos.R.attr.icon_mplatform);
        }
    }

    /**
     * Binds all 55 keys, S01 to S55, for devices not routed to the reduced table. Keys with no
     * action get nullButton rather than being left out, so getButtonBySale returns a spec, not
     * null, for every one of them.
     */
    private void fillSaleMapFull() {
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S01, exitButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S02, logoutButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S03, reportDailyButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S04, reportDailyPeriodicButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S05, browseOrdersButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S06, browseReceiptsButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S07, browseInvoicesButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S08, productsListButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S09, cashierShiftCloseButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S10, reportSaleButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S11, discountPercItemButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S12, discountPercItemPermanentButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S13, discountPercReceiptButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S14, discountValueItemButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S15, discountValueItemPermanentButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S16, cashInButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S17, cashOutButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S18, assignClientButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S19, unassignClientButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S20, discountValueReceiptButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S21, cardServiceEndOfDayButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S22, cardServiceRefundButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S23, cardServiceReversalButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S24, priceLevelButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S25, priceLevelPermanentButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S26, cancelReceiptButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S27, stornoByLastButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S28, stornoByBarcodeButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S29, packageReturnButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S30, packageReturnPermanentButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S31, openDrawerButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S32, paperFeedButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S33, productWeightButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S34, browseFrozensButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S35, freezeReceiptButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S36, issueInvoiceToReceiptButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S37, receiptNoteButton);
        // S38 gets nullButton on next-family devices or when the type equals the single type also
        // tested in the static initializer, and barcodeCamButton otherwise. This test compares one
        // type with ==, whereas the constructor's addButton test uses isOneOf on two types plus
        // the family check.
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S38,
                AppContext.getInstance().getDeviceTypeDetector().isNextFamily() || AppContext.getInstance().getDeviceTypeDetector().getDeviceType() == DeviceTypeDetector.DeviceType.Sunmi
                        ? nullButton
                        : barcodeCamButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S39, cardServicePairingButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S40, customerIdButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S41, issueInvoiceButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S42,
                issueReturnToReceiptButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S43, issueInvoiceCorrectionButton);
        // Seven keys in this table always hold the nullButton placeholder: S44, S47 to S51, and
        // S53.
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S44, nullButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S45, k17SliderButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S46, discountListButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S47, nullButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S48, nullButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S49, nullButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S50, nullButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S51, nullButton);
        // S52 shows mplatformRad3Button only while isEnabled() returns true; it is read after
        // configurePlatformButtons has reset the guard. Otherwise the key falls back to
        // nullButton.
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S52,
                !mplatformRad3Button.isEnabled() ? nullButton : mplatformRad3Button);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S53, nullButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S54, checkProductButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S55, menuMaintenanceButton);
    }

    /**
     * Covers the same 55 keys as the full table but sets many of them to nullButton, for example
     * S04, S05, S09 and S10. Apart from S54, every key that holds a real spec here holds the same
     * spec in the full table.
     */
    private void fillSaleMapReduced() {
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S01, exitButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S02, logoutButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S03, reportDailyButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S04, nullButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S05, nullButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S06, browseReceiptsButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S07, browseInvoicesButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S08, productsListButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S09, nullButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S10, nullButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S11, discountPercItemButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S12, discountPercItemPermanentButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S13, discountPercReceiptButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S14, nullButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S15, nullButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S16, cashInButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S17, cashOutButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S18, assignClientButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S19, nullButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S20, nullButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S21, cardServiceEndOfDayButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S22, cardServiceRefundButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S23, cardServiceReversalButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S24, nullButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S25, nullButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S26, cancelReceiptButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S27, stornoByLastButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S28, stornoByBarcodeButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S29, nullButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S30, nullButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S31, nullButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S32, paperFeedButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S33, productWeightButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S34, nullButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S35, nullButton);

        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S36, issueInvoiceToReceiptButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S37, receiptNoteButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S38, nullButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S39, nullButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S40, nullButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S41, issueInvoiceButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S42,
                issueReturnToReceiptButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S43, issueInvoiceCorrectionButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S44, nullButton);

        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S45, nullButton);

        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S46, discountListButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S47, nullButton);

        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S48, nullButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S49, nullButton);

        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S50, nullButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S51, nullButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S52, nullButton);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S53, nullButton);
        // Unlike the full table, mplatformRad3Button sits on S54 here and S52 is nullButton.
        // Example: on a reduced-table device with the spec enabled, getButtonBySale(btn_sale_S54)
        // returns mplatformRad3Button, while the full table returns checkProductButton for S54.
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S54,
                !mplatformRad3Button.isEnabled() ? nullButton : mplatformRad3Button);
        m_buttonsMapBySaleButton.put(SaleButton.btn_sale_S55, nullButton);
    }

    /**
     * Returns null for an action type whose spec wasn't added in this build, such as the kitchen
     * specs when the printer setting is off.
     */
    ButtonSpec getButtonByAction(ActionType actionType) {
        return m_buttonsMapByActionType.get(actionType);
    }

    /**
     * Returns the internal list itself, in registration order; changes made through it change this
     * registry.
     */
    List<ButtonSpec> getButtonList() {
        return m_buttonList;
    }

    /**
     * Returns null for any SaleButton outside S01 to S55, such as btn_sale_A1, because only those
     * keys are put in the map.
     */
    ButtonSpec getButtonBySale(SaleButton saleButton) {
        return m_buttonsMapBySaleButton.get(saleButton);
    }

    /**
     * A live key view of the EnumMap, iterated in SaleButton declaration order; after either fill
     * method it holds the same 55 keys.
     */
    Set<SaleButton> getSaleKeys() {
        return m_buttonsMapBySaleButton.keySet();
    }
}
