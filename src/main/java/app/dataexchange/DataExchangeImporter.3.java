package app.dataexchange;

import datasync.ImportRecord;
import datasync.ImportTask;
import datasync.Importer;
import datasync.SyncTimes;

import app.db.DatabaseException;
import app.db.PosDatabase;
import app.filter.Filter;
import app.filter.ProductFilter;
import decimal.Decimal;
import app.errors.SessionException;
import app.time.SyncTime;
import app.util.ResourceProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import app.catalog.Barcode;
import app.catalog.ItemCollection;
import app.catalog.ProductPackage;
import app.catalog.ProductList;
import app.catalog.MelviLixComponent;
import app.catalog.Product;
import app.catalog.MelviLix;
import app.catalog.GastroTransition;
import app.catalog.GastroTransitionList;
import app.catalog.EntityList;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import app.db.result.UdrException;
import app.db.result.MapStruct;
import app.db.result.RecordFieldReader;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.Table;

public class DataExchangeImporter implements Importer  {

    private HashMap<Product, ArrayList<Struct>> melviLixRows = new HashMap<Product,ArrayList<Struct>>();

    private final PosDatabase database;
    private boolean paused=false;
    private volatile boolean cancelled=false;
    HashMap<String, Integer> counters = new HashMap<String, Integer>();

