/*
 * Safe-parcel wrapper for a single zat value plus a version code, written as fields 1 and 2;
 * ParcelableSettingsRequestCreator reads them back.
 */
package location.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.zat;

public final class ParcelableSettingsRequest extends AbstractSafeParcelable {

    public static final Parcelable.Creator<ParcelableSettingsRequest> CREATOR =
            new ParcelableSettingsRequestCreator();

    private int versionCode;
    private zat locationSettings;

    public ParcelableSettingsRequest(zat locationSettings) {
        // Public construction always uses version code 1.
        this(1, locationSettings);
    }

    /**
     * The creator uses this constructor, so the version read from a parcel is kept.
     */
    ParcelableSettingsRequest(int versionCode,
                              zat locationSettings) {
        this.versionCode = versionCode;
        this.locationSettings = locationSettings;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, versionCode);
        // A null zat value is omitted, so the reader leaves it null.
        SafeParcelWriter.writeParcelable(parcel, 2, locationSettings,
                flags, false);
        SafeParcelWriter.finishHeader(parcel, header);
    }
}
