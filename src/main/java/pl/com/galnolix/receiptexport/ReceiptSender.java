/*
 * Runs a background loop that, after a 3-second start delay, repeatedly loads up to 20 pending
 * receipts from ReceiptQueue. It turns each one into a generic document struct and sends it to the
 * active ObtaRiaClient, treating only status 201 as a success. A failed send pauses 10 seconds
 * before the next receipt, and each pass ends with a 60-second wait. stop clears the volatile
 * running flag and interrupts the thread recorded by run. setPosCode supplies the fallback POS
 * code used when the session gives none.
 */
package pl.com.galnolix.receiptexport;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import app.catalog.Product;
import app.db.result.ArrayTable;
import app.db.result.MapStruct;
import app.db.result.Struct;
import app.http.HttpException;
import app.receipt.Receipt;
import app.receipt.ReceiptItem;
import app.receipt.ReceiptPayment;
import app.receipt.ReceiptVat;
import app.resources.ResourceIds2;
import app.ui.AppContext;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import lifecycle.Stoppable;
import obtaria.ObtaRiaClient;
import obtaria.ObtaRiaException;

/**
 * Klasa wysyłająca paragony do serwisu PC-Paragon.
 */
class ReceiptSender implements Runnable, Stoppable {

	/**
	 * Read once at class initialization, so the service logger must be set in ExportService before
	 * this class is first used; otherwise the field stays null.
	 */
	private static final AppLogger log = ExportService.getLogger(ObtaRiaClient.SERVICE_NAME);
	
	private final Resources resources;			//TODO: rozwiązanie specyficzne dla Androida (zasoby aplikacji)
	/**
	 * Fallback POS code set through setPosCode; it is also written as fiscalUniqueNo in every
	 * document, whatever the session code is.
	 */
	private String posCode;
	
	private final long initialDelayMs =  3 * 1000;
	/**
	 * Set to 60 seconds at the start of each loop pass, before any wait reads it.
	 */
	private long currentDelayMs = 2 * 1000;
	private volatile boolean running = true;
	/**
	 * Recorded by run so that stop, called from another thread, can interrupt it; volatile makes
	 * the write visible to that thread.
	 */
	private volatile Thread worker;

	/**
	 * Domyślny konstruktor.
	 */
	ReceiptSender() {
		resources = AppContext.activity().getResources();		//TODO: rozwiązanie specyficzne dla Androida (zasoby aplikacji)		
	}	
	
