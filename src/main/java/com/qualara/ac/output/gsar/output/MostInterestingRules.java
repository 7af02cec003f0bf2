/*
 * Gathers the top-ranked association rules for several measures from a StatXML model and renders
 * them through a TableGenerator as bar, wordle, table or map output. Extract runs first: it parses
 * the model diagnostics into one TopRule per measure plus a map layer of per-rule geographic
 * detail, then merges the rankings into a cross-measure list ordered by unusualness. setRuleOutput
 * must also be called before Generator, because most rendering steps look up each rule's measures,
 * antecedent and consequent in ruleOutput by the rule id's position. Generator picks the output
 * kind from the json_type parameter and resolves dimension names to the stored rankings. It
 * renders one fragment per dimension or rule and passes the collected fragments to an aggregate
 * template.
 */
package com.qualara.ac.output.gsar.output;

import com.qualara.ac.output.gsar.data.ConditionPrediction;
import com.qualara.ac.output.gsar.data.TopRule;
import com.qualara.ac.output.gsar.data.field.GSARGlobalFields;
import com.qualara.ac.output.gsar.data.maplayer.MapLayerTopRule;
import com.qualara.ac.output.gsar.data.maplayer.MayLayerRule;
import com.qualara.ac.output.xmldata.pmml.PMML;
import com.qualara.ac.output.xmldata.statxml.ModelDiagnostics;
import com.qualara.ac.output.xmldata.statxml.OutputXmlParameter;
import com.qualara.ac.output.xmldata.statxml.PMMLModel;
import com.qualara.ac.output.xmldata.statxml.StatXML;
import com.qualara.ac.output.xmldata.statxml.Value;
import com.qualara.ac.output.xmldata.statxml.common.MultivariateData;
import com.qualara.ac.outputdeprecated.common.Extractor;
import com.qualara.ac.outputdeprecated.common.MapProjectionType;
import com.qualara.ac.outputdeprecated.common.Notification;
import com.qualara.ac.outputdeprecated.common.ParameterTuple;
import com.qualara.ac.outputdeprecated.common.ParameterTuple.ParameterKey;
import com.qualara.ac.outputdeprecated.common.ParameterTuple.ParameterValue;
import com.qualara.ac.outputdeprecated.common.ParametersType;
import com.qualara.ac.outputdeprecated.common.Sort;
import com.qualara.ac.outputdeprecated.common.TableGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds the results of one extraction: Extract fills the fields and Generator and EventIdList read
 * them, so calls on an instance must follow that order.
 */
public class MostInterestingRules implements Extractor{
    
    /**
     * Each of these five rankings is built from the diagnostics block whose description matches
     * the field name, and stays null when no such block exists.
     */
    private TopRule TopRules4Confidence;
    private TopRule TopRules4Lift;
    private TopRule TopRules4AntSupport;
    private TopRule TopRules4Deployability;
    private TopRule TopRules4Support;
    /**
     * Union of the five rankings, ordered by descending unusualness; built by ComputeCrossAll and
     * not read from the model.
     */
    private TopRule TopRules4CrossAll;

    /**
     * Map-layer detail per rule id, read by GeneratorMap and the EventIdList overloads.
     */
    private MapLayerTopRule topRule;
    /**
     * Per-rule measures, antecedents, consequents and item labels, held in lists that run parallel
     * to getRuleId(), so a rule's data is found at the index of its id.
     */
    private RuleOutput ruleOutput;
    private String EventLocId;
    /**
     * Source name of the event location field, or the raw id when the field is unknown or has no
     * source name.
     */
    private String EventLocSource;
    /**
     * Maps each non-empty geo-context location id to its field's source name, falling back to the
     * id itself.
     */
    private Map<String,String> GeoContextLocSources;
 
    private GSARGlobalFields globalFields;
    /**
     * Upper bound on rules taken per dimension for maps and bars; the default 10 is replaced by
     * the MaxNRules4Map parameter during extraction.
     */
    private Integer mMaxNumber4Map = 10;
    /**
     * True when the cross-all ranking is empty or its top value is 0.0; bar and wordle output then
     * show ant support instead of cross-all.
     */
    private Boolean NoRuleHasUnusualHighMeasurementValues = false;
    /**
     * Set on each map request to the requested projection, or to "simple" when none is given or
     * MapProjectionType does not recognise it.
     */
    private String mapProjectionName;

