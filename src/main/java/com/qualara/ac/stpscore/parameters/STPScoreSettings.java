/*
 * Turns scoring parameters into the values STP scoring uses and builds the sort keys for its
 * input. Static helpers read the future step count and the confidence level straight from a
 * Parameters object. withScoringDefaults completes a given set with scoring defaults. An instance
 * is filled by parseParameters and by the time index and locations setters. The two sorting
 * getters then place one group of fields first and the other second. If the setters were never
 * called, a group built from locations is null and the time group holds the empty string.
 */
package com.qualara.ac.stpscore.parameters;

import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acpmml.settings.ScoreSupportedParameters;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec.Direction;
import com.qualara.utilities.functional.Tuple2;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class STPScoreSettings {
	public String copyright() {
		return "Copyright IBM Corp. 2011"; //$NON-NLS-1$
	}

	private VarList varList = null;
	private MutableParameters parameters = null;

	private boolean isDumpSplitData = false;
	private boolean firstSortTimeIndex = false;
	private String timeIndex = ""; //$NON-NLS-1$
	private List<String> locations = null;
	private Set<Tuple2<String, Direction>> sortingFields = null;
	private Set<Tuple2<String, Direction>> secondarySortingFields = null;

	/**
	 * The scoring component reads every parameter it supports, so the given parameters are
	 * completed with the defaults of those it supports and they lack.
	 */
	public static Parameters withScoringDefaults(Parameters given) {
		// Given parameters come first, in their own order. A default is appended only for a name
		// that was not given, so given values always win.
		List<Parameter> all = new ArrayList<Parameter>();
		for (Parameter p : given) {
			all.add(p);
		}
		for (Parameter p : ExpectStructParam.validate("scoring/scoring", ScoreSupportedParameters.getSupportedParameters(),
				new Parameters())) {
			if (given.getParameter(p.getName()) == null) {
				all.add(p);
			}
		}
		return new Parameters(all);
	}

	/**
	 * Integer.MAX_VALUE is returned when the option is absent, which matches its declared default.
	 */
	public static int getFutureTimeSteps(Parameters parameters) {
		int futureTimeSteps = Integer.MAX_VALUE;
		ParamParser parser = ParamParser.getParser(parameters);
		if (parser.hasParam(STPScoreParameterNames.FUTURE_TIMESTEPS)) {
			futureTimeSteps = parser
					.getInt(STPScoreParameterNames.FUTURE_TIMESTEPS);
		}
		return futureTimeSteps;
	}

	/**
	 * The option is a percentage and is turned into a tail probability. For example, 95 gives (100
	 * − 95) / 100 = 0.05, the same value returned when the option is absent.
	 */
	public static double getConfidenceLevel(Parameters parameters) {
		double confidenceLevel = 0.05;
		ParamParser parser = ParamParser.getParser(parameters);
		if (parser.hasParam(STPScoreParameterNames.CONFIDENCE_LEVEL)) {
			confidenceLevel = (100.0 - parser
					.getDouble(STPScoreParameterNames.CONFIDENCE_LEVEL)) / 100.0;
		}
		return confidenceLevel;
	}

	/**
	 * Only the two boolean options are read here. Absent keys leave the current field values
	 * unchanged.
	 */
	public void parseParameters(MutableParameters parameters, VarList varList) {
		this.varList = varList;
		this.parameters = parameters;
		ParamParser parser = ParamParser.getParser(parameters);
		try {
			if (parser.hasParam(STPScoreParameterNames.FIRST_SORTING_TIMEINDEX)) {
				firstSortTimeIndex = parser
						.getBool(STPScoreParameterNames.FIRST_SORTING_TIMEINDEX);
			}
			if (parser.hasParam(STPScoreParameterNames.DUMP_SPLIT_DATA)) {
				isDumpSplitData = parser
						.getBool(STPScoreParameterNames.DUMP_SPLIT_DATA);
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

	public boolean isDumpSplitData() {
		return isDumpSplitData;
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
	 * Returns null for null fields. Otherwise it returns an insertion-ordered set that pairs every
	 * field with one shared direction.
	 */
	protected Set<Tuple2<String, Direction>> fillSortingFields(
			List<String> fields, boolean ascending) {
		Set<Tuple2<String, Direction>> sortingfields = null;
		if (fields != null) {
			sortingfields = new LinkedHashSet<Tuple2<String, Direction>>(
					fields.size());
			for (String field : fields) {
				if (ascending) {
					sortingfields
							.add(new Tuple2<String, SortSpec.Direction>(field,
									Direction.ASC));
				} else {
					sortingfields
							.add(new Tuple2<String, SortSpec.Direction>(field,
									Direction.DESC));
				}
			}
		}
		return sortingfields;
	}

	/**
	 * With the time index not first, the locations form the primary keys. For example, locations x
	 * and y give x ASC, y ASC here and the time index ASC as the secondary key. The result is also
	 * stored so toString can show it.
	 */
	public Set<Tuple2<String, Direction>> getSortingFields(boolean ascending) {
		List<String> fields = null;
		if (firstSortTimeIndex) {
			fields = new ArrayList<String>();
			fields.add(timeIndex);
		} else {
			fields = locations;
		}
		sortingFields = fillSortingFields(fields, ascending);
		return sortingFields;
	}

	/**
	 * Always returns the group that getSortingFields leaves out, so the two calls together cover
	 * the time index and the locations.
	 */
	public Set<Tuple2<String, Direction>> getSecondarySortingFields(
			boolean ascending) {
		List<String> fields = null;
		if (firstSortTimeIndex) {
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
		return "STPScoreSettings [parameters=" + parameters //$NON-NLS-1$
				+ ", isDumpSplitData=" + isDumpSplitData //$NON-NLS-1$
				+ ", firstSortTimeIndex=" + firstSortTimeIndex //$NON-NLS-1$
				+ ", timeIndex=" + timeIndex //$NON-NLS-1$
				+ ", locations=" + locations //$NON-NLS-1$
				+ ", sortingFields=" + sortingFields //$NON-NLS-1$
				+ ", secondarySortingFields=" + secondarySortingFields + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}

}
