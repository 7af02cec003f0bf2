package com.qualara.ac.association.mapreduce;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.association.dictionary.AssociationRule;
import com.qualara.ac.association.dictionary.DictionaryFailure;
import com.qualara.ac.association.dictionary.ItemSet;
import com.qualara.ac.association.dictionary.SetCounter;
import com.qualara.ac.association.dictionary.SetDescriptor;
import com.qualara.ac.association.dictionary.SetDictionary;
import com.qualara.ac.association.settings.AprioriSettings;
import com.qualara.ac.association.settings.ParametersParser;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The Class that implements reduce phase of association rule algorithms
 */
public class ARReducer implements Reducer {
	public String copyright() {
		return "Copyright IBM Corp. 2011"; //$NON-NLS-1$
	}

	/**
	 * logger - to be applied as needed throughout class instances
	 */
	private final static Logger log = Logger.getLogger(ARReducer.class);
	/**
	 * Indicator of reducer's running in dictionary mode
	 */
	private boolean hasDictionary = false;
	/**
	 * The hash map object used to store result when algorithm doesn't use
	 * dictionary
	 * 
	 * The map contains pairs of item sets with their counts
	 */
	private HashMap<ItemSet, Integer> allSets = null;
	/**
	 * The dictionary object to be used when merging local dictionaries
	 * collected by mappers
	 */
	private SetDictionary dict = null;
	/**
	 * Minimum frequency of an item set to be identified as frequent
	 */
	private int minCount = 0;
	/**
	 * Number of cases/transactions processed by all mappers
	 */
	private int nTransactions = 0;
	/**
	 * Number of cases/transactions excluded due to missing values in data set
	 * processed by all mappers
	 */
	private int nExcluded = 0;
	/**
	 * Number of cases/transactions excluded due to weight values in data set
	 * processed by all mappers
	 */
	private int nWExcluded = 0;
	/**
	 * Number of cases/transactions valid for analysis processed by all mappers
	 */
	private int nValid = 0;
	/**
	 * Minimal support parameter specified by user
	 */
	private double minSupport = 0.8;
	/**
	 * Current processing level (size of the item sets)
	 */
	private int level = 0;
	/**
	 * Settings block specified by user
	 */
	private AprioriSettings settings = null;
	/**
	 * Item set of pre-assigned codes to be used as superset for items used for
	 * antecedents in association rules
	 */
	private ItemSet antSuperset = null;
	/**
	 * Item set of pre-assigned codes to be used as superset for items used for
	 * consequent in association rules
	 */
	private ItemSet conSuperset = null;

	/**
	 * Constructor
	 */
	public ARReducer() {
	}

	/**
	 * Initialization method
	 * 
	 * @param parameters
	 *            used to obtain settings block for algorithm
	 */
	public void initReducer(Parameters parameters, VarList list,
			DataInput sharedData) {
		// The shared data is an ARReducerState. Whether it carries a dictionary decides which
		// merge mode this reducer uses.
		ARReducerState state = new ARReducerState();
		try {
			state.readObject(sharedData);
		} catch (IOException e) {
			throw new ACException(ACMessages.SERIALIZATION_ERROR);
		}
		dict = state.getDictionary();
		level = state.getLevel();
		antSuperset = state.getAntSuperset();
		conSuperset = state.getConSuperset();
		settings = new AprioriSettings();
		ParametersParser paramParser = new ParametersParser();
		paramParser.parse(parameters, settings);
		// A value of 1 or below is taken as a fraction already. For example, 20 becomes 0.2, 1
		// stays 1, and values above 100 are left unchanged.
		minSupport = settings.getMinRuleSupport();
		// support given as a percentage of cases is converted to a fraction
		if (minSupport > 1 && minSupport <= 100) {
			minSupport *= 0.01;
		}
		// A dictionary in the shared state selects dictionary mode. Without one, counts are summed
		// in allSets instead.
		if (dict != null) {
			hasDictionary = true;
		} else {
			allSets = new HashMap<ItemSet, Integer>();
		}
	}

