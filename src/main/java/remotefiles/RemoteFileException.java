package remotefiles;

/**
 * Remote file exception.
 */
public class RemoteFileException extends Exception {
}
