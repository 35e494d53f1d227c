/*
 * Declares a channel to the remote service: Struct requests with Struct or service-message
 * replies, connection listeners, an error handler, and open, release and close.
 */
package app.connection;

import app.db.result.Struct;
import app.version.Version;
import resource.protocol.ConnectionListener;
import resource.protocol.ErrorReporter;
import resource.protocol.ServiceMessage;

public interface Channel2 {
Struct transmit(Struct params) throws ResourceException;
ServiceMessage execute(Struct params) throws ResourceException;
void addListener(ConnectionListener value);
Version getStatistics();
void setHandler(ErrorReporter option);
void close();

void release() throws ResourceException;
void open() throws ResourceException;
}
