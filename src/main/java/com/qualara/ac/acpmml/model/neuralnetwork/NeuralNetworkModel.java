/*
 * Scores one record through a neural network held as input ids, ordered layers of neurons with
 * weighted connections, and output neurons bound to derived target fields. finishSetup must run
 * first: it builds the predictor encoder, the reused output record, the list of underlying
 * predictors with their input unit counts, the confidence method and the result descriptors. score
 * encodes the record and builds a map from neural input id to value. It then either finds the
 * nearest Kohonen cell (SOM) or propagates values layer by layer (MLP, RBF), turning output neuron
 * values into denormalized predictions or class probabilities. Fields such as inputRecord,
 * isInputHandled, maxVal and outputTargetCategories carry state between these steps.
 */
package com.qualara.ac.acpmml.model.neuralnetwork;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.common.OutputField;
import com.qualara.ac.acpmml.common.ResultFeature;
import com.qualara.ac.acpmml.i18n.Messages;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acpmml.record.ScoreRecord;
import com.qualara.ac.acpmml.settings.ConfidencePolicy;
import com.qualara.ac.acpmml.transformations.Expression;
import com.qualara.ac.acpmml.transformations.FieldRef;
import com.qualara.ac.acpmml.transformations.MapValues;
import com.qualara.ac.acpmml.transformations.NormContinuous;
import com.qualara.ac.acpmml.transformations.NormDiscrete;
import com.qualara.ac.acpmml.transformations.TransformVar;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * The Neural Network Model class.
 * <p>
 * This class contains the score module for Neural Network.
 * <p>
 * The neural network supports MLP, RBF and Kohonen type models.<br>
 * In the MLP model, the neuron is transformed by the input neuron linear combination<br>
 * and then transformed by a transform function. The Kohonen network model<br>
 * uses the Euclidean distance method to find the nearest cell.
 */
public class NeuralNetworkModel extends BaseModel {
	/**
	 * Default activation, used wherever a layer reports unknow as its own function.
	 */
	private NnActivationFunction nnActivationFunction;
	private NnNormalizationMethod normalizationMethod = NnNormalizationMethod.none;
	/**
	 * Fallback cut-off for the threshold activation when the layer's own threshold is missing.
	 */
	private double threshold = 0d;
	/**
	 * Last fallback for an RBF hidden neuron's width, after the neuron's and the layer's widths;
	 * if it is also missing (NaN), getZ throws.
	 */
	private double width = Double.NaN;
	private double altitude = 1.0;
	private int numberOfLayers = -1;
	private boolean isScorable = true;
	/**
	 * Selects the scoring path in score and how getZ, activation and the normalization steps
	 * behave.
	 */
	private AlgType algType = AlgType.unknow;
	/**
	 * Kohonen grid size; yd splits the winning cell index into X and Y in somAlgProc, so a zero yd
	 * would throw there.
	 */
	private int xd, yd;
	/**
	 * Chooses the formula in calculateConfidence; resetConfMethod may replace it during setup.
	 */
	private ConfMethod confMethod = ConfMethod.unknow;

	/**
	 * The order of these inputs gives the id of each position of the input vector built in
	 * processInputVar.
	 */
	private NeuralInputs neuralInputs = new NeuralInputs();
	/**
	 * Evaluated in list order, each layer reading values written by earlier ones; SOM scoring
	 * reads only the first layer.
	 */
	private List<NeuralLayer> neuralLayers = new ArrayList<NeuralLayer>();
	/**
	 * Each output names an output neuron and the derived field that maps its value back to a
	 * target.
	 */
	private NeuralOutputs neuralOutputs = new NeuralOutputs();

	// Allocate buffer for encoded inputs / outputs
	private EncodedRecord encodedRecord;
	/**
	 * For each underlying predictor, in the order of predictors, the number of neural inputs
	 * derived from it; set by setInputCategs.
	 */
	List<Integer> inputCategs = null;
	/**
	 * 1023 times ln 2 (about 709.1), so exp of this value is 2^1023, just inside the double range.
	 */
	private static double maxExpArg = 1023 * Math.log(2);
	/**
	 * Running maximum of -0.5*z over normalized radial basis units of the current layer;
	 * otherAlgProc resets it per layer and normalize subtracts it before exponentiating.
	 */
	double maxVal = -Double.MAX_VALUE;
	/**
	 * Created once in finishSetup, then refilled and returned by every score call.
	 */
	private OutputRecord outputRecord;
	/**
	 * Underlying variables behind the neural inputs, from getRealPredictors, one entry per
	 * variable in order of first appearance.
	 */
	private List<Variable> predictors;
	/**
	 * The current call's record and encoding flag, kept so getInputData and handleOutput can read
	 * them.
	 */
	private Record inputRecord;
	private boolean isEncoded;
	/**
	 * Cleared when any predictor value is missing, which makes categorical predictions and their
	 * probabilities null; score sets it back to true at the end of each call.
	 */
	private boolean isInputHandled = true;
	// set when one of the predictors is itself a derived field
	private boolean isHasDerivedPredictor = false;
	// marks (by value index) the predictors that are flag-encoded through MapValues
	private Map<Integer, Boolean> isFlagMap = new HashMap<Integer, Boolean>();
	// nn输出拿到的target的categ要集合
	private Map<String, List<Object>> outputTargetCategories = new HashMap<String, List<Object>>();
	// nn模型中target的所有分类
	private Map<String, List<Object>> targetCategories = new HashMap<String, List<Object>>();
	// possible Result Descriptors
	private List<ScoreResultDescriptor> scoreResultDescriptors = null;
	// derived variables
	private List<TransformVar> neuralInputsVars = null;

