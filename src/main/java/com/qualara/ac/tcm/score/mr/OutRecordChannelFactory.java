/*
 * Builds the record channels that the scoring map and reduce steps hand back to the framework,
 * each returned as a Traversable over one or two RecordChannels. Several builders turn the first
 * record of the shared-data channel into a DataInput and decode a MapInstruction from the
 * instructions channel before constructing a forecast or fit mapper. Some builders run the mapper
 * at once and wrap its result map in a single custom channel. Others defer the work until a
 * consumer asks for a record iterator and call the mapper's start there. The private helpers wrap
 * a ScoredSeriesRecordIterator or chained forecast results in anonymous channels, and rebuild the
 * data model from the output variable list each time it is requested.
 */
package com.qualara.ac.tcm.score.mr;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.RecordChannelHelper;
import com.qualara.ac.acbase.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.score.base.TCMScoreUtils;
import com.qualara.ac.tcm.score.mapper.TCMFitMapper;
import com.qualara.ac.tcm.score.mapper.TCMForecastMapper;
import com.qualara.ac.tcm.score.mapper.TCMPredictorDataSelectMapper;
import com.qualara.ac.tcm.score.mapper.TCMReestimateMapper;
import com.qualara.ac.tcm.score.output.OutDataModelHelper;
import com.qualara.ac.tcm.score.output.ScoredSeriesRecordIterator;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
import com.qualara.ac.tcm.score.reducer.ForecastReducer;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.KeyedRecordIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Fields;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/**
 * Holds only static builders and no state; each builder returns channels named mapResultsChannel,
 * redResultsChannel or a status channel.
 */
public class OutRecordChannelFactory {

	public String copyright() {
		return "Copyright Example Holdings 2011";
	}

	/**
	 * Runs forecasting eagerly: the mapper is initialised and forecastValues is called before this
	 * returns, so the traversable only hands out the finished result map. The mapper is limited to
	 * the entries named in the decoded MapInstruction.
	 */
	public static Traversable<? extends RecordChannel> createForecastMapOutChannle(
			final TCMScoreSettings settings, VarList varList,
			TargetPredictorGraph targetPredictGraph,
			RecordChannel inputRecordChannel, RecordChannel sharedDataChannel,
			RecordChannel instructions, ReadableContainer tcmxmlCon,
			VarList builtmodelVarList) {

		// Only the first record of the shared-data channel is turned into a DataInput for the
		// mapper; any further records are not read.
		DataInput shardDataInput = TCMScoreUtils.createDataInput(sharedDataChannel.getRecordIterator().next());
		MapInstruction instruction = ComponentUtils.readObject(MapInstruction.class, instructions);
		TCMForecastMapper forecastMapper = new TCMForecastMapper(settings,
				varList, targetPredictGraph, instruction.getEntryList(),
				tcmxmlCon, builtmodelVarList, shardDataInput,
				inputRecordChannel);
		// The calls run in the order init, forecastValues, getResult, so the captured result map
		// is taken after forecasting has run.
		forecastMapper.init();
		forecastMapper.forecastValues();
		final Map<String, ACSerializable> mapResult = forecastMapper.getResult();
		// One-shot traversable: hasNext is true until the first next, which yields a single
		// channel built from the result map. next does not consult the flag.
		return new Traversable<RecordChannel>() {
			boolean hasNext = true;

			@Override
			public boolean hasNext() {
				return hasNext;
			}

			@Override
			public RecordChannel next() {
				hasNext = false;
				return RecordChannelHelper.generateCustomRecordChannel(
						"mapResultsChannel", mapResult);
			}
		};
	}

