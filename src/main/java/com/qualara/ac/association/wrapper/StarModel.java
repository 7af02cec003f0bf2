package com.qualara.ac.association.wrapper;

import com.qualara.ac.acbase.IIPair;
import com.qualara.ac.acbase.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.association.algorithms.apriori.CandidateItemSetHelper;
import com.qualara.ac.association.datasources.ARTransactionHelper;
import com.qualara.ac.association.dictionary.AssociationRule;
import com.qualara.ac.association.dictionary.DictionaryFailure;
import com.qualara.ac.association.dictionary.ItemSet;
import com.qualara.ac.association.dictionary.SetCounter;
import com.qualara.ac.association.dictionary.SetDescriptor;
import com.qualara.ac.association.dictionary.SetDictionary;
import com.qualara.ac.association.mapreduce.ARReducerState;
import com.qualara.ac.association.output.OutputStats;
import com.qualara.ac.association.output.RuleStats;
import com.qualara.ac.association.settings.AprioriSettings;
import com.qualara.ac.association.settings.AssociationAlgorithmSettings;
import com.qualara.ac.association.settings.Taxonomy;
import com.qualara.ac.star.i18n.Messages;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;
import com.qualara.utilities.collections.Props;
import com.qualara.utilities.graph.PropertyGraph;
import com.qualara.utilities.i18n.LocMsgId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The StarModel class is the new model for mining association rules.
 * It has a dictionary from which sets and (xy) counts are retrieved
 * and rules generated and output
 * 
 */
public class StarModel {

	public String copyright() {
		return ("Copyright IBM Corp. 2011");
	}

	// log4j facility
	private static final Logger log = Logger.getLogger(StarModel.class);

	
	// the settings 
	private AprioriSettings settings = null;
	// the variable metadata
	private VarList varList = null;

	// the main dictionary
	private SetDictionary dictionary = null;

	// current level to mine
	private int level = 0;
	// current max rule size
	private int maxRuleSize = 6;
	
	// number of transaction (with weights)
	private int nTransactions = 0;
	
	// rules to display
	private Vector<AssociationRule> rules = null;
	// support/confidence rules to display
	private Vector<AssociationRule> simpleRules = null;
	// transaction helper
	private ARTransactionHelper th = null;
	// candidate itemsets for next level mining
	private HashSet<ItemSet> candidateItemSets = null;
	
	// statistics computed from the rules in the model
	private OutputStats outputStats = null;
		
	// has the model computed the rules?
	private boolean gotRules = false; //boolean to check if already mines rules

	// Taxonomy
	private Taxonomy<Integer> taxonomy = null;

	// easier to export taxonomy
	private Map<IIPair,Map<DataVal,DataVal>> taxonomy4Export = null;
	
	// number of unusual rules to return
	private int nUnusual = 10;
	
	
	/**
	 * Public constructor takes the settings, variable list and the warnings message set to report
	 *  back to the UI
	 * @param sett Settings to use for the mining
	 * @param varL Variable metadata
	 * @param warningMessages Messages to be passed to the UI
	 */
	public StarModel(AprioriSettings sett, VarList varL, HashSet<LocMsgId> warningMessages) {

		settings = sett;
		varList = varL;
		
		maxRuleSize = settings.getMaxLengthSet();
		dictionary = new SetDictionary(maxRuleSize, settings.getDictSettings(), false);
		outputStats = new OutputStats(sett);

		th = new ARTransactionHelper(varList, settings, warningMessages);
		
	}

	/**
	 * Walks the graph breadth-first from its roots. Every item of a parent vertex is linked to the
	 * union of the items of all its children. Only children of parents with at least one known
	 * item are visited further.
	 */
	public void createTaxonomy(PropertyGraph graph) {
		
		if(log.isEnabledFor(Level.DEBUG)) {
			log.debug("Begin StarModel.createTaxonomy\n");
		}
		
		if(log.isDebugEnabled()) {
			if(log.isEnabledFor(Level.DEBUG)) {
				// no need for vertexCount() if not watching
				log.debug("Graph has " + graph.getVertexCount() + " vertices\n");
			}
		}
		
		// clear the taxonomy
		taxonomy = new Taxonomy<Integer>();
		taxonomy4Export = new HashMap<IIPair, Map<DataVal, DataVal>>();

		// first find the roots
		Iterable<Props> roots = graph.getAllRoots();

		// now we work our way down the graph
		Iterable<Props> thisLevel = roots;
		List<Props> nextLevel = new ArrayList<Props>();

		// Runs until a level yields no children. A vertex reached from two parents is queued
		// twice, and the repeat adds nothing new to the sets and maps.
		for(; thisLevel.iterator().hasNext();) {

			for(Props prop : thisLevel) {
				// get the parent's items
				Set<Integer> items = getItemsFromProps(prop);
				if(!items.isEmpty()) {

					Iterable<Props> children = graph.getOutgoingVertices(prop);
					if(children == null || !children.iterator().hasNext() ) {
						// if no children then continue
						continue;
					}

					Set<Integer> childItems = new TreeSet<Integer>();

					for(Props aChild : children) {
						nextLevel.add(aChild);
						childItems.addAll(getItemsFromProps(aChild));
					}
					
					for( Integer parent : items) {
						// get the var index
						int parentVar = th.findVarIndex(parent);
						DataVal parentVal = th.getDataVal(parent, parentVar);

						for( Integer child : childItems) {
							taxonomy.addRelationship(child, parent);

							// export structure made by mapping var to var and then child to parent
							int childVar = th.findVarIndex(child);
							DataVal childVal = th.getDataVal(child, childVar);
							IIPair pair = new IIPair(childVar, parentVar);

							// The export map is keyed by (child variable, parent variable). Within
							// it each child value maps to a single parent value, so a later parent
							// overwrites an earlier one for the same child value.
							Map<DataVal,DataVal> theMap = taxonomy4Export.get(pair);
							if(theMap == null) {
								theMap = new HashMap<DataVal, DataVal>();

								taxonomy4Export.put(pair, theMap);
							}

							theMap.put(childVal, parentVal);
						}
					}

				}
			}

			// on to the next level
			thisLevel = nextLevel;
			nextLevel = new ArrayList<Props>();
		}

		// Ancestors are built once, after every direct relationship has been added.
		taxonomy.buildAncestors();

	}

