/*
 * Runs the reduce side of partial random-forest scoring. It reads the map results, merges
 * consecutive partial results that share a recordID, and turns each merged result into an output
 * record through the PMML model. init builds the score settings, setInputContainers parses the
 * model and decides whether input fields are echoed, and setInputData fetches the map-result
 * iterator and reads its first result ahead. The output iterator holds one pending merged result
 * in mergedPartialScoreResult. A group is emitted only once the first record of the next group, or
 * the end of input, has been seen.
 */
package com.qualara.ac.srf.score;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.ac.srf.score.base.SRFScoreInstruction;
import com.qualara.ac.srf.score.pmml.PartialScoreResult;
import com.qualara.ac.srf.score.pmml.RandomForestModelPartial;
import com.qualara.ac.srf.score.pmml.RandomForestModelPartialFactory;
import com.qualara.ac.srf.score.pmml.SRFChainedRecord;
import com.qualara.ac.srf.score.pmml.ScoreResult;
import com.qualara.ac.srf.settings.SRFSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * This class is the implement part of the reducer component in map/reduce
 * scoring for SRF model.
 * 
 */
public class SRFScoreReducerComponent implements AnalyticComponent, Progressable, RecordProducer {

	protected Parameters parameters;
	protected Map<String, ACSerializable> reducerResult = null;

	/**
	 * Map-result records, each holding one opaque partial result. Results for the same recordID
	 * must arrive next to each other, because only consecutive ones are merged into one output.
	 */
	protected RecordIterator mapResultRecordIterater;

	protected ScoreSettings setting;
	protected RandomForestModelPartial model;
	protected VarList varList; // not used
	private DataModel finalOutputDataModel;

	/**
	 * Pending group being accumulated. Null means every map result has been emitted, which makes
	 * hasNext false.
	 */
	private PartialScoreResult mergedPartialScoreResult = new PartialScoreResult();
	/**
	 * Set in setInputContainers from the model and the setting; decides whether each output record
	 * also carries the input record.
	 */
	protected Boolean isOutputInputData;
	/**
	 * Built once, from the first partial result that carries input data model XML, and not
	 * replaced afterwards.
	 */
	protected DataModel inputDataModel = null;


	@Override
	public void cancel() {
	}
	
