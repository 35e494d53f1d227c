/*
 * Implements the ServerConnection contract for a cloud data-exchange session by forwarding each
 * call to a wrapped ServerSession and rethrowing its checked failures as ExchangeException, with
 * the cause kept. open() is the entry point: it connects when needed and, if an account is set,
 * logs in. It may then move to a different host and log in again. Finally it asks the session for
 * its exchange parameters. Login sends the server time saved by the previous login, and each
 * successful login saves the new one. Several upload methods pass the server reply through
 * throwIfPeriodClosed before returning it.
 */
package app.exchange2;

import datetime.CalendarDate;
import datetime.DateUtils;

import datasync.ExchangeException;
import app.dataexchange2.RegistrationOptions;
import datasync.ServerConnection;

import app.session.ServerSession;
import app.exchange.ServerException;
import app.exchange.ProtocolUtils;
import app.db.DatabaseException;
import app.db.result.Cursor2;
import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;

import app.ui.AppContext;
import app.ui.PrefsNamespace;

import app.connection.Session2;

import java.util.ArrayList;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Holds no lock and keeps only a few mutable fields, so one instance is meant to drive one
 * session's sequence of calls: open() first, the data calls next, then close() or disconnect().
 */
public class CloudExchangeSession implements ServerConnection {

    /**
     * Every operation delegates here; open(), redirectHost() and close() also manage its
     * connection state.
     */
    private final ServerSession connection;

    /**
     * Written to the log and passed to createSearch in open().
     */
    private final int printerNo;

    /**
     * The caller's array reference is kept as given and handed to createSearch unchanged.
     */
    private final int[] recordIds;

    private final String sessionKey;

    /**
     * Only mode.name() is sent to the server in open(); the enum's numeric code is not used here.
     */
    private final ExchangeMode mode;

    /**
     * When null, open() skips both login and host redirection, and its result carries a null
     * "UdrInitCloudConnection".
     */
    private final RegistrationOptions account;

    /**
     * Passed to createSearch in open() as the last argument; starts at -1.
     */
    private int lastSequence = -1;

    /**
     * Passed to createSearch in open() as the resume argument; false by default.
     */
    private boolean resumeFlag = false;

    private boolean enabled = true;

    /**
     * Only stores the arguments; no network traffic happens until open() is called.
     */
    public CloudExchangeSession(ServerSession connection, int printerNo, ExchangeMode mode, int[] recordIds, String sessionKey, RegistrationOptions account) {
        this.connection = connection;
        this.printerNo = printerNo;
        this.recordIds = recordIds;
        this.sessionKey = sessionKey;
        this.mode = mode;
        this.account = account;
    }

    // Turns a "closed period" report from the server into an exception; the message stops at a field that
    // can't be read as a string.
    private void throwIfPeriodClosed(Struct repl) throws ExchangeException {
        // A reply without the error field passes through silently, so callers get the reply back
        // unchanged.
        if (repl.hasField("OkresZamknietyError")) {
            StringBuilder sb = new StringBuilder("");
            // Each optional part is appended on its own line, so an error "E" with only
            // "OkresZamknietyNrDok" = "7" gives the message "E\nNrDok=7".
            try {
                sb.append(repl.getString("OkresZamknietyError"));
                if (repl.hasField("OkresZamknietyDataOkresu")) {
                    sb.append("\nDataOkresu=").append(repl.getString("OkresZamknietyDataOkresu"));
                }
                if (repl.hasField("OkresZamknietyDataDok")) {
                    sb.append("\nDataDok=").append(repl.getString("OkresZamknietyDataDok"));
                }
                if (repl.hasField("OkresZamknietyNrDok")) {
                    sb.append("\nNrDok=").append(repl.getString("OkresZamknietyNrDok"));
                }
            } catch (Exception ex) {
            }
            // Reached whenever the error field exists, even if a read above failed. In that case
            // the message holds only the parts appended before the failure, possibly nothing.
            throw new ExchangeException(sb.toString());
        }
    }

