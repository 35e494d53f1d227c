package app.dataexchange;

import app.catalog.CodeList;
import app.catalog.Customer;
import app.catalog.Ingredient;
import app.catalog.OperatorProfile;
import app.catalog.Store;
import app.catalog.UnitName;
import catalog.UnitNameList;
import app.catalog.VatRate;
import app.catalog.VatRateList;
import datasync.ErrorListener;
import datasync.ExchangeException;
import datasync.ImportTask;
import datasync.Importer;
import datasync.ServerConnection;
import datasync.StateItem;
import datetime.DateUtils;
import app.db.DatabaseException;
import app.db.PosDatabase;
import io.printer.connection.AppLogger;
import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.UdrException;
import app.util.ResourceProvider;
import app.rules.ImportOption;
import app.ui.AppContext;
import fiscal.text.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class DataExchangeImporter implements Importer {
  private final ListenerGroup listeners = new ListenerGroup();

  private boolean paused = false;
  private volatile boolean cancelled = false;

  private final PosDatabase database;
  private AppLogger logger;

  private void importStatuses(ImportTask taskDao) {
    int addedCount = 0;
    try {
      CodeList stores = database.getReceiptHeader();
      while (taskDao.hasNextStatus()) {
        Struct dbStatus = taskDao.nextStatus().getItemData();
        final String storeName = dbStatus.getString("Name");
        // "Number" is optional. When it is absent, the store's number is left unset.
        final Integer storeNumber = dbStatus.hasField("Number") ? dbStatus.getInteger("Number") : null;
        final String storeExternalId = dbStatus.getString("ExternalId");
        Store store = new Store();
        store.setName(storeName);
        if (storeNumber != null) {
          store.setNumber(storeNumber);
        }
        store.setExternalId(storeExternalId);
        // A store whose external id is already known keeps its id and is updated. Otherwise it is
        // saved as a new store.
        Store db_store = stores.findByCode(store.getExternalId());
        if (db_store != null) {
          store.setStoreId(db_store.getStoreId());
        }
        database.saveRecord(store, false);
        addedCount++;
      }
    } catch (DatabaseException err) {
      reportError(TAppAndroPos.getInstance().getString(R.string.dataExchange_stImportDbError), err, true, true);
    } catch (UdrException err) {
      reportError(TAppAndroPos.getInstance().getString(R.string.dataExchange_stUdrReadingError), err, true, true);
    } finally {
      taskDao.finishStatuses();
      // The summary is reported even after an error, counting only the stores saved before it.
      if (addedCount > 0) {
        reportInfo("..."+AppContext.getContext().getString(R.string.dataExchange_progressStImportSum, addedCount), false, true);
      }
    }
  }

  private void importUnitNames(ImportTask taskDao) {
    int addedCount = 0;
    int deletedCount = 0;
    try {
      UnitNameList unitNames = database.getUnitNames(false, true, true);
      Set<UnitName> notTouched = new HashSet<>();
      for (UnitName un : unitNames.getItems()) {
        String unExtId = un.getExternalId();
        // Only active units that carry an external id are candidates for deactivation. Units
        // created locally without one are never switched off by an import.
        if (un.isActive() && unExtId != null && !unExtId.isEmpty()) {
          notTouched.add(un);
        }
      }
      // Each received unit is removed from notTouched, so after the loop the set holds exactly the
      // units the server no longer sends.
      while (taskDao.hasNextUnitName()) {
        // Pauses 2 ms per unit between records.
        StringUtils.sleep(2);
        if (paused) {
          waitIfPaused();
        }
        // Cancelling returns before the deactivation pass, so an interrupted import never marks
        // units as deleted. The finally block still closes the stream and reports what was saved.
        if (cancelled) {
          return;
        }
        UnitName unitName = new UnitName(taskDao.nextUnitName().getItemData(), true);
        UnitName db_unitname = unitNames.getByExternalId(unitName.getExternalId());
        // A matched unit keeps its existing id, so the save updates it in place. Without a match a
        // new unit is saved.
        if (db_unitname != null) {
          unitName.setUnitNameId(db_unitname.getUnitNameId());
        }
        database.setRowCheck(unitName, false);
        // When nothing matched, db_unitname is null, and removing null from the set has no effect.
        notTouched.remove(db_unitname);
        addedCount++;
      }
      // Oznacz pozostałe jednostki jako usunięte
      for (UnitName un : notTouched) {
        if (paused) {
          waitIfPaused();
        }
        un.setActive(false);
        database.setRowCheck(un, false);
        deletedCount++;
      }
    } catch (DatabaseException err) {
      reportError(AppContext.getContext().getString(R.string.dataExchange_unImportDbError), err, true, true);
    } catch (UdrException err) {
      reportError(AppContext.getContext().getString(R.string.dataExchange_unUdrReadingError), err, true, true);
    } finally {
      taskDao.finishUnitNames();
      if (addedCount > 0 || deletedCount > 0) {
        notifyHandler(ResourceProvider.ResourceType.rt04_unitNames);
        if (addedCount > 0) {
          reportInfo("..." + AppContext.getContext().getString(R.string.dataExchange_progressUnImportSum, addedCount), false, true);
        }
        if (deletedCount > 0) {
          reportInfo("..." + AppContext.getContext().getString(R.string.dataExchange_progressUnDeleteSum, deletedCount), false, true);
        }
      }
    }
  }

  private void importVatRates(ImportTask taskDao) {
    int addedCount = 0;
    int deletedCount = 0;
    try {
      List<Struct> list_tab_vatrate = new ArrayList<>();
      VatRateList vatRates = database.getVatRates(false, true, true);
      Set<VatRate> notTouched = new HashSet<>();
      for (VatRate vr : vatRates.getItems()) {
        String vrExtId = vr.getExternalId();
        // Same candidate rule as for units: only active rates with a non-empty external id can be
        // deactivated.
        if (vr.isActive() && vrExtId != null && !vrExtId.isEmpty()) {
          notTouched.add(vr);
        }
      }
      while (taskDao.hasNextVatRate()) {
        if (paused) {
          waitIfPaused();
        }
        // As with units, cancelling skips both the deactivation and the writing of the fiscal name
        // table.
        if (cancelled) {
          return;
        }
        Struct dbVatRate = taskDao.nextVatRate().getItemData();
        VatRate vatRate = new VatRate(dbVatRate);
        VatRate db_vatrate = vatRates.getByExternalId(vatRate.getExternalId());
        // If the external id is unknown, the rate is matched by its whole-number percentage
        // instead. For example, a "Value" of 23.00 matches the stored rate 23, so a rate renamed
        // on the server keeps its local id.
        if (db_vatrate == null) {
          db_vatrate = vatRates.getByRate(dbVatRate.getBigDecimal("Value").intValue());
        }
        if (db_vatrate != null) {
          vatRate.setVatRateId(db_vatrate.getVatRateId());
        }
        database.saveBonus(vatRate, false);
        notTouched.remove(db_vatrate);
        // Tablica nazw stawek VAT dla kas fiskalnych
        if (dbVatRate.hasField("Name")) {
          MapStruct vatMapStruct = new MapStruct();
          vatMapStruct.putString("Letter", dbVatRate.getString("Name"));
          vatMapStruct.putInteger("Value", vatRate.getValueCents());
          list_tab_vatrate.add(vatMapStruct);
        }
        addedCount++;
      }
      // Oznacz pozostałe stawki jako usunięte
      for (VatRate vr : notTouched) {
        if (paused) {
          waitIfPaused();
        }
        vr.setActive(false);
        database.saveBonus(vr, false);
        deletedCount++;
      }
      if (!list_tab_vatrate.isEmpty()) {
        // Zapisz tablicę z nazwami stawek VAT dla kasy fiskalnej
        database.saveTable(RecordUtils.tableFromCollection(list_tab_vatrate));
      }
    } catch (DatabaseException err) {
      reportError(AppContext.getContext().getString(R.string.dataExchange_vrImportDbError), err, true, true);
    } catch (UdrException err) {
      reportError(AppContext.getContext().getString(R.string.dataExchange_vrUdrReadingError), err, true, true);
    } finally {
      taskDao.finishVatRates();
      if (addedCount > 0 || deletedCount > 0) {
        notifyHandler(ResourceProvider.ResourceType.rt03_vatRates);
        if (addedCount > 0) {
          reportInfo("..." + AppContext.getContext().getString(R.string.dataExchange_progressVrImportSum, addedCount), false, true);
        }
        if (deletedCount > 0) {
          reportInfo("..."+AppContext.getContext().getString(R.string.dataExchange_progressVrDeleteSum, deletedCount), false, true);
        }
      }
    }
  }

  /**
   * Joins the rule names with ";", so ["A", "B"] is written as "A;B". A write failure is only
   * logged and is not passed to the caller.
   */
  private void reportIncompleteRules(ArrayList<String> incompleteRules) {
    String description = "";
    for(int i=0; i < incompleteRules.size(); i++) {
      if (i > 0) {
        description += ";";
      }
      description += incompleteRules.get(i);
    }
    try {
      database.writeTriple("PCLoyaltyService", ImportOption.incompletedImportedRule.toString(), description);
    } catch (Exception e) {
      logger.log(Level.SEVERE, e.getMessage());
    }
  }

  private boolean isRulesChanged(int counterID, List<Ingredient> rules) throws DatabaseException {
    List<Ingredient> dbRules = database.getRuleCounter(counterID, 1, false).getItems();
    // Najpierw sprawdź czy liczba zasad się zmieniła
    if (dbRules.size()!=rules.size()) {
      return true;
    } else {
      HashMap<Integer, Ingredient> dbRulesMap = indexById(dbRules);
      HashMap<Integer, Ingredient> rulesMap = indexById(rules);
      // Sprawdź czy istnieją te same zasady
      Set<Integer> numbers = rulesMap.keySet();
      // Equal list sizes but different map sizes mean one list repeats an id, which is also
      // treated as a change.
      if (dbRulesMap.size() != rulesMap.size()) {
        return true;
      }
      // Czy są to takie same zasady
      for (Integer number: numbers) {
        Ingredient dbRule = dbRulesMap.get(number);
        Ingredient rule = rulesMap.get(number);
        // Each rule is compared with the stored rule of the same id. An id present on one side
        // only gives null and counts as a change.
        if (dbRule == null || rule == null || !dbRule.matches(rule)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True only when the retail flag is set and every other role flag is false.
   */
  private boolean isRetailOnly(Struct dbCustomer) {
    // Kontrahent jest wyłącznie odbiorcą detalicznym, bez innych ról
    return dbCustomer.getBoolean("IsRetailCustomer") &&
      !(dbCustomer.getBoolean("IsManufacturer") ||
        dbCustomer.getBoolean("IsSupplier") ||
        dbCustomer.getBoolean("IsCentralStore") ||
        dbCustomer.getBoolean("IsCentralStore") ||
        dbCustomer.getBoolean("IsCustomer") ||
        dbCustomer.getBoolean("IsShop"));
  }

  private void reportError(String message, Throwable err, boolean logError, boolean dispatchEvent) {
    if (logError) {
      logger.logWithCause(Level.SEVERE, message, err);
    }
    if (dispatchEvent) {
      listeners.dispatchEvent(new StateItem(message, err, ErrorListener.ErrorEvent.Severity.ERROR, DateUtils.now()));
    }
  }

  private void reportInfo(String message, boolean logError, boolean dispatchEvent) {
    if (logError) {
      logger.log(Level.INFO, message);
    }
    if (dispatchEvent) {
      listeners.dispatchEvent(new StateItem(message, null, ErrorListener.ErrorEvent.Severity.INFO, DateUtils.now()));
    }
  }

  private void reportWarning(String message, boolean logError, boolean dispatchEvent) {
    if (logError) {
      logger.log(Level.WARNING, message);
    }
    if (dispatchEvent) {
      listeners.dispatchEvent(new StateItem(message, null, ErrorListener.ErrorEvent.Severity.WARNING, DateUtils.now()));
    }
  }

  /**
   * Polls every 100 ms until resumed or cancelled. Listeners stay locked for the whole wait and
   * are unlocked on either exit.
   */
  private void waitIfPaused() {
    logger.log(Level.INFO, "Wstrzymanie wymiany danych");
    listeners.setLocked(true);
    while(paused && !cancelled) {
      StringUtils.sleep(100);
    }
    listeners.setLocked(false);
    logger.log(Level.INFO, "Wznowienie wymiany danych");
  }

  private void cleanUpProfiles() throws DatabaseException {
    // Role, dla których w bazie brakuje profilu
    HashMap<OperatorProfile.OperatorRole, String> missing = new HashMap<>();
    for (OperatorProfile.OperatorRole role : OperatorProfile.OperatorRole.values()) {
      missing.put(role, role.getCode());
    }
    // Profiles with an id of zero or below are deleted. A failed delete is logged but not
    // dispatched, so cleanup goes on with the next profile.
    for (OperatorProfile profile : database.getPrinterSettings().getItems()) {
      if (profile.getProfileId() <= 0) {
        // Usuń uszkodzony profil
        try {
          ProfileDao.deleteOperatorProfile(profile.getProfileId());
        } catch (DatabaseException e) {
          final String message = "Nie udało się usunąć uszkodzonego profilu o ID "+profile.getProfileId();
          reportError(message, e, true, false);
        }
      } else {
        // Only profiles with a valid id count as covering their role.
        missing.remove(profile.getRole());
      }
    }
    // Sprawdź, czy zachowały się wszystkie role
    for (OperatorProfile.OperatorRole role : missing.keySet()) {
      OperatorProfile profile = new OperatorProfile(role, "");
      database.saveRecord(profile, false);
    }
  }

  private void exportCustomer(Customer customer, ServerConnection connection) throws ExchangeException, DatabaseException {
    Struct dbCustomer = customer.toRecord(null);
    String externalId = connection.exchange(dbCustomer).getString("CustomerExtId");
    // A blank id from the server leaves the customer's stored external id unchanged. The progress
    // message is still reported.
    if (!externalId.trim().isEmpty()) {
      // Zapisz identyfikator zewnętrzny kontrahenta
      database.renameRecord(customer.getId(), externalId);
    }
    String info = String.format("%s (%s, Id: %d, ExternalId: %s)",
        AppContext.getMainContext().getString(R.string.dataExchange_progressCustomerExportItem),
        customer.getName(),
        customer.getId(),
        externalId);
    reportInfo(info, false, true);
    logger.log(Level.FINE, info);
  }

  private synchronized void setPaused(boolean value) {
    this.paused = value;
  }
}
