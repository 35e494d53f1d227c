/*
 * Carries up to five string identifiers for authentication. The constructor chosen decides which
 * of two groups is filled: either type and id, or user, workstation and shop.
 */
package pl.com.galnolix.pcksef.shared.client.request;

public class RequestMessageAuthToken {
    private String type;
    private String id;
    private String userId;
    private String workstationId;
    private String shopId;

    /**
     * Leaves all five fields null until the setters fill them.
     */
    public RequestMessageAuthToken() {
    }

    /**
     * Fills only type and id; userId, workstationId and shopId stay null.
     */
    public RequestMessageAuthToken(String type, String id) {
        this.type = type;
        this.id = id;
    }

    /**
     * Fills only the user, workstation and shop ids; type and id stay null, so both groups are set
     * together only by calling setters as well.
     */
    public RequestMessageAuthToken(String userId, String workstationId, String shopId) {
        this.userId = userId;
        this.workstationId = workstationId;
        this.shopId = shopId;
    }

    public String getId() {
        return this.id;
    }

    public String getShopId() {
        return this.shopId;
    }

    public String getType() {
        return this.type;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getWorkstationId() {
        return this.workstationId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setWorkstationId(String workstationId) {
        this.workstationId = workstationId;
    }
}
