package elbevik;

import app.tlv.CardPaymentException;
import app.tlv.CardPaymentUi;
import app.tlv.EventHandler;
import app.tlv.TransactionContext;
import comm.CommException;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

class ElbeVikSession implements EventHandler {
	private final CardPaymentUi display;
	private final ElbeVikTerminal terminal;

	ElbeVikSession(final CardPaymentUi display, final ElbeVikTerminal terminal) {
		this.display = display;
		this.terminal = terminal;
	}

	private void releasePort() {
		closePort();
	}

	private void closePort() {
		if (terminal.port.isActive())
			terminal.port.close();
	}

	// Frame: STX, parameters, LRC as two hex digits, ETX.
	private byte[] buildMessage(final String... paramList) {
		final StringBuilder sb = new StringBuilder();
		sb.append("\u0002");
		for (final String aParamList : paramList) {
			sb.append(aParamList);
		}
		sb.append(computeLrc(StringUtils.getBytes(sb.toString())));
		sb.append("\u0003");
		return StringUtils.getBytes(sb.toString());
	}

	public String computeLrc(final byte[] message) {
		byte xor = 0;
		for (int i = 0; i < message.length; i++)
			xor ^= message[i];
		return String.format("%02X", xor);
	}

	private void runPayment(final Decimal amount, final int tries, final TransactionContext.OperationType operationType,
			final int attempts, final int batchNumber) throws CardPaymentException {
		try {
			ensureOpen();
			drainInput();
			setTimeout(terminal.timeoutMillis);
			final byte[] data = buildMessage("32",
					StringUtils.padLeft(Integer.toString(tries), 8, '0'),
					operationType == TransactionContext.OperationType.CPD_Refund ? "Z"
							: (operationType == TransactionContext.OperationType.CPD_Sale) ? "P" : "",
					"PLN",
					amount.multiply(Amounts.HUNDRED).format("000000000000"),
					StringUtils.padLeft("", 12, '0'),
					StringUtils.padLeft(Integer.toString(attempts), 16, '0'),
					StringUtils.padLeft(Integer.toString(batchNumber), 18, '0')
			);
			sendAndAwaitAck(data);
			display.showMessage("Operacja na kwotę " + amount.format("0.00") + "zł w toku...");
			ElbeVikResponse response = new ElbeVikResponse();
			while (true) {
				response = readResponse();
				if (response.getState() == ElbeVikResponse.ElbeVikState.EndTransaction) {
					final byte[] ack = { 0x06 };
					sendBytes(ack);
					if (response.getResult() == ElbeVikResponse.ElbeVikResult.Success)
						break;
					if (response.getResult() == ElbeVikResponse.ElbeVikResult.SuccessByUser)
						break;
					if (response.getResult() == ElbeVikResponse.ElbeVikResult.Failed)
						if (response.getErrorText() != null && response.getErrorText().length() > 0)
							throw new CardPaymentException(
									"Transakcja zakończona niepowodzeniem: \n" + response.getErrorText());
						else
							throw new CardPaymentException("Transakcja zakończona niepowodzeniem.");
					else if (response.getResult() == ElbeVikResponse.ElbeVikResult.FailedLRC)
						throw new CardPaymentException(
								"Transakcja zakończona niepowodzeniem.\nBłąd odebranych danych z terminala.");
					else if (response.getResult() == ElbeVikResponse.ElbeVikResult.None)
						throw new CardPaymentException("Transakcja zakończona niepowodzeniem.");
					break;
				}
				else if (response.getState() == ElbeVikResponse.ElbeVikState.Progress)
					display.showMessage(response.getProgressMessage());
			}
		}
		finally {
			releasePort();
		}
	}

	private byte[] toBytes(final List<Byte> bytesList) {
		final byte[] bytes = new byte[bytesList.size()];
		for (int i = 0, len = bytes.length; i < len; i++)
			bytes[i] = bytesList.get(i);
		return bytes;
	}

	@Override
	public void onEvent(final TransactionContext context) {
		display.hideMessage();
		display.showMessage("Komunikacja z terminalem...");
		try {
			terminal.logger.log(Level.FINE,
					String.format("-> Rozpoczęcie transakcji na kwotę %sz\u0142", context.getDccAmount().format("0.00")));
			display.translate("");
			runPayment(
					context.getDccAmount(),
					context.getPinTries(),
					context.getOperationType(),
					context.getAttempts(),
					context.getBatchNumber());
			terminal.logger.log(Level.FINE, String.format("<- Zakończono transakcję"));
			context.setSilent(true);
			context.setRequireConfirm(true);
			context.setTerminalId("");
			context.setMerchantId("");
			display.showMessage("Transakcja zaakceptowana.");
			StringUtils.sleep(1500);
			display.hideWaitDialog();
		} catch (final CardPaymentException e) {
			terminal.logger.log(Level.WARNING, "<- " + e.getMessage());
			context.setSilent(false);
			context.setRequireConfirm(true);
			context.setTerminalId(e.getMessage());
			context.setMerchantId("");
			display.showMessage(e.getMessage());
			display.hideWaitDialog();
		}
	}

