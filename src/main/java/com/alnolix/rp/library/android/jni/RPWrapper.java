/*
 * Declares the Java entry points of the native rpwrapper library and loads that library once, when
 * the class is first initialized; every method is a static native call, most return an int, and
 * several take AdminInfo, BuildInformation or listener objects as arguments.
 */
package com.alnolix.rp.library.android.jni;

import com.alnolix.rp.library.android.EchoCallback;

public class RPWrapper {
    static {
        // Runs before any native method here can be called; if the library cannot be found, an
        // UnsatisfiedLinkError is thrown and the class cannot be used.
        System.loadLibrary("rpwrapper");
    }

    public static native int init(String thispath);

    public static native int setLogLevel(int loglevel);

    public static native void log(String msg);

    public static native int admin_getBatteryStatus(AdminInfo result);

    public static native int admin_getDateTime(AdminInfo result);

    public static native int setPacketDumpEnabled(boolean enabled);

    public static native int setEchoCallback(EchoCallback callback);

    public static native int getBuildInformation(BuildInformation info);

    public static native int tfc_init(int loglevel);

    public static native void tfc_setTLSCertificatePath(String threeDssPath, String threeDssUsername, String threeDssPassword, String threeDssClientId);

    public static native int tfc_resetTerminalConfiguration(String reference);

    public static native int tfc_startTerminalConfiguration();

    public static native int tfc_setTerminalConfiguration(String key, String value);

    public static native int tfc_getTerminalConfig(AdminInfo result, AdminInfo result1, AdminInfo result2);

    public static native String tfc_getVersion();

    public static native int tfc_payment(String amount, String currencyc, String operation, String reference, PaymentListener listener);
}
