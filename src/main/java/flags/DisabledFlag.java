/*
 * Flag implementation whose isEnabled always returns false.
 */
package flags;

final class DisabledFlag implements Flag {
    @Override
    public boolean isEnabled() {
        return false;
    }
}
