/*
 * Describes the demo coupon service to the parameter system. It gives a section key equal to
 * CouponService.getName, the name Demo, no parameters, and two localized description lines joined
 * by a newline.
 */
package coupon2;

import app.resources.ResourceIds2;
import app.ui.AppContext;
import params.ParamDef;
import params.ParamSource;

class CouponServiceInfo implements ParamSource {

    @Override
    public String getSection() {
        return "DEMCouponsPmtService";
    }

    @Override
    public ParamDef[] getParams() {
        return new ParamDef[0];
    }

    @Override
    public String getName() {
        return "Demo";
    }

    @Override
    public String getDescription() {
        return AppContext.getContext().getString(ResourceIds2.descriptionFirstLine) + "\n" + AppContext.getContext().getString(ResourceIds2.descriptionSecondLine);
    }
}