    private Notification notification;
    /**
     * Message keys whose texts are fetched from the notification and attached to non-map output.
     */
    static final String[] MessageKeyList = new String[]{"AEQAR0058W"};
    
    /**
     * Requires globalFields to be set and the GeoContextLocIds parameter and model "0" to exist;
     * otherwise the NullPointerException reaches Extract and is wrapped there.
     */
    private void ExtractStatXML(StatXML statxml)
    {
        EventLocId = statxml.getParameterValue("EventLocId");
        EventLocSource = globalFields.getField(EventLocId) != null && globalFields.getField(EventLocId).getSourceName() != null?globalFields.getField(EventLocId).getSourceName():EventLocId;
        GeoContextLocSources = new HashMap<String, String>() ;
        for(Value value:statxml.getParameter().get("GeoContextLocIds").getValueList())
        {
            // Empty ids are skipped, so a blank value in the parameter list adds no map entry.
            if(value.getValue().length() < 1)
                continue;
            GeoContextLocSources.put(value.getValue(), globalFields.getField(value.getValue()) != null && globalFields.getField(value.getValue()).getSourceName() != null?globalFields.getField(value.getValue()).getSourceName():value.getValue());
        }
        PMMLModel gsarpmmlmodel = statxml.getPMMLModelByID("0");
        ModelDiagnostics disgnostics = gsarpmmlmodel.getModelDiagnostics();
        // Descriptions must match exactly; blocks with other descriptions are ignored, and a
        // repeated description replaces the ranking built from the earlier block.
        for(MultivariateData multivariateData:disgnostics.getMultivariateData())
        {
            if(multivariateData.getDescription().equals("TopRules4Confidence"))
            {
                TopRules4Confidence = new TopRule();
                TopRules4Confidence.setTopRule(multivariateData);
                continue;
            }
            if(multivariateData.getDescription().equals("TopRules4Lift"))
            {
                TopRules4Lift = new TopRule();
                TopRules4Lift.setTopRule(multivariateData);
                continue;
            }
            if(multivariateData.getDescription().equals("TopRules4AntSupport"))
            {
                TopRules4AntSupport = new TopRule();
                TopRules4AntSupport.setTopRule(multivariateData);    
                continue;
            }
            if(multivariateData.getDescription().equals("TopRules4Deployability"))
            {
                TopRules4Deployability = new TopRule();
                TopRules4Deployability.setTopRule(multivariateData);
                continue;
            }
            if(multivariateData.getDescription().equals("TopRules4Support"))
            {
                TopRules4Support = new TopRule();
                TopRules4Support.setTopRule(multivariateData);    
                continue;
            }
        }
        
        
        topRule = new MapLayerTopRule(); 
        // The map layer gets the source-name map so it can resolve geo-context ids itself.
        topRule.addTopRules(disgnostics.getDataGroupList(), statxml.getParameter(),GeoContextLocSources);
        // Integer.valueOf throws NumberFormatException when MaxNRules4Map is missing or not
        // numeric; Extract turns this into an IllegalStateException.
        mMaxNumber4Map = Integer.valueOf(statxml.getParameterValue("MaxNRules4Map"));
    }           
    
    /**
     * Copies each rule id and its unusualness into crossall, skipping null values and null
     * rankings. A rule in several rankings keeps the value from the ranking appended last: rule 7
     * at 0.4 for confidence and 0.9 for support ends up as 0.9.
     */
    private void MapAppend(Map<Integer,Double> crossall,TopRule toprule)
    {
        if(toprule == null)
            return;
        for(int i=0;i<toprule.getRuleId().size();i++)
        {
            Integer ruleid = toprule.getRuleId().get(i);
            Double unsualness = toprule.getUnusualness().get(i);
            if(unsualness != null)
            {
                crossall.put(ruleid, unsualness);
            }
        }
    }
    
