/*
 * Contract of a client session: set endpoints, connect, exchange Struct requests with progress,
 * and close.
 */
package app.connection;

import app.db.result.Struct;
import app.progress.Operation;
import app.version.Version;

public interface Connection {
Struct sendAndReceive(Struct request,Operation progress);
Version getStatistics();
void setEndpoints(Session2.Endpoint[] list);
void connect(); 
boolean isConnected();
void closeConnection();
}