	private void ensureOpen() throws CardPaymentException {
		if (!terminal.port.isActive())
			try {
				terminal.port.openByConfig(terminal.connectString);
				terminal.port.setTimeout(500);
			} catch (final CommException e) {
				throw new CardPaymentException("Błąd otwarcia portu szeregowego.", e);
			}
	}

	private byte readByte() throws TimeoutException, CardPaymentException {
		try {
			if (terminal.port.isActive()) {
				final byte out = terminal.port.get();
				if (terminal.port.getLastReadCount() == 0)
					throw new TimeoutException("Terminal nie odpowiada.");
				return out;
			}
			else
				throw new CardPaymentException("Próba odczytu znaku z nieotwartego portu.");
		}
		catch (final TimeoutException | CardPaymentException e) {
			throw e;
		}
		catch (final Exception e) {
			throw new CardPaymentException("Błąd komunikacji.", e);
		}
	}

	private void setTimeout(final int timeout) {
		terminal.port.setTimeout(timeout);
	}

	private void sendBytes(final byte[] bytes) throws CardPaymentException {
		terminal.logger.log(Level.INFO, "-> " + StringUtils.dump(bytes));
		if (terminal.port.isActive())
			try {
				terminal.port.write(bytes, true);
			} catch (final CommException e) {
				throw new CardPaymentException("Błąd wysyłania danych do terminala.", e);
			}
		else
			throw new CardPaymentException("Próba wysłania znaków na nieotwarty port.");
	}

	private ElbeVikResponse readResponse() throws CardPaymentException {
		final ElbeVikResponse response = new ElbeVikResponse();
		while (true) {
			try {
				response.parse(readFrame());
				break;
			} catch (final TimeoutException e) {
				terminal.logger.log(Level.WARNING, "Timeout oczekiwania na terminal");
				if (display.showConfirmation("Terminal dość długo nie odpowiada...\nCzy transakcja na terminalu jeszcze trwa?"))
					display.showMessage("Operacja w toku...");
				else if (display.showConfirmation("Czy transakcja kartą udała się?\nTAK - paragon zostanie zakończony"))
				{
					terminal.logger.log(Level.WARNING, "Kasjer ręcznie potwierdził, że transakcja się udała");
					response.parse(StringUtils.getBytes("EndedByUser"));
					break;
				}
				else {
					terminal.logger.log(Level.WARNING, "Kasjer ręcznie stwierdził, że transakcja nie powiodła się");
					throw new CardPaymentException("Transakcja nie powiodła się.");
				}
			}
		}
		return response;
	}

	// Reads and logs whatever is left in the input buffer until the read times out.
	private void drainInput() {
		setTimeout(500);
		final List<Byte> bytesList = new ArrayList<>();
		Byte bajt;
		while (true) {
			try {
				bajt = readByte();
			} catch (final Exception e) {
				break;
			}
			bytesList.add(bajt);
		}
		if (bytesList.size() > 0)
			terminal.logger.log(Level.INFO, "<- " + StringUtils.dump(toBytes(bytesList)));
	}

	// Returns a single byte if the first byte is not STX, otherwise everything from the last STX up to ETX.
	private byte[] readFrame() throws TimeoutException, CardPaymentException {
		boolean notStarted = true;
		final List<Byte> bytesList = new ArrayList<>();
		byte b;
		while (true) {
			b = readByte();
			if (notStarted && b != 0x02) {
				bytesList.clear();
				bytesList.add(b);
				terminal.logger.log(Level.INFO, "<- " + StringUtils.dump(toBytes(bytesList)));
				break;
			}
			notStarted = false;
			if (b == 0x02)
				bytesList.clear();
			else if (b == 0x03) {
				bytesList.add(b);
				terminal.logger.log(Level.INFO, "<- " + StringUtils.dump(toBytes(bytesList)));
				break;
			}
			bytesList.add(b);
		}
		return toBytes(bytesList);
	}

	private void sendAndAwaitAck(final byte[] data) throws CardPaymentException {
		try {
			setTimeout(5000);
			sendBytes(data);
			byte ack = 0;
			try {
				ack = readByte();
				terminal.logger.log(Level.INFO, "<- " + StringUtils.dump(new byte[] { ack }));
			}
			catch (final TimeoutException ignore) {
			}
			switch (ack) {
				case 0x06:
					break;
				case 0x00:
					throw new CardPaymentException("Terminal nie odpowiada");
				case 0x15:
					throw new CardPaymentException("Błąd komunikacji z terminalem (NAK)");
				default:
					throw new CardPaymentException("Terminal odpowiada błędnie, sprawdź stan operacji na urządzeniu");
			}
		} finally {
			setTimeout(terminal.timeoutMillis);
		}
	}
}
