/*
 * Scores records with a neural network of three kinds: multilayer perceptron (MLP) and radial
 * basis (RBF) networks run a forward pass over the layers, and a self-organizing map (SOM) reports
 * the grid position of the unit nearest the input. finishSetup must run first. It resolves
 * predictors, category counts and target categories, and it picks the scoring path. For MLP and
 * RBF, score builds a worker pool for wide inputs and per-neuron index arrays once, under nnlock.
 * processNNRecord then fills a flat array of neuron outputs, on pool threads or on the caller's
 * thread, and turns the output neurons into predictions, probabilities and confidence.
 */
package com.qualara.ac.acpmml.model.neuralnetwork;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.ContinuousEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.score.InvalidValueTreatmentMethod;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.common.Output;
import com.qualara.ac.acpmml.common.OutputField;
import com.qualara.ac.acpmml.i18n.Messages;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.ac.acpmml.record.MissingOutlierHandler;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acpmml.settings.ConfidencePolicy;
import com.qualara.ac.acpmml.transformations.Discretizer;
import com.qualara.ac.acpmml.transformations.Expression;
import com.qualara.ac.acpmml.transformations.ExpressionType;
import com.qualara.ac.acpmml.transformations.FieldRef;
import com.qualara.ac.acpmml.transformations.MapValues;
import com.qualara.ac.acpmml.transformations.NormContinuous;
import com.qualara.ac.acpmml.transformations.NormDiscrete;
import com.qualara.ac.acpmml.transformations.TransformVar;
import com.qualara.ac.acpmml.transformations.Transformations;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds the network topology (neural inputs, an ordered list of layers, and neural outputs) plus
 * model-wide defaults for activation function, threshold and width. A layer or neuron falls back
 * to these defaults when its own value is unknown or missing.
 */
public class NeuralNetworkModel extends BaseModel {
  private NnActivationFunction       nnActivationFunction;

  /**
   * One pool slot: a group of worker threads that share one ResourceManager, each with its own
   * OutputManager. The lock and condition wake the workers, and the barrier gathers them again.
   * idle is true while a scoring call holds the slot and false while the slot is free to claim.
   */
  class NNMultiThread implements Serializable {
    public List<NeuralNetworkThread> threads;
    public ResourceManager             resourceManager;
    public List<OutputManager>         outputs;
    public Lock                        lock;
    public Condition                   condition;
    /**
     * Transient, so the field is null after deserialization; getCyclicBarrier then rebuilds it.
     */
    public transient CyclicBarrier              cyclicBarrier;
    public boolean                     idle = false;

    /**
     * Rebuilds the barrier when absent, with one party per worker plus one for the scoring thread,
     * and passes it to the resource manager so both sides wait on the same object. Example: 4
     * workers give a barrier of 5 parties.
     */
    public CyclicBarrier getCyclicBarrier() {
      if (cyclicBarrier == null) {
        cyclicBarrier = new CyclicBarrier(threads.size() + 1);
        resourceManager.setCyclicBarrier(cyclicBarrier);
      }

      return cyclicBarrier;
    }
  }

  /**
   * Stored and exposed through the accessors; scoring picks normalization per layer through
   * normalizeNeuronOutputs instead.
   */
  private NnNormalizationMethod      normalizationMethod  = NnNormalizationMethod.none;
  /**
   * Model-level fallback for the threshold activation, used when the layer's own threshold is
   * missing.
   */
  private double                     threshold            = 0;
  /**
   * Last fallback for an RBF hidden neuron's width, after the neuron's and the layer's. NaN at all
   * three levels makes scoring throw.
   */
  private double                     width                = Double.NaN;
  private double                     altitude             = 1;
  /**
   * Stored only; scoring walks neuralLayers and never reads this count.
   */
  private int                        numberOfLayers       = -1;
  private boolean                    isScorable           = true;
  private AlgType                    algType              = AlgType.unknow;

  // used for SOM
  private int                        xd;
  /**
   * yd is the number of columns of the SOM grid: somAlgProc turns a unit index into X = index / yd
   * and Y = index % yd.
   */
  private int                        yd;

  // Confidence method
  private ConfMethod                 confMethod           = ConfMethod.unknow;

  /**
   * Input neurons, paired by position with neuralInputsVars (or updatedNeuralInputsVars) and with
   * the slots that processInputVar builds.
   */
  private NeuralInputs               neuralInputs         = new NeuralInputs();
  /**
   * Layers are evaluated in list order. The first layer reads the neural inputs, and each later
   * layer reads earlier neurons.
   */
  private List<NeuralLayer>          neuralLayers         = new ArrayList<NeuralLayer>();
  private NeuralOutputs              neuralOutputs        = new NeuralOutputs();

  /**
   * One count per predictor of how many neural inputs derive from it, built by setInputCategs. A
   * categorical predictor that is not flagged takes that many one-hot slots.
   */
  List<Integer>                      inputCategs          = null;

  /**
   * About 709.09, the largest argument for which Math.exp stays finite (near 2^1023). sigmoid uses
   * it to avoid computing exp of a larger value.
   */
  private static final double        maxExpArg            = 1023 * Math.log((double) 2);
  private List<Variable>             predictors;
  /**
   * Concurrent because setFlagPredictor runs on every SOM scoring call, possibly from several
   * threads at once.
   */
  private Map<Integer, Boolean>      isFlagMap            = new ConcurrentHashMap<Integer, Boolean>();
  /**
   * Every category of each categorical MLP/RBF target, in encoder order, filled by finishSetup.
   * getMissingCategory uses it to find the category that has no output neuron.
   */
  private Map<String, List<DataVal>> targetCategories     = new HashMap<String, List<DataVal>>();
  private List<ScoreResultDescriptor> scoreResultDescriptors = null;

  /**
   * Derived fields that feed the neural inputs, in the same order as the input neurons.
   */
  private List<TransformVar> neuralInputsVars = null;
  /**
   * Set by optimizeNNScoring when each neural input is a plain field reference. createOutputValues
   * then links input connections straight to these underlying variables.
   */
  private List<Variable> updatedNeuralInputsVars = null;
  /**
   * Per predictor name, its category values in code order; indexOf turns a raw value into a
   * category position through this list.
   */
  private Map<String, List<Double>> varValues = null;
  /**
   * Neuron id to slot in the flat neuron-output array. Input neurons are not keys, because
   * connections from inputs are resolved through the variables instead.
   */
  private Map<String, Integer> neuronId2OutputIndex = null;
  /**
   * Guards the one-time setup in score and processNNRecord, and the claiming and releasing of pool
   * slots.
   */
  private Lock nnlock = new ReentrantLock();
  /**
   * Null unless a pool was built. In that case every record is computed on the calling thread.
   */
  private NNMultiThread[] multiThreads = null;
  private boolean isThreadInit = false;
  /**
   * While false, a missing encoded input ends the scoring of that record without a result.
   */
  private boolean isHasHandledMissing = false;
  /**
   * Set by optimizeNNScoring from outlier, missing-value and transformation needs.
   */
  private boolean needPreScore = true;
  private boolean isOptimizedNNScoring = false;
  private boolean hasInit = false;

  /**
   * Pool for computing derived inputs in parallel, set up by createTransformMulThread. It mirrors
   * the neuron pool with its own lock, condition and barrier.
   */
  private List<NeuralNetworkThread> transThreads;
  private ResourceManager transResourceManager;
  private List<OutputManager> transOutputs;
  private Lock transLock;
  private Condition transCondition;
  private CyclicBarrier transCyclicBarrier;
  /**
   * While true, pool workers deliver finished first-layer activations. When false, runMulThread
   * adds the bias and applies the activation to the sums the workers wrote.
   */
  private boolean isThreadBasedOnNeurons = true;

  public NeuralNetworkModel(String modelName, MiningFunction functionName, String algorithmName, NnActivationFunction nnActivationFunction, NnNormalizationMethod normalizationMethod, double threshold, double width, double altitude, int numberOfLayers, boolean isScorable, ConfMethod confMethod, AlgType algType, int xd, int yd, ScoreModel parent) {
    // Only records the settings; topology, inputs and variables arrive through the setters and
    // addNeuralLayer, and finishSetup must run before scoring.
    super(parent);
    this.modelName           = modelName;
    this.functionName        = functionName;
    this.algorithmName       = algorithmName;
    this.nnActivationFunction = nnActivationFunction;
    this.normalizationMethod = normalizationMethod;
    this.threshold           = threshold;
    this.width               = width;
    this.altitude            = altitude;
    this.numberOfLayers      = numberOfLayers;
    this.isScorable          = isScorable;
    this.confMethod          = confMethod;
    this.algType             = algType;
    this.xd                  = xd;
    this.yd                  = yd;
  }

  /**
   * Order of calls fixes evaluation order. The last-but-one layer added is also the one read as
   * the last hidden layer for weighted-input outputs.
   */
  public void addNeuralLayer(NeuralLayer neuralLayer) {
    neuralLayers.add(neuralLayer);
  }

