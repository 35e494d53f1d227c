/*
 * Builds one of two transport engines at construction, serial-port or FTP, records which kind it
 * built, and forwards start and stop to that engine, so callers drive either transport through the
 * same two calls.
 */
package of;

import comm.CommPort;
import io.printer.connection.AppLogger;
import serial.protocol.EngineConfig;
import serial.protocol.SerialPortEngine;
import fiscal.task.Config;
import fiscal.task.FtpEngine;
import ecr.protocol.Channel2;

public class ConnectionWrapper {
    private Channel2.ChannelType protocolType;
    private Channel2 delegate;

    public ConnectionWrapper(SessionHandler sessionHandler, AppLogger logger, AppLogger extraLogger, CommPort port, EngineConfig config) {
        protocolType = Channel2.ChannelType.SERIAL_PORT;
        delegate = new SerialPortEngine(sessionHandler, logger, extraLogger, port, config);
    }

    public ConnectionWrapper(SessionHandler sessionHandler, AppLogger logger, AppLogger extraLogger, Config config, String identifier) {
        protocolType = Channel2.ChannelType.FTP_MANAGER;
        delegate = new FtpEngine(sessionHandler, logger, extraLogger, config, identifier);
    }

    /**
     * Calls connect on whichever engine the constructor chose; stop undoes it with disconnect.
     */
    public void start() {
        delegate.connect();
    }

    public void stop() {
        delegate.disconnect();
    }
}
