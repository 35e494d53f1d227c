/*
 * Declares one method for each store-server command. Read commands return their rows as a Cursor2,
 * and single answers come back as a Struct. Send commands take their parameters as a Struct, and
 * most of them return the server's answer as a Struct. Failures reach the caller as the checked
 * ExchangeException, with three exceptions: sendPhrases declares DatabaseException instead, and
 * disconnect and endTransaction declare nothing. Only the three transaction methods have bodies,
 * and they do nothing. An implementation therefore has to supply every other method.
 */
package datasync;

import app.db.result.Cursor2;
import app.db.result.Struct;
import app.db.result.Table;
import datetime.CalendarDate;

/**
 * The store-server exchange as the sync engine and the importers use it, one method per server
 * command; app.exchange2.CloudExchangeSession implements it on top of app.session.ServerSession.
 */
public interface ServerConnection {
	/** The store server has no transactions: each call stands alone (sendParam's frame does nothing more). */
	default void beginTransaction() throws ExchangeException { }
	/**
	 * By default nothing is sent and nothing can fail. An implementation that overrides it may
	 * still throw ExchangeException.
	 */
	default void commitTransaction() throws ExchangeException { }
	/**
	 * It declares no checked exception, so a caller can put it in a finally block after
	 * beginTransaction without wrapping it in its own try.
	 */
	default void endTransaction() { }
	Cursor2 queryKsefConfig() throws ExchangeException;
	Struct fetchPhrases(Struct params) throws ExchangeException;
	Cursor2 queryPaymentForms() throws ExchangeException;
	Cursor2 queryReceipts() throws ExchangeException;
	Cursor2 getCurrencies() throws ExchangeException;
	void sendProductGroupTree(Struct params) throws ExchangeException;
	Cursor2 getCustomers(CalendarDate date, boolean flag) throws ExchangeException;
	Struct loadStruct() throws ExchangeException;
	CalendarDate getLastSyncTime(CalendarDate cdt) throws ExchangeException;
	void sendDiscountLevels(Struct params) throws ExchangeException;
	Struct sendVatRate(Struct params) throws ExchangeException;
	/**
	 * The keys are passed as a concrete ArrayList, not a List, so callers must build that type.
	 */
	Struct loadSettingValues(java.util.ArrayList<app.exchange2.SettingKey> items) throws ExchangeException;
	Struct sendUnitName(Struct params) throws ExchangeException;
	Cursor2 current() throws ExchangeException;
	Cursor2 queryOperators() throws ExchangeException;
	Struct sendFrozenInventory(Struct params) throws ExchangeException;
	/**
	 * Unlike disconnect, this one may throw ExchangeException. A caller that must not fail while
	 * tearing down can use disconnect instead.
	 */
	void close() throws ExchangeException;
	Struct sendReturnDocument(Struct params) throws ExchangeException;
	void disconnect();
	Struct loadTables() throws ExchangeException;
	Struct sendRequest(Struct params) throws ExchangeException;
	Struct sendFiscalReport(Struct params) throws ExchangeException;
	Struct sendDailyReport(Struct params) throws ExchangeException;
	Struct sendProduct(Struct params) throws ExchangeException;
	Struct sendDbUuid(java.util.UUID uuid) throws ExchangeException;
	Struct sendCustomer(Struct params) throws ExchangeException;
	Struct sendCustomerCardFormat(Struct params) throws ExchangeException;
	Struct sendReturnablePackaging(Struct params) throws ExchangeException;
	Struct sendOperator(Struct params) throws ExchangeException;
	Struct sendDocument(Struct params) throws ExchangeException;
	/**
	 * This is the only command whose failure is a DatabaseException, not an ExchangeException. A
	 * handler that catches only ExchangeException lets this error pass through.
	 */
	Struct sendPhrases(Struct params) throws app.db.DatabaseException;
	Struct fetchDocuments(Struct params) throws ExchangeException;
	Cursor2 openProductRecords() throws ExchangeException;
	Struct sendReceipt(Struct params) throws ExchangeException;
	/**
	 * It is the only send that takes a whole Table rather than a Struct of parameters.
	 */
	Struct syncFractions(Table tbl) throws ExchangeException;
	Struct sendDocumentStatus(Struct params) throws ExchangeException;
	Struct getCardFormats() throws ExchangeException;
	Cursor2 openStorageRecords() throws ExchangeException;
	Struct sendBarcodeFormat(Struct params) throws ExchangeException;
	Struct getHeader(Struct params) throws ExchangeException;
	Cursor2 request(Struct params) throws ExchangeException;
	Struct sendInvoiceFromReceipt(Struct params) throws ExchangeException;
	Cursor2 getProductGroups() throws ExchangeException;
	Struct sendPaidInvoice(Struct params) throws ExchangeException;
	void clearFiscalReports(Struct params) throws ExchangeException;
	Struct open() throws ExchangeException;
	Cursor2 getDiscountLevels() throws ExchangeException;
	Struct sendFormula(Struct params) throws ExchangeException;
	Struct getCompanyData(Integer number) throws ExchangeException;
	Cursor2 fetchImages(Struct params) throws ExchangeException;
	Cursor2 openProductCursor(CalendarDate date, int count, boolean flag) throws ExchangeException;
	void sendSetComponents(Struct params) throws ExchangeException;
	Struct sendProductGroup(Struct params) throws ExchangeException;
	Cursor2 queryProfiles() throws ExchangeException;
	Struct sendPaymentForms(Struct params) throws ExchangeException;
	Struct getSystemParams() throws ExchangeException;
	Cursor2 getUnitNames() throws ExchangeException;
	Struct loadSince(Struct params) throws ExchangeException;
	Cursor2 getVatRates() throws ExchangeException;
	Struct sendDiscountDefined(Struct params) throws ExchangeException;
	Struct loadSetTemplate(int index) throws ExchangeException;
	void addParam(Struct params) throws ExchangeException;
	Struct sendCurrency(Struct params) throws ExchangeException;
}
