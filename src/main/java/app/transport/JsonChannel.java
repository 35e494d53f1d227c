/*
 * Carries packets as JSON objects with the keys PacketDesc, PacketId and Data, where Data holds
 * one key per field. Each key encodes the field's type letter, an optional N prefix for null and,
 * for tables, the item type letter, followed by an underscore and the field name; scalar values
 * travel as strings. send encodes a Struct through structToJson and putField and writes UTF-8
 * bytes. receive reads the whole input and rebuilds the Struct through parseStruct and parseField;
 * Identifier fields need setResolver to have been called first.
 */
package app.transport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import datetime.DateUtils;
import app.db.result.ArrayTable;
import app.db.result.Identifier;
import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.Struct.FieldType;
import app.db.result.Table;
import app.db.result.UdrException;

class JsonChannel implements Channel2 {

	private OutputStream output = null;

	private InputStream input = null;

	private IdentifierResolver resolver = null;

	private TraceSink trace = null;

	/**
	 * With compress, incoming bytes are inflated here, but outgoing bytes are accepted only if the
	 * caller already passed a DeflaterOutputStream; without compress, both streams are used as
	 * given.
	 */
	public JsonChannel(InputStream inStream, OutputStream outStream, boolean compress) throws XmlConversionException {

		super();

		if (compress) {
			input = new InflaterInputStream(inStream);
		} else {
			input = inStream;
		}

		// The type check's exception is caught by the catch below and wrapped again, so callers
		// see the outer message with the check's exception as its cause.
		try {
			if (compress) {
				if (outStream instanceof DeflaterOutputStream) {
					output = outStream;
				} else {
					throw new XmlConversionException("Przy włączonej kompresji, outStream musi być instancją DeflaterOutputStream");
				}
			} else {
				output = outStream;
			}
		} catch(Throwable t) {
			throw new XmlConversionException("Błąd podczas tworzenia JsonAsynchUdrChannel", t);
		}
	}

	/**
	 * Maps a one-letter code, in either case, to its FieldType: D, B, T, I, X, A, S or E. Any
	 * other code, including an empty one, throws UdrException.
	 */
	private FieldType typeFromCode(String shortCode) throws UdrException {

		FieldType type = FieldType.BIGDECIMAL;

		if (shortCode.equalsIgnoreCase("D")) {
			type = FieldType.BIGDECIMAL;
		} else if (shortCode.equalsIgnoreCase("B")) {
			type = FieldType.BOOLEAN;
		} else if (shortCode.equalsIgnoreCase("T")) {
			type = FieldType.DATE;
		} else if (shortCode.equalsIgnoreCase("I")) {
			type = FieldType.INTEGER;
		} else if (shortCode.equalsIgnoreCase("X")) {
			type = FieldType.STRING;
		} else if (shortCode.equalsIgnoreCase("A")) {
			type = FieldType.TABLE;
		} else if (shortCode.equalsIgnoreCase("S")) {
			type = FieldType.STRUCT;
		} else if (shortCode.equalsIgnoreCase("E")) {
			type = FieldType.IDENTIFIER;
		} else {
			throw new UdrException("Nieprawidlowy kod typu pola: " + shortCode);
		}

		return type;

	}

	/**
	 * Decodes a key such as "AI_scores" into a field. The text before the first underscore is the
	 * type code and the rest is the name, so "X_first_name" gives the name "first_name". A leading
	 * N marks null and is stripped, so "NX_title" gives a STRING field with a null value. iterator
	 * is the raw JSON value: it is used as it is when it already has the target class, and
	 * otherwise parsed from its string form.
	 */
	private Struct.Field2 parseField(String fullName, Object iterator) throws UdrException {

		try {
			// If the key has no underscore, sep is -1 and substring(0, -1) throws; the catch below
			// reports this as UdrException.
			int sep = fullName.indexOf("_");
			String name = fullName.substring(sep + 1);
			String typeCode = fullName.substring(0, sep);

			boolean isNull = false;

			if (fullName.startsWith("N")) {
				isNull = true;
				typeCode = typeCode.substring(1);
			}

			// Only the first letter chooses the field type; for "AI" that is TABLE, and the
			// remaining "I" becomes the item type.
			FieldType fieldType = typeFromCode(typeCode.substring(0, 1));

			Object value = null;
			switch (fieldType) {
			case BOOLEAN:
				if (!isNull) {
					value = iterator instanceof Boolean? (Boolean) iterator: ((String) iterator).equalsIgnoreCase("true")? Boolean.TRUE: Boolean.FALSE;
				}
				break;
			case BIGDECIMAL:
				if (!isNull) {
					value = iterator instanceof BigDecimal? (BigDecimal) iterator: new BigDecimal((String) iterator);
				}
				break;
			case INTEGER:
				if (!isNull) {
					value = iterator instanceof Integer? (Integer) iterator: Integer.valueOf(Integer.parseInt((String) iterator));
				}
				break;
			case STRING:
				if (!isNull) {
					value = (String) iterator;
				}
				break;
			case DATE:
				if (!isNull) {
					value = iterator instanceof Date? (Date) iterator: DateUtils.parseCompact((String) iterator).toDate();
				}
				break;
			case STRUCT:
				if (!isNull) {
					value = iterator instanceof Struct? (Struct) iterator: parseStruct((JSONObject)iterator);
				}
				break;
			case TABLE:
				// Item type is read only for non-null tables, since a null table may carry no
				// item code.
				if (!isNull) {
					FieldType itemType = typeFromCode(typeCode.substring(1));
					value = iterator instanceof Table? (Table) iterator: parseTable((JSONArray)iterator, itemType);
				}
				break;
			case IDENTIFIER:
				if (!isNull) {
					// This needs the resolver set by setResolver; without one the call fails and
					// is reported as UdrException.
					value = iterator instanceof Identifier? (Identifier) iterator: resolver.parseIdentifier((String) iterator);
				}
				break;
			default:
				break;
			}

			return RecordUtils.newField(name, fieldType, value);

		} catch(Throwable t) {
			throw new UdrException(t.getMessage(), t);
		}
	}

