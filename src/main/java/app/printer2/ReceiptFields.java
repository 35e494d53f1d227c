/*
 * Supplies a template engine with the data of a cash-in or cash-out receipt. The engine asks
 * measureHeight how many rows each data-set column has, then calls formatValue for each row and
 * field, while resolveValue answers single path lookups. The shop name and comment are wrapped at
 * width 32 once, in the constructor, so row indexes a wrapped line. Payments split into one
 * default currency, found by its flag, and the remaining currencies, indexed in list order.
 */
package app.printer2;

import app.print.template.TemplateContext;
import datetime.DateUtils;
import decimal.Amounts;
import fiscal.printer2.FiscalPrinter.Cashier;
import fiscal.printer2.FiscalPrinter.Payment;
import fiscal.printer2.PrinterFactory;
import fiscal.text.StringUtils;
import fiscal.settings.FiscalSettings;

class ReceiptFields implements TemplateContext {
    private final FiscalSettings shop;
    private final Cashier cashier;
    private final String position;
    private final String customerName;
    private final String comment;
    private final boolean cashIn;
    /**
     * The first payment flagged as default is the default currency; the rest are indexed by
     * nonDefaultCurrency.
     */
    private final Payment[] currencies;

    private final String[] shopLines;
    private final String[] commentLines;
    /**
     * The constructor leaves these empty and unset, so ds_DocNumber measures zero rows and
     * uf_DocNumber resolves to an empty string.
     */
    private String docNumber;
    private boolean docNumberSet;

    ReceiptFields(FiscalSettings shop, Cashier cashier, String position,
                  String customerName, String comment, boolean cashIn, Payment[] currencies) {
        this.shop = shop;
        this.cashier = cashier;
        this.position = position;
        this.customerName = customerName;
        this.comment = comment;
        this.cashIn = cashIn;
        this.currencies = currencies;

        this.shopLines = StringUtils.wrapLines(shop.getName(), 32);
        this.commentLines = StringUtils.wrapLines(comment, 32);
        this.docNumberSet = false;
        this.docNumber = "";
    }

    @Override
    public boolean isKnown(String col) {
        // Reports every column as unknown.
        return false;
    }

    private Payment defaultCurrency() throws ReportException {
        // Returns the first payment flagged as default, so later flagged payments are ignored
        // here; if none is flagged it throws ReportException.
        for (Payment payment : currencies) {
            if (payment.isDefault()) {
                return payment;
            }
        }
        throw new ReportException("Błąd programisty - nie ma waluty domyślnej");
    }

    /**
     * no is a zero-based index among non-default payments only. Example: with [A, B(default), C],
     * no 1 skips B and returns C, while no 2 throws.
     */
    private Payment nonDefaultCurrency(int no) throws ReportException {
        int k = 0;
        for (Payment payment : currencies) {
            if (payment.isDefault()) continue;
            if (k == no) {
                return payment;
            }
            k++;
        }
        throw new ReportException("Błąd programisty - źle policzone waluty niedomyślne");
    }

