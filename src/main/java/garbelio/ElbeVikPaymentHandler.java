/*
 * Runs a card payment through an external app in two calls on the same instance. startPayment
 * fetches an authorization token, creates a payment session for a sale or a refund, stores the
 * session token and opens the session URL with an ACTION_VIEW intent. handleCallback later
 * decrypts the returned data using the connection's secret key with that stored token as IV, maps
 * the result code to acceptance or a rejection message, and prints customer and merchant slips.
 * Failure paths, and onEvent always, leave the transaction non-silent with confirmation required,
 * and put the error text in the terminal id when there is one.
 */
package garbelio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.tlv.CardPaymentUi;
import app.tlv.CardSlipPrinter;
import app.tlv.EventHandler;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import app.tlv.TransactionContext;
import fiscal.printer2.PrintLine;
import fiscal.text.StringUtils;

import java.util.logging.Level;

/**
 * Runs a ElbeVik payment by opening a session URL in an external app and later decrypting the
 * callback result.
 */
public class ElbeVikPaymentHandler implements EventHandler {
    private final String paymentUrl = "https://www.elbevik.pl/payment?paymentSessionToken=";
    /**
     * Written by startPayment and used by handleCallback as the decryption IV, so the callback
     * must reach the instance that started the payment.
     */
    private String paymentToken;

    private final CardPaymentUi dialog;
    private final ElbeVikContext context;

    public static int getTerminalPort() {
        return 8123;
    }

    ElbeVikPaymentHandler(CardPaymentUi dialog, ElbeVikContext context) {
        this.dialog = dialog;
        this.context = context;
    }

    /**
     * Both slip line sets are built before the printer is touched, and with any copy mode other
     * than NONE the terminal is first configured with the acceptance flag. Print failures are only
     * logged and shown, so a declined transaction still reaches its rejection and an accepted one
     * still completes.
     */
    private void printDocuments(ElbeVikResponse response, boolean accepted) {
        try {
            PrintLine[] customerDocument = response.getCustomerLines(this.context.terminal.getStatus());
            PrintLine[] merchantDocument = response.getMerchantLines(this.context.terminal.getStatus());

            if (this.context.copyMode != PaymentTerminal.ReceiptCopyMode.NONE) {
                this.context.terminal.configure(false, accepted, "");
            }

            CardSlipPrinter.printImagesWithCopy(this.context.copyMode, this.context.terminal, customerDocument, merchantDocument, this.dialog);
        } catch (PaymentProcessException e) {
            this.context.logger.logWithCause(Level.WARNING, "Błąd wydruku dokumentu", e);
            this.dialog.logError("Transakcja zakończona pomyślnie! Nie udało się tylko wydruk z powodu problemu z drukarką.", e);
        }
    }

    /**
     * Obsługuje niewłaściwe wywołanie operacji i zgłasza błąd płatności
     *
     * @param tran Kontekst operacji
     */
    @Override
    public void onEvent(TransactionContext tran) {
        // This entry point never starts a payment; it always leaves the transaction in the same
        // error state as the failure paths of the other methods.
        this.context.logger.log(Level.FINE, "Operacja niewłaściwie wywołana");
        this.dialog.hideMessage();
        this.dialog.showMessage("Przetwarzanie...");
        tran.setSilent(false);
        tran.setRequireConfirm(true);
        tran.setTerminalId("Błąd wywołania płatności");
        tran.setMerchantId("");
        this.dialog.showMessage("Błąd wywołania płatności");
        this.dialog.hideWaitDialog();
    }

