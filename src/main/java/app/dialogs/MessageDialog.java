/*
 * Shows a modal message with a title, text and icon, plus either OK/Cancel buttons or a list of up
 * to 21 option buttons. It can also play the notification sound and lay a blurred copy of the
 * screen behind it. Each constructor decides which buttons are visible; one of them ties the
 * dialog to an activity and a K17Service and derives the buttons from a message type code. Button
 * clicks, Back and Enter lead to handleOk, handleCancel or handleButton. These notify
 * alertListener and/or clickListener, forward OK or cancel to the fiscal service on the UI thread,
 * and dismiss. onDestroyView undoes the key-dialog registration, fires onCancelListener and
 * removes the blurred backdrop.
 */
package app.dialogs;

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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.util.logging.Level;

import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

import k17.ipc.K17Service;

import app.dialogs3.KbdDialogFragment;

import app.util.AndroidUtils;

import device2.DeviceTypeDetector;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAlertUIDialog;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AlertService;

import app.ui.AppContext;

public class MessageDialog extends KbdDialogFragment {
  private Window window;
  /**
   * Backdrop window created by showFullscreenBackground and dismissed in onDestroyView.
   */
  private Dialog fullscreenDialog;
  private DialogInterface.OnCancelListener onCancelListener;
  private String title;
  private String message;
  private int iconRes;
  private boolean playSound = false;
  private boolean okVisible = true;
  private boolean cancelVisible;
  private boolean autoClose = false;
  /**
   * The initializers give default labels that constructors may replace.
   */
  private String okText = AppContext.getContext().getString(R.string.app_ok);
  private String cancelText = AppContext.getContext().getString(R.string.app_cancel);
  private Activity fiscalActivity;
  private TAlertUIDialog.DialogResultListener alertListener;
  private DialogInterface.OnClickListener clickListener;
  /**
   * Non-null only when built by the activity/service constructor; it is used only inside branches
   * guarded by fiscalCallback != null, which is set by the same constructor.
   */
  private final AppLogger logger;
  private final K17Service fiscalCallback;
  /**
   * When non-empty, label i goes on button i and the OK button is hidden by the constructor that
   * sets it.
   */
  private String[] optionLabels = null;
  /**
   * clbUnknown except in the fiscal constructor; handleCancel compares it against clbPaper_error.
   */
  private final AlertService.MessageType messageType;

  /**
   * OK is shown (default true) and Cancel hidden (default false); results come only through
   * onCancelListener.
   */
  public MessageDialog(String title, String message, int iconRes, boolean playSound,
      DialogInterface.OnCancelListener onCancelListener) {
    this.title = title;
    this.message = message;
    this.iconRes = iconRes;
    this.playSound = playSound;
    this.onCancelListener = onCancelListener;
    this.okText = AppContext.getContext().getString(R.string.app_ok);
    this.cancelText = AppContext.getContext().getString(R.string.app_cancel);
    this.messageType = AlertService.MessageType.clbUnknown;
    this.logger = null;
    this.fiscalCallback = null;
  }

  /**
   * Both buttons are shown with caller text, and the choice is reported to clickListener as
   * BUTTON_POSITIVE or BUTTON_NEGATIVE.
   */
  public MessageDialog(String title, String message, String okText, String cancelText, int iconRes,
      boolean playSound, boolean autoClose, DialogInterface.OnClickListener clickListener) {
    this.title = title;
    this.message = message;
    this.iconRes = iconRes;
    this.playSound = playSound;
    this.cancelVisible = true;
    this.okVisible = true;
    this.clickListener = clickListener;
    this.autoClose = autoClose;
    this.okText = okText;
    this.cancelText = cancelText;
    this.messageType = AlertService.MessageType.clbUnknown;
    this.logger = null;
    this.fiscalCallback = null;
  }