    /**
     * The TreeMap holds one entry per rule id in ascending id order. Collections.sort is stable,
     * so rules with equal unusualness keep that ascending id order after the descending sort.
     * Example: {3:0.2, 5:0.8, 9:0.2} gives ids [5,3,9] and values [0.8,0.2,0.2].
     */
    private void ComputeCrossAll()
    {
        TopRules4CrossAll = new TopRule();
        Map<Integer,Double> crossall = new TreeMap<Integer, Double>();
        MapAppend(crossall,TopRules4Confidence);
        MapAppend(crossall,TopRules4Lift);
        MapAppend(crossall,TopRules4AntSupport);
        MapAppend(crossall,TopRules4Deployability);
        MapAppend(crossall,TopRules4Support);
        List<Integer> ruleid = new ArrayList<Integer>();
        List<Double> unusualness = new ArrayList<Double>();

        List<Map.Entry<Integer,Double>> crossallList = new ArrayList<Map.Entry<Integer,Double>>(crossall.entrySet());
        Collections.sort(crossallList, new Comparator<Map.Entry<Integer, Double>>()
        {
          public int compare(Map.Entry<Integer, Double> object1, Map.Entry<Integer, Double> object2)
          {
              int result = object1.getValue().compareTo(object2.getValue());
              // Negating Integer.MIN_VALUE overflows back to itself, so that result is returned
              // unchanged instead of being negated.
              if(Integer.MIN_VALUE == result)
                  return result;
            return -result;
          }
        });        
        for(Map.Entry<Integer,Double> iter:crossallList)
        {
            ruleid.add(iter.getKey());
            unusualness.add(iter.getValue());
        }
        TopRules4CrossAll.setRuleId(ruleid);
        TopRules4CrossAll.setUnusualness(unusualness);
        // Because the list is sorted descending, a first value of 0.0 means no entry is above
        // zero; the empty case is tested first so get(0) cannot fail.
        if(unusualness.size()==0||unusualness.get(0).equals(0.0))
            NoRuleHasUnusualHighMeasurementValues = true;
        
    }	
   
    /**
     * globalFields must be set before ExtractStatXML, which reads it. Any exception stops the
     * sequence and is rethrown to the caller as an IllegalStateException.
     */
    public void Extract(PMML pmml,StatXML statxml,Map<ParametersType, Object> parameters)
    { 
        try
        {
            globalFields = (GSARGlobalFields) parameters.get(ParametersType.FIELDS);
            ExtractStatXML(statxml);
            ComputeCrossAll();
            // Read after the extraction steps; when no notification is supplied it stays null and
            // Notification() returns null.
            notification = (Notification) parameters.get(ParametersType.NOTIFICATE);
        }
        catch(Exception e)
        {
            throw new IllegalStateException("Extraction of most interesting rules failed", e);
        }

    }
    
