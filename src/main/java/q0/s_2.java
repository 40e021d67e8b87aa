/*
 * Rebuilds and writes one Status as field id 1 of a safe-parcel object. CREATOR walks the fields
 * inside the object header and keeps field 1, while writeToParcel writes the header, that field
 * and the closing call in that order. The id 1 used when writing must match the id the read loop
 * checks.
 */
package q0;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import location.client.SafeParcelWriter;

/**
 * Result of a fused location call: the status only, parcelled as field 1.
 */
public final class s_2 extends AbstractSafeParcelable implements Result {

    public static final Parcelable.Creator<s_2> CREATOR = new Parcelable.Creator<s_2>() {
        @Override
        public s_2 createFromParcel(Parcel parcel) {
            // The returned value is the end position of this object, and the loop reads field
            // headers until the parcel reaches it.
            int end = SafeParcelReader.validateObjectHeader(parcel);
            Status status = null;
            while (parcel.dataPosition() < end) {
                int header = parcel.readInt();
                // The low 16 bits of a field header hold the field id. Only id 1 fills the status,
                // and any other id is skipped, so a parcel with extra fields still reads.
                if ((65535 & header) == 1) {
                    status = SafeParcelReader.createParcelable(parcel, header, Status.CREATOR);
                } else {
                    SafeParcelReader.skipUnknownField(parcel, header);
                }
            }
            // Fails the read when the fields did not stop exactly at the end given by the header.
            SafeParcelReader.ensureAtEnd(parcel, end);
            // When no field 1 was found, the result holds a null status.
            return new s_2(status);
        }

        @Override
        public s_2[] newArray(int size) {
            return new s_2[size];
        }
    };

    private final Status status;

    public s_2(Status status) {
        this.status = status;
    }

    /**
     * Returns the same field as getStatus.
     */
    public final Status a() {
        return status;
    }

    @Override
    public final Status getStatus() {
        return status;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        // Field id 1 here is the id the CREATOR loop looks for.
        SafeParcelWriter.writeParcelable(parcel, 1, status, flags, false);
        // Closes the object that beginObjectHeader opened, so it has to come after every field
        // write.
        SafeParcelWriter.finishHeader(parcel, header);
    }
}
