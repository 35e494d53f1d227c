/*
 * Checked exception that tags a failure with one of a fixed set of hexadecimal device error codes
 * plus an optional detail string. The code drives every accessor: describeError maps it to a
 * Polish text, getHexCode strips the enum name down to its two hex digits, and getErrorCode parses
 * those digits into an int. The superclass message is always empty, so callers read the text
 * through describeError and getDetail rather than getMessage.
 */
package ecr.protocol;

public class FiscalException extends Exception {
	
	/**
	 * Each constant name is the ten-character prefix EXCEPTION_ followed by exactly two hex
	 * digits, and getHexCode and getErrorCode depend on that layout, so any new constant must
	 * follow it or parsing breaks. Values 12 and 24 have no constant.
	 */
	public enum ErrorCode {
		EXCEPTION_01, EXCEPTION_02, EXCEPTION_03, EXCEPTION_04, EXCEPTION_05, EXCEPTION_06, EXCEPTION_07, EXCEPTION_08, EXCEPTION_09, EXCEPTION_0A, EXCEPTION_0B, EXCEPTION_0C, EXCEPTION_0D, EXCEPTION_0E, EXCEPTION_0F,
		EXCEPTION_10, EXCEPTION_11, EXCEPTION_13, EXCEPTION_14, EXCEPTION_15, EXCEPTION_16, EXCEPTION_17, EXCEPTION_18, EXCEPTION_19, EXCEPTION_1A, EXCEPTION_1B, EXCEPTION_1C, EXCEPTION_1D, EXCEPTION_1E, EXCEPTION_1F,
		EXCEPTION_20, EXCEPTION_21, EXCEPTION_22, EXCEPTION_23, EXCEPTION_25, EXCEPTION_26, EXCEPTION_27, EXCEPTION_28, EXCEPTION_29, EXCEPTION_2A, EXCEPTION_2B, EXCEPTION_2C, EXCEPTION_2D, EXCEPTION_2E, EXCEPTION_2F,
		EXCEPTION_30, EXCEPTION_31, EXCEPTION_32
	};
	
	/**
	 * Set once by a constructor; if it is null, describeError and getHexCode throw
	 * NullPointerException when called.
	 */
	private ErrorCode code;
	private String detail;
	
	/**
	 * Defaults detail to an empty string, so getDetail returns "" rather than null for exceptions
	 * built this way.
	 */
	public FiscalException(ErrorCode code) {
		super("");
		this.code = code;
		detail = new String();
	}
	
	/**
	 * Stores detail as given, so a null argument makes getDetail return null.
	 */
	public FiscalException(ErrorCode code, String detail) {
		super("");
		this.code = code;
		this.detail = detail;
	}
	