    /**
     * Renders the requested json_type and returns the aggregate template's text, or null when
     * Validate fails. rule_dimension_number is read by index alongside rule_dimension, so it must
     * be at least as long whenever it is given.
     */
    @SuppressWarnings("unchecked")
    public String Generator(TableGenerator tablegenerator,String path,List<ParameterTuple> parameters)
    {
        if(!Validate())
            return null;
		Map<ParameterKey, Object> para = null;
        para = ParameterTuple.parse(parameters);
        
        ParameterValue parajsonvalue = ParameterValue.valueOf((String)para.get(ParameterKey.json_type));
        String [] ruleDimension = (String [])para.get(ParameterKey.rule_dimension);
        Integer [] ruleDimensionNumber = (Integer [])para.get(ParameterKey.rule_dimension_number );
        // Map output renders one fragment per distinct rule id across all requested dimensions,
        // rather than one fragment per dimension.
        if(parajsonvalue.equals(ParameterValue.map))
        {
        	if((String)para.get(ParameterKey.map_projection) == null)
        		mapProjectionName = "simple";
        	else
        	{
        		mapProjectionName = (String)para.get(ParameterKey.map_projection);
        		if (MapProjectionType.tryValue(mapProjectionName) ==null)
        			mapProjectionName = "simple";
        	}
            Map<String,Object> allMap = new HashMap<String,Object>();
            // The TreeSet drops rule ids found in more than one dimension and orders the rest
            // ascending, so each rule is rendered once.
            Set<Integer> ruleIdList = new TreeSet<Integer>();
            if(ruleDimension != null)
            {
                for(int i=0;i<ruleDimension.length;i++)
                {
                    String dimension = ruleDimension!= null&&ruleDimension[i] != null?ruleDimension[i]:"TopRules4Support";
                    // Requested counts are capped at mMaxNumber4Map, and a missing count uses the
                    // cap: with a cap of 10, a request for 25 gives 10, 4 gives 4 and null gives
                    // 10.
                    Integer number = ruleDimensionNumber != null&&ruleDimensionNumber[i] != null?(mMaxNumber4Map < ruleDimensionNumber[i]?mMaxNumber4Map:ruleDimensionNumber[i]):mMaxNumber4Map;
                    TopRule top = getTopRule(dimension);
                    if(top != null)
                        ruleIdList.addAll(top.getTop10Rules(number).getRuleId());
                }
            }
            else
            {
                // With no dimensions requested, all six rankings contribute their default top-rule
                // selection from getTop10Rules().
                for(String dimension:Dimension_List)
                {
                    TopRule tRule = getTopRule(dimension);
                    if(null != tRule)
                        ruleIdList.addAll(tRule.getTop10Rules().getRuleId());
                }               
            }
            for(Integer ruleId:ruleIdList)
                allMap.put(ruleId.toString(), GeneratorMap(tablegenerator,path+"."+parajsonvalue+".vm",ruleId));
            return GeneratorALL(tablegenerator,path+".allmap.vm",allMap);
        }
        else{
            // Fragments are keyed by dimension name, so a dimension named twice keeps only its
            // last fragment.
            Map<String,Object> allDimension = new HashMap<String,Object>();
            if(ruleDimension != null)
            {
                for(int i=0;i<ruleDimension.length;i++)
                {
                    String dimension = ruleDimension!= null&&ruleDimension[i] != null?ruleDimension[i]:"TopRules4Support";
                    // A missing count defaults to 10; only bar output is then capped at
                    // mMaxNumber4Map, while wordle and table use the count as given.
                    Integer number = ruleDimensionNumber != null&&ruleDimensionNumber[i] != null?ruleDimensionNumber[i]:10;
                    if(parajsonvalue.equals(ParameterValue.bar))
                    {
                        if(number > mMaxNumber4Map)
                            number = mMaxNumber4Map;
                        allDimension.put(dimension, GeneratorBar(tablegenerator,path+"."+parajsonvalue+".vm", dimension, number));
                    }
                    else if(parajsonvalue.equals(ParameterValue.wordle))
                        allDimension.put(dimension, GeneratorWordle (tablegenerator,path+"."+parajsonvalue+".vm",dimension, number));
                    else if(parajsonvalue.equals(ParameterValue.table))
                        allDimension.put(dimension, GeneratorTable(tablegenerator,path+"."+parajsonvalue+".vm",dimension, number));
                }
            }else
            {
                // One number is shared by the whole loop, so the bar cap applied on the first
                // dimension carries over to the rest.
                Integer number = 10;
                for(String dimension:Dimension_List)
                {
                    if(parajsonvalue.equals(ParameterValue.bar))
                    {
                        if(number > mMaxNumber4Map)
                            number = mMaxNumber4Map;
                        allDimension.put(dimension, GeneratorBar(tablegenerator,path+"."+parajsonvalue+".vm", dimension, number));
                    }
                    else if(parajsonvalue.equals(ParameterValue.wordle))
                        allDimension.put(dimension, GeneratorWordle (tablegenerator,path+"."+parajsonvalue+".vm",dimension, number));
                    else if(parajsonvalue.equals(ParameterValue.table))
                        allDimension.put(dimension, GeneratorTable(tablegenerator,path+"."+parajsonvalue+".vm",dimension, number));
                }
            }
            // A json_type other than bar, wordle or table adds no dimension fragments, leaving
            // only type and notification for the template.
            allDimension.put("type", (String)para.get(ParameterKey.json_type));
	        allDimension.put("notification", Notification());
            return GeneratorALL(tablegenerator,path+".all.vm",allDimension);
        }
        
    }
    
    /**
     * Null when no notification was supplied at extraction; otherwise the texts for
     * MessageKeyList.
     */
    private List<String> Notification()
    {
        if(notification == null)
            return null;
        else
            return notification.getKeyList(MessageKeyList);
    }

      
    /**
     * Always true, so Generator's early null return never happens.
     */
    public boolean Validate()
    {
        return true;
    }
    
