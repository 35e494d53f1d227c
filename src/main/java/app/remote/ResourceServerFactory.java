/*
 * Public entry point that builds the package-private server implementation, always with no
 * identifier resolver and with memory reporting off. The server thread is started inside that
 * constructor, so the server is running once create returns.
 */
package app.remote;

import java.io.IOException;

import app.version.Version;
import io.printer.connection.AppLogger;

public class ResourceServerFactory {
    public static ResourceServer create(AppLogger logger, int port, Version version, boolean useCompression, int maxConnection, boolean restartOnIdle, int iteratorBatchSize, boolean useEnhancedProtocol) throws IOException {
        return new ResourceServerImpl(logger,port,version,null,useCompression,maxConnection,false,restartOnIdle,iteratorBatchSize,useEnhancedProtocol);
    }
}
