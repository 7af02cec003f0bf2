/*
 * Scores records with a model built from the input containers and can also publish the model's
 * data models and properties as a capabilities container. init must run first, because it stores
 * the parameters and settings that the later steps read. setInputContainers builds the model and
 * derives the output data models from it, while setInputData picks the record channel and its
 * variable list. The record channel from getRecordChannels scores lazily as its iterator is
 * pulled. The final output data model includes the input fields only if setInputData has already
 * stored the input data model when the model is built.
 */
package com.qualara.ac.scoring;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.common.Header;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.ChainedRecord;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.ac.acpmml.settings.ScoreSupportedParameters;
import com.qualara.ac.acpmml.util.ModelFactory;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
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

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

/**
 * Scores input records with a PMML model read from the input containers and
 * optionally publishes the model capabilities as an output container.
 */
public class ScoringComponent implements AnalyticComponent, RecordProducer,
		ContainerProducer {

	private static final Logger log = Logger
			.getLogger(ScoringComponent.class);

	private static final ACComponentDescriptor DESCRIPTOR = new ACComponentDescriptor(
			"scoring",
			"scoring",
			"scoring engine for standard PMML models",
			ScoreSupportedParameters.getSupportedParameters());

	/**
	 * Set when the record channels are requested; release logs the time elapsed since then.
	 */
	private long startTime = 0;

	private ComponentContext context;
	private Parameters parameters;
	private RecordChannel inputRecordChannel;
	private DataModel inputDataModel;
	private VarList inputVarList;
	/**
	 * Moves to Initialized once a model is built, to Failed on an input error and to Canceled on
	 * cancel; createOutputContainer is the only reader here.
	 */
	private State state = State.Loaded;
	private ScoreModel model;
	private DataModel scoreInputDataModel;
	private DataModel scoreOutputDataModel;
	/**
	 * Filled by createOutputContainer only when the settings request an output or capabilities
	 * container.
	 */
	List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();

	private ScoreSettings settings;
	/**
	 * Chosen by the model from the setting; when true, each output record chains the input record
	 * before the score record.
	 */
	private boolean isOutputInputData = false;
	/**
	 * Either the score output model alone, or the model's output built around the input data model
	 * when input fields are kept.
	 */
	private DataModel finalOutputDataModel;

	public ScoringComponent() {
		this.state = State.Loaded;
	}

	@Override
	public void cancel() {
		this.state = State.Canceled;
	}

	@Override
	public ContainerChannel getContainerChannel() {

		return new ContainerChannel() {
			// Created once per channel, so every iterator returned by getContainerIterator
			// advances this same cursor.
			Iterator<ReadableContainer> iter = outputContainers.iterator();
			int contIterCount = 0;

			@Override
			public String getName() {
				return "ScoringCapabilities";
			}

			@Override
			public ContainerIterator getContainerIterator() {

				return new ContainerIterator() {

					@Override
					public boolean hasNext() {
						return iter.hasNext();
					}

					@Override
					public ReadableContainer next() {
						// Counts the containers handed out; getProgress reads this count.
						contIterCount++;
						return iter.next();
					}

					@Override
					public float getProgress() {
						// Progress is 0 before any container, 1 once no container remains, otherwise
						// 0.1 after the first and 1 after the second or later.
						if (contIterCount > 0 && !iter.hasNext()) {
							// With a single container, one call to next sets the count to 1 and
							// leaves nothing, so progress is 1, not 0.1.
							return 1;
						}
						switch (contIterCount) {
						case 0:
							return 0;
						case 1:
							return (float) 0.1;
						default:
							return 1;
						}
					}
				};
			}
		};
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		startTime = System.currentTimeMillis();
		RecordChannel outputRecordChannel = new RecordChannel() {
			@Override
			public String getName() {
				return "ScoringOutput";
			}

			@Override
			public RecordIterator getRecordIterator() {					
				// Stays null when preScore rejects the input variables, and that null is returned.
				RecordIterator recIter = null;
				// In capabilities mode no records are produced, matching the empty data model
				// below.
				if( settings.isModelCapabilities() ) { 
					return ScoreUtils.emptyRecordIterator();
				}

				if (model == null) {
					log.error("Scoring the PMML model is not found.");
					throw new ACException(ACMessages.PMML_NOT_EXISTING);
				}

				if (model.preScore(inputVarList)) {
					recIter = createOutputIterator();
				}
				return recIter;
			}

			@Override
			public DataModel getDataModel() {
				return settings.isModelCapabilities() ? ScoreUtils.emptyDataModel() : finalOutputDataModel;
			} 
		};

		return AFUtils.toTraversable(outputRecordChannel);
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return DESCRIPTOR;
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {

		this.context = context;
		this.parameters = parameters;
		settings = new ScoreSettings(this.parameters);

		if (log.isDebugEnabled()) {
			log.debug("Scoring input paramters: " + parameters);
			log.debug("Scoring input paramters xml: "
					+ ScoreUtils.toXML(parameters));
		}
	}

	@Override
	public void setInputContainers(
			TraversableBuilder<ContainerChannel> containerBuilder) {

		try {
			// Only the first container channel is read; any further channels are ignored.
			Traversable<ContainerChannel> iter = containerBuilder.build();

			if (iter.hasNext()) {
				ContainerIterator containerIter = iter.next()
						.getContainerIterator();

				// Stops at the first container that yields a model, so any later containers are
				// never opened.
				while (model == null && containerIter.hasNext()) {

					ReadableContainer inputContainer = containerIter.next();
					inputContainer.open();
					try {

					// Tries the factory with the context, then without it, then reads a PMML entry
					// found by mime type.
					model = ModelFactory.createModel(inputContainer,
							parameters, context);
					if( model == null ) {
						model = ModelFactory
								.createModel(inputContainer, parameters);
					}
					if (null == model) {
						ContainerReadEntry entry = inputContainer
								.getEntryByMimeType(MimeType.APPLICATION_VND_SPSS_PMML_XML
										.getMimeType());

						if (entry == null) {
							// Second lookup by a literal mime-type string in case the entry was
							// stored under it.
							entry = inputContainer
									.getEntryByMimeType("application/vnd.spss.pmml+xml");
						}

						if (null != entry) {

							model = ModelFactory.createModel(entry.getData(),
									settings);
						}
					}

					if (null != model) {
						state = State.Initialized;
						isOutputInputData = model
								.isOutputInputData(settings.isOutputInputData());

						// The model is now set, so the loop ends after this container.
						createOutputContainer();
					}

					} finally {
						// Closes the container whether or not a model was built from it.
						IOUtils.close(inputContainer);
					}
				}

				// Reached only when a channel existed; with no channel at all, model stays null
				// and getRecordIterator raises the error later.
				if (null == model) {
					log.error("Scoring the PMML model is not found.");
					throw new ACException(ACMessages.PMML_NOT_EXISTING);
				}
			}

		} catch (ACException e) {
			// Known failures mark the component Failed before rethrowing; other exceptions are
			// wrapped below without changing state.
			log.error("Scoring the score model is not built: " + e);
			state = State.Failed;
			throw e;
		} catch (Exception e) {
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> recordBuilder) {

		try {
			// Custom channels are filtered out and the first remaining channel supplies the
			// records.
			Traversable<RecordChannel> iter = AFUtils
					.filterOutCustomRecordChannels(recordBuilder);

			if (!iter.hasNext()) {
				throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
			}

			this.inputRecordChannel = iter.next();
			this.inputDataModel = this.inputRecordChannel.getDataModel();
			// Without a data model, inputVarList stays null and is passed that way to preScore.
			if (inputDataModel != null) {
				this.inputVarList = VarListHelper.createVarList(
						inputDataModel, parameters);
			}

			if (log.isDebugEnabled()) {
				if (this.inputDataModel != null) {
					log.debug("Scoring the input data model="
							+ this.inputDataModel);
					log.debug("Scoring the input variable list="
							+ this.inputVarList);
					log.debug("Scoring the input data model XML: "
							+ ScoreUtils.toXML(this.inputDataModel));
				} else {
					log.debug("Scoring the input data model is null");
				}
			}
		} catch (ACException e) {
			log.error("Scoring error occured: " + e);
			state = State.Failed;
			throw e;
		} catch (Exception e) {
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

	@Override
	public void release() {
		log.debug(new StringBuilder().append("ElapsedTime of score dataset : ")
				.append(System.currentTimeMillis() - startTime).toString());
		// State, settings, outputContainers and finalOutputDataModel are left as they are.
		context = null;
		parameters = null;
		inputRecordChannel = null;
		inputDataModel = null;
		inputVarList = null;
		model = null;
		scoreInputDataModel = null;
		scoreOutputDataModel = null;
	}

	private RecordIterator createOutputIterator() {
		// A temporal causal model scores the series of all input records at once; its records
		// follow its own output data model.
		if (model.getType() == ModelType.TemporalCausalModeling) {
			// A temporal causal model scores the whole input iterator in one call, and neither
			// chaining nor isOutputInputData applies.
			return model.score(inputRecordChannel.getRecordIterator(), false);
		}

		return new RecordIterator() {

			// One chained record is reused for every output record.
			private ChainedRecord chainedRecord = null;
			private RecordIterator inputRecordIterator = inputRecordChannel
					.getRecordIterator();

			@Override
			public float getProgress() {
				float progress = inputRecordIterator.getProgress();
				return progress;
			}

			@Override
			public Record next() {
				Record inputRecord = inputRecordIterator.next();
				// Each record is scored only when the consumer pulls it.
				Record outputRecord = model.score(inputRecord, false);
				return formatOutputRecord(inputRecord, outputRecord);
			}

			@Override
			public boolean hasNext() {
				return inputRecordIterator.hasNext();
			}

			private Record formatOutputRecord(Record inputRecord,
					Record outputRecord) {

				if (isOutputInputData) {
					// The first call builds the chain with two slots; later calls only overwrite
					// slots 0 and 1, so every call returns the same object and callers must read
					// it before the next call.
					if (chainedRecord == null) {
						chainedRecord = new ChainedRecord(inputRecord);
						chainedRecord.addRecord(outputRecord);
					}
					chainedRecord.setRecord(0, inputRecord);
					chainedRecord.setRecord(1, outputRecord);
					return chainedRecord;
				} else {
					return outputRecord;
				}
			}
		};
	}

	private void createOutputContainer() {

		// Only runs after a model was built; setInputContainers sets Initialized just before
		// calling this.
		if (state == State.Initialized) {
			this.scoreInputDataModel = this.model.getInputDataModel();

			if (log.isDebugEnabled()) {
				log.debug("Score input data model: "
						+ ScoreUtils.toXML(scoreInputDataModel));
			}

			this.scoreOutputDataModel = this.model.getOutputDataModel();
			// inputDataModel is set only if setInputData ran before setInputContainers; otherwise
			// the score output model is used.
			this.finalOutputDataModel = this.isOutputInputData && this.inputDataModel != null ? 
					this.model.getOutputDataModel(this.inputDataModel)
					: this.scoreOutputDataModel;

			if (log.isDebugEnabled()) {
				log.debug("Score output data model: "
						+ ScoreUtils.toXML(finalOutputDataModel));
			}

			// Either setting leads to the container; in capabilities mode it is the component's
			// only output.
			if (settings.isOutputContainer() || settings.isModelCapabilities()) {

				@SuppressWarnings("resource")
				WritableContainer writableContainer = context
						.getContainerService().buildContainer(
								"ModelCapabilities",
								new MetaData(new Tuple2<String, String>(
										"mime-type",
										((MimeType.APPLICATION_VND_SPSS_DATAMODEL_XML)
												.getMimeType()))));
				try {
					writableContainer.open();
					// Writes three entries: the score input data model, the score output data
					// model and the model properties.
					ScoreUtils.writeDataModel(writableContainer,
							scoreInputDataModel, "ScoreInputDataModel");
					ScoreUtils.writeDataModel(writableContainer,
							scoreOutputDataModel, "ScoreOutputDataModel");
					writeModelProp(writableContainer, "ScoreModelProp");
					// Closed before its readable view is queued, so readers get the finished
					// entries.
					writableContainer.close();

					outputContainers.add(writableContainer
							.asReadableContainer());
				} catch (Exception e) {
					// On any failure the partly written container is closed and the error is
					// reported as an XML export error.
					IOUtils.close(writableContainer);
					throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
				}
			}

		}
	}

	/**
	 * Writes an XML entry with ModelProperties, containing ModelTypesSummary with ensemble, split
	 * and application attributes and one nested Model element.
	 */
	private void writeModelProp(WritableContainer writableContainer, String id) {
		OutputStream os = writableContainer.createEntry(new ContainerEntry(id
				+ ".xml", new MetaData(new Tuple2<String, String>("mime-type",
				(MimeType.APPLICATION_VND_SPSS_DATAMODEL_XML.getMimeType())))));
		XMLStreamWriter xmlWriter = null;

		try {			
			xmlWriter = XMLHelper.newXMLStreamWriter(os);
			xmlWriter.writeStartDocument();
			
			xmlWriter.writeStartElement("ModelProperties");
			xmlWriter.writeStartElement("ModelTypesSummary");
			if (model != null) {
				ModelType modelType = model.getType();
				Header header = model.getHeader();
				
				// Only a MiningModel reports its algorithm name as the ensemble type; every other
				// type reports "none".
				XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "ensembleType",
						modelType != ModelType.MiningModel ? "none" : model.getAlgorithmName()						
				);						
				xmlWriter.writeAttribute("hasSplits",
						(modelType == ModelType.Ext_SplitModels ? "true"
								: "false"));
				
				XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "appName", header.getAppName());
				XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "appVersion", header.getAppVersion());
				xmlWriter.writeStartElement("Model");
				
				String subType = model.getSubType();
				// A subtype such as "x:y" gives modelType "x" and extendedModelType "y"; without a
				// colon, the whole subtype becomes modelType.
				int pos = subType.indexOf(':'); 
				
				
				if( pos != -1 ) {
					xmlWriter.writeAttribute("modelType",  subType.substring(0, pos));
					xmlWriter.writeAttribute("extendedModelType",  subType.substring(pos+1));					
				} else {
					xmlWriter.writeAttribute("modelType", subType);
				}
				xmlWriter.writeEndElement();
			} else {
				// Without a model, fixed defaults are written and the Model element gets type
				// "UNKNOWN".
				xmlWriter.writeAttribute("ensembleType", "none");
				xmlWriter.writeAttribute("hasSplits", "false");					
				xmlWriter.writeStartElement("Model");
				xmlWriter.writeAttribute("modelType", "UNKNOWN");
				xmlWriter.writeEndElement();
			}
			// Closes ModelTypesSummary, then ModelProperties.
			xmlWriter.writeEndElement();
			xmlWriter.writeEndElement();
			
			xmlWriter.writeEndDocument();
			xmlWriter.flush();
			xmlWriter.close();
			// The stream is closed explicitly here, and through IOUtils on the failure path.
			os.close();			

		} catch (Exception e) {
			// Close failures are only logged so that the original exception is the one rethrown.
			if (xmlWriter != null) {
				try {
					xmlWriter.close();
				} catch (Exception ce) {
					log.debug("Closing the XML writer failed: " + ce);
				}
			}
			IOUtils.close(os);
			throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
		}

	}
}