	/**
	 * Only stores the settings; inputs, layers, outputs and neuralInputsVars are attached
	 * afterwards through addNeuralLayer and the setters, and finishSetup must then run before
	 * scoring.
	 */
	public NeuralNetworkModel(String modelName, MiningFunction functionName, String algorithmName,
			NnActivationFunction nnActivationFunction, NnNormalizationMethod normalizationMethod, double threshold,
			double width, double altitude, int numberOfLayers, boolean isScorable, ConfMethod confMethod,
			AlgType algType, int xd, int yd, ScoreModel parent) {
		super(parent);

		this.modelName = modelName;
		this.functionName = functionName;
		this.algorithmName = algorithmName;
		this.nnActivationFunction = nnActivationFunction;
		this.normalizationMethod = normalizationMethod;
		this.threshold = threshold;
		this.width = width;
		this.altitude = altitude;
		this.numberOfLayers = numberOfLayers;
		this.isScorable = isScorable;
		this.confMethod = confMethod;
		this.algType = algType;

		this.xd = xd;
		this.yd = yd;

	}

	/**
	 * Layers are evaluated in the order they are added, so layers closer to the inputs must be
	 * added before those that read their outputs.
	 */
	public void addNeuralLayer(NeuralLayer neuralLayer) {
		neuralLayers.add(neuralLayer);
	}

	@Override
	public Record score(Record inputRecord, boolean isEncoded) {
		// The base class's result replaces the caller's record, and later steps read the replaced
		// one.
		inputRecord = super.score(inputRecord, isEncoded);
		// The encoded array is indexed by each variable's value index; getInputData reads simple
		// predictors and neural input fields from it.
		double[] record = encodedRecord.encode(inputRecord, isEncoded);

		this.inputRecord = inputRecord;
		this.isEncoded = isEncoded;

		// Building the input map can also clear isInputHandled, which later decides whether
		// categorical results are written as nulls.
		Map<String, Double> tranformValue = processTranformValue(record);
		if (algType == AlgType.SOM) {
			somAlgProc(tranformValue);
		}
		if (algType == AlgType.MLP || algType == AlgType.RBF) {
			otherAlgProc(tranformValue);
		}

		isInputHandled = true; // 判断完input后necessary_reset恢复初始
		return outputRecord;
	}

	/**
	 * Splits the input vector: the first predictors.size() entries are raw values of the
	 * underlying predictors, the rest are values of the derived neural input fields, with missing
	 * derived values replaced by 0. Example: 2 predictors and 5 neural input fields give 7
	 * entries, rawData from entries 0 to 1 and transData from entries 2 to 6.
	 */
	private Map<String, Double> processTranformValue(double[] record) {
		double[] inputData = getInputData(record);

		int transValFromIndex = predictors.size();
		int endIndex = inputData.length;

		double[] rawData = new double[transValFromIndex];
		double[] transData = new double[endIndex - transValFromIndex];

		for (int i = 0; i < endIndex; i++) {
			if (i < transValFromIndex) {
				rawData[i] = inputData[i];
			} else {
				if (!MissingValue.isMissing(inputData[i])) {
					transData[i - transValFromIndex] = inputData[i];
				} else {
					transData[i - transValFromIndex] = 0;
				}
			}

		}
		return processInputVar(rawData, transData);
	}
	
	/**
	 * Fills a vector of length predictors plus neural input fields: first one value per predictor
	 * (derived ones evaluated on the current record, simple ones read from the encoded array),
	 * then each neural input field's value read from the encoded array.
	 */
	private double[] getInputData(double [] record ){
		int derivedPredictorsLen = neuralInputsVars.size(); //variables as inputs	
		int predictorsLen = predictors.size();	
		double [] inputData = new double[predictorsLen + derivedPredictorsLen];
		int totalIndex = 0;
	     //1、对predictors进行遍历，判断是否是derived	
		for (Variable predictor : predictors){
			// A simple predictor with a negative value index writes nothing and does not advance
			// totalIndex, so later entries move forward by one slot.
			int index = predictor.getValueIndex();
			if(predictor.isDerived()){	
				// derived variables
				double value = ScoreUtils.doubleValue(((TransformVar) predictor).getValue(inputRecord));
				// A missing derived predictor value is still copied, but it marks the record as
				// not fully handled.
				if(MissingValue.isMissing(value)){
					inputData[totalIndex++] = value;
					isInputHandled = false;
				}else{
					inputData[totalIndex++] = value;
				}
				
				// Once set, this stays set for later records, because nothing in this class resets
				// it.
				isHasDerivedPredictor = true;			
			}else{
				// simple variables	
				if (index >= 0) {		
					inputData[totalIndex++] = record[index];					
				}
			}	
		}
		// 2、derived variable提供的值，包括原始变量的缺失值
		for (TransformVar derivedPredictor : neuralInputsVars){
			// These values were already computed into the encoded array, so no expression is
			// evaluated here.
			int index = derivedPredictor.getValueIndex();
			double value = record[index];
			inputData[totalIndex++] = value;
		}
		return inputData;	
	}

	/**
	 * Rebuilt for each scored record: every predictor starts as not-flag by value index, then the
	 * source of any MapValues-derived input is marked as a flag, taking the first key of its
	 * field-column pair as the source field.
	 */
	private void setFlagPredictor(List<TransformVar> derivedPredictors) {
		for (int i = 0; i < predictors.size(); i++) {
			Variable predictor = predictors.get(i);
			int predictorValueIndex = predictor.getValueIndex();
			isFlagMap.put(predictorValueIndex, false);
		}

		for (TransformVar derivedPredictor : derivedPredictors) {
			Expression expression = getOriginExpression(derivedPredictor);
			if (expression instanceof MapValues) {
				Set<String> keys = ((MapValues) expression).getFieldColumnPair().keySet();
				String fieldName = keys.iterator().next();
				int valueIndex = getVar(fieldName).getValueIndex();
				isFlagMap.put(valueIndex, true);
			}
		}
	}

	/**
	 * Follows FieldRef chains through derived fields until the first other expression. Example: A
	 * is FieldRef(B) and B is NormContinuous on x, so A resolves to B's NormContinuous. Each
	 * referenced variable must be a TransformVar for the cast to succeed.
	 */
	private Expression getOriginExpression(TransformVar derivedPredictor) {
		Expression originExpression = derivedPredictor.getExpression();
		if (originExpression instanceof FieldRef) {
			return getOriginExpression((TransformVar) ((FieldRef) originExpression).getVar());
		} else {
			return originExpression;
		}
	}

