/*
 * Three Runnable tasks each send one command over a channel and leave the outcome in
 * package-visible fields for the caller to read after run returns. Each builds a request from the
 * command and attaches the parameters under "Params". Each reports progress through an optional
 * Operation, and releases that Operation in a finally block. Checked failures are caught and
 * stored in the error field as a ServerException rather than leaving run.
 */
package app.session;

/**
 * Różne metody asynchronicznego przetwarzania zadań.
 */
class RequestTasks {


	/**
	 * A null logger makes this a no-op, so tasks built without a logger still record their
	 * failures in the error field.
	 */
	private static void logError(io.printer.connection.AppLogger logger, java.util.logging.Level level, java.lang.String msg, java.lang.Exception ex) {
		if (logger != null) {
			logger.logWithCause(level, msg, ex);
		}
	}


	/**
	 * Fetches a single struct taken from the reply's "Return" field. After run, result holds that
	 * struct on success and error holds the failure.
	 */
	static class SimpleFetchTask implements Runnable {

		/**
		 * Output fields start null and are only written by run; the caller reads them once run has
		 * finished.
		 */
		app.db.result.Struct result = null;
		app.exchange.ServerException error = null;
		/**
		 * The constructor leaves this null, so the caller must set it before run for progress to
		 * be reported.
		 */
		app.progress.Operation callback = null;
		private app.connection.Channel2 connection;
		private io.printer.connection.AppLogger listener;
		private app.db.result.Struct params;
		private app.exchange.ProtocolUtils.Command request;

		public SimpleFetchTask(app.connection.Channel2 connection, io.printer.connection.AppLogger logger, app.exchange.ProtocolUtils.Command request, app.db.result.Struct params) {
			this.connection = connection;
			this.listener = logger;
			this.params = params;
			this.request = request;
		}

		@Override
		public void run() {
			try {
				app.db.result.MapStruct response = app.exchange.ProtocolUtils.buildRequest(request);
				// A null params is replaced by an empty map so the request always carries a
				// "Params" entry; the replacement stays in the field.
				if (params == null) {
					params = new app.db.result.MapStruct();
				}
				response.putStruct("Params", params);

				//przekaż opcjonalny śledzony postęp do kontrolki
				if (callback != null) {
					// The half-way mark is reported before transmit, so the control shows activity
					// while the reply is awaited.
					callback.setProgress(app.progress.ProgressListener.ProgressUnit.PERCENT, 50);
				}

				//wykonaj żądanego obliczenia
				app.db.result.Struct result = connection.transmit(response);

				//pobierz pole "Return"
				if (app.exchange.ProtocolUtils.readResultFlag(result)) {
					// The local result shadows the field, hence this.result; the "Return" value
					// must be a Struct for the cast to succeed.
					this.result = (app.db.result.Struct) result.getValue2("Return");
					//przekaż postęp do kontrolki
					if (callback != null) {
						callback.setProgress(app.progress.ProgressListener.ProgressUnit.PERCENT, 100);
					}
				}
				//przekaż błąd do komponentu nadrzędnego
				else {
					// A ServerException coming from here lands in the last catch and is stored
					// unchanged, without logging.
					app.exchange.ProtocolUtils.throwServerError(result);
				}
			}
			catch (app.exchange.UnknownCommandException ex) {
				// Protocol, transport and data errors are logged at SEVERE and wrapped in a
				// ServerException with one shared message and the original as cause, so callers
				// deal with a single type.
				logError(listener, java.util.logging.Level.SEVERE, "B\u0142\u0105d przy pobieraniu informacji z serwera", ex);
				error = new app.exchange.ServerException("B\u0142\u0105d przy pobieraniu informacji z serwera", ex);
			}
			catch (app.connection.ResourceException ex) {
				logError(listener, java.util.logging.Level.SEVERE, "B\u0142\u0105d przy pobieraniu informacji z serwera", ex);
				error = new app.exchange.ServerException("B\u0142\u0105d przy pobieraniu informacji z serwera", ex);
			}
			catch (app.db.result.UdrException ex) {
				logError(listener, java.util.logging.Level.SEVERE, "B\u0142\u0105d przy pobieraniu informacji z serwera", ex);
				error = new app.exchange.ServerException("B\u0142\u0105d przy pobieraniu informacji z serwera", ex);
			}
			catch (app.exchange.ServerException ex) {
				error = ex;
			}
			finally {
				// Runs on every path, so a task that fails after the 50 percent point still
				// releases its progress control.
				if (callback != null) {
					callback.release();
				}
			}
		}
	}


	/**
	 * Same flow as SimpleFetchTask, except that a successful reply with no "Return" field is
	 * accepted. For example, a reply whose result flag is true but lacks "Return" leaves both
	 * result and error null while progress still reaches 100 percent.
	 */
	static class ConditionalFetchTask implements Runnable {

		app.db.result.Struct result = null;
		app.exchange.ServerException error = null;
		app.progress.Operation callback = null;
		private app.connection.Channel2 connection;
		private io.printer.connection.AppLogger listener;
		private app.exchange.ProtocolUtils.Command request;
		private app.db.result.Struct params;

		public ConditionalFetchTask(app.connection.Channel2 connection, io.printer.connection.AppLogger logger, app.exchange.ProtocolUtils.Command request, app.db.result.Struct params) {
			this.connection = connection;
			this.listener = logger;
			this.request = request;
			this.params = params;
		}

