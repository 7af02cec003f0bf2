/*
 * Holder for a guide line's double value, its integer x coordinate and an associated HitInfo, each
 * with a getter and setter that store values unchecked.
 */
package com.qualara.java_client.ui.interactive;

import com.qualara.vis.component.hit.HitInfo;

public class GuideLineInfo
{
	static String copyright() { return "\n\n(C) Copyright IBM Corp. 1989, 2013.\n\n"; } // $NON-NLS-1$
	private double mValue;
	
	public double getValue()
	
	{
		return mValue;
	}
	public void setValue(double value)
	{
		mValue = value;
	}
	public int getXCoorPos()
	{
		return mXCoorPos;
	}
	public void setXCoorPos(int coorPos)
	{
		mXCoorPos = coorPos;
	}
	public HitInfo getInfo()
	{
		return mInfo;
	}
	public void setInfo(HitInfo gapinfo)
	{
		mInfo = gapinfo;
	}

	private int mXCoorPos;
	private HitInfo mInfo;

}
