/*
 * Declares the dialog contract the application uses to show information, warning, error and
 * question boxes over an Activity, and to hand a question to a separately launched dialog
 * activity. Int title and message parameters are string resource ids that the implementation
 * resolves; String parameters are shown as given. Question methods return a DialogResult and
 * showChoice returns an index. The default methods near the end only forward to the abstract
 * methods under other names, so an implementation supplies just the abstract set. MessageType
 * turns integer codes into message categories.
 */
package pl.com.galnolix.android.application;

import android.app.Activity;
import android.content.DialogInterface;

import k17.ipc.K17Service;

public interface AlertService
{
	/**
	 * Answer of a question box; TAlertUI maps the positive button to YES, the negative one to NO,
	 * and the neutral button or a cancel to CANCEL.
	 */
	public enum DialogResult
	{
		NO, YES, CANCEL;
	};

	public void showInfo(Activity activity, int msg/*resource id*/);

	public DialogResult askQuestion(Activity activity, int title, int message, boolean cancelable);

	public void showErrorMessage(Activity activity, int titleId, int messageId);

	void showMessage(Activity activity, int titleId, int messageId);

	public void showException(Activity activity, String caption, String message, Throwable e);

	public void showWarning(Activity activity, int msg/*resource id*/);

	public void showCancellable(Activity activity, String string, String string2, DialogInterface.OnCancelListener canceller);

	public DialogResult launchDialogActivity(String callerPackage, String callerActivity, String title, String message);

	public DialogResult showConfirm(Activity activity,
			String title,
			String message,
			String yesText,
			String noText,
			String cancelText,
			boolean cancelable);

	public void showExceptionRes(Activity activity, int messageId, Throwable cause);

	public void showInfoNoCancelRes(Activity activity, int string_ok, int message);

	/**
	 * In TAlertUI the result is the index of the chosen option, or -1 when the box is cancelled.
	 */
	public int showChoice(Activity activity, String title, String message, String[] strings, boolean cancellable);

	public void showWarningWithTitle(Activity activity, int messageId, int msg);

	public void showError(Activity activity, int msgId);

	public void showExceptionWithTitle(Activity activity, int messageId, int msg, Throwable cause);

	public DialogResult launchDialogActivityOk(String callerPackage, String callerActivity, String title, String message);

	public void showErrorDialog(Activity activity, String string, String message);

	public DialogResult askYesNoCancel(Activity activity, String title, String message, boolean cancellable);

	public void showInfoDialog(Activity activity, String caption, String content);

	public void showWarningWithListeners(Activity activity, String title, String negative, DialogInterface.OnCancelListener canceller, DialogInterface.OnClickListener confirmed);

	void showInfoNoCancel(Activity activity, String message, String message2);

	public void showMessageWithButtons(final Activity activity, final int code, final String message, final K17Service k17Service);

	public void showErrorCancellable(Activity activity, String string, String error, DialogInterface.OnCancelListener canceller);

	/**
	 * Codes 0 to 12 are consecutive; clbUnknown carries its own code and also serves as the
	 * fallback for unmatched codes.
	 */
	public enum MessageType
	{
		clbNormal(0),
		clbMessage(1),
		clbInformation(2),
		clbQuestion(3),
		clbConfirmation(4),
		clbWarning(5),
		clbError(6),
		clbPaper_error(7),
		clbText(8),
		clbBios(9),
		clbSystemError(10),
		clbProgress(11),
		clbGraphic(12),
		clbUnknown(9999);

		private final int code;

		private MessageType(int code)
		{
			this.code = code;
		}

		/**
		 * Linear scan over the constants. A code that matches none, such as 42, yields clbUnknown,
		 * and so does clbUnknown's own code.
		 */
		public static MessageType fromCode(int code)
		{
			for (MessageType element : MessageType.values())
				if (element.code == code)
					return element;

			return clbUnknown;
		}

		public int getCode()
		{
			return code;
		}

		/**
		 * Matches by code rather than by identity, which gives the same answer because each
		 * constant has a distinct code. A null or empty array yields false, and each element must
		 * be non-null because getCode is called on it. Example: clbError.isOneOf(clbWarning,
		 * clbError) is true.
		 */
		public boolean isOneOf(MessageType... types)
		{
			if (types == null)
				return false;
			for (MessageType candidate : types)
				if (code == candidate.getCode())
					return true;

			return false;
		}
	}

