/*
 * Sends one invoice, built from a Receipt, to KSeF through the app's KSeF service and then polls
 * its status. Each step is recorded as a log row in the POS database, and the outcome is copied
 * back onto the Receipt. The constructor builds a progress dialog on the main thread. run()
 * executes on another thread, reports its stages through that dialog's ProgressListener and, in
 * its finally block, releases the listener if it was created. run() checks network and service,
 * builds and sends the request, stores the reference numbers and link returned, then queries the
 * status up to eleven times, three seconds apart.
 */
package app.solsatra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import app.catalog.Operator;
import app.db.PosDatabase;
import app.progress.ProgressListener;
import app.receipt.DescriptionType;
import app.receipt.Receipt;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.util.AndroidUtils;
import datetime.DateUtils;
import fiscal.settings.FiscalSettings;
import io.printer.connection.AppLogger;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.ksef.KsefService;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.pcksef.shared.client.request.RequestMessageSendInvoice;
import pl.com.galnolix.pcksef.shared.server.ServerError;
import pl.com.galnolix.pcksef.shared.server.model.response.IKsefContent;
import pl.com.galnolix.pcksef.shared.server.model.response.KsefContentInvoiceStatus;
import pl.com.galnolix.pcksef.shared.server.model.response.ResponseMessage;
import ui.progress.ProgressDialogReporter;

import java.util.logging.Level;

public class SendInvoiceTask implements Runnable {

    /**
     * Status code written to the DescStatusWysylkiKsef log and finally to the invoice. It is -1
     * until run() starts the send, 1 before sending, 3 once the send returned the OK code, 4 when
     * a status query reports 2XX, and 2 when a status query fails or reports an error code.
     */
    int sendStatus;
    String elementReferenceNumber, referenceNumber, acquisitionTimestamp, ksefReferenceNumber;
    /**
     * Stays null unless the send response carries a link, and is handed to the invoice as it is.
     */
    String invoiceLink;
    TAppAndroPos app;
    Handler handler;
    /**
     * Set by showProgressDialog, which may run later on the main thread when the task is built off
     * it; the finally in run() checks it for null.
     */
    ProgressListener progressHandle;
    Activity activity;
    AppLogger logger;
    Receipt invoice;
    /**
     * May be null; it is then simply never disabled.
     */
    private Button sendButton;

    public SendInvoiceTask(Receipt invoice, Activity activity, AppLogger logger,
                           Button sendButton) {
        // -1 marks a task whose send has not started yet; elementReferenceNumber starts empty, so
        // nothing is logged for it unless a response fills it.
        sendStatus = -1;
        elementReferenceNumber = "";
        // acquisitionTimestamp and ksefReferenceNumber keep "-" unless a status query reports 2XX,
        // and that "-" is then what the invoice receives.
        referenceNumber = "-";
        acquisitionTimestamp = "-";
        ksefReferenceNumber = "-";
        // The application singleton supplies every string resource used for logs and dialogs.
        app = TAppAndroPos.getInstance();

        try {
            handler = new Handler(Looper.getMainLooper());
            // The dialog is built on the main thread: at once when the task is made there (the
            // invoice details' send), so progressHandle is set before run() starts on its thread.
            if (Looper.myLooper() == Looper.getMainLooper()) showProgressDialog(activity);
            else handler.post(() -> showProgressDialog(activity));

            this.activity = activity;
            this.logger = logger;
            this.invoice = invoice;
            this.sendButton = sendButton;
        } catch (Throwable t) {
            logger.log(Level.SEVERE,
                    app.getString(R.string.ksef_sendInvoice_throwable_error, t.toString()));
        }
    }

