/*
 * Builds and shows a modal message dialog with a title, a message, an optional icon and
 * notification sound, and either OK/cancel/exit buttons or a row of numbered buttons. Each
 * constructor only fills fields, and a(Bundle) reads them once to decide which views are visible
 * and which handlers are wired. OK (button or Enter) runs through registerKeyboardListener, cancel
 * (cancel button, exit button or Escape) through applyWindowFlags, and numbered buttons through
 * onButtonPressed; each notifies whichever listeners are set. The fiscal constructor also reports
 * OK or cancel to a FiscalCallback on activity3's UI thread. m() clears the app's keyboard dialog,
 * calls cancelListener5 and dismisses the optional full-screen background dialog.
 */
package pl.com.galnolix.android.andropos.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.commonui.AK17KbdDialogFragment;
import pl.com.galnolix.android.andropos.main.TAlertUIDialog;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.application.dialog.DialogType;
import pl.com.galnolix.android.device.model.DeviceModel;
import pl.com.galnolix.android.ui.ViewUtils;
import pl.com.galnolix.logging.Logger;
import pl.com.galnolix.logging.LoggerFactory;
import pl.aldelin.fiscal.FiscalCallback;

public class TDialogMem_Custom extends AK17KbdDialogFragment
{

	private String message;
	private int iconRes;
	/**
	 * Called with a null dialog argument: BUTTON_POSITIVE on OK, BUTTON_NEGATIVE on cancel, or the
	 * 0-based index of a numbered button.
	 */
	private DialogInterface.OnClickListener clickListener;
	/**
	 * Controls both the cancel button and the exit button, and whether onEscapeKey does anything.
	 */
	private boolean hasCancel;
	private boolean playAlarm;
	/**
	 * Called from m() with a null argument, whichever button closed the dialog.
	 */
	private DialogInterface.OnCancelListener cancelListener5;
	/**
	 * Created only when the app's dialog background is enabled; dismissed at the end of m().
	 */
	private Dialog backgroundDialog;
	/**
	 * Only the fiscal constructor sets it, and it is read only inside fiscalCallback != null
	 * branches, which that same constructor alone makes reachable.
	 */
	private final Logger logger;
	/**
	 * Gets BUTTON_POSITIVE on OK and the index on numbered buttons; a(Bundle) also casts it to
	 * OnCancelListener, so the object must implement that interface too.
	 */
	private TAlertUIDialog.AlertUIListener alertListener;
	/**
	 * Stays null unless the numbered-button constructor sets it; then each label gets its own
	 * button.
	 */
	private String[] buttonLabels = null;
	private Window window;
	private boolean okVisible = true;
	private String title;
	private boolean cancelAsOk = false;
	private final FiscalCallback fiscalCallback;
	/**
	 * Fiscal replies are posted to this activity's UI thread; when it is null, sendOK and sendC
	 * are not called.
	 */
	private Activity activity3;
	/**
	 * Every constructor except the fiscal one sets clbUnknown; applyWindowFlags compares it with
	 * clbPaper_error.
	 */
	private final DialogType dialogType;
	/**
	 * Defaults for the button labels; most constructors overwrite one or both.
	 */
	private String cancelText = TAppAndroPos.getAppContext().getString(R.string.app_cancel);
	private String okText = TAppAndroPos.getAppContext().getString(R.string.app_ok);