	/**
	 * Merges mapper results
	 * 
	 * @param iterator
	 *            with mapper results
	 */
	public void mergeMapperResults(RecordIterator iterator) {
		while (iterator.hasNext()) {
			Record record = iterator.next();
			DataVal dataVal = record.getField(0);
			// Records whose first field is not opaque are skipped, and their counts are not added
			// to the totals.
			if (dataVal.getDataType() != DataVal.DataType.OPAQUE)
				continue;
			ByteBuffer byteBuff = ((OpaqueVal) dataVal).getVal();
			DataInput dataInput = new DataInputStream(new ByteArrayInputStream(
					byteBuff.array()));
			ARMapperResult mapRes = new ARMapperResult();
			try {
				mapRes.readObject(dataInput);
			} catch (IOException e) {
				throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
			}
			if (hasDictionary) { // merge dictionaries
				List<Tuple2<ItemSet, Integer>> list = mapRes.getSetList();
				if (list != null) {
					Iterator<Tuple2<ItemSet, Integer>> it = list.iterator();
					while (it.hasNext()) {
						Tuple2<ItemSet, Integer> pair = it.next();
						ItemSet set = pair.first;
						int count = pair.second.intValue();
						// A null counter means the set is not in the dictionary yet. It is then
						// added with this mapper's count as its starting count.
						SetCounter counter = dict.incrementCount(set, count);
						if (counter == null) { // no such item set yet in
												// dictionary
							SetDescriptor desc = new SetDescriptor();
							desc.setCount(count);
							try {
								dict.addSet(set, desc);
							} catch (DictionaryFailure e) {
								throw new ACException(e, ACMessages.INTERNAL_ERROR);
							}
						}
					}
				}
			} else { // merge hash maps
				List<Tuple2<ItemSet, Integer>> list = mapRes.getSetList();
				if (list != null) {
					Iterator<Tuple2<ItemSet, Integer>> it = list.iterator();
					while (it.hasNext()) {
						Tuple2<ItemSet, Integer> pair = it.next();
						ItemSet set = pair.first;
						// Counts for equal item sets from different mappers are summed. For
						// example, 3 and 5 give 8. Matching relies on ItemSet equality and hashing
						// as map keys.
						Integer oldCount = allSets.get(set);
						if (oldCount == null) {
							allSets.put(set, pair.second);
						} else {
							allSets.put(set, new Integer(oldCount.intValue()
									+ pair.second.intValue()));
						}
					}
				}
			}
			// The totals are accumulated for every opaque record, whether or not it carries any
			// item sets.
			nTransactions += mapRes.getTransCount();
			nValid += mapRes.getValidCases();
			nExcluded += mapRes.getExcludedUW();
			nWExcluded += mapRes.getExcludedW();
		}
	}

