/*
 * Reduce-side framework component that exposes one output record channel. setInputData takes the
 * first non-custom input channel and strips its first two fields from the data model. It then
 * builds the AggregateSettings from that trimmed model and the parameters kept by init, so init
 * has to run first. Each getRecordIterator call wraps a fresh input iterator in an
 * AggregateReduceRecordsIterator and registers it, so cancel reaches every iterator handed out;
 * release only forgets them.
 */
package com.qualara.ac.aggregate.reducer;

import com.qualara.ac.aggregate.common.settings.AggregateSettings;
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
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.utilities.control.Cancelable;

import java.util.ArrayList;
import java.util.List;

public class AggregateReduceComponent implements AnalyticComponent, RecordProducer {

	// Descriptor
	private static final ComponentDescriptor DESCRIPTOR = new AggregateReduceComponentDescriptor();
	
	private RecordChannel inputRecordChannel = null;
	private AggregateSettings settings = null;
	private Parameters parameters = null;
	private List<Cancelable> cancelables = new ArrayList<Cancelable>();
	/**
	 * Starts empty so settings can still be built when no input channel is supplied.
	 */
	private DataModel mapperInputDM = new DataModel();

	@Override
	public void cancel() {
		for (Cancelable cancelable : cancelables) {
			cancelable.cancel();
		}
	}
	
	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		return AFUtils.toTraversable(new RecordChannel() {
			
			@Override
			public String getName() {
				return "ARRecordChannel";
			}
			
			@Override
			public RecordIterator getRecordIterator() {
				// Needs setInputData to have found an input channel; each call opens a new input
				// iterator rather than sharing one.
				AggregateReduceRecordsIterator outIter = new AggregateReduceRecordsIterator(inputRecordChannel.getRecordIterator(),mapperInputDM, settings);
				cancelables.add(outIter);
				return outIter;
			}

			@Override
			public DataModel getDataModel() {
				// settings is assigned only in setInputData, so that call must come before this
				// one.
				return settings.getOutDataModel();
			}
		});
	}
	
	@Override
	public ComponentDescriptor getDescriptor() {
		return DESCRIPTOR;
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		this.parameters = parameters;
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		
	}
	
	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Custom record channels are dropped; only the first remaining channel is read and any
		// further ones are ignored.
		Traversable<RecordChannel> channels = AFUtils.filterOutCustomRecordChannels(inputData);
		if (channels.hasNext()) {
			RecordChannel recordChannel = channels.next();
			inputRecordChannel = recordChannel;
			mapperInputDM = removeExtraFields(inputRecordChannel.getDataModel());
		}
		
		settings = new AggregateSettings(parameters, mapperInputDM);
	}

	/**
	 * Copies the model without its first two fields; five fields give a model holding fields 2, 3
	 * and 4. The input needs at least two fields, since the list capacity is len - 2. The fields
	 * member is replaced from within anonymous subclass initialisers during construction.
	 */
	private DataModel removeExtraFields(final DataModel dataModel) {
		return new DataModel(dataModel) {
			{
				fields =  new Fields() {
					{
						int len = dataModel.getFields().getNumberOfFields();
						List<Field> newFields = new ArrayList<Field>(len - 2) ;
						for (int i = 2; i < len; i++) {
							newFields.add(dataModel.getFields().getField(i));
						}
						addField(newFields);
					}
				};
			}
		};
	}

	@Override
	public void release() {
		// Clears the registrations without cancelling the iterators.
		cancelables.clear();
	}

}
