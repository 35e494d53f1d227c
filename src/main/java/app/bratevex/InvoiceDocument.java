/*
 * Converts one invoice into the nested JSON the store accepts. toJson places a header, a seller
 * block and the invoice body under eparagon[0].JPK.JPK, with the body inside content[0].faktura,
 * and tags the envelope with Type 2, a one-element transaction id list and an owner id. All money
 * goes out as integer hundredths through JpkUtils. The per-rate summary is rebuilt from the items
 * rather than taken from the invoice.
 */
package app.bratevex;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import decimal.Amounts;
import decimal.Decimal;
import fiscal.protocol.Amount;
import fiscal.protocol.Invoice;
import fiscal.protocol.Seller;

public class InvoiceDocument {
  private final int schemaVersion = 2;
  private final String schemaName = "JPK_KASA_v3-0";
  private String serialNumber;
  private Seller seller;
  private Amount[] taxRates;
  private Invoice invoice;

  public InvoiceDocument(String serialNumber, Seller seller, Amount[] taxRates, Invoice invoice) {
    this.serialNumber = serialNumber;
    this.seller = seller;
    this.taxRates = taxRates;
    this.invoice = invoice;
  }

  private JSONObject buildInvoice() throws JSONException {
    JSONObject dokument = new JSONObject();
    dokument.put("pamiecChr", 0);
    dokument.put("grafika", 0);
    dokument.put("waluta", "PLN");
    dokument.put("JPKID", invoice.getCount());
    dokument.put("nrDok", invoice.getStatus());
    dokument.put("nrFaPC", invoice.getFooter());
    dokument.put("nrKasy", invoice.getIssueDate());
    // The sale time and the header time both come from invoice.getTotal(); a null value yields the
    // current time.
    dokument.put("zakSprzed", JpkUtils.formatDateTime(invoice.getTotal()));
    dokument.put("kasjer", invoice.getNumber());

    JSONObject nabywca = new JSONObject();
    // The buyer object is always present and stays empty when getError() is null.
    if (invoice.getError() != null) {
      nabywca.put("nazwaNab", invoice.getError().getName());
      nabywca.put("adresNab", invoice.getError().getValue());
      nabywca.put("NIP", invoice.getError().getDescription());
    }
    dokument.put("nabywca", nabywca);

    JSONArray towarArray = new JSONArray();
    Invoice.InvoiceItem[] items = invoice.getItems();
    for (int i = 0; i < items.length; ++i) {
      Invoice.InvoiceItem item = items[i];
      JSONObject towar = new JSONObject();
      towar.put("brutto", JpkUtils.toMinorUnits(item.getLineTotal()));
      towar.put("netto", JpkUtils.toMinorUnits(item.getNetTotal()));
      towar.put("vat", JpkUtils.toMinorUnits(item.getQuantity()));
      towar.put("cenaBrutto", JpkUtils.toMinorUnits(item.getDiscount()));
      towar.put("idStPTU", String.valueOf(item.getUnit().getSymbol()));
      towar.put("ilosc", item.getPrice().formatWithDigits(3));
      towar.put("jm", item.getCode());
      towar.put("nazwa", item.getName());

      // A discount object is added only for a non-null, non-zero amount, and its value is negated,
      // so 1.50 becomes -150.
      if ((item.getTax() != null) && !item.getTax().isZero()) {
        JSONObject rabat = new JSONObject();
        rabat.put("opis", "1");
        rabat.put("wart", -JpkUtils.toMinorUnits(item.getTax()));
        towar.put("rabat", rabat);
      }
      towarArray.put(towar);
    }
    dokument.put("towar", towarArray);

    JSONArray stPTUArray = new JSONArray();
    // Rates marked as included are sent as the text ZW; others are sent as their value in
    // hundredths, so 23 becomes "2300".
    for (Amount rate : taxRates) {
      JSONObject stPTU = new JSONObject();
      stPTU.put("id", String.valueOf(rate.getSymbol()));
      stPTU.put("wart", rate.isIncluded() ? "ZW" : Integer.toString(JpkUtils.toMinorUnits(rate.getValue())));
      stPTUArray.put(stPTU);
    }
    dokument.put("stPTU", stPTUArray);

    JSONObject podsum = new JSONObject();
    JSONArray netto = new JSONArray();
    Decimal brutto = Amounts.ZERO;
    // Each rate gets its own entry even with no matching items, with both sums at 0. Items whose
    // symbol matches no rate are left out of every sum, and a symbol listed twice counts its items
    // twice.
    for (Amount rate : taxRates) {
      Decimal nettoSum = Amounts.ZERO;
      Decimal vatSum = Amounts.ZERO;
      char symbol = rate.getSymbol();
      for (int i = 0; i < items.length; ++i) {
        Invoice.InvoiceItem item = items[i];
        if (rate.getSymbol() == item.getUnit().getSymbol()) {
          nettoSum = nettoSum.add2(item.getNetTotal());
          vatSum = vatSum.add2(item.getQuantity());
        }
      }
      // Example: two 'A' items with getNetTotal 10.00 and 5.00 and getQuantity 2.30 and 1.15 give
      // netto 1500 and vat 345, and add 18.45 to the gross total, which is sent as 1845.
      brutto = brutto.add2(nettoSum.add2(vatSum));

      JSONObject sumaNetto = new JSONObject();
      sumaNetto.put("idStPTU", String.valueOf(symbol));
      sumaNetto.put("netto", JpkUtils.toMinorUnits(nettoSum));
      sumaNetto.put("vat", JpkUtils.toMinorUnits(vatSum));
      netto.put(sumaNetto);
    }
    podsum.put("sumaNetto", netto);
    podsum.put("sumaBrutto", JpkUtils.toMinorUnits(brutto));
    dokument.put("podsum", podsum);

    JSONObject podpis = new JSONObject();
    podpis.put("RSA", invoice.getCurrency());
    podpis.put("SHA", invoice.getCashier());
    dokument.put("podpis", podpis);

    return dokument;
  }

