/*
 * Wraps an API client with link-status tracking for the coupon document: each fetch or send
 * updates a volatile Status and the lastCallOk flag, and maps failures to ServiceException or
 * RejectedOperationException. The fetch methods, sendTransaction and checkConnection share one
 * pattern: a response whose isSuccess is true is returned, while a null or unsuccessful response
 * throws RequestException into the method's own catch, which ends with lastCallOk false and an
 * error Status. processReceipt and sendOfflineDocument map a live receipt or a stored row to an
 * Order, post it, and write the outcome to the database log, where 1 means OK and 0 or 2 mean not
 * OK.
 */
package app.trifft.service;

import java.util.List;
import java.util.logging.Level;

import org.json.JSONException;

import app.db.result.Identifier;
import app.db.result.Struct;
import app.db.result.UdrException;
import app.loyalty.RuleService;
import app.ui.AppContext;
import document.display.DocumentManager;
import io.printer.connection.AppLogger;
import model.CouponsResponse;
import model.MemberResponse;
import model.Order;
import model.StatusResponse;
import model.VenueResponse;
import velmevan.IdFactories;

/**
 * Klient API serwisu TRIFFT używany przez {@link CouponDocument}: informacje o karcie
 * klienta i aktywnych kuponach, wysyłka transakcji, test komunikacji.
 */
public class TrifftGateway {

    /**
     * Pair of a health flag and a message, empty when the link is OK; the setters replace a whole
     * Status instead of changing one.
     */
    public class Status {

        private boolean ok;

        private String message;

        Status(boolean ok, String message) {
            this.ok = ok;
            this.message = message;
        }
    }

	/**
	 * Performs the actual API calls; the constructor builds it from the normalized base URL, the
	 * key and the timeout.
	 */
	private TrifftApiClient client;

	private String baseUrl;

	/**
	 * Holds the terminal argument from the constructor, which getReceiptId returns.
	 */
	private String receiptId;

	private AppLogger logger;

	/** Stan połączenia z komunikatem błędu */
	private volatile Status status;

	private String posId;

	private boolean testMode = false;

	private RuleService documentSource;

    /**
     * Outcome of the latest call: false after any failed fetch or send, true after a successful
     * one and after any offline document that was posted, even if the service rejected it.
     */
    private boolean lastCallOk = true;

	public TrifftGateway(AppLogger logger, String baseUrl, String apiKey, String posId, String terminal, int timeout, RuleService data, boolean test) {
		// Adds a trailing slash so that operation paths can be appended directly; a null base URL
		// throws here.
		if(!baseUrl.endsWith("/")) baseUrl=baseUrl+"/";
		this.logger = logger;
		this.baseUrl = baseUrl;
		this.client = new TrifftApiClient(logger, baseUrl, apiKey, timeout);
		// The link counts as healthy until a call fails.
		this.status = new Status(true, "");
		this.testMode = test;
		this.documentSource = data;
		this.posId = posId;
		this.receiptId = terminal;
	}

    /**
     * Writers are synchronized and replace the whole object; the field is volatile, so readers see
     * the newest Status without locking.
     */
    private synchronized void setErrorStatus(String komunikat) { this.status = new Status(false, komunikat); }

    private synchronized void setOkStatus() {this.status = new Status(true, ""); }

