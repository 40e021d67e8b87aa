package app.geo;

public class BoundingBox {
    public double west;
    public double south;
    public double east;
    public double north;

    public BoundingBox() {
        west = 0.0;
        south = 0.0;
        east = 0.0;
        north = 0.0;
    }

    public BoundingBox(double west, double south, double east, double north) {
        this.west = west;
        this.south = south;
        this.east = east;
        this.north = north;
    }

    public BoundingBox(BoundingBox source) {
        west = source.west;
        south = source.south;
        east = source.east;
        north = source.north;
    }

    /**
     * Tolerance-based equality with no matching hashCode.
     */
    public boolean equals(Object bounds) {
        return bounds instanceof BoundingBox && approxEquals((BoundingBox)bounds);
    }

    public void copyFrom(BoundingBox bounds) {
        west = bounds.west;
        south = bounds.south;
        east = bounds.east;
        north = bounds.north;
    }

    public void setBounds(double minx, double miny, double maxx, double maxy) {
        west = minx;
        south = miny;
        east = maxx;
        north = maxy;
    }

    // return a copy of this bounding box, inset by the given amount on every side
    public BoundingBox padded(double pixels) {
        return new BoundingBox(west + pixels, south + pixels, east - pixels, north - pixels);
    }

    // return a scaled copy of this bounding box
    public BoundingBox scaled(double f) {
        // The margin is a fraction of the size added to each side: f=0.5 on a width of 10 gives a
        // width of 20.
        double dx = (east - west) * f;
        double dy = (north - south) * f;

        return new BoundingBox(west - dx, south - dy, east + dx, north + dy);
    }

    // test if the bounding box contains a given point. Inclusive
    public boolean containsPoint(MercatorPoint p) {
        return !(p.x < west) && !(p.x > east) && !(p.y < south) && !(p.y > north);
    }

    public boolean contains(BoundingBox other) {
        return !(other.west < west) && !(other.east > east) && !(other.north > north) && !(other.south < south);
    }

    public boolean intersects(BoundingBox other) {
        // Strict comparisons, so boxes that only share an edge do not intersect, unlike contains.
        return other.east > west && other.west < east && other.south < north && other.north > south;
    }

    // union extends this bounding box to contain "bounds"
    public void union(BoundingBox bounds) {
        if (west > bounds.west) {
            west = bounds.west;
        }

        if (east < bounds.east) {
            east = bounds.east;
        }

        if (south > bounds.south) {
            south = bounds.south;
        }

        if (north < bounds.north) {
            north = bounds.north;
        }
    }

    // union extends this bounding box to contain (x,y)
    public void extendTo(double x, double y) {
        // else-if is only correct while west <= east; a point below west never moves east.
        if (x < west) {
            west = x;
        } else if (x > east) {
            east = x;
        }

        if (y < south) {
            south = y;
        } else if (y > north) {
            north = y;
        }
    }

    // set to a box centered at "center" with half-width "radius"
    public void setCentered(MercatorPoint center, double radius) {
        west = center.x - radius;
        south = center.y - radius;
        east = center.x + radius;
        north = center.y + radius;
    }

    /**
     * A null or empty array leaves the box unchanged.
     */
    public void setFromPoints(MercatorPoint[] array) {
        if (array != null && array.length > 0) {
            // Seeds from the first point so the default zero box is not counted in.
            west = east = array[0].x;
            south = north = array[0].y;

            for (int n = 1; n < array.length; n++) {
                extendTo(array[n].x, array[n].y);
            }
        }
    }

    public boolean approxEquals(BoundingBox other) {
        return (Math.abs(other.west - west) < 0.0001
                    && Math.abs(other.east - east) < 0.0001
                    && Math.abs(other.south - south) < 0.0001
                    && Math.abs(other.north - north) < 0.0001);
    }

    public double width() {
        return east - west;
    }

    public double height() {
        return north - south;
    }

    // a function to retrieve the center of the bounding box
    public MercatorPoint center() {
        return new MercatorPoint((east + west) * 0.5, (north + south) * 0.5);
    }

    // a function to retrieve the NW corner of the bounding box
    public MercatorPoint northWest() {
        return new MercatorPoint(west, north);
    }
}
