package com.brarobex.android.agria;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The vet search's grid step: WGS84 to RT90 2.5 gon V. */
public class GaussKreugerTest
{
	@Test
	public void stockholmMatchesRt90FromProj()
	{
		GaussKreuger gk = new GaussKreuger();
		gk.swedish_params("rt90_2.5_gon_v");
		double[] grid = gk.geodetic_to_grid(59.3293, 18.0686);
		// cs2cs EPSG:4326 EPSG:3021 (Debian's proj-bin): northing 6580908.598, easting 1628832.573
		assertEquals(1628832.573, grid[0], 1.0);
		assertEquals(6580908.598, grid[1], 1.0);
	}
}
