/*
 * Single-method contract turning a value of type P1 into an R.
 */
package util.convert;

public interface Converter<P1, R> {
    R convert(final P1 value);

}
