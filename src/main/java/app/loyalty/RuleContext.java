/*
 * Holds a receipt item, a required flag and a message, all set once by the constructor.
 */
package app.loyalty;

import document.display.DocumentManager;

public class RuleContext
{

	private DocumentManager.ReceiptItem source;

	private boolean required;

	private String message;

	public RuleContext(DocumentManager.ReceiptItem source, boolean required, String message)
	{
		this.source = source;
		this.required = required;
		this. message = message;
	}
}
