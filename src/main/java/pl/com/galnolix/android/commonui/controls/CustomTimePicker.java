/*
 * TimePicker that recolours the selection dividers of its NumberPicker spinners as it is
 * constructed. tintDividers reads the device type from AppContext and, except on the listed device
 * types, reaches the pickers through two nested LinearLayouts and sets each picker's private
 * divider field by reflection. Unlike the date picker, it also skips Sunmi devices, and a layout
 * of a different shape is swallowed by the outer catch instead of leaving the constructor.
 */
package pl.com.galnolix.android.commonui.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import app.ui.AppContext;

import device2.DeviceTypeDetector;

import app.resources.ResourceIdStrings;

import java.lang.reflect.Field;

public class CustomTimePicker extends TimePicker {

    public CustomTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        tintDividers(this);
    }

    /**
     * Does nothing on devices of the "next" family and on the six device types listed.
     */
    public void tintDividers(TimePicker timePicker){
        DeviceTypeDetector dtd = AppContext.getInstance().getDeviceTypeDetector();
        if(!dtd.isNextFamily() && !dtd.getDeviceType().isOneOf(
                DeviceTypeDetector.DeviceType.NexGo,
                DeviceTypeDetector.DeviceType.K2Pay,
                DeviceTypeDetector.DeviceType.SunmiPortrait,
                DeviceTypeDetector.DeviceType.Sunmi,
                DeviceTypeDetector.DeviceType.Pax,
                DeviceTypeDetector.DeviceType.AldelinSDF64
        )){
            try {
                // Assumes the first child is a LinearLayout whose first child holds only
                // NumberPickers.
                LinearLayout llFirst = (LinearLayout) timePicker.getChildAt(0);
                LinearLayout lplsecond = (LinearLayout) llFirst.getChildAt(0);
                for (int i = 0; i < lplsecond.getChildCount(); i++) {
                    NumberPicker mNumberPicker = (NumberPicker) lplsecond.getChildAt(i);
                    // Looks up the divider field by name on each picker, stopping at the first
                    // match; with no match, the picker is left unchanged.
                    Field[] pickerFields = NumberPicker.class.getDeclaredFields();
                    for (Field pf : pickerFields) {
                        if (pf.getName().equals("mSelectionDivider")) {
                            pf.setAccessible(true);
                            try {
                                // Reflection or resource errors are printed, and the loop
                                // continues with the next picker.
                                pf.set(mNumberPicker, new ColorDrawable(getResources().getColor(ResourceIdStrings.secondId)));
                            } catch (IllegalArgumentException | Resources.NotFoundException | IllegalAccessException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                }
            }catch (Exception e) {
                // Do nothing
            }
        }
    }
}
