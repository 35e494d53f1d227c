/*
 * Minimal service contract: an id, a name used for lookup, and a dispose step.
 */
package service.registry;

public abstract interface Service2
{
    String getId();

    void dispose();

    String getName();
}
