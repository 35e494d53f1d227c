package com.alnolix.rp.library.android;

/**
 * Stand-in for the payment-terminal library's echo callback (jni.RPWrapper.setEchoCallback), which
 * the first commit does not hold. Only the absent native library "rpwrapper" calls it, so it
 * declares no members.
 */
public interface EchoCallback {
}