    private String GeneratorALL(TableGenerator tablegenerator,String path, Map<String,Object> allDimension)
    {
        return tablegenerator.Generator(path, allDimension);
    }

    
    /**
     * Returns one value per rule in rules, in the same order. Cross-all and unrecognised names
     * return the rankings' own unusualness. Named measures read each rule's value from ruleOutput
     * at the index of its id, so every id must appear in ruleOutput.getRuleId().
     */
    private List<Double> getValueFromRuleOutput(String TopRuleName,TopRule rules)
    {
        if (TopRuleName.equals("TopRules4CrossAll"))
            return rules.getUnusualness();
        List<Double> result = new ArrayList<Double>();
        List<Double> requestDimension = null;
        ParameterValue value = ParameterValue.valueOf(TopRuleName);
        if (value.equals(ParameterValue.TopRules4Confidence))
            requestDimension = ruleOutput.getConfidence();
        else if(value.equals(ParameterValue.TopRules4Lift))
            requestDimension = ruleOutput.getLift();
        else if(value.equals(ParameterValue.TopRules4AntSupport))
            requestDimension = ruleOutput.getAntSupport();
        else if(value.equals(ParameterValue.TopRules4Deployability))
            requestDimension = ruleOutput.getDeployability();
        else if(value.equals(ParameterValue.TopRules4Support))
            requestDimension = ruleOutput.getSupport();
        else return rules.getUnusualness();
        for(Integer id:rules.getRuleId())
        {
            Integer index = ruleOutput.getRuleId().indexOf(id);
            result.add(requestDimension.get(index));
        }
        return result;
    }
    
    /**
     * When cross-all has nothing above zero, the name is switched to ant support before lookup, so
     * the output and its labels both report ant support. An unknown dimension renders an empty
     * map, and any NullPointerException gives null.
     */
    private String GeneratorBar(TableGenerator tablegenerator,String path,String TopRuleName,Integer number)
    {
        Map<String,Object> output = new HashMap<String,Object>();
        try {
            if (TopRuleName.equals("TopRules4CrossAll")&& NoRuleHasUnusualHighMeasurementValues)    
                TopRuleName = "TopRules4AntSupport";    
            TopRule tr = getTopRule(TopRuleName);
            if(null != tr)
            {
                TopRule rules = tr.getTop10Rules(number);
                output.put("TopRuleName", TopRuleName);
                output.put("ruleid", rules.getRuleId());
                // The ruleid and unusualness lists stay in ranking order, so the template can pair
                // them by position.
                output.put("unusualness", getValueFromRuleOutput(TopRuleName,rules));
                ExternalRuleInformationForBar(output,TopRuleName);
            }        
        }
        catch(NullPointerException e)
        { return null;}
        return tablegenerator.Generator(path, output);
    }
    
    /**
     * Builds the same data as GeneratorBar, including the ant-support fallback, and renders it
     * through the wordle template.
     */
    private String GeneratorWordle(TableGenerator tablegenerator,String path,String TopRuleName,Integer number)
    {
        Map<String,Object> output = new HashMap<String,Object>();
        try {
            if (TopRuleName.equals("TopRules4CrossAll")&& NoRuleHasUnusualHighMeasurementValues)             
                TopRuleName = "TopRules4AntSupport";           
            TopRule tr = getTopRule(TopRuleName);
            if(null != tr)
            {
                TopRule rules = tr.getTop10Rules(number);
                output.put("TopRuleName", TopRuleName);
                output.put("ruleid", rules.getRuleId());
                output.put("unusualness", getValueFromRuleOutput(TopRuleName,rules));
                ExternalRuleInformationForBar(output,TopRuleName);
            }   
        }
        catch(NullPointerException e)
        { return null;}
        return tablegenerator.Generator(path, output);
    }
    
