package com.qualara.ac.stemdp.stemdp.kde;

/**
 * The quartic (biweight) kernel of a bandwidth h: 3 / (pi h^2) (1 - (d/h)^2)^2 for a distance d
 * below h, 0 beyond.
 */
public class KDE {

	private final double bandWidth;

	public KDE(double bandWidth) {
		this.bandWidth = bandWidth;
	}

	public double computeKernelValue(double distance) {
		if (distance >= bandWidth) {
			return 0;
		}
		double u = distance / bandWidth;
		return 3.0 / (Math.PI * bandWidth * bandWidth) * (1 - u * u) * (1 - u * u);
	}
}
