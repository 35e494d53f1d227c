/*
 * Runs one card sale, refund or last-transaction report against a bound payment service and
 * reports the outcome through the transaction context and the UI. start picks the operation by
 * type, initApi binds the service and obtains paymentApi, and a run method sends the request with
 * a callback. Result callbacks end in succeedTransaction or failTransaction, directly or through
 * handleResultCode, and both release the binding. paymentApi is written by the service listener,
 * so initApi must finish before any run method uses it.
 */
package app.payment;

import android.app.Activity;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.logging.Level;

import decimal.Amounts;
import decimal.Decimal;

import fiscal.text.StringUtils;

import ipc.callback.LastPrintoutApiCallback;
import ipc.callback.RefundApiCallback;
import ipc.callback.SaleApiCallback;

import app.ipc.lastprintout.LastPrintoutIpcResponse;

import app.ipc.refund.RefundRequest;
import app.ipc.refund.RefundIpcResponse;

import app.ipc.sale.SaleRequest;
import app.ipc.sale.SaleIpcResponse;

import app.ipc.IpcResult;
import app.ipc.IpcHeader;
import app.ipc.ResultCode;

import app.tlv.CardPaymentUi;
import app.tlv.EventHandler;
import app.tlv.TransactionContext;

import payment2.PaymentApi;
import payment2.PaymentIpc;

import ipc.ServiceClient;
import ipc.ServiceListener;

public class PaymentSession implements EventHandler {

	/**
	 * Set by the service listener on connect and reset to null on disconnect or binder death.
	 */
	PaymentApi paymentApi;
	ServiceClient serviceBinding;
	private SaleApiCallback saleListener;
	private RefundApiCallback refundListener;
	private LastPrintoutApiCallback lastTxListener;

	private final CardPaymentUi host;
	private final PaymentPlugin plugin;
	
	PaymentSession(CardPaymentUi ui, PaymentPlugin plugin) {
		this.host = ui;
		this.plugin = plugin;
	}

	/**
	 * Connects to the service, then waits a fixed 250 ms for onServiceConnected to assign
	 * paymentApi; if it is still null after that pause the method throws, and start turns the
	 * exception into a failed transaction.
	 */
	private void initApi(Activity activity) throws Exception {
		plugin.log.log(Level.FINE, "-> Inicjalizacja");
		serviceBinding = PaymentIpc.INSTANCE.connect(activity);
		serviceBinding.setListener(new ServiceListener() {
			private void onBinderDied() {
				plugin.log.log(Level.SEVERE, "  [binderDied]");
				paymentApi = null;
			}

			@Override
			public void onServiceDisconnected() {
				plugin.log.log(Level.FINE, "  [onUnBind]");
				paymentApi = null;
				}

			@Override
			public void onServiceConnected(IBinder service) {
				plugin.log.log(Level.FINE, "  [onBind, alive=" + service.isBinderAlive()+"]");

				try {
					// Registers onBinderDied so paymentApi is dropped if the service process dies;
					// a failure here is only logged and the interface is still created.
					service.linkToDeath(() -> onBinderDied(), 0);
				} catch (RemoteException e) {
					plugin.log.log(Level.SEVERE, "  [linkToDeath failed: "+e.getMessage()+"]");
					}
				
				paymentApi = PaymentApi.Stub.asInterface(service);
				plugin.log.log(Level.FINE, "  [paymentApi created="+(paymentApi != null)+"]");
				}
			});
		
		serviceBinding.connect();
		// give the service time to bind
		StringUtils.pause(250);
		if (paymentApi == null)
			throw new Exception("Błąd tworzenia interfejsu API");
		}

