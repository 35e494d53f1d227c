/*
 * Maps numeric result codes to ErrorCode constants, each carrying its number and a Polish message
 * text, and wraps one constant in a ResultCode built either directly or by matching a code given
 * as a string. Negative codes, zero, positive errors and the INFO codes from 2001 up all share one
 * enum, and each number belongs to exactly one constant.
 */
package app.loyalty.model;

/**
 * <p>Class for ResultCode descriptions.</p>
 */
public class ResultCode {

    /**
     * Possible result codes.
     */
    public enum ErrorCode {

        /**
         * The negative codes are -11 here and -2 and -1 below; they resolve like any other code.
         */
        BRAK_PRZYPISANEJ_REGULY(-11, "Brak przypisanej reguły."),

        /**
         * BLADPAKIETU constants are split around OK: -2 and -1 here, 1 to 10 after it.
         */
        BLADPAKIETU_KODBLEDU(-2, "Nierozpoznany numer błędu po stronie systemu kasowego."),
        BLADPAKIETU_NUMER(-1, "Numer pakietu wysłanego nie jest taki sam co numer pakietu odebranego."),

        /**
         * OK is the only constant with code 0 and its message is empty, so toString on it yields
         * an empty string while name() still gives OK.
         */
        OK(0, ""),
        BLADPAKIETU_TYP(1, "Niewłaściwy typ otrzymanego pakietu"),
        BLADPAKIETU_KIERUNEK(2, "Niewłaściwy kierunek otrzymanego pakietu"),
        BLADPAKIETU_LICZNIK(3, "Niewłaściwy licznik pakietu"),
        BLADPAKIETU_IDSKLEPU(4, "Identyfikator sklepu nie może być pusty"),
        BLADPAKIETU_IDKASY(5, "Identyfikator kasy nie może być pusty"),
        BLADPAKIETU_KONFIGCAP(6, "Ta usługa w bieżącej konfiguracji systemu nie jest obsługiwana"),
        BLADPAKIETU_DATACZASTRANSINVALID(7, "Błąd formatu lub brak daty i czasu transakcji"),
        BLADPAKIETU_DATACZASTRANSSYNC(8, "Zbyt duża różnica między momentem transakcji zgłaszanym przez kasę w trybie online i czasem serwera"),
        BLADPAKIETU_AUTH(9, "Błąd autoryzacji pakietu"),
        BLADPAKIETU_NOTENANT(10, "Brak informacji wymaganych do identyfikacji konta w systemie wielobazowym"),
        /**
         * BLADKARTY constants take 11 to 20 and BLADREGULY 21 to 23; nothing uses 24 to 30, so a
         * string such as "25" matches no constant and leaves the result null.
         */
        BLADKARTY_KOD(11, "Brak karty o takim numerze"),
        BLADKARTY_KARTANIEAKTUALNA(12, "Karta poza okresem ważności"),
        BLADKARTY_KARTAZABLOKOWANA(13, "Karta zablokowana"),
        BLADKARTY_KODNIEJEDNOZNACZNY(14, "Niejednoznaczny kod karty"),
        BLADKARTY_KONTONIEAKTYWNE(15, "Konto loj. nieaktywne"),
        BLADKARTY_KARTAISTNIEJE(16, "Karta istnieje"),
        BLADKARTY_WALIDACJA(17, "Błąd walidacji danych karty"),
        BLADKARTY_KARTANIEZAINICJOWANA(18, "Karta niezainicjowana"),
        BLADKARTY_UJEMNYSTANKONTA(19, "Ujemny stan konta"),
        BLADKARTY_ZASTRZEZONYPREFIKS(20, "Zastrzeżony prefiks kodu karty"),
        BLADREGULY_BRAKAKTYWNEJREGULY(21, "Brak aktywnej reguły"),
        BLADREGULY_BRAKDOPASOWANIA(22, "Brak dopasowania aktywnej reguły"),
        BLADREGULY_REGULANIEOBSLUGIWANA(23, "Reguła nieobsługiwana"),
        /**
         * BLADTRANS codes are not contiguous: 31 to 33, 35, 36, 41 to 43, 51 and later 91, with no
         * constant for 34.
         */
        BLADTRANS_IDTRANS(31, "Identyfikator transakcji nie może być pusty"),
        BLADTRANS_TRANSUUIDNOTEQUAL(32, "Identyfikatory transakcji dla zdarzeń składowych nie są jednakowe przy odtwarzaniu transakcji"),
        BLADTRANS_KARTANOTEQUAL(33, "Karty dla zdarzeń składowych nie są jednakowe przy odtwarzaniu transakcji"),
        BLADTRANS_TOWARNIEZNANY(35, "Towar nieznany w bazie systemu loj."),
        BLADTRANS_TOWARPOZAREGULA(36, "Towar nie jest objęty wybraną regułą"),
        BLADTRANS_ZAMALACENA(41, "Cena nagrody nie może być niższa od ceny formalnej"),
        BLADTRANS_ZAMALOPKTBEZDOPLATY(42, "Za mało punktów przy braku możliwości dopłaty"),
        BLADTRANS_ZAMALOPKTZDOPLATA(43, "Za mało punktów przy możliwości dopłaty"),
        BLADTRANS_KROTNOSCEFF(51, "Błąd wyliczania efektywnej krotności zestawu"),
        /**
         * BLADDANYCH uses only 61, 62, 65 and 66.
         */
        BLADDANYCH_SKLEPNIEZNANY(61, "Sklep nieznany, kilka sklepów o tym samym numerze albo brak lub błąd definicji sklepów w bazie systemu loj."),
        BLADDANYCH_KASANIEZNANA(62, "Kasa nieznana albo brak lub błąd definicji kas w bazie systemu loj."),
        BLADDANYCH_PARAMETRYNIEOBSLUGIWANE(65, "Nieobsługiwana kombinacja parametrów zlecenia"),
        BLADDANYCH_ZASOBNIEISTNIEJE(66, "Żądany zasób nie istnieje"),
        /**
         * BLADKUPONUZAPKT fills 70 to 83 with no gaps.
         */
        BLADKUPONUZAPKT_FORMATKODU(70, "Niewłaściwa długość lub zawartość kodu kuponu lub bonu"),
        BLADKUPONUZAPKT_STANPONIZEJMIN(71, "Stan konta poniżej wartości wartości minimalnej dla emisji kuponu"),
        BLADKUPONUZAPKT_BRAKNOMINALU(72, "Brak nominału kuponu spełniającego warunki emisji kuponu"),
        BLADKUPONUZAPKT_NIEZGODNYNOMINAL(73, "Nominał kuponu przesłany przez kasę jest poza zakresem propozycji serwera"),
        BLADKUPONUZAPKT_FORMATOPISU(74, "Błąd kodu kuponu w bazie danych uniemożliwia wyznaczenie kolejnego kodu"),
        BLADKUPONUZAPKT_KONIECLICZNIKA(75, "Licznik możliwych kodów kuponu został przekroczony dla tego kodu promocji i prefiksu"),
        /**
         * The message of 76 is reused by 176 and 186, and that of 77 by 177 and 187, so a message
         * text does not identify a single code.
         */
        BLADKUPONUZAPKT_BRAKDANYCH(76, "Brak danych o emisji kuponu"),
        BLADKUPONUZAPKT_BLADDANYCH(77, "Błąd danych o historii kuponu"),
        BLADKUPONUZAPKT_KUPONNIEWAZNY(78, "Kupon poza okresem ważności"),
        BLADKUPONUZAPKT_PRZEKROCZENIENOMINALUEMISJI(79, "Suma upustów z kuponu przewyższa jego nominał emisji"),
        BLADKUPONUZAPKT_ROZNEKODYKART(80, "Nie jest spełniony warunek reguły wymagający tej samej karty przy emisji i realizacji kuponu"),
        BLADKUPONUZAPKT_ROZNEKONTA(81, "Nie jest spełniony warunek reguły wymagający tego samego konta karty przy emisji i realizacji kuponu"),
        BLADKUPONUZAPKT_KUPONZREALIZOWANY(82, "Kupon już zrealizowany"),
        BLADKUPONUZAPKT_BLADNOMINALU(83, "Błąd danych o nominale kuponu w linii transakcji podczas realizacji"),
        BLADTRANS_ZBYTWIELEPOZ(91, "Zbyt wiele pozycji dla tego typu transakcji"),

