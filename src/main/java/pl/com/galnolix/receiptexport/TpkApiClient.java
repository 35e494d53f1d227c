/*
 * Handles all HTTP traffic with the export service. Registration, manual or background, obtains a
 * token, crypto key and mcuid and stores them. Every other call authenticates with that token and
 * sends its body AES-encrypted with that key, then decrypts the reply. sendRequest builds the URL,
 * logs and writes the body, records the status, re-registers once on 496 or 497, and reads the
 * reply body for 200, 201 and 400. It returns null on an I/O failure. The operations build
 * payloads, call sendRequest and persist results, and constructing the client may itself register.
 */
package pl.com.galnolix.receiptexport;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.AppContext;
import datetime.DateUtils;
import app.db.DatabaseException;
import app.db.PosDatabase;
import io.printer.connection.AppLogger;
import app.receipt.Receipt;
import app.resources.ResourceIds2;
import app.report.ReportException;
import app.report.SettingsStore;
import fiscal.text.StringUtils;

class TpkApiClient {

    AppLogger logger;
    SettingsStore settings;
    /**
     * Guards the re-registration in sendRequest: register and autoRegister call sendRequest
     * themselves, so without this flag a nested request that also got 496/497 would start another
     * registration.
     */
    private boolean retried = false;

    /**
     * Construction can perform network requests, because startRegistration runs from here.
     */
    TpkApiClient(AppLogger logger) {

        this.logger = logger;
        settings= AppContext.getSession().getSettings();
        startRegistration();
    }

    private void startRegistration() {

        int tokenTimeLeft = ExportUtils.getTokenTimeLeft();

        // Registration runs only when getTokenTimeLeft reports 30 or less.
        if (tokenTimeLeft <= 30) {

            try {

                logger.log(Level.INFO, AppContext.getContext().getResources().getString(ResourceIds2.tokenExpiringSoon, tokenTimeLeft));

                // Boolean.parseBoolean gives false for null or any text other than "true"
                // (ignoring case), so a missing setting leads to the manual register path. The
                // message register returns is discarded here.
                boolean autoRegister = Boolean.parseBoolean(ExportUtils.readTpkSetting("AutoRegistration"));

                if (autoRegister) {
                    autoRegister();
                } else {
                    register();
                }

            } catch (Exception e) {

                logger.logWithCause(Level.SEVERE, e.getMessage(), e);
            }
        }
    }

    /**
     * Replaces the quoted string values of "token" and "crypto_key" with "[...]" and re-indents
     * the result by 2. Example: {"token":"abc"} becomes {"token": "[...]"}. On any failure the
     * input is returned unchanged.
     */
    private static String maskSensitive(String jsonBody) {
        try {
            String s = jsonBody;

            if (s.toLowerCase().contains("\"token\":")) {
                s = s.replaceAll("\"token\":\\s*\"[^\"]*\"", "\"token\": \"[...]\"");
            }

            if (s.toLowerCase().contains("\"crypto_key\":")) {
                s = s.replaceAll("\"crypto_key\":\\s*\"[^\"]*\"", "\"crypto_key\": \"[...]\"");
            }

            return new org.json.JSONObject(s).toString(2);

        } catch (Exception e) {
            return jsonBody;
        }
    }

    /**
     * Holds the status code and the reply body, which sendRequest has already decrypted for
     * non-registration actions.
     */
    static class ApiResponse {

        private int code;
        private String body;

        ApiResponse(int code, String body) {
            this.code = code;
            this.body = body;
        }

        /**
         * A body that is not JSON, such as the empty body of an unread reply, yields an empty
         * object instead of an exception.
         */
        public JSONObject toJson() {
            try {
                return new JSONObject(body);
            } catch (Exception e) {
                return new JSONObject();
            }
        }

        public String getBody() {
            return body;
        }

        public int getCode() {
            return code;
        }
    }

    enum HttpMethod {
        POST,
        PATCH,
    }

    enum ApiAction {
        registration,
        authconfirm,
        sendReceipts,
        scheduledTask,
        sendDiagnostic,
        autoRegistration
    }

