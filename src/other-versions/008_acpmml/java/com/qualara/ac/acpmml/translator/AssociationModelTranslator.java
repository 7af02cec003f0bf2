/*
 * Parses an AssociationModel element from a StAX reader into an AssociationModel. It reads the
 * model attributes first and adds any derived variables from the model's transformations to its
 * variable list. It then walks the child elements until the closing tag. Item elements build
 * per-variable category encoders, a 1-based table of item sources and a value-to-id map. Itemset
 * elements turn item references into ItemSets, kept in the model and in ItemsetsMap under their
 * id. AssociationRule elements look up their antecedent and consequent there. Items must therefore
 * come before the itemsets that use them, and itemsets before the rules.
 */
package com.qualara.ac.acpmml.translator;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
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

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class AssociationModelTranslator extends PMMLTranslator {

	
	@Override
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * Maps itemset id strings to ItemSets for resolving rules. It is an instance field that is
	 * never cleared, so entries from earlier parseModel calls on the same translator remain.
	 */
	private HashMap<String, ItemSet> ItemsetsMap = new HashMap<String, ItemSet>();

	/* (non-Javadoc)
	 * <AssociationModel> = <ScoreModel> 
	 * @see com.qualara.ac.acpmml.translator.Translator#parseModel(javax.xml.stream.XMLStreamReader, com.qualara.ac.acpmml.model.ScoreModel)
	 */
	@Override
	public ScoreModel parseModel(XMLStreamReader xmlReader, ScoreModel parent) {
		AssociationModel model = handleAttributes(xmlReader, parent);
		// The model must exist before its children are read, because every handler writes into it.
		handlerElements(xmlReader, model);
		return model;
	}

	/**
	 * <AssociationModel>(attributes)=
	 *	modelName? = STRING  
	 *	functionName      = CDATA #REQUIRED   
	 *	x:algorithmName?  = CDATA  
	 *	numberOfTransactions = INT #REQUIRED  
	 *	maxNumberOfItemsPerTA? = INT  
	 *	avgNumberOfItemsPerTA? = REAL  
	 *	minimumSupport = REAL #REQUIRED  
	 *	minimumConfidence = REAL #REQUIRED  
	 *	lengthLimit? = INT  
	 *	numberOfItems	= INT #REQUIRED  
	 *	numberOfItemsets = INT #REQUIRED  
	 *	numberOfRules	= INT #REQUIRED  
	 *	isScorable?     = BOOLEAN 
	 */
	private AssociationModel handleAttributes(XMLStreamReader xmlReader, ScoreModel parent) {
		
		//<AssociationModel>(attributes)=
		String modelName = getAttribute(xmlReader, "modelName");
		String functionName = getAttributeForced(xmlReader,"functionName");
		String algorithmName= getAttribute(xmlReader,"algorithmName");
		int numberOfTransactions = getIntAttributeForced(xmlReader, "numberOfTransactions");
		
		String maxNumberOfItemsPerTAStr = getAttribute(xmlReader, "maxNumberOfItemsPerTA");
		// Optional attributes fall back to defaults when absent: -1 here, NaN for the average, 0
		// for lengthLimit and true for isScorable. Integer.valueOf and Double.valueOf throw
		// NumberFormatException on malformed text.
		int maxNumberOfItemsPerTA = -1;
		if(null != maxNumberOfItemsPerTAStr) {
			maxNumberOfItemsPerTA = Integer.valueOf(maxNumberOfItemsPerTAStr);
		}
		
		String avgNumberOfItemsPerTAStr = getAttribute(xmlReader, "avgNumberOfItemsPerTA");
		double avgNumberOfItemsPerTA = Double.NaN;
		if(null != avgNumberOfItemsPerTAStr) {
			avgNumberOfItemsPerTA = Double.valueOf(avgNumberOfItemsPerTAStr);
		}
		
		double minimumSupport = getDoubleAttributeForced(xmlReader, "minimumSupport");
		double minimumConfidence = getDoubleAttributeForced(xmlReader, "minimumConfidence");
		
		String lengthLimitStr = getAttribute(xmlReader, "lengthLimit");
		int lengthLimit = 0;
		if(null != lengthLimitStr) {
			lengthLimit = Integer.valueOf(lengthLimitStr);
		}
		
		int numberOfItems = getIntAttributeForced(xmlReader, "numberOfItems");
		int numberOfItemsets = getIntAttributeForced(xmlReader, "numberOfItemsets");
		int numberOfRules = getIntAttributeForced(xmlReader, "numberOfRules");
		
		boolean isScorable = true;
		String isScorableStr = getAttribute(xmlReader, "isScorable");
		if(null != isScorableStr) {
			// Boolean.valueOf gives true only for "true" in any letter case, so any other present
			// value makes the model non-scorable.
			isScorable = Boolean.valueOf(isScorableStr);
		}
		
		AssociationModel model = new AssociationModel(
				modelName,
				MiningFunction.fromString(functionName),
				algorithmName,
				numberOfTransactions,
				maxNumberOfItemsPerTA,
				avgNumberOfItemsPerTA,
				minimumSupport,
				minimumConfidence,
				lengthLimit,
				numberOfItems,
				numberOfItemsets,
				numberOfRules,
				isScorable,
				parent
		);
		
		// Derived variables join the variable list here so that getVar can later match Item values
		// against them.
		VarList varList = model.getVarList();
		Transformations trans = model.getTransformations();
		if(null != trans) {
			ArrayList<String> derivedVarNames = trans.getDerivedVarNames();
			for (String derivedVarName : derivedVarNames) {
				Variable derivedVar = trans.getVar(derivedVarName);
				varList.addVar(derivedVar);
			}
		}
		return model;
	}
	
	/**
	 * Finds the variable an item value refers to, either the variable name itself
	 * or "name=category" with a category valid for the variable's encoder.
	 */
	private Variable getVar(String value, VarList varList) {
		// Variables are tried in list order and the first acceptable one wins. For value
		// "color=red", a variable "col" fails because the next character is 'o', while "color" is
		// followed by '=' and its category "red" is checked with the encoder.
		for(Variable var : varList) {
			String varName = var.getName();
			int index = value.indexOf(varName);
			if(0 == index) {
				// A value equal to the name returns the variable without any category check. A
				// prefix followed by a character other than '=' moves on to the next variable.
				if(value.length() > varName.length()) {
					char c = value.charAt(varName.length());
					if('=' == c) {
						String v = value.substring(varName.length() + 1, value.length());
						VariableStorage storage = var.getStorage();
						DataVal dataVal = null;
						switch(storage) {
						case String:
							dataVal = new StringVal(v);
							break;
						case Integer:
							// A non-numeric category for an Integer or Real variable throws
							// NumberFormatException here rather than trying the next variable.
							dataVal = new IntVal(Integer.valueOf(v));
							break;
						case Real:
							dataVal = new RealVal(Double.valueOf(v));
							break;
						// Other storage kinds leave dataVal null, and that null is what the
						// encoder is asked to validate.
						default:
							break;
						}
						// If the category is rejected, the search continues with the next
						// variable, and null is returned if none fits.
						if(var.getEncoder().isValidValue(dataVal)) {
							return var;
						}
					}
				}
				else {// Variable itself
					return var;
				}
			}
		}
		return null;
	}
	
	/**
	 * <Item>(attributes)=
	 *	id           = STRING #REQUIRED
	 * 	value        = STRING #REQUIRED
	 * 	mappedValue? = STRING “1” 
	 * 	weight?      = REAL “1”  
	 */
	private void handleItem(XMLStreamReader xmlReader, AssociationModel associationModel) {
		
		String idStr = getAttributeForced(xmlReader, "id");
		// Item ids are numbers counted from 1. They later index the item sources table at id-1.
		int id = Integer.valueOf(idStr);
		String value = getAttributeForced(xmlReader, "value");
		String varName = null;
		VarList varlist = associationModel.getVarList();
		Variable var = getVar(value, varlist); 
		
		// An item value that matches no variable stops parsing with the item's id in the error.
		if(null == var) {
			throw new ACException(Messages.INVALID_ITEM_VALUE, new Object[]{idStr});
		}
		
		String category = "";
		varName = var.getName();

		// The category is the text after '='. It stays empty when the value is just the variable
		// name.
		if(value.length() > varName.length()) {
			category = value.substring(var.getName().length() + 1);
		}
		
		//build encoders
		ArrayList<HashMap<DataVal, Integer>> encoders= null;
		encoders = associationModel.getEncoders();
		// Created on the first item, with one null slot per variable so that set(varIndex) can be
		// used.
		if(null == encoders) {
			encoders = new ArrayList<HashMap<DataVal, Integer>>(varlist.size());
			associationModel.setEncoders(encoders);
			for (int i=0; i<varlist.size(); i++) {//creating null list, no List.addAll(row, null) method
				encoders.add(null);
			}
		}
		// The encoder slot matches the variable's position in the list.
		int varIndex = varlist.indexOf(var.getName());
		HashMap<DataVal, Integer> map = null;
		map =  encoders.get(varIndex);
		if(null == map) {
			map = new HashMap<DataVal, Integer>();
			encoders.set(varIndex, map);
		}
		// Keyed by StringVal whatever the variable's storage. A repeated category for the same
		// variable is overwritten by the later item id.
		map.put(new StringVal(category), new Integer(id));
		
		//build itemSource
		//starts index from 0
		ArrayList<Tuple2<Integer, DataVal>> sources = associationModel.getItemSources();
		// Sized to numberOfItems from the model attributes. An id outside 1..numberOfItems makes
		// get or set throw IndexOutOfBoundsException.
		if(null ==  sources) {
			sources = new ArrayList<Tuple2<Integer, DataVal>>(associationModel.getNumberOfItems());
			associationModel.setItemSources(sources);
			for (int i=0; i<associationModel.getNumberOfItems(); i++) {//creating null list, no List.addAll(row, null) method
				sources.add(null);
			}
		}
		Tuple2<Integer, DataVal> tuple = null;
		tuple = sources.get(id-1);
		// The first item with a given id keeps its slot, and later duplicates leave it as is. The
		// encoder and value maps are still updated for them.
		if(null == tuple) {
			tuple = new Tuple2<Integer, DataVal>(varIndex, new StringVal(category));
			sources.set(id-1, tuple);
		}
		
		HashMap<String, String> itemValueToIDMap = associationModel.getItemValueToIDMap();
		itemValueToIDMap.put(value, idStr);// value corresponding to idStr
	}
	
	/**
	 * <Itemset>(attributes)=
	 *	id = STRING #REQUIRED
	 * 	support?       = REAL  
	 * 	numberOfItems? = INT 
	 */
	private void handleItemset(XMLStreamReader xmlReader, AssociationModel associationModel) {
		//Read the attributes
		String id = getAttributeForced(xmlReader, "id");
		String supportStr = getAttribute(xmlReader, "support");
		// NaN marks an absent support value, and -1 below marks an absent item count.
		double support = Double.NaN;
		if(null != supportStr) {
			support = Double.valueOf(supportStr);
		}
		String numberOfItemsStr = getAttribute(xmlReader, "numberOfItems");
		int numberOfItems = -1;
		if(null != numberOfItemsStr) {
			numberOfItems = Integer.valueOf(numberOfItemsStr);
		}
		
		//read child elements inside itemSets 
		List<Tuple2<Integer, DataVal>> itemSources = associationModel.getItemSources();
		
		List<Integer> itemRefList = new ArrayList<Integer>();
		try {
			boolean done = false;
			// Only ItemRef start tags are acted on. Every other tag until the closing Itemset is
			// passed over.
			while(!done){
					int event = XMLHelper.nextTag(xmlReader);
					String tag = xmlReader.getLocalName();
					if(event == XMLStreamReader.END_ELEMENT && tag.equals("Itemset")) {
						done = true;
						break;
					}
					if(event == XMLStreamReader.START_ELEMENT && tag.equals("ItemRef")) {
						String itemIDStr = getAttributeForced(xmlReader, "itemRef");
						int itemID = Integer.valueOf(itemIDStr);
						// itemRef values are 1-based. An id whose slot no Item filled raises an
						// error naming the item and the itemset.
						Tuple2<Integer, DataVal> item = itemSources.get(itemID - 1);
						if(null == item) {
							throw new ACException(Messages.INVALID_ITEM_ID_IN_ITEMSET, new Object[]{itemID, id});
						}
						itemRefList.add(new Integer(itemID));
					}
			}
		}
		catch (XMLStreamException e) {
			throw new ACException(e, ACMessages.PMML_PARSE_ERROR, new Object[0]);
		}
		
		//Validate with paramenters: numberOfItems
		if((0 < numberOfItems) && (numberOfItems != itemRefList.size())) {
			throw new ACException(Messages.NUM_OF_ITEM_REF_DOSE_NOT_MATCH_ATT_NUMBEROFITEMS, new Object[]{id});
		}
		
		// Save all the mapping info: -> new ItemSet -> Support
		int size = itemRefList.size();
		// Item ids are copied into the array in document order.
		int[] itemIDArray = new int[size];
		int index = 0;
		for (Iterator<Integer> it = itemRefList.iterator(); it.hasNext();) {
			Integer itemID = it.next();
			itemIDArray[index++] = itemID.intValue();
		}
		ItemSet itemset = new ItemSet(itemIDArray);
		HashMap<ItemSet, Tuple2<String, Double>> map = associationModel.getItemSetToIDSupportsMap();
		// Stores the itemset's id and support under the ItemSet in the model's map.
		map.put(itemset, new Tuple2<String, Double>(id, support));

		ItemsetsMap.put(id, itemset);
	}
	
	/**
	 * <AssociationRule>(attributes)=
	 *	antecedent = STRING #REQUIRED
	 * 	consequent = STRING #REQUIRED
	 * 	support    = REAL #REQUIRED
	 * 	confidence = REAL #REQUIRED
	 * 	lift?      = REAL  
	 * 	id?        = STRING
	 */
	private void handleAssociationRule(XMLStreamReader xmlReader, AssociationModel associationModel) {
		String antecedentStr = getAttributeForced(xmlReader, "antecedent");
		String consequentStr = getAttributeForced(xmlReader, "consequent");
		double support = getDoubleAttributeForced(xmlReader, "support");
		double confidence = getDoubleAttributeForced(xmlReader, "confidence");
		
		double lift = Double.NaN;
		String liftStr = getAttribute(xmlReader, "lift");
		if(null != liftStr) {
			lift = Double.valueOf(liftStr);
		}
		
		List<AssociationRule> ruleList = associationModel.getAssociationsRuleList();
		// Rules refer to itemsets by id, so both must already be in ItemsetsMap from earlier
		// Itemset elements, or parsing stops.
		ItemSet antecedent = ItemsetsMap.get(antecedentStr);
		ItemSet consequent = ItemsetsMap.get(consequentStr);
		if(null == antecedent) {
			throw new ACException(Messages.INVALID_ANTECEDENT_IN_RULE, new Object[]{antecedentStr});
		}
		if(null == consequent) {
			throw new ACException(Messages.INVALID_CONSEQUENT_IN_RULE, new Object[]{consequentStr});
		}
		AssociationRule rule = new AssociationRule(antecedent, consequent, support, confidence, lift);
		ruleList.add(rule);
		
		// The optional id is parsed after the rule is added to the list, so a malformed id throws
		// with the rule already recorded.
		String idStr = getAttribute(xmlReader, "id");
		if(null != idStr) {
			rule.setId(Integer.valueOf(idStr));
		}
		
		// Every item id of each rule's antecedent is collected in the model's set. Duplicates
		// across rules collapse because it is a set.
		Set<Integer> antecedentItems = associationModel.getAntecedentItems();
		int[] itemIds = antecedent.getTheArray();
		for (int index = 0; index < itemIds.length; index++) {
			antecedentItems.add(new Integer(itemIds[index]));
		}
	}
	
	private void handlerElements(XMLStreamReader xmlReader, AssociationModel associationModel) {
		try {
			// Reads tags until the closing AssociationModel tag. Start tags not listed below are
			// ignored, but the loop still visits their children.
			while(true) {
				int event = XMLHelper.nextTag(xmlReader);
				String tag = xmlReader.getLocalName();
				if(XMLStreamReader.END_ELEMENT == event && tag.equals("AssociationModel")) {
					break;
				}
				
				if(XMLStreamReader.START_ELEMENT == event) {
					if(tag.equals("MiningSchema")) {
						//<AssociationModel>= <MiningSchema> <Output>? <ModelStats>? <LocalTransformations>? <Item>* <Itemset>*  <AssociationRule>*  <ModelVerification>? <Extension>*
						PMMLTranslator.handleMiningSchema(xmlReader, associationModel);
					}
					else if(tag.equals("Output")) {
						// These sections are skipped whole, including their children, so they have
						// no effect on the model.
						XMLHelper.skipTag(xmlReader, tag);
					}
					else if(tag.equals("ModelStats")) {
						XMLHelper.skipTag(xmlReader, tag);
					}
					else if(tag.equals("LocalTransformations")) {
						XMLHelper.skipTag(xmlReader, tag);
					}
					else if(tag.equals("Item")) {
						handleItem(xmlReader, associationModel);
					}
					else if(tag.equals("Itemset")) {
						handleItemset(xmlReader, associationModel);
					}
					else if(tag.equals("AssociationRule")) {
						handleAssociationRule(xmlReader, associationModel);
					}
					else if(tag.equals("ModelVerification")) {
						XMLHelper.skipTag(xmlReader, tag);
					}
					else if(tag.equals("Extension")) {
						XMLHelper.skipTag(xmlReader, tag);
					}
				}
			}
		}
		catch (XMLStreamException e) {
			// Stream errors are wrapped in an ACException carrying the generic parse-error
			// message.
			throw new ACException(e, ACMessages.PMML_PARSE_ERROR, new Object[0]);
		}
	}
	
}
