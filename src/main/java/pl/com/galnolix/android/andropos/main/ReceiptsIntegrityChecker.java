package pl.com.galnolix.android.andropos.main;

import java.util.List;
import java.util.logging.Level;

import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.QueryFilter;
import app.progress.ProgressListener;
import app.receipt.Receipt;
import app.receipt.ReceiptHeader;
import decimal.Decimal;
import io.printer.connection.AppLogger;

/**
 * The receipts consistency check (service menu "Spójność paragonów", receipt list on start): the
 * stored total of each receipt and invoice is compared with the total its lines give. With repair
 * on, a receipt whose total differs is saved again with the total of its lines. cancel() ends the
 * scan after the receipt in hand.
 */
public class ReceiptsIntegrityChecker {

    private static final PosDatabase.DocumentType[] CHECKED_TYPES = {
            PosDatabase.DocumentType.dtReceipt,
            PosDatabase.DocumentType.dtInvoice,
            PosDatabase.DocumentType.dtInvoiceFromReceipt
    };

    private final PosDatabase database;
    private final AppLogger logger;
    private volatile boolean cancelled = false;

    public ReceiptsIntegrityChecker(PosDatabase database, AppLogger logger) {
        this.database = database;
        this.logger = logger;
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * @return the number of receipts whose stored total did not match their lines (or could not be read)
     */
    public int check(boolean repair, ProgressListener progress) throws DatabaseException {
        int problems = 0;
        List<ReceiptHeader> headers = database.getReceiptHeaders(QueryFilter.forDocTypes(CHECKED_TYPES)).getItems();
        for (int i = 0; i < headers.size() && !cancelled; i++) {
            ReceiptHeader header = headers.get(i);
            if (progress != null) {
                progress.setProgress(ProgressListener.ProgressUnit.PERCENT, (i * 100) / headers.size());
            }
            try {
                // Reading the receipt totals it up again from its lines.
                Receipt receipt = database.getDocumentAt(header.getReceiptId(), 0);
                Decimal stored = header.getTotalBrutto();
                if (stored == null || stored.compareTo2(receipt.getNormalSum()) != 0) {
                    problems++;
                    logger.log(Level.WARNING, String.format("Niespójna suma paragonu ReceiptId=%d: %s, z pozycji %s",
                            header.getReceiptId(), stored == null ? "-" : stored.format("0.00"),
                            receipt.getNormalSum().format("0.00")));
                    if (repair) {
                        database.saveReceipt(receipt, true);
                    }
                }
            } catch (Exception ex) {
                problems++;
                logger.logWithCause(Level.SEVERE, "Błąd sprawdzania paragonu ReceiptId=" + header.getReceiptId(), ex);
            }
        }
        return problems;
    }
}
