package app.remote;

import java.io.IOException;

import app.version.Version;
import io.printer.connection.AppLogger;

public class ResourceServerFactory {
    public static ResourceServer create(AppLogger logger, int workerCount, Version version, boolean directEncoding, int maxConnection, boolean makeLessPipelines, int bufferLength, boolean dbTrace) throws IOException {
        return new ResourceServerImpl(logger,workerCount,version,null,directEncoding,maxConnection,false,makeLessPipelines,bufferLength,dbTrace);
    }
}
