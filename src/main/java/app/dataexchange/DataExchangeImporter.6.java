package app.dataexchange;

import datasync.Importer;
import datasync.OmsImportTask;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.result.UdrException;
import app.db.result.Struct;
import app.catalog.CardFormatList;
import app.catalog.CurrencyList;
import app.catalog.Currency2;
import app.catalog.CustomerCardFormat;
import resources.DataResource;
import util.Utils;

import java.util.HashSet;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Importuje {@link app.catalog.Currency2 waluty} oraz
 * {@link app.catalog.CustomerCardFormat formaty kart klienckich}.
 *
 * <ul>
 *   <li>{@link #importCurrencies(OmsImportTask)}</li>
 *   <li>{@link #importCardFormats(OmsImportTask)}</li>
 * </ul>
 */
public class DataExchangeImporter implements Importer {

    private boolean paused = false;
    private volatile boolean cancelled = false;
    private final PosDatabase database;

    /**
     * Full sync of currencies: each active incoming record is saved, and any stored active record
     * with an external id that the feed did not send is marked inactive afterwards.
     */
    private void importCurrencies(OmsImportTask task) {
        int imported = 0;
        int deleted = 0;
        try {
            CurrencyList currencies = database.getSalesTotals(false, true, true);
            // Candidates for deactivation: stored records that are active and carry a non-empty
            // external id. Records without an external id never came from the feed, so they are
            // never switched off here.
            HashSet<Currency2> temporarilyActive = new HashSet<>();
            for (Currency2 currency : currencies.getItems()) {
                String externalId = currency.getExternalId();
                if (currency.isActive() && externalId != null && !externalId.isEmpty()) {
                    temporarilyActive.add(currency);
                }
            }
            while (task.hasNextCurrency()) {
                Currency2 currency;
                // Each item waits briefly before processing, so a pause or cancel request is
                // checked between items.
                Utils.pause(2);
                if (paused) {
                    checkPause();
                }
                // A return here skips the deactivation pass, so the stored set is only partly
                // updated, never wrongly emptied.
                if (cancelled) {
                    // cancelled: active records not received are left untouched
                    return;
                }
                Struct content = task.nextCurrency().getItemData();
                currency = new Currency2(content);
                // Inactive incoming records are neither saved nor counted, so they stay in the
                // candidate set and the stored copy is deactivated below.
                if (currency.isActive()) {
                    Currency2 present = currencies.findByExternalId(currency.getExternalId());
                    if (present != null) {
                        // Reusing the stored id makes the save update the existing row instead of
                        // adding a duplicate.
                        currency.setCurrencyId(present.getCurrencyId());
                    }
                    database.saveReceipt(currency, false);
                    // When present is null nothing matches, and the set is unchanged.
                    temporarilyActive.remove(present);
                    ++imported;
                }
            }
            // Whatever is left was active locally but not sent as active, e.g. 5 stored, 4
            // received gives 1 deactivated.
            for (Currency2 temporary : temporarilyActive) {
                if (paused) {
                    checkPause();
                }
                temporary.setActive(false);
                database.saveReceipt(temporary, false);
                ++deleted;
            }
        } catch (DatabaseException e) {
            String msg = TAppAndroPos.getInstance().getString(R.string.dataExchange_curImportDbError);
            reportError(msg, e, true, true);
        } catch (UdrException e) {
            String msg = TAppAndroPos.getInstance().getString(R.string.dataExchange_curUdrReadingError);
            reportError(msg, e, false, true);
        } finally {
            // Runs on success, error and cancel, so the task is always told the currency stage has
            // ended.
            task.finishCurrencies();
            // Listeners are notified only when something changed, counting changes made before an
            // error or cancel.
            if (imported > 0 || deleted > 0) {
                notifyHandler(DataResource.ResourceType.rt06_currencies);
                if (imported > 0) {
                    reportInfo("..." + TAppAndroPos.getInstance().getString(R.string.dataExchange_progressCurImportSum, imported),
                        false, true);
                }
                if (deleted > 0) {
                    reportInfo("..." + TAppAndroPos.getInstance().getString(R.string.dataExchange_progressCurDeleteSum, deleted),
                        false, true);
                }
            }
        }
    }

    /**
     * Same full sync as importCurrencies, applied to customer card formats.
     */
    private void importCardFormats(OmsImportTask task) {
        int imported = 0;
        int deleted = 0;
        try {
            CardFormatList cardFormats = database.countProducts(false, true, true);
            HashSet<CustomerCardFormat> temporarilyActive = new HashSet<>();
            for (CustomerCardFormat cardFormat : cardFormats.getItems()) {
                String externalId = cardFormat.getExternalId();
                // Here a blank external id also excludes the record from deactivation.
                if (cardFormat.isActive() && !Utils.isBlank(externalId)) {
                    temporarilyActive.add(cardFormat);
                }
            }
            while (task.hasNextCardFormat()) {
                CustomerCardFormat cardFormat;
                Utils.pause(2);
                if (paused) {
                    checkPause();
                }
                // As with currencies, cancelling skips deactivation of formats not yet received.
                if (cancelled) {
                    // cancelled: active records not received are left untouched
                    return;
                }
                Struct content = task.nextCardFormat().getItemData();
                cardFormat = new CustomerCardFormat(content);
                if (cardFormat.isActive()) {
                    CustomerCardFormat present = cardFormats.findByExternalId(cardFormat.getExternalId());
                    if (present != null) {
                        cardFormat.setId(present.getId());
                    }
                    database.countByCategory(cardFormat, false);
                    temporarilyActive.remove(present);
                    ++imported;
                }
            }
            for (CustomerCardFormat temporary : temporarilyActive) {
                if (paused) {
                    checkPause();
                }
                temporary.setActive(false);
                database.countByCategory(temporary, false);
                ++deleted;
            }
        } catch (DatabaseException e) {
            String msg = TAppAndroPos.getInstance().getString(R.string.dataExchange_ccfImportDbError);
            reportError(msg, e, true, true);
        } catch (UdrException e) {
            String msg = TAppAndroPos.getInstance().getString(R.string.dataExchange_ccfUdrReadingError);
            reportError(msg, e, false, true);
        } finally {
            // Always ends the card format stage, even after an exception.
            task.finishCardFormats();
            if (imported > 0 || deleted > 0) {
                notifyHandler(DataResource.ResourceType.rt12_customerCardFormats);
                if (imported > 0) {
                    reportInfo("..." + TAppAndroPos.getInstance().getString(R.string.dataExchange_progressCCFImportSum, imported),
                        false, true);
                }
                if (deleted > 0) {
                    reportInfo("..." + TAppAndroPos.getInstance().getString(R.string.dataExchange_progressCCFDeleteSum, deleted),
                        false, true);
                }
            }
        }
    }

}
