/*
 * Turns a PMML AssociationModel element, read through a StAX reader, into an AssociationModel. The
 * element's attributes are read first to build the model, and transformation-derived variables are
 * added to its variable list; then a loop hands each child element to a handler. Item elements
 * fill per-variable encoders, an item-source list indexed by item id and a value-to-id map.
 * Itemset elements check their ItemRefs against that source list and are kept in the translator's
 * ItemsetsMap, and AssociationRule elements look up their antecedent and consequent there, so
 * Items must come before the Itemsets that cite them and Itemsets before the rules. MiningSchema
 * fields set variable roles, predictors, targets and continuous bounds.
 */
package com.qualara.ac.acpmml.translator;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.score.OutlierTreatmentMethod;
import com.qualara.ac.acmetadata.stats.ContinuousStats;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.i18n.Messages;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.associationmodel.AssociationModel;
import com.qualara.ac.acpmml.model.associationmodel.AssociationRule;
import com.qualara.ac.acpmml.model.associationmodel.ItemSet;
import com.qualara.ac.acpmml.transformations.Transformations;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.StringVal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

public class AssociationModelTranslator extends PMMLTranslator
{
	final static private Logger logger = Logger.getLogger(AssociationModelTranslator.class);
	/**
	 * Filled by handleItemset and read by handleAssociationRule; it lives on the translator
	 * instance rather than the model, so it holds every itemset seen by this instance.
	 */
	private HashMap<String, ItemSet> ItemsetsMap = new HashMap<String, ItemSet>(); //key: id of ItemSet

	public AssociationModelTranslator()
	{
	}

	/**
	 * Attributes must be read while the reader still sits on the AssociationModel start tag,
	 * because handleElements moves the reader forward until the matching end tag.
	 */
	@Override
	public ScoreModel parseModel(XMLStreamReader xmlReader, ScoreModel parent)
	{
		AssociationModel model = handleAttributes(xmlReader, parent);
		handleElements(xmlReader, model);
		return model;
	}
	
	private AssociationModel handleAttributes(XMLStreamReader xmlReader, ScoreModel parent)
	{
		String modelName = getAttribute(xmlReader, "modelName");
		String functionName = getAttributeForced(xmlReader, "functionName");
		String algorithmName = getAttribute(xmlReader, "algorithmName");
		int numberOfTransactions = getIntAttributeForced(xmlReader, "numberOfTransactions");
		String maxNumberOfItemsPerTAStr = getAttribute(xmlReader, "maxNumberOfItemsPerTA");
		// Optional attributes get a marker when absent: -1 for maxNumberOfItemsPerTA, NaN for
		// avgNumberOfItemsPerTA and 0 for lengthLimit; a non-numeric value throws
		// NumberFormatException.
		int maxNumberOfItemsPerTA = -1;
		if(null!=maxNumberOfItemsPerTAStr){
			maxNumberOfItemsPerTA = Integer.valueOf(maxNumberOfItemsPerTAStr);
		}
		String avgNumberOfItemsPerTAStr = getAttribute(xmlReader, "avgNumberOfItemsPerTA");
		double avgNumberOfItemsPerTA = Double.NaN;
		if(null != avgNumberOfItemsPerTAStr){
			avgNumberOfItemsPerTA = Double.valueOf(avgNumberOfItemsPerTAStr);
		}
		double minimumSupport = getDoubleAttributeForced(xmlReader, "minimumSupport");
		double minimumConfidence = getDoubleAttributeForced(xmlReader, "minimumConfidence");
		String lengthLimitStr = getAttribute(xmlReader, "lengthLimit");
		int lengthLimit = 0;
		if(null!=lengthLimitStr){
			lengthLimit = Integer.valueOf(lengthLimitStr);
		}
		int numberOfItems = getIntAttributeForced(xmlReader, "numberOfItems");
		int numberOfItemsets = getIntAttributeForced(xmlReader, "numberOfItemsets");
		int numberOfRules = getIntAttributeForced(xmlReader, "numberOfRules");

		// Defaults to scorable when the attribute is missing; Boolean.valueOf yields true only for
		// "true" in any letter case, so any other text makes the model not scorable.
		boolean isScorable = true;
		String isScorableStr = getAttribute(xmlReader, "isScorable");
		if(null != isScorableStr){
			isScorable = Boolean.valueOf(isScorableStr);
		}

		AssociationModel model = new AssociationModel(modelName, MiningFunction.fromString(functionName),
                            algorithmName, numberOfTransactions, maxNumberOfItemsPerTA, avgNumberOfItemsPerTA,
							minimumSupport, minimumConfidence, lengthLimit, numberOfItems, numberOfItemsets,
                            numberOfRules, isScorable, parent);
		VarList varList = model.getVarList();

		// its dictionary variables + transformation derived variables
		Transformations trans = model.getTransformations();
		// Derived variables are appended after the variables already in the list, so later index
		// lookups such as varlist.indexOf in handleItem see them after those variables.
		if(null != trans) {
			List<String> derivedVarNames = trans.getDerivedVarNames();

			for(String derivedVarName : derivedVarNames) {
				Variable derivedVar = trans.getVar(derivedVarName);
				varList.addVar(derivedVar);
			}
		}
		return model;
	}