	public static Traversable<? extends RecordChannel> createDataParallelMapOutChannle(
			final TCMScoreSettings settings, VarList inputDataVarList,
			TargetPredictorGraph targetPredictGraph,
			RecordChannel inputRecordChannel, RecordChannel sharedDataChannel,
			VarList builtmodelVarList) {

		// This mapper receives the shared-data channel itself rather than a decoded DataInput.
		final TCMPredictorDataSelectMapper mapper = new TCMPredictorDataSelectMapper(
				settings, inputDataVarList, builtmodelVarList,
				targetPredictGraph, inputRecordChannel, sharedDataChannel);
		// When the job type is UNKNOWN, results are streamed lazily from the mapper's result
		// iterator; for any other job type the complete result map is taken at once.
		if (settings.getCurJobType() == MRJobType.UNKNOWN) {
			// build a CustomRecordChannel
			CustomRecordChannel recordChannel = new CustomRecordChannel() {
				@Override
				public String getName() {
					return "mapResultsChannel";
				}

				@Override
				public KeyedRecordIterator getRecordIterator() {
					return new KeyedRecordIterator() {
						// Initialised when getRecordIterator is called, so every call asks the
						// mapper for a fresh result iterator.
						final Traversable<Tuple2<String, ACSerializable>> resultIter = mapper
								.getResultIter();

						@Override
						public boolean hasNext() {
							return resultIter.hasNext();
						}

						@Override
						public KeyedRecord next() {
							// Each result tuple becomes one keyed record: the tuple's string is
							// the key, and its value is the record's only field.
							Tuple2<String, ACSerializable> keyPredictData = resultIter
									.next();
							String keyName = keyPredictData.first;
							final ACSerializable value = keyPredictData.second;
							Record inRec = new Record() {
								@Override
								public DataVal getField(int pos) {
									// The position argument is ignored because the record has one
									// field; the value is serialized anew on every call into a
									// byte array wrapped in an OpaqueVal.
									ByteArrayOutputStream outStream = new ByteArrayOutputStream();
									DataOutput dataOutput = new DataOutputStream(
											outStream);
									try {
										value.writeObject(dataOutput);
									} catch (IOException e) {
										// An IOException from writeObject is rethrown as an
										// unchecked ACException carrying the serialization
										// message.
										throw new ACException(
												ACMessages.SERIALIZATION_ERROR);
									}
									ByteBuffer buffer = ByteBuffer
											.wrap(outStream.toByteArray());
									return new OpaqueVal(buffer);
								}

								@Override
								public int getNumFields() {
									return 1;
								}
							};
							return new KeyedRecord(keyName, inRec) {
							};
						}

						// Progress is not tracked and is always reported as 0.
						public float getProgress() {
							return 0;
						}
					};
				}

				@Override
				public DataModel getDataModel() {
					// an empty data model since no possible column associated
					// with output results
					return new DataModel() {
						{
							fields = new Fields();
						}
					};
				}
			};
			// The lazy channel is returned as a one-element traversable.
			return AFUtils
					.toTraversable(new CustomRecordChannel[] { recordChannel });
		}

		// For job types other than UNKNOWN, the full result map is collected before the
		// traversable is created.
		final Map<String, ACSerializable> mapResult = mapper.getResult();
		return new Traversable<RecordChannel>() {
			boolean hasNext = true;

			@Override
			public boolean hasNext() {
				return hasNext;
			}

			@Override
			public RecordChannel next() {
				hasNext = false;
				return RecordChannelHelper.generateCustomRecordChannel(
						"mapResultsChannel", mapResult);
			}
		};
	}

	/**
	 * Fits the entries named in the MapInstruction and returns two channels, the status channel
	 * first and the scored-series output second.
	 */
	public static Traversable<? extends RecordChannel> createFitMapOutChannel( final TCMScoreSettings settings,
			VarList inputVarList, VarList outputVarList, RecordChannel inputRecordChannel,
			RecordChannel sharedDataChannel, RecordChannel instructions, ReadableContainer tcmxmlCon,
			VarList builtmodelVarList) {

		DataInput shardDataInput = TCMScoreUtils.createDataInput(sharedDataChannel.getRecordIterator().next());
		MapInstruction instruction = ComponentUtils.readObject(MapInstruction.class, instructions);
		RecordChannel fitOutput = null;
		final TCMFitMapper fitMapper = new TCMFitMapper(settings, inputVarList, outputVarList,
				instruction.getEntryList(),
				tcmxmlCon, builtmodelVarList, shardDataInput,
				inputRecordChannel);
		fitMapper.init();
		// With at least one entry, fitting runs now, and the fitted values per field are handed to
		// the output channel in the forecastedValues slot with a null target list. With no
		// entries, the input is only passed through.
		if (instruction.getEntryList().size() > 0) {
			fitMapper.doFit();
			Map<FieldID, double[]> fitResult = fitMapper
					.getFittedVal();
			fitOutput = createScoredSeriesOutputChannel(settings,
					inputVarList, builtmodelVarList, outputVarList, fitResult,
					inputRecordChannel.getDataModel(), inputRecordChannel,
					null);
		} else {
			// no entries to fit: only pass the input data through
			fitOutput = createScoredSeriesOutputChannel3(settings,
					inputVarList, builtmodelVarList, outputVarList,
					inputRecordChannel.getDataModel(), inputRecordChannel, true);
		}
		// The status map is read only after whichever branch ran.
		final Map<String, ACSerializable> fitResultStatus = fitMapper.getResultStatus();
		RecordChannel fitOutputStatus = RecordChannelHelper.
				generateCustomRecordChannel("fitStatusRecordChannle",
						fitResultStatus);
		// Order matters to consumers: the status channel is element 0 and the output channel is
		// element 1.
		return AFUtils.toTraversable(new RecordChannel[] { fitOutputStatus,
				fitOutput });
	}

