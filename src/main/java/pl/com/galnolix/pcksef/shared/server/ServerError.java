/*
 * Defines the fixed catalogue of server outcomes. Each constant pairs an application code in the
 * 6000 range with an HTTP status and a Polish message for the client. Callers pick a constant and
 * read its three values through the getters. castIntCode2HttpCode works the other way, turning a
 * bare application code into the HTTP status of the matching constant. The constant list and that
 * method's switch both spell out the codes by hand, so a constant added without a matching case is
 * reported as status 500.
 */
package pl.com.galnolix.pcksef.shared.server;

public enum ServerError {
	/**
	 * Codes rise from 6000 in groups. Most operations have an OK constant with status 200 followed
	 * by an EXCEPTION constant with status 409; for example errServer_SEND_INVOICE_OK is 6012 and
	 * errServer_SEND_INVOICE_EXCEPTION is 6013.
	 */
	errServer_OK(6000, 200,"OK"), 
	errServer_WRONG_CONTENT_TYPE(6001, 412, "Błędny format przesłanych danych"),
	errServer_UNAUTHORIZED(6002, 401, "Nie został podany klucz autoryzacyjny komunikacji"),
	errServer_BAD_REQUEST(6003, 400, "Przesłano nieprawidłowe żądanie"),
	errServer_INTERNAL_SERVER_ERROR(6004, 500,"Na serwerze wystąpił ogólny błąd"),
	/**
	 * errServer_CONNECTION_TEST answers with 200 like errServer_OK, so at the HTTP level both read
	 * as success and only the application codes 6000 and 6005 tell them apart.
	 */
	errServer_CONNECTION_TEST(6005, 200, "Test połączenia"),
	
	errServer_CREATE_TOKEN_SESSION_OK(6010, 200,"Sesja interaktywna została utworzona"),
	errServer_CREATE_TOKEN_SESSION_EXCEPTION(6011, 409, "Utworzenie sesji interaktywnej zakończyło się niepowodzeniem"),
	errServer_SEND_INVOICE_OK(6012, 200,"Przesłanie faktury zakończone powodzeniem"),
	errServer_SEND_INVOICE_EXCEPTION(6013, 409, "Przesłanie faktury zakończone niepowodzeniem"),
	errServer_INVOICE_STATUS_OK(6014, 200,"Pobrano status faktury"),
	errServer_INVOICE_STATUS_EXCEPTION(6015, 409, "Pobranie statusu faktury zakończyło się niepowodzeniem"),
	
	errServer_SESSION_STATAUS_OK(6016, 200,"Odczyt statusu sesji zakończony powodzeniem"),
	errServer_SESSION_STATAUS_EXCEPTION(6017, 409, "Odczyt statusu sesji zakończony niepowodzeniem"),
	errServer_GET_INVOICE_OK(6018, 200,"Pobrano fakturę"),
	errServer_GET_INVOICE_EXCEPTION(6019, 409, "Faktura nie została pobrana"),
	errServer_CLOSE_SESSION_OK(6020, 200,"Zamknięcie sesji"),
	errServer_CLOSE_SESSION_EXCEPTION(6021, 409, "Próba zamknięcia sesji zakończona niepowodzeniem"),
	errServer_GET_INVOICE_COMMON_OK(6022, 200,"Pobranie faktury w sesji anonimowej"),
	errServer_GET_INVOICE_COMMON_EXCEPTION(6023, 409, "Pobranie faktury zakończone niepowodzeniem"),
	errServer_GET_INVOICE_STATUS_COMMON_OK(6024, 200,"Pobranie statusu faktury w sesji anonimowej"),
	errServer_GET_INVOICE_STATUS_COMMON_EXCEPTION(6025, 409, "Pobranie statusu faktury zakończone niepowodzeniem"),
	
	errServer_GET_UPO_OK(6026, 200,"Pobrano UPO"),
	errServer_GET_UPO_EXCEPTION(6027, 409, "Pobranie UPO zakończone niepowodzeniem"),
	
	errServer_VALIDATE_INVOICE_OK(6028, 200,"Faktura poprawna"),
	/**
	 * errServer_UNVALIDATED_INVOICE carries status 200 rather than 409, so a client can tell it
	 * from errServer_VALIDATE_INVOICE_OK only by the code 6029 or by the message.
	 */
	errServer_UNVALIDATED_INVOICE(6029, 200, "Niepoprawna faktura"),
	errServer_QUERY_INVOICES_OK(6030, 200,"Wyszukanie faktur według kryteriów"),
	errServer_QUERY_INVOICES_EXCEPTION(6031, 409, "Wyszukanie faktur według kryteriów zakończone niepowodzeniem"),

	errServer_REDEEM_TOKEN_AUTHORISATION_OK(6032, 200,"Pobranie tokenów autoryzacji"),
	errServer_REDEEM_TOKEN_AUTHORISATION_EXCEPTION(6033, 409, "Pobranie tokenów autoryzacji zakończone niepowodzeniem"),
	
