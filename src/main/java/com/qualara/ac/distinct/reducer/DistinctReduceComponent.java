/*
 * Filters duplicates as the reduce side of the distinct operation, exposing one output channel
 * over the first non-custom input channel. init stores the parameters, and setInputData then
 * combines them with the input data model into a DistinctData. Each output iterator wraps a fresh
 * input iterator with that DistinctData, and it compares each record only with the records next to
 * it, so equal keys must arrive adjacent. In keep-first mode it returns the first record of each
 * run of equal keys; otherwise it returns every record of a run except the first. Created
 * iterators are kept so cancel can stop them.
 */
package com.qualara.ac.distinct.reducer;

import com.qualara.ac.distinct.common.DistinctData;
import com.qualara.ac.distinct.i18n.Messages;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Cancelable;
import com.qualara.utilities.i18n.LocMsg;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The DistinctReduceComponent filters the duplicate records of the input data
 *
 * 
 */
public class DistinctReduceComponent implements AnalyticComponent, RecordProducer
{
    private static final Logger log = Logger.getLogger(DistinctReduceComponent.class);

    private static final ComponentDescriptor DESCRIPTOR = new DistinctReduceComponentDescriptor();
    private Parameters parameters=null;
    /**
     * Built once per input in setInputData and shared by every iterator this component creates.
     */
    private DistinctData data=null;
    private List<Cancelable>cancelables = new ArrayList<Cancelable>();
    private RecordChannel inputChannel;

    /**
     * Flags every iterator opened so far; later iterators are unaffected.
     */
    public void cancel()
    {
        for ( Cancelable cancelable : cancelables)
        {
            cancelable.cancel();
        }
    }
    public ComponentDescriptor getDescriptor() {return DESCRIPTOR;}

    public void init(ComponentContext context, Parameters parameters)
    {
        this.parameters=parameters;  //keep a reference to the parameters
    }

    /**
     * Leaves cancelables untouched, so cancel still reaches iterators created before release.
     */
    public void release() 
    {
    }

    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {}

    public void setInputData(TraversableBuilder<RecordChannel> inputData)
    {
        Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
        if( it.hasNext() )
        {
            inputChannel = it.next();
            DataModel dataModel = inputChannel.getDataModel();
            // init must have run first, since the stored parameters are passed into DistinctData
            // here alongside the data model.
            data = new DistinctData(parameters, dataModel);
        }
        else
        {
            // Fails setup when every input channel is custom or there is none.
            throw new ComponentException( 
                    new LocMsg(Messages.MISSING_INPUT_DATA,
                            new Object[]{}) );
        }
    }
	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() 
	{
    	return AFUtils.toTraversable( new RecordChannel[]{ 
    			new RecordChannel(){
    			    public String getName() {return "DMRecordChannel";}
    				public RecordIterator getRecordIterator() 
    				{
    				    // The DistinctData mode chosen here decides whether the first record of
    				    // each run is kept or dropped.
    				    DistinctReduceRecordsIterator outIter = new DistinctReduceRecordsIterator(
    				    		inputChannel.getRecordIterator(), data
    				    );
    				    cancelables.add(outIter);
    					return outIter;
    				}
    				// Records are only dropped, never changed, so the input data model is reused.
    				public DataModel getDataModel() {return inputChannel.getDataModel();}
    			}
    	});
	}
}