	/**
	 * Returns a traversable with no channels: hasNext starts false, and next returns null.
	 */
	public static Traversable<? extends RecordChannel> createFitMapOutChannel() {
		return new Traversable<RecordChannel>() {
			boolean hasNext = false;
			@Override
			public boolean hasNext() {
				return hasNext;
			}
			@Override
			public RecordChannel next() {
				hasNext = false;
				return null;
			}
		};
	}

	/**
	 * Does not run the mapper; the caller passes a mapper whose status map is wrapped as-is into a
	 * single channel.
	 */
	public static Traversable<? extends RecordChannel> createReestimateOutChannel(
			TCMReestimateMapper reestimateMapper) {
		Map<String, ACSerializable> reestimateResultStatus = reestimateMapper
				.getResultStatus();
		RecordChannel reestimateOutputStatus = RecordChannelHelper
				.generateCustomRecordChannel(
						"reestimateStatusRecordChannle", reestimateResultStatus);
		return AFUtils.toTraversable(new RecordChannel[] { reestimateOutputStatus });
	}

	public static Traversable<? extends RecordChannel> createForecastReduceOutChannle(
			final TCMScoreSettings settings, final VarList varList,
			final RecordChannel inputRecordChannel) {

		// Every record of the input channel is merged into the reducer before returning; the
		// traversable then yields one channel over the merged result.
		final ForecastReducer reducer= new ForecastReducer();

		reducer.merge(inputRecordChannel.getRecordIterator());

		final Map<String, ACSerializable> reduceResult=reducer.getResult();
		return new Traversable<RecordChannel>() {
			boolean hasNext = true;
			@Override
			public boolean hasNext() {
				return hasNext;
			}
			@Override
			public RecordChannel next() {
				hasNext = false;
				return RecordChannelHelper.generateCustomRecordChannel(
						"redResultsChannel", reduceResult);
			}
		};
	}

	/**
	 * Unlike the map-side forecast builder, this passes a null entry list and an already decoded
	 * TCMScoreSharedData. Only init runs here; forecasting starts when the returned channel's
	 * record iterator is requested.
	 */
	public static Traversable<? extends RecordChannel> createForecastReduceOutChannle(
			final TCMScoreSettings settings, final VarList inputVarList,
			TargetPredictorGraph targetPredictGraph,
			final RecordChannel inputRecordChannel,
			TCMScoreSharedData sharedData, ReadableContainer tcmxmlCon,
			VarList builtmodelVarList) {

		TCMForecastMapper forecastMapper = new TCMForecastMapper(settings,
				inputVarList, targetPredictGraph, null, tcmxmlCon,
				builtmodelVarList, sharedData, inputRecordChannel);
		forecastMapper.init();
		RecordChannel forecastOutput = createForecastOutputChannel2(settings,
				forecastMapper);
		return AFUtils.toTraversable(new RecordChannel[] { forecastOutput });
	}

	public static Traversable<? extends RecordChannel> createFitReduceOutputChannle(
			final TCMScoreSettings settings, final VarList varList,
			final RecordChannel inputRecordChannel) {
		// Passes the input channel through unchanged as the only element.
		return AFUtils.toTraversable(new RecordChannel[] { inputRecordChannel });
	}