  private JSONObject buildHeader() throws JSONException {
    JSONObject header = new JSONObject();
    header.put("wersja", schemaName);
    header.put("dataJPK", JpkUtils.formatDateTime(invoice.getTotal()));
    return header;
  }

  private JSONObject buildSeller() throws JSONException {
    JSONObject podmiot1 = new JSONObject();
    podmiot1.put("nazwaPod", seller.getName());
    // The same serial number fills all three device identifier fields.
    podmiot1.put("nrUnik", serialNumber);
    podmiot1.put("nrFabr", serialNumber);
    podmiot1.put("nrEwid", serialNumber);
    podmiot1.put("NIP", seller.getStreet());
    JSONObject adresPod = new JSONObject();
    adresPod.put("kodPoczt", seller.getTaxId());
    adresPod.put("miejsc", seller.getAddress());
    adresPod.put("nrDomu", seller.getPhone());
    adresPod.put("nrLok", seller.getCity());
    adresPod.put("ulica", seller.getPostalCode());
    podmiot1.put("adresPod", adresPod);
    return podmiot1;
  }

  /**
   * Each call builds a fresh tree from the current invoice, seller and rates, so repeated calls
   * are independent.
   */
  public JSONObject toJson() throws JSONException {
    JSONObject ret = new JSONObject();
    JSONArray eparagon = new JSONArray();

    JSONObject wrapItem = new JSONObject();
    JSONObject payload = new JSONObject();
    JSONObject jpk = new JSONObject();
    JSONArray content = new JSONArray();
    JSONObject tag = new JSONObject();

    jpk.put("naglowek", buildHeader());
    jpk.put("podmiot1", buildSeller());
    tag.put("faktura", buildInvoice());
    content.put(tag);
    jpk.put("content", content);
    payload.put("JPK", jpk);
    wrapItem.put("Type", 2);
    JSONArray transakcje = new JSONArray();
    // The transaction id list holds exactly one entry, the decimal string of invoice.getStatus().
    transakcje.put(Integer.toString(invoice.getStatus()));
    wrapItem.put("idTransakcji", transakcje);
    wrapItem.put("ownerId", invoice.getTitle());
    wrapItem.put("JPK", payload);
    eparagon.put(wrapItem);

    ret.put("eparagon", eparagon);
    return ret;
  }
}
