/*
 * Parses one fixed-width summary line into report date, gross total, receipt count, tax total and
 * net total. Lines of 45 and 43 characters share every offset and differ only in the net field,
 * which is ten characters wide versus eight.
 */
package fiscal;

import datetime.CalendarDate;
import datetime.DateUtils;

/**
 * Linia zestawienia raportów dobowych
 */
public class DayReportSummary {
    /**
     * Data raportu
     */
    public CalendarDate date;
    /**
     * Kwota brutto
     */
    public int grossTotal;
    /**
     * Liczba paragonów
     */
    public int receiptCount;
    /**
     * Suma podatku
     */
    public int taxTotal;
    /**
     * Kwota netto
     */
    public int netTotal;

    /**
     * Przetwarza pojedynczą linię zestawienia (43 lub 45 znaków)
     *
     * @throws FiscalException  Błąd przetwarzania
     */
    public DayReportSummary(String mergedDailyReport) throws FiscalException {
        try {
            // The characters at indexes 0, 11, 21, 24 and 34 are skipped; the receipt count is two
            // digits, so it holds at most 99.
            if (mergedDailyReport.length() == 45) {
                date = DateUtils.parse("dd-MM-yyyy", mergedDailyReport.substring(1, 11));
                grossTotal = Integer.parseInt(mergedDailyReport.substring(12, 21));
                receiptCount = Integer.parseInt(mergedDailyReport.substring(22, 24));
                taxTotal = Integer.parseInt(mergedDailyReport.substring(25, 34));
                netTotal = Integer.parseInt(mergedDailyReport.substring(35, 45));
                return;
            }
            if (mergedDailyReport.length() != 43)
                throw new FiscalException("Zła długośc lini");

            date = DateUtils.parse("dd-MM-yyyy", mergedDailyReport.substring(1, 11));
            grossTotal = Integer.parseInt(mergedDailyReport.substring(12, 21));
            receiptCount = Integer.parseInt(mergedDailyReport.substring(22, 24));
            taxTotal = Integer.parseInt(mergedDailyReport.substring(25, 34));
            netTotal = Integer.parseInt(mergedDailyReport.substring(35, 43));
        } catch (Exception ex) {
            // The length error thrown above lands here too, so every failure reaches the caller as
            // one rewrapped exception with its cause.
            throw new FiscalException("Błąd przetwarzania danych", ex);
        }
    }
}
