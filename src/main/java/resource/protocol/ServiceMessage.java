package resource.protocol;

import java.io.InvalidObjectException;

import app.db.result.Cursor2;
import app.db.result.Struct;

/**
 * Odpowiedź zasobu: struktura albo iterator; getType mówi, który odczyt jest dozwolony.
 */
public interface ServiceMessage {
	Cursor2 getHeader() throws InvalidObjectException;
	Struct getBody() throws InvalidObjectException;
	DataKind getType();

	enum DataKind { UdrStruct, UdrIterator }
}
