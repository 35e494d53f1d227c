package remotefiles;

/**
 * RemoteFileFilter represents abstraction of file name filter.
 */
public interface RemoteFileFilter {
    /**
     * Returns true when the given file name should be kept.
     */
    boolean accept(String name);
}
