/*
 * Turns one Receipt into the JSON body sent by the export: a header object, an array of regular
 * positions and an array of package items. buildReceipt reads the receipt plus the VAT, unit and
 * currency tables from the session database and stores the result in three static fields.
 * buildExportJson then serializes whatever those fields hold, so it must follow buildReceipt and
 * reflects only the most recent receipt. Items are split by whether their product type is a
 * package. The two nested classes are plain holders whose setters turn Decimal amounts into
 * doubles.
 */
package pl.com.galnolix.receiptexport;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import app.catalog.OperatorList;
import app.catalog.UnitName;
import app.catalog.VatRateList;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.receipt.Receipt;
import app.receipt.ReceiptItem;
import app.receipt.ReceiptPayment;
import app.ui.AppContext;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Klasa {@code ReceiptExporter} jest odpowiedzialna za budowanie i eksportowanie paragonów
 * do formatu JSON na podstawie danych z obiektu {@link Receipt}. Klasa ta zawiera logikę
 * do podziału paragonu na nagłówek, pozycje i paczki oraz konwertowania ich do formatu JSON.
 *
 * <p>Zawiera dwie wewnętrzne klasy:
 *
 * <ul>
 *   <li>{@link ReceiptHeader} - reprezentuje nagłówek paragonu.
 *   <li>{@link ReceiptPosition} - reprezentuje pozycję paragonu z opcjonalną informacją o paczce.
 * </ul>
 *
 * @see Receipt
 * @see ReceiptItem
 * @see ReceiptPayment
 */
class ReceiptExporter {

  /**
   * Static state for one receipt at a time; each buildReceipt call replaces all three.
   */
  private static ReceiptHeader header;
  private static List<ReceiptPosition> positions;
  private static List<ReceiptPosition> packages;

  private static class ReceiptHeader {

    private String receiptNumber;
    private String printoutNumber;
    private String dailyReportNumber;
    private String timestampDate;
    private String timestampTime;
    /**
     * totalPositions is the item count minus countFiscalItems and totalPackages is
     * countFiscalItems, e.g. 10 items with 3 counted give 7 and 3.
     */
    private int totalPositions;
    private int totalPackages;
    /**
     * valuePositions holds computeGrossSum, valuePackages holds getNormalSum minus
     * computeGrossSum, and valueTotal holds getNormalSum.
     */
    private double valuePositions;
    private double valuePackages;
    private double valueTotal;
    private double cash;
    private String currency;
    private String taxPayerId; // NIP
    private String casherId; // Kasjer - id
    private String casherName; // Kasjer - nazwa
    /**
     * Holds at least one entry once setPayments has run.
     */
    private JSONArray payments; // Tabela płatności - rodzaj, kwota
    private String cardNumber; // Numer karty
    private boolean isCancelled;
    private String shopId; // Id. sklepu
    private String receiptId; // Id. paragonu

    ReceiptHeader() {}

    private void setCurrency(String currency) {
      this.currency = currency;
    }

    private void setDailyReportNumber(String dailyReportNumber) {
      this.dailyReportNumber = dailyReportNumber;
    }

    private void setCancelled(boolean cancelled) {
      isCancelled = cancelled;
    }

    /**
     * Each payment becomes an object with its payment form id as type and its value as a double.
     * An empty list yields one placeholder of type 0 and value 0, so the payments array is never
     * empty.
     */
    private void setPayments(List<ReceiptPayment> payments) throws JSONException {
      if (payments.size() > 0) {
        this.payments = new JSONArray();
        for (ReceiptPayment payment : payments) {
          JSONObject payObj = new JSONObject();
          int type = payment.getPaymentForm().getId();
          double value = Amounts.copyOf(payment.getValue()).doubleValue();
          payObj.put("type", type);
          payObj.put("value", value);
          this.payments.put(payObj);
        }

      } else {
        JSONObject payment = new JSONObject();
        int type = 0;
        int value = 0;
        this.payments = new JSONArray();
        payment.put("type", type);
        payment.put("value", value);
        this.payments.put(payment);
      }
    }

    private void setPrintoutNumber(String printoutNumber) {
      this.printoutNumber = printoutNumber;
    }

    private void setReceiptId(String receiptId) {
      this.receiptId = receiptId;
    }

