/*
 * Holds an "S" record as command mode, transmission operation, sub-command and two data fields.
 * One constructor takes the fields directly. The other parses a received frame, choosing the basic
 * or extended layout by frame length and mapping the flag digit to an operation.
 */
package fiscal4;

import ecr.protocol.EcrPacket;
import ecr.protocol.EcrPacket.Command;
import ecr.protocol.EcrPacket.SubCommand;
import ecr.protocol.EcrPacket.TransmissionOp;
import ecr.protocol.FiscalException;
import of.ByteUtil;

public class SaleRecord {
	private final String recordType = "S";
	private final Command mode;
	private final TransmissionOp operation;
	private final SubCommand variant;
	private final String data1;
	private final String data2;

	public SaleRecord(Command mode, TransmissionOp operation, SubCommand variant, String payload1, String payload2) {
		this.mode = mode;
		this.operation = operation;
		this.variant = variant;
		this.data1 = payload1;
		this.data2 = payload2;
	}

	/**
	 * The mode is read from index 2 before the length check, so the frame needs at least three
	 * characters.
	 */
	public SaleRecord(EcrPacket pkt) throws FiscalException {
		String frame = pkt.text();
		this.mode = EcrPacket.commandOf(frame.charAt(2));
		int flag = 0;
		// Basic frames are 45 characters long, extended ones 48 or 66
		if (frame.length() == 45) {
			// In the basic layout the flag is at index 3 and the two 18-character fields cover 4
			// to 22 and 22 to 40. Characters after index 40 are not read.
			flag = ByteUtil.parseIntOr(frame.substring(3, 4), -1);
			this.variant = SubCommand.BASIC;
			this.data1 = frame.substring(4, 22);
			this.data2 = frame.substring(22, 40);
		} else if (frame.length() == 48 || frame.length() == 66) {
			// In the extended layout the sub-command takes indices 3 to 6, the flag is at 6 and
			// the fields cover 7 to 25 and 25 to 43. The extra length of a 66-character frame is
			// not read.
			flag = ByteUtil.parseIntOr(frame.substring(6, 7), -1);
			this.variant = EcrPacket.subCommandOf(frame.substring(3, 6), mode);
			this.data1 = frame.substring(7, 25);
			this.data2 = frame.substring(25, 43);
		} else {
			throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13, frame);
		}
		if (flag == 0) {
			operation = TransmissionOp.TRANSIMSION_GET;
		} else if (flag == 1) {
			operation = TransmissionOp.TRANSIMSION_SET;
		} else if (flag == 2) {
			operation = TransmissionOp.TRANSIMSION_GET_AND_RESET;
		} else {
			// This includes a flag digit that cannot be parsed, which the parse turns into -1.
			throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_02);
		}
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
