/*
 * Parcelable creator that decodes LocationRequestData from the SafeParcel format. It reads tagged
 * fields up to the end position taken from the header, keeps the last value seen for ids 1 to 4,
 * and skips all other ids.
 */
package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class LocationRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(final Parcel parcel) {
        final int header = SafeParcelReader.validateObjectHeader(parcel);
        // Defaults for absent fields. For example, a parcel holding only field 3 yields ints 1 and
        // 1, that long, and -1 for the other long.
        long firstLong = -1L;
        long secondLong = -1L;
        int firstInt = 1;
        int secondInt = 1;
        while (parcel.dataPosition() < header) {
            final int field = parcel.readInt();
            // The low 16 bits of the field header hold the field id.
            switch (0xFFFF & field) {
                default: {
                    SafeParcelReader.skipUnknownField(parcel, field);
                    continue;
                }
                case 1: {
                    firstInt = SafeParcelReader.readInt(parcel, field);
                    continue;
                }
                case 2: {
                    secondInt = SafeParcelReader.readInt(parcel, field);
                    continue;
                }
                case 3: {
                    firstLong = SafeParcelReader.readLong(parcel, field);
                    continue;
                }
                case 4: {
                    secondLong = SafeParcelReader.readLong(parcel, field);
                    continue;
                }
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, header);
        return new LocationRequestData(firstInt, secondInt, firstLong, secondLong);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new LocationRequestData[size];
    }
}
