package com.qualara.ac.svm.mr;

import com.qualara.ac.acbase.channels.CachedRecords;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.svm.admmhelper.ADMMHelper;
import com.qualara.ac.svm.base.MapReduceJob;
import com.qualara.ac.svm.base.SVMDataModelHelper;
import com.qualara.ac.svm.base.SVMEncRecordIterator;
import com.qualara.ac.svm.estimation.SVMAccumStats;
import com.qualara.ac.svm.model.SVMDesignMatrix;
import com.qualara.ac.svm.postestimation.SVMPostEstimationFirstResult;
import com.qualara.ac.svm.postestimation.SVMPostEstimationReducer;
import com.qualara.ac.svm.postestimation.SVMPostEstimationSecondResult;
import com.qualara.ac.svm.settings.SVMSettingParser;
import com.qualara.ac.svm.settings.SVMSettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * What the SVM mapper and reducer compute for each job. The mapper encodes its cases (factors
 * in the sort order of the settings, two classes as -1 and 1) and, for the estimation, sends
 * ADMM the loss, gradient and Hessian at ADMM's parameters; for the other jobs it fills an
 * {@link SVMMRResult}, which the reducer merges.
 */
public class SVMMapReduceFactory {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * The output of an SVM mapper.
	 * @param dataIter the mapper's cases
	 * @param sharedData the job's shared data (evaluation passes)
	 * @param fromADMMMapper the parameters ADMM sends (estimation)
	 * @param cachedRecords cases kept between ADMM's passes, empty on the first one
	 */
	public static Traversable<? extends RecordChannel> createOutputRecordChannel(RecordIterator dataIter,
			DataInput sharedData, Parameters parameters, VarList varList, MapReduceJob jobType,
			SVMAccumStats fromADMMMapper, CachedRecords cachedRecords, boolean isLargeP) {
		SVMSettings settings = new SVMSettingParser(varList, parameters).parse();
		new SVMDataModelHelper(settings).adjustEncodersForVarList(varList);
		RecordIterator records = dataIter;
		if (jobType == MapReduceJob.ESTIMATION) {
			records = settings.isCachedRecords() ? cached(dataIter, cachedRecords) : dataIter;
		}
		SVMEncRecordIterator cases = encoded(records, varList, settings);
		SVMMRResult result;
		switch (jobType) {
		case ESTIMATION:
			if (fromADMMMapper == null) {
				throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
			}
			fromADMMMapper.compute(iterable(cases), designMatrix(settings), settings);
			return ADMMHelper.toADMMMapperChannel(fromADMMMapper, cachedRecords);
		case POST_ESTIMATION_FIRST:
			result = new SVMPostEstimationFirstResult(settings, varList, sharedData);
			break;
		case POST_ESTIMATION_SECOND:
			result = new SVMPostEstimationSecondResult(settings, varList, sharedData);
			break;
		default:
			result = new SVMInitialResult(settings, varList);
			break;
		}
		result.updateForIterator(cases);
		return single(RecordChannelHelper.generateCustomRecordChannel("mapResultsChannel",
				results(new SVMResultContainer(result))));
	}

	/**
	 * The output of the SVM reducer: the merged result of the mappers.
	 */
	public static Traversable<? extends RecordChannel> createOutputRecordChannel(RecordIterator dataIter,
			Parameters parameters, MapReduceJob jobType) {
		SVMPostEstimationReducer reducer = new SVMPostEstimationReducer(jobType);
		reducer.initReducer(parameters, null, null);
		reducer.mergeMapperResults(dataIter);
		Map<String, ACSerializable> res = reducer.getReduceResults();
		return single(RecordChannelHelper.generateCustomRecordChannel("redResultsChannel", res));
	}

	/**
	 * @return the result held by the next record
	 */
	public static SVMMRResult createReducerResultObject(RecordIterator iterator) {
		Record record = iterator.next();
		return ACSerializationUtils.readObject(SVMResultContainer.class, record).getResult();
	}

	/**
	 * @return the design matrix of the settings
	 */
	public static SVMDesignMatrix designMatrix(SVMSettings settings) {
		return new SVMDesignMatrix(settings.getRegSettings().getFactors(), settings.getRegSettings().getCovariates(),
				settings.getRegSettings().getFactorSizes(), settings.getRegSettings().isIntercept(),
				settings.getRegSettings().getDependent());
	}

	private static SVMEncRecordIterator encoded(RecordIterator records, VarList varList, SVMSettings settings) {
		List<Integer> inputs = new ArrayList<Integer>(settings.getRegSettings().getFactors());
		inputs.addAll(settings.getRegSettings().getCovariates());
		return new SVMEncRecordIterator(records, varList, settings.getRegSettings().getDependent(),
				settings.getRegSettings().getFrequencyWeightVar(), inputs.toArray(new Integer[0]),
				settings.isListwiseDelete(), settings.isBinary());
	}

	/**
	 * Reads the cache when it holds the cases, else the data, keeping each record in the cache.
	 */
	private static RecordIterator cached(final RecordIterator dataIter, final CachedRecords cache) {
		if (cache.size() > 0) {
			return cache.getRecordIterator();
		}
		return new RecordIterator() {
			public boolean hasNext() {
				return dataIter.hasNext();
			}

			public Record next() {
				Record r = dataIter.next();
				cache.add(r);
				return r;
			}

			public float getProgress() {
				return dataIter.getProgress();
			}
		};
	}

	private static Iterable<double[]> iterable(final SVMEncRecordIterator cases) {
		return new Iterable<double[]>() {
			public Iterator<double[]> iterator() {
				return new Iterator<double[]>() {
					public boolean hasNext() {
						return cases.hasNext();
					}

					public double[] next() {
						return cases.next();
					}
				};
			}
		};
	}

	private static Map<String, ACSerializable> results(ACSerializable result) {
		Map<String, ACSerializable> map = new HashMap<String, ACSerializable>();
		map.put("0", result);
		return map;
	}

	private static <T> Traversable<T> single(final T channel) {
		return new Traversable<T>() {
			boolean hasNext = true;

			public boolean hasNext() {
				return hasNext;
			}

			public T next() {
				hasNext = false;
				return channel;
			}
		};
	}
}
