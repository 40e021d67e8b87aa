/*
 * Base for location listener binders. asInterface returns null for a null binder and the local
 * object if it implements LocationListenerInterface; otherwise it wraps the binder in
 * LocationListenerProxy.
 */
package app.location;

import android.os.IBinder;
import android.os.IInterface;

import location.client.AbstractStub;

public abstract class LocationListenerStub extends AbstractStub implements LocationListenerInterface {
    public static LocationListenerInterface asInterface(final IBinder binder) {
        if (binder == null) {
            return null;
        }
        final IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.location.ILocationListener");
        if (queryLocalInterface instanceof LocationListenerInterface) {
            return (LocationListenerInterface)queryLocalInterface;
        }
        return new LocationListenerProxy(binder);
    }


}
