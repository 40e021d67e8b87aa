package location.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads and writes an optional parcelable: an int marker (0 for null, 1 for present) followed by
 * the object itself.
 */
public final class g1_2 {

    private g1_2() {
    }

    public static <T extends Parcelable> T a(Parcel parcel, Parcelable.Creator<T> creator) {
        // Any nonzero marker counts as present.
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }

    public static void b(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            // Written with flags 0. The reader must use a creator for the same type.
            value.writeToParcel(parcel, 0);
        }
    }
}
