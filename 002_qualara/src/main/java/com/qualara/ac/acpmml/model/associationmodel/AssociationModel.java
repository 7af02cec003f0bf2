package com.qualara.ac.acpmml.model.associationmodel;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.encoder.EncoderFactory;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * @description Association model
 * 
 */
public class AssociationModel extends BaseModel {

	private final static Logger LOGGER = Logger.getLogger(AssociationModel.class);
	
	private int numberOfTransactions = 0;
	/**
	 * These -1 and NaN defaults stay until the longer constructor or a setter supplies a value.
	 */
	private int maxNumberOfItemsPerTA = -1;
	private double avgNumberOfItemsPerTA = Double.NaN;
	private double minimumSupport = 0;
	private double minimumConfidence = 0;
	private int lengthLimit = 0;
	private int numberOfItems = 0;
	private int numberOfItemsets = 0;
	private int numberOfRules = 0;
	boolean isScorable = true;
	private List<AssociationRule> AssociationsRuleList = new ArrayList<AssociationRule>();

	/**
	 * These three stay null until their setters run, so their getters can return null.
	 */
	private ArrayList<HashMap<DataVal, Integer>> encoders = null;
	private ArrayList<HashMap<DataVal, Integer>> transVarEncoders = null;
	private ArrayList<Tuple2<Integer, DataVal>> itemSources = null;
	private Set<Integer> antecedentItems = new HashSet<Integer>();
	/**
	 * Each model gets its own categorical encoder when it is constructed.
	 */
	private Encoder itemEncoder = EncoderFactory.newCatEncoder();
	private HashMap<String, String> itemValueToIDMap = new HashMap<String, String>();
	
	public Encoder getItemEncoder() {
		return itemEncoder;
	}

	/**
	 * This returns the live map, so entries that callers put change the model itself.
	 */
	public HashMap<ItemSet, Tuple2<String, Double>> getItemSetToIDSupportsMap() {
		return itemSetToIDSupportsMap;
	}

	// IDSupports
	HashMap<ItemSet, Tuple2<String,Double>> itemSetToIDSupportsMap = new HashMap<ItemSet, Tuple2<String,Double>>();
	
	/** is transaction study. */
	private boolean isTransaction = false;

	/**
	 * This constructor leaves modelName, algorithmName, lengthLimit and the per-transaction item
	 * figures at their field defaults, with isScorable true. Use the setters to fill them in.
	 */
	public AssociationModel(MiningFunction functionName,
			int numberOfTransactions, double minimumSupport,
			double minimumConfidence, int numberOfItems, int numberOfItemsets,
			int numberOfRules, ScoreModel parent) {
		super(parent);
		this.functionName = functionName;
		this.numberOfTransactions = numberOfTransactions;
		this.minimumSupport = minimumSupport;
		this.minimumConfidence = minimumConfidence;
		this.numberOfItems = numberOfItems;
		this.numberOfItemsets = numberOfItemsets;
		this.numberOfRules = numberOfRules;
	}

	public AssociationModel(String modelName, MiningFunction functionName,
			String algorithmName, int numberOfTransactions,
			int maxNumberOfItemsPerTA, double avgNumberOfItemsPerTA,
			double minimumSupport, double minimumConfidence, int lengthLimit,
			int numberOfItems, int numberOfItemsets, int numberOfRules,
			boolean isScorable, ScoreModel parent) {
		super(parent);
		this.modelName = modelName;
		this.functionName = functionName;
		this.algorithmName = algorithmName;
		this.numberOfTransactions = numberOfTransactions;
		this.maxNumberOfItemsPerTA = maxNumberOfItemsPerTA;
		this.avgNumberOfItemsPerTA = avgNumberOfItemsPerTA;
		this.minimumSupport = minimumSupport;
		this.minimumConfidence = minimumConfidence;
		this.lengthLimit = lengthLimit;
		this.numberOfItems = numberOfItems;
		this.numberOfItemsets = numberOfItemsets;
		this.numberOfRules = numberOfRules;
		this.isScorable = isScorable;
	}

	@Override
	public Record score(Record inputRecord, boolean isEncoded) {
		// recordCount only advances while trace logging is on, so it numbers traced records only.
		if (LOGGER.isTraceEnabled()) {
			++recordCount;
			LOGGER.trace("Score input record(" + isEncoded + ") " + recordCount + ": " + ScoreUtils.toString(inputRecord));
		}
		// The base step runs before the output record is fetched. The value returned comes from
		// getOutputRecord(), not from super.score.
		inputRecord = super.score(inputRecord, isEncoded);
		OutputRecord outputRecord = getOutputRecord();
		return outputRecord;
	}

	public void setEncoders(ArrayList<HashMap<DataVal, Integer>> encoders) {
		this.encoders = encoders;
	}

