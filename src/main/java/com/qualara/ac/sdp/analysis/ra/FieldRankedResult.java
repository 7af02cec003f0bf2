/*
 * Carries one list of continuous and one list of categorical field names; the constructor keeps
 * the given references and the getters return those same objects, so either may be null.
 */
package com.qualara.ac.sdp.analysis.ra;

import java.util.List;

public class FieldRankedResult {
	public String copyright() {
		return "Copyright Example Vendor 2011"; //$NON-NLS-1$
	}

	// local fields
	List<String> contFieldsRanked;
	List<String> catFieldsRanked;

	public FieldRankedResult(List<String> contFieldsRanked, List<String> catFieldsRanked) {
		this.contFieldsRanked = contFieldsRanked;
		this.catFieldsRanked = catFieldsRanked;
	}

	public List<String> getContFieldsRanked() {
		return this.contFieldsRanked;
	}

	public List<String> getCatFieldsRanked() {
		return this.catFieldsRanked;
	}

}
