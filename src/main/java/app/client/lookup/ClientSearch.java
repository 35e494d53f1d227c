package app.client.lookup;

import app.progress.ProgressListener;

import service.registry.Service2;
import service.registry.ServiceMap;
import service.registry.ServiceRegistry;

/**
 * Company lookup over the registered company-register services (GUS, KAS...): asks each service
 * in registration order and returns the first answer; null when none has one.
 */
public class ClientSearch {

    private final ServiceRegistry<ServiceProvider> providers = new ServiceMap<ServiceProvider>();

    public void register(ServiceProvider provider) {
        providers.register(provider);
    }

    /** The company data of a NIP (the first service that knows it). */
    public ClientData findClient(String nip, ProgressListener progress) throws ClientLookupException {
        for (Service2 service : providers.getServices()) {
            ServiceProvider provider = (ServiceProvider) service;
            if (progress != null)
                progress.setStageDescription(provider.getName());
            ClientData data = provider.getLookupService().findClient(nip);
            if (data != null)
                return data;
        }
        return null;
    }

    /** The VAT-payer details of a NIP (the first service that has them). */
    public PayerDetails findDocument(String nip, ProgressListener progress) throws ClientLookupException {
        for (Service2 service : providers.getServices()) {
            ServiceProvider provider = (ServiceProvider) service;
            if (progress != null)
                progress.setStageDescription(provider.getName());
            PayerDetails details = provider.getLookupService().findDocument(nip);
            if (details != null)
                return details;
        }
        return null;
    }
}