	/**
	 * Each key of the props is a category and its values are variable names. Pairs that do not
	 * resolve to an item (-1) are skipped, so the result may be empty.
	 */
	private Set<Integer> getItemsFromProps(Props prop) {

		Set<Integer> result = new TreeSet<Integer>();
		for(Iterator<String> it = prop.iterator(); it.hasNext();) {
			String categ = it.next();

			Collection<String> vars = prop.getValues(categ);

			for(String varName : vars) {
				int item = th.findTheItem(varName, categ);

				if(item != -1) {
					result.add(Integer.valueOf(item));
				}
			}
		}

		return result;

	}


	/**
	 * getFreqItemsets returns the previously computed itemsets
	 * @return the itemsets of the current level's size
	 */
	public HashSet<ItemSet> getFreqItemsetsFromLastLevel()
	{
		
		if(log.isEnabledFor(Level.DEBUG)) {
			log.debug("[star] StarModel.getFreqItemsetsFromLastLevel begin\n");
		}
		
		Set<ItemSet> sets = dictionary.listSetsOfSize(level);

		// Copied into a new set so callers can change it without changing the set the dictionary
		// returned.
		HashSet<ItemSet> result = new HashSet<ItemSet>();

		for(ItemSet aSet : sets) {
			result.add(aSet);
		}

		if(log.isDebugEnabled()) {
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("[star] Number of itemsets found = " + result.size());
			}
		}
		
