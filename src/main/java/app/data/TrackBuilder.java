/*
 * Builds a drawable track from one route row. The constructor loads the point list first, then the
 * layers built over those points; only when both are non-empty does it create a PolylineOverlay,
 * apply the row's color and scale levels, and load the info points. Each resource is read either
 * from its cache or by attaching it to the row's database, and is then released with mask 3 once
 * its data has been taken. bindItems later links each info point to a POI by its code.
 */
package app.data;

import app.content.BaseResource;
import app.content.LayerResource;
import app.content.PointListResource;
import app.content.ScaleResource;
import app.db.Cursor2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import polyline.PolylineOverlay;

public class TrackBuilder {
    private PolylineOverlay track = null;
    private ArrayList infos = null;
    private float version;
    private float minVersion;
    private float maxVersion;
    private int level;

    TrackBuilder(Cursor2 c, int level) {
        this.level = level;
        ArrayList points = loadRoute(c, level);
        // When the route or its layers are missing or empty, track and infos stay null, while the
        // version fields may still hold values read from the route resource.
        if (points != null && points.size() != 0) {
            ArrayList layers = loadLevels(points, c, level);
            if (layers != null && layers.size() != 0) {
                track = new PolylineOverlay(points, layers);
                track.setColor(c.getInt("color"));
                String levels = c.getString("escalas");
                // An empty escalas column leaves the overlay's default levels in place.
                if (levels.length() > 0) {
                    track.setLevels(levels);
                }
                final PointListResource pl = (PointListResource) BaseResource.obtainResource(c.getLong("infos_res"), level, 9, true);
                if (pl != null) {
                    pl.attachTo(c.getDatabase(), 2);
                    infos = pl.getPointList();
                    pl.releaseLevel(3);
                }
            }
        }
    }

    private ArrayList loadLevels(ArrayList points, Cursor2 c, int level) {
        ArrayList layers = null;
        final LayerResource lr = (LayerResource) BaseResource.obtainResource(c.getLong("niveles_res"), level, 10, true);
        if (lr != null) {
            // The layers are computed against these points, so loadRoute must succeed first.
            lr.setPoints(points);
            // The database is read only when the cache has no data.
            if (!lr.tryLoadCached()) {
                lr.attachTo(c.getDatabase(), 2);
            }
            layers = lr.getLayers();
            lr.releaseLevel(3);
        }
        return layers;
    }

    private ArrayList loadRoute(Cursor2 c, int level) {
        ArrayList points = null;
        final ScaleResource sr = (ScaleResource) BaseResource.obtainResource(c.getLong("recorrido_res"), level, 8, true);
        if (sr != null) {
            if (!sr.tryLoadCached()) {
                sr.attachTo(c.getDatabase(), 2);
            }
            points = sr.getPoints();
            version = sr.getVersion();
            minVersion = sr.getMinVersion();
            maxVersion = sr.getMaxVersion();
            sr.releaseLevel(3);
        }
        return points;
    }

    public int getLevel() {
        return level;
    }

    public PolylineOverlay getTrack() {
        return track;
    }

    /**
     * The info points of the track (Waypoints bound to their POIs); null when it has none.
     */
    public ArrayList getInfos() {
        return infos;
    }

    public boolean hasInfos() {
        return infos != null && infos.size() > 0;
    }

    void bindItems(HashMap items) {
        // infos must be non-null here, so callers should check hasInfos first. Waypoints whose
        // code has no POI in the map are removed, and the bound ones take the POI's name as their
        // code.
        for (Iterator iterator = infos.iterator(); iterator.hasNext();) {
            Waypoint w = (Waypoint) iterator.next();
            w.setTarget((Poi) items.get(w.getCode()));
            if (w.getTarget() == null) {
                iterator.remove();
            }
        }
    }
}
