/*
 * Converts between the framed byte packets exchanged with a payment terminal and typed packet
 * objects. The byte-list constructor checks the checksum, decrypts the payload when the ESC marker
 * is present, splits it into fields and reads the message type from the second field.
 * buildResponse then picks the packet class for that type and caches the result. The packet
 * constructor goes the other way: it takes the fields and type from an existing packet so that
 * encode can frame them again, optionally encrypted. Field text is held as UTF-8 and converted
 * from or to the configured encoding only at the byte boundary.
 */
package app.terminal4;

import app.terminal3.TerminalException;
import fiscal.text.StringUtils;
import frob.data.BasicPacket;
import frob.data.ConnectionPacket;
import frob.data.ConnectionResultPacket;
import frob.data.DisplayInputPacket;
import frob.data.EventPacket;
import frob.data.ExtraAttributePacket;
import frob.data.ExtraOnlyPacket;
import frob.data.DeviceInfoPacket;
import frob.data.DeviceModuleInfoPacket;
import frob.data.WorkingKeyPacket;
import frob.data.OutcomePacket;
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
import frob.data.FrobDataDD;
import frob.data.FrobDataI1;
import frob.data.FrobDataK0;
import frob.data.FrobDataK1;
import frob.data.FrobDataSA;
import frob.data.FrobDataSB;
import frob.data.FrobDataT1;
import frob.data.FrobDataT2;
import frob.data.InputFieldPacket;
import frob.data.ItemListPacket;
import frob.data.MenuPacket;
import frob.data.PacketData;
import frob.data.PaymentResponseData;
import frob.data.PrinterStatusPacket;
import frob.data.QuestionAnswerPacket;
import frob.data.ReaderStatusPacket;
import frob.data.ResultPacket;
import frob.data.SalePacket;
import frob.data.TerminalPacket;
import frob.data.TimeFrequencyPacket;
import frob.data.UnavailablePacket;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class EcrMessage {

	/**
	 * Constant names are matched against the type field by exact spelling through valueOf. UNKNOWN
	 * marks a field that matches none, and T3, T4, T5 and EMPTY have no packet class of their own
	 * in buildResponse.
	 */
	public enum MessageType {
		S1, S2, SA, SB, A1, A2, T1, T2, T3, T4, T5, L1, D4, D5, C1, C2, D0, D1, D2, D6, D3, D7, D8, D9, DA, DD, K0, K1, K2, K3, K4, K5, K6, K7, K8, K9, M1, P1, I1, B1, B2, B3, B4, UNKNOWN, EMPTY
	}

	/**
	 * Set by the byte constructor from the ESC marker and overwritten by every encode call, where
	 * it decides whether the ESC byte is framed.
	 */
	private boolean encrypted = false;
	private StringUtils.Encoding encoding;
	private List<String> lines;
	private MessageType type;
	private TerminalPacket response;

	/**
	 * Expects a full frame: STX, an optional ESC, the payload, ETX and a trailing checksum byte. A
	 * checksum mismatch or a payload with fewer than two fields throws TerminalException; an
	 * unrecognised type code does not throw.
	 */
	public EcrMessage(List<Byte> input, StringUtils.Encoding encoding1, byte[] key)
			throws TerminalException {
        byte[] message = TerminalProtocol.toByteArray(input);
        encoding = encoding1;
		// The checksum is computed over the bytes after STX and compared with the last byte of the
		// frame; encode computes it over ESC, data and ETX, so both sides must cover the same
		// span.
		int sum = TerminalProtocol.xorChecksum(StringUtils.subArray(message, 1, message.length - 2));
		if (sum != message[message.length - 1])
			throw new TerminalException("Błędna suma kontrolna pakietu");
		String data;
		// an ESC byte right after STX marks an encrypted payload
		if (message[1] == 27) {
			encrypted = true;
			data = TerminalProtocol.decryptMessage(
					StringUtils.bytesToString(StringUtils.subArray(message, 2, message.length - 4)), key);
		} else {
			encrypted = false;
			data = StringUtils.bytesToString(StringUtils.subArray(message, 1, message.length - 3));
		}
		// Fields are separated by the FS character. String.split drops trailing empty fields, so
		// the separator that encode appends after the last field adds no extra element:
		// X<FS>S1<FS> yields [X, S1].
		lines = Arrays.asList(StringUtils.convertEncoding(data, encoding, StringUtils.Encoding.UTF8).split("\u001c"));
		if (lines.size() < 2)
			throw new TerminalException("Niepoprawny pakiet. Brak typu pakietu");
		type = MessageType.UNKNOWN;
		// valueOf throws for any name not in MessageType; the exception is swallowed, so the type
		// stays UNKNOWN and buildResponse falls back to a BasicPacket.
		try {
            type = MessageType.valueOf(lines.get(1));
		} catch (Exception ex) {
		}
	}

	/**
	 * Wraps an outgoing packet: its type and field list are used as they are, and buildResponse
	 * returns this same packet.
	 */
	public EcrMessage(TerminalPacket packet, StringUtils.Encoding encoding1) {
		response = packet;
		type = response.getType();
		lines = response.getValues();
		encoding = encoding1;
	}

	public TerminalPacket buildResponse() {
		if (response != null)
			return response;
		TerminalPacket rp;
		// T3, T4, T5 and EMPTY reach the default branch and, like UNKNOWN, produce a BasicPacket
		// typed UNKNOWN that carries none of the fields.
		switch (type) {
		case S1: {
			rp = new SalePacket(lines);
			break;
		}
		case S2: {
			rp = new PaymentResponseData(lines);
			break;
		}
		case SA: {
			rp = new FrobDataSA(lines);
			break;
		}
		case SB: {
			rp = new FrobDataSB(lines);
			break;
		}
		case A1: {
			rp = new ExtraAttributePacket(lines);
			break;
		}
		case A2: {
			rp = new ResultPacket(lines);
			break;
		}
		case T1: {
			rp = new FrobDataT1(lines);
			break;
		}
		case T2: {
			rp = new FrobDataT2(lines);
			break;
		}
		case L1: {
			rp = new UnavailablePacket(lines);
			break;
		}
		case D4: {
			rp = new FrobDataD4(lines);
			break;
		}
		case D5: {
			rp = new FrobDataD5(lines);
			break;
		}
		case C1: {
			rp = new ConnectionPacket(lines);
			break;
		}
		case C2: {
			rp = new ConnectionResultPacket(lines);
			break;
		}
		case D0: {
			rp = new PrinterStatusPacket(lines);
			break;
		}
		case D1: {
			rp = new FrobDataD1(lines);
			break;
		}
		case D2: {
			rp = new FrobDataD2(lines);
			break;
		}
		case D6: {
			rp = new FrobDataD6(lines);
			break;
		}
		case D3: {
			rp = new FrobDataD3(lines);
			break;
		}
		case D7: {
			rp = new FrobDataD7(lines);
			break;
		}
		case D8: {
			rp = new FrobDataD8(lines);
			break;
		}
		case D9: {
			rp = new FrobDataD9(lines);
			break;
		}
		case DA: {
			rp = new FrobDataDA(lines);
			break;
		}
		case DD: {
			rp = new FrobDataDD(lines);
			break;
		}
		case K0: {
			rp = new FrobDataK0(lines);
			break;
		}
		case K1: {
			rp = new FrobDataK1(lines);
			break;
		}
		case K2: {
			rp = new PacketData(lines);
			break;
		}
		case K3: {
			rp = new DisplayInputPacket(lines);
			break;
		}
		case K4: {
			rp = new QuestionAnswerPacket(lines);
			break;
		}
		case K5: {
			rp = new MenuPacket(lines);
			break;
		}
		case K6: {
			rp = new ItemListPacket(lines);
			break;
		}
		case K7: {
			rp = new InputFieldPacket(lines);
			break;
		}
		case K8: {
			rp = new ReaderStatusPacket(lines);
			break;
		}
		case K9: {
			rp = new TimeFrequencyPacket(lines);
			break;
		}
		case M1: {
			rp = new EventPacket(lines);
			break;
		}
		case P1: {
			rp = new ExtraOnlyPacket(lines);
			break;
		}
		case I1: {
			rp = new FrobDataI1(lines);
			break;
		}
		case B1: {
			rp = new DeviceInfoPacket(lines);
			break;
		}
		case B2: {
			rp = new DeviceModuleInfoPacket(lines);
			break;
		}
		case B3: {
			rp = new WorkingKeyPacket(lines);
			break;
		}
		case B4: {
			rp = new OutcomePacket(lines);
			break;
		}
		case UNKNOWN: {
			rp = new BasicPacket(MessageType.UNKNOWN);
			break;
		}
		default:
			rp = new BasicPacket(MessageType.UNKNOWN);
		}
		response = rp;
		return response;
	}

	/**
	 * Builds the wire frame from the current fields. Each field is converted from UTF-8 to the
	 * configured encoding and followed by FS, so fields A and B give the payload A<FS>B<FS>. When
	 * encrypt is true, that whole string is encrypted with the key before framing.
	 */
	public byte[] encode(boolean encrypt, byte[] key)
			throws TerminalException {
		encrypted = encrypt;
		String s = new String();
		for (String str : lines)
			s += StringUtils.convertEncoding(str, StringUtils.Encoding.UTF8, encoding) + "\u001c";
		if (encrypt)
			s = TerminalProtocol.encryptMessage(s, key);
		// frame: STX [ESC] data ETX checksum
		byte[] STX = { (byte) 2 };
		byte[] ESC = {};
		if (encrypted)
			ESC = new byte[] { (byte) 27 };
		byte[] data = s.getBytes(StandardCharsets.ISO_8859_1);
		byte[] ETX = { (byte) 3 };
		// The checksum covers ESC (when present), data and ETX, but not STX.
		byte[] cs = { TerminalProtocol.xorChecksum(StringUtils.concat(ESC, data, ETX)) };
		return StringUtils.concat(STX, ESC, data, ETX, cs);
	}

}