    /**
     * Returns null only on IOException; a JSONException thrown while parsing the reply propagates.
     * jsonBody must be a JSONObject or JSONArray, or the cast in the logging step fails.
     */
    private ApiResponse sendRequest(HttpMethod method, ApiAction action, Object jsonBody, boolean auth) throws JSONException {

        HttpURLConnection httpCon;
        ApiResponse response = null;

        // The base address comes from the TPK/Api setting and falls back to a built-in default;
        // the action path is appended to it.
        String url = settings.readStringOr("TPK", "Api", "https://apd-api-r1.service.example");

        try {

            // The switch covers all six ApiAction values, so action_ is never left empty for them.
            String action_ = "";

            switch (action) {
                case registration:
                    action_ = "/apd/v1/auth/registration";
                    break;
                case autoRegistration:
                    action_ = "/apd/v1/auth/background_registration";
                    break;
                case authconfirm:
                    action_ = "/apd/v1/auth/confirm";
                    break;
                case sendReceipts:
                    action_ = "/apd/v1/receipts/send_receipt";
                    break;
                case scheduledTask:
                    action_ = "/apd/v1/receipts/schedule";
                    break;
                case sendDiagnostic:
                    action_ = "/apd/v1/pos/diagnostic";
                    break;
            }

            url += action_;

            URL u = new URL(url);

            logger.log(Level.FINEST, "-> " + method + " " + action_);

            if (jsonBody instanceof JSONArray) {

                int l = ((JSONArray) jsonBody).length();

                // Example: an array of 49 receipts is logged in full, while 50 or more are logged
                // only by their count.
                if (l >= 50) {

                    String message = AppContext.getContext().getResources().getString(ResourceIds2.requestTooLargeToLog, l);
                    logger.log(Level.FINEST, message);

                } else {
                    logger.log(Level.FINEST, ((JSONArray) jsonBody).toString(2));
                }

            } else {
                logger.log(Level.FINEST, ((JSONObject) jsonBody).toString(2));
            }

            httpCon = (HttpURLConnection) u.openConnection();
            // Both limits are in milliseconds; a timeout is an IOException, so it ends in the null
            // return.
            httpCon.setConnectTimeout(3000);
            httpCon.setReadTimeout(5000);
            httpCon.setDoInput(true);
            httpCon.setDoOutput(true);
            httpCon.setRequestProperty("Content-Type", "application/json; utf-8");
            httpCon.setRequestProperty("Accept", "application/json");
            httpCon.setRequestProperty("User-Agent", "mPos");

            // Registration calls pass false because no token exists yet; all other callers in this
            // class pass true.
            if (auth) {

                String tokenScrambled = ExportUtils.readFileText(ExportUtils.getDataDir(), "tpk_token.dat");
                String token = ExportUtils.unscramble(tokenScrambled);
                httpCon.setRequestProperty("Authorization", "Bearer " + token);
            }

            // Registration bodies go out as plain JSON, written only after connect.
            if (action == ApiAction.registration || action == ApiAction.autoRegistration) {

                String bodyString = jsonBody.toString();
                httpCon.setRequestMethod(method.toString());
                httpCon.connect();

                DataOutputStream os = new DataOutputStream(httpCon.getOutputStream());

                if (bodyString != null) {
                    os.write(bodyString.getBytes("UTF-8"));
                    os.flush();
                    os.close();
                }

            } else {

                // These replace the JSON headers set above, because the body sent below is
                // encrypted text.
                httpCon.setRequestProperty("Content-Type", "application/text");
                httpCon.setRequestProperty("Accept", "application/text");

                String bodyString = jsonBody.toString();
                // encryptAes receives the key text as read, while decryption below first converts
                // the same file's contents with hexToBytes.
                String cryptoKey = ExportUtils.readFileText(ExportUtils.getDataDir(), "tpk_cryptokey.dat");
                bodyString = ExportUtils.encryptAes(bodyString, cryptoKey);
                httpCon.setRequestMethod(method.toString());
                httpCon.connect();

                DataOutputStream os = new DataOutputStream(httpCon.getOutputStream());

                if (bodyString != null) {
                    os.write(bodyString.getBytes("UTF-8"));
                    os.flush();
                    os.close();
                }
            }

            // getResponseCode blocks until the status line arrives.
            int code = httpCon.getResponseCode();

            // Records the time, code and message of this call; the IOException branch records an
            // empty code with the error text.
            NielsenInfoActivity.setLastResult(DateUtils.now(), String.valueOf(code), httpCon.getResponseMessage());

            // 496/497: register again once; the flag keeps the nested requests from retrying
            if (code == 496 || code == 497) {
                if (retried == false) {

                    retried = true;

                    try {

                        if (Boolean.parseBoolean(ExportUtils.readTpkSetting("AutoRegistration"))) {
                            autoRegister();
                        } else {
                            register();
                        }

                    } catch (Exception e) {
                        retried = false;
                        logger.logWithCause(Level.SEVERE, e.getMessage(), e);
                    }
                }
                // Reset after every 496/497 reply, including one seen by a nested request, so a
                // later top-level request can register again. The original request is not
                // repeated; its 496 or 497 code is still returned to the caller.
                retried = false;
            }

            String responseBody = "";

            // Other codes, 202 and 500 included, leave the body empty.
            if ((code == 200) || (code == 201) || (code == 400)) {

                InputStream inputStream = null;

                try {
                    // getInputStream throws for an error status such as 400, so the error stream
                    // is tried next.
                    inputStream = httpCon.getInputStream();
                } catch (Exception e) {
                    try {
                        inputStream = httpCon.getErrorStream();
                    } catch (Exception ee) {
                        String message = AppContext.getContext().getResources().getString(ResourceIds2.requestFailed);
                        logger.log(Level.WARNING, message + inputStream);
                        inputStream = null;
                    }
                }

                if (inputStream != null) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                    String responseLine;
                    // Lines are joined without separators.
                    while ((responseLine = in.readLine()) != null) {
                        responseBody += responseLine;
                    }
                    in.close();
                }
            }

            httpCon.disconnect();

            // Every reply to a non-registration action is decrypted, whatever its status code.
            if (action != ApiAction.registration && action != ApiAction.autoRegistration) {
                String key = ExportUtils.readFileText(ExportUtils.getDataDir(), "tpk_cryptokey.dat");
                responseBody = ExportUtils.decryptAes(responseBody, StringUtils.hexToBytes(key));
            }

            response = new ApiResponse(code, responseBody);

            logger.log(Level.FINEST, "<- [" + response.getCode() + "]");

            // An unparsable body here throws JSONException, which escapes sendRequest because only
            // IOException is caught.
            if ((responseBody.length() > 0) & ((code == 200) || (code == 202) || (code == 201))) {

                JSONObject obj = new JSONObject(responseBody);

                String sensitive = obj.toString(2);

                logger.log(Level.FINEST, maskSensitive(sensitive));
            }

        } catch (IOException e) {

            NielsenInfoActivity.setLastResult(DateUtils.now(), "", e.getMessage());

            logger.logWithCause(Level.SEVERE, AppContext.getContext().getString(ResourceIds2.connectionError), e);
            return null;

        }
        return response;
    }

    /**
     * Example body: {"queuedReceipts": 3, "communicationTimeout": false}. Returns settings parsed
     * from a 200 or 201 reply; otherwise it logs and returns null.
     */
    ExportSettings sendScheduledTask(int queuedReceipts, boolean communicationTimeOut) throws JSONException {

        JSONObject jsonBody = new JSONObject();
        jsonBody.put("queuedReceipts", queuedReceipts);
        jsonBody.put("communicationTimeout", communicationTimeOut);

        ApiResponse response = sendRequest(HttpMethod.POST, ApiAction.scheduledTask, jsonBody, true);

        if (response == null) {

            String message = AppContext.getContext().getResources().getString(ResourceIds2.noServerResponse);

            logger.log(Level.SEVERE, message);
            return null;

        } else if (response.getCode() == 200 || response.getCode() == 201) {

            return new ExportSettings(response.toJson());

        } else {

            logger.log(Level.WARNING, response.getCode() + ": " + response.getBody());
            return null;
        }
    }

    /**
     * Background registration sends the vendor payload without a token. On 200 or 201 it stores
     * the credentials, the mcuid and the location data, and marks the device enabled and
     * registered. Every failure is only logged; nothing is thrown or returned.
     */
    void autoRegister() {

        VendorPayload vendorJson = new VendorPayload();

        ApiResponse response = null;

        try {

            response = sendRequest(HttpMethod.POST, ApiAction.autoRegistration, vendorJson.toJson(), false);

        } catch (Exception e) {
            String message = AppContext.getContext().getResources().getString(ResourceIds2.requestFailed);
            logger.log(Level.SEVERE, message + e.getMessage());
        }

        try {

            // A missing response and a failure code are both turned into a RegistrationException
            // only for its message, which is logged rather than thrown.
            if (response == null) {

                RegistrationException e = new RegistrationException(777);
                logger.log(Level.SEVERE, e.getMessage());
                return;

            } else if (response.getCode() != 200 && response.getCode() != 201) {

                RegistrationException e = new RegistrationException(response.getCode());
                logger.log(Level.SEVERE, e.getMessage());
                return;
            }

            RegistrationResponse respObj = new RegistrationResponse(response.toJson());

            // The credentials are saved first, so later encrypted requests have them even if a
            // database write below fails.
            ExportUtils.saveCredentials(respObj.getToken(), respObj.getCryptoKey());

            ExportUtils.saveMcuid(respObj.getMcuid());

            String fullName = respObj.getLocationData().getFullName();
            String shortName = respObj.getLocationData().getShortName();
            int locationId = respObj.getLocationData().getId();
            String street = respObj.getLocationData().getAddress().getStreet();
            String building = respObj.getLocationData().getAddress().getBuilding();
            String local = respObj.getLocationData().getAddress().getLocal();
            String city = respObj.getLocationData().getAddress().getCity();
            String postalCode = respObj.getLocationData().getAddress().getPostalCode();
            String postOffice = respObj.getLocationData().getAddress().getPostOffice();

            PosDatabase pdb = AppContext.getSession().getDatabase();
            pdb.writeTriple("TPK", "FullName", fullName);
            pdb.writeTriple("TPK", "ShortName", shortName);

            pdb.writeTriple("TPK", "Street", street);
            pdb.writeTriple("TPK", "Building", building);
            pdb.writeTriple("TPK", "Local", local);
            pdb.writeTriple("TPK", "City", city);
            pdb.writeTriple("TPK", "PostalCode", postalCode);
            pdb.writeTriple("TPK", "PostOffice", postOffice);

            // Unlike the other fields, LocationId goes to the settings store rather than the
            // database.
            settings.writeString("TPK", "LocationId", String.valueOf(locationId));

            // This makes token renewal in startRegistration and the 496/497 path pick autoRegister
            // next time.
            pdb.writeTriple("TPK", "AutoRegistration", "true");

            SettingsStore ini = AppContext.getSession().getSettings();
            ini.writeBoolean("TPK", "Enabled", true);

            // A failure to save Registered or RegistrationDate is logged as a warning only.
            try {

                ini.writeBoolean("TPK", "Registered", true);
                ini.writeString("TPK", "RegistrationDate", DateUtils.now().format("yyyy-MM-dd HH:mm:ss"));
                ini.flush();

            } catch (Exception ex) {
                String message = AppContext.getContext().getResources().getString(ResourceIds2.settingsSaveFailed);
                logger.log(Level.WARNING, message);
            }

            logger.log(Level.INFO, "Urządzenie zostało zarejestrowane w procesie autorejestracji z następującymi danymi: \n"
                    + fullName + "\n" + street + " " + building
                    + (local.isEmpty() ? "" : "/" + local) + "\n" + postalCode + " " + city);

        } catch (Throwable e) {

            logger.log(Level.SEVERE, "Wyjątek: " + e.getMessage());
        }
    }

    /**
     * Rejestracja urządzenia w usłudze TPK
     */
    String register() {

        // Registration happens in two steps. An unauthenticated registration request returns the
        // token, crypto key and mcuid, which are stored. A PATCH confirm request then
        // authenticates and encrypts with them, and its reply carries the shop data that is
        // written to the database. The returned text is the shop data on success, the
        // RegistrationException message on a failure code, or a generic failure message otherwise.
        MpCredentials credJson = new MpCredentials();

        ApiResponse response = null;
        try {
            response = sendRequest(HttpMethod.POST, ApiAction.registration, credJson.toJson(), false);

        } catch (Exception e) {

            String message = AppContext.getContext().getResources().getString(ResourceIds2.requestFailed);
            logger.log(Level.SEVERE, message + e.getMessage());

        }
        try {

            if (response == null) {

                // Thrown here and caught below, where its message becomes the return value.
                throw (new RegistrationException(777));

            } else if (response.getCode() != 200 && response.getCode() != 201) {

                throw (new RegistrationException(response.getCode()));
            }

            AuthToken respObj = new AuthToken(response.toJson());

            // Must precede the confirm request, because sendRequest reads the token and key from
            // these files.
            ExportUtils.saveCredentials(respObj.getToken(), respObj.getCryptoKey());

            ExportUtils.saveMcuid(respObj.getMcuid());

            DeviceRegistration reqObj = new DeviceRegistration();

            response = sendRequest(HttpMethod.PATCH, ApiAction.authconfirm, reqObj.toJson(), true);

            if (response != null) {

                if (response.getCode() != 200 && response.getCode() != 201) {

                    throw (new RegistrationException(response.getCode()));
                }
            }

            // A null confirm response is not treated as an error; it falls through to the generic
            // failure message.
            if (response != null) {

                CompanyInfo repObj = new CompanyInfo(response.toJson());

                String fullName = repObj.getFullName();
                String shortName = repObj.getShortName();
                String street = repObj.getAddress().getStreet();
                String building = repObj.getAddress().getBuilding();
                String local = repObj.getAddress().getLocal();
                String city = repObj.getAddress().getCity();
                String postalCode = repObj.getAddress().getPostalCode();
                String postOffice = repObj.getAddress().getPostOffice();

                PosDatabase pdb = AppContext.getSession().getDatabase();
                pdb.writeTriple("TPK", "FullName", fullName);
                pdb.writeTriple("TPK", "ShortName", shortName);
                pdb.writeTriple("TPK", "Street", street);
                pdb.writeTriple("TPK", "Building", building);
                pdb.writeTriple("TPK", "Local", local);
                pdb.writeTriple("TPK", "City", city);
                pdb.writeTriple("TPK", "PostalCode", postalCode);
                pdb.writeTriple("TPK", "PostOffice", postOffice);

                // Makes later renewals in startRegistration and the 496/497 path use register
                // again.
                pdb.writeTriple("TPK", "AutoRegistration", "false");
                SettingsStore ini = AppContext.getSession().getSettings();

                try {
                    ini.writeBoolean("TPK", "Registered", true);
                    ini.writeString("TPK", "RegistrationDate", DateUtils.now().format("yyyy-MM-dd HH:mm:ss"));
                    ini.flush();

                } catch (Exception ex) {
                    String message = AppContext.getContext().getResources().getString(ResourceIds2.settingsSaveFailed);
                    logger.log(Level.WARNING, message);
                }

                // Example: street "Main", building "5", local "" gives "Main 5"; with local "2" it
                // gives "Main 5/2".
                return "Sklep został zarejestrowany. Dane otrzymane z TPK:\n\n"
                        + fullName + "\n" + street + " " + building
                        + (local.isEmpty() ? "" : "/" + local) + "\n" + postalCode + " " + city;
            }

        } catch (RegistrationException e) {

            logger.log(Level.SEVERE, e.getMessage());
            return e.getMessage();

        } catch (Throwable e) {

            logger.log(Level.SEVERE, "TPK - wyjątek: " + e.getMessage());
        }
        return "Nie udało się pobrać / odczytać danych sklepu w serwisie Twój Pakiet Korzyści. Sprawdź log aplikacji w celu uzyskania szczegółów.";
    }

    /**
     * Builds a fresh payload and uploads it. Only a 200 reply whose body contains "true" stores
     * DiagnosticExportDate, which DiagnosticExportTask compares against its 24-hour limit. A 201
     * is accepted without storing the date, and other codes are logged. JSONException from
     * building the payload propagates.
     */
    void sendDiagnostics() throws JSONException {

        logger.log(Level.INFO, "-> Wysyłka danych diagnostycznych do Twój Pakiet Korzyści.");

        DiagnosticPayload diagnosticObj = new DiagnosticPayload();

        ApiResponse response = sendRequest(HttpMethod.POST, ApiAction.sendDiagnostic, diagnosticObj.toJson(), true);

        if (response == null) {

            String message = AppContext.getContext().getResources().getString(ResourceIds2.noServerResponse);

            logger.log(Level.SEVERE, message);

        } else if (response.getCode() == 200 || response.getCode() == 201) {

            if (response.getCode() == 200) {
                // A plain substring test on the decrypted body, so any occurrence of "true"
                // counts.
                if (response.getBody().contains("true")) {
                    AppContext.getSession().getDatabase().writeTriple("TPK", "DiagnosticExportDate", DateUtils.now().format("yyyy-MM-dd HH:mm:ss"));
                }
            }

        } else {

            logger.log(Level.WARNING, response.getCode() + ": " + response.getBody());
        }
    }

    /**
     * Converts each receipt with the two static ReceiptExporter calls, in list order, and sends
     * all of them in a single request.
     */
    boolean sendReceipts(ArrayList<Receipt> archiveReceiptList) throws DatabaseException, JSONException {

        logger.log(Level.INFO, "-> Wysyłka danych sprzedażowych do Twój Pakiet Korzyści.");

        JSONArray requestJsonArray = new JSONArray();

        for (int i = 0; i < archiveReceiptList.size(); i++) {

            ReceiptExporter.buildReceipt(archiveReceiptList.get(i));

            JSONObject obj = ReceiptExporter.buildExportJson();

            requestJsonArray.put(obj);
        }

        ApiResponse response = sendRequest(HttpMethod.POST, ApiAction.sendReceipts, requestJsonArray, true);

        if (response == null) {

            String message = AppContext.getContext().getResources().getString(ResourceIds2.noServerResponse);

            logger.log(Level.SEVERE, message);
            return false;

        } else if (response.getCode() == 200 || response.getCode() == 201) {

            PosDatabase pdb = AppContext.getSession().getDatabase();

            // Only a 200 reply whose body contains "true" marks the receipts, with updateRowFlag
            // set to 1 and setItemState set to 0 for each; a 201 leaves them unchanged.
            if (response.getCode() == 200) {

                if (response.getBody().contains("true")) {

                    for (int i = 0; i < archiveReceiptList.size(); i++) {

                        pdb.updateRowFlag(archiveReceiptList.get(i).getDecimals(), 1, false);
                        pdb.setItemState(archiveReceiptList.get(i).getDecimals(), 0, false);
                    }
                }
            }

        } else {

            logger.log(Level.SEVERE, response.getCode() + ": " + response.getBody());

            PosDatabase pdb = AppContext.getSession().getDatabase();

            // Only a 500 sets each receipt's state to 1; other error codes leave the stored state
            // untouched.
            if (response.getCode() == 500) {

                for (int i = 0; i < archiveReceiptList.size(); i++) {

                    pdb.setItemState(archiveReceiptList.get(i).getDecimals(), 1, false);
                }
            }
        }
        // true means a reply arrived, not that the upload succeeded; only a missing response
        // returns false.
        return true;
    }
}
