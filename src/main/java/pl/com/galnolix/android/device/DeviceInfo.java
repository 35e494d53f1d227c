package pl.com.galnolix.android.device;

import app.ui.AppContext;
import device2.DeviceTypeDetector;

/**
 * The device the program runs on, as the screens ask about it: its type (inherited from
 * DeviceTypeDetector, so DeviceInfo.DeviceType is the same enum), its model and the families it
 * belongs to.
 */
public class DeviceInfo
  extends DeviceTypeDetector
{
  /** Device model; one constant per DeviceType, of the same name. */
  public enum DeviceModel
  {
    Common, K17_Next, K17_NextOnline, K19_One, K30_NextPro, K31_OnePro, NexGo, Pax, Sunmi,
    SunmiPortrait, K2Pay, AldelinSDF64;

    static DeviceModel of(DeviceType type) {
      return type == null ? Common : valueOf(type.name());
    }

    public boolean is(DeviceModel model) {
      return this == model;
    }

    /** False for a null or empty list. */
    public boolean isOneOf(DeviceModel... models) {
      if (models == null) return false;
      for (DeviceModel m : models) {
        if (m == this) return true;
      }
      return false;
    }

    public boolean isAnyOf(DeviceModel... models) {
      return isOneOf(models);
    }

    public boolean matchesAny(DeviceModel... models) {
      return isOneOf(models);
    }
  }

  /** Printer hardware of the device (the Sunmi T10 variant has its own). */
  public enum DeviceBrand
  {
    Common, SunmiT10
  }

  public DeviceInfo(AppContext app) {
    super(app);
  }

  public DeviceModel getModel() {
    return DeviceModel.of(getDeviceType());
  }

  public DeviceModel getDeviceModel() {
    return getModel();
  }

  public String getModelName() {
    return getDeviceType() == null ? "" : getDeviceType().getProductName();
  }

  public boolean isModel(DeviceModel model) {
    return getModel() == model;
  }

  public boolean isModelOneOf(DeviceModel... models) {
    return getModel().isOneOf(models);
  }

  public boolean isAnyOf(DeviceType... types) {
    return getDeviceType() != null && getDeviceType().isOneOf(types);
  }

  public DeviceBrand getBrand() {
    return getPrinterType() == PrinterType.SunmiT10 ? DeviceBrand.SunmiT10 : DeviceBrand.Common;
  }

  public DeviceTypeDetector getTypeDetector() {
    return this;
  }

  public DeviceTypeDetector getDeviceTypeDetector() {
    return this;
  }

  /** A K17 of the Next family. */
  public boolean isK17Family() {
    return isNextFamily();
  }

  /** Devices of the Aldelin (Novitus) line: the Next family and the SDF64. */
  public boolean isAldelin() {
    return isNextFamily() || isAnyOf(DeviceType.AldelinSDF64);
  }

  /** Devices with a fiscal printer of their own: the Next family and the ELZAB Sunmi. */
  public boolean isFiscalTerminal() {
    return isNextFamily() || isSunmiFamily();
  }

  /** Devices whose ports the K17 printer service manages (the Next family). */
  public boolean isTerminal() {
    return isNextFamily();
  }

  /** A plain Android tablet (no dedicated POS hardware). */
  public boolean isTablet() {
    return isAnyOf(DeviceType.Common);
  }

  /** Portrait hand-held devices with a small screen. */
  public boolean isCompact() {
    return isAnyOf(DeviceType.NexGo, DeviceType.K2Pay, DeviceType.SunmiPortrait, DeviceType.Pax, DeviceType.AldelinSDF64);
  }

  public boolean isCompactDevice() {
    return isCompact();
  }

  public boolean hasCompactDisplay() {
    return isCompact();
  }

  /**
   * The e-document dialog checks the identity-card number it is given (EDocumentIdDialog). No
   * device type of this build has a rule for it: off.
   */
  public boolean isDocumentIdCheckEnabled() {
    return false;
  }

  /** The M-Platform service app is installed on the device (its release, dev or test package). */
  public boolean hasMplatform() {
    android.content.pm.PackageManager pm = AppContext.getAppContext().getPackageManager();
    for (String pkg : new String[] {"pl.aldelin.mplatform", "pl.aldelin.mplatform_dev", "pl.aldelin.mplatform_test"}) {
      try {
        pm.getPackageInfo(pkg, 0);
        return true;
      } catch (android.content.pm.PackageManager.NameNotFoundException ex) {
        // not this one
      }
    }
    return false;
  }

  /** A sale at zero prices may be switched on: not on the online devices, whose printer refuses it. */
  public boolean allowsZeroPrice() {
    return !isOnlineCapable();
  }

  /** Devices with a keyboard of their own (the Next family). */
  public boolean isKeyboardPresent() {
    return isNextFamily();
  }
}