	/**
	 * Process nn input attribute numeric(continuous) or  class(nominal) values.
	 */
	private Map<String, Double> processInputVar(double[] rawRec, double[] transData) {
		// 连续变量信息和分类变量信息
		// 3、基于derived之后得到的结果，进行categorical flag的处理
		int inputUnits = transData.length;
		// One slot per neural input field, in neuralInputs order; unset slots stay 0.
		double[] temp = new double[inputUnits];
		// 4、判断是否有缺失值
		for (double data : rawRec) {
			// Any missing raw predictor code marks the whole record as not handled.
			if (MissingValue.isMissing(data)) {
				isInputHandled = false;
				break;
			}
		}
		// 5、处理输入具体值，对于derivedvariable产生的截断值，使用nan进行记录，保留截断的信息
		if (!isInputHandled && isHasDerivedPredictor) {
			// With a missing value and a derived predictor present, every input becomes NaN, which
			// spreads through the network instead of producing a partial score.
			for (int i = 0; i < inputUnits; i++) {
				temp[i] = Double.NaN;
			}
		} else {
			for (int i = 0; i < inputUnits; i++) {
				temp[i] = 0;
			}
			int countInpCategs = 0;

			setFlagPredictor(neuralInputsVars);// 找出flags中需要做flagprocessing的原始变量位置

			// countInpCategs walks transData and temp in step, while i walks predictors; each
			// predictor consumes as many slots as its inputs.
			for (int i = 0; i < predictors.size(); i++) {
				
				Variable predictor = predictors.get(i);
				// A continuous predictor takes one slot, copied from its already normalized
				// derived value.
				if (predictor.getMeasureLevel() == MeasureLevel.Continuous) {
					double val = transData[countInpCategs];
					temp[countInpCategs++] = val;
				} else {
					// For a categorical predictor the raw value is its encoded category code.
					int categ = (int) rawRec[i];
					int numberOfCategory = inputCategs.get(i);
					// A flag predictor uses its code directly as the single input, or 0.5 when all
					// of its values are missing.
					if (isFlagMap.get(predictor.getValueIndex())) {
						if (!predictor.isAllMissing()) {
							temp[countInpCategs++] = categ;
						} else {
							temp[countInpCategs++] = 0.5; // 当前变量全部缺失
						}
					} else {
						// 包含_others_和missing
						if (categ >= 0 && categ < numberOfCategory) {
							// One-hot block of width numberOfCategory. Example: width 3 and code 1
							// set temp[c+1]; code -1 or 3 falls to temp[c].
							temp[countInpCategs + categ] = 1;
						} else {
							// _others_和缺失值
							temp[countInpCategs] = 1; // _others_和缺失值都在前面
						}

						countInpCategs += numberOfCategory;
					}
				}

			}
		}

		// 6、产生neural inputs的<k,v>形式
		Map<String, Double> result = new HashMap<String, Double>();
		// Assumes the number of neural inputs equals temp's length; each id gets the value at its
		// own position.
		List<NeuralInput> neuralInputs = this.neuralInputs.getAllNeuralInputs();
		for (int j = 0; j < neuralInputs.size(); j++) {
			String id = neuralInputs.get(j).getId();
			double value = temp[j];
			result.put(id, value);
		}

		return result;
	}

	/**
	 * get the real predictors from derived variable sets(neural inputs)
	 */
	private List<Variable> getRealPredictors() {
		// Resolves each neural input to its original variable: NormContinuous and NormDiscrete
		// through getOrigVar, MapValues through the first field name of its field-column pair. A
		// variable is added only once, in order of first appearance.
		List<Variable> realPredictors = new ArrayList<Variable>();
		for (TransformVar derivedInput : neuralInputsVars) {
			Expression originExpression = getOriginExpression(derivedInput);
			Variable var = null;
			if (originExpression instanceof NormContinuous) {
				var = ((NormContinuous) originExpression).getOrigVar();
			} else if (originExpression instanceof NormDiscrete) {
				var = ((NormDiscrete) originExpression).getOrigVar();
			} else if (originExpression instanceof MapValues) {
				String varName = ((MapValues) originExpression).getFieldColumnPair().keySet().iterator().next();
				var = varList.getVar(varName);
			}
			if (!realPredictors.contains(var)) {
				realPredictors.add(var);
			}
		}

		return realPredictors;
	}

	private void setInputCategs() {
		// Uses the same resolution as getRealPredictors but counts inputs per variable by
		// incrementing the last entry, so inputs from one variable must be adjacent. Example:
		// inputs x, c=a, c=b, c=c give counts [1, 3].
		List<Integer> inputCategs = new ArrayList<Integer>();
		List<Variable> realPredictors = new ArrayList<Variable>();
		for (TransformVar derivedInput : neuralInputsVars) {
			Expression originExpression = getOriginExpression(derivedInput);

			Variable var = null;
			if (originExpression instanceof NormContinuous) {
				var = ((NormContinuous) originExpression).getOrigVar();
			} else if (originExpression instanceof NormDiscrete) {
				var = ((NormDiscrete) originExpression).getOrigVar();
			} else if (originExpression instanceof MapValues) {
				String varName = ((MapValues) originExpression).getFieldColumnPair().keySet().iterator().next();
				var = varList.getVar(varName);
			}
			if (!realPredictors.contains(var)) {
				realPredictors.add(var);
				inputCategs.add(1);
			} else {
				inputCategs.set(inputCategs.size() - 1, inputCategs.get(inputCategs.size() - 1) + 1);
			}
		}
		this.inputCategs = inputCategs;
	}

