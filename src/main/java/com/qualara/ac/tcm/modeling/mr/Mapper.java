package com.qualara.ac.tcm.modeling.mr;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.tcm.modeling.parameter.Settings;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.util.Map;

/**
 * Abstract class defines basic functions for a modeling mapper
 * 
 */
public abstract class Mapper {

	public String copyright() {
		return "Copyright Example Software 2011";
	}

	/**
	 * Init mapper
	 * 
	 * @param mapperSharedData
	 *            broadcast data shared with the mappers
	 */
	public abstract void init(RecordIterator mapperSharedData);

	/**
	 * Process record iterator for given input data
	 * 
	 * @param recordIterator
	 *            input data
	 */
	public abstract void processData(RecordIterator recordIterator);

	/**
	 * Return the mapper result
	 * 
	 * @return map of the mapper results, such as time-series data cards
	 */
	public abstract Map<String, ACSerializable> getResult();

	// setting for automatic modeling
	protected Settings setting = null;
	/**
	 * Subclass constructors assign setting and varList; processData reads setting without a null
	 * check.
	 */
	protected VarList varList = null;

	/**
	 * Set by processData so getResult can send nothing when the mapper received no records.
	 */
	protected boolean hasRecordInIterator = false;
	
}
