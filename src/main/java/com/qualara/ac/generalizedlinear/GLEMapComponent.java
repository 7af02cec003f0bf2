/*
 * Runs one map step of the generalized linear engine over the records of its data channel and
 * sends what that step produces as its single output channel. setInputData sorts the incoming
 * channels by name, keeping the shared-data bytes, the ADMM client channel and the data channel,
 * and only then calls runMapper once. runMapper picks one of three paths. With an ADMM client
 * channel it hands the work to ADMMMapComponent. For the sample job it returns the kept records
 * themselves. Otherwise it fills one serialized job result, stored under key "1", which
 * GLEReduceComponent reads back and merges.
 */
package com.qualara.ac.generalizedlinear;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acregres.DesignMatrix;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.generalizedlinear.admm.mapper.ADMMMapComponent;
import com.qualara.ac.generalizedlinear.admm.mapper.ADMMSharedData;
import com.qualara.ac.generalizedlinear.base.GLEConstants;
import com.qualara.ac.generalizedlinear.base.GLEDataModelHelper;
import com.qualara.ac.generalizedlinear.base.GLEFilterRecordIterator;
import com.qualara.ac.generalizedlinear.base.GLEMRResult;
import com.qualara.ac.generalizedlinear.base.GLEMapReduceFactory;
import com.qualara.ac.generalizedlinear.base.MapReduceJob;
import com.qualara.ac.generalizedlinear.basefunctions.loglikefunctions.LogLikeTweedieHelper;
import com.qualara.ac.generalizedlinear.model.GLEPostEstimationMRResult;
import com.qualara.ac.generalizedlinear.modelpreparation.ModelPreMRResult;
import com.qualara.ac.generalizedlinear.modelselection.base.ModelSelectFetchDataMRResult;
import com.qualara.ac.generalizedlinear.modelselection.sample.PreSampleMRResult;
import com.qualara.ac.generalizedlinear.modelselection.sample.SampleSharedData;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.generalizedlinear.optimizer.GLEEstimationMRResult;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.ac.generalizedlinear.settings.GLESupportedParameters;
import com.qualara.ac.generalizedlinear.settings.SettingParser;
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
import com.qualara.analyticframework.componentapi.MultiDataPass;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Mapper component of the generalized linear engine. In a pass of the engine it runs the job the
 * "jobType" parameter names over its records (model preparation, least squares, estimation,
 * goodness of fit, the passes of model selection) with the shared data of the
 * "mapSharedDataChannel" channel, and sends the job's result as a custom channel. As the client of
 * an ADMM run (when a "ToClientRecordChannel" arrives) it accumulates the objective function,
 * gradient and Hessian ADMM asks for over its records and sends them back; without shared data
 * from the ADMM run it makes the design matrix itself with a preparation pass.
 */
public class GLEMapComponent implements AnalyticComponent, Progressable, RecordProducer, MultiDataPass {

	/**
	 * Used only to log an ACException before it is thrown again.
	 */
	private static final Logger log = Logger.getLogger(GLEMapComponent.class);

