/*
 * Runs the reduce step of a map-reduce job inside the analytics framework. init reads the job
 * type, and setInputData then gathers the mapper results and any shared data from the incoming
 * channels, reduces them and stores the map that getRecordChannels later serves as one output
 * channel. The state field orders these calls: work happens only after init has set Initialized,
 * and it ends in Finished or Failed. Fit-regression jobs are merged here; every other job type
 * goes to a Reducer built by the factory.
 */
package com.qualara.ac.ppm;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.ppm.base.PPMUtils;
import com.qualara.ac.ppm.mr.MapReduceJob;
import com.qualara.ac.ppm.mr.PPMMapReduceFactory;
import com.qualara.ac.ppm.mr.fitregression.FitRegressionResult;
import com.qualara.ac.ppm.settings.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.io.DataInput;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import static com.qualara.ac.acbase.ACConstants.State.*;

/**
 * Reduce component of the PPM engine
 */
public class PPMReduceComponent implements AnalyticComponent, Progressable, RecordProducer
{
    private static final Logger log = Logger.getLogger(PPMReduceComponent.class);
    
    /**
     * Starts at Loaded, so setInputData does nothing until init has run; cancel moves it to
     * Canceled, which also makes a later setInputData return without working.
     */
    private State state = Loaded;
    private float progress = 0f;
    private Parameters parameters;
    private String jobName;
    /**
     * Filled only by a successful setInputData and read by the output channel, so setInputData
     * must come before the channel is taken.
     */
    private Map<String, ACSerializable> redResults;

    @Override
    public void cancel()
    {
        log.info("cancel");
        state = Canceled;
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels()
    {
        log.info("getRecordChannels");
        return new Traversable<RecordChannel>()
        {
            // One-shot traversal: hasNext stays true until the first next() call, so one channel
            // named redResultsChannel is produced, built from redResults at the time next() runs
            // rather than when getRecordChannels was called.
            boolean hasNext=true;
            @Override
            public boolean hasNext()
            {
                return hasNext;
            }

            @Override
            public RecordChannel next()
            {
                hasNext=false;
                return RecordChannelHelper.generateCustomRecordChannelMultiChunks("redResultsChannel", redResults);
            }
        };
    }

    @Override
    public float getProgress()
    {
        return progress;
    }

    @Override
    public ComponentDescriptor getDescriptor()
    {
        log.info("getDescriptor");
        return new ACComponentDescriptor("ppm", "ppm_reducer", "reducer component of PPM engine", SupportedParameters.getSupportedParameters());
    }

    /**
     * Analytics framework init method. Will be used to prepare the component
     * in terms of input parameters and such.
     */
    @Override
    public void init(ComponentContext context, Parameters params)
    {
        log.info("init");
        parameters=params;
        ParamParser parser = ParamParser.getParser(parameters);
        // The jobType value later decides, through MapReduceJob.fromString, whether fit regression
        // or a factory-built reducer handles the input.
        jobName = parser.getString("jobType");
        state=Initialized;
        log.info("jobName: " + jobName);
    }

    @Override
    public void release()
    {
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers)
    {
    }

    /**
     * Analytics framework execute method. Will be used to do the reduce work
     */
    @Override
    public void setInputData( TraversableBuilder< RecordChannel > inputData)
    {
        log.info("setInputData");
        // A call before init, after cancel or a second call after Finished returns without
        // touching the results.
        if (state!=Initialized) return;
        state=Running;

        try
        {
            RecordIterator mapperResultsIter=null;
            DataInput sharedData=null;
            
            // Channels are told apart by name: redSharedDataChannel contributes only its first
            // record as shared data, and every other channel overwrites mapperResultsIter, so with
            // several such channels the last one is reduced.
            Traversable<RecordChannel> iter=AFUtils.filterOutCustomRecordChannels(inputData);
            while(iter.hasNext())
            {
                RecordChannel recordChannel=iter.next();
                String name=recordChannel.getName();
                RecordIterator recordIter=recordChannel.getRecordIterator();
                if("redSharedDataChannel".equals(name))
                {
                    sharedData=PPMUtils.createDataInput(recordIter.next());
                }
                else
                {
                    mapperResultsIter=recordIter;
                }
            }

            // Progress reports 0.1 once inputs are sorted and 1.0 only after a successful reduce.
            progress=0.1f;
            log.info("jobName: " + jobName);
            if (MapReduceJob.fromString(jobName)==MapReduceJob.FIT_REGRESSION)
            {
                redResults = runFitRegression(mapperResultsIter);
            }
            else
            {
                Reducer reducer = PPMMapReduceFactory.createReducer(jobName);
                // sharedData is still null here when no channel named redSharedDataChannel
                // arrived.
                reducer.initReducer(parameters, null, sharedData);
                reducer.mergeMapperResults(mapperResultsIter);
                redResults = reducer.getReduceResults();
            }
        }
        catch (ACException e)
        {
            // The ACException is rethrown unchanged after marking the failure, so callers see the
            // original error.
            state=Failed;
            log.error("Error occurred:"+e+"Error message:"+e.getMessage(),e);
            throw e;
        }
        catch (Exception e)
        {
            // Any other exception is wrapped with UNKNOWN_ERROR, so only ACException leaves this
            // method.
            state=Failed;
            log.error("Set input data error: " + e);
            throw new ACException(e,ACMessages.UNKNOWN_ERROR);
        }
        progress=1.0f;
        state=Finished;
    }

    protected Map<String, ACSerializable> runFitRegression(RecordIterator reducerResultsIter) 
    {
        FitRegressionResult finalResult = null;
        
        // Partial results are folded in record order: the first becomes the accumulator and each
        // later one is merged into it in place, so records A, B, C give A merged with B, then with
        // C.
        RecordIterator newIterator= RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(reducerResultsIter);
        while (newIterator.hasNext())
        {
            Record record=newIterator.next();
            FitRegressionResult mapResult = ACSerializationUtils.readObject(FitRegressionResult.class, record);
            if (finalResult == null)
            {
                finalResult = mapResult;
            }
            else
            {
                finalResult.merge(mapResult);
            }
        }
           
        Map<String, ACSerializable> reducerResult = new HashMap<String, ACSerializable>();
        // With no records the map stays empty; otherwise the single merged result is stored under
        // the key "1".
        if(finalResult != null)
        {
            reducerResult.put("1", finalResult);
        }

        return reducerResult;
    }
}
