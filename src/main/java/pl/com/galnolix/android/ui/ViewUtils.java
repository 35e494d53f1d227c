/*
 * Static helpers for the older dialogs. Several groups of methods under different names each
 * forward to one AndroidUtils routine: enabling a view tree, resolving a theme attribute,
 * capturing or blurring a bitmap, and playing a sound. Any name within a group therefore behaves
 * the same. Only visibility, spinner width and the small-screen test are worked out in this class
 * itself.
 */
package pl.com.galnolix.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import app.util.AndroidUtils;

/**
 * View helpers of the older dialogs; the work is done by app.util.AndroidUtils.
 */
public final class ViewUtils {

  /**
   * Private, so the class is only a holder of static methods and is never instantiated.
   */
  private ViewUtils() {
  }

  /** Enables or disables the view and all views inside it. */
  public static void setEnabled(View v, boolean enabled) {
    AndroidUtils.setViewTreeEnabled(v, enabled);
  }

  /**
   * Same call as setEnabled, as are the next three aliases; change AndroidUtils.setViewTreeEnabled
   * to change them all.
   */
  public static void setEnabledAll(View v, boolean enabled) {
    AndroidUtils.setViewTreeEnabled(v, enabled);
  }

  public static void setEnabledRecursive(View v, boolean enabled) {
    AndroidUtils.setViewTreeEnabled(v, enabled);
  }

  public static void setEnabledRecursively(View v, boolean enabled) {
    AndroidUtils.setViewTreeEnabled(v, enabled);
  }

  public static void setViewEnabled(View v, boolean enabled) {
    AndroidUtils.setViewTreeEnabled(v, enabled);
  }

  /** Shows (VISIBLE) or hides (GONE) the view. */
  public static void setVisible(View v, boolean visible) {
    // A null view is ignored. Hiding uses GONE, so the view also gives up its layout space, unlike
    // INVISIBLE.
    if (v != null) {
      v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

  /** Like setVisible, for the view and every view inside it. */
  public static void setVisibleRecursive(View v, boolean visible) {
    // Each child gets the same visibility. A tree hidden here and later shown with plain
    // setVisible on its root keeps its children GONE.
    if (v == null) return;
    setVisible(v, visible);
    if (v instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup) v;
      for (int i = 0; i < vg.getChildCount(); i++) {
        setVisibleRecursive(vg.getChildAt(i), visible);
      }
    }
  }

  /** Sets the spinner's width and its drop-down's width, in pixels. */
  public static void setWidth(Spinner spinner, int width) {
    // A null spinner is a no-op.
    if (spinner == null) return;
    ViewGroup.LayoutParams lp = spinner.getLayoutParams();
    // A spinner not yet placed in a layout has no params, so only its drop-down width changes.
    if (lp != null) {
      lp.width = width;
      spinner.setLayoutParams(lp);
    }
    spinner.setDropDownWidth(width);
  }

  /** Resource id that the theme attribute points at. */
  public static int resolveThemeAttr(Resources.Theme theme, int attrId) {
    return AndroidUtils.resolveThemeAttr(theme, attrId);
  }

  /**
   * Alias of resolveThemeAttr; the aliases down to getThemeResourceId all return the same id.
   */
  public static int resolveResourceId(Resources.Theme theme, int attrId) {
    return AndroidUtils.resolveThemeAttr(theme, attrId);
  }

  public static int resolveResource(Resources.Theme theme, int attrId) {
    return AndroidUtils.resolveThemeAttr(theme, attrId);
  }

  public static int resolveAttribute(Resources.Theme theme, int attrId) {
    return AndroidUtils.resolveThemeAttr(theme, attrId);
  }

  public static int resolveAttr(Resources.Theme theme, int attrId) {
    return AndroidUtils.resolveThemeAttr(theme, attrId);
  }

  public static int getResourceId(Resources.Theme theme, int attrId) {
    return AndroidUtils.resolveThemeAttr(theme, attrId);
  }

  public static int getThemeResourceId(Resources.Theme theme, int attrId) {
    return AndroidUtils.resolveThemeAttr(theme, attrId);
  }

  /** Picture of the activity's window. */
  public static Bitmap takeScreenshot(Activity activity) {
    return AndroidUtils.captureScreen(activity);
  }

  /**
   * Same as takeScreenshot, as is captureWindow.
   */
  public static Bitmap captureScreen(Activity activity) {
    return AndroidUtils.captureScreen(activity);
  }

  public static Bitmap captureWindow(Activity activity) {
    return AndroidUtils.captureScreen(activity);
  }

  /**
   * Radius and context pass unchanged to AndroidUtils.blurBitmap; blurBitmap below is the same
   * call.
   */
  public static Bitmap blur(Bitmap bitmap, int radius, Context context) {
    return AndroidUtils.blurBitmap(bitmap, radius, context);
  }

  public static Bitmap blurBitmap(Bitmap bitmap, int radius, Context context) {
    return AndroidUtils.blurBitmap(bitmap, radius, context);
  }

  /** True for screens of the "small" size class. */
  public static boolean isSmallScreen(Context context) {
    // screenLayout packs several flags into one int. The mask keeps only the size class, so a
    // small screen that also has the long-screen bits still matches SMALL. Normal, large, xlarge
    // and undefined sizes give false.
    int size = context.getResources().getConfiguration().screenLayout
        & Configuration.SCREENLAYOUT_SIZE_MASK;
    return size == Configuration.SCREENLAYOUT_SIZE_SMALL;
  }

  /**
   * The raw resource id goes straight to AndroidUtils.playSound.
   */
  public static void playSound(int rawResId) {
    AndroidUtils.playSound(rawResId);
  }
}
