/*
 * Prepares the scoring step of the time series engine: from a model container it derives the data
 * models that scoring input and output records will use, and it passes the TSDPOutput.json entry
 * on as a new container. The framework is expected to call init first, then setInputContainers,
 * which fills the parser, model variable list and copied container, and only then
 * getRecordChannels and getContainerChannel, which read that state. Both record channels it
 * returns carry a data model and no records.
 */
package com.qualara.ac.tsc.score.component;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.output.OutDataModelHelper;
import com.qualara.ac.tsc.score.settings.TSScoreParameterParser;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
import com.qualara.ac.tsc.score.settings.TSScoreSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class PreScoreComponent implements AnalyticComponent, RecordProducer, ContainerProducer {

	private static final Logger log = Logger.getLogger(PreScoreComponent.class);
	/**
	 * Set by init and read by the later lifecycle calls; they stay null if init has not run.
	 */
	private ComponentContext context = null;
	private Parameters parameters = null;
	private TSScoreSettings setting = null;
	private TSDPOutput tsdpOutput = null;
	private ReadableContainer tsdpOutputContainer = null;
	/**
	 * Set in setInputContainers and used by getRecordChannels; if several channels arrive, the
	 * last one processed wins.
	 */
	private ContainerParser conParser = null;
	private VarList builtModelVarList = null;

	/**
	 * Rebuilt from the parameters each time getRecordChannels runs; the two data model builders
	 * read it, so it must be set before they are called.
	 */
	private TSScoreSettings settings = null;

	@Override
	public void cancel() {
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("tsc", "score_prescore",
				"prescore component of time series engine",
				TSScoreSupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		this.context = context;
		this.parameters = parameters;
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		// Only the first container of each channel is read; any further containers in the same
		// channel are ignored.
		Traversable<ContainerChannel> containers = inputContainers.build();
		while (containers.hasNext()) {
			ContainerChannel containerChannel = containers.next();
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Container channel name: " + containerChannel.getName());
			}
			ContainerIterator it = containerChannel.getContainerIterator();
			if (it.hasNext()) {
				ReadableContainer readCont = it.next();
				conParser = new ContainerParser(readCont);
				// The variable list comes from the model container's data model combined with the
				// component parameters, and it feeds both the settings and the data models built
				// later.
				builtModelVarList = VarListHelper.createVarList(
						conParser.getDataModel(), parameters);

				// The container has to be open before its TSDPOutput.json entry can be read; it is
				// closed again on both the success path and the error path.
				readCont.open();
				WritableContainer writableContainer = null;
				OutputStream os = null;
				InputStream is = null;
				try {
					// The copy goes into a fresh JSON container from the framework's container
					// service, labelled with the same mime type as its single entry.
					writableContainer = context.getContainerService().buildContainer("JSON", new MetaData(new Tuple2<String, Object>("mime-type", MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType())));
					writableContainer.open();
					os = writableContainer.createEntry(new ContainerEntry("TSDPOutput.json", new MetaData(new Tuple2<String, Object>("mime-type", MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType()))));
					// Copies the entry in 20 KiB chunks until read returns a count of zero or
					// less.
					byte[] buffer = new byte[20*1024];
					int len = 0;
					is = readCont.getEntry("TSDPOutput.json").getData();
					while ((len = is.read(buffer)) > 0){
						os.write(buffer, 0, len);
					}
					is.close();
					os.close();
					writableContainer.close();
					// The writable container is closed before it is turned into a readable one, so
					// the copied entry is complete when later consumers read it.
					tsdpOutputContainer = writableContainer.asReadableContainer();
					// Clearing the reference keeps the finally block from closing the container
					// that is now exposed through getContainerChannel.
					writableContainer = null;

				} catch (IOException e) {
					// An I/O error fails the step; readCont is closed before the error is thrown.
					IOUtils.close(readCont);
					throw new ACException(e, ACMessages.INTERNAL_ERROR);
				} finally {
					IOUtils.close(is);
					IOUtils.close(os);
					IOUtils.close(writableContainer);
				}
				IOUtils.close(readCont);
			}
		}
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
	}

	@Override
	public void release() {
	}

	@Override
	public ContainerChannel getContainerChannel() {
		// If setInputContainers has not stored a copy yet, the channel's single element is null.
		return createContainerChannel(tsdpOutputContainer);
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Needs conParser and builtModelVarList from setInputContainers; the settings it returns
		// are stored in the field that both data model builders read.
		settings = TSScoreParameterParser.createSetting(parameters,
				context.getMessageService(), builtModelVarList, conParser);
		
		DataModel inputDataModel = getInputDataModel();
		DataModel outputDataModel = getOutputDataModel();
		
		// The input channel is listed first and the output channel second; both iterators report
		// no records.
		return AFUtils.toTraversable(new RecordChannel[] {
				createRecordChannel("preScoreInputRecordChannel", inputDataModel),
				createRecordChannel("preScoreOutputRecordChannel", outputDataModel)
		});
	}

	/**
	 * Builds the data model for records to be scored, limited to the metrics the selected targets
	 * need: the metric of each target with an ES model or an ARIMA model without predictors, and
	 * for an ARIMA model with predictors also the metric of every predictor. Metrics are kept in
	 * first-seen order with no duplicates. Targets in none of the three lists add nothing.
	 */
	private DataModel getInputDataModel() {
		//calculate metric value list for time series that want to scored
		List<String> esTargetList = conParser.getEsModelTargetList();
		List<Integer> metricValueList = new ArrayList<Integer>();
		List<FieldID> targetList = settings.getTargetList();
		
		List<String> noPredictorArimaTargetList = conParser.getNoPredictorArimaModelTargetList();
		List<String> arimaTargetList = conParser.getArimaModelTargetList();
		Map<String, ArrayList<String>> arimaModel = conParser.getArimaModel();
		
		for (FieldID target : targetList) {
			int[] targetDimMetricValue = target.getDimMetricValue();
			// The metric is the last element of the dimension/metric array, so the array needs at
			// least one element; for example {2, 0, 3} gives metric 3.
			Integer targetMetricVal =  targetDimMetricValue[targetDimMetricValue.length - 1];

			// Targets are matched by their string form against the parser's target lists.
			if (esTargetList.contains(target.toString()) || noPredictorArimaTargetList.contains(target.toString())) {
				if (!metricValueList.contains(targetMetricVal)) {
					metricValueList.add(targetMetricVal);
				}
			} else if (arimaTargetList.contains(target.toString())) {
				//arima model with predictor
				if (!metricValueList.contains(targetMetricVal)) {
					metricValueList.add(targetMetricVal);
				}
				// Expects the ARIMA model map to hold a predictor list for every target in the
				// ARIMA list. For example, a target with metric 3 and predictors with metrics 5
				// and 3 leaves the list as [3, 5].
				ArrayList<String> predictorList = arimaModel.get(target.toString());
				for (String predictor : predictorList) {
					FieldID filedID = new FieldID(predictor);
					int[] predictorDimMetricValue = filedID.getDimMetricValue();
					Integer predictorMetricVal = predictorDimMetricValue[predictorDimMetricValue.length - 1];
					
					if (!metricValueList.contains(predictorMetricVal)) {
						metricValueList.add(predictorMetricVal);
					}
				}
			}
			
		}
		//create score input var list
		VarList scoreInputVarList = ScoreUtils.createScoreInputVarList(settings,
				builtModelVarList, metricValueList);
		// The value field and the encoding flag from the settings decide how the variable list is
		// turned into a data model; the output model is built the same way.
		OutDataModelHelper outDMHelper = new OutDataModelHelper();
		outDMHelper.buildOutputDataModel(settings.getValueField(), settings.isDataEncoded(), scoreInputVarList);
		return outDMHelper.getOutputDataModel();
	}

	private DataModel getOutputDataModel() {
		// The output variables come from the settings and the built model alone, without the
		// metric filtering applied to the input side.
		VarList outputVarList = ScoreUtils.createOutputVarList(settings, builtModelVarList);
		OutDataModelHelper outDMHelper = new OutDataModelHelper();
		outDMHelper.buildOutputDataModel(settings.getValueField(), settings.isDataEncoded(), outputVarList);
		return outDMHelper.getOutputDataModel();
	}

	/**
	 * Each call to getContainerIterator builds a new one-element list, so every iterator yields
	 * the same container exactly once.
	 */
	private ContainerChannel createContainerChannel(final ReadableContainer container) {
		return new ContainerChannel() {
			@Override
			public String getName() {
				return "tsdpInputConatainerChannel";
			}

			@Override
			public ContainerIterator getContainerIterator() {
				List<ReadableContainer> contanerList = new ArrayList<ReadableContainer>(1);
				contanerList.add(container);
				final Iterator<ReadableContainer> iter = contanerList.iterator();
				return new ContainerIterator() {
					@Override
					public boolean hasNext() {
						return iter.hasNext();
					}

					@Override
					public ReadableContainer next() {
						return iter.next();
					}

					public float getProgress() {
						return 0;
					}
				};
			}
		};
	}

	/**
	 * These channels only publish a data model; the iterator reports no records and always gives a
	 * progress of 0.
	 */
	private RecordChannel createRecordChannel(final String channelName, final DataModel dataModel) {
		return new RecordChannel() {
			@Override
			public String getName() {
				return channelName;
			}

			@Override
			public RecordIterator getRecordIterator() {
				return new RecordIterator() {

					@Override
					public boolean hasNext() {
						return false;
					}

					@Override
					public Record next() {
						return null;
					}

					public float getProgress() {
						return 0;
					}
				};
			}

			@Override
			public DataModel getDataModel() {
				return dataModel;
			}
		};
	}
}
