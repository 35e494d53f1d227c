package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.db.PosDatabase;
import app.filter.Filter;
import app.filter.ProductFilter;
import app.receipt3.Discount;
import decimal.Amounts;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReportCashierShifts;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * The figures of the report screens over sales made through the app's own editor (ReportScreensTest's
 * start: the demo cashier logged in, two receipts 7.00 and 3.50 paid in cash).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ReportResultsTest {
    private final ReportScreensTest base = new ReportScreensTest();

    @Before
    public void start() throws Exception {
        base.sellTwoReceipts();
    }

    @Test
    public void shiftReportShowsTheSalesOnReceiptsWithADiscount() throws Exception {
        // a third receipt: butter 8.00 less 10% = 7.20, paid in cash
        PosDatabase db = TAppAndroPos.getInstance().getDatabase();
        base.sell(db, db.queryJoined(new Filter[]{ProductFilter.ofId(2)}), "1", "8.00",
                new Discount(Discount.DiscountType.dtItemPercent, Amounts.parse("10"), Discount.DiscountSource.dsManual, ""));

        base.menu.onBtnReportCashierShifts(null);
        ActivityReportCashierShifts report = ListEditTest.started(ActivityReportCashierShifts.class);
        ListView shifts = report.findViewById(R.id.acty_rl_lvItems);
        ReportScreensTest.waitForRows(shifts, 1);
        shifts.performItemClick(shifts.getAdapter().getView(0, null, shifts), 0, shifts.getAdapter().getItemId(0));
        ViewGroup totals = ReportScreensTest.waitForDialog(report).getDialog().findViewById(R.id.lt_dialogcashiershift_ltTotals);
        // the discounted receipt's 7.20 of the shift's 17.70 (40.68%), under its own label, not as a count of discounts
        String row = null;
        for (int i = 0; i < totals.getChildCount(); i++) {
            TextView label = totals.getChildAt(i).findViewById(R.id.lt_dialogcashiershift_tvLineTotalsColumn1);
            if (label != null && "Sprzedaż z rabatem".contentEquals(label.getText()))
                row = ((TextView) totals.getChildAt(i).findViewById(R.id.lt_dialogcashiershift_tvLineTotalsColumn2)).getText()
                        + " " + ((TextView) totals.getChildAt(i).findViewById(R.id.lt_dialogcashiershift_tvLineTotalsColumn3)).getText();
        }
        assertEquals("40.68% 7.20", row);
    }
}