	public void setItemSources(ArrayList<Tuple2<Integer, DataVal>> itemSources) {
		this.itemSources = itemSources;
	}

	public ArrayList<HashMap<DataVal, Integer>> getEncoders() {
		return encoders;
	}

	public ArrayList<Tuple2<Integer, DataVal>> getItemSources() {
		return itemSources;
	}

	/**
	 * This returns the live set, so callers fill it directly.
	 */
	public Set<Integer> getAntecedentItems() {
		return antecedentItems;
	}

	@Override
	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	@Override
	public void setAlgorithmName(String algorithmName) {
		this.algorithmName = algorithmName;
	}

	public void setMaxNumberOfItemsPerTA(int maxNumberOfItemsPerTA) {
		this.maxNumberOfItemsPerTA = maxNumberOfItemsPerTA;
	}

	public void setAvgNumberOfItemsPerTA(double avgNumberOfItemsPerTA) {
		this.avgNumberOfItemsPerTA = avgNumberOfItemsPerTA;
	}

	public void setLengthLimit(int lengthLimit) {
		this.lengthLimit = lengthLimit;
	}

	public void setScorable(boolean isScorable) {
		this.isScorable = isScorable;
	}

	public int getNumberOfTransactions() {
		return numberOfTransactions;
	}

	public int getMaxNumberOfItemsPerTA() {
		return maxNumberOfItemsPerTA;
	}

	public double getAvgNumberOfItemsPerTA() {
		return avgNumberOfItemsPerTA;
	}

	public double getMinimumSupport() {
		return minimumSupport;
	}

	public double getMinimumConfidence() {
		return minimumConfidence;
	}

	public int getLengthLimit() {
		return lengthLimit;
	}

	public int getNumberOfItems() {
		return numberOfItems;
	}

	public int getNumberOfItemsets() {
		return numberOfItemsets;
	}

	public int getNumberOfRules() {
		return numberOfRules;
	}

	public boolean isScorable() {
		return isScorable;
	}

	/**
	 * This returns the live list, not a copy, so rules that callers add become part of the model.
	 */
	public List<AssociationRule> getAssociationsRuleList() {
		return AssociationsRuleList;
	}

	public HashMap<String, String> getItemValueToIDMap() {
		return itemValueToIDMap;
	}

	@Override
	public boolean finishSetup() {
		// No checks are made here, so setup always reports success.
		return true;
	}

	@Override
	public String toString() {
		return "AssociationModel [numberOfTransactions=" + numberOfTransactions
				+ ", maxNumberOfItemsPerTA=" + maxNumberOfItemsPerTA
				+ ", avgNumberOfItemsPerTA=" + avgNumberOfItemsPerTA
				+ ", minimumSupport=" + minimumSupport
				+ ", minimumConfidence=" + minimumConfidence + ", lengthLimit="
				+ lengthLimit + ", numberOfItems=" + numberOfItems
				+ ", numberOfItemsets=" + numberOfItemsets + ", numberOfRules="
				+ numberOfRules + ", isScorable=" + isScorable
				+ ", AssociationsRuleList=" + AssociationsRuleList
				+ ", encoders=" + encoders + ", itemSources=" + itemSources
				+ ", antecedentItmes=" + antecedentItems
				+ ", itemEncoder=" + itemEncoder + ", itemValueToIDMap="
				+ itemValueToIDMap + ", itemSetToIDSupportsMap="
				+ itemSetToIDSupportsMap + "]";
	}

	/**
	 * Only non-null entries are counted. itemSources starts as null, so setItemSources must be
	 * called first.
	 */
	public int getItemCount() {
		int count = 0;
		for (Tuple2<Integer, DataVal> t : itemSources) {
			if(null != t)
				count++;
		}
		return count;
	}

	@Override
	public List<String[]> getSameEncodingExtension() {
		// A non-null own value wins even when it is empty. Otherwise the parent's value is used
		// only if the parent is a BaseModel, and null is returned if not.
		if (null != sameEncodingExtension) {
			return sameEncodingExtension;
		} else {
			if (this.parent instanceof BaseModel) {
				// fall back to the parent model's same-encoding extension
				BaseModel parent = (BaseModel)this.parent;
				return parent.getSameEncodingExtension();
			}
		}
		return null;
	}

	public ArrayList<HashMap<DataVal, Integer>> getTransVarEncoders() {
		return transVarEncoders;
	}

	public void setTransVarEncoders(ArrayList<HashMap<DataVal, Integer>> transVarEncoders) {
		this.transVarEncoders = transVarEncoders;
	}

	public boolean isTransaction() {
		return isTransaction;
	}

	public void setTransaction(boolean isTransaction) {
		this.isTransaction = isTransaction;
	}
	
}
