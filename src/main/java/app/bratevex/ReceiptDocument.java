/*
 * Converts one sale into the receipt JSON envelope. toJson places the header, seller block and
 * receipt body under eparagon[0].JPK.dokument, tagged with Type 1, a one-element transaction id
 * list and an owner id. buildReceipt turns lines, packaging properties, tax rates, per-rate sums,
 * the paid amount and payment options into nested objects, with every amount converted to integer
 * hundredths by JpkUtils.
 */
package app.bratevex;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import decimal.Amounts;
import decimal.Decimal;
import fiscal.protocol.Amount;
import fiscal.protocol.Sale;
import fiscal.protocol.Seller;

public class ReceiptDocument {
  private final int schemaVersion = 1;
  private final String schemaName = "JPK_KASA_PARAGON_v1-0";
  private String serialNumber;
  private Seller seller;
  private Amount[] taxRates;
  private Sale receipt;

  public ReceiptDocument(String serialNumber, Seller seller, Amount[] taxRates, Sale receipt) {
    this.serialNumber = serialNumber;
    this.seller = seller;
    this.taxRates = taxRates;
    this.receipt = receipt;
  }

  private JSONObject buildHeader() throws JSONException {
    JSONObject header = new JSONObject();
    header.put("wersja", schemaName);
    // Header time and sale time both come from getTotalAmount(); a null value yields the current
    // time.
    header.put("dataJPK", JpkUtils.formatDateTime(receipt.getTotalAmount()));
    return header;
  }

