/*
 * Serves as the import source for one exchange run. Package-private setters hand it ready-made
 * iterators of ImportRecord for each entity kind, plus cursors for customers and lines, and the
 * ImportTask methods expose them as has, next and clear triples. Products are not handed in:
 * hasProduct fills productBuffer in batches from a server cursor, turning each row into a
 * MapStruct via buildProduct. nextProduct then walks that buffer and tracks the highest TowId for
 * the next cursor. Recipe rows are stored raw by setRecipes and converted only by prepareRecipes.
 * A clear method sets its iterator to null, after which the matching has method returns false.
 */
package app.dataexchange2;

import app.catalog.CustomerDescription.CustomerDescType;
import app.catalog.FractionRecord;
import app.catalog.Ingredient;
import app.catalog.OperatorList;
import app.catalog.Product;
import app.catalog.ProductGroup;
import app.catalog.ProductGroupList2;
import app.catalog.UnitName;
import app.catalog.VatRate;
import app.catalog.VatRateList;

import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.result.Cursor2;
import app.db.result.MapStruct;
import app.db.result.RecordFieldReader;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;

import app.errors.SessionException;

import app.ui.AppContext;

import normetor.ReturnReasons.ArticleTypes;

import datasync.ExchangeException;
import datasync.ImportRecord;
import datasync.ImportRecord.ImportEntityType;
import datasync.ImportTask;
import datasync.ServerConnection;
import datasync.SyncItem;
import datasync.SyncTimes;

import decimal.Amounts;
import decimal.Decimal;

import fiscal.text.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import lombok.SneakyThrows;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.main.TAppAndroPos.ConnectionMode;

public class ImportBuffer implements ImportTask {
		
  /**
   * Server side of the exchange; openProductCursor and loadSetTemplate are called on it while the
   * product buffer is filled.
   */
  private final ServerConnection source;
  /**
   * Local store used to resolve external ids to local ids (products, VAT rates, units, fractions,
   * groups) and to save newly met VAT rates.
   */
  private final PosDatabase database;
  
  /**
   * Receives the progress messages written during product buffering.
   */
  private final DataExchangeImporter listener;
  
  /**
   * Sync times; the product time decides whether a run is a first import and is passed to the
   * product cursor.
   */
  private final SyncTimes settings;
  /**
   * Loaded on first need by buildProduct and then reused; it stays null if loading fails, so each
   * later product retries the load.
   */
  private VatRateList vatCache;

  /**
   * Group tree and unit list, each loaded on first use by buildProduct and kept for the rest of
   * this object's life.
   */
  private ProductGroupList2 groupCache;
  private OperatorList unitCache;
  
  /**
   * Each iterator is supplied by a setter and drained by the matching next method; null means
   * nothing to import for that kind.
   */
  private Iterator<ImportRecord> documents;
  private Iterator<ImportRecord> customers;
  private Iterator<ImportRecord> warehouses;
  private Iterator<ImportRecord> groups;
  private Iterator<ImportRecord> units;
  private Iterator<ImportRecord> packages;
  private Iterator<ImportRecord> vatRates;
  private Iterator<ImportRecord> families;
  private Iterator<ImportRecord> kitchenPrinters;
  /**
   * Cleared together with the customer cursor in closeCustomerReader.
   */
  private Iterator<ImportRecord> lastBatch;


  /**
   * Cursor over raw customer rows; nextCustomerRow advances it and readCustomer converts the
   * current row.
   */
  private Cursor2 customerReader;
  private Iterator<ImportRecord> recipes;
  private Iterator<ImportRecord> ingredients;
  private Iterator<ImportRecord> stocks;
  private Iterator<ImportRecord> tags;
  private Iterator<ImportRecord> properties;
  /**
   * Cursor set by setImages and read through nextLineRow and currentLineRow.
   */
  private Cursor2 lineReader;
  private Iterator<ImportRecord> ties;

  /**
   * Rows set by setRecipes are turned into records only once, in prepareRecipes, and the flag
   * below guards that.
   */
  private List<Struct> pendingRows = new ArrayList<>();
  /**
   * Emptied once prepareRecipes succeeds.
   */
  private final List<Struct> recipeRows = new ArrayList<>();
  private boolean recipesPrepared = false;
  
  /**
   * Position of the next product in productBuffer; -1 means no batch has been loaded yet, which
   * makes hasProduct load the first one.
   */
  private int bufferIndex = -1;
  /**
   * Highest TowId handed out by nextProduct; passed to openProductCursor when the next cursor is
   * opened.
   */
  private int maxTowId = -1;
  
  /**
   * Current batch of converted products; 200 is only the initial capacity, and the batch holds
   * whatever the cursor returns.
   */
  private ArrayList<ImportRecord> productBuffer = new ArrayList<>(200);
  
  /**
   * volatile, so a cancel() made on another thread is seen by the buffering loop.
   */
  private volatile boolean cancelled = false;
  
