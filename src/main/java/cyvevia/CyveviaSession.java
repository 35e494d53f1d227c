package cyvevia;

import app.tlv.CardPaymentException;
import app.tlv.CardPaymentUi;
import app.tlv.EventHandler;
import app.tlv.TransactionContext;
import comm.CommException;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;

import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

/**
 * Procedura obsługi transakcji płatniczej dla urządzenia Cyvevia 2.6
 * 
 *
 */
class CyveviaSession implements EventHandler {
	
	private final CardPaymentUi request;
	private final CyveviaDevice device;
	
	CyveviaSession(CardPaymentUi request, CyveviaDevice device) {
		this.request = request;
		this.device = device;
	}

	@Override
	public void onEvent(TransactionContext transaction) {
		request.hideMessage();
		request.showMessage("Komunikacja z terminalem...");
		try {

			device.logger.log(Level.FINE, String.format("-> Rozpoczęcie transakcji na kwotę %szł", transaction.getDccAmount().format("0.00")));
			request.translate("");
			TransactionContext.OperationType opType = transaction.getOperationType();
			if (opType == TransactionContext.OperationType.CPD_Refund) {
				throw new CardPaymentException("Zwrot na kartę nie jest osługiwany przez terminal Cyvevia!");
			} else {
				sendTransaction(transaction.getDccAmount());
			}
			device.logger.log(Level.FINE, String.format("<- Zakończono transakcję"));
			transaction.setSilent(true);
			transaction.setRequireConfirm(true);
			transaction.setTerminalId("");
			transaction.setMerchantId("");
			request.showMessage("Transakcja zaakceptowana.");
			StringUtils.sleep(1500);
			request.clearScreen();
		} catch(CardPaymentException ex) {
			device.logger.log(Level.WARNING, "<- " + ex.getMessage());
			transaction.setSilent(false);
			transaction.setRequireConfirm(true);
			transaction.setTerminalId(ex.getMessage());
			transaction.setMerchantId("");
			request.showMessage(ex.getMessage());
			request.hideWaitDialog();
		}
	}

	private byte checksum(byte[] b) {
		byte result = 0;
		for (byte x : b)
			result = (byte)(result ^ x);
		return result;
	}
	
	private void release() {
		closePort();		
	}
	
	private void closePort() {
		if (device.port.isActive())
			device.port.close();
	}

	private byte[] buildFrame(String ... values) {
		StringBuilder s = new StringBuilder();
		s.append("\u0002|");
		for (String sv : values)
			s.append(sv).append('|');
		s.append("FFF|\u0003").append('\u0000');
		byte[] b = StringUtils.getBytes(s.toString());
		byte cs = checksum(StringUtils.subArray(b, 1, b.length-2));
		b[b.length-1] = cs;
		return b;
	}

	private void sendTransaction(Decimal amount) throws CardPaymentException {
		try {
			openPort();
			setTimeout(16000);
			byte[] msg = buildFrame("1864200","00",amount.multiply(Amounts.HUNDRED).format("000000000000"));			
			boolean accepted = false;			
			for (int i=0; i<=3; i++) {
				writeBytes(msg);
				accepted = receiveAck();
				if (accepted) break;
				if (i==3) throw new CardPaymentException("Błąd komunikacji z terminalem.");
			}
			request.showMessage("Postępuj zgodnie z instrukcjami na terminalu.\n\nNaciśnij [x], aby przerwać transakcję.");
			int result = readResult();
			try {
				readByte();
				readByte();
				writeBytes(new byte[]{(byte)0x10,(byte)0x04});
			} catch(Exception ignored) {}
			if (result != 0) {
				throw new CardPaymentException("Transakcja odrzucona lub anulowana.");
			}
		} finally {
			release();
		}
	}
	
	private boolean receiveAck() throws CardPaymentException {
		boolean result = false;
		try {
			byte resp = readByte();
			if (resp == 6)
				result = true;
		} catch(TimeoutException ignored) {}
		return result;		
	}
	
	/**
	 * Oczekiwanie na potwierdzenie zakonczenia transakcji przez terminal.
	 * Zwraca kod wyniku transakcji; 0 oznacza odpowiedź pozytywną.
	 * 
	 */
	private int readResult() throws CardPaymentException {
		for (int i=0; i<3; i++) {
			try {
				while(true) {
					String[] fields = readFields();
					if (fields.length < 3) {
						writeBytes(new byte[]{(byte)0x15}); //NAK
						break;
					} else {
						int msgType;
						try {
							msgType = Integer.valueOf(fields[1]);
						} catch (NumberFormatException ex) {
							device.logger.log(Level.WARNING, "Błędny parametr w odebranym pakiecie.");
							writeBytes(new byte[]{(byte)0x15}); //NAK
							break;
						}
						switch(msgType) {
							case 1111100:
							case 1111200: {
									int accepted = -1;
									try {
										accepted = Integer.valueOf(fields[2]);
									} catch (NumberFormatException e) {
										device.logger.log(Level.WARNING, "Błędny parametr w odebranym pakiecie.");
										writeBytes(new byte[]{(byte)0x15}); //NAK
										break; //switch
									}
									writeBytes(new byte[]{(byte)0x6}); //ACK
									return accepted;
								}
	
							case 1111300: {
									writeBytes(new byte[]{(byte)0x6}); //ACK
									continue;
								}
							
							case 1871200:
								writeBytes(new byte[]{(byte)0x6}); //ACK
								throw new CardPaymentException("Terminal jest zajęty.");
								
							default: writeBytes(new byte[]{(byte)0x15}); //NAK
							break;
						}
						break;
					}
				}
			} catch (TimeoutException ignored) {
				device.logger.log(Level.SEVERE, "Błąd komunikacji.");
			}			
		}
		throw new CardPaymentException("Utracono komunikację z terminalem.");
	}
	
	private void openPort() throws CardPaymentException {
		ensureOpen();
	}
	
	private void ensureOpen() throws CardPaymentException {
		try {
			if (!device.port.isActive()) {
				device.port.openByConfig(device.connectString);
				device.port.setTimeout(500);
			}
		} catch(CommException ex) {
			throw new CardPaymentException("Błąd otwarcia portu szeregowego.", ex);
		}
	}
	
	private byte readByte() throws TimeoutException, CardPaymentException {
		try {
			if (!device.port.isActive())
				throw new CardPaymentException("Próba odczytu znaku z nieotwartego portu.");
			byte b = device.port.get();
			if (device.port.getLastReadCount() == 0)
				throw new TimeoutException("Terminal nie odpowiada.");
			return b;			
		} catch (TimeoutException | CardPaymentException e) {
			throw e;
		} catch (Exception e) {
			throw new CardPaymentException("Błąd komunikacji.", e);
		}
	}
	
    private void setTimeout(int mSeconds) {
        device.port.setTimeout(mSeconds);
    }
	
	private void writeBytes(byte[] bytes) throws CardPaymentException {
		if (!device.port.isActive()) {
			throw new CardPaymentException("Próba wysłania znaków na nieotwarty port.");
		}
		try {
			device.port.write(bytes, true);
		} catch (CommException ex) {
			throw new CardPaymentException("Błąd wysyłania danych do terminala.", ex);
		}
	}
	
	private String[] readFields() throws TimeoutException, CardPaymentException {
		StringBuffer buf = new StringBuffer();
		while(true) {
			byte c = readByte();
			if (c == 0x02) {
				buf.setLength(0);
				continue;
			} else
				if (c == 0x03) {
					readByte();
					break;
				}
			buf.append((char)c);
		}
		return StringUtils.split(buf.toString(), "[|]");
	}

}
