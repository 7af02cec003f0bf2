/*
 * Maps a filter id to a ParamFilter: "CA" yields a CAParamFilter, "all" yields one that accepts
 * every parameter, and any other id returns null.
 */
package com.qualara.ac.descriptives.settings;

import com.qualara.analyticframework.api.parameters.Parameter;

public class ParamFilterFactory {
	
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}
	
	public static ParamFilter create(String filterID) {
		ParamFilter filter = null;
		if(filterID.equals("CA")) {
			filter = new CAParamFilter();
		} else if(filterID.equals("all")) {
			filter = new ParamFilter() {
				
				@Override
				public boolean accept(Parameter param) {
					return true;
				}
			};
		}
		return filter;
	}
}