	/**
	 * Returns reducer results
	 * 
	 * @return mapping from group key to corresponding group's results stored as
	 *         a collection of ACSerializable objects
	 * @see com.qualara.ac.acmapreduce.Reducer#getReduceResults()
	 */
	public Map<String, ACSerializable> getReduceResults() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("[star arreducer] getReduceResults() Enter");
		}
		// The cast truncates toward zero. 1000 transactions at 0.05 give 50, while 999 give 49.95
		// and so 49. The threshold is based on all transactions, not on valid cases.
		minCount = (int) (nTransactions * minSupport);
		List<Tuple2<ItemSet, Integer>> resList = new ArrayList<Tuple2<ItemSet, Integer>>();

		Vector<AssociationRule> rules = null;
		if (hasDictionary) {
			try {
				// The dictionary is pruned at the current level with minCount before the lattice
				// is built and rules are generated.
				dict.reduceDictionary(level, minCount);
			} catch (DictionaryFailure e) {
				throw new ACException(ACMessages.INTERNAL_ERROR);
			}
			// Empty-antecedent rules are allowed only when the setting flag is on, which lowers
			// the minimum antecedent length to 0.
			int antMinLen = settings.getFlagOfEmptyAntecedentRule() ? 0 : 1; 
			// check for correct accumulation of dictionary
			if ((dict.countSetsOfSize(level) > 0) || (level == 2 && antMinLen == 0)) {
				double minConf = settings.getMinConfidence();
				// This local variable shadows the field and holds its value, with the percentage
				// conversion applied in initReducer.
				double minSupport = this.minSupport;
				double minLift = settings.getMinLift();
				int antMaxLen = settings.getMaxAntItemNum();
				int conMaxLen = settings.getMaxConsItemNum();
				double minAntSupport = settings.getMinAntSupport();
				int maxNRules = settings.getMaxNRules();
				dict.buildLattice();
				if (level == 2 && antMinLen == 0) {
					// Level 2 with empty antecedents allowed takes the special path. That path is
					// called with minCount-independent limits and with maxNRules, which is also
					// enforced again below.
					rules = dict.getRulesSpecial(minConf, 1,
							minSupport, 1, minLift, "C", null, antSuperset,
							antMinLen, antMaxLen, minAntSupport, null,
							conSuperset, 1, conMaxLen, maxNRules, false);
				} else {
					rules = dict.getRulesAtLevel(level, minConf, minSupport,
							minLift, null, antSuperset, antMinLen, antMaxLen, minAntSupport, 
							null, conSuperset, 1, conMaxLen);
				}
			}
			// The item sets of the current level are returned in every case, whether or not any
			// rules were built.
			Set<ItemSet> sets = dict.listSetsOfSize(level);
			Iterator<ItemSet> it = sets.iterator();
			while (it.hasNext()) {
				ItemSet set = it.next();
				int count = dict.getCount(set);
				Integer iCount = new Integer(count);
				resList.add(new Tuple2<ItemSet, Integer>(set, iCount));
			}
		} else {
			Set<Map.Entry<ItemSet, Integer>> setOfAll = allSets.entrySet();
			Iterator<Map.Entry<ItemSet, Integer>> itAll = setOfAll.iterator();
			while (itAll.hasNext()) {
				Map.Entry<ItemSet, Integer> pair = itAll.next();
				// In hash map mode the threshold is applied only here. A count equal to minCount
				// is kept.
				if (pair.getValue() >= minCount) {
					resList.add(new Tuple2<ItemSet, Integer>(pair.getKey(), pair
							.getValue()));
				}
			}
		}
		ARReducerResult res = new ARReducerResult();
		res.setSetList(resList);
		res.setTransCount(nTransactions);
		res.setExcludedUW(nExcluded);
		res.setExcludedW(nWExcluded);
		res.setValidCases(nValid);
		if (rules != null && !rules.isEmpty()) {
			// Rules are sorted and cut to the limit by the chosen criterion only when there are
			// more than the limit. Otherwise they keep the order they came in.
			if (rules.size() > settings.getMaxNRules()) {
				rules = SetDictionary.sortAndFilterRules(rules, settings.getRuleCriterion(), 
						settings.getMaxNRules());
			}
			res.setRuleList(rules);
		}

		Map<String, ACSerializable> resMap = new TreeMap<String, ACSerializable>();
		// The single result is stored under the empty key.
		resMap.put("", res);
		if (log.isDebugEnabled()) {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("[star arreducer] key: ");
			}
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("[star arreducer] value: ");
			}
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("[star arreducer] number of frequent itemsets:"
						+ res.getSetList().size());
			}
			if (res.getRuleList() != null) {
				if (log.isEnabledFor(Level.DEBUG)) {
					log.debug("[star arreducer] number of rules:"
							+ res.getRuleList().size());
				}
			}
		}
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("[star arreducer] getReduceResults() Exit");
		}
		return resMap;
	}
}
