/*
 * Random source whose c() returns the calling thread's Random from a thread-local, after a
 * non-null check.
 */
package d3;

import kotlin.jvm.internal.Intrinsics;

import java.util.Random;

public final class b_2 extends a_2 {

  private final b_2$a f = new b_2$a();

  @Override
  public Random c() {
    Object random = f.get();
    Intrinsics.checkNotNullExpressionValue(random, "implStorage.get()");
    return (Random) random;
  }
}
