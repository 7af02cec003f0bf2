/*
 * Decides which bivariate field pairs need statistics and whether the selection strategy runs,
 * from a variable list and parameters. parseParameters or parseParametersInMR must be called
 * first: each clears every collection, reads the threshold settings, fills the role and type index
 * lists, parses the enforced pairs, and then builds the pair flag matrices. On the normal path the
 * flagged pairs are also packed into memory-bounded jobs, and getJobAwareSettings hands out
 * per-job reducer estimates. The field lists and matrices returned by the getters are the internal
 * objects, shared with callers.
 */
package com.qualara.ac.descriptives.settings;

import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.acbase.Tuple2;
import com.qualara.ac.acbase.Tuple3;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.descriptives.base.DEDenseRectMatrix;
import com.qualara.ac.descriptives.base.DEDenseSymMatrix;
import com.qualara.ac.descriptives.base.DERectMatrix;
import com.qualara.ac.descriptives.base.DESymMatrix;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.ac.descriptives.i18n.Messages;
import com.qualara.ac.descriptives.selectionstrategy.SelectionStrategyJobAwareSettings;
import com.qualara.ac.descriptives.statistics.bivariate.MRCatBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.MRScaBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.MRScaByCatBivStat;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SelectionStrategySettings implements SelectionStrategyJobAwareSettings {
    private final static Logger log = Logger.getLogger(SelectionStrategySettings.class);
    
    /**
     * Positions in varList of input-role fields, in ascending order; filled only by
     * parseFieldSettings, so it stays empty on the MR path.
     */
    protected List<Integer> inputIndexList = null;
    protected List<Integer> targetIndexList = null;
    protected List<Tuple2<String,String>> customerFieldPairList = null; // enforced pairs by customer pair
    /**
     * Every input-by-target name pair, input name first, built from inputIndexList and
     * targetIndexList.
     */
    protected List<Tuple2<String,String>> inputByTargetFieldPairList = null; // enforced pairs, input by target
    /**
     * Names of all input-input, target-target and input-by-target pairs; it stays empty unless
     * parseFieldSettings or parseMRFieldSettings builds it.
     */
    protected List<Tuple2<String,String>> allInputTargetFieldPairList = null;
    /**
     * Positions in varList of used categorical fields, ascending; the row and column numbers of
     * catBivFlagMatrix and scaByCatFlagMatrix are positions in this list, not varList indexes.
     */
    protected List<Integer> catIndexList = null;  
    protected List<Integer> scaIndexList = null;
    /**
     * Only the lower triangle (row greater than column) is set; rows and columns are positions in
     * scaIndexList.
     */
    protected DESymMatrix<Boolean> scaBivFlagMatrix = null;
    protected DESymMatrix<Boolean> catBivFlagMatrix = null;
    /**
     * Rows are positions in scaIndexList and columns are positions in catIndexList.
     */
    protected DERectMatrix<Boolean> scaByCatFlagMatrix = null;
    /**
     * The default is replaced by the parameter read in parseThresholdSettings, as are the per-key,
     * memory, split and max-pair defaults below.
     */
    protected int selectionStrategyThreshold = 1000;
    protected boolean isAppendSSExcludedPairs = false; // internal parameter for SelectionStrategy
    protected double sigLevel = 0.05;
    
    // number of continuous pairs process per key in mapper, used for estimating the number of reducers
    protected int numOfScaBivPairsPerKey = 100000; 
    protected int numOfScaCatPairsPerKey = 10000;
    protected int numOfCatBivPairsPerKey = 1000;
    protected int numOfMemoryPerJob = 100; // in MB
    
    /**
     * Each inner list is one job's pairs, stored as varList indexes rather than list positions;
     * filled only by parseBivFlagMatrix.
     */
    protected List<List<Tuple2<Integer,Integer>>> computingPairsPerJob = null; // used by MR
    protected int numOfScaBivPairs = 0;
    protected int numOfCatBivPairs = 0;
    protected int numOfScaCatBivPairs = 0;    
    
    protected int mapSplitThreshould = 10000; // Number of splitted bivariate pairs per map, it is used for estimating the number of mappers
    
    // upper limit on the number of all pairs for which the full input/target pair list is built
    protected int maxNumOfAllPairs = 100000000; // max number of continuous variables=10000 * sub-job number=2 * storing factor=5000
    
    protected VarList varList = null;
    /**
     * Each association list holds four ascending cut points from 0 to 1 until
     * parseInterestSettings replaces it with the parsed list.
     */
    protected List<Double> biContAssociationST = new ArrayList<Double>();
    protected List<Double> biContAssociationIT;  
    protected List<Double> biCateAssociationST;
    protected List<Double> biCateAssociationIT;   
    protected List<Double> biMixedAssociationST;
    protected List<Double> biMixedAssociationIT;  
    
    public SelectionStrategySettings() {
	    biContAssociationST.add(0.0);
	    biContAssociationST.add(0.04);
	    biContAssociationST.add(0.36);
	    biContAssociationST.add(1.0);
	    
	    biContAssociationIT = new ArrayList<Double>();
	    biContAssociationIT.add(0.0);
	    biContAssociationIT.add(0.33);
	    biContAssociationIT.add(0.67);
	    biContAssociationIT.add(1.0); 
	    
	    biCateAssociationST = new ArrayList<Double>();
	    biCateAssociationST.add(0.0);
	    biCateAssociationST.add(0.2);
	    biCateAssociationST.add(0.6);
	    biCateAssociationST.add(1.0);
	    
	    biCateAssociationIT = new ArrayList<Double>();
	    biCateAssociationIT.add(0.0);
	    biCateAssociationIT.add(0.33);
	    biCateAssociationIT.add(0.67);
	    biCateAssociationIT.add(1.0);
	    
	    biMixedAssociationST = new ArrayList<Double>();
	    biMixedAssociationST.add(0.0);
	    biMixedAssociationST.add(0.04);
	    biMixedAssociationST.add(0.36);
	    biMixedAssociationST.add(1.0);
	    
	    biMixedAssociationIT = new ArrayList<Double>();
	    biMixedAssociationIT.add(0.0);
	    biMixedAssociationIT.add(0.33);
	    biMixedAssociationIT.add(0.67);
	    biMixedAssociationIT.add(1.0);
    }
	
    /**
     * The order is needed: field parsing reads the threshold just set, and the interest settings
     * are parsed only when isRunSelectionStrategy holds after the field lists exist.
     */
    public void parseParameters(Parameters params, VarList varList) {
    	resetAllSettings(varList);
    	this.varList = varList;
    	parseThresholdSettings(params);
	parseFieldSettings(params, varList);
    	if(isRunSelectionStrategy()) {
    		parseInterestSettings(params);
    	}    	
    }
    			
    /**
     * This method is provided for MR
     * */
    public void parseParametersInMR(Parameters params, VarList varList, List<Tuple2<Integer,Integer>> bivPairList) {		
    	// Unlike parseParameters, the interest settings are always parsed here, and the pairs come
    	// from bivPairList instead of from roles; computingPairsPerJob stays empty, so
    	// getNumOfMRJobs returns 0.
    	resetAllSettings(varList);
    	this.varList = varList;
    	parseThresholdSettings(params);  
    	parseMRFieldSettings(params,varList,bivPairList);
    	parseInterestSettings(params);
    }
    
    /**
     * Runs only when the enforced pairs are fewer than the threshold and all pairs exceed it. For
     * example, with threshold 1000, 200 enforced pairs and 5000 pairs in all, it runs; with 1000
     * enforced pairs it does not.
     */
    public boolean isRunSelectionStrategy() { 
    	return (getNumOfEnforcedPairs() < selectionStrategyThreshold) && (getNumOfAllPairs() > selectionStrategyThreshold);    
    }
    
    @Override
    public int getRecommendedNumOfReducer() {
    	// Starts at one reducer and adds one per full key's worth of each pair type, using integer
    	// division. For example, 250000 continuous pairs / 100000 gives 2, 500 categorical pairs /
    	// 1000 gives 0 and 25000 mixed pairs / 10000 gives 2, so the result is 5.
    	int result = 1;    	
    	result += numOfScaBivPairs / numOfScaBivPairsPerKey;
    	result += numOfCatBivPairs / numOfCatBivPairsPerKey;    
    	result += numOfScaCatBivPairs / numOfScaCatPairsPerKey;
    	return result; 
    }
    
    @Override
    public int getTotalBivPairsNeedComputing(){
    	return numOfScaBivPairs + numOfCatBivPairs + numOfScaCatBivPairs;
    }
    
    /**
     * Returns the number of MR jobs.
     * */
    public int getNumOfMRJobs() {  
    	// The result is 0 when parseBivFlagMatrix did not run or flagged no pairs.
    	return computingPairsPerJob.size();
    }
    
    /**
     * This method is provided for MR Sub-job
     * */
    public List<Tuple2<Integer,Integer>> getBivPairsForJob(int jobIndex){
        return computingPairsPerJob.get(jobIndex);
    }    
    
    public SelectionStrategyJobAwareSettings getJobAwareSettings(int jobIndex){     
    	
    	// Throws IndexOutOfBoundsException when jobIndex is not below getNumOfMRJobs.
    	final List<Tuple2<Integer,Integer>> curBivPairList = computingPairsPerJob.get(jobIndex);  
    	final Tuple3<Integer,Integer,Integer> bivCounts = getNumOfBivPairsCurJob(curBivPairList);
    	if(log.isDebugEnabled()){
    		if(log.isEnabledFor(Level.DEBUG)) log.debug(String.format("Biviarate pairs for job %d: cont:%d,cat:%d,mixed:%d",jobIndex,bivCounts.first,bivCounts.second,bivCounts.third));
    	}
    	
    	// The returned object captures this job's pair list and its counts. Each call also reads
    	// the current per-key and split fields of this settings object, so reparsing later changes
    	// its answers.
    	SelectionStrategyJobAwareSettings jobSettings = new SelectionStrategyJobAwareSettings(){
    		@Override
                public int getRecommendedNumOfReducer() {
                	// Same formula as the outer getRecommendedNumOfReducer, but it uses only this
                	// job's continuous, categorical and mixed counts.
                	int result = 1;
                	result += bivCounts.first / numOfScaBivPairsPerKey;
                	result += bivCounts.second / numOfCatBivPairsPerKey;    
                	result += bivCounts.third / numOfScaCatPairsPerKey;
                	return result;
			}

    		@Override
                public int getTotalBivPairsNeedComputing() {
			return curBivPairList.size();	    
			}
    		
    		@Override
        	public int getMapSplitThreshould() {
        		return mapSplitThreshould;
        	}
			
    	};
    	return jobSettings;
    }
    
    public long getNumOfAllPairs() {
    	// The customer pairs are counted in full, whether or not they duplicate a computed pair.
    	long numOfAllPairs = customerFieldPairList.size(); // for the enforced list 
    	int m = inputIndexList.size();
    	int n = targetIndexList.size();
    	// With m inputs and n targets: the input pairs, the target pairs and the input-by-target
    	// pairs. For example, m=3, n=2 and 1 customer pair give 1+3+1+6=11.
    	numOfAllPairs += ((m*(m-1)/2) + (n*(n-1)/2) + m*n);
    	return numOfAllPairs;
    }
    
    public int getNumOfEnforcedPairs() {
    	// Only the customer pairs and the input-by-target pairs are counted.
    	return customerFieldPairList.size() + inputByTargetFieldPairList.size();
    }
        
    public List<Integer> getInputIndexList() {
        return inputIndexList;
    }
    
    public List<Integer> getTargetIndexList() {
        return targetIndexList;
    }    
    
    /**
     * Returns null when selectedPairList is null or is not smaller than the full pair list, which
     * includes the case where that list was never built and is empty.
     */
    public List<Tuple2<String,String>> getExcludedFieldPairList(List<Tuple2<String,String>> selectedPairList) {    	
    	List<Tuple2<String,String>> result = null;
    	if(selectedPairList != null) {
    	    int excluedSize = allInputTargetFieldPairList.size() - selectedPairList.size();    
	    if(excluedSize > 0) {
	    	result = new ArrayList<Tuple2<String,String>>();
	    	for(Tuple2<String,String> tup : allInputTargetFieldPairList) {
	    		// A pair is excluded only if it is in neither the selected list nor the customer
	    		// list, as matched by DEUtility.contains.
	    		if(!DEUtility.contains(selectedPairList, tup) && !DEUtility.contains(customerFieldPairList, tup)) {
	    			result.add(tup);
	    		}
	    	}
	    }
    	}
    	return result;
    }
    
    public List<Tuple2<String,String>> getFieldPairListWithoutRunSS() {
        // Stays empty when the selection strategy runs. Otherwise one of the two branches always
        // applies, because not running means that either the enforced count reaches the threshold
        // or the total does not exceed it.
        List<Tuple2<String,String>> selectedFieldPairs = new ArrayList<Tuple2<String,String>>();
	    if(!isRunSelectionStrategy()) {
	    	if(getNumOfEnforcedPairs() >= selectionStrategyThreshold) {
	    		// no need to run selection strategy, only input by target pair is prepared
			selectedFieldPairs = inputByTargetFieldPairList;
		} else if(getNumOfAllPairs() <= selectionStrategyThreshold) {
		    // no need to run selection strategy, all pairs are returned
			selectedFieldPairs = allInputTargetFieldPairList;
		}
	    }
	    return selectedFieldPairs;
    }
    
    public List<Tuple2<String,String>> getCustomerFieldPairList() {
    	return customerFieldPairList;
    }
    
    public List<Tuple2<String,String>> getInputByTargetFieldPairList() {
        return  inputByTargetFieldPairList;
    }
    
    public List<Integer> getCatIndexList() {
        return catIndexList;
    }
    
    public List<Integer> getScaIndexList() {
        return  scaIndexList;
    }
    
    public DESymMatrix<Boolean> getScaBivFlagMatrix() {
        return scaBivFlagMatrix;
    }

    public DESymMatrix<Boolean> getCatBivFlagMatrix() {
        return catBivFlagMatrix;
    }
    
    public DERectMatrix<Boolean> getScaByCatFlagMatrix() {
        return scaByCatFlagMatrix;
    }
    
    public int getNumOfScaVars() {
    	return scaIndexList.size();
    }
    
    public int getNumOfCatVars() {
        return catIndexList.size();
    }   
    
    public int getSelectionStrategyThreshold() {
    	return selectionStrategyThreshold;    	
    }
    
    public int getNumOfScaBivPairsPerKey() {
        return numOfScaBivPairsPerKey;
    }
    
    public int getNumOfScaCatPairsPerKey() {
        return numOfScaCatPairsPerKey;
    }
    
    public int getNumOfCatBivPairsPerKey() {
        return numOfCatBivPairsPerKey;
    }
    
    //1-sigLevel as confidence level to be consistent with sigLevel    
    public double getSigLevel() {
        return 1-sigLevel;
    }
    
    public List<Double> getBiContAssociationST() {
        return biContAssociationST;
    }
    
    public List<Double> getBiContAssociationIT() {
        return biContAssociationIT;
    }
    
    public List<Double> getBiCateAssociationST() {
        return biCateAssociationST;
    }
    
    public List<Double> getBiCateAssociationIT() {
        return biCateAssociationIT;
    }
    
    public List<Double> getBiMixedAssociationST() {
        return biMixedAssociationST;
    }
    
    public List<Double> getBiMixedAssociationIT() {
        return biMixedAssociationIT;
    }
    
    private void resetAllSettings(VarList varList) {
    	// Rebuilds every collection, so parsing again discards all earlier results. The counts
    	// only size the lists; the flag matrices are initialised later with their real dimensions.
    	int numTag = varList.indexesOfTargets().size();
	int numInp = varList.indexesOfInputs().size();
	int numSca = varList.getNumOfContVars();
	int numCat = varList.getNumOfCatVars();
	targetIndexList = new ArrayList<Integer>(numTag);
	inputIndexList = new ArrayList<Integer>(numInp);
	catIndexList = new ArrayList<Integer>(numCat);
	scaIndexList = new ArrayList<Integer>(numSca);
	scaBivFlagMatrix = new DEDenseSymMatrix<Boolean>();
	catBivFlagMatrix = new DEDenseSymMatrix<Boolean>();
	scaByCatFlagMatrix = new DEDenseRectMatrix<Boolean>();		
	allInputTargetFieldPairList = new ArrayList<Tuple2<String,String>>();
	customerFieldPairList = new ArrayList<Tuple2<String,String>>();
	// Sized for the full cross product of targets and inputs, which is exactly how many pairs
	// parseEnforcedFieldPairs adds on the normal path.
	inputByTargetFieldPairList = new ArrayList<Tuple2<String,String>>(numTag * numInp);
	computingPairsPerJob = new ArrayList<List<Tuple2<Integer,Integer>>>();
    }

    // a pair is computed when both fields are inputs or both are targets
    private boolean isComputeBivStat(int i, int j, Set<Integer> inputsSet, Set<Integer> targetsSet) {
        boolean result = false;
        if((inputsSet.contains(i) && inputsSet.contains(j)) || (targetsSet.contains(i) && targetsSet.contains(j))) {
            result = true;
        }
        return result;
    }
    
    /** 
     * This method is provided for MR    
     * */
    private boolean isComputeBivStat(int i, int j, HashSet<Tuple2<Integer,Integer>> pairIndexSet){
        // Flags the pair only if the set holds a Tuple2 equal to (i, j) in this order. The callers
        // pass the later scaIndexList entry first for continuous pairs, the later catIndexList
        // entry first for categorical pairs, and the continuous field first for mixed pairs.
        boolean result= pairIndexSet.contains(new Tuple2<Integer, Integer>(i,j));
        return result;
    }
    
    /** 
     * This method is provided for MR    
     * */
    private void parseMRFieldSettings(Parameters params, VarList varList, List<Tuple2<Integer,Integer>> bivPairList) {    	
        // Collects the distinct field indexes named in bivPairList; contains makes each lookup
        // linear, so this loop is quadratic in the number of distinct fields.
        List<Integer> usedFieldIndexList = new ArrayList<Integer>();
        for(Tuple2<Integer, Integer> bivPair: bivPairList){      	    
            if(! usedFieldIndexList.contains(bivPair.first)) usedFieldIndexList.add(bivPair.first);
            if(! usedFieldIndexList.contains(bivPair.second)) usedFieldIndexList.add(bivPair.second);
        }
        // Sorting makes the type lists ascending, matching the order that parseFieldSettings
        // produces.
        Collections.sort(usedFieldIndexList);               
        
        HashSet<Tuple2<Integer, Integer>> pairIndexSet = new HashSet<Tuple2<Integer, Integer>>();
    	pairIndexSet.addAll(bivPairList);
    	
    	for(Integer index: usedFieldIndexList){
            Variable var = varList.getVar(index);
    	    // A field that is neither continuous nor categorical is left out of both lists, so
    	    // none of its pairs are flagged.
    	    if(var.isContinuous()) {
    	        scaIndexList.add(index);
    	    } else if(var.isCategorical()) {
    	        catIndexList.add(index);
    	    }
    	}    	
        
    	int numScaVar = scaIndexList.size();
    	int numCatVar = catIndexList.size();
    	scaBivFlagMatrix.init(numScaVar);
    	numOfScaBivPairs = 0;
    	// Walks the lower triangle only: row i from 1 and column j below i. For example, 4
    	// continuous fields give 6 cells.
    	for(int i = 1; i < numScaVar; i++) {
    	    for(int j = 0; j < i; j++) {
            if(isComputeBivStat(scaIndexList.get(i), scaIndexList.get(j), pairIndexSet)) {
                scaBivFlagMatrix.set(i,j,true);
                numOfScaBivPairs++;  
    	        } else {
    	            scaBivFlagMatrix.set(i,j,false);
    	        }    	          
    	    }
    	}
    	if(log.isEnabledFor(Level.DEBUG)) log.debug("Number of continuous pairs:" + numOfScaBivPairs);
    	
    	catBivFlagMatrix.init(numCatVar);
    	numOfCatBivPairs = 0;
    	for(int i = 1; i < numCatVar; i++) {
    	    for(int j = 0; j < i; j++) {
    	        if(isComputeBivStat(catIndexList.get(i), catIndexList.get(j), pairIndexSet)) {
    	            catBivFlagMatrix.set(i,j,true);
    	            numOfCatBivPairs++;
    	        } else { 
    	            catBivFlagMatrix.set(i,j,false);
    	        }    	      
    	    }
    	}
    	if(log.isEnabledFor(Level.DEBUG)) log.debug("Number of categorical pairs:" + numOfCatBivPairs);
    	
    	scaByCatFlagMatrix.init(numScaVar,numCatVar);
    	numOfScaCatBivPairs = 0;
    	for(int i = 0; i < numScaVar; i++) {
    	    for(int j = 0; j < numCatVar; j++) {
    	        if(isComputeBivStat(scaIndexList.get(i), catIndexList.get(j), pairIndexSet)) {
    	            scaByCatFlagMatrix.set(i,j,true);
    	            numOfScaCatBivPairs++;
    	        } else {
    	            scaByCatFlagMatrix.set(i,j,false);
    	        }    	      
    	    }
    	}  
    	
    	if(log.isDebugEnabled()){
    		if(log.isEnabledFor(Level.DEBUG)) log.debug("Number of continuous by categorical pairs:" + numOfScaCatBivPairs);
    		if(log.isEnabledFor(Level.DEBUG)) log.debug("Number of pairs needs to be computed : " + getTotalBivPairsNeedComputing());
    	}
    	
    	// inputIndexList and targetIndexList are empty on this path, so only the customer pairs
    	// are parsed and checked, and both the input-by-target list and the full pair list stay
    	// empty.
    	parseEnforcedFieldPairs(params, varList);
	    parseAllInputTargetPairs(varList);
	    
    }
    
    private void parseFieldSettings(Parameters params, VarList varList) {
	List<Integer> usedFieldIndexList = new ArrayList<Integer>(varList.indexesOfInputs().size() + varList.indexesOfTargets().size());
    	// Counts every variable, so i is the variable's position in varList. This relies on
    	// iteration order matching getVar's indexing.
    	int i = 0; 
    	for(Variable var : varList) {
    	    if(var.getRole() == VariableRole.Input) {
    	        inputIndexList.add(i);
    	        usedFieldIndexList.add(i);
    	    } else if(var.getRole() == VariableRole.Target) {
    	        targetIndexList.add(i);
    	        usedFieldIndexList.add(i);
    	    }
    	    i++;
    	}
    	
    	// Fields with any role other than Input or Target are skipped, so they appear in no pair.
    	for(Integer index : usedFieldIndexList) {
    	    Variable var = varList.getVar(index);
    	    if(var.isContinuous()) {
    	        scaIndexList.add(index);
    	    } else if(var.isCategorical()) {
    	        catIndexList.add(index);
    	    }
    	}
    	// Must follow the role loop, because the input-by-target pairs are built from the role
    	// lists, and it must precede getNumOfAllPairs, which counts the customer pairs.
    	parseEnforcedFieldPairs(params, varList);  
    	
    	// The full name list is needed either when no selection is run and all pairs are returned,
    	// or when the excluded pairs are to be appended.
    	if(getNumOfAllPairs() <= selectionStrategyThreshold || isAppendSSExcludedPairs) {    	   
    		// Above maxNumOfAllPairs the full list is not built and stays empty, so
    		// getExcludedFieldPairList later returns null.
    		if (getNumOfAllPairs() < this.maxNumOfAllPairs) {
    			parseAllInputTargetPairs(varList);
    		} else {
    			if(log.isEnabledFor(Level.DEBUG)) log.debug("Number of all pairs " +  getNumOfAllPairs() + " exceeds the max limit " + maxNumOfAllPairs);
    		}
        }
    	if(isRunSelectionStrategy()) {
    		parseBivFlagMatrix();
    	}
    }
   
    private void parseBivFlagMatrix() {   	
    	List<Tuple2<Integer,Integer>> pairsCurJob = new ArrayList<Tuple2<Integer,Integer>>();// pairs needed to compute in each job 
    	long memoryUsageCurJob = 0L; 
    	// The per-job memory budget is given in MB. For example, 100 becomes 104857600 bytes.
    	long memoryUsageFromSetting = numOfMemoryPerJob * 1024L * 1024L;
    	
    	Set<Integer> inputsSet = new HashSet<Integer>(inputIndexList);    
    	Set<Integer> targetsSet = new HashSet<Integer>(targetIndexList);

    	int i_full,j_full;
    	int numScaVar = scaIndexList.size();
    	int numCatVar = catIndexList.size();
    	scaBivFlagMatrix.init(numScaVar);
    	numOfScaBivPairs = 0;
    	// One running memory total spans all three loops, so one job can hold continuous,
    	// categorical and mixed pairs together.
    	for(int i = 1; i < numScaVar; i++) {
    	    i_full = scaIndexList.get(i);
                for(int j = 0; j < i; j++) {
                	j_full = scaIndexList.get(j);
                	if(isComputeBivStat(i_full, j_full, inputsSet, targetsSet)) {
                		scaBivFlagMatrix.set(i,j,true);
                		numOfScaBivPairs++;  
                		memoryUsageCurJob += MRScaBivStat.getByteLength();
                		// Stores varList indexes, not list positions; since scaIndexList is
                		// ascending, the first index is always the larger one.
                		pairsCurJob.add(new Tuple2<Integer, Integer>(i_full,j_full));

                		// A job closes once the estimate reaches the budget, so the pair that
                		// crosses the limit stays in that job and a job can exceed the budget by
                		// one pair's size.
                		if(memoryUsageCurJob >= memoryUsageFromSetting) {
                		    computingPairsPerJob.add(pairsCurJob);
                		    // The new list is sized like the job just closed, expecting later jobs
                		    // to be of similar size.
                		    pairsCurJob= new ArrayList<Tuple2<Integer,Integer>>(pairsCurJob.size());
                		    memoryUsageCurJob = 0L;
                		}
                	} else {
                		scaBivFlagMatrix.set(i,j,false);
                	}    	          
                }
    	}    	
    	if(log.isEnabledFor(Level.DEBUG)) log.debug("Number of continuous pairs:" + numOfScaBivPairs);
    	
    	int numRowCats,numColCats;
    	catBivFlagMatrix.init(numCatVar);
    	numOfCatBivPairs = 0;
    	for(int i = 1; i < numCatVar; i++) {
    	    // Category counts size the memory estimate of each categorical pair; the row count is
    	    // read once per row.
    	    numRowCats = varList.getVar(catIndexList.get(i)).getEncoder().getNumOfCategories();
    	    for(int j = 0; j < i; j++) {
    	        if(isComputeBivStat(catIndexList.get(i), catIndexList.get(j), inputsSet, targetsSet)) {
    	            catBivFlagMatrix.set(i,j,true);
    	            numOfCatBivPairs++;
    	            numColCats = varList.getVar(catIndexList.get(j)).getEncoder().getNumOfCategories();
    	            memoryUsageCurJob += MRCatBivStat.getByteLength(numRowCats,numColCats);
    	            pairsCurJob.add( new Tuple2<Integer, Integer>(catIndexList.get(i),catIndexList.get(j)) );
    	            
    	            if(memoryUsageCurJob >= memoryUsageFromSetting) {
    	                computingPairsPerJob.add(pairsCurJob);
    	                pairsCurJob = new ArrayList<Tuple2<Integer,Integer>>(pairsCurJob.size());
    	                memoryUsageCurJob = 0L;
    	            }
    	        } else { 
    	            catBivFlagMatrix.set(i,j,false);
    	        }    	      
    	    }
    	}
    	if(log.isEnabledFor(Level.DEBUG)) log.debug("Number of categorical pairs:" + numOfCatBivPairs);
    	
    	scaByCatFlagMatrix.init(numScaVar,numCatVar);
    	numOfScaCatBivPairs = 0;    	
    	for(int i = 0; i < numScaVar; i++) {
    	    for(int j = 0; j < numCatVar; j++) {
    	        if(isComputeBivStat(scaIndexList.get(i), catIndexList.get(j), inputsSet, targetsSet)) {
    	            scaByCatFlagMatrix.set(i,j,true);
    	            numOfScaCatBivPairs++;
    	            int numCats = varList.getVar(catIndexList.get(j)).getEncoder().getNumOfCategories();  	           
    	            // Mixed-pair memory depends only on the categorical field's category count.
    	            memoryUsageCurJob += MRScaByCatBivStat.getByteLength(numCats);
    	            pairsCurJob.add( new Tuple2<Integer, Integer>(scaIndexList.get(i),catIndexList.get(j)) );
    	        
    	            if(memoryUsageCurJob >= memoryUsageFromSetting) {
    	                computingPairsPerJob.add(pairsCurJob);
    	                pairsCurJob = new ArrayList<Tuple2<Integer,Integer>>(pairsCurJob.size());
    	                memoryUsageCurJob = 0L;
    	            }
    	        } else {
    	            scaByCatFlagMatrix.set(i,j,false);
    	        }    	      
    	    }
    	}  
    	if(log.isDebugEnabled()){
    		if(log.isEnabledFor(Level.DEBUG)) log.debug("Number of continuous by categorical pairs:" + numOfScaCatBivPairs);
    		if(log.isEnabledFor(Level.DEBUG)) log.debug("Number of pairs needs to be computed : " + getTotalBivPairsNeedComputing());
    	}
    	
    	// the last job    	
    	if(pairsCurJob != null && !pairsCurJob.isEmpty()) {
    	    computingPairsPerJob.add(pairsCurJob);
    	}
    	if(log.isEnabledFor(Level.DEBUG)) log.debug("Number of map-reduce jobs: "+ computingPairsPerJob.size());
    }
    
    private void parseAllInputTargetPairs(VarList varList) {
	// Same three groups, in the same order as getNumOfAllPairs, minus the customer pairs. For
	// example, 3 inputs and 2 targets give 3+1+6=10 pairs, named by field.
	for(int i = 0; i < inputIndexList.size(); i++) {
	    for(int j = 0; j < i; j++) {
		String first = varList.getVar(inputIndexList.get(i)).getName();
		String second = varList.getVar(inputIndexList.get(j)).getName();
		Tuple2<String,String> pair = new Tuple2<String,String>(first, second);
		allInputTargetFieldPairList.add(pair);
	    }
	}
	
	for(int i = 0; i < targetIndexList.size(); i++) {
	    for(int j = 0; j < i; j++) {
		String first = varList.getVar(targetIndexList.get(i)).getName();
		String second = varList.getVar(targetIndexList.get(j)).getName();
		Tuple2<String,String> pair = new Tuple2<String,String>(first, second);
		allInputTargetFieldPairList.add(pair);
	    }
	}
	
	for(int i = 0; i < inputIndexList.size(); i++) {
	    for(int j = 0; j < targetIndexList.size(); j++) {
		String first  = varList.getVar(inputIndexList.get(i)).getName();
		String second = varList.getVar(targetIndexList.get(j)).getName();
		Tuple2<String,String> pair = new Tuple2<String,String>(first, second);
		allInputTargetFieldPairList.add(pair);
	    }
	}
    }
    
    private void parseEnforcedFieldPairs(Parameters params, VarList varList) {	
    	// Replaces the list created in resetAllSettings with the one parsed from the customerPairs
    	// parameter.
    	customerFieldPairList = DEUtility.parseFieldPairList(params, "customerPairs");   	

    	for(Tuple2<String, String> tuple:customerFieldPairList){
    		// Null tuples are skipped; any other tuple whose name is missing from varList throws
    		// ACException.
    		if(tuple!=null){
    			checkFieldNameInVarList(tuple.first, varList);
    			checkFieldNameInVarList(tuple.second, varList);
    	    	}	
    	}
    	
	// The input-by-target list is appended to, not replaced, so it relies on resetAllSettings
	// having cleared it first.
	for(int i = 0; i < inputIndexList.size(); i++) {
	    for(int j = 0; j < targetIndexList.size(); j++) {
		String first  = varList.getVar(inputIndexList.get(i)).getName();
		String second = varList.getVar(targetIndexList.get(j)).getName();
		Tuple2<String, String> pair = new Tuple2<String, String>(first,second);
		inputByTargetFieldPairList.add(pair);
	    }
	}
    }
    
    private void parseInterestSettings(Parameters params) {
    	ParamParser parser = ParamParser.getParser(params);	
		sigLevel = parser.getDouble("sigLevel");
		// sigLevel must be present and must compare equal to exactly 0.1, 0.05 or 0.01; any other
		// value throws the same settings error.
		if (MissingValue.isMissing(sigLevel)){
			throw new ACException(ACMessages.SETTINGS_ERROR);
		}
		//verify the sigLevel
	    	if ((Double.compare(sigLevel, 0.1) != 0) && (Double.compare(sigLevel, 0.05) != 0)
	    	&& (Double.compare(sigLevel, 0.01) != 0)){
	    		throw new ACException(ACMessages.SETTINGS_ERROR);
	    	}
    	// The parsed lists replace the constructor's default cut points. No length or order checks
    	// are made here.
    	biContAssociationST = parser.getDoubleList("IBiContAssociationST"); 
    	biContAssociationIT = parser.getDoubleList("IBiContAssociationIT");
    	biCateAssociationST = parser.getDoubleList("IBiCateAssociationST");
    	biCateAssociationIT = parser.getDoubleList("IBiCateAssociationIT");
    	biMixedAssociationST = parser.getDoubleList("IBiMixedAssociationST");
    	biMixedAssociationIT = parser.getDoubleList("IBiMixedAssociationIT");
    }
     
    private void checkFieldNameInVarList(String name, VarList varList){
        // Null and empty names pass without a lookup; only a nonempty name that indexOf does not
        // find throws.
        if(name != null && !name.isEmpty()){
        	int varIndex = varList.indexOf(name);
            if( -1 == varIndex){
            	throw new ACException(Messages.FIELD_NAME_NOT_EXISTED_IN_DATAMODEL, name);
	    	}
    	}	
    }
    
    public boolean isAppendSSExcludedPairs() {
    	return isAppendSSExcludedPairs;
    }
    
    /**
     * Needs varList set by a parse call first. Any pair that is not both continuous or both
     * categorical is counted as mixed, including pairs with fields of other types.
     */
    private Tuple3<Integer,Integer,Integer> getNumOfBivPairsCurJob(List<Tuple2<Integer,Integer>> bivPairIndexCurJob){
    	int scaBivCount=0,catBivCount=0,scaCatBivCount=0;
    	for(Tuple2<Integer,Integer> bivPair : bivPairIndexCurJob){    		
    		Variable varA = varList.getVar(bivPair.first);
    		Variable varB = varList.getVar(bivPair.second);
    		if(varA.isContinuous() && varB.isContinuous()){
    			scaBivCount++;
    		} else if(varA.isCategorical() && varB.isCategorical()){
    			catBivCount++;
    		}else{
    			scaCatBivCount++;
    		}    		
    	}
    	return new Tuple3<Integer,Integer,Integer>(scaBivCount,catBivCount,scaCatBivCount);
    }
    
    private void parseThresholdSettings(Parameters params) {
    	// Every threshold and sizing field is overwritten here, so the field defaults apply only
    	// to an object whose parse methods have not yet been called.
    	ParamParser parser = ParamParser.getParser(params);	
    	selectionStrategyThreshold = parser.getInt("selectionStrategyThreshold");
    	isAppendSSExcludedPairs = parser.getBool("appendSSExcludedPairs");
    	numOfScaBivPairsPerKey = parser.getInt("numOfScaBivPairsPerKey");
    	numOfScaCatPairsPerKey = parser.getInt("numOfScaCatPairsPerKey");
    	numOfCatBivPairsPerKey = parser.getInt("numOfCatBivPairsPerKey");
    	numOfMemoryPerJob = parser.getInt("numOfMemoryPerJob");    	
    	mapSplitThreshould = parser.getInt("mapSplitThreshould");
    	maxNumOfAllPairs = parser.getInt("maxNumOfAllPairs");
    }

	@Override
	public int getMapSplitThreshould() {
		return mapSplitThreshould;
	}
    
	
}
