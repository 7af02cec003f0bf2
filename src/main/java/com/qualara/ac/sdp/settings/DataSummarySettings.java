/*
 * Turns analysis parameters and a variable list into the field index lists, pair flag matrices and
 * per-job pair plans that drive a bivariate data summary. On the driver, parseParameters reads
 * thresholds and map fields, then sorts the used fields by role and level, flags which pairs need
 * statistics, and packs the flagged pairs into jobs by estimated memory. Inside a job,
 * parseParametersInMR rebuilds the same lists and flags from that job's pair list without planning
 * jobs. Both read map settings before field settings, because field sorting consults the map list,
 * and RRA mode then adds all-true dense matrices over regrouped indexes. The parse methods only
 * append to the list fields, so they expect a fresh or reset instance.
 */
package com.qualara.ac.sdp.settings;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acbase.tuple.Tuple3;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.descriptives.base.MatrixType;
import com.qualara.ac.sdp.base.SDPDenseRectMatrix;
import com.qualara.ac.sdp.base.SDPDenseSymMatrix;
import com.qualara.ac.sdp.base.SDPMatrixFactory;
import com.qualara.ac.sdp.base.SDPRectMatrix;
import com.qualara.ac.sdp.base.SDPSymMatrix;
import com.qualara.ac.sdp.base.SDPUtils;
import com.qualara.ac.sdp.computation.BivariateComputationJobAwareSettings;
import com.qualara.ac.sdp.i18n.Messages;
import com.qualara.ac.sdp.stat.corr.CatCatBivStat;
import com.qualara.ac.sdp.stat.corr.CatConBivStat;
import com.qualara.ac.sdp.stat.corr.ConCatBivStat;
import com.qualara.ac.sdp.stat.corr.ConConBivStat;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/*******************************************************
 * Java class : DataSummarySettings
 * Description:  Parameter settings for data summary job
 ******************************************************
 */
public class DataSummarySettings implements BivariateComputationJobAwareSettings {
	
	private final static Logger log = Logger.getLogger(DataSummarySettings.class);
	
	//used when input field specified in each target field input.  
	protected List<Integer> inputIndexList = null; //inputs listed are without duplication
	/**
	 * Holds field indexes; role-based targets come first in variable order, then targets named in
	 * the per-target input spec that were not already present, so no index repeats.
	 */
	protected List<Integer> targetIndexList = null; //outputs listed
	/**
	 * Created only when an input name does not resolve to a standalone field; each parent's
	 * sub-index list holds unique values and is sorted ascending at the end of parseFieldSettings.
	 */
	protected Map<Integer, List<Integer>> subIndexForListInput = null; //key: parent index, value:sub-item indexes
	/**
	 * Stays -1 until parseFieldSettings copies it from the variable list; the MR parse path leaves
	 * it unchanged.
	 */
	protected int frequencyWeightIndex = -1;
	/**
	 * Keyed by target field name, with each value listing the input names given for that target,
	 * as returned by SDPUtils.parseInputForTargetList.
	 */
	protected  Map<String, List<String>> inputFieldListForTarget = null; //key: output field, value: input field list
	/**
	 * Filled by parseAllInputTargetPairs in the order input-input, target-target, input-target,
	 * with field names rather than indexes.
	 */
	protected List<Tuple2<String, String>> allInputTargetFieldPairList = null; //keys for map, comprise all pairs
	
	//used when input field not specified in target input.
	protected List<Integer> catIndexList = null; // categorical fields which can be input/output
	/**
	 * A subset of catIndexList: categorical non-list fields whose encoder reports zero categories;
	 * they still stay in catIndexList.
	 */
	public List<Integer> noValCatIndexList = null; //categorical fields without categories
	protected List<Integer> catListIndexList = null; // fields with multiple responses
	/**
	 * Indexes read from the mapFieldList parameter; it stays null unless at least one valid map
	 * field resolves, and it is only used to route categorical list fields into mapIndexList
	 * instead of catListIndexList.
	 */
	protected List<Integer> orgMapIndexList = null; // mapping fields list
	protected List<Integer> mapIndexList = null; // mapping fields
	/**
	 * In RRA mode, holds the categorical fields plus the scale fields that are inputs, sorted
	 * ascending; built by initNewBivFlagMatrix.
	 */
	protected List<Integer> newCatIndexList = null; //categorical fields for RRA mode, include input fields
	protected List<Integer> scaIndexList = null; //scale fields, can be output
	protected List<Integer> scaListIndexList = null;// scale fields with multiple responses
	/**
	 * In RRA mode, holds the scale fields that are not inputs, sorted ascending.
	 */
	protected List<Integer> newScaIndexList = null;//scale fields for RRA mode, do not include input fields
    /**
     * Runs parallel to scaIndexList, one entry per position, true where that scale field is also
     * in inputIndexList.
     */
    protected List<Boolean> scaUniFlagList = null; //flag list for scale field, to see if it is input
	/**
	 * Rows and columns are positions in scaIndexList, not field indexes; only cells with row
	 * greater than column are set.
	 */
	protected SDPSymMatrix<Boolean> scaBivFlagMatrix = null; // symmetric matrix to indicate if this pair is being computed
	/**
	 * Indexed by positions in catIndexList; like the scale matrix, only cells with row greater
	 * than column are set.
	 */
	protected SDPSymMatrix<Boolean> catBivFlagMatrix = null; // lower triangular matrix to indicate if this pair is being computed
	/**
	 * Rows are positions in scaIndexList and columns are positions in catIndexList; every cell is
	 * set.
	 */
	protected SDPRectMatrix<Boolean> scaByCatFlagMatrix = null; // rectangular matrix to indicate if this pair is being computed
	/**
	 * Runs parallel to scaIndexList; null unless scale or categorical list fields exist.
	 */
	protected List<Boolean> listInputByConFlagList = null; //flag list for scale input field
	/**
	 * Runs parallel to catIndexList; null unless scale or categorical list fields exist.
	 */
	protected List<Boolean> listInputByCatFlagList = null; //flag list for categorical input field
	/**
	 * Runs parallel to scaIndexList; null unless map fields exist.
	 */
	protected List<Boolean> mapInputByConFlagList = null; //flag list for scale input field to map field
	/**
	 * Runs parallel to catIndexList; null unless map fields exist.
	 */
	protected List<Boolean> mapInputByCatFlagList = null; //flag list for categorical input field to map field
	
	/**
	 * Indexed by positions in newScaIndexList; every lower-triangle cell is true.
	 */
	protected SDPDenseSymMatrix<Boolean> newScaBivFlagMatrix = null; // symmetric matrix to indicate if this pair is being computed for RRA mode
	/**
	 * Indexed by positions in newCatIndexList; every lower-triangle cell is true.
	 */
	protected SDPDenseSymMatrix<Boolean> newCatBivFlagMatrix = null; // symmetric matrix to indicate if this pair is being computed for RRA mode
	/**
	 * Rows are newScaIndexList positions and columns are newCatIndexList positions; every cell is
	 * true.
	 */
	protected SDPDenseRectMatrix<Boolean> newScaByCatFlagMatrix = null; // rectangular matrix to indicate if this pair is being computed for RRA mode
	
