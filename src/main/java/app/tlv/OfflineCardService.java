/*
 * Parameter source whose section, name and description are fixed strings; it defines no parameters
 * and passes its SettingsStore to ParamsBase.
 */
package app.tlv;

import app.report.SettingsStore;
import params.ParamsBase;

class OfflineCardService extends ParamsBase {
  
  OfflineCardService(SettingsStore db) {
    super(db);
  }

  @Override
  public String getSection() {
    return "Spoof";
  }

  @Override
  public String getName() {
    return "Brak";
  }

  @Override
  public String getDescription() {
    return "Serwis kart płatniczych offline.";
  }

  @Override
  protected void defineParams() {
    //nothing to do in offline service
  }
  
}