	/**
	 * Some kohonen relevant
	 */
	private void somAlgProc(Map<String, Double> result) {
		// find shortest distance Z
		NeuralLayer neuralLayer = neuralLayers.get(0);
		// Marks the single Kohonen layer as the output layer on each call.
		neuralLayer.setLayerType(LayerType.output);
		double dist = 0;
		double leastDist = Double.MAX_VALUE;
		int closest = 0;
		List<Neuron> neurons = neuralLayer.getNeurons();
		int nUnits = neurons.size();

		// Euclidean distance between each unit's connection weights and the inputs; with the
		// strict comparison a tie keeps the earlier unit.
		for (int iUnit = 0; iUnit < nUnits; iUnit++) {
			Neuron neuron = neurons.get(iUnit);
			List<Connection> connections = neuron.getConnections();
			double sum = 0;
			for (Connection connection : connections) {
				String fromId = connection.getFrom();
				double weight = connection.getWeight();
				double fromVal = result.get(fromId);
				sum += Math.pow(fromVal - weight, 2);
			}
			dist = Math.sqrt(sum);
			if (dist < leastDist) {
				leastDist = dist;
				closest = iUnit;
			}
		}
		// Units are numbered row by row with yd per row. Example: yd 4 and unit 9 give X=2, Y=1.
		int x = closest / this.yd;
		int y = closest % this.yd;

		String xy = "X=" + x + ", Y=" + y;

		// Without an output definition the cell label goes straight to field 0 when a prediction
		// is requested; otherwise it is routed through handleOutput under the first target's name.
		if (output == null) {
			if (settings.isOutputPrediction() || settings.isOutputAll()) {
				outputRecord.setField(0, xy);
			}
		} else {
			Map<String, DataVal> predictedValueMap = new HashMap<String, DataVal>();
			predictedValueMap.put(targets.get(0).getName(), new StringVal(xy));
			handleOutput(predictedValueMap);
		}
	}

	/**
	 * Pairs descriptor i with output variable i and writes values only for predictions and
	 * transformedValue extensions; any other descriptor type throws an internal error. Both
	 * callers invoke it only when output is set.
	 */
	private void handleOutput(Map<String, DataVal> predictedValueMap) {

		int descriptroIndex = 0;
		int fieldIndex = 0;
		ScoreRecord outputFieldRecord = null;
		if (null != output && output.isNestedReference()) {
			output.setInputRecode(inputRecord);
			outputFieldRecord = output.getOutputFieldsRecord();
		}

		// descriptroIndex advances for every descriptor, fieldIndex only when a value is written.
		for (ScoreResultDescriptor descriptor : scoreResultDescriptors) {
			ScoreResultType type = descriptor.getResultType();
			OutputField field = (OutputField) output.getVar(descriptroIndex);
			switch (type) {

			case PredictedValue: {
				DataVal predictedValue = null;
				// With a single prediction it is looked up by target's name; with several, by the
				// output field's target field.
				if (predictedValueMap.size() == 1) {
					predictedValue = predictedValueMap.get(target.getName());

				} else {
					predictedValue = predictedValueMap.get(field.getTargetField());
				}

				// record final result
				outputRecord.setField(fieldIndex++, predictedValue);
				// For nested references the value is also stored for chained fields, at an index
				// past the input record's fields. Example: 5 input fields and descriptor 2 give
				// index 7.
				if (null != output && output.isNestedReference()) {
					int valIndex = inputRecord.getNumFields() + (descriptroIndex);
					field.setValueIndex(valIndex);
					outputFieldRecord.setField(descriptroIndex, predictedValue);
				}
			}
				break;

			case Extended: {
				String extendedType = descriptor.getExtendedType();
				ResultFeature feature = ResultFeature.fromString(extendedType);
				if (null != feature) {
					switch (feature) {
					case transformedValue: {
						DataVal transValue = null;

						// A transformed value is evaluated on the chained record when references
						// are nested, otherwise on the input record.
						if (output.isNestedReference()) {
							transValue = field.getValue(output.getChainedRecord());
							outputFieldRecord.setField(descriptroIndex, transValue);
							int valIndex = inputRecord.getNumFields() + (descriptroIndex);
							field.setValueIndex(valIndex);
						} else {
							transValue = field.getValue(inputRecord);
						}

						outputRecord.setField(fieldIndex++, transValue);

					}
						break;
					default:
						break;
					}
				}
			}
				break;
			default:
				throw new ACException(ACMessages.INTERNAL_ERROR);

			}
			descriptroIndex++;
		}

	}

