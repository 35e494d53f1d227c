package app.dataexchange;

import android.util.SparseIntArray;

import datasync.Importer;
import datasync.ImportRecord;
import datasync.ImportTask;

import io.printer.connection.AppLogger;

import app.util.ResourceProvider;

import app.db.PosDatabase;
import app.db.DatabaseException;

import app.filter.Filter;
import app.filter.CommonFilter;
import app.filter.ProductFilter;

import app.catalog.BarcodeFormat;
import app.catalog.Country;
import app.catalog.CountryList;
import app.catalog.Currency;
import app.catalog.EntityList;
import app.catalog.MelviLix;
import app.catalog.MelviLixComponent;
import app.catalog.Ingredient;
import app.catalog.Product;

import app.ui.AppContext;

import app.rules.ImportOption;

import decimal.Amounts;

import fiscal.text.StringUtils;

import app.db.result.UdrException;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.MapStruct;
import app.db.result.RecordUtils;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.logging.Level;

public class DataExchangeImporter implements Importer {

    private HashMap<Product, ArrayList<Struct>> deferredRules = new HashMap<Product, ArrayList<Struct>>();
    private boolean paused = false;
    private volatile boolean cancelled = false;
    private final PosDatabase database;
    private AppLogger logger;

    /**
     * Keeps the semicolon-joined list of rule ids whose graphics were not all imported. Ids in
     * reset are removed first and ids in set are then appended if absent, so an id in both ends up
     * present. Errors are only logged, never rethrown.
     */
    private void saveIncompleteGraphicRules(LinkedHashSet<Integer> set, LinkedHashSet<Integer> reset) {

        if (reset.size() == 0 && set.size() == 0) return;

        try {

            String val = database.readKeyValue("PCLoyaltyService", ImportOption.incompletedImportedGraphicsForRule.toString());

            // Wczytanie listy identyfikatorów reguł
            if (val == null) val = "";
            ArrayList<Integer> lst_ruleIDs = new ArrayList<Integer>();
            if (!val.equalsIgnoreCase("")) {
                String ruleIDs[] = val.split(";");
                for (String ruleID : ruleIDs) {
                    // A non-numeric entry in the stored value throws NumberFormatException, which
                    // lands in the catch below, and nothing is written.
                    lst_ruleIDs.add(Integer.valueOf(ruleID));
                }
            }

            // Czyszczenie listy identyfikatorów
            for (Integer res : reset) {
                // The Integer overload of remove is used here, so this removes by value, not by
                // index.
                lst_ruleIDs.remove(res);
            }

            // Dodanie identyfikatora reguły
            for (Integer s : set) {
                if (!lst_ruleIDs.contains(s))
                    lst_ruleIDs.add(s);
            }

            // Utworzenie stringa do zapisu identyfikatorów reguł do bazy
            String strRuleIDs = "";
            for (Integer ruleID : lst_ruleIDs) {
                strRuleIDs += ruleID + ";";
            }
            // Drops the trailing separator, so the ids [3, 7] are stored as "3;7".
            if (strRuleIDs.length() > 0) strRuleIDs = strRuleIDs.substring(0, strRuleIDs.length() - 1);

            // Zapis do bazy tylko przy zmianie wartości
            if (!val.equalsIgnoreCase(strRuleIDs)) {
                logger.log(Level.INFO, "[Reguły systemu PC-Loyalty] Rozpoczęcie zapisu informacji o regułach w których nie zaimportowano wszystkich obrazków. Wartość parametru = [" + strRuleIDs + " ].");
                database.writeTriple("PCLoyaltyService", ImportOption.incompletedImportedGraphicsForRule.toString(), strRuleIDs);
                logger.log(Level.INFO, "[Reguły systemu PC-Loyalty] Zakończenie zapisu informacji o regułach w których nie zaimportowano wszystkich obrazków.");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * For non-graphic rules, this is a substring test on the stored list, so the id "1" also
     * matches a list containing "12".
     */
    private boolean isRuleIncomplete(String ruleId, boolean isGraphic) throws Exception {
        if (!isGraphic) {
            try {
                String val = database.readKeyValue("PCLoyaltyService", ImportOption.incompletedImportedRule.toString());
                return val != null && val.length() > 0 && val.contains(ruleId);
            } catch (Throwable e) {
                throw new Exception(e.getMessage(), e);
            }
        }

        // Graphic rules count as incomplete whenever findPhrase returns anything for the id.
        return database.findPhrase(ruleId) != null;
    }

    private HashMap<Integer, Ingredient> indexById(List<Ingredient> ingredients) {
        HashMap<Integer, Ingredient> result = new HashMap<Integer, Ingredient>();
        for (Ingredient struct : ingredients) {
            result.put(struct.getIngredientId(), struct);
        }

        return result;
    }

    private MelviLix buildMelviLixRow(Product product, Table records) throws UdrException {

        if (records == null) return null;

        ArrayList<Struct> table = new ArrayList<Struct>(records.getCount());

        boolean whithoutProducts = false;

        for (int i = 0; i < records.getCount(); i++) {
            Struct li = (Struct) records.getRow(i);

            // Rows flagged Aktywny = 0 are dropped. Rows without the field are kept.
            if (li.hasField("Aktywny") && li.getInteger("Aktywny") == 0)
                continue;

            MapStruct item = new MapStruct();
            item.putInteger("Ordinal", li.getInteger("Kolejnosc"));

            item.putString("Name", li.getString("Nazwa"));

            item.putDecimal("Quantity", li.getBigDecimal("Ilosc"));

            int isDiveretPrice = 0;
            if (li.hasField("RozneCeny") && li.getValue("RozneCeny") != null) {
                isDiveretPrice = li.getInteger("RozneCeny");
                item.putInteger("IsDifferentPrice", isDiveretPrice);
            }

            // Cena składnika tylko wtedy, gdy towary nie mają różnych cen
            item.putDecimal("Price", isDiveretPrice == 0
                    ? li.getBigDecimal("Cena")
                    : new BigDecimal(0));

            boolean isSelectOne = li.hasField("Obowiazkowy") && li.getValue("Obowiazkowy") != null && li.getInteger("Obowiazkowy") == 1;
            boolean isSelectMany = li.hasField("WyborWielu") && li.getValue("WyborWielu") != null && li.getInteger("WyborWielu") == 1;

            MelviLixComponent.ComponentType componentType = MelviLixComponent.ComponentType.fromFlags(isSelectMany, isSelectOne);
            item.putInteger("Type", componentType.getValue());

            Table tt = li.getTable("TowarySkladnika");
            Struct[] subTable = new Struct[tt.getCount()];
            for (int j = 0; j < tt.getCount(); j++) {
                Struct towarSkladnika = (Struct) tt.getRow(j);
                MapStruct itemSub = new MapStruct();

                itemSub.putInteger("ListOrdinal", towarSkladnika.getInteger("Kolejnosc"));
                // Defaults per product entry are a price of 0 and a quantity of 1 when the field
                // is missing or null.
                BigDecimal amount = Amounts.ZERO.withScale(0).value();
                if (towarSkladnika.hasField("Cena")
                        && towarSkladnika.getValue("Cena") != null ) {
                    amount = towarSkladnika.getBigDecimal("Cena");
                }
                itemSub.putDecimal("Price", amount);

                BigDecimal quantity = Amounts.ONE.withScale(0).value();
                if (towarSkladnika.hasField("Ilosc")
                         && towarSkladnika.getValue("Ilosc") != null ) {
                    quantity = towarSkladnika.getBigDecimal("Ilosc");
                }
                itemSub.putDecimal("Quantity", quantity);
                itemSub.putInteger("IsPriceFromProduct", towarSkladnika.getInteger("CenaZKartyTow"));

                if (towarSkladnika.hasField("Domyslny"))
                    itemSub.putInteger("IsDefault", towarSkladnika.getInteger("Domyslny"));

                String productExternalId = String.valueOf(towarSkladnika.getInteger("TowIdProduktu"));
                try {
                    PosDatabase.ProductColumn[] columns = new PosDatabase.ProductColumn[1];
                    PosDatabase.ProductColumn sortColumn = PosDatabase.ProductColumn.ifProductId;
                    columns[0] = sortColumn;
                    Filter[] filters = new Filter[1];
                    filters[0] = ProductFilter.ofExternalId(productExternalId);
                    EntityList list = database.buildSortedQuery(columns, sortColumn, false, filters);
                    if (list.size() > 0) {
                        itemSub.putInteger("ElementProductId", ((Product) list.get(0)).getProductId());
                        itemSub.putString("ElementProductExtId", productExternalId);
                    } else {
                        itemSub.putString("ElementProductExtId", productExternalId);
                        whithoutProducts = true;
                    }
                } catch(DatabaseException exc) {
                    itemSub.putString("ElementProductExtId", productExternalId);
                    whithoutProducts = true;
                }

                subTable[j] = itemSub;
            }

            item.putTable("MelviLixProducts", RecordUtils.createTable(subTable));

            table.add(item);
        }

        // If any component product could not be resolved by external id, the whole set is parked
        // in deferredRules under its product and no MelviLix is returned. A later pass can then
        // build it once the products exist. A second call for the same product replaces the parked
        // rows.
        if (whithoutProducts) {
            // zapamiętanie do późniejszego przetworzenia
            deferredRules.put(product, table);
            return null;
        }

        return new MelviLix(RecordUtils.wrapList(table), product);
    }

    /**
     * Prefers the record's item data and falls back to the wrapped object when it is a Struct.
     * Otherwise it returns null.
     */
    private Struct extractItemData(ImportRecord item) {
        if (item.getItemData() != null)
            return item.getItemData();
        if (item.getObject() instanceof Struct)
            return (Struct) item.getObject();
        return null;
    }

    HashMap<String, Integer> counters = new HashMap<String, Integer>();

    /**
     * Caches the external id to product id mapping. Only hits are cached, so a missing product is
     * queried again on every call and null is returned.
     */
    private Integer findProductId(String productExternalId) throws DatabaseException {
    	Integer result = counters.get(productExternalId);
    	if (result != null) return result; 
    	
    	int[] productIdAry = database.countMatching(PosDatabase.ProductColumn.ifProductId, 
    			ProductFilter.ofExternalId(productExternalId));
    	
    	if (productIdAry.length > 0) {
    		result = productIdAry[0];
    		counters.put(productExternalId, productIdAry[0]);
    	}
    	
    	return result;
    }
        
	/**
     * Importuje BarcodeFormats
     */
    private void importBarcodeFormats(final ImportTask task) {
        int successCount = 0;
        int removeCount = 0;

        try {
            while (task.hasItem()) {
            	StringUtils.markStep(2);
                // While paused, deferred gastro sets are flushed on every item before the cancel
                // check.
                if (paused) flushDeferredRules();

                // A cancel returns before finish-up work, but the finally block still finishes the
                // task and reports what was done so far.
                if (cancelled) {
                    return;
                }

                Struct itemStruct = task.current().getItemData();

                // pobieranie danych
                BarcodeFormat rec = new BarcodeFormat();
                if (itemStruct.hasField("BarcodeFormatId"))
                    rec.setId(itemStruct.getInteger("BarcodeFormatId"));

                rec.setActive(itemStruct.getBoolean("IsActive"));

                rec.setName(itemStruct.getString("Name"));

                rec.setPrefix(itemStruct.getString("Prefix"));

                rec.setNumberLength(BarcodeFormat.NumberLength.fromIndex(itemStruct.getInteger("NumberLength")));

                rec.setPluGroup(BarcodeFormat.PluGroup.fromValue(itemStruct.getInteger("PluGroupIdentifier")));

                rec.setPriceVerifier(itemStruct.getBoolean("PriceVerifier"));
                rec.setWeighedInterpretation(BarcodeFormat.WeighedInterpretation.fromValue(itemStruct.getInteger("WeighedInterpretation")));
                rec.setWeighedPrecision(BarcodeFormat.WeighedPrecision.fromValue(itemStruct.getInteger("WeighedPrecision")));

                rec.setExternalId(itemStruct.getString("ExternalId"));

                database.saveRecord(rec, false);
                // Every record is saved. Inactive ones are counted as removals rather than
                // imports.
                if (rec.isActive()) {
                    successCount++;
                } else {
                    removeCount++;
                }
            }
        } catch (DatabaseException t) {
            String errorMessage = AppContext.getContext().getString(R.string.dataExchange_bfImportDbError);
            reportError(errorMessage, t, true, true);
        } catch (UdrException t) {
            String errorMessage = AppContext.getContext().getString(R.string.dataExchange_bfUdrReadingError);
            reportError(errorMessage, t, true, true);
        } finally {
            // Runs on success, error and cancel alike. The handler is notified only if at least
            // one record was processed.
            task.finish();
            if (successCount > 0 || removeCount > 0) {
                notifyHandler(ResourceProvider.ResourceType.rt08_barcodeFormats);
                if (successCount > 0) {
                    reportInfo("..."+AppContext.getContext().getString(R.string.dataExchange_progressBfImportSum, successCount), false, true);
                }
                if (removeCount > 0) {
                    reportInfo("..."+AppContext.getContext().getString(R.string.dataExchange_progressBfDeleteSum, removeCount), false, true);
                }
            }
        }
    }

	private void importCounters(ImportTask task) {
        int countSuccess = 0;
        int countDelete = 0;

        try {
            SparseIntArray countersinReceive = new SparseIntArray();

            // Loads the current countries once. Every incoming record is matched against this
            // snapshot, not against rows saved during the loop.
            final CountryList countriesInDatabase = database.queryFirst(CommonFilter.ofActive(true, true));

            while (task.hasNextItem()) {
                Struct itemStruct = task.nextItem().getItemData();
                // Items without data are skipped and are not counted.
                if (itemStruct == null) continue;
                Country rec = new Country(itemStruct, true);

                // przypisz identyfikator kraju, jeśli znalazł się w bazie
                Country countyInDatabase = countriesInDatabase.findByExternalId(rec.getExternalId());
                // A matched country reuses the existing id, so the save updates the row instead of
                // inserting a new one, and the country is marked as received.
                if (countyInDatabase != null) {
                    rec.setId(countyInDatabase.getId());
                    countersinReceive.put(countyInDatabase.getId(), 1);
                }

                // kwalifikator waluty z transferu
                Integer currencyExternalId = itemStruct.getInteger("walid");
                if (currencyExternalId != null) {
                    // The currency lookup is repeated for every country that has a walid value.
                    // Unknown currencies leave the currency unset.
                    Currency currency = database.getSalesTotals(true, true, true).findByExternalId(currencyExternalId.toString());
                    if (currency != null) rec.setCurrencyId(currency.getCurrencyId());
                }

                database.saveRecord(rec, false);
                countSuccess++;
            }

            // Wykasuj te kraje które nie zostały odebrane
            for (int i = 0; i < countriesInDatabase.size(); i++) {
                Country countryInDatabase = countriesInDatabase.get(i);
                if (countersinReceive.get(countryInDatabase.getId()) == 0) {
                    if (countryInDatabase.isActive()) {
                        countryInDatabase.setActive(false);
                        database.saveRecord(countryInDatabase, false);
                        countDelete += 1;
                    }
                }
            }

        } catch (DatabaseException e) {
            String errorMessage = TAppAndroPos.getInstance().getString(R.string.dataExchange_cntImportDbError);
            reportError(errorMessage, e, true, true);
        } catch (Exception e) {
            String errorMessage = TAppAndroPos.getInstance().getString(R.string.dataExchange_cntConversionError);
            reportError(errorMessage, e, true, true);
        } finally {
            task.finishAll();
            if (countSuccess > 0) {
                reportInfo("..."+AppContext.getContext().getString(R.string.dataExchange_progressCntImportSum, countSuccess), false, true);
            }
            if (countDelete > 0) {
                reportInfo("..."+AppContext.getContext().getString(R.string.dataExchange_progressCntDeleteSum, countDelete), false, true);
            }
        }
    }

}
