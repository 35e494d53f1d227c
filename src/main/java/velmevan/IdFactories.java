/*
 * Hands out a new VelmeVanFactory, typed as IdFactory, on every create call.
 */
package velmevan;

public class IdFactories
{
    public static IdFactory create()
    {
        return new VelmeVanFactory();
    }
}
