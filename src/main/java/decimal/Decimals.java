package decimal;

/**
 * Amounts under the name that loyalty2 uses, where its own class Amounts (a set of receipt sums)
 * takes that name: Decimals.ZERO, Decimals.copyOf(...) are Amounts.ZERO, Amounts.copyOf(...).
 */
public final class Decimals extends Amounts {

    private Decimals() {
    }
}
