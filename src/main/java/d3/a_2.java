package d3;

import java.util.Random;

/**
 * Random source backed by a java.util.Random that subclasses supply.
 */
public abstract class a_2 extends c_2 {

  /**
   * The java.util.Random every call is forwarded to.
   */
  public abstract Random c();

  @Override public int b() {
    // Covers the full int range, negative values included, as Random.nextInt() does.
    return c().nextInt();
  }
}
