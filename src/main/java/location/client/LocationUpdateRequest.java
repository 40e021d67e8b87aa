/*
 * Parcelable request sent to the location service to add or remove location updates. The
 * constructor turns raw binders back into interfaces, and writeToParcel writes the version code,
 * request, listener, pending intent, callback and provider callback as fields 1 to 6, leaving out
 * any that are null. FusedLocationManager builds version 1 requests with a LocationRequestInternal
 * and a callback binder to add updates. It builds version 2 requests through forListener, with
 * only a callback, to remove them.
 */
package location.client;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import app.location.LocationCallbackInterface;
import app.location.LocationCallbackStub;
import app.location.LocationListenerInterface;
import app.location.LocationListenerStub;

public final class LocationUpdateRequest extends AbstractSafeParcelable {

    public static final Parcelable.Creator<LocationUpdateRequest> CREATOR =
            new LocationUpdateRequestCreator();

    private LocationRequestInternal requestData;
    private LocationListenerInterface locationListener;
    private PendingIntent pendingIntent;
    private LocationCallbackInterface locationCallback;
    private FusedLocationCallback updateListener;
    private int versionCode;

    LocationUpdateRequest(int versionCode, LocationRequestInternal requestInternal,
                          IBinder listenerBinder, PendingIntent intent, IBinder callbackBinder,
                          IBinder providerBinder) {

        FusedLocationCallback localUpdateListener = null;

        this.versionCode = versionCode;
        this.requestData = requestInternal;

        // A null binder keeps the field null, and writeToParcel then omits it.
        locationListener =
                listenerBinder == null ? null : LocationListenerStub.asInterface(listenerBinder);
        pendingIntent = intent;
        locationCallback =
                callbackBinder == null ? null : LocationCallbackStub.asInterface(callbackBinder);
        if (providerBinder != null) {
            // If this binder's local interface is already a FusedLocationCallback, that object is
            // used directly; any other binder is wrapped in FusedLocationCallbackProxy.
            IInterface localInterface =
                    providerBinder.queryLocalInterface("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
            if (localInterface instanceof FusedLocationCallback) {
                localUpdateListener = (FusedLocationCallback) localInterface;
            } else {
                localUpdateListener = new FusedLocationCallbackProxy(providerBinder);
            }
        }
        updateListener = localUpdateListener;
    }

    public static LocationUpdateRequest forListener(LocationCallbackInterface listener, FusedLocationCallback callback) {
        // Only the callback binder and the optional provider callback are set, so with a null
        // callback field 6 is left out.
        return new LocationUpdateRequest(2, null, null, null, listener.asBinder(),
                callback != null ? callback.asBinder() : null);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Returns the position after the size placeholder; finishHeader later writes the total
        // object size just before it.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, versionCode);
        SafeParcelWriter.writeParcelable(parcel, 2, requestData,
                flags, false);
        IInterface iLocationListener = locationListener;
        // mayBeNull is false for every field, so a null field writes nothing at all and the reader
        // keeps its default.
        SafeParcelWriter.writeStrongBinder(parcel, 3, iLocationListener == null ? null :
                iLocationListener.asBinder(), false);
        SafeParcelWriter.writeParcelable(parcel, 4, pendingIntent,
                flags, false);
        IInterface iLocationCallback = locationCallback;
        SafeParcelWriter.writeStrongBinder(parcel, 5, iLocationCallback == null ? null :
                iLocationCallback.asBinder(), false);
        IInterface iFusedLocationProviderCallback = updateListener;
        SafeParcelWriter.writeStrongBinder(parcel, 6,
                iFusedLocationProviderCallback != null ? iFusedLocationProviderCallback.asBinder()
                        : null, false);
        SafeParcelWriter.finishHeader(parcel, header);
    }
}