		// Konstruktor wykorzystywany przez Moduł Fiskalny do wyświetlania komunikatów
		public TDialogMem_Custom(Activity activity, int typeDialog, String title, String text, int iconRes, FiscalCallback fiscalCallback) {

			this.message = text;
			this.playAlarm = false;
			this.fiscalCallback = fiscalCallback;
			logger = LoggerFactory.getLogger("CLB", TAppAndroPos.getLogConfig());
			this.title = title;
			activity3 = activity;
			okText = TAppAndroPos.getAppContext().getString(R.string.app_ok);
			// The fiscal dialog takes its cancel label from a fiscal-module string instead of the
			// default.
			cancelText = TAppAndroPos.getAppContext().getString(R.string.app_fiscalModuleC);

			dialogType = DialogType.fromValue(typeDialog);

			// Example: clbError is in both lists, so cancel is shown and OK is hidden; clbQuestion
			// shows both; clbNormal and clbText show neither, so onEnterKey and onEscapeKey also
			// do nothing.
			if (dialogType.equals(DialogType.clbQuestion)
				|| dialogType.equals(DialogType.clbConfirmation)
				|| dialogType.equals(DialogType.clbError)
				|| dialogType.equals(DialogType.clbPaper_error)
				|| dialogType.equals(DialogType.clbBios)
				|| dialogType.equals(DialogType.clbSystemError)) {
				hasCancel = true;
			}

			if (dialogType.equals(DialogType.clbNormal)
				|| dialogType.equals(DialogType.clbError)
				|| dialogType.equals(DialogType.clbPaper_error)
				|| dialogType.equals(DialogType.clbText)
				|| dialogType.equals(DialogType.clbSystemError)) {
				okVisible = false;
			}

			this.iconRes = iconRes;
		}
	/**
	 * Dialog ze zmiennym iconem
	 */
	public TDialogMem_Custom(String title, String message, int iconRes, boolean playAlarm,
							 final DialogInterface.OnCancelListener cancelListener) {

		this.title = title;
		this.message = message;
		this.iconRes = iconRes;
		this.playAlarm = playAlarm;
		this.cancelListener5 = cancelListener;
		this.okText = TAppAndroPos.getAppContext().getString(R.string.app_ok);
		this.cancelText = TAppAndroPos.getAppContext().getString(R.string.app_cancel);
		this.dialogType = DialogType.clbUnknown;
		this.logger = null;
		this.fiscalCallback = null;
	}

	/**
	 * Dialog o zmiennych parametrach
	 */
	public TDialogMem_Custom(String title, String message, String okText, String cancelText, int iconRes, boolean playAlarm,
							 final DialogInterface.OnCancelListener cancelListener) {

		this.title = title;
		this.message = message;
		this.iconRes = iconRes;
		this.playAlarm = playAlarm;
		this.cancelListener5 = cancelListener;
		this.okText = okText;
		this.cancelText = cancelText;
		// Both strings must be non-null; an empty string hides its button, e.g. okText "" with a
		// non-empty cancelText gives a cancel-only dialog.
		this.okVisible = !this.okText.isEmpty();
		this.hasCancel = !this.cancelText.isEmpty();
		this.dialogType = DialogType.clbUnknown;
		this.logger = null;
		this.fiscalCallback = null;
	}

	public TDialogMem_Custom(String title, String message, String okText, String cancelText, int iconRes,
							 boolean playAlarm, boolean cancelAsOk, DialogInterface.OnClickListener clickListener) {
		this.title = title;
		this.message = message;
		this.iconRes = iconRes;
		this.playAlarm = playAlarm;
		// Both buttons are shown whatever the texts are.
		this.hasCancel = true;
		this.okVisible = true;
		this.clickListener = clickListener;
		this.cancelAsOk = cancelAsOk;
		this.okText = okText;
		this.cancelText = cancelText;

		this.dialogType = DialogType.clbUnknown;
		this.logger = null;
		this.fiscalCallback = null;
	}

	public TDialogMem_Custom(String title, String message, boolean playAlarm,
							 final TAlertUIDialog.AlertUIListener alertListener, final DialogInterface.OnCancelListener cancelListener) {

		this.title = title;
		this.message = message;
		// The icon depends on whether the device is a K17.
		this.iconRes = AppServices.getInstance().getDeviceInfo().isK17() ? R.drawable.k17_ic_info : R.drawable.ic_info;
		this.playAlarm = playAlarm;
		this.alertListener = alertListener;
		// With no cancel button, the OK path is the only button route that notifies alertListener.
		this.hasCancel = false;
		this.okVisible = true; // Zawsze musi być widoczny przycisk OK bo inaczej nie wyjdziemy z dialogu
		this.okText = TAppAndroPos.getAppContext().getString(R.string.app_ok);
		this.cancelListener5 = cancelListener;
		this.dialogType = DialogType.clbUnknown;
		this.logger = null;
		this.fiscalCallback = null;
	}

	public TDialogMem_Custom(String title, String message, String[] buttonLabels, int iconRes, boolean playAlarm, boolean hasCancel,
							 DialogInterface.OnClickListener clickListener) {
		this.title = title;
		this.message = message;
		this.buttonLabels = buttonLabels;
		this.iconRes = iconRes;
		this.playAlarm = playAlarm;
		this.hasCancel = hasCancel;
		// The numbered buttons take the place of OK; cancel stays only if hasCancel is true.
		this.okVisible = false;
		this.clickListener = clickListener;
		this.cancelAsOk = hasCancel;
		this.cancelText = TAppAndroPos.getAppContext().getString(R.string.app_cancel);
		this.dialogType = DialogType.clbUnknown;
		this.logger = null;
		this.fiscalCallback = null;
	}

