/*
 * Wraps the transposition iterators into record channels for the two stages. The map channel
 * builds a fresh MapOutputRecordIterator over a fresh input iterator on each getRecordIterator
 * call. The reduce stage returns a data channel and a summary channel that share one
 * SeriesSummaries. Only the first reduce iterator updates it, so a second pass over the data does
 * not count series twice.
 */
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

public class OutRecordChannelFactory {
	
	/**
	 * Method to create map-output channel
	 */
	public static Traversable<? extends RecordChannel> createTransposeMapOuput(final RecordChannel inputRecordChannel,
			final TSDPSettings settings, final VarList varList) {
		RecordChannel outputRecordChannel = new CustomRecordChannel() {

			@Override
			public String getName() {
				return "mapResultsChannel";
			}

			@Override
			public RecordIterator getRecordIterator() {
				return new MapOutputRecordIterator(inputRecordChannel.getRecordIterator(), settings, varList);
			}

			@Override
			public DataModel getDataModel() {
				// The map data model is rebuilt from settings and var list on every call.
				return TSDPUtils.createMapOutDataModel(settings, varList);
			}

		};
		return AFUtils.toTraversable(new RecordChannel[] { outputRecordChannel });
	}
	
	/**
	 * Method to create reduce-output and summary channels
	 */
	public static Traversable<? extends RecordChannel> createTransposeRedOuput(final RecordChannel inputRecordChannel,
			final TSDPSettings settings, final VarList varList, final DataModel inDataModel,
			final WritableContainer outputContainer) {
		final SeriesSummaries summaries = new SeriesSummaries();
		final OutDataModelHelper dataModelHelper = new OutDataModelHelper();
		// The output data model is built once here, before any iterator exists, and getDataModel
		// returns that same instance.
		dataModelHelper.buildOutputDataModel(settings, varList, inDataModel);
		RecordChannel outputRecordChannel = new RecordChannel() {
			/**
			 * Set once the first iterator has been handed out; only that
			 * iterator updates the summaries.
			 */
			private boolean rewind = false;

			@Override
			public String getName() {
				return "redDataRecordChannel";
			}

			@Override
			public RecordIterator getRecordIterator() {
				if (rewind) {
					// secondary iterator, no need to update summary computation
					return createReduceOutput();
				} else {
					rewind = true;
					ReduceOutputRecordIterator it = createReduceOutput();
					// true first iterator
					it.injectSummaryComputation(summaries);
					return it;
				}
			}

			@Override
			public DataModel getDataModel() {
				return dataModelHelper.getOutputDataModel();
			}

			private ReduceOutputRecordIterator createReduceOutput() {
				// Each call opens a new input iterator but writes to the same output container.
				return new ReduceOutputRecordIterator(inputRecordChannel.getRecordIterator(), settings, varList,
						outputContainer);
			}
		};
		
		// The summary channel wraps the same SeriesSummaries instance that the first data iterator
		// updates.
		RecordChannel summaryChannel = RecordChannelHelper.generateCustomRecordChannel(
				"redCustomResultsChannel", "key", summaries);
		
		return AFUtils.toTraversable(new RecordChannel[] { outputRecordChannel, summaryChannel });
	}
}
