package app.dataexchange2;

import app.connection.ChannelFactory;
import app.connection.Session2;
import app.serial.SerialRegistration;
import app.ui.AppContext;
import app.ui.PrefsStore;

/**
 * The store-server account of this POS: server endpoints, account name, register number and
 * exchange key, as the registration and the exchange session use them. The no-argument form reads
 * the saved account from the settings (DataExchange/Host, Basic/AccountName, Basic/PosNo,
 * DataExchange/ExchangeKey); save() writes it back.
 */
public class RegistrationOptions {

  private Session2.Endpoint[] primaryEndpoints;
  private Session2.Endpoint[] endpoints;
  private String accountName;
  private int cashRegisterNo;
  private String exchangeKey;
  private String priceLevel;
  private boolean pcMarketMode;
  private boolean active = true;
  private boolean exchangeStopped;

  /** Export the local lists to the server after a cloud registration. */
  public boolean exportLists = true;

  /** The fiscal printer's unique number sent with a cloud registration (none when null). */
  public String ecrUniqueNumber;

  /** Client key and certificate for the session's TLS: none by default ("": ServerSessionFactory opens no file). */
  private String keyAssetPath = "";
  private String keyPassword = "";
  private String verificationAssetPath = "";
  private String certificateType = "";

  public RegistrationOptions() {
    PrefsStore prefs = AppContext.getSettings();
    String host = prefs.readStringOr("DataExchange", "Host", "");
    endpoints = host.isEmpty() ? new Session2.Endpoint[0] : new Session2.Endpoint[] { parseEndpoint(host) };
    accountName = prefs.readStringOr("Basic", "AccountName", "");
    cashRegisterNo = toInt(prefs.readStringOr("Basic", "PosNo", "1"), 1);
    exchangeKey = prefs.readStringOr("DataExchange", "ExchangeKey", "");
    priceLevel = "";
  }

  public RegistrationOptions(Session2.Endpoint[] primaryEndpoints, Session2.Endpoint[] endpoints, String accountName,
      int cashRegisterNo, String exchangeKey, String priceLevel, boolean exportLists) {
    this.primaryEndpoints = primaryEndpoints;
    this.endpoints = endpoints;
    this.accountName = accountName;
    this.cashRegisterNo = cashRegisterNo;
    this.exchangeKey = exchangeKey;
    this.priceLevel = priceLevel;
    this.exportLists = exportLists;
  }

  /** "host:port" as the server and the settings write it. */
  public Session2.Endpoint parseEndpoint(String hostPort) {
    String[] parts = hostPort.split(":");
    return ChannelFactory.createEndpoint(parts[0].trim(), parts.length > 1 ? toInt(parts[1].trim(), 0) : 0);
  }

  private static int toInt(String s, int defValue) {
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException ex) {
      return defValue;
    }
  }

  public Session2.Endpoint[] getPrimaryEndpoints() {
    return primaryEndpoints;
  }

  public Session2.Endpoint[] getEndpoints() {
    return endpoints;
  }

  public void setEndpoints(Session2.Endpoint[] endpoints) {
    this.endpoints = endpoints;
  }

  public String getAccountName() {
    return accountName;
  }

  public int getCashRegisterNo() {
    return cashRegisterNo;
  }

  public String getExchangeKey() {
    return exchangeKey;
  }

  public String getPriceLevel() {
    return priceLevel;
  }

  public String getDeviceId() {
    return SerialRegistration.readDeviceId(AppContext.getAppContext());
  }

  public void setPcMarketMode(boolean pcMarketMode) {
    this.pcMarketMode = pcMarketMode;
  }

  public boolean isPcMarketMode() {
    return pcMarketMode;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public void setExchangeStopped(boolean exchangeStopped) {
    this.exchangeStopped = exchangeStopped;
  }

  public String getProxyHost() {
    return keyAssetPath;
  }

  public String getProxyPort() {
    return keyPassword;
  }

  public String getProxyUser() {
    return verificationAssetPath;
  }

  public String getProxyPassword() {
    return certificateType;
  }

  /** The server accepted this account: keep it for the background exchange. */
  public void markRegistered() {
    save();
  }

  /** Writes the account (first endpoint, name, register number, exchange key) to the settings. */
  public void save() {
    PrefsStore prefs = AppContext.getSettings();
    if (endpoints != null && endpoints.length > 0) {
      prefs.writeString("DataExchange", "Host", endpoints[0].getHost() + ":" + endpoints[0].getPort());
    }
    prefs.writeString("Basic", "AccountName", accountName);
    prefs.writeString("Basic", "PosNo", String.valueOf(cashRegisterNo));
    prefs.writeString("DataExchange", "ExchangeKey", exchangeKey);
    prefs.flush();
  }
}
