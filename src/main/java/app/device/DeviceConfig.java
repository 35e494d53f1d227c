package app.device;

import fiscal.settings.FiscalSettings;

/**
 * Dane żądania przekazywane terminalowi DEMO (zob. PaymentFlow.TransactionWrapper).
 */
interface DeviceConfig {

    FiscalSettings getSettings();

    String getModel();

    int getPort();

    int getTimeout();

    int getRetries();
}