  /**
   * Running totals used for progress messages; resetProducts clears only processedCount.
   */
  private int processedCount = 0;
  private int inactiveCount = 0;
  private int activeCount = 0;

  private int startTowId = -1;
  /**
   * Open product cursor, kept between calls; null means the next fillProductBuffer opens a new
   * one.
   */
  private Cursor2 productReader = null;



  ImportBuffer(DataExchangeImporter listener, ServerConnection source, PosDatabase database, SyncTimes settings, boolean exchangeTiesActive) {
    this.source = source;
    this.database = database;
    this.settings = settings;
    this.listener = listener;
  }

  /**
   * Turns one recipe row into an INGREDIENT record. The recipe product and each ingredient are
   * found by passing the external id as text to findOneByName. A missing recipe product is logged
   * and gives null. A missing ingredient gives null silently, so the whole recipe is dropped
   * rather than saved with a partial list. An inactive row yields DELETE_ONE_ITEM with no
   * ingredient list; otherwise an UPDATE carries every ingredient.
   */
  private ImportRecord buildRecipe(Struct row) {
    int packetExtId = row.getInteger("PacketExtId");
    Product product = database.findOneByName(String.valueOf(packetExtId));
    if (product == null) {
      AppContext.getLogger().log(Level.SEVERE, "Błąd tworzenia receptury. Brak towaru o ExternalId = " + packetExtId);
      return null;
    }
    // Rows without isActive are treated as active.
    if (row.hasField("isActive") && !row.getBoolean("isActive")) {
      ItemBatch params = new ItemBatch(product.getProductId(), null);
      return new SyncItem(ImportEntityType.INGREDIENT, params, ImportRecord.ImportAction.DELETE_ONE_ITEM);
    }

    Table ingredientItems = row.getTable("IngredientItems");
    List<Ingredient> ingredients = new ArrayList<>();
    // One IngredientName and one IsAuto apply to every ingredient of the recipe; only IsAuto equal
    // to 1 turns auto-build on, and null counts as off.
    String ingredientName = row.hasField("IngredientName") ? row.getString("IngredientName") : "";
    Integer isAuto = row.getInteger("IsAuto");
    boolean isAutoBuild = isAuto != null && isAuto == 1;

    for (int i = 0; i < ingredientItems.getCount(); i++) {
      Struct item = (Struct) ingredientItems.getRow(i);
      Integer ingredientExtId = item.getInteger("IngredientExtId");
      Product ingredientProduct = database.findOneByName(String.valueOf(ingredientExtId));
      if (ingredientProduct == null) {
        return null;
      }
      ingredients.add(new Ingredient(
          product.getProductId(),
          ingredientProduct.getProductId(),
          Amounts.fromDecimal(item.getBigDecimal("Quantity")),
          Amounts.fromDecimal(item.getBigDecimal("Value")),
          ingredientName,
          isAutoBuild
      ));
    }

    ItemBatch params = new ItemBatch(product.getProductId(), ingredients);
    return new SyncItem(ImportEntityType.INGREDIENT, params, ImportRecord.ImportAction.UPDATE);
  }

