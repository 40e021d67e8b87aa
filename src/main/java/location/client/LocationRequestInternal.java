/*
 * Carries a LocationRequest and the extras sent with it to the location service as a safe parcel.
 * create fills in the defaults for a bare request. writeToParcel writes each field under its fixed
 * id, all inside one object header.
 */
package location.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.location.LocationRequest;

import java.util.Collections;
import java.util.List;

/**
 * A LocationRequest with the client list, tags and flags the service reads; parcelled as fields 1
 * and 5 to 10, the ids LocationRequestInternalCreator reads.
 */
public final class LocationRequestInternal extends AbstractSafeParcelable {

    /**
     * Collections.emptyList is immutable and rejects adds, so a request that needs clients must be
     * given its own list rather than add to this one.
     */
    static final List DEFAULT_CLIENTS = Collections.emptyList();

    public static final Parcelable.Creator<LocationRequestInternal> CREATOR =
            new LocationRequestInternalCreator();

    private final LocationRequest locationRequest;
    private final List clients;
    private final String tag;
    private final boolean forceLocation;
    private final boolean lowPower;
    private final boolean alarm;
    private final String tag2;

    /**
     * The list reference is stored as given, with no copy, so later changes to the caller's list
     * show up in the parcel.
     */
    LocationRequestInternal(LocationRequest locationRequest, List clients, String tag,
                            boolean forceLocation, boolean lowPower, boolean alarm, String tag2) {
        this.locationRequest = locationRequest;
        this.clients = clients;
        this.tag = tag;
        this.forceLocation = forceLocation;
        this.lowPower = lowPower;
        this.alarm = alarm;
        this.tag2 = tag2;
    }

    /**
     * Wraps a plain request with the default client list, no tags and every flag off.
     */
    public static LocationRequestInternal create(LocationRequest locationRequest) {
        return new LocationRequestInternal(locationRequest, DEFAULT_CLIENTS, null, false, false,
                false, null);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // beginObjectHeader reserves a header whose length finishHeader fills in after the last
        // field, so every field write must fall between these two calls.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        // With false, a null value is left out instead of being written as a null field, so the
        // reader keeps its own default for that id.
        SafeParcelWriter.writeParcelable(parcel, 1, locationRequest, flags, false);
        SafeParcelWriter.writeList(parcel, 5, clients, false);
        SafeParcelWriter.writeString(parcel, 6, tag, false);
        // Booleans are always written, so false shows up as a field of its own, not as a missing
        // one.
        SafeParcelWriter.writeBoolean(parcel, 7, forceLocation);
        SafeParcelWriter.writeBoolean(parcel, 8, lowPower);
        SafeParcelWriter.writeBoolean(parcel, 9, alarm);
        SafeParcelWriter.writeString(parcel, 10, tag2, false);
        SafeParcelWriter.finishHeader(parcel, header);
    }
}
