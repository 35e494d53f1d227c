package remotefiles;

/**
 * ListingException.
 */
public class ListingException extends Exception {
}