	errServer_REFRESH_TOKEN_AUTHORISATION_OK(6034, 200,"Odświeżenie tokenu autoryzacyjnego"),
	errServer_REFRESH_TOKEN_AUTHORISATION_EXCEPTION(6035, 409, "Odświeżenie tokenu autoryzacyjnego zakończone niepowodzeniem"),

	errServer_SEND_INVOICES_OK(6036, 200,"Przesłanie grupowe faktur zakończone powodzeniem"),
	errServer_SEND_INVOICES_EXCEPTION(6037, 409, "Przesłanie grupowe faktur zakończone niepowodzeniem"),
	/**
	 * A third member of this group, a separate failure code for the closing step of the grouped
	 * send, also with status 409.
	 */
	errServer_SEND_INVOICES_EXCEPTION_CLOSE_SESSION(6038, 409, "Zamknięcie sesji grupowej operacji przesłania faktur zakończone niepowodzeniem"),

	errServer_INVOICES_STATUS_OK(6039, 200,"Pobrano status faktur w sesji"),
	errServer_INVOICES_STATUS_EXCEPTION(6040, 409, "Pobranie statusu faktur w sesji zakończyło się niepowodzeniem"),

	errServer_INIT_CERT_SESSION_OK(6041, 200,"Inicjalizacja sesji certyfikatem zakończona"),
	errServer_INIT_CERT_SESSION_EXCEPTION(6042, 409, "Inicjalizacja sesji certyfikatem zakończyła się niepowodzeniem"),
	errServer_CREATE_CERT_SESSION_OK(6043, 200,"Sesja interaktywna certyfikatem została utworzona"),
	errServer_CREATE_CERT_SESSION_EXCEPTION(6044, 409, "Utworzenie sesji interaktywnej certyfikatem zakończyło się niepowodzeniem"),
	errServer_VALIDATE_CERT_OK(6045, 200,"Walidacja certyfikatu została zakończona powodzeniem"),
	errServer_VALIDATE_CERT_EXCEPTION(6046, 409, "Walidacja certyfikatu zakończyła się niepowodzeniem"),
	
	errServer_SEND_OFFLINE_INVOICE_OK(6047, 200,"Przesłanie faktury zakończone powodzeniem"),
	errServer_SEND_OFFLINE_INVOICE_EXCEPTION(6048, 409, "Przesłanie faktury zakończone niepowodzeniem"),
	
	/**
	 * Numbering skips 6049, so castIntCode2HttpCode sends that code to its default branch and
	 * returns 500.
	 */
	errServer_BATCH_INVOICE_OK(6050, 200,"Przesłanie faktur poprawne"),
	errServer_BATCH_INVOICE_EXCEPTION(6051, 409, "Przesłanie faktur zakończone niepowodzeniem"),
	errServer_BATCH_INVOICE_INIT_SESSION_OK(6052, 200,"Utworzono plik sesji wsadowej"),
	errServer_BATCH_INVOICE_INIT_SESSION_EXCEPTION(6053, 409, "Błąd utworzenia pliku sesji wsadowej"),
	errServer_BATCH_INVOICE_UPLOAD_SESSION_EXCEPTION(6054, 409, "Błąd przesłania faktur wsadowo"),
	
	/**
	 * The only constant with status 403, placed apart at 6100. The semicolon ends the constant
	 * list before the fields.
	 */
	errServer_FORBIDDEN_SUBSCRIPTION(6100,403, "Subskrypcja wygasła");
	

	/**
	 * Application-level number, different for every constant listed above; it is the value that
	 * castIntCode2HttpCode matches in its switch.
	 */
	private int code;
	/**
	 * HTTP status that goes with this outcome. Across the list only 200, 400, 401, 403, 409, 412
	 * and 500 occur.
	 */
	private int httpCode;
	/**
	 * Human-readable Polish message that describes the outcome.
	 */
	private String details;

	/**
	 * Enum constructors are implicitly private, so this constructor runs once per constant when
	 * the class is initialised. In this file it is the only code that assigns the three fields.
	 */
	private ServerError(int code, int httpCode, String details) {
		this.code = code;
		this.httpCode = httpCode;
		this.details = details;
	}

	public int getCode() {
		return code;
	}

	public String getDetails() {
		return details;
	}
	
	public int getHttpCode() {
		return httpCode;
	}

