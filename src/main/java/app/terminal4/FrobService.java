/*
 * Declares the settings for the terminal card-payment service: its settings section, its display
 * name and description, and four connection parameters registered in defineParams.
 */
package app.terminal4;

import app.report.SettingsStore;
import params.ParamDef;
import params.ParamDefs;
import params.ParamsBase;

class FrobService extends ParamsBase {

	FrobService(SettingsStore cfg) {
		super(cfg);
	}

	@Override
	public String getSection() {
		return "CPFROBService";
	}

	@Override
	public String getName() {
		return "ECR-EFT v. 1.6/1.7 (protokół uniwersalny)";
	}

	@Override
	public String getDescription() {
		return "Serwis kart płatniczych (protokół ECR-EFT).";
	}

	@Override
	protected void defineParams() {
		// An indexed choice between the two listed connection kinds, defaulting to index 0, the
		// RS232 entry.
		ParamDef p = ParamDefs.createIndexed("FROB_TypeConnection", ParamDef.Type2.vt_StringList, "Rodzaj połączenia",
				0, new String[] { "RS232", "Ethernet" });
		params.add(p);
		p = ParamDefs.createIntRange("FROB_ConnectStringRS232", ParamDef.Type2.vt_StringPort, "RS232 - port", "", 0, 0);
		params.add(p);
		p = ParamDefs.createIntRange("FROB_ConnectStringEthernetIP", ParamDef.Type2.vt_String, "Ethernet - IP terminala", "192.168.0.100",
				0, 0);
		params.add(p);
		// Port accepted in the range 0 to 9999, defaulting to 5050.
		p = ParamDefs.createIntRange("FROB_ConnectStringEthernetPort", ParamDef.Type2.vt_Integer, "Ethernet - port terminala", "5050",
				0, 9999);
		params.add(p);
	}

}