    /**
     * Uruchamia operację płatności w aplikacji LightPos
     *
     * @param tran Kontekst operacji
     */
    public void startPayment(TransactionContext tran, Activity activity) {
        this.dialog.hideMessage();
        this.dialog.showMessage("Przetwarzanie...");

        // Each step rethrows its failure with its own prefix, so the outer catch shows which stage
        // failed; any operation type other than sale or reversal is rejected the same way.
        try {
            // Obsługiwana jest tylko sprzedaż i zwrot
            if (tran.getOperationType() == TransactionContext.OperationType.CPD_Sale || tran.getOperationType() == TransactionContext.OperationType.CPD_Reversal) {
                String token;

                try {
                    this.dialog.showMessage("Generowanie tokena autoryzacji...");

                    token = this.context.connection.requestToken().get("Token");
                } catch (Exception e) {
                    throw new Exception("Błąd podczas generowania tokenu: " + e.getLocalizedMessage());
                }

                try {
                    this.dialog.showMessage("Generowanie płatności...");

                    ElbeVikTransaction.Kind kind;
                    int maskedId;

                    // A reversal is sent as a refund of a transaction number typed by the
                    // operator, and cancelling or typing a non-number rejects it; a sale passes
                    // the attempt counter instead.
                    if (tran.getOperationType() == TransactionContext.OperationType.CPD_Reversal) {
                        this.context.logger.log(Level.FINE, String.format("-> Rozpoczęcie transakcji unieważnienia"));

                        kind = ElbeVikTransaction.Kind.Refund;

                        // Należy wskazać numer systemowy transakcji dla identyfikacji zwrotu
                        maskedId = ElbeVikUtils.askTransactionNumber(this.dialog);
                    } else {
                        this.context.logger.log(Level.FINE, String.format("-> Rozpoczęcie transakcji na kwotę %sz\u0142", tran.getDccAmount().format("0.00")));

                        kind = ElbeVikTransaction.Kind.Sale;
                        maskedId = tran.getAttempts();
                    }

                    this.paymentToken = this.context.connection.createPayment(token, tran.getDccAmount(), maskedId, kind).get("PaymentSessionToken");

                    // A missing or empty session token counts as a failed creation because the
                    // callback needs it for decryption.
                    if (this.paymentToken == null || this.paymentToken.isEmpty()) {
                        throw new Exception("Brak tokenu płatności");
                    }
                } catch (Exception e) {
                    throw new Exception("Błąd podczas generowania płatności: " + e.getLocalizedMessage());
                }

                try {
                    this.dialog.showMessage("Uruchamianie LightPos...");

                    // The URL is the fixed base followed by the raw session token; only the log
                    // lines below mask it.
                    Uri uri = Uri.parse(paymentUrl + this.paymentToken);

                    // Token sesji płatności nie trafia do logów
                    this.context.logger.log(Level.FINE, "-> LifhtPos: " + paymentUrl + "XXXXXX");
                    System.out.println("-> LightPos: " + paymentUrl + "XXXXXX");
                    // startActivity returns at once and the result arrives through handleCallback,
                    // so on success this method does not hide the wait dialog.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e) {
                    throw new Exception("Błąd uruchomienia LightPos ElbeVik: " + e.getLocalizedMessage());
                }
            } else {
                throw new Exception("Operacja nieobsługiwana");
            }
        } catch (Exception e) {
            this.context.logger.log(Level.WARNING, "<- Operacja odrzucona: " + e.getMessage());

            // @formatter:off
            tran.setSilent(false);
            tran.setRequireConfirm(true);
            // Without a message, the terminal id keeps its earlier value.
            if (e.getLocalizedMessage() != null) {
                tran.setTerminalId(e.getMessage());
            }
            tran.setMerchantId("");
            // @formatter:on

            this.dialog.showMessage(e.getLocalizedMessage());
            this.dialog.hideWaitDialog();
        }
    }

    /**
     * Wykonuje callback
     *
     * @param tran Kontekst operacji
     * @param data Zakodowane dane odpowiedzi
     */
    public void handleCallback(TransactionContext tran, Intent data) {
        try {
            // A missing URI or data parameter throws inside the try and is reported like any
            // rejection.
            Uri uri = data.getData();

            this.context.logger.log(Level.FINE, "<- " + uri.toString());
            String jsonData = ElbeVikUtils.decryptResponse(uri.getQueryParameter("data"), this.context.connection.getSecretKey(), this.paymentToken);
            this.context.logger.log(Level.FINE, "   " + jsonData);

            ElbeVikResponse response = new ElbeVikResponse(jsonData);
            // Only result code 3 can succeed, and only with an accepted transaction in the
            // response; codes 1, 2, 4, 5 and 6 have fixed messages, and any other code is shown by
            // number.
            if (response.getResultCode() == 1) {
                throw new ElbeVikException("Aktywacja nie została znaleziona");
            } else if (response.getResultCode() == 2) {
                throw new ElbeVikException("Terminal nie został znaleziony");
            } else if (response.getResultCode() == 3) {
                if (response.getTransaction() != null) {
                    // A declined transaction still prints its slips, flagged not accepted, before
                    // it is rejected.
                    if (!response.isAccepted()) {
                        this.dialog.showMessage("Wydruk");

                        printDocuments(response, false);

                        throw new ElbeVikException("Transakcja odrzucona:\n" + response.getRejectReason());
                    }

                    this.dialog.showMessage("Wydruk");

                    printDocuments(response, true);

                    // Success sets silent with empty ids, unlike the failure paths, which set
                    // silent false and put the error text in the terminal id.
                    this.context.logger.log(Level.FINE, String.format("<- Zakończono transakcję"));

                    // @formatter:off
                    tran.setSilent(true);
                    tran.setRequireConfirm(true);
                    tran.setTerminalId("");
                    tran.setMerchantId("");
                    // @formatter:on

                    this.dialog.showMessage("Transakcja zaakceptowana");

                    // The acceptance message stays for 1.5 seconds before the screen is cleared.
                    StringUtils.sleep(1500);
                    this.dialog.clearScreen();
                } else if (response.getError() != null) {
                    throw new ElbeVikException("Transakcja odrzucona:\n" + response.getErrorMessage());
                } else {
                    throw new ElbeVikException("Transakcja odrzucona");
                }
            } else if (response.getResultCode() == 4) {
                throw new ElbeVikException("Nieprawidłowy callback");
            } else if (response.getResultCode() == 5) {
                throw new ElbeVikException("Płatność anulowana");
            } else if (response.getResultCode() == 6) {
                throw new ElbeVikException("UserHash nie został znaleziony");
            } else {
                throw new ElbeVikException("Nieznany kod odrzucenia [" + response.getResultCode() + "]");
            }
        } catch (Exception e) {
            this.context.logger.log(Level.WARNING, "<- Operacja odrzucona: " + e.getLocalizedMessage());

            // @formatter:off
            tran.setSilent(false);
            tran.setRequireConfirm(true);
            tran.setTerminalId(e.getLocalizedMessage());
            tran.setMerchantId("");
            // @formatter:on

            this.dialog.showMessage(e.getLocalizedMessage());
            this.dialog.hideWaitDialog();
        }
    }

}
