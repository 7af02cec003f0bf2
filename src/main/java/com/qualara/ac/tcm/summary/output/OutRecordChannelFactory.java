package com.qualara.ac.tcm.summary.output;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.RecordChannelHelper;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.score.mr.MapInstruction;
import com.qualara.ac.tcm.summary.mr.ModelSelectorMapper;
import com.qualara.ac.tcm.summary.parameter.SummarySetting;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.RecordChannel;

import java.util.Map;

/** 
* @ClassName: OutRecordChannelFactory 
* @Description: this class used to create the record channel result of 
* the model selector
*
*/
public class OutRecordChannelFactory {
    public String copyright() { return "Copyright Example Vendor 2011"; }

    /**
	 * @Title: createSelectorMapOutChannle
	 * @Description: create the Select map output channel
	 * @param setting
	 * @param instructions
	 * @param targetPredictGraph
	 * @param tcmxmlCon
	 */
	public static Traversable<? extends RecordChannel> createSelectorMapOutChannle(
			SummarySetting setting,
			RecordChannel instructions,
			final TargetPredictorGraph targetPredictGraph,
			final ReadableContainer tcmxmlCon )
    {
		// The instructions channel is read as one MapInstruction, and its entry list tells the
		// mapper which entries to work on.
		MapInstruction instruction = ComponentUtils
				.readObject(MapInstruction.class, instructions);

		ModelSelectorMapper mapper = new ModelSelectorMapper(setting, tcmxmlCon,
				targetPredictGraph, instruction.getEntryList());

		// Selection runs once, here, before any channel is handed out, so getSelectedModel returns
		// the finished result.
		mapper.selectModels();
		final Map<String, ACSerializable> mapResult = mapper
				.getSelectedModel();

        // yields a single channel holding the selected models
        return new Traversable<RecordChannel>(){
            // Single-shot traversal: the first next() clears the flag, so callers see exactly one
            // channel.
            boolean hasNext = true;

			@Override
			public boolean hasNext() {
				return this.hasNext;
			}

			@Override
			public RecordChannel next() {
				this.hasNext = false;
				// Each call builds a new channel over the same result map.
				return RecordChannelHelper.generateCustomRecordChannel(
						"mapResultsChannel", mapResult);
			}

		};

	}
}
