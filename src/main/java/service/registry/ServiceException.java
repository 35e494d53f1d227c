/*
 * Checked exception that carries only a message; ServiceMap throws it for unknown service names.
 */
package service.registry;

public class ServiceException extends Exception
{
    public ServiceException(String message) { super(message); }
}
