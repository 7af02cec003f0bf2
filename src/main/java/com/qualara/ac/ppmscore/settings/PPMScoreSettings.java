/*
 * Holds the options for a scoring step. Two static readers turn the horizon and confidence
 * parameters into numbers. An instance stores the parameters and var list, plus a flag that picks
 * whether the time index or the location fields form the primary sort key. The time index and
 * locations must be set before either sort getter is called. Each getter rebuilds its
 * field/direction set from that state and keeps the result for toString.
 */
package com.qualara.ac.ppmscore.settings;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec.Direction;
import com.qualara.utilities.functional.Tuple2;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class PPMScoreSettings {

	private static final Logger log = Logger.getLogger(PPMScoreSettings.class);
	
	private VarList varList = null;
	private MutableParameters parameters = null;
	/**
	 * When true, the time index is the primary sort key and the locations are secondary; when
	 * false the roles swap.
	 */
	private boolean firstSortTimeIndex = false;
	private String timeIndex = "";
	private List<String> locations = null;
	/**
	 * Last sets built by the two sort getters; they stay null until those getters run, and
	 * toString prints them as they stand.
	 */
	private Set<Tuple2<String, Direction>> sortingFields = null;
	private Set<Tuple2<String, Direction>> secondarySortingFields = null; 
	
	/**
	 * Returns Integer.MAX_VALUE when no futureTimeSteps parameter is present, so callers get no
	 * horizon limit by default.
	 */
	public static int getFutureTimeSteps(Parameters parameters) {
		int futureTimeSteps = Integer.MAX_VALUE;
		ParamParser parser = ParamParser.getParser(parameters);
		if (parser.hasParam("futureTimeSteps")) {
			futureTimeSteps = parser.getInt("futureTimeSteps");
		}
		return futureTimeSteps;
	}
	
	/**
	 * The default significance is 0.05, and a supplied percentage is turned into one, e.g. 95
	 * gives (100 - 95) / 100 = 0.05 and 99 gives 0.01.
	 */
	public static double getConfidenceLevel(Parameters parameters) {
		double confidenceLevel = 0.05;
		ParamParser parser = ParamParser.getParser(parameters);
		if (parser.hasParam("confidenceLevel")) {
			// converts a percentage into a significance level
			confidenceLevel = (100.0 - parser.getDouble("confidenceLevel")) / 100.0;
		}
		return confidenceLevel;
	}
	
	/**
	 * Keeps references to the given parameters and var list. When the key is absent the flag keeps
	 * its current value, so an earlier setFirstSortTimeIndex call still holds.
	 */
	public void parseParameters(MutableParameters parameters, VarList varList) {
		log.debug("parseParameters");
		
		this.varList = varList;
		this.parameters = parameters;
		
		ParamParser parser = ParamParser.getParser(parameters);
		try {
			if (parser.hasParam("firstSortingTimeIndex")) {
				this.firstSortTimeIndex = parser.getBool("firstSortingTimeIndex");
			}
		} catch (ACException e) {
			throw e;
		}
	}
	
	public VarList getVarList() {
		return varList;
	}

	public MutableParameters getParameters() {
		return parameters;
	}

	public boolean isFirstSortingTimeIndex() {
		return firstSortTimeIndex;
	}
	
	public void setFirstSortTimeIndex(boolean firstSortTimeIndex) {
		this.firstSortTimeIndex = firstSortTimeIndex;
	}

	public String getTimeIndex() {
		return timeIndex;
	}

	public void setTimeIndex(String timeIndex) {
		this.timeIndex = timeIndex;
	}
	
	public List<String> getLocations() {
		return locations;
	}

	public void setLocations(List<String> locations) {
		this.locations = locations;
	}

	/**
	 * Gives every field the same direction. The LinkedHashSet keeps list order, so the first field
	 * stays the first sort key, and a null list yields null rather than an empty set.
	 */
	protected Set<Tuple2<String, Direction>> fillSortingFields(List<String> fields, boolean ascending) {
		Set<Tuple2<String, Direction>> sortingfields = null;
		if (fields != null) {
			sortingfields = new LinkedHashSet<Tuple2<String, Direction>>(fields.size());
			for (String field : fields) {
				if (ascending) {
					sortingfields.add(new Tuple2<String,SortSpec.Direction>(field,Direction.ASC));
				} else {
					sortingfields.add(new Tuple2<String,SortSpec.Direction>(field,Direction.DESC));
				}
			}
			return sortingfields;
		} else {
			return sortingfields;
		}
	}

	/**
	 * Example: flag false, locations [a, b], ascending true gives {(a, ASC), (b, ASC)}. With the
	 * flag true the set holds only the time index, and a null locations list yields null.
	 */
	public Set<Tuple2<String, Direction>> getSortingFields(boolean ascending) {
		List<String> fields = null;
		if(firstSortTimeIndex) {
			fields = new ArrayList<String>();
			fields.add(timeIndex);
		} else {
			fields = locations;
		}
		
		sortingFields = fillSortingFields(fields, ascending);
		
		return sortingFields;
	}

	/**
	 * Mirrors getSortingFields: with the flag true this returns the locations, and otherwise only
	 * the time index.
	 */
	public Set<Tuple2<String, Direction>> getSecondarySortingFields(boolean ascending) {
		List<String> fields = null;
		if(firstSortTimeIndex) {
			fields = locations;
		} else {
			fields = new ArrayList<String>();
			fields.add(timeIndex);
		}
		
		secondarySortingFields = fillSortingFields(fields, ascending);
		
		return secondarySortingFields;
	}

	@Override
	public String toString() {
		return new StringBuilder("PPMScoreSettings [")
			.append("parameters=").append(parameters)
			.append(", firstSortTimeIndex=").append(firstSortTimeIndex)
			.append(", timeIndex=").append(timeIndex)
			.append(", locations=").append(locations)
			.append(", sortingFields=").append(sortingFields)
			.append(", secondarySortingFields=").append(secondarySortingFields)
			.append("]").toString();
	}
	
}