    /**
     * Renders one rule's map-layer detail, or returns null when the map layer or the rule's entry
     * is absent or a NullPointerException occurs.
     */
    private String GeneratorMap(TableGenerator tablegenerator,String path,Integer ruleid)
    {
        Map<String,Object> output = new HashMap<String,Object>();
        try{
            MapLayerTopRule tr = getTopRule();
            if(tr == null)return null;
            MayLayerRule ruleMapDetail = tr.getTopRules(ruleid);
            if(ruleMapDetail==null)return null;
            output.put("scatterplots", ruleMapDetail.getScatterPlots());
            List<String> keylist = new ArrayList<String>();
            keylist.add("ruleObjects");
            keylist.add("antObjects");
            keylist.add("consObjects");
            // keylist gives the template the order in which to walk the three object groups stored
            // under the same keys.
            output.put("keylist",keylist);
            output.put("ruleObjects", ruleMapDetail.getRuleObjects());
            output.put("antObjects", ruleMapDetail.getAntObjects());
            output.put("consObjects", ruleMapDetail.getConsObjects());
            // countPoint adds the rule and consequent object points; antecedent objects are not
            // counted.
            output.put("countPoint", ruleMapDetail.getRuleObjects().countPoint()+ruleMapDetail.getConsObjects().countPoint());           
            output.put("ruleid", ruleid);
            output.put("EventLocId", EventLocId);
            output.put("EventLocSource", EventLocSource == null?"":EventLocSource);
            // The TreeSet drops duplicate source names and sorts the rest, since several
            // geo-context ids can share one source.
            Set<String> mergedSource = new TreeSet<String>(GeoContextLocSources.values());
            output.put("GeoContextLocSources", mergedSource);
            Integer index = ruleOutput.getRuleId().indexOf(ruleid);
            // The antecedent and consequent are turned into item label strings using the item
            // table held in ruleOutput.
            List<String> itemAntecedent = ruleOutput.getAntecedent().get(index).getStringItems(ruleOutput.getItems());
            List<String> itemConsequent = ruleOutput.getConsequent().get(index).getStringItems(ruleOutput.getItems());
            output.put("itemAntecedent", itemAntecedent);
            output.put("itemConsequent", itemConsequent);
            output.put("mapProjectionName", mapProjectionName);
        }
        catch(NullPointerException e)
        { return null;}
        return tablegenerator.Generator(path, output);
    }
    
    /**
     * All table content comes from ExternalRuleInformationForTable; a NullPointerException there
     * yields null, and an unknown dimension renders an empty map.
     */
    private String GeneratorTable(TableGenerator tablegenerator,String path,String TopRuleName,Integer number)
    {
        Map<String,Object> output = new HashMap<String,Object>();
        try {
            ExternalRuleInformationForTable(output,TopRuleName,number);
        }
        catch(NullPointerException e)
        { return null;}
        return tablegenerator.Generator(path, output);
    }
    
    /**
     * Default dimension order when no rule_dimension is passed; these are also the six names
     * getTopRule maps to fields.
     */
    private static final String[] Dimension_List = new String[]{"TopRules4Confidence","TopRules4Lift","TopRules4AntSupport","TopRules4Deployability","TopRules4Support","TopRules4CrossAll"}; 
    
       
    /**
     * The checks are independent, so at most one matches. Null is returned for names that match no
     * field and for rankings that were never extracted.
     */
    private TopRule getTopRule(String dimensionvalue) throws NullPointerException
    {
        ParameterValue value = ParameterValue.valueOf(dimensionvalue);
        TopRule result = null;
        if (value.equals(ParameterValue.TopRules4Confidence))
            result = TopRules4Confidence;
        if(value.equals(ParameterValue.TopRules4Lift))
            result = TopRules4Lift;
        if(value.equals(ParameterValue.TopRules4AntSupport))
            result = TopRules4AntSupport;
        if(value.equals(ParameterValue.TopRules4Deployability))
            result = TopRules4Deployability; 
        if(value.equals(ParameterValue.TopRules4Support))
            result = TopRules4Support;
        if(value.equals(ParameterValue.TopRules4CrossAll))
            result = TopRules4CrossAll;
        return result;
    }
    
