/*
 * Projects a geodetic latitude and longitude in degrees onto a plane grid using Krueger's series
 * for the transverse Mercator. swedish_params fills the six ellipsoid and grid fields, and
 * geodetic_to_grid only reads them. A recognised name must therefore be set first; otherwise every
 * field keeps its 0.0 default.
 */
package com.brarobex.android.agria;

/**
 * Gauss-Krueger projection (transverse Mercator by Krueger's series) from geodetic latitude and
 * longitude to a Swedish grid. swedish_params selects the grid before geodetic_to_grid is called.
 */
public class GaussKreuger
{
	private double axis;            // Semi-major axis of the ellipsoid
	private double flattening;      // Flattening of the ellipsoid
	private double central_meridian;
	private double scale;
	private double false_northing;
	private double false_easting;

	/**
	 * "rt90_2.5_gon_v": RT90 2.5 gon V on GRS80. Any other name leaves the parameters unset.
	 */
	public void swedish_params(String projection)
	{
		// The match is exact and case-sensitive. Null is allowed because equals is called on the
		// literal.
		if("rt90_2.5_gon_v".equals(projection))
		{
			axis = 6378137.0;
			flattening = 1.0 / 298.257222101;
			// 15° 48′ 22.624306″ in decimal degrees, which is about 15.80628.
			central_meridian = 15.0 + 48.0 / 60.0 + 22.624306 / 3600.0;
			scale = 1.00000561024;
			false_northing = -667.711;
			false_easting = 1500064.274;
		}
	}

	/**
	 * Returns { easting, northing } in metres.
	 */
	public double[] geodetic_to_grid(double latitude, double longitude)
	{
		// e2 is the squared eccentricity and n is the third flattening; for GRS80 they are about
		// 0.0066944 and 0.0016792.
		double e2 = flattening * (2.0 - flattening);
		double n = flattening / (2.0 - flattening);
		double a_roof = axis / (1.0 + n) * (1.0 + n * n / 4.0 + n * n * n * n / 64.0);
		// A to D turn geodetic latitude into conformal latitude (phi_star below). beta1 to beta4
		// then map the conformal coordinates onto the grid.
		double A = e2;
		double B = (5.0 * e2 * e2 - e2 * e2 * e2) / 6.0;
		double C = (104.0 * e2 * e2 * e2 - 45.0 * e2 * e2 * e2 * e2) / 120.0;
		double D = (1237.0 * e2 * e2 * e2 * e2) / 1260.0;
		double beta1 = n / 2.0 - 2.0 * n * n / 3.0 + 5.0 * n * n * n / 16.0 + 41.0 * n * n * n * n / 180.0;
		double beta2 = 13.0 * n * n / 48.0 - 3.0 * n * n * n / 5.0 + 557.0 * n * n * n * n / 1440.0;
		double beta3 = 61.0 * n * n * n / 240.0 - 103.0 * n * n * n * n / 140.0;
		double beta4 = 49561.0 * n * n * n * n / 161280.0;

		double phi = Math.toRadians(latitude);
		double delta_lambda = Math.toRadians(longitude - central_meridian);
		double s = Math.sin(phi);
		double phi_star = phi - s * Math.cos(phi) * (A + B * s * s + C * Math.pow(s, 4) + D * Math.pow(s, 6));
		// xi and eta are coordinates measured from the central meridian, which the beta series
		// then corrects.
		double xi = Math.atan(Math.tan(phi_star) / Math.cos(delta_lambda));
		double eta = atanh(Math.cos(phi_star) * Math.sin(delta_lambda));

		double northing = scale * a_roof * (xi
				+ beta1 * Math.sin(2.0 * xi) * Math.cosh(2.0 * eta)
				+ beta2 * Math.sin(4.0 * xi) * Math.cosh(4.0 * eta)
				+ beta3 * Math.sin(6.0 * xi) * Math.cosh(6.0 * eta)
				+ beta4 * Math.sin(8.0 * xi) * Math.cosh(8.0 * eta)) + false_northing;
		double easting = scale * a_roof * (eta
				+ beta1 * Math.cos(2.0 * xi) * Math.sinh(2.0 * eta)
				+ beta2 * Math.cos(4.0 * xi) * Math.sinh(4.0 * eta)
				+ beta3 * Math.cos(6.0 * xi) * Math.sinh(6.0 * eta)
				+ beta4 * Math.cos(8.0 * xi) * Math.sinh(8.0 * eta)) + false_easting;

		return new double[] { easting, northing };
	}

	/**
	 * Java's Math has no atanh. This log form gives infinity at ±1 and NaN beyond.
	 */
	private static double atanh(double value)
	{
		return 0.5 * Math.log((1.0 + value) / (1.0 - value));
	}
}