	void showWarningDialog(Activity activity, String caption, String cause);

	public void showUnsupported(Activity context, 
			String serviceName, 
			String actionName, 
			String title, 
			String message,
			int idiom, 
			String mainCaption, 
			int showCancel);


	// ---- names under which callers ask for the same boxes ----------------------------------------

	default void showError(Activity activity, String title, String message) {
		// The aliases differ from the abstract methods only in their parameter lists, so the
		// argument types pick the target; a fourth Throwable argument, for example, leads to
		// showException.
		showErrorDialog(activity, title, message);
	}

	/**
	 * The box shows the message followed by the cause chain that the implementation builds from
	 * cause.
	 */
	default void showError(Activity activity, String title, String message, Throwable cause) {
		showException(activity, title, message, cause);
	}

	default void showError(Activity activity, int messageId, Throwable cause) {
		showExceptionRes(activity, messageId, cause);
	}

	default void showErrorMessage(Activity activity, String title, String message, Throwable cause) {
		showException(activity, title, message, cause);
	}

	default void showErrorDialog(Activity activity, String title, String message, Throwable cause) {
		showException(activity, title, message, cause);
	}

	default void showDatabaseError(Activity activity, int messageId, Throwable cause) {
		showExceptionRes(activity, messageId, cause);
	}

	default void showFailure(Activity activity, int messageId, Throwable cause) {
		showExceptionRes(activity, messageId, cause);
	}

	default void showFailure(Activity activity, String title, String message) {
		showErrorDialog(activity, title, message);
	}

	default void showInfo(Activity activity, String title, String message) {
		showInfoDialog(activity, title, message);
	}

	/**
	 * This goes to the plain information box; in TAlertUI a success uses the same info icon.
	 */
	default void showSuccess(Activity activity, String title, String message) {
		showInfoDialog(activity, title, message);
	}

	/** Information box; the listener hears when it is closed. */
	default void showInfo(Activity activity, String title, String message, DialogInterface.OnCancelListener canceller) {
		// In TAlertUI both a cancel and the OK button reach canceller, and the OK path passes a
		// null dialog.
		showCancellable(activity, title, message, canceller);
	}

	default void showNotice(Activity activity, String title, String message, DialogInterface.OnCancelListener canceller) {
		showCancellable(activity, title, message, canceller);
	}

	default void showMessage(Activity activity, String title, String message, DialogInterface.OnCancelListener canceller) {
		showCancellable(activity, title, message, canceller);
	}

	default void showWarning(Activity activity, String title, String message) {
		showWarningDialog(activity, title, message);
	}

	default void showAlert(Activity activity, String title, String message) {
		showWarningDialog(activity, title, message);
	}

	default void showWarning(Activity activity, String title, String message, DialogInterface.OnCancelListener canceller, DialogInterface.OnClickListener confirmed) {
		showWarningWithListeners(activity, title, message, canceller, confirmed);
	}

	default DialogResult askYesNo(Activity activity, String title, String message, boolean cancellable) {
		// cancellable is passed straight through; with false there is no neutral button, so only
		// YES or NO can come back in TAlertUI.
		return askYesNoCancel(activity, title, message, cancellable);
	}

	default DialogResult askCustomQuestion(Activity activity, String title, String message, String yesText, String noText, String cancelText, boolean cancelable) {
		return showConfirm(activity, title, message, yesText, noText, cancelText, cancelable);
	}

	/** The timed message box (closes itself after timeout ms); see showUnsupported. */
	default void showWarningWithListeners(Activity activity, String title, String message, String okText, String cancelText, int timeout, String tag, int iconId) {
		showUnsupported(activity, title, message, okText, cancelText, timeout, tag, iconId);
	}

	/** A short toast on the activity's UI thread. */
	default void showToast(final Activity activity, final String text) {
		// Posting through runOnUiThread lets callers use this from any thread; on the main thread
		// the runnable runs at once.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				android.widget.Toast.makeText(activity, text, android.widget.Toast.LENGTH_SHORT).show();
			}
		});
	}

	default void showToast(Activity activity, int textId) {
		// The id is resolved on the caller's thread before posting.
		showToast(activity, activity.getString(textId));
	}
}
