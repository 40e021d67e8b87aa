/*
 * Holds a single int resource id constant named androidx_startup.
 */
package d0;

public abstract class b_2 {
  public static final int androidx_startup = 2131820645;
}
