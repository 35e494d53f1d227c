/*
 * Registers services by name and looks them up, treating the name Spoof as the default. register
 * adds each service both to a name-keyed map, which getService and disposeAll use, and to a list
 * in registration order, which getServices uses. getServices returns a sorted copy with Spoof
 * services first; because Collections.sort is stable, the rest keep their registration order.
 */
package service.registry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class ServiceMap<E extends Service2>
        implements ServiceRegistry<E>
{
    private final HashMap<String, E> services = new HashMap();
    private final ArrayList<E> serviceList = new ArrayList();

    public Service2[] getServices()
    {
        // Sorting a copy leaves serviceList in registration order.
        ArrayList list = new ArrayList(this.serviceList);
        Collections.sort(list, new ServiceNameComparator());
        return (Service2[])list.toArray(new Service2[list.size()]);
    }

    public void disposeAll() {
        Iterator<E> iterator = this.services.values().iterator();
        while(iterator.hasNext())
            iterator.next().dispose();
    }

    public E getService(String serviceName) throws ServiceException
    {
        // An empty name selects the Spoof service; a null name throws NullPointerException here.
        if (serviceName.length() == 0)
            serviceName = "Spoof";
        Service2 service = this.services.get(serviceName);
        if (service == null)
            throw new ServiceException("Serwis \"" + serviceName + "\" nie został znaleziony.");
        return (E)service;
    }

    public void register(E service)
    {
        // A second service with the same name replaces the first in the map, while both remain in
        // the list, so getServices can still return both.
        this.services.put(service.getName(), service);
        this.serviceList.add(service);
    }

    private class ServiceNameComparator
            implements Comparator<Service2>
    {
        private ServiceNameComparator() {}

        public int compare(Service2 o1, Service2 o2)
        {
            // Services named "Spoof" come first; two "Spoof" services, or two others, compare equal.
            if (o1.getName().equals("Spoof"))
                return o2.getName().equals("Spoof") ? 0 : -1;
            if (o2.getName().equals("Spoof"))
                return 1;
            return 0;
        }
    }
}
