/*
 * Turns case records into association-rule transactions. Each selected variable gets an encoder
 * and a contiguous range of item numbers starting at 1. A record becomes the sorted set of item
 * numbers that its encoded values fall on. The constructors build the position maps and then all
 * offsets and encoders once; createTransaction, findTheItem, findVarIndex and getDataVal later
 * read those shared arrays. Variables declared as sharing an encoding get one common encoder and
 * item range, so equal values in them map to one item. Continuous variables, and numeric ordinals
 * with many categories, are binned.
 */
package com.qualara.ac.association.datasources;

import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.acbase.IIPair;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.Interval;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.BinningEncoder;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.stats.ContinuousStats;
import com.qualara.ac.association.settings.AssociationAlgorithmSettings;
import com.qualara.ac.association.settings.MetadataSettings;
import com.qualara.ac.star.i18n.Messages;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;
import com.qualara.utilities.i18n.LocMsgId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Helps to convert case data into items data. 
 *
 */
public class ARTransactionHelper {

	private static final Logger log = Logger.getLogger(ARTransactionHelper.class);
    public String copyright() {
        return "Copyright Example Corp. 2011";
    }
    
	/**
	 * Record (varList) indices of the variables that produce items; a variable's position in this
	 * array is its local index, used by encoders and itemOffsets.
	 */
	private int[] varIndices = null;
	/**
	 * Reverse map from record index to local index, with -1 for variables that produce no items;
	 * sized to the whole variable list.
	 */
	private int[] localIndices = null;
	private Encoder[] encoders  = null;
	/**
	 * First item number of each local variable's range; item = encoded code + offset. Members of a
	 * same-encoding group share one offset.
	 */
	private int[] itemOffsets = null;
	private int totalNItems  = 0;
	/**
	 * Record index of the frequency-weight field, or a negative value when records carry no
	 * weight.
	 */
	private int freqIndex = -1;
	/**
	 * Single transaction object that createTransaction refills and returns on every call.
	 */
	private ARTransaction transaction = null;
	private VarList varList = null;
	private AssociationAlgorithmSettings settings = null;
	/**
	 * Scratch set that sorts and deduplicates one record's items before they are copied into the
	 * transaction.
	 */
	private TreeSet<Integer> theItems = null;
	/**
	 * Null unless the three-argument constructor is used; it then collects a warning whenever a
	 * large numeric ordinal is binned.
	 */
	HashSet<LocMsgId> warningMessages = null; 
			
	public ARTransactionHelper(VarList varList, AssociationAlgorithmSettings settings) {
		this.varList = varList;
		this.settings = settings;
		// Read before createOffsetsAndEncoders runs, because that method depends on varIndices and
		// localIndices being set.
		this.freqIndex = settings.getMetadataSettings().getFreqWeightIndex();
		varIndices =   settings.getMetadataSettings().getVariables4Items();  
		localIndices = new int[varList.size()];
		Arrays.fill(localIndices, -1);
		for (int i = 0; i < varIndices.length; ++i) {
			// Assumes each selected record index is below varList.size(). For example, varIndices
			// [2,5] gives localIndices[2]=0 and localIndices[5]=1.
			localIndices[varIndices[i]] = i;
		}
		transaction = new ARTransaction(varIndices.length);
		// Used when no weight field is configured; a configured weight overwrites it per record.
		transaction.frequencyWeight = 1;   // default
    	createOffsetsAndEncoders();
    	theItems = new TreeSet<Integer>();
	}
		
	/**
	 * Same setup as the two-argument constructor, but also keeps the caller's set so that binning
	 * warnings can be added to it.
	 */
	public ARTransactionHelper(VarList varList, AssociationAlgorithmSettings settings, HashSet<LocMsgId> warningMessages) {
		this.warningMessages = warningMessages;
		this.varList = varList;
		this.settings = settings;
		this.freqIndex = settings.getMetadataSettings().getFreqWeightIndex();
		varIndices =   settings.getMetadataSettings().getVariables4Items();  
		localIndices = new int[varList.size()];
		Arrays.fill(localIndices, -1);
		for (int i = 0; i < varIndices.length; ++i) {
			localIndices[varIndices[i]] = i;
		}
		transaction = new ARTransaction(varIndices.length);
		transaction.frequencyWeight = 1;   // default
    	createOffsetsAndEncoders();
    	theItems = new TreeSet<Integer>();
	}
				
