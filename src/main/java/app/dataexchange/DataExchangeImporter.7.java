package app.dataexchange;

import app.catalog.Customer;
import app.catalog.CustomerDescription;
import app.catalog.DiscountLevel;
import app.catalog.DiscountLevelList;
import datasync.ImportTask;
import datasync.Importer;
import datasync.ServerConnection;
import datasync.SyncTimes.SyncTimeKey;
import datetime.CalendarDate;
import datetime.DateUtils;
import app.db.DatabaseException;
import app.db.PosDatabase;
import decimal.Amounts;
import events.DataChange;
import fiscal.text.StringUtils;
import app.dataexchange2.ImportBuffer;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;

import java.util.ArrayList;
import java.util.HashSet;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class DataExchangeImporter implements Importer {
  // Obiekt bazy danych.
  private final PosDatabase database;
  private boolean paused = false;
  private volatile boolean cancelled = false;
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
    int t_customersImportQty = 0;
    int t_customersDeleteQty = 0;
    int t_customersExportQty = 0;
    int customerId1 = 0;
    ServerConnection t_serverConnection;
    //
    t_lastCustomersExportTime = task.getSyncTimes()
        .getTime(SyncTimeKey.t04_CustomersExport);
    //
    t_exportIndexes = new ArrayList<Integer>();
    //
    try {
      // Only an ImportBuffer supplies a server connection for the export step; any other task ends
      // in the general error handler before anything is imported.
      if (!(task instanceof ImportBuffer)) {
        throw new Exception(
            TAppAndroPos.getInstance().getString(
                R.string.app_err_UnexpectedError));
      }
      t_serverConnection = ((ImportBuffer) task).getConnection();
      // Importowanie pozycji.
      while (task.nextCustomer()) {
        // This short pause runs before every record, so it adds to the total import time in
        // proportion to the number of records.
        StringUtils.pause(2);
        //
        if (paused) {
          awaitResume();
        }
        if (cancelled) {
          // Returning here still runs the finally block, which closes the customer stream and
          // reports the counts gathered so far.
          return;
        }
        Struct t_customerRecord;
        Customer t_importedCustomer;
        //
        int t_customerIdOnServer = 0, t_lineCount = 0;
        //
        t_customerRecord = task.getCustomerRow().getItemData();
        //
        if (!isRetailOnly(t_customerRecord)) {
          t_importedCustomer = new Customer(t_customerRecord);
          //
          t_customerIdOnServer = StringUtils.parseInt(
              t_importedCustomer.getExternalId(), -1);
          // The external identifier is parsed again with -1 as the fallback, so a missing or
          // non-numeric identifier is passed to getLineCount as -1.
          t_lineCount = database.getLineCount(StringUtils
              .parseInt(t_importedCustomer.getExternalId(), -1));
          // An inactive record is still written when the customer already has lines in the
          // database; it is skipped only when it has none.
          if (t_lineCount > 0) {
            t_importedCustomer.setLineCount(t_lineCount);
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
          if (t_customerRecord.hasTable("Descriptions")) {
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
                t_descTypeCode = t_descriptionRecord.getInt("DescType");
                t_descType = CustomerDescription.CustomerDescType
                    .fromCode(t_descTypeCode);
                // Description type codes that fromCode does not recognise yield null and the row
                // is dropped without an error.
                if (t_descType != null) {
                  // Descriptions are attached to the local identifier returned by the preceding
                  // save, not to the server identifier, so the customer must be saved before its
                  // descriptions.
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
            // Only customers that carry a positive server identifier are kept out of the export,
            // so a customer just written from server data is not sent straight back during the
            // same run.
            t_exportIndexes.add(customerId1);
          }
          //
          if (!t_importedCustomer.isActive() && customerId1 > 0) {
            t_customersDeleteQty++;
          } else {
            t_customersImportQty++;
          }
          //
          if ((t_customersImportQty
              + t_customersDeleteQty) % 100 == 0) {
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
        // The newest modification time is only tracked here; the export time stored below is the
        // current time, not this value.
        CalendarDate t_newestUpdateTime = null;
        ArrayList<Integer> t_exportCustomersIds;
        Customer t_modifiedCustomer;
        // Pobranie indeksów klientów zmodyfikowanych od ostatniego eksportu.
        t_exportCustomersIds = database
            .getModifiedCustomerIds(t_lastCustomersExportTime);
        //
        for (Integer t_id : t_exportIndexes) {
          // Removing through an Integer uses List.remove(Object), so the first matching identifier
          // is dropped rather than the element at that position; keep the loop variable boxed.
          t_exportCustomersIds.remove(t_id);
        }
        //
        for (Integer t_id : t_exportCustomersIds) {
          if (paused) {
            awaitResume();
          }
          if (cancelled) {
            return;
          }
          t_modifiedCustomer = database.loadDocumentHeader(t_id, false);
          //
          exportCustomer(t_modifiedCustomer, t_serverConnection);
          //
          t_customerUpdateTime = t_modifiedCustomer.getModificationTime();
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
          // Both times are written only after the export loop finishes; a cancelled run returns
          // before this block and leaves the previous times in place, so the next run exports from
          // the same starting point again.
          CalendarDate t_now = DateUtils.now();
          CalendarDate t_lastSyncTime = task.getSyncTimes()
              .getStartTime(SyncTimeKey.t00_SyncStart);
          //
          task.getSyncTimes().setTime(SyncTimeKey.t03_CustomersImport,
              t_lastSyncTime);
          task.getSyncTimes().setTime(SyncTimeKey.t04_CustomersExport,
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
      // The stream is closed on every exit path, including errors and cancellation.
      task.closeCustomers();
      // Raportowanie wyników importu.
      if (t_customersImportQty <= 0
          && t_customersDeleteQty <= 0
          && t_customersExportQty <= 0) {
        reportInfo(
            "..." + TAppAndroPos.getInstance().getString(
                R.string.dataExchange_progressCstZeroSum),
            false, true);
      } else {
        // Listeners are notified only when something was imported, deleted or exported.
        notifyHandler(DataChange.Kind.rt09_customers);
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

  /**
   * Imports discount levels from the server and sets the rate to zero on local levels not matched
   * to server data.
   */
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
          .countCustomers(false, true, true);
      // The set holds the local levels that are still unmatched; each server record that finds a
      // local level removes it from the set.
      t_DiscountLevelSet2 = new HashSet<DiscountLevel>();
      for (DiscountLevel el : t_DiscountLevelList1.getItems()) {
        t_DiscountLevelSet2.add(el);
      }
      //
      while (task.nextDiscountLevel()) {
        StringUtils.pause(2);
        //
        if (paused) {
          awaitResume();
        }
        if (cancelled) {
          // Breaking out still runs the finally block, so the stream is closed and the counts are
          // reported.
          break;
        }
        //
        t_discountLevel2 = new DiscountLevel(
            task.getDiscountLevelRow().getItemData());
        //
        if (t_discountLevel2.isValid()) {
          t_discountLevel1 = t_DiscountLevelList1
              .findById(t_discountLevel2.getId());
          //
          if (t_discountLevel1 != null) {
            // A matched record takes over the local identifier so the save updates the existing
            // level.
            t_discountLevel2.setId(t_discountLevel1.getId());
          }
          database.countByCategory(t_discountLevel2, false);
          //
          t_DiscountLevelSet2.remove(t_discountLevel1);
          t_discountsImportQty++;
        }
        // Zerowanie rabatów, które nie zostały jeszcze dopasowane do danych
        // pobranych z serwera.
        for (DiscountLevel t_discount : t_DiscountLevelSet2) {
          if (paused) {
            awaitResume();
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
      }
    } catch (DatabaseException e) {
      reportError(TAppAndroPos.getInstance().getString(
          R.string.dataExchange_dlImportDbError), e, true, true);
    } catch (UdrException e) {
      // Unlike the other error reports, this one passes false as its third argument.
      reportError(TAppAndroPos.getInstance().getString(
          R.string.dataExchange_dlUdrReadingError), e, false, true);
    } finally {
      task.closeDiscountLevels();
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
}
