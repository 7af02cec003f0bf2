/*
 * Passes records through unchanged as the map side of the distinct operation, exposing a single
 * output channel over the first non-custom input channel. The framework must call setInputData
 * before any output iterator is requested, because the output channel reads inputRecordChannel
 * lazily. Each iterator handed out is recorded in cancelables, which is the shared state that lets
 * cancel stop every pass in flight and that release empties.
 */
package com.qualara.ac.distinct.mapper;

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

/**
 * The DistinctMapComponent passes the input records through, as the map side of the distinct operation.
 * 
 */
public class DistinctMapComponent implements AnalyticComponent, RecordProducer
{
    /**
     * A single descriptor is shared by all instances and returned by getDescriptor.
     */
    private static final ComponentDescriptor DESCRIPTOR = new DistinctMapComponentDescriptor();

    private RecordChannel inputRecordChannel=null;
    private Parameters parameters=null;
    /**
     * Holds every iterator created by getRecordIterator so cancel can reach them; it grows by one
     * per call until release clears it.
     */
    List<Cancelable> cancelables = new ArrayList<Cancelable>();


	/**
	 * Only iterators opened before this call are flagged; an iterator requested afterwards starts
	 * uncancelled.
	 */
	public void cancel()
    {
        for ( Cancelable cancelable : cancelables)
        {
            cancelable.cancel();
        }
    }

    /**
	 * getRecordChannels
	 * 
	 * This output record channel contains the records of the input channel.
	 */
    public Traversable<? extends RecordChannel> getRecordChannels()
	{
    	// Each getRecordIterator call opens a new iterator on the input channel and wraps it, so
    	// every pass is tracked and cancellable on its own.
    	return AFUtils.toTraversable( new RecordChannel[]{ 
    			new RecordChannel(){
    			    public String getName() {return "DMRecordChannel";}
    				public RecordIterator getRecordIterator() 
    				{
    				    DistinctMapRecordsIterator outIter = new DistinctMapRecordsIterator(
    				       inputRecordChannel.getRecordIterator()
    				    );
    				    cancelables.add(outIter);
    					return outIter;
    				}
    				// Records pass through untouched, so the output shares the input's data model.
    				public DataModel getDataModel() {return inputRecordChannel.getDataModel();}
    			}
    	});
	}
    public ComponentDescriptor getDescriptor() {return DESCRIPTOR;}

    public void init(ComponentContext context, Parameters parameters)
    {
        this.parameters = parameters;  //keep a reference to the parameters
    }
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {}
    public void setInputData(TraversableBuilder<RecordChannel> inputData)
    {
        // Custom channels are skipped and only the first remaining channel is used; any further
        // channels are ignored.
        Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
        if( it.hasNext() )
        {
           this.inputRecordChannel = it.next();
        }
        else
        {
            // With no usable input channel the component cannot produce output, so setup fails
            // here.
            throw new ComponentException( 
                    new LocMsg(Messages.MISSING_INPUT_DATA,
                            new Object[]{}) );
        }
    }
    public void release()
    {
        // Only drops the references to the iterators; it does not cancel them.
        cancelables.clear();
    }
}
