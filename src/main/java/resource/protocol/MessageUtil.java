/*
 * Builds and reads the Struct payloads of the remote-resource packets, one pair of helpers per
 * packet kind, so both sides use the same field names. Results carry IsSuccess and Message, and a
 * missing IsSuccess counts as failure. Large results travel as iterators. The serving side
 * registers a Cursor2 with addIterator and answers each request with buildStructs wrapped in
 * createIteratorResponse. The receiving side reads through the cursor from createIterator, which
 * requests each further batch through an IteratorFetcher. Ids for iterators and pings come from
 * process-wide counters.
 */
package resource.protocol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import app.db.result.ArrayTable;
import app.db.result.Cursor2;
import app.db.result.MapStruct;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;
import app.transport.XmlConversionException;
import app.transport.XmlConverter;
import app.version.Version;
import app.version.Versions;
import io.printer.connection.AppLogger;

/**
 * Pakiety protokołu zasobów zdalnych: typy pakietów (opis pakietu w kanale) i budowa/odczyt ich
 * danych. Klient (app.connection) i serwer (app.remote) używają tych samych pól.
 */
public class MessageUtil {

	/** Typy pakietów; nazwa stałej jest opisem pakietu w kanale. */
	public enum MessageType {
		/**
		 * A constant's name is the packet description sent over the channel, so renaming one
		 * changes the protocol. parseMessageType matches names exactly, case included.
		 */
		RegisterResource,
		LockResource,
		ReleaseResource,
		UdrData,
		Response,
		Result,
		Message,
		PingRequest,
		PingResponse,
		CloseConnection,
		IteratorData,
		NextIteratorData,
		IteratorResponse,
		StopServer
	}

	/** Iterator udostępniany drugiej stronie porcjami, pod swoim numerem. */
	public static class IteratorEntry {
		final Long id;
		final Cursor2 cursor;

		IteratorEntry(Long id, Cursor2 cursor) {
			this.id = id;
			this.cursor = cursor;
		}
	}

	/**
	 * Both counters start at 1 and are shared by all callers in the process; getAndIncrement gives
	 * a distinct id even across threads.
	 */
	private static final AtomicLong iteratorIds = new AtomicLong(1);
	private static final AtomicLong pingIds = new AtomicLong(1);

	public static String messageTypeName(MessageType type) {
		return type.name();
	}

	public static MessageType parseMessageType(String description) throws UdrException, XmlConversionException {
		for (MessageType type : MessageType.values())
			if (type.name().equals(description))
				return type;
		// An unknown description is not skipped; the error built by XmlConverter.createError is
		// thrown.
		throw XmlConverter.createError("Nieznany typ pakietu: " + description);
	}

	public static MapStruct newMessage() {
		return new MapStruct();
	}

	public static Struct createResult(boolean success, String message) {
		MapStruct result = new MapStruct();
		result.putBoolean("IsSuccess", success);
		result.putString("Message", message);
		return result;
	}

	/** Brak pola IsSuccess oznacza odmowę. */
	public static Boolean isSuccess(Struct data) {
		// Returns a Boolean that is never null: false when the field is absent or false.
		return data.hasValue("IsSuccess") && data.getBoolean("IsSuccess");
	}

	public static String getErrorText(Struct data) {
		return data.hasValue("Message") ? data.getString("Message") : "";
	}

	/** Zgłoszenie zasobu: nazwa i typ szukanego zasobu, limit czasu w ms, wersja i opis klienta. */
	public static Struct createRegisterResource(String name, String type, int timeout, Version version, String description) {
		MapStruct request = new MapStruct();
		request.putString("ResourceName", name);
		request.putString("ResourceType", type);
		request.putInteger("Timeout", timeout);
		request.putString("ResourceDescription", description);
		// The version is optional; when it is left out, getAppVersion returns null.
		if (version != null)
			request.putStruct("ClientAppVersion", version.toConfig());
		return request;
	}

	public static String getResourceName(Struct data) {
		return data.getString("ResourceName");
	}

	public static String getResourceType(Struct data) {
		return data.getString("ResourceType");
	}

	public static String getResourceDescription(Struct data) {
		return data.hasValue("ResourceDescription") ? data.getString("ResourceDescription") : "";
	}

	public static int getResourceTimeout(Struct data) {
		return data.getInteger("Timeout");
	}

	/** Null, gdy klient nie podał wersji. */
	public static Version getAppVersion(Struct data) {
		if (!data.hasValue("ClientAppVersion"))
			return null;
		return Versions.fromConfig(data.getStruct("ClientAppVersion"));
	}

	public static Struct createMessageRequest(String text, boolean needAnswer) {
		MapStruct message = new MapStruct();
		message.putString("Message", text);
		message.putBoolean("NeedAnswer", needAnswer);
		return message;
	}

	public static String getMessageText(Struct data) {
		return data.getString("Message");
	}

	public static boolean getNeedAnswer(Struct data) {
		return data.hasValue("NeedAnswer") && data.getBoolean("NeedAnswer");
	}

	public static Struct createPingRequest() {
		MapStruct ping = new MapStruct();
		// The receiver echoes this Id through createPingResponse, so an answer can be matched to
		// its ping.
		ping.putString("Id", Long.toString(pingIds.getAndIncrement()));
		return ping;
	}

	public static Struct createPingResponse(String id) {
		MapStruct pong = new MapStruct();
		pong.putString("Id", id);
		return pong;
	}

