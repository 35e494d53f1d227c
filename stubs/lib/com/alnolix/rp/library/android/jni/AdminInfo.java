package com.alnolix.rp.library.android.jni;

/**
 * Stand-in for the payment-terminal library's result holder (battery status, date/time, terminal
 * configuration), which the first commit does not hold. Only the absent native library
 * "rpwrapper" fills it, so it declares no members.
 */
public class AdminInfo {
}
