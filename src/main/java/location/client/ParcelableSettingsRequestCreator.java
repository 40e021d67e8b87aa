/*
 * Reads a ParcelableSettingsRequest back from a safe-parcel block, taking field 1 as the version
 * code and field 2 as the zat value; other ids are skipped. A missing version field leaves 0.
 */
package location.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.zat;

public final class ParcelableSettingsRequestCreator implements
        Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // The returned end bounds the loop, so fields that belong to any enclosing object are not
        // consumed.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int versionCode = 0;
        zat locationSettings = null;

        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            switch (65535 & header) {
                case 1:
                    versionCode = SafeParcelReader
                            .readInt(parcel, header);
                    break;
                case 2:
                    locationSettings =
                            (zat) SafeParcelReader
                                    .createParcelable(parcel, header,
                                            zat.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }

        // Confirms that the last field finished exactly at the block end.
        SafeParcelReader.ensureAtEnd(parcel, end);

        return new ParcelableSettingsRequest(versionCode, locationSettings);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ParcelableSettingsRequest[size];
    }
}
