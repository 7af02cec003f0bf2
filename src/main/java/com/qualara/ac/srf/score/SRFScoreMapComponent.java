/*
 * Runs the map side of partial random-forest scoring. setInputData collects the score instruction,
 * the input record stream, its data model, the variable list and the score settings.
 * setInputContainers then parses the PMML model using those values and prepares it with preScore,
 * so the data must be set before the containers. getRecordChannels exposes one result channel. Its
 * iterator pulls each input record, scores it partially with the current recordID, and wraps the
 * result as the single opaque field of a keyed record. The shared recordID counter numbers records
 * from 0 in input order and supplies both the score ID and the key.
 */
package com.qualara.ac.srf.score;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.ac.srf.score.base.SRFScoreInstruction;
import com.qualara.ac.srf.score.pmml.PartialScoreResult;
import com.qualara.ac.srf.score.pmml.RandomForestModelPartial;
import com.qualara.ac.srf.score.pmml.RandomForestModelPartialFactory;
import com.qualara.ac.srf.score.utils.IntegerToKey;
import com.qualara.ac.srf.settings.SRFSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.KeyedRecordIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Fields;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * This class is the implement of the map component in map/reduce scoring for
 * SRF model.
 * 
 * The entire mapper flow is listed here: 1) read the old model to be scored and
 * parse into object of model partial using
 * RandomForestModelPartialFactory.createModel, 2) call preScore to do some
 * preparation for scoring, 3) read the input data channel and score each
 * record partially.
 * 
 */
public class SRFScoreMapComponent implements AnalyticComponent, Progressable, RecordProducer {

	/**
	 * Set by setInputData to the last channel that is neither the shared-data nor the instruction
	 * channel. The result iterator and getProgress both read inputRecordIterator, so they depend
	 * on that call having run.
	 */
	protected RecordChannel inputRecordChannel = null;
	protected RecordIterator inputRecordIterator = null;
	protected ScoreSettings setting;
	protected Parameters parameters;
	protected DataModel dataModel;
	protected VarList varList;
	/**
	 * Decoded from the first record of the mapInstructions channel. It stays null if that channel
	 * is absent or its first field is not opaque.
	 */
	protected SRFScoreInstruction instruction;
	protected RandomForestModelPartial model;
	/**
	 * Counter for the next emitted record. It is used as the ID passed to scorePartial and as the
	 * source of the output key, then incremented once per record.
	 */
	protected long recordID = 0;

	@Override
	public void cancel() {
	}

