package app.dataexchange;

import datasync.ErrorListener;
import datasync.Importer;
import datasync.ImportRecord;
import datasync.ImportTask;

import io.printer.connection.AppLogger;

import app.util.ResourceProvider;
import util.RingBuffer;

import app.db.DatabaseException;
import app.db.PosDatabase;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.logging.Level;
import app.catalog.DiscountDefined;
import app.catalog.DiscountDefinedList;
import app.catalog.PointsRule;
import app.catalog.ColumnDef;
import app.catalog.DocNumberRecord;
import app.catalog.DocNumberList;
import app.catalog.Product;
import app.catalog.EntityList;

import app.coupon.api.Coupon;
import app.dataexchange2.ImportBuffer;
import app.dataexchange2.RuleImporter;
import app.errors.SessionException;
import app.ui.AppContext;
import fiscal.text.StringUtils;
import fiscal3.FiscalChecks;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import app.db.result.Struct;
import app.db.result.Table;

// Data exchange importer. This file holds the import of discount rules and
// document number formats, the handler notification helpers used by the
// import steps, and the nested listener group that forwards events to listeners.
// Members used here and declared elsewhere in this class:
//   private void importImages(ImportTask task)
//   private void importRecipes(ImportTask task)
//   private void importOperatorProfiles(ImportTask task)
//   private void importOperators(ImportTask task)
//   private void importPaymentForms(ImportTask task)
//   private void importProductGroups(ImportTask task)
//   private void runImport(ImportTask task) throws DatabaseException, InterruptedException
//   private void importStatuses(ImportTask task)
//   private void importUnits(ImportTask task)
//   private void importVatRates(ImportTask task)
//   private void reportIncompleteRules(ArrayList<String> incompleteRules)
//   private void reportError(String message, Throwable cause, boolean flag1, boolean flag2)
//   private void reportInfo(String message, boolean flag1, boolean flag2)
//   private void reportWarning(String message, boolean flag1, boolean flag2)
//   private void cleanUpProfiles()
//   private synchronized void setPaused(boolean paused)
//   private void saveIncompleteGraphicRules(LinkedHashSet<Integer> activeIds, LinkedHashSet<Integer> inactiveIds)
//   private boolean isRuleIncomplete(String externalId, boolean flag) throws Exception
//   private Struct extractItemData(ImportRecord record)
//   private void importBarcodeFormats(ImportTask task)
//   private void importCounters(ImportTask task)
//   private void importCurrencies(ImportTask task)
//   private void importCardFormats(ImportTask task)
//   private void syncCustomers(ImportTask task)
//   private void syncDiscountLevels(ImportTask task)
public class DataExchangeImporter implements Importer {
    private final PosDatabase                                        database;

    private    AppLogger 	                                         logger;
    private final ListenerGroup  dispatcher     = new ListenerGroup();

    private HashMap<Product, ArrayList<Struct>> mPendingDiscountRules = new HashMap<Product, ArrayList<Struct>>();

    private HashMap<ResourceProvider.ResourceType, ResourceProvider> handlers  = new HashMap<ResourceProvider.ResourceType, ResourceProvider>();
    private boolean paused = false;
    private volatile boolean cancelled = false;

    HashMap<String, Integer> counters = new HashMap<String, Integer>();


    /**
     * Records of both kinds count toward the summary. A new type number is saved as is. A known
     * type number is rewritten only when its format text differs, and then its counter restarts at
     * 0. An unchanged format keeps the stored counter.
     */
    private void importDocNumberFormats(final ImportTask importTask) {
        int counter = 0;
        try {
            int          number;
            DocNumberRecord docNumber;
            EntityList docList = DocNumberList.loadAll();

            // Existing formats are indexed by type number so each imported record is matched in
            // one lookup. If two stored records share a type number, the later one wins.
            HashMap<Integer, DocNumberRecord> prevFormats = new HashMap<Integer, DocNumberRecord>(docList.getItems().size());
            for(Object obj : docList.getItems()){
                DocNumberRecord doc = (DocNumberRecord) obj;
                prevFormats.put(doc.getTypeNumber(), doc);
            }

            while (importTask.hasDocNumberFormats()) {

                ImportRecord record = importTask.nextRecord();

                switch (record.getKind()) {
                case NUM_DOK:
                    docNumber = (DocNumberRecord) record.getData();


                    number = docNumber.getTypeNumber();
                    String format = docNumber.getFormat();

                    DocNumberRecord oldDoc = prevFormats.get(number);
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
                    ColumnDef columnDef = (ColumnDef) record.getData();
                    database.saveColumnDef(columnDef);
                    break;
                }

                counter++;
            }
        }
        catch (DatabaseException ex) {
            reportError(TAppAndroPos.getInstance().getString(R.string.dataExchange_dnfImportDbError), ex, true, true);
        }
        finally {
            importTask.finishDocNumberFormats();
            if (counter > 0) {
                reportInfo("..." + TAppAndroPos.getInstance().getString(R.string.dataExchange_progressDocNumberFormatsImportSum, (Integer) counter), false, true);
            }
        }
    }


//------------------------------------------------------------------------------

