/*
 * Creates a new ServiceMap as the registry for RemoteService implementations.
 */
package app.rpc;

import service.registry.ServiceMap;
import service.registry.ServiceRegistry;

public class ServiceFactory {
public static ServiceRegistry<RemoteService> create() {
	ServiceRegistry<RemoteService> result=new ServiceMap<RemoteService>();
	return result;
	}
}