	private  RecordIterator createOutputIterator(){
		return new RecordIterator() {

			// A single record reused for every output when input data is echoed. Each next()
			// overwrites its two slots, so a caller must read a record before asking for the next
			// one.
			private SRFChainedRecord chainedRecord = null;
			
			@Override
			public float getProgress() {
				return mapResultRecordIterater.getProgress();
			}

			@Override
			public Record next() {
				// Defaults to the pending group, which is what gets returned when no map records
				// remain.
				PartialScoreResult result = mergedPartialScoreResult;

				if (mapResultRecordIterater.hasNext()) {
					boolean getOneAndBreak = false;
					// Reads ahead: a record with the pending recordID merges into it, while the
					// first record with a different ID closes the group, becomes the new pending
					// result and stops the loop. Example: with ID 0 pending and IDs 0,1 left, the
					// 0 merges, group 0 is returned and 1 becomes pending. The next call then
					// returns 1 and clears the pending result.
					while (mapResultRecordIterater.hasNext()) {

						Record record = mapResultRecordIterater.next();
						DataVal dataVal = record.getField(0);

						// Records whose field is not opaque are skipped without affecting the
						// pending group.
						if (DataVal.DataType.OPAQUE == dataVal.getDataType()) {
							ByteBuffer byteBuff = ((OpaqueVal) dataVal).getVal();
							ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
							DataInput dataInput = new DataInputStream(inStream);

							PartialScoreResult partialResult = new PartialScoreResult();
							try {
								partialResult.readObject(dataInput);

								String inputDataModelStr = partialResult.getInputDataModel();
								if (null != inputDataModelStr && null == inputDataModel) {
									inputDataModel = new DataModel();
									inputDataModel.fromXMLString(inputDataModelStr);
								}

								if (mergedPartialScoreResult.getRecordID() == partialResult.getRecordID()) {
									mergedPartialScoreResult.merge(partialResult);
								} else {
									result = mergedPartialScoreResult;
									mergedPartialScoreResult = partialResult;
									getOneAndBreak = true;
									break;
								}
							} catch (IOException e) {
								// A failed read of a partial result is reported as INTERNAL_ERROR.
								throw new ACException(ACMessages.INTERNAL_ERROR);
							}
						}

					}
					// Input ran out without reaching a new recordID, so the pending group is the
					// last one. Clearing it makes hasNext false.
					if (!getOneAndBreak) {
						result = mergedPartialScoreResult;
						mergedPartialScoreResult = null;
					}
				} else {
					result = mergedPartialScoreResult;
					mergedPartialScoreResult = null;
				}

				ScoreResult scoreResult = new ScoreResult(result);

				// Fills the model's output record from the merged score, then pairs it with the
				// input record carried by the partial result.
				OutputRecord outputRecord = model.getOutputRecord();
				model.converScoreResultToRecord(setting, outputRecord, scoreResult);
				Record inputRecord = result.getInputRecord();
				Record finalRecord = formatOutputRecord(inputRecord, outputRecord);
				return finalRecord;
			}

			private Record formatOutputRecord(Record inputRecord, Record outputRecord) {

				// Unboxes isOutputInputData, which is set in setInputContainers.
				if (isOutputInputData) {
					// Built once with both records, so that slots 0 and 1 exist for the setRecord
					// calls below.
					if (chainedRecord == null) {
						chainedRecord = new SRFChainedRecord(inputRecord);
						chainedRecord.addRecord(outputRecord);
					}
					
					chainedRecord.setRecord(0, inputRecord);
					chainedRecord.setRecord(1, outputRecord);
					return chainedRecord;
				} else {
					// Without echoing, each output gets a new record that wraps only the model's
					// output record.
					return new SRFChainedRecord(outputRecord);
				}
			}

			@Override
			public boolean hasNext() {
				// True while map records remain or a pending group is still waiting to be emitted.
				return (mapResultRecordIterater.hasNext() || null != mergedPartialScoreResult);
			}
		};
	}

	private RecordChannel getRecordChannel() {
		RecordChannel outputRecordChannel = new RecordChannel() {

			@Override
			public String getName() {
				return SRFScoreConstants.SCORE_REDUCE_RESULT_CHANNEL;
			}

			@Override
			public RecordIterator getRecordIterator() {

				RecordIterator recIter = null;

				// When model capabilities are requested, the channel yields no records, and
				// getDataModel returns an empty model.
				if (setting.isModelCapabilities()) {
					return ScoreUtils.emptyRecordIterator();
				}

				recIter = createOutputIterator();
				return recIter;
			}

			@Override
			public DataModel getDataModel() {

				// getting dataModel after output data model decided which include inputDataModel.
				DataModel scoreOutputDataModel = model.getOutputDataModel();
				// Input fields are included only when echoing is on and an input data model has
				// been read; otherwise the score-only model is used.
				finalOutputDataModel = (isOutputInputData && inputDataModel != null) ? 
						model.getOutputDataModel(inputDataModel) : scoreOutputDataModel;

				//output model capabilities if required
				return setting.isModelCapabilities() ? ScoreUtils.emptyDataModel() : finalOutputDataModel;
			}
		};
		return outputRecordChannel;
	}

	public Traversable<? extends RecordChannel> getRecordChannels() {
		return new Traversable<RecordChannel>() {
			// Yields exactly one channel. The first next() clears the flag.
			boolean hasNext = true;

			@Override
			public boolean hasNext() {
				return hasNext;
			}

			@Override
			public RecordChannel next() {
				hasNext = false;
				return getRecordChannel();
			}
		};
	}

