/*
 * Builds an AssociationModel from a PMML 'AssociationModel' element read through a StAX reader.
 * parseModel first reads the element's attributes into a new model and adds any derived variables
 * from the model's transformations to its variable list. It then walks the child elements until
 * the closing tag, sending 'MiningSchema', 'Item', 'Itemset' and 'AssociationRule' to their
 * handlers and skipping a fixed set of others. Order matters: an Itemset can only reference items
 * already stored by handleItem, and a rule can only reference itemsets already stored in
 * ItemsetsMap by handleItemset. ItemsetsMap belongs to the translator instance, so its entries
 * persist across parseModel calls on the same instance.
 */
package com.qualara.ac.acpmml.translator;

import com.qualara.ac.acbase.Tuple2;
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
import javax.xml.stream.events.XMLEvent;

/**
 * PMML association model translator
 */
public class AssociationModelTranslator extends PMMLTranslator {

    @Override
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    /**
     * Itemset id string (the 'id' attribute of 'Itemset') to the ItemSet built from its ItemRefs.
     * handleItemset fills it and handleAssociationRule reads it to resolve a rule's antecedent and
     * consequent ids. It is never cleared.
     */
    private HashMap<String, ItemSet> ItemsetsMap = new HashMap<String, ItemSet>();

    /*****************************************************************************************************************
     * Parses the 'AssociationModel' into an 'AssociationModel'
     *
     * @param xmlReader   The PMML xml stream reader
     * @param parent the parent model
     *****************************************************************************************************************/
    @Override
    public ScoreModel parseModel(XMLStreamReader xmlReader, ScoreModel parent) {
        // handle AssociationModel's attributes
        AssociationModel model = handleAttributes(xmlReader, parent);

        // handle sub elements of AssociationModel
        handlerElements(xmlReader, model);

        return model;
    }

    /*****************************************************************************************************************
     * Handle all required and optional attributes of the 'AssociationModel' PMML element
     *
     * @param xmlReader   The PMML xml stream reader
     * @param parent      the parent model
     * @return the created association model
     *****************************************************************************************************************/
    private AssociationModel handleAttributes(XMLStreamReader xmlReader, ScoreModel parent) {
        String modelName = getAttribute(xmlReader, "modelName"); // optional
        String functionName = getAttributeForced(xmlReader, "functionName"); // required
        String algorithmName = getAttribute(xmlReader, "algorithmName"); // optional
        int numberOfTransactions = getIntAttributeForced(xmlReader, "numberOfTransactions"); // required
        String maxNumberOfItemsPerTAStr = getAttribute(xmlReader, "maxNumberOfItemsPerTA"); // optional
        // -1 stands for an absent maxNumberOfItemsPerTA. Optional numbers here are parsed with
        // Integer.valueOf or Double.valueOf directly, so a malformed value surfaces as
        // NumberFormatException instead of the ACException that verifyInt and verifyDouble
        // produce.
        int maxNumberOfItemsPerTA = -1;
        if (null != maxNumberOfItemsPerTAStr) {
            maxNumberOfItemsPerTA = Integer.valueOf(maxNumberOfItemsPerTAStr);
        }
        String avgNumberOfItemsPerTAStr = getAttribute(xmlReader, "avgNumberOfItemsPerTA"); // optional
        // NaN marks an absent average so it can be told apart from a real 0.0.
        double avgNumberOfItemsPerTA = Double.NaN;
        if (null != avgNumberOfItemsPerTAStr) {
            avgNumberOfItemsPerTA = Double.valueOf(avgNumberOfItemsPerTAStr);
        }
        double minimumSupport = getDoubleAttributeForced(xmlReader, "minimumSupport"); // required
        double minimumConfidence = getDoubleAttributeForced(xmlReader, "minimumConfidence"); // required
        String lengthLimitStr = getAttribute(xmlReader, "lengthLimit"); // optional
        // lengthLimit stays 0 when the attribute is absent.
        int lengthLimit = 0;
        if (null != lengthLimitStr) {
            lengthLimit = Integer.valueOf(lengthLimitStr);
        }
        int numberOfItems = getIntAttributeForced(xmlReader, "numberOfItems"); // required
        int numberOfItemsets = getIntAttributeForced(xmlReader, "numberOfItemsets"); // required
        int numberOfRules = getIntAttributeForced(xmlReader, "numberOfRules"); // required

        // Defaults to true; when the attribute is present, Boolean.valueOf gives true only for
        // "true" in any case and false for every other string.
        boolean isScorable = true;
        String isScorableStr = getAttribute(xmlReader, "isScorable"); // optional
        if (null != isScorableStr) {
            isScorable = Boolean.valueOf(isScorableStr);
        }

        AssociationModel model = new com.qualara.ac.acpmml.model.associationmodel.AssociationModel(modelName,
                MiningFunction.fromString(functionName), algorithmName, numberOfTransactions,
                maxNumberOfItemsPerTA, avgNumberOfItemsPerTA, minimumSupport, minimumConfidence,
                lengthLimit, numberOfItems, numberOfItemsets, numberOfRules, isScorable, parent);
        // The list is the model's own, so vars added below become visible to getVar and decide
        // each variable's slot index in the encoders list built by handleItem.
        VarList varList = model.getVarList();
        // extend varList to contain derived variables from local transformations
        Transformations trans = model.getTransformations();
        // Derived variables are appended after the existing ones, so Item values that name a
        // derived field such as "ageBand=young" can still be matched.
        if (null != trans) { // has transformations
            ArrayList<String> derivedVarNames = trans.getDerivedVarNames();
            for (String derivedVarName : derivedVarNames) {
                Variable derivedVar = trans.getVar(derivedVarName);
                varList.addVar(derivedVar);
            }
        }
        return model;
    }

