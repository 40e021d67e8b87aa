/*
 * Singleton Clock that reports wall-clock time in milliseconds from System.currentTimeMillis.
 */
package app.util;

public final class SystemClock implements Clock {
	private static SystemClock INSTANCE = new SystemClock();

	public static Clock getInstance() {
		return INSTANCE;
	}

	@Override
	public final long currentMillis() {
		return System.currentTimeMillis();
	}

	private SystemClock() {
	}

}
