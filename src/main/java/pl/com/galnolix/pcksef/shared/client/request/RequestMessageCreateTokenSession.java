/*
 * Request for creating a session, extending RequestHeader with four strings: identifier,
 * signXmlSession, token and type. Having no constructor, every field stays null until its setter
 * runs.
 */
package pl.com.galnolix.pcksef.shared.client.request;

public class RequestMessageCreateTokenSession extends RequestHeader {
    private String identifier;
    private String signXmlSession;
    private String token;
    private String type;

    public String getIdentifier() {
        return this.identifier;
    }

    public String getSignXmlSession() {
        return this.signXmlSession;
    }

    public String getToken() {
        return this.token;
    }

    public String getType() {
        return this.type;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setSignXmlSession(String signXmlSession) {
        this.signXmlSession = signXmlSession;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setType(String type) {
        this.type = type;
    }
}
