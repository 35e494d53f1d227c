/*
 * Factory that always returns a new DisabledFlag instance.
 */
package flags;

public final class FlagFactory {
    public static Flag createFlag() {
        return new DisabledFlag();
    }
}
