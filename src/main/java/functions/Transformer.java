package functions;

import kotlin.Function;

/**
 * Function from one value to another, marked with kotlin.Function so it can be handled as a
 * function type.
 */
public interface Transformer<T, U> extends Function<U> {

	/**
	 * Applies this function to the given argument.
	 *
	 * @param t the function argument
	 * @return the function result
	 */
	U transform(T t);
}