	/**
	 * Returns the first variable, in list order, whose name starts the item value and is either
	 * the whole value or is followed by '='. In the second case the text after '=' is parsed
	 * according to the variable's storage and must pass its encoder's isValidValue. Example: for
	 * "color=red", a variable "col" is skipped because the next character is 'o'; "color" gives
	 * "red", which becomes a StringVal and is checked. Returns null when no variable matches.
	 */
	private Variable getVar(String value, VarList varList)
	{
		Iterator<Variable> it = varList.iterator();
		while(it.hasNext()) {
			Variable var = it.next();
			String varName = var.getName();
			// indexOf is 0 only when the variable name is a prefix of the value.
			int index = value.indexOf(varName);
			if(0 == index) {
				if(value.length() > varName.length()) {
					char c = value.charAt(varName.length());
					if('=' == c) {
						String v = value.substring(varName.length()+1, value.length());
						VariableStorage storage = var.getStorage();
						DataVal dataVal = null;
						switch(storage) {
							case String:
								dataVal = new StringVal(v);
								break;
							case Integer:
								// A remainder that is not an integer throws NumberFormatException
								// here rather than moving on to the next variable.
								dataVal = new IntVal(Integer.valueOf(v).intValue());
								break;
							case Real:
								dataVal = new RealVal(Double.valueOf(v).doubleValue());
								break;
							default:
								break;
						}
						if (var.getEncoder().isValidValue(dataVal)) {
							return var;
						} else {
							continue;
						}
					} else {
						continue;
					}
				} else {
					return var;
				}
			} else {
				continue;
			}
		}
		return null;
	}

	private void handleItem(XMLStreamReader xmlReader, AssociationModel associationModel)
	{
		String idStr = getAttributeForced(xmlReader, "id");
		int id = Integer.valueOf(idStr);
		String value = getAttributeForced(xmlReader, "value");

		String varName = null;
		VarList varlist = associationModel.getVarList();
		Variable var = getVar(value, varlist);
		if(null == var) {
			throw new ACException(Messages.INVALID_ITEM_VALUE, idStr);
		}
		// Stays empty when the value is just the variable name; otherwise it is the text after
		// "name=", for example "red" from "color=red".
		String category = "";
		varName = var.getName();
		if(value.length() > varName.length()) {
			//value has the form name=category
			category = value.substring(var.getName().length()+1);
		}
		
		//encoders
		ArrayList<HashMap<DataVal,Integer>> encoders = null;
		encoders = associationModel.getEncoders();
		// Created on first use with one null slot per variable, so later set calls at a variable's
		// index work; variables added to the list after this point get no slot.
		if(null == encoders) {
			encoders = new ArrayList<HashMap<DataVal,Integer>>(varlist.size());
			associationModel.setEncoders(encoders);
			for(int i=0; i<varlist.size(); i++) {
				encoders.add(null);
			}
		}
		
		int varIndex = varlist.indexOf(var.getName());
		HashMap<DataVal,Integer> map = null;
		map = encoders.get(varIndex);
		if(null == map) {
			map = new HashMap();
			encoders.set(varIndex, map);
		}
		// The category is always keyed as a StringVal, even for Integer or Real variables; a
		// repeated category for the same variable overwrites the earlier item id.
		map.put(new StringVal(category), new Integer(id));
		
		//itemSources
		ArrayList<Tuple2<Integer,DataVal>> sources = associationModel.getItemSources();
		// Sized from the model's numberOfItems attribute; item ids are 1-based, so id 1 uses slot
		// 0, and an id of 0 or above numberOfItems throws IndexOutOfBoundsException.
		if(null == sources) {
			sources = new ArrayList(associationModel.getNumberOfItems());
			associationModel.setItemSources(sources);
			for(int i=0; i<associationModel.getNumberOfItems(); i++) {
				sources.add(null);
			}
		}
		Tuple2<Integer,DataVal> tuple = null;
		tuple = sources.get(id-1);
		// When two Items share an id, the first one's source is kept, while the encoder map and
		// value map above still take the later one.
		if(null == tuple) {
			tuple = new Tuple2<Integer,DataVal>(varIndex, new StringVal(category));
			sources.set(id-1, tuple);
		}
		
		//itemValueToIDMap
		HashMap<String, String> itemValueToIDMap = associationModel.getItemValueToIDMap();
		// Maps the full item value string, such as "color=red", to its id string.
		itemValueToIDMap.put(value, idStr);
	}
	
