/*
 * Builds the execution plan for a multi-key data summary job, adding a reducer-count hint and sort
 * specs to the plain summary plan. The hint comes from the field settings given to the
 * constructor, capped by an optional limit read from properties passed in later through
 * setProperties. Without field settings the parent class's hint is used.
 */
package com.qualara.ac.descriptives.datasummary;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.descriptives.base.MutableParameters;
import com.qualara.ac.descriptives.settings.FieldSettings;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.utilities.functional.Tuple2;

import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MultiKeyDataSummaryPlan extends DataSummaryPlan implements JobAware, SortSpec {
	private static Logger log = Logger.getLogger(MultiKeyDataSummaryPlan.class);
	FieldSettings fieldSettings = null;
	/**
	 * Stays null until setProperties is called; while null, no cap applies to the reducer count.
	 */
	Properties properties = null;
	
	public void setProperties(Properties props) {
		this.properties = props;
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("set properties:" + props);
	}

	@Override
	public Integer getNumReducersHint() {
		Integer maxReduceCapacity = null;
		if (this.properties != null) {
			Object value = this.properties.get("max.reduce.parallel.tasks");
			// Only an Integer value counts as the cap; a value of any other type, such as a
			// String, leaves the cap null.
			if (value != null && value instanceof Integer)
				maxReduceCapacity = (Integer) value;
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("Max reduce capacity:" + maxReduceCapacity);
		}
			
		if (this.fieldSettings != null) {
			// one reducer per scale field, plus one shared by all categorical fields
			int numReducer = this.fieldSettings.getNumOfScaVars();
			if (this.fieldSettings.getNumOfCatVars() > 0)
				numReducer++;
			if (maxReduceCapacity != null)
				numReducer = Math.min(numReducer, maxReduceCapacity);
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("Number of reducers:" + numReducer);
			return numReducer;
		}
		else
			return super.getNumReducersHint();
	}
	
	public MultiKeyDataSummaryPlan(MutableParameters pars, ACSerializable redSharedData, FieldSettings fieldSettings) {
		super(pars, redSharedData);
		this.fieldSettings = fieldSettings;
	}
	
	public Set<Tuple2<String, Direction>> getSortingFields() {
		return DSMultikeySortHelper.getSortingFieldsForDataSumMap();
	}

	public Set<Tuple2<String, Direction>> getSecondarySortingFields() {
		return DSMultikeySortHelper.getSecSortingFieldsForDataSumMap();
	}
}
