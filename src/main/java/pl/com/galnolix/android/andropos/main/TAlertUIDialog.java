/*
 * Implements the alert service with MessageDialog fragments on a FragmentActivity, and hands any
 * request whose context is not a FragmentActivity to the default alert UI from AppContext. Dialogs
 * are always created on the UI thread through runOnUiThread. When called from another thread, many
 * methods block the caller, pausing between checks, until a listener or task records the user's
 * answer. Text shown in dialogs is fanned out through write to the MessageSink listeners added by
 * process. Custom notifications share one tracked dialog in kbdDialog. Answers from a separately
 * launched dialog activity arrive through a broadcast receiver and are stored in a static field.
 */
package pl.com.galnolix.android.andropos.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import app.ui.AppContext;
import app.dialogs.MessageDialog;
import k17.ipc.K17Service;
import io.printer.connection.Loggers;
import pl.com.galnolix.android.application.AlertService;
import fiscal.text.StringUtils;
import app.util.MessageConsumer;
import app.util.MessageSink;

import java.util.ArrayList;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;

/**
 * fasada Alert Service z dialogami na ekranie
 */
public class TAlertUIDialog implements AlertService, MessageSink,
		MessageConsumer {

	/**
	 * Custom notification dialog currently tracked, at most one: showCustomNotification dismisses
	 * the old one before replacing it, and showMessageWithButtons dismisses and clears it when
	 * given null text.
	 */
	private MessageDialog kbdDialog = null;
	/**
	 * Sinks added through process; write forwards each message to them in insertion order, and a
	 * sink added twice gets every line twice.
	 */
	private ArrayList<MessageSink> listeners = new ArrayList<MessageSink>();

	@Override
	public void showInfo(android.app.Activity context, int message) {
		showInfoDialog(context, context.getString(R.string.alertUi_info),
				context.getString(message));
	}

	/**
	 * False while no custom notification is tracked; otherwise the tracked dialog decides.
	 */
	public boolean isKbdDialogVisible() {
		if (kbdDialog != null)
			return kbdDialog.isShown();
		else
			return false;
	}

	/**
	 * Same null rule as isKbdDialogVisible, but reports whether the tracked dialog has started.
	 */
	public boolean isKbdDialogActive() {
		if (kbdDialog != null)
			return kbdDialog.isStarted();
		else
			return false;
	}

	@Override
	public DialogResult askQuestion(Activity context, int caption,
			int question, boolean cancellable) {
		return askYesNoCancel(context, context.getString(caption),
				context.getString(question), cancellable);
	}

	/**
	 * Walks the cause chain starting with th itself and lists each message as a numbered, quoted
	 * entry, with blank lines between entries. For example, with main message "Save failed" and a
	 * th whose message is "Save failed" and whose cause says "Disk full", th is skipped and the
	 * result is the cause label, 1, then "Disk full" in quotes. The number only advances when an
	 * entry is appended.
	 */
	private String buildCauseMessage(Throwable th, Activity ctx, String mainMsg) {
		StringBuilder cause = new StringBuilder();
		int cnt = 1;
		Throwable cth = th;
		while (true) {
			// the first cause is skipped when it repeats the main message
			if (!((cnt == 1) && (String.valueOf(mainMsg).equals(String
					.valueOf(cth.getMessage()))))) {
				cause.append(String.format("%s %d: \"%s\"\n\n",
						ctx.getString(R.string.alertUi_cause), cnt,
						cth.getMessage()));
				cnt++;
			}
			// Stops at a cause that points to itself, at the end of the chain, or once ten entries
			// have been appended, which keeps long or cyclic chains bounded.
			if ((cth.getCause() == cth) || (cth.getCause() == null) || (cnt > 10))
				break;
			cth = cth.getCause();
		}
		// Appended whenever ten entries were written, whether or not more causes remained.
		if (cnt > 10)
			cause.append("(...)");
		// Removes the trailing blank lines of the last entry, and any dashes before them, so the
		// text ends on the last quoted message.
		if (cause.length() != 0) {
			while (cause.charAt(cause.length() - 1) == '\n'
					|| cause.charAt(cause.length() - 1) == '-')
				cause.deleteCharAt(cause.length() - 1);
		}

		return cause.toString();
	}

	@Override
	public void showErrorMessage(Activity context, int caption, int message) {
		showErrorDialog(context, context.getString(caption),
				context.getString(message));
	}

	@Override
	public void showMessage(Activity context, int caption, int message) {
		showInfoDialog(context, context.getString(caption),
				context.getString(message));
	}

	@Override
	public void showException(Activity context, String caption, String message,
			Throwable ex) {
		// A NullPointerException replaces the caller's message with just its class name, and no
		// cause list is built.
		if (ex instanceof NullPointerException) {
			message = "NullPointerException";
		} else {
			// Otherwise the cause list, when non-empty, follows the message after a blank line; an
			// exception whose only message repeats the main one adds nothing.
			if (!buildCauseMessage(ex, context, message).isEmpty())
				message = message + "\n\n"
						+ buildCauseMessage(ex, context, message);
		}
		showErrorDialog(context, caption, message);
	}

	@Override
	public void showWarning(Activity context, int message) {
		showWarningDialog(context, context.getString(R.string.alertUi_warning),
				context.getString(message));
	}

	@Override
	public void showCancellable(Activity context, String caption,
			String message, OnCancelListener onCancel) {
		// Contexts that cannot host a support fragment dialog are handed to the default alert UI,
		// and write is not called on that path.
		if (!(context instanceof FragmentActivity)) {
			AlertService alertService = AppContext.getDefaultAlertUi();

			alertService.showCancellable(context, caption, message, onCancel);
		} else {
			// On the main thread the dialog is shown and the call returns at once, because
			// blocking this thread would keep the dialog from being drawn.
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				new MessageDialog(caption, message, true, null,
						onCancel).show(((FragmentActivity) context).getSupportFragmentManager(), "");
			} else {
				final String fCaption = caption;
				final String fMessage = message;
				final Activity fContext = context;

				// Off the main thread the caller's onCancel is wrapped, so this thread learns when
				// the dialog is clicked or cancelled.
				final DialogResultListener dialogResultListener = new DialogResultListener(onCancel, null);
				fContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new MessageDialog(fCaption, fMessage, true,
								dialogResultListener, dialogResultListener)
								.show(((FragmentActivity) fContext).getSupportFragmentManager(), "");
					}
				});

				// Blocks the calling thread, pausing with StringUtils.sleep(100) between checks,
				// until the dialog reports a click or a cancel.
				while (dialogResultListener.isDone() == false) {
					StringUtils.sleep(100);
				}
			}
			// The message reaches the registered sinks once the dialog has been shown, or once it
			// has been closed when the caller waited.
			write(message);
		}
	}

	/**
	 * Forwards a click or cancel to the optional wrapped listeners, then sets a flag that waiting
	 * threads poll; either wrapped listener may be null.
	 */
	public class DialogResultListener implements OnClickListener,
			OnCancelListener {
		private volatile boolean done = false;
		private OnCancelListener cancelListener = null;
		private OnClickListener clickListener = null;

		public DialogResultListener() {
		}

		public DialogResultListener(OnCancelListener onCancel, OnClickListener onClick) {
			cancelListener = onCancel;
			clickListener = onClick;
		}

		private synchronized boolean isDone() {
			return done;
		}

		private synchronized void setDone() {
			done = true;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (cancelListener != null) {
				cancelListener.onCancel(dialog);
			}
			setDone();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (clickListener != null) {
				clickListener.onClick(dialog, which);
			}
			setDone();
		}
	}

	@Override
	public DialogResult launchDialogActivity(String pack, String cls,
			String caption, String message) {
		// Starts the named activity as a new task with caption and message as extras, then blocks
		// until TQuestionHighPriorityAnswerReceiver stores an answer in lastAnswer.
		final Intent intent = new Intent("android.intent.category.LAUNCHER");
		intent.putExtra("caption", caption);
		intent.putExtra("message", message);
		intent.setClassName(pack, cls);

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		AppContext.getContext().startActivity(intent);
		while (lastAnswer == null) {
			StringUtils.sleep(100);
		}
		final DialogResult answer = lastAnswer;
		// Cleared after reading, so the next launch waits for a fresh broadcast instead of
		// returning this answer again.
		lastAnswer = null;
		return answer;
	}

	@Override
	public DialogResult showConfirm(Activity context, String caption,
			String message, String yesText, String noText, String cancelText,
			boolean cancelable) {
		// Non-fragment contexts are answered by the default alert UI.
		if (!(context instanceof FragmentActivity))
			return AppContext.getDefaultAlertUi().showConfirm(context,
					caption, message, yesText, noText, cancelText, cancelable);
		final YesNoDialogTask task = new YesNoDialogTask(context, caption,
				message, yesText, noText, cancelable);
		// The task shows the dialog on the UI thread, and this thread waits, pausing between
		// checks, until a button sets the answer.
		context.runOnUiThread(task);
		while (task.getAnswer() == null) {
			StringUtils.sleep(100);
		}
		return task.getAnswer();
	}

	/**
	 * Shared by every instance and by the receiver below: null means no answer yet, and both
	 * launch methods read it and then reset it.
	 */
	private static DialogResult lastAnswer = null;

	public static class TQuestionHighPriorityAnswerReceiver extends
			BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("pl.com.galnolix.android.andropos.activities.ActivityDialog"
					.equals(intent.getAction())) {
				// Maps answer code "n" to NO and "y" to YES; any other code, including an absent
				// answer string, becomes CANCEL. Broadcasts with other actions are ignored.
				final String answerCode = intent.getExtras().getString("answer");

				lastAnswer = "n".equals(answerCode) ? DialogResult.NO
						: "y".equals(answerCode) ? DialogResult.YES
								: DialogResult.CANCEL;
			}
		}
	}

	/**
	 * Shows a list dialog on the UI thread and stores the which value reported for the clicked
	 * item; -1 means no choice yet, and showChoice waits on it.
	 */
	private class ChoiceDialogTask implements Runnable {
		private volatile int result = -1;
		private final String[] items;

		private final String message;
		private final String caption;
		private final boolean cancelable;
		private final Activity context;

		public ChoiceDialogTask(Activity context, String caption,
				String message, String[] items, boolean cancelable) {

			super();
			this.context = context;
			this.caption = caption;
			this.message = message;
			this.items = items;
			this.cancelable = cancelable;
		}

		private synchronized int getResult() {
			return result;
		}

		private synchronized void setResult(int answer) {
			this.result = answer;
		}

		@Override
		public void run() {

			class ChoiceClickListener implements OnClickListener {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					setResult(which);
				}
			}

			final OnClickListener dialogResultListener = new ChoiceClickListener();
			MessageDialog dialog = new MessageDialog(caption, message, items,
					getQuestionIcon(), false, cancelable, dialogResultListener);
			// The fallback for non-fragment contexts discards the index returned by the default
			// alert UI.
			if (context instanceof FragmentActivity)
				dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "");
			else
				AppContext.getDefaultAlertUi().showChoice(context, caption, message, items,
						cancelable);

		}
	}

	/**
	 * Shows a yes/no question on the UI thread and records a DialogResult for askYesNoCancel and
	 * showConfirm to poll; null means unanswered.
	 */
	private class YesNoDialogTask implements Runnable {
		private volatile DialogResult answer = null;

		private final Activity context;
		private final String caption;
		private final String message;
		private final String yesText;
		private final String noText;
		private final boolean cancelable;

		public YesNoDialogTask(Activity context, String caption,
				String message, String yesText, String noText,
				boolean cancelable) {
			super();
			this.context = context;
			this.caption = caption;
			this.message = message;
			this.cancelable = cancelable;
			this.yesText = yesText;
			this.noText = noText;
		}

		public YesNoDialogTask(Activity context, String caption,
				String message, boolean cancelable) {
			super();
			this.context = context;
			this.caption = caption;
			this.message = message;
			this.cancelable = cancelable;
			// This constructor takes the button labels from the app's yes and no string resources.
			this.yesText = context.getString(R.string.app_yes);
			this.noText = context.getString(R.string.app_no);
		}

		private synchronized DialogResult getAnswer() {
			return answer;
		}

		private synchronized void setAnswer(DialogResult answer) {
			this.answer = answer;
		}

		@Override
		public void run() {

			class YesNoClickListener implements OnClickListener {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Positive maps to YES, negative to NO and neutral to CANCEL; any other which
					// value leaves the answer null, so the waiting caller keeps waiting.
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						setAnswer(DialogResult.YES);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						setAnswer(DialogResult.NO);
						break;
					case DialogInterface.BUTTON_NEUTRAL:
						setAnswer(DialogResult.CANCEL);
						break;
					}

				}
			}

			final OnClickListener dialogResultListener = new YesNoClickListener();
			MessageDialog dialog = new MessageDialog(caption, message, yesText,
					noText, getQuestionIcon(), false, cancelable,
					dialogResultListener);
			if (context instanceof FragmentActivity)
				dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "");
			else
				AppContext.getDefaultAlertUi().askYesNoCancel(context, caption, message,
						cancelable);

		}
	}

	@Override
	public void showExceptionRes(Activity context, int message, Throwable ex) {
		showException(context, context.getString(R.string.alertUi_error),
				context.getString(message), ex);
	}

	@Override
	public void showInfoNoCancelRes(android.app.Activity context, int caption,
			int message) {
		showInfoNoCancel(context, context.getString(caption),
				context.getString(message));
	}

	@Override
	public void process(MessageSink ms) {
		listeners.add(ms);
	}

	@Override
	public int showChoice(Activity context, String caption, String message,
			String[] items, boolean cancelable) {
		if (!(context instanceof FragmentActivity))
			return AppContext.getDefaultAlertUi().showChoice(context, caption, message, items,
					cancelable);
		else {
			final ChoiceDialogTask task = new ChoiceDialogTask(context,
					caption, message, items, cancelable);
			context.runOnUiThread(task);
			// Waits, pausing between checks, until a click replaces the -1 marker.
			while (task.getResult() == -1) {
				StringUtils.sleep(100);
			}
			return task.getResult();
		}
	}

	@Override
	public void showWarningWithTitle(Activity context, int caption, int message) {
		showWarningDialog(context, context.getString(caption),
				context.getString(message));
	}

	@Override
	public void showError(Activity context, int message) {
		showErrorDialog(context, context.getString(R.string.alertUi_error),
				context.getString(message));
	}

	@Override
	public void showExceptionWithTitle(Activity context, int caption,
			int message, Throwable ex) {
		showException(context, context.getString(caption),
				context.getString(message), ex);
	}

	/**
	 * Same as launchDialogActivity but adds a showok flag extra; it shares lastAnswer with
	 * launchDialogActivity.
	 */
	@Override
	public DialogResult launchDialogActivityOk(String pack, String cls,
			String caption, String message) {
		final Intent intent = new Intent("android.intent.category.LAUNCHER");
		intent.putExtra("caption", caption);
		intent.putExtra("message", message);
		intent.putExtra("showok", true);
		intent.setClassName(pack, cls);

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		AppContext.getContext().startActivity(intent);
		while (lastAnswer == null) {
			StringUtils.sleep(100);
		}
		final DialogResult answer = lastAnswer;
		lastAnswer = null;
		return answer;
	}

	@Override
	public void showErrorDialog(Activity context, String caption, String message) {

		try {
			// Plays the default notification sound first; any exception from the sound is
			// swallowed so the dialog still appears.
			Uri notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(AppContext.getContext(),
					notification);
			r.play();
		} catch (Exception ignore) {
		}

		if (!(context instanceof FragmentActivity)) {
			AlertService alertService = AppContext.getDefaultAlertUi();

			alertService.showErrorDialog(context, caption, message);
		} else {
			// A stop-icon dialog that is not cancelable. On the main thread nothing waits for it;
			// other threads block until it is clicked.
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				new MessageDialog(caption, message, getStopIcon(),
						false, null).show(((FragmentActivity) context).getSupportFragmentManager(), "");
			} else {
				final String fCaption = caption;
				final String fMessage = message;
				final Activity fContext = context;

				final DialogResultListener dialogResultListener = new DialogResultListener();
				fContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new MessageDialog(fCaption, fMessage,
								getStopIcon(), false, dialogResultListener)
								.show(((FragmentActivity) fContext).getSupportFragmentManager(), "");
					}
				});

				while (dialogResultListener.isDone() == false) {
					StringUtils.sleep(100);
				}
			}
			// Logged and sent to the sinks only for fragment contexts, after the dialog has been
			// shown or closed.
			AppContext.getLogger().log(Level.FINEST, message);
			write(message);
		}
	}

	@Override
	public DialogResult askYesNoCancel(Activity context, String caption,
			String message, boolean cancellable) {
		if (!(context instanceof FragmentActivity)) {
			AlertService alertService = AppContext.getDefaultAlertUi();

			return alertService.askYesNoCancel(context, caption, message,
					cancellable);
		}
		{
			// Uses the default yes and no labels; the caller blocks until a button is pressed.
			final YesNoDialogTask task = new YesNoDialogTask(context, caption,
					message, cancellable);
			context.runOnUiThread(task);
			while (task.getAnswer() == null) {
				StringUtils.sleep(100);
			}
			return task.getAnswer();
		}
	}

	@Override
	public void showInfoDialog(Activity context, String caption, String message) {
		if (!(context instanceof FragmentActivity)) {
			AlertService alertService = AppContext.getDefaultAlertUi();

			alertService.showInfoDialog(context, caption, message);
		} else {
			// Cancelable, unlike showInfoNoCancel, which passes false.
			showMessageDialog(context, caption, message, getInfoIcon(), true,
					null, null);
		}
	}

	@Override
	public void showWarningWithListeners(Activity context, String caption,
			String message, OnCancelListener onCancel,
			OnClickListener onDismiss) {
		if (!(context instanceof FragmentActivity)) {
			AlertService alertService = AppContext.getDefaultAlertUi();

			alertService.showWarningWithListeners(context, caption, message,
					onCancel, onDismiss);
		} else {
			showMessageDialog(context, caption, message, getWarningIcon(),
					true, onCancel, onDismiss);
		}
	}

	@Override
	public void showInfoNoCancel(Activity context, String caption,
			String message) {
		if (!(context instanceof FragmentActivity)) {
			AlertService alertService = AppContext.getDefaultAlertUi();

			alertService.showInfoNoCancel(context, caption, message);
		} else {
			showMessageDialog(context, caption, message, getInfoIcon(), false,
					null, null);
		}
	}

	/**
	 * Shared by the info and warning helpers. The caller's listeners are always wrapped in a
	 * DialogResultListener, but only off the main thread does this method wait for it; in both
	 * cases the message then goes to the sinks.
	 */
	private void showMessageDialog(Activity context, String caption,
			String message, int bitmapId, boolean cancelable,
			OnCancelListener onCancel, OnClickListener onDismiss) {
		final String fCaption = caption;
		final String fMessage = message;
		final Activity fContext = context;
		final int fbitmapId = bitmapId;
		final boolean fcancelable = cancelable;
		final OnCancelListener donCancel = onCancel;
		final OnClickListener donDismiss = onDismiss;

		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			new MessageDialog(fCaption, fMessage, fbitmapId,
					fcancelable, new DialogResultListener(donCancel, donDismiss))
					.show(((FragmentActivity) fContext).getSupportFragmentManager(), "");
		} else {
			final DialogResultListener dialogResultListener = new DialogResultListener(
					donCancel, donDismiss);
			fContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new MessageDialog(fCaption, fMessage,
							fbitmapId, fcancelable, dialogResultListener)
							.show(((FragmentActivity) fContext).getSupportFragmentManager(), "");
				}
			});

			while (dialogResultListener.isDone() == false) {
				StringUtils.sleep(100);
			}
		}
		write(message);
	}

	/**
	 * Each icon getter picks the K17 drawable when the device profile reports K17, and the generic
	 * one otherwise.
	 */
	private int getWarningIcon() {
		if (AppContext.getInstance().getDeviceInfo().isK17())
			return R.drawable.k17_ic_warning;
		else
			return R.drawable.ic_warning;
	}

	private int getInfoIcon() {
		if (AppContext.getInstance().getDeviceInfo().isK17())
			return R.drawable.k17_ic_info;
		else
			return R.drawable.ic_info;
	}

	private int getQuestionIcon() {
		if (AppContext.getInstance().getDeviceInfo().isK17())
			return R.drawable.k17_ic_question;
		else
			return R.drawable.ic_question;
	}

	private int getStopIcon() {
		if (AppContext.getInstance().getDeviceInfo().isK17())
			return R.drawable.k17_ic_stop;
		else
			return R.drawable.ic_stop;
	}

	/**
	 * Warning types get the warning icon, the error, system error and paper error types the stop
	 * icon, question and confirmation the question icon, and everything else the info icon.
	 */
	private int getIconForType(MessageType type) {
		switch (type) {
		case clbWarning:
			return getWarningIcon();
		case clbError:
		case clbSystemError:
		case clbPaper_error:
			return getStopIcon();
		case clbQuestion:
		case clbConfirmation:
			return getQuestionIcon();
		default:
			return getInfoIcon();
		}
	}

	@Override
	public void write(String line) {
		for (MessageSink ms : listeners) {
			ms.write(line);
		}
	}

	@Override
	public void showMessageWithButtons(Activity context, int type,
			String text, K17Service msgCallback) {

		// Logs the numeric type, its MessageType name and the text, or "null" when absent, before
		// anything else.
		final MessageType msgType = AlertService.MessageType.fromCode(type);
		Loggers.createPrefixed("CLB", AppContext.getLogger()).log(
				Level.FINE,
				String.format("ModFisk: type=%d(%s), msg=\"%s\"", type,
						msgType.toString(), text == null ? "null" : text));

		if (!(context instanceof FragmentActivity)) {
			AlertService alertService = AppContext.getDefaultAlertUi();
			alertService.showMessageWithButtons(context, type, text,
					msgCallback);
		} else {
			// A paper error whose text StringUtils.isEmpty reports as empty gets a fixed default
			// message, so it is still shown.
			if (msgType == MessageType.clbPaper_error
					&& StringUtils.isEmpty(text))
				text = "Brak papieru.";
			// Non-empty text posts a new notification to the UI thread without waiting; empty text
			// does nothing; null text dismisses and forgets the tracked notification.
			if (null != text) {
				if (!text.isEmpty()) {
					final String fMessage = text;
					final Activity fContext = context;

					final int ftype = type;
					final MessageType fmsgType = msgType;
					final K17Service fmsgCallback = msgCallback;
					fContext.runOnUiThread(() -> showCustomNotification(fContext, ftype, fMessage, fmsgType, fmsgCallback));
				}
			} else {
				if (kbdDialog != null) {
					kbdDialog.dismiss();
					kbdDialog = null;
				}
			}
		}
	}

	private void showCustomNotification(Activity context, int type,
			String text, MessageType msgType, K17Service msgCallback) {
		try {
			// Any previous notification is dismissed, so at most one stays tracked in kbdDialog.
			if (kbdDialog != null) {
				kbdDialog.dismiss();
			}

			kbdDialog = new MessageDialog(context, type,
					AppContext.getContext().getString(R.string.dialog_custom_notification),
					text, getIconForType(msgType), msgCallback);

			kbdDialog.show(((FragmentActivity) context).getSupportFragmentManager(),
					"");

		} catch (Exception e) {
			// Failures while building or showing the dialog are logged as severe rather than
			// thrown on the UI thread.
			AppContext.getLogger().logWithCause(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * Dismisses the given dialog once the countdown ends; the one-second ticks do nothing.
	 */
	class DialogTimer extends CountDownTimer {
		private final MessageDialog md;

		public DialogTimer(long millisInFuture,
				MessageDialog md) {
			super(millisInFuture, 1000);
			this.md = md;
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			md.dismiss();
		}
	}

	@Override
	public void showErrorCancellable(Activity context, String caption,
			String message, OnCancelListener onCancel) {
		if (!(context instanceof FragmentActivity)) {
			AppContext.getDefaultAlertUi().showErrorCancellable(context, caption, message,
					onCancel);
		} else {
			// Unlike showErrorDialog, neither branch waits for the dialog, and the notification
			// sound plays after the dialog is shown or posted.
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				MessageDialog dialog = new MessageDialog(caption, message,
						getStopIcon(), false, onCancel);
				dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "");
			} else {
				final String fCaption = caption;
				final String fMessage = message;
				final Activity fContext = context;

				final OnCancelListener donCancel = onCancel;
				fContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MessageDialog dialog = new MessageDialog(fCaption,
								fMessage, getStopIcon(), false, donCancel);
						dialog.show(((FragmentActivity) fContext).getSupportFragmentManager(), "");
					}
				});
			}

			try {
				Uri notification = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(AppContext.getContext(),
						notification);
				r.play();
			} catch (Exception ignore) {
			}

			write(message);
		}
	}

	@Override
	public void showWarningDialog(Activity context, String caption,
			String message) {
		if (!(context instanceof FragmentActivity)) {
			AppContext.getDefaultAlertUi().showWarningDialog(context, caption, message);
		} else {
			showMessageDialog(context, caption, message, getWarningIcon(),
					true, null, null);
		}
	}

	@Override
	public void showUnsupported(Activity context, String caption,
			String message, String text, String text2, int timeout, String tag, int bitmapId) {
		// One-element holder so the UI-thread runnable can hand the created dialog back to the
		// waiting thread; it shadows the kbdDialog field, which stays untouched.
		final MessageDialog[] kbdDialog = new MessageDialog[1];
		try {
			Uri notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(AppContext.getContext(),
					notification);
			r.play();
		} catch (Exception ignore) {
		}

		// Non-fragment contexts get a plain error dialog from the default alert UI with only
		// caption and message; button texts, timeout, tag and icon are not passed on.
		if (!(context instanceof FragmentActivity)) {
			AppContext.getDefaultAlertUi().showErrorDialog(context, caption, message);
		} else {
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				MessageDialog dialog = new MessageDialog(caption, message, text,
						text2,
						bitmapId,
						false, null);
				dialog.show(((FragmentActivity) context).getSupportFragmentManager(), tag);
				// A positive timeout, in milliseconds, dismisses the dialog through a DialogTimer;
				// the main thread does not wait.
				if (timeout > 0) {
					DialogTimer dt = new DialogTimer(timeout, dialog);
					dt.start();
				}
			} else {
				final String fCaption = caption;
				final String fMessage = message;
				final Activity fContext = context;
				final String ftext = text;
				final String ftext2 = text2;
				final String ftag = tag;
				final int ftimeout = timeout;
				final int fbitmapId = bitmapId;

				final DialogResultListener dialogResultListener = new DialogResultListener();
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						kbdDialog[0] = new MessageDialog(fCaption, fMessage, ftext, ftext2, fbitmapId, false,
								dialogResultListener);
						kbdDialog[0].show(((FragmentActivity) fContext).getSupportFragmentManager(), ftag);
					}
				};
				fContext.runOnUiThread(runnable);
				long startTime = System.currentTimeMillis();

				// wait for an answer; a positive timeout closes the dialog
				while (dialogResultListener.isDone() == false) {
					StringUtils.sleep(100);
					// The timeout only applies once the runnable has created the dialog. Example:
					// with timeout 3000, the first check made more than 3 s after posting
					// dismisses the dialog and stops the wait.
					if (ftimeout > 0 && kbdDialog[0] != null && System.currentTimeMillis() > ftimeout + startTime) {
						kbdDialog[0].dismiss();
						break;
					}
				}
			}
			// Logged and written to the sinks for fragment contexts only, after the dialog closes
			// or times out when the caller waited.
			AppContext.getLogger().log(Level.FINEST, message);
			write(message);
		}
	}
}
