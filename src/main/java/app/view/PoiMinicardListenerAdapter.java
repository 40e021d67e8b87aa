/*
 * Abstract MinicardListener with no bodies, so concrete subclasses must implement all three
 * callbacks.
 */
package app.view;

public abstract class PoiMinicardListenerAdapter implements MinicardListener {
}
