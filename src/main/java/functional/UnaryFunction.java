package functional;

/**
 * A functional interface for a unary function that takes a single argument and produces a result.
 *
 * @param <T> the type of the input argument
 * @param <R> the type of the result
 */
public interface UnaryFunction<T, R> {

    /**
     * Applies this unary function to the given argument.
     *
     * @param arg the argument
     * @return the result of applying the unary function
     */
    R apply(T arg);
}
