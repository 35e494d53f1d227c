/*
 * Pairs a resource kind from ResourceType with a refresh action for it. Ordinals follow
 * declaration order, and rt17 is declared before rt16, so ordinals do not match the numbers in the
 * names.
 */
package app.util;

public interface ResourceProvider {

    ResourceType getType();

    void refresh();

    public enum ResourceType {
        rt00_undefined,
        rt01_productItems,
        rt02_productGroups,
        rt03_vatRates,
        rt04_unitNames,
        rt05_paymentForms,
        rt06_currencies,
        rt07_operators,
        rt08_barcodeFormats,
        rt09_customers,
        rt10_operatorProfiles,
        rt11_cashierShifts,
        rt12_customerCardFormats,
        rt13_discountsDefined,
        rt14_orders,
        rt15_frozenReceipts,
        rt17_frozenInventories,
        rt16_pclRules,
        rt18_images,
        rt19_drsPackBags,
        rt20_drsCoupons,
    }
}