	/**
	 * Process multi-layer and radial basis function type.
	 */
	private void otherAlgProc(Map<String, Double> result) {
		// Iterate over all layers

		for (NeuralLayer neuralLayer : neuralLayers) {
			// Reset for each layer so the radial basis shift uses only this layer's maximum.
			maxVal = -Double.MAX_VALUE;
			Map<String, Double> outputs = new HashMap<String, Double>();
			List<Neuron> neurons = neuralLayer.getNeurons();
			NnActivationFunction activFunc = neuralLayer.getActivFunc();
			if (activFunc == NnActivationFunction.unknow) {
				activFunc = nnActivationFunction;
			}

			// On a softmax output layer activation returns z unchanged, and normalizeNeuronOutputs
			// then applies the exponential normalization.
			boolean softmax = (neuralLayer.getLayerType() == LayerType.output && activFunc == NnActivationFunction.Softmax);
			for (Neuron neuron : neurons) {
				double z = getZ(neuron, result, neuralLayer);
				double output = activation(z, neuralLayer, neuron, softmax);
				outputs.put(neuron.getId(), output);
			}

			normalizeNeuronOutputs(neuralLayer, outputs, softmax);

			// Outputs join the same map as the inputs, so a later layer's connections can
			// reference any earlier id.
			result.putAll(outputs);
		}

		// Post-process layer outputs to generate output fields

		List<NeuralOutput> allNeuralOutputs = neuralOutputs.getNeuralOutputs();
		// Output neurons are read in neuralOutputs order; continuous ones are denormalized, and
		// discrete ones keep their raw value.
		List<Double> outputResult = new ArrayList<Double>(); // the final value of each output neuron
		Double outputNeuronVal = Double.NaN;
		for (NeuralOutput neuralOutput : allNeuralOutputs) {
			String outputNeuronId = neuralOutput.getOutputNeuron();
			outputNeuronVal = result.get(outputNeuronId);
			// get denormalization info
			TransformVar derivedField = neuralOutput.getDerivedField();
			Expression expression = getOriginExpression(derivedField);
			if (expression instanceof NormContinuous) {
				outputNeuronVal = ((NormContinuous) expression).computeDeNormValue(outputNeuronVal);
			} else if (expression instanceof NormDiscrete) {
				// The category of each discrete output neuron is recorded once per target, in the
				// order first seen; the map persists across calls.
				String targetName = ((NormDiscrete) expression).getOrigVar().getName();
				String value = ((NormDiscrete) expression).getValueAttr();
				if (outputTargetCategories.containsKey(targetName)) {
					List<Object> list = outputTargetCategories.get(targetName);
					if (!list.contains(value)) {
						list.add(value);
					}

				} else {
					List<Object> newList = new ArrayList<Object>();
					newList.add(value);
					outputTargetCategories.put(targetName, newList);
				}
			}
			outputResult.add(outputNeuronVal);
		}

		// fill out record when the target is continuous
		int cursor = 0;
		// cursor walks outputResult: a continuous target takes one value, a categorical target as
		// many as the categories recorded for it. Example: targets y (continuous) and c (3
		// outputs) use entry 0 for y and entries 1 to 3 for c.
		int fieldIndex = 0;
		Map<String, DataVal> predictedValueMap = new HashMap<String, DataVal>();
		for (Variable target : getTargets()) {
			if (target.getMeasureLevel() == MeasureLevel.Continuous) {
				double predictedValue = outputResult.get(cursor);
				cursor++;
				if (this.output == null) {
					if (settings.isOutputPrediction() || settings.isOutputAll()) {
						outputRecord.setField(fieldIndex, predictedValue);
						fieldIndex++;
					}

				} else {
					predictedValueMap.put(target.getName(), new RealVal(predictedValue));
				}
			} else {
				// Count of categorical nodes
				int numOfCategories = outputTargetCategories.get(target.getName()).size();
				// A copy, so fillOutputRecord can insert a missing category without shifting
				// outputResult.
				List<Double> results = new ArrayList<Double>(outputResult.subList(cursor, cursor + numOfCategories));
				cursor += numOfCategories;
				fieldIndex = fillOutputRecord(results, fieldIndex, target, predictedValueMap);
			}
		}

		if (this.output != null) {
			handleOutput(predictedValueMap);
		}

	}

	/**
	 * Fill in output record when the target is categorical.
	 * 
	 * @return the next free field index of the output record
	 */
	private int fillOutputRecord(List<Double> results, int fieldIndex, Variable target, Map<String, DataVal> predictedValueMap) {
		int winner = 0;
		Object[] values = results.toArray();
		// One pass finds the winner (first largest), the total, and the smallest value once any
		// value is negative.
		double max = (Double) values[0];
		boolean hasNegative = ((Double) values[0] < 0);
		double minVal = hasNegative ? (Double) values[0] : 0.0;
		double total = (Double) values[0];
		for (int j = 1; j < values.length; j++) {
			double value = (Double) values[j];
			if (max < value) {
				max = value;
				winner = j;
			}
			total += value;
			if (!hasNegative) { // 判断目前是否也存在负值的
				hasNegative = (value < 0);
			}
			if (hasNegative && value < minVal) {
				minVal = value;
			}

		}

		// one target category has no output neuron: insert it with the remaining probability
		if ((results.size() + 1) == target.getEncoder().getNumOfCategories()) {
			// Example: 3 target categories, outputs 0.7 and 0.2, missing index 0: 0.1 is inserted
			// at 0 and the winner moves from 0 to 1, still pointing at 0.7.
			double missedValue = 1 - total;
			int missingIndex = getMissingIndex(target);
			// results is a copy of the target's block, so this insert leaves outputResult as it is.
			results.add(missingIndex, missedValue);
			if (missingIndex <= winner) {
				winner++;
			}
			if (max < missedValue) { // 最大值在缺失位置
				winner = missingIndex;
			}
			values = results.toArray();
		}

		// Example: [-0.2, 0.5, 0.7] with minVal -0.2 becomes [0, 0.7, 0.9]; dividing by the sum
		// 1.6 gives probabilities [0, 0.4375, 0.5625].
		if (hasNegative) { // 存在负值，所有属性减去最小负数
			for (int k = 0; k < values.length; k++) {
				values[k] = ((Double) values[k]) - minVal;
			}
		}

		// if the sum of values are not equal 1.0, normalize the values
		double sum = 0;
		for (int k = 0; k < values.length; k++) {
			sum += (Double) values[k];
		}

		double[] probabilities = new double[values.length];
		for (int k = 0; k < values.length; k++) {
			probabilities[k] = ((Double) values[k]) / sum;
		}

		// select the highest value as the predicted value

		Encoder targetEncoder = target.getEncoder();
		// The winner position is decoded as a category code, so a target's output neurons must
		// follow the encoder's category order.
		DataVal predicted = RealVal.makeNull();
		if (isInputHandled) {
			predicted = targetEncoder.decode(winner);
		}

		// Computed even when it will not be written.
		double confidence = calculateConfidence(probabilities, winner);

		if (this.output == null) {
			if (settings.isOutputPrediction() || settings.isOutputAll()) {
				outputRecord.setField(fieldIndex++, predicted);
			}

			if (settings.isOutputProbabilityCategory() || settings.isOutputAll()) {
				// One probability field per value, matching the per-category descriptors when the
				// count equals the encoder's category count.
				for (int i = 0; i < values.length; i++) {
					if (isInputHandled) {
						outputRecord.setField(fieldIndex++, probabilities[i]);
					} else {
						outputRecord.setField(fieldIndex++, RealVal.makeNull());
					}

				}
			}

			if (settings.isOutputConfidence() || settings.isOutputAll()) {
				if (isInputHandled) {
					outputRecord.setField(fieldIndex++, confidence);
				} else {
					outputRecord.setField(fieldIndex++, RealVal.makeNull());
				}
			}

		} else {
			predictedValueMap.put(target.getName(), predicted);
		}

		return fieldIndex;
	}

