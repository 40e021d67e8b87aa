/*
 * Holds one integer resource id, set in a static initializer.
 */
package resource;

/**
 * Resource id constants.
 */
public abstract class ResourceIds {
  public static final int abc_vector_test;

  static {
    abc_vector_test = 2131230798;
  }
}
