/*
 * DatePicker that recolours the selection dividers of its NumberPicker spinners as it is
 * constructed. tintDividers reads the device type from AppContext and, except on the listed device
 * types, walks two nested LinearLayouts to reach the pickers and sets each picker's private
 * divider field by reflection.
 */
package pl.com.galnolix.android.commonui.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import app.ui.AppContext;

import device2.DeviceTypeDetector;

import app.resources.ResourceIdStrings;

import java.lang.reflect.Field;

public class CustomDatePicker extends DatePicker {
    public CustomDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        tintDividers(this);
    }

    /**
     * Does nothing on devices of the "next" family and on the five device types listed.
     */
    public void tintDividers(DatePicker datePicker){
        DeviceTypeDetector dtd = AppContext.getInstance().getDeviceTypeDetector();
        if(!dtd.isNextFamily() && !dtd.getDeviceType().isOneOf(
                DeviceTypeDetector.DeviceType.NexGo,
                DeviceTypeDetector.DeviceType.K2Pay,
                DeviceTypeDetector.DeviceType.SunmiPortrait,
                DeviceTypeDetector.DeviceType.Pax,
                DeviceTypeDetector.DeviceType.AldelinSDF64
        )){
            // Assumes the first child is a LinearLayout whose first child holds only
            // NumberPickers; a ClassCastException or NullPointerException from a different layout
            // is not caught here and leaves the constructor.
            LinearLayout llFirst = (LinearLayout)datePicker.getChildAt(0);
            LinearLayout lplsecond = (LinearLayout)llFirst.getChildAt(0);
            for (int i = 0; i < lplsecond.getChildCount(); i++) {
                NumberPicker mNumberPicker = (NumberPicker)lplsecond.getChildAt(i);
                // Looks up the field by name on each picker, stopping at the first match; if no
                // field has that name, the picker is left unchanged.
                Field[] pickerFields = NumberPicker.class.getDeclaredFields();
                for (Field pf : pickerFields) {
                    if (pf.getName().equals("mSelectionDivider")) {
                        pf.setAccessible(true);
                        try {
                            // The colour comes from a resource id held in ResourceIdStrings.
                            // Reflection or resource errors are printed, and the loop goes on with
                            // the next picker.
                            pf.set(mNumberPicker, new ColorDrawable(getResources().getColor(ResourceIdStrings.secondId)));
                        } catch (IllegalArgumentException | Resources.NotFoundException | IllegalAccessException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
        }
    }
}