    public void notifyHandlerWithMap(ResourceProvider.ResourceType type, HashMap<Integer, Boolean> map) {
        // The rules map is passed before refresh so the handler already holds it when it reloads.
        ResourceProvider handler = handlers.get(type);
        if ((handler !=null) && (handler instanceof TAppAndroPos.PclRulesListener )) {
            ((TAppAndroPos.PclRulesListener) handler).setPclRules(map);
        }

        if (handler != null) {
            handler.refresh();
        }
    }


    private class ListenerGroup implements ErrorListener {
        private ArrayList<ErrorListener> listeners  = new ArrayList<ErrorListener>();
        private boolean enabled                     = false;
        private boolean suspended                   = false;
        private boolean locked                      = false;
        /**
         * The last 50 events are kept so a listener added later can be sent what it missed.
         */
        private RingBuffer<ErrorListener.ErrorEvent> recentEvents = new RingBuffer<ErrorListener.ErrorEvent>(50);

//---------------------------------------

        private void replayEvents(ErrorListener listener) {
            for (int index = 0; index < recentEvents.size(); index++) {
                listener.dispatchEvent(recentEvents.get(index));
            }
        }

//---------------------------------------

        @Override
        public void dispatchEvent(ErrorListener.ErrorEvent event) {
            // The event is stored before fan-out, so it is kept even when no listener is
            // registered.
            recentEvents.add(event);
            for(ErrorListener listener: listeners) {
                listener.dispatchEvent(event);
            }
        }

//---------------------------------------

        void addListener(ErrorListener listener, boolean replay) {
            // With replay set, the new listener at once gets the buffered events, oldest first.
            listeners.add(listener);
            if (replay) replayEvents(listener);
        }

//---------------------------------------

        void removeListener(ErrorListener listener) {
            // Listeners are matched by identity, not equals.
            for(int index=0; index < listeners.size(); index++) {
                if (listeners.get(index) == listener) listeners.remove(index);
            }
        }

//---------------------------------------

        @Override
        public void setEnabled(boolean usable) {
            enabled = usable;
            for(ErrorListener listener: listeners) {
                listener.setEnabled(usable);
            }
        }

//---------------------------------------

        @Override
        public void setSuspended(boolean suspend) {
            suspended = suspend;
            for(ErrorListener listener: listeners) {
                listener.setSuspended(suspend);
            }
        }

//---------------------------------------

        @Override
        public void setLocked(boolean lock) {
            locked = lock;
            for(ErrorListener listener: listeners) {
                listener.setLocked(lock);
            }
        }

//---------------------------------------

        @Override
        public void setRefreshing(boolean refresh) {
            for(ErrorListener listener: listeners) {
                listener.setRefreshing(refresh);
            }
        }
    }  // end of ListenerGroup


    @Override
    public ErrorListener getListeners() {
        return dispatcher;
    }

    @Override
    public boolean isEnabled() {
        return dispatcher.enabled;
    }

    @Override
    public void unregisterHandler(ResourceProvider handler) {
        if (handler != null) handlers.remove(handler.getType());
    }

    @Override
    public boolean isSuspended() {
        return dispatcher.suspended;
    }

    @Override
    public void addListener(ErrorListener listener, boolean replay) {
        dispatcher.addListener(listener, replay);
    }