    private void setReceiptNumber(String receiptNumber) {
      this.receiptNumber = receiptNumber;
    }

    private void setShopId(String shopId) {
      this.shopId = shopId;
    }

    private void setTaxPayerId(String taxPayerId) {
      this.taxPayerId = taxPayerId;
    }

    private void setTimestampDate(String timestampDate) {
      this.timestampDate = timestampDate;
    }

    private void setTimestampTime(String timestampTime) {
      this.timestampTime = timestampTime;
    }

    private void setTotalPackages(int totalPackages) {
      this.totalPackages = totalPackages;
    }

    private void setTotalPositionsDiff(int all, int nonfiscal) {
      this.totalPositions = all - nonfiscal;
    }

    /**
     * Oblicza wartość paczek odejmując wartość pozycji nieomiatowanych od sumy wszystkich pozycji
     * (fiskalne plus nieomiatowane).
     *
     * @param totalValue - suma (brutto) wartości wszystkich pozycji
     * @param totalValueOfNonfiscal - suma (brutto) wartości nieomiatowanych
     */
    private void setValuePackages(Decimal totalValue, Decimal totalValueOfNonfiscal) {
      // Subtracts in double and passes the result through Amounts.fromDouble. buildReceipt passes
      // getNormalSum and computeGrossSum, so 120.00 and 100.00 store 20.0.
      this.valuePackages =
          Amounts.fromDouble(totalValue.doubleValue() - totalValueOfNonfiscal.doubleValue())
              .doubleValue();
    }

    private void setValuePositions(Decimal totalValue) {
      this.valuePositions = Amounts.copyOf(totalValue).doubleValue();
    }

    private void setValueTotal(Decimal valueTotal) {
      this.valueTotal = Amounts.copyOf(valueTotal).doubleValue();
    }

    /**
     * Fields never set keep their defaults of null, 0, 0.0 or false. org.json's put with a null
     * value removes the key instead of writing null, so null strings are absent from the header.
     */
    private JSONObject toHeaderJson() throws JSONException {

      JSONObject object = new JSONObject();

      object.put("receiptNumber", receiptNumber);
      object.put("printoutNumber", printoutNumber);
      object.put("dailyReportNumber", dailyReportNumber);

      object.put("timestampDate", timestampDate);
      object.put("timestampTime", timestampTime);

      object.put("totalPositions", totalPositions);
      object.put("totalPackages", totalPackages);
      object.put("valuePositions", valuePositions);
      object.put("valuePackages", valuePackages); // Bez nieomiatowanych
      object.put("valueTotal", valueTotal);

      object.put("cash", cash);
      object.put("currency", currency);

      object.put("taxPayerId", taxPayerId);

      object.put("casherId", casherId);
      object.put("casherName", casherName); // nazwa kasjera
      object.put("payments", payments);
      object.put("cardNumber", cardNumber);
      object.put("isCancelled", isCancelled);

      object.put("shopId", shopId);
      object.put("receiptId", receiptId);

      return object;
    }

    private void setCardNumber(String cardNumber) {
      this.cardNumber = cardNumber;
    }

    private void setCash(Decimal cash) {
      this.cash = Amounts.copyOf(cash).doubleValue();
    }

    private void setCasherId(String casherId) {
      this.casherId = casherId;
    }

    private void setCasherName(String casherName) {
      this.casherName = casherName;
    }
  }

  /**
   * One holder serves both lists: package items fill only the fields written by toPackageJson, and
   * regular items fill the larger set written by toPositionJson.
   */
  private static class ReceiptPosition {
    // cechy paczki
    private String receiptNumber;
    private int position;
    private int totalPositions;
    private double quantity;
    private double price;
    private double value;
    private String prodCode;
    private String prodBarcode;
    private String currency;
    private String prodName;
    private String prodUnitName;
    private boolean isPackage;
    private boolean isReturn;
    private boolean isCancelled;

    // cechy pozostałe niż paczki
    private String group; // grupa zdefiniowana w systemie
    private double fee; // Opłaty
    private String vat; // litera albo ZW
    private String promoId; // Id promocji
    private double prodVat; // wartość vat dla pozycji
    private boolean isStorno;
    private boolean isFiscalized;
    private boolean isCoveredBail; // Kaucja
    private double discount;

    ReceiptPosition() {}

