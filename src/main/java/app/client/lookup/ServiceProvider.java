package app.client.lookup;

import service.registry.Service2;

/**
 * A company-register service kept in the service registry (getId is its short name: "GUS",
 * "KAS"...); each getLookupService() call hands out a lookup that shares the service's client.
 */
public interface ServiceProvider extends Service2 {

    /** Whose built-in register key a service uses when no key is stored. */
    enum VendorType { Galnolix, Aldelin }

    LookupService getLookupService();
}