    /*****************************************************************************************************************
     * Given a string value (category value) get the corresponding active or derived variable
     * that is associated with this value.
     *
     * @param value     the value of the category that came through an 'Item' element attribute 'value'
     * @param varList   contains active and derived variables
     * @return the matching variable, or null if none matches
     *****************************************************************************************************************/
    private Variable getVar(String value, VarList varList) {
        // Variables are tried in varList order and the first match wins. For var "color" and value
        // "color=red", indexOf gives 0, the next char is '=', so v is "red" and is wrapped
        // according to the var's storage. For var "age" and value "ageGroup=1", the char after the
        // prefix is 'G', so the loop moves on.
        for (Variable var : varList) {
            String varName = var.getName();
            int index = value.indexOf(varName);
            if (0 == index) { // value starts with the var name
                if (value.length() > varName.length()) {
                    char c = value.charAt(varName.length());
                    if ('=' == c) { // category name
                        String v = value.substring(varName.length() + 1,
                                value.length());
                        VariableStorage storage = var.getStorage();
                        DataVal dataVal = null;
                        // For Integer or Real storage, a category that is not a number throws
                        // NumberFormatException here. For any other storage dataVal stays null and
                        // is passed to isValidValue as null.
                        switch (storage) { // values must correspond to variable storage type
                            case String:
                                dataVal = new StringVal(v);
                                break;
                            case Integer:
                                dataVal = new IntVal(Integer.valueOf(v));
                                break;
                            case Real:
                                dataVal = new RealVal(Double.valueOf(v));
                                break;
                            default:
                                break;
                        }

                        // A name match alone is not enough; the category must also be a value the
                        // variable's encoder accepts, otherwise the next variable with a matching
                        // prefix is tried.
                        if (var.getEncoder().isValidValue(dataVal)) {
                            return var;
                        } else {
                            continue; // not this variable
                        }
                    } else {
                        continue; // not this variable
                    }
                }
                // Reached when the value equals the variable name exactly (no '=' part), which
                // matches that variable without any category check.
                return var;
            }
        }
        return null;
    }

