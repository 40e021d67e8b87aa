package x2;

import util.suppress.BaseSuppressor;
import util.suppress.android.AndroidSuppressor;

/**
 * Holds the platform implementation chosen for this runtime.
 */
public final class b_2 {

  /**
   * Created once, when b_2 is first loaded, and shared through the static field.
   */
  public static final BaseSuppressor a = new AndroidSuppressor() {};

  private b_2() {
  }
}