	private void handleItemset(XMLStreamReader xmlReader, AssociationModel associationModel)
	{
		String id = getAttributeForced(xmlReader, "id");
		String supportStr = getAttribute(xmlReader, "support");
		// Support is NaN and numberOfItems is -1 when the attribute is missing.
		double support = Double.NaN;
		if(null != supportStr) {
			support = Double.valueOf(supportStr);
		}
		String numberOfItemsStr = getAttribute(xmlReader, "numberOfItems");
		int numberOfItems = -1;
		if(null != numberOfItemsStr) {
			numberOfItems = Integer.valueOf(numberOfItemsStr);
		}
		
		List<Tuple2<Integer,DataVal>>  itemSources = associationModel.getItemSources();
		List<Integer> itemRefList = new ArrayList<Integer>();
		try {
			boolean done = false;
			// Reads until this Itemset's end tag; only ItemRef children are used, and any other
			// tags inside are passed over.
			while (!done) {
				int event = XMLHelper.nextTag(xmlReader);
				String tag = xmlReader.getLocalName();
				if(event == XMLStreamConstants.END_ELEMENT && tag.equals("Itemset")) {
					done = true;
				} else if(event == XMLStreamConstants.START_ELEMENT) {
					if(tag.equals("ItemRef")) {
						String itemIDStr = getAttributeForced(xmlReader, "itemRef");
						int itemID = Integer.valueOf(itemIDStr);
						// Uses the same 1-based id-to-slot rule as handleItem, so the Items must
						// already have been parsed for the reference to resolve.
						Tuple2<Integer,DataVal> item = itemSources.get(itemID-1);
						if(null == item) {
							throw new ACException(Messages.INVALID_ITEM_ID_IN_ITEMSET, itemID, id);
						}
						itemRefList.add(new Integer(itemID));
					}
				}
			}
		} catch(XMLStreamException e) {
			throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
		}

		// The count is checked only when the attribute was given and positive; for example,
		// numberOfItems="3" with two ItemRefs throws.
		if(0 < numberOfItems) {
			if(numberOfItems != itemRefList.size()) {
				throw new ACException(Messages.NUM_OF_ITEM_REF_DOSE_NOT_MATCH_ATT_NUMBEROFITEMS, id);
			}
		}
		
		//itemSetToIDSupportsMap
		int size = itemRefList.size();
		int[] itemIDArray = new int[size];
		int index = 0;
		Iterator<Integer> it = itemRefList.iterator();
		while(it.hasNext()) {
			Integer itemID = it.next();
			itemIDArray[index++] = itemID;
		}
		ItemSet itemset = new ItemSet(itemIDArray);
		HashMap<ItemSet, Tuple2<String, Double>> map = associationModel.getItemSetToIDSupportsMap();
		// Keyed by the ItemSet itself, holding the itemset's id string and its support (NaN if
		// absent).
		map.put(itemset, new Tuple2<String, Double>(id, support));
		
		//ItemsetsMap
		ItemsetsMap.put(id, itemset);
	}
	
