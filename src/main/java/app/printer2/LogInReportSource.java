/*
 * Supplies template values for a cashier log-in or log-out slip: the shop name lines, one of two
 * headers chosen by the logIn flag, shop details, the POS name, the cashier and the current time,
 * all read when the template asks for them.
 */
package app.printer2;

import app.print.template.TemplateContext;
import datetime.DateUtils;
import fiscal.printer2.FiscalPrinter;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;

class LogInReportSource implements TemplateContext {
    private final String[] shopNameLines;
    private final FiscalSettings shop;
    private final FiscalPrinter.Cashier cashier;
    private final String posName;
    private final boolean logIn;

    LogInReportSource(FiscalSettings shop, FiscalPrinter.Cashier cashier, String posName, boolean logIn) {
        this.shop = shop;
        this.cashier = cashier;
        this.posName = posName;
        this.logIn = logIn;
        // ds_ShopName has one row per entry of this array, and formatValue indexes it by line.
        this.shopNameLines = StringUtils.splitToLines(shop.getName(), 32);
    }

    @Override
    public boolean isKnown(String group) {
        // Reports the shop name and log-in/log-out header groups as known.
        return group.equals("ds_ShopName") || group.equals("ds_HeaderLogIn") || group.equals("ds_HeaderLogOut");
    }

    @Override
    public String formatValue(String group, int line, int item, String field) {
        if (group.equals("ds_ShopName")) {
            return shopNameLines[line];
        }

        // ds_ShopName is the only repeating group, so any other request is answered with %name?.
        return "%" + field + "?";
    }

    @Override
    public int measureWidth(String group) {
        return 1;
    }

    @Override
    public int measureHeight(String group) {
        // logIn true gives ds_HeaderLogIn one row and ds_HeaderLogOut none, and false does the
        // reverse, so exactly one header prints; other groups have one row.
        if (group.equals("ds_ShopName"))
            return shopNameLines.length;
        else if (group.equals("ds_HeaderLogIn"))
            return logIn ? 1 : 0;
        else if (group.equals("ds_HeaderLogOut"))
            return !logIn ? 1 : 0;

        return 1;
    }

    @Override
    public String resolveValue(String group, String field) {
        // group is not read. uf_DocDateTime takes the clock at each call, uf_CashierName joins
        // first and family name with a space, and unknown fields come back as @name?.
        if (field.equals("uf_ShopAddress"))
            return shop.getTimezone();
        else if (field.equals("uf_ShopPostalCode"))
            return shop.getTrailer();
        else if (field.equals("uf_ShopCity"))
            return shop.getHeader();
        else if (field.equals("uf_ShopNip"))
            return shop.getWebsite();
        else if (field.equals("uf_DocDateTime"))
            return DateUtils.now().format2("yyyy-MM-dd HH:mm:ss");
        else if (field.equals("uf_DocPosName"))
            return posName;
        else if (field.equals("uf_CashierName"))
            return cashier.getFirstName() + " " + cashier.getFamilyName();
        else if (field.equals("uf_CashierId"))
            return cashier.getName();

        return "@" + field + "?";
    }
}