	/**
	 * Reduce-side fit: only init runs here, and the fit itself starts in the output channel's
	 * getRecordIterator.
	 */
	public static Traversable<? extends RecordChannel> createFitReduceOutputChannle(
			final TCMScoreSettings settings, final VarList inputVarList,
			final VarList outputVarList,
			final RecordChannel inputRecordChannel, TCMScoreSharedData sharedData,
			ReadableContainer tcmxmlCon, VarList builtmodelVarList) {

		final TCMFitMapper fitMapper = new TCMFitMapper(settings, inputVarList,
				outputVarList, tcmxmlCon, builtmodelVarList, sharedData,
				inputRecordChannel);
		fitMapper.init();
		RecordChannel fitOutput = createScoredSeriesOutputChannel2(settings,
				outputVarList, fitMapper);
		// The status map is taken right after init, before start has been called on the mapper.
		Map<String, ACSerializable> fitResultStatus = fitMapper
				.getResultStatus();
		RecordChannel fitOutputStatus = RecordChannelHelper.
				generateCustomRecordChannel("fitStatusRecordChannle",
						fitResultStatus);
		return AFUtils.toTraversable(new RecordChannel[] { fitOutputStatus,
				fitOutput });
	}

	/**
	 * Builds the final output from forecasts carried in shared data instead of computing them. The
	 * shared record is decoded into TCMScoreSharedData, and its forecasted values feed the
	 * scored-series channel, with the instruction's entry list as the target list.
	 */
	public static Traversable<? extends RecordChannel> createOutputChannle(
			final TCMScoreSettings settings, final VarList inputVarList,
			final VarList modelBuiltVarList, final VarList outputVarList,
			final RecordChannel inputRecordChannel,
			final RecordChannel sharedDataChannel, final RecordChannel instructions) {

		DataInput shardDataInput = TCMScoreUtils.createDataInput(sharedDataChannel.getRecordIterator().next());
		TCMScoreSharedData sharedData = new TCMScoreSharedData();

		try {
			sharedData.readObject(shardDataInput);
		} catch (IOException e) {
			// A failed decode is rethrown unchecked as ACException with the serialization message.
			throw new ACException(ACMessages.SERIALIZATION_ERROR);
		}
		MapInstruction instruction = ComponentUtils.readObject(MapInstruction.class, instructions);

		RecordChannel output = createScoredSeriesOutputChannel(settings,
				inputVarList, modelBuiltVarList, outputVarList,
				sharedData.getForecastedValues(),
				inputRecordChannel.getDataModel(), inputRecordChannel,
				instruction.getEntryList());
		return AFUtils.toTraversable(new RecordChannel[] { output });
	}

	/**
	 * Lazy channel: nothing is read from the input until getRecordIterator. Each call builds a new
	 * ScoredSeriesRecordIterator over a fresh input iterator.
	 */
	private static RecordChannel createScoredSeriesOutputChannel(
			final TCMScoreSettings settings, final VarList inputVarList,
			final VarList builtModelVarList, final VarList outputVarList,
			final Map<FieldID, double[]> forecastedValues,
			final DataModel rawDataModel,
			final RecordChannel inputRecordChannel,
			final List<String> outputTargetList) {
		return new RecordChannel() {
			@Override
			public String getName() {
				return "mapResultsChannel";
			}

			@Override
			public RecordIterator getRecordIterator() {
				
				ScoredSeriesRecordIterator recIteratorTmp= new ScoredSeriesRecordIterator(settings,
						outputTargetList, inputVarList, builtModelVarList,
						outputVarList, forecastedValues, inputRecordChannel.getRecordIterator());
				return recIteratorTmp;
			}

			@Override
			public DataModel getDataModel() {
				// The output data model is rebuilt from the settings and output variable list on
				// every call rather than cached.
				OutDataModelHelper outDMHelper = new OutDataModelHelper();
				outDMHelper.buildOutputDataModel(settings,
						outputVarList);
				return outDMHelper.getOutputDataModel();
			}
		};
	}

