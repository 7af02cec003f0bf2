/*
 * Pairs an ordered list of target names with a list of field-name lists, one per target. Both
 * start empty, and the setters replace them by reference.
 */
package com.qualara.ac.sdp.analysis.ra;

import java.util.ArrayList;
import java.util.List;

public class RAResults {

	public String copyright() {
		return "Copyright Example Vendor 2011"; //$NON-NLS-1$
	}

	// local fields
	protected List<String> targetNameList = new ArrayList<String>();// Target field names (the order must be kept);
	/**
	 * Nothing here checks that this list matches targetNameList in length or order.
	 */
	protected List<List<String>> relevanceFields = new ArrayList<List<String>>();

	// Getter and Setter
	public void setTargetNameList(List<String> targetNameList) {
		this.targetNameList = targetNameList;
	}

	public void setRelevanceFields(List<List<String>> relevanceFields) {
		this.relevanceFields = relevanceFields;
	}

	public List<String> getTargetNameList() {
		return this.targetNameList;
	}

	public List<List<String>> getRelevanceFields() {
		return this.relevanceFields;
	}

}
