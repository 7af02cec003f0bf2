/*
 * Merges the ArgMinResult records sent by ArgMinMapper instances into one answer per target. Cost
 * cards are reduced to the lowest cost for each target, while data cards are collected by
 * predictor. Once the input is used up, only the data cards of predictors that won for some target
 * are kept, each once. getResult then emits every winning cost card followed by those data cards.
 */
package com.qualara.ac.tcm.modeling.mr;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.modeling.parameter.Settings;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Reducer that merges the mapper results into the globally best predictor
 * for each target
 * 
 */
public class ArgMinReducer extends Reducer {

	@Override
	public String copyright() {
		return "Copyright Example Software 2011";
	}

	private static final Logger log = Logger.getLogger(ArgMinReducer.class);

	/**
	 * Lowest-cost card seen so far, keyed by target FieldID.
	 */
	private Map<FieldID, ArgMinResult> globalBestPredictorInfo = new HashMap<FieldID, ArgMinResult>();
	/**
	 * Data cards for winning predictors, filled at the end of merge.
	 */
	private List<ArgMinResult> globalBestPredictorData = new ArrayList<ArgMinResult>();

	public ArgMinReducer(Settings setting, VarList varList, CancelInfo cancelInfo) {
	}

	@Override
	public void merge(RecordIterator iterator) {

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("+");
		}
		// number of ACSerializable processed
		int numberOfMapperResult = 0;
		int sameKeyCount = 0;
		
		// temporary local best predictor information received from the mapper
		Map<FieldID, ArgMinResult> localBestPredictorData = new HashMap<FieldID, ArgMinResult> ();
		
		// Each record is one serialized ArgMinResult, either a cost card or a data card.
		while (iterator.hasNext()) {

			ArgMinResult r = ACSerializationUtils.readObject(
					ArgMinResult.class, iterator.next());

			// Data cards are keyed by the predictor's FieldID, so a later card for the same
			// predictor replaces an earlier one.
			if (r.isData()) {
				// processing data card
				localBestPredictorData.put(r.getData().getFieldID(), r);
				
			} else {

				// processing cost card
				FieldID targetIndex = r.getTargetFieldID();

				if (log.isEnabledFor(Level.DEBUG)) {
					log.debug("cost:" + r.getCost());
				}
				// get information for this target
				ArgMinResult r1 = globalBestPredictorInfo.get(targetIndex);

				// merge
				if (r1 == null) {
					// The first cost card for a target is taken as it stands.
					globalBestPredictorInfo.put(targetIndex, r);
				} else {
					// merge 2 values by selecting min
					if (r.getCost() < r1.getCost()) {
						globalBestPredictorInfo.put(targetIndex, r);
					}
				}

			}
			
			numberOfMapperResult++;

		}
		
		// now identify data for the best predictors
		Set<FieldID> s = new HashSet<FieldID> ();
		// A predictor that wins for several targets enters the set only once.
		for (ArgMinResult r : globalBestPredictorInfo.values()){
			s.add(r.getPredictorFieldID());
		}
		
		for (ArgMinResult r : localBestPredictorData.values()){
			FieldID i = r.getDataFieldID();
			// Removing the ID once it is matched means each winning predictor contributes one data
			// card. A winner whose data card did not arrive in this batch gets none.
			if (s.contains(i)){
				s.remove(i);
				globalBestPredictorData.add(r);
			}
		}

		log.trace(sameKeyCount + " same_keys_merged");
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug(numberOfMapperResult + " mapper_result");
		}
	}

	@Override
	public Map<String, ACSerializable> getResult() {

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("number_of_globalBestPredictor:"
					+ globalBestPredictorInfo.size());
		}
		// Keys are the running map size ("0", "1", ...), so every entry gets a distinct key. Cost
		// cards come first, in HashMap order, and data cards follow.
		Map<String, ACSerializable> result = new HashMap<String, ACSerializable>();

		for (ArgMinResult r : globalBestPredictorInfo.values()) {
			result.put(Integer.toString(result.size()), (ACSerializable) r);
			if (log.isTraceEnabled()) {
				log.trace(r.toString());
			}
		}

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("number_of_globalBestPredictorData:"
					+ globalBestPredictorData.size());
		}
		
		for (ArgMinResult r : globalBestPredictorData) {
			result.put(Integer.toString(result.size()), (ACSerializable) r);
			if (log.isTraceEnabled()) {
				log.trace(r.toString());
			}
		}
		if (log.isEnabledFor(Level.INFO)) {
			log.info("size_of_result:" + result.size());
		}

		return result;
	}

}
