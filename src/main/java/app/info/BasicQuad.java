/*
 * Immutable holder of four strings set once in the constructor.
 */
package app.info;

public class BasicQuad implements Quad {
    private String first;
    private String second;
    private String third;
    private String fourth;

    public BasicQuad(String first, String second, String third, String fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public String getThird() {
        return this.third;
    }

    @Override
    public String getFirst() {
        return this.first;
    }

    /**
     * Ignores first; second, third and fourth must be non-null, since length() is called on each
     * in turn until one is non-empty.
     */
    @Override
    public boolean hasAny() {
        return second.length() > 0 || third.length() > 0 || fourth.length() > 0;
    }

    @Override
    public String getFourth() {
        return this.fourth;
    }

    @Override
    public String getSecond() {
        return this.second;
    }
}
