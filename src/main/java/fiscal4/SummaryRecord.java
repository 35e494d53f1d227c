package fiscal4;

import ecr.protocol.EcrPacket;
import ecr.protocol.EcrPacket.COMMAND;
import ecr.protocol.EcrPacket.SUBCOMMAND;
import ecr.protocol.EcrPacket.TRANSIMSION_OP;
import ecr.protocol.FiscalException;
import of.ByteUtil;

/**
 * A summary record that is always get-and-reset in the basic layout.
 */
public class SummaryRecord {
	private final String recordType = "S";
	private final COMMAND mode;
	private final TRANSIMSION_OP operation;
	private final SUBCOMMAND variant;
	private final String data1;
	private final String data2;

	public SummaryRecord(String payload1) {
		this.mode = COMMAND.CLEAR;
		this.operation = TRANSIMSION_OP.TRANSIMSION_GET_AND_RESET;
		this.variant = SUBCOMMAND.BASIC;
		this.data1 = payload1;
		this.data2 = new String();
	}

	/**
	 * Parses a basic frame; the operation digit sits at index 3 and the two 18-character fields at
	 * 4–22 and 22–40. Any digit other than 2 is rejected.
	 */
	public SummaryRecord(EcrPacket pkt) throws FiscalException {
		String frame = pkt.text();
		this.mode = EcrPacket.commandOf(frame.charAt(2));
		this.variant = SUBCOMMAND.BASIC;
		// A non-numeric digit becomes -1 and is then rejected.
		int flag = ByteUtil.parseIntOr(frame.substring(3, 4), -1);
		this.data1 = frame.substring(4, 22);
		this.data2 = frame.substring(22, 40);
		if (flag != 2) {
			throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_02);
		}
		this.operation = TRANSIMSION_OP.TRANSIMSION_GET_AND_RESET;
	}

	public String getData2() {
		return data2;
	}

	public String getData1() {
		return data1;
	}

	public SUBCOMMAND getVariant() {
		return variant;
	}

	public COMMAND getMode() {
		return mode;
	}

	public TRANSIMSION_OP getOperation() {
		return operation;
	}

}
