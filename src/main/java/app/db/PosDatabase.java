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
import app.catalog.CurrencyEntry;
import app.catalog.CurrencyList;
import app.catalog.Customer;
import app.catalog.CustomerCard;
import app.catalog.CustomerCardList;
import app.catalog.CustomerList;
import app.catalog.DiscountDefined;
import app.catalog.DiscountDefinedList;
import app.catalog.DiscountLevel;
import app.catalog.DiscountLevelList;
import app.catalog.DocCounter;
import app.catalog.FractionRecord;
import app.catalog.GastroTransitionList;
import app.catalog.GroupTree;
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
import app.catalog.PosConfig;
import app.catalog.PosCoupon;
import app.catalog.Product;
import app.catalog.ProductCatalog;
import app.catalog.ProductGroup;
import app.catalog.ProductGroupList;
import app.catalog.ProductList;
import app.catalog.ProductPackage;
import app.catalog.StockList;
import app.catalog.Store;
import app.catalog.UnitName;
import app.catalog.VatRate;
import app.catalog.VatRateList;
import app.coupon.CouponList;
import app.coupon.CouponRedemption;
import app.coupon.CouponSet;
import app.customer.CustomerException;
import app.filter.Filter;
import app.receipt.CashReceipt;
import app.receipt.CheckSession;
import app.receipt.DescriptionType;
import app.receipt.FiscalReport;
import app.receipt.OperatorShift;
import app.receipt.Receipt;
import app.receipt.ReceiptHeaderList;
import app.receipt.ReceiptItem;
import app.receipt.ReceiptList;
import app.report.Report;
import app.resources.Resources2;
import app.tax.TaxRate;
import datetime.CalendarDate;
import decimal.Decimal;
import fiscal.settings.FiscalSettings;
import ui.progress.ProgressDialogReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface PosDatabase
    extends TypeProvider
{
  /**
   * Sets one boolean flag on a single receipt item; the item is addressed by its receipt id
   * together with its item id.
   */
  void setItemFlag(int receiptId, int itemId, boolean flag) throws DatabaseException;

  void saveProductGroup(ProductGroup group, boolean isNew, boolean notify) throws DatabaseException;

  void setReceiptOperator(int receiptId, int operatorId) throws DatabaseException;

  int insertCashReceipt(CashReceipt receipt) throws DatabaseException;

  HashMap<ProductColumn, String> getProductFields(int productId);

  ArrayList<Integer> listReceiptIds(Filter... filters) throws DatabaseException;

  OperatorList getOperatorList(boolean onlyActive,
                               boolean onlyLoggedIn,
                               boolean countSelectedOnly) throws DatabaseException;

  FiscalReport getFiscalReport(int reportId) throws DatabaseException;

  int findProductId(String code) throws DatabaseException;

  ArrayList<Integer> listDocumentIds(CalendarDate date, DocumentType[] types) throws DatabaseException;

  /**
   * Opens a transaction. A caller is expected to finish with commitTransaction or
   * rollbackTransaction and then endTransaction.
   */
  void beginTransaction() throws DatabaseException;

  ArrayList<Integer> listDocumentIdsByStatus(CalendarDate date, boolean excluded, DocumentType[] types, int... statuses);

  ArrayList<Integer> listReceiptIdsFrom(CalendarDate date) throws DatabaseException;

  DiscountDefinedList getDiscountsList(boolean operatorFilter,
                                       boolean setFullValue,
                                       boolean countSelectedOnly) throws DatabaseException;

  /**
   * Returns the next document number for the given POS and document type. The increment and save
   * switches decide whether the counter moves and whether the change is stored.
   */
  int getNextDocNumber(int posId, DocumentType type, boolean increment, boolean save) throws DatabaseException;

  void saveProducts(ArrayList<Product> products, boolean notify) throws DatabaseException;

  GastroTransitionList getGastroTransitions(boolean onlyActive,
                                            boolean onlyVisible,
                                            boolean countSelectedOnly) throws DatabaseException;

  void clearCache();

  void saveCountry(Country country, boolean isNew) throws DatabaseException;

  PaymentForm findPaymentForm(String name);

  CodeList getCodeList(boolean onlyActive, boolean countSelectedOnly) throws DatabaseException;

  void deleteRecords(TableName table, Filter... filters) throws DatabaseException;

  DiscountLevelList getDiscountLevels(boolean onlyActive,
                                      boolean onlyVisible,
                                      boolean countSelectedOnly) throws DatabaseException;

  Receipt getReceipt(int receiptId, int posId) throws DatabaseException;

  Receipt getReceiptWithItems(int receiptId, int posId) throws DatabaseException;

  List<String> listRelatedNumbers(int receiptId, DocumentRelationType relation);

  int countReceipts(Filter[] filters) throws DatabaseException;

  void saveCustomer(Customer customer) throws DatabaseException;

  int countDocuments(CalendarDate date, boolean excluded, DocumentType type, int... statuses) throws DatabaseException;

  void saveOperator(Operator operator, boolean isNew) throws DatabaseException;

  Cursor queryReceipts(Filter... filters) throws DatabaseException;

  int getVersion() throws DatabaseException;

  void setReceiptCustomer(int receiptId, int customerId) throws DatabaseException;

  Customer getCustomerByCard(String cardNumber) throws CustomerException, DatabaseException;

  String getConfigValue(String key, String defaultValue);

  void deleteReceiptsBefore(CalendarDate date, boolean onlyClosed) throws DatabaseException;

  String getReceiptNumber(int receiptId) throws DatabaseException;

  ProductList getProductsInGroup(int groupId) throws DatabaseException;

  Integer[] getGroupProductIds(int groupId, boolean recursive) throws DatabaseException;

  void saveReceiptDescriptions(int receiptId, int itemId, String text, SparseArray<String> descriptions) throws DatabaseException;

  CashReceipt getCashReceipt(int id) throws DatabaseException;

  void setReceiptDescription(int receiptId, int type, String text, boolean append);

  void setOperatorConfig(int operatorId, String key, int value);

  void setReceiptStatus(int receiptId, int status) throws DatabaseException;

  CurrencyList getCurrencies(boolean onlyActive,
                             boolean onlyVisible,
                             boolean countSelectedOnly) throws DatabaseException;

  void setConfigValue(String key, String value);

  int countDocumentsOfType(DocumentType type, int posId) throws DatabaseException;

  void saveDiscountDefined(DiscountDefined discount, boolean isNew) throws DatabaseException;

  ArrayList<Integer> findSessionReceipts(CheckSession session, String text) throws DatabaseException;

  void saveUnitName(UnitName unitName, boolean isNew) throws DatabaseException;

  OperatorProfile getOperatorProfile(int profileId, boolean withConfig) throws DatabaseException;

  CouponSet getCouponSet(int... receiptIds) throws DatabaseException;

  PaymentForm getDefaultPaymentForm() throws DatabaseException;

  void deleteReceipt(int receiptId) throws DatabaseException;

  Cursor queryProductsInGroup(int groupId, ProductColumn orderBy, boolean ascending, int limit) throws DatabaseException;

  int saveReceipt(Receipt receipt) throws DatabaseException;

  CouponList getCouponList(Filter... filters) throws DatabaseException;

  int getLastDocNumber(DocumentType type, Integer posId) throws DatabaseException;

  Integer[] findProductIdsByBarcode(String barcode) throws DatabaseException;

  String getOperatorName(int operatorId) throws DatabaseException;

  PosConfig getPosConfig() throws DatabaseException;

  void deleteReceiptItem(int receiptId, int itemId) throws DatabaseException;

  void updateReceiptState(int receiptId, int posId, Receipt.State state, int operatorId, int shiftId, boolean commit) throws DatabaseException;

  /**
   * Returns a pair of integers taken from the records the filters match.
   */
  Pair<Integer, Integer> getIdRange(Filter... filters) throws DatabaseException;

  Cursor queryProducts(ProductColumn[] columns,
                       ProductColumn orderBy,
                       boolean ascending,
                       boolean distinct,
                       Filter... filters) throws DatabaseException;

  ProductGroupList getProductGroupList(boolean onlyActive,
                                       boolean setFullValue,
                                       boolean dictionaryCall) throws DatabaseException;

  void logValueChange(int typeId, int operationId, int recordId, String value);

  void commitTransaction() throws DatabaseException;

  Cursor queryAllProducts() throws DatabaseException;

  /**
   * Declares no checked exception, unlike commit and rollback, so it can be called from a finally
   * block without extra handling.
   */
  void endTransaction();

  Customer getCustomer(int customerId, boolean withCards) throws DatabaseException;

  Phrase getPhrase(int phraseId) throws DatabaseException;

  Cursor queryCustomers(CustomerColumn[] columns,
                        CustomerColumn orderBy,
                        boolean ascending,
                        Filter... filters) throws DatabaseException;

  void setProductGroup(int productId, int groupId) throws DatabaseException;

  ArrayList<Integer> listProductIds(Filter... filters);

  void setProductImage(int productId, String imageLink) throws DatabaseException;

  int getMaxReceiptId() throws DatabaseException;

  void updateStock(SparseIntArray amounts) throws DatabaseException;

  void saveDocCounter(DocCounter counter) throws DatabaseException;

  CodeItemList getCodeItems(boolean onlyActive,
                            boolean onlyVisible,
                            boolean countSelectedOnly) throws DatabaseException;

  TaxRate[] getTaxRates(int[] ids);

  CouponList getCouponListForReceipt(int receiptId) throws DatabaseException;

  Barcode findBarcode(String code, boolean onlyActive, boolean withProduct) throws DatabaseException;

  int saveOperatorShift(OperatorShift shift) throws DatabaseException;

  Map<String, String> getConfigGroup(String prefix) throws DatabaseException;

  CalendarDate getLastReceiptDate() throws DatabaseException;

  void rollbackTransaction() throws DatabaseException;

  CouponSet getCouponSetForReceipt(int receiptId) throws DatabaseException;

  void truncateTables() throws DatabaseException;

  List<Ingredient> getIngredients(int productId);

  CouponRedemption getCouponRedemption(Receipt receipt) throws DatabaseException;

  List<String> listRelatedPosNumbers(int receiptId, int posId, DocumentRelationType relation);

  CalendarDate getFirstReceiptDate();

  Cursor queryByDate(Filter... filters) throws DatabaseException;

  ProductCatalog getProductCatalog(boolean onlyActive,
                                   boolean onlyVisible,
                                   boolean withGroups,
                                   boolean withPrices,
                                   boolean countSelectedOnly) throws DatabaseException;

  void savePosConfig(PosConfig config) throws DatabaseException;

  Cursor queryAllCustomers() throws DatabaseException;

  Report buildReport(CodeDefinition definition, String code);

  void setDocNumber(DocumentType type, int posId, int number) throws DatabaseException;

  FiscalSettings getFiscalSettings();

  Phrase findPhrase(String text) throws DatabaseException;

  CashReceipt getCashReceiptForShift(int shiftId) throws DatabaseException;

  void addReceiptDescription(int receiptId, int itemId, String text, int type) throws DatabaseException;

  void reset();

  List<PackagingRecord> getPackagingByCodes(List<String> codes);

  int saveCouponSet(CouponSet coupons, int receiptId) throws DatabaseException;

  List<Receipt> getRelatedReceipts(int receiptId, int posId, DocumentRelationType relation) throws DatabaseException;

  @Override
  Product getProduct(int productId, ProductColumn... columns) throws DatabaseException;

  void updateProducts(List<Product> products, boolean notify) throws DatabaseException;

  OperatorShift getOperatorShift(int shiftId, int operatorId) throws DatabaseException;

  CardFormatList findCardFormats(String code) throws DatabaseException;

  void removeConfigValue(String key);

  MaterialList getMaterialList(Filter... filters) throws DatabaseException;

  void saveVatRate(VatRate rate, boolean isNew) throws DatabaseException;

  /**
   * Unlike updateReceiptState, this takes an int flags argument where that one takes a commit
   * boolean, and it declares no DatabaseException.
   */
  void setReceiptState(int receiptId, int posId, Receipt.State state, int operatorId, int shiftId, int flags);

  void dispose();

  @Override
  ProductList getProducts(ProductColumn[] columns,
                          ProductColumn orderBy,
                          boolean ascending,
                          Filter... filters) throws DatabaseException;

  int getProductCount() throws DatabaseException;

  CouponSet getPendingCoupons() throws DatabaseException;

  int saveFraction(FractionRecord fraction, boolean isNew);

  TaxRate getTaxRate(Integer id);

  void saveDiscountLevel(DiscountLevel level, boolean isNew) throws DatabaseException;

  void runScript(String script) throws DatabaseException;

  Operator getOperator(int operatorId);

  CouponList getAllCoupons() throws DatabaseException;

  ProductPackage getProductPackage(int packageId, Product product) throws DatabaseException;

  int getProductGroupId(int productId) throws DatabaseException;

  Cursor queryOperators(boolean onlyActive,
                        boolean onlyLoggedIn,
                        boolean countSelectedOnly) throws DatabaseException;

  @Override
  int[] countMatching(ProductColumn column, Filter... filters) throws DatabaseException;

  ReceiptList getReceiptList(QueryField... fields) throws DatabaseException;

  CustomerCardList getCustomerCards() throws DatabaseException;

  boolean isEmpty() throws DatabaseException;

  @Override
  Product findProduct(String code, boolean byBarcode, ProductColumn... columns);

  void loadTable(TableName table) throws DatabaseException;

  void setItemSent(int receiptId, int itemId, boolean sent) throws DatabaseException;

  Cursor queryImages(Filter... filters) throws DatabaseException;

  long getLastInsertId();

  void setReceiptTotals(int receiptId, Decimal net, Decimal vat, Decimal gross, Decimal discount) throws DatabaseException;

  int getCustomerIdByNip(String nip) throws DatabaseException;

  void setFiscalSettings(FiscalSettings settings);

  Cursor queryPriceRules(PriceRuleColumn[] columns,
                         PriceRuleColumn orderBy,
                         boolean ascending,
                         Filter... filters) throws DatabaseException;

  String getProfileConfigValue(String key, int profileId) throws DatabaseException;

  ArrayList<Integer> findReceiptIdsByNumber(String number) throws DatabaseException;

  PosCoupon getPosCoupon(int couponId, int posId, boolean withData) throws DatabaseException;

  DocCounter getDocCounter(DocumentType type, int posId) throws DatabaseException;

  Receipt findReceipt(int receiptId, int posId);

  CardFormatList getCardFormats(boolean typeProduct, boolean typeCard) throws DatabaseException;

  void deleteDataBefore(CalendarDate date, ProgressDialogReporter progress) throws DatabaseException;

  List<CashReceipt> getCashReceipts() throws DatabaseException;

  String getTranslation(String key, boolean useDefault) throws DatabaseException;

  void saveItemDescription(int receiptId, int itemId, DescriptionType type, String text) throws DatabaseException;

  void saveProduct(Product product, boolean isNew) throws DatabaseException;

  CalendarDate getDateValue(String key) throws DatabaseException;

  PointsRule getPointsRule(int ruleId) throws DatabaseException;

  void setReceiptShift(int receiptId, int shiftId) throws DatabaseException;

  void vacuum() throws DatabaseException;

  void replaceText(TableName tableName,
                   String matchedText,
                   String newText) throws DatabaseException;

  Phrase findPhraseByKey(String key) throws DatabaseException;

  Cursor queryReceiptItems(Filter... filters) throws DatabaseException;

  String getReceiptDescription(int receiptId, int type);

  CurrencyEntry getCurrency(String code) throws DatabaseException;

  ReceiptHeaderList getRelatedHeaders(int receiptId, int posId, DocumentRelationType relation) throws DatabaseException;

  boolean tableExists(TableName... tables) throws DatabaseException;

  Cursor queryColumns(ProductColumn column,
                      boolean withVisible,
                      Filter... filters) throws DatabaseException;

  void updateSchema() throws DatabaseException;

  Cursor queryPayments(Filter... filters) throws DatabaseException;

  Product getProductByBarcode(String barcode);

  int saveReceiptItem(ReceiptItem item) throws DatabaseException;

  Integer getCustomerDiscount(String cardNumber, Integer defaultValue) throws CustomerException, DatabaseException;

  VatRateList getVatRates(boolean withActiveRatesOnly,
                          boolean withInactiveRatesOnly,
                          boolean countSelectedOnly) throws DatabaseException;

  void setItemPrinted(int receiptId, int itemId, boolean printed) throws DatabaseException;

  void setProductActive(int productId, boolean active) throws DatabaseException;

  int countProducts(Filter... filters);

  StockList getStock(boolean onlyActive,
                     boolean onlyPositive,
                     boolean countSelectedOnly,
                     String search,
                     Store.Kind... kinds) throws DatabaseException;

  void updateReceiptItem(int receiptId, int itemId, int quantity, boolean save) throws DatabaseException;

  List<PackagingRecord> getPackagingByProductCodes(List<String> codes);

  ItemCollection getItemCollection(Filter... filters) throws DatabaseException;

  void savePackaging(PackagingRecord packaging, boolean isNew) throws DatabaseException;

  DatabaseInfo getDatabaseInfo() throws DatabaseException;

  CustomerList getCustomerList(boolean onlyActive,
                               boolean onlyVisible,
                               boolean countSelectedOnly) throws DatabaseException;

  void setOperatorProfile(int operatorId, OperatorProfile profile);

  CodeDefinition getCodeDefinition(String code);

  void saveGroupTree(GroupTree tree) throws DatabaseException;

  void addReceiptRelation(int receiptId, int posId, int relatedId, int relatedPosId, DocumentRelationType relation) throws DatabaseException;

  Phrase getPhraseByType(int typeId) throws DatabaseException;

  void removeReceipt(Receipt receipt) throws DatabaseException;

  void setReceiptDate(int receiptId, int posId, CalendarDate date) throws DatabaseException;

  void saveCustomerCard(CustomerCard card) throws DatabaseException;

  void clearTable(TableName table) throws DatabaseException;

  TaxRate[] getAllTaxRates();

  Decimal getProductStock(int productId) throws DatabaseException;

  void setLocalizedText(String key, String language, String text);

  CouponList getCustomerCoupons(int customerId, boolean onlyActive) throws DatabaseException;

  Cursor queryVatTotals(Filter... filters) throws DatabaseException;

  Pair<Integer, Integer> getDateRange(Filter... filters) throws DatabaseException;

  void setReceiptNote(int receiptId, String note) throws DatabaseException;

  void setReceiptNumber(int receiptId, String number) throws DatabaseException;

  int countDocumentsByType(DocumentType type) throws DatabaseException;

  void saveCouponRedemption(CouponRedemption redemption) throws DatabaseException;

  int saveFiscalReport(FiscalReport report) throws DatabaseException;

  Product getSingleProduct(Filter[] filters, ProductColumn... columns) throws DatabaseException, QueryException;

  CountryList getCountries() throws DatabaseException;

  void notifyChanged();

  void clearReceipts() throws DatabaseException;

  /**
   * Database tables that are addressed by name. Each constant carries the name of its id column.
   * An empty string marks a table for which no id column is recorded.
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
     * Set once in the constructor. An empty value means no id column is recorded for the table.
     */
    private final String idColumn;

    private TableName(String s)
    {
        this.idColumn = s;
    }

  } // TableName

  /**
   * Document types. Each holds a stored numeric code, the relation type tying it to another
   * document (null when there is none), and a resource id. The numeric codes are not contiguous,
   * so the ordinal must never be used in their place.
   */
  public static enum DocumentType {
    dtReceipt(1, DocumentRelationType.rtr16_receiptToFrozen, Resources2.docReceipt),
    dtCashIn(3, null, Resources2.docCashIn),
    dtCashOut(4, null, Resources2.docCashOut),
    dtDocumentOnOpen(5, null, Resources2.docOther),
    dtDocumentOnClose(6, null, Resources2.docOther),
    dtReturnToReceipt(8, DocumentRelationType.rtr02_refundToReciept, Resources2.docReturn),
    dtInvoiceFromReceipt(9, DocumentRelationType.rtr01_invoiceToReceipt, Resources2.docInvoiceFromReceipt),
    dtFormula(10, DocumentRelationType.rtr04_formulaToReceipt, Resources2.docOther),
    dtReceiptExternalRelease(13, null, Resources2.docOther),
    dtFrozenReceipt(20, null, Resources2.docFrozenReceipt),
    dtInvoice(29, DocumentRelationType.rtr17_invoiceToFrozen, Resources2.docInvoice),
    dtInvoiceCorrection(30, DocumentRelationType.rtr21_invoiceCorrectionToInvoice, Resources2.docInvoiceCorrection),
    dtDocumentOnCloseGroup(32, null, Resources2.docOther),
    dtOrderFromCustomer(33, null, Resources2.docOther),
    dtFrozenInventory(36, null, Resources2.docOther),
    dtDRSCouponIssue(44, null, Resources2.docOther),
    dtDRSPackBag(45, null, Resources2.docOther),
    dtDRSPackBagEvent(46, DocumentRelationType.rtr33_DRSPackBagEventToPackBag, Resources2.docOther),
    dtDeliveryExternal(1001, null, Resources2.docDeliveryExternal),
    dtOrderInternal(1003, null, Resources2.docOther),
    dtInventory(1005, null, Resources2.docOther),
    dtReturnToSupplier(1010, null, Resources2.docOther),
    dtOrderExternal(1012, null, Resources2.docOther),
    dtWZ(1015, null, Resources2.docOther),
    dtReturnablePackaging(1016, null, Resources2.docOther),
    dtRW(1021, null, Resources2.docOther),
    dtBO(1022, null, Resources2.docOther),
    dtMW(1023, null, Resources2.docOther),
    dtReceiptAdvance(1025, null, Resources2.docOther),
    dtMP(1026, null, Resources2.docOther),
    dtPW(1027, null, Resources2.docOther),
    dtMMW(1028, null, Resources2.docOther),
    dtMMP(1029, null, Resources2.docOther),
    dtReturnFromCustomer(1031, null, Resources2.docOther),
    dtInventData(1156, null, Resources2.docOther),
    dtSms(5001, null, Resources2.docOther),
    dtKitchenOrder(5010, null, Resources2.docOther),
    dtLocation(5020, null, Resources2.docOther),
    dtLocalEditCompletion(5021, null, Resources2.docOther),
    dtUnknown(9999, null, Resources2.docOther);

    private final int value;
    private final DocumentRelationType relation;
    /**
     * Filled from the third constructor argument, which is a Resources2 entry, and returned by
     * getFlags.
     */
    private final int flags;

    private DocumentType(int i, DocumentRelationType f, int j)
    {
        this.value = i;
        this.relation = f;
        this.flags = j;
    }

    /**
     * Linear search over the constants. A code with no match maps to dtUnknown (9999); no
     * exception is thrown and null is never returned. For example, fromValue(29) gives dtInvoice
     * and fromValue(2) gives dtUnknown.
     */
    public static DocumentType fromValue(int i)
    {
      for (DocumentType val : values())
        if (val.value == i)
          return val;
      return dtUnknown;
    }

    /**
     * A null array, or an empty one, gives false. Null entries inside the array never match.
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

    public int getFlags()
    {
      return flags;
    }

    /**
     * May return null: only the types declared with a relation have one.
     */
    public DocumentRelationType getRelation()
    {
      return relation;
    }

    public int getValue()
    {
      return value;
    }
  } // DocumentType

  /**
   * Payment types. Each holds a numeric value together with a Resources2 entry that is returned as
   * the database code.
   */
  public static enum PaymentType
  {
    pt00_Cash(0, Resources2.paymentCash),
    pt01_Credit(1, Resources2.paymentCredit),
    pt02_Card(2, Resources2.paymentCard),
    pt03_Check(3, Resources2.paymentCheck),
    pt04_Coupon(4, Resources2.paymentCoupon),
    pt05_Moneytransfer(5, Resources2.paymentTransfer),
    pt06_Other(6, Resources2.paymentOther);

    private final int value;
    private final int dbCode;

    private PaymentType(int i, int j)
    {
      value = i;
      dbCode = j;
    }

    /**
     * Any unmatched value falls back to cash (pt00_Cash) rather than failing. A corrupt or unknown
     * code therefore reads back as a cash payment.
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
   * Order statuses. Each pairs a label resource with a text resource; the text resource is stored
   * in doneStatus.
   */
  public static enum OrderStatus {
    os0_Waiting(0, Resources2.orderWaitingLabel, Resources2.orderWaitingText),
    os1_Rejected(1, Resources2.orderRejectedLabel, Resources2.orderRejectedText),
    os2_Accepted(2, Resources2.orderAcceptedLabel, Resources2.orderAcceptedText),
    os3_InProgress(3, Resources2.orderInProgressLabel, Resources2.orderInProgressText),
    os4_PartiallyCompleted(4, Resources2.orderPartiallyCompletedLabel, Resources2.orderPartiallyCompletedText),
    os5_Completed(5, Resources2.orderCompletedLabel, Resources2.orderCompletedText),
    os6_Prepared(6, Resources2.orderPreparedLabel, Resources2.orderPreparedText),
    os7_CompletedPDFEmail(7, Resources2.orderCompletedPdfEmailLabel, Resources2.orderCompletedPdfEmailText),
    os8_Unconfirmed(8, Resources2.orderUnconfirmedLabel, Resources2.orderUnconfirmedText);

    private final int value;
    private final int labelResId;
    /**
     * Holds the constructor's third argument, which is the status's text resource.
     */
    private final int doneStatus;

    private OrderStatus(int i, int j, int k)
    {
      value = i;
      labelResId = j;
      doneStatus = k;
    }

    /**
     * Unknown values fall back to os0_Waiting.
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
   * Coupon payment services. Each has the service name that is matched when looking one up, plus a
   * display name. The none constant has an empty service name.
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
   * Returns null when nothing matches, unlike the other fromValue lookups here, so callers must
   * check the result. A null argument also gives null, because equals is called on the constant's
   * name and never on the argument.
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
   * Relation types between documents, keyed by a stored numeric code. Some codes are absent (18,
   * 20, 23 to 26, 28 to 30). There is no fromValue, so turning a code back into a constant has to
   * be done by the caller.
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
   * Tax identifier types. Codes 4 to 8 are unused, and unknown values map to id99_Unknown.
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
   * Product columns used for selecting, ordering and filtering. No explicit codes are given, so
   * the constant order should be kept stable wherever ordinals or names are relied on.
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

  public static enum CustomerColumn
  {
    cfAll,
    cfCustomerId,
    cfName,
    cfNameAbbrev,
    cfNip,
    cfIsActive
  }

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
     * Module codes. Each has a numeric id, a two-digit string code, a label resource and a sort
     * order. In every constant here the id and the sort order are equal.
     */
    public static enum ModuleCode
  {
    gtu00(0, "00", Resources2.gtu00Label, 0),
    gtu01(1, "01", Resources2.gtu01Label, 1),
    gtu02(2, "02", Resources2.gtu02Label, 2),
    gtu03(3, "03", Resources2.gtu03Label, 3),
    gtu04(4, "04", Resources2.gtu04Label, 4),
    gtu05(5, "05", Resources2.gtu05Label, 5),
    gtu06(6, "06", Resources2.gtu06Label, 6),
    gtu07(7, "07", Resources2.gtu07Label, 7),
    gtu08(8, "08", Resources2.gtu08Label, 8),
    gtu09(9, "09", Resources2.gtu09Label, 9),
    gtu10(10, "10", Resources2.gtu10Label, 10),
    gtu11(11, "11", Resources2.gtu11Label, 11),
    gtu12(12, "12", Resources2.gtu12Label, 12),
    gtu13(13, "13", Resources2.gtu13Label, 13),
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
    // Compares codeArg.equals is not used here; mc.code is the receiver, so a null argument simply
    // finds no match and returns gtu00 without throwing.
    for (ModuleCode mc : values())
      if (mc.code.equals(codeArg))
        return mc;
    // An unmatched code gives gtu00 rather than null.
    return gtu00;
  }

    /**
     * Despite its name, this matches on the sort order and not on the id. The two only agree
     * because each constant currently uses the same number for both.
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
     * Holds an enabled state and a visible state, each of which can be read and set independently.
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