	private void run(ImportTask importTask) throws DatabaseException, InterruptedException {
        boolean error=false;
        boolean aborted=false;
        int importedProductCount=0;
        int deletedProductCount=0;
        try
        {
        final HashMap<String, String> tandemProducts = new HashMap<String, String>();
        final List<ProductPackage> tandemUpdate = new ArrayList<ProductPackage>();
        final GastroTransitionList gastroTransitions = database.getDocumentTotals();
        final HashMap<Product, List<GastroTransition.TransitionType>> productsWithTransitions = new HashMap<Product, List<GastroTransition.TransitionType>>();
        final ArrayList<Product> importedList = new ArrayList<Product>(200) ;
        // The loop stops on the first database or read error. Batches already flushed stay saved,
        // but the unflushed remainder (up to 199 products) is dropped, because the final flush
        // below only runs when there was no error.
        while(importTask.hasMoreRecords() && !error){
            // This 5 ms pause runs once per record, so 1000 records add at least 5 seconds. An
            // interrupt propagates out of run as InterruptedException and is not treated as an
            // abort.
            Thread.sleep(5);
            if (paused) waitWhilePaused();
            // Cancelling is signalled as a SessionException, caught at the end of run. It reports
            // the products counted so far and blocks the sync-time update.
            if (cancelled) throw new SessionException();
            try {
                // Batches of 200 are saved before the next record is read. The transition links
                // below use each product's id, so they are rewritten only after the batch is
                // stored.
                if (importedList.size()>=200){
                    database.saveItemsList(importedList,false);
                    for (Product product : productsWithTransitions.keySet()){
                        List<GastroTransition> transitions = gastroTransitions.getByProductId(product.getProductId());
                        List<GastroTransition.TransitionType> types = productsWithTransitions.get(product);
                        if (!transitions.isEmpty()){
                            for (GastroTransition transition : transitions){
                                // Every transition already pointing at this product is cleared (id
                                // 0, empty name) before the new types are applied. A service flag
                                // that is now off therefore drops its old link instead of keeping
                                // it.
                                transition.setProductAndName(0,"");
                            }
                        }
                        for (GastroTransition.TransitionType type : types){
                            // Only one product can hold each type/VAT-rate transition, so the last
                            // product in the batch with that type and rate wins.
                            gastroTransitions.getByType(type, product.getVatRate()).setProductAndName(product.getProductId(), product.getName());
                        }
                    }
                    // All transitions are saved together after each batch, not per product.
                    database.saveDocumentTotal(gastroTransitions);
                    productsWithTransitions.clear();
                    importedList.clear();
                }
                ImportRecord importRecord = importTask.nextRecord();
                if (importRecord == null) {
                    reportWarning(TAppAndroPos.getInstance().getString(R.string.dataExchange_prodImportProblem),true,true);
                    continue;
                }
                Struct record = importRecord.getItemData();

                Filter[] filters = new Filter[]{ProductFilter.ofExternalId(record.getString("ExternalId")), ProductFilter.ofActiveIn(true,true)};
                EntityList productList = database.buildSortedQuery(new PosDatabase.ProductColumn[]{PosDatabase.ProductColumn.ifProductId,PosDatabase.ProductColumn.ifFavorite,
                        PosDatabase.ProductColumn.ifImageLink}, PosDatabase.ProductColumn.ifProductId,false, filters);

                // This cast assumes the item data is always a MapStruct; other Struct types would
                // throw ClassCastException here.
                MapStruct recordWithTotals = (MapStruct) record;
                if (productList.size()>0) {
                    // The sold amount and value are copied from the stored product into the record
                    // before the Product is built, so re-importing does not reset those totals.
                    recordWithTotals.putDecimal("SoldAmount", ((Product) productList.get(0)).getSoldAmount().toDecimal());
                    recordWithTotals.putDecimal("SoldValue", ((Product) productList.get(0)).getPrice2().toDecimal());
                }
                Product product = new Product(recordWithTotals, database);

                if (productList.size()>0){
                    Product productFromDb = (Product) productList.get(0);
                    // A record that is inactive both in the database and in the import is skipped,
                    // so a deletion is not repeated.
                    if (!productFromDb.getActive() && !product.getActive()) continue;
                    product.setProductId(productFromDb.getProductId());
                    product.setFavorite(productFromDb.getFavorite());
                    product.setImagePath(productFromDb.getImagePath());
                    product.setPrecision(productFromDb.getPrecision());
                }
                else {
                    product.setProductId(0);
                }
                // A new product that arrives already inactive is never created.
                if (productList.size()==0 && !product.getActive()) continue;

                if (record.hasField("SkladnikiWzorca")){
                    MelviLix melviLix = buildMelviLixRow(product,record.getTable("SkladnikiWzorca"));
                    // A null set skips the whole product for this run, not just its set.
                    if (melviLix==null) continue;
                    for (MelviLixComponent component : (List<MelviLixComponent>) melviLix.getItems())
                        product.getMelviLix().addComponent(component);
                }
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
                ArrayList<GastroTransition.TransitionType> transitions = new ArrayList<GastroTransition.TransitionType>();
                if (record.getBoolean("UslugaGastronomiczna")) transitions.add(GastroTransition.TransitionType.gtGastro);
                if (record.getBoolean("UslugaCateringowa")) transitions.add(GastroTransition.TransitionType.gtCathering);
                // Every imported product gets an entry, even with no flags set. An empty list
                // still clears its old transition links at flush time.
                productsWithTransitions.put(product,transitions);
                if (product.getActive()) importedProductCount++;
                else if (((Product) productList.get(0)).getActive()) deletedProductCount++;

                if (record.hasField("PackageExtId")){
                    String  extPackId = record.getString("PackageExtId");
                    // The package link is resolved immediately only when the package product
                    // already exists. Otherwise the package id stays 0 and the link is deferred
                    // further down.
                    Integer prodId = findProductId(extPackId);
                    if (prodId!=null){
                        reportInfo(String.format("Odtworzenie tandemu: ProdId: %d <- PkgId: %d",product.getProductId(),prodId),true,true);
                        product.setPackageId(prodId);
                    }
                }
                importedList.add(product);

                ProductList packageList = new ProductList();
                if (record.hasField("TowOpak")){
                    Table tandems = record.getTable("TowOpak");
                    for (int i=0;i<tandems.getCount();i++){
                        Struct tandemStruct = (Struct)tandems.getRow(i);
                        ProductPackage tandem = new ProductPackage(tandemStruct);
                        tandem.setProductId(product.getProductId());
                        String extIdPackage = String.valueOf(tandem.getOpakId());
                        Integer IntIdPackage = findProductId(extIdPackage);
                        if (IntIdPackage!=null){
                            reportInfo(String.format("Odtworzenie tandemu: ProdId: %d <- PkgId: %d",product.getProductId(),IntIdPackage),true,true);
                            tandem.setPackageId(IntIdPackage);
                        }
                        else {
                            // Packaging whose package product is not yet known is collected here
                            // and retried after all records are read.
                            tandemUpdate.add(tandem);
                        }
                        packageList.add(tandem);
                    }
                }
                product.setPackaging(packageList);

                if (record.hasField("KodyDod")){
                    Table barcodes = record.getTable("KodyDod");
                    ItemCollection pack = new ItemCollection();
                    for (int i=0; i<barcodes.getCount();i++){
                        Struct barcode = (Struct)barcodes.getRow(i);
                        String Barcode = barcode.getString("kod");
                        Decimal Qty = Decimal.valueOf(barcode.getBigDecimal("IleWKodzie"));
                        String Note = barcode.getString("skrot");
                        int Precision = barcode.getInteger("poziomcen");
                        // The barcode takes the product id as it is now, which is 0 for a product
                        // not yet saved.
                        pack.putItem(new Barcode(product.getProductId(),Barcode, Qty,Note,Precision,Decimal.ZERO,null));
                    }
                    product.setProductDetails(pack);
                }
                // package product not imported yet: link the tandem after all records are read
                if (record.hasField("PackageExtId") && product.getPackageId()==0){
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
                reportError(TAppAndroPos.getInstance().getString(R.string.dataExchange_prodImportDbError), e, true, true);
                error = true;
            } catch (UdrException e) {
                reportError(TAppAndroPos.getInstance().getString(R.string.dataExchange_prodUdrReadingError), e, true, true);
                error = true;
            }
        }
        if (!error) {
            try {
                if (!importedList.isEmpty()){
                    database.saveItemsList(importedList,false);
                    for (Product product : productsWithTransitions.keySet()){
                        List<GastroTransition> transitions = gastroTransitions.getByProductId(product.getProductId());
                        List<GastroTransition.TransitionType> types = productsWithTransitions.get(product);
                        if (!transitions.isEmpty()){
                            for (GastroTransition transition : transitions){
                                transition.setProductAndName(0,"");
                            }
                        }
                        for (GastroTransition.TransitionType type : types){
                            gastroTransitions.getByType(type, product.getVatRate()).setProductAndName(product.getProductId(), product.getName());
                        }
                    }
                    database.saveDocumentTotal(gastroTransitions);
                    productsWithTransitions.clear();
                    importedList.clear();
                }
            } catch (Throwable ex){
                reportError(TAppAndroPos.getInstance().getString(R.string.dataExchange_prodImportUnknownError), ex, true, true);
                error = true;
            }
        }
        if (importedProductCount>0){
            String resp = TAppAndroPos.getInstance().getString(R.string.dataExchange_progressProdImportSum, importedProductCount) ;
            reportInfo("..." + resp,false,true);
        }
        if (deletedProductCount>0){
            String resp = TAppAndroPos.getInstance().getString(R.string.dataExchange_progressProdDeleteSum, deletedProductCount);
            reportInfo("..." + resp,false,true);
        }

        // Set rows are processed only after all products are saved, so ingredients that appear
        // later in the stream can still be resolved by external id.
        for (Product product : melviLixRows.keySet()){
            if (paused) waitWhilePaused();
            ArrayList<Struct> rows = melviLixRows.get(product);
            try {
                //Sprawdzenie, czy produkty zawarte we wzorcu są zsynchronizowane z produktami w bazie
                boolean breakLoop = false;
                checkAgain:
                for (Struct row : rows){
                    Table ingredientsTable = row.getTable("MelviLixProducts");
                    for (int i=0;i<ingredientsTable.getCount();i++){
                        MapStruct ingredient = (MapStruct)ingredientsTable.getRow(i);
                        // Ingredients carrying an ElementProductId are taken as already resolved.
                        // Only the external id is looked up for the others, and the found id is
                        // written back into the row.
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
                                // One unresolved ingredient abandons the whole set for this
                                // product. A warning is logged and the product is not saved again
                                // with a partial set.
                                break checkAgain;
                            }
                        }
                    }
                }
                if (!breakLoop){
                    MelviLix melviLix = new MelviLix(RecordUtils.wrapList(rows), product);
                    for (MelviLixComponent component : (List<MelviLixComponent>) melviLix.getItems())
                        product.getMelviLix().addComponent(component);
                    database.saveItem(product, false);
                }

            } catch (DatabaseException e) {
                reportError(TAppAndroPos.getInstance().getString(R.string.dataExchange_melviLixImportDbError), e, true, true);
            } catch (UdrException e) {
                reportError(TAppAndroPos.getInstance().getString(R.string.dataExchange_melviLixUdrReadingError), e, true, true);
            }
        }
        // The map is cleared here and again in finally, so a later run never sees rows from this
        // one.
        melviLixRows.clear();

        // link the deferred tandems now that all package products are imported
        for(String key: tandemProducts.keySet()){
            // The deferred link is written only when both the product and its package exist by
            // now; otherwise it is silently left unlinked.
            int ids[] = database.countByCategory(PosDatabase.ProductColumn.ifProductId, ProductFilter.ofExternalId(key));
            Integer IntIdPackage = findProductId(tandemProducts.get(key));
            if( ids.length != 0 && IntIdPackage != null){
                database.setLabel(ids[0], IntIdPackage);
                reportInfo(String.format("Zapis od\u0142o\u017conego tandemu: ProdExtId: %s <- PkgExtId: %s", key, tandemProducts.get(key)),true,true);
            }

        }
        // The packaging saved earlier without a package id is saved again once that package
        // product can be found.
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
        reportWarning(String.format(TAppAndroPos.getInstance().getString(R.string.dataExchange_operationAborted), importedProductCount + deletedProductCount),true,true);
        aborted = true;
    } finally{
        // Both maps are cleared on every exit path, including abort and thrown exceptions, so the
        // importer can be reused.
        counters.clear();
        melviLixRows.clear();
    }
        // The products sync time moves to this session's start only after a run with no error and
        // no abort, and only when the value actually changes. A failed run will therefore repeat
        // the same range next time.
        SyncTime recentTimestamp = importTask.getSyncTimes().getCurrentTime(SyncTimes.SyncTimeKey.t00_SyncStart);
        SyncTime lastSyncTime = importTask.getSyncTimes().getSyncTime(SyncTimes.SyncTimeKey.t01_Products);
        if (!error && !aborted && recentTimestamp.compareTo(lastSyncTime)!=0){
            importTask.getSyncTimes().setSyncTime(SyncTimes.SyncTimeKey.t01_Products,recentTimestamp);
        }
        // Listeners are notified even after an error or abort, since earlier batches may already
        // have been saved.
        notifyResourceChanged(ResourceProvider.ResourceType.rt01_productItems);
        notifyResourceChanged(ResourceProvider.ResourceType.rt00_undefined);
    }
}