  /**
   * MLP and RBF records go through the neuron-array path. Any other type is encoded, turned into
   * per-input values and, for SOM only, written as a grid cell. For MLP/RBF, a missing or invalid
   * raw value, or a null or missing input met during the forward pass, gives the all-missing
   * output record.
   */
  @Override
  public Record score(Record inputRecord, boolean isEncoded) {
    OutputRecord outputRecord = getOutputRecord();
    if (algType == AlgType.MLP || algType == AlgType.RBF) {
      // Double-checked setup: the unlocked test avoids taking nnlock on every call, and the test
      // repeated under the lock stops two first callers from both building a pool.
      if (!isThreadInit) {
        nnlock.lock();
        if (!isThreadInit) {
          // A pool is built only for models with more than 500 input variables. Example: 600
          // inputs build a pool (if the first layer has at least 5 neurons), while 500 inputs
          // score single-threaded.
          if (inputVars.size() > 500) {
            createNeuronComputingMulThread();
          }

          isThreadInit = true;
        }
        nnlock.unlock();
      }

      // A new handler per call, so its missing and invalid flags describe only this record.
      MissingOutlierHandler missingOutlierHandler = new MissingOutlierHandler(inputVars, derivedVars,
          isHandleMissing, isHandleOutlier, isHandleFactorMissing, isHandleInvalidValue);
      // Forces missing-value handling on for MLP/RBF, whatever isHandleMissing holds.
      missingOutlierHandler.setHandleMissing(true);

      inputRecord = super.score(inputRecord, isEncoded, missingOutlierHandler);
      // Missing raw data and invalid values both end scoring with the all-missing record.
      if (missingOutlierHandler.isHasMissingValuesInRawData()) {
        return getOutputRecordWihtMissingValue();
      }
      if (missingOutlierHandler.isHasInvalidValues()) {
        return getOutputRecordWihtMissingValue();
      }

      // processNNRecord returns false when a needed input field is null or missing.
      if (!processNNRecord(inputRecord, outputRecord)) {
        return getOutputRecordWihtMissingValue();
      }

      return outputRecord;
    }

    MissingOutlierHandler missingOutlierHandler = new MissingOutlierHandler(inputVars, derivedVars,
        isHandleMissing, isHandleOutlier, isHandleFactorMissing, isHandleInvalidValue);
    
    // No forced missing handling here, so the handler follows the model's stored flags.
    inputRecord = super.score(inputRecord, isEncoded, missingOutlierHandler);
    
    if (missingOutlierHandler.isHasInvalidValues()) {
      return getOutputRecordWihtMissingValue();
    }
    
    EncodedRecord encodedRecord = createEncoder(missingOutlierHandler);
    
    double[] record = encodedRecord.encode(inputRecord, isEncoded);
    // A missing encoded value gives a cleared output record, not the all-missing record used on
    // the MLP/RBF path.
    if (encodedRecord.hasMissing()) {
      outputRecord.clear();
      return outputRecord;
    }
    
    // One-element arrays act as out-parameters that getInputData and processInputVar can clear or
    // set.
    boolean[] isInputHandled = new boolean[1];
    isInputHandled[0] = true;

    boolean[] isHasDerivedPredictor = new boolean[1];
    isHasDerivedPredictor[0] = false;
    Map<String, Double> tranformValue = processTranformValue(record, inputRecord, isInputHandled,
        isHasDerivedPredictor);

    // Only SOM writes fields here; any other type returns the output record as it was obtained.
    if (algType == AlgType.SOM) {
      somAlgProc(tranformValue, outputRecord);
    }
    
    return outputRecord;

  }

  /**
   * Splits the input vector into the raw predictor part (the first predictors.size() values) and
   * the transformed part, with missing transformed values set to 0. Example: 2 predictors and 5
   * derived inputs give 7 values, indexes 0 and 1 raw and 2 to 6 transformed.
   */
  private Map<String, Double> processTranformValue(double[] record, Record inputRecord,
      boolean[] isInputHandled, boolean[] isHasDerivedPredictor) {
    double[] inputData = getInputData(record, inputRecord, isInputHandled, isHasDerivedPredictor);
    int transValFromIndex = predictors.size();
    int endIndex = inputData.length;

    double[] rawData = new double[transValFromIndex];
    double[] transData = new double[endIndex - transValFromIndex];
    for (int i = 0; i < endIndex; i++) {
      if (i < transValFromIndex) {
        rawData[i] = inputData[i];
      } else if (!MissingValue.isMissing(inputData[i])) {
        transData[i - transValFromIndex] = inputData[i];
      } else {
        transData[i - transValFromIndex] = 0;
      }
    }

    return processInputVar(rawData, transData, isInputHandled, isHasDerivedPredictor);
  }

  /**
   * Lays out predictor values first, then one value per derived neural input read from the encoded
   * record at its value index. A derived predictor is evaluated on the input record, and a missing
   * result marks the record unhandled. A plain predictor with a negative value index takes no
   * slot.
   */
  private double[] getInputData(double[] record, Record inputRecord, boolean[] isInputHandled,
      boolean[] isHasDerivedPredictor) {
    int derivedPredictorsLen = neuralInputsVars.size();
    int predictorsLen = predictors.size();

    double[] inputData = new double[predictorsLen + derivedPredictorsLen];
    int totalIndex = 0;

    for (Variable predictor : predictors) {
      int index = predictor.getValueIndex();

      if (predictor.isDerived()) {
        // Derived predictors have no encoded slot, so their TransformVar computes the value from
        // the input record.
        double value = ScoreUtils.doubleValue(((TransformVar) predictor).getValue(inputRecord));
        inputData[totalIndex++] = value;
        if (MissingValue.isMissing(value)) {
          isInputHandled[0] = false;
        }

        // Records that some predictor is derived; processInputVar then turns an unhandled record
        // into all-NaN inputs.
        isHasDerivedPredictor[0] = true;
        continue;
      }
      if (index >= 0) {
        inputData[totalIndex++] = record[index];
      }
    }

    for (TransformVar derivedPredictor : neuralInputsVars) {
      int index = derivedPredictor.getValueIndex();
      double value = record[index];
      inputData[totalIndex++] = value;
    }

    return inputData;
  }

  /**
   * Flags predictors whose derived input comes from MapValues; they get a single slot holding the
   * category index instead of one slot per category. Keys are value indexes. A flag once set stays,
   * so a scoring call that runs at the same time never reads a flagged predictor as unflagged.
   */
  private void setFlagPredictor(List<TransformVar> derivedPredictors) {
    for (int i = 0; i < predictors.size(); i++) {
      Variable predictor = predictors.get(i);
      int predictorValueIndex = predictor.getValueIndex();
      isFlagMap.putIfAbsent(predictorValueIndex, false);
    }

    for (TransformVar derivedPredictor : derivedPredictors) {
      // The origin expression is used so that chains of field references still reveal a MapValues
      // at their end.
      Expression expression = getOriginExpression(derivedPredictor);

      if (expression instanceof MapValues) {
        Set<String> keys = ((MapValues) expression).getFieldColumnPair().keySet();
        // Only the first field of the MapValues field-column pairs is taken as the source
        // predictor.
        String fieldName = keys.iterator().next();
        int valueIndex = getVar(fieldName).getValueIndex();

        isFlagMap.put(valueIndex, true);
      }
    }
  }

  /**
   * Follows FieldRef links through derived variables until it reaches an expression of another
   * kind, or a FieldRef to a non-derived variable. Example: A = FieldRef(B) and B =
   * NormContinuous(x) return the NormContinuous.
   */
  public Expression getOriginExpression(TransformVar derivedPredictor) {
    Expression originExpression = derivedPredictor.getExpression();
    if (originExpression instanceof FieldRef
        && ((FieldRef) originExpression).getVar() instanceof TransformVar) {
      return getOriginExpression((TransformVar) ((FieldRef) originExpression).getVar());
    }
    return originExpression;
  }

  /**
   * Builds the value for each neural input id. A continuous predictor copies its transformed slot.
   * A flagged categorical predictor takes one slot with the category index, or 0.5 when the
   * predictor is all missing. Any other categorical predictor sets a one-hot 1.0 among its
   * category slots. Example: 3 categories with the raw value at position 1 give [0, 1, 0].
   */
  private Map<String, Double> processInputVar(double[] rawRec, double[] transData,
      boolean[] isInputHandled, boolean[] isHasDerivedPredictor) {
    int inputUnits = transData.length;

    double[] temp = new double[inputUnits];

    // One missing raw predictor is enough to mark the record unhandled.
    for (double data : rawRec) {
      if (MissingValue.isMissing(data)) {
        isInputHandled[0] = false;
        break;
      }
    }

    // All inputs become NaN only when the record is unhandled and a derived predictor was present;
    // an unhandled record without one still gets built inputs.
    if (!isInputHandled[0] && isHasDerivedPredictor[0]) {
      for (int i = 0; i < inputUnits; i++) {
        temp[i] = Double.NaN;
      }
    } else {

      for (int i = 0; i < inputUnits; i++) {
        temp[i] = 0;
      }

      int countInpCategs = 0;
      // Runs on every call; with putIfAbsent and only true writes, repeated runs leave existing
      // flags unchanged.
      setFlagPredictor(neuralInputsVars);

      for (int i = 0; i < predictors.size(); i++) {
        Variable predictor = predictors.get(i);
        if (predictor.getMeasureLevel() == MeasureLevel.Continuous) {
          double val = transData[countInpCategs];

          temp[countInpCategs++] = val;
        } else {
          // A value not found in the predictor's value list gives -1, so no one-hot slot is set
          // and all its slots stay 0.
          int categ = indexOf(predictor, rawRec[i]);
          int numberOfCategory = inputCategs.get(i);

          if (isFlagMap.get(predictor.getValueIndex())) {
            if (!predictor.isAllMissing()) {
              temp[countInpCategs++] = categ;
            } else {
              temp[countInpCategs++] = 0.5;
            }
          } else {
            if ((categ >= 0) && (categ < numberOfCategory)) {
              temp[countInpCategs + categ] = 1.0;
            }

            // The cursor skips every slot of the predictor, whether or not one was set.
            countInpCategs += numberOfCategory;
          }
        }
      }

    }

    Map<String, Double> result = new HashMap<String, Double>();
    List<NeuralInput> neuralInputs = this.neuralInputs.getAllNeuralInputs();
    // The j-th neural input takes the j-th slot, so slot order must match input order.
    for (int j = 0; j < neuralInputs.size(); j++) {
      String id = neuralInputs.get(j).getId();
      double value = temp[j];

      result.put(id, value);
    }

    return result;
  }

  /**
   * With a value list, the category is the position of the value in it (-1 if absent). Without
   * one, the value itself, truncated, is taken as the index. Example: 2.7 gives 2.
   */
  private int indexOf(Variable predictor, double value) {
    List<Double> values = varValues.get(predictor.getName());
    if (values != null) {
      return values.indexOf(value);
    }

    return (int) value;
  }

  /**
   * Maps each neural input to the variable it derives from, in order of first appearance and
   * without duplicates. An origin of any other expression type yields null, and that null is kept
   * once in the list.
   */
  private List<Variable> getNNRealPredictors() {
    List<Variable> realPredictors = new ArrayList<Variable>();

    for (TransformVar derivedInput : neuralInputsVars) {
      Expression originExpression = getOriginExpression(derivedInput);

      Variable var = null;
      if (originExpression instanceof NormContinuous) {
        var = ((NormContinuous) originExpression).getOrigVar();
      } else if (originExpression instanceof NormDiscrete) {
        var = ((NormDiscrete) originExpression).getOrigVar();
      } else if (originExpression instanceof MapValues) {
        String varName = ((MapValues) originExpression).getFieldColumnPair().keySet().iterator()
            .next();
        var = getVar(varName);
      } else if (originExpression instanceof Discretizer) {
        var = ((Discretizer) originExpression).getOriginalVariable();
      } else if (originExpression instanceof FieldRef) {
        var = ((FieldRef) originExpression).getVar();
      }

      if (!realPredictors.contains(var)) {
        realPredictors.add(var);
      }

    }

    return realPredictors;
  }