	/**
	 * Builds a MapStruct from each string key of the object, decoding every key as one typed
	 * field.
	 */
	private Struct parseStruct(JSONObject json) throws JSONException, UdrException {

		MapStruct udrStruct = new MapStruct();

		Iterator<String> iterator = json.keys();

		Object item;
		while (iterator.hasNext()) {
			if ((item = iterator.next()) instanceof String) {
				String key = (String) item;
				udrStruct.put(parseField(key, json.get(key)));
			}
		}

		return udrStruct;
	}

	/**
	 * Rebuilds a table from the array that tableToJson writes; with INTEGER items,
	 * [{"I_":"5"},{"NI_":""}] adds 5 and then null. Only each row's value is kept, and its type
	 * comes from the row's own key rather than from itemType. A row with more or fewer than one
	 * key is skipped.
	 */
	private Table parseTable(JSONArray json, FieldType itemType) throws JSONException, UdrException {

		ArrayTable udrTable = new ArrayTable(itemType);

		JSONObject obj;
		JSONArray names;
		String keyName;
		for (int i = 0; i < json.length(); i++) {
			try {
				obj = (JSONObject)json.get(i);
				names = obj.names();

				// Zakładamy, że JSONObject wewnątrz JSONArray ma jeden element.

				if (names.length() == 1) {
					keyName = names.getString(0);
					udrTable.add(parseField(keyName, obj.get(keyName)).getValue());
				}
			} catch(UdrException ex) {
				throw new UdrException("Blad podczas konwersji UdrTable na JSONArray", ex);
			}
		}

		return udrTable;
	}

	/**
	 * Reads the input to its end, parses one JSON object and requires all three packet keys; if
	 * any key is missing, it reports an incomplete packet.
	 */
	private Packet readPacket() throws XmlConversionException {

		try {
			JSONTokener tokener = new JSONTokener(readAll(input));
			JSONObject packet = new JSONObject(tokener);

			if (packet.has("PacketDesc") && packet.has("PacketId") && packet.has("Data")) {
				String packetDesc = packet.getString("PacketDesc");
				String packetId = packet.getString("PacketId");
				Struct data = parseStruct(packet.getJSONObject("Data"));
				return new PacketImpl(packetDesc, data, packetId);
			} else {
				throw new XmlConversionException("Odebrany pakiet nie jest kompletny");
			}
		} catch(Throwable t) {
			// A JSONException whose message contains "must begin", as for empty input that does
			// not start with '{', gets the extra argument 1, which XmlChannel also passes when no
			// packet was started.
			if (t instanceof JSONException && t.getMessage().toLowerCase().contains("must begin"))
				throw new XmlConversionException("Blad podczas odczytywania obiektu UdrStruct z kanalu komunikacji JSON", t, 1);
			else
				throw new XmlConversionException("Blad podczas odczytywania obiektu UdrStruct z kanalu komunikacji JSON", t);
		}
	}

