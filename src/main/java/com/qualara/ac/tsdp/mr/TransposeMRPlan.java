/*
 * Plan for the transpose stage. It asks the framework to sort map output ascending by the series
 * fields. It sizes the reduce side from how many series the data can hold: that count is divided
 * among reducers by settings.getNumSeriesPerReducer(). The result is capped by the
 * "max.reduce.parallel.tasks" property, read through this class's own properties parser.
 */
package com.qualara.ac.tsdp.mr;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.PropertiesParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.tsdp.base.TSDPUtils;
import com.qualara.ac.tsdp.settings.TSDPSettings;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.utilities.functional.Tuple2;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * MapReduce job plan of transpose stage
 *
 */
public class TransposeMRPlan extends TSDPPlan
						implements SortSpec, JobDimension, JobAware{

	private static final Logger log = Logger.getLogger(TransposeMRPlan.class);
	/**
	 * Declared here as well as in TSDPPlan. This class's setProperties fills this field, which
	 * getNumReducersHint reads, so setProperties must run before the hint is requested.
	 */
	private PropertiesParser propParser;

	/**
	 * Constructor
	 *
	 * @param parameters
	 * @param settings
	 * @param varList
	 * @param inputContainer
	 * @param mapSharedData
	 * @param redSharedData
	 */
	public TransposeMRPlan(MutableParameters parameters, TSDPSettings settings, VarList varList,
				ContainerChannel inputContainer, ACSerializable mapSharedData,
				ACSerializable redSharedData) {

		super(parameters, settings, varList, inputContainer, mapSharedData, redSharedData);
	}

	@Override
	public void setProperties(Properties props) {

		propParser = new PropertiesParser(props);
		return;
	}

	/**
	 * Hint to data sort according to the series dimension
	 *
	 * (non-Javadoc)
	 * @see com.qualara.analyticframework.directorapi.plans.mixins.SortSpec#getSortingFields()
	 */
	@Override
	public Set<Tuple2<String, Direction>> getSortingFields() {

		// Sort keys come from the map output sort fields; the LinkedHashSet keeps their order, and
		// each field is sorted ascending.
		List<String> sortFields = TSDPUtils.createMapOutSortFields(settings);
		Set<Tuple2<String, Direction>> set =  new LinkedHashSet<Tuple2<String, Direction>>(sortFields.size());
		for (String name : sortFields)
			set.add(new Tuple2<String, Direction>(name, Direction.ASC));
		return set;
	}

	/**
	 * (non-Javadoc)
	 * @see com.qualara.analyticframework.directorapi.plans.mixins.SortSpec#getSecondarySortingFields()
	 */
	@Override
	public Set<Tuple2<String, Direction>> getSecondarySortingFields() {

		return null;
	}

	/**
	 * (non-Javadoc)
	 * @see com.qualara.analyticframework.directorapi.plans.mixins.JobDimension#getNumMappersHint()
	 */
	@Override
	public Integer getNumMappersHint() {

		return null;
	}

	/**
	 * Hint the number of reducer according to number of possible categories
	 * and number of specified dimensions and number of series per reducer.
	 *
	 * (non-Javadoc)
	 * @see com.qualara.analyticframework.directorapi.plans.mixins.JobDimension#getNumReducersHint()
	 */
	@Override
	public Integer getNumReducersHint() {
		// The possible series count = the number possible of combinations
		// of categories * the number of possible metric fields
		long possibleSeriesCount = 1;
		for (Integer index : settings.getDimFieldIndexList()) {
			Variable var = varList.getVar(index);
			int numOfCats = var.getEncoder().getNumOfCategories();
			// Dimensions with one or no categories are skipped so they do not zero the product.
			// Example: dimensions with 3 and 4 categories and 2 metric fields give 3*4*2 = 24
			// possible series.
			if(numOfCats > 1)
				possibleSeriesCount = saturatedMultiply(possibleSeriesCount, numOfCats);
		}
		possibleSeriesCount = saturatedMultiply(possibleSeriesCount, settings.getMetricFieldIndexList().size());

		if (log.isEnabledFor(Level.DEBUG))
			log.debug("Number of possible series count: " + possibleSeriesCount);

       	int numPerRed = settings.getNumSeriesPerReducer();
       	// Ceiling division, capped at Integer.MAX_VALUE; numPerRed must be nonzero. Example: 24
       	// series with 10 per reducer gives 24/10 = 2, plus 1 for the remainder, so 3. With no
       	// metric fields the count is 0, and so is the result.
       	int reqNumReducer = (int) Math.min(Integer.MAX_VALUE, possibleSeriesCount/numPerRed +
        		(possibleSeriesCount%numPerRed == 0 ? 0 :1));

       	if (log.isEnabledFor(Level.DEBUG))
       		log.debug("Required number of reducers: " + reqNumReducer);

        Integer reduceCapacity = propParser.getInt("max.reduce.parallel.tasks", null);

        if(reduceCapacity != null) {

        	if (log.isEnabledFor(Level.DEBUG))
        		log.debug("Reduce capacity:  " + reduceCapacity);

        	// With a capacity of 2, the example's 3 reducers become 2.
        	return Math.min(reduceCapacity, reqNumReducer);
        }

       	return reqNumReducer;
	}

	private static long saturatedMultiply(long a, int b) {
		// Returns Long.MAX_VALUE instead of overflowing when a*b would exceed it. It assumes a is
		// non-negative, which holds for the running series count.
		return b > 0 && a > Long.MAX_VALUE / b ? Long.MAX_VALUE : a * b;
	}

}