	private void handleAssociationRule(XMLStreamReader xmlReader, AssociationModel associationModel)
	{
		String antecedentStr = getAttributeForced(xmlReader, "antecedent");
		String consequentStr = getAttributeForced(xmlReader, "consequent");
		double support = getDoubleAttributeForced(xmlReader, "support");
		double confidence = getDoubleAttributeForced(xmlReader, "confidence");
		// Lift, leverage and affinity are optional and default to NaN.
		double lift = Double.NaN;
		String liftStr = getAttribute(xmlReader, "lift");
		if(null != liftStr) {
			lift = Double.valueOf(liftStr);
		}
		double leverage = Double.NaN;
		String leverageStr = getAttribute(xmlReader, "leverage");
		if(null != leverageStr) {
			leverage = Double.valueOf(leverageStr);
		}
		double affinity = Double.NaN;
		String affinityStr = getAttribute(xmlReader, "affinity");
		if(null != affinityStr) {
			affinity = Double.valueOf(affinityStr);
		}
		String idStr = getAttribute(xmlReader, "id");

		List<AssociationRule> ruleList = associationModel.getAssociationsRuleList();		
		ItemSet antecedent = null;
		ItemSet consequent = null;
		// Antecedent and consequent are itemset id strings that must match Itemsets parsed
		// earlier; a missing match throws with the unresolved id.
		antecedent = ItemsetsMap.get(antecedentStr);
		consequent = ItemsetsMap.get(consequentStr);
		if(null == antecedent) {
			throw new ACException(Messages.INVALID_ANTECEDENT_IN_RULE, antecedentStr);
		}
		if(null == consequent) {
			throw new ACException(Messages.INVALID_CONSEQUENT_IN_RULE, consequentStr);
		}
		AssociationRule rule = new AssociationRule(antecedent, consequent, support, confidence, lift);
		ruleList.add(rule);
		// The rule is already in the list when its optional numeric id is set, and a non-numeric
		// id throws NumberFormatException.
		if(null != idStr) {
			rule.setId(Integer.valueOf(idStr));
		}
		
		//antecedentItems
		Set<Integer> antecedentItems = associationModel.getAntecedentItems();
		int itemIds[] = antecedent.getTheArray();
		for(int index=0; index<itemIds.length; index++) {
			antecedentItems.add(new Integer(itemIds[index]));
		}
	}

	// For AssociationModel, handle all elements and sub-elements
	private void handleElements(XMLStreamReader xmlReader, AssociationModel associationModel)
	{
		try {
			// Runs until the AssociationModel end tag; an unrecognized start tag is not skipped,
			// so the later iterations still visit its child tags.
			while (true) {
				int event = XMLHelper.nextTag(xmlReader);
				String tag = xmlReader.getLocalName();
				if (XMLStreamConstants.END_ELEMENT == event && tag.equals("AssociationModel"))
                    break;
				if (XMLStreamConstants.START_ELEMENT == event) {									
					if(tag.equals("MiningSchema")){
						handleMiningSchema(xmlReader, associationModel);
					} else if(tag.equals("Output")) {
						XMLHelper.skipTag(xmlReader, tag);
					} else if(tag.equals("ModelStats")) {
						XMLHelper.skipTag(xmlReader, tag);
					} else if(tag.equals("LocalTransformations")) {
						XMLHelper.skipTag(xmlReader, tag);
					} else if(tag.equals("Item")) {
						handleItem(xmlReader, associationModel);
					} else if(tag.equals("Itemset")) {
						handleItemset(xmlReader, associationModel);
					} else if(tag.equals("AssociationRule")) {
						handleAssociationRule(xmlReader, associationModel);
					} else if(tag.equals("ModelVerification")) {
						XMLHelper.skipTag(xmlReader, tag);
					} else if(tag.equals("Extension")) {
						XMLHelper.skipTag(xmlReader, tag);
					}
				}
			}
		} catch(XMLStreamException e) {
			throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
		}
	}

