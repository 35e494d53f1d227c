/*
 * Read-only view of four strings plus a check for content.
 */
package app.info;

public interface Quad {
    String getThird();

    String getFirst();

    boolean hasAny();

    String getFourth();

    String getSecond();
}
