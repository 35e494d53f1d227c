/*
 * Exception that carries an integer error code next to its message; the two constructors without
 * an explicit code set it to -1, so -1 means no code was given.
 */
package app.catalog;

public class CodedException extends Exception
{
    private final int errorCode;


    public CodedException(String message)
    {
        super(message);
        this.errorCode = -1;
    }


    public CodedException(String message, int errorCode)
    {
        super(message);
        this.errorCode = errorCode;
    }

    
    public CodedException(String message, Throwable cause)
	{
		super(message, cause);
		this.errorCode = -1;
	}


	public int getErrorCode()
    {
        return errorCode;
    }

}