    /**
     * Package form: the position keys minus group, fee, vat, promoId, prodVat, isStorno,
     * isFiscalized, isCoveredBail and discount.
     */
    private JSONObject toPackageJson() throws JSONException {

      JSONObject object = new JSONObject();

      object.put("receiptNumber", receiptNumber);
      object.put("position", position);
      object.put("totalPositions", totalPositions);
      object.put("quantity", quantity);
      object.put("price", price);
      object.put("value", value);
      object.put("prodCode", prodCode);
      object.put("prodBarcode", prodBarcode);
      object.put("currency", currency);
      object.put("prodName", prodName);
      object.put("prodUnitName", prodUnitName);
      object.put("isPackage", isPackage);
      object.put("isReturn", isReturn);
      object.put("isCancelled", isCancelled);

      return object;
    }

    /**
     * Regular form: every package key plus the group, tax, promotion, fiscal and discount fields.
     */
    private JSONObject toPositionJson() throws JSONException {

      JSONObject object = new JSONObject();

      object.put("receiptNumber", receiptNumber);
      object.put("position", position);
      object.put("totalPositions", totalPositions);
      object.put("group", group);
      object.put("quantity", quantity);
      object.put("price", price);
      object.put("value", value);
      object.put("fee", fee);
      object.put("prodCode", prodCode);
      object.put("prodBarcode", prodBarcode);
      object.put("vat", vat);
      object.put("currency", currency);
      object.put("prodName", prodName);
      object.put("prodUnitName", prodUnitName);
      object.put("promoId", promoId);
      object.put("prodVat", prodVat);
      object.put("isPackage", isPackage);
      object.put("isReturn", isReturn);
      object.put("isStorno", isStorno);
      object.put("isCancelled", isCancelled);
      object.put("isFiscalized", isFiscalized);
      object.put("isCoveredBail", isCoveredBail);
      object.put("discount", discount);

      return object;
    }

    private void setCurrency(String currency) {
      this.currency = currency;
    }

    private void setDiscount(Decimal discount) {
      this.discount = Amounts.copyOf(discount).doubleValue();
    }

    private void setFee(Decimal totalBrutto) {
      this.fee = Amounts.copyOf(totalBrutto).doubleValue();
    }

    private void setGroup(String group) {
      this.group = group;
    }

    private void setCancelled(boolean isCancelled) {
      this.isCancelled = isCancelled;
    }

    private void setCoveredBail(boolean isCoveredBail) {
      this.isCoveredBail = isCoveredBail;
    }

    private void setFiscalized(boolean isFiscalized) {
      this.isFiscalized = isFiscalized;
    }

    private void setPackage(boolean isPackage) {
      this.isPackage = isPackage;
    }

    private void setReturn(boolean isReturn) {
      this.isReturn = isReturn;
    }

    private void setStorno(boolean isStorno) {
      this.isStorno = isStorno;
    }

    private void setPosition(int position) {
      this.position = position;
    }

    private void setPrice(Decimal price) {
      this.price = Amounts.copyOf(price).doubleValue();
    }

    private void setBarcode(String prodBarcode) {
      this.prodBarcode = prodBarcode;
    }

    private void setProdCode(String code) {
      this.prodCode = code;
    }

    private void setProdName(String prodName) {
      this.prodName = prodName;
    }

    private void setProdUnitName(String prodUnitName) {
      this.prodUnitName = prodUnitName;
    }

    private void setProdVat(Decimal prodVat) {
      this.prodVat = prodVat.doubleValue();
    }

    private void setPromoId(String promoId) {
      this.promoId = promoId;
    }

    private void setQuantity(Decimal quantity) {
      this.quantity = Amounts.copyOf(quantity).doubleValue();
    }

    private void setReceiptNumber(String receiptNumber) {
      this.receiptNumber = receiptNumber;
    }

    private void setTotalPositions(int totalPositions) {
      this.totalPositions = totalPositions;
    }

    /**
     * Ustawia liczbę wszystkich pozycji paragonu odejmując liczbę pozycji nieomiatowanych.
     *
     * @param all - liczba wszystkich pozycji
     * @param nonfiscal - liczba nieomiatowanych
     */
    private void setTotalPositionsDiff(int all, int nonfiscal) {
      // Same rule as the header, so every regular position carries the header's totalPositions
      // value.
      this.totalPositions = all - nonfiscal;
    }