    public int getTotalNItems() { return totalNItems; }

    /**
     * Builds the transaction (sorted item numbers) for the passed record.
     * @param record
     * @return the reused transaction, or null for a null record or a missing/too small frequency weight
     */
    public Transaction createTransaction(Record record) {
        // Returns null rather than an empty transaction, so the caller can tell a skipped record
        // from a record with no items.
        if (record == null){
            return null;
        }
        if (freqIndex >= 0) {
            DataVal datVal = record.getField(freqIndex);
            double freq = ACUtils.doubleValue(datVal);
            // Weights below 0.5 would round to zero, so the record is dropped. The rounding gives
            // 2.4 -> 2 and 2.5 -> 3.
            if (MissingValue.isMissing(freq) || freq < 0.5)
            	return null;
            transaction.frequencyWeight = (int)(freq + 0.5);
        }
        int index = 0;
        // Cleared on every call because the set is reused between records.
        theItems.clear();
        for (int i = 0; i < varIndices.length; ++i) {
            DataVal datVal = record.getField(varIndices[i]);
            double dVal = encoders[i].encodeConst(datVal);
            // Missing values, including user-defined missing values copied onto binning encoders,
            // produce no item.
            if (!MissingValue.isMissing(dVal)) {
                int val = (int) dVal;
                int item = val + itemOffsets[i];
                // The TreeSet keeps items ascending and removes duplicates. A duplicate happens
                // when same-encoding variables hold the same value and so share one item number.
                theItems.add(item);
            }
        }
        for (Integer anItem : theItems) {
        	transaction.items[index++] = anItem;
        }
        transaction.numOfItems = index;
        // Flag array indexed by item - 1, since item numbers start at 1; it is rebuilt on every
        // call, so a caller that keeps it still holds the old array.
        transaction.hashDict = new boolean[totalNItems];
        for (int i = 0; i < transaction.numOfItems; ++i)
        	transaction.hashDict[transaction.items[i]-1] = true;
        // The same instance is returned each time, so its contents must be used or copied before
        // the next call.
        return transaction;
    }
	
	/**
	 * Gets the variables (record indexing) which will be used in building items.
	 * @return
	 */
	public int[] getVarIndices() {
		return varIndices;
	}
	
	/**
	 * Gets the item offsets array.
	 * @return
	 */
    public int[] getItemOffsets() {
    	return itemOffsets;
    }

    /**
	 * Gets the encoders used for the variables in the items.
	 * @return
	 */
    public Encoder[] getEncoders() {
    	return encoders;
    }
    
    public int[] getLocalIndices() {
    	return localIndices;
    }
    
    /**
     * Gets the varIndex which the passed item belongs to.
     * @param item
     * @return
     */
    public int findVarIndex(int item) {
        int varIndex;
        // Moves forward while the next variable's offset is still <= item. For example, offsets
        // [1,4,6] and item 5 stop at position 1, whose record index is then returned.
        for(varIndex=0; (varIndex + 1 < itemOffsets.length) && (item >= itemOffsets[varIndex + 1]); varIndex++);
        int recordIndex = varIndices[varIndex];
        return recordIndex;
    }

    /**
     * Finds the item number for the given variable and category, or -1 if there is none.
     * @param varName
     * @param categ
     * @return
     */
    public int findTheItem(String varName, String categ) {
       int result = -1;
        int varInd = varList.indexOf(varName);
        // Returns -1 when the name is unknown, when the variable produces no items, or when the
        // category does not encode.
        if (varInd == -1) return result;
        int localInd = localIndices[varInd];
        if (localInd == -1) return result;
        Encoder enc = encoders[localInd];
        // The category text is converted to the variable's own value type before encoding, so, for
        // example, numeric text can match a numeric category.
        double encCateg = enc.encodeConst(varList.getVar(varInd).toDataVal(categ));
        if (!MissingValue.isMissing(encCateg))
            result = itemOffsets[localInd] + (int)encCateg;
        return result;
    }
    
    /**
     * Decodes the value the item stands for in the given variable, or null if the variable is not used in items.
     * @param item
     * @param varInd
     * @return
     */
    public DataVal getDataVal(int item, int varInd) {
        DataVal result = null;
        int localInd = localIndices[varInd];
        if (localInd >= 0) {
            // Reverses the item formula. For example, offset 4 and item 6 decode code 2.
            result = encoders[localInd].decode(item - itemOffsets[localInd]);
        }
        return result;
    }
    
