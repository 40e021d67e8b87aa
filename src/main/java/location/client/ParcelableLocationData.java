package location.client;

import android.os.Parcel;
import android.os.Parcelable;

import connection.ClientInfo;

import common.ExtraData;

/**
 * Parcelable pairing client info with extra data; field ids 1 to 3.
 */
public final class ParcelableLocationData extends AbstractSafeParcelable {

    public static final Parcelable.Creator<ParcelableLocationData> CREATOR =
            new ParcelableLocationDataCreator();

    private final ClientInfo clientInfo;
    private final ExtraData extraData;
    private int versionCode;

    /**
     * The version argument is ignored; the object always uses ClientInfo(8, null) and version code
     * 1.
     */
    public ParcelableLocationData(int version) {
        this(new ClientInfo(8, null), null);
    }

    private ParcelableLocationData(ClientInfo clientInfo, ExtraData extraData) {
        // Passes null on instead of the extraData argument, so this path always leaves extra data
        // null.
        this(1, clientInfo, null);
    }

    ParcelableLocationData(int versionCode,
                           ClientInfo clientInfo, ExtraData extraData) {
        this.versionCode = versionCode;
        this.clientInfo = clientInfo;
        this.extraData = extraData;
    }

    public final ClientInfo getClientInfo() {
        return clientInfo;
    }

    public final ExtraData getExtraData() {
        return extraData;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, versionCode);
        SafeParcelWriter.writeParcelable(parcel, 2, clientInfo, flags, false);
        // Null extra data omits field 3 entirely, because mayBeNull is false.
        SafeParcelWriter.writeParcelable(parcel, 3, extraData, flags, false);
        SafeParcelWriter.finishHeader(parcel, header);
    }
}
