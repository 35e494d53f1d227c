/*
 * Builds every value of a VAT summary report in the constructor and stores it in a string map, so
 * the template lookups are plain map reads. Single fields use keys of the form group_field, and
 * row fields use group_index_field. The VAT rows are sorted by rate, highest first. Their gross,
 * net and VAT amounts are summed into totals stored under row 0. A lookup for a key that was never
 * stored returns an empty string.
 */
package app.printer2;

import app.print.template.TemplateContext;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.printer2.FiscalPrinter;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Supplies template values for the VAT summary report.
 */

class SummaryReportSource implements TemplateContext {
    /**
     * Group names used both as key prefixes and in measureHeight.
     */
    private String generalSourceName = "ds_General";
    private String shopNameSourceName = "ds_ShopName";
    private String vatTableSourceName = "ds_VatTable";

    /**
     * Keys look like ds_General_uf_ShopNip for single fields or ds_VatTable_1_if_VatNet for rows.
     */
    private HashMap<String,String> values = new HashMap<String,String>();
    private int vatRowCount = 0;
    private int shopNameCount = 0;

    SummaryReportSource(FiscalSettings shop, FiscalPrinter.Payment2[] totalizers) {
        // The general shop name replaces newlines with spaces, while ds_ShopName keeps the split
        // lines as separate rows.
        values.put(generalSourceName + "_uf_ShopName", shop.getName().replace("\n", " "));
        values.put(generalSourceName + "_uf_ShopStreet", shop.getTimezone());
        values.put(generalSourceName + "_uf_ShopPostalCode", shop.getTrailer());
        values.put(generalSourceName + "_uf_ShopCity", shop.getHeader());
        values.put(generalSourceName + "_uf_ShopNip", shop.getWebsite());

        String[] shopNameLines = StringUtils.splitToLines(shop.getName(), 32);
        shopNameCount = shopNameLines.length;
        for (int i = 0; i < shopNameLines.length; ++i)
            values.put(shopNameSourceName + "_" + i + "_uf_ShopName", shopNameLines[i]);

        // Sorts the caller's array in place by VAT rate, highest first, because the comparator
        // negates compareTo2.
        Arrays.sort(totalizers, new Comparator<FiscalPrinter.Payment2>() {
            @Override
            public int compare(FiscalPrinter.Payment2 t1, FiscalPrinter.Payment2 t2) {
                return t1.getVatRate().getValue().compareTo2(t2.getVatRate().getValue()) * -1;
            }
        });

        vatRowCount = totalizers.length;
        Decimal totalGross = Amounts.ZERO;
        Decimal totalNet = totalGross;
        Decimal totalVat = totalNet;
        for (int i = 0; i < totalizers.length; ++i) {
            Decimal gross = totalizers[i].getGross();
            Decimal vat = totalizers[i].getTax();
            Decimal net = gross.subtract(vat);
            // A negative rate prints as ---. Net is gross minus VAT, so gross 123.00 and VAT 23.00
            // give net 100.00.
            String vatRate = totalizers[i].getVatRate().getValue().isNegative() ? "---" :
                    totalizers[i].getVatRate().getValue().format("0.00");
            values.put(vatTableSourceName + "_" + i + "_if_VatRate", vatRate);
            values.put(vatTableSourceName + "_" + i + "_if_VatBrt", gross.format("0.00"));
            values.put(vatTableSourceName + "_" + i + "_if_VatNet", net.format("0.00"));
            values.put(vatTableSourceName + "_" + i + "_if_VatVat", vat.format("0.00"));
            totalGross = totalGross.add2(gross);
            totalNet = totalNet.add2(net);
            totalVat = totalVat.add2(vat);
        }

        // Totals are stored under row 0 so that formatValue with index 0 finds them; an empty
        // totalizer array leaves them at zero.
        values.put(vatTableSourceName + "_0_uf_SumVatBrt", totalGross.format("0.00"));
        values.put(vatTableSourceName + "_0_uf_SumVatNet", totalNet.format("0.00"));
        values.put(vatTableSourceName + "_0_uf_SumVatVat", totalVat.format("0.00"));

        // The document date is fixed when the source is constructed, not when the report is
        // printed.
        values.put(generalSourceName + "_uf_DocDate", DateUtils.now().format2("dd.MM.yyyy"));
    }

    @Override
    public boolean isKnown(String group) {
        return true;
    }

    @Override
    public String formatValue(String group, int index1, int index2, String field) {
        // index2 is not part of the key, and a missing key gives an empty string.
        String key = group + "_" + index1 + "_" + field;
        String value = values.get(key);
        return value == null ? "" : value;
    }

    @Override
    public int measureWidth(String group) {
        return 1;
    }

    @Override
    public int measureHeight(String group) {
        // Group names are matched here without regard to case.
        if (group.compareToIgnoreCase(generalSourceName) == 0)
            return 1;
        else if (group.compareToIgnoreCase(shopNameSourceName) == 0)
            return shopNameCount;
        else if (group.compareToIgnoreCase(vatTableSourceName) == 0)
            return vatRowCount;

        return 1;
    }

    @Override
    public String resolveValue(String group, String field) {
        String key = group + "_" + field;
        String value = values.get(key);
        return value == null ? "" : value;
    }
}
