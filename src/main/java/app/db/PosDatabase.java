/*
 * Declares the storage contract of the point-of-sale app: reading and writing documents, document
 * lines and relations, products, groups, customers, operators, shifts, coupons, fiscal reports and
 * settings, on top of QueryService. Method signatures use the nested enums as typed selectors:
 * TableName for whole-table operations, DocumentType and DocumentRelationType for document kinds
 * and links, and ProductColumn, CustomerColumn and PriceRuleColumn for column lists and sort keys.
 * Many lookups take Filter varargs, which a caller may leave empty. The nested converters map
 * stored integers or strings back to constants by scanning values(). Each converter falls back to
 * a default constant except CouponService.fromServiceName, which returns null.
 */
package app.db;

import android.database.Cursor;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import app.catalog.Barcode;
import app.catalog.CardFormatList;
import app.catalog.CodeDefinition;
import app.catalog.CodeItemList;
import app.catalog.CodeList;
import app.catalog.Country;
import app.catalog.CountryList;
import app.catalog.CurrencyList;
import app.catalog.Customer;
import app.catalog.CustomerCard;
import app.catalog.CustomerList;
import app.catalog.DiscountDefined;
import app.catalog.DiscountDefinedList;
import app.catalog.DiscountLevel;
import app.catalog.DiscountLevelList;
import app.catalog.FractionRecord;
import app.catalog.GastroTransitionList;
import app.catalog.Ingredient;
import app.catalog.ItemCollection;
import app.catalog.MaterialList;
import app.catalog.Operator;
import app.catalog.OperatorList;
import app.catalog.OperatorProfile;
import app.catalog.PackagingRecord;
import app.catalog.PaymentForm;
import app.catalog.Phrase;
import app.catalog.PointsRule;
import app.catalog.PosCoupon;
import app.catalog.Product;
import app.catalog.ProductCatalog;
import app.catalog.ProductGroup;
import app.catalog.ProductGroupList;
import app.catalog.ProductList;
import app.catalog.ProductPackage;
import app.catalog.Store;
import app.catalog.UnitName;
import app.catalog.VatRate;
import app.catalog.VatRateList;
import app.customer.CustomerException;
import app.filter.Filter;
import app.receipt.CashReceipt;
import app.receipt.DescriptionType;
import app.receipt.FiscalReport;
import app.receipt.OperatorShift;
import app.receipt.Receipt;
import app.receipt.ReceiptHeaderList;
import app.receipt.ReceiptItem;
import app.receipt.ReceiptList;
import app.resources.ResourceIds2;
import datetime.CalendarDate;
import decimal.Decimal;
import fiscal.settings.FiscalSettings;
import ui.progress.ProgressDialogReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import app.catalog.BarcodeFormat;
import app.catalog.CodeDefinitionElement;
import app.catalog.CodeDefinitionList;
import app.catalog.ColumnDef;
import app.catalog.Currency2;
import app.catalog.CustomerAccount;
import app.catalog.CustomerCardFormat;
import app.catalog.CustomerDescription;
import app.catalog.DocNumberList;
import app.catalog.GastroTransition;
import app.catalog.Image2;
import app.catalog.ImageRelation;
import app.catalog.ItemList;
import app.catalog.MelviLix;
import app.catalog.CustomerCardList;
import app.catalog.PointsRuleParam;
import app.catalog.PointsRuleProduct;
import app.catalog.PointsRuleProductCode;
import app.catalog.ProductGroupList2;
import app.catalog.ProductItemList;
import app.catalog.ReceiptItemRule;
import app.catalog.ReceiptPaymentBon;
import app.catalog.ReceiptPoints;
import app.catalog.ReceiptPointsParam;
import app.catalog.SqlRecord;
import app.coupon.api.Coupon;
import app.db.result.Cursor2;
import app.db.result.Struct;
import app.db.result.Table;
import app.loyalty.PromoRules;
import app.receipt.PaymentPlan;
import app.receipt.ReceiptCurrency;
import app.receipt.ReceiptPayment;
import app.receipt.ReceiptVat;
import app.receipt.SmsReceipt;

