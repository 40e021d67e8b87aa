/*
 * Holds one augmented-reality marker. It stores a Mercator position (shifted by the config's X/Y
 * offsets when a config is given), front and back atlas images, display flags and per-frame state
 * such as distance, screen point and visibility. setDistance and setVisible act only on a real
 * change and then notify registered listeners; distance notifications go out only when the text
 * flag is set. Items sort by distance in descending order, and updateLabel turns the rounded
 * distance into a TextManager label.
 */
package com.meldetec.library.extensions.augmentedreality;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Iterator;

import app.geo.MercatorPoint;
import app.gl.matrix.AtlasEntry;
import app.params.TextManager;

@SuppressWarnings("unused")
public class ARItem implements Comparable<Object> {
	protected MercatorPoint position;
	private Object tag;
	protected AtlasEntry imageFront, imageBack;
	protected boolean text, totem, card, use3d;
	protected float size, factorX, factorZ, heightOffset;
	private boolean visible;
	protected float bearing, scaleFactor, minDistance, maxDistance;
	private float distance;
	protected int frameCount;
	protected float scale, scaleLimit;
	protected boolean interactive, selectable, selected, locked;
	private boolean onScreen;
	private int order;
	private float lastLabelDistance;
	private boolean active, dirty;
	protected PointF screenPoint;
	protected String label;
	/**
	 * Created on the first addListener call and null until then; both notify loops check for null
	 * before iterating.
	 */
	private ArrayList listeners;

	/**
	 * With a null config the defaults match ARItemConfig's attribute defaults: factors 1, offsets
	 * 0, totem/card/text true, use3d false, order 0. With a config, center (100, 200) and offsets
	 * 5 and -3 give position (105, 197). In both branches position is a new MercatorPoint, and
	 * center must be non-null.
	 */
	public ARItem(MercatorPoint center, float _size, AtlasEntry front, AtlasEntry back, ARItemConfig config, Object tag) {
		this.imageFront = front;
		this.imageBack = back;
		this.size = _size;
		this.listeners = null;
		if (config != null) {
			factorX = config.getFactorX();
			factorZ = config.getFactorZ();
			heightOffset = config.getOffsetZ();
			totem = config.isTotem();
			card = config.isCard();
			text = config.isText();
			use3d = config.isUse3d();
			position = new MercatorPoint(center.x + config.getOffsetX(), center.y + config.getOffsetY());
			order = config.getOrder();
		} else {
			position = new MercatorPoint(center);
			factorX = 1;
			factorZ = 1;
			heightOffset = 0;
			totem = true;
			card = true;
			text = true;
			use3d = false;
			order = 0;
		}
		scale = 1;
		scaleLimit = 4;
		// Starting at -1 means the first updateLabel call sees a change for any non-negative
		// rounded distance.
		lastLabelDistance = -1;
		active = true;
		this.tag = tag;
		selectable = true;
		selected = false;
		locked = false;
		dirty = false;
		minDistance = 0;
		// An upper bound large enough to act as no limit.
		maxDistance = 1e9f;
		frameCount = 0;
		screenPoint = new PointF();
	}

	public void addListener(ARItemListener listener) {
		if (listeners == null) {
			listeners = new ArrayList(1);
		}
		listeners.add(listener);
	}

	public boolean isSelectable() {
		return selectable;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isCard() {
		return card;
	}

	public boolean isText() {
		return text;
	}

	/**
	 * Order is reversed: an item at 10 compared with one at 20 returns 1, so an ascending sort
	 * through compareTo puts the farthest item first.
	 */
	public int compareDistance(ARItem f) {
		return (distance < f.distance) ? 1 : (distance > f.distance) ? -1 : 0;
	}

	public MercatorPoint getPosition() {
		return position;
	}

	public Object getTag() {
		return tag;
	}

	public float getDistance() {
		return distance;
	}

	public boolean isDirty() {
		return dirty;
	}

	public boolean isOnScreen() {
		return onScreen;
	}

	/**
	 * The label is rebuilt only when the rounded distance differs from the previous call. Below
	 * 1000, or when no label exists yet, a rebuild always counts as changed. From 1000 up, only a
	 * different formatted string counts. When the rounded value is unchanged, a change is reported
	 * only while frameCount is 0.
	 */
	public boolean updateLabel() {
		float d = Math.round(distance);
		boolean changed = false;
		if (d != lastLabelDistance) {
			lastLabelDistance = d;
			if (label == null || d < 1000) {
				label = TextManager.formatDistance(d);
				changed = true;
			} else {
				String name = TextManager.formatDistance(d);
				if (!name.equals(label)) {
					label = name;
					changed = true;
				}
			}
		} else {
			changed = (frameCount == 0);
		}
		return changed;
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isVisible() {
		return visible;
	}

	public void removeListener(ARItemListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * This uses an exact float comparison, so any difference triggers notification, but only for
	 * items with text set.
	 */
	public void setDistance(float distance) {
		if (distance != this.distance) {
			this.distance = distance;
			if (text && listeners != null) {
				// Listeners that add or remove listeners from inside this callback would break the
				// ArrayList iterator with a ConcurrentModificationException.
				for (Iterator it = listeners.iterator(); it.hasNext(); ) {
					((ARItemListener) it.next()).onDistanceChanged(this, distance);
				}
			}
		}
	}

	public void setOnScreen(boolean onScreen) {
		this.onScreen = onScreen;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setScreenPosition(float x, float y) {
		this.screenPoint.set(x, y);
		// The angle is measured from the y axis toward x: (1, 0) gives π/2 and (1, 1) gives π/4.
		// JGARView.centerOnItem uses it as the target yaw.
		this.bearing = (float) Math.atan2(x, y);
	}

	/**
	 * Unlike distance, visibility changes reach listeners whatever the text flag is.
	 */
	public void setVisible(boolean visible) {
		if (this.visible != visible) {
			this.visible = visible;
			if (listeners != null) {
				for (Iterator it = listeners.iterator(); it.hasNext(); ) {
					((ARItemListener) it.next()).onVisibilityChanged(this, visible);
				}
			}
		}
	}

	/**
	 * Any argument that is not an ARItem throws ClassCastException.
	 */
	@Override
	public int compareTo(Object o) {
		return compareDistance((ARItem)o);
	}

	/**
	 * Supplies an empty onVisibilityChanged, so subclasses only need onDistanceChanged.
	 */
	public static abstract class ARItemListenerAdapter implements ARItemListener {
		@Override
		public void onVisibilityChanged(ARItem item, boolean visible) {
		}
	}

	public interface ARItemListener {
		void onDistanceChanged(ARItem sItem, float distance);
		void onVisibilityChanged(ARItem sItem, boolean visible);
	}

}