	// Full-screen background dialog behind this dialog
	private void isPaymentTerminal() {
		// Builds a black, full-screen, untitled dialog from u() that sits behind this dialog and
		// shows a processed capture of the screen.
		backgroundDialog = new Dialog(u(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		backgroundDialog.getWindow().setWindowAnimations(R.style.dialog_animation);
		// A dim amount of 0 keeps the background window from darkening what lies behind it.
		backgroundDialog.getWindow().setDimAmount(0);
		backgroundDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		backgroundDialog.getWindow().setGravity(Gravity.CENTER);
		// The window is shown while not focusable, takes the activity's system UI flags, and only
		// then becomes focusable again; updateViewLayout applies the cleared flag to the already
		// attached window.
		backgroundDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		backgroundDialog.show();
		// Copy the activity's system UI visibility to the dialog window
		backgroundDialog.getWindow().getDecorView().setSystemUiVisibility(u().getWindow().getDecorView().getSystemUiVisibility());
		backgroundDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		((WindowManager) u().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(
			backgroundDialog.getWindow().getDecorView(),
			backgroundDialog.getWindow().getAttributes());
		// The worker thread only checks the window and posts back, so the capture and all view
		// changes run on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (u().getWindow() != null) {
					u().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Capture window to Bitmap image object
							Bitmap bitmap = ViewUtils.createBackground(
								ViewUtils.captureWindow(u()),
								TAppAndroPos.getInstance().getBackgroundParams(),
								u());
							// A transparent layer and the bitmap layer with cross-fade on;
							// startTransition(0) switches to the bitmap at once, with no visible
							// fade.
							Drawable[] layers = new Drawable[2];
							layers[0] = new ColorDrawable(Color.TRANSPARENT);
							layers[1] = new BitmapDrawable(u().getResources(), bitmap);
							TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
							transitionDrawable.setCrossFadeEnabled(true);

							backgroundDialog.getWindow().setBackgroundDrawable(transitionDrawable);
							transitionDrawable.startTransition(0);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * OK path: notifies alertListener and clickListener with BUTTON_POSITIVE, posts sendOK for
	 * fiscal dialogs, then calls a().
	 */
	private void registerKeyboardListener() {
		if (alertListener != null) {
			alertListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
		}
		if (clickListener != null) {
			clickListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
		}
		// Moduł Fiskalny
		if (fiscalCallback != null) {
			if (activity3 != null) {
				activity3.runOnUiThread(new Runnable() {
					public void run() {
						try {
							logger.log(Level.FINE, "ModFisk: sendOK()");
							fiscalCallback.sendOK();
						} catch (RemoteException e) {}
					}
				});
			}
		}
		a();
	}

	/**
	 * Cancel path: clickListener gets BUTTON_NEGATIVE, alertListener is not told, and fiscal
	 * dialogs post sendC.
	 */
	private void applyWindowFlags() {
		if (clickListener != null) {
			clickListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
		}
		// Moduł Fiskalny
		if (fiscalCallback != null) {
			if (activity3 != null) {
				activity3.runOnUiThread(new Runnable() {
					public void run() {
						try {
							logger.log(Level.FINE, "ModFisk: sendC()");
							fiscalCallback.sendC();
						} catch (RemoteException e) {}
					}
				});
			}
		}
		// For clbPaper_error the closing a() call is skipped, so cancel only sends the
		// notifications.
		if (!dialogType.equals(DialogType.clbPaper_error))
			a();
	}

	private void onNumberedButton(int btn, View v) {
		onButtonPressed(btn);
	}

	private void btnExitClick(View v) {
		applyWindowFlags();
	}

	private void btnCancelClick(View v) {
		applyWindowFlags();
	}

	/**
	 * Listeners get the raw index, e.g. 0 for the first button. Since BUTTON_POSITIVE is -1 and
	 * BUTTON_NEGATIVE is -2, indices never clash with OK or cancel codes.
	 */
	private void onButtonPressed(int button) {
		if (alertListener != null) {
			alertListener.onClick(null, button);
		}
		if (clickListener != null) {
			clickListener.onClick(null, button);
		}
		a();
	}

	private void btnOkClick(View v) {
		registerKeyboardListener();
	}

	/**
	 * Maps indices 0 to 20 onto the layout's numbered button ids; any other index leaves res at 0.
	 */
	private int buttonIdFor(int btn) {
		int res = 0;
		switch (btn) {
			case 0:
				res = R.id.dlg_mem_btn_0;
				break;
			case 1:
				res = R.id.dlg_mem_btn_1;
				break;
			case 2:
				res = R.id.dlg_mem_btn_2;
				break;
			case 3:
				res = R.id.dlg_mem_btn_3;
				break;
			case 4:
				res = R.id.dlg_mem_btn_4;
				break;
			case 5:
				res = R.id.dlg_mem_btn_5;
				break;
			case 6:
				res = R.id.dlg_mem_btn_6;
				break;
			case 7:
				res = R.id.dlg_mem_btn_7;
				break;
			case 8:
				res = R.id.dlg_mem_btn_8;
				break;
			case 9:
				res = R.id.dlg_mem_btn_9;
				break;
			case 10:
				res = R.id.dlg_mem_btn_10;
				break;
			case 11:
				res = R.id.dlg_mem_btn_11;
				break;
			case 12:
				res = R.id.dlg_mem_btn_12;
				break;
			case 13:
				res = R.id.dlg_mem_btn_13;
				break;
			case 14:
				res = R.id.dlg_mem_btn_14;
				break;
			case 15:
				res = R.id.dlg_mem_btn_15;
				break;
			case 16:
				res = R.id.dlg_mem_btn_16;
				break;
			case 17:
				res = R.id.dlg_mem_btn_17;
				break;
			case 18:
				res = R.id.dlg_mem_btn_18;
				break;
			case 19:
				res = R.id.dlg_mem_btn_19;
				break;
			case 20:
				res = R.id.dlg_mem_btn_20;
				break;
		}
		return res;
	}

	// Immersive full-screen dialog window on K17 devices
	@Override
	@TargetApi(19)
    public void L() {

        // Only on K17 devices with SDK 19 or later; super.L() runs in every case.
        if (AppServices.getInstance().getDeviceInfo().isK17())
            if (TAppAndroPos.getInstance().isSdkAtLeast(19)) {
                if (f() != null) {
                    window = f().getWindow();
                    if (window != null) {
                        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        // Hides the status and navigation bars; with IMMERSIVE_STICKY a swipe
                        // shows them only briefly and the layout does not shift.
                        window.getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        );
                    }
                }
            }
        super.L();
    }

	@SuppressLint("InflateParams")
	@Override
	public Dialog a(Bundle savedInstanceState) {
		// The theme must be set before resolveAttribute, since the layout resource is looked up in
		// that theme.
		u().setTheme(TAppAndroPos.getInstance().getThemeId(true));
		int resId = ViewUtils.resolveAttribute(u().getTheme(), R.attr.alt_dialog_mem_custom);
		View view = u().getLayoutInflater().inflate(resId, null);
		b(true);
		TextView titleView = (TextView) view.findViewById(R.id.lt_dlgrp_title);
		TextView messageView = (TextView) view.findViewById(R.id.ltdlgmem_custom_message);
		Button btnOk = (Button) view.findViewById(R.id.dlg_mem_btnOk);
		Button btnCancel = (Button) view.findViewById(R.id.dlg_mem_btnCancel);
		Button btnExit = (Button) view.findViewById(R.id.lt_dlgrp_btnExit);
		// The spacer, icon and exit button are null-checked because some themed layouts may lack
		// them; title, message, OK and cancel are used without a check.
		Space btnSpace = (Space) view.findViewById(R.id.dlg_mem_space);

		ImageView icon = (ImageView) view.findViewById(R.id.lt_dlgrp_icon);

		titleView.setText(title);
		messageView.setText(message);

		// An iconRes of 0 keeps whatever icon the layout defines.
		if (icon != null && iconRes != 0) {
			Drawable iconDrawable = x().getDrawable(iconRes);
			icon.setImageDrawable(iconDrawable);
		}

		if (buttonLabels != null && buttonLabels.length > 0) {
			Button btnN;
			for (int i = 0; i < buttonLabels.length; i++) {
				btnN = (Button) view.findViewById(buttonIdFor(i));
				btnN.setText(buttonLabels[i]);
				btnN.setVisibility(View.VISIBLE);
				// The index is copied into a final local so each anonymous listener keeps its own
				// value.
				final int index = i;
				btnN.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onNumberedButton(index, v);
					}
				});
				// On SunmiPortrait each numbered button gets full width, a fixed height of 70
				// pixels, weight 0.2 and 10 above / 5 below margins.
				if (AppServices.getInstance().getDeviceInfo().getModel().matches(DeviceModel.SunmiPortrait) && buttonLabels.length >= 1) {
					LinearLayout.LayoutParams params;
					params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

					params.weight = 0.2f;
					params.height = 70;
					params.setMargins(0, 10, 0, 5);
					params.gravity = Gravity.CENTER;

					btnN.setLayoutParams(params);
				}
			}
		}

		// The text is set even when the button is hidden.
		btnOk.setText(okText);
		if (okVisible) {
			btnOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					btnOkClick(v);
				}
			});
		} else {
			// OK and cancel share one spacer, so hiding either one hides it.
			btnOk.setVisibility(View.GONE);
			if (btnSpace != null) {
				btnSpace.setVisibility(View.GONE);
			}
		}
		btnCancel.setText(cancelText);
		if (hasCancel) {
			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					btnCancelClick(v);
				}
			});
		} else {
			btnCancel.setVisibility(View.GONE);
			if (btnSpace != null) {
				btnSpace.setVisibility(View.GONE);
			}
		}
		// The exit button follows hasCancel and uses the same cancel path as the cancel button.
		if (btnExit != null) {
			if (hasCancel) {
				btnExit.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						btnExitClick(v);
					}
				});
			} else {
				btnExit.setVisibility(View.GONE);
			}
		}
		if (TAppAndroPos.getInstance().isDialogBackgroundEnabled()) {
			isPaymentTerminal();
		}
		Dialog d = new Dialog(s());
		// Back and outside touches cannot cancel unless isCanceledOnTouchOutside() is true,
		// because Dialog.setCanceledOnTouchOutside(true) also makes the dialog cancelable.
		d.setCancelable(false);
		// Cancel events go to alertListener when it is set, otherwise to this fragment.
		d.setOnCancelListener(alertListener != null ? (DialogInterface.OnCancelListener) alertListener : this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);

		d.setContentView(view);

		// Uses the same not-focusable-then-clear sequence as the background dialog so the dialog
		// gets the activity's system UI flags before it takes focus.
		d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		d.setCanceledOnTouchOutside(isCanceledOnTouchOutside());
		// Without a themed dialog background, the window background becomes fully transparent and
		// only the inflated layout shows.
		if (!usesDialogBackground()) {
			d.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
		}
		d.show();
		// Copy the activity's system UI visibility to the dialog window
		d.getWindow().getDecorView().setSystemUiVisibility(u().getWindow().getDecorView().getSystemUiVisibility());
		d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		((WindowManager) u().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(d.getWindow().getDecorView(), d.getWindow().getAttributes());

		// Returning true marks every key event as handled, so the Dialog's own key handling, Back
		// included, never runs.
		d.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				return true;
			}
		});
		// Plays the default notification sound once; any exception while getting or playing it is
		// caught so the dialog is still returned.
		if (playAlarm) {
			try {
				Uri alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone ringtone = RingtoneManager.getRingtone(AppServices.getContext(), alarmUri);
				ringtone.play();
			} catch (Exception e) {
			}
		}
		// Only fiscal dialogs register as the app's keyboard dialog; m() clears that registration.
		if (fiscalCallback != null)
			TAppAndroPos.getInstance().setKbdDialog(this);

		return d;
	}

	@Override
	protected void onEscapeKey() {
		// Escape cancels only when a cancel button is shown.
		if (hasCancel) {
			applyWindowFlags();
		}
	}

	@Override
	protected void onEnterKey() {
		// Enter confirms only when OK is visible.
		if (okVisible) {
			registerKeyboardListener();
		}
	}

	@Override
	public void m() {
		// The registration is cleared for every dialog, fiscal or not, before cancelListener5
		// runs.
		TAppAndroPos.getInstance().setKbdDialog((AK17KbdDialogFragment) null);
		if (cancelListener5 != null) {
			cancelListener5.onCancel(null);
		}
		super.m();
		// The background dialog is dismissed after super.m(), so it stays behind this dialog until
		// then.
		if (backgroundDialog != null) {
			backgroundDialog.dismiss();
		}
	}
}