	//computation thresholds
	protected int numOfScaBivPairsPerKey = 100000;
	/**
	 * These defaults apply only until parseThresholdSettings overwrites all four from the
	 * parameters; the per-key values divide the pair counts when reducers are recommended.
	 */
	protected int numOfScaCatPairsPerKey = 10000;
	protected int numOfCatBivPairsPerKey = 1000;
	protected int numOfMemoryPerJob = 100;  //amount of memory available for each mr job, unit: MB
	
	/**
	 * Each inner list is one job's pairs as full field indexes; only parseBivFlagMatrix adds to
	 * it.
	 */
	protected List<List<Tuple2<Integer, Integer>>> computingPairsPerJob = null; //variable pairs indexes plans for each job
	/**
	 * These three counters count only scale-scale, categorical-categorical and scale-categorical
	 * pairs; list and map pairs planned into jobs are not counted.
	 */
	protected int numOfScaBivPairs = 0;
	protected int numOfCatBivPairs = 0;
	protected int numOfScaCatBivPairs = 0;
	
	/**
	 * Passed through unchanged by getMapSplitThreshould and by the per-job view.
	 */
	protected int mapSplitThreshould = 10000;
	
	/**
	 * Input and target name pairs are listed only while getNumOfAllPairs is strictly below this
	 * value.
	 */
	protected int maxNumOfAllPairs = 100000000;  //input/target field pairs are not listed if equal or exceed this threshold
	
	protected VarList varList = null;
	
	/**
	 * Starts with the default factory; parseBivFlagMatrix swaps in a sparse one when few pairs are
	 * flagged.
	 */
	private SDPMatrixFactory matrixFactory = new SDPMatrixFactory();
	
	/**
	 * Read from the isRunRRA parameter; it widens isComputeBivStat to same-role pairs and triggers
	 * initNewBivFlagMatrix.
	 */
	private boolean isRunRRA = false;
	
	
	/**
	 * Resetting here ensures the list and matrix fields are non-null before any parse method
	 * appends to them.
	 */
	public DataSummarySettings() {
		resetAllSettings();
	}
	
	
	/**
	 * A null variable list returns at once and leaves every field as it was; otherwise the steps
	 * must run in this order, because field sorting reads orgMapIndexList.
	 */
	public void parseParameters(Parameters params, VarList varList) {
		if (varList == null) {
			return;
		}
		
		this.varList = varList;
		
		ParamParser parser = ParamParser.getParser(params);
		this.isRunRRA = parser.getBool("isRunRRA");
		//read threshold settings
		parseThresholdSettings(parser);
		
		//read mapping field list
		parseMapFieldSettings(parser, varList);
		//read field settings
		parseFieldSettings(params, varList);
		
		// The RRA matrices must come last, since they regroup scaIndexList, catIndexList and
		// inputIndexList, which parseFieldSettings fills.
		if (isRunRRA) {
			initNewBivFlagMatrix();
		}
	}
	
	/**
	 * Takes the pairs of field indexes assigned to one job and rebuilds the lists and flags from
	 * them alone; it does not plan jobs, so computingPairsPerJob keeps whatever it held.
	 */
	public void parseParametersInMR(Parameters params, VarList varList, List<Tuple2<Integer, Integer>> bivPairList) {
		if (varList == null) {
			return;
		}
		
		this.varList = varList;
		
		ParamParser parser = ParamParser.getParser(params);
		this.isRunRRA = parser.getBool("isRunRRA");
		//read threshold settings
		parseThresholdSettings(parser);
		
		//read mapping field list
		parseMapFieldSettings(parser, varList);
		//read field settings
		parseMRFieldSettings(params, varList, bivPairList);
		
		if (isRunRRA) {
			initNewBivFlagMatrix();
		}
	}
	
	/**
	 * Adds one reducer per full block of pairs of each kind, using integer division. For example,
	 * 250000 scale pairs with 100000 per key add 2, 500 categorical pairs with 1000 per key add 0,
	 * and 25000 mixed pairs with 10000 per key add 2, giving 1+2+0+2 = 5. A per-key value of zero
	 * throws ArithmeticException.
	 */
	@Override
	public int getRecommendedNumOfReducer() {
		int result = 1;
		result += numOfScaBivPairs / numOfScaBivPairsPerKey;
		result += numOfCatBivPairs / numOfCatBivPairsPerKey;
		result += numOfScaCatBivPairs / numOfScaCatPairsPerKey;
		return result;
	}
	
	/**
	 * Sums only the three counted pair kinds, so list and map pairs are not included.
	 */
	@Override
	public int getTotalBivPairsNeedComputing() {
		return numOfScaBivPairs + numOfCatBivPairs + numOfScaCatBivPairs;
	}
	
	/**
	 * This is zero until parseBivFlagMatrix has run, and also when it flagged no pairs.
	 */
	public int getNumOfMRJobs() {
		return this.computingPairsPerJob.size();
	}
	
	/*
	 * @param jobIndex index of MR Jobs
	 * @return  List of variable pair indexes for the job
	 */
	public List<Tuple2<Integer, Integer>> getBivPairsForJob(int jobIndex) {
		// A job index outside 0 to getNumOfMRJobs()-1 throws IndexOutOfBoundsException from the
		// list.
		return this.computingPairsPerJob.get(jobIndex);
	}
	
	/**
	 * Returns a view limited to one job. It counts that job's pairs by level once, up front, but
	 * reads the per-key thresholds from this instance on each call, so later threshold changes
	 * show through.
	 */
	public BivariateComputationJobAwareSettings getJobAwareSettings(int jobIndex) {
		//use anonymous class to adjust thresholds
		
		final List<Tuple2<Integer, Integer>> curBivPairList = this.computingPairsPerJob.get(jobIndex);
		final Tuple3<Integer, Integer, Integer> tup3 = getNumOfBivPairsCurJob(curBivPairList);
		
		if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
			log.debug(String.format("Biviarate pairs for job %d: cont:%d,cat:%d,mixed:%d", jobIndex, tup3.first, tup3.second, tup3.third));
		}
		
