package com.elsanor.core.util;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * An immutable representation of a Point in space.
 */
public class Point implements Serializable {
	private final double x;
	private final double y;
	
	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Pretty simply parses from {"x": xcoord, "y": ycoord} format.
	 * @param o Input JSONObject.
	 */
	public Point(JSONObject o) {
		// A null object yields the origin (0, 0).
		if (o == null) {
			this.x = 0;
			this.y = 0;
		} else {
			this.x = o.getDouble("x");
			this.y = o.getDouble("y");
		}
	}
	
	public double getX() {
		return x;
	}
	
	public double getY() {
		return y;
	}
	
	@Override
	public boolean equals(Object p) {
		if (this == p) {
			return true;
		}
		
		if (p == null || getClass() != p.getClass()) {
			return false;
		}
		
		Point s = (Point)p;
		
		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which keeps
		// equals consistent with the bit-based hashCode.
		if (Double.compare(s.x, x) != 0) {
			return false;
		}
		
		return Double.compare(s.y, y) == 0;
	}
	
	@Override
	public int hashCode() {
		long xbits = Double.doubleToLongBits(x);
		long ybits = Double.doubleToLongBits(y);
		// Each coordinate's 64 bits are folded to 32 as Double.hashCode does, then combined with
		// 31.
		return (int)(xbits ^ (xbits >>> 32)) * 31 + (int)(ybits ^ (ybits >>> 32));
	}
}
