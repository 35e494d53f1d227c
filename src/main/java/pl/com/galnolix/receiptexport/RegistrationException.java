/*
 * Carries a registration error code and turns it into a Polish user message on each getMessage
 * call, so the message depends only on the code given to the constructor.
 */
package pl.com.galnolix.receiptexport;

class RegistrationException extends Exception {
	private int code;
	
	RegistrationException( int errorCode ) {
		code = errorCode;
	}
	
	private String errorText() {
		// Most cases use HTTP status numbers, while 777 marks a failed connection instead.
		// Example: code 485 reports an invalid registration PIN, and an unlisted code such as 401
		// falls to the default unknown-error text.
		switch( code ) {
			case 400: return "400 FAILED REQUEST: Wystąpił błąd przetwarzania żądania. "
				+ "Może być spowodowany nieprawidłowym zaszyfrowaniem treści żądania." ;
			case 403: return "403 TOKEN IS NOT REQUIRED: W nagłówku żądania rejestracji "
				+ "nie jest wymagane podanie tokenu autentykacyjnego." ;
			case 485: return "485 INVALID REGISTER PIN: Podany PIN rejestracyjny dla danej "
				+ "lokalizacji jest nieprawidłowy" ;
			case 491: return "491 TOKEN HAS INVALID SIGNATURE: Podpis tokeny jest niepoprawny, "
				+ "błędny podpis." ;
			case 492: return "492 TOKEN HAS INVALID STATE: Token jest w statusie nieznany." ;
			case 493: return "493 REGISTER NONE FREE SLOTS: We wskazanej lokalizacji "
				+ "(location_id) brak możliwości zarejestrowania pos." ;
			case 494: return "494 MPUID ALREADY REGISTER: pos o podanym identyfikatorze "
				+ "jest już zarejestrowany." ;
			case 495: return "495 MPUID BLOCKED: Pos o podanym identyfikatorze jest w statusie ZABLOKOWANY." ;
			case 496: return "496 TOKEN HAS INVALID STATE: Urządzenie jest w statusie nie "
				+ "pozwalającym na potwierdzenie rejestracji." ;
			case 497: return "497 TOKEN ALREADY EXPIRED: Wskazany token utracił ważność." ;
			case 498: return "498 TOKEN IS INVALID: Wskazany token jest niepoprawny." ;
			case 499: return "499 TOKEN IS REQUIRED: Potwierdzenie rejestracji pos wymagana "
				+ "przekazania w nagłówku http tokenu autentykacyjnego." ;
			case 500: return "500 INTERNAL SERVER ERROR: Błąd przetwarzania żądania." ;

			// brak komunikacji z serwerem
			case 777: return "Brak komunikacji z serwerem. W celu uzyskania dodatkowych informacji sprawdź log." ;
			default: return "Wystąpił nieznany błąd" ;
		}
	}
	
	/**
	 * Overriding getMessage means getLocalizedMessage and toString, which call it by default, also
	 * show this text.
	 */
	@Override public String getMessage() {
		return errorText();
	}
}
