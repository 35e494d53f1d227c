package app.connection;

import app.db.result.MapStruct;
import app.db.result.Struct;
import app.db.result.UdrException;
import lombok.SneakyThrows;

/* Funkcje pomocnicze do wywołań zdalnych serwera. */

class RemoteCalls {
/* Konstruuje nazwę usługi UDR. */
static String serviceName() { return "RemoteDataSource"; }

/* Zestaw funkcji zdalnych. */
enum Operation { echo	}

/* Tworzy nazwę zadania funkcji zdalnej. */
static String operationName(Operation value) {
	String result;
	switch(value) {
		// Returns the remote function name sent in the Function field.
		case echo:	result=new String("Echo");
							break;
		default:	result="???";
							break;
		}
	return result;
	}

/* Tworzy zadanie UDR dotyczące funkcji zdalnej. */
static MapStruct buildRequest(Operation op) {
	MapStruct request=new MapStruct(); 
	request.putString("Function",operationName(op));
	return request;
	}

/* Sprawdza, czy odpowiedź UDR definiuje wynik. */
static boolean hasResult(Struct source) {
	try {
		return source.getBoolean("Result");
		} 
	catch(Exception code) {
		return false;
		}
	}

/* Sprawdza, czy odpowiedź UDR definiuje wyjątek i ewentualnie błąd wykonania. */
@SneakyThrows
static void checkException(Struct source) {
	try {
		Struct exception=(Struct)source.getValue2("Exception");
		String message=null;
		if(exception.hasField("Message"))
			message=exception.getString("Message");
		String cause=null; // Opis błędu.
		if(exception.hasField("CauseMessage"))
			cause=exception.getString("CauseMessage");
		if(message!=null)
			if(cause!=null)
				throw new ResourceException(message,new Exception(cause));
			else
				throw new ResourceException(message);
		}
	catch(UdrException discard) {
		}
	}
}
