/*
 * Holds two boolean values fixed by the constructor and read back through getFirst and getSecond;
 * the class has no setters.
 */
package app.loyalty.model;

public class BooleanPair {
    boolean first;
    boolean second;
    
    public BooleanPair(final boolean first, final boolean second) {
        super();
        this.first = first;
        this.second = second;
    }

    public boolean getSecond() {
        return this.second;
    }

    public boolean getFirst() {
        return this.first;
    }
}
