/*
 * Declares the operations a server session exposes on top of app.connection.Connection;
 * ServerSessionFactory.create returns a RemoteDbxClient as this type. Most methods take and return
 * app.db.result Struct or Cursor2 values. Only fetchResult and fetchPage declare SessionException,
 * alongside IOException. A group of others declare IOException alone, and the rest declare no
 * checked exceptions, so callers need no try block for them.
 */
package app.session;

/**
 * Every member is abstract; an implementation must also provide the methods inherited from
 * Connection.
 */
public interface ServerSession extends app.connection.Connection {
	/**
	 * No-argument accessors like this return a Cursor2 and declare no checked exception.
	 */
	public app.db.result.Cursor2 getSession() ;
	/**
	 * Declares IOException, which the caller must catch or pass on.
	 */
	public app.db.result.Struct encodeRequest(app.db.result.Struct a1) throws java.io.IOException;
	public app.db.result.Cursor2 getCookies() ;
	public app.db.result.Cursor2 getHeaders() ;
	public app.db.result.Cursor2 getBody() ;
	public void setHeaders(app.db.result.Struct a1) ;
	/**
	 * Takes a calendar date and a flag and declares both IOException and SessionException, so
	 * callers must handle both.
	 */
	public app.db.result.Cursor2 fetchResult(datetime.CalendarDate a1, boolean a2) throws java.io.IOException, app.errors.SessionException;
	public app.db.result.Struct getResponse() ;
	/**
	 * Takes a CalendarDate rather than a Struct, and declares IOException.
	 */
	public app.db.result.Struct buildQuery(datetime.CalendarDate a1) throws java.io.IOException;
	public void setResponse(app.db.result.Struct a1) ;
	public app.db.result.Struct parseResponse(app.db.result.Struct a1) throws java.io.IOException;
	/**
	 * The parameter type is the concrete ArrayList, so a List of another kind must be copied into
	 * an ArrayList first.
	 */
	public app.db.result.Struct buildItems(java.util.ArrayList<app.exchange2.SettingKey> a1) ;
	public app.db.result.Struct mapRecord(app.db.result.Struct a1) throws java.io.IOException;
	public app.db.result.Cursor2 getStatus() ;
	public app.db.result.Cursor2 getMessage() ;
	public app.db.result.Struct convertDate(app.db.result.Struct a1) ;
	public app.db.result.Struct startDataExchange(app.db.result.Struct a1) ;
	public app.db.result.Struct transformTable(app.db.result.Struct a1) ;
	/**
	 * The only method here keyed by java.util.UUID.
	 */
	public app.db.result.Struct findByUuid(java.util.UUID a1) ;
	public app.db.result.Struct validateRequest(app.db.result.Struct a1) throws java.io.IOException;
	public app.db.result.Struct writeRecord(app.db.result.Struct a1) throws java.io.IOException;
	public app.db.result.Struct extractField(app.db.result.Struct a1) throws java.io.IOException;
	public app.db.result.Struct updateField(app.db.result.Struct a1) throws java.io.IOException;
	public app.db.result.Struct removeField(app.db.result.Struct a1) throws java.io.IOException;
	public app.db.result.Struct addField(app.db.result.Struct a1) throws java.io.IOException;
	public app.db.result.Cursor2 getTimeout() ;
	public app.db.result.Struct compress(app.db.result.Struct a1) ;
	/**
	 * Takes and returns nothing, so any effect happens inside the implementation.
	 */
	public void clearCache() ;
	public app.db.result.Cursor2 getDetails() ;
	public app.db.result.Struct decodeBody(app.db.result.Struct a1) throws java.io.IOException;
	/**
	 * The only method taking a Table instead of a Struct.
	 */
	public app.db.result.Struct encodeQuery(app.db.result.Table a1) throws java.io.IOException;
	public app.db.result.Struct decodeResult(app.db.result.Struct a1) ;
	public app.db.result.Struct getItems() ;
	public app.db.result.Struct processItems(app.db.result.Struct a1) ;
	public app.db.result.Struct applyFilter(app.db.result.Struct a1) ;
	public app.db.result.Struct applyOptions(app.db.result.Struct a1) ;
	public app.db.result.Cursor2 findRecord(app.db.result.Struct a1) ;
	public app.db.result.Struct handleError(app.db.result.Struct a1) throws java.io.IOException;
	public app.db.result.Cursor2 getLinks() ;
	public void saveState(app.db.result.Struct a1) ;
	public app.db.result.Struct restoreState(app.db.result.Struct a1) ;
	public app.db.result.Cursor2 getRows() ;
	public app.db.result.Struct sortRows(app.db.result.Struct a1) ;
	/**
	 * Takes a boxed Integer, so the signature admits null, unlike getItemAt's int.
	 */
	public app.db.result.Struct getPage(java.lang.Integer a1) ;
	public app.db.result.Struct loadPreferences(app.db.result.Struct a1) ;
	public app.db.result.Cursor2 mergeRecords(app.db.result.Struct a1) ;
	public app.db.result.Struct migrateData(app.db.result.Struct a1) ;
	/**
	 * Like fetchResult with an extra int between the date and the flag, and it declares the same
	 * two checked exceptions.
	 */
	public app.db.result.Cursor2 fetchPage(datetime.CalendarDate a1, int a2, boolean a3) throws java.io.IOException, app.errors.SessionException;
	public app.db.result.Struct normalizeText(app.db.result.Struct a1) ;
	public void logEvent(app.db.result.Struct a1) ;
	public app.db.result.Struct observeChanges(app.db.result.Struct a1) ;
	public app.db.result.Struct pushUpdate(app.db.result.Struct a1) ;
	public app.db.result.Struct pullUpdate(app.db.result.Struct a1) ;
	public app.db.result.Cursor2 getSummary() ;
	/**
	 * Seven positional arguments: two ints around two Strings, two adjacent booleans and an int
	 * array. Same-typed neighbours such as a3 and a4 are easy to swap, so match the order exactly.
	 */
	public app.db.result.Struct createSearch(int a1, java.lang.String a2, boolean a3, boolean a4, int[] a5, java.lang.String a6, int a7) ;
	public app.db.result.Struct replaceValue(app.db.result.Struct a1) ;
	public app.db.result.Struct resolveReference(app.db.result.Struct a1) ;
	public app.db.result.Struct getSettings() ;
	public app.db.result.Struct storeSettings(app.db.result.Struct a1) ;
	public app.db.result.Cursor2 getTokens() ;
	public app.db.result.Struct getTitle() ;
	public app.db.result.Struct unwrapEnvelope(app.db.result.Struct a1) ;
	public app.db.result.Struct uploadFile(app.db.result.Struct a1) throws java.io.IOException;
	public app.db.result.Cursor2 getVersion() ;
	public app.db.result.Struct wrapEnvelope(app.db.result.Struct a1) ;
	/**
	 * Takes a primitive int, so a null argument is impossible here.
	 */
	public app.db.result.Struct getItemAt(int a1) ;
	public void notifyListeners(app.db.result.Struct a1) ;
	public app.db.result.Struct zipArchive(app.db.result.Struct a1) ;
}