  /**
   * Maps one product row from the server into the local field layout, replacing external ids of
   * VAT rate, unit, fraction and group with local ids. Optional source fields are copied only when
   * present. Unknown unit, fraction or group codes throw ExchangeException, which aborts the batch
   * in fillProductBuffer. An unknown VAT rate is instead created locally. recipe, when given, is a
   * set template merged into the result.
   */
  private MapStruct buildProduct(Struct row, Struct recipe)
      throws ExchangeException, DatabaseException, UdrException {
    MapStruct product = new MapStruct();
    Integer towId = row.getInteger("Towid");
    product.putString("ExternalId", towId.toString());
    product.putInteger("TowId", towId);
    product.putInteger("ProductId", 0);
    product.putBoolean("IsActive", row.getInteger("Aktywny").intValue() == 1);
    product.putDate("LastUpdate", row.getDate("Zmiana"));
    if (row.hasField("Nazwa")) {
      product.putString("Name", row.getString("Nazwa"));
    }
    if (row.hasField("Skrot")) {
      product.putString("AbbrevName", row.getString("Skrot"));
    }
    product.putString("Pkwiu", row.getString("Indeks2"));
    // An OpakowanieId of 0 leaves PackageExtId unset.
    if (row.hasField("OpakowanieId")) {
      int packId = row.getInteger("OpakowanieId").intValue();
      if (packId != 0) {
        product.putString("PackageExtId", String.valueOf(packId));
      }
    }

    if (row.hasField("TowOpak")) {
      product.putTable("TowOpak", row.getTable("TowOpak"));
    }
    // Rate used when the row has no Stawka; below it serves only for net-to-gross conversion of
    // prices.
    VatRate vatRate = new VatRate(Amounts.ZERO);
    if (row.hasField("Stawka")) {
      vatRate = null;
      // Stawka 23, for example, gives the external id "23", which is looked up in the cached rate
      // list.
      int rate = row.getInteger("Stawka");
      String ext_id = Integer.toString(rate);
      boolean insertbonus;
      // insertbonus ends true when the list cannot be loaded or does not contain the id.
      if (vatCache == null) {
        insertbonus = true;
        try {
          vatCache = database.getVatRates(false, true, true);
          insertbonus = false;
        } catch (DatabaseException ex) {
        }
      } else {
        insertbonus = false;
      }
      if (vatCache != null) {
        vatRate = vatCache.getByExternalId(ext_id);
        if (vatRate != null) {
          product.putInteger("VatRateId", vatRate.getVatRateId());
        } else {
          insertbonus = true;
        }
      }
      // the rate is unknown locally (or the rate list could not be loaded): store it as a new one
      if (insertbonus) {
        MapStruct bonus = new MapStruct();
        bonus.putDecimal("Value", new BigDecimal(ext_id));
        bonus.putString("ExternalId", ext_id);
        VatRate vatRate2 = new VatRate(bonus);

        database.saveBonus(vatRate2, false);
        // Adding the new rate to the cache lets later products with the same Stawka find it
        // instead of saving it again.
        if (vatCache != null) {
          vatCache.add(vatRate2);
        }
        product.putInteger("VatRateId", vatRate2.getVatRateId());
      }
      // A rate found in the cache is used as is; otherwise one is built from the integer. 23
      // becomes 0.23 after moving the point two places left, while a negative value such as -1 is
      // kept unchanged.
      if (vatRate == null) {
        Decimal decimalRate =  Amounts.fromInt(rate);
        if (rate >= 0) {
          decimalRate = decimalRate.movePoint(-2);
        }
        vatRate = new VatRate(decimalRate);
      }
    }

    // Gross prices are copied first; a net price for the same slot is converted with vatRate and
    // written afterwards, so when both exist the net-based value is the last one put.
    if (row.hasField("CenaDetBrutto")) {
      product.putDecimal("Price1", row.getBigDecimal("CenaDetBrutto"));
    }
    if (row.hasField("CenaHurtBrutto")) {
      product.putDecimal("Price2", row.getBigDecimal("CenaHurtBrutto"));
    }
    if (row.hasField("CenaNocBrutto")) {
      product.putDecimal("Price3", row.getBigDecimal("CenaNocBrutto"));
    }
    if (row.hasField("CenaDodBrutto")) {
      product.putDecimal("Price4", row.getBigDecimal("CenaDodBrutto"));
    }

  if (row.hasField("CenaDet")) {
    product.putDecimal("Price1", vatRate.grossFromNet(Amounts.fromDecimal(row.getBigDecimal("CenaDet"))).toBigDecimal());
    }

    if (row.hasField("CenaHurt")) {
      product.putDecimal("Price2", vatRate.grossFromNet(Amounts.fromDecimal(row.getBigDecimal("CenaHurt"))).toBigDecimal());
    }

    if (row.hasField("CenaNoc")) {
      product.putDecimal("Price3", vatRate.grossFromNet(Amounts.fromDecimal(row.getBigDecimal("CenaNoc"))).toBigDecimal());
    }

    if (row.hasField("CenaDod")) {
      product.putDecimal("Price4", vatRate.grossFromNet(Amounts.fromDecimal(row.getBigDecimal("CenaDod"))).toBigDecimal());
    }

    if (row.hasField("JMid")) {
      String jmId = row.getInteger("JMid").toString();

      // If getUnitNames returns null the unit is skipped instead of failing; the same holds for
      // the group tree below.
      if (unitCache == null) {
        unitCache = database.getUnitNames(false, true, true);
      }
      if (unitCache != null) {
        UnitName unit = unitCache.findByCode(jmId);
        if (unit == null)
          throw new ExchangeException(AppContext.getContext()
              .getString(R.string.dataExchange_noUnitNameByUnitNameId));
        product.putInteger("UnitNameId", unit.getUnitNameId());
      }
    }

    if (row.hasField("FrakId")) {
      Integer fracId = row.getInteger("FrakId");
      if (fracId != null) {
        // Fractions are looked up in the database for every product, not cached.
        FractionRecord fraction = database.findFractionByExternalId(fracId);
        if (fraction == null) {
          throw new ExchangeException(AppContext.getContext()
              .getString(R.string.dataExchange_noFractionByFrakId));
        }
        product.putInteger("FrakId", fraction.getId());
      }
    }

    if (row.hasField("Asid")) {
      String asid = row.getInteger("Asid").toString();
      if (groupCache == null) {
        groupCache = database.getProductGroupTree(false, false, true, true, false);
      }
      if (groupCache != null) {
        ProductGroup group = groupCache.findByCode(asid);
        if (group == null) {
          throw new ExchangeException(AppContext.getContext()
              .getString(R.string.dataExchange_noGroupByGroupId));
        }
        product.putInteger("GroupId", group.getGroupId());
      }
    }

    if (row.hasField("TypTowaru")) {
      int productType, subType;
      // PodTypTowaru is used only for type 0; every other type, or type 0 without a subtype,
      // passes -1 to articleTypeOf.
      if (row.getInteger("TypTowaru").intValue() == 0 && row.hasField("PodTypTowaru")) {
        
        productType = row.getInteger("TypTowaru").intValue();

        subType = row.getInteger("PodTypTowaru").intValue();
      }
    else {
      productType = row.getInteger("TypTowaru").intValue();
      subType = -1;
      }
      product.putInteger("ProductType", ArticleTypes.articleTypeOf(productType, subType));
      }
      if (row.hasField("CenaOtwarta")) {
        product.putInteger("PriceModifyLevel", row.getInteger("CenaOtwarta"));
      }

    if (row.hasField("nrDrukarki")) {
          Table rt;
          int len, i;
          String[] num;
      // nrDrukarki may be a single integer or a table of integers. For a table with rows 1 and 3
      // the stored string is "1,3"; an empty table stores nothing, and other field types are
      // ignored.
      if (row.getType("nrDrukarki") == Struct.FieldType.INTEGER) {
        product.putInteger("KitchenPrinterNumber", row.getInteger("nrDrukarki"));
          }
      else if (row.getType("nrDrukarki") == Struct.FieldType.TABLE) {
        rt = row.getTable("nrDrukarki");
        len = rt.getCount();
        num = new String[len];
        for (i = 0; i < len; i++) {
          num[i] = String.valueOf((Integer) rt.getRow(i));
          }

        if (len > 0) {
          product.putString("KitchenPrinterNumbers", StringUtils.join(",", num));
          }
        }
      }
    // IleWCalosci is copied only when its value is not null.
    if (row.hasField("IleWCalosci") && row.getValue2("IleWCalosci") != null) {
      product.putDecimal("PriceForUnit", row.getBigDecimal("IleWCalosci"));
      }

    if (row.hasField("StanMag")) {
      product.putDecimal("StockAmount", row.getBigDecimal("StanMag"));
      }
    // The default barcode is set only when all four fields are present; an empty Kod falls back to
    // the TowId text, so TowId 512 gives "512".
    if (row.hasField("Kod")
        && row.hasField("PoziomCen")
        && row.hasField("Nazwa")
        && row.hasField("KodyDod")) {
      String barcode = row.getString("Kod");
      if (barcode.length() == 0) {
        barcode = towId.toString();
      }
      product.putString("Barcode_DefaultBarcode", barcode);
      }

    if (row.hasField("kodydod")) {
      product.putTable("KodyDod", row.getTable("kodydod"));
      }

    // This flag and the two gastronomy flags below are true only for the exact value 1; absent or
    // null fields give false.
    product.putBoolean(
        "IsExisable",
        row.hasField("akcyzowy")
            && row.getInteger("akcyzowy") != null
            && row.getInteger("akcyzowy").intValue() == 1);

    // Copies Opis1 to Opis5 into ProductDescription1 to ProductDescription5.
    for (int i = 1; i < 6; i++) {
      product.putString(
          "ProductDescription" + i, RecordFieldReader.getString(row, "Opis" + i));
    }
    if (recipe != null) {
      // The merge replaces the product reference, so everything put after this point goes into the
      // merged structure. MelviLixCount requires the template to contain SkladnikiWzorca.
      product = (MapStruct) RecordUtils.mergeStructs(product, recipe);
      product.putInteger("MelviLixCount", recipe.getTable("SkladnikiWzorca").getCount());
    }
    else {
      product.putInteger("MelviLixCount", Integer.valueOf(0));
    }
    if (row.hasField("GastroComments")) {
      product.putTable("GastroComments", row.getTable("GastroComments"));
      product.putInteger(
          "DescCount", Integer.valueOf(row.getTable("GastroComments").getCount()));
    }
    else {
      product.putInteger("DescCount", Integer.valueOf(0));
    }

    product.putBoolean(
        "UslugaGastronomiczna",
        row.hasField("UslugaGastronomiczna")
            && row.getInteger("UslugaGastronomiczna") != null
            && row.getInteger("UslugaGastronomiczna").intValue() == 1);

    product.putBoolean(
        "UslugaCateringowa",
        row.hasField("UslugaCateringowa")
            && row.getInteger("UslugaCateringowa") != null
            && row.getInteger("UslugaCateringowa").intValue() == 1);
    // Unlike the flags above, any non-zero PodlegaMPP counts as true.
    boolean isSplitPayment = false;
    if (row.hasField("PodlegaMPP")) {
      Integer podlegaMpp = row.getInteger("PodlegaMPP");
      isSplitPayment = podlegaMpp != null && podlegaMpp != 0;
      }
    product.putBoolean("IsSplitPayment", isSplitPayment);
    if (row.hasField("GrupaGTU")) {
      String gtuGroup = row.getString("GrupaGTU");
      // A null or empty GTU group leaves the field unset.
      if (gtuGroup != null && !gtuGroup.isEmpty()) {
        product.putString("GTU", gtuGroup);
        }
      }
    if (row.hasField("towintparam")) {
            int i;
            Table table = row.getTable("towintparam");
      // Only rows with ZNACZENIE 16 matter. If several match, the last one decides IsDishByWeight;
      // with none, the field is not set.
      for (i = 0; i < table.getCount(); i++) {
            Struct param = (Struct) table.getRow(i);
        if (param.getInteger("ZNACZENIE").intValue() == 16) {
          product.putBoolean(
              "IsDishByWeight", param.getInteger("PARAM").intValue() == 1);
        }
      }
    }

    return product;
  }
  
