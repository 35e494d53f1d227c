/*
 * Checked exception for channel and XML conversion errors, with an optional numeric code that
 * stays -1 when none is given. Its constructors are package-private, so outside code builds it
 * through XmlConverter.createError.
 */
package app.transport;

/**
 * Wyjątki obsługi kanałów komunikacji
 */
public class XmlConversionException extends Exception
{
	private int errorCode = -1;
	
	XmlConversionException(String message)
	{
		super(message);
	}
	
	XmlConversionException(String message, int errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}
	
	XmlConversionException(String message, Throwable cause)
	{
		super(message, cause);
	}

	XmlConversionException(String message, Throwable cause, int errorCode)
	{
		super(message, cause);
		this.errorCode = errorCode;
	}
	
	public int getErrorCode()
	{
		return errorCode;
	}
}
