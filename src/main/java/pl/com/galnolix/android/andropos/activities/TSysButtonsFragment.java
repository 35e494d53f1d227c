/*
 * Inflates the sale screen's system-button panel once per fragment instance, choosing the layout
 * by device model. Each later onCreateView returns the same view after detaching it from any
 * earlier parent. Every call, not just the first, hides the two combo-button rows when the device
 * is not in the K17 family.
 */
package pl.com.galnolix.android.andropos.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.device.DeviceInfo.DeviceModel;

public class TSysButtonsFragment extends androidx.fragment.app.c_2 {
	private View sysButtonsView = null;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		if (sysButtonsView == null) {
			final DeviceModel deviceModel = AppServices.getPosApp().getDeviceInfo().getModel();

			final int layoutId;
			if (deviceModel.isOneOf(DeviceModel.K19_One, DeviceModel.K31_OnePro, DeviceModel.NexGo)) {
				layoutId = R.layout.lt_sale_sysbuttons_k19;
            } else if (deviceModel.isOneOf(DeviceModel.SunmiPortrait, DeviceModel.K2Pay, DeviceModel.Pax)) {
                layoutId = R.layout.su2_lt_sale_sysbuttons;
			} else {
				layoutId = R.layout.lt_sale_sysbuttons;
			}

			sysButtonsView = inflater.inflate(layoutId, container, false);

			// The cast assumes the su2 layout, chosen above for these same models, contains a
			// ScrollView with this id; nested scrolling needs API 21.
			if (deviceModel.isOneOf(DeviceModel.SunmiPortrait, DeviceModel.K2Pay, DeviceModel.Pax) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				final ScrollView scrollView = (ScrollView) sysButtonsView.findViewById(R.id.su2_lt_sale_sysbuttons);
				scrollView.setNestedScrollingEnabled(true);
			}
		}

		// A view that still has a parent cannot be added to another container, so the cached view
		// is removed from its old one first.
		if (sysButtonsView.getParent() != null && sysButtonsView.getParent() instanceof ViewGroup)
            ((ViewGroup) sysButtonsView.getParent()).removeView(sysButtonsView);

		if (!AppServices.getPosApp().getDeviceInfo().isK17Family()) {
			final LinearLayout leftComboButtons = (LinearLayout) sysButtonsView
					.findViewById(R.id.ll_k17buttons);
			final LinearLayout rightComboButtons = (LinearLayout) sysButtonsView
					.findViewById(R.id.ll_k17buttons2);
			// The null checks allow layouts without these rows.
			if (leftComboButtons != null)
				leftComboButtons.setVisibility(View.GONE);
			if (rightComboButtons != null)
				rightComboButtons.setVisibility(View.GONE);
		}

		return sysButtonsView;
	}

}
