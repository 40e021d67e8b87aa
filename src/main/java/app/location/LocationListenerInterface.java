/*
 * Marker binder interface for location listeners; it declares no calls.
 */
package app.location;

import android.os.IInterface;

public interface LocationListenerInterface extends IInterface {
}