	/**
	 * Encodes one field as a key and value in json. A TABLE key gets its item letter added, so an
	 * INTEGER table named "scores" becomes "AI_scores". A Date becomes DateUtils' compact string
	 * and an Identifier becomes the resolver's text; Booleans become "true" or "false", and other
	 * scalars their toString, e.g. "B_ok":"true".
	 */
	private void putField(JSONObject json, String key, FieldType fieldType, Object value) throws UdrException {

		Object jsonValue;
		String typeCode = typeCode(fieldType);
		boolean isNull = (value == null);

		try {
			// Obsluga wartosci null polega na tym (z braku wsparcia dla takiej
			// funkcjonalnosci po stronie JSON), ze:
			// - do kodu typu w nazwie pola dopisujemy prefiks "N",
			// - do wartosci wpisujemy pusty string - "".

			switch (fieldType) {

			case TABLE:
				if (!isNull) {
					jsonValue = tableToJson((Table) value);
					typeCode += typeCode(((Table) value).getType());
				} else {
					jsonValue = value;
				}
				break;

			case STRUCT:
				jsonValue = !isNull ? structToJson((Struct) value): value;
				break;

			case BIGDECIMAL:
				jsonValue = !isNull ? value.toString(): value;
				break;

			case BOOLEAN:
				jsonValue = !isNull ? ((Boolean) value).booleanValue() ? "true": "false": value;
				break;

			case DATE:
				if (!isNull) {
					jsonValue = DateUtils.fromMillis((((Date) value).getTime())).toCompactString();
				} else {
					jsonValue = value;
				}
				break;

			case INTEGER:
				jsonValue = !isNull ? value.toString(): value;
				break;

			case STRING:
				jsonValue = !isNull ? value.toString(): value;
				break;

			case IDENTIFIER:
				jsonValue = !isNull ? resolver.formatIdentifier((Identifier) value): value;
				break;

			default:
				jsonValue = !isNull ? value.toString(): value;
				break;
			}

			if (isNull) {
				// A null table therefore keeps the bare "NA" code with no item letter, which
				// parseField accepts because it reads the item letter only for non-null tables.
				typeCode = "N" + typeCode;
				jsonValue = "";
			}

			// Typ danych będzie przechowany w nazwie pola wewnątrz pola JSON
			json.put(typeCode + "_" + key, jsonValue);

		} catch(Throwable t) {
			throw new UdrException("Blad podczas przetwarzania na JSON, nazwa: " + key + ", wartosc: " + value, t);
		}
	}

	/**
	 * Encodes each field of the struct into one JSONObject through putField; a failure in any
	 * field is wrapped with a struct-level message.
	 */
	private JSONObject structToJson(Struct udrStruct) throws UdrException {

		JSONObject json = new JSONObject();

		for (Iterator<Struct.Field2> i = udrStruct.fields(); i.hasNext();) {
			Struct.Field2 field = i.next();
			try {
				putField(json, field.getName(), field.getType(), field.getValue());
			} catch(UdrException ex) {
				throw new UdrException("Blad podczas konwersji UdrStruct na JSONObject", ex);
			}
		}

		return json;
	}

	/**
	 * Writes each row as a separate one-key object with an empty field name, so each row carries
	 * its own type and null flag; an INTEGER table of 5 and 7 becomes [{"I_":"5"},{"I_":"7"}].
	 */
	private JSONArray tableToJson(Table udrTable) throws JSONException, UdrException {

		JSONArray json = new JSONArray();

		JSONObject row;
		for (int i = 0; i < udrTable.getCount(); i++) {
			row = new JSONObject();
			try {
				putField(row, "", udrTable.getType(), udrTable.getRow(i));
			} catch(UdrException ex) {
				throw new UdrException("Blad podczas konwersji UdrTable na JSONArray", ex);
			}
			json.put(i, row);
		}

		return json;
	}

	private String readAll(InputStream input) throws IOException {

		String line = null;
		StringBuilder builder = new StringBuilder("");
		// Decodes UTF-8, as send encodes; line breaks are dropped
		// when lines are joined.
		BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));

		// readLine returns null only at end of stream, so a receive waits until the sender ends
		// the stream and then consumes all of it.
		while ((line = reader.readLine()) != null) {
			builder.append(line);
		}

		line = builder.toString();
		return line;
	}

	/**
	 * Inverse of typeFromCode; a type without a letter gives an empty string.
	 */
	private String typeCode(FieldType type) {
		String res = "";

		switch(type) {
		case BOOLEAN:
			res = "B";
			break;
		case IDENTIFIER:
			res = "E";
			break;
		case INTEGER:
			res = "I";
			break;
		case STRING:
			res = "X";
			break;
		case DATE:
			res = "T";
			break;
		case BIGDECIMAL:
			res = "D";
			break;
		case TABLE:
			res = "A";
			break;
		case STRUCT:
			res = "S";
		default:
			break;
		}

		return res;
	}

	@Override
	public Packet receive() throws XmlConversionException {

		return readPacket();
	}

	/**
	 * Wraps the encoded struct, with its description and id, in one packet object, writes that
	 * object's UTF-8 bytes with no delimiter and flushes. Any failure becomes an
	 * XmlConversionException with the same message.
	 */
	@Override
	public void send(Struct data, String packetDesc, String packetId, long timeout) throws XmlConversionException {

		try {
			JSONObject json = structToJson(data);
			JSONObject packet = new JSONObject();

			packet.put("PacketDesc", packetDesc);
			packet.put("PacketId", packetId);
			packet.put("Data", json);

			String content = packet.toString();

			output.write(content.getBytes("UTF-8"));
			output.flush();
		} catch (Throwable t) {
			throw new XmlConversionException(t.getMessage(), t);
		}
	}

	@Override
	public void setResolver(IdentifierResolver resolver) {
		this.resolver = resolver;
	}
}
