/*
 * Safe-parcel value that holds a ConnectionResult and a zav value and is written with a version
 * code as fields 1 to 3; ParcelableLocationDataCreator reads the same ids back. A null field is
 * left out of the parcel.
 */
package location.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.zav;

public final class ParcelableLocationData extends AbstractSafeParcelable {

    public static final Parcelable.Creator<ParcelableLocationData> CREATOR =
            new ParcelableLocationDataCreator();

    private final ConnectionResult clientInfo;
    private final zav extraData;
    private int versionCode;

    /**
     * The version argument is ignored; the object always uses ConnectionResult(8, null) and version code
     * 1.
     */
    public ParcelableLocationData(int version) {
        this(new ConnectionResult(8, null), null);
    }

    private ParcelableLocationData(ConnectionResult clientInfo, zav extraData) {
        // This path always stores version code 1 and a null zav value, so writeToParcel then emits
        // only fields 1 and 2.
        this(1, clientInfo, null);
    }

    /**
     * The creator uses this constructor, so values read from a parcel, including the version code,
     * are kept exactly as read.
     */
    ParcelableLocationData(int versionCode,
                           ConnectionResult clientInfo, zav extraData) {
        this.versionCode = versionCode;
        this.clientInfo = clientInfo;
        this.extraData = extraData;
    }

    public final ConnectionResult getClientInfo() {
        return clientInfo;
    }

    public final zav getExtraData() {
        return extraData;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, versionCode);
        SafeParcelWriter.writeParcelable(parcel, 2, clientInfo, flags, false);
        // A null zav value writes nothing, and the creator then leaves it null.
        SafeParcelWriter.writeParcelable(parcel, 3, extraData, flags, false);
        SafeParcelWriter.finishHeader(parcel, header);
    }
}
