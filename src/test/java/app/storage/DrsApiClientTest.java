/*
 * Runs DrsApiClient against DrsServerStub, which expects location SKLEP-1 and PIN 4321. The
 * registered helper keeps the required order: register, store token and crypto key through
 * TokenStore in a temporary folder, read them back into the client, set the mcuid, then confirm;
 * every later call depends on these credentials. Tests then read EANs and coupons, issue a coupon
 * and read its value, check that an expired token is due for renewal, and check how a wrong PIN
 * and a blocked server are reported.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import app.rpc.ApiException;
import app.rpc.Pairing;
import io.printer.connection.Loggers;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.drs.DrsServerStub;

/**
 * The DRS deposit-return client against a stand-in of its server: the till registers with its
 * location and PIN, keeps the token and key it got in the token store (the key DES-encrypted on
 * disk), confirms with them (every later body is AES-encrypted with that key), reads the EAN
 * list, takes a batch of coupon numbers, issues one and reads its value back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DrsApiClientTest {

    /**
     * The rule gives each test its own empty folder, so no token from an earlier test is read.
     */
    @Rule
    public TemporaryFolder tokens = new TemporaryFolder();

    /**
     * Every client gets the same location, vendor, model and ids; only the PIN varies, so the
     * wrong-PIN case differs from the working one in that alone.
     */
    private static DrsApiClient client(DrsServerStub server, String pin) {
        return new DrsApiClient(Loggers.createConsole(), null, server.getUrl(), "SKLEP-1", pin,
                DrsApiClient.Vendor.INSFT, DrsApiClient.PosModel.mPos, "UN-77", "7.0");
    }

    private static DrsApiClient registered(DrsServerStub server, String tokenDir) throws Exception {
        DrsApiClient client = client(server, "4321");
        DrsResponse registration = client.register();
        // The credentials go through the token store and are read back rather than handed straight
        // to the client, so saving and reading them is exercised on the way.
        TokenStore.saveCredentials(tokenDir, registration.getString("token"), registration.getString("crypto_key"));
        client.setCredentials(TokenStore.readToken(tokenDir), TokenStore.readCryptoKey(tokenDir));
        // The mcuid from the registration reply is set before confirmRegistration.
        client.setMcuId(registration.getString("mcuid"));
        client.confirmRegistration();
        return client;
    }

    @Test
    public void registeredTillTakesCouponsIssuesOneAndReadsItsValue() throws Exception {
        try (DrsServerStub server = new DrsServerStub("SKLEP-1", "4321")) {
            DrsApiClient client = registered(server, tokens.getRoot().getAbsolutePath() + "/");
            assertTrue(server.isConfirmed());
            assertEquals(0, client.listEans(null, null, 1, 100).getArray("eans").length());

            JSONArray coupons = client.listCoupons(2).getArray("coupons");
            assertEquals(2, coupons.length());
            String couponId = coupons.getString(0);

            // The coupon is issued with value 150 and read back below as 1.50, so the amount is in
            // hundredths; the EAN entry's numbers 2 and 1 are passed as they stand.
            client.issueCoupon(couponId, 150, 1765700000L, new DrsApiClient.EanEntry[] {
                    new DrsApiClient.EanEntry("5901234123457", 2, 1) });
            Pairing coupon = TokenStore.parseCoupon(client.getCouponValue(couponId).getBody());
            assertEquals(couponId, coupon.getCode());
            assertEquals("1.50", coupon.getPrice().format("0.00"));
        }
    }

    @Test
    public void expiredTokenWithAUrlSafePayloadIsDueForRenewal() {
        // payload {"sub":"??","exp":1700000000} in base64url, as tokens carry it
        String token = "eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiI_PyIsImV4cCI6MTcwMDAwMDAwMH0.c2ln";
        // Fewer than two days left counts here as due for renewal; the second argument is null.
        assertTrue(TokenStore.getTokenDaysLeft(token, null) < 2);
    }

    @Test
    public void wrongPinIsARefusalAndABlockedServerIsReportedAsBlocked() throws Exception {
        try (DrsServerStub server = new DrsServerStub("SKLEP-1", "4321")) {
            try {
                client(server, "0000").register();
                fail("registration with a wrong PIN went through");
            } catch (ApiException e) {
                // A wrong PIN is reported as a PROTOCOL error, not as a blocked server.
                assertEquals(ApiException.ErrorKind.PROTOCOL, e.getErrorType());
            }

            DrsApiClient client = registered(server, tokens.getRoot().getAbsolutePath() + "/");
            // Blocking starts only after a successful registration, so the failure below comes
            // from the block and not from missing credentials.
            server.setBlocked(true);
            try {
                client.listCoupons(1);
                fail("a blocked server gave coupons");
            } catch (Exception e) {
                // Catching Exception and then checking the type turns any other exception into a
                // failed assertion instead of letting it escape.
                assertTrue(e instanceof ApiException);
                assertEquals(ApiException.ErrorKind.DRS_BLOCKED, ((ApiException) e).getErrorType());
            }
        }
    }
}
