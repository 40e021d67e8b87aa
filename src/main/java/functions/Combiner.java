package functions;

import kotlin.Function;

/**
 * Two-argument function whose result type comes first in the type parameter list.
 */
public interface Combiner<T, T1, T2> extends Function<T> {

	/**
	 * Applies this function to the given arguments.
	 *
	 * @param t1 the first function argument
	 * @param t2 the second function argument
	 * @return the function result
	 */
	T combine (T1 t1, T2 t2);
}