        /**
         * BLADINNY stands alone at 100.
         */
        BLADINNY(100, "Inny błąd zawartości pakietu"),

        /**
         * BLADRABATU takes 121 to 127 and BLADPLATNOSCI 131 to 134.
         */
        BLADRABATU_BRAKREGULY(121, "Brak reguły o podanym identyfikatorze dla rabatu w linii transakcji"),
        BLADRABATU_BLADNOMINALU(122, "Błąd danych o nominale rabatu w linii transakcji"),
        BLADRABATU_BLADPKT(123, "Błąd danych o punktach umorzonych rabatem w linii transakcji"),
        BLADRABATU_OGRANICZENIE(124, "Wartość rabatu realizowana przez umorzenie pkt przekracza ograniczenie w regule"),
        BLADRABATU_MINWARTPARAGONU(125, "Nie zostało spełnione kryterium minimalnej wartości paragonu"),
        BLADRABATU_ZAMALOPKT(126, "Za mało punktów na koncie dla realizacji rabatu przez umorzenie pkt"),
        BLADRABATU_PRZEKRSPRZEDAZLIMIT(127, "Przekroczono limit w sprzedaży limitowanej. Należy ponownie podsumować paragon."),
        BLADPLATNOSCI_OGRANICZENIE(131, "Wartość płatności realizowana przez umorzenie pkt przekracza ograniczenie w regule"),
        BLADPLATNOSCI_UMORZENIEPONIZEJMIN(132, "Umorzenie poniżej wartości minimalnej dla realizacji płatności przez umorzenie pkt"),
        BLADPLATNOSCI_ZAMALOPKT(133, "Za mało punktów na koncie dla realizacji płatności przez umorzenie pkt"),
        BLADPLATNOSCI_PRZEKROCZENIEKWOTYPARAG(134, "Nominał płatności przekracza kwotę paragonu"),
        /**
         * BLADBONU takes 170 to 179 and BLADKUPONU 180 to 189 in the same order of cases, so codes
         * ten apart pair up: 176 and 186 both end in BRAKDANYCH, 179 and 189 in ZREALIZOWANY.
         */
        BLADBONU_BRAKREGULYEM(170, "Nie odnaleziono reguły emisyjnej bonu zgłaszanej przez kasę"),
        BLADBONU_BRAKREGULYRE(171, "Nie odnaleziono reguły realizacyjnej bonu zgłaszanej przez kasę"),
        BLADBONU_PRZEKROCZENIEKWOTYPARAG(172, "Nominał bonu przekracza kwotę paragonu"),
        BLADBONU_NIEZGODNOSCNOMINALU(173, "Nominał bonu przy realizacji niezgodny z nominałem emisji"),
        BLADBONU_NIEZGODNOSCREGULY(174, "Reguła przy realizacji kuponu lub bonu jest niezgodna z regułą przy emisji"),
        BLADBONU_PRZEKROCZENIENOMINALUWLINIACH(175, "Przekroczenie nominału w rozbiciu kwoty kuponu lub bonu na linie"),
        BLADBONU_BRAKDANYCH(176, "Brak danych o emisji kuponu"),
        BLADBONU_BLADDANYCH(177, "Błąd danych o historii kuponu"),
        BLADBONU_BONNIEWAZNY(178, "Bon poza okresem ważności"),
        BLADBONU_BONZREALIZOWANY(179, "Bon już zrealizowany"),
        BLADKUPONU_BRAKREGULYEM(180, "Nie odnaleziono reguły emisyjnej kuponu zgłaszanej przez kasę"),
        BLADKUPONU_BRAKREGULYRE(181, "Nie odnaleziono reguły realizacyjnej kuponu zgłaszanej przez kasę"),
        BLADKUPONU_PRZEKROCZENIEKWOTYPARAG(182, "Nominał kuponu przekracza kwotę paragonu"),
        BLADKUPONU_NIEZGODNOSCNOMINALU(183, "Nominał kuponu przy realizacji niezgodny z nominałem emisji"),
        BLADKUPONU_NIEZGODNOSCREGULY(184, "Reguła przy realizacji kuponu jest niezgodna z regułą przy emisji"),
        BLADKUPONU_PRZEKROCZENIENOMINALUWLINIACH(185, "Przekroczenie nominału w rozbiciu kwoty kuponu na linie"),
        BLADKUPONU_BRAKDANYCH(186, "Brak danych o emisji kuponu"),
        BLADKUPONU_BLADDANYCH(187, "Błąd danych o historii kuponu"),
        BLADKUPONU_NIEWAZNY(188, "Kupon poza okresem ważności"),
        BLADKUPONU_ZREALIZOWANY(189, "Kupon już zrealizowany"),