  /**
   * Collects one record per CustomerDescType whose label names a field of the row holding
   * non-empty text, in the enum's declared order, and returns them as a table.
   */
  private Table buildDescriptions(Struct row) throws UdrException {
        List<MapStruct> descriptions = new ArrayList<>();
    for (CustomerDescType descType : CustomerDescType.values()) {
            String label = descType.getLabel();
      if (label != null && row.hasField(label)) {
        String description = row.getString(label);
        if (!StringUtils.isEmpty(description)) {
                    MapStruct asRecord = new MapStruct();
          asRecord.putString("Description", description);
          asRecord.putInteger("DescType", Integer.valueOf(descType.getCode()));
          descriptions.add(asRecord);
        }
      }
    }
    return RecordUtils.tableFromCollection(descriptions);
  }
  
  /**
   * A null iterator counts as empty, so each has method returns false before its setter was called
   * or after its clear method has run.
   */
  private boolean hasItems(Iterator<ImportRecord> it) {
    if (it == null) {
      return false;
    }
    return it.hasNext();
  }


  @SneakyThrows
  private void fillProductBuffer()
  {
      int counter = 0;

      // Before loading, the totals of the batches so far are reported; this is skipped on the very
      // first fill.
      if (this.processedCount > 0) {
         this.listener.reportInfo(
            ("..." + 
            AppContext.getContext().getString(
            R.string.dataExchange_productBuffProcessingFinished, 
            Integer.valueOf(this.activeCount), 
            Integer.valueOf(this.inactiveCount), 
            Integer.valueOf(this.processedCount)))
            , false, true);
      }
  
      this.listener.reportInfo(("..." + AppContext.getContext().getString(R.string.dataExchange_productBuffering)), false, true);
  
      this.productBuffer.clear();
  
      // A product sync time of 0 ms marks a first import; the notice is shown only before the
      // first batch.
      boolean firstImport = this.settings.getTime(SyncTimes.SyncTimeKey.t01_Products).getCalendar().getTimeInMillis() == 0L;
  
      if ((this.processedCount == 0) && (firstImport)) {
      this.listener.reportInfo(("..." + AppContext.getContext().getString(R.string.dataExchange_firstImport)), true, true);
      }

      try {
          if (this.productReader==null) {
              this.productReader = this.source.openProductCursor(this.settings.getTime(SyncTimes.SyncTimeKey.t01_Products), this.maxTowId, firstImport);
              }

          while (this.productReader.next()) {

          StringUtils.sleep(5);

          if (this.cancelled) {
                  return;
              }

              Struct prod = this.productReader.current();
           Struct dataextend = null;

            boolean isKit = false;
  
            // A row counts as a kit only when TypTowaru is 0 and SledzPartii is 5; for a kit the
            // set template is fetched from the server and merged by buildProduct.
            if ((prod.hasField("TypTowaru")) && (prod.hasField("SledzPartii"))) {

                Integer ttw = prod.getInteger("TypTowaru");

                Integer partie = prod.getInteger("SledzPartii");

                if ((ttw != null) && (partie != null)) {
                    isKit = (ttw == 0) && (partie == 5);
               }
            }
  
            if (isKit) {

              int towid = prod.getInteger("TowId").intValue();

              try {
                dataextend = this.source.loadSetTemplate(towid);
               }
              catch (ExchangeException ex) {
                  throw ex;
               }
              }
  
          this.productBuffer.add(new SyncItem(ImportRecord.ImportEntityType.PRODUCT, buildProduct(prod, dataextend), ImportRecord.ImportAction.UPDATE));
           counter++;
           this.processedCount += 1;
  
          // Activity counts use Aktywny == 1, the same test buildProduct uses for IsActive.
          if (prod.getInteger("Aktywny").intValue() == 1) {
            this.activeCount += 1;
          } else {
            this.inactiveCount += 1;
          }
          }

          // After the loop the cursor has reported its end. When a further next() also reports no
          // row, the cursor is closed and dropped, so the following fill opens a new cursor with
          // the updated maxTowId.
          if (!this.productReader.next()) {
              this.productReader.close();
              this.productReader = null;
          }

  
        } catch (Throwable e) {
            // Any failure, including one from buildProduct, is rewrapped with a fixed prefix;
            // productReader is left as it was.
            throw new ExchangeException("[TPcm72ImportData.loadProductBuff] " + e.getMessage(), e);
        }
  
  
    // processedCount is cumulative, so a later empty batch still reports a finished batch of 0
    // rather than no new products.
    if (this.processedCount > 0) {
      this.listener.reportInfo(
          ("..."
              + AppContext.getContext().getString(R.string.dataExchange_productBufferingFinished, Integer.valueOf(counter)))
          , false, true
          );
      this.listener.reportInfo(
          "..."
          + AppContext.getContext().getString(R.string.dataExchange_productBuffProcessing)
          , false, true
          );
    } else {
      this.listener.reportInfo(
          ("..."
              + AppContext.getContext().getString(R.string.dataExchange_noNewProducts))
          , false, true);
    }
  }

