/*
 * Performs the reduce step of an ADMM pass. init parses the optimisation settings, records the
 * parameter count and whether the objective is quadratic, and seeds the previous global
 * parameters. setInputData then merges every serialized ADMMMapResults record from the mapper
 * channel into one result. From the merged per-block data it averages the local vectors and
 * derives new global parameters, either by a direct solve with the accumulated ATA and ATy or by
 * the penalty function's update followed by a per-block u update. The outcome goes into
 * ADMMReduceResults under key "1" and is emitted as one channel by getRecordChannels.
 */
package com.qualara.ac.admm.wrapper;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.Tuple4;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.admm.mr.ADMMMapResults;
import com.qualara.ac.admm.mr.ADMMReduceResults;
import com.qualara.ac.admm.penalty.PenaltyFunction;
import com.qualara.ac.admm.setting.OptimSettings;
import com.qualara.ac.admm.setting.ParametersParser;
import com.qualara.ac.admm.setting.SupportedParameters;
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
import com.qualara.datarecord.Record;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.utilities.control.Progressable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ADMMReduceComponent implements AnalyticComponent, RecordProducer, Progressable {
	private  ACConstants.State state = ACConstants.State.Loaded;
	private CancelInfo cancelInfo =	new CancelInfo();
	private Map<String, ACSerializable> redResults = null;
	/**
	 * Starts as the initial parameters from init, is overwritten by the global parameters carried
	 * in the merged map results, and a copy goes into the reduce results.
	 */
	private double[] globalParamsPrev;
	private  OptimSettings settings;
	/**
	 * Length of the parameter vectors this reducer allocates, taken from OptimSettings.
	 */
	private int nParams = 0;
	private boolean isQuad = false;
	
	/**
	 * Setting state to Canceled makes a later setInputData return without reducing.
	 */
	@Override
	public void cancel() {
		this.cancelInfo.setCancel();
		this.state = ACConstants.State.Canceled;
	}

	@Override
	public float getProgress() {
		return 0;
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels(){
		// One-shot traversal yielding a single channel built from redResults, which is null when
		// no mapper records were read.
		return new Traversable<RecordChannel>() {
			boolean hasNext = true;
			@Override
			public boolean hasNext() {
				return hasNext;
			}
			@Override
			public RecordChannel next() {
				hasNext = false;
				return RecordChannelHelper.generateCustomRecordChannelMultiChunks("redResultsChannel", redResults);
			}
		};
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("admm", "admmReducer", "Reducer Component of admm", SupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters){
		state = ACConstants.State.Initialized;
		settings = new OptimSettings();
		ParametersParser parser = new ParametersParser(parameters);
		parser.parse(settings);

		nParams = settings.getNumberOfParameters();
		globalParamsPrev = new double[nParams];

		ArrayList<Double> initParams = new ArrayList<Double>();

		// Initial parameters default to zeros when none are parsed; otherwise the copy loop below
		// needs at least nParams parsed values.
		if(parser.parseInitialParameters(initParams) == false) {
			for(int i = 0; i < nParams; ++i)
				initParams.add(0.0);
		}

		for(int i = 0; i < nParams; ++i)
			globalParamsPrev[i] = initParams.get(i);
		ParamParser parser2 = ParamParser.getParser(parameters);
		// Only the exact string Quadratic enables the direct solve in runReducer.
		isQuad = parser2.getString("objectiveFunction").equals("Quadratic");
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Does work only while state is Initialized, so at most once after init and not after
		// cancel.
		if(state != ACConstants.State.Initialized) {
			return;
		}
		state = ACConstants.State.Running;	
		try {
			Traversable<RecordChannel> iter =
					AFUtils.filterOutCustomRecordChannels(inputData);

			runReducer(iter);
		} catch(ACException e) {
			state = ACConstants.State.Failed;
			throw e;
		} catch(Exception e) {
			// Any other exception is rethrown wrapped as an ACException with the unknown-error
			// message.
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}

		state = ACConstants.State.Finished;
	}

	@Override
	public void release() {
	}

	private void runReducer(Traversable<RecordChannel> iter){
		RecordIterator mapperResultsIter = null;

		// Every channel other than redSharedDataChannel is taken as the mapper result source; if
		// several qualify, the last one wins.
		while(iter.hasNext()) {
			RecordChannel ch = iter.next();
			RecordIterator it = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(ch.getRecordIterator());
			if (ch.getName().equals("redSharedDataChannel")) {
				continue; // not consuming shared input
			} else {
				mapperResultsIter = it;
			}
		}

		ACSerializable result = null;

		// Records are folded into the first deserialized ADMMMapResults through merge, so result
		// ends up holding all blocks.
		while(mapperResultsIter.hasNext()) {
			Record keyedRecord = mapperResultsIter.next();

			if(result == null)
				result = ACSerializationUtils.readObject(ADMMMapResults.class, keyedRecord);
			else {
				ACSerializable mapResult =	ACSerializationUtils.readObject(ADMMMapResults.class, keyedRecord);
				((ADMMMapResults)result).merge((ADMMMapResults) mapResult);
			}
		}

		// With no mapper records, redResults is set to null.
		if(result != null) {
			double[] xAvg = new double[nParams];
			double[] uAvg = new double[nParams];
			double[] globalParams = new double[nParams];
			double penFun = 0;
			int nBlocks = ((ADMMMapResults)result).getNMerged();

			// Averages are taken over the merged per-block list, using its size rather than
			// nBlocks.
			compAverage(((ADMMMapResults)result).getDataStream().getList(), xAvg, uAvg);

			// Captures the global parameters the mappers worked with before they are replaced
			// below.
			for(int i = 0; i < globalParamsPrev.length; ++i)
				globalParamsPrev[i] = ((ADMMMapResults)result).getDataStream().getGlobalParams()[i];

			// Quadratic objective without L1-type penalty: solve the normal equations directly.
			if(((settings.getPenaltyType() == OptimSettings.PenaltyType.NoPenalty ||
					settings.getPenaltyType() == OptimSettings.PenaltyType.L2Regularization) &&
					isQuad)) {
				double[] minDg = new double[1];
				DenseSymMatrix mATA = ((ADMMMapResults)result).getATA();

				// L2 regularization adds 2 times lambda to each diagonal entry; for example lambda
				// 0.5 adds 1.0. The merged result's matrix is modified directly.
				if(settings.getPenaltyType() == OptimSettings.PenaltyType.L2Regularization)
					mATA.addConstToDiagonal(2 * settings.getLambda());

				// lTChol must run before lTSubstitute, which uses ATy to fill globalParams. In
				// this branch penFun stays 0 and the block u vectors are left unchanged.
				mATA.lTChol(settings.getCompTol(), 1.e-4, minDg, false);

				mATA.lTSubstitute(((ADMMMapResults)result).getATy(), globalParams);

				((ADMMMapResults)result).getDataStream().setGlobalParams(globalParams);
			} else {
				// The penalty function turns the averaged x and u into new globalParams, and
				// penFun is its penalty value at those parameters.
				PenaltyFunction penaltyFunction = new PenaltyFunction(settings, nBlocks);

				penaltyFunction.computeZ(globalParams, xAvg, uAvg);
				penFun = penaltyFunction.computePenalty(globalParams);
				((ADMMMapResults)result).getDataStream().setGlobalParams(globalParams);

				// Each block's u then grows by its x minus the new global parameters.
				updateU(((ADMMMapResults)result).getDataStream().getList(), globalParams);
			}

			// uAvg is reset and recomputed so the reported average reflects the updated u vectors,
			// while xAvg keeps the averages from before the update.
			for(int i = 0; i < uAvg.length; ++i)
				uAvg[i] = 0.0;

			compUAvg(((ADMMMapResults)result).getDataStream().getList(), uAvg);

			ADMMReduceResults redResults =
					new ADMMReduceResults(((ADMMMapResults)result).getObjFun(),
							penFun, xAvg, uAvg,
							((ADMMMapResults)result).getDataStream(),
							nBlocks, globalParamsPrev.clone());

			// Single entry under key "1", which getRecordChannels serializes.
			this.redResults = new HashMap<String, ACSerializable>();
			this.redResults.put("1", redResults);
		}
		else
			redResults = null;
	}

	/**
	 * Sums each block's second and fourth vectors and divides by the block count; for example
	 * second vectors {1,2} and {3,4} give xAvg {2,3}. It adds into the given arrays, so they must
	 * start at zero, and the list must not be empty.
	 */
	private void compAverage(List<Tuple4<Integer, double[], CCBitSet, double[]>> list, double[] xAvg, double[] uAvg) {
		int nBlocks = list.size();
		int nParams = list.get(0).second.length;

		for(int i = 0; i < nBlocks; ++i) {
			Tuple4<Integer, double[], CCBitSet, double[]> elem = list.get(i);

			for(int j = 0; j < nParams; ++j) {
				xAvg[j] += elem.second[j];
				uAvg[j] += elem.fourth[j];
			}
		}

		for(int i = 0; i < nParams; ++i) {
			xAvg[i] /= nBlocks;
			uAvg[i] /= nBlocks;
		}
	}

	/**
	 * Same averaging for the fourth vectors only; uAvg must be zeroed first, which runReducer does
	 * just before the call.
	 */
	private void compUAvg(List<Tuple4<Integer, double[], CCBitSet, double[]>> list, double[] uAvg) {
		int nBlocks = list.size();
		int nParams = list.get(0).fourth.length;

		for(int i = 0; i < nBlocks; ++i) {
			Tuple4<Integer, double[], CCBitSet, double[]> elem =
					list.get(i);

			for(int j = 0; j < nParams; ++j)
				uAvg[j] += elem.fourth[j];
		}

		for(int i = 0; i < nParams; ++i)
			uAvg[i] /= nBlocks;
	}

	/**
	 * Changes each block's fourth vector in place by adding second minus globalParams; for example
	 * u 0.5, x 2 and global 1.5 give u 1.0. Because the tuples themselves change, the data stream
	 * later given to ADMMReduceResults carries the new u values.
	 */
	private void updateU(List<Tuple4<Integer, double[], CCBitSet, double[]>> list, double[] globalParams) {
		int nBlocks = list.size();
		int nParams = globalParams.length;

		for(int i = 0; i < nBlocks; ++i) {
			Tuple4<Integer, double[], CCBitSet, double[]> elem = list.get(i);

			for(int j = 0; j < nParams; ++j) {
				elem.fourth[j] += elem.second[j] - globalParams[j];
			}
		}
	}	
}