    private void setValue(Decimal value) {
      this.value = Amounts.copyOf(value).doubleValue();
    }

    private void setVat(String vat) {
      this.vat = vat;
    }
  }

  /**
   * Pobiera kod pozycji z obiektu {@link ReceiptItem}. Jeśli kod zawiera znak "?", zastępuje go
   * cyfrą zero.
   *
   * @param position obiekt reprezentujący pozycję paragonu
   * @return kod pozycji
   */
  private static String getPositionCode(ReceiptItem position) {
    String code = position.getProductInfo().getIndex();
    // Every '?' becomes '0', e.g. "12?4?" gives "12040"; other codes are returned unchanged.
    return code.contains("?") ? StringUtils.replaceChars(code, new char[] {'?'}, '0') : code;
  }

  /**
   * Znajduje wartość płatności gotówkowej w bazowej walucie paragonu.
   *
   * @param receipt obiekt reprezentujący paragon
   * @return wartość płatności gotówkowej lub zero, jeśli płatność gotówkowa nie została znaleziona
   */
  private static Decimal findCashPayment(Receipt receipt) {
    // Only the first payment in the default currency with the cash payment type counts, taken as
    // the tendered amount minus the change. For example, 50.00 with 7.50 change gives 42.50; with
    // no such payment the result is zero.
    Decimal cash = Amounts.ZERO;
    for (ReceiptPayment payment : receipt.getPayments()) {
      if (payment.getCurrency().isDefault()
          && payment.getPaymentForm().getType()
              == PosDatabase.PaymentType.pt00_Cash) { // znalazlo formy platnosci gotówkowej
        cash = payment.getValueInCurrency().subtract(payment.getChangeInCurrency());
        break;
      }
    }
    return cash;
  }

  /**
   * Pobiera kod waluty systemowej z bazy danych. Wartość domyślna to "PLN".
   *
   * @return kod waluty systemowej
   */
  private static String resolveCurrencyCode() {
    try {
      // Any exception in the lookup chain is logged and falls back to "PLN". buildReceipt calls
      // this for the header and again for every item.
      return AppContext.getSession()
          .getDatabase()
          .getCurrencies(true, true, false)
          .findDefault()
          .getCode();
    } catch (Exception ignored) {
      logError(ignored);
    }
    return "PLN";
  }

  /**
   * Pobiera nazwę jednostki dla danej pozycji paragonu.
   *
   * @param lunitName lista jednostek
   * @param position obiekt reprezentujący pozycję paragonu
   * @return nazwa jednostki lub pusty ciąg, jeśli jednostka nie została znaleziona
   */
  private static String resolveTaxGroupName(OperatorList lunitName, ReceiptItem position) {
    // Looks up the unit by the product's unit-name id and returns its getName4 value, or an empty
    // string when no unit matches.
    UnitName name = lunitName.findById(position.getProductInfo().getUnitNameId());
    return name != null ? name.getName4() : "";
  }

  /**
   * Pobiera symbol VAT dla danej pozycji paragonu.
   *
   * @param lVatRates lista stawek VAT
   * @param position obiekt reprezentujący pozycję paragonu
   * @return symbol VAT lub pusty ciąg, jeśli nie znaleziono odpowiedniego symbolu
   */
  private static String resolveVatSymbol(VatRateList lVatRates, ReceiptItem position) {
    // Without a VAT table the symbol is empty. A rate id of -1 maps to "ZW" with no table lookup;
    // otherwise the result is the table's letter for the rate, or empty if it has none.
    if (lVatRates != null) {
      if (position.getProductInfo().getVatRate().getRateId() == -1) {
        return "ZW";
      } else {
        Character letter = lVatRates.getLetter(position.getProductInfo().getVatRate());
        if (letter != null) {
          return Character.toString(letter);
        }
      }
    }
    return "";
  }

