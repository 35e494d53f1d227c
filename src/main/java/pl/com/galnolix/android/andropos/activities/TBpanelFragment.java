/*
 * Supplies a buttons panel whose layout is picked once by device model and then reused: the first
 * onCreateView inflates it, and later calls return the same cached view after detaching it from
 * any earlier parent.
 */
package pl.com.galnolix.android.andropos.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.device.DeviceInfo.DeviceModel;

/**
 * Wrapper for buttons panel implemented in external layout xml For layouts
 * implemented in external xml files
 */

public class TBpanelFragment extends Fragment {

	/**
	 * Cached across calls so the same panel and its state survive the fragment's view being
	 * recreated.
	 */
	private View inflatedView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (inflatedView == null) {
			int layoutId;

			if (TAppAndroPos.getInstance().getDeviceInfo().getModel()
					.matchesAny(DeviceModel.SunmiPortrait, DeviceModel.K2Pay, DeviceModel.Pax)) {
				layoutId = R.layout.su2_lt_buttons_d;
			} else {
				layoutId = R.layout.k17_lt_buttons_d;
			}

			inflatedView = inflater.inflate(layoutId, container, false);
		}

		// A view can have only one parent, so the cached view must be removed from its old
		// container before the fragment host attaches it again; otherwise adding it throws
		// IllegalStateException.
		if (inflatedView.getParent() != null) {
			if (inflatedView.getParent() instanceof ViewGroup) {
				((ViewGroup) inflatedView.getParent()).removeView(inflatedView);
			}
		}

		return inflatedView;
	}

}
