/*
 * Scores one record against a segmented mining model, either by handing it to a group of worker
 * threads or by scoring every segment in turn on the calling thread. On first use,
 * configureMultThreads may sort the segments, split them round-robin among workers and start them.
 * A score call then claims a free group under mmLock, stores the input in that group's resource
 * manager, wakes the workers through the group's condition, meets them at its cyclic barrier and
 * gathers each worker's outputs and weights. When no group exists or every group is claimed, each
 * segment predicate is evaluated on an encoded record and the models of matching segments are
 * scored directly. If no segment produced output, the result is a record of null fields shaped by
 * getPossibleResultDescriptors.
 */
package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.common.predicate.PredicateResult;
import com.qualara.ac.acpmml.common.predicate.ScorePredicate;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.tree.TreeModel;
import com.qualara.ac.acpmml.output.OutputUtils;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.ac.acpmml.record.MissingOutlierHandler;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MultiModelScorer implements Cloneable, Serializable {

	/**
	 * One worker group: its workers, the resource manager they all share, and the lock, condition
	 * and barrier that the caller and the workers use to hand over one record.
	 */
	class MultiThread implements Serializable {
		protected List<BaseModelOutputManager> segOutputs; // 每个子线程中所有segment的输出
		protected List<MiningModelThread> threads; // 线程池
		/**
		 * Shared by every worker of this group and holds the current input record, set through
		 * updateInputRecord before the workers are woken.
		 */
		protected BaseModelResourceManager resourceManager;
		
		public Lock lock;
		public Condition condition;
		private transient CyclicBarrier cyclicBarrier;
		
		/**
		 * score sets this to true under mmLock when it claims the group and back to false after
		 * copying the outputs, so false means the group is free to claim.
		 */
		public boolean idle = false; // 线程池是否在工作
		
		public Condition getCondition() {
			return condition;
		}
		
		public Lock getLock() {
			return lock;
		}
		
		/**
		 * The barrier field is transient, so after deserialization it is null. It is then rebuilt
		 * with one party per worker plus one for the scoring caller and passed to the resource
		 * manager, so the workers and the caller meet on the same barrier.
		 */
		public CyclicBarrier getCyclicBarrier() {
			if (cyclicBarrier == null) {
				cyclicBarrier = new CyclicBarrier(threads.size() + 1);
				resourceManager.setCyclicBarrier(cyclicBarrier);
			}
			return cyclicBarrier;
		}
		
	}
	
	protected MiningModel model = null;
	
	/**
	 * Guards lazy setup and every claim or release of a worker group.
	 */
	private Lock mmLock = new ReentrantLock();
	
	/**
	 * Stays null when configureMultThreads decides against threading, which sends every score call
	 * to the sequential path.
	 */
	private MultiThread[] multiThreads = null;
		
	private boolean isInit = false;
	
	public MultiModelScorer(MiningModel model) {
		this.model = model;
	}
	
	@Override
	protected void finalize() throws Throwable {
		// When the scorer is collected, setStatus(false) is passed to every worker of every group
		// that configureMultThreads started.
		super.finalize();
		if (multiThreads != null) {
			for (int i = 0; i < multiThreads.length; ++i) {
				for (int k = 0; k < multiThreads[i].threads.size(); ++k) {
					multiThreads[i].threads.get(k).setStatus(false);
				}
			}
		}
	}
	
	/**
	 * Returns an all-null output record when nothing applied. It returns null once a worker group
	 * ran or at least one segment matched. isHasMissingValue is only passed on in the worker path.
	 */
	public Record score(Record inputRecord, boolean isEncoded, boolean isHasMissingValue) {
		List<OutputRecord> baseModelOutputs = new ArrayList<OutputRecord>();
		List<Double> baseModelWeights = new ArrayList<Double>();
		// The handler follows the model's missing, outlier, factor-missing and invalid-value
		// settings. The worker path gets the record unencoded, while the sequential path encodes
		// it below.
		MissingOutlierHandler missingOutlierHandler = 
				new MissingOutlierHandler(model.getPredictors(), 
						model.getDerivedPredictors(), model.isHandleMissing(), 
						model.isHandleOutlier(), model.isHandleFactorMissing(), 
						model.isHandleInvalidValue());
		EncodedRecord encodedRecord = 
				new EncodedRecord(model.getVars(), model.getEncoders(), 
						model.getValueIndexs(), missingOutlierHandler);
		List<Segment> segments = 
			((SegmentationMiningModel) model).segmentation.getSegments();
		
		boolean predicted = false;
		// Double-checked setup: only the first callers take mmLock, and configureMultThreads runs
		// once.
		if (!isInit) {
			mmLock.lock();
			if (!isInit) {
				configureMultThreads();
				isInit = true;
			}
			mmLock.unlock();
		}
		
		// filter segments -- multiple threads for trunk models
		int threadIndex = -1;
		// Scan for a free group. The unlocked read skips busy groups cheaply, and the check is
		// then repeated under mmLock because another caller may claim the same group in between.
		if (multiThreads != null) {
			for (int i = 0; i < multiThreads.length; ++i) {
				if (!multiThreads[i].idle) {
					mmLock.lock();
					if (!multiThreads[i].idle) {
						threadIndex = i;
						multiThreads[i].idle = true;
						mmLock.unlock();
						break;
					}
					mmLock.unlock();
				}
			}
		}
		if (threadIndex != -1) {
			List<BaseModelOutputManager> segOutputs = multiThreads[threadIndex].segOutputs;
			Lock lock = multiThreads[threadIndex].lock;
			Condition condition = multiThreads[threadIndex].condition;
			CyclicBarrier cyclicBarrier = multiThreads[threadIndex].getCyclicBarrier();
			BaseModelResourceManager resourceManager = multiThreads[threadIndex].resourceManager;
			// The input must be stored before the workers are signalled, or a woken worker could
			// score the previous record.
			resourceManager.updateInputRecord(encodedRecord, inputRecord, isEncoded, isHasMissingValue);
			try {
				lock.lock();
				// Finished flags are cleared and the workers are woken under the same lock and
				// condition that configureMultThreads handed to this group's resource manager.
				for (int k = 0; k < segOutputs.size(); ++k) {
					segOutputs.get(k).setHasFinishedOutput(false);
				}
				condition.signalAll();
			} finally {
				lock.unlock();
			}
			try {
				// The caller is the extra barrier party, so await returns only after every worker
				// of the group has also arrived. reset then readies the barrier for the next
				// record.
				cyclicBarrier.await();	
				cyclicBarrier.reset();
			} catch (Exception e) {
			}
			baseModelOutputs.clear();
			baseModelWeights.clear();
			// Outputs and weights are concatenated worker by worker, so their order follows the
			// workers, not the segment list.
			for (int k = 0; k < segOutputs.size(); ++k) {
				baseModelOutputs.addAll(segOutputs.get(k).getBaseModelOutputs());
				baseModelWeights.addAll(segOutputs.get(k).getBaseModelWeights());
			}
			// The pool is released only after its outputs are copied, so another caller cannot
			// overwrite them first.
			mmLock.lock();
			multiThreads[threadIndex].idle = false;
			mmLock.unlock();
			// This path always counts as predicted, so the all-null record below is only built by
			// the sequential path.
			predicted = true;
		}
		// filter segments -- one thread for trunk models
		else {
			encodedRecord.encode(inputRecord, isEncoded);
			for (int i = 0; i < segments.size(); ++i) {
				Segment seg = segments.get(i);
				ScorePredicate predicate = seg.getPredicate();
				PredicateResult result = predicate.evaluate(encodedRecord); // evaluate the segment predicate directly
				// Only a True result selects a segment. Any other PredicateResult skips it.
				if (PredicateResult.True == result) {
					predicted = true;
					ScoreModel baseModel = seg.getModelElement();
					OutputRecord baseOutput = 
					 (OutputRecord) baseModel.score(inputRecord, isEncoded);
					// The lists start empty here. So with segment 0 false and segments 1 and 2
					// true, the two outputs are appended at positions 0 and 1.
					if (i < baseModelOutputs.size()) {
						baseModelOutputs.set(i, baseOutput);
						baseModelWeights.set(i, seg.getWeight());
					} else {
						baseModelOutputs.add(baseOutput);
						baseModelWeights.add(seg.getWeight());
					}
				}
			}
		}
		
		// One null value per possible result descriptor, in descriptor order.
		if (!predicted) {
			OutputRecord outputRecord = getOutputRecord();
			int fieldIndex = 0;
			List<ScoreResultDescriptor> descriptors = getPossibleResultDescriptors();
			for (ScoreResultDescriptor d : descriptors) {
				outputRecord.setField(fieldIndex++, RealVal.makeNull());
			}
			return outputRecord;
		}
		
		return null;		
	}
	
	/**
	 * Same flow as the other overload, but results go into the caller's lists, which are cleared
	 * and refilled. The worker path passes no encoded record to the resource manager.
	 */
	public Record score(Record inputRecord, boolean isEncoded, List<OutputRecord> baseModelOutputs, List<Double> baseModelWeights, boolean isHasMissingValue) {
		List<Segment> segments = 
				((SegmentationMiningModel) model).segmentation.getSegments();
		boolean predicted = false;
		if (!isInit) {
			mmLock.lock();
			if (!isInit) {
				configureMultThreads();
				isInit = true;
			}
			mmLock.unlock();
		}
		// filter segments -- multiple threads for trunk models
		List<MiningModelThread> threads = null;
		BaseModelResourceManager resourceManager = null;
		List<BaseModelOutputManager> segOutputs = null; // 每个子线程中所有segment的输出
		Lock lock = null;
		Condition condition = null;
		CyclicBarrier cyclicBarrier = null;
		// Unlike the other overload, the group's members are copied out while mmLock is held, and
		// the scan stops after the lock is released.
		int threadIndex = -1;
		if (multiThreads != null) {
			for (int i = 0; i < multiThreads.length; ++i) {
				if (!multiThreads[i].idle) {
					mmLock.lock();
					if (!multiThreads[i].idle) {
						threadIndex = i;
						multiThreads[i].idle = true;
						threads = multiThreads[i].threads;
						segOutputs = multiThreads[i].segOutputs;
						lock = multiThreads[i].lock;
						condition = multiThreads[i].condition;
						cyclicBarrier = multiThreads[i].getCyclicBarrier();
						resourceManager = multiThreads[i].resourceManager;
					}
					mmLock.unlock();
					if (threadIndex != -1) {
						break;
					}
				}
			}
		}
		// threads is non-null exactly when a group was claimed above.
		if (threads != null) {
			resourceManager.updateInputRecord(null, inputRecord, isEncoded, isHasMissingValue);
			try {
				lock.lock();
				for (int k = 0; k < segOutputs.size(); ++k) {
					segOutputs.get(k).setHasFinishedOutput(false);
				}
				condition.signalAll();
			} finally {
				lock.unlock();
			}
			try {
				cyclicBarrier.await();	
				cyclicBarrier.reset();
			} catch (Exception e) {
			}
			baseModelOutputs.clear();
			baseModelWeights.clear();
			for (int k = 0; k < segOutputs.size(); ++k) {
				baseModelOutputs.addAll(segOutputs.get(k).getBaseModelOutputs());
				baseModelWeights.addAll(segOutputs.get(k).getBaseModelWeights());
			}
			mmLock.lock();
			multiThreads[threadIndex].idle = false;
			mmLock.unlock();
			predicted = true;
		}
		// filter segments -- one thread for trunk models
		else {
			baseModelOutputs.clear();
			baseModelWeights.clear();
			EncodedRecord baseEncodedRecord = null;
			// An already-encoded input must itself be an EncodedRecord, or this cast fails.
			// Otherwise a fresh record is built and encoded with the model's settings.
			if (isEncoded) {
				baseEncodedRecord = (EncodedRecord) inputRecord;
			} else {
				MissingOutlierHandler treeMissingOutlierHandler = 
						new MissingOutlierHandler(model.getPredictors(), 
								model.getDerivedPredictors(), model.isHandleMissing(), 
								model.isHandleOutlier(), model.isHandleFactorMissing(), 
								model.isHandleInvalidValue());
				baseEncodedRecord = 
						new EncodedRecord(model
								.getVars(), model.getEncoders(), model
								.getValueIndexs(), treeMissingOutlierHandler);
				baseEncodedRecord.encode(inputRecord, isEncoded);
			}
			for (int i = 0; i < segments.size(); ++i) {
				Segment seg = segments.get(i);
				ScorePredicate predicate = seg.getPredicate();
				PredicateResult result = predicate.evaluate(baseEncodedRecord); // evaluate the segment predicate directly
				if (PredicateResult.True == result) {
					predicted = true;
					ScoreModel baseModel = seg.getModelElement();
					OutputRecord baseOutput = 
					 (OutputRecord) baseModel.score(inputRecord, isEncoded);
					if (i < baseModelOutputs.size()) {
						baseModelOutputs.set(i, baseOutput);
						baseModelWeights.set(i, seg.getWeight());
					} else {
						baseModelOutputs.add(baseOutput);
						baseModelWeights.add(seg.getWeight());
					}
				}
			}
		}
		
		if (!predicted) {
			OutputRecord outputRecord = getOutputRecord();
			int fieldIndex = 0;
			List<ScoreResultDescriptor> descriptors = getPossibleResultDescriptors();
			for (ScoreResultDescriptor d : descriptors) {
				outputRecord.setField(fieldIndex++, RealVal.makeNull());
			}
			return outputRecord;
		}
		
		return null;		
	}
	

	/**
	 * A model-level output definition takes precedence. Otherwise descriptors are built from the
	 * target and the output settings, where isOutputAll switches on each kind.
	 */
	public List<ScoreResultDescriptor> getPossibleResultDescriptors() {
		if (model.getOutput() != null) {
			return model.getOutputDescriptor();
		}
		List<ScoreResultDescriptor> result = new ArrayList<ScoreResultDescriptor>();

		if (model.getTarget() != null && (model.getSettings().isOutputPrediction() || model.getSettings().isOutputAll())) {
			ScoreResultDescriptor scoreResultDescriptor = new ScoreResultDescriptor(
					ScoreResultType.PredictedValue,
					model.getTarget().getName(), model.getTarget().getStorage());
			scoreResultDescriptor.setTargetStats(model.getTarget().getScoreTargetStats());
			result.add(scoreResultDescriptor);
		}
		Variable target = model.getTarget();
		// Confidence, probability and propensity descriptors apply only to a target that is not
		// continuous.
		if (target != null && !target.isContinuous()) {
			if (model.getSettings().isOutputConfidence() || model.getSettings().isOutputAll()) {
				ScoreResultDescriptor scoreResultDescriptor = new ScoreResultDescriptor(ScoreResultType.Confidence, target.getName(), target.getStorage());
				scoreResultDescriptor.setTag("confidence");
				result.add(scoreResultDescriptor);
			}
			if (model.getSettings().isOutputProbability() || model.getSettings().isOutputAll()) {
				result.add(new ScoreResultDescriptor(ScoreResultType.Probability, target.getName(), target.getStorage()));
			}
			if (model.getSettings().isOutputProbabilityCategory() || model.getSettings().isOutputAll()) {
				// Adds one probability descriptor per target category, in the order of
				// getCategories.
				for (int i = 0; i < model.getCategories().length; ++i) {
					result.add(new ScoreResultDescriptor(ScoreResultType.Probability, target.getName(), target
							.getStorage(), model.getCategories()[i]));
				}
			}
			// Propensity is always stored as Real, whatever the target's own storage.
			if (outputPropesity()) {
				ScoreResultDescriptor des = new ScoreResultDescriptor(ScoreResultType.Propensity, target.getName(), target.getStorage());
				des.setTag("rawpropensity");
				des.setStorage(VariableStorage.Real);
				result.add(des);
				
			} 			
		}
		return result;
	}
	
	/**
	 * True only for a categorical target whose encoder defines a true value, with propensity or
	 * all output enabled.
	 */
	protected boolean outputPropesity() {
		if (model.getTarget() == null  || !model.getTarget().isCategorical()) {
			return false;
		}
		Encoder targetEncoder = model.getTarget().getEncoder();
		// The cast relies on a categorical target carrying a CategoricalEncoder.
		CategoricalEncoder cateEncoder = (CategoricalEncoder) targetEncoder;
		DataVal trueValue = cateEncoder.getTrueValue(); 
		
		return (null != trueValue && (model.getSettings().isOutputPropensity() || model.getSettings().isOutputAll()));
	}
	

	
	/**
	 * With a target, the record is built from this scorer's descriptors. Without one, the first
	 * segment's model supplies the record, which requires at least one segment.
	 */
	public OutputRecord getOutputRecord() {
		if (model.getTarget() != null) {
			return new OutputRecord(OutputUtils.createOutput(model, getPossibleResultDescriptors(), null), getPossibleResultDescriptors());
		} else {
			BaseModel baseModel = 
				(((Segment) ((SegmentationMiningModel) model).getSegmentation()
						.getSegments().get(0))).getModelElement();
			return baseModel.getOutputRecord();
		}
	}
	
	/**
	 * Sorts probs in place, so the caller's array is reordered. It returns the gap between the two
	 * largest values, or the single value itself. Example: {0.2, 0.5, 0.3} sorts to {0.2, 0.3,
	 * 0.5} and gives 0.5 - 0.3 = 0.2.
	 */
	public static double confidenceOnIncreace(double[] probs) {
		int length = probs.length;
		if (length == 1) {
			return probs[0];
		} else {
			Arrays.sort(probs);
			return probs[length - 1] - probs[length - 2];
		}
	}
	
	
	/**
	 * The copy gets its own cloned model and its own freshly started worker groups, so it never
	 * claims the original's groups. Any failure is rethrown as ACException.
	 */
	@Override
	public MultiModelScorer clone() {
		try {
			MultiModelScorer result = (MultiModelScorer) super.clone();
			result.model = model.clone();
			result.multiThreads = null;
			result.configureMultThreads();
			result.isInit = true;
			return result;
		} catch (Exception e) {
			throw new ACException(e, ACMessages.INTERNAL_ERROR);
		}
	}
		
	/**
	 * Runs once per scorer, from score or clone. It leaves multiThreads null unless the threading
	 * conditions below hold.
	 */
	protected void configureMultThreads() {
		int numCpus = Runtime.getRuntime().availableProcessors();
		List<Segment> segments = 
			((SegmentationMiningModel) model).segmentation.getSegments();
		int numThreads = model.getSettings().getNumThreads();
		// -1 means automatic: the smaller of the CPU count and segments/100. Example: 8 CPUs and
		// 650 segments gives min(8, 6) = 6 threads.
		if (numThreads == -1) {
			numThreads = numCpus;
			numThreads = segments.size() / 100 > numThreads? numThreads : segments.size() / 100;
		}
		// Threading is used only for a method other than modelChain, with at least 500 segments
		// and at least two threads. The numThreads check also keeps the division below away from
		// zero.
		if (((SegmentationMiningModel) model).getSegmentation().getMultipleModelMethod() 
				!= MultipleModelMethod.modelChain && segments.size() >= 500 && numThreads >= 2) {
			// sort segments by node number, largest first
			for (int i = 0; i < segments.size() - 1; ++i) {
				// Bubble sort in place on the model's own segment list, so later sequential
				// scoring sees this order too. Only adjacent pairs that are both TreeModels are
				// swapped.
				for (int j = 0; j < segments.size() - 1 - i; ++j) {
					Segment seg0 = segments.get(j);
					Segment seg1 = segments.get(j + 1);
					ScoreModel model0 = seg0.getModelElement();
					ScoreModel model1 = seg1.getModelElement(); 
					if (model0 instanceof TreeModel && model1 instanceof TreeModel) {
						if (((TreeModel) model0).getNodeNumber() < 
								((TreeModel) model1).getNodeNumber()) {
							Segment temp = seg0;
							segments.set(j, seg1);
							segments.set(j + 1, temp);
						}
					}
				}
			}
			// Groups per scorer: CPUs divided by threads per group, at least 1. Example: 8 CPUs
			// with 2 threads gives 4 groups, and with 6 threads gives 1.
			int threadPoolSize = numCpus / numThreads > 0? numCpus / numThreads : 1;
			multiThreads = new MultiThread[threadPoolSize];
			for (int t = 0; t < threadPoolSize; ++t) {
				MultiThread multiThread = new MultiThread();
				BaseModelResourceManager resourceManager = new BaseModelResourceManager();
				List<MiningModelThread> threads = new ArrayList<MiningModelThread>();
				List<BaseModelOutputManager> segOutputs = new ArrayList<BaseModelOutputManager>();
				for (int i = 0; i < numThreads; ++i) {
					BaseModelOutputManager segOutput = new BaseModelOutputManager();
					threads.add(new MiningModelThread(segOutput, resourceManager));
					segOutputs.add(segOutput);
				}
				// Round-robin after the sort: with 3 workers, segments 0, 3, 6 go to worker 0, so
				// the largest trees are spread across workers.
				for (int k = 0; k < segments.size(); ++k) {
					threads.get(k % numThreads).addSeg(segments.get(k));
				}
								
				Lock lock = new ReentrantLock();
				Condition condition = lock.newCondition();
				// One party per worker plus the scoring caller, matching the count
				// getCyclicBarrier uses when it rebuilds the barrier.
				CyclicBarrier cyclicBarrier = new CyclicBarrier(threads.size() + 1); // combined the main thread
				resourceManager.setLock(lock, condition, cyclicBarrier);
				
				// Each worker is set up before it is started, group by group.
				for (int k = 0; k < threads.size(); ++k) {
					threads.get(k).finishSetup();
					threads.get(k).start();
				}
				
				multiThread.threads = threads;
				multiThread.resourceManager = resourceManager;
				multiThread.segOutputs = segOutputs;
				multiThread.lock = lock;
				multiThread.condition = condition;
				multiThread.cyclicBarrier = cyclicBarrier;
				// The group starts free to claim.
				multiThread.idle = false;
				
				multiThreads[t] = multiThread;
			}
		}
	}
	
	/**
	 * Only acts on existing groups. The target count is the smallest of the CPU count, a group's
	 * worker count and nThreads, and it carries over from one group to the next.
	 */
	public void reConfigureThreads(int nThreads) {
		List<Segment> segments = 
				((SegmentationMiningModel) model).segmentation.getSegments();
		long numThreads =  Runtime.getRuntime().availableProcessors();
		if (null != multiThreads) {
			for (int t = 0; t < multiThreads.length; ++t) {
				
				List<MiningModelThread> threads = multiThreads[t].threads;
				if (threads != null && numThreads > threads.size()) {
					numThreads = threads.size();
				}
				if (nThreads < numThreads) {
					numThreads = nThreads;
				}
				// Example: 6 workers and nThreads 3 gives 3, so every worker is cleared and the
				// segments are dealt across workers 0 to 2 only. The remaining workers are left
				// with no segments and are not set up again.
				if (((SegmentationMiningModel) model).getSegmentation().getMultipleModelMethod() 
						!= MultipleModelMethod.modelChain && segments.size() >= 500 && numThreads >= 2
						&& threads != null && numThreads < threads.size()) {
					for (int i = 0; i < threads.size(); ++i) {
						threads.get(i).clearSegs();
					}
					for (int k = 0; k < segments.size(); ++k) {
						threads.get(k % (int) numThreads).addSeg(segments.get(k));
					}
					for (int k = 0; k < numThreads; ++k) {
						threads.get(k).reFinishSetup();
					}
				} else {
					// Otherwise the thread count is passed to every segment instead. For example,
					// nThreads 10 with 6 workers keeps the count at 6, which is not below 6, so
					// this branch runs.
					for (int k = 0; k < segments.size(); ++k) {
						segments.get(k).setMaxThreads(nThreads);
					}
				}
			}

		}
	}
	
}