  /**
   * Tworzy obiekt JSON zawierający informacje o paragonie, w tym nagłówek, pozycje i paczki.
   *
   * @return obiekt JSON z danymi paragonu
   * @throws JSONException jeśli wystąpi problem z tworzeniem obiektu JSON
   */
  static JSONObject buildExportJson() throws JSONException {
    // Top-level identifiers come from the current settings; onlineRequestId is always 0 and
    // fiscalization reflects ExportUtils.isActive.
    InfoProvider settings = ExportService.getTpkSettings(ExportService.tpkName);
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("mcuid", settings.getMcuId());
    jsonObject.put("uniqueNumber", settings.getSerialNumber());
    jsonObject.put("fiscalization", ExportUtils.isActive());
    jsonObject.put("onlineRequestId", 0);
    // Requires a prior buildReceipt call, since header and both lists start as null.
    jsonObject.put("receiptHeader", header.toHeaderJson());
    JSONArray positionsArray = new JSONArray();
    for (ReceiptPosition position : positions) {
      positionsArray.put(position.toPositionJson());
    }
    jsonObject.put("receiptPositions", positionsArray);
    JSONArray packageArray = new JSONArray();
    for (ReceiptPosition aPackage : packages) {
      packageArray.put(aPackage.toPackageJson());
    }
    jsonObject.put("receiptPackages", packageArray);
    return jsonObject;
  }

  private static void logError(Exception e) {
    ExportService.getLogger(ExportService.tpkName).logWithCause(Level.SEVERE, e.getMessage(), e);
  }

