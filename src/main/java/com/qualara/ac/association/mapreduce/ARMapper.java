package com.qualara.ac.association.mapreduce;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.acbase.IIPair;
import com.qualara.ac.acbase.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.association.algorithms.apriori.AprioriTransactionManager;
import com.qualara.ac.association.datasources.ARTransaction;
import com.qualara.ac.association.datasources.ARTransactionHelper;
import com.qualara.ac.association.datasources.Transaction;
import com.qualara.ac.association.dictionary.DictionaryFailure;
import com.qualara.ac.association.dictionary.ItemSet;
import com.qualara.ac.association.dictionary.MapperSetDictionary;
import com.qualara.ac.association.dictionary.SetCounter;
import com.qualara.ac.association.dictionary.SetDescriptor;
import com.qualara.ac.association.settings.AprioriSettings;
import com.qualara.ac.association.settings.ParametersParser;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Mapper stage for every algorithm.<br>
 * <br>
 * Level of job is defined by content of ARMapperState object which is passed to mapper as shared data.<br>
 * ARMapperState contains list of frequent itemsets found at previous level.<br>
 * It is level 0 for the 1-st level job.<br>
 * <br>
 * Main method is processRecords() which performs mappings according to value of setSize field.<br>
 * <br>
 * Modification for exclude functionality: method <code>isNeedPruneCandidates()</code> and method <code>pruneCandidates(RecordIterator)</code>.<br>
 *<br>
 * Needed to exclude some pair of variables from processing.
 */
public class ARMapper implements Mapper
{
    /**
     * Returns a copyright string.
     * @return A string with a copyright statement for this module.
     */
    public String copyright()
    {
        return "Copyright Example Vendor 2011";
    }

    /**
     * The logger for this class.
     */
    private static final Logger log = Logger.getLogger(ARMapper.class);
    /**
     * The settings for this algorithm (including frequency parameters and settings).
     */
    private AprioriSettings aprSettings = null;
    /**
     * Schema of the input records.
     */
    private VarList varList = null;
    /**
     * The dictionary storing counted itemsets.
     */
    private MapperSetDictionary dictionary = null;
    /**
     * Size of the itemsets counted at the current level.
     */
    private int setSize = 0;
    /**
     * Used on first iteration and only for valid cases by mapper
     * for accumulating frequencies.
     */
    private HashMap<Integer, Integer> itemDict = new HashMap<Integer, Integer>();
    /**
     * Candidate itemsets to be counted at this level,
     * all of them have length equal to setSize.
     */
    private HashSet<ItemSet> candidateItemsets = null;
    /**
     * All four counts are sent to reducers only with the level 0 results.
     */
    private int nTrans = 0;        // Weighted total number of cases.
    private int nExcluded = 0;     // Number of excluded cases, null transaction after processing.
    private int nWExcluded = 0;    // Weighted number of excluded cases.
    private int nValid = 0;        // Number of valid cases.
    /**
     * Helper object for different transaction handling.
     */
    ARTransactionHelper th = null;

    /**
     * true, if in pruneCandidates() the real pruning of MapperSetDictionory is needed;
     * false - the real prune is not needed.
     */
    private boolean needPruneCandidates = false;