	private CustomRecordChannel getRecordChannel() {
		return new CustomRecordChannel() {

			// Per-channel flag, so the input data model XML is attached only to the first partial
			// result this channel produces.
			boolean inputDataModelTag = true;

			@Override
			public DataModel getDataModel() {
				// Result records declare no fields; the one value each carries is the opaque form
				// of a partial result.
				return new DataModel() {
					{
						fields = new Fields();
					}
				};
			}

			@Override
			public String getName() {
				return SRFScoreConstants.SCORE_MAP_RESULT_RECORD_CHANNEL;
			}

			/**
			 * Get the iterator of the resulting records, which does some work,
			 * such as: a)create PartialScoreResult, b)set the data model of the
			 * data (only for the first record), c)set the recordId, d)convert
			 * the object to a KeyedRecord.
			 */
			@Override
			public KeyedRecordIterator getRecordIterator() {

				return new KeyedRecordIterator() {

					@Override
					public boolean hasNext() {
						return inputRecordIterator.hasNext();
					}

					@Override
					public float getProgress() {
						return inputRecordIterator.getProgress();
					}

					@Override
					public KeyedRecord next() {
						Record inputRecord = inputRecordIterator.next();
						// Tags the partial result with the current recordID, so that results for
						// the same record can be matched up again on the reduce side.
						PartialScoreResult partialScoreResult = model.scorePartial(inputRecord, false, recordID,
								setting);
						if (inputDataModelTag) {
							partialScoreResult.setInputDataModel(dataModel.toXmlString());
							inputDataModelTag = false;
						}

						final PartialScoreResult pResult = partialScoreResult;
						// The key is taken before the increment. The first record gets the key for
						// 0 and leaves recordID at 1; the second gets the key for 1.
						String key = new IntegerToKey(recordID).getKey();
						recordID += 1;

						return new KeyedRecord(key, new Record() {
							@Override
							public DataVal getField(int pos) {
								// Only position 0 holds a value; any higher position yields null.
								if (pos > 0) {
									return null;
								}
								return ComponentUtils.asOpaqueVal(pResult);
							}

							@Override
							public int getNumFields() {
								return 1;
							}
						});
					}
				};
			}
		};
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Yields exactly one channel. The first next() clears the flag, so hasNext returns false
		// afterwards.
		return new Traversable<RecordChannel>() {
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
		return inputRecordIterator.getProgress();
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor(SRFScoreConstants.SCORE_MODULE_ID, SRFScoreConstants.SCORE_MAPPER_COMPONENT_ID,
				SRFScoreConstants.SCORE_MAPPER_COMPONENT_DESCRIPTION, SRFSupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		// Only the parameters are kept here. The variable list and score settings are built from
		// them later, in setInputData.
		this.parameters = parameters;
	}

	@Override
	public void release() {

	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		Traversable<ContainerChannel> containers = inputContainers.build();

		// Every container is parsed in turn, and each one replaces model, so the model from the
		// last container read is the one used for scoring.
		while (containers.hasNext()) {
			ContainerChannel containerChannel = containers.next();
			ContainerIterator it = containerChannel.getContainerIterator();
			while (it.hasNext()) {
				ReadableContainer readCont = it.next();
				readCont.open();
				InputStream pmmlStream = null;
				try {
					// Looks up the PMML entry by the registered MIME type, then falls back to a
					// literal type string. A missing entry or a null data stream is reported as
					// XML_PARSE_ERROR.
					ContainerReadEntry entry = readCont
							.getEntryByMimeType(MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType());
					if (entry == null) {
						entry = readCont.getEntryByMimeType("application/vnd.spss.pmml+xml");
					}
					if (entry == null) {
						throw new ACException(ACMessages.XML_PARSE_ERROR);
					}
					pmmlStream = entry.getData();
					if (null == pmmlStream) {
						throw new ACException(ACMessages.XML_PARSE_ERROR);
					}

					// Uses setting, instruction and varList assigned in setInputData, so that call
					// has to come first.
					this.model = RandomForestModelPartialFactory.createModel(pmmlStream, this.setting, this.instruction);
					this.model.preScore(this.varList);
				} finally {
					if (pmmlStream != null) {
						IOUtils.close(pmmlStream);
					}
					IOUtils.close(readCont);
				}
			}
		}
	}

	@Override
	/**
	 * Set the input data, data model and instruction.
	 * The input data is stored in recordIterator for later scoring.
	 * @param inputData
	 * 
	 */
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		try {
			Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
			RecordChannel recordChannel = null;

			while (iter.hasNext()) {
				recordChannel = iter.next();

				String name = recordChannel.getName();
				// The shared-data channel is skipped entirely by this component.
				if (name.equals("mapSharedDataChannel")) {
					continue;
				}
				// Only the first record of the instruction channel is read, and only an opaque
				// field 0 is decoded into an instruction.
				if (name.equals("mapInstructions")) {
					RecordIterator it = recordChannel.getRecordIterator();
					Record inRec = it.next();
					DataVal val = inRec.getField(0);
					if (DataVal.DataType.OPAQUE == val.getDataType()) {
						ByteBuffer byteBuff = ((OpaqueVal) val).getVal();
						// Decodes from the whole backing array of the buffer;
						// SRFScoreInstruction.readObject reads it through the DataInput view.
						ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
						DataInput inputStream = new DataInputStream(inStream);
						this.instruction = new SRFScoreInstruction();
						this.instruction.readObject(inputStream);
					}
				} else {
					// Any other channel is treated as the data to score; if there are several, the
					// last one overwrites the earlier ones. The variable list and the score
					// settings are both derived from the init parameters.
					inputRecordChannel = recordChannel;
					inputRecordIterator = inputRecordChannel.getRecordIterator();
					dataModel = inputRecordChannel.getDataModel();
					varList = VarListHelper.createVarList(dataModel, parameters);
					setting = new ScoreSettings(parameters);
				}
			}
		} catch (ACException e) {
			// ACExceptions propagate unchanged; any other exception is wrapped as UNKNOWN_ERROR
			// with the original as cause.
			throw e;
		} catch (Exception e) {
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

}
