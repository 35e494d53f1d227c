/*
 * Collects receipt print data that the terminal sends in portions and keeps it in a per-session
 * print file. It turns that data into PrintLine lists printed on the attached PaymentTerminal, and
 * answers each request with a status packet queued on the connection. Portions are appended to the
 * pending file. A commit request copies the file to a dated name, then parses and dispatches the
 * copy, while a cancel or end request discards it. Graphic uploads keep lastIndex, lastPart and
 * partBuffer across calls, so their parts must arrive in order on one instance.
 */
package app.terminal4;

import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import fiscal.printer2.PrintLine;
import fiscal.printer2.PrinterException;
import fiscal.text.StringUtils;
import frob.data.FrobDataD1;
import frob.data.FrobDataD2;
import frob.data.FrobDataD3;
import frob.data.FrobDataD4;
import frob.data.FrobDataD5;
import frob.data.FrobDataD6;
import frob.data.FrobDataD7;
import frob.data.FrobDataD8;
import frob.data.FrobDataD9;
import frob.data.FrobDataDA;
import frob.data.PrinterStatusPacket;
import frob.data.TerminalPacket;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class ReceiptPrinter {
	/**
	 * Replaces escaped quotes (backslash followed by a quote) while segments are split, so they
	 * are not taken as delimiters; parseItems turns it back into a plain quote.
	 */
	private final String quoteSeparator = "<QUOTE_SEPARATOR>";
	private final int maxLines = 1000;
	private boolean finished = false;
	private final TerminalConnection.TerminalType printType;
	private final PaymentTerminal terminal;
	private final TerminalConnection connection;
	private StringUtils.Encoding charset;
	private String session;

	public ReceiptPrinter(TerminalConnection.TerminalType printType, PaymentTerminal terminal, TerminalConnection connection, StringUtils.Encoding charset, String session) {
		this.printType = printType;
		this.terminal = terminal;
		this.connection = connection;
		this.charset = charset;
		this.session = session;
		// Parses and dispatches every print file already listed for the session. The first failure
		// is swallowed and ends the loop, so the remaining files are not processed.
		try {
			for (String filePath : TerminalProtocol.listPrintFiles(session))
				dispatch(parseItems(filePath), filePath);
		} catch (Exception ex) {
		}
	}

	// splits the print file text into segments, each ending with a quoted string
	private List<String> splitQuoted(String filePath) {
		List<String> list = new ArrayList<>();
		String s = TerminalProtocol.readFileText(session, filePath);
		String first, second, third;
		// Each pass cuts the text through the next closing quote: N"AB"E"12"xy gives N"AB", then
		// E"12", then the leftover xy. If an opening quote has no partner, indexOf yields -1, so
		// the segment ends at the opening quote and the rest becomes a plain trailing segment.
		while (true) {
			s = s.replace("\\\"", quoteSeparator);
			if (!s.contains("\""))
				break;
			int i = s.indexOf("\"") + 1;
			first = s.substring(0, i);
			second = s.substring(i, s.length());
			i = second.indexOf("\"") + 1;
			third = second.substring(0, i);
			s = second.substring(i, second.length());
			list.add(first + third);
		}
		if (s.length() > 0)
			list.add(s);
		return list;
	}

	/**
	 * Text before a segment's first quote holds its format letters, and the text between the first
	 * and last quote is its content; a segment without quotes prints as a plain line. E takes
	 * precedence over Q, Q over G, and N (double width) applies only to plain text, so NE"123"
	 * becomes a barcode. Empty content prints as a single space.
	 */
	private List<PrintLine> parseItems(String filePath) throws Exception {
		try {
			List<PrintLine> list = new ArrayList<>();
			for (String s : splitQuoted(filePath)) {
				String format = "";
				int i = s.indexOf("\"");
				if (i >= 0) {
					format = s.substring(0, i);
					int j = s.endsWith("\"") && s.length() - 1 > i ? s.lastIndexOf("\"") : s.length();
					s = s.substring(i + 1, j);
				}
				boolean doubleWidth = format.contains("N");
				boolean isBarcode = format.contains("E");
				boolean isQR = format.contains("Q");
				boolean isGraphic = format.contains("G");
				s = s.replace(quoteSeparator, "\"");
				if (s.length() == 0)
					s = " ";
				s = StringUtils.convertEncoding(s, charset, StringUtils.Encoding.UTF8);
				PrintLine pl = isBarcode ? new PrintLine(PrintLine.PrintLineType.BARCODE, s)
						: isQR ? new PrintLine(PrintLine.PrintLineType.QR, s)
								: isGraphic ? new PrintLine(PrintLine.PrintLineType.GRAPHIC, s)
										: new PrintLine(s, doubleWidth, false);
				list.add(pl);
			}
			return list;
		} catch (Throwable th) {
			throw new Exception(th.getMessage());
		}
	}

	/**
	 * Polls every 2 seconds for as long as isReady reports true, retrying after any exception it
	 * throws, and then prints. The file is deleted only after printLines returns, so a failed
	 * print leaves it in place.
	 */
	private void send(List<PrintLine> lines, String filePath) throws PaymentProcessException {
		while (true)
			try {
				if (terminal.isReady())
					StringUtils.sleep(2000);
				else
					break;
			} catch (Exception ex) {
			}
		terminal.printLines(lines.toArray(new PrintLine[lines.size()]));
		TerminalProtocol.deleteFile(session, filePath);
	}

	/**
	 * An empty list or a missing terminal prints nothing and leaves the file. For PCMarket,
	 * printing runs on the caller's thread and a failure deletes the file before rethrowing. Other
	 * types print on a new thread, where a failure is dropped.
	 */
	private void dispatch(List<PrintLine> lines, String filePath) throws PaymentProcessException {
		if (lines.size() == 0 || terminal == null)
			return;
		if (printType == TerminalConnection.TerminalType.PCMarket) {
			try {
				send(lines, filePath);
			} catch (PaymentProcessException ex) {
				TerminalProtocol.deleteFile(session, filePath);
				throw ex;
			}
		} else {
			new Thread(new PrintTask(lines, filePath)).start();
		}
	}

	private String statusFlag() {
		return splitQuoted(TerminalProtocol.getPrintFileName()).size() == 0 ? "0" : "1";
	}

	private void sendStatus(String token, String result, String printerState) {
		// Free capacity is reported as 1000 minus the segments pending in the print file, floored
		// at 0: 3 pending segments give 997, and 1200 give 0.
		int remaining = 1000 - splitQuoted(TerminalProtocol.getPrintFileName()).size();
		if (remaining < 0)
			remaining = 0;
		PrinterStatusPacket status = new PrinterStatusPacket(token);
		status.setResult(result);
		status.setPrinterStatus(printerState);
		status.setLinesRemaining(Integer.toString(remaining));
		connection.enqueue(status);
	}

	public boolean isFinished() {
		return finished;
	}

	public void handleStatusQuery(TerminalPacket packet) {
		FrobDataD1 frobData = (FrobDataD1) packet;
		sendStatus(frobData.getToken(), "0", statusFlag());
	}

	public void handlePrintEnd(TerminalPacket packet) {
		FrobDataD2 d2 = (FrobDataD2) packet;
		TerminalProtocol.deleteFile(session, TerminalProtocol.getPrintFileName());
		sendStatus(d2.getToken(), "0", "1");
		this.finished = true;
	}

	public void handleCheck(TerminalPacket packet) {
		FrobDataD3 d3 = (FrobDataD3) packet;
		// A cancel command of "1" discards the pending file. Otherwise the file is copied to a
		// dated name and printed from the copy, and the pending file is deleted so the next
		// portions start a new job. Any failure along the way answers with result 1.
		if ("1".equals(d3.getPrintCancelCommand())) {
			TerminalProtocol.deleteFile(session, TerminalProtocol.getPrintFileName());
			sendStatus(d3.getToken(), "0", "0");
		} else {
			try {
				String printFile = TerminalProtocol.getDatedPrintFileName();
				TerminalProtocol.copyFile(session, TerminalProtocol.getPrintFileName(), printFile);
				dispatch(parseItems(printFile), printFile);
				TerminalProtocol.deleteFile(session, TerminalProtocol.getPrintFileName());
				sendStatus(d3.getToken(), "0", "0");
			} catch (Exception ex) {
				sendStatus(d3.getToken(), "1", "1");
			}
		}
		// Cleared on both branches, so a print-end request must follow before isFinished reports
		// true again.
		this.finished = false;
	}

	public void handleReport(TerminalPacket packet) {
		FrobDataD4 d4 = (FrobDataD4) packet;
		// Without a terminal, every capability is reported as 0.
		int flags = terminal != null ? terminal.getStatus() : 0;
		int widthDouble = terminal != null ? terminal.getCount2() : 0;
		int barcodeLength = terminal != null ? terminal.getBatchNumber() : 0;
		int qrLength = terminal != null ? terminal.getMaxLength() : 0;
		int graphicsCount = terminal != null ? terminal.getStatusCode() : 0;
		int graphicsWidth = terminal != null ? terminal.getTimeout() : 0;
		int graphicsHeight = terminal != null ? terminal.getReaderCount() : 0;
		// Scaled by 1000: a height of 200 and a width of 400 give 500. The value stays 0 when the
		// height is 0.
		int graphicsRatio = graphicsHeight > 0 ? 1000 * graphicsHeight / graphicsWidth : 0;
		// graphics are reported only for mPos terminals
		if (printType != TerminalConnection.TerminalType.mPos) {
			graphicsCount = 0;
			graphicsWidth = 0;
			graphicsHeight = 0;
			graphicsRatio = 0;
		}
		FrobDataD5 frobData = new FrobDataD5(d4.getToken());
		frobData.setCpl(Integer.toString(flags));
		frobData.setCpl2x(Integer.toString(widthDouble));
		frobData.setCpl4x("0");
		frobData.setCplN(Integer.toString(widthDouble));
		frobData.setH2("0");
		frobData.setH4("0");
		frobData.setNegatyw("1");
		frobData.setDlugoscKoduKreskowego(Integer.toString(barcodeLength));
		frobData.setDlugoscKoduQR(Integer.toString(qrLength));
		frobData.setIloscGrafik(Integer.toString(graphicsCount));
		frobData.setSzerokoscGrafiki(Integer.toString(graphicsWidth));
		frobData.setWysokoscGrafiki(Integer.toString(graphicsHeight));
		frobData.setWspolczynnikProporcji(Integer.toString(graphicsRatio));
		frobData.setWielkoscBuforaWydruku(Integer.toString(1000));
		frobData.setDlc("3");
		frobData.setDcpl("50");
		frobData.setOpisyKlawiszy("\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f");
		frobData.setTopologiaEFT("1");
		frobData.setCzytnikNFC("0");
		frobData.setCzytnikCCR("0");
		frobData.setCzytnikMCR("0");
		frobData.setCzytnikKodowKreskowych("0");
		frobData.setDodatkoweAtrybuty("");
		connection.enqueue(frobData);
	}

	public void handleClear(TerminalPacket packet) {
		FrobDataD6 d6 = (FrobDataD6) packet;
		// Appends the received portion to the pending print file; nothing is printed until
		// handleCheck commits it.
		TerminalProtocol.appendPrintFile(session, d6.getPrintDataPortion());
		sendStatus(d6.getToken(), "0", "1");
	}

	/**
	 * Result 1 means there is no terminal or it is not online. Result 2 means parsing the id,
	 * reading the graphic or hashing failed. Result 0 means the hash field holds the SHA-1 of the
	 * stored data, encoded by encodeBytes.
	 */
	public void handleDigest(TerminalPacket packet) {
		FrobDataD7 d7 = (FrobDataD7) packet;
		String result = "";
		String hash = "";
		if (terminal == null || !terminal.isOnline2()) {
			result = "1";
		} else {
			result = "2";
			try {
				byte[] data = terminal.readData(Integer.parseInt(d7.getGraphicId()));
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				md.reset();
				md.update(data);
				hash = StringUtils.encodeBytes(md.digest());
				result = "0";
			} catch (Exception ex) {
			}
		}
		FrobDataD8 frobData = new FrobDataD8(d7.getToken());
		frobData.setResult(result);
		frobData.setGraphicHash(hash);
		connection.enqueue(frobData);
	}

	/**
	 * Upload state kept between handleLinePart calls: the graphic id being collected (-1 for
	 * none), the index of the last accepted part and the concatenated data.
	 */
	int lastIndex = -1, lastPart = 0;
	String partBuffer = "";

	// graphic data arrives in parts numbered down to 0; the last part triggers the upload
	public void handleLinePart(TerminalPacket packet) {
		FrobDataD9 d9 = (FrobDataD9) packet;
		int graphicId = StringUtils.toInt(d9.getGraphicId(), -1);
		int packetIndex = StringUtils.toInt(d9.getPacketIndex(), -1);
		if (graphicId == -1) {
			sendStatus(d9.getToken(), "6", statusFlag());
			return;
		}
		if (packetIndex == -1) {
			sendStatus(d9.getToken(), "18", statusFlag());
			return;
		}
		if (graphicId != lastIndex) {
			partBuffer = "";
		}
		// After the first part, each index must be one below the previous one. So 2, 1, 0 is
		// accepted, while 2 then 0 is rejected with 6 and the buffer is kept. The first part of a
		// graphic may carry any index.
		if (partBuffer.length() > 0 && lastPart - 1 != packetIndex) {
			sendStatus(d9.getToken(), "6", statusFlag());
			return;
		}
		lastIndex = graphicId;
		lastPart = packetIndex;
		partBuffer += d9.getGraphicData();
		// The part has already been appended by the time the offline status 15 is sent.
		if (terminal == null || !terminal.isOnline2()) {
			sendStatus(d9.getToken(), "15", statusFlag());
			return;
		}
		if (lastPart == 0) {
			try {
				// An id already present on the terminal answers 5 without writing, and the
				// buffered data is kept.
				if (terminal.isAvailable(graphicId)) {
					sendStatus(d9.getToken(), "5", statusFlag());
					return;
				}
			} catch (PrinterException ex) {
				sendStatus(d9.getToken(), "994", statusFlag());
				return;
			}
			try {
				// The state is reset after a write whether it succeeds or not, so the next part
				// starts a new graphic.
				terminal.writeData(graphicId, StringUtils.decodeBytes(partBuffer));
				lastIndex = -1;
				lastPart = 0;
				partBuffer = "";
			} catch (PrinterException ex) {
				lastIndex = -1;
				lastPart = 0;
				partBuffer = "";
				sendStatus(d9.getToken(), "994", statusFlag());
				return;
			}
		}
		sendStatus(d9.getToken(), "0", statusFlag());
	}

	public void handleStatus(TerminalPacket packet) {
		FrobDataDA frobData = (FrobDataDA) packet;
		int count = splitQuoted(TerminalProtocol.getPrintFileName()).size();
		sendStatus(frobData.getToken(), "7", count == 0 ? "0" : "1");
	}

	/**
	 * Runs send off the caller's thread; a print failure is dropped and leaves the file on disk.
	 */
	class PrintTask implements Runnable {
		private List<PrintLine> lines;
		private String filePath;

		PrintTask(List<PrintLine> lines, String filePath) {
			this.lines = lines;
			this.filePath = filePath;
		}

		@Override
		public void run() {
			try {
				send(lines, filePath);
			} catch (PaymentProcessException ex) {
			}
		}
	}

}
