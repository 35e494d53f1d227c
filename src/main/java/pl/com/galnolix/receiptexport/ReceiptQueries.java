package pl.com.galnolix.receiptexport;

import java.util.ArrayList;
import java.util.logging.Level;

import app.db.DatabaseException;
import app.db.PosDatabase;
import app.filter.CommonFilter;
import app.filter.DocumentFilter;
import app.filter.Filter;
import app.receipt.Receipt;
import app.ui.AppContext;
import datetime.CalendarDate;
import datetime.DateUtils;
import datetime.Period;
import io.printer.connection.AppLogger;
import fiscal.text.StringUtils;

/**
 * Klasa {@code ReceiptQueries} służy do wyszukiwania i liczenia paragonów
 * w bazie danych na podstawie różnych kryteriów, takich jak data operacji czy eksport.
 */
class ReceiptQueries {
    /**
     * Odnajduje paragony na podstawie podanej daty początkowej oraz flagi eksportu.
     *
     * @param cDate Data, od której szukane są paragony.
     * @param exported Flaga wybierająca zestaw filtrów (eksport historyczny).
     * @param receiptLimit Maksymalna liczba paragonów do pobrania.
     * @return Lista paragonów spełniających podane kryteria lub null w przypadku błędu.
     */
    static ArrayList<Receipt> findReceipts(CalendarDate cDate, boolean exported, int receiptLimit) {
        ArrayList<Receipt> receipts = new ArrayList<>();
        Filter[] filters = buildFilters(cDate, exported);
        try {
            ArrayList<Integer> lReceiptIds = AppContext.getSession().getDatabase().listReceiptIds(filters);
            // The POS number comes from the "Basic" settings and falls back to 1 when it is
            // missing or not a number.
            String posNoStr = AppContext.getSession().basicSettings("Basic").getString("PosNo", "1");
            int posNo = StringUtils.parseIntOr(posNoStr, 1);
            for (int receiptId : lReceiptIds) {
                // Ids beyond receiptLimit are still iterated but not loaded, so at most
                // receiptLimit receipts are returned.
                if (receipts.size() < receiptLimit) {
                    Receipt lReceipt = AppContext.getSession().getDatabase().getDocumentAt(receiptId, posNo);
                    receipts.add(lReceipt);
                }
            }
        } catch (DatabaseException e) {
            AppLogger logger = ExportService.getLogger(ExportService.tpkName);
            logger.log(Level.SEVERE, "Błąd odczytu paragonu z bazy (Nielsen).");
            return null;
        }
        return receipts;
    }

    /**
     * Tworzy listę filtrów obejmujących zakres czasowy i status eksportu w bazie danych.
     *
     * @param cDate Data początkowa.
     * @param exported Flaga wybierająca zestaw filtrów (eksport historyczny).
     * @return Tablica obiektów Filter do zastosowania w zapytaniach do bazy danych.
     */
    static Filter[] buildFilters(CalendarDate cDate, boolean exported) {
        // With a non-null date the filters include the period from that day's start to now; the
        // historical set drops the NotExported filter. A null date gives filters with no period.
        Filter[] filters = new Filter[0];
        if ((cDate != null) && cDate.isSameDate(cDate.getYear(), cDate.getMonth(), cDate.getDayOfMonth())) {
            CalendarDate cDateNow = DateUtils.now();
            Period period = DateUtils.createPeriodWithEnd(0, Period.PeriodType.START_DAY, cDate, cDateNow);
            if (exported) {
                filters = new Filter[]{
                        CommonFilter.ofActive(true, false),
                        DocumentFilter.ofTypes(PosDatabase.DocumentType.dtReceipt),
                        DocumentFilter.ofNielsenExported(false),
                        CommonFilter.ofOperationPeriod(period)
                };
            } else {
                filters = new Filter[]{
                        CommonFilter.ofActive(true, false),
                        DocumentFilter.ofTypes(PosDatabase.DocumentType.dtReceipt),
                        CommonFilter.ofOperationPeriod(period),
                        DocumentFilter.ofNielsenExported(false),
                        DocumentFilter.ofNielsenNotExported(false)
                };
            }
        }
        // This null-date set matches the non-historical set without the period filter.
        if (cDate == null) {
            filters = new Filter[]{
                    CommonFilter.ofActive(true, false),
                    DocumentFilter.ofTypes(PosDatabase.DocumentType.dtReceipt),
                    DocumentFilter.ofNielsenExported(false),
                    DocumentFilter.ofNielsenNotExported(false)
            };
        }
        return filters;
    }

    /**
     * Zlicza paragony na podstawie podanej daty początkowej oraz flagi eksportu.
     *
     * @param cDate Data, od której liczone są paragony.
     * @param exported Flaga wybierająca zestaw filtrów (eksport historyczny).
     * @return Liczba paragonów spełniających podane kryteria lub 0 w przypadku błędu.
     */
    static int countReceipts(CalendarDate cDate, boolean exported) {
        Filter[] filters = buildFilters(cDate, exported);
        try {
            // Database errors are counted as 0, which the caller cannot tell apart from "no
            // receipts".
            return AppContext.getSession().getDatabase().countReceipts(filters);
        } catch (DatabaseException e) {
            return 0;
        }
    }
}
