/*
 * Merges one-step forecast records from an iterator into a map keyed by each record's field name,
 * which getResult exposes after merge. The first record for a name fixes its entry, and later
 * records for that name can only refresh its forecast value and variance.
 */
package com.qualara.ac.tcm.score.reducer;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.score.mapper.ForecastOneStepResult;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

import java.util.HashMap;
import java.util.Map;

public class ForecastReducer {

	/**
	 * Null until merge is first called; each call replaces it with a fresh map.
	 */
	private Map<String, ACSerializable> result = null;
	
	public void merge(RecordIterator iterator) {
		result = new HashMap<String, ACSerializable>();
		while (iterator.hasNext()) {
			ForecastOneStepResult forecastRes = ACSerializationUtils
					.readObject(ForecastOneStepResult.class, iterator.next());
			FieldID name = forecastRes.getName();
			// A nonzero error code ends the merge early: the map is cleared so this failing record
			// is the only entry, and any records left in the iterator are not read.
			if(forecastRes.getErrorCode() != 0){				
				result.clear();
				ForecastOneStepResult res = new ForecastOneStepResult(forecastRes.getName(), forecastRes.getErrorCode(), forecastRes.getModelLag(), forecastRes.getForecastedType(),
						forecastRes.getForecastedValue(), forecastRes.getForecastedVariance(), forecastRes.getDf());
				result.put(forecastRes.getName().toString(), res);
				break;
			}			
			if(result.containsKey(name.toString()))
			{
				// Only records whose forecasted type is exactly 1.0 update an existing entry, and
				// only its value and variance. The entry keeps the first record's type, lag, error
				// code and df. For example, records for A with type 0 and value 5, then type 1 and
				// value 7, leave A with type 0 and value 7.
				if(forecastRes.getForecastedType()==1.0)
				{
					((ForecastOneStepResult)result.get(name.toString())).setForecastedValue(forecastRes.getForecastedValue());
					((ForecastOneStepResult)result.get(name.toString())).setForecastedVariance(forecastRes.getForecastedVariance());				
				}
			}else
			{				
				ForecastOneStepResult res = new ForecastOneStepResult(forecastRes.getName(), forecastRes.getErrorCode(), forecastRes.getModelLag(), forecastRes.getForecastedType(),
						forecastRes.getForecastedValue(), forecastRes.getForecastedVariance(), forecastRes.getDf());
				result.put(forecastRes.getName().toString(), res);
			}
		}
	}
   
	public Map<String, ACSerializable> getResult() {
		return result;
	}
	
	public String copyright(){return "Copyright Example Corp. 2011";}
}