public interface PosDatabase
    extends QueryService
{
  void updateRowFlag(int receiptId, int value, boolean updateDate) throws DatabaseException;


  void setProductPackageId(int externalId, int frakId) throws DatabaseException;

  int countByPayment(CashReceipt receipt) throws DatabaseException;

  HashMap<PosDatabase.ProductColumn, String> getDescriptionMap(int productId);

  ArrayList<Integer> listReceiptIds(Filter... filters) throws DatabaseException;

  OperatorList getUnitNames(boolean showAll, boolean includeActive, boolean includeInactive) throws DatabaseException;

  int countBarcodes(String barcode) throws DatabaseException;

  /**
   * The DocumentType array can be tested with DocumentType.isOneOf, which treats a null array as
   * matching no type.
   */
  ArrayList<Integer> getReceiptIdsByType(CalendarDate date, PosDatabase.DocumentType[] type) throws DatabaseException;

  void beginTransaction() throws DatabaseException;

  /**
   * The trailing int varargs may be omitted, in which case the implementation receives an empty
   * array, not null.
   */
  ArrayList<Integer> getReceiptIds(CalendarDate timeFrom, boolean ownerOnly, PosDatabase.DocumentType[] documentTypes, int... additionals);

  ArrayList<Integer> getCustomerIds(CalendarDate timeFrom) throws DatabaseException;

  DiscountDefinedList getDiscounts(boolean minor, boolean lite, boolean start) throws DatabaseException;

  int getReceiptIdByExternalId(int externalId, PosDatabase.DocumentType type, boolean showAll, boolean nocache) throws DatabaseException;

  void saveItems(ArrayList<Product> products, boolean saveIds) throws DatabaseException;


  void clearCache();

  /**
   * This overload is only chosen when filters are passed or a Filter array is given. A call with
   * just a TableName binds to the single-argument clearTable, because Java prefers a non-varargs
   * match.
   */
  void clearTable(TableName table, Filter... filter) throws DatabaseException;

  DiscountLevelList getDiscountLevels(boolean showAll, boolean includeActive, boolean includeInactive) throws DatabaseException;

  Receipt getDocumentPair(int minor, int lite) throws DatabaseException;

  Receipt getDocumentAt(int receiptId, int mode);

  List<String> getRelationNames(int minor, DocumentRelationType lite);

  /**
   * Takes a plain Filter array, not varargs, so callers must build the array. A call with a date
   * first binds to the other countReceipts overload.
   */
  int countReceipts(Filter[] filters) throws DatabaseException;

  void updateHeader(Customer customer) throws DatabaseException;


  void persist(Operator operator, boolean forceUpdate ) throws DatabaseException;

  /**
   * Android cursors hold their result window until closed, so whoever receives one should close it
   * after reading. The same applies to every Cursor-returning method in this interface.
   */
  Cursor openCursor(Filter... filters) throws DatabaseException;

  int getVersion() throws DatabaseException;

  void setFractionExternalId(int frakId, int externalId) throws DatabaseException;

  /**
   * Declares CustomerException as well as DatabaseException, so callers must handle both kinds of
   * failure.
   */
  Customer findCustomerByCard(String cardCode) throws CustomerException, DatabaseException;

  String readKeyValue(String group, String key);

  void updateCustomer(CalendarDate operationDate, boolean updateLastUpdate) throws DatabaseException;

  String getCustomerExternalId(int customerId) throws DatabaseException;

  ProductList getProductOpakList(int prodId) throws DatabaseException;

  Integer[] getLinkedIds(int frakId, boolean linked) throws DatabaseException;

  /**
   * The SparseArray maps int keys to strings and holds at most one string per key, so duplicate
   * keys cannot be passed.
   */
  void updateExternalIds(int posId, int receiptId, String headerId, SparseArray<String> itemIds) throws DatabaseException;

  void insertAudit(int receiptId, int receiptType, String fiscalCode, boolean updateIsSelected);

  void logSessionEvent (int eventType, String eventDescription, int eventParam );

  void rebuildIndex(int keepReceiptIds, int customerId) throws DatabaseException;

  CurrencyList getCurrencies(boolean useCache, boolean filterActive, boolean filterSale) throws DatabaseException;

  void writeKeyValue(String paramGroup, String paramName);

  int findIntValue(DocumentType type, int storeID) throws DatabaseException;

  void setRowCheck(UnitName entity, boolean saveId) throws DatabaseException;

  void deleteRecord(int id) throws DatabaseException;

  Cursor queryColumnsPage(int productId, ProductColumn docFilter, boolean descending, int limit) throws DatabaseException;

  int countByDocument(Receipt document) throws DatabaseException;

  /**
   * The boxed Integer parameter accepts null, which an int parameter could not.
   */
  int findMaxReceiptId(DocumentType type, Integer extType) throws DatabaseException;

  Integer[] getDocumentIds(String customerExtId) throws DatabaseException;

  String getProductName(int cuttingBarcode) throws DatabaseException;

  void deleteIngredients(int pakietId, int lastArg) throws DatabaseException;

  Pair<Integer, Integer> getPriceRange(Filter... filters) throws DatabaseException;

  /**
   * Both the selected columns and the single sort key are ProductColumn constants. The filters may
   * be empty.
   */
  Cursor queryProducts(ProductColumn[] columns,
                       ProductColumn orderBy,
                       boolean ascending,
                       boolean distinct,
                       Filter... filters) throws DatabaseException;

  void insertLog(int receiptId, int nextPosId, int logId, String message);

  void commit() throws DatabaseException;

  Cursor queryDefaultBarcodes() throws DatabaseException;

  void endTransaction();

  Customer loadDocumentHeader(int customerId, boolean includeEntries) throws DatabaseException;

  /**
   * Same shape as queryProducts, but column choice and ordering use CustomerColumn constants.
   */
  Cursor queryCustomers(CustomerColumn[] columns,
                        CustomerColumn orderBy,
                        boolean ascending,
                        Filter... filters) throws DatabaseException;

  void setPointsRuleExternalId(int id, int id2) throws DatabaseException;

  ArrayList<Integer> getFiscalReportNumbers(Filter... filters) throws DatabaseException;

  void renameRecord(int id, String new_id) throws DatabaseException;

  int countAll() throws DatabaseException;

  /**
   * The product group tree arrives as a SparseIntArray, an int-to-int map with one value per key.
   */
  void saveProductGroupTree(SparseIntArray tree) throws DatabaseException;

  int saveShift(OperatorShift shift) throws DatabaseException;

  Map<String, String> getAttributes(String paramGroup) throws DatabaseException;

  CalendarDate getCurrentDate() throws DatabaseException;

  void rollback() throws DatabaseException;

  void clearSelection() throws DatabaseException;

  List<String> getDocumentNames(int receiptId, int posId, PosDatabase.DocumentRelationType type);

  CalendarDate getFirstReceiptDate() throws DatabaseException;

  Cursor queryByDate(Filter... filters) throws DatabaseException;

  Cursor getOpeningBalanceCursor() throws DatabaseException;

  void updateNumbering(DocumentType docType, int documentKind, int docCounter) throws DatabaseException;


  PointsRule findPointsRuleByExternalId(String externalId);

  void resetState();

  OperatorShift getOperatorShift(int operatorId) throws DatabaseException;

  void execRaw(String paramGroup) throws DatabaseException;

  void saveBonus(VatRate rate, boolean forceInsert) throws DatabaseException;

  void dispose();

  int deactivateProductsInInactiveGroups() throws DatabaseException;

  void deleteByName(String destination);

  Operator findOperatorById(int operatorId);

  int getLineCount(int receiptId) throws DatabaseException;


  @Override
  int[] countMatching(ProductColumn column, Filter... filters) throws DatabaseException;

  boolean isOpen() throws DatabaseException;


  /**
   * Whole-table operations such as this one, clearTable, replaceText and tableExists select tables
   * through the TableName enum rather than raw strings.
   */
  void loadTable(TableName table) throws DatabaseException;

  void setItemState(int recordId, int state, boolean updateDate) throws DatabaseException;

  /**
   * Returns the app's own Cursor2 rather than an android Cursor, as getMelviLixElements,
   * getDatabaseFile and queryLogTypeDefs also do.
   */
  Cursor2 queryImages(Filter... filters) throws DatabaseException;

  long getLastInsertId();

  void updateProductStock(int productId, Decimal soldAmount, Decimal soldValue, Decimal stockAmount, Decimal stockBlocked) throws DatabaseException;

  int getCustomerCount(String sql) throws DatabaseException;

  void writeShopInfo(FiscalSettings settings);

  FiscalSettings readShopInfo() throws DatabaseException;

  /**
   * Uses PriceRuleColumn constants for the column list and the sort key, in the same pattern as
   * queryProducts and queryCustomers.
   */
  Cursor queryPriceRules(PriceRuleColumn[] columns,
                         PriceRuleColumn orderBy,
                         boolean ascending,
                         Filter... filters) throws DatabaseException;

  String readString(String barcode, int productId) throws DatabaseException;

  ArrayList<Integer> getRecordIds(String advanceId) throws DatabaseException;

  Receipt getDocumentFor(int minor, int lite) throws DatabaseException;


  void updateCustomerCard(CalendarDate xashDate, ProgressDialogReporter progressReporter) throws DatabaseException;

  String findProductNameByBarcode(String prodCode, boolean exactMatch) throws DatabaseException;

  void saveItem(Product prod, boolean isNewItem) throws DatabaseException;

  CalendarDate findDate(String barcode) throws DatabaseException;

  void deactivateReceipt(int oldRow, int newRow) throws DatabaseException;

  void deleteOfflineCoupons() throws DatabaseException;

  void replaceText(TableName tableName,
                   String matchedText,
                   String newText) throws DatabaseException;

  Cursor getCursor(Filter... filters) throws DatabaseException;

  String formatRange(int invDescrNo, int lastDocNum);

  /**
   * Accepts several tables in one call through varargs.
   */
  boolean tableExists(TableName... tables) throws DatabaseException;

  Cursor queryColumns(ProductColumn column,
                      boolean withVisible,
                      Filter... filters) throws DatabaseException;

  void reloadAll() throws DatabaseException;

  Cursor queryCursor(Filter... filters) throws DatabaseException;

  Product findOneByName(String externalId);

  /**
   * Declares CustomerException besides DatabaseException. The boxed default id may be passed as
   * null.
   */
  Integer getOrCreateId(String key, Integer defaultId) throws CustomerException, DatabaseException;

  VatRateList getVatRates(boolean withActiveRatesOnly,
                          boolean withInactiveRatesOnly,
                          boolean countSelectedOnly) throws DatabaseException;

  void setPaymentState(int receiptId, int posId, boolean active) throws DatabaseException;

  void setFlag(int fractionId, boolean active) throws DatabaseException;

  int countQuery(Filter... filters);

  void setLineState(int receiptId, int posId, int extType, boolean touch) throws DatabaseException;

  CustomerList getOperators(boolean filterActive, boolean strictMode, boolean sortable) throws DatabaseException;

  void addDocumentRelation(int receiptId, int posId, int receiptId2, int posId2, DocumentRelationType type) throws DatabaseException;

  void updateDocument(Receipt receipt) throws DatabaseException;

  void updateReceiptLastUpdate(int posId, int receiptId, CalendarDate lastUpdate) throws DatabaseException;

  /**
   * Single-argument overload, which Java picks over the varargs clearTable whenever only a table
   * is supplied.
   */
  void clearTable(TableName table) throws DatabaseException;

  Decimal getSoldQuantity(int productId) throws DatabaseException;

  void writeTriple(String key1, String key2, String value);

  Cursor localQuery(final Filter... filters) throws DatabaseException;

  Pair<Integer, Integer> getDateRange(Filter... filters) throws DatabaseException;

  void updateProductExternalId(int id, String text) throws DatabaseException;

  void setLabel(int id, String label) throws DatabaseException;

  int countByType(DocumentType type) throws DatabaseException;

  int countByTerminal(FiscalReport report) throws DatabaseException;

  /** Saves a daily report read from the fiscal memory (FiscalReportECopy); returns its ReportId. */
  int saveFiscalReportECopy(Struct copy, int posId) throws DatabaseException;

  /**
   * The Filter array comes first because only the last parameter may be varargs, and here that is
   * the ProductColumn list. Besides DatabaseException, this method also declares
   * QueryBuildException.
   */
  Product queryJoined(Filter[] filters, ProductColumn... columns) throws DatabaseException, QueryBuildException;

  CountryList getCountries(Filter... filters) throws DatabaseException;

  void saveDocument(PaymentForm document, boolean update, boolean replaceExisting) throws DatabaseException;

  SmsReceipt loadSmsReceipt(int stockId) throws DatabaseException;

  ProductCatalog getBarcodeFormats(boolean minor, boolean lite, boolean start) throws DatabaseException;

  PosCoupon findDrsCouponByCode(String code);

  CodeDefinitionList getCodeDefinitions(boolean minor, boolean lite) throws DatabaseException;

  /**
   * Overload of countReceipts keyed by date and DocumentType. The trailing int varargs may be left
   * empty.
   */
  int countReceipts(CalendarDate date, boolean localReceipts, DocumentType type, int ...extType) throws DatabaseException;

  ProductItemList loadReceiptItem(int packageId) throws DatabaseException;

  CardFormatList getCardFormats(boolean truncate, boolean reset, boolean moveToTop) throws DatabaseException;

  void saveRecord(Store store, boolean forceInsert) throws DatabaseException;

  ArrayList<Integer> getDepositIds(DescriptionType type, String customerExtId) throws DatabaseException;

  ItemCollection loadDocumentLines(int productId, boolean includeDefault) throws DatabaseException;

  /**
   * Any number of shift ids, including none, can be passed.
   */
  Struct getShiftSummary(int... shiftIds) throws DatabaseException;

  PosCoupon findFreeDrsCoupon() throws DatabaseException;

  GastroTransitionList getGastroTransitionList() throws DatabaseException;

  /**
   * Overload of updateReceiptPrinterStatus whose last parameter is a boolean and which declares
   * DatabaseException. Java picks between the two overloads at compile time by the type of that
   * last argument.
   */
  void updateReceiptPrinterStatus(int receiptId, int dbPosId, Receipt.FiscalStatus newStatus, int printerNumber, int printOff, boolean updateReportNumber) throws DatabaseException;

  FractionRecord findFractionByExternalId(int id) throws DatabaseException;

  CustomerCardList getPaymentForms(boolean useCache, boolean filterActive, boolean filterSale) throws DatabaseException;

  void saveDocFormatNumber(ColumnDef columnDef) throws DatabaseException;

  PromoRules[] getPriceLevels(int[] types);

  Cursor2 getMelviLixElements(int melviLixId) throws DatabaseException;

  PackagingRecord findPackagingByEan(String ean, boolean isActive, boolean isBranch) throws DatabaseException;

  Struct loadItemRelatedInfo(int receiptItemId) throws DatabaseException;

  List<Image2> getRelatedImages(int relationId);

  Table getReceiptPointsStats(Receipt receipt) throws DatabaseException;

  Barcode buildQuery(int productId, String code) throws DatabaseException;


  ProductGroupList2 getProductGroupTree(boolean useCache, boolean hideHiddenOnBiller, boolean includeActive, boolean includeInactive, boolean withItemCount) throws DatabaseException;

  void saveDocumentTotal(GastroTransitionList gastroTransitions) throws DatabaseException;

  Coupon makePriceRule(PointsRule rule, String path);

  FiscalReport getFiscalReport(int fiscalReportNumber, int posId) throws DatabaseException;

  MaterialList findFractionsByName(String posId) throws DatabaseException;

  /**
   * Overload of saveRecord for OperatorProfile. The Store overload above is chosen when a Store is
   * passed.
   */
  void saveRecord(OperatorProfile profile, boolean insertMode) throws DatabaseException;

  /**
   * Overload whose last parameter is an int and which has no throws clause. A boolean final
   * argument selects the other overload instead.
   */
  void updateReceiptPrinterStatus(int receiptId, int posId, Receipt.FiscalStatus status, int printerNumber, int printoutNumber, int printerReportNumber);


  Struct getPaymentSummary() throws DatabaseException;

  int countByCategory(SqlRecord record, boolean preserveId) throws DatabaseException;

  PromoRules getPromoRule(Integer ruleId);

  /**
   * Overload of saveReceipt for Currency2, which returns nothing. The Receipt overload that
   * follows returns an id.
   */
  void saveReceipt(Currency2 currency2, boolean preserveId) throws DatabaseException;

  /** Saves the document with its lines and payments; returns its ReceiptId. */
  int saveReceipt(Receipt receipt, boolean transact) throws DatabaseException;

  Cursor2 getDatabaseFile() throws DatabaseException;

  MelviLix loadMelviLix(int productId, Product product) throws DatabaseException;

  Cursor queryUnsent(boolean onlyCashRegister, boolean onlyFiscal, boolean cashbox) throws DatabaseException;

  /**
   * Filters here are QueryFilter rather than the Filter type that most other queries take.
   */
  ReceiptHeaderList getReceiptHeaders(QueryFilter... filters) throws DatabaseException;

  CodeList getStores() throws DatabaseException;

  ItemList getIngredients(int i, int type, boolean b) throws DatabaseException;

  ColumnDef getDocNumberFormat(DocumentType docType, int number) throws DatabaseException;

  MaterialList getDrsFractions(boolean creating, boolean allIfEmpty) throws DatabaseException;

  List<OperatorShift> listAll() throws DatabaseException;

  void addDocumentLine(int invDescrNo, int lastDocNum, ReceiptItem item, String gastroAttributes) throws DatabaseException;

  FractionRecord findFractionByCode(String code) throws DatabaseException;

  CustomerCard findProfile(String barcode) throws DatabaseException;

  ReceiptList getRelatedDocs(int invDescrNo, int lastDocNum, DocumentRelationType DocRelType) throws DatabaseException;

  ProductGroupList getPhrases(boolean useCache, boolean strictMode, boolean sortable, String text, Phrase.PhraseType... types) throws DatabaseException;

  ArrayList<ProductGroup> getProductGroupsByNames(List<String> names);

  DocNumberList getPosNumberFormats(Filter... filters) throws DatabaseException;

  void saveProductGroup(ProductGroup group, boolean keepId) throws DatabaseException;

  PosList getPosList() throws DatabaseException;

  ArrayList<ProductGroup> getProductGroupsByExternalIds(List<String> externalIds);

  void putEntry(int productId, ItemCollection barcodes);

  void saveConfig(Barcode barcode) throws DatabaseException;

  FractionRecord findFractionByExtId(int extId) throws DatabaseException;

  void saveNote(ProductPackage productPackage) throws DatabaseException;

  int countByItem(SmsReceipt receipt) throws DatabaseException;

  PromoRules[] getAllPriceLevels();

  Cursor2 queryLogTypeDefs(int categoryId, boolean flag) throws DatabaseException;

  CodeItemList getOperatorProfiles() throws DatabaseException;

  void saveVatRateLetters(Table data) throws DatabaseException;

  OperatorShift loadShift(int shiftId) throws DatabaseException;

  List<Receipt> listRelated(int documentId, int posId, DocumentRelationType relationType) throws DatabaseException;

  void clearDrsFractionGroups() throws DatabaseException;

  Cursor queryCouponsCursor(Filter... args) throws DatabaseException;

  /**
   * Names the stored tables. Each constant passes a key-column name to the constructor, and many
   * constants pass an empty one.
   */
  public static enum TableName {
    Config(""),
    Pos("PosId"),
    PosGroup("PosGroupId"),
    Operator("OperatorId"),
    OperatorConfig(""),
    OperatorProfile("ProfileId"),
    Barcode(""),
    ProductDescription(""),
    Product("ProductId"),
    ProductGroup("GroupId"),
    VatRate("VatRateId"),
    VatRateLtr(""),
    UnitName("UnitNameId"),
    ReceiptDescription(""),
    ReceiptItem(""),
    ReceiptItemIndex(""),
    ReceiptItemRule(""),
    ReceiptCurrency(""),
    ReceiptPayment(""),
    ReceiptPaymentBon(""),
    ReceiptVat(""),
    ReceiptPoints(""),
    ReceiptPointsParam(""),
    Receipt(""),
    ReceiptToReceipt(""),
    PaymentPlan(""),
    GastroElement(""),
    GastroElementList(""),
    ProductGroupTree(""),
    PosDocCounter(""),
    FiscalReportVat(""),
    FiscalReport(""),
    OperatorShift("ShiftId"),
    Currency(""),
    PaymentForm(""),
    BarcodeFormat(""),
    ProfileConfig(""),
    Customer(""),
    CustomerDescription(""),
    FiscalReportECopy("ReportId"),
    GastroTransition(""),
    CustomerCardFormat("CustomerCardFormatId"),
    DiscountLevel("LevelNumber"),
    DiscountDefined("DiscountDefinedId"),
    Country("CountryId"),
    RadDiscountDefinition(""),
    Store(""),
    Stock(""),
    CustomerCard(""),
    CustomerAccount(""),
    PointsRule(""),
    PointsRuleParam(""),
    PointsRuleProduct(""),
    PointsRuleProductCode(""),
    Image(""),
    ImageParam(""),
    ImageRelation(""),
    Phrase("PhraseId"),
    LogTypeDef("TypeId"),
    LogOperation("OperationId"),
    LogValChangeNum("ValChangeId"),
    /**
     * LogValChangeTxt names the same key column as LogValChangeNum, so key-column names are not
     * unique across constants.
     */
    LogValChangeTxt("ValChangeId"),
    CodeDefinition("CodeDefId"),
    CodeDefinitionElement(""),
    ProdOpak(""),
    FrakcjaDRS("FrakId"),
    PosOpakDRS("PosOpakId"),
    PosDaneOpakDRS(""),
    PosKuponDRS("PosKuponId"),
    LotControlProfile("LotProfileId"),
    PosNumDok(""),
    Ingredient("");

    /**
     * Key-column name fixed per constant at construction, for example ProductId for Product and
     * LevelNumber for DiscountLevel.
     */
    private final String idColumn;

    private TableName(String s)
    {
        this.idColumn = s;
    }

  } // TableName

  /**
   * Maps stored document-type integers to constants. Each constant also carries an optional
   * default relation and a ResourceIds2 id. Values are not contiguous: they run 1 to 46 with gaps,
   * then from 1001 and from 5001, with 9999 for dtUnknown.
   */
  public static enum DocumentType {
    dtReceipt(1, DocumentRelationType.rtr16_receiptToFrozen, ResourceIds2.docReceipt),
    dtCashIn(3, null, ResourceIds2.docCashIn),
    dtCashOut(4, null, ResourceIds2.docCashOut),
    dtDocumentOnOpen(5, null, ResourceIds2.docOther),
    dtDocumentOnClose(6, null, ResourceIds2.docOther),
    dtReturnToReceipt(8, DocumentRelationType.rtr02_refundToReciept, ResourceIds2.docReturn),
    dtInvoiceFromReceipt(9, DocumentRelationType.rtr01_invoiceToReceipt, ResourceIds2.docInvoiceFromReceipt),
    dtFormula(10, DocumentRelationType.rtr04_formulaToReceipt, ResourceIds2.docOther),
    dtReceiptExternalRelease(13, null, ResourceIds2.docOther),
    dtFrozenReceipt(20, null, ResourceIds2.docFrozenReceipt),
    dtInvoice(29, DocumentRelationType.rtr17_invoiceToFrozen, ResourceIds2.docInvoice),
    dtInvoiceCorrection(30, DocumentRelationType.rtr21_invoiceCorrectionToInvoice, ResourceIds2.docInvoiceCorrection),
    dtDocumentOnCloseGroup(32, null, ResourceIds2.docOther),
    dtOrderFromCustomer(33, null, ResourceIds2.docOther),
    dtFrozenInventory(36, null, ResourceIds2.docOther),
    dtDRSCouponIssue(44, null, ResourceIds2.docOther),
    dtDRSPackBag(45, null, ResourceIds2.docOther),
    dtDRSPackBagEvent(46, DocumentRelationType.rtr33_DRSPackBagEventToPackBag, ResourceIds2.docOther),
    dtDeliveryExternal(1001, null, ResourceIds2.docDeliveryExternal),
    dtOrderInternal(1003, null, ResourceIds2.docOther),
    dtInventory(1005, null, ResourceIds2.docOther),
    dtReturnToSupplier(1010, null, ResourceIds2.docOther),
    dtOrderExternal(1012, null, ResourceIds2.docOther),
    dtWZ(1015, null, ResourceIds2.docOther),
    dtReturnablePackaging(1016, null, ResourceIds2.docOther),
    dtRW(1021, null, ResourceIds2.docOther),
    dtBO(1022, null, ResourceIds2.docOther),
    dtMW(1023, null, ResourceIds2.docOther),
    dtReceiptAdvance(1025, null, ResourceIds2.docOther),
    dtMP(1026, null, ResourceIds2.docOther),
    dtPW(1027, null, ResourceIds2.docOther),
    dtMMW(1028, null, ResourceIds2.docOther),
    dtMMP(1029, null, ResourceIds2.docOther),
    dtReturnFromCustomer(1031, null, ResourceIds2.docOther),
    dtInventData(1156, null, ResourceIds2.docOther),
    dtSms(5001, null, ResourceIds2.docOther),
    dtKitchenOrder(5010, null, ResourceIds2.docOther),
    dtLocation(5020, null, ResourceIds2.docOther),
    dtLocalEditCompletion(5021, null, ResourceIds2.docOther),
    dtUnknown(9999, null, ResourceIds2.docOther);

    private final int value;
    /**
     * Null for every constant except seven: dtReceipt, dtReturnToReceipt, dtInvoiceFromReceipt,
     * dtFormula, dtInvoice, dtInvoiceCorrection and dtDRSPackBagEvent.
     */
    private final DocumentRelationType relation;
    /**
     * Holds the third constructor argument, a ResourceIds2 id. Many types share docOther, so this
     * value does not identify a type uniquely.
     */
    private final int flags;

    private DocumentType(int i, DocumentRelationType f, int j)
    {
        this.value = i;
        this.relation = f;
        this.flags = j;
    }

    /**
     * Linear scan of values() that returns the first equal value. No two constants share a value,
     * so any match is unique. For example, 29 gives dtInvoice, while 2, which no constant uses,
     * gives dtUnknown. A stored 9999 also yields dtUnknown, so it cannot be told apart from an
     * unrecognised code.
     */
    public static DocumentType fromValue(int i)
    {
      for (DocumentType val : values())
        if (val.value == i)
          return val;
      return dtUnknown;
    }

    /**
     * Compares by identity, which is exact for enum constants. A null array or an empty array
     * returns false, and null elements never match.
     */
    public boolean isOneOf(DocumentType... types)
    {
      if (types == null)
        return false;
      for (DocumentType type : types)
        if (type == this)
          return true;
      return false;
    }

    /**
     * Returns the ResourceIds2 id stored as flags, not a bit mask.
     */
    public int getFlags()
    {
      return flags;
    }

    /**
     * Callers must handle null, which is what most types return.
     */
    public DocumentRelationType getRelation()
    {
      return relation;
    }

    /**
     * Because values are unique, fromValue(t.getValue()) returns t for every constant.
     */
    public int getValue()
    {
      return value;
    }
  } // DocumentType

  /**
   * Payment kinds with contiguous stored values 0 to 6, each paired with a ResourceIds2 id.
   */
  public static enum PaymentType
  {
    pt00_Cash(0, ResourceIds2.paymentCash),
    pt01_Credit(1, ResourceIds2.paymentCredit),
    pt02_Card(2, ResourceIds2.paymentCard),
    pt03_Check(3, ResourceIds2.paymentCheck),
    pt04_Coupon(4, ResourceIds2.paymentCoupon),
    pt05_Moneytransfer(5, ResourceIds2.paymentTransfer),
    pt06_Other(6, ResourceIds2.paymentOther);

    private final int value;
    /**
     * Holds the second constructor argument, a ResourceIds2 id such as paymentCash.
     */
    private final int dbCode;

    private PaymentType(int i, int j)
    {
      value = i;
      dbCode = j;
    }

    /**
     * An unmatched code such as 7 or -1 falls back to pt00_Cash, so an unknown stored payment code
     * reads as cash.
     */
    public static PaymentType fromValue(int i)
    {
      for (PaymentType val : values())
        if (val.value == i)
          return val;
      return pt00_Cash;
    }

    public int getDbCode()
    {
      return dbCode;
    }

    public int getValue()
    {
      return value;
    }
  }

  /**
   * Order states with stored values 0 to 8. Each state carries a label resource id and a text
   * resource id.
   */
  public static enum OrderStatus {
    os0_Waiting(0, ResourceIds2.orderWaitingLabel, ResourceIds2.orderWaitingText),
    os1_Rejected(1, ResourceIds2.orderRejectedLabel, ResourceIds2.orderRejectedText),
    os2_Accepted(2, ResourceIds2.orderAcceptedLabel, ResourceIds2.orderAcceptedText),
    os3_InProgress(3, ResourceIds2.orderInProgressLabel, ResourceIds2.orderInProgressText),
    os4_PartiallyCompleted(4, ResourceIds2.orderPartiallyCompletedLabel, ResourceIds2.orderPartiallyCompletedText),
    os5_Completed(5, ResourceIds2.orderCompletedLabel, ResourceIds2.orderCompletedText),
    os6_Prepared(6, ResourceIds2.orderPreparedLabel, ResourceIds2.orderPreparedText),
    os7_CompletedPDFEmail(7, ResourceIds2.orderCompletedPdfEmailLabel, ResourceIds2.orderCompletedPdfEmailText),
    os8_Unconfirmed(8, ResourceIds2.orderUnconfirmedLabel, ResourceIds2.orderUnconfirmedText);

    private final int value;
    private final int labelResId;
    /**
     * Holds the third constructor argument, the ...Text resource id of the state, which
     * getDoneStatus returns.
     */
    private final int doneStatus;

    private OrderStatus(int i, int j, int k)
    {
      value = i;
      labelResId = j;
      doneStatus = k;
    }

    /**
     * An unmatched value such as 9 falls back to os0_Waiting.
     */
    public static OrderStatus fromValue(int i)
    {
      for (OrderStatus val : values())
        if (val.value == i)
          return val;
      return os0_Waiting;
    }

    public int getDoneStatus()
    {
      return doneStatus;
    }

    public int getValue()
    {
      return value;
    }
  } // OrderStatus

  /**
   * Pairs each coupon service identifier with the text returned by getDisplayName.
   */
  public static enum CouponService {
    none("", "Brak"),
    demo("DEMCouponsPmtService", "Bony Demo"),
    pcl("PelnoZaPmtService", "PC-Loyalty"),
    pcl_Points("PCLPointsPmtService", "PC-Loyalty punkty"),
    drs("DRSCouponsPmtService", "System kaucyjny DRS");

    private final String serviceName;
    private final String displayName;

    private CouponService(String string, String string2)
    {
      serviceName = string;
      displayName = string2;
    }

  /**
   * Exact, case-sensitive String.equals match on the service identifier. Unlike the other
   * converters in this file, it returns null when nothing matches. A null argument also returns
   * null, because equals(null) is false. Callers must null-check the result.
   */
  public static CouponService fromServiceName(String serviceName)
  {
      for (CouponService cs: values()) 
      {
      if (cs.getServiceName().equals(serviceName) )
          return cs;
      }
      return null;
  }
  
    public String getServiceName()
    {
      return serviceName;
    }

    public String getDisplayName()
    {
      return displayName;
    }
  } // CouponService

  /**
   * Relation kinds between two documents, with integer values that have gaps: no constant uses 18,
   * 20, 23 to 26 or 28 to 30. rtrXX_Unknown takes 9999.
   */
  public static enum DocumentRelationType
  {
    rtr00_default(0),
    rtr01_invoiceToReceipt(1),
    rtr02_refundToReciept(2),
    rtr03_cashTransferToRefund(3),
    rtr04_formulaToReceipt(4),
    rtr05_formulaCorrectiveToRefund(5),
    rtr06_reclamationForReceipt(6),
    rtr07_returnForDocument(7),
    rtr08_packagesRotationToReceipt(8),
    rtr09_temporaryDocumentToReceipt(9),
    rtr10_previousVersionToReceipt(10),
    rtr11_safeCloseToOpen(11),
    rtr12_safeInventoryPayIn(12),
    rtr13_safeInventoryPayOut(13),
    rtr14_frozenToFrozen(14),
    rtr15_refundToReclamation(15),
    rtr16_receiptToFrozen(16),
    rtr17_invoiceToFrozen(17),
    rtr19_cashierShiftsGroup(19),
    rtr21_invoiceCorrectionToInvoice(21),
    rtr22_receiptToOrder(22),
    rtr27_documentToDocument(27),
    rtr31_DRSCouponIssueToReceipt(31),
    rtr32_completionToDocument(32),
    rtr33_DRSPackBagEventToPackBag(33),
    rtrXX_Unknown(9999);

    private final int value;

    private DocumentRelationType(int n)
    {
      value = n;
    }

    public int getValue()
    {
      return value;
    }

  }


  /**
   * Kinds of tax identification number, with stored values 0 to 3, 9 and 9999.
   */
  public static enum TaxIdType
  {
    id00_None(0),
    id01_Nip(1),
    id02_Pesel(2),
    id03_Regon(3),
    id09_Other(9),
    id99_Unknown(9999);

    private final int value;

    private TaxIdType(int i)
    {
      value = i;
    }

    /**
     * An unmatched value such as 4 returns id99_Unknown. A stored 9999 maps to the same constant.
     */
    public static TaxIdType fromValue(int i)
    {
      for (TaxIdType val : values())
        if (val.getValue() == i)
          return val;
      return id99_Unknown;
    }

    public int getValue()
    {
      return value;
    }
  }

  /**
   * Product column selectors with no explicit values, so only name and ordinal identify them.
   * Inserting or reordering constants changes their ordinal() values.
   */
  public static enum ProductColumn
  {
    ifAll,
    ifProductId,
    ifName,
    ifAbbrevName,
    ifVatRateId,
    ifUnitNameId,
    ifProductType,
    ifDescription1,
    ifDescription2,
    ifDescription3,
    ifDescription4,
    ifDescription5,
    ifLocation,
    ifPrice1,
    ifPrice2,
    ifPrice3,
    ifPrice4,
    ifPricePurchaseNetto,
    ifGroupId,
    ifPackageId,
    ifDefaultBarcode,
    ifGastroAttribs,
    ifKitchenPrinterNumber,
    ifPriceModifyLevel,
    ifMelviLixElements,
    ifExternalId,
    ifIsActive,
    ifFavorite,
    ifImageLink,
    ifPrecission,
    ifSoldAmount,
    ifSoldValue,
    isStockAmount,
    ifHideOnPos,
    ifZestawJakoReceptura,
    ifOrderByDefaultBarcode,
    ifOrderByDefaultBarcodeAsc,
    ifOrderByDefaultBarcodeDesc,
    ifTangoBarcode,
    ifQuantity,
    ifTotalBrutto,
    ifDishByWeight,
    ifPytacCzyWyslacNaDrukarki,
    ifUnitNameIdForUnitPrice,
    ifPkwiu, ifIndeks, ifKodSklepu, ifNotatka2, ifNotatka4, ifTangoProductName
  };

  /**
   * Column selectors used by queryCustomers for both the column list and the sort key.
   */
  public static enum CustomerColumn
  {
    cfAll,
    cfCustomerId,
    cfName,
    cfNameAbbrev,
    cfNip,
    cfIsActive
  }

  /**
   * Column selectors used by queryPriceRules for both the column list and the sort key.
   */
  public static enum PriceRuleColumn
  {
    prAll,
    prRuleId,
    prName,
    prType,
    prPriority,
    prDate1,
    prDate2,
    prIsActive
  }

    /**
     * Fourteen constants, gtu00 to gtu13. In each one, id and sortOrder are equal and code is the
     * two-digit zero-padded form of id.
     */
    public static enum ModuleCode
  {
    gtu00(0, "00", ResourceIds2.gtu00Label, 0),
    gtu01(1, "01", ResourceIds2.gtu01Label, 1),
    gtu02(2, "02", ResourceIds2.gtu02Label, 2),
    gtu03(3, "03", ResourceIds2.gtu03Label, 3),
    gtu04(4, "04", ResourceIds2.gtu04Label, 4),
    gtu05(5, "05", ResourceIds2.gtu05Label, 5),
    gtu06(6, "06", ResourceIds2.gtu06Label, 6),
    gtu07(7, "07", ResourceIds2.gtu07Label, 7),
    gtu08(8, "08", ResourceIds2.gtu08Label, 8),
    gtu09(9, "09", ResourceIds2.gtu09Label, 9),
    gtu10(10, "10", ResourceIds2.gtu10Label, 10),
    gtu11(11, "11", ResourceIds2.gtu11Label, 11),
    gtu12(12, "12", ResourceIds2.gtu12Label, 12),
    gtu13(13, "13", ResourceIds2.gtu13Label, 13),
  ;

    private final int id;
    private final String code;
    private final int resourceId;
    private final int sortOrder;

    private ModuleCode(int idArg,
                       String codeArg,
                       int resourceIdArg,
                       int sortOrderArg)
    {
      id = idArg;
      code = codeArg;
      resourceId = resourceIdArg;
      sortOrder = sortOrderArg;
    }

    /**
     * Find the enum constant with the given code.
     * @return instance of {@link ModuleCode}
     */
  public static ModuleCode fromCode(String codeArg)
  {
    // An exact match is required, so "07" gives gtu07 but "7" falls back to gtu00. A null code
    // also returns gtu00, since equals(null) is false.
    for (ModuleCode mc : values())
      if (mc.code.equals(codeArg))
        return mc;
    return gtu00;
  }

    /**
     * Matches on sortOrder rather than id, which currently coincide. For example, 13 gives gtu13
     * and 14 gives gtu00. If sortOrder ever differs from id, lookups by id through this method
     * stop matching.
     */
    public static ModuleCode fromValue(int soValue)
    {
      for (ModuleCode val : values())
        if (val.getSortOrder() == soValue)
          return val;
      return gtu00;
    }

    public int getResourceId()
    {
      return resourceId;
    }

    public int getId()
    {
      return id;
    }

    public String getCode()
    {
      return code;
    }

    public int getSortOrder()
    {
      return sortOrder;
    }
  }

    /**
     * Two boolean properties, enabled and visible, each with a getter and a setter.
     */
    public static interface ToggleHolder {
      
    /**
     * @return the enabled
     */
    public boolean isEnabled();


    /**
     * @param enabled the enabled to set
     */
    public void setEnabled(boolean enabled);


    /**
     * @return the visible
     */
    public boolean isVisible();


    /**
     * @param visible the visible to set
     */
    public void setVisible(boolean visible);
  }

} // interface PosDatabase
