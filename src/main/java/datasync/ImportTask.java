package datasync;

import app.db.result.Struct;
import app.db.result.UdrException;
import app.errors.SessionException;

/**
 * The records of one import, by kind: has* tells whether a kind has a next record, next* reads it,
 * clear* drops the kind. Products are read in batches from the server; customers and document lines
 * through row readers. app.dataexchange2.ImportBuffer implements it.
 */
public interface ImportTask {

    void clearIngredients();
    void clearFamilies();
    Struct currentLineRow() throws UdrException;
    ImportRecord nextKitchenPrinter();
    ImportRecord nextGroup();
    boolean hasPackage();
    boolean hasProduct() throws SessionException;
    ImportRecord nextDocument();
    void clearPackages();
    void clearRecipes();
    ImportRecord nextIngredient();
    ImportRecord nextTag();
    void clearUnits();
    void clearStocks();
    boolean hasKitchenPrinter();
    ImportRecord nextCustomer();
    ImportRecord nextWarehouse();
    ImportRecord nextStock();
    boolean hasProperty();
    void clearTies();
    void resetProducts();
    void closeCustomerReader();
    boolean hasGroup();
    void clearProperties();
    ImportRecord nextRecipe();
    void clearTags();
    ImportRecord nextProperty();
    ImportRecord readCustomer() throws UdrException;
    SyncTimes getSyncTimes();
    boolean hasCustomer();
    boolean hasUnit();
    ImportRecord nextTie();
    boolean hasIngredient();
    ImportRecord nextFamily();
    void clearDocuments();
    boolean nextLineRow() throws UdrException;
    void closeLineReader();
    ImportRecord nextVatRate();
    void clearWarehouses();
    boolean hasWarehouse();
    ImportRecord nextUnit();
    ImportRecord nextPackage();
    boolean nextCustomerRow() throws UdrException;
    boolean hasTie();
    void clearVatRates();
    boolean hasRecipe();
    boolean hasFamily();
    boolean hasVatRate();
    boolean hasDocument();
    boolean hasTag();
    void clearCustomers();
    ImportRecord nextProduct();
    void clearGroups();
    void clearKitchenPrinters();
    boolean hasStock();
}
