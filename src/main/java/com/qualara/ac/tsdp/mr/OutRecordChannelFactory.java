package com.qualara.ac.tsdp.mr;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.tsdp.base.TSDPUtils;
import com.qualara.ac.tsdp.descriptives.SeriesSummaries;
import com.qualara.ac.tsdp.output.OutDataModelHelper;
import com.qualara.ac.tsdp.settings.TSDPSettings;
import com.qualara.ac.tsdp.transposition.MapOutputRecordIterator;
import com.qualara.ac.tsdp.transposition.ReduceOutputRecordIterator;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.datamodel.DataModel;

/**
 * Outputs record channels factory for methods of map and reduce.
 *
 */
public class OutRecordChannelFactory {

	public String copyright() {

		return "Copyright Example Vendor 2011";
	}

	/**
     * Creates output record channels of map method
     *
     * @param inputRecordChannel
     * @param settings TS model settings
     * @param varList
     * @return Traversable outputRecordChannels
     */
    public static Traversable<? extends RecordChannel> createTransposeMapOuput(final RecordChannel inputRecordChannel,
    										final TSDPSettings settings, final VarList varList){

        // The channel is lazy. Each getRecordIterator call wraps a fresh iterator over the input
        // channel, so input is read only when output is pulled.
        final RecordChannel outputRecordChannel = new CustomRecordChannel() {

            public String getName() {
                return "mapResultsChannel";
            }

            public RecordIterator getRecordIterator() {
                return new MapOutputRecordIterator(inputRecordChannel.getRecordIterator(), settings, varList);
            }

            public DataModel getDataModel() {
            	// The map output data model is rebuilt on every call.
            	return TSDPUtils.createMapOutDataModel(settings, varList);
            }
        };

        return AFUtils.toTraversable(outputRecordChannel);
	}

    /**
     * Creates output record channels of reduce method
     * @param inputRecordChannel
     * @param settings TS model settings
     * @param varList
     * @param inDataModel
     * @param outputContainer
     * @return Traversable outputRecordChannels
     */
    public static Traversable<? extends RecordChannel> createTransposeRedOuput(final RecordChannel inputRecordChannel,
									final TSDPSettings settings, final VarList varList,
									final DataModel inDataModel, final WritableContainer outputContainer){
    	// summaries are output as custom metadata.
    	final SeriesSummaries summaries = new SeriesSummaries();
    	// The output data model is built once, before the channel exists, so every getDataModel
    	// call returns the same object.
    	final OutDataModelHelper dataModelHelper = new OutDataModelHelper();
    	dataModelHelper.buildOutputDataModel(settings, varList, inDataModel);

        // This channel holds state. Only the first iterator it hands out carries the summary
        // computation, so re-reading the data does not add to the summaries again.
        final RecordChannel outputRecordChannel =  new RecordChannel() {

        	// Summaries are computed only on the first iteration
        	private boolean rewind = false;

            public String getName() {
                return "redDataRecordChannel";
            }

            // Here computes series summary information by injecting it into the iterator
            public RecordIterator getRecordIterator() {

                // Every iteration after the first gets a plain iterator.
                if(rewind)
                	return createReduceOutput();

                rewind = true;

                ReduceOutputRecordIterator it = createReduceOutput();
               	it.injectSummaryComputation(summaries);

                return it;
            }

            public DataModel getDataModel() {
            	return dataModelHelper.getOutputDataModel();
            }

            private ReduceOutputRecordIterator createReduceOutput(){
            	return new ReduceOutputRecordIterator(inputRecordChannel.getRecordIterator(),
            											settings, varList, outputContainer);
            }
        };

        // This channel shares the summaries object that the first data iterator computes into, so
        // it reflects only what that iterator has processed.
        RecordChannel summaryChannel = RecordChannelHelper
                .generateCustomRecordChannel("redCustomResultsChannel", "key", summaries);

        // The data channel is listed first and the summary channel second.
        return AFUtils.toTraversable(outputRecordChannel, summaryChannel);
	}

}