    // Switches to the host given by the server unless it is already among the known endpoints.
    private void redirectHost(String hostIp) throws ExchangeException {
        // A null address means the server asked for no move, so the current endpoints stay as they
        // are.
        if (hostIp != null) {
            Session2.Endpoint endpoint = account.parseEndpoint(hostIp);
            // Host and port must both match an existing endpoint for it to count as known; the
            // same host on a different port still triggers a redirect.
            for (Session2.Endpoint e : account.getEndpoints()) {
                if (e.getHost().equals(endpoint.getHost()) && e.getPort() == endpoint.getPort()) {
                    return;
                }
            }
            // The log reads the first configured endpoint, so the account must hold at least one
            // endpoint when a redirect happens.
            AppContext.getLogger().log(Level.INFO, String.format("Przeadresowanie hosta z %s:%s na %s",
                    account.getEndpoints()[0].getHost(), account.getEndpoints()[0].getPort(), hostIp));
            // The whole endpoint list is replaced by the single new endpoint, and the session is
            // given that same list before it reconnects.
            account.setEndpoints(new Session2.Endpoint[]{endpoint});
            connection.setEndpoints(account.getEndpoints());
            // The session has to reconnect and log in again because the old login belongs to the
            // previous host. The reply of this second login is discarded, so any address it
            // carries is not followed again.
            connection.closeConnection();
            connection.connect();
            login();
            // The account is saved only after reconnect and login succeed; if either throws, the
            // new endpoint stays set in memory but is not saved.
            account.save();
        }
    }

    /**
     * Returns the server time saved by the last successful login. If the value is missing,
     * unparsable or the read fails, it returns the date for 0 milliseconds instead, so the first
     * login still sends a valid date.
     */
    private CalendarDate loadLastServerTime() {
        CalendarDate lastSynchTime = null;
        try {
            // This table and key are the same ones storeServerTime writes, which links one login's
            // "CzasSerwera" to the next login's "OstCzasSerwera".
            String s = AppContext.getInstance().getDatabase2().readKeyValue("DataExchangeProperties", "LastScServerTime");
            if (s != null)
                lastSynchTime = DateUtils.parseCompact(s);
        } catch (Exception ex) {
        }
        if (lastSynchTime != null)
            return lastSynchTime;
        return DateUtils.fromMillis(0L);
    }

