package com.alnolix.rp.library.android.jni;

/**
 * Stand-in for the payment-terminal library's build information holder (RPWrapper
 * .getBuildInformation), which the first commit does not hold. Only the absent native library
 * "rpwrapper" fills it, so it declares no members.
 */
public class BuildInformation {
}
