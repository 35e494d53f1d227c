/*
 * Supplies the sale screen's system button panel. It inflates one of three layouts chosen by
 * device type and reuses that view on later onCreateView calls. On each call the cached view is
 * detached from any previous parent. Unless the device profile belongs to the Next family, two
 * button rows are then hidden.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import device2.DeviceTypeDetector.DeviceType;

import pl.com.galnolix.android.andropos.R;

import app.ui.AppContext;

public class SaleSysButtonsFragment extends Fragment {

	/**
	 * Inflated once and returned again on later calls, so any state set on its child views carries
	 * over between calls.
	 */
	private View cachedView = null;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(cachedView == null) {

            DeviceType deviceType = AppContext.getApp().getDeviceProfile().getDeviceType();

            // The first matching group wins. K19_One, K31_OnePro, NexGo and AldelinSDF64 get the
            // k19 layout, and SunmiPortrait, K2Pay and Pax get the su2 layout. Any other type gets
            // the default layout.
            cachedView = inflater.inflate(
                    deviceType.isOneOf(
                            DeviceType.K19_One, DeviceType.K31_OnePro, DeviceType.NexGo, DeviceType.AldelinSDF64)
                            ? R.layout.lt_sale_sysbuttons_k19 :
                    deviceType.isOneOf(
                            DeviceType.SunmiPortrait, DeviceType.K2Pay, DeviceType.Pax)
                            ? R.layout.su2_lt_sale_sysbuttons :
                            R.layout.lt_sale_sysbuttons,
                            container, false);

            // The same three types that received the su2 layout are checked here, so the
            // ScrollView id is only looked up in that layout.
            if(deviceType.isOneOf(DeviceType.SunmiPortrait, DeviceType.K2Pay, DeviceType.Pax)) {
                ScrollView sv = cachedView.findViewById(R.id.su2_lt_sale_sysbuttons);
                sv.setNestedScrollingEnabled(true);
            }
        }

		// the cached view may still be attached to a previous container
		if (cachedView.getParent() != null && cachedView.getParent() instanceof ViewGroup)
			((ViewGroup)cachedView.getParent()).removeView(cachedView);
		
		// Checked on every call, not only on first inflation. Either row may be absent from the
		// chosen layout, hence the null checks.
		if(!AppContext.getApp().getDeviceProfile().isNextFamily()) {
		    LinearLayout ll_k17buttons1 = cachedView.findViewById(R.id.ll_k17buttons);
		    LinearLayout ll_k17buttons2 = cachedView.findViewById(R.id.ll_k17buttons2);
		    if(ll_k17buttons1 != null) ll_k17buttons1.setVisibility(View.GONE);
		    if(ll_k17buttons2 != null) ll_k17buttons2.setVisibility(View.GONE);
        }

		return cachedView;
	}
}
