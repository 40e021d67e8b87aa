/*
 * Rebuilds a LocationRequestInternal from a safe-parcel block. validateObjectHeader gives the
 * block's end, and then each field header is read and its low 16 bits pick the field. Field 1 is
 * the LocationRequest, 5 the client list, 6 and 10 strings, and 7 to 9 booleans. Every other id is
 * skipped, so fields 2 to 4 are ignored, and fields not present keep their defaults.
 */
package location.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.ClientIdentity;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.location.LocationRequest;

import java.util.List;

public final class LocationRequestInternalCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // When field 5 is absent, the shared default client list is kept rather than null.
        List clients = LocationRequestInternal.DEFAULT_CLIENTS;
        LocationRequest locationRequest = null;
        String tag = null;
        boolean forceLocation = false;
        boolean lowPower = false;
        boolean alarm = false;
        String tag2 = null;

        while (parcel.dataPosition() < end) {

            int header = parcel.readInt();
            // For example, a boolean written by SafeParcelWriter.writeBoolean with tag 7 has
            // header 7 | (4 << 16) = 262151, and 262151 & 65535 = 7 selects the forceLocation
            // case; the high half carries the field size.
            switch (65535 & header) {
                case 1:
                    locationRequest =
                            (LocationRequest) SafeParcelReader
                                    .createParcelable(
                                            parcel,
                                            header,
                                            LocationRequest.CREATOR);
                    break;
                case 5:
                    clients =
                            SafeParcelReader.createTypedList(parcel, header,
                                    ClientIdentity.CREATOR);
                    break;
                case 6:
                    tag =
                            SafeParcelReader.createString(parcel, header);
                    break;
                case 7:
                    forceLocation =
                            SafeParcelReader
                                    .readBoolean(parcel, header);
                    break;
                case 8:
                    lowPower =
                            SafeParcelReader
                                    .readBoolean(parcel, header);
                    break;
                case 9:
                    alarm =
                            SafeParcelReader
                                    .readBoolean(parcel, header);
                    break;
                case 10:
                    tag2 =
                            SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    // Skipping by the size in the header keeps the position aligned with the start
                    // of the next field.
                    SafeParcelReader.skipUnknownField(parcel,
                            header);
                    break;
            }
        }

        // Confirms that reading stopped exactly at the block end taken from the object header.
        SafeParcelReader.ensureAtEnd(parcel, end);

        return new LocationRequestInternal(locationRequest,
                clients, tag, forceLocation, lowPower, alarm, tag2);
    }

    @Override
    public final Object[] newArray(int size) {
        return new LocationRequestInternal[size];
    }
}
