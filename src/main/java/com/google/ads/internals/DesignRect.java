package com.google.ads.internals;

/**
 * The DesignRect class defines a rectangle by its edges, optionally built
 * from a middle point and a size.
 */

public class DesignRect {
	private float f_X1;
	private float f_X2;
	private float f_Y1;
	private float f_Y2;

	/**
	 * Constructs a rectangle and initializes it from the specified coordinates.
	 */
	public DesignRect(float x1, float x2, float y1, float y2) {
		f_X1 = x1;
		f_X2 = x2;
		f_Y1 = y1;
		f_Y2 = y2;
	}

	/**
	 * Constructs a rectangle and initializes the width, height and middle point
	 * from specified parameters.
	 */
	public DesignRect(float width, float height, MiddlePoint middlepoint) {
		f_X1 = middlepoint.x() - width / 2;
		f_X2 = middlepoint.x() + width / 2;
		f_Y1 = middlepoint.y() - height / 2;
		f_Y2 = middlepoint.y() + height / 2;
	}

	public float[] get() {
		return new float[] { f_X1, f_X2, f_Y1, f_Y2 };
	}

}