	/**
	 * Releases the binding, marks the context as a non-silent result needing confirmation and
	 * stores the reason through setTerminalId with an empty merchant id, then shows the reason and
	 * closes the wait dialog.
	 */
	private void failTransaction(TransactionContext tx, String reason) {
		plugin.log.log(Level.WARNING, "<- Transakcja odrzucona: "+reason);
		StringUtils.pause(200);
		releaseBinding();
		tx.setSilent(false);
		tx.setRequireConfirm(true);
		tx.setTerminalId(reason);
		tx.setMerchantId("");
		host.showMessage(reason);
		host.hideWaitDialog();
		}

	/**
	 * Success counterpart of failTransaction: the context becomes silent with confirmation
	 * required and empty terminal and merchant ids, and the screen is cleared after the completion
	 * message.
	 */
	private void succeedTransaction(TransactionContext tx) {
		if (tx.getOperationType() == TransactionContext.OperationType.CPD_LastTransaction)
			plugin.log.log(Level.FINE, String.format("<- Zakończono operację"));
		else
			plugin.log.log(Level.FINE, String.format("<- Zakończono transakcję"));
		StringUtils.pause(200);
		releaseBinding();
		tx.setSilent(true);
		tx.setRequireConfirm(true);
		tx.setTerminalId("");
		tx.setMerchantId("");
		host.showMessage("Zakończono");
		host.clearScreen();
		}

	/**
	 * Maps the service result code to an outcome: null and every code other than SUCCESS fail,
	 * with a fixed message for the five named codes and 'Błąd ' plus the enum name for any other.
	 */
	private void handleResultCode(TransactionContext tx, ResultCode result) {
		if (result == null) {
            failTransaction(tx, "Brak potwierdzenia wykonania operacji.");
			return;
			}

		String message;
		switch (result) {
			case SUCCESS:
				succeedTransaction(tx);
				return;
			case USER_CANCELLED:
				message = "Użytkownik anulował proces transakcji";
				break;
			case TIMEOUT:
				message = "Przekroczono czas oczekiwania (timeout)";
				break;
			case HOST_DECLINED:
				message = "Transakcja odrzucona przez host";
				break;
			case DECLINED:
				message = "Transakcja odrzucona (operacja nie powiodła się)";
				break;
			case WRONG_DATA:
				message = "Transakcja odrzucona przez błąd w danych np.: kwota poza limitami, za długi tytuł transakcji";
				break;
			default:
				message = "Błąd "+result.name();
				}

		failTransaction(tx, message);
		}

	/**
	 * Registers a printout callback and submits it through cancelPayment; an IpcResult ends the
	 * operation as failed with its toString text, and a printout response ends it as successful.
	 */
	private void runLastTransactionReport(TransactionContext tx) throws RemoteException {
		lastTxListener = new LastPrintoutApiCallback.LastPrintoutCallbackStub() {
			@Override
			public void onPrintout(IpcResult error) {
				plugin.log.log(Level.FINE, "-> Error: " + error.getMessage());
				failTransaction(tx, error.toString());
			}

			@Override
			public void onPrintoutResponse(LastPrintoutIpcResponse response) {
				plugin.log.log(Level.FINE, "-> Success");
				succeedTransaction(tx);
				}
		};

		paymentApi.cancelPayment(lastTxListener);
		}

	private void runRefund(TransactionContext tx) throws RemoteException {
		Long money = readTransactionId(tx.getDccAmount());
		RefundRequest request = RefundRequest.CREATOR.create(money, null, false);

		refundListener = new RefundApiCallback.RefundCallbackStub() {
			@Override
			public void onRefundResult(IpcResult error) {
				plugin.log.log(Level.FINE, "-> Error: " + error.getMessage());
				failTransaction(tx, error.toString());
			}

			// Only logs the header type; this callback does not end the transaction.
			@Override
			public void onRefundError(IpcHeader header) {
                plugin.log.log(Level.FINE, "-> Progress: " + header.getType().name());
			}

			@Override
			public void onRefundStatus(RefundIpcResponse data) {
                plugin.log.log(Level.FINE,
                        "-> Success [ResultCode: " + String.valueOf(data.getResultCode()) +
	                        ", ReferenceNumber: " + data.getReferenceNumber() + "]");

				handleResultCode(tx,data.getResultCode());
				}
			};

		paymentApi.sendPayment(request,refundListener);
		}

