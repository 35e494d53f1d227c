/*
 * Holds an original amount beside a mutable current amount and two flags, frozen and enabled.
 * Every constructor or setter that touches a flag reruns applyFreeze, so frozen forces enabled to
 * false whichever order the calls come in.
 */
package app.receipt;

import decimal.Decimal;

public class AmountState {

    private final Decimal original;
    /**
     * Set to null by the constructor, so getCurrent returns null until setCurrent is called.
     */
    private Decimal current;
    private boolean frozen;
    private boolean enabled;

    public AmountState(Decimal original, boolean enabled) {
        this.original = original;
        this.current = null;
        this.frozen = false;
        this.enabled = enabled;
        applyFreeze();
    }

    // a frozen amount can never be enabled
    private void applyFreeze() {
        if (this.frozen) {
            this.enabled = false;
        }
    }

    public Decimal getCurrent() {
        return this.current;
    }

    public Decimal getOriginal() {
        return this.original;
    }

    public boolean isFrozen() {
        return this.frozen;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setCurrent(Decimal current) {
        this.current = current;
    }

    /**
     * Unfreezing does not restore enabled; a later setEnabled(true) is needed to turn it back on.
     */
    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
        applyFreeze();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        applyFreeze();
    }
}