	/**
	 * Generuje rekord dokumentu paragonu.
	 * @param receipt Objekt klasy Receipt zawierający informacje o paragonie.
	 * @return Objekt generyczny zawierający dane paragonu lub null w razie błędu. 
	 */
	private Struct buildReceiptDocument(Receipt receipt) {
		MapStruct struct = new MapStruct();
		try {
			// The session's POS code takes precedence; null, blank or "-" falls back to the code
			// set through setPosCode.
			String posCode = AppContext.session().getPosCode();
			if(posCode == null || posCode.trim().isEmpty() || posCode.equalsIgnoreCase("-")) {
				posCode = this.posCode;
			}
			// Example: POS code "K01" and receipt number 57 give "K01/57", stored under the
			// posCode key.
			String uid = posCode + "/" + receipt.getNumber();
			struct.putString("posCode", uid);
			struct.putString("operationDateTime", receipt.getStartTime().format("yyyy-MM-dd'T'HH:mm:ss"));
			struct.putString("cardNumber", receipt.getCardNumber());			
			struct.putString("fiscalUniqueNo", this.posCode);
			struct.putString("receiptSysNo", String.valueOf(receipt.getDecimals()));
			struct.putInteger("printerNumber", receipt.getPrintCopies());
			struct.putString("docNo", receipt.getLabel());
			struct.putString("customerNip", getCustomerNip(receipt));
			struct.putString("cashier", AppContext.session().getDatabase().findOperatorById(receipt.getOperatorId()).getName());			
			struct.putString("transUUID", receipt.getUuid().toString());
			struct.putDecimal("totalBrutto", receipt.getNormalSum().toBigDecimal());
			struct.putDecimal("totalNetto", receipt.getTotalNetto().toBigDecimal());
			struct.putInteger("documentType", receipt.getDocumentType().getValue());			
			// Summed over the active items below and written as the document's totalDiscount, e.g.
			// item discounts 1.50 and 0.50 give 2.00.
			Decimal totalDiscount = Amounts.fromInt(0);
			{
				// Lista pozycji paragonu.
				ArrayTable list = new ArrayTable(Struct.FieldType.STRUCT);				
				for(int i=0; i<receipt.getActiveItems().size(); i++) {
					ReceiptItem receiptItem = receipt.getActiveItems().get(i);
					totalDiscount = totalDiscount.add2(receiptItem.getTotalDiscount());					
					Product product = receiptItem.getProductInfo();
					String barcode = product.getDefaultBarcode();
					MapStruct sub = new MapStruct();
					sub.putString("barcode", barcode);
					sub.putString("productName", product.getName());
					sub.putInteger("productType", product.getProductType().getCode());
					sub.putInteger("isReturn", receiptItem.isReturned() ? 1 : 0);
					sub.putDecimal("price", receiptItem.getBasePrice().toBigDecimal());
					sub.putDecimal("quantity", receiptItem.getQuantity().toBigDecimal());
					sub.putDecimal("totalBrutto", receiptItem.getTotalBrutto().toBigDecimal());
					sub.putDecimal("totalNetto", receiptItem.getTotalNetto().toBigDecimal());
					sub.putDecimal("vatRate", receiptItem.getVatRate().getAmount().toBigDecimal());
					sub.putString("vatChar", "");
					sub.putInteger("discountType", receiptItem.getDiscountType().getCode());
					sub.putDecimal("discountValue", receiptItem.getDiscountValue().toBigDecimal());									
					sub.putDecimal("totalDiscount", receiptItem.getTotalDiscount().toBigDecimal());
					list.add(sub);
				}
				struct.putDecimal("totalDiscount", totalDiscount.toBigDecimal());				
				struct.putTable("receiptItemList", list);
			}
			{
				// Lista płatności.
				ArrayTable list = new ArrayTable(Struct.FieldType.STRUCT);
				List<ReceiptPayment> payments = receipt.getPayments();
				if(payments != null) {
					for(ReceiptPayment pay : payments) {
						MapStruct sub = new MapStruct();
						// paymentForm and currency are written only when present, so a payment
						// without them still yields a record with its four amounts.
						if(pay.getPaymentForm() != null) {
							sub.putInteger("paymentForm", pay.getPaymentForm().getId());
						}					
						if(pay.getCurrency() != null) {
							sub.putString("currency", pay.getCurrency().getName());
						}
						sub.putDecimal("valueRef", pay.getValue().toBigDecimal());
						sub.putDecimal("valueInCurrency", pay.getValueInCurrency().toBigDecimal());
						sub.putDecimal("changeRef", pay.getChange().toBigDecimal());
						sub.putDecimal("changeInCurrency", pay.getChangeInCurrency().toBigDecimal());
						list.add(sub);
					}
				}
				struct.putTable("receiptPaymentList", list);
			}
			{
				// Lista stawek VAT.
				ArrayTable list = new ArrayTable(Struct.FieldType.STRUCT);
				List<ReceiptVat> vatInfo = receipt.groupItemsByOwner(false, true);
				for(ReceiptVat v : vatInfo) {
					MapStruct sub = new MapStruct();
					Decimal vatRate = v.getVatRate().getAmount();
					// Rates of 100 or more are divided by 100 with half-up rounding to two places,
					// e.g. 2300 becomes 23.00, while 23 stays 23.
					if(vatRate.compareTo2(Amounts.fromInt(100)) >= 0) {
						vatRate = vatRate.divideHalfUp(Amounts.fromInt(100), 2);
					}
					sub.putDecimal("vatRate", vatRate.toBigDecimal());
					sub.putString("vatChar", "");
					sub.putDecimal("totalBrutto", v.getBrutto().toBigDecimal());
					sub.putDecimal("totalVat", v.getVat().toBigDecimal());
					list.add(sub);
				}
				struct.putTable("receiptVatList", list);
			}
		} catch(Exception e) {		
			// Any exception while reading the receipt discards the whole document: the message is
			// logged as a warning and null is returned.
			e.printStackTrace();
			log.log(Level.WARNING, e.getMessage());
			return null;
		}		
		return struct;
	}
	