    private void createOffsetsAndEncoders(){ 
        itemOffsets = new int[varIndices.length];
        // A value of -1 marks a variable not yet given a range. The same-encoding path relies on
        // this to skip group members when it processes the other variables.
        Arrays.fill(itemOffsets, -1);
        // item numbering starts at 1
        int offset = 1;
        encoders = new Encoder[varIndices.length];
        int curLocIndex = 0;
        
        // Each list holds record indices of variables that must share one encoder.
        ArrayList<ArrayList<Integer>> sameEncLists = settings.getMetadataSettings().getSameEncoding();
        if (sameEncLists == null || sameEncLists.isEmpty()){ // without "same encoding" variables
        	for (int i = 0; i < varIndices.length; ++i) {
        		offset = processOneVariable(offset, i);
        	}
        }else{ // with "same encoding" variables
        	// sort each list
        	ArrayList<IIPair> sameEncPairs = new ArrayList<IIPair>();
        	for (ArrayList<Integer> sameEncList : sameEncLists){
        		if (sameEncList.size() > 1){
        			// so, [4,5,7,9,8] becomes [4,5,7,8,9] and then 
        			// [(4,5),(4,7),(4,8),(4,9)]
        			Collections.sort(sameEncList);
        			for (int i=1; i<sameEncList.size(); i++){
        				IIPair pair = new IIPair();
        				pair.first = sameEncList.get(0);
        				pair.second = sameEncList.get(i);
        				sameEncPairs.add(pair);
        			}
        		}
        	}
        	if (sameEncPairs != null && !sameEncPairs.isEmpty()){
        		// sort the pairs 
        		// [(5,9),(5,8),(4,7),(3,4)] becomes [(3,4),(4,7),(5,8),(5,9)] 
        		Collections.sort(sameEncPairs);
        		
        		int nPairs = sameEncPairs.size();
        		// the 'setsOfVars' lists adds the pair variables to
        		// an appropriate existing set (when true merge occurs)
        		// or creates new one
        		ArrayList<ArrayList<Integer>> setsOfVars = new ArrayList<ArrayList<Integer>>(nPairs);
        		
        		for (IIPair pair : sameEncPairs){
        			int firstVar = pair.first;
            		int secondVar = pair.second;
        			// check for consistency first
            		// different MLs
            		MeasureLevel firstLevel = varList.getVar(firstVar).getMeasureLevel();
            		MeasureLevel secondLevel = varList.getVar(secondVar).getMeasureLevel();
            		// Only compatible measure levels may share an encoding: flag with flag,
            		// continuous with continuous, and nominal with ordinal. For example, Nominal
            		// paired with Continuous throws.
            		if ((firstLevel == MeasureLevel.Flag && secondLevel != MeasureLevel.Flag) ||
            			(firstLevel == MeasureLevel.Continuous && secondLevel != MeasureLevel.Continuous) ||
            			((firstLevel == MeasureLevel.Nominal || firstLevel == MeasureLevel.Ordinal) && 
            				(secondLevel != MeasureLevel.Nominal && secondLevel != MeasureLevel.Ordinal))){
            			if (log.isEnabledFor(Level.ERROR))
            				log.error("Same encoding specified for variables with different ML: " + varList.getVar(firstVar).getName() + ", " + varList.getVar(secondVar).getName());
            			throw new ACException(Messages.SAME_ENC_DIFF_ML);
            		}
            		// find or create a set for the pair
            		boolean foundMerge = false;
            		// A pair joins the first existing set that contains either of its variables;
            		// otherwise it starts a new set.
            		for (ArrayList<Integer> set : setsOfVars){
            			if (set.contains(firstVar)){
            				set.add(secondVar);
            				foundMerge = true;
            				break;
            			}else if (set.contains(secondVar)){
            				set.add(firstVar);
            				foundMerge = true;
            				break;
            			}
            		}
            		if (!foundMerge){
            			ArrayList<Integer> newSet = new ArrayList<Integer>();
            			newSet.add(firstVar);
            			newSet.add(secondVar);
            			setsOfVars.add(newSet);
            		}
        		}
        		// create encoders and offsets for each variables group
        		// (no number range checks should be needed now because 
        		// all variables in one group should be consistent in ML)
        		for (ArrayList<Integer> varSet : setsOfVars){
        			Collections.sort(varSet);
        			int firstVar = varSet.get(0);
        			int firstLocIndex = localIndices[firstVar]; // first index in the 'other' set
        			// Unassigned variables positioned before this group's first member get their
        			// ranges first, so numbering follows local order up to the group.
        			if (firstLocIndex > curLocIndex){
        				// first process vars before the current set
        				for (int i=curLocIndex; i<firstLocIndex; i++){
        					if (itemOffsets[i] == -1){
        						offset = processOneVariable(offset, i);
        					}
        				}
        				curLocIndex = firstLocIndex + 1;
        			}
        			// process these same encoding vars
        			// create and assign the encoder for the sub set
            		int nCats = 1;
            		Encoder setEncoder = null;
            		MeasureLevel ml = varList.getVar(firstVar).getMeasureLevel(); // just need the first encoder
            		// For categorical groups the encoder is the union of all members' categories.
            		// For example, {a,b} and {b,c} give three shared items a, b, c.
            		if (ml==MeasureLevel.Nominal || ml==MeasureLevel.Ordinal || 
            			(ml==MeasureLevel.Flag && settings.getMetadataSettings().getItemCreationType() == MetadataSettings.FlagItemCreationType.BOTH)){
            			// represent union of all the values of the variables in the set
            			TreeSet<DataVal> categories = new TreeSet<DataVal>();
            			for (Integer index : varSet){
            				Encoder enc = varList.getVar(index).getEncoder();
                	        if(enc == null){
                	        	if (log.isEnabledFor(Level.ERROR))
                	        		log.error("No categories found for variable " + varList.getVar(firstVar).getName());
                	            // Every member must already have an encoder with categories, or
                	            // the metadata is treated as insufficient.
                	            throw new ACException(Messages.INSUFFICIENT_METADATA_CAT);
                	        }
                	        int nCat = enc.getNumOfCategories();
                	        for (int c = 0; c < nCat; ++c){
                	        	DataVal val = enc.decode(c);
                	        	categories.add(val);
                	        }
            			}
            			ArrayList<DataVal> catList = new ArrayList<DataVal>();
            			catList.addAll(categories);
            			setEncoder = new CategoricalEncoder(catList);
            			nCats = setEncoder.getNumOfCategories();
            			
            		}else if (ml==MeasureLevel.Flag && settings.getMetadataSettings().getItemCreationType() == MetadataSettings.FlagItemCreationType.ONLY_TRUE){
            			// just create 'true' value
            			ArrayList<DataVal> arr = new ArrayList<DataVal>();
            			// In ONLY_TRUE mode a single item is used, taken from the first member's
            			// true value.
            			arr.add(varList.getVar(firstVar).getEncoder().getTrueValue());
            	        setEncoder = new CategoricalEncoder(arr);
            	        nCats = 1;
            		}else if (ml==MeasureLevel.Continuous){
            			 MetadataSettings.BinningOption binOpt = MetadataSettings.BinningOption.EQ_WIDTH;
            		     Map<Integer,ArrayList<Double>> allBinPoints = settings.getMetadataSettings().getBinningInfo();
            		     if (allBinPoints != null && !allBinPoints.isEmpty()){
            		    	 // Custom cut points come from the first member only, looked up by its
            		    	 // record index.
            		    	 ArrayList<Double> list = allBinPoints.get(firstVar);
            		    	 if (list != null){
            		    		 double cutpoints[] = new double[list.size()];
            		    		 int ind = 0;
            		    		 for (Double d : list){
            		    			 cutpoints[ind++] = d;
            		    		 }
            		    		 setEncoder = new BinningEncoder(cutpoints);
            		    		 nCats = setEncoder.getNumOfCategories();
            		    		 binOpt = MetadataSettings.BinningOption.CUSTOM;
            		    	 }
            		     }
            		     if (binOpt == MetadataSettings.BinningOption.EQ_WIDTH){
            		    	 // find min and max for all these same encoding variables
            		    	 int nBins = settings.getMetadataSettings().getNBins();
            		    	 Variable theVar = varList.getVar(firstVar);
            		    	 double min = ((ContinuousStats)theVar.getStats()).getMin();
            		    	 double max = ((ContinuousStats)theVar.getStats()).getMax();
            		    	 // Equal-width bins span the combined range of all members. For
            		    	 // example, ranges [0,10] and [5,20] give bins over [0,20].
            		    	 for (Integer index : varSet){
            		    		 Variable varC = varList.getVar(index);
            		    		 ContinuousStats varStat = (ContinuousStats)varC.getStats();
            		    		 double minC = varStat.getMin();
            		    		 double maxC = varStat.getMax();
            		    		 if (minC < min)
            		    			 min = minC;
            		    		 if (maxC > max)
            		    			 max = maxC;
            		    	 }
            		    	 // A zero-width range cannot be binned, so a single category holding
            		    	 // that value is used instead.
            		    	 if (min == max){
            		    		 ArrayList<DataVal> arr = new ArrayList<DataVal>(1);
            		    		 arr.add(new RealVal(min));
            		    		 setEncoder = new CategoricalEncoder(arr);
            		    		 nCats = 1;
            		    	 }else{
            		    		 setEncoder = new BinningEncoder(min, max, nBins);
            		    		 nCats = nBins;
            		    	 }
            		     }
            		}
            		// Every member receives the same encoder instance and offset, so the group
            		// uses one item range.
            		for (Integer index: varSet){
        				int ind = localIndices[index];
        				encoders[ind] = setEncoder;
        				itemOffsets[ind] = offset;
        			}
        			
        			// The offset advances once per group, not once per member.
        			offset += nCats;
        		}
        		if (curLocIndex < varIndices.length){ // process the remaining variables
            		for (int i = curLocIndex; i < varIndices.length; ++i) {
            			// Group members already have offsets here, so they are skipped.
            			if (itemOffsets[i] == -1){
            				offset = processOneVariable(offset, i);
            			}
            		}
            	}
        	}
        
        }
       
        // Offset is one past the last item. For example, a 3-category nominal then a BOTH flag get
        // offsets 1 and 4, end at 6, and give 5 items.
        totalNItems = offset - 1; // items are numbered from 1
    }
    
    
    /**
     * Assigns the range for one ungrouped variable and returns the next free item number. The
     * offset is stored before it is advanced, so the range begins at the incoming value.
     */
    private int processOneVariable(int offset, int localIndex){
    	Variable var = varList.getVar(varIndices[localIndex]);
		itemOffsets[localIndex] = offset;
		if(var.getMeasureLevel() == MeasureLevel.Nominal) {
			offset += var.getEncoder().getNumOfCategories();
			encoders[localIndex] = var.getEncoder();
		}else if(var.getMeasureLevel() == MeasureLevel.Flag){ 
			if (settings.getMetadataSettings().getItemCreationType() == MetadataSettings.FlagItemCreationType.BOTH){
				// BOTH gives the flag two items and keeps the variable's own encoder.
				offset += 2; // true and false values
				encoders[localIndex] = var.getEncoder();
			}else if (settings.getMetadataSettings().getItemCreationType() == MetadataSettings.FlagItemCreationType.ONLY_TRUE){
				++offset; // just the true value
				ArrayList<DataVal> arr = new ArrayList<DataVal>(1);
				arr.add(var.getEncoder().getTrueValue());
				// The replacement encoder knows only the true value, so only that value has a
				// code.
				encoders[localIndex] = new CategoricalEncoder(arr);
			}
		}else if (var.getMeasureLevel() == MeasureLevel.Continuous){
			// continuous variable must be binned
			offset = processContVar(offset, localIndex, var);
		}else if(var.getMeasureLevel() == MeasureLevel.Ordinal) {
			// process large set of values for "number" ordinals:
			int numOfCats = var.getEncoder().getNumOfCategories();
			// if big # of cats then bin it and treat as continuous
			if(numOfCats > settings.getLimitNumOfCats4Ordinal() &&
				(var.getStorage() == VariableStorage.Integer ||
				var.getStorage() == VariableStorage.Real)){
				offset = processBigNumericalOrdinalVar(offset, localIndex, var);
				if (warningMessages != null)
					warningMessages.add(Messages.ORDINAL_TO_CONT);
				}else{
					// otherwise, process as normal ordinal
					offset += numOfCats; 
					// Below the limit, each category is one item.
					encoders[localIndex] = var.getEncoder(); 
				}
		}
		return offset;
    }
    
