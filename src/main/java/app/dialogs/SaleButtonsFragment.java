/*
 * Supplies the sale buttons panel, choosing its layout from the terminal model and, for other
 * terminals, from the UI theme and screen length. The view is inflated once per fragment instance
 * and reused on later calls. Before it is returned it is detached from any earlier parent, since a
 * View can belong to only one parent at a time.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.ui.AppContext;

import device2.DeviceTypeDetector;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class SaleButtonsFragment extends Fragment {
  private View rootView = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    if(rootView == null) {

      DeviceTypeDetector.DeviceType terminalModel = AppContext.getInstance().getDeviceDetector().getDeviceType();
      boolean k17Next = terminalModel.isOneOf(DeviceTypeDetector.DeviceType.K17_Next, DeviceTypeDetector.DeviceType.K17_NextOnline, DeviceTypeDetector.DeviceType.K30_NextPro);
      // This default stays for the SunmiPortrait, K2Pay and Pax themes, which set no layout in
      // either branch.
      int layoutId = R.layout.su2_lt_sale_buttons_a;      // K2 Pay i pozostałe standardowe terminale

      if (k17Next)
        layoutId = R.layout.k17_sale_buttons_a_onlygrays2;
      else if (terminalModel.isOneOf(
              DeviceTypeDetector.DeviceType.K19_One,
              DeviceTypeDetector.DeviceType.K31_OnePro,
              DeviceTypeDetector.DeviceType.NexGo,
              DeviceTypeDetector.DeviceType.AldelinSDF64))
        layoutId = R.layout.k17_sale_buttons_a_onlygrays3;
      else {
        TAppAndroPos.TerminalModel uiLayout = TAppAndroPos.getInstance().getUiLayout();
        // Default and Sunmi get the same layout on long and short screens; the dark themes and the
        // fallback differ by screen length.
        if (TAppAndroPos.getInstance().getScreenLayout() == TAppAndroPos.ItemLength.Long) {
          switch (uiLayout) {
            case Default:
            case Sunmi:
              layoutId = R.layout.su1_lt_sale_buttons_a_long;
              break;
            case Dark:
            case DarkBlack:
              layoutId = R.layout.lt_sale_buttons_a_long;
              break;
            case SunmiPortrait:
            case K2Pay:
            case Pax:
              break;
            default:
              layoutId = R.layout.nt_lt_sale_buttons_a_long;
              break;
          }
        } else
          switch (uiLayout) {
            case Default:
            case Sunmi:
              layoutId = R.layout.su1_lt_sale_buttons_a_long;
              break;
            case Dark:
            case DarkBlack:
              layoutId = R.layout.lt_sale_buttons_a_notlong;
              break;
            case SunmiPortrait:
            case K2Pay:
            case Pax:
              break;
            default:
              layoutId = R.layout.nt_lt_sale_buttons_a_notlong;
          }
      }

      rootView = inflater.inflate(layoutId, container, false);
    }

    // Needed when the fragment's view is created again, since the cached view may still sit in its
    // old container and adding it to the new one would otherwise fail.
    if (rootView.getParent() != null && rootView.getParent() instanceof ViewGroup) {
      ViewGroup parent = (ViewGroup) rootView.getParent();
      parent.removeView(rootView);
    }

    return rootView;
  }
}