    /**
     * Collects the labels of every item used in the given rules' antecedents and consequents. The
     * removeAll then addAll pairs keep each id once. The TreeMap then orders labels by item id:
     * antecedent items [4,2] and consequent items [2,9] give entries for 2, 4 and 9.
     */
    private Map<Integer,String> getExternalRuleInformationOfItems(TopRule ...toprules)
    {
        Map<Integer,String> ruleItem = new TreeMap<Integer,String> ();
        List<Integer> ruleids = new ArrayList<Integer>();
        for(TopRule toprule:toprules)
        {
            ruleids.removeAll(toprule.getRuleId());
            ruleids.addAll(toprule.getRuleId());
        }
        List<Integer> itemIds = new ArrayList<Integer>();
        List<Integer> tmpitem = null;
        for(Integer ruleid:ruleids)
        {
            // Rule ids missing from ruleOutput give index -1, so every id in the rankings must be
            // present there.
            Integer index = ruleOutput.getRuleId().indexOf(ruleid);
            tmpitem = ruleOutput.getAntecedent().get(index).getItems();
            itemIds.removeAll(tmpitem);
            itemIds.addAll(tmpitem);            
            tmpitem = ruleOutput.getConsequent().get(index).getItems();
            itemIds.removeAll(tmpitem);
            itemIds.addAll(tmpitem);
        }
        for(Integer itemId:itemIds)
            ruleItem.put(itemId, ruleOutput.getItems().get(itemId));
        return ruleItem;
    }
    
    /**
     * Walks the full ranking for TopRuleName, not just the first number rules placed under ruleid,
     * so the antecedent and consequent lists can be longer than the ruleid list.
     */
    private void ExternalRuleInformationForBar(Map<String,Object> outcontainer,String TopRuleName)
    {
        TopRule inputrules = getTopRule(TopRuleName);
        List<ConditionPrediction> antecedent = new ArrayList<ConditionPrediction>();
        List<ConditionPrediction> consequent = new ArrayList<ConditionPrediction>();
        if(null != inputrules)
        {
            Integer index;
            for(Integer ruleid:inputrules.getRuleId())
            {
                index= ruleOutput.getRuleId().indexOf(ruleid);
                antecedent.add(ruleOutput.getAntecedent().get(index));
                consequent.add(ruleOutput.getConsequent().get(index));
            }
            outcontainer.put("antecedent", antecedent);
            outcontainer.put("consequent", consequent);
            outcontainer.put("labels", getExternalRuleInformationOfItems(inputrules));
        }
    }
   
    /**
     * For the first number rules, builds parallel lists of antecedent, consequent and each of the
     * five measures, all read at the same ruleOutput index.
     */
    private void ExternalRuleInformationForTable(Map<String,Object> outcontainer,String TopRuleName,Integer number)
    {
        TopRule trule = getTopRule(TopRuleName);
        if(null != trule)
        {
            TopRule inputrules = trule.getTop10Rules(number);
            List<ConditionPrediction> antecedent = new ArrayList<ConditionPrediction>();
            List<ConditionPrediction> consequent = new ArrayList<ConditionPrediction>();
            List<Double> allmeasure = new ArrayList<Double>();
            List<Double> antsupport = new ArrayList<Double>();
            List<Double> confidence = new ArrayList<Double>();
            List<Double> rulsupport = new ArrayList<Double>(); 
            List<Double> lift = new ArrayList<Double>();
            List<Double> deployabil= new ArrayList<Double>();
            Integer index;
            for(Integer ruleid:inputrules.getRuleId())
            {
                index= ruleOutput.getRuleId().indexOf(ruleid);
                antecedent.add(ruleOutput.getAntecedent().get(index));
                consequent.add(ruleOutput.getConsequent().get(index));
                antsupport.add(ruleOutput.getAntSupport().get(index));
                confidence.add(ruleOutput.getConfidence().get(index));
                rulsupport.add(ruleOutput.getSupport().get(index));
                lift.add(ruleOutput.getLift().get(index));
                deployabil.add(ruleOutput.getDeployability().get(index));
                // allmeasure holds the largest of the five measure values for each rule, as
                // returned by Sort.getBiggest.
                allmeasure.add(Sort.getBiggest(new Double[]{ruleOutput.getAntSupport().get(index),ruleOutput.getConfidence().get(index),ruleOutput.getSupport().get(index),ruleOutput.getLift().get(index),ruleOutput.getDeployability().get(index)}));
            }
            outcontainer.put("dimension",TopRuleName);
            outcontainer.put("RuleId", inputrules.getRuleId());
            if (TopRuleName.equals("TopRules4CrossAll"))
                outcontainer.put("RuleValue", inputrules.getUnusualness());
            else
                outcontainer.put("RuleValue", getValueFromRuleOutput(TopRuleName,inputrules));
            outcontainer.put("antecedent", antecedent);
            outcontainer.put("consequent", consequent);
            // The column for the table's own dimension is left out, since those values are already
            // under RuleValue.
            if(!TopRuleName.equals("TopRules4AntSupport"))
                outcontainer.put("antsupport", antsupport);
            if(!TopRuleName.equals("TopRules4Confidence"))
                outcontainer.put("confidence", confidence);
            if(!TopRuleName.equals("TopRules4Support"))
                outcontainer.put("rulsupport", rulsupport);
            if(!TopRuleName.equals("TopRules4Lift"))
                outcontainer.put("lift", lift);
            if(!TopRuleName.equals("TopRules4Deployability"))
                outcontainer.put("deployabil", deployabil);
            // The ant-support fallback used by bar and wordle is not applied here. The cross-all
            // table leaves out allmeasure and uses this flag to tell the template that no rule
            // scored above zero.
            if(!TopRuleName.equals("TopRules4CrossAll"))
                outcontainer.put("allmeasure", allmeasure);
            outcontainer.put("NoRuleHasUnusualHighMeasurementValues",TopRuleName.equals("TopRules4CrossAll")&&NoRuleHasUnusualHighMeasurementValues);
            outcontainer.put("labels", getExternalRuleInformationOfItems(inputrules));     
        }
    }
   