    /**
     * The steps run in this fixed order, each checking cancelled first. importProductItems checks
     * cancelled itself, and the loyalty image save runs even after a cancel.
     */
    @Override
    public void importAll(ImportTask task) {
        if (task.hasVatRates() && !cancelled) importVatRates(task);
        if (task.hasUnits() && !cancelled) importUnits(task);
        if (task.hasOperatorProfiles() && !cancelled) importOperatorProfiles(task);
        if (!cancelled) importOperators(task);
        if (task.hasCurrencies() && !cancelled) importCurrencies(task);
        if (task.hasPaymentForms() && !cancelled) importPaymentForms(task);
        if (task.hasProductGroups() && !cancelled) importProductGroups(task);
        if (task.hasBarcodeFormats() && !cancelled) importBarcodeFormats(task);
        if (!cancelled) importCardFormats(task);
        if (task.hasDiscountLevels() && !cancelled) syncDiscountLevels(task);
        if (task.hasDocNumberFormats() && !cancelled) importDocNumberFormats(task);
        if (task.hasStatuses() && !cancelled) importStatuses(task);
        if (task.hasCounters() && !cancelled) importCounters(task);

        importProductItems(task);

        // Przygotuj receptury PRZED importem receptur
        if (task instanceof ImportBuffer && !cancelled) {
            try {
                ((ImportBuffer) task).prepareRecipes();
            } catch (Throwable t) {
                reportError("Błąd przygotowania receptur do importu", t, true, true);
            }
        }

        if (task.hasRecipes() && !cancelled) importRecipes(task);
        if (task.hasDiscountRules() && !cancelled) importDiscountRules2(task);
        if (!cancelled) syncCustomers(task);

        if (TAppAndroPos.getInstance().hasAnyLoyaltyService()) {
            try {
                // The cloud id stays empty unless the app runs in Cloud mode, where the serial
                // number is used. The same rule applies to cloudId in importDiscountRules2.
                String cloudId = "";
                if (TAppAndroPos.getInstance().getConnectionMode() == TAppAndroPos.ConnectionMode.Cloud) {
                    cloudId = TAppAndroPos.getInstance().getSerialNumber();
                }

                AppContext.getSession().getDatabase().saveImages(cloudId);
            } catch (Exception e) {
                reportError("[PC-Loyalty] Błąd zapisu obrazków do bazy lokalnej", e, true, true);
            }
        }

        if (!cancelled) importImages(task);

        try {
            // The product handler is refreshed only when the database holds rows. Any failure here
            // is reported and not rethrown.
            if (database.countRows() != 0) {
                notifyHandler(ResourceProvider.ResourceType.rt01_productItems);
            }
        } catch (Throwable t) {
            reportError(t.getMessage(), t, true, false);
        }

    }

    @Override
    public void registerHandler(ResourceProvider handler) {
        if (handler != null) handlers.put(handler.getType(), handler);
    }

    @Override
    public void removeListener(ErrorListener listener) {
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
        this.setPaused(busy);
    }

    /**
     * Sets the cancelled flag, which the import steps and the discount rule loop check. It is
     * volatile so a change from another thread is seen by the import loop.
     */
    @Override
    public void setPaused2(boolean b) {
        cancelled = b;
    }

    @Override
    public void setLocked(boolean b) {
        dispatcher.locked = b;
    }

