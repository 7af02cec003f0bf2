/*
 * Runs a chain of map-reduce passes as an iterative director. init selects the time-field range
 * job, each getExecutionPlan call builds a plan for the current mrJob, and each postAnalyze call
 * consumes that job's results and moves mrJob on. The time pass merges range results into
 * shareDataForTime and publishes actStartTime and actEndTime. An optional input-field range pass
 * fills mapInputFields, and the parse pass checks the output channel, may swap in a rebuilt data
 * model, and marks the run finished. getContainerChannel then writes two JSON containers and
 * exposes them, so parameters, state and mrJob must be updated in the framework's
 * plan-then-analyze order.
 */
package com.qualara.ac.stemdp.stemdp.regular;

import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.ACMRJobsLog;
import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.stemdp.stemdp.base.GeoCoorMapTableResult;
import com.qualara.ac.stemdp.stemdp.base.MapReduceJob;
import com.qualara.ac.stemdp.stemdp.base.StemdpMapReduceFactory;
import com.qualara.ac.stemdp.stemdp.base.StemdpMessageService;
import com.qualara.ac.stemdp.stemdp.i18n.Messages;
import com.qualara.ac.stemdp.stemdp.output.GeoTableJsonExporter;
import com.qualara.ac.stemdp.stemdp.output.JsonExporter;
import com.qualara.ac.stemdp.stemdp.range.RangeResult;
import com.qualara.ac.stemdp.stemdp.rangetimefield.RangeTimeFieldResult;
import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.ac.stemdp.stemdp.settings.SupportedParameters;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.json.JsonWriter;
import com.qualara.math.MissingValue;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ParseRegularIterativeExecutionDirector implements IterativeExecutionDirector, ContainerProducerDirector {
	private static final Logger log = Logger.getLogger(ParseRegularIterativeExecutionDirector.class);

	/**
	 * Only read by getNumIterationsHint; no method in this class assigns it.
	 */
	private int totalMRjobs = 1; // default to 1
	/**
	 * Loaded until init, Initialized while passes run, Finished after the parse pass, Failed after
	 * any error; postAnalyze works only in Initialized and getContainerChannel only in Finished.
	 */
	private State state = State.Loaded;
	private DirectorContext context;
	private MutableParameters parameters;
	/**
	 * Reported by finished(); postAnalyze sets it at the end of the parse pass, together with
	 * state Finished.
	 */
	private boolean mrDone = false;
	/**
	 * The pass whose plan getExecutionPlan builds next; while it is UNKNOWN no plan is built and
	 * null is returned.
	 */
	private MapReduceJob mrJob = MapReduceJob.UNKNOWN;
	private StemdpMapReduceFactory factory = new StemdpMapReduceFactory();
	private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();
	private DataModel outputDataModel;
	/**
	 * Merged time range; stays null until the time pass yields a record, then is handed to every
	 * later plan and to the JSON exporter.
	 */
	private ACSerializable shareDataForTime = null;
	/**
	 * Short-lived accumulator for the input-field range pass, cleared once its map is copied into
	 * mapInputFields.
	 */
	private ACSerializable shareDataForInputs = null;
	private ACMRJobsLog acLog = new ACMRJobsLog();
	/**
	 * Per-field values from the range pass, used to rebuild the output model; stays an empty map
	 * if that pass never runs.
	 */
	private Map<String, ArrayList<DataVal>> mapInputFields = new HashMap<String, ArrayList<DataVal>>();
	private boolean isCheckInputFieldsRange = false;
	private long startTime;
	private long endTime;
    
	private StemdpParamParser parser;
	
	@Override
	public DirectorDescriptor getDescriptor() {
		return new ACDirectorDescriptor("stemdp", "regular", "iterative director component of stemdp engine",
				SupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(Parameters inputParameters, DirectorContext directorContext) {
		// Wrapped so that jobName, actStartTime and actEndTime can be added later and seen by the
		// plan factory.
		parameters = new MutableParameters(inputParameters);
		context = directorContext;

		// Registers the context's message service on the shared instance used by the other stemdp
		// classes.
		StemdpMessageService.getIntance().setMessageService(context.getMessageService());
		parser = new StemdpParamParser(parameters);
		isCheckInputFieldsRange = parser.isCheckInputFieldsRange();

		try {
			// The first pass is always the time-field range job.
			mrJob = MapReduceJob.COMPUTE_TIME_FIELD_RANGE;
			parameters.setParameter(Parameter.makeStringParam("jobName", mrJob.toString()));
			state = State.Initialized;
		} catch (ACException e) {
			state = State.Failed;

			if (log.isEnabledFor(Level.ERROR)) {
			  log.error("Error occured while initializing: " + e);
			}
			throw e;
		} catch (Exception e) {
			state = State.Failed;

			if (log.isEnabledFor(Level.ERROR)) {
			  log.error("Unknown error occured while initializing: " + e);
			}
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

	@Override
	public ContainerChannel getContainerChannel() {
		// Before the parse pass completes there is nothing to expose, so null is returned.
		if (state == State.Finished) {

			// Each call writes both containers again and appends them to outputContainers.
			writeTemporalRuleContainer();			// output containers
			writeGeoMapContainer();

			// The iterator is created once, so every ContainerIterator from this channel shares it
			// and each container is handed out only once in total.
			final Iterator<ReadableContainer> itc = outputContainers.iterator();
			ContainerChannel result = new ContainerChannel() {
				@Override
				public ContainerIterator getContainerIterator() {
					return new ContainerIterator() {

						@Override
						public boolean hasNext() {
							return itc.hasNext();
						}

						@Override
						public ReadableContainer next() {
							return itc.next();
						}

						@Override
						public float getProgress() {
							// Containers are fully written before the channel exists, so progress
							// is reported as complete.
							return 1f;
						}
					};
				}

				@Override
				public String getName() {
					return "StemdpOutputContainerChannel";
				}
			};

			return result;
		}
		return null;
	}

	@Override
	public ExecutionPlan getExecutionPlan() {

		// The job start is logged even when mrJob is UNKNOWN and no plan is built.
		acLog.startMRJob(mrJob.name());

		ExecutionPlan result = null;
		if (mrJob != MapReduceJob.UNKNOWN) {
			// On the first pass shareDataForTime is still null; later passes receive the merged
			// time range.
			result = factory.createExecutionPlan(mrJob.toString(), parameters, shareDataForTime, null);
		}
		return result;
	}

	@Override
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
		acLog.endOfMRComputation();
		
		try {
			// After Finished or Failed, further result sets are ignored and null is returned.
			if (state != State.Initialized) {
			  return null;
			}

			Iterator<Result> it = results.iterator();
			ArrayList<Result> outResults = new ArrayList<DirectorExecutionResults.Result>();

			// The range passes read only the first result of the set.
			if (it.hasNext() && mrJob == MapReduceJob.COMPUTE_TIME_FIELD_RANGE) {

				RecordIterator reducerResultIterator = null;

				Result resultTimeRange = it.next();
				RecordChannel recordChannel = resultTimeRange.asRecordChannel();
				// Without a record channel mrJob is not advanced, so the next plan repeats the
				// same job.
				if (recordChannel != null) {
					reducerResultIterator = recordChannel.getRecordIterator();
					digestTimeFieldResults(reducerResultIterator, mrJob);

					// Null here means the time pass produced no records.
					RangeTimeFieldResult rangeResult = (RangeTimeFieldResult) shareDataForTime;
					if (rangeResult == null) {
					  throw new ACException(Messages.INVALID_TIME_IN_DATA);
					}
					startTime = (long) rangeResult.getMinValue();
					endTime = (long) rangeResult.getMaxValue();
					if (MissingValue.isMissing(startTime) || MissingValue.isMissing(endTime)) {
					  throw new ACException(Messages.INVALID_TIME_IN_DATA);
					}
					// Published so the plans of the following passes can use the actual data time
					// span.
					parameters.setParameter(Parameter.makeIntParam("actStartTime", startTime));
					parameters.setParameter(Parameter.makeIntParam("actEndTime", endTime));
				}
			}
			else if (it.hasNext() && mrJob == MapReduceJob.COMPUTE_RANGE) {

				RecordIterator reducerResultIterator = null;

				Result resultTimeRange = it.next();
				RecordChannel recordChannel = resultTimeRange.asRecordChannel();
				if (recordChannel != null) {
					reducerResultIterator = recordChannel.getRecordIterator();
					// Merges the range records and moves mrJob to PARSE_REGULAR.
					digestInputFieldsResults(reducerResultIterator, mrJob);

					RangeResult rangeResult = (RangeResult) shareDataForInputs;
					this.mapInputFields = rangeResult.getInputFieldsMap();

					parameters.setParameter(Parameter.makeIntParam("actStartTime", startTime));
					parameters.setParameter(Parameter.makeIntParam("actEndTime", endTime));
					// Cleared so a later range digest starts from a fresh accumulator.
					shareDataForInputs = null;
				}
			} else {

				// Reached for the parse pass and also for any pass whose result set is empty; in
				// that case nothing is counted and the run fails with NO_QUALIFIED_OUTPUT_RECORD.
				while (it.hasNext()) {
					Result result = it.next();
					RecordChannel recordChannel = result.asRecordChannel();
					if (recordChannel != null) {

						String channelName = recordChannel.getName();

						// The match is an exact equals, including the leading space in the name.
						if (channelName.equals(" regularOutputRecordChannel")) {
							outputDataModel = recordChannel.getDataModel();
						}
					}
				}

				DataModel finalDataModel = null;

				// The model is rebuilt only when range checking is on and the output channel was
				// found; otherwise finalDataModel stays null and results pass through unchanged.
				if (isCheckInputFieldsRange && (outputDataModel != null)) {
					ParseRegularOutPutModel dataModel = new ParseRegularOutPutModel(outputDataModel, mapInputFields);
					dataModel.updateDataModel();
					finalDataModel = dataModel.getOutputDataModel();
				}

				long selectedRecords = 0;

				// Second walk over the same results, now building the returned list.
				for (Result result : results) {
					if (result.getType() == Result.ResultType.DATA) {

						RecordChannel rc = result.asRecordChannel();
						if (rc.getName().equals(" regularOutputRecordChannel")) {

							Result outResult;
							if (isCheckInputFieldsRange && (outputDataModel != null)) {
								outResult = constructOutResult(result, finalDataModel);
							} else {
								outResult = result;
							}

							outResults.add(outResult);

							// Only the first record of each matching channel is checked; for
							// example, two output channels whose first records have a null and a
							// non-null first field give a count of 1, which passes.
							RecordIterator ri = rc.getRecordIterator();
							if (ri.hasNext()) {
								Record rec = ri.next();
								if (!rec.getField(0).isNull()) {
                                  selectedRecords++;
								}
							}
						}
					}
				}

				if (selectedRecords == 0) {
				  if (log.isEnabledFor(Level.ERROR)) {
				    log.error("No valid record.");
				  }
				  throw new ACException(Messages.NO_QUALIFIED_OUTPUT_RECORD);
				}

				// Setting both flags ends the iteration: finished() now returns true and
				// getContainerChannel starts producing output.
				state = State.Finished;
				mrDone = true;

			}

			// The range passes reach here with an empty result list.
			acLog.endOfContoller();
			return new DirectorExecutionResults(outResults);
		} catch (ACException e) {
			state = State.Failed;

			if (log.isEnabledFor(Level.ERROR)) {
			  log.error("Error occured while post analyzing: " + e);
			}
			throw e;
		} catch (Exception e) {
			state = State.Failed;

			if (log.isEnabledFor(Level.ERROR)) {
			  log.error("Unknown error occured while post analyzing: " + e);
			}
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

	/**
	 * Wraps a result so it keeps its location, type, stream and container views and delegates
	 * close, but reports dm as the data model of its record channel.
	 */
	private Result constructOutResult(final Result inResult, final DataModel dm) {
		return new Result(inResult.getLocation(), inResult.getType()) {

			@Override
			public void close() throws IOException {
				inResult.close();
			}

			@Override
			public ContainerChannel asContainerChannel() {
				return inResult.asContainerChannel();
			}

			@Override
			public InputStream asInputStream() {
				return inResult.asInputStream();
			}

			@Override
			public RecordChannel asRecordChannel() {
	
				return new RecordChannel() {

					// wrapped channel; only the data model is replaced
					RecordChannel inChannel = inResult.asRecordChannel();

					@Override
					public DataModel getDataModel() {
						return dm;
					}

					@Override
					public String getName() {
						return inChannel.getName();
					}

					@Override
					public RecordIterator getRecordIterator() {
						return inChannel.getRecordIterator();
					}
				};
			}
		};
	}

	@Override
	public int getNumIterationsHint() {
		return totalMRjobs;
	}

	@Override
	public boolean finished() {
		// The log is dumped on every call once the run is done.
		if (mrDone)
		  acLog.dumpLogInfo();

		return mrDone;
	}

	private void writeTemporalRuleContainer() {

		MetaData meta = new MetaData(new Tuple2<String, String>("mime-type", MimeType.APPLICATION_VND_SPSS_DATA_BIN
				.getMimeType()));

		WritableContainer writableContainer = context.getContainerService().buildContainer(
				"TimeIndexGenerationRule", meta);
		// The container must be open before an entry can be created in it.
		writableContainer.open();

		// 1.create container entry
		OutputStream os = writableContainer.createEntry(new ContainerEntry("TimeIndexGenerationRule.json", meta));

		try {
			// 2.create json writer
			java.io.Writer writer = new OutputStreamWriter(os, "UTF-8");
			JsonWriter jsonWriter = new JsonWriter(writer, false);
			
			// 3. do real caculation

			JsonExporter exporter = new JsonExporter(parameters, (RangeTimeFieldResult) shareDataForTime, true);
			exporter.export(jsonWriter);

			// 4.close resources
			writer.flush();
			// Closing the writer also closes the entry stream; the container is closed after its
			// entry.
			writer.close();
			writableContainer.close();
		} catch (Exception e) {
			// On failure both the entry stream and the container are closed before the error is
			// wrapped as a JSON export error.
			IOUtils.close(os, writableContainer);
			throw new ACException(e, Messages.JSON_EXPORT_ERROR);
		}
		// Added only when the export succeeded, since the exception above leaves the method first.
		outputContainers.add(writableContainer.asReadableContainer());
	}

	/**
	 * Deserializes each record as a RangeTimeFieldResult and merges them into shareDataForTime,
	 * then advances mrJob according to the job that produced them.
	 */
	private void digestTimeFieldResults(RecordIterator iter, MapReduceJob job) {
		while (iter.hasNext()) {
			Record keyedRecord = iter.next();
			// The first record's result becomes the accumulator that later records merge into.
			if (shareDataForTime == null) {
				shareDataForTime = getTimeRangeMapResult(keyedRecord);
			} else {
				ACSerializable mapResult = getTimeRangeMapResult(keyedRecord);
				((RangeTimeFieldResult) shareDataForTime).merge((RangeTimeFieldResult) mapResult);
			}
		}	
		// After the time pass the next job is COMPUTE_RANGE when range checking is on, otherwise
		// PARSE_REGULAR.
		switch (job) {
      case COMPUTE_TIME_FIELD_RANGE:
    	if (isCheckInputFieldsRange)
          mrJob = MapReduceJob.COMPUTE_RANGE;
      	else {
          mrJob = MapReduceJob.PARSE_REGULAR;
        }
        break;
      case COMPUTE_RANGE:
      	mrJob = MapReduceJob.PARSE_REGULAR;
        break;
      case PARSE_REGULAR:	
        mrDone = true;
        break;
      default:
      break;
		}

	}
	
	/**
	 * Same accumulate-then-advance pattern as the time digest, using RangeResult and
	 * shareDataForInputs.
	 */
	private void digestInputFieldsResults(RecordIterator iter, MapReduceJob job) {

		while (iter.hasNext()) {
			Record keyedRecord = iter.next();
			if (shareDataForInputs == null) {
				shareDataForInputs = getInputFieldsMapResult(keyedRecord);
			} else {
				ACSerializable mapResult = getInputFieldsMapResult(keyedRecord);
				((RangeResult) shareDataForInputs).merge((RangeResult) mapResult);
			}
		}	
	
		switch (job) {
      case COMPUTE_RANGE:
        mrJob = MapReduceJob.PARSE_REGULAR;
        break;
      case PARSE_REGULAR:
        mrDone = true;
        break;
      default:
        break;
		}
	}

	private ACSerializable getTimeRangeMapResult(Record keyedRecord) {
		ACSerializable result = null;

		// Each reducer record holds one serialized RangeTimeFieldResult.
		result = ACSerializationUtils.readObject(RangeTimeFieldResult.class, keyedRecord);

		return result;
	}

	private ACSerializable getInputFieldsMapResult(Record keyedRecord) {
		ACSerializable result = null;

		// Each reducer record holds one serialized RangeResult.
		result = ACSerializationUtils.readObject(RangeResult.class, keyedRecord);

		return result;
	}

	private void writeGeoMapContainer() {

		MetaData meta = new MetaData(new Tuple2<String, String>("mime-type", MimeType.APPLICATION_VND_SPSS_DATA_BIN
				.getMimeType()));

		// Built the same way as the time-rule container, under its own name and entry.
		WritableContainer writableContainer = context.getContainerService().buildContainer("GeoMapTable", meta);
		writableContainer.open();

		// 1.create container entry
		OutputStream os = writableContainer.createEntry(new ContainerEntry("GeoMapTable.json", meta));

		try {
			// 2.create json writer
			java.io.Writer writer = new OutputStreamWriter(os, "UTF-8");
			JsonWriter jsonWriter = new JsonWriter(writer, false);

			// do real caculation
			GeoCoorMapTableResult geoMapTable = new GeoCoorMapTableResult();
			// Exports the key map of a freshly constructed table, with null passed as the third
			// argument.
			GeoTableJsonExporter exporter = new GeoTableJsonExporter(parameters, geoMapTable.getGeoKeyMap(), null, true);
			exporter.export(jsonWriter);

			// 4.close resources
			writer.flush();
			writer.close();
			writableContainer.close();
		} catch (Exception e) {
			IOUtils.close(os, writableContainer);
			throw new ACException(e, Messages.JSON_EXPORT_ERROR);
		}
		// The readable view is added only after the container was closed successfully.
		outputContainers.add(writableContainer.asReadableContainer());
	}
}
