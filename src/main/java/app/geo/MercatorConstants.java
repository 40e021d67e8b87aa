package app.geo;

public abstract class MercatorConstants {
    // Mercator constants
    public static double pi = 3.14159265358979323846;
    /**
     * Fields are public and not final; changing pi after the class loads does not change the
     * values derived from it.
     */
    public static double twoPi = pi * 2;
    public static double halfPi = pi * 0.5;
    public static double quarterPi = pi * 0.25;
    // A quarter turn, undoing the one MapLine subtracts from its angle.
    public static double BASE_ANGLE = halfPi;
    public static double invLn2 = 1.0 / Math.log(2.0);

    public static double[] resolutions = computeResolutions();

    // scale factor for each zoom level, relative to the earth's circumference in meters
    public static double[] computeResolutions() {
    	double[] r = new double[28];
    	for (int i = 0; i < 28; i++) {
    		// Zoom levels 0 to 27; level i gives 2^i per circumference. Each level doubles the
    		// previous one.
    		r[i] = Math.pow(2.0, (double)i) / 4.007501668557849E07;
    	}

    	return r;
    }
}
