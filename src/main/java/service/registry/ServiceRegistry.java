/*
 * Contract for a registry of named services: register, look up by name, list, and dispose all.
 */
package service.registry;

public abstract interface ServiceRegistry<E extends Service2>
{
    Service2[] getServices();

    void disposeAll();

    E getService(String paramString)
            throws ServiceException;

    void register(E paramE);
}
