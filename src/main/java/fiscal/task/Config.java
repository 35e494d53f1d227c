package fiscal.task;

import java.util.BitSet;

/**
 * Settings of the FTP task exchange: the server and its folder, the daily time window with the
 * interval between runs, and which fixed report and export tasks are queued.
 */
public class Config
{
    public String host;
    public int port = 21;
    public String user;
    public String password;
    public String remoteDir;

    /**
     * Start and end of the daily window, "HH:mm".
     */
    public String windowStart;
    public String windowEnd;
    public int intervalMinutes;

    public BitSet reportTaskFlags = new BitSet();
    public BitSet exportTaskFlags = new BitSet();

    /**
     * A processed task file is renamed with a leading '_'.
     */
    public boolean markProcessedTasks;
    public boolean requestFilesEnabled;
}