	/**
	 * Zwraca numer NIP podany przez klienta lub pusty ciąg znaków.
	 * @param receipt Paragon.
	 * @return Ciąg zawierający NIP.
	 */
	private static String getCustomerNip(Receipt receipt) {
		String s = "";
		try {
			// A non-blank type name wins and is returned as the NIP. Otherwise the customer
			// record's NIP is used when it is present and not blank, and any exception leaves the
			// empty string.
			if(receipt.getTypeName() == null || receipt.getTypeName().trim().isEmpty()) {
				if(receipt.getCustomerRecord() != null && 
					receipt.getCustomerRecord().getNip() != null && 
					!receipt.getCustomerRecord().getNip().trim().isEmpty()) {
					s = receipt.getCustomerRecord().getNip();
				}
			} else {
				s = receipt.getTypeName();
			}			
		} catch(Exception e) {
		}
		return s;
	}		
	
	/**
	 * Ustawia kod stanowiska używany, gdy sesja nie podaje własnego.
	 * @param posCode Kod stanowiska.
	 */
	public void setPosCode(String posCode) {
		this.posCode = posCode;
	}
	
	/**
	 * Wykonuje zadanie.
	 */
	@Override
	public void run() {
		worker = Thread.currentThread();
		//# Opóźnij wykonanie zadania.
		StringUtils.sleep((int)initialDelayMs);
		
		//# Wykonuj pętlę w celu wysyłania niewysłanych paragonów.
		while(running) {					
			// Reset on each pass so both waits below use 60 seconds.
			currentDelayMs = 60 * 1000L;
			
			try {
				//# Wyświetl informację o wysyłaniu.
				log.log(Level.INFO, resources.getString(ResourceIds2.sendingReceipts));
				
				//# Wczytaj ze stanowiska blok paragonów.
				ArrayList<Receipt> pendingReceipts = ReceiptQueue.loadPendingReceipts(20);				
				
				//# Przekaż paragony do serwisu PC-Paragon.
				if(pendingReceipts != null) {											
					//# Wykonuj pętlę paragonów. 
					for(Receipt receipt : pendingReceipts) {
						// First and last ids of the batch are recomputed for each receipt, so
						// every log line in a pass reports the same getDecimals range.
						String idTempFirst = String.valueOf(pendingReceipts.get(0).getDecimals());
						String idTempLast = String.valueOf(pendingReceipts.get(pendingReceipts.size() - 1).getDecimals());
						
						//# Wyświetl informację o wysyłaniu.																
						log.log(Level.INFO, resources.getString(ResourceIds2.sendingReceiptRange, 1, idTempFirst, idTempLast));
														
						//# Przekaż paragon do serwisu PC-Paragon.
						boolean receiptSent = false;
						{																				
							// Built outside the inner try, so an exception from constructing
							// obtaria.Receipt reaches the outer catch and abandons the rest of the
							// batch.
							obtaria.Receipt obtaRiaReceipt = new obtaria.Receipt(buildReceiptDocument(receipt));										
							try {
								// Uses the client last set through
								// ExportService.setActiveProvider; any exception here, including a
								// missing client, counts as a failed send.
								ObtaRiaClient pcc = ExportService.getActiveProvider();
								if(pcc.sendReceipt(obtaRiaReceipt, receipt.getNumber(), receipt.getDecimals()).statusCode == 201) {																								
									receiptSent = true;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}								
						}
						
						//# Jeżeli nie udało się wysłać paragonu, to odczekaj przed kolejnym.
						if(!receiptSent) {
							//# Wyświetl informację o błędzie wysyłania.
							log.log(Level.INFO, resources.getString(ResourceIds2.receiptSendFailed));								
							
							// Pauses 10 seconds after a failed send before moving on to the next
							// receipt in the batch.
							StringUtils.sleep(10 * 1000);
						}												
					}
				}					
			} catch(Throwable e) {				
                String text = AppContext.activity().getResources().getString(ResourceIds2.receiptSenderError);
                log.logWithCause(Level.WARNING, text, e);	
                
                // After an error, this 60-second wait is followed by the one below, so the next
                // pass starts about two minutes later.
                StringUtils.sleep((int)currentDelayMs);
			}
			//# Oczekuj na kolejne zadanie.
			StringUtils.sleep((int)currentDelayMs);
		}
	}

	/**
	 * Zatrzymuje wykonywanie zadania.
	 */
	@Override
	public void stop() {
		// Clearing the flag ends the loop at its next condition check; the thread is copied to a
		// local so the null check and the interrupt use the same reference, and nothing is
		// interrupted if run has not started.
		running = false;
		Thread w = worker;
		if (w != null) {
			w.interrupt();
		}
	}
}
