/*
 * Declares a binder interface identified by a fixed descriptor string. Stub registers that
 * descriptor on itself. asInterface returns null for a null binder, the local object when it lives
 * in this process, or a Proxy otherwise.
 */
package app.wrapper;

import android.os.IBinder;
import android.os.IInterface;

import location.client.AbstractStub;

public interface ObjectWrapper
  extends IInterface
{
  public static abstract class Stub
    extends AbstractStub
    implements ObjectWrapper
  {
    public Stub()
    {
      attachInterface(this, "com.google.android.gms.dynamic.IObjectWrapper");
    }
    
    public static ObjectWrapper asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface iface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
      if ((iface instanceof ObjectWrapper)) {
        return (ObjectWrapper)iface;
      }
      return new Proxy(binder);
    }
  }
}
