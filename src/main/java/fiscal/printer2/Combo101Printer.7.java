package fiscal.printer2;

/**
 * Printer driver class whose shown part is the nested exception type used when the printer replies
 * with an error code instead of a normal result.
 */
class Combo101Printer extends AbstractFiscalPrinter{

	/**
	 * Exception raised for an error reply from the printer. It is declared protected and
	 * non-static, so it can only be created through an instance of the enclosing printer class. It
	 * keeps the reply's ErrorDetails in a final field, so the details cannot be swapped out after
	 * construction.
	 */
	protected class ErrorReplyException extends Exception {
		/**
		 * Set once per exception instance. This is the structured form of the error; describeError
		 * only produces a human-readable text from a numeric code.
		 */
		private final ErrorDetails error;

		// Maps an error code reported by the printer to its message
		private String describeError(int code) {
			// The switch is a pure lookup with no side effects. Every case returns, so no case
			// falls through to the next one. Any code without a case, including zero and negative
			// values, goes to the default branch and never throws. Codes are grouped in numeric
			// ranges, so a new code should be placed in the range it belongs to.
			switch (code) {
			// Codes 1 to 15 are frame and protocol level errors: an unknown command, a missing
			// field, a bad checksum, a bad token, or a full buffer or queue. They are returned as
			// fixed Polish text and are not looked up in the bundle, so the locale never changes
			// them.
			case 1:
				return "Nierozpoznana komenda";
			case 2:
				return "Brak obowiązkowego pola";
			case 3:
				return "Błąd konwersji pola";
			case 4:
				return "Błędny token";
			case 5:
				return "Zła suma kontrolna";
			case 6:
				return "Błąd budowy ramki, brak mnemonika parametru";
			case 10:
				return "Niewłaściwa długość pola danych";
			case 11:
				return "Zapełniony bufor odbiorczy";
			case 12:
				return "Nie można wykonać rozkazu w trybie natychmiastowym";
			case 13:
				return "Nie znaleziono rozkazu o podanym tokenie";
			case 14:
				return "Zapełnina kolejka wejściowa";
			case 15:
				return "Błąd budowy ramki, brak sumy kontrolnej";
			// From here on, some cases read their text from MessageBundle by key and others return
			// a fixed string. Bundle-backed texts follow the bundle's locale and depend on the key
			// existing there. Literal texts are always in Polish. A new code should follow the
			// same choice as its neighbours, or messages in one group will switch language.
			case 30:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_nietypowy_-_rezygnacja,_przerwanie_funkcji_(30)");
			case 40:
				return "Komenda niedozwolona dla danego interfejsu";
			case 41:
				return "Zasoby zajęte przez inny interfejs";
			case 50:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_wykonywania_operacji_przez_kase.");
			// Codes 50 to 56 all map to the same bundle key. Callers that need to tell these codes
			// apart must use the numeric code, because the message text is identical for all of
			// them.
			case 51:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_wykonywania_operacji_przez_kase.");
			case 52:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_wykonywania_operacji_przez_kase.");
			case 53:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_wykonywania_operacji_przez_kase.");
			case 54:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_wykonywania_operacji_przez_kase.");
			case 55:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_wykonywania_operacji_przez_kase.");
			case 56:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_wykonywania_operacji_przez_kase.");
			// Codes in the 300s cover configuration locks, the service jumper and key checks,
			// password validation, and missing daily reports or memory records.
			case 323:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Funkcja_zablokowana_w_konfiguracji");
			case 360:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Znaleziono_zwore_serwisowa");
			case 361:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Nie_znaleziono_zwory");
			case 362:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_danych_klucza");
			case 363:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Uplynal_czas_na_odpowiedz_od_klucza");
			case 364:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledne_haslo_w_sensie_niezgodnosci_z_poprawnoscia_skladniowa");
			case 365:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledne_haslo_w_sensie_niezgodnosci_z_tym_z_bazy");
			case 382:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.proba_wykonania_raportu_zerowego");
			case 383:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Brak_raportu_dobowego.");
			case 384:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Brak_rekordu_w_pamieci.");
			// 387 and 388 block sale and other operations for lack of memory space. These texts
			// are literal and not looked up in the bundle.
			case 387:
				return "Sprzedaż zablokowana. Brak miejsca w pamięci";
			case 388:
				return "Operacja zablokowana. Brak miejsca w pamięci";
			case 400:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledna_wartosc");
			case 404:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Wprowadzono_nieprawidlowy_kod_kontrolny");
			// The 460s are clock errors: fiscal mode, non-fiscal mode, server synchronisation, a
			// date that does not exist, and time zone.
			case 460:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_zegara_w_trybie_fiskalnym");
			case 461:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_zegara_w_trybie_niefiskalnym");
			case 462:
				return "Błąd synchronizacji zegara z serwerem";
			case 463:
				return "Podana data nie istnieje";
			case 464:
				return "Nieprawidłowa strefa czasowa";
			// The 480s are authorisation and subscription states. Several of them, such as 484 and
			// 488, mean that sale is blocked rather than that the input was wrong.
			case 480:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Drukarka_juz_autoryzowana,_bezterminowo");
			case 481:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Nie_rozpoczeto_jeszcze_autoryzacji");
			case 482:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Kod_juz_wprowadzony");
			case 483:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Proba_wprowadzenia_blednych_wartosci");
			case 484:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Minal_czas_pracy_kasy,_sprzedaz_zablokowana");
			case 485:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledny_kod_autoryzacji");
			case 486:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blokada_autoryzacji._Wprowadz_kod_z_klawiatury.");
			case 487:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Uzyto_juz_maksymalnej_liczby_kodow");
			case 488:
				return "Subskrypcja wygasła, sprzedaż zablokowana";
			case 499:
				return "Aktywny protokół Thermal. Proszę zmienić protokół";
			// The 500s are statistic and cash-state overflows. 503 says the printer treats a cash
			// state that would go negative after a payout as zero.
			case 500:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Przepelnienie_statystyki_minimalnej");
			case 501:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Przepelnienie_statystyki_maksymalnej");
			case 502:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Przepelnienie_stanu_kasy");
			case 503:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Wartosc_stanu_kasy_po_wyplacie_staje_sie_ujemna_(przyjmuje_sie_stan_zerowy_kasy)");
			// The 700s are configuration errors: IP address, tone, drawer pulse, VAT rate,
			// timeouts, display settings, header length, ports, Ethernet, DHCP and code page.
			// Codes 730 to 736 report which user currently holds the port.
			case 700:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledny_adres_IP");
			case 701:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_numeru_tonu");
			case 702:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_dlugosci_impulsu_szuflady");
			case 703:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_stawki_VAT");
			case 704:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_czasu_wylogowania");
			case 705:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_czasu_uspienia");
			case 706:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_czasu_wylaczenia");
			case 709:
				return "Błędny atrybut nagłówka";
			case 713:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledne_parametry_konfiguracji");
			case 714:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledna_wartosc_kontrastu_wyswietlacza");
			case 715:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledna_wartosc_podswietlenia_wyswietlacza");
			case 716:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledna_wartosc_czasu_zaniku_podswietlenia");
			case 717:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Za_dluga_linia_naglowka_albo_stopki");
			case 718:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledna_konfiguracja_komunikacji");
			case 719:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledna_konfiguracja_protokolu_kom.");
			case 720:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledny_identyfikator_portu");
			case 721:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledny_numer_tekstu_reklamowego");
			case 722:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Podany_czas_wychodzi_poza_wymagany_zakres");
			case 723:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Podana_data/czas_niepoprawne");
			case 724:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Inna_godzina_w_roznicach_czasowych_023");
			case 726:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledna_zawartosc_tekstu_w_linii_wyswietlacza");
			case 727:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledna_wartosc_dla_przewijania_na_wyswietlaczu");
			case 728:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledna_konfiguracja_portu");
			case 729:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledna_konfiguracja_monitora_transakcji");
			case 730:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Port_zajety_przez_komputer");
			case 731:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Port_zajety_przez_TCP/IP");
			case 732:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Port_zajety_przez_monitor");
			case 733:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Port_zajety");
			case 734:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Port_zajety_przez_tunelowanie");
			case 735:
				return "Port zajęty przez usługi systemowe";
			case 736:
				return "Port zajęty przez PC2";
			case 738:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Nieprawidlowa_konfiguracja_Ethernetu");
			case 739:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Nieprawidlowy_typ_wyswietlacza");
			case 740:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Dla_tego_typu_wyswietlacza_nie_mozna_ustawic_czasu_zaniku_podswietlenia");
			case 741:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Wartosc_czasu_spoza_zakresu");
			case 745:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledny_numer_strony_kodowej");
			case 746:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledna_konfiguracja_ramki_monitora_transakcji");
			case 747:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.DHCP_aktywne._Funkcja_niedostepna");
			case 748:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.DHCP_dozwolone_tylko_przy_transmisji_ethernet");
			case 752:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Protokol_Thermal_jest_niedostepny_po_interfejsie_TCP/IP");
			case 762:
				return "Nie znaleziona adresu IP";
			// 820 and 821 are self-test results, and 857 is a memory shortage while initialising
			// the printer database.
			case 820:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Negatywny_wynik_testu");
			case 821:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Brak_testowanej_opcji_w_konfiguracji");
			case 857:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Brak_pamieci_na_inicjalizacje_bazy_drukarkowej");
			// The 900s are local database record errors: the record already exists, the record is
			// missing, the database is full, the name is not unique, or the context is invalid.
			case 901:
				return "Rekord już zaprogramowany";
			case 903:
				return "Rekord nie istnieje";
			case 905:
				return "Baza jest pełna";
			case 910:
				return "Nazwa nie jest unikalna";
			case 974:
				return "Niepoprawny kontekst bazy danych";
			case 975:
				return "Nie ma więcej rekordów wg kontekstu";
			// Codes from 1000 up are fiscal memory faults: write and read failures, checksums, the
			// unique number, the NIP, counter limits, the electronic copy, invoices and
			// fiscalisation. Unlike protocol errors, these usually cannot be cured by resending
			// the command.
			case 1000:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_fatalny_modulu_fiskalnego.");
			case 1001:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Wypieta_pamiec_fiskalna");
			case 1002:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_zapisu");
			case 1003:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_nie_ujety_w_specyfikacji_bios");
			case 1004:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledne_sumy_kontrolne");
			case 1005:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_w_pierwszym_bloku_kontrolnym");
			case 1006:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_w_drugim_bloku_kontrolnym");
			case 1007:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledny_id_rekordu");
			case 1008:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_inicjalizacji_adresu_startowego");
			case 1009:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Adres_startowy_zainicjalizowany");
			case 1010:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Numer_unikatowy_juz_zapisany");
			case 1011:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Brak_numeru_w_trybie_fiskalnym");
			case 1012:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_zapisu_numeru_unikatowego");
			case 1013:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Przepelnienie_numerow_unikatowych");
			case 1014:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledny_jezyk_w_numerze_unikatowym");
			case 1015:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Wiecej_niz_jeden_NIP");
			case 1016:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Drukarka_w_trybie_do_odczytu_bez_rekordu_fiskalizacji");
			case 1017:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Przekroczono_liczbe_zerowan_RAM");
			case 1018:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Przekroczono_liczbe_raportow_dobowych");
			case 1019:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_numeru_unikatowego");
			case 1020:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_statystyk_z_RD.");
			case 1021:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_odczytu_danych_z_NVR_do_weryfikacji_FM");
			case 1022:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_zapisu_danych_z_NVR_do_weryfikacji_FM");
			case 1023:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Pamiec_fiskalna_jest_mala_1Mb_zamiast_2Mb");
			case 1024:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Nie_zainicjalizowany_obszar_danych_w_pamieci_fiskalnej");
			case 1025:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledny_format_numeru_unikatowego");
			case 1026:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Za_duzo_blednych_blokow_w_FM");
			case 1027:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_oznaczenia_blednego_bloku");
			case 1028:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Rekord_w_pamieci_fiskalnej_nie_istnieje_-_obszar_pusty");
			case 1029:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Rekord_w_pamieci_fiskalnej_z_data_pozniejsza_od_poprzedniego");
			case 1030:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_odczytu_skrotu_raportu_dobowego");
			case 1031:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_zapisu_skrotu_raportu_dobowego");
			case 1032:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_odczytu_informacji_o_weryfikacji_skrotu_raportu_dobowego");
			case 1033:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_zapisu_informacji_o_weryfikacji_skrotu_raportu_dobowego");
			case 1034:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_odczytu_etykiety_nosnika");
			case 1035:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_zapisu_etykiety_nosnika");
			case 1036:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Niezgodnosc_danych_kopii_elektronicznej");
			case 1037:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledne_dane_w_obszarze_bitow_faktur,_brak_ciaglosci,_zaplatany_gdzies_bit_lub_podobne");
			case 1038:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_w_obszarze_faktur._Obszar_nie_jest_pusty");
			case 1039:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Brak_miejsca_na_nowe_faktury");
			case 1040:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Suma_faktur_z_raportow_dobowych_jest_wieksza_od_licznika_faktur");
			case 1041:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_w_obszarze_ID_modulu_kopii");
			case 1042:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_zapisu_ID_modulu_kopii");
			case 1043:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Obszar_ID_modulu_kopii_zapelniony");
			case 1044:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Nieudana_fiskalizacja");
			case 1045:
				return "Data i czas wcześniejsze od daty ostatniego zapisu do pamięci fiskalnej";
			case 1050:
				return "Przekroczona liczba zapisów trybu pracy";
			case 1051:
				return "Obszar konfiguracji trybów pracy jest pusty";
			case 1052:
				return "Błąd odczytu trybu pracy";
			case 1053:
				return "Błąd odczytu";
			case 1054:
				return "Brak numeru fabrycznego!";
			case 1055:
				return "Numer fabryczny już zapisany!";
			case 1056:
				return "Nieprawidłowy foramt numeru fabrycznego";
			case 1057:
				return "Dane niekompletne";
			case 1060:
				return "Brak pliku w pamięci fiskalnej";
			case 1061:
				return "Błąd otwarcia pliku w pamięci fiskalnej";
			case 1062:
				return "Brak zasobów do otwarcia pliku";
			case 1063:
				return "Plik w pamięci fiskalnej już otwarty";
			case 1064:
				return "Błąd odczytu pliku w pamięci fiskalnej";
			case 1066:
				return "Błąd zapisu pliku w pamięci fiskalnej";
			case 1067:
				return "Błąd utworzenia pliku w pamięci fiskalnej";
			case 1068:
				return "Plik w pamięci fiskalnej już instnieje";
			case 1069:
				return "Brak wolnej przestrzeni w pamięci fiskalnej";
			case 1070:
				return "Brak wolnej przestrzenie w pliku";
			case 1071:
				return "Błąd ustawienia offsetu w pliku";
			case 1072:
				return "Suma kontrolna niewyliczona";
			case 1073:
				return "Próba zapisu do zablokowanej pamięci fiskalnej";
			case 1074:
				return "Wykryto podmianę pamięci fiskalnej";
			case 1075:
				return "Wykryto zmiany w pamięci fiskalnej";
			case 1076:
				return "Błąd utworzenia transakcji w pamięci fiskalnej";
			// 1077 returns the same text as 1072. The two codes can only be told apart by their
			// number.
			case 1077:
				return "Suma kontrolna niewyliczona";
			case 1078:
				return "Pamięć fiskalna niegotowa";
			case 1079:
				return "Niezgodny firmware pamięci fiskalnej";
			// The 1100s are read and write failures on ticket groups, categories, daily reports
			// and sale records.
			case 1100:
				return "Błąd odczytu grupy biletowej";
			case 1101:
				return "Błąd zapisu grupy biletowej";
			case 1102:
				return "Błąd odczytu kategorii biletowej";
			case 1103:
				return "Błąd zapisu kategorii biletowej";
			case 1104:
				return "Błąd odczytu raportu dziennego biletowego";
			case 1105:
				return "Błąd zapisu raportu dziennego biletowego";
			case 1106:
				return "Błąd odczytu rekordu sprzedaży biletowej";
			case 1107:
				return "Błąd zapisu rekordu sprzedaży biletowej";
			case 1200:
				return "Niewłaściwy tryb pracy";
			case 1210:
				return "Pamięć fiskalna niezgodna z typem urządzenia";
			case 1211:
				return "Błąd odczytu identyfikatora typu urządzenia";
			// The 1950s and 1960s are receipt total and payment limits: payment forms, change,
			// packaging deposits and advance payments. They are raised while a transaction is
			// being built.
			case 1950:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Przekroczony_zakres_totalizerow_paragonu.");
			case 1951:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Wplata_forma_platnosci_przekracza_max._wplate.");
			case 1952:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Suma_form_platnosci_przekracza_max._wplate.");
			case 1953:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Formy_platnosci_pokrywaja_juz_do_zaplaty.");
			case 1954:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Wplata_reszty_przekracza_max._wplate.");
			case 1955:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Suma_form_platnosci_przekracza_max._wplate.");
			case 1956:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Przekroczony_zakres_total.");
			case 1957:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Przekroczony_maksymalny_zakres_paragonu.");
			case 1958:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Przekroczony_zakres_wartosci_opakowan.");
			case 1959:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Przekroczony_zakres_wartosci_opakowan_przy_stornowaniu.");
			case 1961:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Wplata_reszty_zbyt_duza");
			case 1962:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Wplata_forma_platnosci_wartosci_0");
			case 1963:
				return "Przekroczony zakres zaliczki";
			case 1964:
				return "Przekroczony zakres podstawowy zaliczki";
			case 1965:
				return "Przekroczona ilość różnych opakowań zwrotnych";
			case 1966:
				return "Zaliczka zerowa";
			// The 1980s are discount and surcharge calculation limits. They include zero or
			// negative base values and results.
			case 1980:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Przekroczony_zakres_kwoty_bazowej_rabatu/narzutu");
			case 1981:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Przekroczony_zakres_kwoty_po_rabacie_/_narzucie");
			case 1982:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_obliczania_rabatu/narzutu");
			case 1983:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Wartosc_bazowa_ujemna_lub_rowna_0");
			case 1984:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Wartosc_rabatu/narzutu_zerowa");
			case 1985:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Wartosc_po_rabacie_ujemna_lub_rowna_0");
			// 1990 to 1992 reject a void or a discount made in the wrong transaction state, or a
			// receipt with no items.
			case 1990:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Niedozwolone_stornowanie_towaru._Bledny_stan_transakcji.");
			case 1991:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Niedozwolony_rabat/narzut._Bledny_stan_transakcji.");
			case 1992:
				return "Brak pozycji na paragonie";
			// The 2000s are transaction, clock, VAT and report-range validation errors. Many of
			// them depend on the device mode, such as fiscal, non-fiscal, read-only or
			// transaction, rather than on field values alone.
			case 2000:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_pola_VAT.");
			case 2001:
				return "Ilość niecałkowita";
			case 2002:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Brak_naglowka");
			case 2003:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Zaprogramowany_naglowek");
			case 2004:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Brak_aktywnych_stawek_VAT.");
			case 2005:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Brak_trybu_transakcji.");
			case 2006:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_pola_cena_(_cena__0_)");
			case 2007:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_pola_ilosc_(_ilosc__0_)");
			case 2008:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_kwoty_total");
			case 2009:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_kwoty_total,_rowna_zero");
			case 2010:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Przekroczony_zakres_totalizerow_dobowych.");
			case 2019:
				return "Data wykracza poza zakres ważności certyfikatów";
			case 2020:
				return "Zmiana daty niedozwolona";
			case 2021:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Proba_ponownego_ustawienia_zegara.");
			case 2022:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Zbyt_duza_roznica_dat");
			// The 2020s cover clock changes. Whether they are allowed depends on fiscal mode and
			// on the date of the last fiscal memory write, so the same request can succeed or fail
			// depending on device state.
			case 2023:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Roznica_wieksza_niz_godzina_w_trybie_uzytkownika_w_trybie_fiskalnym.");
			case 2024:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Zly_format_daty_(np._13_miesiac_)");
			case 2025:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Data_wczesniejsza_od_ostatniego_zapisu_do_modulu");
			case 2026:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_zegara.");
			case 2027:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Przekroczono_maksymalna_liczbe_zmian_stawek_VAT");
			case 2028:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Proba_zdefiniowana_identycznych_stawek_VAT");
			case 2029:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledne_wartosci_stawek_VAT");
			case 2030:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Proba_zdefiniowania_stawek_VAT_wszystkich_nieaktywnych");
			case 2031:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_pola_NIP.");
			case 2032:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_numeru_unikatowego_pamieci_fiskalnej.");
			case 2033:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Urzadzenie_w_trybie_fiskalnym.");
			case 2034:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Urzadzenie_w_trybie_niefiskalnym.");
			case 2035:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Niezerowe_totalizery.");
			case 2036:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Urzadzenie_w_stanie_tylko_do_odczytu.");
			case 2037:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Urzadzenie_nie_jest_w_stanie_tylko_do_odczytu.");
			case 2038:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Urzadzenie_w_trybie_transakcji.");
			case 2039:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Zerowe_totalizery.");
			case 2040:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_obliczen_walut,_przepelnienie_przy_mnozeniu_lub_dzieleniu.");
			// 2041 rejects a positive receipt closed with a value of zero. It is different from
			// 2009, which concerns the total amount being zero.
			case 2041:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Proba_zakonczenia_pozytywnego_paragonu_z_wartoscia_0");
			case 2042:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledy_format_daty_poczatkowej");
			case 2043:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledy_format_daty_koncowej");
			case 2044:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Proba_wykonania_raportu_miesiecznego_w_danym_miesiacu");
			case 2045:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Data_poczatkowa_pozniejsza_od_biezacej_daty");
			case 2046:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Data_koncowa_wczesniejsza_od_daty_fiskalizacji");
			// 2042 to 2050 validate report ranges by date or by number. They require start values
			// that are not zero, start not after end, and dates within the fiscal period.
			case 2047:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Numer_poczatkowy_lub_koncowy_rowny_zero");
			case 2048:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Numer_poczatkowy_wiekszy_od_numeru_koncowego");
			case 2049:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Numer_raportu_zbyt_duzy");
			case 2050:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Data_poczatkowa_pozniejsza_od_daty_koncowej");
			case 2051:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Brak_pamieci_w_buforze_tekstow.");
			case 2052:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Brak_pamieci_w_buforze_transakcji");
			case 2054:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Formy_platnosci_nie_pokrywaja_kwoty_do_zaplaty_lub_reszty");
			case 2055:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledna_linia");
			case 2056:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Tekst_pusty");
			case 2057:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Przekroczony_rozmiar");
			case 2058:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledna_liczba_linii.");
			case 2059:
				return "Błędny kod kreskowy";
			case 2060:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledny_stan_transakcji");
			case 2062:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Jest_wydrukowana_czesc_jakiegos_dokumentu");
			case 2063:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_parametru");
			case 2064:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Brak_rozpoczecia_wydruku_lub_transakcji");
			case 2066:
				return "Brak rozpoczęcia stopki wydruku";
			case 2067:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_ustawien_konfiguracyjnych_wydrukow_/_drukarki");
			case 2070:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Data_przegladu_wczesniejsza_od_systemowej");
			case 2074:
				return "Błędna długość numeru ID serwisanta";
			// 2080 and 2081 reject hex-encoded data with an odd digit count or an invalid digit.
			case 2080:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Nieparzysta_liczba_danych_w_formacie_HEX");
			case 2081:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Niepoprawna_wartosc_dla_formatu_HEX");
			// 2090 to 2098 cover settlement report media, the header, and NIP length. 2096
			// requires exactly 10 digits.
			case 2090:
				return "Raport rozliczeniowy - brak nośnika";
			case 2091:
				return "Raport rozliczeniowy - nośnik nieprawidłowy";
			case 2093:
				return "Raport rozliczeniowy - nośnik nie do zapisu";
			case 2094:
				return "Występuje forma płatności jako reszta";
			case 2095:
				return "Nagłówek za długi";
			case 2096:
				return "Błędna długość NIP. Wymagane dokładnie 10 cyfr";
			case 2097:
				return "Wydrukowany nagłówek. Wyłącz oszczędność papieru, i wykonaj raport okresowy";
			case 2098:
				return "Pamięć fiskalna zapełniona";
			// The 2100s are printer database errors for goods: the database is full, the rate is
			// inactive or invalid, the name is wrong, or the item is blocked at a given VAT rate.
			case 2101:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Zapelnienie_bazy");
			case 2102:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Stawka_nieaktywna");
			case 2103:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Nieprawidlowa_stawka_VAT");
			case 2104:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_nazwy");
			case 2105:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_przypisania_stawki");
			case 2106:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Towar_zablokowany_przez_drukarke_(nie_mozna_sprzedac_tego_towaru_w_takiej_stawce_VAT)");
			case 2107:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Nie_znaleziono_w_bazie_drukarkowej");
			case 2108:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Baza_nie_jest_zapelniona");
			case 2110:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_autoryzacji");
			// The 2500s are formatted report and invoice printing errors. 2522 and 2505 use the
			// same bundle key.
			case 2501:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledny_identyfikator_raportu");
			case 2502:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledny_identyfikator_linii_raportu");
			case 2503:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledny_identyfikator_naglowka_raportu");
			case 2504:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Zbyt_malo_parametrow_raportu");
			case 2505:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Raport_nie_rozpoczety");
			case 2506:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Raport_rozpoczety");
			case 2507:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledny_identyfikator_komendy");
			case 2508:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Proba_wydrukowania_szerokiej_formatki_na_papierze_57mm");
			case 2509:
				return "Maska zakrywa zbyt dużo tekstu";
			case 2521:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Raport_juz_rozpoczety");
			case 2522:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Raport_nie_rozpoczety");
			case 2523:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledna_stawka_VAT");
			case 2532:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledna_liczba_kopii_faktur");
			case 2533:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Pusty_numer_faktury");
			case 2534:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledny_format_wydruku");
			case 2535:
				return "Puste dane nabywcy";
			// The 2600s to 2800s are discount type checks, tax, footer, payment-form and power
			// checks, and value verification failures for sale lines, packaging, payments and
			// change.
			case 2600:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledny_typ_rabatu/narzutu");
			case 2601:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Wartosc_rabatu/narzutu_spoza_zakresu");
			case 2701:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_identyfikatora_stawki_podatkowej.");
			case 2702:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledny_identyfikator_dodatkowej_stopki.");
			case 2703:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Przekroczona_liczba_dodatkowych_stopek.");
			case 2704:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Zbyt_slaby_akumulator.");
			case 2705:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledny_identyfikator_typu_formy_platnosci.");
			case 2706:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Brak_zasilacza");
			case 2710:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Usluga_o_podanym_identyfikatorze_nie_jest_uruchomiona");
			case 2712:
				return "Wartość czasu poza zakresem";
			case 2801:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_rabatu/narzutu");
			case 2802:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_linii_sprzedazy");
			case 2803:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_opakowania");
			case 2804:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_formy_platnosci");
			case 2805:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_fiskalnej");
			case 2806:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_opakowan_dodatnich");
			case 2807:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_opakowan_ujemnych");
			case 2808:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_wplaconych_form_platnosci");
			case 2809:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_reszt");
			case 2810:
				return "Próba zakończenia rozliczenia opakowań przyjętych z wartościami 0 (przyjetych i wydanych)";
			// The 2850s are packaging void errors: a wrong quantity, a wrong value, or packaging
			// not found.
			case 2851:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_stornowania,_bledna_ilosc");
			case 2852:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_stornowania,_bledna_wartosc");
			case 2853:
				return "Błąd stornowania, nie znaleziono opakowania";
			// The 2900s are electronic copy and protected memory states. Several of them, such as
			// 2901 and 2916, report that an operation on the medium is still running, so a later
			// retry can succeed.
			case 2900:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Stan_kopii_elektronicznej_nie_pozwala_na_wydrukowanie_tego_dokumentu");
			case 2901:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Brak_nosnika_lub_operacja_na_nosniku_trwa");
			case 2902:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Nosnik_nie_jest_poprawnie_zweryfikowany");
			case 2903:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Pamiec_podreczna_kopii_elektronicznej_zawiera_zbyt_duza_ilosc_danych");
			case 2904:
				return "Pamięć chroniona zapełniona";
			case 2906:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Uszkodzony_bufor_kopii_elektronicznej._Nie_powinien_byc_tutaj_level_SDN");
			case 2907:
				return "Brak dostępu do pamięci chronionej";
			case 2908:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Nosnik_nieprawidlowy_-_nieodpowiedni_dla_wybranej_operacji");
			case 2911:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Brak_pliku_na_nosniku");
			case 2913:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Nieprawidlowy_wynik_testu");
			case 2915:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Pusta_pamiec_podreczna");
			case 2916:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Trwa_weryfikacja_nosnika");
			case 2917:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledny_typ_dokumentu");
			case 2918:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Dane_niedostepne_(nieaktualne)");
			case 2930:
				return "Nie znaleziono dokumentu";
			// The 3050s are currency changes, the 3080s VAT rate dates, and the 3090s and 3100s
			// form and fiscalisation authorisation. 3102 to 3107 are literal, lower-case texts
			// about destination, transition and block parameters.
			case 3051:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Nie_mozna_zmienic_dwa_razy_waluty_ewidencyjnej_po_raporcie_dobowym");
			case 3052:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Proba_ustawienia_juz_ustawionej_waluty");
			case 3053:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledna_nazwa_waluty");
			case 3054:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Automatyczna_zmiana_waluty");
			case 3055:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Bledna_wartosc_licznika_kursu");
			case 3056:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Przekroczono_maksymalna_liczbe_zmian_walut");
			case 3080:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Proba_zdefiniowania_stawek_VAT_ze_stara_data");
			case 3084:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Automatyczna_zmiana_stawek_VAT");
			case 3085:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Brak_pola_daty");
			case 3090:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Nieprawidlowy_kod_autoryzacji_formatki");
			case 3091:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Autoryzacja_formatki_zablokowana");
			case 3092:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Formatka_zablokowana");
			case 3098:
				return "Błąd parametru własności kasy";
			case 3099:
				return "Błąd parametru użytkowania kasy";
			case 3100:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Brak_parametru_autoryzacji_fiskalizacji");
			case 3101:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Nieprawidlowy_kod_autoryzacji_fiskalizacji");
			case 3102:
				return "za krótka nazwa parametru destination";
			case 3103:
				return "za krótka nazwa parametru transition";
			case 3104:
				return "niedozwolone znaki w porcie docelowym";
			case 3105:
				return "niedozwolone znaki w porcie tranzytowym";
			case 3106:
				return "błędne parametry w bloku 1";
			case 3107:
				return "błędne parametry w bloku 2";
			case 3110:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_napiecia_szuflady");
			// The 3200s are barcode and 2D code printing limits: scale, ratio, columns, rows,
			// error correction level and pixels per module.
			case 3200:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Proba_wydruku_pustego_kodu");
			case 3201:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Kod_przekracza_obszar_papieru");
			case 3202:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Nieprawidlowa_wartosc_skali_wydruku");
			case 3203:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Nieprawidlowa_wartosc_parametru_Y2X_ratio");
			case 3205:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Kod_przekracza_dopuszczalny_obszar_pamieci");
			case 3206:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Strumien_wejsciowy_przekracza_dopuszczalna_dlugosc");
			case 3207:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Liczba_kolumn_poza_zakresem");
			case 3208:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Liczba_wierszy_poza_zakresem");
			case 3209:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Poziom_korekcji_bledow_poza_zakresem");
			case 3210:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Liczba_pikseli_na_modul_poza_zakresem");
			case 3220:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Nieobslugiwany_typ_kodu_kreskowego");
			case 3221:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_zapisu_kodu_kreskowego");
			case 3222:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_odczytu_kodu_kreskowego");
			// The 3250s and 3260s are graphics slots and formats, RAW and BMP. 3264 and 3265 are
			// mutually exclusive conditions: a missing size for RAW and a size given for BMP.
			case 3250:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Numer_grafiki_poza_zakresem");
			case 3251:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Brak_grafiki_w_slocie");
			case 3252:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Grafika_tylko_do_odczytu");
			case 3253:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Niepoprawny_rozmiar_grafiki");
			case 3254:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Przekroczony_rozmiar_pamieci_przeznaczony_na_grafike");
			case 3255:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_zapisu_grafiki_na_kopie_elektroniczna");
			case 3256:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Blad_zapisu_grafiki");
			case 3257:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Poziom_drukowalnosci_grafik_z_kopii_poza_zakresem");
			case 3258:
				return MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Niepoprawny_rozmiar_danych");
			case 3260:
				return "Niepoprawna nazwa grafiki";
			case 3261:
				return "Błąd odczytu grafiki";
			case 3262:
				return "Grafika już istnieje";
			case 3263:
				return "Błąd archiwizowania grafiki";
			case 3264:
				return "Brak podanego rozmiaru dla grafiki w formacie RAW";
			case 3265:
				return "Konflikt parametrów: podano rozmiar dla grafiki BMP";
			case 3266:
				return "Niepoprawny nagłówek dla grafiki BMP";
			case 3267:
				return "Niepoprawny format grafiki";
			case 3268:
				return "Programowanie grafiki w toku";
			case 3269:
				return "Nieudany odczyt grafiki przy odbudowie bazy danych";
			// The 3280s are work mode programming errors. These texts start in lower case, unlike
			// most others.
			case 3280:
				return "tryb pracy już zaprogramowany";
			case 3281:
				return "tryb pracy poza zakresem";
			case 3282:
				return "Błąd zapisu trybu pracy";
			case 3283:
				return "Błędny kod zmiany trybu pracy";
			// The 3400s are network, WiFi and Bluetooth interface errors. 3471 returns the same
			// text as 3442, so the two can only be told apart by code.
			case 3432:
				return "Brak aktywnego połączenia z siecią";
			case 3440:
				return "Błąd modułu WiFi";
			case 3441:
				return "Błąd połączenia z siecią WiFi";
			case 3442:
				return "Interfejs WiFi nieaktywny";
			case 3444:
				return "Niepoprawny SSID";
			case 3445:
				return "Moduł WiFi niegotowy";
			case 3446:
				return "Nieznany błąd modułu WiFi";
			case 3447:
				return "Nie można skasować połączonej sieci";
			case 3448:
				return "Nieznana nazwa sieci";
			case 3449:
				return "Pusty rekord";
			case 3450:
				return "Niepoprawny zestaw znaków";
			case 3451:
				return "Numer wersji modułu WiFi niedostępny";
			case 3459:
				return "Błędna długość kodu PIN";
			case 3460:
				return "Błąd modułu Bluetooth";
			case 3461:
				return "Interfejs Bluetooth nieaktywny";
			case 3465:
				return "Nie można skasować urządzenia";
			case 3466:
				return "Upłynął czas parowania urządzeń";
			case 3470:
				return "Interfejs Bluetooth niedostępny";
			case 3471:
				return "Interfejs WiFi nieaktywny";
			case 3472:
				return "Interfejs COM nieaktywny";
			// The 3500s are file and mass storage errors, and 3520 is a missing log directory.
			case 3500:
				return "Błąd otwarcia pliku";
			case 3501:
				return "Błąd odczytu nośnika";
			case 3502:
				return "Błąd zapisu na nośnik";
			case 3503:
				return "Brak pamięci zewnętrznej";
			case 3504:
				return "Błąd operacji na pamięci masowej";
			case 3520:
				return "Nie znaleziono katalogu z logami";
			// The 3700s are firmware update errors. 3707 and 3714 report a state, checking in
			// progress or ready to install, rather than a failure.
			case 3700:
				return "Błąd pobierania aktualizacji";
			case 3701:
				return "Błąd otwarcia pliku aktualizacji";
			case 3702:
				return "Błąd odczytu z pliku aktualizacji";
			case 3703:
				return "Błąd zapisu do pliku aktualizacji";
			case 3704:
				return  "Błąd połączenia z serwerem aktualizacji";
			case 3705:
				return "Błąd deszyfrowania aktualizacji";
			case 3706:
				return "Niewłaściwa zawartość pobranego pliku aktualizacji";
			case 3707:
				return "Trwa sprawdzanie aktualizacji. Spróbuj ponownie później";
			case 3708:
				return  "Niekompletny plik z aktualizacją";
			case 3709:
				return "Brak weryfikacji wersji";
			case 3710:
				return "Nieprawidłowy adres url aktualizacji";
			case 3711:
				return  "Nie można wykonać RD!";
			case 3712:
				return "Aktualizacja zakończona błędem";
			case 3713:
				return "Brak możliwości wymiany kluczy. Zakończ aktualizację";
			case 3714:
				return "Aktualizacja gotowa do instalacji";
			// The 3720s and 3730s are certificate storage and validity errors. 3733 and 3735 block
			// sale until keys or certificates are supplied.
			case 3720:
				return "Błąd utworzenia pliku z certyfikatem";
			case 3721:
				return "Błąd kopiowania certyfikatu";
			case 3722:
				return "Błąd kasowania certyfikatu";
			case 3723:
				return "Zbyt duży rozmiar pliku z certyfikatem";
			case 3724:
				return "Błąd odczytu pliku z certyfikatem";
			case 3725:
				return "Certyfikat nie istnieje";
			case 3726:
				return "Błąd utworzenia pliku csr";
			case 3727:
				return "Nieprawidłowy plik certyfikatu";
			case 3728:
				return "Upłynął termin ważności certyfikatu";
			case 3729:
				return "Błąd weryfikacji certyfikatu";
			case 3730:
				return "Certyfikat nie jest jeszcze ważny";
			case 3731:
				return "Nie znaleziono katalogu z certyfikatami";
			case 3732:
				return "Osiągnięto maksymalną ilość wymiany kluczy publicznych";
			case 3733:
				return "Sprzedaż zablokowana. Brak przekazanych kluczy do Repozytorium";
			case 3734:
				return "Za mało zdarzeń do wykonania operacji";
			case 3735:
				return "Sprzedaż zablokowana. Wgraj nowe certyfikaty";
			case 3738:
				return "Błąd wymiany certyfikatów. Wykonaj synchronizację czasu";
			// The 3750s are encryption module errors.
			case 3750:
				return "Błąd modułu szyfrującego";
			case 3751:
				return "Błąd podczas generowania kluczy";
			case 3752:
				return "Za mało pamięci w module szyfrującym";
			case 3753:
				return "Niepoprawny stan modułu szyfrującego";
			// The 3900s are server communication and fiscalisation refusals. 3903 and 3926 ask for
			// a retry later rather than reporting a permanent refusal.
			case 3901:
				return "Błąd odczytu z pliku";
			case 3902:
				return "Błąd utworzenia pliku";
			case 3903:
				return "Operacja w toku. Spróbuj ponownie";
			case 3904:
				return "Błąd komunikacji z serwerem CPD";
			case 3905:
				return "Odmowa fiskalizacji, błędny numer fabryczny";
			case 3906:
				return "Odmowa fiskalizacji, błędny numer unikatowy";
			case 3907:
				return "Odmowa fiskalizacji, błędny numer ewidencyjny";
			case 3908:
				return "Odmowa fiskalizacji, błędny numer NIP";
			case 3909:
				return "Odmowa fiskalizacji, brak uprawnień serwisanta";
			case 3910:
				return "Odmowa fiskalizacji, błędny numer fabryczny lub unikatowy";
			case 3911:
				return "Odmowa fiskalizacji, błędny numer fabryczny lub ewidencyjny";
			case 3912:
				return "Odmowa fiskalizacji, operacja niedopuszczalna";
			case 3913:
				return "Odmowa fiskalizacji, kasa w trakcie fiskalizacji z innym NIP";
			case 3914:
				return  "Odmowa fiskalizacji, brak lub błędny numer ewidencyjny";
			case 3915:
				return "Odmowa fiskalizacji, kasa nie wyrejestrowana";
			case 3916:
				return "Odmowa fiskalizacji, pamięć fiskalna zamknięta";
			case 3917:
				return "Odmowa fiskalizacji, błędny numer NIP lub numer ewidencyjny";
			case 3918:
				return "Odmowa fiskalizacji, poprzednia pamięć fiskalna nie zamknięta";
			case 3919:
				return "Odmowa fiskalizacji, błąd techniczny, skontaktuj się z administratorem";
			case 3920:
				return "Operacja nieudana";
			case 3921:
				return "Błędne dane z Ministerstwa";
			case 3922:
				return "Zbyt krótki identyfikator Urzędu Skarbowego";
			case 3923:
				return "Dozwolone tylko cyfry w ident. Urzędu Skarbowego";
			case 3924:
				return "Adres zbyt krótki";
			case 3926:
				return "Zbyt wczesne wywołanie połączenia z serwerem";
			case 3927:
				return "Nieprawidłowy adres url";
			case 3929:
				return "Sprzedaż zablokowana. Brak klucza współdzielonego";
			case 3930:
				return "Odmowa fiskalizacji, kasa zafiskalizowana";
			case 3931:
				return "Odmowa fiskalizacji, brak certyfikatów kasy";
			case 3932:
				return "Odmowa fiskalizacji, NIP właściciela inny niż w certyfikacie";
			case 3933:
				return "Odmowa fiskalizacji, brak weryfikacji oprogramowania";
			// 4000 returns the same text as 2930.
			case 4000:
				return "Nie znaleziono dokumentu";
			case 4100:
				return "Brak zdarzeń w podanym zakresie";
			case 4105:
				return "Błędny typ zdarzenia";
			// The 4200s are taxpayer data fields: company name, postal code, city, street and
			// numbers.
			case 4201:
				return "Brak lub błędna nazwa firmy w danych podatnika";
			case 4202:
				return "Brak lub błędny kod pocztowy w danych podatnika";
			case 4203:
				return "Brak lub błędna nazwa miasta w danych podatnika";
			case 4204:
				return "Brak lub błędna nazwa urzędu pocztowego w danych podatnika";
			case 4205:
				return "Brak lub błędna nazwa ulicy w danych podatnika";
			case 4206:
				return "Brak lub błędny numer domu w danych podatnika";
			case 4207:
				return "Brak lub błędny numer lokalu w danych podatnika";
			case 4208:
				return "Brak lub błędne dodatkowe dane w danych podatnika";
			case 4209:
				return "Błędny format kodu pocztowego";
			// The 4250s and 4270s are electronic document queue, signing, URL and test connection
			// errors.
			case 4250:
				return "Kolejka danych do eDokumentu pełna";
			case 4251:
				return "Błąd wysyłania danych";
			case 4252:
				return "Błąd otwarcia pliku";
			case 4253:
				return "Błąd zapisu do pliku";
			case 4254:
				return "Błąd podczas podpisywania pliku";
			case 4255:
				return "Nieprawidłowy adres url";
			case 4256:
				return "eDokument w trakcie wysyłki";
			case 4257:
				return "Zarejestrowano eDokument dla ostatniego paragonu";
			case 4258:
				return "Zdefiniowano parametr IDZ dla kolejnego eDokument";
			case 4259:
				return "Nieprawidłowy rozmiar adresu url";
			case 4260:
				return "Nieprawidłowy rodzaj certyfikatu";
			case 4271:
				return "Nieprawidłowy rozmiar odcisku";
			case 4272:
				return "Pusty adres URL";
			case 4273:
				return "Nie ma skonfigurowanego adresu serwera";
			case 4275:
				return "Nieudana próba połączenia testowego";
			case 4276:
				return "Brak grafiki do wysłania";
			case 4277:
				return "Nieprawidłowe pole IDZ";
			// Fallback for any code not listed above. The bundle pattern is expected to contain
			// %d, into which the code is placed. String.format ignores extra arguments, so if the
			// pattern has no %d the number is dropped from the text. A pattern with a non-numeric
			// specifier would throw instead. For example, code 9999 gives the pattern's text with
			// 9999 in place of %d.
			default:
				return String.format(MessageBundle.getInstance().getString("TFiscalPrinterCombo101.Drukarka_przyslala_nieznany_kod_bledu_%d"), code);
			}
		}
	}

	
}
