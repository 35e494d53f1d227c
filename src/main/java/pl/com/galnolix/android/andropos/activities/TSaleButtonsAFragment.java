/*
 * Inflates the sale screen's A-button panel once and reuses that view on later onCreateView calls.
 * The layout is picked by device model; for other models it is picked by the app's buttons size
 * and skin. The cached view may still sit in the container from an earlier call, so it is detached
 * from its old parent before being returned.
 */
package pl.com.galnolix.android.andropos.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.device.DeviceInfo.DeviceModel;

public class TSaleButtonsAFragment extends androidx.fragment.app.c_2 {
	private View buttonsView = null;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		// The layout is chosen only on first creation; a later change of skin or buttons size does
		// not alter the cached view.
		if (buttonsView == null) {
			final DeviceModel deviceModel = AppServices.getPosApp().getDeviceInfo().getModel();

			final int layoutId;
			if (deviceModel.isOneOf(DeviceModel.K17_Next, DeviceModel.K17_NextOnline,
					DeviceModel.K30_NextPro))
				layoutId = R.layout.k17_sale_buttons_a_onlygrays2;
			else {
				if (deviceModel.isOneOf(DeviceModel.K19_One, DeviceModel.K31_OnePro, DeviceModel.NexGo)) {
					layoutId = R.layout.k17_sale_buttons_a_onlygrays3;
				} else {
                    final TAppAndroPos.Skin skin = TAppAndroPos.getInstance().getSkin();
                    final TAppAndroPos.ButtonsSize buttonsSize = TAppAndroPos.getInstance().getButtonsSize();

					// Example: buttons size Long with skin Dark gives lt_sale_buttons_a_long,
					// while any other size with Dark gives lt_sale_buttons_a_notlong. Sunmi,
					// Default and the portrait skins get the same layout in both branches.
					switch (buttonsSize) {
					case Long:
						switch (skin) {
						case Dark:
						case DarkBlack:
							layoutId = R.layout.lt_sale_buttons_a_long;
							break;
						case Sunmi:
						case Default:
							layoutId = R.layout.su1_lt_sale_buttons_a_long;
							break;
						case SunmiPortrait:
						case K2Pay:
						case Pax:
							layoutId = R.layout.su2_lt_sale_buttons_a;
							break;
						default:
							layoutId = R.layout.nt_lt_sale_buttons_a_long;
                        }
						break;
					default:
						switch (skin) {
						case Dark:
						case DarkBlack:
							layoutId = R.layout.lt_sale_buttons_a_notlong;
							break;
						case Sunmi:
						case Default:
							layoutId = R.layout.su1_lt_sale_buttons_a_long;
							break;
						case SunmiPortrait:
						case K2Pay:
						case Pax:
							layoutId = R.layout.su2_lt_sale_buttons_a;
							break;
						default:
							layoutId = R.layout.nt_lt_sale_buttons_a_notlong;
						}
					}
				}
			}

			// attachToRoot is false because the fragment manager adds the returned view itself.
			buttonsView = inflater.inflate(layoutId, container, false);
		}

		// Odłączenie widoku od poprzedniego rodzica
		if (buttonsView.getParent() != null && buttonsView.getParent() instanceof ViewGroup)
            ((ViewGroup) buttonsView.getParent()).removeView(buttonsView);

		return buttonsView;
	}

}