		return(result);
	}

	
	/**
	 * returns the frequent itemsets handled by the model
	 * 
	 * @return dictionary that holds the frequent itemsets and their counts
	 */
	public SetDictionary getDictionary() {
		return(dictionary);
	}

	
	/**
	 * Increment the level at which to mine. We go from 1 to n.
	 * The initial null set is always set and we do not mine this level
	 */
	public void startNextLevel() {

		// increment level
		level++;
	}

	
	/**
	 * Add set information from a map reduce levels run
	 * @param sets List of itemset and count pairs from the run
	 * @return number of sets added to the dictionary
	 */
	public int addReducerResult(List<Tuple2<ItemSet,Integer>> sets) {

		if(log.isEnabledFor(Level.DEBUG)) {
			log.debug("[star] StarModel.addReducerResult begin\n");
		}
		
		// Each pair is an itemset with its count. The return value counts only the sets added, and
		// a null or empty list adds none.
		int result = 0;
		if(sets != null && !sets.isEmpty()) {
			for(Tuple2<ItemSet,Integer> pair : sets) {
				// create and set descriptor
				SetCounter counter = new SetDescriptor();
				counter.setCount(pair.second.intValue());

				// add to dictionary
				try {
					dictionary.addSet(pair.first,counter);
					result++;
				} catch (DictionaryFailure e) {
					// this should never happen
					throw new ACException(ACMessages.INTERNAL_ERROR, 
							new Object[] { });
				}
			}
		}
		
		return(result);
	}

	
	/**
	 * Add rules into the model. 
	 * The measures of each rule are computed from the dictionary counts
	 * before the rules are added to the output list
	 * @param theRules
	 */
	public int addRules(Vector<AssociationRule> theRules) {

		for(AssociationRule rule : theRules) {
			
			ItemSet antecedent = rule.getAntecedent();
			ItemSet consequent = rule.getConsequent();
			
			int antCount = dictionary.getCount(antecedent);
			int consCount = dictionary.getCount(consequent);
			// The rule count is support times transactions, rounded half up. For example, support
			// 0.1236 over 1000 transactions gives 123.6 + 0.5, cast to 124. nTransactions must be
			// set beforehand, or every count is 0.
			int ruleCount = (int)(rule.getSupport() * nTransactions + 0.5);
			
			rule.computeAllMeasures(antCount, consCount, ruleCount, nTransactions);
		}

		if(rules == null) {
			// The first vector passed becomes the model's own list, so later additions also show
			// in the caller's vector.
			rules = theRules;
		}
		else {
			rules.addAll(theRules);
		}

		return(theRules.size());
	}

	
	/**
	 * Filter the rules on the model if a lot are available
	 */
	public void SelectTopRules() {
		// Only trims when more than 200000 rules are held; below that, getRules does the sort and
		// cut.
		if (rules != null && rules.size() > 200000) {
			AssociationAlgorithmSettings.RuleCriterion ruleCrit = settings.getRuleCriterion();
		
			int maxNumRules = settings.getMaxNRules();
			rules = SetDictionary.sortAndFilterRules(rules, ruleCrit, maxNumRules);
		}
	}
	
	/**
	 * Add any simple rules to be added into the model output
	 * @param theRules The rules computed from support/confidence statistics
	 * @return a count of the newly added rules
	 */
	public int addSimpleRules(Vector<AssociationRule> theRules) {

		if(simpleRules == null) {
			// As with rules, the first vector passed is kept itself and later ones are appended to
			// it.
			simpleRules = theRules;
		}
		else {
			simpleRules.addAll(theRules);
		}

		return(theRules.size());
	}


	/**
	 * Set the number of transactions to mine.
	 * This value is also used as the support
	 * for the empty set
	 * @param nTrans
	 */
	public void setNTransactions(int nTrans) {
		// Stores the empty itemset with the full transaction count. setCaseCounts relies on this
		// method also writing the frequency weight, and then overwrites that weight.
		nTransactions = nTrans;
		// the empty set support
		ItemSet empty = new ItemSet();
		SetCounter counter = new SetDescriptor();
		counter.setCount(nTrans);
		
		// add to dictionary
		try {
			dictionary.addSet(empty, counter);
		} catch (DictionaryFailure e) {
			// this should never happen
			throw new ACException(ACMessages.INTERNAL_ERROR, 
								  new Object[] { });
		}

		// the stats count for frequency weight
		outputStats.setTotalFreqWeight(nTrans);
	}

	
	/**
	 * How many transactions will be considered?
	 * @return Actual number used to build the dictionary
	 */
	public int getNTransactions() {
		return(nTransactions);
	}
	
	
	/**
	 * Set some model counts that do not have to match
	 * given that we ignore missing values in the counts
	 * @param nValid Count of all valid cases
	 * @param nWValid Count of all valid cases with the weight field accounted for
	 * @param nExcluded Count of all excluded cases
	 * @param nWExcluded Count of all excluded cases with the weight field accounted for
	 */
	public void setCaseCounts(int nValid, int nWValid, int nExcluded, int nWExcluded) {
		// just push all of the counts
		outputStats.setExcludedCasesCount(nExcluded);
		outputStats.setExcludedWCases(nWExcluded);
		outputStats.setNValidCases(nValid);
		// this one is interesting. It is actually the number that went into 
		// the invocation
		setNTransactions(nWValid);
		// The unweighted total is valid plus excluded cases.
		outputStats.setTotalCases(nValid + nExcluded);
		// This must come after setNTransactions, which writes the valid weight alone as the total.
		// Here the excluded weight is added, so 900 valid plus 100 excluded gives 1000.
		outputStats.setTotalFreqWeight(nTransactions + nWExcluded);
	}
	
	
	/**
	 * Does the model need more processing?
	 * We still need to process when we are
	 * below the max processing level and
	 * we have enough sets at current level
	 * not to generate a change more
	 * @return boolean to signify whether we need to go on
	 */
	public boolean needNextLevel() {
		boolean result = true;
		if(level >= maxRuleSize) {
			result = false;
		} else {
			// make sure there are enough sets left to generate a changeover
			int count = dictionary.countSetsOfSize(level);
			// A set of size level+1 has level+1 subsets of size level, and all of them must be
			// frequent. So with fewer than level+1 sets at this level no larger set can form; for
			// example, two frequent pairs cannot make a triple.
			if(count < (level+1)) {
				result = false;
			}
		}
		if (result) {
			long startTime = System.currentTimeMillis();
			
			// Candidates are built only from level 2 onward and only when the flag is set.
			// Otherwise candidateItemSets keeps whatever an earlier call left. With a taxonomy,
			// the taxonomy-aware pair builder replaces the level-based one.
			if (level >1 && settings.getFlagOfUseCandidateItemSets()) {
				if (taxonomy == null) {
					candidateItemSets = CandidateItemSetHelper.getCandidateItemSetNextLevel(dictionary, level);
				} else {
					candidateItemSets = CandidateItemSetHelper.getCandidatePairsWithTaxonomy(dictionary, taxonomy);
				}

				if(log.isDebugEnabled()) {
						long endTime = System.currentTimeMillis();
						if(log.isEnabledFor(Level.DEBUG)) {
							log.debug("[star starmodel] needNextLevel() -- get number of candidate itemsets: " + candidateItemSets.size());
						}
						if(log.isEnabledFor(Level.DEBUG)) {
							log.debug("[star starmodel] needNextLevel() -- get candidate itemsets with time: " + (endTime - startTime) + "ms");
						}
				}
				
				// An empty candidate set ends mining even when the counts above allowed another
				// level.
				result = candidateItemSets.size() > 0;
				
				// An oversized candidate set aborts the run with an exception instead of returning
				// a result.
				if (candidateItemSets.size()> settings.getMaxCandidatesNum()) {
					throw new ACException(Messages.MININGTERMINAGE_TOOMANYCANDIDATES, new Object[] { });
				}
			}
			
		}

		if(log.isDebugEnabled()) {
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("[star starmodel] needNextLevel() -- needNextLevel returned " + result + " at level " + level + "\n");
			}
		}
		
		return(result);
	}

	
	/**
	 * Process the dictionary to emerge the list of rules.
	 * The rules are computed only once; later calls return the same list.
	 * 
	 * @return A list of rules to be displayed
	 */
	public Vector<AssociationRule> getRules() {
		
		if(log.isEnabledFor(Level.DEBUG)) {
			log.debug("[star] StarModel.getRules() Enter");
		}
		
		// Once computed, the same list is returned. Simple rules are not merged a second time, and
		// rules added later are not reflected in the stats.
		if(gotRules) { //if mines rules already, directly return
			if(log.isDebugEnabled()) {
				if(log.isEnabledFor(Level.DEBUG)) {
					log.debug("[star director] Number of rules mined out by reducer is: " + rules.size());
				}
			}		
			
			return rules;
		}
		
	    // When addRules has already supplied rules, the dictionary mining below is skipped, but
	    // the simple-rule merge, sort, cap and stats still apply.
	    int maxNumRules = settings.getMaxNRules();
  		AssociationAlgorithmSettings.RuleCriterion ruleCrit = null;
		ruleCrit = settings.getRuleCriterion();
		
		// some rules may already be computed in the reducers
		// if flag of mining rules in reducer is set
		if(rules == null) {			
			// mine the rules
			// step one is to set up screening parameters
			// the screening parameters are put though getRules()
			// with a goal to create the answer
			 //now set the settings used to filter the table results
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("[star] StarModel.getRules() ----- mine rules in server");
			}
			
			double minConf = settings.getMinConfidence();
		    double minSupport = settings.getMinRuleSupport();
		    double minLift = settings.getMinLift();
		    
		    // Antecedents may be empty only when the flag allows it. Consequents always need at
		    // least one item, which is the 1 passed below.
		    boolean flagAllowEmpAnte = settings.getFlagOfEmptyAntecedentRule();
		    int antMinLen = 1;
		    if (flagAllowEmpAnte) {
		    	antMinLen = 0;
		    }
		    int antMaxLen = settings.getMaxAntItemNum();
		    int conMaxLen = settings.getMaxConsItemNum();
		    
		    
			// The lattice must be built before getRulesSpecial reads the dictionary. The branch
			// exists only to time that build for logging.
			if(log.isDebugEnabled()) {
				long startT = System.currentTimeMillis();

				dictionary.buildLattice();

				long endT = System.currentTimeMillis();
				long eTime = endT - startT;
				
				if(log.isEnabledFor(Level.DEBUG)) {
					log.debug("[star] StarModel.getRules() ----- build lattice time: " + eTime + " ms");
				}
			} else {
				dictionary.buildLattice();
			}

	
			// generate super set and given by user to limit candadate
			ItemSet antSuper = generateAntSuperset();
			// Either superset is null when no output (or, for consequents, no input) fields are
			// set.
			ItemSet conSuper = generateConsSuperset();
			
			double minAntSupport = settings.getMinAntSupport();
			
			long ruleMiningStartTime = System.currentTimeMillis();
						
			// get the rules
			rules = dictionary.getRulesSpecial(minConf,
										1.0, 
										minSupport, 
										1.0, 
										minLift, 
										"",
										new ItemSet(), 
										antSuper,
										antMinLen, 
										antMaxLen,
										minAntSupport, 
										new ItemSet(), 
										conSuper, 
										1, 
										conMaxLen, 
										maxNumRules, 
										false);
			
			

			if(log.isDebugEnabled()) {
				long ruleMiningEndTime = System.currentTimeMillis();
				
				long ruleMiningExecutionTime = ruleMiningEndTime - ruleMiningStartTime;
				
				if(log.isEnabledFor(Level.DEBUG)) {
					log.debug("[star] StarModel.getRules() ----- Mining rule execution time: " + ruleMiningExecutionTime + " ms");
				}
				
				if(log.isEnabledFor(Level.DEBUG)) {
					log.debug("[star director] Number of rules mined out is: " + rules.size());
				}
				
			}

			
		} 
	    	    
		// add simple rules to the rules output.
		// we do this regardless of RuleCriterion setting (support/confidence or lift)
		if(simpleRules != null)
			rules.addAll(simpleRules);
		
		// rules return unsorted, need sort based on RuleCriterion and select maxNumRules
		{
			// Sorting comes after the simple rules are merged, so they compete for the maxNumRules
			// slots on the same criterion.
			long s = System.currentTimeMillis();
			rules = SetDictionary.sortAndFilterRules(rules, ruleCrit, maxNumRules);
			if(log.isDebugEnabled()) {
				long e = System.currentTimeMillis();
				long t = e-s;
				if(log.isEnabledFor(Level.DEBUG)) {
					log.debug("sort and filter using time: " +t + "ms");
				}
			}
		}
  
		// compute some statics about the rules for reporting purposes
		computeRuleStats();
		
		gotRules = true;  //to mark it has got and will not compute again.
		
		if(log.isEnabledFor(Level.DEBUG)) {
			log.debug("[star] StarModel.getRules() Exit");
		}
		
		return(rules);
	}

	public Taxonomy<Integer> getTaxonomy() {
		return taxonomy;
	}

	public Map<IIPair, Map<DataVal, DataVal>> getTaxonomy4Export() {
		return taxonomy4Export;
	}

	
	/**
	 * Compute some stats to report on the rules
	 */
	private void computeRuleStats() {
		
		// Runs once per model from getRules, after the final sort. Rule ids therefore follow the
		// sorted order, starting at 1.
		RuleStats rStats = new RuleStats();
		rStats.setNRules(rules.size());
		HashMap<Integer, IIPair> itemCounts = rStats.getItemCountsInRules();
		HashMap<Integer, IIPair> varCounts = rStats.getVarCountsInRules();
		HashSet<Integer> variables = new HashSet<Integer>();
		
		// we need to accumulate and compare some relevent measures
		// we will find bounds on the range as well as documenting the min/max rules
		double minSup = 2.0;
		double maxSup = -1.0;
		double meanSup = 0.0;
		double stdDevSup = MissingValue.getMissing();
		double secMomentSup = 0.0;
		
		double minConf = 2.0;
		double maxConf = -1.0;
		double meanConf = 0.0;
		double stdDevConf = MissingValue.getMissing();
		double secMomentConf = 0.0;
		
		double minAntSup = 2.0;
		double maxAntSup = -1.0;
		double meanAntSup = 0.0;
		double stdDevAntSup = MissingValue.getMissing();
		double secMomentAntSup = 0.0;

		// Lift and deployability start their minimum at Double.MAX_VALUE, so any finite value
		// replaces it.
		double minLift = Double.MAX_VALUE;
		double maxLift = -1.0;
		double meanLift = 0.0;
		double stdDevLift = MissingValue.getMissing();
		double secMomentLift = 0.0;
		
		double minDepl = Double.MAX_VALUE;
		double maxDepl = -1.0;
		double meanDepl = 0.0;
		double stdDevDepl = MissingValue.getMissing();
		double secMomentDepl = 0.0;
		
		if (th == null) {
			th = new ARTransactionHelper(varList, settings);
		}
		
		int ruleInd = 0;
		double sup;
		double nu;
		// Mean and spread of each measure are built in one pass. With k rules seen so far, nu is
		// the step (x - mean)/(k+1) that moves the running mean, and k*(k+1)*nu*nu equals (x - old
		// mean)*(x - new mean), which adds to the running sum of squared deviations.
		for(AssociationRule rule : rules) {
			
			// set the ID of the rule
			rule.setId(ruleInd+1);
  		
  		// document min and max
  		sup = rule.getSupport();
  		if(sup > maxSup)
  			maxSup = sup;
  		if(sup < minSup)
  			minSup = sup;
  		// compute stdDev for support
  		nu = 1.0/(ruleInd+1)*(sup-meanSup);
  		meanSup += nu;
  		// Worked example for supports 0.2 then 0.4: after the first rule the mean is 0.2 and the
  		// sum is 0. The second rule gives nu 0.1, mean 0.3 and sum 0.02, so the sample deviation
  		// is sqrt(0.02/1), about 0.141.
  		secMomentSup += ruleInd*(ruleInd+1)*nu*nu;
  		
  		// antecedent support
  		sup = rule.getAntSupport();
  		if(sup > maxAntSup)
  			maxAntSup = sup;
  		if(sup < minAntSup)
  			minAntSup = sup;
  		// compute stdDev for ante support
  		nu = 1.0/(ruleInd+1)*(sup-meanAntSup);
  		meanAntSup += nu;
  		secMomentAntSup += (ruleInd+1)*ruleInd*nu*nu;

  		// check rule for confidence
  		double conf = rule.getConfidence();
  		if(conf > maxConf)
  			maxConf = conf;
  		if(conf < minConf)
  			minConf = conf;
  		// compute stdDev for confidence
  		nu = 1.0/(ruleInd+1)*(conf-meanConf);
  		meanConf += nu;
  		secMomentConf += (ruleInd+1)*ruleInd*nu*nu;
  

  		// check rule for lift
  		double lift = rule.getLift();
  		if(lift > maxLift)
  			maxLift = lift;
  		if(lift < minLift)
  			minLift = lift;
  		// compute stdDev for lift    		
      nu = 1.0/(ruleInd+1)*(lift-meanLift);
      meanLift += nu;
      secMomentLift += (ruleInd+1)*ruleInd*nu*nu;
      
      // check rule for deployability
      double depl = rule.getDeployability();
  		if(depl > maxDepl)
  			maxDepl = depl;
  		if(depl < minDepl)
  			minDepl = depl;
  		// compute stdDev for deployability    		
      nu = 1.0/(ruleInd+1)*(depl-meanDepl);
      meanDepl += nu;
      secMomentDepl += (ruleInd+1)*ruleInd*nu*nu;
      
  		// check which variables are using in rule and count the numbers for them 
  		countItemsNFields(rule, itemCounts, varCounts, variables);  			
      
  		//next rule
  		ruleInd++;
  	}
		
		rStats.setMaxAntSupport(maxAntSup);
		rStats.setMinAntSupport(minAntSup);
		rStats.setMeanAntSupport(meanAntSup);
		
		rStats.setMaxRuleSupport(maxSup);
		rStats.setMinRuleSupport(minSup);
		rStats.setMeanRuleSupport(meanSup);

		rStats.setMaxConfidence(maxConf);
		rStats.setMinConfidence(minConf);
		rStats.setMeanConfidence(meanConf);
		
		rStats.setMaxLift(maxLift);
		rStats.setMinLift(minLift);
		rStats.setMeanLift(meanLift);
		
		rStats.setMaxDeployability(maxDepl);
		rStats.setMinDeployability(minDepl);
		rStats.setMeanDepl(meanDepl);
		
		outputStats.setRuleStats(rStats);
		outputStats.setRules(rules);
		outputStats.setNTransactions(nTransactions);

		// need to set the item support
		findItemSupport(itemCounts.keySet());
				
		// Compute Standard Deviations
		//to add protection to make sure std Dev is not 0
		if(ruleInd > 1) { //with more than 1 rules in rules
			// The sample deviation divides by n-1, so it needs at least two rules. With zero or
			// one rule every deviation is 0. The sums only grow by non-negative terms, so tmp is
			// never below 0.
			double tmp = secMomentSup/(ruleInd-1.0);
			
			stdDevSup = tmp > 0.0 ? Math.sqrt(tmp) : 0.0;

			tmp = secMomentAntSup/(ruleInd-1.0);
			stdDevAntSup = tmp > 0.0 ? Math.sqrt(tmp) : 0.0;

			tmp = secMomentConf/(ruleInd-1.0);
			stdDevConf  = tmp > 0.0 ? Math.sqrt(tmp) : 0.0;

			tmp = secMomentLift/(ruleInd-1.0);
			stdDevLift = tmp > 0.0 ? Math.sqrt(tmp) : 0.0;

			tmp = secMomentDepl/(ruleInd-1.0);
			stdDevDepl = tmp > 0.0 ? Math.sqrt(tmp) : 0.0;
		}
		else {
			stdDevSup = 0.0;
			stdDevAntSup = 0.0;
			stdDevConf = 0.0;
			stdDevLift = 0.0;
			stdDevDepl = 0.0;
		}
		
		rStats.setStdDevAntSupport(stdDevAntSup);
		rStats.setStdDevRuleSupport(stdDevSup);
		rStats.setStdDevConfidence(stdDevConf);
		rStats.setStdDevLift(stdDevLift);
		rStats.setStdDevDepl(stdDevDepl);
		
		// nUnusual must be refreshed from settings here, before the loop below, because
		// processRuleMeasure reads the field to cap each list. With 0, the unusual-rule lists are
		// never created or handed to outputStats.
		nUnusual = settings.getMaxUnusualRules();
		
		//if 0, no unusual rules to report
		if (nUnusual ==0) {
			return;
		}
		
		List<AssociationRule> rulesInterestSup = null;
		List<AssociationRule> rulesInterestAntSup = null;
		List<AssociationRule> rulesInterestConf = null;
		List<AssociationRule> rulesInterestLift = null;
		List<AssociationRule> rulesInterestDepl = null;
		List<Double> interestSup = null;
		List<Double> interestAntSup = null;
		List<Double> interestConf = null;
		List<Double> interestLift = null;
		List<Double> interestDepl = null;

		rulesInterestSup = new ArrayList<AssociationRule>();
		interestSup = new ArrayList<Double>();
		outputStats.setRulesSup(rulesInterestSup);
		outputStats.setInterestSup(interestSup);

		rulesInterestAntSup = new ArrayList<AssociationRule>();
		outputStats.setRulesAntSup(rulesInterestAntSup);
		interestAntSup = new ArrayList<Double>();
		outputStats.setInterestAntSup(interestAntSup);

		rulesInterestConf = new ArrayList<AssociationRule>();
		outputStats.setRulesConf(rulesInterestConf);
		interestConf = new ArrayList<Double>();
		outputStats.setInterestConf(interestConf);

		rulesInterestLift = new ArrayList<AssociationRule>();
		outputStats.setRulesLift(rulesInterestLift);
		interestLift = new ArrayList<Double>();
		outputStats.setInterestLift(interestLift);

		rulesInterestDepl = new ArrayList<AssociationRule>();
		outputStats.setRulesDepl(rulesInterestDepl);
		interestDepl = new ArrayList<Double>();
		outputStats.setInterestDepl(interestDepl);
		
		//set upper bounds
		double coef4Unusual = settings.getCoeff4Unusual();
		// Each bound is the mean plus coef4Unusual standard deviations. For example, a mean of
		// 0.3, a deviation of 0.1 and a coefficient of 2 give a bound of 0.5.
		double upperBoundSup = meanSup +  coef4Unusual*stdDevSup;
		double upperBoundAntSup = meanAntSup +  coef4Unusual*stdDevAntSup;
		double upperBoundConf = meanConf +  coef4Unusual*stdDevConf;
		double upperBoundLift = meanLift +  coef4Unusual*stdDevLift;
		double upperBoundDepl = meanDepl +  coef4Unusual*stdDevDepl;


		// Every rule is scored on all five measures, and each list keeps its own top entries.
		// Rules below the bound that entered while a list had room carry negative scores, which
		// are turned into 0 afterwards.
		for(AssociationRule rule : rules) {
  		sup = rule.getSupport();
  		
  		//process rules so that only report a string of maximum rules with high interest
  		processRuleMeasure(sup, rule, upperBoundSup, stdDevSup, rulesInterestSup, interestSup);
  		
  		sup = rule.getAntSupport();
  		processRuleMeasure(sup, rule, upperBoundAntSup, stdDevAntSup, rulesInterestAntSup, interestAntSup);
  		
  		sup = rule.getConfidence();
  		processRuleMeasure(sup, rule, upperBoundConf, stdDevConf, rulesInterestConf, interestConf);

  		sup = rule.getLift();
  		processRuleMeasure(sup, rule, upperBoundLift, stdDevLift, rulesInterestLift, interestLift);

  		sup = rule.getDeployability();
  		processRuleMeasure(sup, rule, upperBoundDepl, stdDevDepl, rulesInterestDepl, interestDepl);

  	}
		
		// revise all negative to 0 in interest measures
		setNegativeTo0(interestSup);
		setNegativeTo0(interestAntSup);
		setNegativeTo0(interestConf);
		setNegativeTo0(interestLift);
		setNegativeTo0(interestDepl);

	}

	//if the interest is negative because of small std deviation relative to the bound
	//set negative values to 0, so that will not introduce bad impression to users.
	private void setNegativeTo0(List<Double> arr) {
		if (arr==null|| arr.isEmpty()) {
			return;
		}
		else {
			for (int i=0; i<arr.size();i++) {
				if (arr.get(i).doubleValue()<0) {
					arr.set(i, 0.0);
				}
			}

		}
		
	}

	//count how many times item appears as ante or cons in the rule, and also to count what fields rule dealing with
	private void countItemsNFields(
			AssociationRule rule,
			HashMap<Integer, IIPair> itemCounts,
			HashMap<Integer, IIPair> varCounts,
			HashSet<Integer> variables) {
		// In each IIPair, first counts appearances in antecedents and second counts appearances in
		// consequents. The variables set is scratch space shared across calls. It is cleared after
		// each side, so a variable is counted once per side of a rule even when several of its
		// items appear there.
		ItemSet ant = rule.getAntecedent();
		
		// A null or empty antecedent adds nothing; the consequent is always processed.
		if (ant!=null && ant.length()>0) {
			int item;
			IIPair pair;
			int[] items = ant.getTheArray();
			for (int i=0; i<items.length; i++) {
				item = items[i];

				pair = itemCounts.get(item);
				if (pair==null) { //not already contained in the map
					itemCounts.put(Integer.valueOf(item), new IIPair(1,0));
				}
				else { //already contains item in the map
					// The pair is updated in place because the map holds this same object.
					pair.first++;
				}
				
				//find the var for the item
				int variable = th.findVarIndex(item);
				variables.add(variable);
			}
			
			IIPair varCnts;
			for (Integer var : variables) {
				varCnts = varCounts.get(var);
				if (varCnts ==null) { //not already contained in the map
					varCounts.put(var,new IIPair(1,0));
				}
				else { //already contains item in the map
					varCnts.first++;
				}
			}
			variables.clear();  //clear set and ready for next part
		}//dealing with ant
		
		int[] items = rule.getConsequent().getTheArray();
		int item;
		IIPair pair;
		for (int i=0; i<items.length; i++) {
			item = items[i];
		
			pair = itemCounts.get(item);
			if (pair==null) { //not already contained in the map
				itemCounts.put(Integer.valueOf(item), new IIPair(0,1));
			}
			else { //already contains item in the map
				pair.second++;
			}
					
			//find the var for the item
			int variable = th.findVarIndex(item);
			variables.add(variable);
		}
		
		IIPair varCnts;
		for (Integer var : variables) {
			varCnts = varCounts.get(var);
			if (varCnts ==null) { //not already contained in the map
				varCounts.put(var,new IIPair(0,1));
			}
			else { //already contains item in the map
				varCnts.second++;
			}
		}
		variables.clear();		
	}


	/**
   * findItemSupport computes the support for each item in the list
   * @param hashSet Items for which the support is required
   */
	private void findItemSupport(Set<Integer> hashSet) {
		
		// put the values in this hash set
		HashMap<Integer, Double> itemSupp = new HashMap<Integer, Double>();
		
		// based on the current position during modeling
		for(Integer theItem : hashSet) {
			// An item's support is its count over all transactions; for example, 250 of 1000 gives
			// 0.25. Only items appearing in some rule are looked up.
			int count = dictionary.getCount(theItem.intValue());
			itemSupp.put(theItem, new Double( ((double)count)/nTransactions));
		}
		
		outputStats.setItemSupport(itemSupp);
		return;
	}


