package location.client;

import android.os.Parcel;
import android.os.Parcelable;

import connection.ClientInfo;

import common.ExtraData;

/**
 * Reads the fields written by ParcelableLocationData: 1 = version, 2 = client info, 3 = extra
 * data.
 */
public final class ParcelableLocationDataCreator implements
        Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {

        int end = ParcelUtil.validateObjectHeader(parcel);
        // Fields missing from the parcel keep these defaults: version 0 and null objects.
        int versionCode = 0;
        ClientInfo clientInfo = null;
        ExtraData extraData = null;

        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            switch (65535 & header) {
                case 1:
                    versionCode =
                            ParcelUtil.readInt(parcel,
                                    header);
                    break;
                case 2:
                    clientInfo =
                            (ClientInfo) ParcelUtil
                                    .createParcelable(parcel, header,
                                            ClientInfo.CREATOR);
                    break;
                case 3:
                    extraData =
                            (ExtraData) ParcelUtil
                                    .createParcelable(parcel, header,
                                            ExtraData.CREATOR);
                    break;
                default:
                    // Skipping unknown ids keeps readers working when writers add fields.
                    ParcelUtil.skipUnknownField(parcel,
                            header);
                    break;
            }
        }

        // Makes sure reading did not stop short of or run past the object's end.
        ParcelUtil.ensureAtEnd(parcel, end);

        return new ParcelableLocationData(versionCode, clientInfo, extraData);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ParcelableLocationData[size];
    }
}