        /**
         * BLADKLIENTA fills 201 to 208.
         */
        BLADKLIENTA_EMAIL(201, "Niepoprawny format adresu email"),
        BLADKLIENTA_UZYTKOWNIK(202, "Błąd zakładania użytkownika dla klienta lojalnościowego"),
        BLADKLIENTA_NIEJEDNOZNACZNYEMAIL(203, "Błąd identyfikacji klienta lub konta - ten sam adres email dla kilku aktywnych kont klientów"),
        BLADKLIENTA_PHONE(204, "Niepoprawny format lub brak nr telefonu"),
        BLADKLIENTA_BRAKKONT(205, "Brak aktywnych kont klienta lojalnościowego"),
        BLADKLIENTA_ZBYTWIELEKONT(206, "Zbyt wiele aktywnych kont klienta lojalnościowego"),
        BLADKLIENTA_NIEZGODNOSCID(207, "Niezgodność identyfikacji klienta lojalnościowego na podstawie podanych identyfikatorów"),
        BLADKLIENTA_BRAKID(208, "Błąd konfiguracji - brak jednoznacznego identyfikatora klienta lojalnościowego"),

        /**
         * BLADSYST constants sit apart at 301 and 401.
         */
        BLADSYST_BRAKURLPORTALU(301, "Nieskonfigurowany parametr URL portalu klienta"),