    public TopRule getTopRules4Confidence() {
        return TopRules4Confidence;
    }

    public void setTopRules4Confidence(TopRule topRules4Confidence) {
        TopRules4Confidence = topRules4Confidence;
    }

    public TopRule getTopRules4Lift() {
        return TopRules4Lift;
    }

    public void setTopRules4Lift(TopRule topRules4Lift) {
        TopRules4Lift = topRules4Lift;
    }

    public TopRule getTopRules4AntSupport() {
        return TopRules4AntSupport;
    }

    public void setTopRules4AntSupport(TopRule topRules4AntSupport) {
        TopRules4AntSupport = topRules4AntSupport;
    }

    public TopRule getTopRules4Deployability() {
        return TopRules4Deployability;
    }

    public void setTopRules4Deployability(TopRule topRules4Deployability) {
        TopRules4Deployability = topRules4Deployability;
    }

    public MapLayerTopRule getTopRule() {
        return topRule;
    }

    public void setTopRule(MapLayerTopRule topRule) {
        this.topRule = topRule;
    }

    /**
     * Must be called before Generator; rendering that reads ruleOutput fails with a
     * NullPointerException, which the fragment generators turn into null.
     */
    public void setRuleOutput(RuleOutput ruleOutput) {
        this.ruleOutput = ruleOutput;
    }
    
    /**
     * Returns the rule objects' event ids only when the map layer has the rule, the rule is not a
     * scatter plot and the id list is not empty; otherwise a new empty list. Extract must have
     * built the map layer first.
     */
    public List<Long> EventIdList(Integer ruleId)
    {
        List<Long> result = new ArrayList<Long>();
        if(topRule.getTopRules(ruleId) != null&&
           !topRule.getTopRules(ruleId).getScatterPlots() && 
           topRule.getTopRules(ruleId).getRuleObjects().getEventId().size() != 0)
            return topRule.getTopRules(ruleId).getRuleObjects().getEventId();
        return result;
        
    }
    
    /**
     * Gathers event ids for every rule in the dimension's full ranking; the TreeSet removes ids
     * shared by several rules and sorts the result ascending.
     */
    public List<Long> EventIdList(String dimension)
    {
        Set<Long> result = new TreeSet<Long>();
        TopRule inputrules = getTopRule(dimension);
        if(inputrules != null )
        {
            for(Integer id:inputrules.getRuleId())
                result.addAll(EventIdList(id));
        }
        return new ArrayList<Long>(result);
    }
    
    /**
     * Union of the event ids from all six dimensions, without duplicates and in ascending order;
     * rankings that were never extracted add nothing.
     */
    public List<Long> EventIdList()
    {
        Set<Long> result = new TreeSet<Long>();;
        result.addAll(EventIdList("TopRules4Confidence"));
        result.addAll(EventIdList("TopRules4Lift"));
        result.addAll(EventIdList("TopRules4AntSupport"));
        result.addAll(EventIdList("TopRules4Deployability"));
        result.addAll(EventIdList("TopRules4Support"));
        result.addAll(EventIdList("TopRules4CrossAll"));
        
         
        return new ArrayList<Long>(result);
    }
}
