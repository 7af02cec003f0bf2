/*
 * Holds the RA and RRA results for SDPOutput to export; either may stay null, and only the
 * sections that are set get written.
 */
package com.qualara.ac.sdp.output;

import com.qualara.ac.sdp.analysis.ra.RAResults;
import com.qualara.ac.sdp.analysis.rra.RRAResults;

public class SDPResults {

	public String copyright() {
		return "Copyright Example Vendor 2011";
	}
	
	/**
	 * Stays null until set, and export writes the RA section only when this is non-null.
	 */
	protected RAResults raResults = null;
	protected RRAResults rraResults = null;
	
	public RAResults getRaResults() {
		return raResults;
	}
	public void setRaResults(RAResults raMap) {
		this.raResults = raMap;
	}
	public RRAResults getRraResults() {
		return rraResults;
	}
	public void setRraResults(RRAResults rraResults) {
		this.rraResults = rraResults;
	}

}
