package com.qualara.ac.tsdp.mr;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.tsdp.settings.TSDPSettings;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * MapReduce job plan of computing stage
 *
 */
public class ComputingMRPlan extends TSDPPlan implements JobDimension{

	@Override
	public String copyright() {

		return "Copyright Example Vendor 2011";
	}

	private static final Logger log = Logger.getLogger(ComputingMRPlan.class);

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
	public ComputingMRPlan(MutableParameters parameters, TSDPSettings settings, VarList varList,
			ContainerChannel inputContainer, ACSerializable mapSharedData, ACSerializable redSharedData) {

		super(parameters, settings, varList, inputContainer, mapSharedData, redSharedData);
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
	 * Hint number of reducer.
	 *
	 * (non-Javadoc)
	 * @see com.qualara.analyticframework.directorapi.plans.mixins.JobDimension#getNumReducersHint()
	 */
	@Override
	public Integer getNumReducersHint() {

        // Returns null, meaning no hint, when setProperties was never called or "total.blocks" is
        // absent.
        Integer result = null;
        if (propParser != null) {
			result = propParser.getInt("total.blocks", null);

			if (log.isEnabledFor(Level.DEBUG))
				log.debug("Number of blocks: " + result);

			// every 1000 blocks will be assigned to a single reducer.
			if(result != null && result > 0) {
				// This is ceiling division, one reducer per 1000 blocks. For example, 2500 blocks
				// give 2 + 1 = 3 reducers and 1000 blocks give 1. A zero or negative block count
				// is returned unchanged.
				result = result/1000 + ((result % 1000) != 0 ? 1 : 0);
				if (log.isEnabledFor(Level.DEBUG))
					log.debug("Number of reducers: " + result);
			}
        }

		return result;
	}

}
