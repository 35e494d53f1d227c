/*
 * Builds SFTP connection settings each time it is constructed. The device type selects defaults,
 * which come from SupportUtils.decodeOrEmpty along with port and host-number bounds. "Diagnostic"
 * preferences may then override host, login, password, and the port and host-number bounds; key
 * file and key password come only from the defaults. A port is drawn from the final bounds. If the
 * host contains '#', a host number is drawn as well and written into the host name.
 */
package app.diagnostics;

import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import app.report.ReportException;
import app.ui.PrefsStore;
import fiscal.text.StringUtils;

class SftpConfig {

  private final String host;
  private final String login;
  private final String password;
  private final int port;
  private final String keyFile;
  private final String keyPassword;


  private SftpConfig() {
    TAppAndroPos app = TAppAndroPos.getInstance();
    PrefsStore prefs = app.getPrefs();
    int portMin = 22;
    int portMax = 40344;
    // These two have no initial value, so every switch branch must assign them before they are
    // used below.
    int hostNumMin, hostNumMax;
    String host = "?";
    String login = "?";
    String password = "?";
    String keyFile = "?";
    String keyPassword = "?";

    switch (app.getDeviceProfile().getDeviceType()) {

      case K17_Next:
      case K17_NextOnline:
      case K19_One:
      case K30_NextPro:
      case K31_OnePro:
        host = SupportUtils.decodeOrEmpty("146023201194063103142036052089047160209178018199089027112057000077240173219128082047025217115097210225243162114007179086112126142230040205080085");
        login = SupportUtils.decodeOrEmpty("223130154162113164105144236093062244110012226153048153145218017004222063083126181227157023163042239140131016231129094101238194054020041197198221");
        password = SupportUtils.decodeOrEmpty("147191177086151155069045017134145177173222033109111039135087141036191127076201185051084212143213231074076031091100040121232037039039249005168171");
        keyFile = SupportUtils.decodeOrEmpty("123206109056108182032003223055002209156049216065223023163166134094026107081134197242253140010098179002200128007187116208154071035119181034218112");
        keyPassword = SupportUtils.decodeOrEmpty("147191177086151155069045017134145177173222033109111039135087141036191127076201185051084212143213231074076031091100040121232037039039249005168171");
        portMin = 40344;
        portMax = 40344;
        hostNumMin = 1;
        hostNumMax = 1;
        break;

      case Sunmi:
      case SunmiPortrait:
      case K2Pay:
        host = SupportUtils.decodeOrEmpty("218173219149218048140004038014241222125246145060123147046000192197236243115042136060189141094164012198075152152230233125175046022039239180036048");
        login = SupportUtils.decodeOrEmpty("165003203131155167072219022115189178063045030038239077217184180186206149218200057177064034216177152255041151059230193117018161042047119168192211");
        password = SupportUtils.decodeOrEmpty("165003203131155167072219022115189178063045030038239077217184180186206149218200057177064034216177152255041151059230193117018161042047119168192211");
        keyFile = SupportUtils.decodeOrEmpty("147152140164201002101172173247008033125176247202069126239146189178178215083199197021078093026038078201067085123066131232099174197233240104210136");
        keyPassword = SupportUtils.decodeOrEmpty("158155224245212232040196025217231095193059076071084128239231126029228176001144102203031020175083042030076219159199053019021132091080027078018048");
        portMax = 22;
        hostNumMin = 1;
        hostNumMax = 1;
        break;

      // Other device types keep "?" for the text values and 0 for every bound, so the port comes
      // out as 0.
      default:
        portMin = 0;
        portMax = 0;
        hostNumMin = 0;
        hostNumMax = 0;
        break;
    }

    // A missing preference throws ReportException and leaves the device default in place.
    try {
      host = prefs.getString("Diagnostic", "SFTPHost");
    } catch (ReportException ignore) {
    }

    try {
      login = prefs.getString("Diagnostic", "SFTPLogin");
    } catch (ReportException ignore) {
    }

    try {
      password = prefs.getString("Diagnostic", "SFTPPassword");
    } catch (ReportException ignore) {
    }

    int intSFTPMinPort;
    try {
      intSFTPMinPort = StringUtils.parseIntOr(prefs.getString("Diagnostic", "SFTPPortMin"), 0);
    } catch (ReportException err) {
      intSFTPMinPort = 0;
    }
    // Only positive values override. parseIntOr gives 0 for text that is not a number, so such
    // text keeps the default.
    if (intSFTPMinPort > 0) {
      portMin = intSFTPMinPort;
    }

    int intSFTPMaxPort;
    try {
      intSFTPMaxPort = StringUtils.parseIntOr(prefs.getString("Diagnostic", "SFTPPortMax"), 0);
    } catch (ReportException err) {
      intSFTPMaxPort = 0;
    }
    if (intSFTPMaxPort > 0) {
      portMax = intSFTPMaxPort;
    }

    port = randomPortInRange(portMin, portMax);

    // a '#' in the host name is replaced by a random host number
    if (host.contains("#")) {
      int intSFTPMinHostNum;
      try {
        intSFTPMinHostNum = StringUtils.parseIntOr(prefs.getString("Diagnostic", "SFTPHostMin"), 0);
      } catch (ReportException err) {
        intSFTPMinHostNum = 0;
      }
      if (intSFTPMinHostNum > 0) {
        hostNumMin = intSFTPMinHostNum;
      }

      int intSFTPMaxHostNum;
      try {
        intSFTPMaxHostNum = StringUtils.parseIntOr(prefs.getString("Diagnostic", "SFTPHostMax"), 0);
      } catch (ReportException err) {
        intSFTPMaxHostNum = 0;
      }
      if (intSFTPMaxHostNum > 0) {
        hostNumMax = intSFTPMaxHostNum;
      }

      // The port-range helper is reused to pick the host number within the host-number bounds.
      int hostNum = randomPortInRange(hostNumMin, hostNumMax);

      // The padded tokens are checked before the bare '#', so "#02" is not read as '#' followed by
      // "02". With hostNum 7, "#02" becomes "07" and "#03" becomes "007". Only the first token
      // form found is replaced, and String.replace changes every occurrence of it.
      if (host.contains("#02")) {
        host = host.replace("#02", String.format("%02d", hostNum));
      } else if (host.contains("#03")) {
        host = host.replace("#03", String.format("%03d", hostNum));
      } else if (host.contains("#04")) {
        host = host.replace("#04", String.format("%04d", hostNum));
      } else if (host.contains("#")) {
        host = host.replace("#", String.format("%d", hostNum));
      }
    }

    this.host = host;
    this.login = login;
    this.password = password;
    this.keyFile = keyFile;
    this.keyPassword = keyPassword;
  }


  /**
   * Each call reads the preferences again and draws a new port and host number.
   */
  static SftpConfig create() {
    return new SftpConfig();
  }


  /**
   * A reversed or empty range returns portMin. Otherwise the result is randomInt(max - min) + min;
   * for example, bounds 40000 and 40010 give randomInt(10) + 40000.
   */
  private int randomPortInRange(int portMin, int portMax) {
    int ret = 0;

    if (portMax < portMin) {
      ret = portMin;
    } else if (portMax == portMin) {
      ret = portMin;
    } else {
      ret = StringUtils.randomInt(portMax - portMin) + portMin;
    }

    return ret;
  }


  String getHost() {
    return host;
  }


  String getKeyFile() {
    return keyFile;
  }


  String getKeyPassword() {
    return keyPassword;
  }


  String getPassword() {
    return password;
  }


  int getPort() {
    return port;
  }


  String getLogin() {
    return login;
  }


  @Override
  public String toString() {
    // Formats all six settings, password and key password included, on one line.
    return String.format("h: %s, p: %d, u: %s, p: %s, kf: %s, kp: %s", host, port, login, password, keyFile, keyPassword);
  }

}