    /***********************************************************************************************
     * Handle information of the PMML 'Item' tag
     *
     * @param xmlReader          The PMML xml stream reader
     * @param associationModel   The association model
     **********************************************************************************************/
    private void handleItem(XMLStreamReader xmlReader, AssociationModel associationModel) {
        // Item ids are 1-based and must lie within 1..numberOfItems from the model attributes;
        // with numberOfItems 10, id 0 or 11 is rejected.
        String idStr = getAttributeForced(xmlReader, "id"); // required
        int id = Integer.valueOf(idStr);
        if (id < 1 || id > associationModel.getNumberOfItems()) {
            throw new ACException(Messages.INVALID_ITEM_VALUE, new Object[]{idStr});
        }
        String value = getAttributeForced(xmlReader, "value"); // required
        String varName = null;
        VarList varlist = associationModel.getVarList();
        Variable var = getVar(value, varlist);
        if (null == var) {
            throw new ACException(Messages.INVALID_ITEM_VALUE, new Object[]{idStr});
        } 
        // Empty when the value is only a variable name; for "color=red" the substring after the
        // name and '=' gives "red".
        String category = "";
        varName = var.getName();
        if (value.length() > varName.length()) {
            category = value.substring(var.getName().length() + 1);
        }

        // store encoders
        ArrayList<HashMap<DataVal, Integer>> encoders = null;
        // The encoders list is created lazily on the first Item with one null slot per variable,
        // so set(varIndex, ...) works whatever order the items arrive in.
        encoders = associationModel.getEncoders();
        if (null == encoders) { // not yet created
            encoders = new ArrayList<HashMap<DataVal, Integer>>(varlist.size());
            associationModel.setEncoders(encoders);

            for (int i = 0; i < varlist.size(); i ++) {
                encoders.add(null); // create the slots first, we will add items in random order
            }
        }

        // The slot index is the variable's position in varList, the same index stored in the item
        // source tuple below.
        int varIndex = varlist.indexOf(var.getName()); 
        HashMap<DataVal, Integer> map = null;
        map = encoders.get(varIndex); // get encoder map for this var, could be null
        if (null == map) { // not yet created
            map = new HashMap<DataVal, Integer>();
            encoders.set(varIndex, map);
        }
        // The key is always a StringVal of the category, even for Integer or Real variables. A
        // second Item with the same variable and category replaces the earlier id.
        map.put(new StringVal(category), new Integer(id)); // encoded , category -> id

        // store Item sources
        ArrayList<Tuple2<Integer, DataVal>> sources = associationModel.getItemSources(); // index->variable source
        // The list index is the item id minus one, so it is padded with nulls up to the current
        // id. For id 5 on an empty list, five null slots are added and slot 4 receives item 5.
        if (null == sources) { // not yet created
            sources = new ArrayList<Tuple2<Integer, DataVal>>();
            associationModel.setItemSources(sources);
        }
        while (sources.size() < id) {
            sources.add(null); // create the slots up to this item ID, we will add items in random ID order
        }
        Tuple2<Integer, DataVal> tuple = null;
        tuple = sources.get(id - 1); // item ID = index+1
        // If an id repeats, the first tuple is kept, while the encoder map and the value-to-id map
        // below still take the later item's data.
        if (null == tuple) { // not yet created
            tuple = new Tuple2<Integer, DataVal>(varIndex, new StringVal(category));
            sources.set(id - 1, tuple); // item ID = index+1
        }

        // store Value->IDs
        HashMap<String, String> itemValueToIDMap = associationModel.getItemValueToIDMap();
        // Keyed by the full "variable=category" text as written in the Item, mapped to the id
        // text.
        itemValueToIDMap.put(value, idStr);
    }