  @Override
  public void clearIngredients() {
    this.ingredients = null;
  }


  public void setStartTowId(int towId) {
    this.startTowId = towId;
  }


  @Override
  public void clearFamilies() {
    this.families = null;
    }


  /**
   * Copies the rows and resets recipes to null, so hasRecipe is false until prepareRecipes runs
   * again; a null list leaves no rows.
   */
  void setRecipes(List<Struct> rows) {
    recipeRows.clear();
    if (rows != null) {
      recipeRows.addAll(rows);
      }
    recipesPrepared = false;
    recipes = null;
    }


  /**
   * Valid only after nextLineRow returned true for the cursor given to setImages.
   */
  @Override
  public Struct currentLineRow() throws UdrException {
    return this.lineReader.current();
    }


  @Override
  public ImportRecord nextKitchenPrinter() {
    return this.kitchenPrinters.next();
  }


  @Override
  public ImportRecord nextGroup() {
    return this.groups.next();
    }


  @Override
  public boolean hasPackage() {
    return hasItems(this.packages);
  }


  /**
   * Drives batching. The first call (bufferIndex -1) loads a batch; later calls report the rest of
   * the current batch and, once it is used up, load another. An empty batch ends the product
   * stream: if the first batch has 200 items and the next load returns none, the call after the
   * 200th nextProduct returns false. A batch is refilled only when the previous one was non-empty,
   * so an empty first batch returns false without a second load.
   */
  @Override
  public boolean hasProduct() throws SessionException {
        if (this.bufferIndex == -1) {
      fillProductBuffer();
      // A cancel during loading becomes SessionException, and bufferIndex stays -1.
      if (this.cancelled) {
        throw new SessionException();
        }
      this.bufferIndex = 0;
    }
    if (this.bufferIndex < this.productBuffer.size()) {
      return true;
    }

    if (!this.productBuffer.isEmpty()) {
      fillProductBuffer();

      if (this.cancelled)
        throw new SessionException();
      this.bufferIndex = 0;

      if (!this.productBuffer.isEmpty()) {
        return true;
        }
    }
    return false;
    }
  

