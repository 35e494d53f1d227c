/*
 * Applies one received ImportTask to the local POS database, one section per kind of data: VAT
 * rates, unit names, operator profiles, operators, currencies, payment forms, product groups,
 * barcode formats, card formats, discount levels, document number formats, stores, countries,
 * products, recipes, discount rules, customers and panel images. process calls the sections in a
 * fixed order. Each section drains its own stream from the task, matches incoming records to
 * stored rows (mostly by external id), saves them, clears or closes the stream in finally and
 * reports counts. Many sections also deactivate stored rows that were not received. The shared
 * paused and cancelled flags are polled between records. Every report is logged through the
 * AppLogger and/or dispatched through the inner ListenerGroup, which keeps recent events for
 * replay and serves as the Status and EventHub views.
 */
package app.dataexchange;

import app.catalog.CodeItemList;
import app.catalog.Ingredient;
import app.catalog.OperatorProfile;
import app.catalog.Product;
import app.dataexchange2.ItemBatch;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;
import app.ui.AppContext;
import app.util.ResourceProvider;
import datasync.ImportListener;
import datasync.ImportRecord;
import datasync.ImportTask;
import datasync.Importer;
import datasync.SyncTimes;
import datetime.CalendarDate;
import datetime.DateUtils;
import fiscal.text.StringUtils;
import image.cache.CacheIndex;
import imagecache.DocumentMapper;
import image.cache.ImageCaches;
import image.cache.ResourceCache;
import io.printer.connection.AppLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import android.util.SparseIntArray;
import app.db.result.MapStruct;
import java.util.HashSet;
import app.catalog.Operator;
import app.catalog.OperatorList;
import app.catalog.CustomerList;
import app.catalog.PaymentForm;
import app.catalog.CustomerCardList;
import app.catalog.ProductGroup;
import app.catalog.ProductGroupList2;
import app.filter.Filter;
import app.filter.ProductFilter;
import decimal.Decimal;
import app.errors.SessionException;
import app.catalog.Barcode;
import app.catalog.ItemCollection;
import app.catalog.ProductPackage;
import app.catalog.ProductList;
import app.catalog.MelviLixComponent;
import app.catalog.MelviLix;
import app.catalog.GastroTransition;
import app.catalog.GastroTransitionList;
import app.catalog.EntityList;
import app.db.result.RecordFieldReader;
import app.db.result.RecordUtils;
import app.catalog.CodeList;
import app.catalog.Customer;
import app.catalog.Store;
import app.catalog.UnitName;
import app.catalog.VatRate;
import app.catalog.VatRateList;
import datasync.ErrorListener;
import datasync.ExchangeException;
import datasync.ServerConnection;
import datasync.StateItem;
import app.rules.ImportOption;
import java.util.Set;
import java.util.logging.Level;
import app.filter.CommonFilter;
import app.catalog.BarcodeFormat;
import app.catalog.Country;
import app.catalog.CountryList;
import decimal.Amounts;
import java.math.BigDecimal;
import java.util.LinkedHashSet;
import app.catalog.CardFormatList;
import app.catalog.CurrencyList;
import app.catalog.Currency2;
import app.catalog.CustomerCardFormat;
import app.catalog.CustomerDescription;
import app.catalog.DiscountLevel;
import app.catalog.DiscountLevelList;
import datasync.SyncTimes.SyncTimeKey;
import app.dataexchange2.ImportBuffer;
import util.RingBuffer;
import app.catalog.DiscountDefined;
import app.catalog.DiscountDefinedList;
import app.catalog.PointsRule;
import app.catalog.ColumnDef;
import app.catalog.DocNumberRecord;
import app.catalog.DocNumberList;
import app.coupon.api.Coupon;
import app.dataexchange2.RuleImporter;
import fiscal3.FiscalChecks;

/**
 * Importer danych (DataExchange)
 */
public class DataExchangeImporter implements Importer {

    /**
     * Database that every section reads from and writes to. Each section takes its own snapshot of
     * stored rows from it at the start and uses that snapshot for matching.
     */
    private final PosDatabase database;

    /**
     * Single ListenerGroup instance. It is also aliased as dispatcher and returned by status() and
     * getObserverHub(), so the report helpers and outside observers share the same flags and event
     * buffer.
     */
    private final ListenerGroup listeners = new ListenerGroup();

    private AppLogger logger;

    /**
     * Only the database and logger are kept. Error listeners are attached afterwards through
     * addErrorListener, and resource handlers through addListener.
     */
    public DataExchangeImporter(PosDatabase aDatabase, ImportListener listener, AppLogger logger) {
        database = aDatabase;
        this.logger = logger;
    }

    /**
     * One ResourceProvider per ResourceType. addListener replaces an earlier handler of the same
     * type, and notifyHandler looks up the handler here and calls refresh() when one is
     * registered.
     */
    private HashMap<ResourceProvider.ResourceType, ResourceProvider> handlers = new HashMap<>();

    /**
     * Set through setPaused or setBusy. Loops check it between records and call waitIfPaused,
     * which blocks the importing thread until the flag is cleared or the import is cancelled.
     */
    private boolean paused = false;

    /**
     * Volatile so a value set from another thread by setCancelled is seen by the import loops.
     * Once true, process skips the remaining sections and most loops return at their next check.
     */
    private volatile boolean cancelled = false;

    /**
     * Cache from product external id to local product id, filled by findProductId. Only hits are
     * stored, and the cache is cleared in the finally block of run.
     */
    HashMap<String, Integer> counters = new HashMap<>();

    /**
     * Importuje pliki graficzne paneli
     */
    private void importImages(ImportTask task) {
        // Images are stored in the Panels group of the application's image cache, and ids evicted
        // below are removed from that same group.
        ResourceCache imageCache = TAppAndroPos.getInstance().getImageCache(TAppAndroPos.ImageCacheGroup.Panels);
        int imgCount = 0;

        String parName;
        CacheIndex names = null;
        try {
            // st is the stored time of the last image import. lastUpdate starts from it and can
            // only move forward, so the sync time is written only when a newer date arrives.
            CalendarDate st = task.getSyncTimes().getTime(SyncTimes.SyncTimeKey.t10_ImagesImport);
            CalendarDate lastUpdate = st;
            StringBuilder buf = new StringBuilder();
            // A value can span several rows. Each row's parwartosc is appended to buf until a row
            // with ostatni == 1 closes the value. For example, rows carrying A, B and C with
            // ostatni 0, 0, 1 give one value ABC, and the parNazwa of the closing row decides how
            // that value is used.
            while (task.nextLineRow()) {
                Struct item = task.currentLineRow();
                parName = item.getString("parNazwa");
                buf.append(StringUtils.normalize(item.getString("parwartosc")));
                if (item.getInteger("ostatni").intValue() == 1) {
                    if ("ImgLastUpdate".equals(parName)) {
                        // An ImgLastUpdate value is parsed as a compact date. It replaces
                        // lastUpdate only when later, so an older date in the stream cannot move
                        // the sync time back.
                        CalendarDate updated = DateUtils.parseCompact(buf.toString());
                        if (updated.compareTo(lastUpdate) > 0) {
                            lastUpdate = updated;
                        }
                    } else
                        if ("ImgNames".equals(parName)) {
                            // ImgNames carries the list of image ids that should remain. It is
                            // loaded into a fresh index that drives the eviction step after the
                            // loop.
                            names = ImageCaches.createIndex();
                            names.load(buf.toString());
                        } else {
                            // Any other parameter name is treated as an image. It is decoded by
                            // DocumentMapper and stored in the cache under its parameter name.
                            imageCache.put(DocumentMapper.decode(buf.toString()), parName, true);
                            imgCount++;
                        }
                    // The buffer is reset only after a closing row, so the next value starts
                    // empty.
                    buf = new StringBuilder();
                }
            }
            // Eviction runs only when an ImgNames value was received. Without one, no cached image
            // is removed even if it was not sent.
            if (names != null) {
                for (String id : (String[]) imageCache.getIds()) {
                    if (!names.contains(id)) {
                        imageCache.evict(id);
                    }
                }
            }
            // The sync time is written only when at least one later ImgLastUpdate was seen. A run
            // that received no such value leaves the stored time unchanged.
            if (lastUpdate.compareTo(st) != 0) {
                task.getSyncTimes().writeTime(SyncTimes.SyncTimeKey.t10_ImagesImport, lastUpdate);
            }
        } catch (UdrException e) {
            reportError(TAppAndroPos.getInstance().getString(R.string.dataExchange_imgUdrReadingError), e, true, true);
        } catch (Exception e) {
            reportError(TAppAndroPos.getInstance().getString(R.string.dataExchange_imgsImportError), e, true, true);
        } finally {
            // The line reader is closed in finally so the stream is released even after a reading
            // or cache error. The image count is reported even when an error interrupted the loop
            // part-way.
            task.closeLineReader();
            if (imgCount > 0) {
                reportInfo("..." + TAppAndroPos.getInstance().getString(R.string.dataExchange_progressImagesImportSum, imgCount), false, true);
            }
        }

    }

    private void importRecipes(ImportTask task) {
        int imported = 0;
        int cleared = 0;
        try {

            // Each recipe record carries an ItemBatch. Its count is passed as the id to the
            // ingredient queries, and its items are the recipe lines.
            while (task.hasRecipe()) {
                if (paused) {
                    waitIfPaused();
                }
                // Returning here still runs the finally block, so the recipe stream is cleared and
                // counts gathered so far are reported.
                if (cancelled) {
                    return;
                }
                ImportRecord record = task.nextRecipe();
                // Records whose value is not an ItemBatch are skipped without any report.
                if (!(record.getValue() instanceof ItemBatch)) {
                    continue;
                }
                ItemBatch batch = (ItemBatch) record.getValue();
                int lPID = batch.getCount();
                // A DELETE_ONE_ITEM record deletes the stored ingredients for lPID only when some
                // exist, so cleared counts only real deletions and never touches recipes that are
                // already empty.
                if (record.getSource() == ImportRecord.ImportAction.DELETE_ONE_ITEM) {
                    if (!database.getIngredients(lPID, 1, false).getItems().isEmpty()) {
                        database.deleteIngredients(lPID, 1);
                        cleared++;
                    }
                    continue;
                }

                List<Ingredient> items = batch.getItems();

                // A null or empty item list is ignored entirely, so it neither clears the stored
                // recipe nor counts as imported.
                if ((items != null) && !items.isEmpty()) {
                    // Stored rows are replaced only when isRulesChanged sees a difference. An
                    // identical recipe is not rewritten and is not counted. When rows are
                    // replaced, the old ones are deleted first and each item is then written
                    // through countByCategory(entry, true).
                    if (isRulesChanged(lPID, items)) {
                        database.deleteIngredients(lPID, 1);
                        for (Ingredient entry : items) {
                            database.countByCategory(entry, true);
                        }
                        imported++;
                    }
                }
            }

        } catch (Throwable e) {
            // Throwable is caught, so any failure ends the whole recipe loop. Recipes after the
            // failing record are not processed, and those before it stay saved.
            reportError("B\u0142\u0105d importu receptur", e, true, true);
        } finally {
            task.clearRecipes();
            if (imported > 0) {
                reportInfo("...Zaimportowano receptury: " + imported, false, true);
            }
            if (cleared > 0) {
                reportInfo("...Usuni\u0119to receptury: " + cleared, false, true);
            }

        }

    }

