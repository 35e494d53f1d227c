package resource.protocol;

/**
 * Odbiorca komunikatów przysłanych przez zasób w trakcie wykonywania zadania; odpowiedź wraca
 * przez przekazany ErrorHandler.
 */
public interface ErrorReporter {
	void report(String message, ErrorHandler handler);

	/** Odsyła odpowiedź na komunikat zasobu. */
	interface ErrorHandler {
		void handle(String text);
	}
}