  /**
   * Counts neural inputs per source variable. A repeated variable only adds to the last entry, so
   * inputs from one variable must be adjacent for the counts to line up with predictors. Example:
   * inputs [a=red, a=blue, b] give [2, 1].
   */
  private void setInputCategs() {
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
        String varName = ((MapValues) originExpression).getFieldColumnPair().keySet().iterator()
            .next();
        var = varList.getVar(varName);
      } else if (originExpression instanceof FieldRef) {
        var = ((FieldRef) originExpression).getVar();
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
   * Finds the first-layer unit whose weight vector is nearest (Euclidean) to the input values,
   * keyed by connection source id. Strict less-than keeps the lower index on ties. Example: yd = 4
   * and closest unit 9 write "X=2, Y=1" when a ClusterId output is requested.
   */
  private void somAlgProc(Map<String, Double> result, OutputRecord outputRecord) {
    NeuralLayer neuralLayer = neuralLayers.get(0);
    // The single SOM layer is marked as the output layer.
    neuralLayer.setLayerType(LayerType.output);

    double dist = 0.0;
    double leastDist = Double.MAX_VALUE;
    int closest = 0;

    List<Neuron> neurons = neuralLayer.getNeurons();
    int nUnits = neurons.size();
    for (int iUnit = 0; iUnit < nUnits; iUnit++) {
      Neuron neuron = neurons.get(iUnit);
      List<Connection> connections = neuron.getConnections();

      double sum = 0.0;
      for (Connection connection : connections) {
        String fromId = connection.getFrom();
        double weight = connection.getWeight();
        double fromVal = result.get(fromId);

        sum += Math.pow(fromVal - weight, 2.0);
      }

      dist = Math.sqrt(sum);

      if (dist < leastDist) {
        leastDist = dist;
        closest = iUnit;
      }
    }
    int x = closest / yd;
    int y = closest % yd;

    String xy = "X=" + x + ", " + "Y=" + y;

    if (isOutput(target, ScoreResultType.ClusterId)) {
      outputRecord.setField(0, xy);
    }
  }

  /**
   * Forward pass that keys every value by id in one map, so later layers read earlier outputs by
   * neuron id. Output neurons are then denormalized (NormContinuous) or grouped into per-target
   * category lists (NormDiscrete) before fillOutputs writes the record.
   */
  private void otherAlgProc(Map<String, Double> result, boolean isInputHandled,
      OutputRecord outputRecord) {
    double[] maxVal = new double[1];
    for (NeuralLayer neuralLayer : neuralLayers) {
      // Reset per layer, because radialBasisActivate raises it while the layer's normalized radial
      // values are computed.
      maxVal[0] = -Double.MAX_VALUE;

      Map<String, Double> outputs = new HashMap<String, Double>();
      List<Neuron> neurons = neuralLayer.getNeurons();

      NnActivationFunction activFunc = neuralLayer.getActivFunc();
      if (activFunc == NnActivationFunction.unknow) {
        activFunc = this.nnActivationFunction;
      }

      // Softmax applies only to an output layer, whose activation is deferred until the whole
      // layer is known.
      boolean softmax = (neuralLayer.getLayerType() == LayerType.output) && (activFunc == NnActivationFunction.Softmax);

      for (Neuron neuron : neurons) {
        double z = getZ(neuron, result, neuralLayer);
        double output = activation(z, neuralLayer, neuron, softmax, maxVal);

        outputs.put(neuron.getId(), output);
      }
      // Normalization waits until every neuron of the layer has its output, since softmax divides
      // by a sum over the layer.
      normalizeNeuronOutputs(neuralLayer, outputs, softmax, maxVal[0]);

      result.putAll(outputs);
    }

    List<NeuralOutput> allNeuralOutputs = neuralOutputs.getNeuralOutputs();
    List<Double> outputResult = new ArrayList<Double>();
    Double outputNeuronVal = Double.NaN;
    Map<String, List<DataVal>> outputTargetCategories = new HashMap<String, List<DataVal>>();
    for (NeuralOutput neuralOutput : allNeuralOutputs) {
      String outputNeuronId = neuralOutput.getOutputNeuron();
      outputNeuronVal = result.get(outputNeuronId);

      TransformVar derivedField = neuralOutput.getDerivedField();
      Expression expression = getOriginExpression(derivedField);
      // Category order per target follows output-neuron order, so position k in a target's list
      // matches the k-th value of that target's slice of outputResult.
      if (expression instanceof NormContinuous) {
        outputNeuronVal = ((NormContinuous) expression).computeDeNormValue(outputNeuronVal);
      } else if (expression instanceof NormDiscrete) {
        String targetName = ((NormDiscrete) expression).getOrigVar().getName();
        DataVal value = ((NormDiscrete) expression).getDataVal();
        if (outputTargetCategories.containsKey(targetName)) {
          List<DataVal> list = outputTargetCategories.get(targetName);
          if (!list.contains(value)) {
            list.add(value);
          }
        } else {
          List<DataVal> newList = new ArrayList<DataVal>();
          newList.add(value);
          outputTargetCategories.put(targetName, newList);
        }

      }
      outputResult.add(outputNeuronVal);
    }

    fillOutputs(outputResult, outputTargetCategories, result, outputRecord, isInputHandled);
  }

  /**
   * Walks targets in order and consumes outputResult with a cursor: a continuous target takes one
   * value, a categorical one takes as many values as it has output categories. Example: [price
   * continuous, class with 3 categories] read index 0 for price and 1 to 3 for class. Extended
   * output appends each last-hidden-layer neuron's output.
   */
  private boolean fillOutputs(List<Double> outputResult,
      Map<String, List<DataVal>> outputTargetCategories, Map<String, Double> result,
      OutputRecord outputRecord, boolean isInputHandled) {
    int cursor = 0;
    int fieldIndex = 0;
    double predictedValue;
    Map<String, DataVal> predictedValueMap = new HashMap<String, DataVal>();

    for (Variable target : getTargets()) {
      if (target.getMeasureLevel() == MeasureLevel.Continuous) {
        predictedValue = outputResult.get(cursor);
        cursor++;

        if (isOutput(target, ScoreResultType.PredictedValue)) {
          outputRecord.setField(fieldIndex, predictedValue);
          fieldIndex++;
        }
      } else {
        int numOfCategories = outputTargetCategories.get(target.getName()).size();

        List<Double> results = new ArrayList<Double>(outputResult.subList(cursor, cursor + numOfCategories));
        cursor += numOfCategories;

        fieldIndex = fillOutputRecord(results, fieldIndex, target, predictedValueMap, outputRecord,
            outputTargetCategories, isInputHandled);
      }
    }

    if (isOutput(target, ScoreResultType.Extended)) {
      // Needs at least two layers; the layer before the output layer is taken as the last hidden
      // one.
      NeuralLayer lastHiddenLayer = neuralLayers.get(neuralLayers.size() - 2);
      List<Neuron> lastHiddenLayerNeurons = lastHiddenLayer.getNeurons();
      for (Neuron neuron : lastHiddenLayerNeurons) {
        String neuronId = neuron.getId();

        outputRecord.setField(fieldIndex, result.get(neuronId).doubleValue());
        fieldIndex++;
      }
    }

    return true;
  }

  /**
   * Same walk as the map-based overload, but extended outputs read neuron values from the flat
   * array at each neuron's output index.
   */
  private boolean fillOutputs(List<Double> outputResult,
      Map<String, List<DataVal>> outputTargetCategories, double[] neuronOutputValues,
      boolean isInputHandled, OutputRecord outputRecord) {
    int cursor = 0;
    int fieldIndex = 0;
    double predictedValue;
    Map<String, DataVal> predictedValueMap = new HashMap<String, DataVal>();

    for (Variable target : getTargets()) {
      if (target.getMeasureLevel() == MeasureLevel.Continuous) {
        predictedValue = outputResult.get(cursor);
        cursor++;

        if (isOutput(target, ScoreResultType.PredictedValue)) {
          outputRecord.setField(fieldIndex, predictedValue);
          fieldIndex++;
        }
      } else {
        int numOfCategories = outputTargetCategories.get(target.getName()).size();

        List<Double> results = new ArrayList<Double>(outputResult.subList(cursor, cursor + numOfCategories));
        cursor += numOfCategories;

        fieldIndex = fillOutputRecord(results, fieldIndex, target, predictedValueMap, outputRecord,
            outputTargetCategories, isInputHandled);
      }
    }

    if (isOutput(target, ScoreResultType.Extended)) {
      NeuralLayer lastHiddenLayer = neuralLayers.get(neuralLayers.size() - 2);
      List<Neuron> lastHiddenLayerNeurons = lastHiddenLayer.getNeurons();
      for (Neuron neuron : lastHiddenLayerNeurons) {
        outputRecord
            .setField(fieldIndex, neuronOutputValues[neuron.getOutputIndex()]);
        fieldIndex++;
      }
    }

    return true;
  }

  /**
   * Builds the index arrays once, then tries to claim a free pool slot. If none is free or no pool
   * exists, all layers are computed on the calling thread. A claimed slot is released on both the
   * success and the failure return. The output neurons are then read from the flat array and
   * written through fillOutputs.
   */
  private boolean processNNRecord(Record record, OutputRecord outputRecord) {
    Record result = record;
    if (!hasInit) {
      nnlock.lock();
      if (!hasInit) {
        createOutputValues();

        hasInit = true;
      }

      nnlock.unlock();
    }

    // One slot for every neuron in all layers, local to this call, so concurrent calls never share
    // values.
    double[] neuronOutputValues = new double[neuronId2OutputIndex.size()];
    int threadIndex = -1;
    if (multiThreads != null) {
      for (int i = 0; i < multiThreads.length; i++) {
        // The unlocked read only skips slots that look taken; the check repeated under nnlock
        // stops two callers from claiming the same slot.
        if (!multiThreads[i].idle) {
          nnlock.lock();
          if (!multiThreads[i].idle) {
            threadIndex = i;
            multiThreads[i].idle = true;
            nnlock.unlock();
            break;
          } else {
            nnlock.unlock();
          }
        }
      }
    }

    boolean[] isInputHandled = new boolean[1];
    isInputHandled[0] = true;
    if (threadIndex != -1) {
      ResourceManager resourceManager = multiThreads[threadIndex].resourceManager;
      List<OutputManager> outputs = multiThreads[threadIndex].outputs;
      Lock lock = multiThreads[threadIndex].lock;
      Condition condition = multiThreads[threadIndex].condition;
      CyclicBarrier cyclicBarrier = multiThreads[threadIndex].getCyclicBarrier();
      if (!runMulThread(result, resourceManager, outputs, lock, condition, cyclicBarrier,
          neuronOutputValues, isInputHandled)) {
        nnlock.lock();
        multiThreads[threadIndex].idle = false;
        nnlock.unlock();

        return false;
      } else {
        nnlock.lock();
        multiThreads[threadIndex].idle = false;
        nnlock.unlock();
      }
    } else {
      if (!runSingleThread(result, neuronOutputValues)) {
        return false;
      }
    }

    List<NeuralOutput> allNeuralOutputs = neuralOutputs.getNeuralOutputs();
    List<Double> outputResult = new ArrayList<Double>();
    Double outputNeuronVal = Double.NaN;
    Map<String, List<DataVal>> outputTargetCategories = new HashMap<String, List<DataVal>>();
    for (NeuralOutput neuralOutput : allNeuralOutputs) {
      String outputNeuronId = neuralOutput.getOutputNeuron();

      // An id with no slot keeps the value from the previous output neuron, or NaN for the first
      // one.
      if (neuronId2OutputIndex.containsKey(outputNeuronId)) {
        outputNeuronVal = neuronOutputValues[neuronId2OutputIndex.get(outputNeuronId)];
      }

      TransformVar derivedField = neuralOutput.getDerivedField();
      Expression expression = getOriginExpression(derivedField);
      if (expression instanceof NormContinuous) {
        outputNeuronVal = ((NormContinuous) expression).computeDeNormValue(outputNeuronVal);
      } else if (expression instanceof NormDiscrete) {
        String targetName = ((NormDiscrete) expression).getOrigVar().getName();
        DataVal value = ((NormDiscrete) expression).getDataVal();
        if (outputTargetCategories.containsKey(targetName)) {
          List<DataVal> list = outputTargetCategories.get(targetName);
          if (!list.contains(value)) {
            list.add(value);
          }
        } else {
          List<DataVal> newList = new ArrayList<DataVal>();
          newList.add(value);
          outputTargetCategories.put(targetName, newList);
        }

      }
      outputResult.add(outputNeuronVal);
    }

    fillOutputs(outputResult, outputTargetCategories, neuronOutputValues, isInputHandled[0], outputRecord);
    
    return true;
  }

  /**
   * Gives each neuron a consecutive output index in layer order and precomputes its connection
   * sources. A source is an input variable (record value index), an earlier neuron (output index),
   * or -1 when neither matches. Input ids are paired with variables by position. Example: 3
   * first-layer neurons take indexes 0 to 2, and the next layer starts at 3.
   */
  private void createOutputValues() {
    neuronId2OutputIndex = new HashMap<String, Integer>();

    Map<String, Variable> neuronId2Variable = new HashMap<String, Variable>();
    int i = 0;
    int outputIndex = 0;
    // The optimized variable list links connections to the underlying fields, so their raw record
    // values are read directly.
    if (updatedNeuralInputsVars != null) {
      for (Variable variable : updatedNeuralInputsVars) {
        String id = this.neuralInputs.getAllNeuralInputs().get(i++).getId();
        neuronId2Variable.put(id, variable);
      }
    } else {
      for (Variable variable : neuralInputsVars) {
        String id = this.neuralInputs.getAllNeuralInputs().get(i++).getId();
        neuronId2Variable.put(id, variable);
      }
    }

    double[] maxVal = new double[1];
    for (NeuralLayer neuralLayer : neuralLayers) {
      maxVal[0] = -Double.MAX_VALUE;
      List<Neuron> neurons = neuralLayer.getNeurons();

      NnActivationFunction activFunc = neuralLayer.getActivFunc();
      if (activFunc == NnActivationFunction.unknow) {
        activFunc = this.nnActivationFunction;
      }

      boolean softmax = (neuralLayer.getLayerType() == LayerType.output) && (activFunc == NnActivationFunction.Softmax);
      // Softmax is decided once here and cached on the layer for the array-based passes.
      neuralLayer.setSoftmax(softmax);

      Neuron[] neuronsArray = new Neuron[neurons.size()];
      int k = 0;
      for (Neuron neuron : neurons) {
        List<Connection> connections = neuron.getConnections();
        int[] connectIndexs = new int[connections.size()];
        double[] weights = new double[connections.size()];
        Variable[] variables = new Variable[connections.size()];
        int p = 0;
        for (Connection connection : connections) {
          if (neuronId2Variable.containsKey(connection.getFrom())) {
            Variable variable = neuronId2Variable.get(connection.getFrom());            
            Integer index = variable.getValueIndex();
            
            connectIndexs[p] = index;
            variables[p] = variable;
          } else if (neuronId2OutputIndex.containsKey(connection.getFrom())) {
            connectIndexs[p] = neuronId2OutputIndex.get(connection.getFrom());
            variables[p] = null;
          } else {
            connectIndexs[p] = -1;
            variables[p] = null;
          }

          weights[p] = connection.getWeight();
          p++;
        }

        neuron.setConnectIndexs(connectIndexs);
        neuron.setVariables(variables);
        neuron.setWeights(weights);

        neuron.setOutputIndex(outputIndex++);

        neuronsArray[k++] = neuron;

        neuronId2OutputIndex.put(neuron.getId(), neuron.getOutputIndex());
      }

      neuralLayer.setNeuronArray(neuronsArray);
    }
  }

  /**
   * The pool workers compute the first layer over their slices of neurons into the shared output
   * array. The caller wakes them, waits at the barrier, finishes first-layer normalization, and
   * then computes the remaining layers itself. Unlike runSingleThread, a null or missing input
   * here ends the record with false.
   */
  private boolean runMulThread(Record record, ResourceManager resourceManager,
      List<OutputManager> outputs, Lock lock, Condition condition, CyclicBarrier cyclicBarrier,
      double[] neuronOutputValues, boolean[] isInputHandled) {
    // The record and this call's output array are published through the resource manager before
    // the workers are signalled.
    resourceManager.inputRecord = record;
    resourceManager.neuralLayer = neuralLayers.get(0);
    resourceManager.neuronOutputValues = neuronOutputValues;
    resourceManager.isHasHandledMissing = isHasHandledMissing;

    try {
      lock.lock();

      // Each worker's finished flag and the output indexes of the last record are cleared under
      // the same lock the workers wait on, before they are signalled.
      for (int k = 0; k < outputs.size(); k++) {
        outputs.get(k).setHasFinishedOutput(false);
        outputs.get(k).getOutputIndexs().clear();
      }

      condition.signalAll();
    } finally {
      lock.unlock();
    }

    try {
      // The barrier counts workers plus this thread, so await returns only after every worker has
      // finished; reset readies it for the next record.
      cyclicBarrier.await();
      cyclicBarrier.reset();
    } catch (Exception ex) {

    }

    double[] maxVal = new double[1];
    maxVal[0] = -Double.MAX_VALUE;

    // When workers deliver only weighted sums, the bias and activation for the first layer are
    // applied here.
    if (!isThreadBasedOnNeurons) {
      Neuron[] neurons = resourceManager.neuralLayer.getNeuronArray();
      boolean softmax = resourceManager.neuralLayer.isSoftmax();
      for (int i = 0; i < neurons.length; i++) {
        Neuron neuron = neurons[i];
        
        int outputValIndex = neuron.getOutputIndex();
        neuronOutputValues[outputValIndex] += neuron.getBias();

        neuronOutputValues[outputValIndex] = activation(
            resourceManager.neuronOutputValues[outputValIndex], resourceManager.neuralLayer, neuron,
            softmax, maxVal);

      }
    }

    if (algType == AlgType.RBF || (algType == AlgType.MLP && resourceManager.neuralLayer.isSoftmax())) {
      // The first worker's index list collects every worker's indexes, so the whole first layer is
      // normalized together.
      List<Integer> outputIndexs = outputs.get(0).getOutputIndexs();
      for (int i = 1; i < outputs.size(); i++) {
        outputIndexs.addAll(outputs.get(i).getOutputIndexs());
      }
      
      int[] outputIndexArray = new int[outputIndexs.size()];
      int k = 0;
      for (Integer index : outputIndexs) {
        outputIndexArray[k++] = index;
        // The workers track the maximum in their own holders, so it is taken here from the
        // values they wrote.
        if (neuronOutputValues[index] > maxVal[0]) {
          maxVal[0] = neuronOutputValues[index];
        }
      }
      
      normalizeNeuronOutputs(resourceManager.neuralLayer, neuronOutputValues, outputIndexArray, resourceManager.neuralLayer.isSoftmax(), maxVal[0]);
    }

    // Layers after the first are computed on this thread, in order, reading earlier outputs from
    // the flat array.
    for (int p = 1; p < neuralLayers.size(); p++) {
      NeuralLayer neuralLayer = neuralLayers.get(p);

      maxVal[0] = -Double.MAX_VALUE;

      Neuron[] neurons = neuralLayer.getNeuronArray();
      boolean softmax = neuralLayer.isSoftmax();
      
      int[] outputIndexs = new int[neurons.length];
      int k = 0;
      for (Neuron neuron : neurons) {
        double z = 0.0;

        // Width falls back from neuron to layer to model, and NaN at all three throws. Only RBF
        // hidden neurons need it.
        double width = 0.0;
        if (algType == AlgType.RBF) {
          if (neuralLayer.getLayerType() == LayerType.hidden) {
            width = neuron.getWidth();
            if (MissingValue.isMissing(width)) {
              width = neuralLayer.getWidth();
            }
            if (MissingValue.isMissing(width)) {
              width = getWidth();
            }
            if (MissingValue.isMissing(width)) {
              throw new ACException(Messages.ATTRIBUTE_NOT_FOUND_ERROR, "Neuron", "width");
            }
          }
        }

        // Every neuron starts from its bias, RBF hidden ones included, before the connection terms
        // are added.
        z = neuron.getBias();

        int[] indexs = neuron.getConnectIndexs();
        Variable[] variables = neuron.getVariables();
        double[] weigths = neuron.getWeights();
        for (int i = 0; i < indexs.length; i++) {
          double value = 0;
          Variable variable = variables[i];
          
          // A non-null variable marks a connection from an input. The record is read at the
          // variable's value index, and continuous values pass through the encoder, while others
          // are taken as raw REAL or INT numbers (any other type leaves 0).
          if (variable != null) {
            DataVal dataVal = record.getField(indexs[i]);            
            if (dataVal == null || dataVal.isNull()) {
              return false;
            }
            
            Encoder encoder = variable.getEncoder();            
            if (encoder instanceof ContinuousEncoder) {
              value = encoder.encodeConst(dataVal);
            } else {
              if (dataVal.getDataType() == DataVal.DataType.REAL) {
                value = ((RealVal)dataVal).getVal(); 

              } else if (dataVal.getDataType() == DataVal.DataType.INT) {
                value = ((IntVal) dataVal).getVal();
              }
            }
            
            // Here a missing encoded input stops the record instead of counting as 0.
            if (!isHasHandledMissing && MissingValue.isMissing(value)) {
              isInputHandled[0] = false;

              return false;
            }           
          } else {
            value = neuronOutputValues[indexs[i]];
          }         

          // MLP adds value times weight. An RBF hidden neuron adds the squared distance over width
          // squared: value 3, weight 1 and width 2 add 4/4 = 1.
          if (algType == AlgType.MLP) {
            z += value * weigths[i];
          } else if (algType == AlgType.RBF) {
            if (neuralLayer.getLayerType() == LayerType.hidden) {
              double ratio = (Math.pow(value - weigths[i], 2.0) / Math.pow(width, 2.0));
              z += ratio;
            } else {
              z += value * weigths[i];
            }
          }
        }

        double output = activation(z, neuralLayer, neuron, softmax, maxVal);
        neuronOutputValues[neuron.getOutputIndex()] = output;
        // Output indexes are kept so the layer can be normalized as a group afterwards.
        outputIndexs[k++] = neuron.getOutputIndex();
      }

      normalizeNeuronOutputs(neuralLayer, neuronOutputValues, outputIndexs, softmax, maxVal[0]);
    }

    return true;
  }

  /**
   * Computes every layer on the calling thread into the flat array. A missing input of a derived
   * variable counts as 0 and scoring goes on, while a missing input of a non-derived variable
   * returns false.
   */
  private boolean runSingleThread(Record record, double[] neuronOutputValues) {
    double[] maxVal = new double[1];
    for (NeuralLayer neuralLayer : neuralLayers) {
      maxVal[0] = -Double.MAX_VALUE;

      Neuron[] neurons = neuralLayer.getNeuronArray();
      boolean softmax = neuralLayer.isSoftmax();
      
      int[] outputIndexs = new int[neurons.length];
      int k = 0;
      for (Neuron neuron : neurons) {
        double z = 0.0;

        double width = 0.0;
        if (algType == AlgType.RBF) {
          if (neuralLayer.getLayerType() == LayerType.hidden) {
            width = neuron.getWidth();
            if (MissingValue.isMissing(width)) {
              width = neuralLayer.getWidth();
            }
            if (MissingValue.isMissing(width)) {
              width = getWidth();
            }
            if (MissingValue.isMissing(width)) {
              throw new ACException(Messages.ATTRIBUTE_NOT_FOUND_ERROR, "Neuron", "width");
            }
          }
        }

        z = neuron.getBias();

        int[] indexs = neuron.getConnectIndexs();
        Variable[] variables = neuron.getVariables();
        double[] weigths = neuron.getWeights();
        for (int i = 0; i < indexs.length; i++) {
          double value = 0;
          Variable variable = variables[i];
                    
          if (variable != null) {
            DataVal dataVal = record.getField(indexs[i]);            
            if (dataVal != null && !dataVal.isNull()) {
              Encoder encoder = variable.getEncoder();            
              if (encoder instanceof ContinuousEncoder) {
                value = encoder.encodeConst(dataVal);
              } else {
                if (dataVal.getDataType() == DataVal.DataType.REAL) {
                  value = ((RealVal)dataVal).getVal(); 
  
                } else if (dataVal.getDataType() == DataVal.DataType.INT) {
                  value = ((IntVal) dataVal).getVal();
                }
              }

              if (!isHasHandledMissing && MissingValue.isMissing(value)) {        
                value = 0;
                if (!variable.isDerived()) {
                  return false;
                }              
              }
            } else {
              // A null field takes the same rule as a missing value: 0 for derived variables,
              // failure otherwise.
              value = 0;
              if (!variable.isDerived()) {
                return false;
              }              
            }
          } else {
            value = neuronOutputValues[indexs[i]];
          }

          if (algType == AlgType.MLP) {
            z += value * weigths[i];
          } else if (algType == AlgType.RBF) {
            if (neuralLayer.getLayerType() == LayerType.hidden) {
              double ratio = (Math.pow(value - weigths[i], 2.0) / Math.pow(width, 2.0));
              z += ratio;
            } else {
              z += value * weigths[i];
            }
          }
        }

        double output = activation(z, neuralLayer, neuron, softmax, maxVal);
        neuronOutputValues[neuron.getOutputIndex()] = output;
        outputIndexs[k++] = neuron.getOutputIndex();
      }

      normalizeNeuronOutputs(neuralLayer, neuronOutputValues, outputIndexs, softmax, maxVal[0]);
    }

    return true;
  }

  /**
   * True when some descriptor names this target, or no target, and has the given type. A
   * Probability descriptor that carries a category matches only that category, so the two-argument
   * overload (null category) never matches per-category probability descriptors.
   */
  private boolean isOutput(Variable target, ScoreResultType type, DataVal category) {
    boolean isExist = false;
    List<ScoreResultDescriptor> descriptors = getResultDescriptors();
    for (ScoreResultDescriptor descriptor : descriptors) {
      String targetName = descriptor.getTarget();
      if (targetName == null || target.getName().equals(targetName)) {
        if (descriptor.getResultType() == type) {
          if (descriptor.getResultType() == ScoreResultType.Probability && descriptor.getCategory() != null) {
            if (descriptor.getCategory().equals(category)) {
              isExist = true;
              break;
            } else {
              isExist = false;
            }
          } else {
            isExist = true;
            break;
          }
        }
      }
    }

    return isExist;
  }

  /**
   * True only for a category-less Probability descriptor that names this target explicitly;
   * descriptors with a null target do not count here, unlike in isOutput.
   */
  private boolean isOutputPredProb(Variable target) {
    boolean isExist = false;
    List<ScoreResultDescriptor> descriptors = getResultDescriptors();
    for (ScoreResultDescriptor descriptor : descriptors) {
      String targetName = descriptor.getTarget();
      if (targetName != null) {
        if (target.getName().equals(targetName)) {
          if (descriptor.getResultType() == ScoreResultType.Probability) {
            if (descriptor.getCategory() == null) {
              isExist = true;
              break;
            }
          }
        }
      }
    }

    return isExist;
  }

  private boolean isOutput(Variable target, ScoreResultType type) {
    return isOutput(target, type, null);
  }

  /**
   * Picks the first maximum as winner and turns the outputs into probabilities. When one category
   * has no output neuron, it gets 1 minus the output total. Negative values are shifted up by the
   * minimum, then values are divided by their sum. Example: [0.2, 0.5] with 3 encoder categories
   * gives [0.2, 0.5, 0.3] and winner 1. Returns the next free field index.
   */
  private int fillOutputRecord(List<Double> results, int fieldIndex, Variable target,
      Map<String, DataVal> predictedValueMap, OutputRecord outputRecord,
      Map<String, List<DataVal>> outputTargetCategories, boolean isInputHandled) {
    int winner = 0;
    Object[] values = results.toArray();
    double max = (double) values[0];
    boolean hasNegative = (double) values[0] < 0;
    double minVal = hasNegative ? (double) values[0] : 0;
    double total = (double) values[0];

    List<DataVal> categories = outputTargetCategories.get(target.getName());
    Map<DataVal, Double> probCategories = new HashMap<DataVal, Double>(categories.size());

    double value;
    for (int j = 1; j < values.length; j++) {
      value = (double) values[j];
      if (max < value) {
        max = value;
        winner = j;
      }

      total += value;
      if (!hasNegative) {
        hasNegative = value < 0;
      }
      if (hasNegative) {
        if (value < minVal) {
          minVal = value;
        }
      }
    }

    // Exactly one missing category is filled in; a gap of two or more leaves the lists as they
    // are.
    if (results.size() + 1 == target.getEncoder().getNumOfCategories()) {
      double missedValue = 1 - total;

      DataVal missingCategory = getMissingCategory(target, outputTargetCategories);

      results.add(missedValue);
      categories.add(missingCategory);
      // The filled-in category wins only if it beats the current maximum strictly.
      if (max < missedValue) {
        winner = results.size() - 1;
      }

      values = results.toArray();
    }

    // Shifting by the minimum keeps probabilities non-negative. Example: [-1, 1, 2] become [0, 2,
    // 3], and dividing by the sum 5 gives [0, 0.4, 0.6].
    if (hasNegative) {
      for (int k = 0; k < values.length; k++) {
        values[k] = (double) values[k] - minVal;
      }
    }

    double sum = 0.0;
    for (int k = 0; k < values.length; k++) {
      sum += (double) values[k];
    }

    double[] probabilities = new double[values.length];

    // A single output keeps its raw value; dividing by its own sum would always give 1.
    if (values.length == 1) {
      probabilities[0] = (double) values[0];
      probCategories.put(categories.get(0), probabilities[0]);
    } else {
      for (int k = 0; k < values.length; k++) {
        probabilities[k] = (double) values[k] / sum;
        probCategories.put(categories.get(k), probabilities[k]);
      }
    }

    Encoder targetEncoder = target.getEncoder();
    DataVal predicted = RealVal.makeNull();

    // An unhandled record predicts null, and the probability and confidence fields below become
    // null as well.
    if (isInputHandled) {
      predicted = categories.get(winner);
    }

    double confidence = calculateConfidence(probabilities, winner);

    // With a PMML Output, fields follow descriptor order. Otherwise the order is fixed: predicted
    // value, predicted probability, per-category probabilities in encoder order, then confidence.
    if (output != null) {
      List<ScoreResultDescriptor> resultDescriptors = getResultDescriptors();
      if (resultDescriptors != null) {
        for (ScoreResultDescriptor resultDescriptor : resultDescriptors) {
          String targetName = resultDescriptor.getTarget();
          if (targetName == null || target.getName().equals(targetName)) {
            if (resultDescriptor.getResultType() == ScoreResultType.PredictedValue || resultDescriptor.getResultType() == ScoreResultType.predictedDisplayValue) {
              outputRecord.setField(fieldIndex++, predicted);
            } else if (resultDescriptor.getResultType() == ScoreResultType.Probability && resultDescriptor.getCategory() == null) {
              if (isInputHandled) {
                outputRecord.setField(fieldIndex++, probabilities[winner]);
              } else {
                outputRecord.setField(fieldIndex++, RealVal.makeNull());
              }
            } else if (resultDescriptor.getResultType() == ScoreResultType.Probability && resultDescriptor.getCategory() != null) {
              DataVal category = resultDescriptor.getCategory();
              if (isInputHandled) {
                // A requested category with no computed probability is written as 0.0.
                double prob = probCategories.containsKey(category) ? probCategories.get(category) : 0.0;
                outputRecord.setField(fieldIndex++, prob);
              } else {
                outputRecord.setField(fieldIndex++, RealVal.makeNull());
              }

            } else if (resultDescriptor.getResultType() == ScoreResultType.Confidence && resultDescriptor.getCategory() == null) {
              if (isInputHandled) {
                outputRecord.setField(fieldIndex++, confidence);
              } else {
                outputRecord.setField(fieldIndex++, RealVal.makeNull());
              }
            }
          }
        }
      }
    }
    else {
      if (isOutput(target, ScoreResultType.PredictedValue) || isOutput(target, ScoreResultType.predictedDisplayValue)) {
        outputRecord.setField(fieldIndex++, predicted);
      }

      if (isOutputPredProb(target)) {
        if (isInputHandled) {
          outputRecord.setField(fieldIndex++, probabilities[winner]);
        } else {
          outputRecord.setField(fieldIndex++, RealVal.makeNull());
        }
      }

      DataVal category;
      for (int i = 0; i < target.getEncoder().getNumOfCategories(); i++) {
        category = targetEncoder.decode(i);

        if (isOutput(target, ScoreResultType.Probability, category)) {
          if (isInputHandled) {
            double prob = probCategories.containsKey(category) ? probCategories.get(category) : 0.0;
            outputRecord.setField(fieldIndex++, prob);
          } else {
            outputRecord.setField(fieldIndex++, RealVal.makeNull());
          }
        }
      }

      if (isOutput(target, ScoreResultType.Confidence)) {
        if (isInputHandled) {
          outputRecord.setField(fieldIndex++, confidence);
        } else {
          outputRecord.setField(fieldIndex++, RealVal.makeNull());
        }
      }

    }

    return fieldIndex;
  }

  /**
   * Returns the first target category, in encoder order, that no output neuron covers, or null
   * when every category is covered.
   */
  private DataVal getMissingCategory(Variable target,
      Map<String, List<DataVal>> outputTargetCategories) {
    String targetName = target.getName();
    List<DataVal> outputCategories = outputTargetCategories.get(targetName);
    List<DataVal> targetAllCategories = targetCategories.get(targetName);

    DataVal targetCategory;
    DataVal missingIndex = null;
    for (int i = 0; i < targetAllCategories.size(); i++) {
      targetCategory = targetAllCategories.get(i);
      if (!outputCategories.contains(targetCategory)) {
        missingIndex = targetCategory;
        break;
      }
    }

    return missingIndex;
  }

  /**
   * SIMPLEMAX returns the winner's probability capped at 1. SOFTMAX returns a softmax over the
   * probabilities: [0.2, 0.5, 0.3] with winner 1 give e^0.5 / (e^0.2 + e^0.5 + e^0.3) ≈ 0.391. Any
   * other method returns the winner minus the runner-up, both floored at 0 and capped at 1: here
   * 0.5 - 0.3 = 0.2.
   */
  private double calculateConfidence(double[] probabilities, int encodedPredictedValue) {
    double conf = -1.0;

    if (confMethod == ConfMethod.SIMPLEMAX) {
      conf = probabilities[encodedPredictedValue];
      if (conf > 1.0) {
        conf = 1.0;
      }
    } else if (confMethod == ConfMethod.SOFTMAX) {
      double sum = 0.0;

      for (int i = 0; i < probabilities.length; i++) {
        sum += Math.exp(probabilities[i]);
      }

      conf = Math.exp(probabilities[encodedPredictedValue]) / sum;
    } else {
      // With one category no runner-up exists; the floor turns -MAX_VALUE into 0, so the
      // confidence is the winner's probability, capped at 1.
      double secondMax = -Double.MAX_VALUE;
      for (int i = 0; i < probabilities.length; i++) {
        if (probabilities[i] > secondMax && i != encodedPredictedValue) {
          secondMax = probabilities[i];
        }
      }

      double max = probabilities[encodedPredictedValue];
      if (max < 0.0) {
        max = 0.0;
      }
      if (secondMax < 0.0) {
        secondMax = 0.0;
      }

      conf = max - secondMax;
      if (conf > 1.0) {
        conf = 1.0;
      }
    }

    return conf;
  }

  /**
   * Decodes every category of a non-continuous variable in code order. A null variable, a missing
   * encoder or a continuous variable gives an empty list.
   */
  public List<DataVal> getValues(Variable pVar) {
    List<DataVal> result = new ArrayList<DataVal>();

    if (pVar != null) {
      MeasureLevel mlevel = pVar.getMeasureLevel();
      Encoder encoder = pVar.getEncoder();
      if (encoder != null && mlevel != MeasureLevel.Continuous) {
        int numDataValues = encoder.getNumOfCategories();

        for (int i = 0; i < numDataValues; i++) {
          result.add(encoder.decode(i));
        }
      }
    }
    return result;
  }

  /**
   * Map-based pre-activation. MLP and RBF output neurons use bias plus weighted sum. RBF hidden
   * neurons sum squared distance over width squared with no bias, using the same width fallback as
   * the array passes.
   */
  private double getZ(Neuron neuron, Map<String, Double> result, NeuralLayer neuralLayer) {
    double z = 0.0;

    if (algType == AlgType.MLP) {
      z = calcLinearCombination(neuron, result);
    }

    if (algType == AlgType.RBF) {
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

        List<Connection> connections = neuron.getConnections();
        for (Connection connection : connections) {
          double input = result.get(connection.getFrom());
          double w = connection.getWeight();

          double ratio = (Math.pow(input - w, 2.0) / Math.pow(width, 2.0));
          z += ratio;
        }
      } else {
        z = calcLinearCombination(neuron, result);
      }
    }

    return z;
  }

