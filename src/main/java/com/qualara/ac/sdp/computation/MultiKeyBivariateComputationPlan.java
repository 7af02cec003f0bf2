package com.qualara.ac.sdp.computation;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.sdp.base.MutableParameters;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;

import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A bivariate computation plan that is JobAware so it can set more than 1 reducer.
 * 
 */
public class MultiKeyBivariateComputationPlan extends BivariateComputationPlan implements JobAware {
	
	private static Logger log = Logger.getLogger(MultiKeyBivariateComputationPlan.class);
	
	/**
	 * Stays null until setProperties is called, in which case both hints fall back to defaults.
	 */
	Properties properties = null;

	BivariateComputationJobAwareSettings settings;

    
    public MultiKeyBivariateComputationPlan(MutableParameters pars,
            ACSerializable mapSharedData, ACSerializable redSharedData, BivariateComputationJobAwareSettings settings) {
        super(pars,mapSharedData,redSharedData);
        this.settings = settings;
    }

    /**
     * @param properties the Hadoop properties to set
     */
    public void setProperties(Properties properties) {
    	this.properties = properties;
    }

    /**
     * Apply a hint to how many map tasks to run based on the number of blocks, and the cluster capacity.
     */
    @Override
    public Integer getNumMappersHint() {
    	
    	Integer numBlocks = null;
    	Integer maxMapCapacity = null;
    	
    	if (properties != null) {
	    	// Get the number of blocks from the property.
			Integer value = ACMapReduceUtils.getIntProperty("total.blocks",
                    properties);
	    	if (value != null) {
	    		numBlocks = value.intValue();
	    	}
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Number of blocks:" + numBlocks);
			}
			
			value = ACMapReduceUtils.getIntProperty(
                    "max.map.parallel.tasks", properties);
	    	if (value != null) {
	    		maxMapCapacity = value.intValue();
	    	}
			if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("Maximum map capacity:" + maxMapCapacity);
			}
    	}
    	
		// Example: 2500 pairs with a threshold of 1000 gives a split of 2500/1000+1 = 3; with 4
		// blocks that asks for 12 mappers, capped at a map capacity of 8.
		int MIN_BLOCKS = 10;
		// Without settings, fall back to the superclass hint, as getNumReducersHint does.
		if (settings == null) {
			return super.getNumMappersHint();
		}
		int BIV_PAIRS = settings.getMapSplitThreshould();
		
		// The override applies only with fewer than 10 blocks, a known map capacity, and more
		// pairs than the threshold.
		if (numBlocks != null && numBlocks < MIN_BLOCKS && maxMapCapacity != null
				&& settings.getTotalBivPairsNeedComputing() > BIV_PAIRS) {
			int recommendSplit = (settings.getTotalBivPairsNeedComputing() / BIV_PAIRS) + 1;
			
			int numOfMappers = Math.min(maxMapCapacity, numBlocks * recommendSplit);
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Number of mappers hint:" + numOfMappers);
			}
			return numOfMappers;
		}
    	
		return super.getNumMappersHint();
    }
    
    /**
     * Apply a hint to how many reduce tasks to run based on the cluster capacity.
     */
    @Override
    public Integer getNumReducersHint() {
    	
    	// With settings present but no reduce capacity property, exactly 1 reducer is returned.
    	int numReducer = 1;
    	Integer maxReduceCapacity = null;
    	
    	if (properties != null) {
			Integer value = ACMapReduceUtils.getIntProperty(
                    "max.reduce.parallel.tasks", properties);
	    	if (value != null) {
	    		maxReduceCapacity = value;
	    	}
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Max reduce capacity:" + maxReduceCapacity);
			}
    	}
    	
    	if (settings != null) {
    		if (maxReduceCapacity != null) {
    			// Example: 6 recommended reducers with a reduce capacity of 4 gives 4.
    			numReducer = Math.min(settings.getRecommendedNumOfReducer(), maxReduceCapacity);
    		}
    		if (log.isEnabledFor(Level.DEBUG)) {
    			log.debug("Number of reducers:" + numReducer);
    		}
    		return numReducer;
    	}
    	
    	// Reached only when settings is null.
    	return super.getNumReducersHint();

    }
    

}