	/**
	 * Finds the index of the first target category that has no output neuron.
	 * 
	 * @return the index, or -1 if every category has an output neuron
	 */
	private int getMissingIndex(Variable target) {
		String targetName = target.getName();
		List<Object> outputCategories = outputTargetCategories.get(targetName);
		Encoder targetEncoder = target.getEncoder();

		int missingIndex = -1;
		// contains uses equals, so a category counts as covered only when its underlying value
		// equals a recorded value attribute, which is a String.
		for (int i = 0; i < targetEncoder.getNumOfCategories(); i++) {
			Object targetCategory = targetEncoder.decode(i).getUnderlyingValue();
			if (!outputCategories.contains(targetCategory)) {
				missingIndex = i;
				break;
			}

		}
		return missingIndex;
	}

	/**
	 * The confidence value computed.
	 * 
	 * @param probabilities
	 * @param encodedPredictedValue
	 * @return
	 */
	private double calculateConfidence(double[] probabilities, int encodedPredictedValue) {
		double conf = -1;

		// SIMPLEMAX takes the winner's probability, capped at 1.
		if (confMethod == ConfMethod.SIMPLEMAX) {
			conf = probabilities[encodedPredictedValue];
			if (conf > 1.0) {
				conf = 1.0;
			}
		} else if (confMethod == ConfMethod.SOFTMAX) {
			// Softmax over the probabilities. Example: [0.2, 0.8] with winner 1 gives e^0.8 /
			// (e^0.2 + e^0.8), about 0.646.
			double sum = 0;
			for (int i = 0; i < probabilities.length; i++) {

				sum += Math.exp(probabilities[i]);
			}
			conf = Math.exp(probabilities[encodedPredictedValue]) / sum;
		} else {
			// Difference between the winner and the runner-up, with negatives clamped to 0 and the
			// result capped at 1. Example: [0.1, 0.3, 0.6] with winner 2 gives 0.3. With one
			// category the runner-up clamps to 0 and the confidence is the winner's probability.
			double secondMax = -Double.MAX_VALUE;
			for (int i = 0; i < probabilities.length; i++) {
				if ((probabilities[i] > secondMax) && i != encodedPredictedValue) {
					secondMax = probabilities[i];
				}
			}
			double max = probabilities[encodedPredictedValue];

			if (max < 0) {
				max = 0;
			}
			if (secondMax < 0) {
				secondMax = 0;
			}
			conf = max - secondMax;
			if (conf > 1.0) {
				conf = 1.0;
			}
		}

		return conf;
	}

	/**
	 * Get the {@link DataVal} list of the specified {@link Variable}.
	 */
	public List<DataVal> getValues(Variable pVar) {
		// Returns the decoded categories in code order; the list is empty for a null variable, a
		// continuous one, or one without an encoder.
		List<DataVal> result = new ArrayList<DataVal>();

		if (pVar != null) {
			MeasureLevel mlevel = pVar.getMeasureLevel();
			Encoder psen = pVar.getEncoder();
			if (psen != null && mlevel != MeasureLevel.Continuous) {
				int numDataValues = psen.getNumOfCategories();
				for (int i = 0; i < numDataValues; ++i) {
					result.add(psen.decode(i));
				}
			}
		}

		return result;
	}

	/**
	 * Get z value for iterations.
	 */
	private double getZ(Neuron neuron, Map<String, Double> result, NeuralLayer neuralLayer) {
		double z = 0;
		// For any algorithm type other than MLP or RBF, z stays 0.
		if (algType == AlgType.MLP) {
			z = calcLinearCombination(neuron, result);
		}
		if (algType == AlgType.RBF) {
			// RBF hidden neuron: summed squared distance to the weights divided by width squared.
			// Example: inputs (1, 2), centre (0, 0), width 2 give 5/4 = 1.25.
			if (neuralLayer.getLayerType() == LayerType.hidden) {
				double width = neuron.getWidth();
				if (MissingValue.isMissing(width)) {
					width = neuralLayer.getWidth();
				}
				if (MissingValue.isMissing(width)) {
					width = getWidth();
				}
				if (MissingValue.isMissing(width)) {
					throw new ACException(Messages.ATTRIBUTE_NOT_FOUND_ERROR, "Neuron", "width");
				}
				// Each connection's source id must already be in the map, or unboxing its missing
				// value throws.
				List<Connection> connections = neuron.getConnections();
				for (Connection connection : connections) {
					double input = result.get(connection.getFrom());
					double w = connection.getWeight();
					double ratio = Math.pow(input - w, 2) / Math.pow(width, 2);
					z += ratio;
				}
			} else {
				z = calcLinearCombination(neuron, result);
			}
		}
		return z;
	}

	/**
	 * Calculate linear combination for iterations.
	 */
	private double calcLinearCombination(Neuron neuron, Map<String, Double> result) {
		// Bias plus the weighted inputs. Example: bias 0.5, inputs 1 and 2 with weights 0.3 and
		// -0.1 give 0.6.
		double z = neuron.getBias();
		List<Connection> connections = neuron.getConnections();

		for (Connection connection : connections) {
			double input = result.get(connection.getFrom());
			z += input * connection.getWeight();
		}
		return z;
	}

	/**
	 * Normalize for each neuron.
	 */
	private void normalizeNeuronOutputs(NeuralLayer neuralLayer, Map<String, Double> outputs, boolean softmax) {
		// For RBF, only non-output layers with normalized radial basis activation are normalized.
		if (algType == AlgType.RBF) {
			if (neuralLayer.getLayerType() == LayerType.output) {
				return;
			}

			// Normalized radial basis units hold -0.5*z; subtracting the layer maximum keeps the
			// largest term at exp(0) = 1. Example: values -1 and -3 with maximum -1 become 0.881
			// and 0.119.
			NnActivationFunction activFunc = neuralLayer.getActivFunc();
			if (activFunc == NnActivationFunction.unknow) {
				activFunc = nnActivationFunction;
			}
			if (activFunc == NnActivationFunction.NormalizedRadialBasis) {
				normalize(outputs, NnNormalizationMethod.softmax, maxVal);
			}
		}

		// Softmax outputs of an MLP hold raw z, so no shift is applied.
		if (algType == AlgType.MLP && softmax) {
			normalize(outputs, NnNormalizationMethod.softmax, 0);
		}
	}

