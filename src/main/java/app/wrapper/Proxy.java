/*
 * Remote side of ObjectWrapper; it hands the binder and the same descriptor to ServiceProxy.
 */
package app.wrapper;

import android.os.IBinder;

import location.client.ServiceProxy;

public final class Proxy
  extends ServiceProxy
  implements ObjectWrapper
{
  Proxy(IBinder binder)
  {
    super(binder, "com.google.android.gms.dynamic.IObjectWrapper");
  }
}