	@Override
	public float getProgress() {
		// Progress is not tracked; this method always returns 0.
		return 0;
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor(SRFScoreConstants.SCORE_MODULE_ID, SRFScoreConstants.SCORE_REDUCER_COMPONENT_ID,
				SRFScoreConstants.SCORE_REDUCER_COMPONENT_DESCRIPTION, SRFSupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		this.parameters = parameters;
		// Built here because setInputContainers needs the settings to build the model and to
		// decide isOutputInputData.
		this.setting = new ScoreSettings(this.parameters);
	}

	@Override
	public void release() {
	}

	/**
	 * Open a readable container to get pmml stream, parse this stream to get an
	 * object of RandomForestModelPartial. This parsed model is used for almost
	 * all following processes.
	 */
	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		// Each container replaces model and isOutputInputData, so the values from the last one
		// read win.
		Traversable<ContainerChannel> containers = inputContainers.build();

		while (containers.hasNext()) {
			ContainerChannel containerChannel = containers.next();
			ContainerIterator it = containerChannel.getContainerIterator();
			while (it.hasNext()) {
				ReadableContainer readCont = it.next();
				readCont.open();
				try {
					ContainerReadEntry entry = readCont.getEntryByMimeType(MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType());
					if (entry == null) {
						entry = readCont.getEntryByMimeType("application/vnd.spss.pmml+xml");
					}
					if (entry == null) {
						throw new ACException(ACMessages.XML_PARSE_ERROR);
					}
					InputStream pmmlStream = entry.getData();
					if (null == pmmlStream) {
						throw new ACException(ACMessages.XML_PARSE_ERROR);
					}

					try {
						// No instruction channel is read here; the model is built with a fixed
						// SRFScoreInstruction(0, 1).
						this.model = RandomForestModelPartialFactory.createModel(pmmlStream, this.setting,
								new SRFScoreInstruction(0, 1));

						this.isOutputInputData = this.model.isOutputInputData(this.setting.isOutputInputData());
					} finally {
						IOUtils.close(pmmlStream);
					}
				} finally {
					IOUtils.close(readCont);
				}
			}
		}
	}

	/**
	 * Obtain the record iterator of the map results and read the first partial
	 * result together with the input dataModel it carries.
	 */
	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {

		// Each channel overwrites the iterator and the pending result, so only the records of the
		// last channel are reduced.
		Traversable<RecordChannel> iter = inputData.build();
		while (iter.hasNext()) {

			
			RecordChannel ch = iter.next();
			
			mapResultRecordIterater = ch.getRecordIterator();

			// An empty channel leaves the pending result null, so the output iterator reports no
			// records at all.
			mergedPartialScoreResult = mapResultRecordIterater.hasNext() ? new PartialScoreResult() : null;
			if (mapResultRecordIterater.hasNext()) {
				Record record = mapResultRecordIterater.next();
				DataVal dataVal = record.getField(0);
				DataVal.DataType type = dataVal.getDataType();

				// If the first field is not opaque, the pending result stays a fresh, unread
				// PartialScoreResult. The output iterator still treats it like any other pending
				// group.
				if (DataVal.DataType.OPAQUE == type) {
					ByteBuffer byteBuff = ((OpaqueVal) dataVal).getVal();

					ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
					DataInput dataInput = new DataInputStream(inStream);
					try {
						// Reading the first result ahead makes it the pending group that next()
						// merges later results into. It also captures the input data model, so
						// getDataModel can include input fields before any output is read.
						mergedPartialScoreResult.readObject(dataInput);

						String inputDataModelStr = mergedPartialScoreResult.getInputDataModel();
						if (null != inputDataModelStr && null == inputDataModel) {
							inputDataModel = new DataModel();
							inputDataModel.fromXMLString(inputDataModelStr);
						}
					} catch (IOException e) {
						throw new ACException(ACMessages.INTERNAL_ERROR);
					}
				}
			}
		}
	}

}
