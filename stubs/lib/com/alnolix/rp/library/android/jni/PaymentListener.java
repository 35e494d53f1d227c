package com.alnolix.rp.library.android.jni;

/**
 * Stand-in for the payment-terminal library's payment listener (RPWrapper.tfc_payment), which the
 * first commit does not hold. Only the absent native library "rpwrapper" calls it, so it declares
 * no members.
 */
public interface PaymentListener {
}