    private void importOperatorProfiles(ImportTask task) {
        // Set on any error and also on cancellation, and checked in finally so the t02 sync time
        // is not advanced for a partial import.
        boolean hasError = false;
        // Starts at one millisecond after the epoch, so the first record's LastUpdate replaces it.
        // It then keeps the newest LastUpdate seen in the stream.
        CalendarDate accessKeyImportDate = DateUtils.fromMillis(1L);
        int imported = 0;
        try {

            // Runs first so every OperatorRole has a stored profile and profiles with a
            // non-positive id are gone. The role fallback below can then find a profile to reuse.
            cleanUpProfiles();

            // Snapshot taken once before the loop, so profiles saved during this import are not
            // visible to later lookups in the same run.
            CodeItemList lAppSettings = database.getOperatorProfiles();
            CalendarDate lastMod;
            while (task.hasProperty()) {
                StringUtils.delay(2);
                if (paused) {
                    waitIfPaused();
                }
                if (cancelled) {
                    hasError = true;
                    return;
                }
                Struct remObj = task.nextProperty().getItemData();
                lastMod = DateUtils.fromDate(remObj.getDate("LastUpdate"));
                if (accessKeyImportDate.compareTo(lastMod) < 0) {
                    accessKeyImportDate = lastMod;
                }
                OperatorProfile profile = new OperatorProfile(remObj);

                // A profile is matched by external id first and then by role. Reusing the matched
                // profile id makes saveRecord update that row instead of adding a second profile
                // for the same role.
                OperatorProfile localProfile = lAppSettings.findByCode(profile.getExternalId());
                if (localProfile == null) {
                    localProfile = lAppSettings.findByKind(profile.getRole());
                }
                if (localProfile != null) {
                    profile.setProfileId(localProfile.getProfileId());
                }

                database.saveRecord(profile, false);
                // All stored config rows of the profile are deleted before the authorities are
                // written again, so the received list fully replaces the previous one. The id used
                // is the one held by profile after saveRecord.
                ProfileDao.deleteProfileConfig(profile.getProfileId());

                // Each Authorities row is saved under the category authorities, with Name as the
                // key and Type as the value.
                Table authorities = remObj.getTable("Authorities");
                for (int i = 0; i < authorities.getCount(); i++) {
                    if (paused) {
                        waitIfPaused();
                    }
                    Struct a = (Struct) authorities.getRow(i);
                    String cfgName = a.getString("Name");
                    String cfgValue = a.getString("Type");
                    ProfileDao.saveProfileConfig(profile.getProfileId(), "authorities", cfgName, cfgValue);
                }

                imported++;
            }

        } catch (RuntimeException e) {
            // Runtime failures are reported as reading errors and DatabaseException as storage
            // errors. Either one stops the loop and keeps the sync time unchanged.
            hasError = true;
            reportError(AppContext.getInstance().getString(R.string.dataExchange_opProfUdrReadingError), e, true, true);
        } catch (DatabaseException ex) {
            hasError = true;
            reportError(AppContext.getInstance().getString(R.string.dataExchange_opProfImportDbError), ex, true, true);
        } finally {
            task.clearProperties();
            if (imported > 0) {
                notifyHandler(ResourceProvider.ResourceType.rt10_operatorProfiles);
                reportInfo("..." + AppContext.getInstance().getString(R.string.dataExchange_progressOpProfImportSum, imported), false, true);
            }
            // nowDate is the start time of the current synchronisation. It is written as the
            // profile sync time only on success and only when it differs from the stored value.
            CalendarDate nowDate = task.getSyncTimes().readTime(SyncTimes.SyncTimeKey.t00_SyncStart);
            CalendarDate st = task.getSyncTimes().getTime(SyncTimes.SyncTimeKey.t02_OperatorProfiles);
            // the sync time is only advanced when no import error was reported
            if (!hasError && (st.compareTo(nowDate) != 0)) {
                task.getSyncTimes().writeTime(SyncTimes.SyncTimeKey.t02_OperatorProfiles, nowDate);
            }
        }
    }




  private void importOperators(ImportTask importTask) {

    int imCount = 0;
    int delCount = 0;

    try {

      // cache operators
      CustomerList importedOperators;
      // Both names refer to the same list, loaded once with the arguments false, true, true. All
      // matches below use the state from before the import.
      CustomerList existingOperators = importedOperators = database.getOperators(false,true,true);

      // operators with an external id; those missing from the import get deactivated
      HashSet<Operator> set = new HashSet<>();
      for (Operator o : existingOperators.getItems()) {
        String exId = o.getExternalId();
        // Only stored operators that are active and have a non-empty external id can be
        // deactivated later. Local-only operators are never touched.
        if (o.isActive() && exId != null && !exId.isEmpty()) set.add(o);
      }

      // process imported operators

      while (importTask.hasCustomer()) {

        // Short pause before each record, then the pause and cancel checks. A cancelled import
        // returns with the unmatched operators still active.
        StringUtils.pause(2);
        if (paused) {
          waitIfPaused();
        }
        if (cancelled) return;

        Struct operatorData = importTask.nextCustomer().getItemData();
        Operator operator = new Operator(operatorData);

        // Inactive incoming operators are skipped before matching, so their stored counterpart is
        // never removed from set and is deactivated in the final loop. For example, stored active
        // operator with external id 7 plus an incoming inactive 7 gives one deletion and no
        // import.
        if (!operator.isActive()) continue;

        // get profile
        Integer oProfId = null;
        if (operator.isActive()) {
          // The profile comes from the record's Role. If the lookup returns null or throws
          // DatabaseException, a new profile with that Type and an empty Name is inserted, and its
          // id is used instead.
          Integer oProfType = operatorData.getInteger("Role");
          boolean oProfNotFound;
          try {
            oProfId = ProfileDao.findOperatorProfileId(oProfType);
            oProfNotFound = oProfId == null;
          } catch (DatabaseException ex) {
            oProfNotFound = true;
          }
          if (oProfNotFound) {
            MapStruct oProfileData = new MapStruct();
            oProfileData.putInteger("Type", oProfType);
            oProfileData.putString("Name", "");
            oProfId = ProfileDao.insertOperatorProfile(new OperatorProfile(oProfileData));
          }
        }

        // The stored operator is looked up with findByName using the incoming external id. A match
        // supplies the local id, otherwise the id is set to 0.
        Operator existingOperator = importedOperators.findByName(operator.getExternalId());
        if (existingOperator != null) operator.setOperatorId(existingOperator.getOperatorId());
        else operator.setOperatorId(0);
        operator.setProfileId(oProfId);
        database.persist(operator, false);
        // Removing a null match is harmless, so new operators leave the set unchanged. Matched
        // operators are taken out so they survive the deactivation pass.
        set.remove(existingOperator);
        ++imCount;
      }

      // The operators left in set are active stored operators with an external id that were not
      // received. Each is marked inactive, persisted and counted as deleted.
      for (Operator o : set) {
        if (paused) {
          waitIfPaused();
        }
        o.setActive(false);
        database.persist(o, false);
        ++delCount;
      }

    } catch (RuntimeException e) {
      // An error stops both loops. The deactivation pass then does not run, so no stored operator
      // is deactivated in a failed run.
      reportError(AppContext.getInstance().getString(R.string.dataExchange_opUdrReadingError), e,true, true);
    } catch (DatabaseException e) {
      reportError(AppContext.getInstance().getString(R.string.dataExchange_opImportDbError), e,true, true);
    } finally {
      importTask.clearCustomers();

      // report about the data saved
      if (imCount>0 || delCount>0) {
        // Handlers are refreshed only when something was written, and each count gets its own
        // progress message.
        notifyHandler(ResourceProvider.ResourceType.rt07_operators);
        if (imCount>0)
          reportInfo("..."+
              AppContext.getInstance().getString(R.string.dataExchange_progressOpImportSum, imCount),
            false, true);
        if (delCount>0)
          reportInfo("..."+
              AppContext.getInstance().getString(R.string.dataExchange_progressOpDeleteSum, delCount),
            false, true);
      }
    }
  }

  private void importPaymentForms(ImportTask importTask) {

    int imCount = 0;
    int delCount = 0;

    try {
      // cache payment forms
      CustomerCardList existingForms = database.getPaymentForms(false, true, true);

      // payment forms with an external id; those missing from the import get deactivated
      HashSet<PaymentForm> set = new HashSet<>();
      // Active payment forms with an external id start as candidates for deactivation. Each one
      // received in this run is taken out of the set.
      for (PaymentForm f : existingForms.getItems()) {
        String exId = f.getExternalId();
        if (f.isActive() && exId != null && !exId.isEmpty()) set.add(f);
      }

      // Payment form records arrive in the task's warehouse stream, and that stream is cleared in
      // finally.
      while (importTask.hasWarehouse()) {

        StringUtils.pause(2);
        if (paused) {
          waitIfPaused();
        }
        if (cancelled) return;

        Struct pformData = importTask.nextWarehouse().getItemData();
        String pformId = pformData.getString("ExternalId");

        // The stored form is looked up by the record's ExternalId field through findByCode. A
        // match gives its id to the imported form so the save updates that row.
        PaymentForm existingPaymentForm = existingForms.findByCode(pformId);

        PaymentForm importedForm = new PaymentForm(pformData);
        if (existingPaymentForm != null) importedForm.setId(existingPaymentForm.getId());

        database.saveDocument(importedForm, false, false);
        // Removing a null match is harmless. Unlike operators, inactive incoming forms are still
        // saved and removed from the set, so they are not counted as deletions.
        set.remove(existingPaymentForm);
        ++imCount;
      }

      // Stored active forms with an external id that were not received are deactivated and saved,
      // and each one is counted as deleted.
      for (PaymentForm f : set) {
        if (paused) {
          waitIfPaused();
        }
        f.setActive(false);
        database.saveDocument(f, false, false);
        ++delCount;
      }

    } catch (UdrException e) {
      // Reading errors are dispatched to listeners without being logged, while database errors are
      // both logged and dispatched.
      reportError(
        TAppAndroPos.getInstance().getString(R.string.dataExchange_pfUdrReadingError), e,false,true
      );
    } catch (DatabaseException e) {
      reportError(
        TAppAndroPos.getInstance().getString(R.string.dataExchange_pfImportDbError),e,true,true
      );
    } finally {
      importTask.clearWarehouses();

      // report about the data saved
      if (imCount>0 || delCount>0) {
        notifyHandler(ResourceProvider.ResourceType.rt05_paymentForms);
        if (imCount>0) {
          reportInfo(
            "..." +
              TAppAndroPos.getInstance().getString(R.string.dataExchange_progressPfImportSum, imCount),
            false, true);
        }
        if (delCount>0) {
          reportInfo(
            "..." +
              TAppAndroPos.getInstance().getString(R.string.dataExchange_progressPfDeleteSum, delCount),
            false, true);
        }
      }
    }
  }

  private void importProductGroups(ImportTask importTask) {
    int imCount = 0;
    int delCount = 0;

    try {

      // Maps the local id of each saved group to its parent's external id. Parents are resolved
      // only after every group is saved, because a parent may come later in the stream than its
      // child.
      HashMap<Integer, String> parentGroupLst = new HashMap<>();

      // cache stored productGroups
      ProductGroupList2 existingProductGroups;
      // Both names start as the stored tree. existingProductGroups keeps this pre-import state for
      // matching and deactivation, while importedProductGroups is reloaded after the saves to
      // resolve parents.
      ProductGroupList2 importedProductGroups = existingProductGroups =
        database.getProductGroupTree(false, false, true, true, false);

      // stored groups by external id; those missing from the import get deactivated
      HashMap<String, Integer> extIdLst = new HashMap<>();
      for (ProductGroup g : importedProductGroups.getItems()) {
        String exId = g.getExternalId();
        // Keyed by external id, with the stored group id as value. Entries left after the loop are
        // the groups to deactivate.
        if (g.isActive() && exId != null && !exId.isEmpty()) extIdLst.put(exId, g.getGroupId());
      }

      while (importTask.hasGroup()) {

        Struct productGroupData;

        // This loop waits for a pause but has no cancellation check, so a group import always
        // drains its stream.
        StringUtils.pause(2);
        if (paused) {
          waitIfPaused();
        }

        productGroupData = importTask.nextGroup().getItemData();
        ProductGroup existingProductGroup;
        ProductGroup newProductGroup = new ProductGroup(productGroupData);
        existingProductGroup = existingProductGroups.findByCode(newProductGroup.getExternalId());
        // A matched stored group gives its id to the incoming group, so the save updates that row.
        if (existingProductGroup != null) newProductGroup.setGroupId(existingProductGroup.getGroupId());
        database.saveProductGroup(newProductGroup, false);
        // The entry is removed by external id whether or not the group existed before, and whether
        // the incoming group is active or not.
        extIdLst.remove(newProductGroup.getExternalId());
        ++imCount;

        // The parent reference is kept only when the field exists and is non-empty. It is keyed by
        // the group id as it stands after saveProductGroup.
        if (productGroupData.hasField("ParentGroupExtId")) {
          String parentGroupExtId = productGroupData.getString("ParentGroupExtId");
          if (parentGroupExtId != null && !parentGroupExtId.isEmpty())
            parentGroupLst.put(newProductGroup.getGroupId(), parentGroupExtId);
        }
      }

      // Each stored active group that was not received is loaded from the pre-import tree, set
      // inactive, saved and counted as deleted.
      for (Integer id : extIdLst.values()) {
        if (paused) {
          waitIfPaused();
        }
        ProductGroup pg = existingProductGroups.findById(id);
        pg.setActive(false);
        database.saveProductGroup(pg, false);
        ++delCount;
      }

      // update parent group ids

      importedProductGroups = database.getProductGroupTree(false, false, true, true, false);

      // Maps child group id to parent group id. The tree was reloaded just before this so that
      // parents inserted in this run can be found by external id.
      SparseIntArray productGroupLst = new SparseIntArray();
      for (Integer id : parentGroupLst.keySet()) {
        String exId = parentGroupLst.get(id);
        ProductGroup parentProductGroup = importedProductGroups.findByCode(exId);
        // A parent external id that matches no stored group is skipped, and that child gets no
        // entry in the mapping.
        if (parentProductGroup != null) productGroupLst.append(id, parentProductGroup.getGroupId());
      }

      // The whole child-to-parent mapping is saved in one call after all groups exist.
      database.saveProductGroupTree(productGroupLst);

    } catch (RuntimeException e) {
      String message = AppContext.getInstance().getString(R.string.dataExchange_pgUdrReadingError);
      // A warning is dispatched without logging and the error is logged without dispatch. The user
      // sees one message, and the log gets the exception.
      reportWarning(message,false,true);
      reportError(message, e,true, false);
    } catch (DatabaseException e) {
      String message = AppContext.getInstance().getString(R.string.dataExchange_pgImportDbError);
      reportWarning(message,false,true);
      reportError(message, e,true, false);
    } finally {
      importTask.clearGroups();

      // report about the data saved
      if (imCount>0 || delCount>0) {
        notifyHandler(ResourceProvider.ResourceType.rt02_productGroups);
        if (imCount>0)
          reportInfo("..." + AppContext.getInstance().getString(R.string.dataExchange_progressPgImportSum, imCount),
              false, true
          );
        if (delCount>0)
          reportInfo("..." + AppContext.getInstance().getString(R.string.dataExchange_progressPgDeleteSum, delCount),
              false, true
          );
      }
    }
  }