	/**
	 * Get the normalized vector from the <k,v> vector
	 */
	private void normalize(Map<String, Double> map, NnNormalizationMethod normalizationMethod, double maxVal) {
		// First pass sums the transformed values, second rewrites each entry divided by that sum;
		// for a method other than softmax the values are only divided by their sum.
		double sum = 0;
		Collection<Double> values = map.values();
		for (Iterator<Double> iter = values.iterator(); iter.hasNext();) {
			Double value = iter.next();
			if (normalizationMethod == NnNormalizationMethod.softmax) {
				value = Math.exp(value - maxVal);
			}
			sum += value;
		}

		Collection<Entry<String, Double>> entries = map.entrySet();
		for (Iterator<Entry<String, Double>> iter = entries.iterator(); iter.hasNext();) {
			Entry<String, Double> entry = iter.next();
			Double value = entry.getValue();
			if (normalizationMethod == NnNormalizationMethod.softmax) {
				value = Math.exp(value - maxVal);
			}
			entry.setValue(value / sum);
		}
	}

	/**
	 * activation for the worker threads: a normalized radial basis unit raises maxVal[0], which
	 * the thread keeps, instead of this model's maxVal.
	 */
	public double activation(double z, NeuralLayer neuralLayer, Neuron neuron, boolean softmax, double[] maxVal) {
		// Computes the same -0.5*z as radialBasisActivate but records the maximum in the caller's
		// array; the delegated call is reached only for cases that do not write the maxVal field.
		NnActivationFunction activationFunction = neuralLayer.getActivFunc();
		if (activationFunction == NnActivationFunction.unknow) {
			activationFunction = nnActivationFunction;
		}
		if (algType == AlgType.RBF && neuralLayer.getLayerType() != LayerType.output
				&& activationFunction == NnActivationFunction.NormalizedRadialBasis) {
			maxVal[0] = Math.max(maxVal[0], -0.5 * z);
			return -0.5 * z;
		}
		return activation(z, neuralLayer, neuron, softmax);
	}

	/**
	 * Compute activation method.
	 */
	private double activation(double z, NeuralLayer neuralLayer, Neuron neuron, boolean softmax) {

		// The layer's own function wins; unknow falls back to the model default.
		NnActivationFunction activationFunction = neuralLayer.getActivFunc();
		if (activationFunction == NnActivationFunction.unknow) {
			activationFunction = nnActivationFunction;
		}

		// RBF output units are linear; hidden units use the radial basis form.
		if (algType == AlgType.RBF) {
			if (neuralLayer.getLayerType() == LayerType.output) {
				return z;
			} else {
				return radialBasisActivate(z, activationFunction);
			}
		}

		// Softmax layers and any other algorithm types return z unchanged.
		if (algType == AlgType.MLP && !softmax) {
			switch (activationFunction) {
			// Example: z 0.3 with threshold 0.5 gives 0; z must be strictly above the threshold to
			// give 1.
			case threshold: {
				double threshold = neuralLayer.getThreshold();
				if (MissingValue.isMissing(threshold)) {
					threshold = this.threshold;
				}
				return z > threshold ? 1.0 : 0.0;
			}

			case logistic:
				return sigmoid(z);
			case tanh:
				return Math.tanh(z);
			case identity:
				return z;
			case exponential:
				return Math.exp(z);
			case reciprocal:
				// With z equal to 0, double division gives infinity.
				return 1.0 / z;
			case square:
				return z * z;
			case Gauss:
				return Math.exp(-(z * z));
			case sine:
				return Math.sin(z);
			case cosine:
				return Math.cos(z);
			case Elliott:
				return z / (1.0 + Math.abs(z));
			case arctan:
				return Math.atan(z);
			case sigmoid:
				return sigmoid(z);
			default:
				return z;
			}
		}

		return z;
	}

	/**
	 * Unit radial basis function.
	 */
	private double radialBasisActivate(double z, NnActivationFunction activationFunction) {
		double radialBasisActivateVal = 0;
		// The normalized form returns only the exponent; normalize applies exp after subtracting
		// maxVal. Example: z 1.25 gives -0.625 here, or exp(-0.625), about 0.535, in the plain
		// form.
		if (activationFunction == NnActivationFunction.NormalizedRadialBasis) {
			radialBasisActivateVal = -0.5 * z;
			if (radialBasisActivateVal > maxVal) {
				maxVal = radialBasisActivateVal;
			}
		} else {
			radialBasisActivateVal = Math.exp(-0.5 * z);
		}
		return radialBasisActivateVal;
	}

	/**
	 * Unit sigmoid function.
	 */
	private double sigmoid(double funArg) {
		double result = 0;
		// Arguments at or below about -709.1 return 0 directly, since exp(-funArg) would be at
		// least 2^1023 there.
		if (funArg > -maxExpArg) {
			result = 1 / (1 + Math.exp(-funArg));
		}
		return result;
	}

	@Override
	protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
		// Builds descriptors only when the base class supplies none.
		List<ScoreResultDescriptor> descriptors = super.getPossibleResultDescriptors();

