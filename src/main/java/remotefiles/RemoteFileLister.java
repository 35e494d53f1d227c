package remotefiles;

/**
 * RemoteFileLister represents abstraction of file finder.
 */
public interface RemoteFileLister {
    /**
     * Converts listing lines into abstract pathnames of the listed files and directories.
     *
     * @param list listing lines.
     *
     * @return array with remote files.
     */
    RemoteFile[] listFiles(String[] list) throws ListingException;
}