  @Override
  public ImportRecord nextDocument() {
    // Like the other next methods it is meant to follow a true result from its has method; the
    // iterator throws NoSuchElementException once exhausted.
    return documents.next();
    }
  


  @Override
  public void clearPackages() {
    this.packages = null;
    }


@Override
  public void clearRecipes() {
    this.recipes = null;
  }


  @Override
  public ImportRecord nextIngredient() {
    return this.ingredients.next();
    }
  
  
  @Override
  public ImportRecord nextTag() {
    return this.tags.next();
  }
  
  
  @Override
  public void clearUnits() {
    this.units = null;
  }
  

  @Override
  public void clearStocks() {
    this.stocks = null;
  }


  @Override
  public boolean hasKitchenPrinter() {
    return this.hasItems(this.kitchenPrinters);
    }
  

  @Override
  public ImportRecord nextCustomer() {
      return this.customers.next();
    }


  @Override
  public ImportRecord nextWarehouse() {
    return this.warehouses.next();
    }


  @Override
  public ImportRecord nextStock() {
    return this.stocks.next();
    }


  @Override
  public boolean hasProperty() {
    return this.hasItems(this.properties);
    }


  @Override
  public void clearTies() {
    this.ties = null;
    }
  
  
  /**
   * Returns the product state to that of a fresh run: the next hasProduct opens a new cursor with
   * maxTowId -1.
   */
  @Override
  public void resetProducts() {
    this.productReader = null;
    this.bufferIndex = -1;
    this.maxTowId = -1;
    this.productBuffer.clear();
    this.processedCount = 0;
  }


  /**
   * A second call does nothing beyond clearing lastBatch, thanks to the null check.
   */
  @Override
  public void closeCustomerReader() {
    this.lastBatch = null;
    if (this.customerReader != null) {
      this.customerReader.close();
      this.customerReader = null;
  }
  }