    /**
     * Called once at the beginning of the processing.
     *
     * @param parameters program parameters.
     * @param varList the VarList that defines the schema of the records to be passed in.
     * @param sharedData shared state for this job, serialized by producer.
     */
    @Override
    public void initMapper(Parameters parameters, VarList varList, DataInput sharedData)
    {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("[star armapper] initMapper() Enter");
        }
        this.varList = varList;
        this.aprSettings = new AprioriSettings();
        ParametersParser paramParser = new ParametersParser();
        paramParser.parse(parameters, this.varList, this.aprSettings);
        // Built after parsing because the helper is given the settings just filled in.
        th = new ARTransactionHelper(varList,aprSettings);
        if(log.isEnabledFor(Level.DEBUG))
            log.debug("[star armapper] Number of items: "+ th.getTotalNItems());
        ARMapperState state = new ARMapperState();
        try {
            state.readObject(sharedData);
        } catch (IOException e) {
            // Any read failure of the shared state is reported as a serialization error; the
            // IOException itself is not kept.
            throw new ACException(ACMessages.SERIALIZATION_ERROR, new Object[0]);
        }
        // Level 0 counts single items into itemDict, and level 1 counts pairs against the frequent
        // singles. Later levels either count candidates handed over directly or grow the previous
        // sets by one item.
        int level = state.getLevel();
        switch (level) {
            case 0: {
                setSize = 1;
                itemDict = new HashMap<Integer, Integer>(th.getTotalNItems());
            } break;
            case 1: {
                HashSet<ItemSet> prevSets = state.getSetList();
                setSize = 2;
                dictionary = new MapperSetDictionary(setSize, aprSettings.getDictSettings(),prevSets);
            } break;
            default: {
                if(aprSettings.getFlagOfUseCandidateItemSets()) {
                    candidateItemsets = state.getSetList();
                    // The candidate set must not be empty and all candidates must share one
                    // length; the first one fixes setSize.
                    setSize = candidateItemsets.iterator().next().length();
                    // No previous sets are passed here, since the candidates are counted directly
                    // rather than built from them.
                    dictionary = new MapperSetDictionary(setSize,aprSettings.getDictSettings(),null);
                } else {
                    HashSet<ItemSet> prevSets = state.getSetList();
                    Iterator<ItemSet> it = prevSets.iterator();
                    // With no previous sets, setSize stays 0 and dictionary stays null.
                    if (it.hasNext()) {
                        setSize = it.next().length() + 1;
                        dictionary = new MapperSetDictionary(setSize,aprSettings.getDictSettings(),prevSets);
                    }
                }
            }
        }
        if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
            log.debug("[star armapper] search level is: " + setSize);
        }
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("[star armapper] initMapper() Exit");
        }
    }