	/**
	 * Splits the identifier into two ints and passes them to insertLog in reverse order, together
	 * with a fixed kind and the status text; a null id writes nothing, and any database error is
	 * logged and swallowed so the caller keeps going.
	 */
	private void saveDocumentStatus(Identifier docId, String status) {
		try {
			if (docId != null) {
				int[] doc = IdFactories.create().toIntArray(docId);
				AppContext.getInstance().getDatabase().insertLog(doc[1], doc[0],216, status);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.log(Level.WARNING, "Blad podczas zapisu statusu dokumentu w bazie danych");
			logger.logWithCause(Level.WARNING, e.getMessage(), e);
		}
	}

	public AppLogger getLogger() {
		return logger;
	}

	public CouponsResponse fetchCouponInfo(String requestId) throws ServiceException, RejectedOperationException {
		try {
			// On success the response is returned; a null or unsuccessful one throws
			// RequestException, which the first catch below turns into ServiceException with an
			// error Status.
			CouponsResponse coupon = client.getCoupons(requestId);
			if (coupon != null && coupon.isSuccess()) {
				setOkStatus();
				setLastCallOk(true);
				return coupon;
			} else {
				if (coupon != null) {
					setOkStatus();
					setLastCallOk(true);
				}
				throw new RequestException("Błąd pobierania informacji o aktywnych kuponach" + ". Sprawdź log.");
			}
		}
		catch (RequestException ex) {
			setLastCallOk(false);
			setErrorStatus("Błąd pobierania informacji o aktywnych kuponach" + " [" + ex.getLocalizedMessage() + "]");
			throw new ServiceException("Błąd komunikacji: " + ex.getMessage());
		}
		catch (Exception ex) {
			// Any other exception from the client surfaces as RejectedOperationException; a
			// Throwable that is not an Exception becomes ServiceException.
			setLastCallOk(false);
			setErrorStatus("Błąd pobierania informacji o aktywnych kuponach" + " [" + ex.getLocalizedMessage() + "]");
			throw new RejectedOperationException("Błąd zwrócony przez serwis: " + ex.getMessage());
		}
		catch (Throwable ex) {
			setLastCallOk(false);
			setErrorStatus("Błąd pobierania informacji o aktywnych kuponach" + " [" + ex.getLocalizedMessage() + "]");
			throw new ServiceException("Błąd: " + ex.getMessage());
		}
	}


	public String getPosId() {
		return posId;
	}

	public String getReceiptId() {
		return receiptId;
	}

	/**
	 * True for any non-null string, including an empty one.
	 */
	public boolean hasValue(String value) {
		return value != null;
	}

	public StatusResponse processReceipt(boolean offlineConnection, DocumentManager paragon, List<DocumentManager.ReceiptItem> items, boolean useDiscount, MemberResponse memberResponse) {

		// A send happens only when the receipt has a non-empty address, its rule value is a
		// CardPoints and offlineConnection is true; otherwise the method returns null without
		// touching the database.
		if (paragon.getAddress() != null && !paragon.getAddress().isEmpty() && paragon.getRuleValue() != null && paragon.getRuleValue() instanceof CardPoints && offlineConnection) {
			StatusResponse res = null;
			try {

				// The mapper receives this gateway and the member data along with the receipt.
				Order orderTrifft = TrifftTransactionMapper.fromReceipt(paragon, this, logger, memberResponse);
				res = this.sendTransaction(orderTrifft);

				// Status is saved only for receipts with a non-null identifier: 1 when the send
				// succeeded, otherwise 0.
				if(paragon.getReceiptIdentifier() != null && !paragon.getReceiptIdentifier().isNull()){
					// zapis stanu wysylki dokumentu: OK lub NOT OK
					if(res != null && res.isSuccess())
						saveDocumentStatus(paragon.getReceiptIdentifier(), "1");
					else
						saveDocumentStatus(paragon.getReceiptIdentifier(), "0");
				}

			} catch (Exception ex) {
				// blad wysylki dokumentu - ustawiam stan na NOT OK
				saveDocumentStatus(paragon.getReceiptIdentifier(), "0");

				ex.printStackTrace();
				logger.log(Level.WARNING, ex.getMessage());
			}
			// Null after an exception; sendTransaction throws for null or unsuccessful results, so
			// any non-null value returned here reports success.
			return res;
		}

		return null;
	}

	/**
	 * Same success and failure handling as fetchCouponInfo, applied to member card data.
	 */
	public MemberResponse fetchCardInfo(String requestId) throws ServiceException, RejectedOperationException {
		try {
			MemberResponse cardInfo = client.getMember(requestId);
			if (cardInfo != null && cardInfo.isSuccess()) {
				setOkStatus();
				setLastCallOk(true);
				return cardInfo;
			} else {
				if (cardInfo != null){
					setOkStatus();
					setLastCallOk(true);
				}
				throw new RequestException("Błąd pobierania informacji o karcie" + ". Sprawdź log.");
			}
		}
		catch (RequestException ex) {
			setLastCallOk(false);
			setErrorStatus("Błąd pobierania informacji o karcie" + " [" + ex.getLocalizedMessage() + "]");
			throw new ServiceException("Błąd komunikacji: " + ex.getMessage());
		}
		catch (Exception ex) {
			setLastCallOk(false);
			setErrorStatus("Błąd pobierania informacji o karcie" + " [" + ex.getLocalizedMessage() + "]");
			throw new RejectedOperationException("Błąd zwrócony przez serwis: " + ex.getMessage());
		}
		catch (Throwable ex) {
			setLastCallOk(false);
			setErrorStatus("Błąd pobierania informacji o karcie" + " [" + ex.getLocalizedMessage() + "]");
			throw new ServiceException("Błąd: " + ex.getMessage());
		}
	}

    /**
     * Follows the fetch pattern, except that every failure, whatever its type, becomes
     * ServiceException.
     */
    public StatusResponse sendTransaction(Order orderTrifft) throws ServiceException {
        try {
			StatusResponse result = client.postTransaction(orderTrifft);
			if (result != null && result.isSuccess()) {
				setOkStatus();
				setLastCallOk(true);
				return result;
			}
			else {
				if (result != null){
					setOkStatus();
					setLastCallOk(true);
				}
				throw new RequestException("Błąd wysyłki transakcji" + ". Sprawdź log.");
			}
		}
        catch (RequestException ex) {
			setLastCallOk(false);
			setErrorStatus("Błąd wysyłki transakcji" + " [" + ex.getLocalizedMessage() + "]");
			throw new ServiceException("Błąd komunikacji: " + ex.getMessage());
		}
        catch (Exception ex) {
			setLastCallOk(false);
			setErrorStatus("Błąd wysyłki transakcji" + " [" + ex.getLocalizedMessage() + "]");
			throw new ServiceException("Błąd zwrócony przez serwis: " + ex.getMessage());
		}
        catch (Throwable ex) {
			setLastCallOk(false);
			setErrorStatus("Błąd wysyłki transakcji" + " [" + ex.getLocalizedMessage() + "]");
			throw new ServiceException("Błąd: " + ex.getMessage());
		}
    }

	public String checkConnection() throws ServiceException {
		try {
			// Queries the venue for the configured POS id and returns its description on success;
			// the thrown message tells an unsuccessful response apart from a missing one.
			VenueResponse com = client.getVenue(posId);
			if (com != null && com.isSuccess()) {
				setOkStatus();
				setLastCallOk(true);
				return com.describe();
			} else {
				if(com != null)
					throw new RequestException("Nieprawidłowe dane. Popraw dane i spróbuj ponownie.");
				else
					throw new RequestException("Błąd testu komunikacji. Brak zwróconego pakietu.");
			}
		}
		catch (RequestException ex) {
			setLastCallOk(false);
			setErrorStatus("Obsługa testu komunikacji" + " [" + ex.getLocalizedMessage() + "]");
			throw new ServiceException("Błąd komunikacji: " + ex.getMessage());
		}
		catch (Exception ex) {
			setLastCallOk(false);
			setErrorStatus("Obsługa testu komunikacji" + " [" + ex.getLocalizedMessage() + "]");
			throw new ServiceException("Błąd zwrócony przez serwis: " + ex.getMessage());
		}
		catch (Throwable ex) {
			setLastCallOk(false);
			setErrorStatus("Obsługa testu komunikacji" + " [" + ex.getLocalizedMessage() + "]");
			throw new ServiceException("Błąd: " + ex.getMessage());
		}
	}

	public boolean sendOfflineDocument(Struct wiersz) throws JSONException, UdrException {
		// A mapped Order with null or empty items is recorded as 1 and returns false without
		// posting; a posted Order returns true whether or not the service accepted it.
		Order zlecenie = TrifftTransactionMapper.fromJson(wiersz, this, logger);
		if(zlecenie != null && zlecenie.getItems() != null && !zlecenie.getItems().isEmpty()){
			// Calls the client directly rather than sendTransaction, so a rejected document leaves
			// no error Status.
			StatusResponse res = client.postTransaction(zlecenie);
			if(res == null || !res.isSuccess()) {
				// The order's count and limit form the document identifier, the same values the
				// log prints as PosId and ReceiptId.
				Identifier docId = IdFactories.create().ofIntPair(zlecenie.getCount(), zlecenie.getLimit());
				saveDocumentStatus(docId, "2"); // NOT-OK
				logger.log(Level.INFO, "Trifft: Wysyłka dokumentów OFFLINE -> Wysłano dokument - PosId=" + zlecenie.getCount() + ", ReceiptId=" + zlecenie.getLimit() + " lecz dokument nie został prawidłowo przetworzony przez TRIFFT");
			} else {
				logger.log(Level.INFO, "Trifft: Wysyłka dokumentów OFFLINE -> Wysłano dokument - PosId=" + zlecenie.getCount() + ", ReceiptId=" + zlecenie.getLimit());
				Identifier docId = IdFactories.create().ofIntPair(zlecenie.getCount(), zlecenie.getLimit());
				saveDocumentStatus(docId, "1"); // OK
			}
			// Reaching the post step counts as a healthy link, even when the document was
			// rejected.
			setOkStatus();
			setLastCallOk(true);
			return true;
		}
		else{
			logger.log(Level.INFO, "Trifft: Wysyłka dokumentów OFFLINE -> Przetworzono dokument - PosId=" + zlecenie.getCount() + ", ReceiptId=" + zlecenie.getLimit() +". Nie wyslano do Trifft ze wzgledu na brak pozycji w dokumencie.");
			Identifier docId = IdFactories.create().ofIntPair(zlecenie.getCount(), zlecenie.getLimit());
			saveDocumentStatus(docId, "1"); // OK
			return false;
		}
	}

	/**
	 * The fetch and send methods set this flag on each outcome.
	 */
	public void setLastCallOk(boolean lastCallOk) {
		this.lastCallOk = lastCallOk;
	}
}
