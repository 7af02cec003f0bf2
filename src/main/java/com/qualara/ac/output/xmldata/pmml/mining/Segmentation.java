/*
 * Holds a multiple-model method name and an ordered list of segments, with lookup of a segment by
 * its id.
 */
package com.qualara.ac.output.xmldata.pmml.mining;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("PMD")
public class Segmentation {
	
	private String multipleModelMethod;
	
	private List<Segment> segmentList = new ArrayList<Segment>();

	public String getMultipleModelMethod() {
		return multipleModelMethod;
	}

	public void setMultipleModelMethod(String multipleModelMethod) {
		this.multipleModelMethod = multipleModelMethod;
	}

	public void setSegmentList(List<Segment> segmentList) {
		// Appends rather than replaces, so two calls keep both lists; a null argument makes addAll
		// throw NullPointerException.
		this.segmentList.addAll(segmentList);
	}

	public List<Segment> getSegmentList() {
		return segmentList;
	}
	
	public Segment getSegment(String id) {
		// Linear scan that returns the first segment whose id equals the argument, or null if none
		// does; a null id throws once the list is non-empty.
		for (Segment seg : segmentList) {
			if (id.equals(seg.getId())) {
				return seg;
			}
		}
		return null;
	}
}
