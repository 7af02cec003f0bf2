/*
 * Builds per-rule geographic profiles from transaction records, using rules read from the shared
 * data passed to initMapper. initMapper must run first: it parses the settings, creates the
 * transaction helper, and makes four index-aligned lists with one RuleGeoInfo per rule, for the
 * whole rule, the antecedent, the consequent, and the consequent matched without the antecedent.
 * processRecords turns each record into a transaction and tests it against every rule. For each
 * matching part it records the event location and any geographic context ids of that record.
 * getMapperResults returns the transaction counts and the four lists as one GeoInfoMRResult.
 */
package com.qualara.ac.association.mapreduce;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.acbase.IIPair;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.stats.ContinuousStats;
import com.qualara.ac.association.datasources.ARTransaction;
import com.qualara.ac.association.datasources.ARTransactionHelper;
import com.qualara.ac.association.dictionary.AssociationRule;
import com.qualara.ac.association.dictionary.ItemSet;
import com.qualara.ac.association.settings.AprioriSettings;
import com.qualara.ac.association.settings.ParametersParser;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class GeoInfoMapper implements Mapper{
    public String copyright() { return "Copyright Example Vendor 2011";}
    private static final Logger log = Logger.getLogger(GeoInfoMapper.class);   
    
    /**
     * Filled from the job parameters by ParametersParser in initMapper, and also passed to the
     * transaction helper.
     */
    private AprioriSettings aprSettings = null;
    private VarList varList = null;
    private List<AssociationRule> rules = null;
    private List<RuleGeoInfo> ruleInfo = null;
    private List<RuleGeoInfo> antInfo = null;
    private List<RuleGeoInfo> consInfo = null;
    private List<RuleGeoInfo> consRuleDiffInfo = null;
    
    /**
     * The pair of variable indexes holding the x and y event coordinates, or null when locations
     * come from an id variable.
     */
    private IIPair eventCoord = null;
    /**
     * Stays -1 when event coordinates are configured, because only the branch without coordinates
     * assigns it; updateRuleGeoInfo then never reads location ids.
     */
    private int eventLocationIdVar = -1;
    
    /**
     * Variable indexes whose values are stored as context ids for every matching rule part; null
     * disables that step.
     */
    private List<Integer> geoContextIds = null;
    
    /**
     * The sum of transaction frequencies, not a record count.
     */
    private int nTrans = 0;
    /**
     * Counts records, not frequencies: each record the helper rejects adds exactly 1.
     */
    private int nExcluded = 0;
    
    ARTransactionHelper th = null;
    
    @Override
    public void initMapper(Parameters params, VarList varDefs,
        DataInput extra) {
        if(log.isEnabledFor(Level.DEBUG)) {
            log.debug("[star GeoInfoMapper] initMapper() Enter");
        }

        // Parse parameters
        varList = varDefs;
        aprSettings = new AprioriSettings();
        ParametersParser paramParser = new ParametersParser();
        paramParser.parse(params, varList, aprSettings);
        th = new ARTransactionHelper(varList, aprSettings);
        
        geoContextIds = aprSettings.getMetadataSettings().getGeoContextIdVars();
        
        eventCoord = aprSettings.getMetadataSettings().getEventCoordinates();
        boolean hasEventCoordinates = eventCoord!= null;
        
        // the default values
        double xMin = 0;
        double xMax = 0;
        double yMin = 0;
        double yMax = 0;
        int nBinsScatterX = 40;
        int nBinsScatterY = 40;
        
        if(!hasEventCoordinates) {
            eventLocationIdVar = aprSettings.getMetadataSettings().getEventLocationIdVar();
        }
        else {
            // The coordinate variables must carry ContinuousStats, or the cast fails; their min
            // and max become the scatter bounds for all four accumulators of every rule.
            Variable varX = varDefs.getVar(eventCoord.first);
            ContinuousStats stats = (ContinuousStats) varX.getStats();
            xMin = stats.getMin();
            xMax = stats.getMax();
            
            Variable varY = varDefs.getVar(eventCoord.second);
            stats = (ContinuousStats) varY.getStats();
            
            yMin = stats.getMin();
            yMax = stats.getMax();
        }
        
        // read in the rules from the shared area
        GeoInfoMapperState state = new GeoInfoMapperState();
        // The extra input must start with a GeoInfoMapperState encoding, which is an int count
        // followed by that many rules.
        try {
            state.readObject(extra);
        } catch (IOException e) {
            throw new ACException(ACMessages.SERIALIZATION_ERROR, new Object[0]);
        }
        
        // GeoInfoMapperState leaves the rules null when the stored count is 0, so an empty rule
        // set fails here.
        rules = state.getRules();
        //rule and it's parts must exist, otherwise exception
        if(rules == null || rules.isEmpty())
            throw new ACException(ACMessages.INTERNAL_ERROR, new Object[0]);


        ruleInfo = new ArrayList<RuleGeoInfo>(rules.size());
        antInfo = new ArrayList<RuleGeoInfo>(rules.size());
        consInfo = new ArrayList<RuleGeoInfo>(rules.size());
        consRuleDiffInfo = new ArrayList<RuleGeoInfo>(rules.size());
        // Position i in each of the four lists belongs to rules.get(i); processRecords depends on
        // this, because it walks the rules with a running index.
        for (int index = 0; index < rules.size(); index++) {
            RuleGeoInfo rgi = null, argi = null, crgi = null, crdrgi = null;
            // With coordinates, each accumulator gets a 40 by 40 scatter over the observed
            // coordinate range; without coordinates, the no-argument constructor is used.
            if(hasEventCoordinates) {
                rgi =  new RuleGeoInfo(xMin, xMax, yMin, yMax, nBinsScatterX, nBinsScatterY);
                argi =  new RuleGeoInfo(xMin, xMax, yMin, yMax, nBinsScatterX, nBinsScatterY);
                crgi =  new RuleGeoInfo(xMin, xMax, yMin, yMax, nBinsScatterX, nBinsScatterY);
                crdrgi =  new RuleGeoInfo(xMin, xMax, yMin, yMax, nBinsScatterX, nBinsScatterY);
            }
            else {
                rgi =  new RuleGeoInfo();
                argi =  new RuleGeoInfo();
                crgi =  new RuleGeoInfo();
                crdrgi =  new RuleGeoInfo();
            }
            ruleInfo.add(rgi);
            antInfo.add(argi);
            consInfo.add(crgi);
            consRuleDiffInfo.add(crdrgi);
            int Id = rules.get(index).getId();
            rgi.setRuleID(Id);
            argi.setRuleID(Id);
            crgi.setRuleID(Id);
            crdrgi.setRuleID(Id);
            rgi.setRulePart(RuleGeoInfo.RulePart.RULE);
            argi.setRulePart(RuleGeoInfo.RulePart.ANTECEDENT);
            crgi.setRulePart(RuleGeoInfo.RulePart.CONSEQUENT);
            crdrgi.setRulePart(RuleGeoInfo.RulePart.CONSRULEDIFF);

        }
        
        if(log.isEnabledFor(Level.DEBUG)) {
            log.debug("[STAR GeoInfoMapper] initMapper() Exit");
        }
    }

    @Override
    public void processRecords(RecordIterator records) {
        while(records.hasNext()) {
            Record record = records.next();
            
            // A null result means the helper excluded the record, so it adds nothing to nTrans or
            // to any rule.
            ARTransaction trans = (ARTransaction) th.createTransaction(record);
            
            if(trans == null) {
                //if here, transaction was excluded
                nExcluded++;
                continue;
            }
            
            nTrans += trans.getFreq();
            
            // For each rule
            int index = 0;
            for(AssociationRule rule : rules) {
                ItemSet antecedent = rule.getAntecedent();
                boolean hasAnt = false;
                // An empty antecedent counts as present in every transaction, but antInfo is never
                // updated for it. For example, with rule {} => {B}, a transaction containing B
                // updates consInfo and ruleInfo only.
                if(antecedent.length()==0){
                    hasAnt = true;
                } else if (trans.contains(antecedent)) {
                    hasAnt =true;
                    RuleGeoInfo aInfo = antInfo.get(index);
                    updateRuleGeoInfo(record, trans.getFreq(), aInfo);
                }
                ItemSet consequent = rule.getConsequent();
                // A matched consequent always updates consInfo, plus exactly one of ruleInfo
                // (antecedent also present) or consRuleDiffInfo (antecedent absent). So for a
                // rule, the consequent's weighted scatter total equals the sum of the other two.
                if (trans.contains(consequent)) {
                    RuleGeoInfo cInfo = consInfo.get(index);
                    updateRuleGeoInfo(record, trans.getFreq(), cInfo);
                    if(hasAnt) {
                        RuleGeoInfo rInfo = ruleInfo.get(index);
                        updateRuleGeoInfo(record, trans.getFreq(), rInfo);
                    }
                    else {
                        RuleGeoInfo rInfo = consRuleDiffInfo.get(index);
                        updateRuleGeoInfo(record, trans.getFreq(), rInfo);                        
                    }
                }
                
                index++;
            }
        }        
    }

    /**
     * Coordinates take priority over the location id variable. Only the scatter is weighted by
     * freq; ids are added once per call whatever the frequency.
     */
    private void updateRuleGeoInfo(Record record, double freq, RuleGeoInfo rInfo) {
        // event coordinates or event Ids
        if(eventCoord != null) {
            double x = ACUtils.doubleValue(record.getField(eventCoord.first));
            double y = ACUtils.doubleValue(record.getField(eventCoord.second));
            // A record missing either coordinate adds no scatter point, but its context ids are
            // still recorded below.
            if(!MissingValue.isMissing(x) && !MissingValue.isMissing(y)) {
                rInfo.getEventScatter().updateData(freq, 1, x, y);
            }
        }
        else if(eventLocationIdVar != -1) {
            DataVal val = record.getField(eventLocationIdVar);
            if(val.getDataType() == DataVal.DataType.INT) {
                rInfo.getEventIds().add(((IntVal) val).getVal());
            }
            else if(val.getDataType() == DataVal.DataType.REAL) {
                // REAL ids are rounded by adding 0.5 and casting to long, which truncates toward
                // zero: 3.6 gives 4 and 3.4 gives 3, but -2.7 gives -2. Values of any other type
                // are skipped.
                rInfo.getEventIds().add((long)(((RealVal) val).getVal() + 0.5d));
            }
        }
        
        // Each context id is stored under its variable index, with the same INT and REAL handling
        // as the location id.
        if(geoContextIds != null) {
            for(Integer ind : geoContextIds) {
                DataVal val = record.getField(ind);
                if(val.getDataType() == DataVal.DataType.INT) {
                    rInfo.addGeoContextId(ind, ((IntVal) val).getVal());
                }
                else if(val.getDataType() == DataVal.DataType.REAL) {
                    rInfo.addGeoContextId(ind, (long)(((RealVal) val).getVal() + 0.5d));
                }
            }
        }
    }

    @Override
    public Map<String, ACSerializable> getMapperResults() {
        if(log.isEnabledFor(Level.DEBUG)) {
            log.debug("[star GeoInfoMapper] getMapperResults() Enter");
        }
        //Create a container for what we're going to return
        Map<String, ACSerializable> results = new TreeMap<String, ACSerializable>();

        // The result is built from this mapper's counters and lists as they stand after all
        // processRecords calls.
        GeoInfoMRResult result = new GeoInfoMRResult();
        result.setExcluded(nExcluded);
        result.setTransCount(nTrans);
        
        result.setRuleInfo(ruleInfo);
        result.setAntInfo(antInfo);
        result.setConsInfo(consInfo);
        result.setDiffInfo(consRuleDiffInfo);
        
        // The single entry is stored under the key ARGeoInfo.
        String key = "ARGeoInfo";
        results.put(key,result);
        
        if(log.isDebugEnabled()) {
            if(log.isEnabledFor(Level.DEBUG)) {
                log.debug("[star armapper] key: " + key);
            }
            if(log.isEnabledFor(Level.DEBUG)) {
                log.debug("[star armapper] value: ");
            }
            if(log.isEnabledFor(Level.DEBUG)) {
                log.debug("[star armapper] number of RuleGeoInfo objects is: " + result.getRuleInfo().size());
            }
        }

        if(log.isEnabledFor(Level.DEBUG)) {
            log.debug("[star armapper] getMapperResults() Exit");
        }
        return results;
    }
}