    /**
     * Products whose MelviLix component rows reference products not yet found locally.
     * buildMelviLixRow fills it, the pass near the end of run drains it, and run clears it in
     * finally.
     */
    private HashMap<Product, ArrayList<Struct>> melviLixRows = new HashMap<Product,ArrayList<Struct>>();


	private void run(ImportTask importTask) throws DatabaseException, InterruptedException {
        // error ends the product loop and blocks the final flush and the sync time update. aborted
        // is set only by cancellation.
        boolean error=false;
        boolean aborted=false;
        int importedProductCount=0;
        int deletedProductCount=0;
        try
        {
        // Maps product external id to package external id for tandems whose package product was
        // not found while the product was read. They are linked after all records are in.
        final HashMap<String, String> tandemProducts = new HashMap<String, String>();
        // Package entries whose package product could not be resolved while reading. They are
        // retried once all products are saved.
        final List<ProductPackage> tandemUpdate = new ArrayList<ProductPackage>();
        // Loaded once and changed in memory. It is saved with every batch flush so each transition
        // keeps the last product assigned to it.
        final GastroTransitionList gastroTransitions = database.getGastroTransitionList();
        // Transition types requested by each product of the current batch, consumed and cleared at
        // each flush.
        final HashMap<Product, List<GastroTransition.TransitionType>> productsWithTransitions = new HashMap<Product, List<GastroTransition.TransitionType>>();
        // Batch buffer with a capacity of 200. Products are saved in groups of up to 200 rather
        // than one by one.
        final ArrayList<Product> importedList = new ArrayList<Product>(200) ;
        while(importTask.hasProduct() && !error){
            // Sleeps 5 ms per record. InterruptedException is not caught here and leaves run
            // through its throws clause.
            Thread.sleep(5);
            if (paused) waitIfPaused();
            // Cancellation throws SessionException. It is caught at the end of run, which skips
            // the MelviLix and tandem passes and the sync time update.
            if (cancelled) throw new SessionException();
            try {
                // A full batch is flushed at the start of the next iteration, before record 201 is
                // read. The products are saved first. Then, for each product, transitions pointing
                // at it are cleared to id 0 and an empty name, and the transition matching each
                // requested type and the product's VAT rate is pointed at the product.
                if (importedList.size()>=200){
                    database.saveItems(importedList,false);
                    for (Product product : productsWithTransitions.keySet()){
                        List<GastroTransition> transitions = gastroTransitions.getByProductId(product.getProductId());
                        List<GastroTransition.TransitionType> types = productsWithTransitions.get(product);
                        if (!transitions.isEmpty()){
                            for (GastroTransition transition : transitions){
                                transition.setProductAndName(0,"");
                            }
                        }
                        for (GastroTransition.TransitionType type : types){
                            gastroTransitions.findByTypeAndVatRate(type, product.getVatRate()).setProductAndName(product.getProductId(), product.getName());
                        }
                    }
                    database.saveDocumentTotal(gastroTransitions);
                    productsWithTransitions.clear();
                    importedList.clear();
                }
                ImportRecord importRecord = importTask.nextProduct();
                // A null record is only reported as a warning, and the loop moves on to the next
                // product.
                if (importRecord == null) {
                    reportWarning(TAppAndroPos.getInstance().getString(R.string.dataExchange_prodImportProblem),true,true);
                    continue;
                }
                Struct record = importRecord.getItemData();

                // Finds the stored product with the same ExternalId among both active and inactive
                // rows, fetching only id, favorite flag, image link and sold totals.
                Filter[] filters = new Filter[]{ProductFilter.ofExternalId(record.getString("ExternalId")), ProductFilter.ofActiveIn(true,true)};
                EntityList productList = database.buildSortedQuery(new PosDatabase.ProductColumn[]{PosDatabase.ProductColumn.ifProductId,PosDatabase.ProductColumn.ifFavorite,
                        PosDatabase.ProductColumn.ifImageLink, PosDatabase.ProductColumn.ifSoldAmount, PosDatabase.ProductColumn.ifSoldValue}, PosDatabase.ProductColumn.ifProductId,false, filters);

                // The record is cast to MapStruct so the stored sold amount and value can be put
                // into it before Product is built. This keeps local sales totals across the
                // import.
                MapStruct recordWithTotals = (MapStruct) record;
                if (productList.size()>0) {
                    recordWithTotals.putDecimal("SoldAmount", ((Product) productList.get(0)).getSoldAmount().toBigDecimal());
                    recordWithTotals.putDecimal("SoldValue", ((Product) productList.get(0)).getSoldValue().toBigDecimal());
                }
                Product product = new Product(recordWithTotals, database);

                // Favorite flag, image path and precision are local settings, so they are copied
                // from the stored row rather than taken from the record.
                if (productList.size()>0){
                    Product productFromDb = (Product) productList.get(0);
                    // An inactive incoming product is kept only when the stored product exists and
                    // is active. That is, only deactivations of existing active products get
                    // through.
                    if (!productFromDb.getActive() && !product.getActive()) continue;
                    product.setProductId(productFromDb.getProductId());
                    product.setFavorite(productFromDb.getFavorite());
                    product.setImagePath(productFromDb.getImagePath());
                    product.setPrecision(productFromDb.getPrecision());
                }
                else {
                    product.setProductId(0);
                }
                if (productList.size()==0 && !product.getActive()) continue;

                // A null result means there is no component table or the components were parked in
                // melviLixRows. The product is then skipped for this batch, and the deferred pass
                // later builds and saves it.
                if (record.hasField("SkladnikiWzorca")){
                    MelviLix melviLix = buildMelviLixRow(product,record.getTable("SkladnikiWzorca"));
                    if (melviLix==null) continue;
                    for (MelviLixComponent component : melviLix.getItems())
                        product.getMelviLix().addComponent(component);
                }
                // GastroComments rows are plain strings and are copied in table order into an
                // array.
                if (record.hasField("GastroComments")) {
                    Table table = record.getTable("GastroComments");
                    String[] gastroComments = new String[table.getCount()];
                    for (int i=0;i<table.getCount();i++) gastroComments[i] = (String) table.getRow(i);
                    product.setGastroComments(gastroComments);
                }
                if (record.hasField("IsDishByWeight")){
                    product.setDishByWeight(record.getBoolean("IsDishByWeight"));
                }
                product.setDescription1(RecordFieldReader.getString(record,"ProductDescription1"));
                product.setDescription2(RecordFieldReader.getString(record,"ProductDescription2"));
                product.setDescription3(RecordFieldReader.getString(record,"ProductDescription3"));
                product.setDescription4(RecordFieldReader.getString(record,"ProductDescription4"));
                product.setDescription5(RecordFieldReader.getString(record,"ProductDescription5"));
                product.setPkwiu(RecordFieldReader.getString(record,"Pkwiu"));
                // Both flags are read without a hasField check. A product with neither flag gets
                // an empty list, which still clears any transitions that point at it at the next
                // flush.
                ArrayList<GastroTransition.TransitionType> transitions = new ArrayList<GastroTransition.TransitionType>();
                if (record.getBoolean("UslugaGastronomiczna")) transitions.add(GastroTransition.TransitionType.gtGastro);
                if (record.getBoolean("UslugaCateringowa")) transitions.add(GastroTransition.TransitionType.gtCathering);
                productsWithTransitions.put(product,transitions);
                // Active products count as imported. An inactive one counts as deleted only when
                // its stored row was active. productList is non-empty in that branch because
                // inactive products without a stored row were skipped above.
                if (product.getActive()) importedProductCount++;
                else if (((Product) productList.get(0)).getActive()) deletedProductCount++;

                // A known package product supplies the package id right away. When it is not
                // found, the tandem is deferred further down.
                if (record.hasField("PackageExtId")){
                    String  extPackId = record.getString("PackageExtId");
                    Integer prodId = findProductId(extPackId);
                    if (prodId!=null){
                        reportInfo(String.format("Odtworzenie tandemu: ProdId: %d <- PkgId: %d",product.getProductId(),prodId),true,true);
                        product.setPackageId(prodId);
                    }
                }
                // The product is added to the batch before packaging and barcodes are attached.
                // The same object is changed below, so those values are part of what the flush
                // saves.
                importedList.add(product);

                // Each TowOpak row becomes a ProductPackage. Its package product is resolved from
                // opakId as an external id string, and unresolved packages go to tandemUpdate to
                // be retried after all products are saved.
                ProductList packageList = new ProductList();
                if (record.hasField("TowOpak")){
                    Table tandems = record.getTable("TowOpak");
                    for (int i=0;i<tandems.getCount();i++){
                        Struct tandemStruct = (Struct)tandems.getRow(i);
                        ProductPackage tandem = new ProductPackage(tandemStruct);
                        // The package row takes the product id as it stands now, which is 0 for a
                        // product not yet stored.
                        tandem.setProductId(product.getProductId());
                        String extIdPackage = String.valueOf(tandem.getOpakId());
                        Integer IntIdPackage = findProductId(extIdPackage);
                        if (IntIdPackage!=null){
                            reportInfo(String.format("Odtworzenie tandemu: ProdId: %d <- PkgId: %d",product.getProductId(),IntIdPackage),true,true);
                            tandem.setPackageId(IntIdPackage);
                        }
                        else {
                            tandemUpdate.add(tandem);
                        }
                        packageList.add(tandem);
                    }
                }
                product.setPackaging(packageList);

                // Each KodyDod row becomes an extra Barcode built from kod, the quantity
                // IleWKodzie, the note skrot and poziomcen, with a zero amount. All of them
                // replace the product details.
                if (record.hasField("KodyDod")){
                    Table barcodes = record.getTable("KodyDod");
                    ItemCollection pack = new ItemCollection();
                    for (int i=0; i<barcodes.getCount();i++){
                        Struct barcode = (Struct)barcodes.getRow(i);
                        String Barcode = barcode.getString("kod");
                        Decimal Qty = Amounts.fromDecimal(barcode.getBigDecimal("IleWKodzie"));
                        String Note = barcode.getString("skrot");
                        int Precision = barcode.getInteger("poziomcen");
                        pack.putItem(new Barcode(product.getProductId(),Barcode, Qty,Note,Precision,Amounts.ZERO,null));
                    }
                    product.setProductDetails(pack);
                }
                // package product not imported yet: link the tandem after all records are read
                if (record.hasField("PackageExtId") && product.getPackageId()==0){
                    // Only a non-empty package external id is deferred, keyed by the product's
                    // external id. A later record for the same product replaces the entry.
                    String extPackageId = record.getString("PackageExtId");
                    String extProductId = product.getExternalId();
                    if (extPackageId!=null && !extPackageId.isEmpty()){
                        reportInfo(String.format("Opakowanie dla tandemu nie zosta\u0142o jeszcze zaimportowane. Odk\u0142adam na koniec: ProdExtId: %s <- PkgExtId: %s", product.getExternalId(),extPackageId),true,true);
                        tandemProducts.put(extProductId, extPackageId);
                    }
                }
            }
            //obsługa wyjątków ogólna dla każdego rekordu
            catch (DatabaseException e) {
                // A database or reading error marks the run as failed. The loop condition then
                // stops the import, and the final flush is skipped.
                reportError(TAppAndroPos.getInstance().getString(R.string.dataExchange_prodImportDbError), e, true, true);
                error = true;
            } catch (UdrException e) {
                reportError(TAppAndroPos.getInstance().getString(R.string.dataExchange_prodUdrReadingError), e, true, true);
                error = true;
            }
        }
        // The final flush repeats the batch flush for the fewer than 200 products still buffered.
        // It runs only if no error occurred.
        if (!error) {
            try {
                if (!importedList.isEmpty()){
                    database.saveItems(importedList,false);
                    for (Product product : productsWithTransitions.keySet()){
                        List<GastroTransition> transitions = gastroTransitions.getByProductId(product.getProductId());
                        List<GastroTransition.TransitionType> types = productsWithTransitions.get(product);
                        if (!transitions.isEmpty()){
                            for (GastroTransition transition : transitions){
                                transition.setProductAndName(0,"");
                            }
                        }
                        for (GastroTransition.TransitionType type : types){
                            gastroTransitions.findByTypeAndVatRate(type, product.getVatRate()).setProductAndName(product.getProductId(), product.getName());
                        }
                    }
                    database.saveDocumentTotal(gastroTransitions);
                    productsWithTransitions.clear();
                    importedList.clear();
                }
            } catch (Throwable ex){
                // Any failure during the final flush marks the run as failed, which keeps the t01
                // sync time from moving.
                reportError(TAppAndroPos.getInstance().getString(R.string.dataExchange_prodImportUnknownError), ex, true, true);
                error = true;
            }
        }
        // The counts are reported even after an error, so they can include products from a batch
        // that was never flushed.
        if (importedProductCount>0){
            String resp = TAppAndroPos.getInstance().getString(R.string.dataExchange_progressProdImportSum, importedProductCount) ;
            reportInfo("..." + resp,false,true);
        }
        if (deletedProductCount>0){
            String resp = TAppAndroPos.getInstance().getString(R.string.dataExchange_progressProdDeleteSum, deletedProductCount);
            reportInfo("..." + resp,false,true);
        }

        // Parked MelviLix sets are retried now that all products are stored. Each component row
        // without ElementProductId is looked up by ElementProductExtId. The first one still
        // missing gives a warning and abandons that product.
        for (Product product : melviLixRows.keySet()){
            if (paused) waitIfPaused();
            ArrayList<Struct> rows = melviLixRows.get(product);
            try {
                //Sprawdzenie, czy produkty zawarte we wzorcu są zsynchronizowane z produktami w bazie
                boolean breakLoop = false;
                checkAgain:
                for (Struct row : rows){
                    Table ingredientsTable = row.getTable("MelviLixProducts");
                    for (int i=0;i<ingredientsTable.getCount();i++){
                        MapStruct ingredient = (MapStruct)ingredientsTable.getRow(i);
                        if (!ingredient.hasField("ElementProductId")){
                            String productExternalId = ingredient.getString("ElementProductExtId");
                            EntityList products = database.buildSortedQuery(new PosDatabase.ProductColumn[]{PosDatabase.ProductColumn.ifProductId},PosDatabase.ProductColumn.ifProductId, false, ProductFilter.ofExternalId(productExternalId));
                            if (products.size()>0){
                                Integer productId = ((Product)products.get(0)).getProductId();
                                ingredient.putInteger("ElementProductId",productId);
                            }
                            else{
                                String resp = String.format(TAppAndroPos.getInstance().getString(R.string.dataExchnage_melviLixUnsynchronisedProduct),productExternalId);
                                reportWarning(resp,true,true);
                                breakLoop = true;
                                // The labelled break leaves both the row loop and the component
                                // loop at once, so one missing product stops the whole set for
                                // that product.
                                break checkAgain;
                            }
                        }
                    }
                }
                if (!breakLoop){
                    // Products parked in melviLixRows were never added to importedList, so this
                    // saveItem is their only save in this run. A product with an unresolved
                    // component is not saved at all.
                    MelviLix melviLix = new MelviLix(RecordUtils.wrapList(rows), product);
                    for (MelviLixComponent component : melviLix.getItems())
                        product.getMelviLix().addComponent(component);
                    database.saveItem(product, false);
                }

            } catch (DatabaseException e) {
                reportError(TAppAndroPos.getInstance().getString(R.string.dataExchange_melviLixImportDbError), e, true, true);
            } catch (UdrException e) {
                reportError(TAppAndroPos.getInstance().getString(R.string.dataExchange_melviLixUdrReadingError), e, true, true);
            }
        }
        // Cleared so parked sets from this run are not retried in a later run. The finally block
        // clears it again in case of an abort.
        melviLixRows.clear();

        // link the deferred tandems now that all package products are imported
        for(String key: tandemProducts.keySet()){
            // Both ends are resolved now. The product id comes from countMatching on its external
            // id, and the package id comes from findProductId. Pairs with either end still missing
            // are dropped without a message.
            int ids[] = database.countMatching(PosDatabase.ProductColumn.ifProductId, ProductFilter.ofExternalId(key));
            Integer IntIdPackage = findProductId(tandemProducts.get(key));
            if( ids.length != 0 && IntIdPackage != null){
                database.setProductPackageId(ids[0], IntIdPackage);
                reportInfo(String.format("Zapis od\u0142o\u017conego tandemu: ProdExtId: %s <- PkgExtId: %s", key, tandemProducts.get(key)),true,true);
            }

        }
        // Package rows that now resolve get their package id and are saved through saveNote. Rows
        // that still do not resolve are discarded.
        for(ProductPackage pp: tandemUpdate){
            String extPackId = String.valueOf(pp.getOpakId());
            Integer IntIdPackage = findProductId(extPackId);
            if(IntIdPackage!=null){
                pp.setPackageId(IntIdPackage);
                database.saveNote(pp);
                reportInfo(String.format("Zapis od\u0142o\u017conego tandemu: ProdExtId: %d <- PkgExtId: %d", pp.getTowId(), pp.getOpakId()),true,true);
            }
        }
    }
    catch (SessionException ex){
        // The warning includes the number of products imported plus deleted before cancellation.
        reportWarning(String.format(TAppAndroPos.getInstance().getString(R.string.dataExchange_operationAborted), importedProductCount + deletedProductCount),true,true);
        aborted = true;
    } finally{
        // Clearing the id cache keeps external id lookups of the next run from using ids of this
        // run.
        counters.clear();
        melviLixRows.clear();
    }
        // The products sync time moves to this synchronisation's start time only when there was no
        // error, no abort and the value actually changes.
        CalendarDate recentTimestamp = importTask.getSyncTimes().readTime(SyncTimes.SyncTimeKey.t00_SyncStart);
        CalendarDate lastSyncTime = importTask.getSyncTimes().getTime(SyncTimes.SyncTimeKey.t01_Products);
        if (!error && !aborted && recentTimestamp.compareTo(lastSyncTime)!=0){
            importTask.getSyncTimes().writeTime(SyncTimes.SyncTimeKey.t01_Products,recentTimestamp);
        }
        // Both handlers are refreshed whenever run reaches this point, whether or not anything was
        // imported.
        notifyHandler(ResourceProvider.ResourceType.rt01_productItems);
        notifyHandler(ResourceProvider.ResourceType.rt00_undefined);
    }