  /**
   * Starts from the bias and adds each source value, looked up by connection source id, times its
   * weight.
   */
  private double calcLinearCombination(Neuron neuron, Map<String, Double> result) {
    double z = neuron.getBias();
    List<Connection> connections = neuron.getConnections();
    for (Connection connection : connections) {
      double input = result.get(connection.getFrom());
      z += input * connection.getWeight();
    }
    return z;
  }

  /**
   * RBF output layers are never normalized; RBF hidden layers with NormalizedRadialBasis get
   * softmax using the maximum tracked during activation. MLP softmax layers take their own maximum
   * over the indexed outputs and ignore the one passed in. Subtracting the maximum keeps exp from
   * overflowing without changing the result.
   */
  public void normalizeNeuronOutputs(NeuralLayer neuralLayer, double[] outputs, int[] indexs, boolean softmax,
      double maxVal) {
    if (algType == AlgType.RBF) {
      if (neuralLayer.getLayerType() == LayerType.output) {
        return;
      }

      NnActivationFunction activFunc = neuralLayer.getActivFunc();
      if (activFunc == NnActivationFunction.unknow) {
        activFunc = this.nnActivationFunction;
      }
      if (activFunc == NnActivationFunction.NormalizedRadialBasis) {
        normalize(outputs, indexs, NnNormalizationMethod.softmax, maxVal);
      }
    }

    if (algType == AlgType.MLP && softmax) {
      double maxValue = -Double.MAX_VALUE;
      for (Integer index : indexs) {
        Double value = outputs[index];
        if (value > maxValue) {
          maxValue = value;
        }
      }

      normalize(outputs, indexs, NnNormalizationMethod.softmax, maxValue);
    }
  }

