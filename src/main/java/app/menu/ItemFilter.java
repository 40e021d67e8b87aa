/*
 * Decides whether a tapped menu item may be chosen; ListMenuFragment ignores taps on items this
 * rejects.
 */
package app.menu;

public interface ItemFilter {
    boolean accept(MenuItem2 menuItem);
}