  private JSONObject buildReceipt() throws JSONException {
    JSONObject dokument = new JSONObject();
    dokument.put("pamiecChr", 0);
    dokument.put("grafika", 0);
    dokument.put("JPKID", receipt.getVersion());
    dokument.put("nrDok", receipt.getLineCount());
    dokument.put("nrParag", receipt.getCopies());
    dokument.put("nrKasy", receipt.getCustomer());
    dokument.put("zakSprzed", JpkUtils.formatDateTime(receipt.getTotalAmount()));
    dokument.put("kasjer", receipt.getDate());
    // NIP is left out entirely when the payer is null or empty, rather than sent blank.
    if ((receipt.getPayer() != null) && (receipt.getPayer().length() > 0)) {
      dokument.put("NIP", receipt.getPayer());
    }

    // Each line is wrapped in its own object under the key towar, unlike the flat item list of an
    // invoice.
    JSONArray pozycjeArray = new JSONArray();
    Sale.SaleLine[] lines = receipt.getLines();
    for (int i = 0; i < lines.length; ++i) {
      Sale.SaleLine line = lines[i];
      JSONObject pozycja = new JSONObject();
      JSONObject towar = new JSONObject();
      towar.put("brutto", JpkUtils.toMinorUnits(line.getSubtotal()));
      towar.put("cena", JpkUtils.toMinorUnits(line.getLineDiscount()));
      towar.put("idStPTU", String.valueOf(line.getUnit().getSymbol()));
      towar.put("ilosc", line.getNetPrice().formatWithDigits(3));
      towar.put("jm", line.getDescription());
      towar.put("nazwa", line.getName());

      // A discount is added only for a non-null, non-zero amount and is negated, so 2.00 becomes
      // -200.
      if ((line.getGrossPrice() != null) && !line.getGrossPrice().isZero()) {
        JSONObject rabat = new JSONObject();
        rabat.put("opis", "1");
        rabat.put("wart", -JpkUtils.toMinorUnits(line.getGrossPrice()));
        towar.put("rabat", rabat);
      }
      towar.put("oper", false);
      pozycja.put("towar", towar);
      pozycjeArray.put(pozycja);
    }
    dokument.put("pozycja", pozycjeArray);

    JSONObject opak = new JSONObject();
    JSONArray daneOpakArray = new JSONArray();
    // Packaging entries are built even when there are none, but opak is attached only if at least
    // one exists; its wart is then the whole getTotalDue() in hundredths.
    Sale.SaleProperty[] properties = receipt.getProperties();
    for (int i = 0; i < properties.length; ++i) {
      Sale.SaleProperty property = properties[i];
      JSONObject daneOpak = new JSONObject();
      daneOpak.put("cena", JpkUtils.toMinorUnits(property.getHint()));
      daneOpak.put("ilosc", property.getLabel().intValue());
      daneOpak.put("nazwa", property.getName());
      daneOpakArray.put(daneOpak);
    }
    opak.put("daneOpak", daneOpakArray);
    opak.put("wart", JpkUtils.toMinorUnits(receipt.getTotalDue()));
    if (daneOpakArray.length() > 0) {
      dokument.put("opak", opak);
    }

    // Included rates go out as the text ZW, and others as hundredths, so 8 becomes "800".
    JSONArray stPTUArray = new JSONArray();
    for (Amount rate : taxRates) {
      JSONObject stPTU = new JSONObject();
      stPTU.put("id", String.valueOf(rate.getSymbol()));
      stPTU.put("wart", rate.isIncluded() ? "ZW" : Integer.toString(JpkUtils.toMinorUnits(rate.getValue())));
      stPTUArray.put(stPTU);
    }
    dokument.put("stPTU", stPTUArray);

    JSONObject podsum = new JSONObject();
    JSONArray netto = new JSONArray();
    Decimal nettoSum = Amounts.ZERO;
    Decimal bruttoSum = Amounts.ZERO;
    // For each rate, nettoSym sums getSubtotal and bruttoSym sums getLineTotal over the matching
    // lines. Rates with no lines still get an entry with zeros, and a symbol listed twice counts
    // its lines twice.
    for (Amount rate : taxRates) {
      Decimal nettoSym = Amounts.ZERO;
      Decimal bruttoSym = Amounts.ZERO;
      char symbol = rate.getSymbol();
      for (int i = 0; i < lines.length; ++i) {
        Sale.SaleLine line = lines[i];
        if (rate.getSymbol() == line.getUnit().getSymbol()) {
          nettoSym = nettoSym.add2(line.getSubtotal());
          bruttoSym = bruttoSym.add2(line.getLineTotal());
        }
      }
      // nettoSum takes bruttoSym and bruttoSum takes nettoSym, so sumaPod totals the line totals
      // and sumaBrutto totals the subtotals. Example: rate 'A' with subtotals 12.30 and 6.15 and
      // line totals 2.30 and 1.15 gives an entry with brutto 1845 and vat 345, adds 345 to sumaPod
      // and adds 1845 to sumaBrutto.
      nettoSum = nettoSum.add2(bruttoSym);
      bruttoSum = bruttoSum.add2(nettoSym);

      JSONObject sumaNetto = new JSONObject();
      sumaNetto.put("idStPTU", String.valueOf(symbol));
      sumaNetto.put("brutto", JpkUtils.toMinorUnits(nettoSym));
      sumaNetto.put("vat", JpkUtils.toMinorUnits(bruttoSym));
      netto.put(sumaNetto);
    }

    // Currency is fixed to PLN here, inside the summary, whereas an invoice carries it at the body
    // level.
    podsum.put("waluta", "PLN");
    podsum.put("sumaNetto", netto);
    podsum.put("sumaPod", JpkUtils.toMinorUnits(nettoSum));
    podsum.put("sumaBrutto", JpkUtils.toMinorUnits(bruttoSum));
    dokument.put("podsum", podsum);

    JSONObject total = new JSONObject();
    total.put("zaplZwrot", JpkUtils.toMinorUnits(receipt.getAmount()));
    dokument.put("total", total);

    JSONArray platnoscArray = new JSONArray();
    Sale.SaleOption[] options = receipt.getOptions();
    // There is one payment entry per option. The form code is sent as a string, so CARD gives "2",
    // and reszta carries isRequired().
    for (int i = 0; i < options.length; ++i) {
      Sale.SaleOption option = options[i];
      JSONObject rabat = new JSONObject();
      rabat.put("nazwa", option.getName());
      rabat.put("forma", Integer.toString(JpkUtils.toPaymentFormCode(option.getPaymentType())));
      rabat.put("wart", JpkUtils.toMinorUnits(option.getValue()));
      rabat.put("reszta", option.isRequired());
      platnoscArray.put(rabat);
    }
    dokument.put("platnosc", platnoscArray);

    JSONObject podpis = new JSONObject();
    podpis.put("RSA", receipt.getComment());
    podpis.put("SHA", receipt.getOperator());
    dokument.put("podpis", podpis);
    return dokument;
  }

  private JSONObject buildSeller() throws JSONException {
    JSONObject podmiot1 = new JSONObject();
    podmiot1.put("nazwaPod", seller.getName());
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

  public JSONObject toJson() throws JSONException {
    JSONObject ret = new JSONObject();
    JSONArray eparagon = new JSONArray();
    JSONObject wrapItem = new JSONObject();
    JSONObject payload = new JSONObject();
    JSONObject dokument = new JSONObject();
    JSONArray transakcje = new JSONArray();

    dokument.put("naglowek", buildHeader());
    dokument.put("podmiot1", buildSeller());
    dokument.put("paragon", buildReceipt());
    payload.put("dokument", dokument);
    wrapItem.put("Type", 1);
    // Unlike an invoice, the receipt takes its transaction id from getLineCount(), the same value
    // sent as nrDok.
    transakcje.put(Integer.toString(receipt.getLineCount()));
    wrapItem.put("idTransakcji", transakcje);
    wrapItem.put("ownerId", receipt.getSaleStatus());
    wrapItem.put("JPK", payload);
    eparagon.put(wrapItem);

    ret.put("eparagon", eparagon);
    return ret;
  }
}