    /**
     * process variable of continuous measurement level
     * @param offset
     * @param localIndex
     * @param var
     * @return
     */
    private int processContVar(int offset, int localIndex, Variable var){
    	// Equal-width binning is the default; it is used unless cut points exist for this
    	// variable.
    	MetadataSettings.BinningOption binOpt = MetadataSettings.BinningOption.EQ_WIDTH;
		Map<Integer,ArrayList<Double>> allBinPoints = settings.getMetadataSettings().getBinningInfo();
		if (allBinPoints != null && !allBinPoints.isEmpty()){
			// Binning info is keyed by record index, found here through the variable's name.
			int varIndex = varList.indexOf(var.getName());
			ArrayList<Double> list = allBinPoints.get(varIndex);
			if (list != null){
				double cutpoints[] = new double[list.size()];
				int ind = 0;
				for (Double d : list){
					cutpoints[ind++] = d;
				}
				encoders[localIndex] = new BinningEncoder(cutpoints);
				// n cut points divide the line into n + 1 bins. For example, two cut points give
				// three items.
				offset += (list.size() + 1);
				binOpt = MetadataSettings.BinningOption.CUSTOM;
			}
		}
		if (binOpt == MetadataSettings.BinningOption.EQ_WIDTH){
			int nBins = settings.getMetadataSettings().getNBins();
			ContinuousStats varStat = (ContinuousStats)var.getStats();
			double min = varStat.getMin();
			double max = varStat.getMax();
			// A constant variable has no width to bin, so its single value becomes the single
			// item.
			if(min == max) {
				ArrayList<DataVal> arr = new ArrayList<DataVal>(1);
				arr.add(new RealVal(min));
				encoders[localIndex] = new CategoricalEncoder(arr);
				++offset;
			}else {
				BinningEncoder binEnc = new BinningEncoder(min, max, nBins);
				encoders[localIndex] = binEnc;
				offset += nBins;
			}
		}
		// handle missing values for continuous field (transformed to binned)
		Encoder oldEncoder = var.getEncoder();
		// The variable's original encoder defines its missing values. They are copied so that
		// those values still encode as missing under the new encoder, and createTransaction then
		// skips them.
		if(oldEncoder != null && (oldEncoder.getMissingValues() != null || oldEncoder.getMissingIntervals() != null)){
			transferMissing(oldEncoder, encoders[localIndex]);
		}
		return offset;
    }
    