  @Override
  public boolean hasGroup() {
      return this.hasItems(this.groups);
  }


  @Override
  public void clearProperties() {
    this.properties = null;
  }


  @Override
  public ImportRecord nextRecipe() {
    return this.recipes.next();
  }


  @Override
  public void clearTags() {
    this.tags = null;
  }


  @Override
  public ImportRecord nextProperty() {
    return this.properties.next();
  }


  /**
   * Converts the customer cursor's current row, so nextCustomerRow must have returned true first;
   * descriptions are added as a nested table from buildDescriptions.
   */
  @Override
  public ImportRecord readCustomer() throws UdrException {
      Struct row = this.customerReader.current();

      MapStruct customer = new MapStruct();
    customer.putString("ExternalId", "" + row.getInteger("KontrId"));
    customer.putBoolean("IsActive", row.getInteger("Aktywny").intValue() == 1);
    customer.putString("Name", row.getString("Nazwa"));
    customer.putString("Nip", row.getString("Nip"));
    customer.putString("Street", row.getString("Ulica"));
    customer.putString("PostalCode", row.getString("Kod"));
    customer.putString("AbbrevName", row.getString("Skrot"));
    customer.putString("Town", row.getString("Miasto"));
    customer.putString("Phone", row.getString("Telefon"));
    customer.putString("Email", row.getString("Email"));
    customer.putDate("SyncLastUpdate", row.getDate("Zmiana"));
    customer.putBoolean("IsSupplier", row.getBoolean("Dostawca"));
    customer.putBoolean("IsShop", row.getBoolean("Sklep"));
    customer.putBoolean("IsCentralStore", row.getBoolean("MagazynCentralny"));
    customer.putBoolean("IsManufacturer", row.getBoolean("Producent"));
    customer.putBoolean("IsCustomer", row.getBoolean("Odbiorca"));
    customer.putBoolean("IsRetailCustomer", row.getBoolean("Staly"));
    BigDecimal discountRate = row.getBigDecimal("RabatOdb");
    // Only in PCMarket connection mode is RabatOdb scaled by 100, so 0.15 becomes 15.00; in other
    // modes the value is stored unchanged.
    if ((discountRate != null)
        && (TAppAndroPos.getInstance().getConnectionMode() == ConnectionMode.PCMarket)) {
      discountRate = discountRate.multiply(BigDecimal.valueOf(100L));
      }
    customer.putDecimal("DiscountRate", discountRate);

    customer.putString("PostalName", row.getString("Poczta"));
    customer.putString("Wojewodztwo", row.getString("Wojewodztwo"));
    customer.putString("Powiat", row.getString("Powiat"));
    customer.putString("Gmina", row.getString("Gmina"));
    customer.putString("House", row.getString("NrDomu"));
    customer.putString("ApartmentNo", row.getString("NrLokalu"));

    customer.putInteger("CountryId", row.getInteger("KontrKrajId"));

    customer.putTable("Descriptions", buildDescriptions(row));

    return new SyncItem(ImportRecord.ImportEntityType.CUSTOMER, customer, ImportRecord.ImportAction.UPDATE);
    }


  @Override
  public SyncTimes getSyncTimes() {
    return this.settings;
    }


  @Override
  public boolean hasCustomer() {
    return this.hasItems(this.customers);
    }


  @Override
  public boolean hasUnit() {
    return this.hasItems(this.units);
    }


  @Override
  public ImportRecord nextTie() {
    return ties.next();
  }


  @Override
  public boolean hasIngredient() {
    return hasItems(ingredients);
    }

  
  @Override
  public ImportRecord nextFamily() {
    return families.next();
    }


  public ServerConnection getSource() {
    return this.source;
    }


  @Override
  public void clearDocuments() {
    this.documents = null;
    }
  

  @Override
  public boolean nextLineRow() throws UdrException {
    return lineReader.next();
    }

  
  /**
   * Calling it again after the cursor was closed does nothing.
   */
  @Override
  public void closeLineReader() {
    if (this.lineReader != null) {
      this.lineReader.close();
      this.lineReader = null;
  }
    }


  /**
   * Only sets the flag; it takes effect at the next row of the product loop and surfaces from
   * hasProduct as SessionException.
   */
  public void cancel() {
    this.cancelled = true;
  }
  

  @Override
  public ImportRecord nextVatRate() {
    return vatRates.next();
    }