	public static Struct createIteratorRequest(Long iteratorId) {
		MapStruct request = new MapStruct();
		// Ids travel as decimals and are read back with longValue. Responses carry the same field,
		// so getIteratorId also works on a response, which RemoteCursor relies on.
		request.putDecimal("IteratorId", BigDecimal.valueOf(iteratorId));
		return request;
	}

	public static Long getIteratorId(Struct data) {
		return data.getBigDecimal("IteratorId").longValue();
	}

	/** Porcja wierszy; mniej wierszy niż batchSize oznacza koniec iteratora. */
	public static Struct createIteratorResponse(Long iteratorId, int batchSize, Table rows) {
		MapStruct response = new MapStruct();
		response.putDecimal("IteratorId", BigDecimal.valueOf(iteratorId));
		response.putBoolean("IsSuccess", true);
		response.putTable("Rows", rows);
		// IsLast is set only for a short batch. With batchSize 100 and exactly 100 rows left, this
		// batch says false, and the next request gets 0 rows with IsLast true.
		response.putBoolean("IsLast", rows.getCount() < batchSize);
		return response;
	}

	public static Struct createErrorResponse(Long iteratorId, Exception error) {
		MapStruct response = new MapStruct();
		response.putDecimal("IteratorId", BigDecimal.valueOf(iteratorId));
		response.putBoolean("IsSuccess", false);
		// Falls back to toString when the exception has no message, so the receiver's UdrException
		// text is never null.
		response.putString("Message", error.getMessage() != null ? error.getMessage() : error.toString());
		return response;
	}

	/** Rejestruje iterator do wysyłania porcjami i zwraca jego numer. */
	public static Long addIterator(ArrayList<IteratorEntry> iterators, Cursor2 cursor) {
		// The list belongs to the caller; only the id counter is shared.
		Long id = iteratorIds.getAndIncrement();
		iterators.add(new IteratorEntry(id, cursor));
		return id;
	}

	/**
	 * Czyta z zarejestrowanego iteratora najwyżej batchSize wierszy; wyczerpany albo błędny iterator
	 * jest zamykany i usuwany z listy.
	 */
	public static Table buildStructs(ArrayList<IteratorEntry> iterators, Long iteratorId, int batchSize, AppLogger logger) throws UdrException {
		IteratorEntry entry = null;
		for (IteratorEntry candidate : iterators)
			if (candidate.id.equals(iteratorId))
				entry = candidate;
		// An unknown id throws, including one already removed after its last batch or after a read
		// error.
		if (entry == null)
			throw new UdrException("Brak iteratora o numerze " + iteratorId);
		ArrayTable rows = new ArrayTable(Struct.FieldType.STRUCT);
		try {
			// The count is checked before next(), so a full batch stops without advancing the
			// cursor and no row is consumed and lost between batches.
			while (rows.getCount() < batchSize && entry.cursor.next())
				rows.add(entry.cursor.current());
		} catch (UdrException e) {
			if (logger != null)
				logger.logWithCause(Level.SEVERE, "Błąd odczytu iteratora " + iteratorId, e);
			// A failing cursor is closed and dropped before the error is rethrown, so a later
			// request for the same id finds no iterator.
			entry.cursor.close();
			iterators.remove(entry);
			throw e;
		}
		// This is the same test as IsLast in createIteratorResponse. A short batch means the
		// cursor is exhausted, so it is closed and forgotten here, while a full batch stays for
		// the next request.
		if (rows.getCount() < batchSize) {
			entry.cursor.close();
			iterators.remove(entry);
		}
		return rows;
	}

	/**
	 * Iterator po wierszach przysłanych porcjami: pierwsza porcja jest w data, kolejne pobiera
	 * fetcher pakietem o identyfikatorze packetId.
	 */
	public static Cursor2 createIterator(Struct data, String packetId, IteratorFetcher fetcher) {
		return new RemoteCursor(data, packetId, fetcher);
	}

	private static class RemoteCursor implements Cursor2 {
		private final String packetId;
		private final IteratorFetcher fetcher;
		private Struct batch;
		/**
		 * Index into the current batch's Rows; -1 means next has not yet been called on this
		 * batch.
		 */
		private int position = -1;

		RemoteCursor(Struct data, String packetId, IteratorFetcher fetcher) {
			this.batch = data;
			this.packetId = packetId;
			this.fetcher = fetcher;
		}

		private Table rows() throws UdrException {
			// A batch without IsSuccess true, such as one from createErrorResponse, surfaces on
			// the next read as UdrException carrying its Message.
			if (!isSuccess(batch))
				throw new UdrException(getErrorText(batch));
			return batch.getTable("Rows");
		}

		@Override
		public boolean next() throws UdrException {
			// Loops rather than fetching once, so an empty batch that is not last leads to another
			// fetch. Example: a batch of 3 rows with IsLast false returns positions 0, 1 and 2.
			// The fourth next sees 3 >= 3, fetches, resets to -1 and then steps to 0.
			while (position + 1 >= rows().getCount()) {
				if (batch.hasValue("IsLast") && batch.getBoolean("IsLast"))
					return false;
				try {
					// The iterator id comes from the current batch, and packetId is passed
					// unchanged on every fetch.
					batch = fetcher.fetchBatch(getIteratorId(batch), packetId);
				} catch (Exception e) {
					throw new UdrException("Błąd pobierania kolejnych danych iteratora", e);
				}
				position = -1;
			}
			position++;
			return true;
		}

		@Override
		public Struct current() throws UdrException {
			// Calling current before the first successful next throws.
			if (position < 0)
				throw new UdrException("Brak wartości");
			return (Struct) rows().getRow(position);
		}

		@Override
		public String getPath() {
			return "";
		}

		@Override
		public void close() {
		}
	}
}
