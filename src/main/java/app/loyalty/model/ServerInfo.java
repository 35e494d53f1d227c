/*
 * Reads server version, licence text and two flags from a server response; the flags come from
 * optional parameterItems children and are packed into a BooleanPair with the phone flag first.
 */
package app.loyalty.model;

import org.xml.sax.Attributes;

import json.JsonNode;

/**
 * Server information class.
 */
public class ServerInfo {

    private String serverVersion;
    private String licenseInfo;
    private BooleanPair parameters;

    public ServerInfo(String serverVersion, String licenseInfo, BooleanPair parameters){
        this.serverVersion = serverVersion;
        this.licenseInfo = licenseInfo;
        this.parameters = parameters;
    }

    static ServerInfo fromResponse(JsonNode response){
        String serverVersion = response.getString("serverVersion");
        String licenseInfo = response.getString("licenseInfo");
        // Defaults when a parameter is absent or unreadable: phone off, email on.
        boolean mobilePhone = false;
        boolean mobileEmail = true;

        if (response.hasChild("parameterItems")) {
            try {
                for (JsonNode jsonNode : response.getChild("parameterItems").getChildren()) {
                    Attributes xmlAttrs = jsonNode.getAttributes();
                    String parameterName = xmlAttrs.getValue("name");
                    String parameterValue = xmlAttrs.getValue("value");
                    if ((parameterName != null) && (parameterValue != null)) {
                        // Only the exact value "1" turns a flag on; any other value, such as
                        // "true", turns it off, and a later item with the same name overrides an
                        // earlier one.
                        if (parameterName.equals("KlientLojIdEmail")) mobileEmail = parameterValue.equals("1");
                        if (parameterName.equals("KlientLojIdPhone")) mobilePhone = parameterValue.equals("1");
                    }
                }
            } catch (Exception e) {
                // Any exception while scanning is printed and swallowed: flags already set keep
                // their values, the rest keep their defaults, and a ServerInfo is still returned.
                e.printStackTrace();
            }
        }
        return new ServerInfo(serverVersion, licenseInfo, new BooleanPair(mobilePhone, mobileEmail));
    }

    public String getLicenseInfo(){
        return this.licenseInfo;
    }

    public BooleanPair getParameters() {
        return this.parameters;
    }

    public String getServerVersion(){
        return this.serverVersion;
    }

}
