package resource.protocol;

import app.db.result.Struct;

/**
 * Pobiera od drugiej strony kolejną porcję wierszy iteratora o danym numerze, w odpowiedzi na
 * pakiet o danym identyfikatorze.
 */
public interface IteratorFetcher {
	Struct fetchBatch(Long iteratorId, String packetId) throws Exception;
}