  /**
   * Map-based counterpart; for MLP softmax it shifts by 0.0 and normalizes across every entry of
   * the layer's output map.
   */
  private void normalizeNeuronOutputs(NeuralLayer neuralLayer, Map<String, Double> outputs,
      boolean softmax, double maxVal) {
    if (algType == AlgType.RBF) {
      if (neuralLayer.getLayerType() == LayerType.output) {
        return;
      }

      NnActivationFunction activFunc = neuralLayer.getActivFunc();
      if (activFunc == NnActivationFunction.unknow) {
        activFunc = this.nnActivationFunction;
      }
      if (activFunc == NnActivationFunction.NormalizedRadialBasis) {
        normalize(outputs, NnNormalizationMethod.softmax, maxVal);
      }
    }

    if (algType == AlgType.MLP && softmax) {
      normalize(outputs, NnNormalizationMethod.softmax, 0.0);
    }
  }

  /**
   * Softmax exponentiates each value minus maxVal, once to build the sum and again to write it;
   * other methods divide raw values by their sum. Example: values [1, 2] with max 2 give e^-1 ≈
   * 0.368 and 1, so the results are [0.269, 0.731].
   */
  private void normalize(Map<String, Double> map, NnNormalizationMethod normalizationMethod,
      double maxVal) {
    double sum = 0.0;
    Collection<Double> values = map.values();
    for (Double value : values) {
      if (normalizationMethod == NnNormalizationMethod.softmax) {
        value = Math.exp(value - maxVal);
      }
      sum += value;
    }

    Collection<Map.Entry<String, Double>> entries = map.entrySet();
    for (Map.Entry<String, Double> entry : entries) {
      Double value = entry.getValue();

      if (normalizationMethod == NnNormalizationMethod.softmax) {
        value = Math.exp(value - maxVal);
      }
      entry.setValue(value / sum);
    }
  }