    /**
     * transfer missing values from old encoder to new one
     * @param oldEnc
     * @param newEncoder
     */
    private void transferMissing(Encoder oldEnc, Encoder newEncoder){
    	List<DataVal> misValues = oldEnc.getMissingValues();
    	if(misValues != null) {
    		for(DataVal dv : misValues) {
    			// Each missing value is added with an empty label.
    			newEncoder.addMissingValue(dv, "");
    		}
    	}
    	List<Interval> missingIntervals = oldEnc.getMissingIntervals();
    	if(missingIntervals != null) {
    		for(Interval interval : missingIntervals) {
    			newEncoder.addMissingInterval(interval);
    		}
    	}
    }
    
    /**
     * process big number of values for numerical ordinal variable
     * @param offset
     * @param localIndex
     * @param var
     * @return
     */
    private int processBigNumericalOrdinalVar(int offset, int localIndex, Variable var){
    	// Equal-width bins over the parsed category values; the caller has already checked the
    	// storage and the category count.
    	int nBins = settings.getMetadataSettings().getNBins();
    	
		if (var.getStorage() == VariableStorage.Integer ||
		    var.getStorage() == VariableStorage.Real) {
			// find max min
			int numOfCats = var.getEncoder().getNumOfCategories();
			double [] values = new double[numOfCats];
				for(int k=0; k<numOfCats; k++){
					// Each category is turned back into a number through its text form.
					values[k] = Double.parseDouble(var.getEncoder().decode(k).toString());
				}
				// The extremes start at the opposite ends of the double range, so the first value
				// sets both min and max.
				double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
				for(double val : values){
					if(val < min){
						min = val;
					}
					if(val > max){
						max = val;
					}
				}
				// Unlike the continuous path, this has no single-category case for min == max.
				BinningEncoder binEnc = new BinningEncoder(min, max, nBins);
				encoders[localIndex] = binEnc;
				offset += nBins;
			}
		
		// handle missing values for numerical ordinal (transformed to binned)
		Encoder oldEncoder = var.getEncoder();
		if(oldEncoder != null && (oldEncoder.getMissingValues() != null || oldEncoder.getMissingIntervals() != null)){
			transferMissing(oldEncoder, encoders[localIndex]);
		}
		return offset;
    }
}