    /**
     * Performs the handshake. It builds a salted MD5 of the account's exchange key using a value
     * restored from the session state, sends it with the account name, register number and last
     * known server time, and then applies the reply to preferences, the account, the device info
     * store and the saved server time. Any failure, including a rejected login, is wrapped in one
     * ExchangeException with a fixed message and the original as cause.
     */
    private Struct login() throws ExchangeException {
        try {
            // Restoring into a fresh empty struct yields the stored state from which the salt
            // field "KluczHasla" is read.
            Struct cookie = connection.restoreState(new MapStruct());
            String password = cookie.getString("KluczHasla");
            // The exchange key itself is never put in the message; only this salted hash is sent
            // as "HasloWymiany".
            String rem_hash = ProtocolUtils.md5Salted(account.getExchangeKey(), password);
            MapStruct msg = new MapStruct();
            msg.putString("NazwaKonta", account.getAccountName());
            msg.putInteger("NrKasy", account.getCashRegisterNo());
            msg.putString("HasloWymiany", rem_hash);
            msg.putDate("OstCzasSerwera", loadLastServerTime().toDate());

            // storeSettings carries the login request here; its reply holds the login result and
            // all server-side settings read below.
            Struct repl = connection.storeSettings(msg);
            // This exception is caught by the outer catch below, so the caller sees the fixed
            // login-failure message with this one, holding "ErrorMsg", as its cause.
            if (!repl.getBoolean("WynikInicjacji")) {
                throw new ExchangeException(repl.getString("ErrorMsg"));
            }

            // Stays null when the reply names no server address; open() then skips redirection.
            String hostIp = null;
            if (repl.hasField("AdresSerwera")) {
                hostIp = repl.getString("AdresSerwera");
            }

            PrefsNamespace prefs = AppContext.getInstance().getPrefs("DataExchange");
            // The account counts as active unless the server reports a status other than 1.
            boolean isActive = !repl.hasField("StatusKonta") || repl.getInteger("StatusKonta").intValue() == 1;
            // The transfer counts as stopped only when the field is present and true; a missing
            // field means not stopped.
            boolean isTransmissionStopped = repl.hasField("TransmisjaStop") && repl.getBoolean("TransmisjaStop");
            // Preferences are updated and committed before the account, so they reflect the latest
            // login even when the account object is not touched.
            prefs.putBoolean("IsActive", isActive);
            prefs.putBoolean("IsExchangeStop", isTransmissionStopped);
            prefs.commit();
            if (account != null) {
                account.setActive(isActive);
                account.setExchangeStopped(isTransmissionStopped);
            }

            // The table is applied only when the field exists and is not null.
            if (repl.hasField("ParametrySerializacji")) {
                Table sParams = repl.getTable("ParametrySerializacji");
                if (sParams != null)
                    AppContext.getInstance().getDeviceInfoStore().applyTable(sParams);
            }

            // Saved so that the next login can report it as "OstCzasSerwera"; storeServerTime
            // ignores write failures, so a failed save does not fail the login.
            if (repl.hasField("CzasSerwera")) {
                CalendarDate actDate = DateUtils.fromDate(repl.getDate("CzasSerwera"));
                storeServerTime(actDate);
            }

            // The returned struct is a small subset of the reply for open(). It holds "hostIp"
            // (possibly null), "PclUrl" only when its value is not null, and the other fields only
            // when the reply has them non-null. "SubskrypcjaUsluga" is renamed to "TypKonta".
            MapStruct s = new MapStruct();
            s.putString("hostIp", hostIp);
            if (repl.hasField("PclUrl")) {
                if (repl.getValue2("PclUrl") != null) {
                    s.putString("PclUrl", repl.getString("PclUrl"));
                }
            }
            if (!repl.isNull("KsefKonfig")) {
                s.putStruct("KsefKonfig", repl.getStruct("KsefKonfig"));
            }
            if (!repl.isNull("TransmisjaStop")) {
                s.putBoolean("TransmisjaStop", repl.getBoolean("TransmisjaStop"));
            }
            if (!repl.isNull("SubskrypcjaUsluga")) {
                s.putInteger("TypKonta", repl.getInteger("SubskrypcjaUsluga"));
            }
            return s;
        } catch (Exception ex) {
            throw new ExchangeException("Nieudane logowanie do serwera chmurowego.", ex);
        }
    }

    /**
     * Saves the time in compact text form, which loadLastServerTime reads back with parseCompact.
     * Any failure is swallowed, so losing this value only makes the next login send an older time.
     */
    private void storeServerTime(CalendarDate actDate) {
        try {
            AppContext.getInstance().getDatabase2().writeTriple("DataExchangeProperties", "LastScServerTime", actDate.formatCompact());
        } catch (Exception ex) {
        }
    }

    @Override

