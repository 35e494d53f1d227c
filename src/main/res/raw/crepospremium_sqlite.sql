/*
Schemat bazy AndroPos.db (wersja 92).
Instrukcje oddziela linia "go"; SqlHelper.execute wykonuje je po kolei.
*/
CREATE TABLE Config (
  ParamGroup TEXT,
  ParamName TEXT,
  Ordinal INTEGER,
  ParamValue TEXT,
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  UNIQUE (ParamGroup, ParamName, Ordinal)
)
go
CREATE TABLE Pos (
  PosId INTEGER PRIMARY KEY AUTOINCREMENT,
  Number INTEGER,
  Type INTEGER,
  PosGroupId INTEGER,
  Name TEXT,
  IsActive INTEGER DEFAULT 1,
  ExternalId TEXT,
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  Creation DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
)
go
CREATE TABLE PosGroup (
  PosGroupId INTEGER PRIMARY KEY AUTOINCREMENT,
  Name TEXT,
  IsActive INTEGER DEFAULT 1,
  ExternalId TEXT,
  Creation DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
)
go
CREATE TABLE Operator (
  OperatorId INTEGER PRIMARY KEY AUTOINCREMENT,
  IsActive INTEGER DEFAULT 1,
  ProfileId INTEGER,
  Number INTEGER,
  FirstName TEXT,
  FamilyName TEXT,
  LoginName TEXT,
  Password TEXT,
  IdCardCode TEXT,
  Description TEXT,
  ExternalId TEXT,
  IsOffline INTEGER,
  PosId INTEGER,
  Creation DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
)
go
CREATE TABLE OperatorConfig (
  OperatorId INTEGER,
  ParamGroup TEXT,
  ParamName TEXT,
  Ordinal INTEGER,
  ParamValue TEXT,
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  UNIQUE (OperatorId, ParamGroup, ParamName, Ordinal)
)
go
CREATE TABLE OperatorProfile (
  ProfileId INTEGER PRIMARY KEY AUTOINCREMENT,
  Type INTEGER,
  Name TEXT,
  ExternalId TEXT,
  Creation DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
)
go
CREATE TABLE Barcode (
  ProductId INTEGER,
  Code TEXT,
  IsDefault INTEGER,
  Multiplier NUMERIC,
  ProductName TEXT,
  PriceLevel INTEGER,
  Price NUMERIC,
  CodeTango TEXT,
  UNIQUE (ProductId, Code)
)
go
CREATE TABLE ProductDescription (
  ProductId INTEGER,
  Description TEXT,
  DescType INTEGER,
  Ordinal INTEGER
)
go
CREATE TABLE Product (
  ProductId INTEGER PRIMARY KEY AUTOINCREMENT,
  Creation DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  Name TEXT,
  GroupId INTEGER,
  ProductType INTEGER,
  StockAmount NUMERIC,
  VatRateId INTEGER,
  PackageId INTEGER,
  FrakId INTEGER,
  IsActive INTEGER DEFAULT 1,
  HideOnPos INTEGER,
  Price1 NUMERIC,
  UnitNameId INTEGER,
  SoldAmount NUMERIC DEFAULT 0,
  SoldValue NUMERIC DEFAULT 0,
  StockBlocked NUMERIC,
  Barcode TEXT,
  ExternalId TEXT,
  AbbrevName TEXT,
  Description1 TEXT,
  Description2 TEXT,
  Description3 TEXT,
  Description4 TEXT,
  Description5 TEXT,
  Location TEXT,
  Price2 NUMERIC,
  Price3 NUMERIC,
  Price4 NUMERIC,
  PricePurchaseNetto NUMERIC,
  GastroAttribs TEXT,
  KitchenPrinterNumber INTEGER,
  PriceModifyLevel INTEGER,
  Favorite INTEGER,
  ImageLink TEXT,
  Precission INTEGER,
  ZestawJakoReceptura TEXT,
  DishByWeight TEXT,
  KitchenPrinterNumbers TEXT,
  IsSplitPayment INTEGER,
  GTU TEXT,
  PytacCzyWyslacNaDrukarki TEXT,
  UnitNameIdForUnitPrice NUMERIC,
  Pkwiu TEXT,
  Indeks TEXT,
  Notatka2 TEXT,
  Notatka4 TEXT,
  IsExisable INTEGER DEFAULT 0
)
go
CREATE TABLE ProductGroup (
  GroupId INTEGER PRIMARY KEY AUTOINCREMENT,
  Name TEXT,
  IsActive INTEGER DEFAULT 1,
  ExternalId TEXT,
  ItemCount INTEGER,
  HiddenOnPanels INTEGER,
  HiddenOnBiller INTEGER,
  QuantityRequired INTEGER,
  WeightRequired INTEGER,
  SerialNumberRequired INTEGER,
  CustomerAge INTEGER,
  IsExisable INTEGER,
  Creation DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
)
go
CREATE TABLE VatRate (
  VatRateId INTEGER PRIMARY KEY AUTOINCREMENT,
  IsActive INTEGER DEFAULT 1,
  Value NUMERIC,
  ExternalId TEXT,
  Creation DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
)
go
CREATE TABLE VatRateLtr (
  Letter TEXT,
  Value NUMERIC,
  UNIQUE (Letter)
)
go
CREATE TABLE UnitName (
  UnitNameId INTEGER PRIMARY KEY AUTOINCREMENT,
  Name TEXT,
  Precission INTEGER,
  IsActive INTEGER DEFAULT 1,
  ExternalId TEXT,
  Creation DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
)
go
CREATE TABLE ReceiptDescription (
  ReceiptId INTEGER,
  DescType INTEGER,
  Ordinal INTEGER,
  Description TEXT,
  PosId INTEGER
)
go
CREATE TABLE ReceiptItem (
  ReceiptItemId INTEGER PRIMARY KEY AUTOINCREMENT,
  PosId INTEGER,
  ProductId INTEGER,
  VatRate NUMERIC DEFAULT 0,
  VatRateVMOrg NUMERIC DEFAULT 0,
  ProductType INTEGER,
  BasePrice NUMERIC DEFAULT 0,
  Price NUMERIC DEFAULT 0,
  DiscountType INTEGER,
  DiscountSource INTEGER,
  DiscountValue NUMERIC DEFAULT 0,
  Quantity NUMERIC DEFAULT 0,
  TotalBrutto NUMERIC DEFAULT 0,
  TotalNetto NUMERIC DEFAULT 0,
  TotalDiscount NUMERIC DEFAULT 0,
  IsStorno INTEGER,
  IsReturn INTEGER,
  Barcode TEXT,
  PriceMin NUMERIC DEFAULT 0,
  LotId INTEGER,
  LotNr TEXT,
  ExtReceiptItemId INTEGER,
  ExternalId TEXT,
  ReceiptId INTEGER
)
go
CREATE TABLE ReceiptItemIndex (
  ReceiptItemId INTEGER,
  Type INTEGER,
  Ordinal INTEGER,
  ItemIndex TEXT,
  ReceiptId INTEGER,
  PosId INTEGER
)
go
CREATE TABLE ReceiptItemRule (
  Str1 TEXT,
  Number1 NUMERIC DEFAULT 0,
  Number2 NUMERIC DEFAULT 0,
  Number3 NUMERIC DEFAULT 0,
  Number4 NUMERIC DEFAULT 0,
  Int1 INTEGER,
  Int2 INTEGER,
  RuleId INTEGER,
  PosId INTEGER,
  ReceiptItemId INTEGER,
  ReceiptId INTEGER,
  Type INTEGER,
  ReceiptPointsOrdinal INTEGER
)
go
CREATE TABLE ReceiptCurrency (
  CurrencyId INTEGER,
  PosId INTEGER,
  ReceiptId INTEGER,
  CurrencyRate NUMERIC DEFAULT 0,
  Total NUMERIC DEFAULT 0,
  TotalInCurrency NUMERIC DEFAULT 0
)
go
CREATE TABLE ReceiptPayment (
  PaymentFormId INTEGER,
  CurrencyId INTEGER,
  PosId INTEGER,
  ReceiptId INTEGER,
  Value NUMERIC DEFAULT 0,
  ValueInCurrency NUMERIC DEFAULT 0,
  Change NUMERIC DEFAULT 0,
  ChangeInCurrency NUMERIC DEFAULT 0,
  Description TEXT
)
go
CREATE TABLE ReceiptPaymentBon (
  BonCode TEXT,
  ServiceName TEXT,
  TransactionId INTEGER,
  BonType INTEGER,
  BonValue NUMERIC DEFAULT 0,
  TransactionTime DATETIME,
  PaymentFormId INTEGER,
  CurrencyId INTEGER,
  PosId INTEGER,
  ReceiptId INTEGER,
  OrderNumber INTEGER
)
go
CREATE TABLE ReceiptVat (
  ReceiptId INTEGER,
  PosId INTEGER,
  VatRate NUMERIC DEFAULT 0,
  Type INTEGER,
  Netto NUMERIC DEFAULT 0,
  Vat NUMERIC DEFAULT 0,
  Brutto NUMERIC DEFAULT 0
)
go
CREATE TABLE ReceiptPoints (
  Type INTEGER,
  Str1 TEXT,
  Int_1 INTEGER,
  Int_2 INTEGER,
  Points NUMERIC DEFAULT 0,
  Number_1 NUMERIC DEFAULT 0,
  Number_2 NUMERIC DEFAULT 0,
  Number_3 NUMERIC DEFAULT 0,
  ReceiptId INTEGER,
  PosId INTEGER,
  RuleId INTEGER,
  Ordinal INTEGER
)
go
CREATE TABLE ReceiptPointsParam (
  Param1 INTEGER,
  Param2 TEXT,
  Param3 TEXT,
  ReceiptId INTEGER,
  PosId INTEGER,
  RuleId INTEGER,
  ReceiptPointsOrdinal INTEGER,
  ParamType INTEGER
)
go
CREATE TABLE Receipt (
  ReceiptId INTEGER PRIMARY KEY AUTOINCREMENT,
  PosId INTEGER,
  OperatorId INTEGER,
  ShiftId INTEGER,
  CustomerId INTEGER,
  StoreId INTEGER,
  TaxPayerId INTEGER,
  IsActive INTEGER DEFAULT 1,
  Type INTEGER,
  ExtType INTEGER,
  VatMarkup INTEGER,
  DocCounter INTEGER,
  DocNr TEXT,
  OperationDate DATETIME,
  CustomerCard TEXT,
  PostalCode TEXT,
  TotalBrutto NUMERIC DEFAULT 0,
  TotalNetto NUMERIC DEFAULT 0,
  TotalDiscount NUMERIC DEFAULT 0,
  DepositSold NUMERIC DEFAULT 0,
  DepositReturned NUMERIC DEFAULT 0,
  TotalPrepaid NUMERIC DEFAULT 0,
  TotalBill NUMERIC DEFAULT 0,
  TotalToPay NUMERIC DEFAULT 0,
  PrinterStatus INTEGER,
  PrinterNumber INTEGER,
  PrinterReportNumber INTEGER,
  PrintoutNumber INTEGER,
  ValueDiscount NUMERIC DEFAULT 0,
  DiscountRoundupMethod INTEGER,
  Creation DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  ExternalId TEXT,
  CustomerId2Type INTEGER,
  CustomerId2 TEXT,
  KaucjaDRSSold NUMERIC DEFAULT 0,
  KaucjaDRSReturned NUMERIC DEFAULT 0,
  NielsenExported TEXT DEFAULT 0,
  NielsenStopExport TEXT DEFAULT 0
)
go
CREATE TABLE ReceiptToReceipt (
  ReceiptId INTEGER,
  PosId INTEGER,
  ReceiptId2 INTEGER,
  PosId2 INTEGER,
  Type INTEGER
)
go
CREATE TABLE PaymentPlan (
  PosId INTEGER,
  ReceiptId INTEGER,
  Ordinal INTEGER,
  Type INTEGER,
  PaymentDate DATETIME,
  PaymentFormType INTEGER,
  Completed INTEGER
)
go
CREATE TABLE GastroElement (
  Ordinal INTEGER,
  Name TEXT,
  Quantity NUMERIC,
  Price NUMERIC,
  Type INTEGER,
  IsDifferentPrice INTEGER,
  GastroElementOrdinal INTEGER,
  MelviLixProductId INTEGER
)
go
CREATE TABLE GastroElementList (
  MelviLixProductId INTEGER,
  Ordinal INTEGER,
  ListOrdinal INTEGER,
  ElementProductId INTEGER,
  Price NUMERIC,
  Quantity NUMERIC,
  IsDefault INTEGER,
  IsPriceFromProduct INTEGER
)
go
CREATE TABLE ProductGroupTree (
  GroupId INTEGER,
  ChildGroupId INTEGER,
  UNIQUE (GroupId, ChildGroupId)
)
go
CREATE TABLE PosDocCounter (
  Year INTEGER,
  Month INTEGER,
  DocType INTEGER,
  Counter INTEGER,
  UNIQUE (Year, Month, DocType)
)
go
CREATE TABLE FiscalReportVat (
  PosId INTEGER,
  FiscalReportId INTEGER,
  Type INTEGER,
  VatRateValue NUMERIC DEFAULT 0,
  Brutto NUMERIC DEFAULT 0,
  Vat NUMERIC DEFAULT 0
)
go
CREATE TABLE FiscalReport (
  FiscalReportId INTEGER PRIMARY KEY AUTOINCREMENT,
  PosId INTEGER,
  OperatorId INTEGER,
  ReportDate DATETIME,
  IsActive INTEGER DEFAULT 1,
  Type INTEGER,
  FiscalReportNumber INTEGER,
  ReceiptCount INTEGER,
  PrintoutCount INTEGER,
  ExternalId TEXT,
  Creation DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
)
go
CREATE TABLE OperatorShift (
  ShiftId INTEGER PRIMARY KEY AUTOINCREMENT,
  OperatorId INTEGER,
  ShiftStart DATETIME,
  ShiftStop DATETIME,
  ShiftStatus INTEGER,
  Type INTEGER,
  MaxShiftId INTEGER,
  ExternalId TEXT,
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
)
go
CREATE TABLE Currency (
  CurrencyId INTEGER PRIMARY KEY AUTOINCREMENT,
  IsActive INTEGER DEFAULT 1,
  Name TEXT,
  Code TEXT,
  Rate NUMERIC,
  IsPayoutAllowed INTEGER,
  IsDefault INTEGER,
  ExternalId TEXT,
  Creation DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
)
go
CREATE TABLE PaymentForm (
  PaymentFormId INTEGER PRIMARY KEY AUTOINCREMENT,
  IsActive INTEGER DEFAULT 1,
  Name TEXT,
  Type INTEGER,
  CardPaymentService TEXT,
  IsChangeAllowed INTEGER,
  KSeFFormaId NUMERIC,
  ExternalId TEXT,
  Creation DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
)
go
CREATE TABLE BarcodeFormat (
  BarcodeFormatId INTEGER PRIMARY KEY AUTOINCREMENT,
  IsActive INTEGER DEFAULT 1,
  Name TEXT,
  Prefix TEXT,
  NumberLength INTEGER,
  PluGroupIdentifier INTEGER,
  PriceVerifier INTEGER,
  WeighedInterpretation INTEGER,
  WeighedPrecision INTEGER,
  ExternalId TEXT,
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  Creation DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
)
go
CREATE TABLE ProfileConfig (
  ProfileId INTEGER,
  ParamGroup TEXT,
  ParamName TEXT,
  Ordinal INTEGER,
  ParamValue TEXT,
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  UNIQUE (ProfileId, ParamGroup, ParamName, Ordinal)
)
go
CREATE TABLE Customer (
  CustomerId INTEGER PRIMARY KEY AUTOINCREMENT,
  Name TEXT,
  AbbrevName TEXT,
  Town TEXT,
  PostalCode TEXT,
  PostalName TEXT,
  Street TEXT,
  Nip TEXT,
  Phone TEXT,
  Email TEXT,
  BankAccount TEXT,
  VatPayerStatus TEXT,
  VatPayerStatusDate DATETIME,
  IsActive INTEGER DEFAULT 1,
  IsRetailCustomer INTEGER,
  IsCustomer INTEGER,
  IsManufacturer INTEGER,
  IsSupplier INTEGER,
  IsShop INTEGER,
  IsCentralStore INTEGER,
  Creation DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  House TEXT,
  ApartmentNo TEXT,
  Wojewodztwo TEXT,
  Powiat TEXT,
  Gmina TEXT,
  USCode TEXT,
  CountryId INTEGER,
  LevelNumber INTEGER,
  DefaultPriceLevel INTEGER,
  DiscountRate NUMERIC,
  ExternalId TEXT
)
go
CREATE TABLE CustomerDescription (
  CustomerId INTEGER,
  DescType INTEGER,
  Ordinal INTEGER,
  Description TEXT
)
go
CREATE TABLE FiscalReportECopy (
  ReportId INTEGER PRIMARY KEY AUTOINCREMENT,
  PosId INTEGER,
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  FormatForPharmacyPrinter TEXT,
  SupportForPharmacyFunctions TEXT,
  ReportDate DATETIME,
  ReceiptCount INTEGER,
  CancelledReceiptCount INTEGER,
  DbChangesCount INTEGER,
  DailyReportNumber INTEGER,
  SaleBruttoValue NUMERIC DEFAULT 0,
  PTUValue NUMERIC DEFAULT 0,
  PrintoutCount INTEGER,
  ResetCount INTEGER,
  LastReceiptNumber INTEGER,
  LastPrintoutNumber INTEGER,
  ValuationCount INTEGER,
  CancelledReceiptValue NUMERIC DEFAULT 0,
  Payment NUMERIC DEFAULT 0,
  TotalizerA NUMERIC DEFAULT 0,
  TotalizerB NUMERIC DEFAULT 0,
  TotalizerC NUMERIC DEFAULT 0,
  TotalizerD NUMERIC DEFAULT 0,
  TotalizerE NUMERIC DEFAULT 0,
  TotalizerF NUMERIC DEFAULT 0,
  TotalizerG NUMERIC DEFAULT 0,
  PTUA NUMERIC DEFAULT 0,
  PTUB NUMERIC DEFAULT 0,
  PTUC NUMERIC DEFAULT 0,
  PTUD NUMERIC DEFAULT 0,
  PTUE NUMERIC DEFAULT 0,
  PTUF NUMERIC DEFAULT 0,
  PTUG NUMERIC DEFAULT 0,
  TotalValuePTU_A NUMERIC DEFAULT 0,
  TotalValuePTU_B NUMERIC DEFAULT 0,
  TotalValuePTU_C NUMERIC DEFAULT 0,
  TotalValuePTU_D NUMERIC DEFAULT 0,
  TotalValuePTU_E NUMERIC DEFAULT 0,
  TotalValuePTU_F NUMERIC DEFAULT 0,
  TotalValuePTU_G NUMERIC DEFAULT 0,
  TotalValuePTU NUMERIC DEFAULT 0,
  TotalSaleBrutto NUMERIC DEFAULT 0,
  TotalizerA_FV NUMERIC DEFAULT 0,
  TotalizerB_FV NUMERIC DEFAULT 0,
  TotalizerC_FV NUMERIC DEFAULT 0,
  TotalizerD_FV NUMERIC DEFAULT 0,
  TotalizerE_FV NUMERIC DEFAULT 0,
  TotalizerF_FV NUMERIC DEFAULT 0,
  TotalizerG_FV NUMERIC DEFAULT 0,
  PTUA_FV NUMERIC DEFAULT 0,
  PTUB_FV NUMERIC DEFAULT 0,
  PTUC_FV NUMERIC DEFAULT 0,
  PTUD_FV NUMERIC DEFAULT 0,
  PTUE_FV NUMERIC DEFAULT 0,
  PTUF_FV NUMERIC DEFAULT 0,
  PTUG_FV NUMERIC DEFAULT 0,
  TotalValuePTU_A_FV NUMERIC DEFAULT 0,
  TotalValuePTU_B_FV NUMERIC DEFAULT 0,
  TotalValuePTU_C_FV NUMERIC DEFAULT 0,
  TotalValuePTU_D_FV NUMERIC DEFAULT 0,
  TotalValuePTU_E_FV NUMERIC DEFAULT 0,
  TotalValuePTU_F_FV NUMERIC DEFAULT 0,
  TotalValuePTU_G_FV NUMERIC DEFAULT 0,
  TotalValuePTU_FV NUMERIC DEFAULT 0,
  TotalSaleBruttoFV NUMERIC DEFAULT 0,
  InvoiceCount INTEGER,
  LastInvoiceNumber INTEGER,
  TotalSaleFV NUMERIC DEFAULT 0,
  TotalPTU_FV NUMERIC DEFAULT 0,
  RatePTU_A NUMERIC DEFAULT 0,
  RatePTU_B NUMERIC DEFAULT 0,
  RatePTU_C NUMERIC DEFAULT 0,
  RatePTU_D NUMERIC DEFAULT 0,
  RatePTU_E NUMERIC DEFAULT 0,
  RatePTU_F NUMERIC DEFAULT 0,
  RatePTU_G NUMERIC DEFAULT 0,
  CurrencyName TEXT,
  CancelledValuationCount INTEGER,
  ShortcutFromElectronicCopyData TEXT,
  FirstSale DATETIME,
  LastSale DATETIME
)
go
CREATE TABLE GastroTransition (
  Type INTEGER,
  VatRateId INTEGER,
  ProductId INTEGER
)
go
CREATE TABLE CustomerCardFormat (
  CustomerCardFormatId INTEGER PRIMARY KEY AUTOINCREMENT,
  IsActive INTEGER DEFAULT 1,
  Name TEXT,
  CodeLength INTEGER,
  PrefixLength INTEGER,
  PrefixPosition INTEGER,
  YearLength INTEGER,
  CustomerCodeLength INTEGER,
  CustomerCodePosition INTEGER,
  DatePosition INTEGER,
  DiscountIdPosition INTEGER,
  Prefix TEXT,
  IsExpireDate INTEGER,
  IsMonth INTEGER,
  IsControlDigit INTEGER,
  IsAutoRecognize INTEGER,
  ExternalId TEXT,
  Creation DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
)
go
CREATE TABLE DiscountLevel (
  LevelNumber INTEGER PRIMARY KEY AUTOINCREMENT,
  DiscountRate NUMERIC,
  IsActive INTEGER DEFAULT 1,
  Name TEXT,
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  Creation DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
)
go
CREATE TABLE DiscountDefined (
  DiscountDefinedId INTEGER PRIMARY KEY AUTOINCREMENT,
  IsActive INTEGER DEFAULT 1,
  Type INTEGER,
  Name TEXT,
  Purpose INTEGER,
  DateFrom DATETIME,
  DateTo DATETIME,
  Days TEXT,
  Hours TEXT,
  DefaultValue NUMERIC,
  MaxValue NUMERIC,
  IsEditable INTEGER,
  IsObligatory INTEGER,
  IsPriceModify INTEGER,
  RestrictionType INTEGER,
  PurchaseValueFrom NUMERIC,
  PurchaseValueTo NUMERIC,
  ProductGroupId INTEGER,
  ExternalId TEXT,
  Creation DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
)
go
CREATE TABLE Country (
  CountryId INTEGER PRIMARY KEY AUTOINCREMENT,
  IsActive INTEGER DEFAULT 1,
  Name TEXT,
  Code TEXT,
  CurrencyId INTEGER,
  ExternalId TEXT,
  Creation DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
)
go
CREATE TABLE RadDiscountDefinition (
  RadDiscountDefinitionId INTEGER,
  Name TEXT,
  Value NUMERIC,
  IsActive INTEGER DEFAULT 1,
  ExternalId TEXT,
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
)
go
CREATE TABLE Store (
  StoreId INTEGER PRIMARY KEY AUTOINCREMENT,
  Number INTEGER,
  Name TEXT,
  ExternalId TEXT,
  Creation DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  IsActive INTEGER DEFAULT 1
)
go
CREATE TABLE Stock (
  ProductId INTEGER,
  StoreId INTEGER,
  Quantity NUMERIC,
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
)
go
CREATE TABLE CustomerCard (
  CustomerCardId INTEGER PRIMARY KEY AUTOINCREMENT,
  CustomerId INTEGER,
  AccountId INTEGER,
  IsActive INTEGER DEFAULT 1,
  CardCode TEXT,
  IsSuspended INTEGER,
  ValidFrom DATETIME,
  ValidUntil DATETIME,
  CardType INTEGER,
  Invalidated DATETIME,
  Owner TEXT,
  Desc1 TEXT,
  Desc2 TEXT,
  ExternalId TEXT
)
go
CREATE TABLE CustomerAccount (
  AccountId INTEGER PRIMARY KEY AUTOINCREMENT,
  CustomerId INTEGER,
  Type INTEGER,
  IsActive INTEGER DEFAULT 1,
  Name TEXT,
  InitialBalance NUMERIC,
  Balance NUMERIC,
  LastUpdateBalance DATETIME,
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  ExternalId TEXT
)
go
CREATE TABLE PointsRule (
  RuleId INTEGER PRIMARY KEY AUTOINCREMENT,
  Type INTEGER,
  Name TEXT,
  Date1 DATETIME,
  Date2 DATETIME,
  Number1 NUMERIC,
  Number2 NUMERIC,
  Number3 NUMERIC,
  Number4 NUMERIC,
  Number5 NUMERIC,
  Int1 INTEGER,
  Int2 INTEGER,
  Int3 INTEGER,
  Int4 INTEGER,
  Int5 INTEGER,
  IsActive INTEGER DEFAULT 1,
  ExternalId TEXT,
  Creation DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  Branch INTEGER,
  Priority INTEGER,
  CardType INTEGER,
  Str1 TEXT,
  Str2 TEXT
)
go
CREATE TABLE PointsRuleParam (
  ParamId INTEGER PRIMARY KEY AUTOINCREMENT,
  RuleId INTEGER,
  ParamType INTEGER,
  Param1 INTEGER,
  Param2 TEXT
)
go
CREATE TABLE PointsRuleProduct (
  ParamId INTEGER PRIMARY KEY AUTOINCREMENT,
  RuleId INTEGER,
  ProductId INTEGER,
  Type INTEGER,
  Quantity NUMERIC,
  Price NUMERIC,
  Param1 INTEGER
)
go
CREATE TABLE PointsRuleProductCode (
  ParamId INTEGER PRIMARY KEY AUTOINCREMENT,
  RuleId INTEGER,
  Code TEXT,
  Type INTEGER,
  Quantity NUMERIC,
  Price NUMERIC,
  Param1 INTEGER
)
go
CREATE TABLE Image (
  ImageId INTEGER PRIMARY KEY AUTOINCREMENT,
  Img BLOB,
  Size INTEGER,
  Name TEXT,
  Describe TEXT,
  IsActive INTEGER DEFAULT 1,
  ExternalId TEXT,
  GroupType INTEGER,
  Creation DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  ImageRelation TEXT,
  RelationId INTEGER,
  RelationType INTEGER
)
go
CREATE TABLE ImageParam (
  ImageId INTEGER,
  ParamName TEXT,
  ParamValue TEXT
)
go
CREATE TABLE ImageRelation (
  ImageRelationId INTEGER PRIMARY KEY AUTOINCREMENT,
  ImageId INTEGER,
  RelationId INTEGER,
  RelationType INTEGER
)
go
CREATE TABLE Phrase (
  PhraseId INTEGER PRIMARY KEY AUTOINCREMENT,
  IsActive INTEGER DEFAULT 1,
  Type INTEGER,
  Text TEXT,
  PriceLevel INTEGER,
  ExternalId TEXT,
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  Creation DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
)
go
CREATE TABLE LogTypeDef (
  TypeId INTEGER PRIMARY KEY AUTOINCREMENT,
  TypeCategory TEXT,
  Type INTEGER,
  TypeValue TEXT,
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
)
go
CREATE TABLE LogOperation (
  OperationId INTEGER PRIMARY KEY AUTOINCREMENT,
  PosId INTEGER,
  OperatorId INTEGER,
  AppTypeId INTEGER,
  ModuleTypeId INTEGER,
  OperationTypeId INTEGER,
  OperationTime DATETIME,
  AdditionalDesc TEXT,
  ModItemId INTEGER,
  ModTableTypeId INTEGER,
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
)
go
CREATE TABLE LogValChangeNum (
  ValChangeId INTEGER PRIMARY KEY AUTOINCREMENT,
  OperationId INTEGER,
  ValChangeTypeId INTEGER,
  ValueBefore TEXT,
  ValueAfter TEXT,
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
)
go
CREATE TABLE LogValChangeTxt (
  ValChangeId INTEGER PRIMARY KEY AUTOINCREMENT,
  OperationId INTEGER,
  ValChangeTypeId INTEGER,
  ValueBefore TEXT,
  ValueAfter TEXT,
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
)
go
CREATE TABLE CodeDefinition (
  CodeDefId INTEGER PRIMARY KEY AUTOINCREMENT,
  Name TEXT,
  IsActive INTEGER DEFAULT 1,
  Type INTEGER,
  DateFrom DATETIME,
  DateTo DATETIME,
  ExternalId TEXT,
  ExternalCentrId TEXT,
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
)
go
CREATE TABLE CodeDefinitionElement (
  CodeDefId INTEGER,
  Ordinal INTEGER,
  Type INTEGER,
  CodeLength INTEGER,
  TextValue TEXT
)
go
CREATE TABLE ProdOpak (
  ProductId INTEGER,
  PackageId INTEGER,
  Znaczenie INTEGER,
  Kolejnosc INTEGER,
  Opcja1 INTEGER,
  Opcja2 INTEGER,
  Opcja3 INTEGER,
  Przelicznik NUMERIC,
  MinIlosc NUMERIC,
  MaxIlosc NUMERIC,
  UNIQUE (ProductId, PackageId)
)
go
CREATE TABLE FrakcjaDRS (
  FrakId INTEGER PRIMARY KEY AUTOINCREMENT,
  Nazwa TEXT,
  Kod TEXT,
  Grupa TEXT,
  Aktywny INTEGER,
  ExtId TEXT,
  ExternalId TEXT,
  ExtAktywny INTEGER,
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  Creation DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
)
go
CREATE TABLE PosOpakDRS (
  PosOpakId INTEGER PRIMARY KEY AUTOINCREMENT,
  Nazwa TEXT,
  EAN TEXT,
  Aktywny INTEGER,
  CenaKaucji NUMERIC,
  ExtOpakId TEXT,
  ExtFrakId TEXT,
  ExternalId TEXT,
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  Creation DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
)
go
CREATE TABLE PosDaneOpakDRS (
  PosOpakId INTEGER,
  ParamName TEXT,
  ParamValue TEXT,
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
)
go
CREATE TABLE PosKuponDRS (
  PosKuponId INTEGER PRIMARY KEY AUTOINCREMENT,
  ExtOperator TEXT,
  KodKuponu TEXT,
  Status INTEGER,
  PrzydzialKiedy DATETIME,
  PrzydzialPosId INTEGER,
  EmisjaKiedy DATETIME,
  EmisjaPosId INTEGER,
  SpalenieKiedy DATETIME,
  SpaleniePosId INTEGER,
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  Creation DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
)
go
CREATE TABLE LotControlProfile (
  LotProfileId INTEGER PRIMARY KEY AUTOINCREMENT,
  Name TEXT,
  IsActive INTEGER DEFAULT 1,
  ExternalId TEXT,
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
)
go
CREATE TABLE PosNumDok (
  TypNumeru INTEGER,
  Licznik INTEGER,
  Format TEXT,
  Creation DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  LastUpdate DATETIME DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),
  UNIQUE (TypNumeru)
)
go
CREATE TABLE Ingredient (
  PacketId INTEGER,
  IngredientId INTEGER,
  Type INTEGER,
  Quantity NUMERIC,
  Value NUMERIC,
  Name TEXT,
  IsAuto INTEGER,
  Param1 INTEGER
)
go
CREATE TABLE ReceiptCoupon (
  PosId INTEGER,
  ReceiptId INTEGER,
  CouponType INTEGER,
  CouponNumber TEXT
)
go
CREATE TABLE SessionEvent (
  EventId INTEGER PRIMARY KEY AUTOINCREMENT,
  PosId INTEGER,
  EventType INTEGER,
  EventDescription TEXT,
  EventParam TEXT,
  EventTime DATETIME
)
go
CREATE INDEX IX_Receipt_PosId_ReceiptId ON Receipt (PosId, ReceiptId)
go
CREATE INDEX IX_Receipt_OperationDate ON Receipt (OperationDate)
go
CREATE INDEX IX_ReceiptItem_ReceiptId_PosId ON ReceiptItem (ReceiptId, PosId)
go
CREATE INDEX IX_ReceiptPayment_ReceiptId_PosId ON ReceiptPayment (ReceiptId, PosId)
go
CREATE INDEX IX_ReceiptDescription_ReceiptId_PosId ON ReceiptDescription (ReceiptId, PosId)
go
CREATE INDEX IX_ReceiptVat_ReceiptId_PosId ON ReceiptVat (ReceiptId, PosId)
go
CREATE INDEX IX_ReceiptItemIndex_ReceiptId_PosId ON ReceiptItemIndex (ReceiptId, PosId)
go
CREATE INDEX IX_Barcode_Code ON Barcode (Code)
go
CREATE INDEX IX_ProductDescription_ProductId ON ProductDescription (ProductId)
go
CREATE INDEX IX_CustomerCard_CardCode ON CustomerCard (CardCode)
go
CREATE INDEX IX_Config_ParamGroup_ParamName ON Config (ParamGroup, ParamName)
go
CREATE TABLE DocItemExt (
  ReceiptId INTEGER
)
go
CREATE TABLE ReceiptRateLog (
  ReceiptId INTEGER
)
go
CREATE TABLE ReceiptBill (
  ReceiptId INTEGER
)
go
CREATE TABLE AddReceiptOperator (
  ReceiptId INTEGER
)
go
CREATE TABLE DocExt (
  ReceiptId INTEGER
)
go
CREATE TABLE StructureVersion (
  Version INTEGER NOT NULL
)
go
INSERT INTO StructureVersion (Version) VALUES (92)
go
