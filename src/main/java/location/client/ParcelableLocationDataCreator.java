/*
 * Rebuilds a ParcelableLocationData from a safe-parcel block. Field 1 is the version code, 2 the
 * ConnectionResult and 3 the zav value, matching the ids that ParcelableLocationData.writeToParcel
 * uses. Unknown ids are skipped, and absent fields stay 0 or null.
 */
package location.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.zav;

public final class ParcelableLocationDataCreator implements
        Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {

        int end = SafeParcelReader.validateObjectHeader(parcel);
        int versionCode = 0;
        ConnectionResult clientInfo = null;
        zav extraData = null;

        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // The low 16 bits of the header hold the field id; the high 16 bits hold the size, or
            // the all-ones marker meaning that a separate size int follows.
            switch (65535 & header) {
                case 1:
                    versionCode =
                            SafeParcelReader.readInt(parcel,
                                    header);
                    break;
                case 2:
                    clientInfo =
                            (ConnectionResult) SafeParcelReader
                                    .createParcelable(parcel, header,
                                            ConnectionResult.CREATOR);
                    break;
                case 3:
                    extraData =
                            (zav) SafeParcelReader
                                    .createParcelable(parcel, header,
                                            zav.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel,
                            header);
                    break;
            }
        }

        // Confirms that the fields ended exactly at the block end from the object header.
        SafeParcelReader.ensureAtEnd(parcel, end);

        return new ParcelableLocationData(versionCode, clientInfo, extraData);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ParcelableLocationData[size];
    }
}
