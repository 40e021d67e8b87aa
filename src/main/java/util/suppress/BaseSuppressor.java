/*
 * Attaches one throwable to another as suppressed by invoking Throwable.addSuppressed
 * reflectively, with the Method looked up once when the nested holder class initializes. The
 * lookup scans Throwable's public methods for the first addSuppressed whose first parameter is
 * Throwable, and separately for the first getSuppressed. When no addSuppressed is found the call
 * does nothing. Any failure, including the null-argument checks and reflection errors, is rethrown
 * unchecked and unchanged.
 */
package util.suppress;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import d3.b_2;
import d3.c_2;

import java.lang.reflect.Method;

public abstract class BaseSuppressor {

	/**
	 * A null argument fails the Intrinsics check inside the try and is rethrown by sneakyThrow;
	 * errors thrown by addSuppressed itself arrive wrapped in InvocationTargetException.
	 */
	public void addSuppressed(Throwable cause, Throwable exception) {
		try {
			Intrinsics.checkNotNullParameter(cause, "cause");
			Intrinsics.checkNotNullParameter(exception, "exception");
			Method suppressed = SuppressMethods.addSuppressedMethod;
			if (suppressed != null) {
				suppressed.invoke(cause, exception);
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public c_2 createReporter() {
		return new b_2();
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so no check happens and the original throwable propagates; the
		// return type only lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}

	/**
	 * The static initializer runs on first access to a field, so the method scan happens at most
	 * once per class loader.
	 */
	private static final class SuppressMethods {
		public static final SuppressMethods instance = new SuppressMethods();

		public static final Method getSuppressedMethod;

		public static final Method addSuppressedMethod;

		private SuppressMethods() {
		}

		static {
			Method m = null;
			Method[] methods = Throwable.class.getMethods();
			Intrinsics.checkNotNullExpressionValue(methods, "throwableMethods");
			int count = methods.length;

			for (int i = 0; i < count; ++i) {
				Method method = methods[i];
				boolean matches;
				if (Intrinsics.areEqual(method.getName(), "addSuppressed")) {
					Class<?>[] parameterTypes = method.getParameterTypes();
					Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
					// firstOrNull returns null for a method with no parameters, which then does
					// not match.
					matches = Intrinsics.areEqual(ArraysKt.firstOrNull(parameterTypes), Throwable.class);
				} else {
					matches = false;
				}

				if (matches) {
					m = method;
					break;
				}
			}

			addSuppressedMethod = m;
			// Reset so a miss in the second scan leaves null rather than the addSuppressed method.
			m = null;

			for (Method value : methods) {
				if (Intrinsics.areEqual(value.getName(), "getSuppressed")) {
					m = value;
					break;
				}
			}

			getSuppressedMethod = m;
		}
	}
}