/**
	 * process computed measure and see if it will be interesting enough to be reported
	 * to report only nUnusual of "unusually high" values
	 * 
	 * @param measure	- value of ruleMeasure such as support
	 * @param theRule - the rule associated with the measure value
	 * @param bound - upper bound for the measure
	 * @param stdDev - std deviation for the measure
	 * @param intRules - List of the rules matching the interest measures
	 * @param interestMeasures - List for max values of interest measure to be reported
	 */
	private void processRuleMeasure(double measure, AssociationRule theRule, double bound, 
			double stdDev, List<AssociationRule> intRules, List<Double> interestMeasures) {
		// Interest counts deviations above the bound. With a bound of 0.5 and a deviation of 0.1,
		// a measure of 0.6 scores 1.0 and 0.45 scores -0.5. With zero deviation every rule scores
		// 0.
		double interest = 0.0;
		if (stdDev>0.0)
			interest = (measure - bound)/stdDev;
		
		//for first rule, add to the interestMeasure list
		if (interestMeasures.isEmpty()) {
			interestMeasures.add(Double.valueOf(interest));
			intRules.add(theRule);
			return;
		}
				
		//array less than nUnusual, then just add to list
		if (interestMeasures.size() < nUnusual || interest > interestMeasures.get(interestMeasures.size()-1).doubleValue()) {
			int index = 0;
			//find the spot
			for(Double inter : interestMeasures) {
				// Insert before the first strictly smaller value, so on ties the rule seen earlier
				// keeps the higher place.
				if (inter < interest) {
					break;
				}
				else
					index++;
			}
			interestMeasures.add(index, Double.valueOf(interest));
			intRules.add(index, theRule);
			
			// The insertion can push the list one over nUnusual; dropping the tail removes the
			// lowest interest.
			if (interestMeasures.size() >nUnusual) {
				interestMeasures.remove(interestMeasures.size()-1);
				intRules.remove(intRules.size()-1);
			}
		}
		else {
			return;
		}
	}

	
	/**
	 * return the current level being mined
	 * @return the current level
	 */
	public int getLevel() {
		return(level);
	}
	
	
	/**
	 * return the target level for rule generation
	 * @return the maximum rule size
	 */
	public int getMaxRuleSize() {
		return(maxRuleSize);
	}
	
	
	/**
	 * return a state object needed by reducers to compute more
	 * and create rules on the fly if desired
	 * @return The state object
	 */
	public ARReducerState produceReducerState() {
		
		// The state always targets the next level, level+1. The dictionary and supersets go along
		// only when rules are mined in the reducer.
		ARReducerState state = new ARReducerState();
		
		// if mining rules in reducer then we need to pass the list of frequent itemsets
		// found so far to the reducer level so it can generate the rules
		if(settings.getFlagOfMiningRuleInReducer()) {
			state.setDictionary(dictionary);
			
			// get ante/cons superset, these setting are used to limit
			// generate rules finally, not really limit candidate
			state.setAntSuperset(generateAntSuperset());
			state.setConSuperset(generateConsSuperset());
		}

		// we will next process the itemsets at level+1
		state.setLevel(level+1);
		return state;
	}

	/**
	 * Antecedent items come from the input and both fields, and are gathered only when output
	 * fields exist; otherwise null is returned.
	 */
	public ItemSet generateAntSuperset() {
		
		// given there are output fields, generate ante superset. 
		// Otherwise, no need to generate.
		ArrayList<Integer> outputs = settings.getMetadataSettings().getOutputFields();
		
		if (outputs!=null && !outputs.isEmpty()) {
			ItemSet result = new ItemSet();

			ArrayList<Integer> inputVars = settings.getMetadataSettings().getInputFields();
			ArrayList<Integer> bothVars = settings.getMetadataSettings().getBothFields();
			ArrayList<Integer> allInputs = bothVars;
			
			if (allInputs==null || allInputs.isEmpty()) {  
				allInputs = inputVars;
			}
			else {
				if (inputVars !=null && !inputVars.isEmpty()) {
					// Cloned so that merging the lists does not alter the settings' own list.
					allInputs = (ArrayList<Integer>)bothVars.clone();
					allInputs.addAll(inputVars);
					Collections.sort(allInputs);
				}
			}

			if (th == null) {
				th = new ARTransactionHelper(varList, settings);
			}

			int[] localIndices = th.getLocalIndices();
			int[] offsets = th.getItemOffsets();
			Encoder[] encoders = th.getEncoders();

			for (Integer var : allInputs) {
				// A variable's items occupy a contiguous range starting at its offset; for
				// example, offset 10 with 3 categories gives items 10 to 12. Items whose count is
				// 0 are left out.
				int index = localIndices[var];

				int first = offsets[index];
				int last = first + encoders[index].getNumOfCategories() - 1;

				int count;
				for (int i=first; i<= last; i++) {
					count = dictionary.getCount(i);
					if (count>0)
						result.addRangeOfItems(i, i);
				}
			}
			return result;
		}
		else
			return null;
	}
	
	public ItemSet generateConsSuperset() {
		// given there are input fields, generate cons superset. 
		// Otherwise, no need to generate.
		ArrayList<Integer> inputs = settings.getMetadataSettings().getInputFields();
		
		if (inputs!=null && !inputs.isEmpty()) {
			ItemSet result = new ItemSet();

			ArrayList<Integer> outputVars = settings.getMetadataSettings().getOutputFields();
			ArrayList<Integer> bothVars = settings.getMetadataSettings().getBothFields();
			
			
			// Here allInputs gathers the both and output fields. This mirrors generateAntSuperset
			// with the roles swapped.
			ArrayList<Integer> allInputs = bothVars;
			
			if (allInputs==null || allInputs.isEmpty()) {  
				allInputs = outputVars;
			}
			else {
				if (outputVars!=null && !outputVars.isEmpty()) {
					allInputs = (ArrayList<Integer>)bothVars.clone();
					allInputs.addAll(outputVars);
					Collections.sort(allInputs);
				}
			}
			
			if (th == null) {
				th = new ARTransactionHelper(varList, settings);
			}

			int[] localIndices = th.getLocalIndices();
			int[] offsets = th.getItemOffsets();
			Encoder[] encoders = th.getEncoders();

			for (Integer var : allInputs) {
				int index = localIndices[var];

				int first = offsets[index];
				int last = first + encoders[index].getNumOfCategories() - 1;

				int count;
				for (int i=first; i<= last; i++) {
					count = dictionary.getCount(i);
					if (count>0)
						result.addRangeOfItems(i, i);
				}
			}
			return result;
		}
		else
			return null;
	}

	/**
	 * produce the list of candidate itemsets for next level
	 * @return HashSet of itemsets for next level
	 */
	public HashSet<ItemSet> getCandidateItemSets4NextLevel() {
		// This set is filled as a side effect of needNextLevel, so call that method first. It
		// stays null until candidates have been built at least once.
		return candidateItemSets;
	}
	
	/**
	 * provide model stats for output
	 * @return the statistics computed from the rules
	 */
	public OutputStats getOutputStats() {
		
		if(!gotRules) {
			// prepare to return, compute rules now
			getRules();
		}

		return(outputStats);
	}
	
	/**
	 * Provide the top nTop rules for scoring. Since we want to score using the best model
	 * we will take nTop of the most supported, another nTop of the most antecedent support, another nTop of the most confidence a
	 * etc. Then the pot can be cleaned by discarding all duplicates
	 * 
	 * @param nTop Number of top rules to take for each type 
	 * @return List of AssociationRules for scoring
	 */
	public List<AssociationRule> getTopRules(int nTop) {
		
		ArrayList<AssociationRule> result = new ArrayList<AssociationRule>(nTop);
		
		if(!gotRules) {
			// prepare to return, compute rules now
			getRules();
		}
		// now we add on rules, nTop at a time
		List<AssociationRule> rulesSup = outputStats.getRulesSup();
		
		// Each list is already in descending interest order, so taking its head takes the top
		// rules. The result can reach 5 * nTop rules.
		addUpToTopN(rulesSup, nTop, result);
		
		List<AssociationRule> rulesAntSup = outputStats.getRulesAntSup();
		
		addUpToTopN(rulesAntSup, nTop, result);
		
		List<AssociationRule> rulesConf = outputStats.getRulesConf();
		
		addUpToTopN(rulesConf, nTop, result);
		
		List<AssociationRule> rulesList = outputStats.getRulesLift();
		
		addUpToTopN(rulesList, nTop, result);
		
		List<AssociationRule> rulesDepl = outputStats.getRulesDepl();
		
		addUpToTopN(rulesDepl, nTop, result);
		
		return result;
	}

	/**
	 * Move rules from one list to another
	 * Only the from number will be properly filled as ArrayList
	 * performance is not an issue
	 * @param from List to grab rules from
	 * @param nTop No more than this to move
	 * @param result The list to grab into
	 * @return number of rules actually moved
	 */
	private int addUpToTopN(List<AssociationRule> from, int nTop, List<AssociationRule> result) {
		
		int res = 0;
		if(from != null) {
			// A null list adds nothing. Otherwise the first nTop entries are taken, or the whole
			// list when it is shorter.
			if(from.size() > nTop) {
				for( int i = 0; i < nTop; i++) {
					result.add(from.get(i));
				}
				res = nTop;
			} else {
				result.addAll(from);
				res = from.size();
			}
		}
		return(res);
	}

	public void setExcludedCasesCount2OutputStat(int num)
	{
		outputStats.setExcludedCasesCount(num);
	}
	
	public void setExcludedWCases2OutputStat(int num)
	{
		outputStats.setExcludedWCases(num);
	}

	public void setNValidCases2OutputStat(int num)
	{
		outputStats.setNValidCases(num);
	}
	
	public void setTotalCases2OutputStat(int num)
	{
		outputStats.setTotalCases(num);
	}

	public ARTransactionHelper getTransactionHelper() {
		return th;
	}

}
