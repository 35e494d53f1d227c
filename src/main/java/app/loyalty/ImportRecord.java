/*
 * Tracks one imported receipt as a Coupon: its id, receipt number, import status, attempt count,
 * source file name, rule limits and included and excluded codes. The status decides isUsable.
 * isExpired reports the externalIdWritten flag, which only its setter changes. Only the id and
 * that flag can change after construction.
 */
package app.loyalty;

import app.coupon.api.Coupon;
import java.util.ArrayList;

public class ImportRecord implements Coupon
{

	private Integer id = null;

	private String receiptNumber = "";

	private ImportStatus status = ImportStatus.NotImported;

	private int attempts = 0;

	private String fileName = "";

	private ArrayList<String> includedCodes = new ArrayList<String>();

	private ArrayList<String> excludedCodes = new ArrayList<String>();

	private RuleLimits limits = null;

	private boolean externalIdWritten = false;

	/**
	 * attempts is auto-unboxed into an int, so a null argument throws NullPointerException.
	 */
	public ImportRecord(int id, Integer attempts, String receiptNumber, ImportStatus status, String fileName,
			RuleLimits limits)
	{
		this.id = id;
		this.attempts = attempts;
		this.receiptNumber = receiptNumber;
		this.status = status;
		this.fileName = fileName;
		this.limits = limits;
	}

	/**
	 * Stores the given lists themselves in place of the empty defaults; a null argument leaves
	 * that field null.
	 */
	public ImportRecord(int id, Integer attempts, String receiptNumber, ImportStatus status, String fileName,
			RuleLimits limits, ArrayList<String> includedCodes, ArrayList<String> excludedCodes)
	{
		this(id, attempts, receiptNumber, status, fileName, limits);
		this.includedCodes = includedCodes;
		this.excludedCodes = excludedCodes;
	}

	/**
	 * Returns true for Completed and both InCompleted states; NotImported and any other status
	 * give false.
	 */
	@Override
	public boolean isUsable()
	{
		switch (status)
		{
			case InCompleted_WriteExternalId:
			case InCompleted_NoWriteExternalId:
			case Completed:
				return true;
		}
		return false;
	}

	@Override
	public String getCode()
	{
		return this.receiptNumber;
	}

	@Override
	public boolean isExpired()
	{
		return this.externalIdWritten;
	}

	public void setExternalIdWritten(boolean newExternalIdWritten)
	{
		this.externalIdWritten = newExternalIdWritten;
	}

	public void setId(Integer newId)
	{
		this.id = newId;
	}

	@Override
	public Integer getId()
	{
		return this.id;
	}

	@Override
	public ImportStatus getStatus()
	{
		return this.status;
	}
}