  /**
   * Array counterpart of the map version, limited to the listed output indexes.
   */
  private void normalize(double[] output, int[] indexs, NnNormalizationMethod normalizationMethod, double maxVal) {
    double sum = 0.0;
    for (Integer index : indexs) {
      Double value = output[index];

      if (normalizationMethod == NnNormalizationMethod.softmax) {
        value = Math.exp(value - maxVal);
      }
      sum += value;
    }

    for (Integer index : indexs) {
      Double value = output[index];
      if (normalizationMethod == NnNormalizationMethod.softmax) {
        value = Math.exp(value - maxVal);
      }
      output[index] = value / sum;
    }
  }

  /**
   * RBF output neurons return z as it is, and RBF hidden neurons go through radialBasisActivate.
   * MLP neurons use the layer's function, or the model default when the layer's is unknown.
   * Softmax layers return z unchanged, leaving the exponentiation to normalization.
   */
  public double activation(double z, NeuralLayer neuralLayer, Neuron neuron, boolean softmax, double[] maxVal) {
    NnActivationFunction activationFunction = neuralLayer.getActivFunc();
    if (activationFunction == NnActivationFunction.unknow) {
      activationFunction = this.nnActivationFunction;
    }

    if (algType == AlgType.RBF) {
      if (neuralLayer.getLayerType() == LayerType.output) {
        return z;
      }
      return radialBasisActivate(z, activationFunction, maxVal);
    }

    if (algType == AlgType.MLP && !softmax) {
      switch (activationFunction) {
      case threshold:
        // The layer threshold wins unless missing; z equal to the threshold gives 0.
        double threshold = neuralLayer.getThreshold();
        if (MissingValue.isMissing(threshold)) {
          threshold = this.threshold;
        }
        return z > threshold ? 1.0 : 0.0;
      case logistic:
        return sigmoid(z);
      case tanh:
        return Math.tanh(z);
      case identity:
        return z;
      case exponential:
        return Math.exp(z);
      case reciprocal:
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
      case rectifier:
        return z > 0.0 ? z : 0.0;
      default:
        return z;
      }
    }
    
    return z;
  }

