package fiscal.printer2;

/**
 * Exception connected with printer operation.
 *
 */
public class PrinterException extends Exception {
    /**
     * Starts with an empty description; every constructor replaces it.
     */
    private ErrorInfo info = new DefaultErrorInfo( "" );
    private String text;
    public enum ErrorCode {
        /** Printer communication error */
        IO_ERROR,
        /** Printer device error */
        LINE_ERROR,
        /** Transaction error */
        TRANSACTION_ERROR,
        /** Serious printer operation error */
        OPERATION_NOT_POSSIBLE
    };
    public enum ReceiptState {
        /** Nieokreślony bądź brak stanu paragonu */
        UNKNOWN,
        /** Stan początku paragonu */
        RECEIPT_START,
        /** Stan pozycji paragonu */
        RECEIPT_ITEM,
        /** Stan końca paragonu */
        RECEIPT_END
    }
    /**
     * Detail attached to the exception: class, printer text and printer number.
     */
    public interface ErrorInfo {
        /** Provides error code classifying this error */
        public ErrorCode getCode();
        /** Provides textual error description retrieved from printer */
	public String getDescription();
        /** Provides numeric error code retrieved from printer */
	public int getErrorNumber();
    }

    /**
     * Default info always reports OPERATION_NOT_POSSIBLE and number 0.
     */
    private class DefaultErrorInfo
    implements ErrorInfo {
	DefaultErrorInfo(String description) {
		this.description = description;
	}

    /** Provides error code classifying this error */
    public ErrorCode getCode() {
        return ErrorCode.OPERATION_NOT_POSSIBLE;
    }

	/** Provides textual error description retrieved from printer */
	public String getDescription() {
		return description;
	}

    /** Provides numeric error code retrieved from printer */
	public int getErrorNumber() {
		return 0;
	}
	private String description;
    }

	public PrinterException(String text) {
		super(text);
		this.text = text;
		info = new DefaultErrorInfo(text);
	}

	public PrinterException(String description, ErrorInfo info) {
		super(description);
		this.text = description;
		this.info = info;
	}

	/**
	 * info may be null here; getMessage then returns only the text.
	 */
	public PrinterException(String text, ErrorInfo info, Exception e) {
		super(text, e);
		this.text = text;
		this.info = info;
	}

	public PrinterException(String description, Throwable exception) {
		super(description, exception);
		this.text = description;
		info = new DefaultErrorInfo(description);
	}

	/** Provides error info containing error code, description and error (alert) number */
	public ErrorInfo getInfo() {
		return info;
	}

    /**
     * Overrides the base method to return the localized description text.
     * Returns the same as {@link #getMessage()}
     * @return localized description of the error
     */
    @Override
    public String getLocalizedMessage() {
        return getMessage();
    }

    /**
     * Overrides the base method to return the complete description text.
     * Thrown exception consists of original description and error info provided
     * by the printer.
     * @return description of the error
     */
    @Override
    public String getMessage() {
        String id=new String();

        if(text.length()>0) id=text;
        if(info!=null) if(info.getDescription().length()>0) {
            if(id.length()>0) {
		// the info description is appended only when it differs from the message
                if(!id.equals(info.getDescription())) id += ": " + info.getDescription();
            } else id = info.getDescription();
        }
        return id;
    }

}