		if (descriptors == null) {
			descriptors = new ArrayList<ScoreResultDescriptor>();
			for (Variable target : getTargets()) {
				Encoder targetEncoder = target.getEncoder();
				String targetName = target.getName();
				MeasureLevel measureLevel = target.getMeasureLevel();
				VariableStorage targetStorage = target.getStorage();
				// Order per target is prediction, one probability per category, then confidence,
				// the same order in which fillOutputRecord writes fields.
				if (algType == AlgType.MLP || algType == AlgType.RBF) {
					if (settings.isOutputPrediction() || settings.isOutputAll()) {
						descriptors.add(new ScoreResultDescriptor(ScoreResultType.PredictedValue, targetName, targetStorage));
					}

					if (measureLevel != MeasureLevel.Continuous) {
						if (settings.isOutputProbabilityCategory() || settings.isOutputAll()) {

							{
								// Also fills targetCategories with each category's underlying
								// value, adding again on every call of this method.
								int targetCategoryCount = targetEncoder.getNumOfCategories();
								for (int i = 0; i < targetCategoryCount; i++) {
									DataVal dv = targetEncoder.decode(i);
									descriptors.add(new ScoreResultDescriptor(ScoreResultType.Probability, targetName, targetStorage, dv));
									if (targetCategories.containsKey(targetName)) {
										targetCategories.get(targetName).add(dv.getUnderlyingValue());

									} else {
										List<Object> newList = new ArrayList<Object>();
										newList.add(dv.getUnderlyingValue());
										targetCategories.put(targetName, newList);
									}
								}
							}
						}

						if (settings.isOutputConfidence() || settings.isOutputAll()) {
							descriptors.add(new ScoreResultDescriptor(ScoreResultType.Confidence, targetName, targetStorage));
						}
					}

				}

				// SOM yields one tagged cluster-id descriptor per target when predictions are
				// requested.
				if (algType == AlgType.SOM) {
					if (settings.isOutputPrediction() || settings.isOutputAll()) {
						ScoreResultDescriptor scoreResult = new ScoreResultDescriptor(ScoreResultType.ClusterId);
						scoreResult.setTag("clustering-kohonen-xy");
						descriptors.add(scoreResult);
					}
				}
			}

		}

		return descriptors;
	}

	@Override
	public boolean finishSetup() {
		// neuralInputsVars must be set before this call. The descriptor list is built last because
		// it also fills targetCategories.
		if (super.finishSetup()) {
			// Missing and outlier handling is enabled before the encoder is built with this
			// handler.
			missingOutlierHandler.setHandleMissing(true).setHandleOutlier(true).setHandleFactorMissing(true);
			encodedRecord = new EncodedRecord(getPossiblePredictors(), missingOutlierHandler);
			outputRecord = getOutputRecord();
			// score depends on predictors and inputCategs, both derived from neuralInputsVars.
			predictors = getRealPredictors();
			setInputCategs();
			resetConfMethod();
			scoreResultDescriptors = getPossibleResultDescriptors();
			return true;
		}

		return false;
	}

	/**
	 * Reset confidence policy for increase/decrease
	 */
	private void resetConfMethod() {
		// onIncrease forces the difference method; other policies keep the configured one.
		if (settings.getConfidencePolicy() == ConfidencePolicy.onIncrease) {
			confMethod = ConfMethod.DIFFENCE;
		}
	}

	@Override
	public ModelType getType() {
		return ModelType.NeuralNetwork;
	}

	@Override
	public String getSubType() {
		// Any algorithm type other than MLP, RBF or SOM reports "UNKNOWN".
		String result = "UNKNOWN";
		switch (algType) {
		case MLP:
			result = "NNETWORK_MLP";
			break;
		case RBF:
			result = "NNETWORK_RBF";
			break;
		case SOM:
			result = "NNETWORK_SOM";
			break;
		default:
			break;
		}

		return result;
	}

	public NnActivationFunction getNnActivationFunction() {
		return nnActivationFunction;
	}

	public void setNnActivationFunction(NnActivationFunction nnActivationFunction) {
		this.nnActivationFunction = nnActivationFunction;
	}

	public NnNormalizationMethod getNormalizationMethod() {
		return normalizationMethod;
	}

	public void setNormalizationMethod(NnNormalizationMethod normalizationMethod) {
		this.normalizationMethod = normalizationMethod;
	}

	public double getThreshold() {
		return threshold;
	}

	public void setThreshold(double threshold) {
		this.threshold = threshold;
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public int getNumberOfLayers() {
		return numberOfLayers;
	}

	public void setNumberOfLayers(int numberOfLayers) {
		this.numberOfLayers = numberOfLayers;
	}

	public boolean isScorable() {
		return isScorable;
	}

	public void setScorable(boolean isScorable) {
		this.isScorable = isScorable;
	}

	public AlgType getAlgType() {
		return this.algType;
	}

	/**
	 * Changes the scoring path taken by score and the descriptors built on the next setup.
	 */
	public void setAlgType(AlgType algType) {
		this.algType = algType;
	}

	public ConfMethod getConfMethod() {
		return confMethod;
	}

	public void setConfMethod(ConfMethod confMethod) {
		this.confMethod = confMethod;
	}

	public NeuralInputs getNeuralInputs() {
		return neuralInputs;
	}

	public void setNeuralInputs(NeuralInputs neuralInputs) {
		this.neuralInputs = neuralInputs;
	}

	public List<NeuralLayer> getNeuralLayers() {
		return neuralLayers;
	}

	/**
	 * Replaces the evaluation order of all layers.
	 */
	public void setNeuralLayers(List<NeuralLayer> neuralLayers) {
		this.neuralLayers = neuralLayers;
	}

	public NeuralOutputs getNeuralOutputs() {
		return neuralOutputs;
	}

	public void setNeuralOutputs(NeuralOutputs neuralOutputs) {
		this.neuralOutputs = neuralOutputs;
	}

	public int getXd() {
		return xd;
	}

	public void setXd(int xd) {
		this.xd = xd;
	}

	public int getYd() {
		return yd;
	}

	/**
	 * Used as a divisor in SOM scoring, so it must be positive there.
	 */
	public void setYd(int yd) {
		this.yd = yd;
	}

	/**
	 * Must be set before finishSetup; its order defines the positions of the input vector.
	 */
	public void setNeuralInputsVars(List<TransformVar> neuralInputsVars) {
		this.neuralInputsVars = neuralInputsVars;
	}

}