		@Override
		public void run() {
			try {
				app.db.result.MapStruct response = app.exchange.ProtocolUtils.buildRequest(request);
				if (params == null) {
					params = new app.db.result.MapStruct();
				}
				response.putStruct("Params", params);

				//przekaż opcjonalny śledzony postęp do kontrolki
				if (callback != null) {
					callback.setProgress(app.progress.ProgressListener.ProgressUnit.PERCENT, 50);
				}

				//wykonaj żądanego obliczenia
				app.db.result.Struct result = connection.transmit(response);

				//pobierz pole "Return"
				if (app.exchange.ProtocolUtils.readResultFlag(result)) {
					//jeśli istnieje
					if (result.hasField("Return")) {
						// The field is read only when the reply contains it.
						this.result = (app.db.result.Struct) result.getValue2("Return");
					}
					//przekaż postęp do kontrolki
					if (callback != null) {
						// Reported even when no "Return" was present, since the call itself
						// succeeded.
						callback.setProgress(app.progress.ProgressListener.ProgressUnit.PERCENT, 100);
					}
				} else {
					//przekaż błąd do komponentu nadrzędnego
					app.exchange.ProtocolUtils.throwServerError(result);
				}
			}
			catch (app.exchange.UnknownCommandException ex) {
				// Wrapping and logging mirror SimpleFetchTask.
				logError(listener, java.util.logging.Level.SEVERE, "B\u0142\u0105d przy pobieraniu informacji z serwera", ex);
				error = new app.exchange.ServerException("B\u0142\u0105d przy pobieraniu informacji z serwera", ex);
			}
			catch (app.connection.ResourceException ex) {
				logError(listener, java.util.logging.Level.SEVERE, "B\u0142\u0105d przy pobieraniu informacji z serwera", ex);
				error = new app.exchange.ServerException("B\u0142\u0105d przy pobieraniu informacji z serwera", ex);
			}
			catch (app.db.result.UdrException ex) {
				logError(listener, java.util.logging.Level.SEVERE, "B\u0142\u0105d przy pobieraniu informacji z serwera", ex);
				error = new app.exchange.ServerException("B\u0142\u0105d przy pobieraniu informacji z serwera", ex);
			}
			catch (app.exchange.ServerException ex) {
				error = ex;
			}
			finally {
				if (callback != null) {
					callback.release();
				}
			}
		}
	}


	/**
	 * Runs a command whose successful reply is a non-struct message, keeping its header as the
	 * result in a Cursor2. A reply of struct kind is treated as a status to check, not as data.
	 */
	static class StructFetchTask implements Runnable {

		app.db.result.Cursor2 result = null;
		app.exchange.ServerException error = null;
		app.progress.Operation callback = null;
		private app.connection.Channel2 connection;
		private io.printer.connection.AppLogger listener;
		private app.exchange.ProtocolUtils.Command request;
		private app.db.result.Struct params;

		public StructFetchTask(app.connection.Channel2 connection, io.printer.connection.AppLogger logger, app.exchange.ProtocolUtils.Command request, app.db.result.Struct params) {
			this.connection = connection;
			this.listener = logger;
			this.request = request;
			this.params = params;
		}

		@Override
		public void run() {
			try {
				app.db.result.MapStruct response = app.exchange.ProtocolUtils.buildRequest(request);
				if (params == null) {
					params = new app.db.result.MapStruct();
				}
				response.putStruct("Params", params);

				//przekaż opcjonalny śledzony postęp do kontrolki
				if (callback != null) {
					callback.setProgress(app.progress.ProgressListener.ProgressUnit.PERCENT, 50);
				}

				//wykonaj żądanego obliczenia
				resource.protocol.ServiceMessage result = connection.execute(response);

				//odpowiedź w postaci struktury oznacza błąd do sprawdzenia
				if (result.getType() == resource.protocol.ServiceMessage.DataKind.UdrStruct) {
					// A struct reply whose result flag is true counts as no error but yields no
					// data. In that case result stays null and progress does not reach 100.
					if (!app.exchange.ProtocolUtils.readResultFlag(result.getBody())) {
						app.exchange.ProtocolUtils.throwServerError(result.getBody());
					}
				}
				else {
					// Any kind other than UdrStruct counts as success; only the header is kept.
					this.result = result.getHeader();
					//przekaż postęp do kontrolki
					if (callback != null) {
						callback.setProgress(app.progress.ProgressListener.ProgressUnit.PERCENT, 100);
					}
				}
			}
			catch (app.exchange.UnknownCommandException ex) {
				logError(listener, java.util.logging.Level.SEVERE, "B\u0142\u0105d przy pobieraniu informacji z serwera", ex);
				error = new app.exchange.ServerException("B\u0142\u0105d przy pobieraniu informacji z serwera", ex);
			}
			catch (app.connection.ResourceException ex) {
				logError(listener, java.util.logging.Level.SEVERE, "B\u0142\u0105d przy pobieraniu informacji z serwera", ex);
				error = new app.exchange.ServerException("B\u0142\u0105d przy pobieraniu informacji z serwera", ex);
			}
			catch (java.io.InvalidObjectException ex) {
				// InvalidObjectException takes the place of UdrException here and is wrapped like
				// the other failures.
				logError(listener, java.util.logging.Level.SEVERE, "B\u0142\u0105d przy pobieraniu informacji z serwera", ex);
				error = new app.exchange.ServerException("B\u0142\u0105d przy pobieraniu informacji z serwera", ex);
			}
			catch (app.exchange.ServerException ex) {
				error = ex;
			}
			finally {
				if (callback != null) {
					callback.release();
				}
			}
		}
	}
}
