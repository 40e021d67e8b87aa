/*
 * Unchecked exception whose message ends with the parcel's current position and size, for example
 * "bad Parcel: pos=12 size=40".
 */
package location.client;

import android.os.Parcel;

public final class ParcelReadException extends RuntimeException {
    public ParcelReadException(String message, Parcel parcel) {
        // The extra 41 characters cover " Parcel: pos=" (13), " size=" (6) and two ints of up to
        // 11 characters each.
        super(new StringBuilder(String.valueOf(message).length() + 41).append(
                message).append(" Parcel: pos=").append(parcel.dataPosition())
                .append(" size=").append(parcel.dataSize()).toString());
    }
}
