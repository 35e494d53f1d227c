/*
 * Holds an "S" summary record that is always in basic form with the GET_AND_RESET operation. It is
 * built either from one outgoing data value, in CLEAR mode, or by parsing a received frame in the
 * basic layout.
 */
package fiscal4;

import ecr.protocol.EcrPacket;
import ecr.protocol.EcrPacket.Command;
import ecr.protocol.EcrPacket.SubCommand;
import ecr.protocol.EcrPacket.TransmissionOp;
import ecr.protocol.FiscalException;
import of.ByteUtil;

public class SummaryRecord {
	private final String recordType = "S";
	private final Command mode;
	private final TransmissionOp operation;
	private final SubCommand variant;
	private final String data1;
	private final String data2;

	public SummaryRecord(String payload1) {
		this.mode = Command.CLEAR;
		this.operation = TransmissionOp.TRANSIMSION_GET_AND_RESET;
		this.variant = SubCommand.BASIC;
		this.data1 = payload1;
		// Outgoing summaries carry only the first data field; the second is empty.
		this.data2 = new String();
	}

	/**
	 * Reads the mode at index 2 and the fields at 4 to 22 and 22 to 40 before checking the flag,
	 * so the frame needs at least 40 characters. Any flag but 2, including an unparsable one,
	 * throws EXCEPTION_02.
	 */
	public SummaryRecord(EcrPacket pkt) throws FiscalException {
		String frame = pkt.text();
		this.mode = EcrPacket.commandOf(frame.charAt(2));
		this.variant = SubCommand.BASIC;
		int flag = ByteUtil.parseIntOr(frame.substring(3, 4), -1);
		this.data1 = frame.substring(4, 22);
		this.data2 = frame.substring(22, 40);
		if (flag != 2) {
			throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_02);
		}
		this.operation = TransmissionOp.TRANSIMSION_GET_AND_RESET;
	}

	public String getData2() {
		return data2;
	}

	public String getData1() {
		return data1;
	}

	public SubCommand getVariant() {
		return variant;
	}

	public Command getMode() {
		return mode;
	}

	public TransmissionOp getOperation() {
		return operation;
	}

}