  /**
   * NormalizedRadialBasis returns -z/2 as a log-value and raises maxVal, so the later softmax can
   * subtract it. Other functions return exp(-z/2): z = 2 gives e^-1 ≈ 0.368.
   */
  private double radialBasisActivate(double z, NnActivationFunction activationFunction, double[] maxVal) {
    double radialBasisActivateVal = 0.0;

    if (activationFunction == NnActivationFunction.NormalizedRadialBasis) {
      radialBasisActivateVal = -0.5 * z;

      if (radialBasisActivateVal > maxVal[0]) {
        maxVal[0] = radialBasisActivateVal;
      }
    } else {
      radialBasisActivateVal = Math.exp(-0.5 * z);
    }

    return radialBasisActivateVal;
  }

  /**
   * Below -maxExpArg the result is 0, because exp(-funArg) would otherwise overflow.
   */
  private double sigmoid(double funArg) {
    double result = 0.0;
    if (funArg > (-maxExpArg)) {
      result = 1.0 / (1.0 + Math.exp(-funArg));
    }
    return result;
  }

  /**
   * Keeps Output fields that target a model target, grouped in target order. If the base class
   * supplies descriptors, only five result types are kept, and Confidence and SOM ClusterId
   * entries are inserted into each target's group. Otherwise the descriptors are built from the
   * settings flags. Weighted-input descriptors are appended per last-hidden-layer neuron when
   * requested.
   */
  @Override
  protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
    Output updatedOutput = new Output();

    if (output != null) {
      for (Variable target : getTargets()) {
        for (int i = 0; i < output.size(); i++) {
          OutputField field = (OutputField) output.getVar(i);
          if (field.getTargetField() != null && field.getTargetField().equals(target.getName())) {
            updatedOutput.addVar(field);
          }
        }
      }
    }

    // The output is replaced only when the filtered copy kept as many fields as the original, so
    // the change is a reordering by target.
    if (output != null && output.size() == updatedOutput.size()) {
      boolean hasChanged = false;

      for (int i = 0; i < output.size(); i++) {
        if (output.getVar(i).getName() != updatedOutput.getVar(i).getName()) {
          hasChanged = true;
        }
      }

      if (hasChanged) {
        setOutput(updatedOutput);
      }
    }

    List<ScoreResultDescriptor> descriptors = super.getPossibleResultDescriptors();

    if (descriptors != null) {
      List<ScoreResultDescriptor> possibleResultDescriptors = new ArrayList<ScoreResultDescriptor>();
      for (ScoreResultDescriptor descriptor : descriptors) {
        ScoreResultType type = descriptor.getResultType();

        if ((type == ScoreResultType.PredictedValue) || (type == ScoreResultType.Probability) || (type == ScoreResultType.Confidence) || (type == ScoreResultType.ClusterId) || (type == ScoreResultType.predictedDisplayValue)) {
          possibleResultDescriptors.add(descriptor);
        }
      }

      // When only the declared output fields are wanted, no descriptors are added to the filtered
      // list.
      if (!settings.isbOnlyOutOutputField()) {
        for (Variable target : getTargets()) {
          String targetName = target.getName();
          MeasureLevel measureLevel = target.getMeasureLevel();
          VariableStorage targetStorage = target.getStorage();

          if ((algType == AlgType.MLP || algType == AlgType.RBF) && measureLevel != MeasureLevel.Continuous) {
            if (settings.isOutputConfidence() || settings.isOutputAll()) {
              boolean isFound = false;
              int index = 0;

              // Finds the end of this target's run of descriptors. Example: [A-pred, A-prob,
              // B-pred] for target A stops at 2, so Confidence goes in before B-pred. A target
              // with no descriptor gets its entry appended at the end.
              for (ScoreResultDescriptor scoreResultDescriptor : possibleResultDescriptors) {
                if (!isFound) {
                  if (scoreResultDescriptor.getTarget() != null && scoreResultDescriptor.getTarget().equals(targetName)) {
                    isFound = true;
                  }
                } else {
                  if (scoreResultDescriptor.getTarget() != null && !scoreResultDescriptor.getTarget().equals(targetName)) {
                    break;
                  }
                }
                index++;
              }
              possibleResultDescriptors.add(index,
                  new ScoreResultDescriptor(ScoreResultType.Confidence, targetName, targetStorage));
            }
          }

          if (algType == AlgType.SOM) {
            ScoreResultDescriptor scoreResult = new ScoreResultDescriptor(ScoreResultType.ClusterId);
            scoreResult.setTag("clustering-kohonen-xy");
            scoreResult.setTarget(targetName);
            scoreResult.setTargetStorage(target.getStorage());

            boolean isFound = false;
            int index = 0;

            for (ScoreResultDescriptor scoreResultDescriptor : possibleResultDescriptors) {
              if (!isFound) {
                if (scoreResultDescriptor.getTarget() != null && scoreResultDescriptor.getTarget().equals(targetName)) {
                  isFound = true;
                }
              } else {
                if (scoreResultDescriptor.getTarget() != null && !scoreResultDescriptor.getTarget().equals(targetName)) {
                  break;
                }
              }
              index++;
            }
            possibleResultDescriptors.add(index, scoreResult);
          }

        }

        if ((algType == AlgType.MLP || algType == AlgType.RBF) && (settings.isOutputWeightedInputs() || settings.isOutputAll())) {
          NeuralLayer lastHiddenLayer = neuralLayers.get(neuralLayers.size() - 2);
          List<Neuron> lastHiddenLayerNeurons = lastHiddenLayer.getNeurons();
          for (Neuron neuron : lastHiddenLayerNeurons) {
            String neuronId = neuron.getId();

            ScoreResultDescriptor descriptor = new ScoreResultDescriptor(ScoreResultType.Extended, null, null);
            descriptor.setExtendedType("WeightedInputs");
            descriptor.setLabel("Weighted Inputs for neuron = " + neuronId);
            possibleResultDescriptors.add(descriptor);
          }
        }

      }

      setResultDescriptors(possibleResultDescriptors);
    } else {
      descriptors = new ArrayList<ScoreResultDescriptor>();

      for (Variable target : getTargets()) {
        Encoder targetEncoder = target.getEncoder();
        String targetName = target.getName();
        MeasureLevel measureLevel = target.getMeasureLevel();
        VariableStorage targetStorage = target.getStorage();

        if ((algType == AlgType.MLP) || (algType == AlgType.RBF)) {
          if ((settings.isOutputPrediction()) || (settings.isOutputAll())) {
            descriptors.add(new ScoreResultDescriptor(ScoreResultType.PredictedValue, targetName,
                targetStorage));
          }

          if (measureLevel != MeasureLevel.Continuous) {
            if ((settings.isOutputProbabilityCategory()) || (settings.isOutputAll())) {
              int targetCategoryCount = targetEncoder.getNumOfCategories();
              for (int i = 0; i < targetCategoryCount; i++) {
                DataVal dv = targetEncoder.decode(i);
                descriptors.add(new ScoreResultDescriptor(ScoreResultType.Probability, targetName,
                    targetStorage, dv));
              }
            }

            if ((settings.isOutputConfidence()) || (settings.isOutputAll())) {
              descriptors.add(new ScoreResultDescriptor(ScoreResultType.Confidence, targetName,
                  targetStorage));
            }
          }
        }

        if (algType == AlgType.SOM) {
          ScoreResultDescriptor scoreResult = new ScoreResultDescriptor(ScoreResultType.ClusterId);
          scoreResult.setTag("clustering-kohonen-xy");
          scoreResult.setTarget(targetName);
          scoreResult.setTargetStorage(target.getStorage());

          descriptors.add(scoreResult);
        }

      }

      if ((algType == AlgType.MLP || algType == AlgType.RBF) && (settings.isOutputWeightedInputs() || settings.isOutputAll())) {
        NeuralLayer lastHiddenLayer = neuralLayers.get(neuralLayers.size() - 2);
        List<Neuron> lastHiddenLayerNeurons = lastHiddenLayer.getNeurons();
        for (Neuron neuron : lastHiddenLayerNeurons) {
          String neuronId = neuron.getId();

          ScoreResultDescriptor descriptor = new ScoreResultDescriptor(ScoreResultType.Extended, null, null);
          descriptor.setExtendedType("WeightedInputs");
          descriptor.setLabel("Weighted Inputs for neuron = " + neuronId);
          descriptors.add(descriptor);
        }
      }
    }

