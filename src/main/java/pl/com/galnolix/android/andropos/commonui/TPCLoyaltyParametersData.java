/*
 * Shows a preference dialog for editing and testing the connection settings of a loyalty service,
 * in either its default mode or the mode chosen by setParagonMode. When the dialog view is bound,
 * the eight text fields are looked up, filled by loadSettings from a preference namespace (and, in
 * Cloud connection mode, from the session database), partly locked by disableCloudFields, and then
 * watched for edits. The Test button reads the current field values on a background thread, pings
 * the service with the client matching the mode, and reports the outcome in a success or failure
 * dialog. On closing with OK, values are written back to the same namespace only if a field was
 * edited.
 */
package pl.com.galnolix.android.andropos.commonui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import app.http.HttpException;
import app.loyalty.model.LoyaltyKeys;
import app.loyalty.model.OnlineTransactionClient;
import app.loyalty.model.PaymentException;
import app.loyalty.model.PaymentResponse;
import app.loyalty.model.ResultCode;
import app.report.PrefStore;
import app.report.ReportException;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.ui.PrefsNamespace;
import app.util.AndroidUtils;
import app.xml.XmlHandlerFactory;
import decimal.Amounts;
import device2.DeviceTypeDetector;
import gateway.GatewayException;
import io.printer.connection.Loggers;
import obtaria.ObtaRiaClient;
import obtaria.ObtaRiaException;
import obtaria.PingResult;
import ui.progress.ProgressDialogReporter;

