/*
 * Implements the alert contract with platform AlertDialogs and acts as a message sink that copies
 * the text of shown boxes to registered sinks. On the main thread, a call builds the box, shows it
 * and returns at once. From another thread, a call posts the box to the activity's UI thread and
 * then polls every 100 ms until a listener object records the answer or the dismissal. Question
 * and choice boxes always take that post-and-poll route, so their callers must be off the main
 * thread. Answers from a separately launched dialog activity come back through a broadcast
 * receiver into a static field that the launching call polls.
 */
package pl.com.galnolix.android.application;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import app.resources.DrawableIds;
import app.resources.ResourceIdStrings;
import resources.StringIds;
import app.ui.AppContext;
import app.util.MessageConsumer;
import app.util.MessageSink;
import device2.DeviceTypeDetector;
import device2.DeviceTypeDetector.DeviceType;
import fiscal.text.StringUtils;
import k17.ipc.K17Service;

import java.util.ArrayList;
import java.util.logging.Level;

/**
 * Look'n'feel tutaj !!!
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class TAlertUI implements AlertService, MessageSink, MessageConsumer
{

	/**
	 * Caps the number of cause entries that buildErrorChain lists; passing it stops the walk and
	 * appends an ellipsis marker.
	 */
	private static final int MAX_ERROR_DEPTH = 10;

	// tryb immersive sticky: pelny ekran i ukryty pasek nawigacji
	private static final int hideNavBar = 5894;

	/**
	 * Box from showMessageWithButtons that is still on screen; it is read and written only inside
	 * UI-thread runnables.
	 */
	private Dialog currentDialog;

	/**
	 * Receives the answer of the activity started by launchDialogActivity or
	 * launchDialogActivityOk and stores it in pendingResult for the polling caller.
	 */
	public static class TQuestionHighPriorityAnswerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ("pl.com.galnolix.android.andropos.activities.ActivityDialog".equals(intent.getAction()))
			{
				String result = intent.getExtras().getString("answer");
				// "n" gives NO and "y" gives YES; any other value, including a missing extra,
				// gives CANCEL, so the waiting caller always gets a non-null result.
				pendingResult = "n".equals(result) ? DialogResult.NO : "y".equals(result) ? DialogResult.YES : DialogResult.CANCEL;
			}
		}
	}

	/**
	 * One answer slot shared by every instance and by both launch methods. Each launch polls it
	 * until it is non-null and then resets it to null.
	 */
	private static DialogResult pendingResult;

	/**
	 * Sinks registered through process. write forwards each message to every sink, so a sink added
	 * twice hears each message twice.
	 */
	private ArrayList<MessageSink> listeners = new ArrayList<MessageSink>();

	/**
	 * Lists the cause chain of e as numbered entries: localized cause label, depth and quoted
	 * message, separated by blank lines. Example: message "Save failed", e says "Save failed" and
	 * its cause says "disk full". The first link is skipped because it repeats the message, and
	 * the second becomes entry 1 with "disk full". The walk then ends at a null cause, and
	 * trailing newlines are trimmed.
	 */
	private String buildErrorChain(Throwable e, Activity activity, String message)
	{
		StringBuilder sb = new StringBuilder();
		Throwable cause = e;
		int depth = 1;
		do
		{
			// String.valueOf makes a null message compare as "null". depth grows only on an
			// append, so links are skipped while nothing is listed yet and their message equals
			// the shown one.
			if (depth != 1 || !String.valueOf(message).equals(String.valueOf(cause.getMessage())))
			{
				sb.append(String.format("%s %d: \"%s\"\n\n",
						activity.getString(StringIds.causeLabel), depth, cause.getMessage()));
				depth++;
			}

			if (cause.getCause() == cause)
				break;
			if (cause.getCause() == null)
				break;

			// After ten listed entries depth is 11, so the walk stops and the marker below is
			// appended.
			if (depth > MAX_ERROR_DEPTH)
				break;
		}
		while ((cause = cause.getCause()) != null);

		if (depth > MAX_ERROR_DEPTH)
			sb.append("(...)");
		// Strips trailing newlines and dashes so the text ends on the last entry; the length check
		// keeps charAt off an empty builder.
		if (sb.length() != 0)
			while (sb.charAt(sb.length() - 1) == '\n' || sb.charAt(sb.length() - 1) == '-')
				sb.deleteCharAt(sb.length() - 1);

		return sb.toString();
	}

	/**
	 * Question and confirmation get the question icon, warning gets the warning icon, and the
	 * three error kinds get the error icon. Every other type, clbUnknown included, gets the info
	 * icon.
	 */
	private int getIcon(MessageType type)
	{
		int icon;
		switch (type)
		{
			case clbQuestion:
			case clbConfirmation:
				icon = DrawableIds.iconQuestion;
				break;
			case clbWarning:
				icon = DrawableIds.iconWarning;
				break;
			case clbError:
			case clbPaper_error:
			case clbSystemError:
				icon = DrawableIds.iconError;
				break;
			default:
				icon = DrawableIds.iconInfo;
				break;
		}
		return icon;
	}

	/**
	 * Shared body of the info, warning and cancellable boxes. The two listeners become the cancel
	 * handler and the OK handler, and playSound rings the default notification sound. After the
	 * box is shown or answered, the message is passed to write.
	 */
	private void showDialog(final Activity activity, final String title, final String message, final int icon, final boolean playSound, final DialogInterface.OnCancelListener cancelListener, final DialogInterface.OnClickListener clickListener)
	{
		// Blocking here would freeze the thread that draws the box and delivers its clicks, so
		// this path shows the box and returns without waiting.
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
		{
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
			alertDialogBuilder.setIcon(icon);
			alertDialogBuilder.setTitle(title);
			alertDialogBuilder.setMessage(message);
			// Back and outside touches do not close this box, so the user closes it through OK.
			alertDialogBuilder.setCancelable(false);
			if (cancelListener != null)
				alertDialogBuilder.setOnCancelListener(cancelListener);

			alertDialogBuilder.setPositiveButton(StringIds.ok, clickListener);

			final AlertDialog dialog = alertDialogBuilder.create();
			dialog.show();

			final DeviceTypeDetector deviceDetector = AppContext.getEnvironment().getDeviceDetector();
			final boolean isDecorativeDeviceType = deviceDetector.isNextFamily()
					|| deviceDetector.getDeviceType().isOneOf(DeviceType.NexGo, DeviceType.K2Pay, DeviceType.SunmiPortrait, DeviceType.Pax, DeviceType.AldelinSDF64);
			if (!isDecorativeDeviceType)
			{

				// ustaw kolor belki pod tytulem
				int topDividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
				// getIdentifier returns 0 when the platform has no such id, and the null check
				// then skips the recolour. The divider is left alone on isNextFamily() devices and
				// on a fixed list of device types.
				View topDivider = dialog.findViewById(topDividerId);
				if (topDivider != null)
					topDivider.setBackgroundColor(dialog.getContext().getResources().getColor(ResourceIdStrings.titleDivider));

			}

			if (playSound)
			{
				// Sound errors are swallowed so a missing ringtone cannot stop the box.
				try
				{
					Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone r = RingtoneManager.getRingtone(AppContext.getContext(), notification);
					r.play();
				}
				catch (Exception e)
				{
				}
			}

			// A dialog has its own window, so the flag is set on that window's decor view; only
			// isNextFamily() devices get it here.
			if (AppContext.getEnvironment().getDeviceDetector().isNextFamily() && AppContext.getEnvironment().supportsApi(Build.VERSION_CODES.KITKAT))
				dialog.getWindow().getDecorView().setSystemUiVisibility(hideNavBar);
		}
		else
		{
			// The waiter wraps the caller's listeners and serves as both the OK and the cancel
			// handler, so either way of closing ends the wait below.
			final WaitListener waiter = new WaitListener(cancelListener, clickListener);

			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
					alertDialogBuilder.setIcon(icon);
					alertDialogBuilder.setTitle(title);
					alertDialogBuilder.setMessage(message);
					alertDialogBuilder.setCancelable(true);

					alertDialogBuilder.setPositiveButton(StringIds.ok, waiter);
					alertDialogBuilder.setOnCancelListener(waiter);

					final AlertDialog dialog = alertDialogBuilder.create();
					if (playSound)
					{
						try
						{
							Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
							Ringtone r = RingtoneManager.getRingtone(AppContext.getContext(), notification);
							r.play();
						}
						catch (Exception e)
						{
						}
					}

					dialog.show();
					final DeviceTypeDetector deviceDetector = AppContext.getEnvironment().getDeviceDetector();
					final boolean isDecorativeDeviceType = deviceDetector.isNextFamily()
							|| deviceDetector.getDeviceType().isOneOf(DeviceType.NexGo, DeviceType.K2Pay, DeviceType.SunmiPortrait, DeviceType.Pax, DeviceType.AldelinSDF64);
					if (!isDecorativeDeviceType)
					{

						// ustaw kolor belki pod tytulem
						int topDividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
						View topDivider = dialog.findViewById(topDividerId);
						if (topDivider != null)
							topDivider.setBackgroundColor(dialog.getContext().getResources().getColor(ResourceIdStrings.titleDivider));

					}

					if (AppContext.getEnvironment().getDeviceDetector().isNextFamily() && AppContext.getEnvironment().supportsApi(Build.VERSION_CODES.KITKAT))
						dialog.getWindow().getDecorView().setSystemUiVisibility(hideNavBar);
				}
			});
			while (!waiter.isDone())
				StringUtils.pause(100);
		}
		// On the posted path this runs after the box closes; on the main-thread path it runs right
		// after show().
		write(message);
	}

	@Override
	public void showInfo(Activity activity, int msg)
	{
		showInfoDialog(activity, activity.getString(StringIds.infoTitle), activity.getString(msg));
	}

	@Override
	public DialogResult askQuestion(Activity activity, int title, int msg, boolean cancelable)
	{
		return askYesNoCancel(activity, activity.getString(title), activity.getString(msg), cancelable);
	}

	@Override
	public void showErrorMessage(Activity activity, int titleId, int msg)
	{
		String sMsg = activity.getString(msg);
		AppContext.getLogger().log(Level.SEVERE, "OKIENKO ERROR: " + sMsg);
		showErrorDialog(activity, activity.getString(titleId), sMsg);
	}

	@Override
	public void showMessage(Activity activity, int titleId, int msg)
	{
		showInfoDialog(activity, activity.getString(titleId), activity.getString(msg));
	}

	/**
	 * Logs at SEVERE, then shows the message followed by a blank line and the cause chain. A
	 * NullPointerException replaces the whole text with just its class name.
	 */
	@Override
	public void showException(Activity activity, String caption, String message, final Throwable cause)
	{
		AppContext.getLogger().log(Level.SEVERE, "OKIENKO ERROR: " + message);
		if (cause instanceof NullPointerException)
			showErrorDialog(activity, caption, "NullPointerException");
		else
			showErrorDialog(activity, caption, message + "\n\n" + buildErrorChain(cause, activity, message));
	}

	@Override
	public void showWarning(Activity activity, int msg)
	{
		showWarningDialog(activity, activity.getString(StringIds.warningTitle), activity.getString(msg));
	}

	@Override
	public void showCancellable(Activity activity, String title, String message, final DialogInterface.OnCancelListener canceller)
	{
		// The icon depends on the device family and sound is on. canceller is the cancel handler
		// and, through the click listener below, also the OK handler.
		showDialog(activity, title, message, AppContext.getEnvironment().getDeviceDetector().isNextFamily() ? DrawableIds.iconNextFamily : DrawableIds.iconDefault, true, canceller, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				// OK is forwarded as a cancel with a null dialog, so canceller must not rely on
				// its argument.
				if (canceller != null)
					canceller.onCancel(null);
			}
		});
	}

	/**
	 * Starts the activity named by the package and class arguments, passing the title and message
	 * as extras. It then blocks, polling pendingResult every 100 ms, until
	 * TQuestionHighPriorityAnswerReceiver stores an answer.
	 */
	@Override
	public DialogResult launchDialogActivity(String serviceName, String actionName, String title, String message)
	{
		Intent intent = new Intent("android.intent.category.LAUNCHER");
		intent.putExtra("caption", title);
		intent.putExtra("message", message);
		intent.setClassName(serviceName, actionName);
		// NEW_TASK is required because the activity is started from the application context rather
		// than from an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AppContext.getContext().startActivity(intent);

		while (pendingResult == null)
			StringUtils.pause(100);
		DialogResult res = pendingResult;
		// Clearing the slot makes the next launch wait for its own answer instead of returning
		// this one.
		pendingResult = null;
		return res;
	}

	/**
	 * Builds the box on the UI thread and polls every 100 ms until a button or a cancel sets the
	 * result; ConfirmDialog maps each of them to a DialogResult.
	 */
	@Override
	public DialogResult showConfirm(final Activity activity, String title, String message, String positiveText, String negativeText, String neutralText, boolean cancelable)
	{
		final ConfirmDialog dialog = new ConfirmDialog(activity, title, message, positiveText, negativeText, neutralText, cancelable);
		activity.runOnUiThread(dialog);

		while (dialog.getResult() == null)
			StringUtils.pause(100);

		return dialog.getResult();
	}

	@Override
	public void showExceptionRes(Activity activity, int messageId, Throwable cause)
	{
		showException(activity, activity.getString(StringIds.errorTitle), activity.getString(messageId), cause);
	}

	@Override
	public void showInfoNoCancelRes(Activity activity, int titleId, int msg)
	{
		showInfoNoCancel(activity, activity.getString(titleId), activity.getString(msg));
	}

	@Override
	public void process(MessageSink MessageConsumer)
	{
		listeners.add(MessageConsumer);
	}

	/**
	 * Returns the picked index, or -1 when the cancel button or a cancel closes the box; -999
	 * means no answer yet.
	 */
	@Override
	public int showChoice(final Activity activity, String title, String message, String[] options, boolean cancelable)
	{

		final ChoiceDialog dialog = new ChoiceDialog(activity, title, message, options, cancelable);
		activity.runOnUiThread(dialog);

		while (dialog.getResult() == -999)
			StringUtils.pause(100);

		return dialog.getResult();
	}

	@Override
	public void showWarningWithTitle(Activity activity, int messageId, int msg)
	{
		showWarningDialog(activity, activity.getString(messageId), activity.getString(msg));
	}

	@Override
	public void showError(Activity activity, int msg)
	{
		String sMsg = activity.getString(msg);
		AppContext.getLogger().log(Level.SEVERE, "OKIENKO ERROR: " + sMsg);
		showErrorDialog(activity, activity.getString(StringIds.errorTitle), sMsg);
	}

	@Override
	public void showExceptionWithTitle(Activity activity, int messageId, int msg, Throwable cause)
	{
		showException(activity, activity.getString(messageId), activity.getString(msg), cause);
	}

	@Override
	public DialogResult launchDialogActivityOk(String serviceName, String actionName, String title, String message)
	{
		Intent intent = new Intent("android.intent.category.LAUNCHER");
		intent.putExtra("caption", title);
		intent.putExtra("message", message);
		// The showok extra is what sets this launch apart from launchDialogActivity; waiting and
		// reset work the same way.
		intent.putExtra("showok", true);
		intent.setClassName(serviceName, actionName);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AppContext.getContext().startActivity(intent);

		while (pendingResult == null)
			StringUtils.pause(100);
		DialogResult res = pendingResult;
		pendingResult = null;
		return res;
	}

	/**
	 * Error box with the error icon, cancelable on both paths. On the main thread OK only
	 * dismisses; from other threads the caller blocks until the box closes. The sound then plays,
	 * which on the posted path is after the box is gone, and the message goes to write.
	 */
	@Override
	public void showErrorDialog(Activity activity, final String title, final String message)
	{
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
		{
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
			alertDialogBuilder.setIcon(DrawableIds.iconError);
			alertDialogBuilder.setTitle(title);
			alertDialogBuilder.setMessage(message);
			alertDialogBuilder.setCancelable(true);

			alertDialogBuilder.setPositiveButton(StringIds.ok, null);

			final AlertDialog dialog = alertDialogBuilder.create();
			dialog.show();

			if (AppContext.getEnvironment().getDeviceDetector().isNextFamily() && AppContext.getEnvironment().supportsApi(Build.VERSION_CODES.KITKAT))
				dialog.getWindow().getDecorView().setSystemUiVisibility(hideNavBar);
		}
		else
		{
			final WaitListener waiter = new WaitListener();

			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
					alertDialogBuilder.setIcon(DrawableIds.iconError);
					alertDialogBuilder.setTitle(title);
					alertDialogBuilder.setMessage(message);
					alertDialogBuilder.setCancelable(true);

					alertDialogBuilder.setPositiveButton(StringIds.ok, waiter);
					alertDialogBuilder.setOnCancelListener(waiter);

					final AlertDialog dialog = alertDialogBuilder.create();
					dialog.show();

					if (AppContext.getEnvironment().getDeviceDetector().isNextFamily() && AppContext.getEnvironment().supportsApi(Build.VERSION_CODES.KITKAT))
						dialog.getWindow().getDecorView().setSystemUiVisibility(hideNavBar);
				}
			});
			while (!waiter.isDone())
				StringUtils.pause(100);
		}
		try
		{
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(AppContext.getContext(), notification);
			r.play();
		}
		catch (Exception e)
		{
		}
		write(message);
	}

	/**
	 * cancelable decides whether the cancel button exists at all.
	 */
	@Override
	public DialogResult askYesNoCancel(Activity activity, String title, String message, boolean cancelable)
	{
		return showConfirm(activity, title, message, activity.getString(StringIds.yes), activity.getString(StringIds.no), activity.getString(StringIds.cancel), cancelable);
	}

	@Override
	public void showInfoDialog(Activity activity, String title, String message)
	{
		showDialog(activity, title, message, DrawableIds.iconInfo, true, null, null);
	}

	@Override
	public void showWarningWithListeners(Activity activity, String title, String message, DialogInterface.OnCancelListener canceller, DialogInterface.OnClickListener ok)
	{
		showDialog(activity, title, message, DrawableIds.iconWarning, true, canceller, ok);
	}

	@Override
	public void showInfoNoCancel(Activity activity, String title, String message)
	{
		// Differs from showInfoDialog only in passing playSound as false.
		showDialog(activity, title, message, DrawableIds.iconInfo, false, null, null);
	}

	/**
	 * Returns at once. The runnable closes any box left by an earlier call, and a null message
	 * only closes it. Buttons depend on the type: code 3, clbQuestion, gets both OK and abort,
	 * while code 8, clbText, gets none. Because the box is not cancelable, a box without buttons
	 * stays until a later call dismisses it.
	 */
	@Override
	public void showMessageWithButtons(final Activity activity, final int code, final String message, final K17Service k17Service)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				final AlertService.MessageType msgType = AlertService.MessageType.fromCode(code);

				if (currentDialog != null)
					currentDialog.dismiss();
				if (message != null)
				{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
					alertDialogBuilder.setIcon(getIcon(msgType));
					alertDialogBuilder.setMessage(message);
					alertDialogBuilder.setCancelable(false);

					// OK asks k17Service to cancel the document; a RemoteException is reported
					// through the application's alert service.
					if (msgType.isOneOf(AlertService.MessageType.clbMessage, AlertService.MessageType.clbInformation, AlertService.MessageType.clbQuestion, AlertService.MessageType.clbConfirmation, AlertService.MessageType.clbWarning, AlertService.MessageType.clbBios))
						alertDialogBuilder.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								try
								{
									k17Service.cancelDocument();
								}
								catch (RemoteException e)
								{
									AppContext.getAlertService().showException(activity, AppContext.getContext().getString(StringIds.errorTitle), e.getMessage(), e);
								}
							}
						});
					// Abort asks k17Service to reset the printer and reports a RemoteException the
					// same way.
					if (msgType.isOneOf(AlertService.MessageType.clbQuestion, AlertService.MessageType.clbConfirmation, AlertService.MessageType.clbError, AlertService.MessageType.clbPaper_error, AlertService.MessageType.clbBios, AlertService.MessageType.clbSystemError))
						alertDialogBuilder.setNegativeButton(StringIds.abort, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								try
								{
									k17Service.resetPrinter();
								}
								catch (RemoteException e)
								{
									AppContext.getAlertService().showException(activity, AppContext.getContext().getString(StringIds.errorTitle), e.getMessage(), e);
								}
							}
						});
					currentDialog = alertDialogBuilder.create();
					currentDialog.show();

					if (AppContext.getEnvironment().getDeviceDetector().isNextFamily() && AppContext.getEnvironment().supportsApi(Build.VERSION_CODES.KITKAT))
						currentDialog.getWindow().getDecorView().setSystemUiVisibility(hideNavBar);
				}
			}
		});
	}

	/**
	 * Forwards to every sink registered through process, in registration order; with none
	 * registered nothing happens.
	 */
	@Override
	public void write(String message)
	{
		for (MessageSink listener : listeners)
			listener.write(message);
	}

	@Override
	public void showErrorCancellable(Activity activity, String title, String error, DialogInterface.OnCancelListener canceller)
	{
		showErrorDialog(activity, title, error);
	}

	@Override
	public void showWarningDialog(Activity activity, String title, String message)
	{
		showDialog(activity, title, message, DrawableIds.iconWarning, true, null, null);
	}

	@Override
	public void showUnsupported(Activity context, String serviceName, String actionName, String title, String message, int idiom,
			String mainCaption, int showCancel)
	{
		showErrorDialog(context, "B\u0142\u0105d programisty", "Metoda showCommonMessage w tym wypadku nie jest oprogramowana");
	}

	/**
	 * Bridges dialog callbacks to a thread that polls isDone. It forwards to the wrapped
	 * listeners, if any, and only then marks done, so the waiting thread resumes after the
	 * caller's own listener has run.
	 */
	private class WaitListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
	{

		private volatile boolean done = false;
		private synchronized boolean isDone()
		{
			return done;
		}

		private synchronized void markDone()
		{
			done = true;
		}

		@Override
		public void onCancel(DialogInterface dialog)
		{
			if (cancelListener != null)
				cancelListener.onCancel(dialog);
			markDone();
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			if (clickListener != null)
				clickListener.onClick(dialog, which);
			markDone();
		}

		private DialogInterface.OnCancelListener cancelListener = null;
		private DialogInterface.OnClickListener clickListener = null;

		public WaitListener()
		{
		}

		public WaitListener(DialogInterface.OnCancelListener cancelListener, DialogInterface.OnClickListener clickListener)
		{
			this.cancelListener = cancelListener;
			this.clickListener = clickListener;
		}

	}

	/**
	 * Runnable that builds the question box on the UI thread. result stays null until a button or
	 * a cancel sets it, and showConfirm polls for that.
	 */
	private class ConfirmDialog implements Runnable
	{
		private final Activity activity;
		private final String message;
		private final String title;
		private final boolean cancelable;
		private final String positiveText;
		private final String negativeText;
		private final String neutralText;
		private volatile DialogResult result = null;

		private synchronized DialogResult getResult()
		{
			return result;
		}

		private synchronized void setResult(DialogResult result)
		{
			this.result = result;
		}

		private class ConfirmClickListener implements DialogInterface.OnClickListener
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						setResult(DialogResult.YES);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						setResult(DialogResult.NO);
						break;
					case DialogInterface.BUTTON_NEUTRAL:
						setResult(DialogResult.CANCEL);
						break;
					default:
				}
			}

		}

		public ConfirmDialog(Activity activity, String title, String message, String positiveText, String negativeText, String neutralText, boolean cancelable)
		{
			this.activity = activity;
			this.title = title;
			this.message = message;
			this.cancelable = cancelable;
			this.positiveText = positiveText;
			this.negativeText = negativeText;
			this.neutralText = neutralText;
		}

		@Override
		public void run()
		{
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
			alertDialogBuilder.setIcon(DrawableIds.iconQuestion);
			alertDialogBuilder.setTitle(title);
			alertDialogBuilder.setMessage(message);
			alertDialogBuilder.setCancelable(cancelable);

			DialogInterface.OnClickListener listener = new ConfirmClickListener();
			alertDialogBuilder.setPositiveButton(positiveText, listener);
			alertDialogBuilder.setNegativeButton(negativeText, listener);

			// Without cancelable there is no neutral button and Back cannot cancel, so only YES or
			// NO can be chosen.
			if (cancelable)
				alertDialogBuilder.setNeutralButton(neutralText, listener);

			alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// The platform's values are -1 for positive and -2 for negative, and their sum
					// -3 equals BUTTON_NEUTRAL, so a cancel ends in the CANCEL branch.
					listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE + DialogInterface.BUTTON_NEGATIVE); // CANCEL;
				}
			});

			final AlertDialog dialog = alertDialogBuilder.create();

			try
			{
				Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(AppContext.getContext(), notification);
				r.play();
			}
			catch (Exception e)
			{
			}

			dialog.show();
			// Unlike the other boxes, this one sets the flag on every device family whenever the
			// API level allows.
			if (AppContext.getEnvironment().supportsApi(Build.VERSION_CODES.KITKAT))
				dialog.getWindow().getDecorView().setSystemUiVisibility(hideNavBar);
		}

	}

	/**
	 * Runnable for showChoice; result holds -999 until OK stores the selected index or a cancel
	 * stores -1.
	 */
	private class ChoiceDialog implements Runnable
	{
		private final Activity activity;
		private final String message;
		private final String title;
		private final boolean cancelable;

		private volatile int result = -999;

		private synchronized int getResult()
		{
			return result;
		}

		private synchronized void setResult(int result)
		{
			this.result = result;
		}

		private final String[] items;

		/**
		 * Starts at 0 to match the item checked initially, so OK without touching the list returns
		 * 0. Example: with items {"A","B","C"}, tapping C and then OK returns 2.
		 */
		private volatile int selectedIndex = 0;

		private class ChoiceClickListener implements DialogInterface.OnClickListener
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						setResult(selectedIndex);
						break;
					case DialogInterface.BUTTON_NEUTRAL:
						setResult(-1);
						break;
					default:
				}
			}
		}

		public ChoiceDialog(Activity activity, String title, String message, String[] items, boolean cancelable)
		{
			this.activity = activity;
			this.title = title;
			this.message = message;
			this.items = items;
			this.cancelable = cancelable;
		}

		@Override
		public void run()
		{
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
			alertDialogBuilder.setIcon(DrawableIds.iconQuestion);

			alertDialogBuilder.setTitle(title);

			// AlertDialog shows a message in place of a list, so when items exist the message goes
			// into its own TextView.
			if (items == null || items.length == 0)
				alertDialogBuilder.setMessage(message);
			else if (message != null)
			{
				TextView messageView = new TextView(activity);
				messageView.setText(message);
				alertDialogBuilder.setView(messageView);
			}
			alertDialogBuilder.setCancelable(cancelable);

			DialogInterface.OnClickListener listener = new ChoiceClickListener();
			alertDialogBuilder.setPositiveButton(StringIds.ok, listener);
			if (cancelable)
				alertDialogBuilder.setNeutralButton(StringIds.cancel, listener);

			// Back or an outside touch, possible only when cancelable, is handled like the cancel
			// button and yields -1.
			alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					listener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
				}
			});

			alertDialogBuilder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					selectedIndex = which;
				}
			});

			final AlertDialog dialog = alertDialogBuilder.create();

			try
			{
				Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(AppContext.getContext(), notification);
				r.play();
			}
			catch (Exception e)
			{
			}

			dialog.show();

			if (AppContext.getEnvironment().getDeviceDetector().isNextFamily() && AppContext.getEnvironment().supportsApi(Build.VERSION_CODES.KITKAT))
				dialog.getWindow().getDecorView().setSystemUiVisibility(hideNavBar);
		}

	}

}
