package app.dataexchange;

import android.util.SparseIntArray;

import datasync.Importer;
import datasync.ImportTask;

import app.util.ResourceProvider;

import app.db.PosDatabase;
import app.db.DatabaseException;
import app.db.result.MapStruct;
import app.db.result.UDR;
import app.db.result.UdrException;
import java.util.HashMap;
import java.util.HashSet;

import app.catalog.Operator;
import app.catalog.OperatorList;
import app.catalog.OperatorProfile;
import app.catalog.PaymentForm;
import app.catalog.PaymentFormList;
import app.catalog.ProductGroup;
import app.catalog.ProductGroupList2;

import app.system.ThreadHelper;

import app.ui.AppContext;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Imports operators, payment forms and product groups from an ImportTask into the POS database.
 * Each import updates stored rows matched by external id, inserts unmatched ones, and deactivates
 * stored active rows whose external id no longer appears in the import.
 */
public class DataExchangeImporter implements Importer {

  private boolean paused = false;
  private volatile boolean cancelled = false;
  private final PosDatabase database;

  private void importOperators(ImportTask importTask) {

    int imCount = 0;
    int delCount = 0;

    try {

      // cache operators
      OperatorList importedOperators;
      OperatorList existingOperators = importedOperators = database.getOperators(false,true,true);

      // operators with an external id; those missing from the import get deactivated
      HashSet<Operator> set = new HashSet<>();
      for (Operator o : existingOperators.getItems()) {
        String exId = o.getExternalId();
        if (o.isActive() && exId != null && !exId.isEmpty()) set.add(o);
      }

      // process imported operators

      while (importTask.nextOperator()) {

        // Each item waits briefly before the pause and cancel checks, so the importing thread does
        // not run flat out.
        ThreadHelper.pause(2);
        if (paused) {
          waitWhilePaused();
        }
        // Returning here still runs the finally block. Tasks are closed and counts done so far are
        // reported, but the deactivation pass is skipped.
        if (cancelled) return;

        UDR operatorData = importTask.getOperatorItem().getItemData();
        Operator operator = new Operator(operatorData);

        // Inactive imported operators are neither saved nor removed from the set, so a stored
        // active operator with the same external id is deactivated below.
        if (!operator.isActive()) continue;

        // get profile
        Integer oProfId = null;
        if (operator.isActive()) {
          Integer oProfType = operatorData.getInteger("Role");
          boolean oProfNotFound;
          try {
            oProfId = ProfileDao.findProfileId(oProfType);
            oProfNotFound = oProfId == null;
          } catch (DatabaseException ex) {
            oProfNotFound = true;
          }
          // A profile of the imported role is created when the lookup finds none or fails with a
          // database error. It gets an empty name, and the operator is linked to its id.
          if (oProfNotFound) {
            MapStruct oProfileData = new MapStruct();
            oProfileData.putInteger("Type", oProfType);
            oProfileData.putString("Name", "");
            oProfId = ProfileDao.insertProfile(new OperatorProfile(oProfileData));
          }
        }

        // The lookup uses the list loaded before the loop, so only rows stored before this import
        // can be matched. Id 0 marks the operator as new for saveOperator.
        Operator existingOperator = importedOperators.findByExternalId(operator.getExternalId());
        if (existingOperator != null) operator.setId(existingOperator.getId());
        else operator.setId(0);
        operator.setProfileId(oProfId);
        database.persist(operator, false);
        // Whatever survives in the set after the loop gets deactivated. Removing a null entry when
        // nothing matched leaves the set unchanged.
        set.remove(existingOperator);
        ++imCount;
      }

      for (Operator o : set) {
        if (paused) {
          waitWhilePaused();
        }
        o.setActive(false);
        database.persist(o, false);
        ++delCount;
      }

    } catch (UdrException e) {
      reportError(AppContext.getInstance().getString(R.string.dataExchange_opUdrReadingError), e,true, true);
    } catch (DatabaseException e) {
      reportError(AppContext.getInstance().getString(R.string.dataExchange_opImportDbError), e,true, true);
    } finally {
      // Runs on success, on error and on cancel, so the operator source is always closed and only
      // rows already saved are counted.
      importTask.closeOperators();

      // report about the data saved
      if (imCount>0 || delCount>0) {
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
      PaymentFormList existingForms = database.getPaymentForms(false, true, true);

      // payment forms with an external id; those missing from the import get deactivated
      HashSet<PaymentForm> set = new HashSet<>();
      for (PaymentForm f : existingForms.getItems()) {
        String exId = f.getExternalId();
        if (f.isActive() && exId != null && !exId.isEmpty()) set.add(f);
      }

      while (importTask.nextPaymentForm()) {

        ThreadHelper.pause(2);
        if (paused) {
          waitWhilePaused();
        }
        if (cancelled) return;

        UDR pformData = importTask.getPaymentFormItem().getItemData();
        String pformId = pformData.getString("ExternalId");

        PaymentForm existingPaymentForm = existingForms.findByExternalId(pformId);

        PaymentForm importedForm = new PaymentForm(pformData);
        if (existingPaymentForm != null) importedForm.setId(existingPaymentForm.getId());

        // Without a match the form keeps the id built from the imported data.
        database.saveDocument(importedForm, false, false);
        set.remove(existingPaymentForm);
        ++imCount;
      }

      for (PaymentForm f : set) {
        if (paused) {
          waitWhilePaused();
        }
        f.setActive(false);
        database.saveDocument(f, false, false);
        ++delCount;
      }

    } catch (UdrException e) {
      reportError(
        TAppAndroPos.getInstance().getString(R.string.dataExchange_pfUdrReadingError), e,false,true
      );
    } catch (DatabaseException e) {
      reportError(
        TAppAndroPos.getInstance().getString(R.string.dataExchange_pfImportDbError),e,true,true
      );
    } finally {
      importTask.closePaymentForms();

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

      HashMap<Integer, String> parentGroupLst = new HashMap<>();

      // cache stored productGroups
      ProductGroupList2 existingProductGroups;
      ProductGroupList2 importedProductGroups = existingProductGroups =
        database.loadPaymentOptions(false, false, true, true, false);

      // stored groups by external id; those missing from the import get deactivated
      HashMap<String, Integer> extIdLst = new HashMap<>();
      for (ProductGroup g : importedProductGroups.getItems()) {
        String exId = g.getExternalId();
        if (g.isActive() && exId != null && !exId.isEmpty()) extIdLst.put(exId, g.getId());
      }

      while (importTask.nextProductGroup()) {

        UDR productGroupData;

        ThreadHelper.pause(2);
        if (paused) {
          waitWhilePaused();
        }

        productGroupData = importTask.getProductGroupItem().getItemData();
        ProductGroup existingProductGroup;
        ProductGroup newProductGroup = new ProductGroup(productGroupData);
        existingProductGroup = existingProductGroups.findByExternalId(newProductGroup.getExternalId());
        if (existingProductGroup != null) newProductGroup.setId(existingProductGroup.getId());
        database.saveProductGroup(newProductGroup, false);
        // Removal uses the imported external id, so every stored group named by the import is kept
        // active.
        extIdLst.remove(newProductGroup.getExternalId());
        ++imCount;

        // Parent links are collected and resolved only after all groups are saved, so a child may
        // come before its parent in the import.
        if (productGroupData.hasField("ParentGroupExtId")) {
          String parentGroupExtId = productGroupData.getString("ParentGroupExtId");
          if (parentGroupExtId != null && !parentGroupExtId.isEmpty())
            parentGroupLst.put(newProductGroup.getId(), parentGroupExtId);
        }
      }

      for (Integer id : extIdLst.values()) {
        if (paused) {
          waitWhilePaused();
        }
        // The id comes from this same list, so the lookup finds the stored group.
        ProductGroup pg = existingProductGroups.findById(id);
        pg.setActive(false);
        database.saveProductGroup(pg, false);
        ++delCount;
      }

      // update parent group ids

      importedProductGroups = database.loadPaymentOptions(false, false, true, true, false);

      SparseIntArray productGroupLst = new SparseIntArray();
      for (Integer id : parentGroupLst.keySet()) {
        String exId = parentGroupLst.get(id);
        ProductGroup parentProductGroup = importedProductGroups.findByExternalId(exId);
        // A parent external id that matches no stored group is left out, and that child's parent
        // is not updated.
        if (parentProductGroup != null) productGroupLst.append(id, parentProductGroup.getId());
      }

      // Example: the map {12: "A"}, with group "A" stored under id 7, becomes the pair 12 to 7.
      database.saveProductGroupTree(productGroupLst);

    } catch (UdrException e) {
      String message = AppContext.getInstance().getString(R.string.dataExchange_pgUdrReadingError);
      // The message is shown as a warning in the progress output and also logged as an error with
      // the exception.
      reportWarning(message,false,true);
      reportError(message, e,true, false);
    } catch (DatabaseException e) {
      String message = AppContext.getInstance().getString(R.string.dataExchange_pgImportDbError);
      reportWarning(message,false,true);
      reportError(message, e,true, false);
    } finally {
      importTask.closeProductGroups();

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
}