	/**
	 * Moves Loaded, then Initialized, then Running, then Finished or Failed; runMapper runs only
	 * from Initialized, so it runs at most once per instance.
	 */
	private ACConstants.State state = ACConstants.State.Loaded;
	private Parameters parameters = null;
	/**
	 * Stays null when no shared-data channel arrives or its first field is not opaque; the sample
	 * job reads it without a check, and the ADMM path then builds its own.
	 */
	private DataInput dataInput = null;
	private RecordChannel toClientChannel = null;
	private RecordChannel recordChannel = null;
	private DataModel dataModel = null;
	private VarList varList = null;
	/**
	 * Stays null until runMapper finishes; while null, getRecordChannels yields no channel.
	 */
	private RecordChannel output = null;

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor(GLEConstants.MODULE_ID, GLEConstants.MAPPER_COMPONENT_ID,
				GLEConstants.MAPPER_COMPONENT_DESCRIPTION, GLESupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		// Stored as a copy of the parameters passed in, and later used to build the variable list
		// and the settings.
		this.parameters = new Parameters(parameters);
		state = ACConstants.State.Initialized;
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		try {
			// Custom channels are dropped before the name checks, so only plain record channels
			// are sorted here.
			Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
			while (iter.hasNext()) {
				RecordChannel channel = iter.next();
				String name = channel.getName();
				if (GLEConstants.MAPPER_SHAREDDATE_NAME.equals(name)) {
					// Only the first record's first field is read; the opaque bytes become the
					// DataInput that the job results and sample shared data read from.
					Record rec = channel.getRecordIterator().next();
					DataVal val = rec.getField(0);
					if (DataVal.DataType.OPAQUE == val.getDataType()) {
						dataInput = new DataInputStream(new ByteArrayInputStream(((OpaqueVal) val).getVal().array()));
					}
				} else if ("ToClientRecordChannel".equals(name)) {
					toClientChannel = channel;
				} else if (!"cacheChannel".equals(name)) {
					recordChannel = channel;
					dataModel = channel.getDataModel();
					varList = VarListHelper.createVarList(dataModel, parameters);
				}
			}
			// The mapper starts only after the loop, so the shared data is in place whatever order
			// the channels came in; without a data channel nothing runs and no output is sent.
			if (recordChannel != null && state == ACConstants.State.Initialized) {
				state = ACConstants.State.Running;
				runMapper();
				state = ACConstants.State.Finished;
			}
		} catch (ACException e) {
			state = ACConstants.State.Failed;
			log.error("Error occurred: " + e);
			throw e;
		} catch (Exception e) {
			state = ACConstants.State.Failed;
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

	private void runMapper() throws IOException {
		GLESettings settings = new SettingParser(varList, parameters, dataModel).parse();
		// Encoders are adjusted for the settings before any path reads records, so every path
		// encodes the same way.
		new GLEDataModelHelper(settings).adjustEncodersForVarList(varList);
		if (toClientChannel != null) {
			ADMMMapComponent admm = new ADMMMapComponent();
			// The estimation shared data is read from the client channel before the mapper runs
			// over the records.
			admm.getEstimationSharedData(toClientChannel);
			// Shared data from the channel is used when present; otherwise a preparation pass over
			// the same records builds it, so the data channel is read twice.
			DataInput shared = dataInput != null ? dataInput : ownADMMSharedData(settings);
			admm.runMapper(settings, shared, varList, parameters, dataModel, recordChannel.getRecordIterator());
			output = admm.getResults();
			return;
		}
		MapReduceJob job = settings.getJobType();
		// Sampling sends records, not a serialized result, so it skips the result path below.
		if (job == MapReduceJob.MODELSELECTION_SAMPLE) {
			output = sample(settings);
			return;
		}
		ACSerializable result = createMapResult(job, settings);
		// Jobs that createMapResult does not list give null and fail here before any record is
		// read.
		if (result == null) {
			throw new ACException(ACMessages.INTERNAL_ERROR, "jobType " + job);
		}
		((GLEMRResult) result).updateForIterator(new GLEFilterRecordIterator(recordChannel.getRecordIterator(), varList, settings));
		Map<String, ACSerializable> results = new HashMap<String, ACSerializable>();
		// Key "1" is the key under which the reducer also stores its merged result.
		results.put("1", result);
		output = RecordChannelHelper.generateCustomRecordChannelMultiChunks(GLEConstants.MAPPER_OUTPUT_RECORDCHANNEL_NAME, results);
	}

	/**
	 * The class built here for a job should be the one GLEReduceComponent.resultClass gives for
	 * it, since the reducer reads each result back as that class; ESTIMATION and POST_ESTIMATION
	 * share one class.
	 */
	private ACSerializable createMapResult(MapReduceJob job, GLESettings settings) {
		switch (job) {
		case MODEL_PREPARATION:
		case LINEAR_REGRESSION:
			return new GLEMapReduceFactory().createMRResult(job.name(), settings, varList, dataInput);
		case ESTIMATION:
		case POST_ESTIMATION:
			return new GLEEstimationMRResult(settings, dataInput);
		case POST_DEVIANCE_PEARSON:
			return new GLEPostEstimationMRResult(settings, dataInput);
		case MODELSELECTION_PRESAMPLE:
			// The two model-selection passes take no shared data, so a null dataInput does not
			// matter for them.
			return new PreSampleMRResult(settings, varList);
		case MODELSELECTION_FETCHDATA_WITHOUTSAMPLE:
			return new ModelSelectFetchDataMRResult(settings, varList);
		default:
			return null;
		}
	}

	/**
	 * Keeps each record with the probability of its stratum (its target category) and sends the
	 * records kept, with the input's data model.
	 */
	private RecordChannel sample(GLESettings settings) throws IOException {
		SampleSharedData shared = new SampleSharedData();
		shared.readObject(dataInput);
		// Seeded from the shared seed, so the same records in the same order give the same sample.
		Random random = new Random(shared.getSeed());
		Encoder encoder = varList.getVar(settings.getDependent()).getEncoder();
		int target = settings.getDependent();
		final List<Record> kept = new ArrayList<Record>();
		RecordIterator it = recordChannel.getRecordIterator();
		while (it.hasNext()) {
			Record record = it.next();
			// With stratification the category is the encoded target rounded to an int, for
			// example 1.0 gives 1; without it every record uses the rate of category 0.
			int cat = shared.isStratified() ? (int) Math.round(encoder.encodeConst(record.getField(target))) : 0;
			// nextDouble is in [0, 1), so a rate of 0 keeps no record, a rate of 1 keeps all, and
			// 0.25 keeps about a quarter.
			if (random.nextDouble() < shared.getRate(cat)) {
				// The field values are held in the kept record's own array, so the kept record
				// does not read from the input record after the loop moves on.
				final DataVal[] fields = new DataVal[record.getNumFields()];
				for (int i = 0; i < fields.length; i++) {
					fields[i] = record.getField(i);
				}
				kept.add(new Record() {
					@Override
					public DataVal getField(int pos) {
						return fields[pos];
					}

					@Override
					public int getNumFields() {
						return fields.length;
					}
				});
			}
		}
		final DataModel model = dataModel;
		return new RecordChannel() {
			@Override
			public String getName() {
				return "sampleChannel";
			}

			@Override
			public RecordIterator getRecordIterator() {
				// Each call returns a new iterator starting at the first record, so the sample can
				// be read more than once.
				return new GLECachedRecordIteratorOverRecords(kept);
			}

			@Override
			public DataModel getDataModel() {
				return model;
			}
		};
	}

	/**
	 * Iterates over records held in memory.
	 */
	private static class GLECachedRecordIteratorOverRecords implements RecordIterator {
		private final List<Record> records;
		private int index = 0;

		GLECachedRecordIteratorOverRecords(List<Record> records) {
			this.records = records;
		}

		@Override
		public boolean hasNext() {
			// This iterator is not thread-safe, since index is a plain field.
			return index < records.size();
		}

		@Override
		public Record next() {
			// Past the end, List.get throws IndexOutOfBoundsException.
			return records.get(index++);
		}

		@Override
		public float getProgress() {
			// With an empty list the progress is 1; for example, after reading 3 of 4 records it
			// is 0.75.
			return records.isEmpty() ? 1f : index / (float) records.size();
		}
	}

	/**
	 * The shared data of an ADMM run that brought none: the design matrix of a preparation pass
	 * over the records, all of which are used.
	 */
	private DataInput ownADMMSharedData(GLESettings settings) throws IOException {
		ModelPreMRResult prep = new ModelPreMRResult(settings, varList);
		prep.updateForIterator(new GLEFilterRecordIterator(recordChannel.getRecordIterator(), varList, settings));
		DesignMatrix dm = new DesignMatrix(settings);
		// There is one dependent variable, and its category count comes from its encoder.
		dm.setDepVars(new int[] { settings.getDependent() },
				new int[] { varList.getVar(settings.getDependent()).getEncoder().getNumOfCategories() });
		dm.setFactorTables(prep.getFindAllParams().getTables());
		dm.createParameters();
		LogLikeTweedieHelper tweedie = prep.getTweedieHelper();
		// findLU computes the Tweedie index range from the log-z and j bounds the preparation pass
		// saw, together with the fixed scale and the distribution parameter.
		Tuple2<Integer, Integer> range = LogLikeTweedieHelper.findLU(tweedie.getMaxLogz(), tweedie.getMinLogz(),
				tweedie.getMaxj(), tweedie.getMinj(), settings.getScaleParaFixedValue(), settings.getDistParam());
		ADMMSharedData shared = new ADMMSharedData(dm, false, prep.getFreqCount(), prep.getTargetDistCount().getDistCounts(),
				false, range.first, range.second, tweedie.getMaxLogz(), tweedie.getMinLogz(), tweedie.getMaxj(), tweedie.getMinj());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The shared data is serialized and read back as a DataInput, so ADMM reads it the same
		// way as shared data that arrives on a channel.
		shared.writeObject(new DataOutputStream(bytes));
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		return new Traversable<RecordChannel>() {
			// Each call gives a new traversable that yields the output at most once.
			boolean hasNext = output != null;

			@Override
			public boolean hasNext() {
				return hasNext;
			}

			@Override
			public RecordChannel next() {
				hasNext = false;
				return output;
			}
		};
	}

	@Override
	public float getProgress() {
		// Progress is all or nothing: 0 until the run finishes, and it stays 0 after a failure.
		return state == ACConstants.State.Finished ? 1f : 0f;
	}

	@Override
	public void cancel() {
	}

	@Override
	public void release() {
	}
}