    /**
     * Builds a non-cancelable indeterminate spinner titled from resources and shows it through
     * showDelayed. It then wraps the dialog in the ProgressDialogReporter that becomes
     * progressHandle. It must run on the main thread, which the constructor arranges.
     */
    private void showProgressDialog(Activity activity) {
        DelayedProgressDialog dialog = new DelayedProgressDialog(activity);
        dialog.setTitle(TAppAndroPos.getInstance()
                .getString(R.string.ksef_sendInvoice_progressDialog_title));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.showDelayed(activity);
        progressHandle = new ProgressDialogReporter(dialog, activity);
    }

    private void disableSendButton() {
        sendButton.setEnabled(false);
    }

    /**
     * Shows for example "Próba 3 <verification text>" as the current stage, with the number taken
     * from the polling loop's counter.
     */
    private void logAttempt(int attemptNo, int maxAttempts, String message) {
        String logMessage = "Próba " + attemptNo + " " + message;
        progressHandle.setStageDescription(logMessage);
    }

    @Override
    public void run() {
        // --- Constants ---------------------------------------------
        final int MAX_ATTEMPTS_TO_SEND = 10; // liczba prób weryfikacji statusu faktury
        final long SENDING_DELAY_MILISEC = 3000; // czas w ms pomiędzy próbami weryfikacji
        // -----------------------------------------------

        try {
            String verificationMessage = app.getString(
                    R.string.ksef_sendInvoice_descr_verification);

            try {
                PosDatabase db = AppContext.getInstance().getDatabase2();

                // made here too: no invoice dialog may have made the KSeF service since the start
                TAppAndroPos.getInstance().ensureKsefInit();
                KsefService ksef = TAppAndroPos.getInstance().getKsefService();

                // The network is checked only after the service has been initialised; without a
                // network an error dialog is shown and run() returns.
                if (!AndroidUtils.hasNetwork()) {
                    AppContext.getDialogs().showError(activity,
                            app.getString(R.string.alertUi_error),
                            app.getString(
                                    R.string.ksef_sendInvoice_no_internet_connection));
                    return;
                }

                // A null service after initialisation shows a warning and returns before any
                // request is built or logged.
                if (TAppAndroPos.getInstance().getKsefService() == null) {
                    AppContext.getDialogs().showWarning(activity,
                            app.getString(R.string.alertUi_error),
                            app.getString(R.string.ksef_sendInvoice_no_pcksef_connection));
                    return;
                }

                // runPos and number together key every insertLog row this task writes for the
                // invoice.
                int runPos = invoice.getDecimals();
                int number = invoice.getNumber();

                FiscalSettings settings = TAppAndroPos.getInstance().getShopInfo();

                TAppAndroPos appAndroPos = TAppAndroPos.getInstance();
                // W razie potrzeby uzupełnienie nip dla testów
                String taxNumber = appAndroPos.getTestNip().isEmpty()
                        ? settings.getNip()
                        : appAndroPos.getTestNip();

                // The request is built from the invoice, the shop's fiscal settings and the chosen
                // tax number before anything is logged.
                RequestMessageSendInvoice requestMessageSendInvoice =
                        KsefInvoiceBuilder.buildSendInvoiceRequest(null,
                                invoice, settings, 1,
                                0, taxNumber);

                // The operator's external id goes with the send and with every status query.
                int operatorId = invoice.getOperatorId();
                Operator operator = AppContext.getInstance().getDatabase2().findOperatorById(
                        operatorId);

                progressHandle.setStageDescription(
                        appAndroPos.getString(
                                R.string.ksef_sendInvoice_descr_creating_session));
                // Status 1 is logged before the network call, so the database shows the attempt
                // even if sendInvoice throws.
                sendStatus = 1;

                db.insertLog(invoice.getDecimals(),
                        invoice.getNumber(),
                        DescriptionType.DescStatusWysylkiKsef.getCode(),
                        String.valueOf(sendStatus));

                progressHandle.setStageDescription(
                        appAndroPos.getString(R.string.ksef_sendInvoice_descr_sending));

                // Blocks this worker thread until KSeF answers; any exception it throws skips to
                // the outer catch, which logs it and shows its message.
                ResponseMessage responseMessageSendInvoice =
                        ksef.sendInvoice(requestMessageSendInvoice,
                                operator.getExternalId(), activity);


                // A null response or null content skips all logging and shows the null-response
                // error instead.
                if (responseMessageSendInvoice != null &&
                        responseMessageSendInvoice.getContent() != null) {
                    int messageCode = responseMessageSendInvoice.getCode();

                    // Any code other than SEND_INVOICE_OK logs message and details as a
                    // DescBladKsef row and then throws. The throw is outside the polling try, so
                    // the outer catch shows the message and details separated by a newline.
                    if (messageCode != ServerError.errServer_SEND_INVOICE_OK.getCode()) {
                        String descr = responseMessageSendInvoice.getContent().getMessage()
                                + " " +
                                responseMessageSendInvoice.getContent().getDetails();

                        db.insertLog(runPos, number,
                                DescriptionType.DescBladKsef.getCode(),
                                descr);

                        throw new ProcessingException(
                                responseMessageSendInvoice.getContent().getMessage()
                                        + "\n"
                                        + responseMessageSendInvoice.getContent().getDetails());
                    }

                    // Zapisanie w bazie numeru referencyjnego elementu
                    elementReferenceNumber = responseMessageSendInvoice.getContent()
                            .getElementReferenceNumber();
                    // The element reference number is logged only when it is non-empty; it is
                    // still used as-is in the status queries.
                    if (!elementReferenceNumber.isEmpty()) {
                        db.insertLog(runPos,
                                number,
                                DescriptionType.DescNrReferencyjnyElementuKseF.getCode(),
                                elementReferenceNumber);
                    }

                    // Zapisanie w bazie linku do faktury
                    invoiceLink = responseMessageSendInvoice.getContent().getInvoiceLink();
                    if (invoiceLink != null && !invoiceLink.isEmpty()) {
                        db.insertLog(runPos,
                                number,
                                DescriptionType.DescLinkFakturyKsef.getCode(),
                                invoiceLink);
                    }

                    // Zapisanie w bazie numeru referencyjnego faktury
                    referenceNumber = responseMessageSendInvoice.getContent().getReferenceNumber();
                    // The invoice reference number is logged only when it is non-empty; together
                    // with the element reference it identifies the invoice in each status query.
                    if (!referenceNumber.isEmpty()) {
                        db.insertLog(runPos,
                                number,
                                DescriptionType.DescNrReferencyjnyKsef.getCode(),
                                referenceNumber);
                    }

                    // Status 3 marks a send the server took but has not yet confirmed. It stays 3
                    // if polling runs out while the invoice is still pending.
                    sendStatus = 3;
                    db.insertLog(runPos,
                            number,
                            DescriptionType.DescStatusWysylkiKsef.getCode(),
                            String.valueOf(sendStatus));

                    // Any exception during polling lands in the inner catch, which shows a
                    // validation-error dialog, and the invoice fields are then not updated.
                    // Examples are an interrupted sleep or a non-numeric status code that parseInt
                    // rejects.
                    try {
                        progressHandle.setStageDescription(verificationMessage);

                        boolean shouldTryAgain = true;
                        int tries = 0;
                        // Stays -1 unless status content arrives, so the confirmation after the
                        // loop needs a parsed code.
                        int invoiceStatusCode = -1;

                        do {
                            // tries counts queries from 1. The stop check comes after the sleep
                            // and ends the loop once tries exceeds 10, so an invoice that stays
                            // pending is queried 11 times with about 33 s of waiting.
                            tries++;
                            logAttempt(tries, MAX_ATTEMPTS_TO_SEND, verificationMessage);

                            ResponseMessage invoiceStatusResponse =
                                    ksef.checkInvoiceStatus(
                                            referenceNumber,
                                            elementReferenceNumber,
                                            operator.getExternalId());

                            int responseCode = invoiceStatusResponse.getCode();
                            int targetCode = ServerError.errServer_INVOICE_STATUS_OK.getCode();

                            // A failed status query is final: status 2 is logged, a warning is
                            // shown and the loop exits without retrying.
                            if (responseCode != targetCode) {
                                sendStatus = 2;
                                db.insertLog(runPos,
                                        number,
                                        DescriptionType.DescStatusWysylkiKsef.getCode(),
                                        String.valueOf(sendStatus));

                                logger.log(Level.SEVERE,
                                        app.getString(R.string.ksef_sendInvoice_error,
                                                app.getString(
                                                        R.string.ksef_sendInovice_dataToKsef_error)));
                                AppContext.getDialogs().showWarning(activity,
                                        app.getString(R.string.alertUi_error),
                                        app.getString(
                                                R.string.ksef_sendInovice_dataToKsef_error));
                                break;
                            }

                            IKsefContent contentObj =
                                    invoiceStatusResponse.getContent().getKsefContent();
                            if (contentObj instanceof KsefContentInvoiceStatus) {
                                KsefContentInvoiceStatus invoiceJson =
                                        (KsefContentInvoiceStatus) contentObj;

                                // Kody statusu:
                                // 1XX i 3XX – oczekiwanie, ponowna próba
                                // 2XX – faktura przyjęta
                                // pozostałe – błąd
                                String invoiceStatusCodeStr =
                                        invoiceJson.getInvoiceStatus().getStatus().getCode();
                                if (invoiceStatusCodeStr == null
                                        || invoiceStatusCodeStr.isEmpty()) {
                                    // brak kodu statusu traktowany jako 200
                                    invoiceStatusCodeStr = "200";
                                }
                                invoiceStatusCode = Integer.parseInt(invoiceStatusCodeStr);

                                // Traced through the ranges: 150 or 310 waits and retries, 200 or
                                // 202 accepts, and 410 or 500 ends with an error.
                                if ((invoiceStatusCode >= 100 && invoiceStatusCode < 200)
                                        || (invoiceStatusCode >= 300 &&
                                        invoiceStatusCode < 400)) {
                                    // przetwarzanie jeszcze trwa - ponowna próba po przerwie

                                    logAttempt(tries, MAX_ATTEMPTS_TO_SEND, verificationMessage);
                                    // Sleeps this worker thread 3000 ms after each pending answer.
                                    Thread.sleep(SENDING_DELAY_MILISEC);

                                } else if (invoiceStatusCode >= 200
                                        && invoiceStatusCode < 300) {
                                    // Faktura przyjęta
                                    sendStatus = 4;
                                    db.insertLog(runPos,
                                            number,
                                            DescriptionType.DescStatusWysylkiKsef.getCode(),
                                            String.valueOf(sendStatus));

                                    // Data i godzina akceptacji faktury przez
                                    // system
                                    // KSeF
                                    acquisitionTimestamp =
                                            DateUtils.fromMillis(
                                                    invoiceJson.getInvoiceStatus()
                                                            .getAcquisitionDateAsTimeStamp())
                                                    .formatCompact();

                                    db.insertLog(runPos,
                                            number,
                                            DescriptionType.DescAcquisitionTimestampKsef.getCode(),
                                            acquisitionTimestamp);

                                    // Numer KSeF faktury
                                    ksefReferenceNumber =
                                            invoiceStatusResponse.getContent()
                                                    .getKsefReferenceNumber();

                                    db.insertLog(runPos,
                                            number,
                                            DescriptionType.DescNrFakturyKSeF.getCode(),
                                            ksefReferenceNumber);

                                    shouldTryAgain = false;

                                } else {
                                    // Otrzymano błąd
                                    sendStatus = 2;
                                    db.insertLog(runPos,
                                            number,
                                            DescriptionType.DescStatusWysylkiKsef.getCode(),
                                            String.valueOf(sendStatus));

                                    String descr = responseMessageSendInvoice.getContent()
                                            .getMessage() + " " +
                                            responseMessageSendInvoice.getContent().getDetails();

                                    db.insertLog(runPos,
                                            number,
                                            DescriptionType.DescBladKsef.getCode(),
                                            descr);

                                    String msg =
                                            invoiceJson.getInvoiceStatus().getStatus().description
                                                    + "." +
                                                    invoiceJson.getInvoiceStatus().getStatus().details;
                                    logger.log(Level.SEVERE, app.getString(
                                            R.string.ksef_sendInvoice_error,
                                            msg));
                                    AppContext.getDialogs().showWarning(activity,
                                            app.getString(R.string.alertUi_error),
                                            app.getString(
                                                    R.string.ksef_sendInvoice_error,
                                                    msg));
                                    break;
                                }
                            } else {
                                // brak statusu faktury - ponowna próba po przerwie

                                logAttempt(tries, MAX_ATTEMPTS_TO_SEND, verificationMessage);
                                // Content of any other type counts as still pending and waits like
                                // a 1XX or 3XX code.
                                Thread.sleep(SENDING_DELAY_MILISEC);
                            }

                            if (tries > MAX_ATTEMPTS_TO_SEND) {
                                shouldTryAgain = false;
                            }

                        } while (shouldTryAgain);

                        // dodatkowe potwierdzenie na ekranie dla faktury przyjętej
                        if (invoiceStatusCode == 200) {

                            if (ksefReferenceNumber != null && !ksefReferenceNumber.isEmpty()) {
                                logger.log(Level.INFO, app.getString(
                                        R.string.ksef_sendInovice_operation_successfull_eventlog,
                                        invoice.getDisplayNumber(),
                                        ksefReferenceNumber));
                                AppContext.getDialogs().showInfo(activity,
                                        app.getString(R.string.alertUi_info),
                                        app.getString(
                                                R.string.ksef_sendInovice_operation_successfull,
                                                invoice.getDisplayNumber(),
                                                ksefReferenceNumber));

                                // Views may only be changed on the UI thread, so disabling the
                                // button is posted there.
                                if (sendButton != null) {
                                    // Wyłączamy przycisk gdy zwróci sukces wysyłki
                                    activity.runOnUiThread(this::disableSendButton);
                                }
                            }
                        }

                        // Ustawienie odświeżonych danych na fakturze
                        invoice.setKsefInvoiceNumber(ksefReferenceNumber);
                        invoice.setAcquisitionTimestamp(acquisitionTimestamp);
                        invoice.setKsefSendStatus(String.valueOf(sendStatus));
                        invoice.setKsefInvoiceLink(invoiceLink);

                        // Only an invoice with a nonzero external id gets its last-update time set
                        // to now.
                        if (invoice.getExternalId() != 0) {
                            db.updateReceiptLastUpdate(number, runPos, DateUtils.now());
                        }

                    } catch (Exception e) {
                        // Błąd weryfikacji statusu faktury
                        String descr = app.getString(
                                R.string.ksef_sendInovice_dataToKsef_validation_error,
                                e.getMessage());
                        logger.log(Level.SEVERE, e.toString());
                        AppContext.getDialogs().showInfo(activity,
                                app.getString(R.string.alertUi_error),
                                descr);
                    }
                } else {
                    // Brak odpowiedzi
                    AppContext.getDialogs().showError(activity,
                            app.getString(R.string.alertUi_error),
                            app.getString(R.string.ksef_null_response));
                }

            } catch (Exception e) {
                logger.log(Level.SEVERE, e.toString());
                AppContext.getDialogs()
                        .showError(activity, app.getString(R.string.alertUi_error),
                                e.getMessage());
            }
        } finally {
            // Zamknięcie progress dialoga
            if (progressHandle != null) {
                progressHandle.release();
            }
        }
    }
}