  /**
   * Runs at most once per setRecipes. Rows that yield null are dropped. Any exception from
   * building a record aborts the whole preparation, with the rows kept and the flag still false.
   */
  public void prepareRecipes() throws ExchangeException {
    if (recipesPrepared) {
        return;
        }
    // Records are collected into a local list first, so a failure leaves recipes and recipeRows
    // untouched.
    List<ImportRecord> list = new ArrayList<>();
    try {
        for (Struct row : recipeRows) {
        ImportRecord record = buildRecipe(row);
        if (record != null) {
            list.add(record);
            }
        }
    } catch (Exception ex) {
        throw new ExchangeException("Błąd przygotowania receptur do importu", ex);
        }
    // Rows are released and the flag set only after every row was built, which makes a repeated
    // call return at once.
    recipes = list.iterator();
    recipeRows.clear();
    recipesPrepared = true;
}


@Override
  public void clearWarehouses() {
    this.warehouses = null;
    }


  void setFamilies(Iterator<ImportRecord> families) {
    this.families = families;

  }


  @Override
  public boolean hasWarehouse() {
    return this.hasItems(warehouses);
    }


  void setKitchenPrinters(Iterator<ImportRecord> kitchenPrinters) {
    this.kitchenPrinters = kitchenPrinters;
  }


  @Override
  public ImportRecord nextUnit() {
    return units.next();
    }


  void setVatRates(Iterator<ImportRecord> vatRates) {
    this.vatRates = vatRates;
  }


  @Override
  public ImportRecord nextPackage() {
    return this.packages.next();
    }


  void setIngredients(Iterator<ImportRecord> ingredients) {
    this.ingredients = ingredients;
  }
  

  @Override
  public boolean nextCustomerRow() throws UdrException {
    return this.customerReader.next();
    }


  void setCustomerReader(Cursor2 customerReader) {
    this.customerReader = customerReader;
  }
  

  @Override
  public boolean hasTie() {
    return hasItems(ties);
    }
  
  
  void setStocks(Iterator<ImportRecord> stocks) {
    this.stocks = stocks;
  }


  @Override
  public void clearVatRates() {
    this.vatRates = null;
    }
  

  void setTags(Iterator<ImportRecord> tags) {
    this.tags = tags;
  }


  @Override
  public boolean hasRecipe() {
    return hasItems(recipes);
  }


  /**
   * setOperatorProfiles supplies the iterator read by hasProperty and nextProperty.
   */
  void setOperatorProfiles(Iterator<ImportRecord> properties) {
    this.properties = properties;
  }


  @Override
  public boolean hasFamily() {
    return hasItems(families);
    }


  void setImages(Cursor2 lineCur) {
    this.lineReader = lineCur;
  }


  @Override
  public boolean hasVatRate() {
    return hasItems(vatRates);
  }


  void addProductGroups(Iterator<ImportRecord> groups) {
    this.groups = groups;
  }


  @Override
  public boolean hasDocument() {
    return hasItems(documents);
    }


  /**
   * setPaymentForms supplies the iterator read by hasWarehouse and nextWarehouse.
   */
  void setPaymentForms(Iterator<ImportRecord> warehouses) {
    this.warehouses = warehouses;
  }
  

  @Override
  public boolean hasTag() {
    return hasItems(tags);
    }


  /**
   * addVatRates supplies the iterator read by hasPackage and nextPackage; the one read by
   * hasVatRate is set by setVatRates.
   */
  void addVatRates(Iterator<ImportRecord> packages) {
    this.packages = packages;
  }


  @Override
  public void clearCustomers() {
    this.customers = null;
    }


  /**
   * addUnitNames supplies the iterator read by hasUnit and nextUnit.
   */
  void addUnitNames(Iterator<ImportRecord> units) {
    this.units = units;
  }


  /**
   * Returns the buffered item at bufferIndex and advances the index, raising maxTowId to the
   * item's TowId when larger. Past the end of the batch it returns null without moving. Called
   * before hasProduct, bufferIndex is -1, so get throws and the catch returns null after printing
   * the trace.
   */
  @Override
  public ImportRecord nextProduct() {
    try {
      if (this.bufferIndex < this.productBuffer.size()) {
        ImportRecord res = this.productBuffer.get(this.bufferIndex);
        this.bufferIndex += 1;
        if (res != null) {
          int temp = RecordUtils.toInt(res.getItemData().getValue2("TowId"));

          if (temp > this.maxTowId) {
            this.maxTowId = temp;
            }

          return res;
          }
        }
    } catch (Throwable e) {
      e.printStackTrace();
        }
    return null;
  }
  
  
  public void setTies(Iterator<ImportRecord> ties) {
    this.ties = ties;
  }
  

  @Override
  public void clearGroups() {
    this.groups = null;
  }


  @Override
  public void clearKitchenPrinters() {
    this.kitchenPrinters = null;
  }


  /**
   * processItems only stores the iterator read by hasDocument and nextDocument.
   */
  void processItems(Iterator<ImportRecord> documents) {
    this.documents = documents;
  }


  @Override
  public boolean hasStock() {
    return hasItems(stocks);
  }


  /**
   * setOperators supplies the iterator read by hasCustomer and nextCustomer.
   */
  void setOperators(Iterator<ImportRecord> customers) {
    this.customers = customers;
  }

}
