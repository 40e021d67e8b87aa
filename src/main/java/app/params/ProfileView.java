/*
 * Parses elevation profile data from XML into ProfileData, which keeps three parallel float arrays
 * and drawing parameters read from tag attributes. parseProfile reads the points from a
 * '|'-separated text body under a perfil tag. parseProfileWithPoints instead builds them from pt
 * children whose i attribute indexes a caller-supplied RoutePoint list. Both return null when the
 * parser is not where they expect or an XML or I/O error occurs.
 */
package app.params;

import android.content.Context;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import polyline.RoutePoint;

public abstract class ProfileView extends View {

    protected ProfileView(Context context) {
        super(context);
    }

    public static class ProfileData {
        /**
         * Parallel arrays of equal length, one entry per point; they stay null when
         * parseProfileWithPoints finds no pt children.
         */
        private float xs[], ys[], zs[];

        private float incZ, zMin, zMax;
        private float stepH, stepD, velocity;

        public int byteSize() {
            // A fixed 56 plus 12 per point for the three float arrays, so 10 points give 176.
            return (xs != null ? (56 + this.xs.length * 12) : 56);
        }

        ProfileData() {
        }
    }

    public static ProfileData parseProfile(XmlPullParser parser) {
        try {
            int event = parser.nextTag();

            if (event != XmlPullParser.START_TAG) {
                return null;
            }

            // The second nextTag moves from the outer start tag to its first child, which must be
            // perfil, or require throws and null is returned.
            parser.nextTag();

            parser.require(XmlPullParser.START_TAG, null, "perfil");

            ProfileData elevationData = new ProfileData();
            AttributeReader reader = new AttributeReader(parser);

            elevationData.incZ = reader.getFloatAttribute("inc_z", 10);
            elevationData.zMin = reader.getFloatAttribute("dib_zmin", 0);
            // The upper bound defaults to the increment already read, so with neither attribute
            // present it is 10.
            elevationData.zMax = reader.getFloatAttribute("dib_zmax", elevationData.incZ);
            elevationData.stepH = reader.getFloatAttribute("dh", -1f);
            elevationData.stepD = reader.getFloatAttribute("d", -1f);
            elevationData.velocity = reader.getFloatAttribute("v", 1);

            if (parser.next() != XmlPullParser.TEXT) {
                return null;
            }

            // The text holds "x|y|z" triples separated by '|'
            String values[] = parser.getText().split("\\|");
            // Values past the last full triple are ignored, so 7 values give 2 points; a
            // non-numeric value throws NumberFormatException, which the catch below does not
            // handle.
            int i, j, k, points = values.length / 3;

            elevationData.xs = new float[points];
            elevationData.ys = new float[points];
            elevationData.zs = new float[points];

            for (i = j = k = 0; i < points; i++) {
                elevationData.xs[i] = Float.parseFloat(values[j++]);
                elevationData.ys[i] = Float.parseFloat(values[j++]);
                elevationData.zs[i] = Float.parseFloat(values[j++]);
            }

            return elevationData;
        } catch (IOException | XmlPullParserException xmle) {
            // reader probably undergoes an invalid state,
            // or this method is called in a wrong state
            return null;
        }
    }

    public static ProfileData parseProfileWithPoints(XmlPullParser parser, ArrayList<RoutePoint> allPoints) {
        try {
            int event = parser.nextTag();

            if (event != XmlPullParser.START_TAG) {
                return null;
            }

            AttributeReader reader = new AttributeReader(parser);

            ProfileData elevationData = new ProfileData();
            RoutePoint point;
            int i;

            elevationData.incZ = reader.getFloatAttribute("inc_z", 10);
            elevationData.zMin = reader.getFloatAttribute("dib_zmin", 0);
            elevationData.zMax = reader.getFloatAttribute("dib_zmax", elevationData.incZ);
            elevationData.stepH = reader.getFloatAttribute("dh", -1f);
            elevationData.stepD = reader.getFloatAttribute("d", -1f);
            elevationData.velocity = reader.getFloatAttribute("v", 1);

            // nver only sizes the list; the number of points comes from the pt children actually
            // found.
            ArrayList<RoutePoint> points = new ArrayList<>(reader.getIntAttribute("nver", 16));

            // Only direct children match; skipElement puts the parser on the pt end tag so the
            // next search starts at the same depth, and the loop ends on the parent's end tag. An
            // i outside allPoints throws IndexOutOfBoundsException.
            while (reader.findTag("pt", false)) {
                int idx = reader.getIntAttribute("i", 0);
                points.add(allPoints.get(idx));
                reader.skipElement();
            }

            int size = points.size();

            if (size > 0) {
                elevationData.xs = new float[size];
                elevationData.ys = new float[size];
                elevationData.zs = new float[size];

                for (i = 0; i < size; i++) {
                    point = points.get(i);
                    elevationData.xs[i] = point.getZ();
                    elevationData.ys[i] = point.getDistance();
                    elevationData.zs[i] = point.getElevation();
                }

                // When points exist, the dh and d attribute values are replaced by the last
                // point's distance and elevation.
                elevationData.stepH = elevationData.ys[size - 1];
                elevationData.stepD = elevationData.zs[size - 1];
            }
            return elevationData;
        } catch (IOException | XmlPullParserException xmle) {
            // reader probably undergoes an invalid state,
            // or this method is called in a wrong state
            return null;
        }
    }
}
