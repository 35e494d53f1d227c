/*
 * Creates empty instances of the invoice classes of this package, one method per class, each
 * returning a new object on every call. Method names that start with createFaktura mostly chain
 * the names of enclosing parts and return T plus the last part, as createFakturaFaPlatnoscSkonto
 * returns TSkonto; names starting with createT name the class directly. The factory keeps no
 * fields, so any instance gives the same results.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

@SuppressWarnings({ "all" })
public class ObjectFactory {
  // Nothing to set up: the factory has no fields.
  public ObjectFactory() {
    super();
  }

  // Unlike its neighbours this name has no T, yet it returns TDaneKontaktowe; contact data for the
  // authorized entity uses a different class, TDaneKontaktowePU, from
  // createFakturaPodmiotUpowaznionyDaneKontaktowe.
  public TDaneKontaktowe createDaneKontaktowe() {
    return new TDaneKontaktowe();
  }

  // The new root has every field null; its podmiot3 list appears only when getPodmiot3 is first
  // called.
  public Faktura createFaktura() {
    return new Faktura();
  }

  // Returns the type accepted by Faktura.setFa.
  public TFa createFakturaFa() {
    return new TFa();
  }

  // The new TAdnotacje has its five byte flags at zero and its three nested objects null.
  public TAdnotacje createFakturaFaAdnotacje() {
    return new TAdnotacje();
  }

  public TNoweSrodkiTransportu createFakturaFaAdnotacjeNoweSrodkiTransportu() {
    return new TNoweSrodkiTransportu();
  }

  // Follows the chained-name rule: the returned type takes only the last part,
  // NowySrodekTransportu.
  public TNowySrodekTransportu createFakturaFaAdnotacjeNoweSrodkiTransportuNowySrodekTransportu() {
    return new TNowySrodekTransportu();
  }

  public TPMarzy createFakturaFaAdnotacjePMarzy() {
    return new TPMarzy();
  }

  public TZwolnienie createFakturaFaAdnotacjeZwolnienie() {
    return new TZwolnienie();
  }

  public TDaneFaKorygowanej createFakturaFaDaneFaKorygowanej() {
    return new TDaneFaKorygowanej();
  }

  // Returns TFaWiersz; each call yields a separate object, so rows built one after another never
  // alias each other.
  public TFaWiersz createFakturaFaFaWiersz() {
    return new TFaWiersz();
  }

  public TFakturaZaliczkowa createFakturaFaFakturaZaliczkowa() {
    return new TFakturaZaliczkowa();
  }

  public TOkresFa createFakturaFaOkresFa() {
    return new TOkresFa();
  }

  public TPlatnosc createFakturaFaPlatnosc() {
    return new TPlatnosc();
  }

  public TSkonto createFakturaFaPlatnoscSkonto() {
    return new TSkonto();
  }

  public TTerminPlatnosci createFakturaFaPlatnoscTerminPlatnosci() {
    return new TTerminPlatnosci();
  }

  public TZaplataCzesciowa createFakturaFaPlatnoscZaplataCzesciowa() {
    return new TZaplataCzesciowa();
  }

  public TPodmiot1K createFakturaFaPodmiot1K() {
    return new TPodmiot1K();
  }

  public TPodmiot2K createFakturaFaPodmiot2K() {
    return new TPodmiot2K();
  }

  public TRozliczenie createFakturaFaRozliczenie() {
    return new TRozliczenie();
  }

  public TObciazenia createFakturaFaRozliczenieObciazenia() {
    return new TObciazenia();
  }

  public TOdliczenia createFakturaFaRozliczenieOdliczenia() {
    return new TOdliczenia();
  }

  public TWarunkiTransakcji createFakturaFaWarunkiTransakcji() {
    return new TWarunkiTransakcji();
  }

  public TTransport createFakturaFaWarunkiTransakcjiTransport() {
    return new TTransport();
  }

  public TPrzewoznik createFakturaFaWarunkiTransakcjiTransportPrzewoznik() {
    return new TPrzewoznik();
  }

  public TUmowy createFakturaFaWarunkiTransakcjiUmowy() {
    return new TUmowy();
  }

  public TZamowienia createFakturaFaWarunkiTransakcjiZamowienia() {
    return new TZamowienia();
  }

  public TZaliczkaCzesciowa createFakturaFaZaliczkaCzesciowa() {
    return new TZaliczkaCzesciowa();
  }

  public TZamowienie createFakturaFaZamowienie() {
    return new TZamowienie();
  }

  public TZamowienieWiersz createFakturaFaZamowienieZamowienieWiersz() {
    return new TZamowienieWiersz();
  }

  // Returns TFakturaPodmiot1, the type Faktura.setPodmiot1 accepts, which is a different class
  // from TPodmiot1 returned by createTPodmiot1.
  public TFakturaPodmiot1 createFakturaPodmiot1() {
    return new TFakturaPodmiot1();
  }

  // Here the returned class keeps the FakturaPodmiot1 prefix instead of taking only the last part
  // of the name.
  public TFakturaPodmiot1AdresKoresp createFakturaPodmiot1AdresKoresp() {
    return new TFakturaPodmiot1AdresKoresp();
  }

  // Returns the type Faktura.setPodmiot2 accepts; createTPodmiot2 returns the separate class
  // TPodmiot2.
  public TFakturaPodmiot2 createFakturaPodmiot2() {
    return new TFakturaPodmiot2();
  }

  // Faktura keeps its podmiot3 entries in a raw list, so neither this TFakturaPodmiot3 nor
  // TPodmiot3 from createTPodmiot3 is required there by the types.
  public TFakturaPodmiot3 createFakturaPodmiot3() {
    return new TFakturaPodmiot3();
  }

  // Returns the type accepted by Faktura.setPodmiotUpowazniony.
  public TPodmiotUpowazniony createFakturaPodmiotUpowazniony() {
    return new TPodmiotUpowazniony();
  }

  // Returns TDaneKontaktowePU, not TDaneKontaktowe.
  public TDaneKontaktowePU createFakturaPodmiotUpowaznionyDaneKontaktowe() {
    return new TDaneKontaktowePU();
  }

  // Returns the type accepted by Faktura.setStopka.
  public TStopka createFakturaStopka() {
    return new TStopka();
  }

  public TInformacje createFakturaStopkaInformacje() {
    return new TInformacje();
  }

  public TRejestry createFakturaStopkaRejestry() {
    return new TRejestry();
  }

  // The new TAdres has country code, both address lines and GLN all null.
  public TAdres createTAdres() {
    return new TAdres();
  }

  // The new TAdres1 has both its foreign and its Polish address null.
  public TAdres1 createTAdres1() {
    return new TAdres1();
  }

  // Returns TAdresPolski1, the same class as createTAdresPolski1, so the two methods are
  // interchangeable.
  public TAdresPolski1 createTAdresPolski() {
    return new TAdresPolski1();
  }

  public TAdresPolski1 createTAdresPolski1() {
    return new TAdresPolski1();
  }

  public TAdresSD createTAdresSD() {
    return new TAdresSD();
  }

  // Returns TAdresSiedzibyZamieszkania although the method name is shorter; createTAdresSiedziby1
  // does the same for the class with suffix 1.
  public TAdresSiedzibyZamieszkania createTAdresSiedziby() {
    return new TAdresSiedzibyZamieszkania();
  }

  public TAdresSiedzibyZamieszkania1 createTAdresSiedziby1() {
    return new TAdresSiedzibyZamieszkania1();
  }

  public TAdresZagraniczny createTAdresZagraniczny() {
    return new TAdresZagraniczny();
  }

  // Identifier classes come in several variants (plain, numbered 1 and 2, Pelny, Zagranicznej),
  // and each has its own creator returning exactly that class.
  public TIdentyfikatorOsobyFizycznej createTIdentyfikatorOsobyFizycznej() {
    return new TIdentyfikatorOsobyFizycznej();
  }

  public TIdentyfikatorOsobyFizycznej1 createTIdentyfikatorOsobyFizycznej1() {
    return new TIdentyfikatorOsobyFizycznej1();
  }

  public TIdentyfikatorOsobyFizycznej2 createTIdentyfikatorOsobyFizycznej2() {
    return new TIdentyfikatorOsobyFizycznej2();
  }

  public TIdentyfikatorOsobyFizycznejPelny createTIdentyfikatorOsobyFizycznejPelny() {
    return new TIdentyfikatorOsobyFizycznejPelny();
  }

  public TIdentyfikatorOsobyFizycznejZagranicznej createTIdentyfikatorOsobyFizycznejZagranicznej() {
    return new TIdentyfikatorOsobyFizycznejZagranicznej();
  }

  public TIdentyfikatorOsobyNiefizycznej createTIdentyfikatorOsobyNiefizycznej() {
    return new TIdentyfikatorOsobyNiefizycznej();
  }

  public TIdentyfikatorOsobyNiefizycznej1 createTIdentyfikatorOsobyNiefizycznej1() {
    return new TIdentyfikatorOsobyNiefizycznej1();
  }

  public TIdentyfikatorOsobyNiefizycznejPelny createTIdentyfikatorOsobyNiefizycznejPelny() {
    return new TIdentyfikatorOsobyNiefizycznejPelny();
  }

  public TIdentyfikatorOsobyNiefizycznejZagranicznej createTIdentyfikatorOsobyNiefizycznejZagranicznej() {
    return new TIdentyfikatorOsobyNiefizycznejZagranicznej();
  }

  public TKluczWartosc createTKluczWartosc() {
    return new TKluczWartosc();
  }

  // Returns the type accepted by Faktura.setNaglowek.
  public TNaglowek createTNaglowek() {
    return new TNaglowek();
  }

  public TNaglowekKodFormularza createTNaglowekKodFormularza() {
    return new TNaglowekKodFormularza();
  }

  public TOsobaFizyczna createTOsobaFizyczna() {
    return new TOsobaFizyczna();
  }

  public TOsobaFizyczna1 createTOsobaFizyczna1() {
    return new TOsobaFizyczna1();
  }

  public TOsobaFizyczna2 createTOsobaFizyczna2() {
    return new TOsobaFizyczna2();
  }

  public TOsobaFizyczna3 createTOsobaFizyczna3() {
    return new TOsobaFizyczna3();
  }

  public TOsobaFizyczna4 createTOsobaFizyczna4() {
    return new TOsobaFizyczna4();
  }

  public TOsobaFizyczna5 createTOsobaFizyczna5() {
    return new TOsobaFizyczna5();
  }

  public TOsobaFizycznaPelna createTOsobaFizycznaPelna() {
    return new TOsobaFizycznaPelna();
  }

  public TOsobaFizycznaPelna1 createTOsobaFizycznaPelna1() {
    return new TOsobaFizycznaPelna1();
  }

  public TOsobaNiefizyczna createTOsobaNiefizyczna() {
    return new TOsobaNiefizyczna();
  }

  public TOsobaNiefizyczna1 createTOsobaNiefizyczna1() {
    return new TOsobaNiefizyczna1();
  }

  public TOsobaNiefizyczna2 createTOsobaNiefizyczna2() {
    return new TOsobaNiefizyczna2();
  }

  public TOsobaNiefizycznaPelna createTOsobaNiefizycznaPelna() {
    return new TOsobaNiefizycznaPelna();
  }

  public TOsobaNiefizycznaPelna1 createTOsobaNiefizycznaPelna1() {
    return new TOsobaNiefizycznaPelna1();
  }

  public TPodmiot1 createTPodmiot1() {
    return new TPodmiot1();
  }

  public TPodmiot2 createTPodmiot2() {
    return new TPodmiot2();
  }

  public TPodmiot3 createTPodmiot3() {
    return new TPodmiot3();
  }

  public TPodmiotDowolny createTPodmiotDowolny() {
    return new TPodmiotDowolny();
  }

  public TPodmiotDowolny1 createTPodmiotDowolny1() {
    return new TPodmiotDowolny1();
  }

  public TPodmiotDowolny2 createTPodmiotDowolny2() {
    return new TPodmiotDowolny2();
  }

  public TPodmiotDowolnyBezAdresu createTPodmiotDowolnyBezAdresu() {
    return new TPodmiotDowolnyBezAdresu();
  }

  public TPodmiotDowolnyBezAdresu1 createTPodmiotDowolnyBezAdresu1() {
    return new TPodmiotDowolnyBezAdresu1();
  }

  public TPodmiotDowolnyBezAdresu2 createTPodmiotDowolnyBezAdresu2() {
    return new TPodmiotDowolnyBezAdresu2();
  }

  public TPodmiotDowolnyBezAdresu3 createTPodmiotDowolnyBezAdresu3() {
    return new TPodmiotDowolnyBezAdresu3();
  }

  public TPodmiotDowolnyPelny createTPodmiotDowolnyPelny() {
    return new TPodmiotDowolnyPelny();
  }

  public TPodmiotDowolnyPelny1 createTPodmiotDowolnyPelny1() {
    return new TPodmiotDowolnyPelny1();
  }

  // Like every method here, returns a fresh object that no other call shares.
  public TRachunekBankowy createTRachunekBankowy() {
    return new TRachunekBankowy();
  }
}