    /***********************************************************************************************
     * Handle information of the PMML 'Itemset' tag
     *
     * @param xmlReader          The PMML xml stream reader
     * @param associationModel   The association model
     **********************************************************************************************/
    private void handleItemset(XMLStreamReader xmlReader, AssociationModel associationModel) {
        // Itemset ids stay strings; they are matched as text against a rule's antecedent and
        // consequent attributes.
        String id = getAttributeForced(xmlReader, "id"); // required
        String supportStr = getAttribute(xmlReader, "support"); // optional
        double support = Double.NaN;
        if (null != supportStr) {
            support = Double.valueOf(supportStr);
        }
        // -1 marks an absent count; the check after the loop only runs for a positive count.
        String numberOfItemsStr = getAttribute(xmlReader, "numberOfItems"); // optional, numberOfItems = # of ItemRef
        int numberOfItems = -1;
        if (null != numberOfItemsStr) {
            numberOfItems = Integer.valueOf(numberOfItemsStr);
        }

        List<Tuple2<Integer, DataVal>> itemSources = associationModel.getItemSources();
        List<Integer> itemRefList = new ArrayList<Integer>();
        try {
            boolean done = false;
            // Reads nested tags until the closing 'Itemset'. Only 'ItemRef' start tags are used;
            // other tags are passed over without being skipped as a whole.
            while (!done) {
                int event = XMLHelper.nextTag(xmlReader);
                String tag = xmlReader.getLocalName();
                if (XMLEvent.END_ELEMENT == event && tag.equals("Itemset")) {
                    done = true; // end of 'Itemset' element
                    continue;
                }
                if (XMLEvent.START_ELEMENT == event) {
                    if (tag.equals("ItemRef")) {
                        String itemIDStr = getAttributeForced(xmlReader, "itemRef"); // required, item ID
                        // store Item ID
                        int itemID = Integer.valueOf(itemIDStr);
                        Tuple2<Integer, DataVal> item = null;
                        // The bounds check avoids an index error for ids past the padded list, and
                        // a null slot means no Item with that id was read before this Itemset.
                        // Either case throws INVALID_ITEM_ID_IN_ITEMSET.
                        if (null != itemSources && itemID >= 1 && itemID <= itemSources.size()) {
                            item = itemSources.get(itemID - 1); // item ID
                        }
                        if (null == item) {
                            throw new ACException(Messages.INVALID_ITEM_ID_IN_ITEMSET,
                                    new Object[]{itemID, id});
                        } else {
                            itemRefList.add(new Integer(itemID));
                        }
                    }
                }
            }
        } catch (XMLStreamException e) {
            // Any stream error while reading the children is wrapped as a generic PMML parse error
            // that keeps the original cause.
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR, new Object[0]);
        }


        // With numberOfItems="3" and two ItemRef children this throws; an absent or zero count
        // skips the check.
        if (0 < numberOfItems && numberOfItems != itemRefList.size()) {
            throw new ACException(Messages.NUM_OF_ITEM_REF_DOSE_NOT_MATCH_ATT_NUMBEROFITEMS,
                    new Object[]{id});
        }
        int size = itemRefList.size();
        int[] itemIDArray = new int[size];
        int index = 0;
        // Item ids are copied into the array in document order, unsorted.
        for (Iterator<Integer> it = itemRefList.iterator(); it.hasNext();) {
            Integer itemID = it.next();
            itemIDArray[index++] = itemID;
        }

        ItemSet itemset = new ItemSet(itemIDArray);

        HashMap<ItemSet, Tuple2<String, Double>> map = associationModel.getItemSetToIDSupportsMap();
        // Records the id and the support (NaN if absent) for this itemset. An equal ItemSet seen
        // again replaces the earlier entry.
        map.put(itemset, new Tuple2<String, Double>(id, support));