        BLADSYST_SYNC(401, "Błąd synchronizacji przy obsłudze konta lojalnościowego"),

        /**
         * 1000 and 1001 are single codes outside every other block.
         */
        BLADTESTOWY(1000, "Błąd testowy"),
        BLADLICENCJI(1001, "Brak licencji na moduł REST API"),

        /**
         * The codes from 2001 up carry the INFO prefix instead of BLAD but go through the same
         * lookup; like any code other than 0 they are not OK, so a test against OK is false for
         * them.
         */
        INFOBONU_WYCZERPANYNAKLAD(2001, "Bon nie może być wyemitowany z powodu wyczerpania nakładu (ilości możliwych do wydruku egzemplarzy)"),
        INFOBONU_PUSTYTERMIN(2002, "Wyemitowany bon byłby zawsze nieważny"),
        INFOKUPONU_WYCZERPANYNAKLAD(2011, "Kupon nie może być wyemitowany z powodu wyczerpania nakładu (ilości możliwych do wydruku egzemplarzy)"),
        INFOKUPONU_PUSTYTERMIN(2012, "Wyemitowany kupon byłby zawsze nieważny");

        /**
         * Both fields are set only by the constructor; the enum has no setters.
         */
        private int code;
        private String message;

        ErrorCode(int code, String message){
            this.code = code;
            this.message = message;
        }

        /**
         * The String constructor compares this number in its decimal String.valueOf form.
         */
        public int getCode(){
            return code;
        }

        /**
         * Returns the message, not the constant name, so concatenation and logging show the
         * message text.
         */
        public String toString(){
            return this.message;
        }
    }

    /**
     * Null when the String constructor finds no constant with the given code.
     */
    private ErrorCode resultCode;

    /**
     * Resolves a code given as text by scanning every constant in declaration order; since codes
     * are unique, at most one can match and the break only ends the scan early.
     */
    public ResultCode(String resultCode){
        this.resultCode = null;
        for (ErrorCode errorCode : ErrorCode.values()){
            // Matching is exact text on String.valueOf of the int, which has no leading zeros,
            // spaces or plus sign: "7" gives BLADPAKIETU_DATACZASTRANSINVALID and "-11" gives
            // BRAK_PRZYPISANEJ_REGULY, but "07", " 7" or "+7" match nothing, and a null input
            // never equals a string.
            if (String.valueOf(errorCode.getCode()).equals(resultCode)){
                this.resultCode = errorCode;
                break;
            }
        }
    }

    /**
     * Wraps a constant directly with no lookup; a null argument is stored as it is.
     */
    public ResultCode(ErrorCode errorCode){
        this.resultCode = errorCode;
    }

    /**
     * Can be null after a failed string lookup or a null argument, so check before calling getCode
     * or toString on the result.
     */
    public ErrorCode getResultCode(){
        return this.resultCode;
    }
}