    return descriptors;
  }

  /**
   * Builds the pool only when the first layer has at least 5 neurons. Example: 48 neurons, 16 CPUs
   * and auto threads pick 8 workers per slot (48 % 8 == 0), so 16/8 = 2 slots, each worker
   * covering 6 neurons. The last worker also takes any remainder: 23 neurons with 4 workers give
   * 5, 5, 5 and 8.
   */
  private void createNeuronComputingMulThread() {
    int numCpus = Runtime.getRuntime().availableProcessors();

    List<Neuron> neurons = neuralLayers.get(0).getNeurons();
    if (neurons.size() >= 5) {
      int numThreads = getSettings().getNumThreads();
      if (numThreads == -1) {
        numThreads = (Runtime.getRuntime().availableProcessors() < neurons.size()) ? Runtime.getRuntime().availableProcessors() : neurons.size();
        
        // In auto mode, the first of 8, 7, 6 or 5 that divides the neuron count replaces the
        // CPU-based count.
        if (neurons.size() % 8 == 0) {
          numThreads = 8;
        } else if (neurons.size() % 7 == 0) {
          numThreads = 7;
        } else if (neurons.size() % 6 == 0) {
          numThreads = 6;
        } else if (neurons.size() % 5 == 0) {
          numThreads = 5;
        }
      }

      // Slots share the CPUs: CPU count over workers per slot, and at least one slot.
      int threadPoolSize = numCpus/numThreads > 0 ? numCpus/numThreads : 1;
      this.multiThreads = new NNMultiThread[threadPoolSize];
      for (int t = 0; t < threadPoolSize; t++) {
        NNMultiThread multiThread = new NNMultiThread();
        List<NeuralNetworkThread> threads = new ArrayList<NeuralNetworkThread>();
        List<OutputManager> outputs = new ArrayList<OutputManager>();
        ResourceManager resourceManager = new ResourceManager();

        // Capped so that no worker gets an empty slice.
        numThreads = (numThreads > neurons.size()) ? neurons.size() : numThreads;
        int everySize = neurons.size()/numThreads;
        for (int i = 0; i < numThreads; i++) {
          OutputManager output = new OutputManager();
          outputs.add(output);

          if (i != (numThreads - 1)) {
            threads.add(new NeuralNetworkThread(resourceManager, output, i * everySize, (i + 1) * everySize, this));
          } else {
            threads.add(new NeuralNetworkThread(resourceManager, output, i * everySize, neurons.size(), this));
          }
        }

        Lock lock = new ReentrantLock();
        Condition condition = lock.newCondition();
        // Parties are the workers plus the scoring thread that waits with them in runMulThread.
        CyclicBarrier cyclicBarrier = new CyclicBarrier(threads.size() + 1);
        resourceManager.setLock(lock, condition, cyclicBarrier);

        for (int k = 0; k < threads.size(); k++) {
          // Workers are started before the slot is published in multiThreads.
          threads.get(k).start();
        }
        
        multiThread.threads = threads;
        multiThread.resourceManager = resourceManager;
        multiThread.outputs = outputs;
        multiThread.lock = lock;
        multiThread.cyclicBarrier = cyclicBarrier;
        multiThread.condition = condition;
        multiThread.idle = false;
        this.multiThreads[t] = multiThread;
      }
    }
  }

  /**
   * Same partitioning as the neuron pool, over the derived inputs of the transformations. Auto
   * mode uses the first of 8, 7, 6 or 5 that divides the input count, and otherwise 6, capped at
   * the number of inputs.
   */
  private void createTransformMulThread(Transformations trans) {
    List<TransformVar> inputDerivedVars = trans.getDerivedInputs();

    int numThreads = getSettings().getNumThreads();
    if (numThreads == -1) {
      numThreads = (Runtime.getRuntime().availableProcessors() < inputDerivedVars.size()) ? Runtime.getRuntime().availableProcessors() : inputDerivedVars.size();

      numThreads = 6;
      if (inputDerivedVars.size() % 8 == 0) {
        numThreads = 8;
      } else if (inputDerivedVars.size() % 7 == 0) {
        numThreads = 7;
      } else if (inputDerivedVars.size() % 6 == 0) {
        numThreads = 6;
      } else if (inputDerivedVars.size() % 5 == 0) {
        numThreads = 5;
      }
    }

    this.transThreads = new ArrayList<NeuralNetworkThread>();
    this.transOutputs = new ArrayList<OutputManager>();
    this.transResourceManager = new ResourceManager();    

    numThreads = (numThreads > inputDerivedVars.size()) ? inputDerivedVars.size() : numThreads;
    int everySize = inputDerivedVars.size() / numThreads;
    for (int i = 0; i < numThreads; i++) {
      OutputManager output = new OutputManager();
      transOutputs.add(output);

      if (i != (numThreads - 1)) {
        transThreads.add(new NeuralNetworkThread(transResourceManager, output, i
            * everySize, (i + 1) * everySize, inputDerivedVars, trans));
      } else {
        transThreads.add(new NeuralNetworkThread(transResourceManager, output, i
            * everySize, inputDerivedVars.size(), inputDerivedVars, trans));
      }
    }

    transLock = new ReentrantLock();
    transCondition = transLock.newCondition();
    transCyclicBarrier = new CyclicBarrier(transThreads.size() + 1);
    transResourceManager.setLock(transLock, transCondition, transCyclicBarrier);

    for (int k = 0; k < transThreads.size(); k++) {
      transThreads.get(k).start();
    }
  }

  @Override
  public boolean finishSetup() {
    // Order matters. Predictors and category counts come from the neural inputs, and result
    // descriptors need the confidence method settled. targetCategories feeds getMissingCategory.
    // optimizeNNScoring runs last because it may clear the transformation dictionaries.
    if (super.finishSetup()) {
      predictors = getNNRealPredictors();
      setInputCategs();

      resetConfMethod();
      scoreResultDescriptors = getPossibleResultDescriptors();
      
      // Missing, outlier and factor-missing handling are switched on for every neural network
      // model.
      isHandleMissing = true;
      isHandleOutlier = true;
      isHandleFactorMissing = true;

      for (Variable target : getTargets()) {
        Encoder targetEncoder = target.getEncoder();
        String targetName = target.getName();
        MeasureLevel measureLevel = target.getMeasureLevel();

        if (((algType == AlgType.MLP) || (algType == AlgType.RBF))
            && measureLevel != MeasureLevel.Continuous) {
          DataVal dv;
          int targetCategoryCount = targetEncoder.getNumOfCategories();
          for (int i = 0; i < targetCategoryCount; i++) {
            dv = targetEncoder.decode(i);

            if (targetCategories.containsKey(targetName)) {
              targetCategories.get(targetName).add(dv);
            } else {
              List<DataVal> newList = new ArrayList<DataVal>();
              newList.add(dv);
              targetCategories.put(targetName, newList);
            }
          }
        }
      }

      optimizeNNScoring();

      return true;
    }

    return false;
  }

  /**
   * Returns early, leaving the defaults, when a categorical input has no value list or keeps
   * invalid values as they are. If each neural input is a field reference that depends only on
   * original fields, derived-variable computation and both dictionaries are dropped. If the
   * references only point to fields in varList or transDict, just the local dictionary is dropped.
   */
  private void optimizeNNScoring() {
    for (Variable var : inputVars) {
      Encoder encoder = var.getEncoder();
      if (encoder instanceof CategoricalEncoder) {
        CategoricalEncoder categoricalEncoder = (CategoricalEncoder) encoder;
        if (!categoricalEncoder.hasValueList() || encoder.getInvalidValueTreatment() == InvalidValueTreatmentMethod.asIs) {
          return;
        }
      }
    }

    boolean allDependOrgField = true;
    boolean allInputVarIsNotInLocalTrans = true;
    List<Variable> updatedNeuralInputVars = new ArrayList<Variable>();
    for (TransformVar derivedPredictor : neuralInputsVars) {
      // Any neural input that is not a plain field reference disables both reductions.
      if (derivedPredictor.getExpression().getType() != ExpressionType.FieldRef) {
        allDependOrgField = false;
        allInputVarIsNotInLocalTrans = false;
        break;
      }

      if (!derivedPredictor.isOnlyDepOrgFeild()) {
        allDependOrgField = false;
        Variable variable = ((FieldRef) derivedPredictor.getExpression()).getVar();
        if (variable == null) {
          allDependOrgField = false;
          allInputVarIsNotInLocalTrans = false;
          break;
        }

        if ((varList != null && varList.contains(variable.getName())) 
            || (transDict != null && transDict.contains(variable.getName()))) {
          updatedNeuralInputVars.add(variable);
          continue;
        }

        allInputVarIsNotInLocalTrans = false;
        break;
      } else {
        Variable variable = ((FieldRef) derivedPredictor.getExpression()).getVar();
        if (variable != null) {
          updatedNeuralInputVars.add(variable);
        }
      }
    }
    
    if (allDependOrgField) {
      this.isComputeDerivedVars = false;
      this.transDict = null;
      this.localTransDict = null;

      this.updatedNeuralInputsVars = updatedNeuralInputVars;
    } else if (allInputVarIsNotInLocalTrans) {
      this.localTransDict = null;

      this.updatedNeuralInputsVars = updatedNeuralInputVars;
    }

    boolean needHandleOutlier = false;
    for (Variable var : inputVars) {
      if (var.isContinuous() && (var.getStats() != null)) {
        needHandleOutlier = true;
        break;
      }
    }

    boolean needHandMissingValue = false;
    for (Variable var : inputVars) {
      if (!var.isContinuous()) {
        needHandMissingValue = true;
        break;
      }

      DataVal replacementValue = var.getEncoder().getMissingValueReplacement();
      if (replacementValue != null) {
        needHandMissingValue = true;
        break;
      }

      if (null != var.getEncoder().getMissingIntervals()) {
        needHandMissingValue = true;
        break;
      }

      if (null != var.getEncoder().getMissingValues()) {
        needHandMissingValue = true;
        break;
      }
    }

    // Pre-scoring stays on when inputs carry stats for outlier handling, any input is categorical
    // or has missing-value rules, or a dictionary is left.
    needPreScore = needHandleOutlier || needHandMissingValue || (transDict != null) || (localTransDict != null);
    
    boolean isTensorFlow = false;
    if (getHeader() != null) {
      isTensorFlow = (getHeader().getAppName() != null) ? getHeader().getAppName().contains("TensorFlow") : false;
    }

    // The optimized path applies to MLP/RBF when input variables were resolved or the header's
    // application name contains "TensorFlow".
    this.isOptimizedNNScoring = ((this.updatedNeuralInputsVars != null || isTensorFlow) && (algType == AlgType.MLP || algType == AlgType.RBF));
  }

  private void resetConfMethod() {
    // The onIncrease policy switches confidence to the top-two difference method; any other policy
    // keeps the method the model was built with.
    if (settings.getConfidencePolicy() == ConfidencePolicy.onIncrease) {
      confMethod = ConfMethod.DIFFENCE;
    }
  }

  @Override
  public ModelType getType() {
    return ModelType.NeuralNetwork;
  }

  /**
   * Any algorithm type other than MLP, RBF or SOM reports "UNKNOWN".
   */
  @Override
  public String getSubType() {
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

  /**
   * NaN removes the model-level fallback, so an RBF hidden neuron without its own or its layer's
   * width throws during scoring.
   */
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
    return algType;
  }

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
   * somAlgProc divides by this value, so a SOM model needs it set to a non-zero column count.
   */
  public void setYd(int yd) {
    this.yd = yd;
  }

  /**
   * Order must match the neural inputs; processInputVar and createOutputValues pair them by
   * position.
   */
  public void setNeuralInputsVars(List<TransformVar> neuralInputsVars) {
    this.neuralInputsVars = neuralInputsVars;
  }

  /**
   * Keys are predictor names; the list order defines the category index used for one-hot slots.
   */
  public void setVarValues(Map<String, List<Double>> varValues) {
    this.varValues = varValues;
  }

  
}
