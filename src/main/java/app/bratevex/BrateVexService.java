/*
 * Declares the single editable setting, the service address, under its own settings section; the
 * processor reads the same key when it is built, so the two key strings must stay identical.
 */
package app.bratevex;

import app.report.SettingsStore;
import params.ParamDef;
import params.ParamDefs;
import params.ParamsBase;

class BrateVexService extends ParamsBase {
  BrateVexService(SettingsStore services) {
    super(services);
  }

  @Override
  public String getSection() {
    return "ESBrateVexService";
  }

  @Override
  public String getName() {
    return "Hop&Shop";
  }

  @Override
  public String getDescription() {
    return "Magazyn dokument\u00f3w systemu Hop&Shop";
  }

  @Override
  protected void defineParams() {
    ParamDef def;
    def = ParamDefs.createIntRange("Bratevex_Address", ParamDef.Type2.vt_String,
        "Adres us\u0142ugi", "https://storage.example",
        0, 0);
    params.add(def);
  }
}