  private void importStatuses(ImportTask taskDao) {
    int addedCount = 0;
    try {
      // Stores are read from the task's tie stream. There is no pause or cancel check here, and no
      // deactivation of stores that were not received.
      CodeList stores = database.getStores();
      while (taskDao.hasTie()) {
        Struct dbStatus = taskDao.nextTie().getItemData();
        final String storeName = dbStatus.getString("Name");
        // Number is optional. When it is absent, the new Store keeps its default number.
        final Integer storeNumber = dbStatus.hasField("Number") ? dbStatus.getInteger("Number") : null;
        final String storeExternalId = dbStatus.getString("ExternalId");
        Store store = new Store();
        store.setName(storeName);
        if (storeNumber != null) {
          store.setNumber(storeNumber);
        }
        store.setExternalId(storeExternalId);
        // A stored store with the same external id gives its id, so the save updates that row
        // instead of inserting one.
        Store db_store = stores.findByCode(store.getExternalId());
        if (db_store != null) {
          store.setStoreId(db_store.getStoreId());
        }
        database.saveRecord(store, false);
        // Every record that was saved is counted, whether it was new or an update.
        addedCount++;
      }
    } catch (DatabaseException err) {
      reportError(TAppAndroPos.getInstance().getString(R.string.dataExchange_stImportDbError), err, true, true);
    } catch (RuntimeException err) {
      reportError(TAppAndroPos.getInstance().getString(R.string.dataExchange_stUdrReadingError), err, true, true);
    } finally {
      taskDao.clearTies();
      if (addedCount > 0) {
        reportInfo("..."+AppContext.getContext().getString(R.string.dataExchange_progressStImportSum, addedCount), false, true);
      }
    }
  }

