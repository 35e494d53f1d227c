package coupon;

import app.report.SettingsStore;
import coupon2.ServiceFactory;
import params.ParamSource;

/**
 * Keeps the parameter sources in a static array. The array is empty until initialize replaces it
 * with a single entry built by ServiceFactory.
 */
public class ProviderRegistry {
    private static ParamSource[] providers = new ParamSource[]{};

    public static ParamSource[] getProviders() {
        return providers;
    }

    public static void initialize(SettingsStore settings) {
        providers = new ParamSource[] {
                ServiceFactory.createServiceInfo()
        };
    }
}