    @Override
    public String formatValue(String col, int row, int sequence, String field) {
        try {
            if (col.equals("ds_ShopName")) {
                // row must be below the height measureHeight reports, or the array access throws
                // outside the ReportException handler.
                return shopLines[row];
            }
            if (col.equals("ds_Comment")) {
                return commentLines[row];
            }
            if (col.equals("ds_DefaultCurrencyValue")) {
                Payment payment = defaultCurrency();
                if (field.equals("uf_DefaultCurrencyValue")) {
                    return payment.getValue().format("0.00");
                } else if (field.equals("uf_DefaultCurrencyName")) {
                    return payment.getName();
                } else if (field.equals("uf_DefaultCurrencyNameAbbrev")) {
                    return payment.getNameAbbrev();
                } else if (field.equals("uf_DefaultCurrencyCode")) {
                    return payment.getCode();
                }
                // An unrecognized field renders as a %field? placeholder.
                return "%" + field + "?";
            }
            if (col.equals("ds_CurrencyValue")) {
                Payment payment = nonDefaultCurrency(row);
                Payment defaultPayment = null;
                try {
                   // Without a default currency, the default-currency fields fall back to a
                   // payment that PrinterFactory builds from fixed PLN values, so they still
                   // render.
                   defaultPayment = defaultCurrency();
                } catch (ReportException ex) {
                    defaultPayment = PrinterFactory.createSession("", "zł", "PLN", true,
                            Amounts.ZERO, Amounts.ONE, Amounts.ZERO);
                }
                if (field.equals("uf_CurrencyRate")) {
                    return payment.getRate().formatScale(4);
                } else if (field.equals("uf_CurrencyName")) {
                    return payment.getName();
                } else if (field.equals("uf_CurrencyNameAbbrev")) {
                    return payment.getNameAbbrev();
                } else if (field.equals("uf_CurrencyCode")) {
                    return payment.getCode();
                } else if (field.equals("uf_CurrencyValue")) {
                    return payment.getValue().format("0.00");
                } else if (field.equals("uf_DefaultCurrencyName")) {
                    return defaultPayment.getName();
                } else if (field.equals("uf_DefaultCurrencyNameAbbrev")) {
                    return defaultPayment.getNameAbbrev();
                } else if (field.equals("uf_DefaultCurrencyCode")) {
                    return defaultPayment.getCode();
                }
            }
        } catch (ReportException ex) {
            // A missing currency becomes printed error text instead of an exception reaching the
            // template engine.
            return "Błąd: " + ex.getMessage();
        }
        return "%" + field + "?";
    }

    @Override
    public int measureWidth(String col) {
        return 1;
    }

    @Override
    public int measureHeight(String col) {
        // The row count for a column bounds the row argument that formatValue gets for it.
        if (col.equals("ds_ShopName")) {
            return shopLines.length;
        }
        if (col.equals("ds_Comment")) {
            return commentLines.length;
        }
        if (col.equals("ds_HeaderCashIn")) {
            // Exactly one of the two header columns gets a row, chosen by cashIn.
            return (cashIn ? 1 : 0);
        }
        if (col.equals("ds_HeaderCashOut")) {
            return (!cashIn ? 1 : 0);
        }
        if (col.equals("ds_DocNumber")) {
            return (docNumberSet ? 1 : 0);
        }
        if (col.equals("ds_DefaultCurrencyValue")) {
             for (Payment payment : currencies) {
                 if (payment.isDefault()) {
                     return 1;
                 }
             }
            return 0;
        }
        // Counts the non-default payments, matching the indexes nonDefaultCurrency accepts.
        if (col.equals("ds_CurrencyValue")) {
            int k = 0;
            for (Payment payment : currencies) {
                if (payment.isDefault()) continue;
                k++;
            }
            return k;
        }
        // Any other column has a single row.
        return 1;
    }

    @Override
    public String resolveValue(String col, String path) {
        if (path.equals("uf_ShopAddress")) {
            return shop.getTimezone();
        }
        if (path.equals("uf_ShopPostalCode")) {
            return shop.getTrailer();
        }
        if (path.equals("uf_ShopCity")) {
            return shop.getHeader();
        }
        if (path.equals("uf_ShopNip")) {
            return shop.getWebsite();
        }
        if (path.equals("uf_DocNumber")) {
            return docNumber;
        }
        if (path.equals("uf_DocDate")) {
            // Reads the current date on each call, formatted as year-month-day.
            return DateUtils.now().format("yyyy-MM-dd");
        }
        if (path.equals("uf_DocPosName")) {
            return position;
        }
        if (path.equals("uf_Value")) {
            // Falls back to the first payment's value when no default exists, and to Amounts.ZERO
            // when the list is empty.
            try {
                Payment payment = defaultCurrency();
                return payment.getValue().format("0.00");
            } catch (ReportException ex) {
                if (currencies.length > 0) {
                    return currencies[0].getValue().format("0.00");
                }
                return Amounts.ZERO.toString();
            }
        }
        if (path.equals("uf_DocRightCashierName")) {
            return cashier.getFirstName() + " " + cashier.getFamilyName();
        }
        if (path.equals("uf_DocRightCustomerName")) {
            return customerName;
        }
        // An unknown path resolves to an @path? placeholder, distinct from formatValue's %field?
        // form.
        return "@" + path + "?";
    }
}
