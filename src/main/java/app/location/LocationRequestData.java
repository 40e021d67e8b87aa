/*
 * An immutable value for passing across a Parcel. The constructor is package-private, and
 * writeToParcel frames the four fields inside one object header that CREATOR decodes.
 */
package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import location.client.SafeParcelWriter;

/**
 * Two ints and two longs, parcelled as fields 1 to 4 in the order LocationRequestCreator reads them.
 */
public final class LocationRequestData extends AbstractSafeParcelable {
    /**
     * Parcelable requires this static CREATOR so the framework can rebuild instances from a
     * Parcel.
     */
    public static final Parcelable.Creator<LocationRequestData> CREATOR = new LocationRequestCreator();

    private final int firstInt;
    private final int secondInt;
    private final long firstLong;
    private final long secondLong;

    LocationRequestData(final int firstInt, final int secondInt, final long firstLong, final long secondLong) {
        this.firstInt = firstInt;
        this.secondInt = secondInt;
        this.firstLong = firstLong;
        this.secondLong = secondLong;
    }

    @Override
    public final void writeToParcel(final Parcel parcel, final int flags) {
        // The value from beginObjectHeader is passed to finishHeader, which closes the object
        // after the four fields.
        final int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, firstInt);
        SafeParcelWriter.writeInt(parcel, 2, secondInt);
        SafeParcelWriter.writeLong(parcel, 3, firstLong);
        SafeParcelWriter.writeLong(parcel, 4, secondLong);
        SafeParcelWriter.finishHeader(parcel, header);
    }
}
