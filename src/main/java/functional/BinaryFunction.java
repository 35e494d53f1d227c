package functional;

/**
 * A functional interface for a binary function that takes two arguments and produces a result.
 *
 * @param <T1> the type of the first argument
 * @param <T2> the type of the second argument
 * @param <R> the type of the result
 */
public interface BinaryFunction<T1, T2, R> {

    /**
     * Applies this binary function to the given arguments.
     *
     * @param t1 the first argument
     * @param t2 the second argument
     * @return the result of applying the binary function
     */
    R apply(T1 t1, T2 t2);
}
