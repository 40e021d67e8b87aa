/*
 * Abstract int source with a static default built once by x2.b_2.a.createReporter(). The nested
 * a_2 instance d forwards b() to that default through a().
 */
package d3;

import java.io.Serializable;

public abstract class c_2 {

  public static final a_2 d = new a_2(null);

  private static final c_2 e = x2.b_2.a.createReporter();

  public static final c_2 a() {
    return e;
  }

  public abstract int b();

  public static final class a_2 extends c_2 implements Serializable {
    public a_2(kotlin.jvm.internal.DefaultConstructorMarker marker) {
      this();
    }

    private a_2() {
    }

    @Override public int b() {
      return c_2.a().b();
    }
  }
}