    /**
     * Imports discount definitions and price rules until the task has none left. Cancelling
     * returns at once, but the finally block still closes the task and reports what was already
     * counted.
     */
    private void importDiscountRules2(ImportTask importTask) {
        String phraseID, cloudId;
        int updateFlag, counterReg = 0, counterUnreg = 0;
        DiscountDefinedList discountList = null;
        DiscountDefined discount, discountDef;
        LinkedHashSet<Integer> incompleteGraficRulesActive = new LinkedHashSet<>();
        LinkedHashSet<Integer> incompleteGraficRulesInactive = new LinkedHashSet<>();
        ArrayList<String> incompleteRules = new ArrayList<>();
        HashMap<Integer, Boolean> pclRules = new HashMap<>();
        int newCounponId = -1;
        Struct result;
        boolean foundExtRule = false;
        boolean deactivateRule = false;

        try {
            if (TAppAndroPos.getInstance().getConnectionMode() == TAppAndroPos.ConnectionMode.Cloud) {
                cloudId = TAppAndroPos.getInstance().getSerialNumber();
            }
            else
                cloudId = "";

            while (importTask.hasDiscountRules()) {
                // Each record waits briefly first. A paused importer calls cleanUpProfiles before
                // the record is read, and a cancelled one stops here.
                StringUtils.pause(2);
                if (paused) cleanUpProfiles();
                if (cancelled) return;

                ImportRecord record = importTask.nextDiscountRuleRecord();

                if (record.getData() instanceof DiscountDefined) {
                    // The list of stored definitions is loaded once, on the first definition
                    // record, and reused for the rest of the loop.
                    if (discountList == null) {
                        discountList = database.listDiscountDefined(false, true, true);
                    }

                    discount = (DiscountDefined) record.getData();
                    discountDef = discountList.findByExternalId(discount.getExternalId());
                    // A stored definition with the same external id lends its id, so saving
                    // updates that row instead of adding a new one.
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

                    ImportRecord.ImportAction action = record.getAction();

                    // foundExtRule is never reset. Once any non-delete record refers to a complete
                    // rule, every later delete record in this run skips the deactivation below.
                    if (result.hasValue("RuleExtId")) {
                        if (!isRuleIncomplete(result.getString("RuleExtId"), true)) {
                            if (action != ImportRecord.ImportAction.DELETE_ONE_ITEM) {
                                foundExtRule = true;
                            }
                        }
                    }

                    try {
                        // For a delete record, a PARAMS row with 'znaczenie' 90 and Param1 equal
                        // to 2 sets deactivateRule. The record then skips the deactivation branch
                        // and goes on to be built as a rule below.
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

                            // Without that flag, the stored rule is switched off only if no
                            // complete external rule has been seen. Either way the record is then
                            // skipped and no new rule is built from it.
                            if (deactivateRule == false) {
                                // ostateczna decyzja czy deaktywować reguły zależy od tego
                                // czy foundExtRule == false
                                if (foundExtRule == false) {
                                    if (result.hasField("RuleExtId") && (result.getString("RuleExtId") != null)) {
                                        phraseID = result.getString("RuleExtId");
                                        PointsRule oldRule = database.findPhrase(phraseID);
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
                        logger.logWithCause(Level.WARNING, "Blad przy deaktywacji reguly pochodzacej z innego sklepu!", e);
                        continue;
                    }

                    PointsRule rule = RuleImporter.buildRule(record.getItemData(), logger, true);
                    if (rule != null) {

                        // A rule id above 0 means the rule already exists, so the progress line
                        // says update rather than import.
                        updateFlag = rule.getRuleId() > 0 ? 1 : 0;

                        Coupon coupon = database.makePriceRule(rule, cloudId);
                        if (coupon != null) {
                            newCounponId = coupon.getId();
                            reportInfo("Zaimportowano regułę o ExtID: " + rule.getExternalId(), true, true);
                        }

                        // Type 1500 rules collect their parent ids into active or inactive sets,
                        // which are handed to saveIncompleteGraphicRules after the loop.
                        if (rule.getType() == 1500) {
                            if (rule.getParent().isActive()) incompleteGraficRulesActive.add(rule.getParent().getId());
                            else incompleteGraficRulesInactive.add(rule.getParent().getId());
                        }

                        if ((rule.getParent().getStatus() == Coupon.ImportStatus.InCompleted_WriteExternalId)) {
                            incompleteRules.add(rule.getExternalId());
                            reportInfo("Zaimportowano niekompletną regułę o ExtID: " + rule.getExternalId(), true, true);
                        }

                        reportInfo(updateFlag == 1 ? "...Aktualizacja reguły rabatowej: " + rule.getName() + " externalId = " + rule.getExternalId() : "...Import reguły rabatowej: " + rule.getName() + " externalId = " + rule.getExternalId(), true, true);

                        // dodaj licznik reguł których stan jest aktywny +1
                        // dodaj licznik reguł których stan jest nieaktywny +1
                        if (rule.isActive()) counterReg += 1;
                        else counterUnreg += 1;

                        // Only payment-operation rules and types 1500 and 1501 go into the map for
                        // the rt16_pclRules handler, keyed by coupon id with the rule's active
                        // flag.
                        if (newCounponId != -1) {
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

            reportIncompleteRules(incompleteRules);

            saveIncompleteGraphicRules(incompleteGraficRulesActive, incompleteGraficRulesInactive);

        } catch (Exception e) {
            reportError(TAppAndroPos.getInstance().getString(R.string.dataExchange_ddImportDbError), e, true, true);
        } finally {
            importTask.finishDiscountRules();
            // Handlers are refreshed only when at least one definition or rule was counted. The
            // pcl map is sent only if it is non-empty.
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
    public void importProductItems(final ImportTask importTask) {
        try {
            // Products are completed only after runImport returns normally. A SessionException
            // ends the step with no report, and any other failure is reported.
            if (importTask.hasProductItems() && !cancelled) {
                runImport(importTask);
                importTask.completeProducts();
            }
        } catch (SessionException ex) {
        } catch (Throwable ex) {
            reportError(TAppAndroPos.getInstance().getString(R.string.dataExchange_prodImportError), ex, true, true);
        }
    }
}