	/**
	 * getRecordIterator calls start on the fit mapper on every request before iterating the fit
	 * results.
	 */
	private static RecordChannel createScoredSeriesOutputChannel2(
			final TCMScoreSettings settings, final VarList outputVarList,
			final TCMFitMapper fitMapper) {
		return new RecordChannel() {
			@Override
			public String getName() {
				return "redResultsChannel";
			}

			@Override
			public RecordIterator getRecordIterator() {
				fitMapper.start();
				return new ScoredSeriesRecordIterator(settings, outputVarList,
						fitMapper.getFitResultIterable());
			}

			@Override
			public DataModel getDataModel() {
				OutDataModelHelper outDMHelper = new OutDataModelHelper();
				outDMHelper
						.buildOutputDataModel(settings,
								outputVarList);
				return outDMHelper.getOutputDataModel();
			}
		};
	}

	/**
	 * Like the first helper, but with no forecasted values or target list; the iterator receives
	 * the onlyOutputInputData flag instead.
	 */
	private static RecordChannel createScoredSeriesOutputChannel3(
			final TCMScoreSettings settings, final VarList inputVarList,
			final VarList builtModelVarList, final VarList outputVarList,
			final DataModel rawDataModel,
			final RecordChannel inputRecordChannel, final boolean onlyOutputInputData) {

		return new RecordChannel() {
			@Override
			public String getName() {
				return "mapResultsChannel";
			}

			@Override
			public RecordIterator getRecordIterator() {
				ScoredSeriesRecordIterator recIteratorTmp =new ScoredSeriesRecordIterator(settings,
						inputVarList, builtModelVarList, outputVarList,
						inputRecordChannel.getRecordIterator(), onlyOutputInputData);
				return recIteratorTmp;
			}

			@Override
			public DataModel getDataModel() {
				OutDataModelHelper outDMHelper = new OutDataModelHelper();
				outDMHelper.buildOutputDataModel(settings,
						outputVarList);
				return outDMHelper.getOutputDataModel();
			}
		};
	}

	/**
	 * Each forecast result map is turned into its own channel, and their record iterators are read
	 * one after another, so all forecasts appear as one record stream.
	 */
	private static CustomRecordChannel createForecastOutputChannel2(
			final TCMScoreSettings settings,
			final TCMForecastMapper forecastMapper) {
		return new CustomRecordChannel() {
			@Override
			public String getName() {
				return "redResultsChannel";
			}

			@Override
			public RecordIterator getRecordIterator() {
				// start is called on every request for an iterator, before the result iterable is
				// fetched.
				forecastMapper.start();
				final Traversable<Map<String, ACSerializable>> forecastResIter = forecastMapper.getForecastResultIterable();
				// chains the record iterators of the per-result channels
				return new RecordIterator() {

					// Caches whether curIterator has a record ready; curIterator stays null until
					// the first hasNext call.
					private boolean hasNext = false;
					private RecordChannel recordChannel = null;
					private RecordIterator curIterator = null;

					@Override
					public boolean hasNext() {
						// Only the first hasNext() call fetches channels, skipping those with no
						// records; afterwards next() advances and keeps hasNext current.
						if (curIterator == null) {
							while (forecastResIter.hasNext()) {
								recordChannel = RecordChannelHelper.
										generateCustomRecordChannel(
												"redResultsChannel",
												forecastResIter.next());
								curIterator = recordChannel.getRecordIterator();
								hasNext = curIterator.hasNext();
								if (hasNext)
									break;
							}
						}
						return hasNext;
					}

					@Override
					public Record next() {
						// Callers must call hasNext before the first next, because curIterator is
						// only set there.
						Record record = null;
						record = curIterator.next();
						// Cleared first so that hasNext ends false when the current iterator is
						// drained and no later channel has records.
						hasNext = false;
						// Example with result maps A holding two records, B none and C one. The
						// first hasNext selects A. The first next returns A's first record and
						// keeps hasNext true. The second next drains A, skips B and lands on C.
						// The third next returns C's record and, with no maps left, leaves hasNext
						// false.
						if (!curIterator.hasNext()) {
							while (forecastResIter.hasNext()) {
								recordChannel = RecordChannelHelper.generateCustomRecordChannel("redResultsChannel", forecastResIter.next());
								curIterator = recordChannel.getRecordIterator();
								hasNext = curIterator.hasNext();
								if (hasNext)
									break;
							}
						} else
							hasNext = true;
						return record;
					}

					public float getProgress() {
						return 0;
					}
				};
			}

			@Override
			public DataModel getDataModel() {
				// an empty data model
				return new DataModel() {
					{
						fields = new Fields();
					}
				};
			}

		};
	}
}
