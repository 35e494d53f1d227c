/*
 * Describes the demo card payment service to the parameter framework with a fixed section key,
 * display name and description.
 */
package app.device;

import app.report.SettingsStore;
import params.ParamsBase;

class DemoService extends ParamsBase {
    DemoService(SettingsStore settings) {
        super(settings);
    }

    @Override
    public String getSection() {
        return "CPDEMOService";
    }

    @Override
    public String getName() {
        return "Demo";
    }

    @Override
    public String getDescription() {
        return "Serwis kart płatniczych DEMO (służy do prezentowania zapłaty kartą płatniczą, nie wykonuje połączenia z urządzeniem).";
    }

    /**
     * Left empty, so the service exposes no settings to configure.
     */
    @Override
    protected void defineParams() {
        // brak parametrów
    }

}