import java.net.SocketTimeoutException;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class TPCLoyaltyParametersData extends DialogPreference
{
    // Default cloud token key: fixed prefix followed by the last four characters of the account name.
    public static String deriveCloudKey(String account)
    {
        // Null or empty account names get the prefix alone, with no suffix appended.
        if (account == null || account.length() == 0) return "q>&fsk!MQaxa";

        String suffix;
        // Names of up to four characters are used whole. For example "AB" gives prefix + "AB",
        // while "ABCDEFG" takes substring(3) and gives prefix + "DEFG".
        if (account.length() <= 4) {
            suffix = account;
        } else {
            suffix = account.substring(account.length() - 4);
        }
        return "q>&fsk!MQaxa" + suffix;
    }

    /**
     * These fields stay null until onBindDialogView looks them up, so loadSettings,
     * disableCloudFields, the Test handler and onDialogClosed all rely on the dialog view having
     * been bound first.
     */
    private EditText address;
    private EditText posNumber;
    private EditText shopNumber;
    private EditText tokenInstId;
    private EditText tokenInstKey;
    private EditText connectTimeoutSec;
    private EditText readTimeoutSec;
    private EditText offlineDelayMin;

    /**
     * Dirty flag set by DirtyFlagWatcher on any edit and cleared at the end of onBindDialogView;
     * onDialogClosed saves only when it is true.
     */
    private boolean modified;

    /**
     * Set by loadSettings when the stored cloud shop number, token id and token key are all
     * non-empty; the Test thread reads it to decide between the field values and credentials
     * derived from the account name.
     */
    boolean cloudCredentialsPresent = false;
    /**
     * Selects the preference namespace (ObtaRiaClient.SERVICE_NAME instead of "PCLoyaltyService")
     * and which client the connection test uses.
     */
    private boolean paragonMode = false;
    /**
     * Inserted into the progress title, the result dialogs and the log messages.
     */
    private String serviceName = "PC-Loyalty";

    public TPCLoyaltyParametersData(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // A fresh theme with the application's theme style applied lets the layout attribute be
        // resolved to the layout matching the active theme.
        Resources.Theme rezTheme = context.getResources().newTheme();
        rezTheme.applyStyle(TAppAndroPos.getInstance().getThemeResId(true), true);
        setDialogLayoutResource(AndroidUtils.resolveThemeAttr(rezTheme, R.attr.alt_params_pcloyalty));

        setPositiveButtonText(R.string.app_ok);
        setNegativeButtonText(R.string.app_cancel);
    }

    /**
     * Fills every field from stored settings. It runs during binding, before the watchers are
     * attached, so these setText calls do not mark the dialog as modified.
     */
    private void loadSettings()
    {
        String host, shopNumberVal, tokenInstIdVal, tokenInstKeyVal;
        // Must match the namespace used by onDialogClosed, or edited values would be read back
        // from a different place.
        String ns = "PCLoyaltyService";
        if (paragonMode) {
            ns = ObtaRiaClient.SERVICE_NAME;
        }
        PrefStore tps = AppContext.getSession().getPrefs(ns);

        SharedPreferences basicPrefs = this.getSharedPreferences();
        // The POS number always comes from the default shared preferences, with "0" as fallback,
        // whatever the connection mode.
        posNumber.setText(basicPrefs.getString("Basic/PosNo", "0"));

        // Cloud mode takes the host from the database key-value store under "PCLoyaltyService",
        // even in paragon mode, and reads the cloud-specific keys for the credentials.
        if (TAppAndroPos.getInstance().getConnectionMode() == TAppAndroPos.ConnectionMode.Cloud) {
            host = "";

            tokenInstIdVal = "";
            tokenInstKeyVal = "";
            shopNumberVal = "";
            // The values start empty so that, if any read below throws, the fields still get a
            // value: empty strings, or whatever was read before the failure.
            try {
                host = AppContext.getSession().getDatabase().readKeyValue("PCLoyaltyService", LoyaltyKeys.comHostKey);
                if (host == null) {
                    host = "";
                }
                shopNumberVal = tps.readStringOr("ShopNumberCloud", "");
                tokenInstIdVal = tps.readStringOr("tokenInstIdCloud", "");
                tokenInstKeyVal = tps.readStringOr("tokenInstKeyCloud", "");
                // All three values must be non-empty. One empty value is enough to drop to the
                // fallback below, which replaces all three.
                if (!tokenInstIdVal.isEmpty() && !tokenInstKeyVal.isEmpty() && !shopNumberVal.isEmpty()) {
                    this.cloudCredentialsPresent = true;
                }
                // Fallback credentials: the shop number comes from the shop info's getPrecision(),
                // the token id is the account name, and the key is derived from it by
                // deriveCloudKey.
                if (!this.cloudCredentialsPresent) {
                    shopNumberVal = String.valueOf(AppContext.getSession().getDatabase().readShopInfo().getPrecision());
                    String accountName = TAppAndroPos.getInstance().basicSettings("Basic").readStringOr("AccountName", "");
                    tokenInstIdVal = accountName;
                    tokenInstKeyVal = deriveCloudKey(accountName);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Outside Cloud mode, all values come from the namespace. Missing keys fall back to a
            // default host URL, shop number 0 and empty tokens.
            host = tps.readStringOr("Host", "http://192.168.0.1:8080/pcloyalty");
            shopNumberVal = String.valueOf(tps.readIntOr("ShopNumber", 0));
            tokenInstIdVal = tps.readStringOr("tokenInstId", "");
            tokenInstKeyVal = tps.readStringOr("tokenInstKey", "");
        }

        address.setText(host);
        shopNumber.setText(shopNumberVal);
        tokenInstId.setText(tokenInstIdVal);
        tokenInstKey.setText(tokenInstKeyVal);
        // Timeouts and the offline delay are shown as whole numbers, defaulting to 10 s connect,
        // 30 s read and 10 min delay.
        connectTimeoutSec.setText(String.valueOf(tps.readIntOr("ConnectTimeoutSec", 10)));
        readTimeoutSec.setText(String.valueOf(tps.readIntOr("ReadTimeoutSec", 30)));
        offlineDelayMin.setText(String.valueOf(tps.readIntOr("OfflineTransmissionDelayMin", 10)));
    }

    /**
     * In Cloud mode the connection identity fields become read-only. The timeout and delay fields
     * stay editable in every mode.
     */
    private void disableCloudFields() {
        if (TAppAndroPos.getInstance().getConnectionMode() == TAppAndroPos.ConnectionMode.Cloud
        ) {
            address.setEnabled(false);
            tokenInstId.setEnabled(false);
            tokenInstKey.setEnabled(false);
            posNumber.setEnabled(false);
            shopNumber.setEnabled(false);
        }
    }

    /**
     * Passing false leaves serviceName unchanged. Because loadSettings runs at bind time, the mode
     * has to be set before the dialog is shown to affect which namespace is loaded.
     */
    public void setParagonMode(boolean v) {
        this.paragonMode = v;
        if (v) {
            this.serviceName = "PC-Paragon";
        }
    }

    @Override
    public void onBindDialogView(View view)
    {
        super.onBindDialogView(view);
        // IDs must exist in the layout resolved in the constructor. A missing ID would leave a
        // null field and fail on the first setText.
        address = ((EditText) view.findViewById(R.id.et_pcl_address));
        posNumber = ((EditText) view.findViewById(R.id.et_pcl_posNumber));
        shopNumber = ((EditText) view.findViewById(R.id.et_pcl_shopNumber));
        tokenInstId = ((EditText) view.findViewById(R.id.et_pcl_tokenInstId));
        tokenInstKey = ((EditText) view.findViewById(R.id.et_pcl_tokenInstKey));
        connectTimeoutSec = ((EditText) view.findViewById(R.id.et_pcl_connectTimeoutSec));
        readTimeoutSec = ((EditText) view.findViewById(R.id.et_pcl_readTimeoutSec));
        offlineDelayMin = ((EditText) view.findViewById(R.id.et_pcl_offlineTransmissionDelayMin));

        Button button = (Button) view.findViewById(R.id.btnTest);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Progress is fixed at 5 of 10 on a horizontal bar, not cancelable, and shown with
                // a delay, so it only serves as a busy indicator while the test runs.
                DelayedProgressDialog progressDialog = new DelayedProgressDialog(getContext());
                progressDialog.setTitle("Test połączenia z serwisem " + TPCLoyaltyParametersData.this.serviceName + "...");
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMax(10);
                progressDialog.setProgress(5);
                progressDialog.showDelayed((Activity) getContext());

                // The reporter is released in the finally block below, so the progress dialog is
                // taken down on every path through the thread body.
                final ProgressDialogReporter reporter = new ProgressDialogReporter(progressDialog, (Activity) getContext());
                // The ping is network I/O, so it runs off the thread that handled the click.
                Thread thread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Integer readTimeout;
                        Integer connectTimeout;
                        String tokenInst;
                        String tokenInstKey;
                        boolean connected = false;
                        StringBuilder message = new StringBuilder();
                        try
                        {
                            // Empty or non-numeric timeout text makes Integer.valueOf throw
                            // NumberFormatException. The outer catch handles this before any
                            // client is created.
                            readTimeout = Integer.valueOf(readTimeoutSec.getText().toString());
                            connectTimeout = Integer.valueOf(connectTimeoutSec.getText().toString());
                            // Same choice as in loadSettings: without stored cloud credentials,
                            // the test uses the account name and its derived key rather than the
                            // field contents.
                            if (TAppAndroPos.getInstance().getConnectionMode() == TAppAndroPos.ConnectionMode.Cloud && !TPCLoyaltyParametersData.this.cloudCredentialsPresent) {
                                String acct = TAppAndroPos.getInstance().basicSettings("Basic").readStringOr("AccountName", "");
                                tokenInst = acct;
                                tokenInstKey = deriveCloudKey(acct);
                            } else {
                                tokenInst = tokenInstId.getText().toString();
                                tokenInstKey = TPCLoyaltyParametersData.this.tokenInstKey.getText().toString();
                            }
                            try
                            {
                                if (TPCLoyaltyParametersData.this.paragonMode) {
                                    // Timeouts are converted from seconds to milliseconds, so a
                                    // field value of 10 becomes 10000.
                                    ObtaRiaClient client = new ObtaRiaClient(
                                            address.getText().toString(),
                                            connectTimeout * 1000,
                                            readTimeout * 1000,
                                            null,
                                            0,
                                            tokenInst,
                                            tokenInstKey,
                                            TAppAndroPos.createBase64Encoder(),
                                            new XmlHandlerFactory(),
                                            null,
                                            Loggers.createConsole());
                                    PingResult pingResult = client.ping();
                                    // Counts as connected only when the ping returns server
                                    // parameters with a non-null, non-empty token. Otherwise the
                                    // message stays empty and the failure dialog is shown.
                                    if (pingResult.getServerParams() != null && pingResult.getServerParams().getToken() != null && !pingResult.getServerParams().getToken().isEmpty()) {
                                        connected = true;
                                        message.append("Wprowadzone parametry są poprawne.\n"
                                                + "Uzyskano połączenie z modułem PC-Paragon [" + pingResult.getServerParams().getToken() + "] [" + pingResult.getServerParams().getName() + "].");
                                    }
                                } else {
                                    OnlineTransactionClient otc = new OnlineTransactionClient(address.getText().toString(), "", "", connectTimeout * 1000, readTimeout * 1000, String.valueOf(posNumber.getText()), String.valueOf(shopNumber.getText()), tokenInst, tokenInstKey, TAppAndroPos.createBase64Encoder(), new XmlHandlerFactory(), AppContext.getLogger());
                                    // pingTerminal is called with the POS and shop numbers and
                                    // Amounts.ONE before ping(). Its return value is not checked;
                                    // only ping()'s error code decides success.
                                    otc.pingTerminal(posNumber.getText().toString(), shopNumber.getText().toString(), Amounts.ONE);
                                    PaymentResponse paymentResponse = otc.ping();
                                    if (paymentResponse.getResultStatus().getErrorCode() == ResultCode.ErrorCode.OK) {
                                        connected = true;
                                        message.append("Wprowadzone parametry są poprawne. "
                                                + "Uzyskano połączenie z serwisem lojalnościowym " + TPCLoyaltyParametersData.this.serviceName + " [" + paymentResponse.getBody().getServerVersion() + "] [" + paymentResponse.getBody().getLicenseInfo() + "].");
                                    }
                                }
                            }
                            catch (PaymentException | ObtaRiaException e)
                            {
                                message.append(e.getMessage());
                                AppContext.getLogger().logWithCause(Level.WARNING, "Błąd podczas testu połaczenia z serwisem " + TPCLoyaltyParametersData.this.serviceName + " " + e.getMessage(), e);
                            }
                            catch (SocketTimeoutException e)
                            {
                                message.append("Przekroczono limit czasu oczekiwania na odpowiedź z serwisu.");
                                AppContext.getLogger().logWithCause(Level.WARNING, "Błąd podczas testu połaczenia z serwisem " + TPCLoyaltyParametersData.this.serviceName + " " + e.getMessage(), e);
                            }
                            catch (NoSuchFieldException | HttpException e)
                            {
                                message.append("Błąd podczas odczytu danych z serwisu.");
                                AppContext.getLogger().logWithCause(Level.WARNING, "Błąd podczas testu połaczenia z serwisem " + TPCLoyaltyParametersData.this.serviceName + " " + e.getMessage(), e);
                            }
                            catch (GatewayException e)
                            {
                                message.append("Sprawdź czy dane do połączenia z serwisem " + TPCLoyaltyParametersData.this.serviceName + " są poprawne. " + e.getMessage());
                                AppContext.getLogger().logWithCause(Level.WARNING, "Błąd podczas testu połaczenia z serwisem " + TPCLoyaltyParametersData.this.serviceName + " " + e.getMessage(), e);
                            }
                            // The result dialog is requested from this background thread after the
                            // try block, whether the ping succeeded or one of the caught
                            // exceptions occurred.
                            if (connected) {
                                Activity activity = (Activity) getContext();
                                StringBuilder sb = new StringBuilder();
                                sb.append("Uzyskano połączenie z serwisem lojalnościowym ");
                                sb.append(TPCLoyaltyParametersData.this.serviceName);
                                AppContext.getDialogs().showSuccess(activity, sb.toString(), message.toString());
                            } else {
                                Activity activity = (Activity) getContext();
                                StringBuilder sb = new StringBuilder();
                                sb.append("Nie uzyskano połączenia z serwisem lojalnościowym ");
                                sb.append(TPCLoyaltyParametersData.this.serviceName);
                                AppContext.getDialogs().showFailure(activity, sb.toString(), message.toString());
                            }
                        }
                        catch (NumberFormatException e)
                        {
                            AppContext.getDialogs().showFailure((Activity) getContext(), "Nie uzyskano połączenia z serwisem lojalnościowym " + TPCLoyaltyParametersData.this.serviceName, "Nieprawidłowa wartość limitu czasu.");
                        }
                        finally
                        {
                            // Runs even when an exception not caught above escapes, so the
                            // progress dialog does not stay open.
                            reporter.release();
                        }
                    }
                });
                thread.start();
            }
        });

        // Order matters: values are loaded, cloud fields are locked, watchers are attached, and
        // only then is the flag reset. Attaching watchers earlier would mark freshly loaded values
        // as edits.
        loadSettings();
        disableCloudFields();

        DirtyFlagWatcher watcher = new DirtyFlagWatcher();
        address.addTextChangedListener(watcher);
        posNumber.addTextChangedListener(watcher);
        shopNumber.addTextChangedListener(watcher);
        tokenInstId.addTextChangedListener(watcher);
        tokenInstKey.addTextChangedListener(watcher);
        connectTimeoutSec.addTextChangedListener(watcher);
        readTimeoutSec.addTextChangedListener(watcher);
        offlineDelayMin.addTextChangedListener(watcher);

        // Clears a flag left over from a previous showing of the same preference.
        modified = false;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {

        // Cancel, or OK without edits, writes nothing.
        if (positiveResult && modified)
        {
            String ns = "PCLoyaltyService";
            if (this.paragonMode) {
                ns = ObtaRiaClient.SERVICE_NAME;
            }
            try {
                PrefsNamespace tps = AppContext.getSession().getPrefs(ns);
                // Host and shop number are saved only in PCMarket mode. Token id and key are
                // always saved under the keys loadSettings reads outside Cloud mode.
                if (TAppAndroPos.getInstance().getConnectionMode() == TAppAndroPos.ConnectionMode.PCMarket) {
                    tps.putString("Host", this.address.getText().toString());
                    tps.putInt("ShopNumber", Integer.valueOf(this.shopNumber.getText().toString()));
                }
                // A non-numeric value in any of these fields throws before commit is reached,
                // which skips the commit below.
                tps.putInt("ConnectTimeoutSec", Integer.valueOf(this.connectTimeoutSec.getText().toString()));
                tps.putInt("ReadTimeoutSec", Integer.valueOf(this.readTimeoutSec.getText().toString()));
                tps.putInt("OfflineTransmissionDelayMin", Integer.valueOf(this.offlineDelayMin.getText().toString()));
                tps.putString("tokenInstId", this.tokenInstId.getText().toString());
                tps.putString("tokenInstKey", this.tokenInstKey.getText().toString());

                // Persists the values put above to the namespace.
                tps.commit();
            } catch (NumberFormatException e) {
                // Shows the user a failure dialog for the bad number, while any other exception is
                // only printed.
                AppContext.getDialogs().showFailure((Activity) getContext(), "Nie zapisano ustawień " + this.serviceName, "Nieprawidłowa wartość liczbowa.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void showDialog(Bundle state)
    {

        // super.showDialog must run first, because the code below uses getDialog().
        super.showDialog(state);

        // The styling below is skipped on devices of the "next" family and on the listed device
        // types.
        if (!AppContext.getSession().getDeviceTypeDetector().isNextFamily()
                && !AppContext.getSession().getDeviceTypeDetector().getDeviceType().isOneOf(
                DeviceTypeDetector.DeviceType.NexGo,
                DeviceTypeDetector.DeviceType.K2Pay,
                DeviceTypeDetector.DeviceType.SunmiPortrait,
                DeviceTypeDetector.DeviceType.Pax,
                DeviceTypeDetector.DeviceType.AldelinSDF64
        )
        ) {
            // Looks up the platform title divider by resource name. It may not exist in the
            // current dialog theme, hence the null check before recoloring.
            int dividerId = super.getDialog().getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            View divider = super.getDialog().findViewById(dividerId);
            if (divider != null) {
                divider.setBackgroundColor(this.getContext().getResources().getColor(R.color.su1_red));
            }
            // Keeps the soft keyboard hidden when the dialog opens, even though the first field is
            // editable.
            super.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    // Marks the settings as changed whenever any field is edited.
    protected class DirtyFlagWatcher implements TextWatcher
    {

        @Override
        public void afterTextChanged(Editable s)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Any edit in any of the eight watched fields sets the flag. The flag is never cleared
            // here, so undoing an edit still counts as modified.
            modified = true;
        }
    }
}
