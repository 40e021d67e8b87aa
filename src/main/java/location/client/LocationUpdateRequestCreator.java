/*
 * Rebuilds a LocationUpdateRequest from a safe parcel. It walks the field headers up to the end
 * offset given by the object header and reads each known id into a local, skipping unknown ones.
 * Then it builds the request from those values.
 */
package location.client;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads the fields written by LocationUpdateRequest: 1 = version code, 2 = request, 3 = listener
 * binder, 4 = pending intent, 5 = callback binder, 6 = fused callback binder.
 */
public final class LocationUpdateRequestCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Reads the object header and returns the offset where this object's data ends; the loop
        // stops there.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Fields absent from the parcel keep these defaults: version 1 and null objects.
        int versionCode = 1;
        LocationRequestInternal request = null;
        IBinder listenerBinder = null;
        PendingIntent intent = null;
        IBinder callbackBinder = null;
        IBinder providerBinder = null;

        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // The low 16 bits of a header are the field id. The whole header is passed to the
            // readers so they can find the field's size. A repeated id overwrites the earlier
            // value.
            switch (65535 & header) {
                case 1:
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    request = SafeParcelReader.createParcelable(parcel, header,
                            LocationRequestInternal.CREATOR);
                    break;
                case 3:
                    listenerBinder = SafeParcelReader.readIBinder(parcel, header);
                    break;
                case 4:
                    intent = SafeParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
                    break;
                case 5:
                    callbackBinder = SafeParcelReader.readIBinder(parcel, header);
                    break;
                case 6:
                    providerBinder = SafeParcelReader.readIBinder(parcel, header);
                    break;
                default:
                    // An unknown id is skipped by its size, so extra fields don't stop the read of
                    // the ones that follow.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }

        // Throws when reading did not stop exactly at the end offset, which means the parcel is
        // malformed.
        SafeParcelReader.ensureAtEnd(parcel, end);

        return new LocationUpdateRequest(versionCode, request, listenerBinder, intent,
                callbackBinder, providerBinder);
    }

    @Override
    public final Object[] newArray(int size) {
        // The array is typed as LocationUpdateRequest, so callers can cast it to that array type.
        return new LocationUpdateRequest[size];
    }
}