	/**
	 * Does nothing unless the reader is on a MiningSchema start tag; otherwise it reads until that
	 * element's end tag, passing Extension and MiningField children to their handlers.
	 */
	public static void handleMiningSchema(XMLStreamReader xmlReader, ScoreModel model)
	{
		if (!xmlReader.isStartElement() || !xmlReader.getLocalName().equals("MiningSchema"))
			return;

		try {
			boolean done = false;
			while(!done) {
				int event = XMLHelper.nextTag(xmlReader);
				String tag = xmlReader.getLocalName();
				if(event == XMLStreamConstants.END_ELEMENT && tag.equals("MiningSchema")) {
					done = true;
				} else if(event == XMLStreamConstants.START_ELEMENT) {
					if(tag.equals("Extension")) {
						handleExtension(xmlReader, model);
					} else if(tag.equals("MiningField")) {
						handleMiningField(xmlReader, model);
					}
				}
			}
		} catch(XMLStreamException e) {
			throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
		}
	}
	
	/**
	 * Returns at once unless the reader is on a MiningField start tag; the field name must already
	 * be a variable of the model, or an exception is thrown.
	 */
	public static void handleMiningField(XMLStreamReader xmlReader, ScoreModel model)
	{
		if (!xmlReader.isStartElement() || !xmlReader.getLocalName().equals("MiningField"))
			return;

		String name = getAttributeForced(xmlReader, "name");
		String usageType = getAttribute(xmlReader, "usageType");

        Variable var = model.getVar(name);
        if(var == null){
            logger.error("Score error: " + name + " is NOT in the dictionary");
            throw new ACException(Messages.VAR_NOT_FOUND_ERROR, name);
        }

		// A missing usageType is treated as "active"
		if(usageType == null || usageType.equals("active")) {
            var.setRole(VariableRole.Input);
            model.addPredictor(var);

            // There are more optional attributes
            
            // 1. missingValueReplacement, this overrides same attribute in DataField.
			String missingValueReplacement = getAttribute(xmlReader, "missingValueReplacement");
			if (missingValueReplacement != null) {
            	// Set this replacement value into the variable's encoder, so that all predictor
            	// values will be converted to corresponding replacement if they are missing value. 
				var.getEncoder().setMissingValueReplacement(toDataVal(var, missingValueReplacement));
            }

            // 2. importance
            String strImportance = getAttribute(xmlReader, "importance");
            if (strImportance != null && !strImportance.equals("")) {
            	double importance = verifyDouble(strImportance);
            	// Importances are appended in the order active fields appear, so they line up with
            	// the order in which predictors are added.
            	model.addImportance(importance);
            }
            
            if (var.isContinuous()) {
            	// 3. outliers
                String outlier = getAttribute(xmlReader, "outliers");
                if (outlier != null)
                    var.setOutlierTreatmentMethod(OutlierTreatmentMethod.fromString(outlier));
                
				// Existing stats are reused when present; new ContinuousStats are created only
				// when a lowValue or highValue is given, and only set bounds overwrite min or max.
				ContinuousStats contStats = (ContinuousStats)var.getStats();
                // These infinite defaults are replaced only when the matching attribute is
                // present, and they are never used outside this block.
                double maxValue = Double.POSITIVE_INFINITY;
                double minValue = Double.NEGATIVE_INFINITY;
                
                // 4. lowValue
                String lowValue = getAttribute(xmlReader, "lowValue");
                if (lowValue != null) {
                	minValue = verifyDouble(lowValue);
                	
                	if (contStats == null)
                		contStats = new ContinuousStats();
                	
                	contStats.setMin(minValue);
                }
                
                // 5. highValue
                String highValue = getAttribute(xmlReader, "highValue");
                if (highValue != null) {
                	maxValue = verifyDouble(highValue);
                	
                	if (contStats == null)
                		contStats = new ContinuousStats();
                	
                	contStats.setMax(maxValue);
                }
                
                if (contStats != null)
                	var.setStats(contStats);
            }

		} else if(usageType.equals("predicted") || usageType.equals("target")) {
            var.setRole(VariableRole.Target);
            model.addTarget(var);
		} else if(usageType.equals("group")) {
			((AssociationModel) model).setTransaction(true);
		}
		
		// Any other usageType changes nothing and only reaches this debug log.
		logger.debug("Score parses MiningField: " + name + " " + usageType);
	}
}