        // Rules look itemsets up by this id, so an 'AssociationRule' that comes before its
        // 'Itemset' fails to resolve.
        ItemsetsMap.put(id, itemset);
    }

    /***********************************************************************************************
     * Handle information of the PMML 'AssociationRule' tag
     *
     * @param xmlReader          The PMML xml stream reader
     * @param associationModel   The association model
     **********************************************************************************************/
    private void handleAssociationRule(XMLStreamReader xmlReader,
                                       AssociationModel associationModel) {
        // Both attributes hold itemset id strings, not item ids.
        String antecedentStr = getAttributeForced(xmlReader, "antecedent"); // required, antecedent ID
        String consequentStr = getAttributeForced(xmlReader, "consequent"); // required, consequent ID
        double support = getDoubleAttributeForced(xmlReader, "support"); // required
        double confidence = getDoubleAttributeForced(xmlReader, "confidence"); // required
        // NaN marks an absent lift.
        double lift = Double.NaN;
        String liftStr = getAttribute(xmlReader, "lift"); // optional
        if (null != liftStr) {
            lift = Double.valueOf(liftStr);
        }

        List<AssociationRule> ruleList = associationModel.getAssociationsRuleList();
        ItemSet antecedent = ItemsetsMap.get(antecedentStr);
        ItemSet consequent = ItemsetsMap.get(consequentStr);
        // Each side must name an itemset already parsed by this translator; the antecedent is
        // checked first, so a rule with both missing reports the antecedent.
        if (null == antecedent) {
            throw new ACException(Messages.INVALID_ANTECEDENT_IN_RULE,
                    new Object[]{antecedentStr});
        }
        if (null == consequent) {
            throw new ACException(Messages.INVALID_CONSEQUENT_IN_RULE,
                    new Object[]{consequentStr});
        }
        AssociationRule rule = new AssociationRule(antecedent, consequent, support, confidence, lift);
        // The rule is added to the model's list before its optional id is read, so a malformed id
        // throws after the rule is already stored.
        ruleList.add(rule);
        String idStr = getAttribute(xmlReader, "id"); // optional
        if (null != idStr) {
            rule.setId(Integer.valueOf(idStr));
        }

        // Collects the item ids of every antecedent across all rules. The set keeps one copy of an
        // item used by several rules.
        Set<Integer> antecedentItems = associationModel.getAntecedentItems();
        int[] itemIds = antecedent.getTheArray();
        for (int index = 0; index < itemIds.length; index ++) {
            antecedentItems.add(new Integer(itemIds[index])); // id is the index+1
        }
    }

    /***********************************************************************************************
     * Handles specific elements in the given association model
     *
     * @param xmlReader   The PMML xml stream reader
     * @param associationModel The association model
     **********************************************************************************************/
    private void handlerElements(XMLStreamReader xmlReader, AssociationModel associationModel) {
        try {
            // Returns only at the closing 'AssociationModel' tag. Tags missing from this list are
            // neither handled nor skipped, so the loop goes on into their children.
            while (true) {
                int event = XMLHelper.nextTag(xmlReader);
                String tag = xmlReader.getLocalName();
                if (XMLEvent.END_ELEMENT == event && tag.equals("AssociationModel")) {
                    // done
                    return;
                } else if (XMLEvent.START_ELEMENT == event) {
                    if (tag.equals("MiningSchema")) {
                        // MiningSchema is read by the inherited handler and is the only child here
                        // that is neither skipped nor part of the item, itemset and rule chain.
                        handleMiningSchema(xmlReader, associationModel);
                    } else if (tag.equals("Output")) {
                        XMLHelper.skipTag(xmlReader, tag);
                    } else if (tag.equals("ModelStats")) {
                        XMLHelper.skipTag(xmlReader, tag);
                    } else if (tag.equals("LocalTransformations")) {
                        // The LocalTransformations element is skipped here; only the
                        // transformations the model already exposes were merged into its variable
                        // list by handleAttributes.
                        XMLHelper.skipTag(xmlReader, tag);
                    } else if (tag.equals("Item")) {
                        handleItem(xmlReader, associationModel);
                    } else if (tag.equals("Itemset")) {
                        handleItemset(xmlReader, associationModel);
                    } else if (tag.equals("AssociationRule")) {
                        handleAssociationRule(xmlReader, associationModel);
                    } else if (tag.equals("ModelVerification")) {
                        XMLHelper.skipTag(xmlReader, tag);
                    } else if (tag.equals("Extension")) {
                        XMLHelper.skipTag(xmlReader, tag);
                    }
                }
            }
        } catch (XMLStreamException e) {
            // A stream error is rethrown as an ACException carrying the PMML parse error message
            // and the original cause.
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR, new Object[0]);
        }
    }

}