/**
     * true, if in pruneCandidates() the real pruning of MapperSetDictionory is needed;
     * false - the real prune is not needed.
     * This method should be called after initMapper() but before pruneCandidates.
     */
    public boolean isNeedPruneCandidates ()
    {
        return needPruneCandidates;
    }


    /**
     * Processes the input records according to the current level.
     *
     * @param recordIterator the input records from one partition of the stream.
     */
    @Override
    public void processRecords(RecordIterator recordIterator)
    {
        switch(setSize)
        {
            case 1:
                while (recordIterator.hasNext())
                {
                    Record record = recordIterator.next();
                    Transaction trans = th.createTransaction(record);
                    //null-transaction means entirely unclean, may be invalid or uncountable
                    if(trans==null || trans.size()==0)
                    {
                        nExcluded++;
                        if(trans!=null)
                            nWExcluded += trans.getFreq();
                        continue;
                    }
                    int freq = trans.getFreq();
                    // nTrans is weighted and nValid counts records: two records of weight 3 give
                    // nTrans 6 and nValid 2.
                    nTrans += freq;
                    nValid++;

                    for(int i=0; i<trans.size(); i++)
                    {
                        int item = trans.getItemAt(i);
                        Integer count = itemDict.get(item);
                        // The first sighting of an item stores this record's weight; later
                        // sightings add to it.
                        if(count==null)
                            itemDict.put(item, freq);
                        else
                            itemDict.put(item, count+freq);
                    }
                }
                break;

            // Level 1 always goes through processPairs, whatever the candidate flag says. The flag
            // is read only for larger sets.
            case 2:
                processPairs(recordIterator);
                break;

            default:
                if(aprSettings.getFlagOfUseCandidateItemSets()) {
                    processRecordsWithCandidateItemSets(recordIterator);
                } else {
                    processRecordsGeneral(recordIterator);
                }
        }
    }

    /**
     * Needed to exclude some pair of variables from processing.
     * Removes all candidates containing any one from the pairs of variables,
     * which should be excluded by user.
     *
     * Modification for exclude functionality.
     * @param recordIterator the input records from one partition of the stream.
     */
    public void pruneCandidates (RecordIterator recordIterator)
    {
        //get "first variable - second variable" pairs
        ArrayList<IIPair> varPairs = aprSettings.getMetadataSettings().getFieldPairsToExclude();
        //build variable map: <first, seconds> pairs
        TreeMap <Integer, Set<Integer> > varMap = new TreeMap <Integer, Set<Integer> > ();
        for (IIPair pair: varPairs)
        {
            int firstItem = pair.first;
            int secItem = pair.second;
            // The lower field index becomes the key, so (5,3) and (3,5) land in the same entry,
            // and the TreeSet drops repeated pairs.
            if (firstItem > secItem)
            {
                //swap, firstItem must be less than or equal to secItem
                firstItem = secItem;
                secItem = pair.first;
            }
            Set<Integer> value = varMap.get(firstItem);
            if (value == null)
            {
                value = new TreeSet <Integer> ();
                varMap.put (new Integer(firstItem), value);
            }
            value.add(new Integer(secItem));
        }

        Encoder[] encoders = th.getEncoders();
        int[] itemOffsets = th.getItemOffsets();
        int[] localIndices = th.getLocalIndices();

        int [] tmp = {1,2};
        ItemSet smallItemset = new ItemSet (tmp);
        while (recordIterator.hasNext())
        {
            Record record = recordIterator.next();

            for (Map.Entry <Integer, Set <Integer> > pair: varMap.entrySet())
            {
                //get "first"
                int firstInd = pair.getKey();
                // varMap keys are record field indices; localIndices turns them into positions in
                // encoders and itemOffsets.
                int localFirst = localIndices[firstInd];
                DataVal datVal = record.getField(firstInd);
                double dVal = encoders[localFirst].encodeConst(datVal);

                // A missing value in the first field rules out every pair of this entry for the
                // record.
                if(MissingValue.isMissing(dVal))
                {
                    continue;
                }
                int val = (int) dVal;
                int item1 = val + itemOffsets[localFirst];
                tmp[0]= item1;

                //get "second"
                for (Integer second: pair.getValue ())
                {
                    int localSec = localIndices[second.intValue()];
                    datVal = record.getField(second);
                    dVal = encoders[localSec].encodeConst(datVal);

                    if(MissingValue.isMissing(dVal))
                    {
                        continue;
                    }
                    int item2 = (int)dVal + itemOffsets[localSec];
                    tmp[1] = item2;

                    // Equal items cannot form a two-item set, so nothing is removed for them.
                    if (item2 == item1)
                    {
                        continue;
                    }

                    // The probe lists its items in ascending order, so a reversed pair is swapped
                    // in tmp only for the lookup.
                    boolean orderOK = item1 < item2;
                    if (!orderOK)
                    {
                        tmp[0] = item2;
                        tmp[1] = item1;
                    }

                    //update smallItemset with new items
                    smallItemset.updateItemSet (tmp);

                    //remove candidate from list
                    candidateItemsets.remove (smallItemset);
                    // tmp[0] must hold item1 again before the next second field of this entry is
                    // read; tmp[1] is overwritten anyway.
                    if (!orderOK)
                    {
                        //restore tmp
                        tmp[0] = item1;
                    }
                }
            }
        }
    }

    private void processPairsSpecial(RecordIterator recordIterator) {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("[star armapper] processPairsSpecial() Enter");
        }

        Encoder[] encoders = th.getEncoders();
        int[] varIndices = th.getVarIndices();
        int[] itemOffsets = th.getItemOffsets();
        int[] encodedRecord = new int[itemOffsets.length];

        int freqIndex = aprSettings.getMetadataSettings().getFreqWeightIndex();
        int freq = 1;

        ArrayList<IIPair> varPairs = aprSettings.getMetadataSettings().getFieldPairsToExclude();
        HashSet<IIPair> skipPairs = new HashSet<IIPair>();
        skipPairs.addAll(varPairs);
        IIPair temp = new IIPair();
        int[] seq = new int[2];
        int[] order = {1,2};
        ItemSet tempIS = new ItemSet(order);
        int[] tempArr = new int[2];

        while (recordIterator.hasNext()) {
            Record record = recordIterator.next();
            Arrays.fill(encodedRecord,0);

            //get frequency weight
            if(freqIndex >= 0)
            {
                DataVal datVal = record.getField(freqIndex);
                double dfreq = ACUtils.doubleValue(datVal);
                if(MissingValue.isMissing(dfreq) || dfreq<0.5)
                {
                    continue;
                }
                freq = (int)(dfreq+0.5);
            }

            int count = 0;
            for (int i=0; i<varIndices.length; i++) {
                DataVal datVal = record.getField(varIndices[i]);
                double dVal = encoders[i].encodeConst(datVal);
                if(!MissingValue.isMissing(dVal))
                {
                    int val = (int)dVal;
                    int item = val + itemOffsets[i];
                    count++;
                    if (dictionary.itemOk(item)) {  // Only items accepted by the dictionary are kept
                        encodedRecord[i] = item;
                    }
                }
            }
            //process encodedRecord
            if (count == 0 ) // Empty record
                 continue;
            nTrans += freq;
            if (count == 1) // No pair can be found in this record
                 continue;
            try {
                for (int j=0; j<varIndices.length; j++) {
                    int item1= encodedRecord[j];
                    if (item1 > 0) {
                        temp.first = varIndices[j];
                        seq[0] = j;
                        tempArr[1]= item1;
                        for (int k=j+1; k<varIndices.length; k++) {
                            int item2= encodedRecord[k];
                            if (item2 > 0 && item2 != item1) {
                                temp.second= varIndices[k];
                                if(skipPairs.contains(temp))
                                    continue;  // This pair does not need to be counted
                                seq[1] = k;
                                if (item1 > item2) {
                                    tempArr[0]= item2;
                                    tempIS.updateItemSet(tempArr);
                                    SetCounter counter = dictionary.incrementCount(tempIS, freq);
                                    if (counter == null) {
                                        SetDescriptor desc = new SetDescriptor();
                                        desc.setCount(freq);
                                        dictionary.addSet(tempIS, desc);
                                        tempIS = new ItemSet(tempIS);
                                    }
                                }
                                else {
                                    SetCounter counter = dictionary.incrementCount(encodedRecord, seq, 2,freq);
                                    if (counter == null) {
                                        SetDescriptor desc = new SetDescriptor();
                                        desc.setCount(freq);
                                        dictionary.addSet(encodedRecord, seq, 2, desc);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (DictionaryFailure e) {
                e.printStackTrace();
            }
        }
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("[star armapper] processPairsSpecial() Exit");
        }
    }

    /**
     * private void processRecordsGeneral(RecordIterator)<br>
     * Handles generic case of pattern recognition.<br>
     * @param recordIterator Iterator of records to be processed.
     */
    private void processRecordsGeneral(RecordIterator recordIterator) {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("[star armapper] processRecordsGeneral() Enter");
        }
        AprioriTransactionManager trManager =
            new AprioriTransactionManager(varList.size(), setSize, 0, false);

        while (recordIterator.hasNext()) {
            Record record = recordIterator.next();
            Transaction trans = th.createTransaction(record);
            // Empty transactions are skipped and left out of nTrans; at level 0 they go to the
            // excluded counts instead.
            if(trans==null || trans.size()==0)
            {
                continue;
            }
            // A shorter transaction cannot hold a set of setSize items but still counts toward
            // nTrans.
            if(dictionary != null && trans.size() >= setSize)
                trManager.handleTransaction(dictionary,trans,setSize);
            nTrans += trans.getFreq();
        }

        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("[star armapper] processRecordsGeneral() Exit");
        }
    }

    /**
     * Performs any other work after processing the stream, including returning key-value pairs to be presented to the Reducer.
     *
     * @return all key-value pair results of this Mapper instance.
     */
    @Override
    public Map<String,ACSerializable> getMapperResults()
    {
        if(log.isEnabledFor(Level.DEBUG))
            log.debug("[star armapper] getMapperResults() Enter");
        Map <String,ACSerializable> results = new TreeMap<String,ACSerializable>();

        // One result entry is produced for each reducer number from 0 to nReducers-1.
        int nReducers = 1;
        if (aprSettings.getFlagOfManageRN()) {
            nReducers = aprSettings.getActualNumOfReducers();
        } else {
            nReducers = aprSettings.getNumOfReducers();
        }

        // dictionary is null at level 0, where single-item counts live in itemDict instead. It is
        // also null at a later level that received no previous sets.
        if(dictionary!=null)
        {
           dictionary.prepareResultObjects(nReducers);
            for(int i=0;i<nReducers;i++)
            {
                ARMapperResult res = new ARMapperResult();
                res.setSetList(dictionary.getResultObject(i));
                res.setTransCount(nTrans);
                // Keys are reducer numbers as strings. The TreeMap orders them as text, so "10"
                // sorts before "2".
                String key=""+i;
                results.put(key, res);
                if (log.isDebugEnabled()) {
                    if (log.isEnabledFor(Level.DEBUG)) {
                        log.debug("[star armapper] to reducer "+i);
                    }
                    if (log.isEnabledFor(Level.DEBUG)) {
                        log.debug("[star armapper] key: "+key);
                    }
                    if (log.isEnabledFor(Level.DEBUG)) {
                        log.debug("[star armapper] value: ");
                    }
                    if (log.isEnabledFor(Level.DEBUG)) {
                        log.debug("[star armapper] number of itemsets is: "+dictionary.getResultObject(i).size());
                    }
                }
            }
        } else {
            int nItemsPerReducer = th.getTotalNItems()/nReducers;
            for(int i=0;i<nReducers;i++)
            {
                ARMapperResult res = new ARMapperResult();
                List<Tuple2<ItemSet, Integer>> list = new ArrayList<Tuple2<ItemSet, Integer>>(nItemsPerReducer);

                for(int j=0;j<nItemsPerReducer;j++)
                {
                    // Items are numbered from 1, so reducer i gets items i*n+1 to (i+1)*n. With 10
                    // items and 3 reducers n is 3: reducer 0 gets 1-3, reducer 1 gets 4-6 and
                    // reducer 2 gets 7-9.
                    int item = i*nItemsPerReducer + j + 1;
                    Integer value = itemDict.get(item);
                    if(value!=null)
                    {
                        ItemSet singleton = new ItemSet(item);
                        list.add(new Tuple2<ItemSet, Integer>(singleton, value));
                    }
                }
                // The integer division leaves (total mod nReducers) items over. In the example
                // above, item 10 goes to reducer 2. With fewer items than reducers n is 0, so
                // every item goes to the last reducer.
                if(i==nReducers-1)
                {
                    //this is last reducer, it is responsible for remaining items
                    for(int j=nReducers*nItemsPerReducer; j<th.getTotalNItems(); j++)
                    {
                        int item = j + 1;
                        Integer value = itemDict.get(item);
                        if(value!=null)
                        {
                            ItemSet singleton = new ItemSet(item);
                            list.add(new Tuple2<ItemSet, Integer>(singleton, value));
                        }
                    }
                }
                res.setSetList(list);

                res.setTransCount(nTrans);
                // Excluded and valid case counts are gathered only at level 0 and are attached
                // only here. Other levels send just the transaction count.
                res.setExcludedUW(nExcluded);
                res.setExcludedW(nWExcluded);
                res.setValidCases(nValid);
                String key=""+i;
                results.put(key, res);
                if (log.isDebugEnabled()) {
                    if (log.isEnabledFor(Level.DEBUG)) {
                        log.debug("[star armapper] to reducer "+i);
                    }
                    if (log.isEnabledFor(Level.DEBUG)) {
                        log.debug("[star armapper] key: "+key);
                    }
                    if (log.isEnabledFor(Level.DEBUG)) {
                        log.debug("[star armapper] value: ");
                    }
                    if (log.isEnabledFor(Level.DEBUG)) {
                        log.debug("[star armapper] number of itemsets is: "+res.getSetList().size());
                    }
                }
            }
        }
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("[star armapper] getMapperResults() Exit");
        }
        return results;
    }

    /**
     * processRecordsWithCandidateItemSets(RecordIterator):
     *
     * Count the support for each candidate item sets.
     *
     * @param recordIterator Iterator of records to be processed.
     */
    private void processRecordsWithCandidateItemSets(RecordIterator recordIterator) {
        if(log.isEnabledFor(Level.DEBUG)) log.debug("[star armapper] processRecordsWithCandidateItemSets() Enter");

        int candidatesNum = this.candidateItemsets.size();
        if(log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) log.debug("[star armapper] number of candidate itemsets is :" +candidatesNum);

        // The set is copied to an array so candidatesSupport can keep each candidate's count at
        // the same index.
        ItemSet[] candidates = new ItemSet[candidatesNum];
        int ind = 0;
        Iterator<ItemSet> it = candidateItemsets.iterator();
        while(it.hasNext()) {
            candidates[ind] = it.next();
            ind++;
        }
        int[] candidatesSupport = new int[candidatesNum];

        // The two loops differ only in the containment test. Which one runs depends only on the
        // minimum rule support exceeding 0.5.
        if(aprSettings.getMinRuleSupport() > 0.5) {
            while (recordIterator.hasNext()) {
                Record record = recordIterator.next();
                ARTransaction trans = (ARTransaction)th.createTransaction(record);
                if(trans==null || trans.size()==0)
                {
                    continue;
                }

                int freq = trans.getFreq();
                nTrans += freq;
                // Short transactions still add to nTrans, but cannot contain a candidate of
                // setSize items.
                if (trans.size() < this.setSize) {
                     continue ;
                }
                for(int i=0;i < candidates.length; i++) {
                    if(trans.containsAll_Backward(candidates[i])){
                        candidatesSupport[i] += freq;
                    }
                }
            }
        } else  {
            while (recordIterator.hasNext()) {
                Record record = recordIterator.next();
                ARTransaction trans = (ARTransaction)th.createTransaction(record);
                if(trans==null || trans.size()==0)
                {
                    continue;
                }

                int freq = trans.getFreq();
                nTrans += freq;
                if (trans.size() < this.setSize) {
                     continue ;
                }
                for(int i=0;i < candidates.length; i++) {
                    if(trans.containsAll_Forward(candidates[i])){
                        candidatesSupport[i] += freq;
                    }
                }
            }
        }

        for(int i = 0; i < candidates.length; i++) {
            // Candidates never seen in this partition are not added, so only nonzero counts are
            // passed on.
            if(candidatesSupport[i] > 0) {
                SetDescriptor desc = new SetDescriptor();
                desc.setCount(candidatesSupport[i]);
                try {
                    dictionary.addSet(candidates[i], desc);
                } catch (DictionaryFailure e) {
                    // A failed add stops the job rather than leaving that candidate's count out
                    // of the results.
                    throw new ACException(e, ACMessages.INTERNAL_ERROR);
                }
            }
        }
        if(log.isEnabledFor(Level.DEBUG)) log.debug("[star armapper] processRecordsWithCandidateItemSets() Exit");
    }

    /**
     *  Counts the item pairs of level 2 built from the frequent single items of the
     *  previous level, and excludes the item pairs coming from the pairs of fields
     *  which should be excluded by user.
     *
     * @param    recordIterator Iterator of records to be processed.
     */
    private void processPairs(RecordIterator recordIterator) {
        if (log.isEnabledFor(Level.DEBUG)) {log.debug("[star armapper] processPairsToExclude4Level2() Enter");}
        // Only items found frequent at the previous level can form a pair. The previous sets all
        // have length 1 here, so item 0 is the whole set.
        HashSet<Integer> freqItems = new HashSet<Integer>();
        Iterator<ItemSet> itt = dictionary.getPrevSets().iterator();
        while(itt.hasNext()) {
            freqItems.add(itt.next().getItemAt(0));
        }
        ArrayList<IIPair> varPairs = aprSettings.getMetadataSettings().getFieldPairsToExclude();
        HashSet<Integer> varsInPairs = new HashSet<Integer> ();
        if(varPairs != null ) {
            for (IIPair pair: varPairs) {
                varsInPairs.add(pair.first);
                varsInPairs.add(pair.second);
            }
        }
        Encoder[] encoders = th.getEncoders();
        int[] varIndices = th.getVarIndices();
        int[] itemOffsets = th.getItemOffsets();
        HashMap<Integer, Integer> varIndMap = new HashMap<Integer, Integer>();
        for(int i=0; i<varIndices.length;i++) {
            varIndMap.put(varIndices[i],i);
        }
        // Holds the fields named in no excluded pair. Every field named in a pair must be one of
        // varIndices, since the varIndMap.get results below are unboxed.
        int[] varNotInPairs = new int[varIndices.length - varsInPairs.size()];
        int index =0;
        for(int varInd : varIndices) {
            if(!varsInPairs.contains(varInd)) {
            varNotInPairs[index++] = varInd;
            }
        }
        int freqIndex = aprSettings.getMetadataSettings().getFreqWeightIndex();
        int frequencyWeight = 1;
        HashSet<ItemSet> badItemPairs = new HashSet<ItemSet>();
        TreeSet<Integer> theItems = new TreeSet<Integer>();  // Frequent items found in the current record
        // Each field adds at most one item per record, so the distinct items never outnumber
        // varIndices.length.
        int[] itemsInTrans = new int[varIndices.length];
        int[] two = {1,2};
        ItemSet worker = new ItemSet(two);
        while (recordIterator.hasNext()) {
            Record record = recordIterator.next();
            Arrays.fill(itemsInTrans,0);
            theItems.clear();
            //get frequency weight
            if(freqIndex >= 0) {
                DataVal datVal = record.getField(freqIndex);
                double freq = ACUtils.doubleValue(datVal);
                if(MissingValue.isMissing(freq) || freq < 0.5)
                    continue;
                // Weights are rounded to the nearest integer: 2.4 counts as 2 and 2.5 as 3. A
                // missing weight or one below 0.5 drops the record from nTrans and from every
                // count. With a negative freqIndex each record weighs 1.
                frequencyWeight = (int)(freq + 0.5);
            }

            // Every record with an accepted weight is counted, even one with no frequent items.
            nTrans += frequencyWeight;
            if (varPairs != null) {
                for (IIPair pair : varPairs) {
                    int[] item12 = new int[2];
                    DataVal datVal1 = record.getField(pair.first);
                    double dVal1= encoders[varIndMap.get(pair.first)].encodeConst(datVal1);
                    if(!MissingValue.isMissing(dVal1)) {
                        int val = (int)dVal1;
                        item12[0] = val + itemOffsets[varIndMap.get(pair.first)];
                        // Items of excluded fields still join theItems so they can pair with items
                        // of other fields; only pairings between the two fields of an excluded
                        // pair go into badItemPairs.
                        if(freqItems.contains(item12[0]))
                            theItems.add(item12[0]);
                    }
                    DataVal datVal2= record.getField(pair.second);
                    double dVal2 = encoders[varIndMap.get(pair.second)].encodeConst(datVal2);
                    if(!MissingValue.isMissing(dVal2)) {
                        int val = (int)dVal2;
                        item12[1] = val + itemOffsets[varIndMap.get(pair.second)];
                        if(!freqItems.contains(item12[1]))
                            continue;
                        theItems.add(item12[1]);
                    }
                    badItemPairs.add(new ItemSet(item12));
                }
            }
            for(int i=0; i<varNotInPairs.length; i++) {
                DataVal datVal = record.getField(varNotInPairs[i]);
                double dVal = encoders[varIndMap.get(varNotInPairs[i])].encodeConst(datVal);
                if(!MissingValue.isMissing(dVal)) {
                    int val = (int)dVal;
                    int item = val + itemOffsets[varIndMap.get(varNotInPairs[i])];
                    if(freqItems.contains(item))
                        theItems.add(item);
                }
            }
            //collect the items in ascending order
            int length = 0;
            for(Integer item : theItems) {
                itemsInTrans[length++] = item;
            }

            for (int i=0; i<length-1; i++) {
                two[0] = itemsInTrans[i];
                for (int j = i + 1; j < length; j++) {
                   // theItems is a sorted set, so itemsInTrans is ascending and has no repeats:
                   // two[0] < two[1] always holds and no item is paired with itself.
                   two[1] = itemsInTrans[j];
                   worker.updateItemSet(two);
                   // A null counter means the pair is not in the dictionary yet. It is then added
                   // with this record's weight as its starting count.
                   SetCounter counter = dictionary.incrementCount(worker, frequencyWeight);
                   if (counter == null) {
                      SetDescriptor desc = new SetDescriptor();
                      desc.setCount(frequencyWeight);
                      try {
                         dictionary.addSet(worker, desc);
                         // A fresh worker follows each successful addSet, so later updateItemSet
                         // calls never touch the object just handed to the dictionary.
                         worker = new ItemSet(two);
                      } catch (DictionaryFailure e) {
                         // A failed add stops the job rather than leaving the pair's count out.
                         throw new ACException(e, ACMessages.INTERNAL_ERROR);
                      }
                   }
                }
            }
        }
        // Pairs from fields the user excluded were counted like any other pair above; they are
        // removed only here, after the whole partition is read, so every such pair gathered from
        // any record is dropped at once.
        dictionary.excludeItemSets(badItemPairs);
        if (log.isEnabledFor(Level.DEBUG)) {log.debug("[star armapper] processPairsToExclude4Level2() Exit");}
    }
}