		return new BivariateComputationJobAwareSettings() {
			
			@Override
			public int getTotalBivPairsNeedComputing() {
				// Counts every pair planned for the job, list and map pairs included, unlike the
				// outer method, which counts only the three flagged kinds.
				return curBivPairList.size();
			}
			
			@Override
			public int getRecommendedNumOfReducer() {
				int result = 1;
				result += tup3.first / numOfScaBivPairsPerKey;
				result += tup3.second / numOfCatBivPairsPerKey;
				result += tup3.third / numOfScaCatPairsPerKey;
				return result;
			}

			@Override
			public int getMapSplitThreshould() {
				return mapSplitThreshould;
			}

		};
	}

	/**
	 * With m inputs and n targets this is m(m-1)/2 + n(n-1)/2 + m*n; for example, m=3 and n=2 give
	 * 3+1+6 = 10. The cast on the first factor makes each product evaluate in long, so large lists
	 * do not overflow int.
	 */
	public long getNumOfAllPairs() {
		long numOfAllPairs = 0;
		int m = this.inputIndexList.size();
		int n = this.targetIndexList.size();
		numOfAllPairs += (long) m * (m-1)/2 + (long) n * (n-1)/2 + (long) m * n;
		return numOfAllPairs;
	}
	
	public List<Integer> getInputIndexList() {
		return inputIndexList;
	}

	public List<Integer> getTargetIndexList() {
		return targetIndexList;
	}

	public Map<Integer, List<Integer>> getSubIndexForListInput() {
		return subIndexForListInput;
	}

	public int getFrequencyWeightIndex() {
		return frequencyWeightIndex;
	}

	public List<Tuple2<String, String>> getAllInputTargetFieldPairList() {
		return allInputTargetFieldPairList;
	}

	public int getNumOfMemoryPerJob() {
		return numOfMemoryPerJob;
	}

	public int getNumOfScaBivPairs() {
		return numOfScaBivPairs;
	}

	public int getNumOfCatBivPairs() {
		return numOfCatBivPairs;
	}

	public int getNumOfScaCatBivPairs() {
		return numOfScaCatBivPairs;
	}

	public int getMaxNumOfAllPairs() {
		return maxNumOfAllPairs;
	}
	
	/**
	 * The setters store the given list object itself, so later parsing appends into that
	 * caller-supplied list.
	 */
	public void setCatIndexList(List<Integer> catIndexList) {
		this.catIndexList = catIndexList;
	}
	
	public void setCatListIndexList(List<Integer> catListIndexList) {
		this.catListIndexList = catListIndexList;
	}
	
	public void setScaIndexList(List<Integer> scaIndexList) {
		this.scaIndexList = scaIndexList;
	}
	
	public void setScaListIndexList(List<Integer> scaListIndexList) {
		this.scaListIndexList = scaListIndexList;
	}
	
	public void setNoValCatIndexList(List<Integer> noValueCatIndexList) {
		this.noValCatIndexList = noValueCatIndexList;
	}
	
	public List<Integer> getNoValCatIndexList() {
		return this.noValCatIndexList;
	}
	
	public void setMapIndexList(List<Integer> mapIndexList) {
		this.mapIndexList = mapIndexList;
	}
	
	public List<Integer> getCatIndexList() {
		return catIndexList;
	}

	public List<Integer> getCatListIndexList() {
		return catListIndexList;
	}
	
	public List<Integer> getMapIndexList() {
		return this.mapIndexList;
	}

	public List<Integer> getScaIndexList() {
		return scaIndexList;
	}
	
	public List<Integer> getScaListIndexList() {
		return scaListIndexList;
	}
	
	public List<Boolean> getScaUniFlagList() {
		return scaUniFlagList;
	}

    public SDPSymMatrix<Boolean> getScaBivFlagMatrix() {
		return scaBivFlagMatrix;
	}
	
    public SDPSymMatrix<Boolean> getCatBivFlagMatrix() {
		return catBivFlagMatrix;
	}
	
    public SDPRectMatrix<Boolean> getScaByCatFlagMatrix() {
		return scaByCatFlagMatrix;
	}
    
    public List<Integer> getNewCatIndexList() {
		return this.newCatIndexList;
	}
	
	public List<Integer> getNewScaIndexList() {
		return this.newScaIndexList;
	}
	
	public SDPDenseSymMatrix<Boolean> getNewScaBivFlagMatrix() {
		return this.newScaBivFlagMatrix;
	}
	
	public SDPDenseSymMatrix<Boolean> getNewCatBivFlagMatrix() {
		return this.newCatBivFlagMatrix;
	}
	
	public SDPDenseRectMatrix<Boolean> getNewScaByCatFlagMatrix() {
		return this.newScaByCatFlagMatrix;
	}
    
    public List<Boolean> getListInputByConFlagList() {
		return this.listInputByConFlagList;
	}
    
    public List<Boolean> getListInputByCatFlagList() {
		return this.listInputByCatFlagList;
	}
    
    public List<Boolean> getMapInputByConFlagList() {
		return this.mapInputByConFlagList;
	}
    
    public List<Boolean> getMapInputByCatFlagList() {
		return this.mapInputByCatFlagList;
	}
	
	/**
	 * These counts return 0 for a null list instead of throwing.
	 */
	public int getNumOfScaVars() {
		if (this.scaIndexList != null) {
			return this.scaIndexList.size();
		}
		return 0;
	}
	
	public int getNumOfCatVars() {
		if (this.catIndexList != null) {
			return this.catIndexList.size();
		}
		return 0;
	}
	
	public int getNumOfScaListVars() {
		if (this.scaListIndexList != null) {
			return this.scaListIndexList.size();
		}
		return 0;
	}
	
	public int getNumOfCatListVars() {
		if (this.catListIndexList != null) {
			return this.catListIndexList.size();
		}
		return 0;
	}
	
	public int getNumOfMapFieldVars() {
		if (this.mapIndexList != null) {
			return this.mapIndexList.size();
		}
		return 0;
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
	
	/**
	 * Holds the default factory unless parseBivFlagMatrix has switched to sparse; nothing here
	 * switches it back.
	 */
	public SDPMatrixFactory getMatrixFactory() {
		return this.matrixFactory;
	}
	
	@Override
	public int getMapSplitThreshould() {
		return mapSplitThreshould;
	}
	
	/**
	 * Regroups fields for RRA mode: scale inputs join the categorical group. For example, scale
	 * [2,5,7] with input 5 and categorical [1,4] give newCat [1,4,5] and newSca [2,7]. It appends
	 * to the existing lists without clearing them, so a second call duplicates entries.
	 */
	private void initNewBivFlagMatrix() {
		newScaBivFlagMatrix = new SDPDenseSymMatrix<Boolean>();
		newCatBivFlagMatrix = new SDPDenseSymMatrix<Boolean>();
		newScaByCatFlagMatrix = new SDPDenseRectMatrix<Boolean>();
		
		if (this.newCatIndexList == null) {
			this.newCatIndexList = new ArrayList<Integer>();
		}
		
		if (this.newScaIndexList == null) {
			this.newScaIndexList = new ArrayList<Integer>();
		}
		
		//scale fields which are inputs are treated as categorical
		for (Integer index:this.scaIndexList) {
			if (this.inputIndexList.contains(index)) {
				newCatIndexList.add(index);
			} else {
				newScaIndexList.add(index);
			}
		}
		
		//then add all categorical indexes
		for (Integer index:this.catIndexList) {
			newCatIndexList.add(index);
		}
		
		//then sort all index lists
		Collections.sort(this.newScaIndexList);
		Collections.sort(this.newCatIndexList);
		
		int newScaNum = this.newScaIndexList.size();
		int newCatNum = this.newCatIndexList.size();
		
		// In RRA mode every within-group pair is marked for computation, whatever the roles; only
		// cells with row greater than column are set.
		newScaBivFlagMatrix.init(newScaNum);
		for (int i = 1; i < newScaNum; ++i) {
			for (int j = 0; j < i; ++j) {
				newScaBivFlagMatrix.set(i, j, true);
			}
		}
		
		newCatBivFlagMatrix.init(newCatNum);
		for (int i = 1; i < newCatNum; ++i) {
			for (int j = 0; j < i; ++j) {
				newCatBivFlagMatrix.set(i, j, true);
			}
		}
		
		// The scale-by-categorical block is marked in full, one cell per newSca and newCat
		// position pair.
		newScaByCatFlagMatrix.init(newScaNum, newCatNum);
		for (int i = 0; i < newScaNum; ++i) {
			for (int j = 0; j < newCatNum; ++j) {
				newScaByCatFlagMatrix.set(i, j, true);
			}
		}
	}
	
	/**
	 * Replaces the lists and flag matrices with empty ones, and clears the map field list, the
	 * sub index map and the list and map flag lists. It leaves the matrix factory as it is.
	 */
	public void resetAllSettings() {
		targetIndexList = new ArrayList<Integer>(1);
		inputIndexList = new ArrayList<Integer>(1);
		
		this.frequencyWeightIndex = -1;
		// These start null rather than empty; the parse methods create the flag lists only when
		// list or map fields exist, so callers must check for null.
		this.subIndexForListInput = null;
		this.orgMapIndexList = null;
		this.listInputByConFlagList = null;
		this.listInputByCatFlagList = null;
		this.mapInputByConFlagList = null;
		this.mapInputByCatFlagList = null;
		catIndexList = new ArrayList<Integer>(1);
		scaIndexList = new ArrayList<Integer>(1);
		this.noValCatIndexList = new ArrayList<Integer>(1);
		this.catListIndexList = new ArrayList<Integer>(1);
		this.scaListIndexList = new ArrayList<Integer>(1);
		this.newScaIndexList = new ArrayList<Integer>(1); 
		this.newCatIndexList = new ArrayList<Integer>(1); 
		this.mapIndexList = new ArrayList<Integer>(1);
		scaUniFlagList = new ArrayList<Boolean>(1);
		// Dense implementations are created empty here; the parse methods size them with init
		// before setting cells.
		scaBivFlagMatrix = new SDPDenseSymMatrix<Boolean>();
		catBivFlagMatrix = new SDPDenseSymMatrix<Boolean>();
		scaByCatFlagMatrix = new SDPDenseRectMatrix<Boolean>();		
		allInputTargetFieldPairList = new ArrayList<Tuple2<String,String>>();
		// Dropping the job plan means getNumOfMRJobs reports zero until parseBivFlagMatrix runs
		// again.
		computingPairsPerJob = new ArrayList<List<Tuple2<Integer, Integer>>>();
	}
	
	
	/**
	 * A pair qualifies when one field is an input and the other a target, in either order; in RRA
	 * mode, two inputs or two targets qualify as well.
	 */
	private boolean isComputeBivStat(int i, int j, Set<Integer> inputsSet, Set<Integer> targetsSet) {
		boolean result = false;
		if ( (inputsSet.contains(i) && targetsSet.contains(j)) || (targetsSet.contains(i) && inputsSet.contains(j))) {
			result = true;
		}
		
		//in RRA mode, input-input and target-target pairs are computed as well
		if (!result && isRunRRA && ( (inputsSet.contains(i) && inputsSet.contains(j)) || (targetsSet.contains(i) && (targetsSet.contains(j))))) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Checks both orientations, because the supplied pair list may store a pair as (a,b) or (b,a).
	 */
	private boolean isComputeBivStat(int i, int j, HashSet<Tuple2<Integer, Integer>> pairIndexSet) {
		Tuple2<Integer, Integer> t1 = new Tuple2<Integer, Integer>(i, j);
		Tuple2<Integer, Integer> t2 = new Tuple2<Integer, Integer>(j, i);
		boolean result = pairIndexSet.contains(t1) || pairIndexSet.contains(t2);
		return result;
	}
	
	/**
	 * Derives the field lists from the job's pairs instead of from roles, and flags a pair only
	 * when it appears in the given list. It does not change inputIndexList or targetIndexList,
	 * which the input flags and the final name-pair listing read.
	 */
	private void parseMRFieldSettings(Parameters params, VarList varList, List<Tuple2<Integer, Integer>> bivPairList) {
		// Collects each field index once, using a linear contains check on each side of every
		// pair.
		List<Integer> usedFieldIndexList = new ArrayList<Integer>();
		for (Tuple2<Integer, Integer> bivPair:bivPairList) {
			if (!usedFieldIndexList.contains(bivPair.first)) {
				usedFieldIndexList.add(bivPair.first);
			}
			if (!usedFieldIndexList.contains(bivPair.second)) {
				usedFieldIndexList.add(bivPair.second);
			}
		}
		// Sorting keeps each per-level list in ascending field order, as parseFieldSettings does.
		Collections.sort(usedFieldIndexList);
		
		//speed up pair exist searching
		HashSet<Tuple2<Integer, Integer>> pairIndexSet = new HashSet<Tuple2<Integer, Integer>>();
		pairIndexSet.addAll(bivPairList);
		
		for (Integer index:usedFieldIndexList) {
			Variable var = varList.getVar(index);
			if (var.isContinuous()) {
				if (var.isList()) {
					this.scaListIndexList.add(index);
				} else {
					this.scaIndexList.add(index);
					
					if (this.inputIndexList.contains(index)) {
						this.scaUniFlagList.add(true);
					} else {
						this.scaUniFlagList.add(false);
					}
				}
			} else if (var.isCategorical()) {
				if (var.isList()) {
					//for mapping and categorical list
					if (this.orgMapIndexList != null && this.orgMapIndexList.contains(index)) {
						this.mapIndexList.add(index);
					} else {
						this.catListIndexList.add(index);
					}
				} else {
					this.catIndexList.add(index);
					
					// A field with zero categories is both kept in catIndexList and recorded in
					// noValCatIndexList.
					if (varList.getVar(index).getEncoder().getNumOfCategories() == 0) {
						this.noValCatIndexList.add(index);
					}
				}
			}
		}
		
		int numScaVar = scaIndexList.size();
		int numCatVar = catIndexList.size();
		
		//for scale-scale pairs
		scaBivFlagMatrix.init(numScaVar);
		numOfScaBivPairs = 0;
		// Starting i at 1 with j < i visits each unordered pair once; for 3 scale fields the cells
		// are (1,0), (2,0) and (2,1).
		for (int i = 1; i < numScaVar; ++i) {
			for (int j = 0; j < i; ++j) {
				if (isComputeBivStat(scaIndexList.get(i), scaIndexList.get(j), pairIndexSet)) {
					scaBivFlagMatrix.set(i, j, true);
					numOfScaBivPairs ++;
				} else {
					scaBivFlagMatrix.set(i, j, false);
				}
			}
		}
		
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("Number of continuous pairs:" + numOfScaBivPairs);
		}
		
		//for categorical-categorical pairs
		catBivFlagMatrix.init(numCatVar);
		numOfCatBivPairs = 0;
		for (int i = 1; i < numCatVar; ++i) {
			for (int j = 0; j < i; ++j) {
				if (isComputeBivStat(catIndexList.get(i), catIndexList.get(j), pairIndexSet)) {
					catBivFlagMatrix.set(i, j, true);
					numOfCatBivPairs ++;
				} else {
					catBivFlagMatrix.set(i, j, false);
				}
			}
		}
		
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("Number of categorical pairs:" + numOfCatBivPairs);
		}
		
		//for scale-categorical pairs
		scaByCatFlagMatrix.init(numScaVar, numCatVar);
		numOfScaCatBivPairs = 0;
		for (int i = 0; i < numScaVar; ++i) {
			for (int j = 0; j < numCatVar; ++j) {
				if (isComputeBivStat(scaIndexList.get(i), catIndexList.get(j), pairIndexSet)) {
					scaByCatFlagMatrix.set(i, j, true);
					numOfScaCatBivPairs ++;
				} else {
					scaByCatFlagMatrix.set(i, j, false);
				}
			}
		}
		
		int numScaListVar = scaListIndexList.size();
		int numCatListVar = catListIndexList.size();
		// The flag lists are created only when list fields exist, sized to the scale and
		// categorical counts and filled with false.
		if ( numScaListVar > 0 || numCatListVar > 0) {
			if (this.listInputByConFlagList == null) {
				this.listInputByConFlagList = new ArrayList<Boolean>(numScaVar);
				for (int i = 0; i < numScaVar; ++i) {
					this.listInputByConFlagList.add(false);
				}
			}
			if (this.listInputByCatFlagList == null) {
				this.listInputByCatFlagList = new ArrayList<Boolean>(numCatVar);
				for (int i = 0; i < numCatVar; ++i) {
					this.listInputByCatFlagList.add(false);
				}
			}
			
			//for scale list pairs
			for (int i = 0; i < numScaListVar; ++i) {
				int i_full = scaListIndexList.get(i);
				
				//to scale index
				for (int j = 0; j < numScaVar; ++j) {
					int j_full = this.scaIndexList.get(j);
					
					// Only the (list field, other field) orientation is looked up here; this
					// matches how parseBivFlagMatrix stores list pairs, with the list first.
					Tuple2<Integer, Integer> tup = new Tuple2<Integer, Integer>(i_full, j_full);
					if (pairIndexSet.contains(tup)) {
						// The flag goes at the scale field's position j, not at the list field's
						// position.
						this.listInputByConFlagList.set(j, true);
					}
				}
				
				//to categorical index
				for (int j = 0; j < numCatVar; ++j) {
					int j_full = this.catIndexList.get(j);
					
					Tuple2<Integer, Integer> tup = new Tuple2<Integer, Integer>(i_full, j_full);
					if (pairIndexSet.contains(tup)) {
						this.listInputByCatFlagList.set(j, true);
					}
				}
			}
			
			//for categorical list pairs
			for (int i = 0; i < numCatListVar; ++i) {
				int i_full = catListIndexList.get(i);
				
				//to scale index
				for (int j = 0; j < numScaVar; ++j) {
					int j_full = this.scaIndexList.get(j);
					
					Tuple2<Integer, Integer> tup = new Tuple2<Integer, Integer>(i_full, j_full);
					if (pairIndexSet.contains(tup)) {
						this.listInputByConFlagList.set(j, true);
					}
				}
				
				//to categorical index
				for (int j = 0; j < numCatVar; ++j) {
					int j_full = this.catIndexList.get(j);
					
					Tuple2<Integer, Integer> tup = new Tuple2<Integer, Integer>(i_full, j_full);
					if (pairIndexSet.contains(tup)) {
						this.listInputByCatFlagList.set(j, true);
					}
				}
			}
		}
		
		// Map fields are handled like list fields, with separate flag lists and the same (map
		// field, other field) lookup orientation.
		int numMapVar = this.mapIndexList.size();
		if (numMapVar > 0) {
			if (this.mapInputByConFlagList == null) {
				this.mapInputByConFlagList = new ArrayList<Boolean>(numScaVar);
				for (int i = 0; i < numScaVar; ++i) {
					this.mapInputByConFlagList.add(false);
				}
			}
			if (this.mapInputByCatFlagList == null) {
				this.mapInputByCatFlagList = new ArrayList<Boolean>(numCatVar);
				for (int i = 0; i < numCatVar; ++i) {
					this.mapInputByCatFlagList.add(false);
				}
			}
			
			for (int i = 0; i < numMapVar; ++i) {
				int i_full = this.mapIndexList.get(i);
				
				//to scale index
				for (int j = 0; j < numScaVar; ++j) {
					int j_full = this.scaIndexList.get(j);
					
					Tuple2<Integer, Integer> tup = new Tuple2<Integer, Integer>(i_full, j_full);
					if (pairIndexSet.contains(tup)) {
						this.mapInputByConFlagList.set(j, true);
					}
				}
				
				//to categorical index
				for (int j = 0; j < numCatVar; ++j) {
					int j_full = this.catIndexList.get(j);
					
					Tuple2<Integer, Integer> tup = new Tuple2<Integer, Integer>(i_full, j_full);
					if (pairIndexSet.contains(tup)) {
						this.mapInputByCatFlagList.set(j, true);
					}
				}
			}
		}
		
		if (log.isDebugEnabled()) {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Number of continuous by categorical pairs:" + numOfScaCatBivPairs);
			}
			
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Number of pairs needs to be computed : " + getTotalBivPairsNeedComputing());
			}
		}
		
		// Lists name pairs from the current input and target lists, which this path does not fill,
		// and without the maxNumOfAllPairs check.
		parseAllInputTargetPairs(varList);
	}
	
	/**
	 * Reads map field names, drops empty strings, and requires each name to be a categorical list
	 * field; any other field throws ACException carrying the name. An index of -1 is skipped, and
	 * a repeated name adds a repeated index, which is harmless because the list is only used with
	 * contains.
	 */
	private void parseMapFieldSettings(ParamParser parser, VarList varList) {
		List<String> mapFieldNameList = parser.getStringList("mapFieldList");
		if (mapFieldNameList != null) {
			SDPUtils.removeEmptyString(mapFieldNameList);
			for (String name:mapFieldNameList) {
				if (SDPUtils.isValidString(name)) {
					Variable mapVar = varList.getVar(name);
					if(mapVar.isList() && mapVar.isCategorical()) {
						int mIndex = SDPUtils.getFieldIndex(name, varList);
						if (mIndex != -1) {
							if (orgMapIndexList == null) {
								orgMapIndexList = new ArrayList<Integer>();
							}
							orgMapIndexList.add(mIndex);
						}
					} else {
						throw new ACException(Messages.INVALID_MAP_FIELD, new Object[]{name});
					}
				}
			}
		}
	}
	
	private void parseFieldSettings(Parameters params, VarList varList) {
		// The initial capacity is only a size hint, because the per-target spec may add more
		// fields.
		List<Integer> usedFieldIndexList = new ArrayList<Integer>(varList.indexesOfInputs().size() + varList.indexesOfTargets().size());
		
		//for input field and target field without using input for target
		int i = 0;
		for (Variable var:varList) {
			if (var.getRole() == VariableRole.Input) {
				inputIndexList.add(i);
				usedFieldIndexList.add(i);
			} else if (var.getRole() == VariableRole.Target) {
				targetIndexList.add(i);
				usedFieldIndexList.add(i);
			}
				
			i++;
		}
		
		//for input field and target field with specification of inputs for each target 
		inputFieldListForTarget = SDPUtils.parseInputForTargetList(params, varList);
		
		if (inputFieldListForTarget != null && inputFieldListForTarget.size() > 0) {
			Iterator<String> it = inputFieldListForTarget.keySet().iterator();
			
			while(it.hasNext()) {
				String target = it.next();
				int tIndex = SDPUtils.getFieldIndex(target, varList);

				List<String> inputs = inputFieldListForTarget.get(target);
				// A target named in the spec joins the targets even when its role is not Target.
				if (!targetIndexList.contains(tIndex)) {
					targetIndexList.add(tIndex);
					usedFieldIndexList.add(tIndex);
				}
				
				Iterator<String> iit = inputs.iterator();
				
				while (iit.hasNext()) {
					String input = iit.next();
					// An index of -1 means the name is not a standalone field; it is then read as
					// a sub-item of a list field, and both parent and sub-index come from
					// SDPUtils.
					int iIndex = varList.indexOf(input);
					
					//standalone field
					if (iIndex != - 1) {
						if (!inputIndexList.contains(iIndex)) {
							inputIndexList.add(iIndex);
							usedFieldIndexList.add(iIndex);
						}
						
					} else {//sub-index field
						String parentField = SDPUtils.getParentField(input);
						
						int pfIndex = SDPUtils.getFieldIndex(parentField, varList);
						// The parent list field becomes an input once, however many of its
						// sub-items are named.
						if (!inputIndexList.contains(pfIndex)) {
							inputIndexList.add(pfIndex);
							usedFieldIndexList.add(pfIndex);
						}
												
						int subIndex = SDPUtils.getIndexOfSubField(input);
						
						if ( subIndexForListInput == null) {
							subIndexForListInput = new HashMap<Integer, List<Integer>>();
						}
						
						// A sub-index is stored once per parent even when several targets name it.
						if (subIndexForListInput.containsKey(pfIndex)) {
							List<Integer> subIndexList = subIndexForListInput.get(pfIndex);
							if (!subIndexList.contains(subIndex)) {
								subIndexList.add(subIndex);
							}
						} else {
							List<Integer> subIndexList = new ArrayList<Integer>();
							subIndexList.add(subIndex);
							subIndexForListInput.put(pfIndex, subIndexList);
						}
					}
				}
				
			}
		}
		
		//sort all fields by index
		Collections.sort(usedFieldIndexList);
		// Sorted order makes positions in scaIndexList and catIndexList ascend with field index,
		// which the flag matrices rely on for their position-to-field mapping.
		for (Integer index:usedFieldIndexList) {
			Variable var = varList.getVar(index);
			if (var.isContinuous()) {
				if (var.isList()) {
					this.scaListIndexList.add(index);
				} else {
					this.scaIndexList.add(index);
					
					if (inputIndexList.contains(index)) {
						this.scaUniFlagList.add(true);
					} else {
						this.scaUniFlagList.add(false);
					}
				}
				
			} else if (var.isCategorical()) {
				if (var.isList()) {
					//for mapping and categorical list
					if (this.orgMapIndexList != null && this.orgMapIndexList.contains(index)) {
						this.mapIndexList.add(index);
					} else {
						this.catListIndexList.add(index);
					}
				} else {
					this.catIndexList.add(index);
					
					if (varList.getVar(index).getEncoder().getNumOfCategories() == 0) {
						this.noValCatIndexList.add(index);
					}
				}
			}
		}
		
		//sort the sub index for each key
		if (subIndexForListInput != null) {
			// Each value is sorted in place, and the map holds those same list objects, so the
			// sorted order stays in the map.
			Iterator<Integer> it = subIndexForListInput.keySet().iterator();
			while (it.hasNext()) {
				int pfIndex = it.next();
				List<Integer> subIndex = subIndexForListInput.get(pfIndex);
				Collections.sort(subIndex);
			}
		}
		
		// The comparison is strict. For example, 10000 inputs and 10000 targets give 49995000 +
		// 49995000 + 100000000 = 199990000, which is not below the default 100000000, so no name
		// pairs are listed.
		if (getNumOfAllPairs() < maxNumOfAllPairs) {
			parseAllInputTargetPairs(varList);
		} else if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("Number of all pairs " + getNumOfAllPairs() + " exceeds the max limit " + maxNumOfAllPairs);
		}
		
		// Must follow field sorting, because it sizes the matrices from the per-level lists.
		parseBivFlagMatrix(params);
		this.frequencyWeightIndex = varList.indexOfFrequenceWeight();
	}
	
	/**
	 * Greedily packs flagged pairs into jobs by estimated bytes, walking scale, categorical,
	 * mixed, list and then map pairs. A job closes once its estimate reaches the budget, so a job
	 * can exceed it by its last pair, and one pair may span kinds with the next.
	 */
	private void parseBivFlagMatrix(Parameters params) {
		List<Tuple2<Integer, Integer>> pairsCurJob = new ArrayList<Tuple2<Integer, Integer>>();
		long memoryUsageCurJob = 0;
		// Converts the per-job budget from MB to bytes; the default 100 gives 104857600. The long
		// literals keep the product in long.
		final long memoryUsageFromSetting = 1024L*1024L*numOfMemoryPerJob;//in bytes
		
		// The sets give constant-time role lookups inside the nested pair loops.
		Set<Integer> inputsSet = new HashSet<Integer>(this.inputIndexList);
		Set<Integer> targetsSet = new HashSet<Integer>(targetIndexList);
		
		int numScaVar = scaIndexList.size();
		int numCatVar = catIndexList.size();
		
		//for scale-scale pairs
		scaBivFlagMatrix.init(numScaVar);
		numOfScaBivPairs = 0;
		for (int i = 1; i < numScaVar; ++i) {
			int i_full = this.scaIndexList.get(i);
			
			for (int j = 0; j < i; ++j) {
				int j_full = scaIndexList.get(j);
				
				if (isComputeBivStat(i_full, j_full, inputsSet, targetsSet)) {
					scaBivFlagMatrix.set(i, j, true);
					numOfScaBivPairs ++;
					
					memoryUsageCurJob += ConConBivStat.getByteLength();
					// Stores full field indexes, with the later position first.
					pairsCurJob.add(new Tuple2<Integer, Integer>(i_full, j_full));
					
					// The check runs after the pair is added, so the pair that crosses the budget
					// stays in the closed job; with a 100-byte budget and 40-byte pairs, a job
					// closes after three pairs at 120 bytes.
					if (memoryUsageCurJob >= memoryUsageFromSetting) {
						//add pairs for current job to total pairs per job
						this.computingPairsPerJob.add(pairsCurJob);												
						
						// The new list takes the previous job's size as a capacity hint only.
						pairsCurJob = new ArrayList<Tuple2<Integer, Integer>>(pairsCurJob.size());
						memoryUsageCurJob = 0;
					}
				} else {
					scaBivFlagMatrix.set(i, j, false);
				}
			}
		}
		
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("Number of continuous pairs:" + numOfScaBivPairs);
		}
		
		//for categorical-categorical pairs
		catBivFlagMatrix.init(numCatVar);
		numOfCatBivPairs = 0;
		for (int i = 1; i < numCatVar; ++i) {
			// The row's category count is read once per row and reused for every column in it.
			int numRowCats = varList.getVar(catIndexList.get(i)).getEncoder().getNumOfCategories();
			for (int j = 0; j < i; ++j) {
				if (isComputeBivStat(catIndexList.get(i), catIndexList.get(j), inputsSet, targetsSet)) {
					catBivFlagMatrix.set(i, j, true);
					numOfCatBivPairs ++;
					
					int numColCats = varList.getVar(catIndexList.get(j)).getEncoder().getNumOfCategories();					
					// A categorical pair's estimate grows with both fields' category counts.
					memoryUsageCurJob += CatCatBivStat.getByteLength(numRowCats, numColCats);
					pairsCurJob.add(new Tuple2<Integer, Integer>(catIndexList.get(i), catIndexList.get(j)));
					if (memoryUsageCurJob >= memoryUsageFromSetting) {
						//add pairs for current job to total pairs per job
						computingPairsPerJob.add(pairsCurJob);						
						pairsCurJob = new ArrayList<Tuple2<Integer, Integer>>(pairsCurJob.size());
						memoryUsageCurJob = 0;
					}
				} else {
					catBivFlagMatrix.set(i, j, false);
				}
			}
		}
		
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("Number of categorical pairs:" + numOfCatBivPairs);
		}
		
		//for scale-categorical pairs
		scaByCatFlagMatrix.init(numScaVar, numCatVar);
		numOfScaCatBivPairs = 0;
		for (int i = 0; i < numScaVar; ++i) {
			for (int j = 0; j < numCatVar; ++j) {
				if (isComputeBivStat(scaIndexList.get(i), catIndexList.get(j), inputsSet, targetsSet)) {
					scaByCatFlagMatrix.set(i, j, true);
					numOfScaCatBivPairs ++;
					
					int numCats = varList.getVar(catIndexList.get(j)).getEncoder().getNumOfCategories();
					memoryUsageCurJob += ConCatBivStat.getByteLength(numCats);
					pairsCurJob.add(new Tuple2<Integer, Integer>(scaIndexList.get(i), catIndexList.get(j)));
					if (memoryUsageCurJob >= memoryUsageFromSetting) {
						//add pairs for current job to total pairs per job
						computingPairsPerJob.add(pairsCurJob);
						pairsCurJob = new ArrayList<Tuple2<Integer, Integer>>(pairsCurJob.size());
						memoryUsageCurJob = 0;
					}
				} else {
					scaByCatFlagMatrix.set(i, j, false);
				}
			}
		}
		
		int numScaListVar = scaListIndexList.size();
		int numCatListVar = catListIndexList.size();
		if ( numScaListVar > 0 || numCatListVar > 0) {
			if (this.listInputByConFlagList == null) {
				this.listInputByConFlagList = new ArrayList<Boolean>(numScaVar);
				for (int i = 0; i < numScaVar; ++i) {
					this.listInputByConFlagList.add(false);
				}
			}
			if (this.listInputByCatFlagList == null) {
				this.listInputByCatFlagList = new ArrayList<Boolean>(numCatVar);
				for (int i = 0; i < numCatVar; ++i) {
					this.listInputByCatFlagList.add(false);
				}
			}
			
			// Each scale target is paired with every scale list field and every categorical list
			// field; these pairs go into jobs with the list field first but are not added to the
			// pair counters.
			for (int i = 0; i < numScaVar; ++i) {
				int i_full = scaIndexList.get(i);
				
				//for scale target index
				if (targetsSet.contains(i_full)) {
					this.listInputByConFlagList.set(i, true);
					
					//for scale list predictors with scale target
					for (int j = 0; j < numScaListVar; ++j) {
						int j_full = this.scaListIndexList.get(j);
						int numOfCurList = varList.getVar(j_full).getEncoder().getNumOfCategories();
						// Estimates a list pair as the list field's category count times the size
						// of one scale-scale statistic.
						memoryUsageCurJob += (long)(numOfCurList * ConConBivStat.getByteLength());
						pairsCurJob.add(new Tuple2<Integer, Integer>(j_full, i_full));
						if (memoryUsageCurJob >= memoryUsageFromSetting) {
							//add pairs for current job to total pairs per job
							this.computingPairsPerJob.add(pairsCurJob);
							pairsCurJob = new ArrayList<Tuple2<Integer, Integer>>(pairsCurJob.size());
							memoryUsageCurJob = 0;
						}
					}
					
					for (int j = 0; j < numCatListVar; ++j) {
						int j_full = this.catListIndexList.get(j);
						int numOfCurList = varList.getVar(j_full).getEncoder().getNumOfCategories();
						// The categorical list estimate multiplies the list's category count by a
						// statistic sized from that same count.
						memoryUsageCurJob += (long)(numOfCurList * CatConBivStat.getByteLength(numOfCurList));
						pairsCurJob.add(new Tuple2<Integer, Integer>(j_full, i_full));
						if (memoryUsageCurJob >= memoryUsageFromSetting) {
							//add pairs for current job to total pairs per job
							this.computingPairsPerJob.add(pairsCurJob);
							pairsCurJob = new ArrayList<Tuple2<Integer, Integer>>(pairsCurJob.size());
							memoryUsageCurJob = 0;
						}
					}
				} else {
					this.listInputByConFlagList.set(i, false);
				}
			}
			
			// Categorical targets are paired with list fields in the same way, with size estimates
			// based on the target's own category count.
			for (int i = 0; i < numCatVar; ++i) {
				int i_full = catIndexList.get(i);
				if (targetsSet.contains(i_full)) {
					this.listInputByCatFlagList.set(i, true);
					
					for (int j = 0; j < numScaListVar; ++j) {
						int j_full = this.scaListIndexList.get(j);
						int numOfCurList = varList.getVar(j_full).getEncoder().getNumOfCategories();
						int numOfCat = varList.getVar(i_full).getEncoder().getNumOfCategories();
						memoryUsageCurJob += (long)(numOfCurList * ConCatBivStat.getByteLength(numOfCat));
						pairsCurJob.add(new Tuple2<Integer, Integer>(j_full, i_full));
						if (memoryUsageCurJob >= memoryUsageFromSetting) {
							//add pairs for current job to total pairs per job
							this.computingPairsPerJob.add(pairsCurJob);
							pairsCurJob = new ArrayList<Tuple2<Integer, Integer>>(pairsCurJob.size());
							memoryUsageCurJob = 0;
						}
					}
					
					for (int j = 0; j < numCatListVar; ++j) {
						int j_full = this.catListIndexList.get(j);
						int numOfCurList = varList.getVar(j_full).getEncoder().getNumOfCategories();
						int numOfCat = varList.getVar(i_full).getEncoder().getNumOfCategories();
						// Unlike the other list estimates, this one is a single categorical
						// statistic sized from both counts, with no multiplier.
						memoryUsageCurJob += (long)(CatCatBivStat.getByteLength(numOfCurList, numOfCat));
						pairsCurJob.add(new Tuple2<Integer, Integer>(j_full, i_full));
						if (memoryUsageCurJob >= memoryUsageFromSetting) {
							//add pairs for current job to total pairs per job
							this.computingPairsPerJob.add(pairsCurJob);
							pairsCurJob = new ArrayList<Tuple2<Integer, Integer>>(pairsCurJob.size());
							memoryUsageCurJob = 0;
						}
					}
				} else {
					this.listInputByCatFlagList.set(i, false);
				}
			}
		}
	
		// Map fields are paired with every scale and categorical target, using the same packing
		// and list-first orientation.
		int numMapVar = this.mapIndexList.size();
		
		if (numMapVar > 0) {
			if (this.mapInputByConFlagList == null) {
				this.mapInputByConFlagList = new ArrayList<Boolean>(numScaVar);
				for (int i = 0; i < numScaVar; ++i) {
					this.mapInputByConFlagList.add(false);
				}
			}
			if (this.mapInputByCatFlagList == null) {
				this.mapInputByCatFlagList = new ArrayList<Boolean>(numCatVar);
				for (int i = 0; i < numCatVar; ++i) {
					this.mapInputByCatFlagList.add(false);
				}
			}
			
			for (int i = 0; i < numScaVar; ++i) {
				int i_full = scaIndexList.get(i);
				
				//for scale target index
				if (targetsSet.contains(i_full)) {
					this.mapInputByConFlagList.set(i, true);
					
					//for map fields with scale target
					for (int j = 0; j < numMapVar; ++j) {
						int j_full = this.mapIndexList.get(j);
						int numOfCurList = varList.getVar(j_full).getEncoder().getNumOfCategories();
						memoryUsageCurJob += (long)(numOfCurList * ConConBivStat.getByteLength());
						pairsCurJob.add(new Tuple2<Integer, Integer>(j_full, i_full));
						if (memoryUsageCurJob >= memoryUsageFromSetting) {
							//add pairs for current job to total pairs per job
							this.computingPairsPerJob.add(pairsCurJob);
							pairsCurJob = new ArrayList<Tuple2<Integer, Integer>>(pairsCurJob.size());
							memoryUsageCurJob = 0;
						}
					}
				} else {
					this.mapInputByConFlagList.set(i, false);
				}
			}
			
			for (int i = 0; i < numCatVar; ++i) {
				int i_full = catIndexList.get(i);
				// The category count is read for every categorical field, even those that are not
				// targets.
				int numOfCat = varList.getVar(i_full).getEncoder().getNumOfCategories();
				if (targetsSet.contains(i_full)) {
					this.mapInputByCatFlagList.set(i, true);
					
					for (int j = 0; j < numMapVar; ++j) {
						int j_full = this.mapIndexList.get(j);
						int numOfCurList = varList.getVar(j_full).getEncoder().getNumOfCategories();
						memoryUsageCurJob += (long)(numOfCurList * ConCatBivStat.getByteLength(numOfCat));
						pairsCurJob.add(new Tuple2<Integer, Integer>(j_full, i_full));
						if (memoryUsageCurJob >= memoryUsageFromSetting) {
							//add pairs for current job to total pairs per job
							this.computingPairsPerJob.add(pairsCurJob);
							pairsCurJob = new ArrayList<Tuple2<Integer, Integer>>(pairsCurJob.size());
							memoryUsageCurJob = 0;
						}
					}
				} else {
					this.mapInputByCatFlagList.set(i, false);
				}
			}
		}
		
		
		if (log.isDebugEnabled()) {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Number of continuous by categorical pairs:" + this.numOfScaCatBivPairs);
			}
			
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Number of pairs needs to be computed : " + getTotalBivPairsNeedComputing());
			}
		}
		
		//add the final job
		if (pairsCurJob != null && !pairsCurJob.isEmpty()) {
			this.computingPairsPerJob.add(pairsCurJob);
		}
		
		//automatically decide if using sparse matrix or dense matrix for each bivariate statistics block
		//calculate the full matrix size first
		ParamParser parser = ParamParser.getParser(params);
		
		double innerMatrixStructureThreshold = parser.getDouble("innerMatrixStructureThreshold");
		
		// Counts every possible scale and categorical pair position. For example, 4 scale and 3
		// categorical fields give 6+3+12 = 21, so a threshold of 0.5 selects sparse when 10 or
		// fewer pairs are flagged.
		long fullMatrixSize = ((long)numScaVar)*(numScaVar-1)/2 + ((long)numCatVar)*(numCatVar-1)/2 + ((long)numCatVar)*numScaVar;
		
		// The flagged count excludes list and map pairs, so only the three matrix blocks decide
		// the matrix type.
		if (getTotalBivPairsNeedComputing() < fullMatrixSize * innerMatrixStructureThreshold) {
			this.matrixFactory = new SDPMatrixFactory(MatrixType.SPARSE);
		}
		
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("Number of map-reduce jobs: " + this.computingPairsPerJob.size());
		}
        
	}
	
	/**
	 * Appends field name pairs, with the later position first. For example, inputs [A,B,C] and
	 * target [T] give (B,A), (C,A), (C,B), (A,T), (B,T), (C,T); calling it again repeats them.
	 */
	private void parseAllInputTargetPairs(VarList varList) {
		//for input-input pairs
		for(int i = 0; i < inputIndexList.size(); ++i) {
			for (int j = 0; j < i; ++j) {
				String first = varList.getVar(inputIndexList.get(i)).getName();
				String second = varList.getVar(inputIndexList.get(j)).getName();
				Tuple2<String, String> pair = new Tuple2<String, String>(first, second);
				allInputTargetFieldPairList.add(pair);
			}		
		}
		
		//for target-target pairs
		for(int i = 0; i < targetIndexList.size(); ++i) {
			for (int j = 0; j < i; ++j) {
				String first = varList.getVar(targetIndexList.get(i)).getName();
				String second = varList.getVar(targetIndexList.get(j)).getName();
				Tuple2<String, String> pair = new Tuple2<String, String>(first, second);
				allInputTargetFieldPairList.add(pair);
			}		
		}
		
		//for input-target pairs
		for(int i = 0; i < inputIndexList.size(); ++i) {
			for (int j = 0; j < targetIndexList.size(); ++j) {
				String first = varList.getVar(inputIndexList.get(i)).getName();
				String second = varList.getVar(targetIndexList.get(j)).getName();
				Tuple2<String, String> pair = new Tuple2<String, String>(first, second);
				allInputTargetFieldPairList.add(pair);
			}		
		}
	}
	
	/**
	 * Sorts one job's pairs by the measurement level of both fields: two continuous, two
	 * categorical, anything else mixed. List and map pairs are counted by their level too, and a
	 * parse method must have set varList first.
	 */
	private Tuple3<Integer, Integer, Integer> getNumOfBivPairsCurJob(List<Tuple2<Integer, Integer>> bivPairIndexCurJob) {
		int scaBivCount = 0;
		int catBivCount = 0;
		int scaCatBivCount = 0;
		
		for (Tuple2<Integer, Integer> tup2:bivPairIndexCurJob) {
			Variable varA = varList.getVar(tup2.first);
			Variable varB = varList.getVar(tup2.second);
			
			if (varA.isContinuous() && varB.isContinuous()) {
				scaBivCount ++;
			} else if (varA.isCategorical() && varB.isCategorical()) {
				catBivCount ++;
			} else {
				scaCatBivCount ++;
			}
		}
		
		return new Tuple3<Integer, Integer, Integer>(scaBivCount, catBivCount, scaCatBivCount);
	}
	
	/**
	 * Overwrites every threshold with the parser's value; the parameter keys say "Con" where the
	 * matching fields say "Sca".
	 */
	private void parseThresholdSettings(ParamParser parser) {
		this.numOfScaBivPairsPerKey = parser.getInt("numOfConBivPairsPerKey");
		this.numOfScaCatPairsPerKey = parser.getInt("numOfConCatPairsPerKey");
		this.numOfCatBivPairsPerKey = parser.getInt("numOfCatBivPairsPerKey");
		this.numOfMemoryPerJob = parser.getInt("numOfMemoryPerJob");
		
		this.mapSplitThreshould = parser.getInt("mapSplitThreshould");
		
        this.maxNumOfAllPairs = parser.getInt("maxNumOfAllPairs");
	}
	
}