  private void importUnitNames(ImportTask taskDao) {
    int addedCount = 0;
    int deletedCount = 0;
    try {
      // Unit names come from the task's unit stream. Stored active units with an external id are
      // candidates for deactivation.
      OperatorList unitNames = database.getUnitNames(false, true, true);
      Set<UnitName> notTouched = new HashSet<>();
      for (UnitName un : unitNames.getItems()) {
        String unExtId = un.getExternalId();
        if (un.isActive() && unExtId != null && !unExtId.isEmpty()) {
          notTouched.add(un);
        }
      }
      while (taskDao.hasUnit()) {
        StringUtils.sleep(2);
        if (paused) {
          waitIfPaused();
        }
        if (cancelled) {
          return;
        }
        // A unit that matches a stored one by external id reuses that id. setRowCheck is the call
        // that saves it.
        UnitName unitName = new UnitName(taskDao.nextUnit().getItemData(), true);
        UnitName db_unitname = unitNames.findByCode(unitName.getExternalId());
        if (db_unitname != null) {
          unitName.setUnitNameId(db_unitname.getUnitNameId());
        }
        database.setRowCheck(unitName, false);
        // Removing a null match is harmless. A matched unit is taken out so it is not deactivated
        // below.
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
    } catch (RuntimeException err) {
      reportError(AppContext.getContext().getString(R.string.dataExchange_unUdrReadingError), err, true, true);
    } finally {
      taskDao.clearUnits();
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
      // Collects Letter and Value rows for VAT rates that carry a Name, saved as one table after
      // the loop.
      List<Struct> list_tab_vatrate = new ArrayList<>();
      VatRateList vatRates = database.getVatRates(false, true, true);
      Set<VatRate> notTouched = new HashSet<>();
      for (VatRate vr : vatRates.getItems()) {
        String vrExtId = vr.getExternalId();
        if (vr.isActive() && vrExtId != null && !vrExtId.isEmpty()) {
          notTouched.add(vr);
        }
      }
      while (taskDao.hasPackage()) {
        if (paused) {
          waitIfPaused();
        }
        if (cancelled) {
          return;
        }
        Struct dbVatRate = taskDao.nextPackage().getItemData();
        VatRate vatRate = new VatRate(dbVatRate);
        // Matched by external id first, then by rate. The rate is the integer part of Value, so a
        // Value of 23.00 matches the stored rate 23 and a Value of 5.5 looks up rate 5.
        VatRate db_vatrate = vatRates.getByExternalId(vatRate.getExternalId());
        if (db_vatrate == null) {
          db_vatrate = vatRates.getByRate(dbVatRate.getBigDecimal("Value").intValue());
        }
        if (db_vatrate != null) {
          vatRate.setVatRateId(db_vatrate.getVatRateId());
        }
        // saveBonus is the call that saves the VAT rate. Matching by rate lets an incoming rate
        // take over a stored row with a different external id.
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
      // The letter table is saved only when at least one row was collected, so a run without names
      // keeps the stored table.
      if (!list_tab_vatrate.isEmpty()) {
        // Zapisz tablicę z nazwami stawek VAT dla kasy fiskalnej
        database.saveVatRateLetters(RecordUtils.tableFromCollection(list_tab_vatrate));
      }
    } catch (DatabaseException err) {
      reportError(AppContext.getContext().getString(R.string.dataExchange_vrImportDbError), err, true, true);
    } catch (UdrException err) {
      reportError(AppContext.getContext().getString(R.string.dataExchange_vrUdrReadingError), err, true, true);
    } finally {
      taskDao.clearPackages();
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

  private void reportIncompleteRules(ArrayList<String> incompleteRules) {
    // Joins the ids with ; between them, so A and B become A;B. An empty list writes an empty
    // string, which clears the previously stored list.
    String description = "";
    for(int i=0; i < incompleteRules.size(); i++) {
      if (i > 0) {
        description += ";";
      }
      description += incompleteRules.get(i);
    }
    try {
      // Written under the same service key and option that isRuleIncomplete reads. A failure is
      // only logged, so the import carries on.
      database.writeTriple("PCLoyaltyService", ImportOption.incompletedImportedRule.toString(), description);
    } catch (Exception e) {
      logger.log(Level.SEVERE, e.getMessage());
    }
  }

  private boolean isRulesChanged(int counterID, List<Ingredient> rules) throws DatabaseException {
    // Stored rows for the same id are compared with the incoming ones. Any difference in count,
    // set of ingredient ids or content counts as a change.
    List<Ingredient> dbRules = database.getIngredients(counterID, 1, false).getItems();
    // Najpierw sprawdź czy liczba zasad się zmieniła
    if (dbRules.size()!=rules.size()) {
      return true;
    } else {
      // Indexing by id collapses duplicate ids. For example, three incoming rows with ids 1, 2, 2
      // against stored ids 1, 2, 3 give map sizes 2 and 3, so the check below reports a change.
      HashMap<Integer, Ingredient> dbRulesMap = indexById(dbRules);
      HashMap<Integer, Ingredient> rulesMap = indexById(rules);
      // Sprawdź czy istnieją te same zasady
      Set<Integer> numbers = rulesMap.keySet();
      if (dbRulesMap.size() != rulesMap.size()) {
        return true;
      }
      // Czy są to takie same zasady
      for (Integer number: numbers) {
        Ingredient dbRule = dbRulesMap.get(number);
        Ingredient rule = rulesMap.get(number);
        // Each incoming id must also exist among the stored ones, and their contents must match
        // according to Ingredient.matches.
        if (dbRule == null || rule == null || !dbRule.matches(rule)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * syncCustomers skips records for which this returns true, so those customers are neither
   * imported nor counted.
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

  /**
   * logError writes to the AppLogger with the cause. dispatchEvent sends an ERROR StateItem
   * stamped with the current time through ListenerGroup, which also keeps it for replay.
   */
  private void reportError(String message, Throwable err, boolean logError, boolean dispatchEvent) {
    if (logError) {
      logger.logWithCause(Level.SEVERE, message, err);
    }
    if (dispatchEvent) {
      listeners.onExchangeEvent(new StateItem(message, err, ErrorListener.ErrorEvent.Severity.ERROR, DateUtils.now()));
    }
  }

  /**
   * Same as reportError but with INFO severity and no cause. logError here selects logging at INFO
   * level.
   */
  private void reportInfo(String message, boolean logError, boolean dispatchEvent) {
    if (logError) {
      logger.log(Level.INFO, message);
    }
    if (dispatchEvent) {
      listeners.onExchangeEvent(new StateItem(message, null, ErrorListener.ErrorEvent.Severity.INFO, DateUtils.now()));
    }
  }

  /**
   * Warnings have no cause. The flags choose between logging at WARNING level and dispatching to
   * listeners.
   */
  private void reportWarning(String message, boolean logError, boolean dispatchEvent) {
    if (logError) {
      logger.log(Level.WARNING, message);
    }
    if (dispatchEvent) {
      listeners.onExchangeEvent(new StateItem(message, null, ErrorListener.ErrorEvent.Severity.WARNING, DateUtils.now()));
    }
  }

  /**
   * Listeners are told through setVisible(true) for the duration of the pause. Polling in 100 ms
   * steps also ends on cancellation, so callers must check cancelled after this returns.
   */
  private void waitIfPaused() {
    logger.log(Level.INFO, "Wstrzymanie wymiany danych");
    listeners.setVisible(true);
    while(paused && !cancelled) {
      StringUtils.sleep(100);
    }
    listeners.setVisible(false);
    logger.log(Level.INFO, "Wznowienie wymiany danych");
  }

  private void cleanUpProfiles() throws DatabaseException {
    // Role, dla których w bazie brakuje profilu
    HashMap<OperatorProfile.OperatorRole, Integer> missing = new HashMap<>();
    // Every role starts as missing, and the stored profiles take their roles off the list.
    for (OperatorProfile.OperatorRole role : OperatorProfile.OperatorRole.values()) {
      missing.put(role, role.getCode());
    }
    for (OperatorProfile profile : database.getOperatorProfiles().getItems()) {
      // A profile with a non-positive id is deleted. A failed delete is logged but not dispatched,
      // and the cleanup continues with the next profile.
      if (profile.getProfileId() <= 0) {
        // Usuń uszkodzony profil
        try {
          ProfileDao.deleteOperatorProfile(profile.getProfileId());
        } catch (DatabaseException e) {
          final String message = "Nie udało się usunąć uszkodzonego profilu o ID "+profile.getProfileId();
          reportError(message, e, true, false);
        }
      } else {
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
    Struct dbCustomer = customer.toExportStruct(database);
    // The server answers with the customer's external id. A non-blank answer is stored on the
    // local customer through renameRecord, and a blank one leaves it unchanged.
    String externalId = connection.sendCustomer(dbCustomer).getString("CustomerExtId");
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
    // The same text is dispatched to listeners and logged at FINE level.
    logger.log(Level.FINE, info);
  }

  /**
   * synchronized setter called directly or through setBusy. The import loops read the flag between
   * records.
   */
  public synchronized void setPaused(boolean value) {
    this.paused = value;
  }



    private void saveIncompleteGraphicRules(LinkedHashSet<Integer> set, LinkedHashSet<Integer> reset) {

        // Nothing to add or remove, so the stored list is neither read nor written.
        if (reset.size() == 0 && set.size() == 0) return;

        try {

            // The stored value is a ; separated list of rule ids. A missing value is treated as an
            // empty list.
            String val = database.readKeyValue("PCLoyaltyService", ImportOption.incompletedImportedGraphicsForRule.toString());

            // Wczytanie listy identyfikatorów reguł
            if (val == null) val = "";
            ArrayList<Integer> lst_ruleIDs = new ArrayList<Integer>();
            if (!val.equalsIgnoreCase("")) {
                String ruleIDs[] = val.split(";");
                for (String ruleID : ruleIDs) {
                    // Integer.valueOf throws for a non-numeric entry. The catch below then only
                    // logs the error, and nothing is written.
                    lst_ruleIDs.add(Integer.valueOf(ruleID));
                }
            }

            // Czyszczenie listy identyfikatorów
            for (Integer res : reset) {
                // res is an Integer, so List.remove(Object) is chosen and the value is removed,
                // not an index. Ids not in the list are ignored.
                lst_ruleIDs.remove(res);
            }

            // Dodanie identyfikatora reguły
            for (Integer s : set) {
                // New ids are appended after the kept ones, and duplicates are skipped. For
                // example, stored 4;9 with reset {4} and set {12} gives 9;12.
                if (!lst_ruleIDs.contains(s))
                    lst_ruleIDs.add(s);
            }

            // Utworzenie stringa do zapisu identyfikatorów reguł do bazy
            String strRuleIDs = "";
            for (Integer ruleID : lst_ruleIDs) {
                strRuleIDs += ruleID + ";";
            }
            // The trailing ; added by the loop is cut off. An empty list stays an empty string.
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

    private boolean isRuleIncomplete(String ruleId, boolean isGraphic) throws Exception {
        if (!isGraphic) {
            try {
                String val = database.readKeyValue("PCLoyaltyService", ImportOption.incompletedImportedRule.toString());
                // Non-graphic rules are checked against the stored list written by
                // reportIncompleteRules. The result is true when that text contains ruleId.
                return val != null && val.length() > 0 && val.contains(ruleId);
            } catch (Throwable e) {
                // Any failure is wrapped in a checked Exception. importDiscountRules does not
                // catch it per record, so its outer catch ends the rule import.
                throw new Exception(e.getMessage(), e);
            }
        }

        // Graphic rules count as incomplete whenever findPointsRuleByExternalId returns anything for the id.
        return database.findPointsRuleByExternalId(ruleId) != null;
    }

    private HashMap<Integer, Ingredient> indexById(List<Ingredient> ingredients) {
        HashMap<Integer, Ingredient> result = new HashMap<Integer, Ingredient>();
        for (Ingredient struct : ingredients) {
            // A later ingredient with the same id replaces an earlier one.
            result.put(struct.getIngredientId(), struct);
        }

        return result;
    }

    private MelviLix buildMelviLixRow(Product product, Table records) throws UdrException {

        // A null table also returns null, so the caller skips the product just as it does for
        // parked rows.
        if (records == null) return null;

        ArrayList<Struct> table = new ArrayList<Struct>(records.getCount());

        boolean whithoutProducts = false;

        for (int i = 0; i < records.getCount(); i++) {
            Struct li = (Struct) records.getRow(i);

            // Rows with Aktywny equal to 0 are dropped. Rows without the field count as active.
            if (li.hasField("Aktywny") && li.getInteger("Aktywny") == 0)
                continue;

            MapStruct item = new MapStruct();
            // Each active row is copied into a new MapStruct with fixed keys. This is the row
            // shape that MelviLix and the deferred pass in run expect.
            item.putInteger("Ordinal", li.getInteger("Kolejnosc"));

            item.putString("Name", li.getString("Nazwa"));

            item.putDecimal("Quantity", li.getBigDecimal("Ilosc"));

            int isDiveretPrice = 0;
            // IsDifferentPrice is set only when RozneCeny is present and not null. Any non-zero
            // value makes the component price 0 instead of Cena.
            if (li.hasField("RozneCeny") && li.getValue2("RozneCeny") != null) {
                isDiveretPrice = li.getInteger("RozneCeny");
                item.putInteger("IsDifferentPrice", isDiveretPrice);
            }

            // Cena składnika tylko wtedy, gdy towary nie mają różnych cen
            item.putDecimal("Price", isDiveretPrice == 0
                    ? li.getBigDecimal("Cena")
                    : new BigDecimal(0));

            // A flag is set only when its field is present, not null and equal to 1. fromFlags
            // receives the many flag first and the one flag second.
            boolean isSelectOne = li.hasField("Obowiazkowy") && li.getValue2("Obowiazkowy") != null && li.getInteger("Obowiazkowy") == 1;
            boolean isSelectMany = li.hasField("WyborWielu") && li.getValue2("WyborWielu") != null && li.getInteger("WyborWielu") == 1;

            MelviLixComponent.ComponentType componentType = MelviLixComponent.ComponentType.fromFlags(isSelectMany, isSelectOne);
            item.putInteger("Type", componentType.getValue());

            // Each row of TowarySkladnika becomes one option of the component, stored under
            // MelviLixProducts.
            Table tt = li.getTable("TowarySkladnika");
            Struct[] subTable = new Struct[tt.getCount()];
            for (int j = 0; j < tt.getCount(); j++) {
                Struct towarSkladnika = (Struct) tt.getRow(j);
                MapStruct itemSub = new MapStruct();

                itemSub.putInteger("ListOrdinal", towarSkladnika.getInteger("Kolejnosc"));
                // Price defaults to zero and quantity to one when the field is missing or null in
                // the option row.
                BigDecimal amount = Amounts.ZERO.round(0).toBigDecimal();
                if (towarSkladnika.hasField("Cena")
                        && towarSkladnika.getValue2("Cena") != null ) {
                    amount = towarSkladnika.getBigDecimal("Cena");
                }
                itemSub.putDecimal("Price", amount);

                BigDecimal quantity = Amounts.ONE.round(0).toBigDecimal();
                if (towarSkladnika.hasField("Ilosc")
                         && towarSkladnika.getValue2("Ilosc") != null ) {
                    quantity = towarSkladnika.getBigDecimal("Ilosc");
                }
                itemSub.putDecimal("Quantity", quantity);
                itemSub.putInteger("IsPriceFromProduct", towarSkladnika.getInteger("CenaZKartyTow"));

                if (towarSkladnika.hasField("Domyslny"))
                    itemSub.putInteger("IsDefault", towarSkladnika.getInteger("Domyslny"));

                // The option's product reference is read as an integer from TowIdProduktu and used
                // as a product external id string.
                String productExternalId = String.valueOf(towarSkladnika.getInteger("TowIdProduktu"));
                try {
                    PosDatabase.ProductColumn[] columns = new PosDatabase.ProductColumn[1];
                    PosDatabase.ProductColumn sortColumn = PosDatabase.ProductColumn.ifProductId;
                    columns[0] = sortColumn;
                    Filter[] filters = new Filter[1];
                    filters[0] = ProductFilter.ofExternalId(productExternalId);
                    EntityList list = database.buildSortedQuery(columns, sortColumn, false, filters);
                    // A found product sets ElementProductId. When the product is not found or the
                    // lookup fails, only the external id is kept and whithoutProducts is set. A
                    // missing ElementProductId is what the deferred pass in run looks for.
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
        // in melviLixRows under its product and no MelviLix is returned. The pass at the end of the
        // product import builds it once the products exist. A second call for the same product
        // replaces the parked rows.
        if (whithoutProducts) {
            // zapamiętanie do późniejszego przetworzenia
            melviLixRows.put(product, table);
            return null;
        }

        // When every option resolved, the MelviLix is built right away from the collected rows.
        return new MelviLix(RecordUtils.wrapList(table), product);
    }

    private Struct extractItemData(ImportRecord item) {
        // Item data is preferred. Otherwise the value is used when it is a Struct, and null covers
        // any other value.
        if (item.getItemData() != null)
            return item.getItemData();
        if (item.getValue() instanceof Struct)
            return (Struct) item.getValue();
        return null;
    }


    private Integer findProductId(String productExternalId) throws DatabaseException {
    	// Cached ids are returned without a query.
    	Integer result = counters.get(productExternalId);
    	if (result != null) return result; 
    	
    	int[] productIdAry = database.countMatching(PosDatabase.ProductColumn.ifProductId, 
    			ProductFilter.ofExternalId(productExternalId));
    	
    	// Only found ids are cached. A missing external id is queried again on each call, so a
    	// package product saved later in the same run can still be found.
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
            while (task.hasFamily()) {
            	// Barcode formats come from the task's family stream. Each record is preceded by a
            	// short step delay.
            	StringUtils.markStep(2);
                // A pause is waited out on every item before the cancel check.
                if (paused) waitIfPaused();

                if (cancelled) {
                    return;
                }

                Struct itemStruct = task.nextFamily().getItemData();

                // pobieranie danych
                BarcodeFormat rec = new BarcodeFormat();
                // BarcodeFormatId is optional. When it is present, it sets the id used by the
                // save.
                if (itemStruct.hasField("BarcodeFormatId"))
                    rec.setId(itemStruct.getInteger("BarcodeFormatId"));

                rec.setActive(itemStruct.getBoolean("IsActive"));

                rec.setName(itemStruct.getString("Name"));

                rec.setPrefix(itemStruct.getString("Prefix"));

                // Number length, PLU group, weighed interpretation and weighed precision are
                // converted from integer codes through the enum lookups.
                rec.setNumberLength(BarcodeFormat.NumberLength.fromIndex(itemStruct.getInteger("NumberLength")));

                rec.setPluGroup(BarcodeFormat.PluGroup.fromValue(itemStruct.getInteger("PluGroupIdentifier")));

                rec.setPriceVerifier(itemStruct.getBoolean("PriceVerifier"));
                rec.setWeighedInterpretation(BarcodeFormat.WeighedInterpretation.fromValue(itemStruct.getInteger("WeighedInterpretation")));
                rec.setWeighedPrecision(BarcodeFormat.WeighedPrecision.fromValue(itemStruct.getInteger("WeighedPrecision")));

                rec.setExternalId(itemStruct.getString("ExternalId"));

                // Every record is saved. Active ones count as imported and inactive ones as
                // removed. Stored formats that were not received are left unchanged.
                database.countByCategory(rec, false);
                if (rec.isActive()) {
                    successCount++;
                } else {
                    removeCount++;
                }
            }
        } catch (DatabaseException t) {
            String errorMessage = AppContext.getContext().getString(R.string.dataExchange_bfImportDbError);
            reportError(errorMessage, t, true, true);
        } catch (RuntimeException t) {
            String errorMessage = AppContext.getContext().getString(R.string.dataExchange_bfUdrReadingError);
            reportError(errorMessage, t, true, true);
        } finally {
            task.clearFamilies();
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
            // Holds 1 for each stored country id that was received. SparseIntArray.get returns 0
            // for any id not in it, which marks the country as not received.
            SparseIntArray countersinReceive = new SparseIntArray();

            // Stored countries loaded with CommonFilter.ofActive(true, true). The same list serves
            // for matching and for the deactivation pass.
            final CountryList countriesInDatabase = database.getCountries(CommonFilter.ofActive(true, true));

            // Countries are read from the task's kitchenPrinter stream. Records without item data
            // are skipped.
            while (task.hasKitchenPrinter()) {
                Struct itemStruct = task.nextKitchenPrinter().getItemData();
                if (itemStruct == null) continue;
                Country rec = new Country(itemStruct, true);

                // przypisz identyfikator kraju, jeśli znalazł się w bazie
                Country countyInDatabase = countriesInDatabase.findByExternalId(rec.getExternalId());
                if (countyInDatabase != null) {
                    rec.setId(countyInDatabase.getId());
                    countersinReceive.put(countyInDatabase.getId(), 1);
                }

                // kwalifikator waluty z transferu
                Integer currencyExternalId = itemStruct.getInteger("walid");
                if (currencyExternalId != null) {
                    Currency2 currency = database.getCurrencies(true, true, true).findByExternalId(currencyExternalId.toString());
                    if (currency != null) rec.setCurrencyId(currency.getCurrencyId());
                }

                database.countByCategory(rec, false);
                countSuccess++;
            }

            // Wykasuj te kraje które nie zostały odebrane
            for (int i = 0; i < countriesInDatabase.size(); i++) {
                Country countryInDatabase = countriesInDatabase.get(i);
                if (countersinReceive.get(countryInDatabase.getId()) == 0) {
                    if (countryInDatabase.isActive()) {
                        countryInDatabase.setActive(false);
                        database.countByCategory(countryInDatabase, false);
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
            task.clearKitchenPrinters();
            if (countSuccess > 0) {
                reportInfo("..."+AppContext.getContext().getString(R.string.dataExchange_progressCntImportSum, countSuccess), false, true);
            }
            if (countDelete > 0) {
                reportInfo("..."+AppContext.getContext().getString(R.string.dataExchange_progressCntDeleteSum, countDelete), false, true);
            }
        }
    }


  /**
   * Importuje {@link app.catalog.Currency2 waluty} oraz
   * {@link app.catalog.CustomerCardFormat formaty kart klienckich}.
   *
   * <ul>
   *   <li>{@link #importCurrencies(ImportTask)}</li>
   *   <li>{@link #importCardFormats(ImportTask)}</li>
   * </ul>
   */


    private void importCurrencies(ImportTask task) {
        int imported = 0;
        int deleted = 0;
        try {
            CurrencyList currencies = database.getCurrencies(false, true, true);
            // Active currencies with an external id are candidates for deactivation until one with
            // the same external id is received.
            HashSet<Currency2> temporarilyActive = new HashSet<>();
            for (Currency2 currency : currencies.getItems()) {
                String externalId = currency.getExternalId();
                if (currency.isActive() && externalId != null && !externalId.isEmpty()) {
                    temporarilyActive.add(currency);
                }
            }
            // Currencies come from the task's vatRate stream.
            while (task.hasVatRate()) {
                Currency2 currency;
                StringUtils.pause(2);
                if (paused) {
                    waitIfPaused();
                }
                if (cancelled) {
                    // cancelled: active records not received are left untouched
                    return;
                }
                Struct content = task.nextVatRate().getItemData();
                currency = new Currency2(content);
                // Only active incoming currencies are saved. An inactive one is ignored, so its
                // stored counterpart stays in the set and is deactivated below.
                if (currency.isActive()) {
                    Currency2 present = currencies.findByExternalId(currency.getExternalId());
                    if (present != null) {
                        currency.setCurrencyId(present.getCurrencyId());
                    }
                    // saveReceipt is the call that saves the currency, reusing the matched id when
                    // there is one.
                    database.saveReceipt(currency, false);
                    temporarilyActive.remove(present);
                    ++imported;
                }
            }
            for (Currency2 temporary : temporarilyActive) {
                if (paused) {
                    waitIfPaused();
                }
                temporary.setActive(false);
                database.saveReceipt(temporary, false);
                ++deleted;
            }
        } catch (DatabaseException e) {
            String msg = TAppAndroPos.getInstance().getString(R.string.dataExchange_curImportDbError);
            reportError(msg, e, true, true);
        } catch (RuntimeException e) {
            String msg = TAppAndroPos.getInstance().getString(R.string.dataExchange_curUdrReadingError);
            // Reading errors are dispatched without logging, while database errors are both logged
            // and dispatched.
            reportError(msg, e, false, true);
        } finally {
            task.clearVatRates();
            if (imported > 0 || deleted > 0) {
                notifyHandler(ResourceProvider.ResourceType.rt06_currencies);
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

    private void importCardFormats(ImportTask task) {
        int imported = 0;
        int deleted = 0;
        try {
            CardFormatList cardFormats = database.getCardFormats(false, true, true);
            HashSet<CustomerCardFormat> temporarilyActive = new HashSet<>();
            for (CustomerCardFormat cardFormat : cardFormats.getItems()) {
                String externalId = cardFormat.getExternalId();
                // isBlank excludes external ids that are null, empty or whitespace only, so such
                // formats are never deactivated by this import.
                if (cardFormat.isActive() && !StringUtils.isBlank(externalId)) {
                    temporarilyActive.add(cardFormat);
                }
            }
            // Card formats come from the task's ingredient stream.
            while (task.hasIngredient()) {
                CustomerCardFormat cardFormat;
                StringUtils.pause(2);
                if (paused) {
                    waitIfPaused();
                }
                if (cancelled) {
                    // cancelled: active records not received are left untouched
                    return;
                }
                Struct content = task.nextIngredient().getItemData();
                cardFormat = new CustomerCardFormat(content);
                // Only active incoming formats are saved through countByCategory. Inactive ones
                // are ignored, so their stored counterparts are deactivated in the next loop.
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
            // Every stored active format with an external id that was not received is set
            // inactive, saved and counted as deleted.
            for (CustomerCardFormat temporary : temporarilyActive) {
                if (paused) {
                    waitIfPaused();
                }
                temporary.setActive(false);
                database.countByCategory(temporary, false);
                ++deleted;
            }
        } catch (DatabaseException e) {
            String msg = TAppAndroPos.getInstance().getString(R.string.dataExchange_ccfImportDbError);
            reportError(msg, e, true, true);
        } catch (RuntimeException e) {
            String msg = TAppAndroPos.getInstance().getString(R.string.dataExchange_ccfUdrReadingError);
            reportError(msg, e, false, true);
        } finally {
            task.clearIngredients();
            if (imported > 0 || deleted > 0) {
                notifyHandler(ResourceProvider.ResourceType.rt12_customerCardFormats);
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


  // Obiekt bazy danych.
  /**
   * Importuje klientów pobranych z serwera, a następnie wysyła na serwer
   * klientów zmodyfikowanych od czasu ostatniego eksportu.
   *
   * @param task zadanie synchronizacji
   */
  private void syncCustomers(final ImportTask task) {

    // Czas ostatniego eksportu klientów.
    CalendarDate t_lastCustomersExportTime;
    // Identyfikatory klientów pobranych z serwera, pomijanych przy eksporcie.
    ArrayList<Integer> t_exportIndexes;
    // Import, deletion and export counts are kept separately. All three are zero only when the run
    // changed nothing.
    int t_customersImportQty = 0;
    int t_customersDeleteQty = 0;
    int t_customersExportQty = 0;
    // Id returned by countByCategory for the last saved customer. It is used for that customer's
    // descriptions and for the export exclusion list.
    int customerId1 = 0;
    ServerConnection t_serverConnection;
    //
    t_lastCustomersExportTime = task.getSyncTimes()
        .getTime(SyncTimeKey.t04_CustomersExport);
    //
    t_exportIndexes = new ArrayList<Integer>();
    //
    try {
      // Export needs the ServerConnection of an ImportBuffer. Any other task type raises a generic
      // error, which the last catch reports with its own message.
      if (!(task instanceof ImportBuffer)) {
        throw new Exception(
            TAppAndroPos.getInstance().getString(
                R.string.app_err_UnexpectedError));
      }
      t_serverConnection = ((ImportBuffer) task).getSource();
      // Importowanie pozycji.
      while (task.nextCustomerRow()) {
        StringUtils.pause(2);
        //
        if (paused) {
          waitIfPaused();
        }
        if (cancelled) {
          return;
        }
        Struct t_customerRecord;
        Customer t_importedCustomer;
        //
        int t_customerIdOnServer = 0, t_lineCount = 0;
        //
        t_customerRecord = task.readCustomer().getItemData();
        //
        if (!isRetailOnly(t_customerRecord)) {
          t_importedCustomer = new Customer(t_customerRecord);
          //
          t_customerIdOnServer = StringUtils.parseInt(
              t_importedCustomer.getExternalId(), -1);
          // The parsed external id is passed to getLineCount. A positive result is taken as the
          // local id, so the save updates that customer.
          t_lineCount = database.getLineCount(StringUtils
              .parseInt(t_importedCustomer.getExternalId(), -1));
          if (t_lineCount > 0) {
            t_importedCustomer.setId(t_lineCount);
          } else
          // Nieaktywna pozycja bez odpowiednika w bazie jest pomijana.
          if (!t_importedCustomer.isActive()) {
            continue;
          }
          // Zapis klienta w bazie danych.
          customerId1 = database.countByCategory(t_importedCustomer,
              false);
          //
          database
              .updateHeader(t_importedCustomer);
          // Odczyt i zapis opisów klienta.
          if (t_customerRecord.hasField("Descriptions")) {
            // Descriptions are written only when the record has them. Rows without DescType, or
            // with a code that fromCode does not know, are skipped. Each saved description uses
            // customerId1 and 0.
            Table t_descriptions;
            CustomerDescription t_customerDescription;
            Struct t_descriptionRecord;
            CustomerDescription.CustomerDescType t_descType;
            int t_descTypeCode;
            //
            t_descriptions = t_customerRecord
                .getTable("Descriptions");
            //
            for (int t_i = 0; t_i < t_descriptions
                .getCount(); t_i++) {
              t_descriptionRecord = (Struct) t_descriptions
                  .getRow(t_i);
              //
              if (t_descriptionRecord.hasField("DescType")) {
                t_descTypeCode = t_descriptionRecord.getInteger("DescType");
                t_descType = CustomerDescription.CustomerDescType
                    .fromCode(t_descTypeCode);
                if (t_descType != null) {
                  t_customerDescription = new CustomerDescription(
                      customerId1, t_descType,
                      0, t_descriptionRecord.getString("Description"));
                  //
                  database.countByCategory(t_customerDescription, false);
                }
              }
            }
          }
          //
          if (t_customerIdOnServer > 0) {
            // Customers that came from the server with a positive id are excluded from this run's
            // export, so records just received are not sent back.
            t_exportIndexes.add(customerId1);
          }
          //
          if (!t_importedCustomer.isActive() && customerId1 > 0) {
            // An inactive customer with a valid local id counts as deleted. Everything else that
            // was saved counts as imported.
            t_customersDeleteQty++;
          } else {
            t_customersImportQty++;
          }
          //
          if ((t_customersImportQty
              + t_customersDeleteQty) % 100 == 0) {
            // A progress message is sent each time the combined count reaches a multiple of 100,
            // for example at the 100th and the 200th customer.
            reportInfo(
                "..." + TAppAndroPos.getInstance()
                    .getString(
                        R.string.dataExchange_progressCstImport,
                        (t_customersImportQty + t_customersDeleteQty)),
                false, true);
          }
        }
      }
      // Eksportowanie pozycji.
      {
        CalendarDate t_customerUpdateTime;
        CalendarDate t_newestUpdateTime = null;
        ArrayList<Integer> t_exportCustomersIds;
        Customer t_modifiedCustomer;
        // Pobranie indeksów klientów zmodyfikowanych od ostatniego eksportu.
        t_exportCustomersIds = database
            .getCustomerIds(t_lastCustomersExportTime);
        //
        for (Integer t_id : t_exportIndexes) {
          // t_id is an Integer, so remove(Object) drops that id value from the export list rather
          // than an index.
          t_exportCustomersIds.remove(t_id);
        }
        //
        for (Integer t_id : t_exportCustomersIds) {
          if (paused) {
            waitIfPaused();
          }
          if (cancelled) {
            return;
          }
          // Each remaining customer is loaded and sent. exportCustomer stores the external id
          // returned by the server.
          t_modifiedCustomer = database.loadDocumentHeader(t_id, false);
          //
          exportCustomer(t_modifiedCustomer, t_serverConnection);
          //
          t_customerUpdateTime = t_modifiedCustomer.getLastUpdate();
          //
          if (t_newestUpdateTime == null
              || t_customerUpdateTime
                  .compareTo(t_newestUpdateTime) > 0) {
            t_newestUpdateTime = t_customerUpdateTime;
          }
          //
          t_customersExportQty++;
          //
          if (t_customersExportQty % 100 == 0) {
            reportInfo(
                "..." + TAppAndroPos.getInstance()
                    .getString(
                        R.string.dataExchange_progressCstExport,
                        t_customersExportQty),
                false, true);
          }
        }
        //
        {
          // Both sync times are written only after import and export both finish. The import time
          // is the synchronisation start, and the export time is the local clock now. Cancellation
          // or an exception skips both writes.
          CalendarDate t_now = DateUtils.now();
          CalendarDate t_lastSyncTime = task.getSyncTimes()
              .readTime(SyncTimeKey.t00_SyncStart);
          //
          task.getSyncTimes().writeTime(SyncTimeKey.t03_CustomersImport,
              t_lastSyncTime);
          task.getSyncTimes().writeTime(SyncTimeKey.t04_CustomersExport,
              t_now);
          //
        }
      }
    } catch (DatabaseException e) {
      reportError(TAppAndroPos.getInstance().getString(
          R.string.dataExchange_cstImportDbError), e, true, true);
    } catch (UdrException e) {
      reportError(TAppAndroPos.getInstance().getString(
          R.string.dataExchange_cstUdrReadingError), e, true, true);
    } catch (Exception e) {
      reportError(e.getMessage(), e, true, true);
    } finally {
      // The customer reader is closed in finally. When nothing was imported, deleted or exported,
      // a single zero-sum message is sent instead of the counts.
      task.closeCustomerReader();
      // Raportowanie wyników importu.
      if (t_customersImportQty <= 0
          && t_customersDeleteQty <= 0
          && t_customersExportQty <= 0) {
        reportInfo(
            "..." + TAppAndroPos.getInstance().getString(
                R.string.dataExchange_progressCstZeroSum),
            false, true);
      } else {
        notifyHandler(ResourceProvider.ResourceType.rt09_customers);
        // Liczba importowanych, usuniętych i eksportowanych
        // klientów.
        if (t_customersImportQty > 0) {
          reportInfo(
              "..." + TAppAndroPos.getInstance().getString(
                  R.string.dataExchange_progressCstImportSum,
                  t_customersImportQty),
              false, true);
        }
        if (t_customersDeleteQty > 0) {
          reportInfo(
              "..." + TAppAndroPos.getInstance().getString(
                  R.string.dataExchange_progressCstDeleteSum,
                  t_customersDeleteQty),
              false, true);
        }
        //
        if (t_customersExportQty > 0) {
          reportInfo(
              "..." + TAppAndroPos.getInstance().getString(
                  R.string.dataExchange_progressCstExportSum,
                  t_customersExportQty),
              false, true);
        }
      }
    }
    //
  }

  private void syncDiscountLevels(ImportTask task) {
    int t_discountsImportQty = 0;
    int t_discountsDeleteQty = 0;
    DiscountLevel t_discountLevel1, t_discountLevel2;
    //
    try {
      DiscountLevelList t_DiscountLevelList1;
      HashSet<DiscountLevel> t_DiscountLevelSet2;
      //
      t_DiscountLevelList1 = database
          .getDiscountLevels(false, true, true);
      // Every stored level starts in the set. Levels left after the loop have their rate set to
      // zero rather than being deactivated.
      t_DiscountLevelSet2 = new HashSet<DiscountLevel>();
      for (DiscountLevel el : t_DiscountLevelList1.getItems()) {
        t_DiscountLevelSet2.add(el);
      }
      //
      while (task.hasStock()) {
        StringUtils.pause(2);
        //
        if (paused) {
          waitIfPaused();
        }
        if (cancelled) {
          // Returning skips the zeroing below (levels not received yet keep their rates) and
          // still runs the finally block, so the stream is closed and the counts are reported.
          return;
        }
        //
        t_discountLevel2 = new DiscountLevel(
            task.nextStock().getItemData());
        //
        if (t_discountLevel2.isActive()) {
          t_discountLevel1 = t_DiscountLevelList1
              .findById(t_discountLevel2.getId());
          //
          if (t_discountLevel1 != null) {
            t_discountLevel2.setId(t_discountLevel1.getId());
          }
          database.countByCategory(t_discountLevel2, false);
          //
          t_DiscountLevelSet2.remove(t_discountLevel1);
          t_discountsImportQty++;
        }
      }
      // Zerowanie rabatów, które nie zostały dopasowane do danych
      // pobranych z serwera.
      for (DiscountLevel t_discount : t_DiscountLevelSet2) {
        if (paused) {
          waitIfPaused();
        }
        //
        t_discountLevel1 = t_discount;
        //
        t_discountLevel1.setDiscountRate(Amounts.ZERO);
        database.countByCategory(t_discountLevel1,
            false);
        //
        t_discountsDeleteQty++;
      }
    } catch (DatabaseException e) {
      reportError(TAppAndroPos.getInstance().getString(
          R.string.dataExchange_dlImportDbError), e, true, true);
    } catch (RuntimeException e) {
      // Reading errors are dispatched without logging. Database errors are both logged and
      // dispatched.
      reportError(TAppAndroPos.getInstance().getString(
          R.string.dataExchange_dlUdrReadingError), e, false, true);
    } finally {
      task.clearStocks();
      if (t_discountsImportQty > 0
          || t_discountsDeleteQty > 0) {
        // Liczba importowanych poziomów rabatowych.
        if (t_discountsImportQty > 0) {
          reportInfo(
              "..." + TAppAndroPos.getInstance().getString(
                  R.string.dataExchange_progressDiscountLevelImportSum,
                  t_discountsImportQty),
              false, true);
        }
        //
        if (t_discountsDeleteQty > 0) {
          reportInfo(
              "..." + TAppAndroPos.getInstance()
                  .getString(
                      R.string.dataExchange_progressDiscountLevelDeleteSum,
                      t_discountsDeleteQty),
              false, true);
        }
      }
    }
    //
  }
  //


    private final ListenerGroup  dispatcher     = listeners;

    private HashMap<Product, ArrayList<Struct>> mPendingDiscountRules = new HashMap<Product, ArrayList<Struct>>();




    private void importDocNumberFormats(final ImportTask importTask) {
        int counter = 0;
        try {
            int          number;
            DocNumberRecord docNumber;
            EntityList docList = DocNumberList.loadAll();

            // Stored formats are keyed by document type number, so each incoming record is
            // compared with the stored format for the same type.
            HashMap<Integer, DocNumberRecord> prevFormats = new HashMap<Integer, DocNumberRecord>(docList.getItems().size());
            for(Object obj : docList.getItems()){
                DocNumberRecord doc = (DocNumberRecord) obj;
                prevFormats.put(doc.getTypeNumber(), doc);
            }

            // Document number records come from the task's document stream. There is no pause or
            // cancel check.
            while (importTask.hasDocument()) {

                ImportRecord record = importTask.nextDocument();

                switch (record.getType()) {
                case NUM_DOK:
                    docNumber = (DocNumberRecord) record.getValue();


                    number = docNumber.getTypeNumber();
                    String format = docNumber.getFormat();

                    DocNumberRecord oldDoc = prevFormats.get(number);
                    // A type without a stored format is inserted as received. A stored type is
                    // written only when its format text differs, and an unchanged format causes no
                    // write.
                    if (oldDoc == null) {
                        database.countByCategory(docNumber, false);
                    } else {
                        // a changed format restarts the counter
                        if (!format.equals(oldDoc.getFormat())) {
                            oldDoc.setFormat(format);
                            oldDoc.setCounter(0);
                            database.countByCategory(oldDoc, false);
                        }
                    }

                    break;
                case DOC_NUMBER_FORMAT:
                    ColumnDef columnDef = (ColumnDef) record.getValue();
                    // DOC_NUMBER_FORMAT records carry a ColumnDef that is saved as received.
                    database.saveDocFormatNumber(columnDef);
                    break;
                }

                // Every record is counted, including NUM_DOK records whose format was unchanged
                // and was not written.
                counter++;
            }
        }
        catch (DatabaseException ex) {
            reportError(TAppAndroPos.getInstance().getString(R.string.dataExchange_dnfImportDbError), ex, true, true);
        }
        finally {
            importTask.clearDocuments();
            if (counter > 0) {
                reportInfo("..." + TAppAndroPos.getInstance().getString(R.string.dataExchange_progressDocNumberFormatsImportSum, (Integer) counter), false, true);
            }
        }
    }


//------------------------------------------------------------------------------

    public void notifyHandlerWithMap(ResourceProvider.ResourceType type, HashMap<Integer, Boolean> map) {
        // A handler that is a PclRulesListener gets the map of coupon id to active flag before
        // refresh is called on it.
        ResourceProvider handler = handlers.get(type);
        if ((handler !=null) && (handler instanceof TAppAndroPos.PclRulesListener )) {
            ((TAppAndroPos.PclRulesListener) handler).setPclRules(map);
        }

        if (handler != null) {
            handler.refresh();
        }
    }


    /**
     * Forwards every call to the registered error listeners and keeps the last value of each flag.
     * The importer's status methods read these flags.
     */
    private class ListenerGroup implements ErrorListener, Importer.EventHub, Importer.Status {
        private ArrayList<ErrorListener> listeners  = new ArrayList<ErrorListener>();
        private boolean enabled                     = false;
        private boolean suspended                   = false;
        private boolean locked                      = false;
        private boolean connected                   = false;
        /**
         * Holds the 50 most recent events, and replayEvents sends them in buffer order to a newly
         * added listener.
         */
        private RingBuffer<ErrorListener.ErrorEvent> recentEvents = new RingBuffer<ErrorListener.ErrorEvent>(50);

//---------------------------------------

        private void replayEvents(ErrorListener listener) {
            for (int index = 0; index < recentEvents.size(); index++) {
                listener.onExchangeEvent(recentEvents.get(index));
            }
        }

//---------------------------------------

        @Override
        public void onExchangeEvent(ErrorListener.ErrorEvent event) {
            // Each event is stored before it is forwarded, so a listener added later with replay
            // still receives it.
            recentEvents.add(event);
            for(ErrorListener listener: listeners) {
                listener.onExchangeEvent(event);
            }
        }

//---------------------------------------

        void addListener(ErrorListener listener, boolean replay) {
            listeners.add(listener);
            if (replay) replayEvents(listener);
        }

//---------------------------------------

        void removeListener(ErrorListener listener) {
            // Listeners are compared by identity, not by equals.
            for(int index=0; index < listeners.size(); index++) {
                if (listeners.get(index) == listener) listeners.remove(index);
            }
        }

//---------------------------------------

        @Override
        public void setWorking(boolean usable) {
            // This flag is returned by isSynchronizing and by the importer's isRunning.
            enabled = usable;
            for(ErrorListener listener: listeners) {
                listener.setWorking(usable);
            }
        }

//---------------------------------------

        @Override
        public void setConnectionBroken(boolean suspend) {
            // The connection-broken flag. The importer's isIdle returns it.
            suspended = suspend;
            for(ErrorListener listener: listeners) {
                listener.setConnectionBroken(suspend);
            }
        }

//---------------------------------------

        @Override
        public void setVisible(boolean lock) {
            // Also set directly through setLocked, which does not notify the listeners.
            locked = lock;
            for(ErrorListener listener: listeners) {
                listener.setVisible(lock);
            }
        }

//---------------------------------------

        @Override
        public void setAvailable(boolean refresh) {
            for(ErrorListener listener: listeners) {
                listener.setAvailable(refresh);
            }
        }

//---------------------------------------

        @Override
        public void publish(ErrorListener.ErrorEvent event) {
            onExchangeEvent(event);
        }

        @Override
        public void setConnected(boolean isConnected) {
            // The connection state is stored and forwarded to the listeners as setAvailable.
            connected = isConnected;
            setAvailable(isConnected);
        }

        @Override
        public void setSynchronizing(boolean synchronizing) {
            // Alias for setWorking, so the synchronizing state and isRunning share one flag.
            setWorking(synchronizing);
        }

        @Override
        public void setConnectionError(boolean error) {
            // Alias for setConnectionBroken.
            setConnectionBroken(error);
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isSynchronizing() {
            return enabled;
        }
    }  // end of ListenerGroup


    /**
     * The Status view is the shared ListenerGroup.
     */
    @Override
    public Importer.Status status() {
        return dispatcher;
    }

    @Override
    public Importer.EventHub getObserverHub() {
        return dispatcher;
    }

    /**
     * Reads the flag set through setWorking or setSynchronizing.
     */
    @Override
    public boolean isRunning() {
        return dispatcher.enabled;
    }

    @Override
    public void removeListener(ResourceProvider handler) {
        if (handler != null) handlers.remove(handler.getType());
    }

    /**
     * Returns the connection-broken flag of the ListenerGroup.
     */
    @Override
    public boolean isIdle() {
        return dispatcher.suspended;
    }

    @Override
    public void addErrorListener(ErrorListener listener, boolean replay) {
        dispatcher.addListener(listener, replay);
    }

    @Override
    public void process(ImportTask task) {
        // Sections run in this order, each skipped after cancellation. Most also run only when
        // their stream has data. importOperators, importCardFormats and syncCustomers are called
        // without that check, so their finally blocks and reports still run on an empty stream.
        if (task.hasPackage() && !cancelled) importVatRates(task);
        if (task.hasUnit() && !cancelled) importUnitNames(task);
        if (task.hasProperty() && !cancelled) importOperatorProfiles(task);
        if (!cancelled) importOperators(task);
        if (task.hasVatRate() && !cancelled) importCurrencies(task);
        if (task.hasWarehouse() && !cancelled) importPaymentForms(task);
        if (task.hasGroup() && !cancelled) importProductGroups(task);
        if (task.hasFamily() && !cancelled) importBarcodeFormats(task);
        if (!cancelled) importCardFormats(task);
        if (task.hasStock() && !cancelled) syncDiscountLevels(task);
        if (task.hasDocument() && !cancelled) importDocNumberFormats(task);
        if (task.hasTie() && !cancelled) importStatuses(task);
        if (task.hasKitchenPrinter() && !cancelled) importCounters(task);

        // Products are imported here, after VAT rates, unit names, groups and the other lookup
        // data are saved, and before recipes, rules and customers. The cancel check is inside
        // importAfterInit.
        importAfterInit(task);

        // Przygotuj receptury PRZED importem receptur
        if (task instanceof ImportBuffer && !cancelled) {
            // Recipe preparation applies only to ImportBuffer tasks. A failure is reported, and
            // recipe import is still attempted with whatever the task holds.
            try {
                ((ImportBuffer) task).prepareRecipes();
            } catch (Throwable t) {
                reportError("Błąd przygotowania receptur do importu", t, true, true);
            }
        }

        if (task.hasRecipe() && !cancelled) importRecipes(task);
        if (task.hasTag() && !cancelled) importDiscountRules(task);
        if (!cancelled) syncCustomers(task);

        // With loyalty enabled, deleteByName is called on the session database for the cloud id.
        // This step has no cancel check.
        if (TAppAndroPos.getInstance().isLoyaltyEnabled()) {
            try {
                // The cloud id stays empty unless the app runs in Cloud mode, where the serial
                // number is used. The same rule applies to cloudId in importDiscountRules.
                String cloudId = "";
                if (TAppAndroPos.getInstance().getConnectionMode() == TAppAndroPos.ConnectionMode.Cloud) {
                    cloudId = TAppAndroPos.getInstance().getSerialNumber();
                }

                AppContext.getSession().getDatabase().deleteByName(cloudId);
            } catch (Exception e) {
                reportError("[PC-Loyalty] Błąd zapisu obrazków do bazy lokalnej", e, true, true);
            }
        }

        // Images are imported last among the sections.
        if (!cancelled) importImages(task);

        try {
            // Products are refreshed once more when countQuery returns non-zero. A failure here is
            // logged but not dispatched.
            if (database.countQuery() != 0) {
                notifyHandler(ResourceProvider.ResourceType.rt01_productItems);
            }
        } catch (Throwable t) {
            reportError(t.getMessage(), t, true, false);
        }

    }

    @Override
    public void addListener(ResourceProvider handler) {
        // Registers the handler under its type, replacing an earlier handler of that type.
        if (handler != null) handlers.put(handler.getType(), handler);
    }

    @Override
    public void removeErrorListener(ErrorListener listener) {
        dispatcher.removeListener(listener);
    }

    @Override
    public void notifyHandler(ResourceProvider.ResourceType type) {
        ResourceProvider handler = handlers.get(type);
        if (handler != null) {
            handler.refresh();
        }

    }

    @Override
    public void setBusy(boolean busy) {
        // Being busy pauses the import, and clearing it lets the waiting loops continue.
        this.setPaused(busy);
    }

    @Override
    public void setCancelled(boolean b) {
        // Nothing in this class resets the flag, so a cancelled importer skips its sections until
        // setCancelled(false) is called.
        cancelled = b;
    }

    public void setLocked(boolean b) {
        dispatcher.locked = b;
    }

    private void importDiscountRules(ImportTask importTask) {
        String phraseID, cloudId;
        int updateFlag, counterReg = 0, counterUnreg = 0;
        DiscountDefinedList discountList = null;
        DiscountDefined discount, discountDef;
        // Parent ids of rules of type 1500, split by whether the parent is usable. They are passed
        // to saveIncompleteGraphicRules as the ids to add and the ids to remove.
        LinkedHashSet<Integer> incompleteGraficRulesActive = new LinkedHashSet<>();
        LinkedHashSet<Integer> incompleteGraficRulesInactive = new LinkedHashSet<>();
        // External ids of rules saved as incomplete, written as one list by reportIncompleteRules
        // after the loop.
        ArrayList<String> incompleteRules = new ArrayList<>();
        // Coupon id mapped to the rule's active flag, for the selected rule types. It is passed to
        // the rules handler through notifyHandlerWithMap.
        HashMap<Integer, Boolean> pclRules = new HashMap<>();
        int newCounponId = -1;
        Struct result;
        // Set by a non-delete record whose RuleExtId passes the check below, and never reset in
        // the loop. After that, later delete records without the deactivation parameter are
        // skipped.
        boolean foundExtRule = false;
        boolean deactivateRule = false;

        try {
            if (TAppAndroPos.getInstance().getConnectionMode() == TAppAndroPos.ConnectionMode.Cloud) {
                cloudId = TAppAndroPos.getInstance().getSerialNumber();
            }
            else
                cloudId = "";

            while (importTask.hasTag()) {
                // Each record waits briefly first. A paused importer waits before the record is
                // read, and a cancelled one stops here.
                StringUtils.pause(2);
                if (paused) waitIfPaused();
                if (cancelled) return;

                ImportRecord record = importTask.nextTag();

                // Predefined discounts are saved directly. The stored list is loaded only on the
                // first such record, each discount is matched by external id, and it is counted as
                // active or inactive.
                if (record.getValue() instanceof DiscountDefined) {
                    if (discountList == null) {
                        discountList = database.getDiscounts(false, true, true);
                    }

                    discount = (DiscountDefined) record.getValue();
                    discountDef = discountList.findByExternalId(discount.getExternalId());
                    if (discountDef != null) {
                        discount.setId(discountDef.getId());
                    }
                    database.countByCategory(discount, false);
                    if (discount.isActive()) counterReg += 1;
                    else counterUnreg += 1;
                    continue;
                }

                if (record.getItemData() != null) {
                    result = extractItemData(record);

                    if (result == null) {
                        reportWarning("importDiscountRules(): Obiekt jednej z importowanych reguł zwrócił 'null'", true, false);
                        continue;
                    }

                    ImportRecord.ImportAction action = record.getSource();

                    // The flag is set when the RuleExtId is present, no stored points rule has
                    // that external id, and the record is not a delete.
                    if (result.hasValue("RuleExtId")) {
                        if (!isRuleIncomplete(result.getString("RuleExtId"), true)) {
                            if (action != ImportRecord.ImportAction.DELETE_ONE_ITEM) {
                                foundExtRule = true;
                            }
                        }
                    }

                    try {
                        // For a delete, a PARAMS row with znaczenie 90 and Param1 2 sets
                        // deactivateRule. That record then falls through and is built and saved
                        // like any imported rule.
                        if (action == ImportRecord.ImportAction.DELETE_ONE_ITEM) {
                            deactivateRule = false;

                            if (result.hasField("PARAMS") && (result.getTable("PARAMS") != null)) {
                                Table paramsTable = result.getTable("PARAMS");

                                for (int index=0; index < paramsTable.getCount(); index++) {
                                    Struct item = (Struct) paramsTable.getRow(index);

                                    // only the first parameter with 'znaczenie' 90 is checked
                                    if (item.hasField("znaczenie") && (item.getInteger("znaczenie") != null) && (item.getInteger("znaczenie") == 90)) {
                                        if (item.getInteger("Param1") == 2)  {
                                            deactivateRule = true;
                                        }
                                        break;
                                    }
                                } // for
                            }

                            if (deactivateRule == false) {
                                // ostateczna decyzja czy deaktywować reguły zależy od tego
                                // czy foundExtRule == false
                                if (foundExtRule == false) {
                                    // Without the parameter and with no flagged record seen, the
                                    // stored rule with this RuleExtId is set inactive and saved
                                    // through makePriceRule. The record is then skipped. A delete
                                    // without RuleExtId falls through to be built.
                                    if (result.hasField("RuleExtId") && (result.getString("RuleExtId") != null)) {
                                        phraseID = result.getString("RuleExtId");
                                        PointsRule oldRule = database.findPointsRuleByExternalId(phraseID);
                                        if (oldRule != null) {
                                            reportInfo("Dezaktywacja reguły ExtID: " + phraseID, true, true);
                                            oldRule.setActive(false);
                                            database.makePriceRule(oldRule, cloudId);
                                        }
                                        continue;
                                    }
                                } else {
                                    continue;
                                }
                            }
                        }
                     } catch (Exception e) {
                        // A failure while handling a delete only logs a warning and skips that
                        // record. The rest of the rules are still imported.
                        logger.logWithCause(Level.WARNING, "Blad przy deaktywacji reguly pochodzacej z innego sklepu!", e);
                        continue;
                    }

                    // A rule that RuleImporter cannot build is ignored, with no count or message.
                    PointsRule rule = RuleImporter.buildRule(record.getItemData(), logger, true);
                    if (rule != null) {

                        // A positive rule id before saving marks the rule as an update in the
                        // message below.
                        updateFlag = rule.getRuleId() > 0 ? 1 : 0;

                        newCounponId = -1;
                        // The coupon returned by makePriceRule supplies the id used for the rules
                        // handler. A null coupon leaves newCounponId at -1, so the rule is not
                        // added to pclRules.
                        Coupon coupon = database.makePriceRule(rule, cloudId);
                        if (coupon != null) {
                            newCounponId = coupon.getId();
                            reportInfo("Zaimportowano regułę o ExtID: " + rule.getExternalId(), true, true);
                        }

                        // Rules of type 1500 add their parent id to the active or the inactive
                        // set, depending on whether the parent is usable.
                        if (rule.getType() == 1500) {
                            if (rule.getParent().isUsable()) incompleteGraficRulesActive.add(rule.getParent().getId());
                            else incompleteGraficRulesInactive.add(rule.getParent().getId());
                        }

                        // A parent whose status is InCompleted_WriteExternalId puts the rule's
                        // external id on the incomplete list.
                        if ((rule.getParent().getStatus() == Coupon.ImportStatus.InCompleted_WriteExternalId)) {
                            incompleteRules.add(rule.getExternalId());
                            reportInfo("Zaimportowano niekompletną regułę o ExtID: " + rule.getExternalId(), true, true);
                        }

                        reportInfo(updateFlag == 1 ? "...Aktualizacja reguły rabatowej: " + rule.getName() + " externalId = " + rule.getExternalId() : "...Import reguły rabatowej: " + rule.getName() + " externalId = " + rule.getExternalId(), true, true);

                        // dodaj licznik reguł których stan jest aktywny +1
                        // dodaj licznik reguł których stan jest nieaktywny +1
                        if (rule.isActive()) counterReg += 1;
                        else counterUnreg += 1;

                        if (newCounponId != -1) {
                            // Only payment-operation types and the types 1500 and 1501 are passed
                            // to the rules handler, and only when a coupon id was returned.
                            if (
                                (FiscalChecks.isPaymentOperation(rule.getType())) ||
                                (rule.getType() == 1500) ||
                                (rule.getType() == 1501)
                            ) {
                                pclRules.put(newCounponId, rule.isActive());
                            }
                        }
                    }
                }
            }

            // Both lists are written only when the loop ends normally. A cancel return or an
            // exception skips them, and the lists stored earlier are kept.
            reportIncompleteRules(incompleteRules);

            saveIncompleteGraphicRules(incompleteGraficRulesActive, incompleteGraficRulesInactive);

        } catch (Exception e) {
            // Any exception, including one from isRuleIncomplete, ends the whole rule import with
            // one database error message.
            reportError(TAppAndroPos.getInstance().getString(R.string.dataExchange_ddImportDbError), e, true, true);
        } finally {
            // The tag stream is always cleared. Handlers are refreshed and counts reported only
            // when at least one rule or discount was counted.
            importTask.clearTags();
            if ((counterReg > 0) || (counterUnreg >0)) {

                notifyHandler(ResourceProvider.ResourceType.rt13_discountsDefined);

                if (pclRules.size() > 0) notifyHandlerWithMap(ResourceProvider.ResourceType.rt16_pclRules, pclRules);

                if (counterReg > 0)
                    reportInfo("..." + TAppAndroPos.getInstance().getString(R.string.dataExchange_progressDiscountRulesImportSum, counterReg), false, true);
                if (counterUnreg > 0)
                    reportInfo("..." + TAppAndroPos.getInstance().getString(R.string.dataExchange_progressDiscountRulesDeleteSum, counterUnreg), false, true);
            }
        }
    }

    @Override
    public void importAfterInit(final ImportTask importTask) {
        try {
            // Products are imported only when the task has any and the import is not cancelled.
            // Afterwards the product stream is reset.
            if (importTask.hasProduct() && !cancelled) {
                run(importTask);
                importTask.resetProducts();
            }
        } catch (SessionException ex) {
        } catch (Throwable ex) {
            // SessionException is ignored here. Any other failure of the product import is
            // reported as one import error, and the remaining sections of process still run.
            reportError(TAppAndroPos.getInstance().getString(R.string.dataExchange_prodImportError), ex, true, true);
        }
    }
}
