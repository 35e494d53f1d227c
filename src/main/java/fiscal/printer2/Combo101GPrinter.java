/*
 * Prints a discount coupon on the printer as a form. The form is opened with the coupon number,
 * filled with a validity line, the package name, the wrapped description and the coupon value,
 * then closed. A printer failure reaches the caller as a CouponException.
 */
package fiscal.printer2;

import app.report.PrefStore;
import comm.CommPort;
import coupon.Coupon;
import coupon.CouponException;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;

class Combo101GPrinter extends FiscalPrinter3 {

    Combo101GPrinter(PrefStore prefs, PrefStore scriptPrefs, AppLogger sLogger, CommPort sPort) {
        super(prefs, scriptPrefs, sLogger, sPort);
    }

    @Override
    public void applyCoupon(Coupon coupon, String packageName)
            throws CouponException {
        try {
            // PRZYGOTOWANIE ZEBY WYDRUKOWAC KUPON
            beginForm(42, 2);
            // The coupon number goes to the printer as the "bc" parameter of a separate "ftrcfg"
            // command, sent right after the form opens.
            Param param = new Param("bc", coupon.getNumber());
            sendCommand(new Command("ftrcfg", param));

            String sss, tss;

            // A missing start or end date prints as "-", so the validity line keeps both parts,
            // for example "...-...31-12-2024".
            if (coupon.getStartDate() != null) {
                sss = coupon.getStartDate().format2("dd-MM-yyyy");
            }
            else
                sss = "-";

            if (coupon.getEndDate() != null) {
                tss = coupon.getEndDate().format2("dd-MM-yyyy");
            } else
                tss = "-";

            sss = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.wazny_od_") + sss +
                    MessageBundle.getInstance().getText("TFiscalPrinterCombo101._do_") + tss;
            printFormText(42, 3, encodeText(sss));

            printFormText(42, 8, "", packageName);

            if (coupon.getDescription() != null &&
                    coupon.getDescription().length() > 0)
            {
                String[] lines = StringUtils.
                        wrapToWidth(coupon.getDescription(), 35);
                for (int jj = 0; jj < lines.length; ++jj)
                    printFormText(42, 10, encodeText(lines[jj]));
            }

            // A percent coupon of 10 prints "10.00 %". A value coupon of 25 with a null or empty
            // currency prints "25.00 PLN".
            if (coupon.getValueType() == Coupon.ValueType.procent)
                printFormText(42, 35, coupon.getAmount().format("0.00")
                        + " %");
            else
                printFormText(42, 35, coupon.getAmount().format("0.00")
                        + (coupon.getCurrency() != null &&
                        coupon.getCurrency().length() > 0 ?
                        " " + coupon.getCurrency() : " PLN"));

            endForm(42);

        } catch (PrinterException pex) {
            // The false flag is passed unchanged to CouponException. The printer's message and
            // cause are kept.
            throw new CouponException(pex.getMessage(), pex, false);
        }
    }
}
