/*
 * Checked scale error that carries an ErrorKind, so an empty scale, an unstable reading and a
 * communication failure can be told apart.
 */
package app.scale;

public class ScaleException extends Exception {
    public enum ErrorKind { COMMUNICATION_ERROR, SCALE_IS_EMPTY, MEASUREMENT_NOT_FINISHED, OTHER }
    /**
     * Defaults to OTHER, but both constructors overwrite it with the kind they are given, even
     * null.
     */
    private ErrorKind error = ErrorKind.OTHER;


    public ScaleException(String msg, Exception chain, ErrorKind err) {
        super(msg, chain);
        this.error = err;

    }

    public ScaleException(String msg, ErrorKind err) {
        super(msg);
        this.error = err;
    }

}