	/**
	 * Every current constant has its own case, so the empty-string default is reached only by a
	 * constant added without a matching case.
	 */
	public String describeError() {
		switch(code) {
		case EXCEPTION_01:
			return "Typ zadania niezgodny z typem pakietu startowego";
		case EXCEPTION_02:
			return "Błędny typ transmisji";
		case EXCEPTION_03:
			return "Błędne numery początkowy lub końcowy";
		case EXCEPTION_04:
			return "Napotkano znak nie reprezentujący cyfry";
		case EXCEPTION_05:
			return "Napotkano niedozwolony znak";
		case EXCEPTION_06:
			return "Urządzenie w trybie fiskalnym";
		case EXCEPTION_07:
			return "Liczba poza zakresem";
		case EXCEPTION_08:
			return "Pozycja do usunięcia nie istnieje";
		case EXCEPTION_09:
			return "Błędna stawka PTU";
		case EXCEPTION_0A:
			return "Błędny znak reprezentujący precyzję lub flagę";
		case EXCEPTION_0B:
			return "Błędny indeks tablicy HALO";
		case EXCEPTION_0C:
			return "Data lub czas formalnie niepoprawne";
		case EXCEPTION_0D:
			return "Błędny typ zadania lub transmisji w aktualnym trybie";
		case EXCEPTION_0E:
			return "Błąd wewnętrzny";
		case EXCEPTION_0F:
			return "Niezerowe totalizery sprzedaży";
		case EXCEPTION_10:
			return "Przekroczony limit 20 zmian stawek PTU";
		case EXCEPTION_11:
			return "Operacja niedostępna w aktualnym trybie pracy";
		case EXCEPTION_13:
			return "Błędny typ zadania ";
		case EXCEPTION_14:
			return "Nie zaprogramowany numer unikatowy";
		case EXCEPTION_15:
			return "Zbyt duża liczba - maksymalna dopuszczalna kwota to 21474836,39";
		case EXCEPTION_16:
			return "Błąd zapisu do pamięci fiskalnej";
		case EXCEPTION_17:
			return "Brak papieru";
		case EXCEPTION_18:
			return "Baza PLU pełna";
		case EXCEPTION_19:
			return "Wzajemnie wykluczające się ustawienia flag opakowania, precyzji i połączenia tandemu";
		case EXCEPTION_1A:
			return "Błąd wagi";
		case EXCEPTION_1B:
			return "Błąd terminala płatniczego";
		case EXCEPTION_1C:
			return "Błąd modemu";
		case EXCEPTION_1D:
			return "Za dużo jednostek";
		case EXCEPTION_1E:
			return "Błędny indeks jednostki";
		case EXCEPTION_1F:
			return "Transakcja odrzucona";
		case EXCEPTION_20:
			return "Towar w polu tandem nie istnieje";
		case EXCEPTION_21:
			return "Błąd struktury bazy PLU";
		case EXCEPTION_22:
			return "Błąd sprzętowy pamięci";
		case EXCEPTION_23:
			return "Zbyt wiele połączeń / tandemów";
		case EXCEPTION_25:
			return "Nie zaprogramowany zegar lub błędne ustawienie czasu i daty modułu fiskalnego";
		case EXCEPTION_26:
			return "Błąd pamięci RAM modułu fiskalnego";
		case EXCEPTION_27:
			return "Zbyt wiele opakowań";
		case EXCEPTION_28:
			return "Identyczne stawki już zaprogramowane";
		case EXCEPTION_29:
			return "Rola użytkownika nie zdefiniowana";
		case EXCEPTION_2A:
			return "Numer wydruku jest mniejszy od najmniejszego bądź większy od największego numeru wydruku w buforze online";
		case EXCEPTION_2B:
			return "Bufor online pusty";
		case EXCEPTION_2C:
			return "Bufor online pełny";
		case EXCEPTION_2D:
			return "Wymagane logowanie";
		case EXCEPTION_2E:
			return "Błędna próba logowania";
		case EXCEPTION_2F:
			return "Bufor listy towarowej pełny";
		case EXCEPTION_30:
			return "Bufor kodów dowiązanych pełny";
		case EXCEPTION_31:
			return "Nie znaleziono listy towarowej";
		case EXCEPTION_32:
			return "Nieprawidłowy kod dowiązany";
		default:
			return new String();
		}
	}
	
	/**
	 * For example, EXCEPTION_2A becomes "2A" and EXCEPTION_0F becomes "0F"; the result is two
	 * characters as long as the naming rule holds.
	 */
	public String getHexCode() {
		//wyciąga tylko ostatni bajt z całego szesnastkowego opisu błędu
		return code.toString().substring(10);
	}
	
	/**
	 * Reads the two hex digits in base 16, so "2A" yields 42 and "0F" yields 15; a suffix that is
	 * not valid hex would throw NumberFormatException.
	 */
	public int getErrorCode() {
		// zwraca intową reprezentację kodu błędu
		return Integer.parseInt(getHexCode(), 16);
	}
	
	public String getDetail() {
		// zwraca szczegół wyjątku (opcjonalny lub pusty)
		return detail;
	}

}
