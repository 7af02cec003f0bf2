package com.qualara.ac.tcm.modeling.mr;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.util.Map;

/***
 * 
 * MapReduce abstract reducer for TCM modeling
 * 
 * @spssinterface
 * 
 */

public abstract class Reducer {
	
	@SuppressWarnings("nls")
	public String copyright()
	{
		return "Copyright Example Vendor 2011"; //$NON-NLS-1$
	}
	
	
	/**
	 * Merge the mapper result.   
	 */
	public abstract void merge(RecordIterator recordIterator);

	/***
	 * after calling the merge method(all map result are merged), call this method to build reduced result
	 * @return result map
	 */
	public abstract Map<String,ACSerializable> getResult();
}
