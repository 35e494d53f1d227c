package pl.com.galnolix.pcksef.shared.server.model.response;

/**
 * Reply with an invoice's UPO as XML (key upoXML); a JSON string is kept as the raw XML text.
 */
public class KsefContentGetUPO implements IKsefContent {
	private String upoXML;

	public String getUpoXML() {
		return upoXML;
	}

	public void setUpoXML(String upoXML) {
		this.upoXML = upoXML;
	}
}