    public Cursor2 queryKsefConfig() throws ExchangeException {
        try {
            return connection.getSession();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    /**
     * Unlike most wrappers here, this one also converts IOException, so I/O failures reach the
     * caller as ExchangeException too.
     */
    @Override

    public Struct fetchPhrases(Struct params) throws ExchangeException {
        try {
            return connection.encodeRequest(params);
        } catch (ServerException | java.io.IOException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Cursor2 queryPaymentForms() throws ExchangeException {
        try {
            return connection.getCookies();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Cursor2 queryReceipts() throws ExchangeException {
        try {
            return connection.getHeaders();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Cursor2 getCurrencies() throws ExchangeException {
        try {
            return connection.getBody();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public void sendProductGroupTree(Struct params) throws ExchangeException {
        try {
            connection.setHeaders(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Cursor2 getCustomers(CalendarDate date, boolean flag) throws ExchangeException {
        try {
            return connection.fetchResult(date, flag);
        } catch (ServerException | java.io.IOException | app.errors.SessionException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct loadStruct() throws ExchangeException {
        try {
            return connection.getResponse();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public CalendarDate getLastSyncTime(CalendarDate cdt) throws ExchangeException {
        // Returns only the "ServerTime" field of the reply, converted to a CalendarDate; the rest
        // of the reply is dropped.
        try {
            return DateUtils.fromDate(connection.buildQuery(cdt).getDate("ServerTime"));
        } catch (ServerException | java.io.IOException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public void sendDiscountLevels(Struct params) throws ExchangeException {
        try {
            connection.setResponse(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct sendVatRate(Struct params) throws ExchangeException {
        try {
            return connection.parseResponse(params);
        } catch (ServerException | java.io.IOException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct loadSettingValues(ArrayList<SettingKey> items) throws ExchangeException {
        try {
            return connection.buildItems(items);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct sendUnitName(Struct params) throws ExchangeException {
        try {
            return connection.mapRecord(params);
        } catch (ServerException | java.io.IOException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Cursor2 current() throws ExchangeException {
        try {
            return connection.getStatus();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Cursor2 queryOperators() throws ExchangeException {
        try {
            return connection.getMessage();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public Struct sendFrozenInventory(Struct params) throws ExchangeException {
        try {
            // throwIfPeriodClosed runs inside the try, but its ExchangeException matches neither
            // caught type, so it reaches the caller unwrapped.
            Struct repl = connection.removeField(params);
            throwIfPeriodClosed(repl);
            return repl;
        } catch (ServerException | java.io.IOException ex) {
            // The stack trace is printed before wrapping only in this method, which adds console
            // output but does not change the thrown exception.
            ex.printStackTrace();
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public void close() throws ExchangeException {
        try {
            connection.clearCache();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        } finally {
            connection.closeConnection();
        }
    }

    @Override
    public Struct sendReturnDocument(Struct params) throws ExchangeException {
        try {
            // A closed-period reply is turned into an exception even though the request itself
            // succeeded.
            Struct repl = connection.updateField(params);
            throwIfPeriodClosed(repl);
            return repl;
        } catch (ServerException | java.io.IOException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public void disconnect() {
        connection.closeConnection();
    }

    @Override

    public Struct loadTables() throws ExchangeException {
        try {
            return connection.getTitle();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public Struct sendRequest(Struct params) throws ExchangeException {
        try {
            Struct repl = connection.decodeBody(params);
            // A reply with "OkresZamknietyError" becomes an ExchangeException here instead of
            // being returned.
            throwIfPeriodClosed(repl);
            return repl;
        } catch (ServerException | java.io.IOException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct sendFiscalReport(Struct params) throws ExchangeException {
        try {
            return connection.normalizeText(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public Struct sendDailyReport(Struct params) throws ExchangeException {
        try {
            // Same closed-period check as the other uploads, but only ServerException is
            // converted; the call declares no IOException.
            Struct repl = connection.migrateData(params);
            throwIfPeriodClosed(repl);
            return repl;
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct sendProduct(Struct params) throws ExchangeException {
        try {
            return connection.decodeResult(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct sendDbUuid(UUID uuid) throws ExchangeException {
        try {
            return connection.findByUuid(uuid);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct sendCustomer(Struct params) throws ExchangeException {
        try {
            return connection.processItems(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct sendCustomerCardFormat(Struct params) throws ExchangeException {
        try {
            return connection.addField(params);
        } catch (ServerException | java.io.IOException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct sendReturnablePackaging(Struct params) throws ExchangeException {
        try {
            return connection.loadPreferences(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct sendOperator(Struct params) throws ExchangeException {
        try {
            return connection.sortRows(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct sendDocument(Struct params) throws ExchangeException {
        try {
            return connection.resolveReference(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct sendPhrases(Struct params) throws DatabaseException {
        try {
            return connection.compress(params);
        } catch (ServerException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct fetchDocuments(Struct params) throws ExchangeException {
        try {
            return connection.convertDate(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }


    @Override

    public Cursor2 openProductRecords() throws ExchangeException {
        try {
            return connection.getDetails();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct sendReceipt(Struct params) throws ExchangeException {
        try {
            // The receipt reply is checked for a closed period before it is returned.
            Struct repl = connection.validateRequest(params);
            throwIfPeriodClosed(repl);
            return repl;
        } catch (ServerException | java.io.IOException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct syncFractions(Table tbl) throws ExchangeException {
        try {
            return connection.encodeQuery(tbl);
        } catch (ServerException | java.io.IOException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct sendDocumentStatus(Struct params) throws ExchangeException {
        try {
            return connection.transformTable(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct getCardFormats() throws ExchangeException {
        try {
            return connection.getItems();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Cursor2 openStorageRecords() throws ExchangeException {
        try {
            return connection.getTimeout();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct sendBarcodeFormat(Struct params) throws ExchangeException {
        try {
            return connection.applyFilter(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public Struct getHeader(Struct params) throws ExchangeException {
        try {
            // Although named like a getter, this call also goes through the closed-period check,
            // so a reply with the error field throws.
            Struct repl = connection.pullUpdate(params);
            throwIfPeriodClosed(repl);
            return repl;
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Cursor2 request(Struct params) throws ExchangeException {
        try {
            return connection.findRecord(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public Struct sendInvoiceFromReceipt(Struct params) throws ExchangeException {
        try {
            // A closed-period reply ends the call with an ExchangeException that carries the
            // period and document details.
            Struct repl = connection.observeChanges(params);
            throwIfPeriodClosed(repl);
            return repl;
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Cursor2 getProductGroups() throws ExchangeException {
        try {
            return connection.getLinks();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public Struct sendPaidInvoice(Struct params) throws ExchangeException {
        try {
            // IOException is converted here as well as ServerException; the closed-period
            // exception passes through unchanged.
            Struct repl = connection.writeRecord(params);
            throwIfPeriodClosed(repl);
            return repl;
        } catch (ServerException | java.io.IOException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }


    @Override

    public void clearFiscalReports(Struct params) throws ExchangeException {
        try {
            connection.saveState(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public Struct open() throws ExchangeException {
        try {
            // Connects only when needed, so calling open() on an already connected session reuses
            // that connection.
            if (!connection.isConnected()) {
                connection.connect();
            }

            Struct udrInit = null;
            if (account != null) {
                // A failed login throws ExchangeException, which the ServerException catch below
                // does not match, so it leaves open() unchanged.
                udrInit = login();
                // Runtime errors during redirection are printed and ignored, so the session
                // continues on the current host. Checked ExchangeException from redirectHost still
                // propagates.
                try {
                    String hostIp = udrInit.getString("hostIp");
                    if (hostIp != null)
                        redirectHost(hostIp);
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
            }

            AppContext.getLogger().log(Level.INFO, String.format("Rozpoczynam sesję wymiany danych. Nr drukarki: %d", printerNo));
            // The fifth argument is always false here, while resumeFlag and lastSequence keep
            // their field values.
            Struct scParams = connection.createSearch(printerNo, mode.name(), resumeFlag, false, recordIds, sessionKey, lastSequence);
            MapStruct s = new MapStruct();

            try {
                if (udrInit != null) {
                    if (udrInit.hasField("PclUrl")) {
                        if (udrInit.getValue2("PclUrl") != null) {
                            // The parameters are copied into a mutable struct before "PclUrl" is
                            // added. If this fails with UdrException, the trace is printed and the
                            // unmodified parameters are used.
                            MapStruct mutabList = RecordUtils.toMutableStruct(scParams);
                            mutabList.putString("PclUrl", udrInit.getString("PclUrl"));
                            scParams = mutabList;
                        }
                    }
                }
            } catch (UdrException ex) {
                ex.printStackTrace();
            }
            s.putStruct("SCServerConfigParams", scParams);
            // The server version is taken from getStatistics() and stored as formatted text.
            s.putString("ServerVersion", connection.getStatistics().format());
            // Null when no account is set, because login was skipped.
            s.putStruct("UdrInitCloudConnection", udrInit);
            return s;
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Cursor2 getDiscountLevels() throws ExchangeException {
        try {
            return connection.getRows();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public Struct sendFormula(Struct params) throws ExchangeException {
        try {
            // The formula upload reply is also checked for a closed period before being returned.
            Struct repl = connection.uploadFile(params);
            throwIfPeriodClosed(repl);
            return repl;
        } catch (ServerException | java.io.IOException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct getCompanyData(Integer number) throws ExchangeException {
        try {
            // The number is forwarded as given, including null, since the parameter is a boxed
            // Integer.
            return connection.getPage(number);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Cursor2 fetchImages(Struct params) throws ExchangeException {
        try {
            return connection.mergeRecords(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Cursor2 openProductCursor(CalendarDate date, int count, boolean flag) throws ExchangeException {
        try {
            // Date, count and flag are passed through unchanged; session-level failures are
            // converted as in getCustomers.
            return connection.fetchPage(date, count, flag);
        } catch (ServerException | java.io.IOException | app.errors.SessionException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public void sendSetComponents(Struct params) throws ExchangeException {
        try {
            connection.logEvent(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct sendProductGroup(Struct params) throws ExchangeException {
        try {
            return connection.pushUpdate(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Cursor2 queryProfiles() throws ExchangeException {
        try {
            return connection.getSummary();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct sendPaymentForms(Struct params) throws ExchangeException {
        try {
            return connection.replaceValue(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }
    @Override

    public Struct getSystemParams() throws ExchangeException {
        try {
            return connection.getSettings();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Cursor2 getUnitNames() throws ExchangeException {
        try {
            return connection.getTokens();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct loadSince(Struct params) throws ExchangeException {
        try {
            return connection.unwrapEnvelope(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Cursor2 getVatRates() throws ExchangeException {
        try {
            return connection.getVersion();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct sendDiscountDefined(Struct params) throws ExchangeException {
        try {
            return connection.wrapEnvelope(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct loadSetTemplate(int index) throws ExchangeException {
        try {
            // The index is forwarded unchanged; no range check is done in this class.
            return connection.getItemAt(index);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public void addParam(Struct params) throws ExchangeException {
        try {
            connection.notifyListeners(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct sendCurrency(Struct params) throws ExchangeException {
        try {
            return connection.zipArchive(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }


    /**
     * Selects how the exchange runs; open() sends the constant's name, so renaming a constant
     * changes what the server receives.
     */
    public enum ExchangeMode {
        Online(-1),
        Premium_No_Write_Receipt(0),
        Premium_Write_Receipt_WithCustomer(1),
        Premium_Write_Receipt(2),
        Premium_OneToOne_No_Write_Receipt(3),
        Premium_OneToOne_Write_Receipt_WithCustomer(4),
        Premium_OneToOne_Write_Receipt(5);

        /**
         * Numeric code fixed per constant: -1 for Online and 0 to 5 for the Premium variants in
         * declaration order.
         */
        private int code;

        ExchangeMode(int code) {
            this.code = code;
        }
    }
}
