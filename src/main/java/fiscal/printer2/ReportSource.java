/*
 * Supplies the lists behind printPreliminaryBill: receipt, invoice and totalizer item views, plus
 * payment entries.
 */
package fiscal.printer2;

import java.util.ArrayList;

public interface ReportSource {
    ArrayList<ReportItemView> getReceiptItems();

    ArrayList<ReportItemView> getInvoiceItems();

    ArrayList<ReportItemView> getTotalizerItems();

    ArrayList<ValueEntry> getPaymentItems();
}
