package app.exchange2;

/**
 * Names of settings, written in the form the rest of the program uses. Java derives name() from
 * the constant text and ordinal() from its position, and valueOf() looks a key up by its exact
 * name. Renaming a constant therefore breaks any lookup by the old name. Inserting or reordering
 * constants shifts every later ordinal, so any code that stores or compares ordinals would see
 * different keys. Adding new keys at the end keeps all existing ordinals unchanged. valueOf()
 * throws IllegalArgumentException for an unknown or differently cased name, because the casing
 * here is mixed and must match exactly.
 */
public enum SettingKey {
    /**
     * Every constant from here through pcmparNarzucacJmNaSklepy carries the PcmPar marker. The
     * marker is only a comment; nothing in the enum itself tells these keys apart from the ones
     * after them, so code that needs that split must list the keys or test their names.
     */
    pcmparCenySprzedazyBrutto, //PcmPar
    pcmparRachunekMarzy, //PcmPar
    pcmparRachunekRabatuHurtowego, //PcmPar
    pcmparRachunekNarzutuNocnego, //PcmPar
    pcmparDomyslnieCenaOtwarta, //PcmPar
    pcmparMinKodKreskowy, //PcmPar
    pcmparMaxKodKreskowy, //PcmPar
    pcmparLiteryWKodzieKreskowym, //PcmPar
    pcmparKodyZaczynajaceSieOdZera, //PcmPar
    pcmparJakTworzycKodWlasny, //PcmPar
    pcmparWykorzystanieZwolnionychKodow, //PcmPar
    pcmparPrefixKoduWlasnego, //PcmPar
    pcmparPierwszyKodWlasny, //PcmPar
    pcmparSprawdzacSumeKoduEAN, //PcmPar
    pcmparSprawdzacSumeKoduUPCA, //PcmPar
    pcmparAutomatyczneWazone, //PcmPar
    pcmparTworzycWlasneWazone, //PcmPar
    pcmparKodyWazoneBezPrefiksu, //PcmPar
    pcmparKodyKrotkieDoWazonych, //PcmPar
    pcmparMinKodKrotkiDoWazonego, //PcmPar
    pcmparMaxKodKrotkiDoWazonego, //PcmPar
    pcmparWymuszanieCenyZak, //PcmPar
    pcmparWymuszanieMarzy, //PcmPar
    pcmparZamrozonaPrzecenaZKarty, //PcmPar
    pcmparPrzecenyZHarmZmianCen, //PcmPar
    pcmparDomyslnaStawka, //PcmPar
    pcmparDomyslnyMagazyn, //PcmPar
    pcmparDomyslnyAsortyment, //PcmPar
    pcmparDomyslnaJM, //PcmPar
    pcmparJMWazone, //PcmPar
    pcmparBlokadaSkrotu, //PcmPar
    pcmparBlokadaStawki, //PcmPar
    pcmparAutomatycznePLU, //PcmPar
    pcmparOffsetPLU, //PcmPar
    pcmparWysylacKodyZgrzewek, //PcmPar
    pcmparWysylacInneKodyDod, //PcmPar
    pcmparDniHistoriiDostaw, //PcmPar
    pcmparDaneLogistyczne, //PcmPar
    pcmparSprawdzacUnikalnoscNIP, //PcmPar
    pcmparSprawdzacUnikalnoscKartyStalegoKlienta, //PcmPar
    pcmparIndeks1Centralny, //PcmPar
    pcmparWysNaKasyNowyTowar, //PcmPar
    pcmparWysNaKasyReplTowCentr, //PcmPar
    pcmparWysNaKasyTowarPrzyjety, //PcmPar
    pcmparKomplety, //PcmPar
    pcmparBazaPomijaZnakiPrzySortowaniu, //PcmPar
    pcmparPrzydzialUzytkownikowDoMagazynow, //PcmPar
    pcmparUlamkoweStawkiVat, //PcmPar
    pcmparZachowujTypyKthNaWykazach, //PcmPar
    pcmparZachowujTypyTowNaWykazach, //PcmPar
    pcmparRolaUzytkownika1, //PcmPar
    pcmparRolaUzytkownika2, //PcmPar
    pcmparRolaUzytkownika3, //PcmPar
    pcmparRolaUzytkownika4, //PcmPar
    pcmparArtykuly, //PcmPar
    pcmparOkresObslugiHZC, //PcmPar
    pcmparPrzydzialKategoriiDoAsortymentow, //PcmPar
    pcmparZnacznikZmianyAsortymentow, //PcmPar
    pcmparSzukanieKontrahentaPoNrNIPNaNowyDok, //PcmPar
    pcmparKontrolaPoprawnosciNIP, //PcmPar
    pcmparObslugaNajnizszychCenSprzedazyOmnibus, //PcmPar
    pcmparMarzeZAsortymentuDlaNowychTowarow, //PcmPar
    pcmparBlokadaWystLuznychWZDlaNowychKontr, //PcmPar
    pcmparZakupyKwotyPrzedRabatem, //PcmPar
    pcmparZakupyWprowadzaniePrzezWartosc, //PcmPar
    pcmparZakupyKwotyBrutto, //PcmPar
    pcmparZakupyVatDetalicznyOdWartosci, //PcmPar
    pcmparZakupyVatDetalicznyOdBrutto, //PcmPar
    pcmparZakupyWyswietlanieMarzy, //PcmPar
    pcmparZakupyWielokrotnieTenSamTowar, //PcmPar
    pcmparSprzedazOpakowaniaModyfikujaDoZaplaty, //PcmPar
    pcmparZakupyLuzneFaktury, //PcmPar
    pcmparZakupyWidelkiCenyZak, //PcmPar
    pcmparZakupyOstatniaCena, //PcmPar
    pcmparZakupyAktualizacjaCenZakupu, //PcmPar
    pcmparZakupyAktualizacjaCenSprzedazy, //PcmPar
    pcmparZakupyAutomatycznePrzeceny, //PcmPar
    pcmparZakupyTypDokPrzeceny, //PcmPar
    pcmparZakupyEdycjaIloscWZgrzewceNaPozycji, //PcmPar
    pcmparZakupyEdycjaMarzy, //PcmPar
    pcmparZakupyPrzeliczacVatWPodsumowaniuStawek, //PcmPar
    pcmparZakupyNowyAutoObrOpak, //PcmPar
    pcmparNowaPZMPPropozycjaPrzeceny, //PcmPar
    pcmparPoprawaPZMPPropozycjaPrzeceny, //PcmPar
    pcmparPrzecenyZDostawIloscAktualna, //PcmPar
    pcmparPrzecenyAktualizacjaCenSprzedazy, //PcmPar
    pcmparPrzecenyWielokrotnieTenSamTowar, //PcmPar
    pcmparPrzecenyTylkoStanyDodatnie, //PcmPar
    pcmparPrzecenyVatOdWartosci, //PcmPar
    pcmparPrzecenyPodatekOdBrutto, //PcmPar
    pcmparAktualizacjaCenyHurtowej, //PcmPar
    pcmparAktualizacjaCenyNocnej, //PcmPar
    pcmparZakupyCenySpZEDI, //PcmPar
    pcmparZakupyZmianaCenyZakZEDI, //PcmPar
    pcmparZakupyAutomatEDI, //PcmPar
    pcmparEtykietaGdyNowyTowar, //PcmPar
    pcmparEtykietaGdyZmianaCeny, //PcmPar
    pcmparZamowieniaEdycjaCeny, //PcmPar
    pcmparBlokadaWielkosciZDostawyNaRozbieznosci, //PcmPar
    pcmparBlokadaDostawcowNaDostawach, //PcmPar
    pcmparBlokadaDostawcowNaZamowieniach, //PcmPar
    pcmparBlokadaCenyZakupuNaDostawach, //PcmPar
    pcmparZakupyPodatekVatRR, //PcmPar
    pcmparZwDostModyfikujeCeneMag, //PcmPar
    pcmparRozbDostModyfikujeCeneMag, //PcmPar
    pcmparWymianaTowModyfikujeCeneMag, //PcmPar
    pcmparObrOpakModyfikujeCeneMag, //PcmPar
    pcmparKorDostAnalizaJuzWpisanych, //PcmPar
    pcmparCenaDetNaZwIRozbZDostawy, //PcmPar
    pcmparZakupyAnalizaKontraktow, //PcmPar
    pcmparPropozycjaRozpakowaniaKartonow, //PcmPar
    pcmparZakupyKontrolaCzynnyPodatnikNonUE, //PcmPar
    pcmparZakupyKontrolaCzynnyPodatnikUE, //PcmPar
    pcmparZakupyKontrolaCzynnyPodatnikVat, //PcmPar
    pcmparZakupyOpakowaniaModyfikujaDoZaplaty, //PcmPar
    pcmparSprzedazPodatekOdBrutto, //PcmPar
    pcmparSprzedazWZBezPytania, //PcmPar
    pcmparSprzedazAutoObrOpak, //PcmPar
    pcmparSprzedazNowyAutoObrOpak, //PcmPar
    pcmparSprzedazDaneWartoscioweNaWZ, //PcmPar
    pcmparSprzedazWielokrotnieTenSamTowar, //PcmPar
    pcmparSprzedazZbijacPozycjeNaFakturze, //PcmPar
    pcmparSprzedazZbijacPozycjeParagonu, //PcmPar
    pcmparSprzedazPrzyBrakuTowaru, //PcmPar
    pcmparSprzedazWCenieZakupu, //PcmPar
    pcmparZwParTylkoInfo, //PcmPar
    pcmparSprzedazPrzekroczenieKredytu, //PcmPar
    pcmparSprzedazPrzekroczenieTerminu, //PcmPar
    pcmparSprzedazDoliczacDoKredytuLuzneWZki, //PcmPar
    pcmparSprzedazDoliczacDoKredytuLuzneProFormy, //PcmPar
    pcmparSprzedazOstatniaCena, //PcmPar
    pcmparSprzedazRabatProducenta, //PcmPar
    pcmparSprzedazRabatTowaru, //PcmPar
    pcmparSprzedazStalaCena, //PcmPar
    pcmparSprzedazRabatZaGotowke, //PcmPar
    pcmparSprzedazSpOpakNaFaktKli, //PcmPar
    pcmparSprzedazSpOpakNaZwPar, //PcmPar
    pcmparSprzedazOknoImportParagonu, //PcmPar
    pcmparSprzedazUbytki, //PcmPar
    pcmparSprzedazPojemniki, //PcmPar
    pcmparSprzedazWyborTary, //PcmPar
    pcmparSprzedazSzybka, //PcmPar
    pcmparSprzedazProFormaBlokujeStany, //PcmPar
    pcmparZbijanieSpDetJak, //PcmPar
    pcmparZbijanieSpDetOdDaty, //PcmPar
    pcmparZbijanieSpDetDoMagazynu, //PcmPar
    pcmparZbijanieSpDetReplikacja, //PcmPar
    pcmparSprzedazRozneCenyNaSklepy, //PcmPar
    pcmparSprzedazBuforowacCenyNaSklepy, //PcmPar
    pcmparSprzedazRolaKasjera1, //PcmPar
    pcmparSprzedazRolaKasjera2, //PcmPar
    pcmparSprzedazRolaKasjera3, //PcmPar
    pcmparSprzedazRolaKasjera4, //PcmPar
    pcmparSprzedazPrzydzialKasjerowDoKas, //PcmPar
    pcmparSprzedazRozliczacMinutPrzedZmKas, //PcmPar
    pcmparSprzedazRozliczacMinutPoZmKas, //PcmPar
    pcmparSprzedazRozliczacAutomatycznieZmKas, //PcmPar
    pcmparSprzedazRozbicieNaBony, //PcmPar
    pcmparSprzedazRozbicieNaKarty, //PcmPar
    pcmparSprzedazPrzelicznik, //PcmPar
    pcmparSprzedazRabatTylkoDlaCenyOtwartej, //PcmPar
    pcmparSprzedazCzasNaReklamacje, //PcmPar
    pcmparSprzedazLuzneFakturyKorygujace, //PcmPar
    pcmparSprzedazFaktDoParZmianaVat2014, //PcmPar
    pcmparSprzedazRealizacjaZamCeneDetZawszeZKarty, //PcmPar
    pcmparSprzedazOgraniczListeStatusuZamO, //PcmPar
    pcmparSprzedazMoznaPlacicZaDokMagazynowe, //PcmPar
    pcmparSprzedazKontrolaCzynnyPodatnikNonUE, //PcmPar
    pcmparSprzedazKontrolaCzynnyPodatnikUE, //PcmPar
    pcmparSprzedazKontrolaCzynnyPodatnikVat, //PcmPar
    pcmparSprzedazFVatNaOsobeFizyczna, //PcmPar
    pcmparSprzedazFOdbMPPTylkoGdySpelniaWarunki, //PcmPar
    /**
     * The digits inside this and similar names are part of the identifier and must be matched
     * exactly by name-based lookups.
     */
    pcmparSprzBlokWystFaktDoParZNIPDlaParZNIp450, //PcmPar
    pcmparSprzedazAutoMPDoMWwMMGdyZatwierdzone, //PcmPar
    pcmparSprzedazFaktDoParFirmaBezNIP, //PcmPar
    pcmparSprzedazFaktDoParCzynnyPodatnikOsobaFiz, //PcmPar
    pcmparSprzedazMWSpCenaWgMagazynu, //PcmPar
    pcmparSprzedazMWZakCenaDetWgMagazynu, //PcmPar
    pcmparSprzedazZamOdbMaxIloscPozycji250, //PcmPar
    pcmparPartieZInnaStawkaDoPozDokSp, //PcmPar
    pcmparSprzedazFPlatPrzelewOd15k, //PcmPar
    pcmparFaktFiskTyp33, //PcmPar
    pcmparSprzedazObslugaKSeFWTrybie, //PcmPar
    pcmparSprzedazSejfTylkoPoNominalach, //PcmPar
    pcmparSprzedazZamOdbIlosciRzeczywiste, //PcmPar
    pcmparSprzedazZamOdbBlokujeStany, //PcmPar
    pcmparSprzedazRabatGdyTowarNaPromocji, //PcmPar
    pcmparImpRegLojPomijacPrzypisanieDoSklepu, //PcmPar
    pcmparSprzedazKSeFWersjaSchemy, //PcmPar
    pcmparSprzedazWysylajFViKOFVDoKSeFOdDaty, //PcmPar
    pcmparSprzedazKSeFTylkoFiskalna, //PcmPar
    pcmparDrukFiskOnline, //PcmPar
    pcmparDrukFiskSzybkaSprzedaz, //PcmPar
    pcmparDrukFiskZapisZamykaParagon, //PcmPar
    pcmparDrukFiskWymusKwoteZaplaty, //PcmPar
    pcmparDrukFiskRabatNaOpak, //PcmPar
    pcmparDrukFiskPrzydzialAsortymentow, //PcmPar
    /**
     * These five names differ only in their letter and digit patterns, so a typo in a valueOf()
     * argument can resolve to the wrong one or to none.
     */
    pcmparDrukFiskKarty99kkkkkkymmrx, //PcmPar
    pcmparDrukFiskKarty993kkkkkkkkrx, //PcmPar
    pcmparDrukFiskKarty99ppkkkkkkkrx, //PcmPar
    pcmparDrukFiskKarty99kkkkkkkkkrx, //PcmPar
    pcmparDrukFiskKarty2011ymmkkkkrx, //PcmPar
    pcmparDrukFiskSiecNaKarcie1, //PcmPar
    pcmparDrukFiskSiecNaKarcie2, //PcmPar
    pcmparDrukFiskSprawdzacSumeKarty, //PcmPar
    pcmparDrukFiskSkanKartyWszedzie, //PcmPar
    pcmparDrukFiskKartyDowolne, //PcmPar
    pcmparDrukFiskWdPar, //PcmPar
    pcmparDrukFiskWdParDowolnie, //PcmPar
    pcmparDrukFiskWydrukSys, //PcmPar
    pcmparDrukFiskDwaParagony, //PcmPar
    pcmparDrukFiskDodFPlat, //PcmPar
    pcmparDrukFiskCzeki, //PcmPar
    pcmparDrukFiskKarty, //PcmPar
    pcmparDrukFiskBony, //PcmPar
    pcmparDrukFiskWaluta, //PcmPar
    pcmparDrukFiskGotowka, //PcmPar
    pcmparDrukFiskResztaDodFPlat, //PcmPar
    pcmparDrukFiskResztaCzeki, //PcmPar
    pcmparDrukFiskResztaKarty, //PcmPar
    pcmparDrukFiskResztaBony, //PcmPar
    pcmparDrukFiskPrzelicznik, //PcmPar
    pcmparDrukFiskZmianaMagazynu, //PcmPar
    pcmparDrukFiskRabatZKartyOsobno, //PcmPar
    pcmparDrukFiskPoziomCen, //PcmPar
    pcmparDrukFiskKontrolaCzynnyPodatnikVat, //PcmPar
    pcmparDrukFiskNIPNaPodstawie, //PcmPar
    pcmparFirmaNazwa1, //PcmPar
    pcmparFirmaNazwa2, //PcmPar
    pcmparFirmaUlica, //PcmPar
    pcmparFirmaKod, //PcmPar
    pcmparFirmaMiasto, //PcmPar
    pcmparFirmaEMail, //PcmPar
    pcmparFirmaTelefon, //PcmPar
    pcmparFirmaFax, //PcmPar
    pcmparFirmaBank, //PcmPar
    pcmparFirmaKonto, //PcmPar
    pcmparFirmaNIP, //PcmPar
    pcmparFirmaNrSklepu, //PcmPar
    pcmparFirmaNrSeryjnyCentrali, //PcmPar
    pcmparFirmaCentralaDlaMinimarketa, //PcmPar
    pcmparNaliczaniePktLojWCentrali, //PcmPar
    pcmparKodKraju, //PcmPar
    pcmparNumerRejestrowyBDO, //PcmPar
    pcmparReplikacjaKodowWlasnychEAN13, //PcmPar
    pcmparReplikacjaKodowWlasnychEAN8, //PcmPar
    pcmparReplikacjaKodowKrotkich, //PcmPar
    pcmparReplikacjaKodowWazonych, //PcmPar
    pcmparNarzucacCeneZakZKartyTowaru, //PcmPar
    pcmparNarzucacCeneMagZKartyTowaru, //PcmPar
    pcmparNarzucacCenySpZKartyTowaru, //PcmPar
    pcmparPrefixCKU, //PcmPar
    pcmparZakladanieCKUNaDokDostawy, //PcmPar
    pcmparReplikacjaAsortymentowDoCentrali, //PcmPar
    pcmparReplikacjaAsortymentowNaSklepy, //PcmPar
    pcmparPrzecenyNaSklepach, //PcmPar
    pcmparDokumentySklepoweDoMagazynow, //PcmPar
    pcmparAktualizacjaStanowMagWgSklepow, //PcmPar
    pcmparReplikacjaParagonow, //PcmPar
    pcmparOstDostawaWOknieFlag, //PcmPar
    pcmparPowiazaniaKthWReplu, //PcmPar
    pcmparPowiazaniaKthZJednym, //PcmPar
    pcmparBlokadaReplikacjiKth, //PcmPar
    pcmparPowiazaniaTowWReplu, //PcmPar
    pcmparPowiazaniaTowZJednym, //PcmPar
    pcmparPowiazaniaTowPoIndeks1, //PcmPar
    pcmparPowiazaniaTowPoNazwie, //PcmPar
    pcmparPowiazaniaTowUzupelniacKodyDod, //PcmPar
    pcmparKonsolaPorownTowNaSklStanZIstw, //PcmPar
    pcmparKonsolaZamRapSprzedIloscDni, //PcmPar
    pcmparRabatyLojalnoscioweWCentrali, //PcmPar
    pcmparRaportyWKarcieTowaruWgSklepow, //PcmPar
    pcmparUsuwanieTowaruZCKUZeStanemWSklepach, //PcmPar
    pcmparReplikacjaStanowMinMaxNaSklepy, //PcmPar
    pcmparCentralaTowaryBezCKU, //PcmPar
    pcmparReplikacjaWzorcowReceptur, //PcmPar
    pcmparReplikacjaKursowWalut, //PcmPar
    pcmparCenyZakDlaSklepowFranszyzowych, //PcmPar
    pcmparReplikacjaSzabMenDoWlasnych, //PcmPar
    pcmparReplikacjaSzabMenDoFranszyzowych, //PcmPar
    pcmparReplikacjaTransakcjiStalychKlientow, //PcmPar
    pcmparReplikacjaRegulPunktowych, //PcmPar
    pcmparSumowaniePunktowWCentrali, //PcmPar
    pcmparAutoNowaPozycja, //PcmPar
    pcmparPomijacRozliczenieFakturyPrzyZapisie, //PcmPar
    pcmparAutomatyczneKPKWJesliGotowka, //PcmPar
    pcmparAutomatyczneKPKWJesliKarta, //PcmPar
    pcmparEksportEDINowegoDokumentu, //PcmPar
    pcmparImportEDINaNiepustyDokument, //PcmPar
    pcmparEDIDomyslnieFiltrowacPoTypieDok, //PcmPar
    pcmparEDIPominOknoGdyOK, //PcmPar
    pcmparAutoEDINarzucacTyp, //PcmPar
    pcmparEDIMagazynZPliku, //PcmPar
    pcmparEDIDataZPliku, //PcmPar
    pcmparEDIDotyczyDokZPliku, //PcmPar
    pcmparEksportKodowDodNaKasy, //PcmPar
    pcmparPomijacOknoKodTowaru, //PcmPar
    pcmparPodsumowanieIlosciNaDokumentach, //PcmPar
    pcmparJMSumowana, //PcmPar
    pcmparProdukcjaZRecepturyJMId, //PcmPar
    pcmparRecepturaAutoCenaEw, //PcmPar
    pcmparOstrzegacGdyDokumentStarszyNizDni, //PcmPar
    pcmparPodsumowanieKwotWListachDok, //PcmPar
    pcmparPoziomCenNaMWZak, //PcmPar
    pcmparPoziomCenNaRecepturze, //PcmPar
    pcmparPoziomCenNaStracie, //PcmPar
    pcmparCenaZDostawyPrzyRozchodzieWCenachZak, //PcmPar
    pcmparRemAktualizacjaCenDet, //PcmPar
    pcmparZaokraglacCenyMagPrzySumowaniu, //PcmPar
    pcmparZbiorczeRozliczenia, //PcmPar
    pcmparWewnetrznePrzelicznik, //PcmPar
    pcmparOtwarcieZmianyKasjeraNaZapleczu, //PcmPar
    pcmparKwotyOtwarciaZmianyKasjera, //PcmPar
    pcmparOdbioryCzescioweWRozliczeniuZmiany, //PcmPar
    pcmparOdbioryCzescioweTylkoDlaPcPos7, //PcmPar
    pcmparOdbiorCzesciowyZZasileniem, //PcmPar
    pcmparEdycjaCenyMagNaNowymMWZak, //PcmPar
    pcmparRegulyRabatowe, //PcmPar
    pcmparCenaFifoWCenieMag, //PcmPar
    pcmparCenaEwWCenieMag, //PcmPar
    pcmparDataRejestruNaFakturach, //PcmPar
    pcmparDowartosciowanieDostawWCentrali, //PcmPar
    pcmparPodatekNaRemanencieOdWartosci, //PcmPar
    pcmparDodatkowyKomentarzNaDokumentach, //PcmPar
    pcmparStrataWielokrotnieTenSamTowar, //PcmPar
    pcmparPrzeliczacVatWStawkach, //PcmPar
    pcmparJakieDokMagDostawcyWRozliczeniach, //PcmPar
    pcmparKierowcaINrRejestracyjny, //PcmPar
    pcmparWyborInwentaryzatora, //PcmPar
    pcmparMetodaImportuZKolektora, //PcmPar
    pcmparCentralnaObslugaReklamacji, //PcmPar
    pcmparMaxRozmiarZdjeciaReklamacji, //PcmPar
    pcmparTekstyDodatkowe, //PcmPar
    pcmparPoziomCenNaZwOdbZak, //PcmPar
    pcmparDataZmianyStawekVAT, //PcmPar
    pcmparSPARKonfiguracjaKodSklepuSAP, //PcmPar
    pcmparWewnetrzneNowyAutoObrOpak, //PcmPar
    pcmparZSKTylkoSprawdzarki, //PcmPar
    pcmparZSKZachowacZakonczonychDobrze, //PcmPar
    pcmparZSKZachowacZakonczonychZle, //PcmPar
    pcmparZSKNowyUtargZastepujeStary, //PcmPar
    pcmparZSKLiczbaKasPos7Offline, //PcmPar
    pcmparZSKRecepturyPrzyImporcie, //PcmPar
    pcmparEdycjaZamowienPcm2www, //PcmPar
    pcmparKoniecOkresuZamknietego, //PcmPar
    pcmparKoniecOkresuZamknietegoNaSklepach, //PcmPar
    pcmparNarzucacOkresZamknietyNaSklepy, //PcmPar
    pcmparRemanentDomyslnieCalosciowy, //PcmPar
    pcmparDomyslnaDataWaznosciKartyKontr, //PcmPar
    pcmparKilkaKontUJednegoStalegoKlienta, //PcmPar
    pcmparDrukFirmaNumerRejestrowyBDO, //PcmPar
    pcmparDostawyWDrodze, //PcmPar
    pcmparNarzucacJmNaSklepy, //PcmPar
    /**
     * From here on the constants carry no PcmPar marker, and the prefixes change to pclpar and
     * mplatform. The prefix is ordinary identifier text with no meaning to Java.
     */
    pclparResourcesUrl,
    pclparParametryCykl,
    /**
     * The underscores in these names are part of the exact text that valueOf() expects.
     */
    pcmparImportKontr_SOLVORIA_Token,
    pcmparImportKontr_Serwis_SOLVORIA,
    pcmparImportKontr_GUS_KluczUzytk,
    pcmparImportKontr_Kolejnosc,
    pcmparImportKontr_PriorytetImpDanychKth,
    pcmparImportKontr_DuzeLitery,
    pcmparImportKontr_PominAktuSkrotu,
    /**
     * Keys with the mplatform prefix form their own run and can be recognised by that name prefix.
     */
    mplatformPierwszyStart,
    mplatformIdCrm,
    mplatformIdDomyslnyNumerKasy,
    mplatformLastUpdate,
    mplatformLastErrorMsg,
    mplatformTransmissionDelaySec,
    mplatformPcmPlatform_Version,
    /**
     * Keys with the pcmpar prefix appear again after the pclpar and mplatform runs, so a prefix
     * alone does not say where in the enum a key sits or whether it carries the PcmPar marker.
     */
    pcmparPasswordCaseSensitive,
    pcmparPasswordStrongPassword,
    pcmparPasswordGlobalOverride,
    pcmparSerial,
    pcmparSprzedazFaktDoParZNIPPrzed2020,
    pcmparSprzedazFaktDoParZNIP90Dni,
    pcmparHZCPromocjeSpNajnizszaCena,
    /**
     * The last three constants sit at the end, so appending after them leaves the ordinals of all
     * earlier keys unchanged.
     */
    pclparTokenInstId,
    pclparTokenInstKey,
    pclparImportRuleSkipShop,
}
