package pl.com.galnolix.android.application;

import android.content.Context;

/**
 * "Please wait" box of the sale screen: an AppProgressDialog (setOwner shows it on that activity).
 */
public class WaitDialog
  extends AppProgressDialog
{
	public WaitDialog(Context context) {
		super(context);
	}
}
