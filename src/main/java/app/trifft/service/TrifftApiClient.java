/*
 * Calls four endpoints and wraps their JSON replies in model responses: coupons and member data
 * for a card, venue data, and posting an order as a transaction. Each method fills a relative path
 * with its argument and sends it through a single TrifftClient with the API key. Any exception is
 * logged at warning level with its message and then rethrown unchanged. The app id and postpone
 * timeout go only into the TrifftClient built in the constructor.
 */
package app.trifft.service;

import java.util.logging.Level;

import org.json.JSONException;

import io.printer.connection.AppLogger;
import model.CouponsResponse;
import model.MemberResponse;
import model.Order;
import model.StatusResponse;
import model.VenueResponse;

public class TrifftApiClient {

    private TrifftClient client;
    private String appId;
    private String apiKey;
    private AppLogger logger;
    /**
     * Each %s is replaced by the method argument. For example, getCoupons("123") requests
     * card/123/coupons, and getMember("123") requests card/123/member.
     */
    private final String couponsPath = "card/%s/coupons";
    private final String memberPath = "card/%s/member";
    private final String venuePath = "venue/%s";
    private final String transactionPath = "transaction";

    public TrifftApiClient(AppLogger logger, String appId, String apiKey, int postponeTimeout) {
        this.logger = logger;
        client = new TrifftClient(logger, appId, postponeTimeout);
        this.appId = appId;
        this.apiKey = apiKey;
    }

    public CouponsResponse getCoupons(String device) throws JSONException {
        try {
            TrifftClient.Response response = client.request(TrifftClient.HttpMethod.GET, String.format(couponsPath, device), null, apiKey);
            // The coupon and member responses receive the HTTP status code and the requested card
            // id along with the body. The venue and transaction responses receive only the body.
            return new CouponsResponse(response.getStatusCode(), response.toJson(), device);
        } catch (Exception ex) {
            logger.log(Level.WARNING, ex.getMessage());
            throw ex;
        }
    }

    public MemberResponse getMember(String cardLookupService) {
        try {
            TrifftClient.Response response = client.request(TrifftClient.HttpMethod.GET, String.format(memberPath, cardLookupService), null, apiKey);
            return new MemberResponse(response.getStatusCode(), response.toJson(), cardLookupService);
        } catch (Exception ex) {
            logger.log(Level.WARNING, ex.getMessage());
            throw ex;
        }
    }

    public VenueResponse getVenue(String inventoryService) throws JSONException {
        try {
            TrifftClient.Response response = client.request(TrifftClient.HttpMethod.GET, String.format(venuePath, inventoryService), null, apiKey);
            return new VenueResponse(response.toJson());
        } catch (Exception ex) {
            logger.log(Level.WARNING, ex.getMessage());
            throw ex;
        }
    }

    public StatusResponse postTransaction(Order billing) throws JSONException {
        try {
            // The request body is the order's own JSON. This is the only POST, and it is the only
            // call whose path takes no argument.
            TrifftClient.Response response = client.request(TrifftClient.HttpMethod.POST, transactionPath, billing.toJson(), apiKey);
            return new StatusResponse(response.toJson());
        } catch (Exception ex) {
            logger.log(Level.WARNING, ex.getMessage());
            throw ex;
        }
    }

}
