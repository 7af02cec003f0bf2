/*
 * Holds a bin's integer x and y identifiers and the x and y coordinates of its center. Each value
 * is a field that its getter returns and its setter overwrites, with no checks.
 */
package com.qualara.ac.output.acstem.container;

import com.qualara.ac.output.util.jsonalization.annotation.Persistence;

/**
 * Each listed name matches an accessor pair below, e.g. "xCenter" pairs with getXCenter and
 * setXCenter.
 */
@Persistence(props = { "xID", "yID", "xCenter", "yCenter"})
public class Bin {
	private long xID;
	private long yID;
	private double xCenter;
	private double yCenter;
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}
	public long getXID() {
		return xID;
	}
	public long getYID() {
		return yID;
	}
	public double getXCenter() {
		return xCenter;
	}
	public double getYCenter() {
		return yCenter;
	}
	public void setXID(long id) {
		xID = id;
	}
	
	public void setYID(long id) {
		yID = id;
	}
	
	public void setXCenter(double x) {
		xCenter = x;
	}
	
	public void setYCenter(double y) {
		yCenter = y;
	}
}
