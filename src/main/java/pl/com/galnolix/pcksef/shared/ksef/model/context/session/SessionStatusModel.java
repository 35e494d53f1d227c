/*
 * Describes a session's state: a start date, an authentication method, a StatusModel, a
 * token-redeemed flag and two optional date strings about token refresh. Only the start date has
 * Date and epoch-millisecond conversions, through Utils.DataString2Date. The constructor sets
 * start date and method to empty strings, the status to a new StatusModel and the flag to false,
 * and leaves the two refresh strings null.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.context.session;

import java.util.Date;

import pl.com.galnolix.pcksef.shared.Utils;

public class SessionStatusModel {

    /**
     * AuthenticationMethod
     *
     *
     */
    private String authenticationMethod;

    /**
     * IsTokenRedeemed
     *
     *
     */
    private boolean isTokenRedeemed;

    /**
     * LastTokenRefreshDate
     *
     *
     */
    private String lastTokenRefreshDate;

    /**
     * RefreshTokenValidUntil
     *
     *
     */
    private String refreshTokenValidUntil;

    /**
     * StartDate
     *
     *
     */
    private String startDate;

    /**
     * Status
     *
     *
     */
    private StatusModel status;

    public SessionStatusModel() {
        setStartDate(""); // Default StartDate Value
        setAuthenticationMethod(""); // Default AuthenticationMethod Value
        setStatus(new StatusModel()); // Default Status Value
        // Setting false matches the field default. The pair isTokenRedeemed and setTokenRedeemed
        // forms the JavaBeans boolean property tokenRedeemed.
        setTokenRedeemed(false); // Default IsTokenRedeemed Value
    }

    public String getAuthenticationMethod() {
        return authenticationMethod;
    }

    public String getLastTokenRefreshDate() {
        return lastTokenRefreshDate;
    }

    public String getRefreshTokenValidUntil() {
        return refreshTokenValidUntil;
    }

    public String getStartDate() {
        return startDate;
    }

    public Date getStartDateAsDate() {
        return Utils.DataString2Date(getStartDate());
    }

    /**
     * Epoch milliseconds of getStartDateAsDate, recomputed on each call.
     */
    public long getStartDateAsLong() {
        return getStartDateAsDate().getTime();
    }

    public StatusModel getStatus() {
        return status;
    }

    public boolean isTokenRedeemed() {
        return isTokenRedeemed;
    }

    public void setAuthenticationMethod(String authenticationMethod) {
        this.authenticationMethod = authenticationMethod;
    }

    public void setLastTokenRefreshDate(String lastTokenRefreshDate) {
        this.lastTokenRefreshDate = lastTokenRefreshDate;
    }

    public void setRefreshTokenValidUntil(String refreshTokenValidUntil) {
        this.refreshTokenValidUntil = refreshTokenValidUntil;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setStatus(StatusModel status) {
        this.status = status;
    }

    public void setTokenRedeemed(boolean isTokenRedeemed) {
        this.isTokenRedeemed = isTokenRedeemed;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("StartDate: ");
        sb.append(getStartDate());
        sb.append("\n");

        sb.append("AuthenticationMethod: ");
        sb.append(getAuthenticationMethod());
        sb.append("\n");

        sb.append("Status: ");
        // The StatusModel is appended through its own toString, or as the text null if the status
        // was set to null.
        sb.append(getStatus());
        sb.append("\n");

        sb.append("IsTokenRedeemed: ");
        // Reads the field directly rather than calling isTokenRedeemed, which returns the same
        // value.
        sb.append(isTokenRedeemed);
        sb.append("\n");

        sb.append("LastTokenRefreshDate: ");
        // The two refresh strings are the only fields that stay null after construction, hence
        // these checks. A null value prints as nothing after its label.
        if (getLastTokenRefreshDate() != null) {
            sb.append(getLastTokenRefreshDate());
        }
        sb.append("\n");

        sb.append("RefreshTokenValidUntil:");
        if (getRefreshTokenValidUntil() != null) {
            sb.append(getRefreshTokenValidUntil());
        }
        sb.append("\n");

        return sb.toString();
    }
}
