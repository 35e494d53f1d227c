package elbevik;

import app.report.SettingsStore;
import params.ParamDef;
import params.ParamDefs;
import params.ParamsBase;

/**
 * Settings page for the ElbeVik card terminal; the ids given here are the keys ElbeVikTerminal reads
 * back from the settings store.
 */
class ElbeVikServiceInfo extends ParamsBase  {
	ElbeVikServiceInfo(SettingsStore settings) {
		super(settings);
	}

	@Override
	public String getSection() {
		return "CPElbeVikService";
	}

	@Override
	public String getName() {
		return "ElbeVik (terminal Vx510 lub iCT220)";
	}

	@Override
	public String getDescription() {
		return "Serwis kart płatniczych ElbeVik (terminal płatniczy Verifone Vx510 lub Ingenico iCT220).";
	}

	@Override
	protected void defineParams() {
		params.add(ParamDefs.createIntRange("PT_RS232ConnectString", ParamDef.Type2.vt_StringPort,
				"RS232 - port", "", 0, 0));
		// Timeout is entered in seconds, 1 to 180, default 60; the terminal multiplies it by 1000
		// for the port.
		params.add(ParamDefs.createIntRange("PT_TimeoutSec", ParamDef.Type2.vt_Integer,
				"Timeout komunikacji", "60", 1, 180));
	}
}
