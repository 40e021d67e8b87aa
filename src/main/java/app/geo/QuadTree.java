/*
 * Indexes objects by scaled point in a tree of tiles: each node covers one TileKey, and up to four
 * children one zoom deeper are created lazily on insert. insert rescales the point to each node's
 * zoom and descends by comparing its offset in the tile with the midpoint. It stops at the
 * requested depth, or keeps the item in the current node when the point lies in a narrow band
 * around a midline. query collects matching items from each node and recurses into the children
 * its box reaches. clear empties lists but keeps nodes, which pruneEmptyChildren then drops.
 */
package app.geo;

import java.util.ArrayList;

public class QuadTree {
    private TileKey bounds;
    /**
     * Parallel lists: the point at index i of itemPoints belongs to the object at index i of
     * items, and both stay null until the first addItem.
     */
    private ArrayList items, itemPoints;
    private QuadTree topLeft, bottomLeft;
    private QuadTree topRight, bottomRight;

    public QuadTree(TileKey tb) {
        bounds = tb;
        items = null;
        itemPoints = null;
        topLeft = null;
        topRight = null;
        bottomLeft = null;
        bottomRight = null;
    }

    /**
     * A missing or empty subtree yields null so the parent drops it; a non-empty one is pruned
     * recursively before being kept.
     */
    private QuadTree detachIfEmpty(QuadTree q) {
        if (q != null && q.size() > 0) {
            q.pruneEmptyChildren();
            return q;
        }
        return null;
    }

    private TileKey childBounds(int dtx, int dty) {
        // Copying one zoom deeper doubles x and y, and the offsets pick the quadrant; tile (3,5)
        // at zoom 4 becomes (6,10), and offsets (1,1) give (7,11).
        TileKey t = new TileKey(bounds, bounds.zoom + 1);
        t.tileX += dtx;
        t.tileY += dty;
        return t;
    }

    private void addItem(Object o, ScaledPoint p) {
        if (items == null) {
            items = new ArrayList();
            itemPoints = new ArrayList();
        }
        items.add(o);
        itemPoints.add(p);
    }

    public void insert(Object o, ScaledPoint p, int depth) {
        // The rescaled copy leaves the caller's point untouched, and the subtractions below give
        // its offset inside this tile.
        ScaledPoint sp = new ScaledPoint(p, bounds.zoom);
        if (depth != bounds.zoom) {
            QuadTree qt;
            // The thresholds leave a small band around 0.5, so a point in it matches no quadrant
            // and falls through to addItem here.
            if (sp.coordX - bounds.tileX < 0.4999999) {
                // left side
                if (sp.coordY - bounds.tileY < 0.4999999) {
                    // top left
                    if (topLeft == null) {
                        topLeft = new QuadTree(new TileKey(bounds, bounds.zoom + 1));
                    }
                    qt = topLeft;
                    // The child gets sp at this node's zoom and rescales it to its own.
                    qt.insert(o, sp, depth);
                    return;
                } else if (sp.coordY - bounds.tileY > 0.5000001) {
                    // bottom left
                    if (bottomLeft == null) {
                        bottomLeft = new QuadTree(new TileKey(childBounds(0, 1)));
                    }
                    qt = bottomLeft;
                    qt.insert(o, sp, depth);
                    return;
                }
            } else if (sp.coordX - bounds.tileX > 0.5000001) {
                // right side
                if (sp.coordY - bounds.tileY < 0.4999999) {
                    // top right
                    if (topRight == null) {
                        topRight = new QuadTree(new TileKey(childBounds(1, 0)));
                    }
                    qt = topRight;
                    qt.insert(o, sp, depth);
                    return;
                } else if (sp.coordY - bounds.tileY > 0.5000001) {
                    // bottom right
                    if (bottomRight == null) {
                        bottomRight = new QuadTree(new TileKey(childBounds(1, 1)));
                    }
                    qt = bottomRight;
                    qt.insert(o, sp, depth);
                    return;
                }
            }
        }
        // we get here if point is between areas or has reached target depth
        addItem(o, sp);
    }

    public ArrayList query(PixelBounds box, ArrayList r) {
        PixelBounds pb = new PixelBounds(box, bounds.zoom);
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                // Stored points were rescaled to this node's zoom on insert, matching pb.
                if (pb.containsPoint((ScaledPoint) itemPoints.get(i))) {
                    r.add(items.get(i));
                }
            }
        }
        // The tolerances are reversed from insert, so a box reaching into or near a half visits
        // that half's children; a box touching the middle band visits both sides.
        if (pb.minX - bounds.tileX < 0.5000001) {
            // left side
            if (topLeft != null && pb.minY - bounds.tileY < 0.5000001) {
                // Each call adds to and returns the same list, so the caller's list gathers
                // results from every visited node.
                r = topLeft.query(pb, r);
            }
            if (bottomLeft != null && pb.maxY - bounds.tileY > 0.4999999) {
                r = bottomLeft.query(pb, r);
            }
        }
        if (pb.maxX - bounds.tileX > 0.4999999) {
            // right side
            if (topRight != null && pb.minY - bounds.tileY < 0.5000001) {
                r = topRight.query(pb, r);
            }
            if (bottomRight != null && pb.maxY - bounds.tileY > 0.4999999) {
                r = bottomRight.query(pb, r);
            }
        }
        return r;
    }

    public void pruneEmptyChildren() {
        // Each child is kept only if size finds items in it or below it.
        topLeft = detachIfEmpty(topLeft);
        topRight = detachIfEmpty(topRight);
        bottomLeft = detachIfEmpty(bottomLeft);
        bottomRight = detachIfEmpty(bottomRight);
    }

    /**
     * Only lists are emptied; child nodes stay allocated until pruneEmptyChildren removes them.
     */
    public void clear() {
        if (items != null) {
            items.clear();
            itemPoints.clear();
        }
        if (topLeft != null)
            topLeft.clear();
        if (bottomLeft != null)
            bottomLeft.clear();
        if (topRight != null)
            topRight.clear();
        if (bottomRight != null)
            bottomRight.clear();
    }
    /**
     * Counts items in this node and every descendant, so its cost grows with the whole subtree.
     */
    public int size() {
        int r = 0;
        if (items != null)    // current tile
            r += items.size();
        if (topLeft != null)
            r += topLeft.size();
        if (topRight != null)
            r += topRight.size();
        if (bottomLeft != null)
            r += bottomLeft.size();
        if (bottomRight != null)
            r += bottomRight.size();
        return r;
    }
}
