package functions;

import markers.FunctionMarker;

/**
 * Function from one value to another, marked with FunctionMarker so it can be handled as a
 * function type.
 */
public interface Transformer<T, U> extends FunctionMarker {

	/**
	 * Applies this function to the given argument.
	 *
	 * @param t the function argument
	 * @return the function result
	 */
	U transform(T t);
}
