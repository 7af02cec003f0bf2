/*
 * Merges the partial results that mappers send for one post-estimation job into a single result
 * and hands it back under one key. `mergeMapperResults` rebuilds each mapper result from the
 * iterator through `SVMMapReduceFactory`, folds every later result into the first one, and stores
 * the merged result in `resMap`. `getReduceResults` then returns that map, so it must be called
 * after merging or it returns an empty map.
 */
package com.qualara.ac.svm.postestimation;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.svm.base.MapReduceJob;
import com.qualara.ac.svm.mr.SVMMRResult;
import com.qualara.ac.svm.mr.SVMMapReduceFactory;
import com.qualara.ac.svm.mr.SVMResultContainer;
import com.qualara.ac.svm.settings.SVMSettings;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.io.DataInput;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Reducer of post estimation job
 */
public class SVMPostEstimationReducer implements Reducer {

    public String copyright(){
        return "Copyright Sample Vendor 2011";
    }
    
    private static final Logger log = Logger.getLogger(SVMPostEstimationReducer.class);

    protected Parameters parameters;

    protected VarList varList;

    protected SVMSettings settings;

    Map<String, ACSerializable> resMap = new TreeMap<String, ACSerializable>();
    
    protected DataInput sharedData;
    
    /**
     * Only a default: the single constructor always overwrites it with its argument.
     */
    protected MapReduceJob jobType = MapReduceJob.POST_ESTIMATION_FIRST;

    /**
     * create post estimation reducer with given job type
     * 
     * @param jobType job type 
     */
    public SVMPostEstimationReducer(MapReduceJob jobType) {
    	this.jobType = jobType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initReducer(Parameters parameters, VarList varList, DataInput sharedData){
        // Only the upstream data is kept; `parameters`, `varList` and `settings` stay null because
        // nothing here assigns them.
        this.sharedData = sharedData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mergeMapperResults(RecordIterator iterator){
        if (log.isEnabledFor(Level.DEBUG))
            log.debug("SVMInitReducer: mergeMapperResult start");

        // merge all mapper results into the first one
        SVMMRResult firstResult = null;
        if (iterator.hasNext()) {
            // The first result rebuilt from the iterator becomes the accumulator, so each later
            // result's `merge` is applied to it in iterator order.
            firstResult = SVMMapReduceFactory.createReducerResultObject(iterator);
                            
        }
        
        while (iterator.hasNext()) {
            SVMMRResult nextResult = SVMMapReduceFactory.createReducerResultObject(iterator);
            firstResult.merge(nextResult);
        }
        // The key is always "0", so a second call replaces the earlier entry. With an empty
        // iterator the stored container wraps a null result.
        resMap.put("0", new SVMResultContainer(firstResult));
        if (log.isEnabledFor(Level.DEBUG))
            log.debug("SVMInitReducer: mergeMapperResult end");

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, ACSerializable> getReduceResults(){
        if (log.isEnabledFor(Level.DEBUG))
            log.debug("[SVMInitReducer] getReduceResults()");
        // Returns the map field itself rather than a copy, so changes the caller makes show up in
        // this reducer.
        return resMap;
    }
}
