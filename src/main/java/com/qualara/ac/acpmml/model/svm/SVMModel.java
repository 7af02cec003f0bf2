/*
 * Scores records with an SVM model. finishSetup caches the output descriptors and missing-value
 * flags. On the first score call, each vector field is resolved to an encoded record position
 * under a lock. Each score builds a case vector from the encoded record, then computes one
 * decision value per machine. Sparse data is scored with the kernel against dictionary support
 * vectors, and linear coefficient models with a dense product. Classification passes the decision
 * values to a voter chosen from the category count, method and extension flag. Regression uses the
 * first machine's value directly. setSVMKFEvaluate() must run before scoring, because the decision
 * values call kernelFunEvaluate.
 */
package com.qualara.ac.acpmml.model.svm;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.common.BasicScoreResult;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.regression.CategoricalPredictor;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.ac.acpmml.record.MissingOutlierHandler;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acpmml.transformations.FieldRef;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SVMModel extends BaseModel {

	public SVMModelInfo getModelInfo() {
		return modelInfo;
	}

	public SVMModel(ScoreModel parent) {
		super(parent);
	}

	/**
	 * Builds the kernel from the kernel type and gamma, coef0 and degree already set in modelInfo.
	 * An unlisted type leaves kernelFunEvaluate unchanged.
	 */
	public void setSVMKFEvaluate() {
		SVMKernelTypes kernelType = this.modelInfo.getKernelTypes();
		switch (kernelType) {
		case LinearKernelType:
			this.kernelFunEvaluate = new SVMKFLinear();
			break;
		case PolynomialKernelType:
			this.kernelFunEvaluate = new SVMKFPolynomial(this.modelInfo
					.getKtGamma(), this.modelInfo.getKtCoef0(), this.modelInfo
					.getKtDegree());
			break;
		case RadialBasisKernelType:
			this.kernelFunEvaluate = new SVMKFRadialBasis(this.modelInfo
					.getKtGamma());
			break;
		case SigmoidKernelType:
			this.kernelFunEvaluate = new SVMKFSigmoid(this.modelInfo
					.getKtGamma(), this.modelInfo.getKtCoef0());
			break;
		default:
			break;
		}
	}

	@Override
	public ModelType getType() {
		return ModelType.SupportVectorMachineModel;
	}

	@Override
	public String getSubType() {
		// With a model name this gives the type, an underscore and the name. Otherwise it is the
		// type alone.
		if (null != this.getModelName())
			return this.getType() + "_" + this.getModelName();
		else
			return this.getType().toString();
	}

	@Override
	public List<ScoreResultDescriptor> getPossibleResultDescriptors() {
		// A non-null list from the base class is returned unchanged, and the SVM-specific list is
		// built only when there is none.
		List<ScoreResultDescriptor> result = super.getPossibleResultDescriptors();
		if (null == result) {
			result = new ArrayList<ScoreResultDescriptor>();
			MiningFunction function = this.getFunctionName();
			Variable target = this.getTarget();

			ScoreResultDescriptor descriptor = null;
			if (settings.isOutputPrediction() || settings.isOutputAll()) {
				descriptor = new ScoreResultDescriptor(
						ScoreResultType.PredictedValue, target.getName(),
						target.getStorage());
				result.add(descriptor);
			}

			if (MiningFunction.classification == function) {
				if (settings.isOutputConfidence() || settings.isOutputAll()) {
					// Confidence and probability outputs are listed unless the model is
					// one-against-all, which still gets them when it is an extension model.
					if ((this.modelInfo.getSvmClsMethod() != SVMClassificationMethod.OneAgainstAll)
							|| this.isExtension()) {
						descriptor = new ScoreResultDescriptor(
								ScoreResultType.Confidence, target.getName(),
								target.getStorage());
						result.add(descriptor);
					}
				}
				if (settings.isOutputProbability() || settings.isOutputAll()) {
					if ((this.modelInfo.getSvmClsMethod() != SVMClassificationMethod.OneAgainstAll)
							|| this.isExtension()) {
						descriptor = new ScoreResultDescriptor(
								ScoreResultType.Probability,
								target.getName(), target.getStorage());
						result.add(descriptor);
					}
				}
				// This repeats the voter selection in score, so the per-category descriptors here
				// match the probabilities array that scoring produces.
				Voter voter = null;
				SVMClassificationMethod clsMethod = this.getModelInfo()
						.getSvmClsMethod();
				boolean maxWinds = this.getModelInfo().isMaxWins();
				if (target.isCategorical()) {
					if (isExtension()) {
						if (target.getEncoder().getNumOfCategories() > 2) {
							voter = new SpssMultiAgainstOneVoter(target);
						} else {
							voter = new SpssBinaryAgainstOneVoter(target);
						}
					} else {
						if ((target.getEncoder().getNumOfCategories() > 2)
								&& (null != modelInfo.getSupportVectorMachines()
										&& modelInfo
												.getSupportVectorMachines()
												.size() > 1)) {
							if (clsMethod == SVMClassificationMethod.OneAgainstAll) {
								voter = new AgainstAllVoter(target, maxWinds);
							} else {
								voter = new MultiAgainstOneVoter(target);
							}
						} else {
							voter = new BinaryClassifier(maxWinds, target);
						}
					}
				}
				// One Probability descriptor is added per target category in encoder order, so
				// output slot k lines up with probabilities[k] from the voter.
				if (((isExtension() || modelInfo.getSvmClsMethod() != SVMClassificationMethod.OneAgainstAll) &&
						(settings.isOutputProbabilityCategory() || settings.isOutputAll() 
								|| (this.getParent() != null && this.getParent().needProbabilities()))) &&
						voter.getProbabilities() != null) {

					Encoder targetEncoder = this.target.getEncoder();
					int targetCategoryCount = targetEncoder.getNumOfCategories();
					for (int i = 0; i < targetCategoryCount; i++) {
						DataVal dv = targetEncoder.decode(i);
						descriptor = new ScoreResultDescriptor(
								ScoreResultType.Probability, target.getName(),
								target.getStorage(), dv);
						result.add(descriptor);
					}
				}
			} else if (target.isContinuous() && isExtension()) {
				// regress
				if (settings.isOutputStandardDeviation() || settings.isOutputAll()) {
					// Only continuous extension models give a standard error, which
					// scoreSVMRegModel takes from the first machine.
					result.add(new ScoreResultDescriptor(
							ScoreResultType.StandardError, target.getName(),
							target.getStorage()));
				}
			}
		}
		return result;
	}

	@Override
	public boolean finishSetup() {
		if (super.finishSetup()) {
			if (this.probabilityCategory == null) {
				// The argument sets capacity, so the list starts empty.
				this.probabilityCategory = new ArrayList<Double>(target
						.getEncoder().getNumOfCategories());
			}
			scoreResultDescriptors = getPossibleResultDescriptors();
			// Missing values are passed to the handler, while outlier and factor-missing handling
			// stay off.
			isHandleMissing = true;
			isHandleOutlier = false;
			isHandleFactorMissing = false;
			return true;
		}
		return false;
	}

	@Override
	public Record score(Record record, boolean isEncoded) {

		// This record is what gets returned when a vector field's encoded value is missing.
		OutputRecord result = getOutputRecord();

		record = super.score(record, isEncoded);

		// This is double-checked locking on the volatile init flag, so caseIndexes is filled
		// exactly once even when threads score at the same time.
		if (!init) {
			lock.lock();
			try {
				if (!init) {
					fillFieldIndexes(this.modelInfo.getVectorDictionary()
							.getVectorFields());
					init = true;
				}
			} finally {
				lock.unlock();
			}
		}

		// A new voter is made for each call, so the probability and confidence state it keeps is
		// not shared between records. Extension models pick an Spss voter by whether there are
		// more than two categories. Otherwise, more than two categories with more than one machine
		// selects the one-against-all or one-against-one voter, and everything else selects
		// BinaryClassifier.
		Voter voter = null;
		SVMClassificationMethod clsMethod = this.getModelInfo()
				.getSvmClsMethod();
		boolean maxWinds = this.getModelInfo().isMaxWins();
		if (target.isCategorical()) {
			if (isExtension()) {
				if (target.getEncoder().getNumOfCategories() > 2) {
					voter = new SpssMultiAgainstOneVoter(target);
				} else {
					voter = new SpssBinaryAgainstOneVoter(target);
				}
			} else {
				if ((target.getEncoder().getNumOfCategories() > 2)
						&& (null != modelInfo.getSupportVectorMachines() && modelInfo
								.getSupportVectorMachines().size() > 1)) {
					if (clsMethod == SVMClassificationMethod.OneAgainstAll) {
						voter = new AgainstAllVoter(target, maxWinds);
					} else {
						voter = new MultiAgainstOneVoter(target);
					}
				} else {
					voter = new BinaryClassifier(maxWinds, target);
				}
			}
		}
		
		MiningFunction functionName = this.getFunctionName();
		MissingOutlierHandler missingOutlierHandler = new MissingOutlierHandler(
				inputVars, derivedVars, isHandleMissing, isHandleOutlier,
				isHandleFactorMissing, isHandleInvalidValue);
		EncodedRecord encodedRecord;
		encodedRecord = this.createEncoder(missingOutlierHandler);

		double[] encodedRecordValues = encodedRecord.encode(record,
				isEncoded);
		// The list is pre-sized with zeros so the loop below can set each position by index.
		List<Double> caseValues = new ArrayList<Double>();
		for (Integer index : this.caseIndexes) {
			caseValues.add(Double.valueOf(0.0));
		}

		int i = 0;

		List<Object> vectorFields = this.modelInfo.getVectorDictionary()
				.getVectorFields().getVectorFields();
		// caseIndexes follows vectorFields order, so i pairs each encoded position with its vector
		// field. Any missing value turns the whole output into nulls.
		for (Integer index : this.caseIndexes) {
			double value = encodedRecordValues[index];
			if (MissingValue.isMissing(value)) {
				makeNullRecord(result);
				return result;
			}
			Object obj = vectorFields.get(i);
			// A field reference takes the raw record value in place of the encoded one. A
			// categorical predictor becomes an indicator: for example, an encoded value of 3.0
			// against a predictor value of 3.0 gives 1.0, and any other value gives 0.0.
			if (obj instanceof FieldRef) {
				DataVal dataVal = ((FieldRef) obj).getValue(record);
				value = ScoreUtils.doubleValue(dataVal);
			} else if (obj instanceof CategoricalPredictor) {
				CategoricalPredictor cp = (CategoricalPredictor) obj;
				if (value == cp.getValue()) {
					value = 1.0;
				} else {
					value = 0.0;
				}
			}
			caseValues.set(i++, value);
		}
		BasicScoreResult bsr = new BasicScoreResult();
		if (functionName == MiningFunction.classification) {
			// The dense path is taken only for a linear kernel with coefficient representation and
			// no vector dictionary. Every other case goes through the sparse kernel path using the
			// dictionary's field indices.
			if (this.modelInfo.getSvmRepresentation() == SVMRepresentation.Coefficients
					&& this.modelInfo.getKernelTypes() == SVMKernelTypes.LinearKernelType
					&& this.modelInfo.getVectorDictionary() == null) {
				scoreSVMClsModel(caseValues, bsr, voter);
			} else {
				scoreSVMClsModel(this.modelInfo.getVectorDictionary()
						.getVectorFields().getIndices(), caseValues, bsr, voter);
			}
		} else if (functionName == MiningFunction.regression) {
			if (this.modelInfo.getSvmRepresentation() == SVMRepresentation.Coefficients
					&& this.modelInfo.getKernelTypes() == SVMKernelTypes.LinearKernelType
					&& this.modelInfo.getVectorDictionary() == null) {
				scoreSVMRegModel(caseValues, bsr);
			} else {
				scoreSVMRegModel(this.modelInfo.getVectorDictionary()
						.getVectorFields().getIndices(), caseValues, bsr);
			}
		}
		// For integer-storage targets the real prediction is cast, which truncates, so 2.7 becomes
		// 2 and -2.7 becomes -2.
		if (target.getStorage() == VariableStorage.Integer) {
			DataVal value = bsr.getPredictedValueOfTarget(target.getName());
			if (value.getDataType() == DataVal.DataType.REAL) {
				int iNewValue = (int) ScoreUtils.doubleValue(value);
				value = new IntVal(iNewValue);
				bsr.setPredictedValueOfTarget(target.getName(), value);
			}
		}
		result = getScoreRecord(record, bsr);
		return result;
	}

	/**
	 * The decision value is the sum over the machine's support vectors of coefficient times
	 * kernel(case, support vector), plus absoluteValue. For example, coefficients [0.5, -1],
	 * kernel values [2, 1] and absoluteValue 0.3 give 1.0 - 1.0 + 0.3 = 0.3. Each support vector
	 * index picks a VectorInstance from the dictionary, whose sparse array supplies the kernel's
	 * second vector. A null machine gives 0.
	 */
	private double setSVMKFEvaluate(List<Integer> vectorIndex,
			List<Double> vectorValues, int iMachine) {
		double scoreValue = 0;
		VectorMachine svm = modelInfo.getSupportVectorMachines().get(iMachine);
		double coef0 = 0;
		double evaValue = 0;
		double absoluteVal = 0;
		if (svm != null) {
			absoluteVal = svm.getCoefficients().getAbsoluteValue();
			int vectorCount = svm.getCoefficients().getNumberOfCoefficients();
			List<Integer> indices;
			List<Double> entries;
			for (int iVector = 0; iVector < vectorCount; iVector++) {
				coef0 = svm.getCoefficients().getCoeValues().get(iVector);
				Integer index = svm.getSupportVectors().getVectorIndices()
						.get(iVector);
				RealSparseArray sparseArray = modelInfo.getVectorDictionary()
						.getVectorInstance().get(index).getRealSparseArray();
				indices = sparseArray.getIndices();
				entries = sparseArray.getRealEntries();
				evaValue = kernelFunEvaluate.evaluate(vectorIndex, vectorValues,
						indices, entries);
				scoreValue += coef0 * evaValue;
			}
			scoreValue += absoluteVal;
		}
		return scoreValue;
	}

	/**
	 * The dense form evaluates the kernel between the case values and the machine's whole
	 * coefficient list, then adds absoluteValue. With zero coefficients counted, only
	 * absoluteValue remains.
	 */
	private double setSVMKFEvaluate(List<Double> vectorValues, int iMachine) {
		double scoreValue = 0;
		VectorMachine svm = modelInfo.getSupportVectorMachines().get(iMachine);
		double coef0 = 0;
		double evaValue = 0;
		double absoluteVal = 0;
		if (svm != null) {
			absoluteVal = svm.getCoefficients().getAbsoluteValue();
			int vectorCount = svm.getCoefficients().getNumberOfCoefficients();
			for (int iVector = 0; iVector < vectorCount; iVector++) {
				List<Double> coeffs= svm.getCoefficients().getCoeValues();
				evaValue = kernelFunEvaluate.evaluate(vectorValues,
						coeffs);
				scoreValue = evaValue;
			}
			scoreValue += absoluteVal;
		}
		return scoreValue;
	}

	/**
	 * This is a linear search by exact name over the possible predictors, and it gives null when
	 * nothing matches.
	 */
	private Integer findFieldIndex(String name) {
		List<Variable> vars = this.getPossiblePredictors();
		for (Variable var : vars) {
			if (var.getName().equals(name)) {
				return var.getValueIndex();
			}
		}
		return null;
	}

	/**
	 * Indices are appended in vectorFields order, which score relies on when pairing positions. A
	 * field whose name does not resolve stops setup with an internal error.
	 */
	private void fillFieldIndexes(VectorFields vectFields) {
		for (Object obj : vectFields.getVectorFields()) {
			String name = null;
			if (obj instanceof FieldRef) {
				name = ((FieldRef) obj).getVar().getName();
			} else if (obj instanceof CategoricalPredictor) {
				name = ((CategoricalPredictor) obj).getVar().getName();
			}
			Integer index = this.findFieldIndex(name);
			if (index == null) {
				throw new ACException(ACMessages.INTERNAL_ERROR);
			}
			this.caseIndexes.add(index);
		}
	}

	private void scoreSVMRegModel(List<Integer> vectorIndex,
			List<Double> vectorValues, BasicScoreResult bsr) {
		// Regression reads only machine 0. An empty index list leaves no predicted value in the
		// result.
		if (!vectorIndex.isEmpty()) {
			List<VectorMachine> machines = modelInfo.getSupportVectorMachines();
			double value = setSVMKFEvaluate(vectorIndex, vectorValues, 0);
			bsr.setPredictedValueOfTarget(target.getName(),
					new RealVal(value));
			if (isExtension()) {
				double stdandardDeviation = machines.get(0)
						.getStandardDeviation();
				bsr.setStandardError(target.getName(), stdandardDeviation);
			}
		}
	}

	private void scoreSVMRegModel(List<Double> vectorValues,
			BasicScoreResult bsr) {
		if (!vectorValues.isEmpty()) {
			List<VectorMachine> machines = modelInfo.getSupportVectorMachines();
			double value = setSVMKFEvaluate(vectorValues, 0);
			bsr.setPredictedValueOfTarget(target.getName(),
					new RealVal(value));
			// Extension models also report machine 0's standard deviation as the standard error.
			if (isExtension()) {
				double stdandardDeviation = machines.get(0)
						.getStandardDeviation();
				bsr.setStandardError(target.getName(), stdandardDeviation);
			}
		}
	}

	private void scoreSVMClsModel(List<Integer> vectorIndex,
			List<Double> vectorValues, BasicScoreResult bsr, Voter voter) {
		// One decision value is collected per machine in list order, because the voters read
		// values positionally against the same machine list.
		if (!vectorIndex.isEmpty()) {
			List<VectorMachine> machines = modelInfo.getSupportVectorMachines();
			if (!machines.isEmpty()) {
				List<Double> values = new ArrayList<Double>();

				for (int iMachine = 0; iMachine < machines.size(); iMachine++) {
					double scoreValue = setSVMKFEvaluate(vectorIndex,
							vectorValues, iMachine);
					values.add(Double.valueOf(scoreValue));
				}
				vote(machines, values, bsr, voter);
			}
		}
	}

	private void scoreSVMClsModel(List<Double> vectorValues,
			BasicScoreResult bsr, Voter voter) {
		if (!vectorValues.isEmpty()) {
			List<VectorMachine> machines = modelInfo.getSupportVectorMachines();
			if (!machines.isEmpty()) {
				List<Double> values = new ArrayList<Double>();

				for (int iMachine = 0; iMachine < machines.size(); iMachine++) {
					double scoreValue = setSVMKFEvaluate(vectorValues,
							iMachine);
					values.add(Double.valueOf(scoreValue));
				}
				vote(machines, values, bsr, voter);
			}
		}
	}

	private void vote(List<VectorMachine> machines, List<Double> values,
			BasicScoreResult bsr, Voter voter) {
		// The voter returns a category index, which is decoded through the target encoder. Its
		// confidence and probability array are then copied into the result.
		int category = (int) voter.predict(machines, values);
		bsr.setPredictedValueOfTarget(target.getName(), target.getEncoder()
				.decode(category));
		double confidence = voter.getConfidence();
		bsr.setPredictedConfidenceOfTarget(target.getName(), confidence);
		double[] probablilities = voter.getProbabilities();
		bsr.setCategoryProbabilityOfTarget(target.getName(), probablilities);
	}

	private void makeNullRecord(OutputRecord record) {
		int i = 0;
		// Each output position gets a null of its descriptor's storage type, in the same order as
		// the descriptors.
		for (ScoreResultDescriptor rs : this.getPossibleResultDescriptors()) {
			record.setField(i++, ScoreUtils.makeNullVal(rs.getStorage()));
		}
	}
	
	/**
	 * A non-negative response category (categorical target) or standard deviation (continuous
	 * target) on the first machine marks an extension model, so a negative value means the feature
	 * is absent. At least one machine must exist.
	 */
	public boolean isExtension() {
		if (this.target.isCategorical()) 
			return (this.modelInfo.getSupportVectorMachines().get(0).getResponseCategory() >= 0);
		else 
			return (this.modelInfo.getSupportVectorMachines().get(0).getStandardDeviation() >= 0.0);
	}
	
	private SVMModelInfo modelInfo = new SVMModelInfo();
	/**
	 * This stays null until setSVMKFEvaluate() picks a kernel.
	 */
	private SVMKernelFunImpl kernelFunEvaluate;
	/**
	 * Encoded-record positions of the vector fields, in field order, filled once on the first
	 * score call.
	 */
	private List<Integer> caseIndexes = new ArrayList<Integer>();
	private List<Double> probabilityCategory;
	List<ScoreResultDescriptor> scoreResultDescriptors = null;
	/**
	 * Volatile so the unlocked first check in score sees the write made under the lock.
	 */
	volatile boolean init = false;
	private Lock lock = new ReentrantLock();
}