	private void runSale(TransactionContext tx) throws RemoteException {
		Long money = readTransactionId(tx.getDccAmount());
		SaleRequest request = SaleRequest.CREATOR.create(money, null, null,null, false);

		saleListener = new SaleApiCallback.SaleCallbackStub() {
			@Override
			public void onSaleConfirmed(SaleIpcResponse data) {
				plugin.log.log(Level.FINE,
						"-> Success [ResultCode: " + String.valueOf(data.getResultCode()) +
							", ReferenceNumber: " + data.getReferenceNumber() + "]");

				handleResultCode(tx,data.getResultCode());
			}

			@Override
			public void onSaleResult(IpcResult error) {
				plugin.log.log(Level.FINE, "-> Error: " + error.getMessage());
				// Unlike the refund path, the sale failure text is the error message rather than
				// the result's toString.
				failTransaction(tx, error.getMessage());
			}

			@Override
			public void onSaleError(IpcHeader header) {
                plugin.log.log(Level.FINE, "-> Progress: " + header.getType().name());
			}
		};

		paymentApi.sendRequest(request,saleListener);
		}

	/**
	 * Scales the amount by Amounts.HUNDRED and returns the long value of the product, which is the
	 * amount both sale and refund requests carry.
	 */
	private Long readTransactionId(Decimal amount) {
		return amount.multiply(Amounts.HUNDRED).longValue();
		}

	/**
	 * Disconnects and releases the binding when one exists; a session that failed before initApi
	 * assigned serviceBinding skips both calls.
	 */
	private void releaseBinding() {
		if (serviceBinding != null) {
			serviceBinding.disconnect();
			serviceBinding.release();
		}
	}

	/**
	 * Event entry that never runs a payment: it always reports an improper call, setting the same
	 * failure fields as failTransaction but without releasing the binding.
	 */
	@Override
	public void onEvent(TransactionContext tx) {
		plugin.log.log(Level.FINE, "Operacja niewłaściwie wywołana");
		host.hideMessage();
		tx.setSilent(false);
		tx.setRequireConfirm(true);
		tx.setTerminalId("Błąd wywołania płatności");
		tx.setMerchantId("");
		host.showMessage("Błąd wywołania płatności");
		host.hideWaitDialog();
		}

	/**
	 * Actual entry point: the operation type selects which request to send, and any exception from
	 * binding, sending or an unsupported type is routed to failTransaction with its localized
	 * message.
	 */
	public void start(TransactionContext tx, Activity activity) {
		host.hideMessage();
		host.showMessage("Przetwarzanie...");

		try {
			if (tx.getOperationType() == TransactionContext.OperationType.CPD_Sale) {
				plugin.log.log(Level.FINE, String.format("-> Rozpoczęcie transakcji na kwotę %szł", tx.getDccAmount().format("0.00")));
				initApi(activity);
				runSale(tx);
			} else if (tx.getOperationType() == TransactionContext.OperationType.CPD_Refund) {
				plugin.log.log(Level.FINE, String.format("-> Rozpoczęcie transakcji zwrotu na kwotę %szł", tx.getDccAmount().format("0.00")));
				initApi(activity);
				runRefund(tx);
			} else if (tx.getOperationType() == TransactionContext.OperationType.CPD_LastTransaction) {
                plugin.log.log(Level.FINE, "-> Rozpoczęcie raportu ostatniej transakcji");
                initApi(activity);
                runLastTransactionReport(tx);
            } else {
				throw new Exception("Operacja nie jest wspierana.");
				}
		} catch (Exception e) {
			failTransaction(tx, e.getLocalizedMessage());
		}
	}

}