	/**
	 * Looks up the constant whose code equals intCode and returns that constant's httpCode. For
	 * example, 6013 selects errServer_SEND_INVOICE_EXCEPTION and yields 409, and 6100 selects
	 * errServer_FORBIDDEN_SUBSCRIPTION and yields 403.
	 */
	public static int castIntCode2HttpCode(int intCode) {
		ServerError result;
		// Each case repeats a code from the constant list. A new constant needs a case here as
		// well, or its code falls through to the default and yields 500 instead of its own status.
		switch (intCode) {
		case 6000: 
			result = errServer_OK;
			break;
		case 6001: 
			result = errServer_WRONG_CONTENT_TYPE;
			break;
		case 6002: 
			result = errServer_UNAUTHORIZED;
			break;
		case 6003: 
			result = errServer_BAD_REQUEST;
			break;
		case 6004: 
			result = errServer_INTERNAL_SERVER_ERROR;
			break;
		case 6005: 
			result = errServer_CONNECTION_TEST;
			break;
		case 6010: 
			result = errServer_CREATE_TOKEN_SESSION_OK;
			break;
		case 6011: 
			result = errServer_CREATE_TOKEN_SESSION_EXCEPTION;
			break;
		case 6012: 
			result = errServer_SEND_INVOICE_OK;
			break;
		case 6013: 
			result = errServer_SEND_INVOICE_EXCEPTION;
			break;
		case 6014: 
			result = errServer_INVOICE_STATUS_OK;
			break;
		case 6015: 
			result = errServer_INVOICE_STATUS_EXCEPTION;
			break;
		case 6016: 
			result = errServer_SESSION_STATAUS_OK;
			break;
		case 6017: 
			result = errServer_SESSION_STATAUS_EXCEPTION;
			break;
		case 6018: 
			result = errServer_GET_INVOICE_OK;
			break;
		case 6019: 
			result = errServer_GET_INVOICE_EXCEPTION;
			break;
		case 6020: 
			result = errServer_CLOSE_SESSION_OK;
			break;
		case 6021: 
			result = errServer_CLOSE_SESSION_EXCEPTION;
			break;
		case 6022: 
			result = errServer_GET_INVOICE_COMMON_OK;
			break;
		case 6023: 
			result = errServer_GET_INVOICE_COMMON_EXCEPTION;
			break;
		case 6024: 
			result = errServer_GET_INVOICE_STATUS_COMMON_OK;
			break;
		case 6025: 
			result = errServer_GET_INVOICE_STATUS_COMMON_EXCEPTION;
			break;
		case 6026: 
			result = errServer_GET_UPO_OK;
			break;
		case 6027: 
			result = errServer_GET_UPO_EXCEPTION;
			break;
		case 6028: 
			result = errServer_VALIDATE_INVOICE_OK;
			break;
		case 6029: 
			result = errServer_UNVALIDATED_INVOICE;
			break;
		case 6030: 
			result = errServer_QUERY_INVOICES_OK;
			break;
		case 6031: 
			result = errServer_QUERY_INVOICES_EXCEPTION;
			break;
		case 6032: 
			result = errServer_REDEEM_TOKEN_AUTHORISATION_OK;
			break;
		case 6033: 
			result = errServer_REDEEM_TOKEN_AUTHORISATION_EXCEPTION;
			break;
		case 6034: 
			result = errServer_REFRESH_TOKEN_AUTHORISATION_OK;
			break;
		case 6035: 
			result = errServer_REFRESH_TOKEN_AUTHORISATION_EXCEPTION;
			break;
		case 6036: 
			result = errServer_SEND_INVOICES_OK;
			break;
		case 6037: 
			result = errServer_SEND_INVOICES_EXCEPTION;
			break;
		case 6038: 
			result = errServer_SEND_INVOICES_EXCEPTION_CLOSE_SESSION;
			break;	
		case 6039: 
			result = errServer_INVOICES_STATUS_OK;
			break;
		case 6040: 
			result = errServer_INVOICES_STATUS_EXCEPTION;
			break;
		case 6041: 
			result = errServer_INIT_CERT_SESSION_OK;
			break;
		case 6042: 
			result = errServer_INIT_CERT_SESSION_EXCEPTION;
			break;
		case 6043: 
			result = errServer_CREATE_CERT_SESSION_OK;
			break;
		case 6044: 
			result = errServer_CREATE_CERT_SESSION_EXCEPTION;
			break;
		case 6045: 
			result = errServer_VALIDATE_CERT_OK;
			break;
		case 6046: 
			result = errServer_VALIDATE_CERT_EXCEPTION;
			break;
		case 6047: 
			result = errServer_SEND_OFFLINE_INVOICE_OK;
			break;
		case 6048: 
			result = errServer_SEND_OFFLINE_INVOICE_EXCEPTION;
			break;
		case 6050: 
			result = errServer_BATCH_INVOICE_OK;
			break;
		case 6051: 
			result = errServer_BATCH_INVOICE_EXCEPTION;
			break;
		case 6052: 
			result = errServer_BATCH_INVOICE_INIT_SESSION_OK;
			break;
		case 6053: 
			result = errServer_BATCH_INVOICE_INIT_SESSION_EXCEPTION;
			break;
		case 6054: 
			result = errServer_BATCH_INVOICE_UPLOAD_SESSION_EXCEPTION;
			break;
		case 6100: 
			result = errServer_FORBIDDEN_SUBSCRIPTION;
			break;
		// Any code without a case gives 500, because it is treated as
		// errServer_INTERNAL_SERVER_ERROR. That covers gaps such as 6006 or 6049, codes above 6100
		// and negative numbers, so the method returns a status for every int and never throws for
		// unknown input.
		default:
			result = errServer_INTERNAL_SERVER_ERROR;
		}
		// Every branch assigns result, including the default, so it is never null when its HTTP
		// status is read here.
		return result.getHttpCode();
	}

}