  /**
   * A button is hidden when its text is empty; for example, okText "Yes" with cancelText "" shows
   * only the OK button.
   */
  public MessageDialog(String title, String message, String okText, String cancelText, int iconRes,
      boolean playSound, DialogInterface.OnCancelListener onCancelListener) {
    this.title = title;
    this.message = message;
    this.iconRes = iconRes;
    this.playSound = playSound;
    this.onCancelListener = onCancelListener;
    this.okText = okText;
    this.cancelText = cancelText;
    this.okVisible = !okText.isEmpty();
    this.cancelVisible = !cancelText.isEmpty();
    this.messageType = AlertService.MessageType.clbUnknown;
    this.logger = null;
    this.fiscalCallback = null;
  }

  /**
   * The icon depends on whether the device is a K17, only OK is shown, and the Cancel label keeps
   * its initializer value.
   */
  public MessageDialog(String title, String message, boolean playSound,
      TAlertUIDialog.DialogResultListener alertListener, DialogInterface.OnCancelListener onCancelListener) {
    this.title = title;
    this.message = message;
    this.iconRes = AppContext.getHardware().getDeviceInfo().isK17() ? R.drawable.k17_ic_info : R.drawable.ic_info;
    this.playSound = playSound;
    this.alertListener = alertListener;
    this.cancelVisible = false;
    this.okVisible = true;
    this.okText = AppContext.getContext().getString(R.string.app_ok);
    this.onCancelListener = onCancelListener;
    this.messageType = AlertService.MessageType.clbUnknown;
    this.logger = null;
    this.fiscalCallback = null;
  }

  /**
   * OK is hidden; Cancel is shown only when autoClose is true, giving a way out of the option
   * list.
   */
  public MessageDialog(String title, String message, String[] optionLabels, int iconRes,
      boolean playSound, boolean autoClose, DialogInterface.OnClickListener clickListener) {
    this.title = title;
    this.message = message;
    this.optionLabels = optionLabels;
    this.iconRes = iconRes;
    this.playSound = playSound;
    this.cancelVisible = autoClose;
    this.okVisible = false;
    this.clickListener = clickListener;
    this.autoClose = autoClose;
    this.cancelText = AppContext.getContext().getString(R.string.app_cancel);
    this.messageType = AlertService.MessageType.clbUnknown;
    this.logger = null;
    this.fiscalCallback = null;
  }

  /**
   * The button set follows the type: clbQuestion or clbConfirmation shows both buttons, clbError
   * shows Cancel only, and clbNormal or clbText shows neither. With neither button shown, Back and
   * Enter do nothing.
   */
  public MessageDialog(Activity activity, int messageTypeCode, String title, String message, int iconRes, K17Service callback) {
    this.message = message;
    this.playSound = false;
    this.fiscalCallback = callback;
    this.logger = Loggers.createPrefixed("CLB", AppContext.getLogger());
    this.title = title;
    this.fiscalActivity = activity;
    this.okText = AppContext.getContext().getString(R.string.app_ok);
    this.cancelText = AppContext.getContext().getString(R.string.app_fiscalModuleC);
    this.messageType = AlertService.MessageType.fromCode(messageTypeCode);
    if (this.messageType.equals(AlertService.MessageType.clbQuestion)
        || this.messageType.equals(AlertService.MessageType.clbConfirmation)
        || this.messageType.equals(AlertService.MessageType.clbError)
        || this.messageType.equals(AlertService.MessageType.clbPaper_error)
        || this.messageType.equals(AlertService.MessageType.clbBios)
        || this.messageType.equals(AlertService.MessageType.clbSystemError)
    ) {
      this.cancelVisible = true;
    }
    if (this.messageType.equals(AlertService.MessageType.clbNormal)
        || this.messageType.equals(AlertService.MessageType.clbError)
        || this.messageType.equals(AlertService.MessageType.clbPaper_error)
        || this.messageType.equals(AlertService.MessageType.clbText)
        || this.messageType.equals(AlertService.MessageType.clbSystemError)
    ) {
      this.okVisible = false;
    }
    this.iconRes = iconRes;
  }

  private void onCancelButtonClick(View v) {
    handleCancel();
  }

  private void onExitButtonClick(View v) {
    handleCancel();
  }

