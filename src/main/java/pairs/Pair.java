package pairs;

import s4.d_2;

/**
 * Comparable pair of a name and a value, both of type d_2.
 */
public interface Pair extends Comparable<Pair> {

    d_2 getName();
    d_2 getValue();
}
