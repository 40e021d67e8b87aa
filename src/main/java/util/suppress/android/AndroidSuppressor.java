/*
 * Calls Throwable.addSuppressed directly when the device SDK is KitKat or newer, and otherwise
 * falls back to BaseSuppressor's reflective lookup. The SDK level is read once, reflectively, in a
 * nested holder class.
 */
package util.suppress.android;

import android.os.Build;

import kotlin.jvm.internal.Intrinsics;
import util.suppress.BaseSuppressor;

public abstract class AndroidSuppressor extends BaseSuppressor {

	/**
	 * An unknown SDK level counts as new enough, so the direct call is attempted.
	 */
	private final boolean isSdkAtLeast(int version) {
		return SdkInfo.sdkInt == null ? true : SdkInfo.sdkInt >= version;
	}

	@Override
	public void addSuppressed(Throwable cause, Throwable exception) {
		Intrinsics.checkNotNullParameter(cause, "cause");
		Intrinsics.checkNotNullParameter(exception, "exception");
		if (this.isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
			cause.addSuppressed(exception);
		} else {
			super.addSuppressed(cause, exception);
		}
	}

	private static final class SdkInfo {
		public static final SdkInfo instance = new SdkInfo();

		public static final Integer sdkInt;

		private SdkInfo() {
		}

		// read the SDK level reflectively; unknown or non-positive values become null
		static {
			Integer version;
			try {
				// A null receiver reads SDK_INT as a static field; a missing class or field is
				// caught below.
				Object value = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
				version = value instanceof Integer ? (Integer) value : null;
			} catch (Throwable e) {
				version = null;
			}

			sdkInt = version != null && version > 0 ? version : null;
		}
	}
}