  /**
   * The negative click reaches clickListener before the fiscal module is told. sendCancel is
   * posted to the activity's UI thread, and a RemoteException there is dropped. A paper-error
   * dialog stays open after cancel; every other type dismisses.
   */
  private void handleCancel() {
    DialogInterface.OnClickListener lst = clickListener;
    if (lst != null) {
      lst.onClick(null, DialogInterface.BUTTON_NEGATIVE);
    }
    if (fiscalCallback != null) {
      Activity activity = this.fiscalActivity;
      if (activity != null) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            try {
              MessageDialog.this.logger.log(Level.FINE, "ModFisk: sendC()");
              MessageDialog.this.fiscalCallback.sendCancel();
            } catch (RemoteException e) {
            }
          }
        });
      }
    }
    if (!this.messageType.equals(AlertService.MessageType.clbPaper_error)) {
      dismiss();
    }
  }

  /**
   * Unlike handleCancel, this notifies alertListener as well as clickListener, and it always
   * dismisses.
   */
  private void handleOk() {
    TAlertUIDialog.DialogResultListener lst = alertListener;
    if (lst != null) {
      lst.onClick(null, DialogInterface.BUTTON_POSITIVE);
    }
    DialogInterface.OnClickListener lst2 = clickListener;
    if (lst2 != null) {
      lst2.onClick(null, DialogInterface.BUTTON_POSITIVE);
    }
    if (fiscalCallback != null) {
      Activity activity = this.fiscalActivity;
      if (activity != null) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            try {
              MessageDialog.this.logger.log(Level.FINE, "ModFisk: sendOK()");
              MessageDialog.this.fiscalCallback.sendOk();
            } catch (RemoteException e) {
            }
          }
        });
      }
    }
    dismiss();
  }

  /**
   * The zero-based option index is passed as the button code; BUTTON_POSITIVE and BUTTON_NEGATIVE
   * are negative, so listeners can tell option 0 from OK.
   */
  private void handleButton(int index) {
    TAlertUIDialog.DialogResultListener lst = alertListener;
    if (lst != null) {
      lst.onClick(null, index);
    }
    DialogInterface.OnClickListener lst2 = clickListener;
    if (lst2 != null) {
      lst2.onClick(null, index);
    }
    dismiss();
  }

  /**
   * The backdrop is shown while not focusable and given the activity's system UI visibility before
   * focus is restored, so showing it does not bring hidden system bars back. Its dim is zero, so
   * only the blurred image darkens the screen.
   */
  private void showFullscreenBackground() {
    fullscreenDialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    fullscreenDialog.getWindow().setWindowAnimations(R.style.dialog_animation);
    fullscreenDialog.getWindow().setDimAmount(0f);
    fullscreenDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    fullscreenDialog.getWindow().setGravity(Gravity.CENTER);
    fullscreenDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    fullscreenDialog.show();
    fullscreenDialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
    fullscreenDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
    wm.updateViewLayout(fullscreenDialog.getWindow().getDecorView(), fullscreenDialog.getWindow().getAttributes());
    // The worker thread only checks the window and posts back; capturing and blurring run on the
    // UI thread. The transition goes from transparent to the blur with duration 0, so the blur
    // appears at once.
    new Thread(new Runnable() {
      @Override
      public void run() {
        if (getActivity().getWindow() != null) {
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // blurred screenshot of the activity behind the dialog
              Bitmap blurB = AndroidUtils.blurBitmap(AndroidUtils.captureScreen(getActivity()),
                  TAppAndroPos.getInstance().getBlurDialogRadius(), getActivity());
              Drawable[] array = new Drawable[2];
              array[0] = new ColorDrawable(Color.TRANSPARENT);
              array[1] = new BitmapDrawable(getActivity().getResources(), blurB);
              TransitionDrawable transitionDrawable = new TransitionDrawable(array);
              transitionDrawable.setCrossFadeEnabled(true);
              fullscreenDialog.getWindow().setBackgroundDrawable(transitionDrawable);
              transitionDrawable.startTransition(0);
            }
          });
        }
      }
    }).start();
  }

  /**
   * Maps option positions 0 to 20 to the layout's fixed buttons; any other index yields 0.
   */
  private int buttonIdFor(int index) {
    switch (index) {
      case 0:
        return R.id.dlg_mem_btn_0;
      case 1:
        return R.id.dlg_mem_btn_1;
      case 2:
        return R.id.dlg_mem_btn_2;
      case 3:
        return R.id.dlg_mem_btn_3;
      case 4:
        return R.id.dlg_mem_btn_4;
      case 5:
        return R.id.dlg_mem_btn_5;
      case 6:
        return R.id.dlg_mem_btn_6;
      case 7:
        return R.id.dlg_mem_btn_7;
      case 8:
        return R.id.dlg_mem_btn_8;
      case 9:
        return R.id.dlg_mem_btn_9;
      case 10:
        return R.id.dlg_mem_btn_10;
      case 11:
        return R.id.dlg_mem_btn_11;
      case 12:
        return R.id.dlg_mem_btn_12;
      case 13:
        return R.id.dlg_mem_btn_13;
      case 14:
        return R.id.dlg_mem_btn_14;
      case 15:
        return R.id.dlg_mem_btn_15;
      case 16:
        return R.id.dlg_mem_btn_16;
      case 17:
        return R.id.dlg_mem_btn_17;
      case 18:
        return R.id.dlg_mem_btn_18;
      case 19:
        return R.id.dlg_mem_btn_19;
      case 20:
        return R.id.dlg_mem_btn_20;
      default:
        return 0;
    }
  }

  private void onOptionButtonClick(int index, View v) {
    handleButton(index);
  }

  @SuppressLint("InflateParams")
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The theme is set first so that resolving alt_dialog_mem_custom picks the layout of the
    // current theme.
    getActivity().setTheme(TAppAndroPos.getInstance().getThemeResId(true));
    int actualCustomMessageLayoutId = AndroidUtils.resolveThemeAttr(getActivity().getTheme(), R.attr.alt_dialog_mem_custom);
    View messageView = getActivity().getLayoutInflater().inflate(actualCustomMessageLayoutId, null);
    setCancelable(true);
    TextView titleView = messageView.findViewById(R.id.lt_dlgrp_title);
    TextView messageTextView = messageView.findViewById(R.id.ltdlgmem_custom_message);
    Button okBtn = messageView.findViewById(R.id.dlg_mem_btnOk);
    Button cancelBtn = messageView.findViewById(R.id.dlg_mem_btnCancel);
    Button exitBtn = messageView.findViewById(R.id.lt_dlgrp_btnExit);
    Space dialogSpace = messageView.findViewById(R.id.dlg_mem_space);
    ImageView iconView = (ImageView) messageView.findViewById(R.id.lt_dlgrp_icon);

    titleView.setText(title);
    messageTextView.setText(message);
    if (iconView != null && this.iconRes != 0) {
      iconView.setImageDrawable(getResources().getDrawable(this.iconRes));
    }

    if (this.optionLabels != null && this.optionLabels.length > 0) {
      for (int i = 0; i < this.optionLabels.length; i++) {
        // A per-iteration copy, because the lambda needs an effectively final value of the loop
        // index.
        int index = i;
        Button optionBtn = messageView.findViewById(buttonIdFor(i));
        optionBtn.setText(optionLabels[i]);
        optionBtn.setVisibility(View.VISIBLE);
        optionBtn.setOnClickListener(v2 -> onOptionButtonClick(index, v2));

        // On Sunmi portrait devices each option button fills the width with a fixed 70-pixel
        // height and vertical margins.
        if (AppContext.getHardware().getDeviceInfo().getDeviceTypeDetector()
            .getDeviceType().isOneOf(DeviceTypeDetector.DeviceType.SunmiPortrait)) {
          if (this.optionLabels.length >= 1) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 0.2f;
            params.height = 70;
            params.setMargins(0, 10, 0, 5);
            params.gravity = Gravity.CENTER;
            optionBtn.setLayoutParams(params);
          }
        }

      }
    }

    // Hiding either OK or Cancel also hides the spacer between them, so a single button has no
    // gap.
    okBtn.setText(okText);
    if (okVisible) {
      okBtn.setOnClickListener(v -> onOkButtonClick(v));
    } else {
      okBtn.setVisibility(View.GONE);
      if (dialogSpace != null) {
        dialogSpace.setVisibility(View.GONE);
      }
    }

    cancelBtn.setText(cancelText);
    if (cancelVisible) {
      cancelBtn.setOnClickListener(v -> onCancelButtonClick(v));
    } else {
      cancelBtn.setVisibility(View.GONE);
      if (dialogSpace != null) {
        dialogSpace.setVisibility(View.GONE);
      }
    }

    // The exit button may be absent from the layout; when present, it follows Cancel's visibility
    // and action.
    if (exitBtn != null) {
      if (cancelVisible) {
        exitBtn.setOnClickListener(v -> onExitButtonClick(v));
      } else {
        exitBtn.setVisibility(View.GONE);
      }
    }

    if (TAppAndroPos.getInstance().isBlurDialogBackground()) {
      showFullscreenBackground();
    }

    // The Dialog itself cannot be cancelled; the cancel listener is alertListener when given,
    // otherwise this fragment.
    Dialog dialog = new Dialog(this.getContext());
    dialog.setCancelable(false);
    dialog.setOnCancelListener(this.alertListener == null ? this : this.alertListener);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(messageView);
    // Same focus sequence as the backdrop: it is shown non-focusable with the activity's system UI
    // flags, then made focusable and relaid out.
    dialog.getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    dialog.setCanceledOnTouchOutside(isCancelable());
    if (!getShowsDialog()) {
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }
    dialog.show();
    dialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
    wm.updateViewLayout(dialog.getWindow().getDecorView(), dialog.getWindow().getAttributes());
    // Consumes every key, so the Dialog's own handling, including Back, never runs.
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
        return true;
      }
    });
    // Any failure to fetch or play the notification sound is ignored, and the dialog still shows.
    if (playSound) {
      try {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(AppContext.getContext(), notification);
        r.play();
      } catch (Exception ignored) {
      }
    }
    // While this dialog talks to the fiscal module, it registers as the app's settings listener.
    // It is removed again in onDestroyView.
    if (fiscalCallback != null) {
      TAppAndroPos.getInstance().setKeyDialog(this);
    }

    return dialog;
  }

  /**
   * Back acts only when Cancel is visible, matching the buttons shown.
   */
  @Override
  protected void onBackPressed() {
    if (cancelVisible) {
      handleCancel();
    }
  }

  /**
   * Enter acts only when OK is visible.
   */
  @Override
  protected void onEnterPressed() {
    if (okVisible) {
      handleOk();
    }
  }

  /**
   * onCancelListener is called with null on every teardown, whichever button closed the dialog.
   * The backdrop is dismissed after the fragment's own teardown.
   */
  @Override
  public void onDestroyView() {
    TAppAndroPos.getInstance().setKeyDialog(null);
    if (this.onCancelListener != null) {
      this.onCancelListener.onCancel(null);
    }
    super.onDestroyView();
    if (fullscreenDialog != null) {
      fullscreenDialog.dismiss();
    }
  }

  private void onOkButtonClick(View v) {
    handleOk();
  }

  @TargetApi(19)
  @Override
  public void onStart() {
    // Only K17 devices on API 19 or later get the fullscreen window flags, applied before
    // super.onStart shows the dialog.
    if (AppContext.getHardware().getDeviceInfo().isK17()) {
      if (TAppAndroPos.getInstance().isApiLevelAtLeast(19)
          && getDialog() != null) {
        window = getDialog().getWindow();
        if (window != null) {
          // 5894 combines the immersive sticky, fullscreen and
          // hide-navigation system UI flags with their layout flags, keeping K17 screens free of
          // system bars.
          window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
          window.getDecorView().setSystemUiVisibility(5894);
        }
      }
    }
    super.onStart();
  }
}
