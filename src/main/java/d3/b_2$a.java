/*
 * Thread-local giving each thread its own Random, created on first get.
 */
package d3;

import java.util.Random;

public final class b_2$a extends ThreadLocal<Random> {

  @Override protected Random initialValue() {
    return new Random();
  }

  b_2$a() {}
}
