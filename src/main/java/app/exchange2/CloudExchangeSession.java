package app.exchange2;

import datetime.CalendarDate;
import datetime.DateUtils;

import datasync.ExchangeException;
import datasync.SaleItem;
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

public class CloudExchangeSession implements ServerConnection {

    private final ServerSession connection;

    private final int printerNo;

    private final int[] recordIds;

    private final String sessionKey;

    private final ExchangeMode mode;

    private final SaleItem account;

    private int lastSequence = -1;

    private boolean resumeFlag = false;

    private boolean enabled = true;

    public CloudExchangeSession(ServerSession connection, int printerNo, ExchangeMode mode, int[] recordIds, String sessionKey, SaleItem account) {
        this.connection = connection;
        this.printerNo = printerNo;
        this.recordIds = recordIds;
        this.sessionKey = sessionKey;
        this.mode = mode;
        this.account = account;
    }

    // Turns a "closed period" report from the server into an exception; unreadable fields are ignored.
    private void throwIfPeriodClosed(Struct repl) throws ExchangeException {
        if (repl.hasField("OkresZamknietyError")) {
            StringBuilder sb = new StringBuilder("");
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
                throw new ExchangeException(sb.toString());
            } catch (UdrException ex) {
            }
        }
    }

    // Switches to the host given by the server unless it is already among the known endpoints.
    private void redirectHost(String hostIp) throws ExchangeException {
        if (hostIp != null) {
            Session2.Endpoint endpoint = account.parseEndpoint(hostIp);
            for (Session2.Endpoint e : account.getEndpoints()) {
                if (e.getHost().equals(endpoint.getHost()) && e.getPort() == endpoint.getPort()) {
                    return;
                }
            }
            AppContext.getLogger().log(Level.INFO, String.format("Przeadresowanie hosta z %s:%s na %s",
                    account.getEndpoints()[0].getHost(), account.getEndpoints()[0].getPort(), hostIp));
            account.setEndpoints(new Session2.Endpoint[]{endpoint});
            connection.setHosts(account.getEndpoints());
            connection.closeConnection();
            connection.connect();
            login();
            account.save();
        }
    }

    private CalendarDate loadLastServerTime() {
        CalendarDate lastSynchTime = null;
        try {
            String s = AppContext.getInstance().getProperties().readProperty("DataExchangeProperties", "LastScServerTime");
            if (s != null)
                lastSynchTime = DateUtils.parseCompact(s);
        } catch (Exception ex) {
        }
        if (lastSynchTime != null)
            return lastSynchTime;
        return DateUtils.fromMillis(0L);
    }

    private Struct login() throws ExchangeException {
        try {
            Struct cookie = connection.restoreState(new MapStruct());
            String password = cookie.getString("KluczHasla");
            String rem_hash = ProtocolUtils.md5Salted(account.getPassword(), password);
            MapStruct msg = new MapStruct();
            msg.putString("NazwaKonta", account.getAccountName());
            msg.putInteger("NrKasy", account.getRegisterNumber());
            msg.putString("HasloWymiany", rem_hash);
            msg.putDate("OstCzasSerwera", loadLastServerTime().toDate());

            Struct repl = connection.storeSettings(msg);
            if (!repl.getBoolean("WynikInicjacji")) {
                throw new ExchangeException(repl.getString("ErrorMsg"));
            }

            String hostIp = null;
            if (repl.hasField("AdresSerwera")) {
                hostIp = repl.getString("AdresSerwera");
            }

            PrefsNamespace prefs = AppContext.getInstance().getPrefs("DataExchange");
            // The account counts as active unless the server reports a status other than 1.
            boolean isActive = !repl.hasField("StatusKonta") || repl.getInteger("StatusKonta").intValue() == 1;
            boolean isTransmissionStopped = repl.hasField("TransmisjaStop") && repl.getBoolean("TransmisjaStop");
            prefs.putBoolean("IsActive", isActive);
            prefs.putBoolean("IsExchangeStop", isTransmissionStopped);
            prefs.commit();
            if (account != null) {
                account.setActive(isActive);
                account.setExchangeStopped(isTransmissionStopped);
            }

            if (repl.hasField("ParametrySerializacji")) {
                Table sParams = repl.getTable("ParametrySerializacji");
                if (sParams != null)
                    AppContext.getInstance().getSerializer().applyParameters(sParams);
            }

            if (repl.hasField("CzasSerwera")) {
                CalendarDate actDate = DateUtils.fromDate(repl.getDate("CzasSerwera"));
                storeServerTime(actDate);
            }

            MapStruct s = new MapStruct();
            s.putString("hostIp", hostIp);
            if (repl.hasField("PclUrl")) {
                if (repl.getValue2("PclUrl") != null) {
                    s.putString("PclUrl", repl.getString("PclUrl"));
                }
            }
            if (repl.isNull("KsefKonfig")) {
                s.putStruct("KsefKonfig", repl.getStruct("KsefKonfig"));
            }
            if (repl.isNull("TransmisjaStop")) {
                s.putBoolean("TransmisjaStop", repl.getBoolean("TransmisjaStop"));
            }
            if (repl.isNull("SubskrypcjaUsluga")) {
                s.putInteger("TypKonta", repl.getInteger("SubskrypcjaUsluga"));
            }
            return s;
        } catch (Exception ex) {
            throw new ExchangeException("Nieudane logowanie do serwera chmurowego.", ex);
        }
    }

    private void storeServerTime(CalendarDate actDate) {
        try {
            AppContext.getInstance().getProperties().writeProperty("DataExchangeProperties", "LastScServerTime", actDate.formatCompact());
        } catch (Exception ex) {
        }
    }

    @Override

    public Cursor2 getSession() throws ExchangeException {
        try {
            return connection.getSession();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct encodeRequest(Struct params) throws ExchangeException {
        try {
            return connection.encodeRequest(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Cursor2 getCookies() throws ExchangeException {
        try {
            return connection.getCookies();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Cursor2 getHeaders() throws ExchangeException {
        try {
            return connection.getHeaders();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Cursor2 getBody() throws ExchangeException {
        try {
            return connection.getBody();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public void setHeaders(Struct params) throws ExchangeException {
        try {
            connection.setHeaders(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Cursor2 fetchResult(CalendarDate date, boolean flag) throws ExchangeException {
        try {
            return connection.fetchResult(date, flag);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct getResponse() throws ExchangeException {
        try {
            return connection.getResponse();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public CalendarDate buildQuery(CalendarDate cdt) throws ExchangeException {
        try {
            return DateUtils.fromDate(connection.buildQuery(cdt).getDate("ServerTime"));
        } catch (ServerException | UdrException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public void setResponse(Struct params) throws ExchangeException {
        try {
            connection.setResponse(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct parseResponse(Struct params) throws ExchangeException {
        try {
            return connection.parseResponse(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct buildItems(ArrayList<ExchangeItem> items) throws ExchangeException {
        try {
            return connection.buildItems(items);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct mapRecord(Struct params) throws ExchangeException {
        try {
            return connection.mapRecord(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Cursor2 getStatus() throws ExchangeException {
        try {
            return connection.getStatus();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Cursor2 getMessage() throws ExchangeException {
        try {
            return connection.getMessage();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public Struct removeField(Struct params) throws ExchangeException {
        try {
            Struct repl = connection.removeField(params);
            throwIfPeriodClosed(repl);
            return repl;
        } catch (ServerException ex) {
            ex.printStackTrace();
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public void clearCache() throws ExchangeException {
        try {
            connection.clearCache();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        } finally {
            connection.closeConnection();
        }
    }

    @Override
    public Struct updateField(Struct params) throws ExchangeException {
        try {
            Struct repl = connection.updateField(params);
            throwIfPeriodClosed(repl);
            return repl;
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public void closeConnection() {
        connection.closeConnection();
    }

    @Override

    public Struct getTitle() throws ExchangeException {
        try {
            return connection.getTitle();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public Struct decodeBody(Struct params) throws ExchangeException {
        try {
            Struct repl = connection.decodeBody(params);
            throwIfPeriodClosed(repl);
            return repl;
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct normalizeText(Struct params) throws ExchangeException {
        try {
            return connection.normalizeText(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public Struct migrateData(Struct params) throws ExchangeException {
        try {
            Struct repl = connection.migrateData(params);
            throwIfPeriodClosed(repl);
            return repl;
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct decodeResult(Struct params) throws ExchangeException {
        try {
            return connection.decodeResult(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct findByUuid(UUID uuid) throws ExchangeException {
        try {
            return connection.findByUuid(uuid);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct processItems(Struct params) throws ExchangeException {
        try {
            return connection.processItems(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct addField(Struct params) throws ExchangeException {
        try {
            return connection.addField(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct loadPreferences(Struct params) throws ExchangeException {
        try {
            return connection.loadPreferences(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct sortRows(Struct params) throws ExchangeException {
        try {
            return connection.sortRows(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct resolveReference(Struct params) throws ExchangeException {
        try {
            return connection.resolveReference(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct compress(Struct params) throws DatabaseException {
        try {
            return connection.compress(params);
        } catch (ServerException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct convertDate(Struct params) throws ExchangeException {
        try {
            return connection.convertDate(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }


    @Override

    public Cursor2 getDetails() throws ExchangeException {
        try {
            return connection.getDetails();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct validateRequest(Struct params) throws ExchangeException {
        try {
            Struct repl = connection.validateRequest(params);
            throwIfPeriodClosed(repl);
            return repl;
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct encodeQuery(Table tbl) throws ExchangeException {
        try {
            return connection.encodeQuery(tbl);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct transformTable(Struct params) throws ExchangeException {
        try {
            return connection.transformTable(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct getItems() throws ExchangeException {
        try {
            return connection.getItems();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Cursor2 getTimeout() throws ExchangeException {
        try {
            return connection.getTimeout();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct applyFilter(Struct params) throws ExchangeException {
        try {
            return connection.applyFilter(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public Struct pullUpdate(Struct params) throws ExchangeException {
        try {
            Struct repl = connection.pullUpdate(params);
            throwIfPeriodClosed(repl);
            return repl;
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Cursor2 findRecord(Struct params) throws ExchangeException {
        try {
            return connection.findRecord(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public Struct observeChanges(Struct params) throws ExchangeException {
        try {
            Struct repl = connection.observeChanges(params);
            throwIfPeriodClosed(repl);
            return repl;
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Cursor2 getLinks() throws ExchangeException {
        try {
            return connection.getLinks();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public Struct writeRecord(Struct params) throws ExchangeException {
        try {
            Struct repl = connection.writeRecord(params);
            throwIfPeriodClosed(repl);
            return repl;
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }


    @Override

    public void saveState(Struct params) throws ExchangeException {
        try {
            connection.saveState(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public Struct openSession() throws ExchangeException {
        try {
            if (!connection.isConnected()) {
                connection.connect();
            }

            Struct udrInit = null;
            if (account != null) {
                udrInit = login();
                try {
                    String hostIp = udrInit.getString("hostIp");
                    if (hostIp != null)
                        redirectHost(hostIp);
                } catch (UdrException ex) {
                    ex.printStackTrace();
                }
            }

            AppContext.getLogger().log(Level.INFO, String.format("Rozpoczynam sesję wymiany danych. Nr drukarki: %d", printerNo));
            Struct scParams = connection.createSearch(printerNo, mode.name(), resumeFlag, false, recordIds, sessionKey, lastSequence);
            MapStruct s = new MapStruct();

            try {
                if (udrInit != null) {
                    if (udrInit.hasField("PclUrl")) {
                        if (udrInit.getValue2("PclUrl") != null) {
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
            s.putString("ServerVersion", connection.getServerInfo().getVersionName());
            s.putStruct("UdrInitCloudConnection", udrInit);
            return s;
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Cursor2 getRows() throws ExchangeException {
        try {
            return connection.getRows();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public Struct uploadFile(Struct params) throws ExchangeException {
        try {
            Struct repl = connection.uploadFile(params);
            throwIfPeriodClosed(repl);
            return repl;
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct getPage(Integer number) throws ExchangeException {
        try {
            return connection.getPage(number);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Cursor2 mergeRecords(Struct params) throws ExchangeException {
        try {
            return connection.mergeRecords(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Cursor2 fetchPage(CalendarDate date, int count, boolean flag) throws ExchangeException {
        try {
            return connection.fetchPage(date, count, flag);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public void logEvent(Struct params) throws ExchangeException {
        try {
            connection.logEvent(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct pushUpdate(Struct params) throws ExchangeException {
        try {
            return connection.pushUpdate(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Cursor2 getSummary() throws ExchangeException {
        try {
            return connection.getSummary();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct replaceValue(Struct params) throws ExchangeException {
        try {
            return connection.replaceValue(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }
    @Override

    public Struct getSettings() throws ExchangeException {
        try {
            return connection.getSettings();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Cursor2 getTokens() throws ExchangeException {
        try {
            return connection.getTokens();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct unwrapEnvelope(Struct params) throws ExchangeException {
        try {
            return connection.unwrapEnvelope(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Cursor2 getVersion() throws ExchangeException {
        try {
            return connection.getVersion();
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct wrapEnvelope(Struct params) throws ExchangeException {
        try {
            return connection.wrapEnvelope(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct getItemAt(int index) throws ExchangeException {
        try {
            return connection.getItemAt(index);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public void notifyListeners(Struct params) throws ExchangeException {
        try {
            connection.notifyListeners(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override

    public Struct zipArchive(Struct params) throws ExchangeException {
        try {
            return connection.zipArchive(params);
        } catch (ServerException ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }


    public enum ExchangeMode {
        Online(-1),
        Premium_No_Write_Receipt(0),
        Premium_Write_Receipt_WithCustomer(1),
        Premium_Write_Receipt(2),
        Premium_OneToOne_No_Write_Receipt(3),
        Premium_OneToOne_Write_Receipt_WithCustomer(4),
        Premium_OneToOne_Write_Receipt(5);

        private int code;

        ExchangeMode(int code) {
            this.code = code;
        }
    }
}