  /**
   * Buduje obiekt paragonu na podstawie dostarczonych informacji. Tworzy nagłówek paragonu, listę
   * pozycji oraz listę paczek.
   *
   * @param receipt obiekt reprezentujący paragon
   * @throws JSONException jeśli wystąpi problem z tworzeniem obiektu JSON
   */
  static void buildReceipt(Receipt receipt) throws JSONException {
    VatRateList lVatRates = null;
    OperatorList lunitName = null;
    // A failure is logged and building continues. Because the VAT table loads first, its failure
    // leaves the unit table unloaded too. A null unit table gives empty unit names and a null VAT
    // table gives empty VAT symbols.
    try {
      lVatRates = AppContext.getSession().getDatabase().getVatRates(true, true, true);
      lunitName = AppContext.getSession().getDatabase().getUnitNames(true, true, true);
    } catch (DatabaseException ignored) {
      logError(ignored);
    }
    boolean isInvoice = receipt.getDocumentType() == PosDatabase.DocumentType.dtInvoice;
    header = new ReceiptHeader();
    // getPrintCopies with "F" appended for invoices, e.g. 125 becomes "125F"; every item repeats
    // the same string.
    header.setReceiptNumber(receipt.getPrintCopies() + (isInvoice ? "F" : ""));
    header.setPrintoutNumber(Integer.toString(receipt.getSequenceNo()));
    header.setDailyReportNumber(Integer.toString(receipt.getCopies()));
    // Both parts come from the receipt's start time, formatted as yyyy.MM.dd and HH:mm:ss.
    header.setTimestampDate(receipt.getStartTime().format2("yyyy.MM.dd"));
    header.setTimestampTime(receipt.getStartTime().format2("HH:mm:ss"));
    // countFiscalItems serves both counts: the header's positions exclude those items and its
    // packages equal them.
    header.setTotalPositionsDiff(receipt.getItemCount(), receipt.countFiscalItems());
    header.setTotalPackages(receipt.countFiscalItems());
    header.setValuePositions(receipt.computeGrossSum());
    header.setValuePackages(receipt.getNormalSum(), receipt.computeGrossSum());
    header.setValueTotal(receipt.getNormalSum());
    header.setCash(findCashPayment(receipt));
    header.setCurrency(resolveCurrencyCode());
    // the buyer's NIP typed on the receipt (CustomerId2), as the PC-Paragon export reads it; the
    // customer record is loaded by nothing
    header.setTaxPayerId(receipt.getCustomerRecord() == null ? receipt.getTypeName() : receipt.getCustomerRecord().getTaxId());
    header.setCasherId(Integer.toString(receipt.getOperatorId()));
    // An operator (cashier) id of 0 means an empty name. Otherwise the lookup result is dereferenced
    // directly.
    String operatorName = receipt.getOperatorId() == 0
        ? ""
        : AppContext.getSession()
            .getDatabase()
            .findOperatorById(receipt.getOperatorId())
            .getName();
    header.setCasherName(operatorName);
    header.setPayments(receipt.getPayments());
    // A receipt without a card number leaves cardNumber null, so the key is dropped from the
    // header JSON.
    header.setCardNumber(receipt.getCardNumber());
    // An inactive receipt is reported as cancelled, and a store id of 0 is sent as an empty
    // string.
    header.setCancelled(!receipt.isActive());
    header.setShopId(receipt.getStoreId() == 0 ? "" : Integer.toString(receipt.getStoreId()));
    // getDecimals is the same value ExportJob logs as the first and last receipt id of a package.
    header.setReceiptId(Integer.toString(receipt.getDecimals()));
    positions = new ArrayList<>();
    packages = new ArrayList<>();
    // Items are numbered by index plus one across the whole receipt, so package and regular
    // entries share one sequence. Either list may then have gaps, e.g. regular items 1 and 3 with
    // package item 2.
    for (int i = 0; i < receipt.getItemCount(); i++) {
      ReceiptItem lItem = receipt.getItem(i);
      ReceiptPosition lPosition;
      // The product type decides the list. The isPackage flag written to JSON is set separately,
      // from a positive package id.
      if (lItem.getProductInfo().getProductType().isPackage()) {
        lPosition = new ReceiptPosition();
        lPosition.setReceiptNumber(receipt.getPrintCopies() + (isInvoice ? "F" : ""));
        lPosition.setPosition(i + 1);
        // Package entries carry countFiscalItems as their total, while regular entries carry the
        // item count minus that number.
        lPosition.setTotalPositions(receipt.countFiscalItems());
        lPosition.setQuantity(lItem.getQuantity());
        lPosition.setPrice(lItem.getPrice());
        lPosition.setValue(lItem.getTotalBrutto());
        lPosition.setProdCode(getPositionCode(lItem));
        lPosition.setBarcode(lItem.getBarcode());
        lPosition.setCurrency(resolveCurrencyCode());
        lPosition.setProdName(lItem.getProductInfo().getName());
        lPosition.setProdUnitName(lunitName == null ? "" : resolveTaxGroupName(lunitName, lItem));
        lPosition.setPackage(lItem.getProductInfo().getPackageId() > 0);
        lPosition.setReturn(lItem.isReturned());
        // For packages the cancelled flag mirrors storno; regular entries write storno to both
        // isStorno and isCancelled.
        lPosition.setCancelled(lItem.isStorno());
        packages.add(lPosition);
      } else {
        lPosition = new ReceiptPosition();
        lPosition.setReceiptNumber(receipt.getPrintCopies() + (isInvoice ? "F" : ""));
        lPosition.setPosition(i + 1);
        lPosition.setTotalPositionsDiff(receipt.getItemCount(), receipt.countFiscalItems());
        lPosition.setGroup(Integer.toString(lItem.getProductInfo().getGroupId()));
        lPosition.setQuantity(lItem.getQuantity());
        lPosition.setPrice(lItem.getPrice());
        lPosition.setValue(lItem.getTotalBrutto());
        // Fee is set to the same gross total as value.
        lPosition.setFee(lItem.getTotalBrutto());
        lPosition.setProdCode(getPositionCode(lItem));
        lPosition.setBarcode(lItem.getBarcode());
        lPosition.setVat(resolveVatSymbol(lVatRates, lItem));
        lPosition.setCurrency(resolveCurrencyCode());
        lPosition.setProdName(lItem.getProductInfo().getName());
        lPosition.setProdUnitName(lunitName == null ? "" : resolveTaxGroupName(lunitName, lItem));
        // Without a discount type the promotion id is empty; otherwise it is the type's code as
        // text.
        lPosition.setPromoId(
            lItem.getDiscountType() == null ? "" : Integer.toString(lItem.getDiscountType().getCode()));
        lPosition.setProdVat(lItem.getVatRate().getValue());
        lPosition.setPackage(lItem.getProductInfo().getPackageId() > 0);
        lPosition.setReturn(lItem.isReturned());
        lPosition.setStorno(lItem.isStorno());
        lPosition.setCancelled(lItem.isStorno());
        // A regular position counts as fiscalized only when it is neither storno nor returned.
        lPosition.setFiscalized(
            !lItem.isStorno()
                && !lItem.getProductInfo().getProductType().isPackage()
                && !lItem.isReturned());
        // The bail flag is always false.
        lPosition.setCoveredBail(false);
        lPosition.setDiscount(lItem.getDiscountValue());
        positions.add(lPosition);
      }
    }
  }
}
