/*
 * Scores one record against a list of association rules and writes the best matches into the
 * output record. score() runs the base scoring, turns the record into a basket of integer item ids
 * through the per-field maps in encoders, ranks the matching rules in recommend() and fills the
 * output fields two per rank. Rules are ranked by criterionValue, which follows a settings
 * parameter; antecedent support comes from itemSetToIDSupportsMap when present, otherwise it is
 * derived. In transactional mode, lastTransaction and transactionItems carry a basket across
 * calls, so the records of one transaction must arrive one after another. Item ids are turned back
 * into text through itemValueToIDMap, which is inverted on first use.
 */
package com.qualara.ac.acpmml.model.associationmodel;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.encoder.EncoderFactory;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acmetadata.score.ScoreRuleFeatureType;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acpmml.settings.AssocCheckBasketType;
import com.qualara.ac.acpmml.transformations.TransformVar;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
	
	/**
	 * These counts and limits are kept for the getters and toString; the scoring code here does
	 * not read them.
	 */
	private int numberOfTransactions = 0;
	private int maxNumberOfItemsPerTA = -1;
	private double avgNumberOfItemsPerTA = Double.NaN;
	private double minimumSupport = 0;
	private double minimumConfidence = 0;
	private int lengthLimit = 0;
	private int numberOfItems = 0;
	private int numberOfItemsets = 0;
	private int numberOfRules = 0;
	/**
	 * The value is only stored and reported; score does not check it.
	 */
	boolean isScorable = true;
	/**
	 * There is no setter, so callers fill this list through getAssociationsRuleList. Its order
	 * settles ties in recommend, because the sort there is stable.
	 */
	private List<AssociationRule> AssociationsRuleList = new ArrayList<AssociationRule>();

	/**
	 * One map per varList index, from an item's value text (as a StringVal) to its item id. A null
	 * entry skips that field, and the key "" holds the field's own item when the field is a flag.
	 */
	private ArrayList<HashMap<DataVal, Integer>> encoders = null;
	private ArrayList<HashMap<DataVal, Integer>> transVarEncoders = null;
	/**
	 * getItemCount counts the non-null entries, so this must be set before that call.
	 */
	private ArrayList<Tuple2<Integer, DataVal>> itemSources = null;
	private Set<Integer> antecedentItems = new HashSet<Integer>();
	private Encoder itemEncoder = EncoderFactory.newCatEncoder();
	/**
	 * Maps item text to item id written as a decimal string. itemsText parses every id with
	 * Integer.valueOf and caches the inverse, so entries added after its first call are never
	 * seen.
	 */
	private HashMap<String, String> itemValueToIDMap = new HashMap<String, String>();
	
	public Encoder getItemEncoder() {
		return itemEncoder;
	}

	/**
	 * Returns the live map, not a copy: callers fill it, and antecedentSupport reads it.
	 */
	public HashMap<ItemSet, Tuple2<String, Double>> getItemSetToIDSupportsMap() {
		return itemSetToIDSupportsMap;
	}

	// IDSupports
	HashMap<ItemSet, Tuple2<String,Double>> itemSetToIDSupportsMap = new HashMap<ItemSet, Tuple2<String,Double>>();
	
	/** is transaction study. */
	private boolean isTransaction = false;

	/** The transaction whose items are collected, and its items so far (transactional models). */
	private DataVal lastTransaction = null;
	/**
	 * Guarded by synchronized(this) in getBasket. A new set replaces it at each new transaction
	 * instead of clearing the old one.
	 */
	private Set<Integer> transactionItems = new HashSet<Integer>();
	/** The Item value of each item id, built on first use. */
	private HashMap<Integer, String> itemIdToValue = null;

	/**
	 * This constructor leaves maxNumberOfItemsPerTA at -1, avgNumberOfItemsPerTA at NaN,
	 * lengthLimit at 0, isScorable true, and the model and algorithm names unset.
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

	/**
	 * Output field i belongs to rank i/2+1, so fields 0 and 1 describe the best rule and fields 2
	 * and 3 the second. When there are fewer recommendations than ranks, Consequent and Antecedent
	 * fields get a null StringVal and every other feature gets a null RealVal.
	 */
	@Override
	public Record score(Record inputRecord, boolean isEncoded) {
		if (LOGGER.isTraceEnabled()) {
			// recordCount only advances while trace logging is on.
			++recordCount;
			LOGGER.trace("Score input record(" + isEncoded + ") " + recordCount + ": " + ScoreUtils.toString(inputRecord));
		}
		// The basket is read from the record that base scoring returns, not from the raw input.
		inputRecord = super.score(inputRecord, isEncoded);
		OutputRecord outputRecord = getOutputRecord();
		Set<Integer> basket = getBasket(inputRecord);
		List<AssociationRule> recommendations = recommend(basket);
		List<ScoreResultDescriptor> descriptors = outputRecord.getResultDescriptors();
		for (int i = 0; i < outputRecord.getNumFields(); i++) {
			ScoreResultDescriptor descriptor = descriptors.get(i);
			// The fields come in pairs per rank (see getPossibleResultDescriptors).
			int rank = i / 2 + 1;
			// Example: with 3 recommendations and 8 fields, fields 6 and 7 (rank 4) get nulls.
			AssociationRule rule = rank >= 1 && rank <= recommendations.size() ? recommendations.get(rank - 1) : null;
			DataVal value;
			if (rule == null) {
				value = descriptor.getRuleFeature() == ScoreRuleFeatureType.Consequent
						|| descriptor.getRuleFeature() == ScoreRuleFeatureType.Antecedent ? StringVal.makeNull()
						: RealVal.makeNull();
			} else {
				switch (descriptor.getRuleFeature()) {
				case Consequent:
					value = new StringVal(itemsText(rule.getConsequent()));
					break;
				case Antecedent:
					value = new StringVal(itemsText(rule.getAntecedent()));
					break;
				case RuleId:
					value = new RealVal(rule.getId());
					break;
				case Support:
					value = new RealVal(rule.getSupport());
					break;
				case Lift:
					value = new RealVal(rule.getLift());
					break;
				// Confidence and any other feature fall here and receive the criterion value. For
				// example, with the criterion set to Lift, the "$AC-" field holds lift.
				default:
					value = new RealVal(criterionValue(rule));
					break;
				}
			}
			outputRecord.setField(i, value);
		}
		return outputRecord;
	}

	/**
	 * Without an Output element the results are, for each of the best maxPredictions rules, the
	 * consequent ("$A-Consequent-r") and the value of the rule criterion the rules are ranked by
	 * ("$AC-Consequent-r").
	 */
	@Override
	protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
		// Descriptors from the base class win when they are non-null. maxPredictions below 1 still
		// gives one rank, so 0 gives 2 descriptors and 3 gives 6. The consequent-then-criterion
		// order inside each rank is what the i/2 pairing in score relies on.
		List<ScoreResultDescriptor> result = super.getPossibleResultDescriptors();
		if (result == null) {
			result = new ArrayList<ScoreResultDescriptor>();
			int max = Math.max(1, settings.getMaxPredictions());
			for (int rank = 1; rank <= max; rank++) {
				ScoreResultDescriptor consequent = new ScoreResultDescriptor(ScoreResultType.RuleValue, "Consequent",
						VariableStorage.String);
				consequent.setRuleFeature(ScoreRuleFeatureType.Consequent);
				consequent.setStorage(VariableStorage.String);
				consequent.setName("$A-Consequent-" + rank);
				result.add(consequent);
				ScoreResultDescriptor criterion = new ScoreResultDescriptor(ScoreResultType.RuleValue, "Consequent",
						VariableStorage.Real);
				criterion.setRuleFeature(ScoreRuleFeatureType.Confidence);
				criterion.setStorage(VariableStorage.Real);
				criterion.setName("$AC-Consequent-" + rank);
				result.add(criterion);
			}
		}
		return result;
	}

	/**
	 * The items of a record: for each field that items are about, the item of its value (a
	 * "field=value" item), or the field's own item when the field is a flag whose value is true
	 * (with assocIsOnlyTrueForFlag off, any value). In a transactional model the items of
	 * consecutive records with the same transaction id (parameter assocTransactionalID) are
	 * collected into one basket.
	 */
	private Set<Integer> getBasket(Record record) {
		Set<Integer> items = new HashSet<Integer>();
		if (encoders != null) {
			// Map i is paired with variable i, and the loop stops at the shorter of the two lists.
			for (int i = 0; i < encoders.size() && i < varList.size(); i++) {
				HashMap<DataVal, Integer> map = encoders.get(i);
				if (map == null) {
					continue;
				}
				Variable var = varList.getVar(i);
				DataVal value = fieldValue(var, record);
				// Fields with no value add no item, including a flag's own item.
				if (value == null || value.isNull()) {
					continue;
				}
				// The lookup key is the text from valueText, so a REAL 3.0 matches the item "3".
				Integer item = map.get(new StringVal(valueText(value)));
				// When the value has no item of its own, the "" key gives the field's flag item.
				// With assocIsOnlyTrueForFlag on, this applies only when isTrue accepts the value.
				if (item == null && map.containsKey(new StringVal(""))
						&& (!settings.isAssocIsOnlyTrueForFlag() || isTrue(var, value))) {
					item = map.get(new StringVal(""));
				}
				if (item != null) {
					items.add(item);
				}
			}
		}
		if (isTransaction) {
			// With no transaction-id setting or variable, id is null and every record starts a
			// fresh basket.
			Variable idVar = settings.getAssocTransactionID() != null ? getVar(settings.getAssocTransactionID()) : null;
			DataVal id = idVar != null ? fieldValue(idVar, record) : null;
			// The lock is on the model because the transaction state is shared by all score calls
			// on this instance.
			synchronized (this) {
				if (id == null || !id.equals(lastTransaction)) {
					transactionItems = new HashSet<Integer>();
					lastTransaction = id;
				}
				transactionItems.addAll(items);
				// A copy is returned so that later records of the same transaction do not change a
				// basket already handed out. Example: records with id 7 and items {1}, then {2},
				// give baskets {1} and {1,2}; a following record with id 8 and item {3} gives {3}.
				items = new HashSet<Integer>(transactionItems);
			}
		}
		return items;
	}

	/**
	 * The rules whose antecedent is in the basket (equals it, with assocEqualsBasket), whose
	 * consequent passes the basket check (outside the basket by default), best first by the rule
	 * criterion (ties in model order), one rule per consequent.
	 */
	private List<AssociationRule> recommend(Set<Integer> basket) {
		List<AssociationRule> matches = new ArrayList<AssociationRule>();
		for (AssociationRule rule : AssociationsRuleList) {
			// An empty antecedent passes containsAll and so matches any basket.
			int[] antecedent = rule.getAntecedent().getTheArray();
			if (!containsAll(basket, antecedent)) {
				continue;
			}
			// With the antecedent already inside the basket, this also requires equal length, so a
			// 2-item antecedent never matches a 3-item basket.
			if (settings.isAssocIsEqualBasket() && antecedent.length != basket.size()) {
				continue;
			}
			int[] consequent = rule.getConsequent().getTheArray();
			// Check types other than IsOutsideBasket and IsInsideBasket accept any consequent.
			AssocCheckBasketType check = settings.getAssocCheckBasketType();
			if (check == AssocCheckBasketType.IsOutsideBasket && containsAny(basket, consequent)) {
				continue;
			}
			if (check == AssocCheckBasketType.IsInsideBasket && !containsAll(basket, consequent)) {
				continue;
			}
			matches.add(rule);
		}
		// The arguments are swapped to give descending order. Collections.sort is stable, so rules
		// with equal values keep their list order. Double.compare ranks NaN above every number, so
		// a rule whose criterion is NaN sorts first.
		Collections.sort(matches, new Comparator<AssociationRule>() {
			@Override
			public int compare(AssociationRule a, AssociationRule b) {
				return Double.compare(criterionValue(b), criterionValue(a));
			}
		});
		List<AssociationRule> result = new ArrayList<AssociationRule>();
		// Keeps only the first, best-ranked rule for each consequent, as ItemSet equality decides.
		Set<ItemSet> consequents = new HashSet<ItemSet>();
		for (AssociationRule rule : matches) {
			if (consequents.add(rule.getConsequent())) {
				result.add(rule);
			}
		}
		return result;
	}

	/**
	 * The value of the rule criterion (parameter assocRuleCriterion): confidence, antecedent
	 * support, rule support, lift, or deployability (antecedent support minus rule support).
	 */
	private double criterionValue(AssociationRule rule) {
		// Confidence and any other criterion value fall to the default. Example for DeployAbility:
		// antecedent support 0.3 and rule support 0.1 give 0.2.
		switch (settings.getAssocRuleCriterion()) {
		case Support:
			return antecedentSupport(rule);
		case RuleSupport:
			return rule.getSupport();
		case Lift:
			return rule.getLift();
		case DeployAbility:
			return antecedentSupport(rule) - rule.getSupport();
		default:
			return rule.getConfidence();
		}
	}

	/**
	 * The support of the antecedent: that of its Itemset when given, else rule support divided by
	 * confidence.
	 */
	private double antecedentSupport(AssociationRule rule) {
		// A stored support that is NaN or missing falls back to the derived value.
		Tuple2<String, Double> idSupport = itemSetToIDSupportsMap.get(rule.getAntecedent());
		if (idSupport != null && idSupport.second != null && !Double.isNaN(idSupport.second)) {
			return idSupport.second;
		}
		// Example: support 0.1 and confidence 0.25 give 0.4. A confidence of 0, or the unset value
		// -1, gives NaN.
		return rule.getConfidence() > 0 ? rule.getSupport() / rule.getConfidence() : Double.NaN;
	}

	/**
	 * Returns true for an empty array.
	 */
	private static boolean containsAll(Set<Integer> basket, int[] items) {
		for (int item : items) {
			if (!basket.contains(item)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns false for an empty array.
	 */
	private static boolean containsAny(Set<Integer> basket, int[] items) {
		for (int item : items) {
			if (basket.contains(item)) {
				return true;
			}
		}
		return false;
	}

	/** The Item values of an item set, e.g. "bread, color=red". */
	private String itemsText(ItemSet set) {
		// Builds the id-to-text inverse once. If two texts share an id, whichever the map iterates
		// later wins, and a non-numeric id makes Integer.valueOf throw.
		if (itemIdToValue == null) {
			HashMap<Integer, String> map = new HashMap<Integer, String>();
			for (java.util.Map.Entry<String, String> e : itemValueToIDMap.entrySet()) {
				map.put(Integer.valueOf(e.getValue()), e.getKey());
			}
			itemIdToValue = map;
		}
		StringBuilder text = new StringBuilder();
		for (int item : set.getTheArray()) {
			if (text.length() > 0) {
				text.append(", ");
			}
			String value = itemIdToValue.get(item);
			// An id with no text is written as its number.
			text.append(value != null ? value : String.valueOf(item));
		}
		return text.toString();
	}

	private static DataVal fieldValue(Variable var, Record record) {
		// A value index inside the record wins. Otherwise a TransformVar computes the value, and
		// any other variable gives null, which getBasket skips.
		int index = var.getValueIndex();
		if (index >= 0 && index < record.getNumFields()) {
			return record.getField(index);
		}
		if (var instanceof TransformVar) {
			return ((TransformVar) var).getValue(record);
		}
		return null;
	}

	/** The text an Item value uses for a field value: whole numbers without a fraction. */
	private static String valueText(DataVal value) {
		// Examples: REAL 3.0 gives "3", 2.5 gives "2.5", and 1e16 gives "1.0E16". The 1e15 bound
		// keeps the cast to long exact.
		double d = ScoreUtils.doubleValue(value);
		if (value.getDataType() == DataVal.DataType.REAL || value.getDataType() == DataVal.DataType.INT) {
			if (!Double.isNaN(d) && d == Math.rint(d) && Math.abs(d) < 1e15) {
				return Long.toString((long) d);
			}
			return Double.toString(d);
		}
		return value.toString();
	}

	/** A flag value is true when it is the field's true value, or else 1, T, Y, true or yes. */
	private static boolean isTrue(Variable var, DataVal value) {
		// When the encoder has a true value, only that value counts, even if the text is "yes".
		if (var.getEncoder() != null && var.getEncoder().getTrueValue() != null) {
			return var.getEncoder().getTrueValue().equals(value);
		}
		// Numbers go through valueText, so 1.0 becomes "1" and is accepted. "1" must match
		// exactly, while the other words ignore case.
		String text = valueText(value);
		return "1".equals(text) || "T".equalsIgnoreCase(text) || "Y".equalsIgnoreCase(text)
				|| "true".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text);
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

	public List<AssociationRule> getAssociationsRuleList() {
		return AssociationsRuleList;
	}

	public HashMap<String, String> getItemValueToIDMap() {
		return itemValueToIDMap;
	}

	@Override
	public boolean finishSetup() {
		// Returns true without checking anything.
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

	public int getItemCount() {
		// Throws if itemSources was never set.
		int count = 0;
		for (Tuple2<Integer, DataVal> t : itemSources) {
			if(null != t)
				count++;
		}
		return count;
	}

	@Override
	public List<String[]> getSameEncodingExtension() {
		// The model's own extension comes first, then the parent's when the parent is a BaseModel;
		// otherwise the result is null.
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
