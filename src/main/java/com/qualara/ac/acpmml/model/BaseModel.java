package com.qualara.ac.acpmml.model;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.score.DateTimeType;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.common.BasicScoreResult;
import com.qualara.ac.acpmml.common.Header;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.common.Output;
import com.qualara.ac.acpmml.common.OutputField;
import com.qualara.ac.acpmml.common.ResultFeature;
import com.qualara.ac.acpmml.common.ResultField;
import com.qualara.ac.acpmml.common.ResultFields;
import com.qualara.ac.acpmml.i18n.Messages;
import com.qualara.ac.acpmml.model.bayesnet.ParamLearnMethod;
import com.qualara.ac.acpmml.model.miningmodel.MiningModel;
import com.qualara.ac.acpmml.model.miningmodel.SegmentationMiningModel;
import com.qualara.ac.acpmml.model.miningmodel.MultipleModelMethod;
import com.qualara.ac.acpmml.output.OutputUtils;
import com.qualara.ac.acpmml.record.DateTimeVal;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.ac.acpmml.record.MissingOutlierHandler;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acpmml.record.ScoreRecord;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.ac.acpmml.transformations.TransformVar;
import com.qualara.ac.acpmml.transformations.Transformations;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link BaseModel} is the basic model. All specific models are extended from this model. It is
 * aggregated by all specific models.
 * 
 * @see ScoreModel
 */
public abstract class BaseModel implements ScoreModel {
    protected ScoreModel parent;
    protected ScoreSettings settings;

    protected String version;
    protected Header header;

    protected VarList varList;
    protected Transformations transDict;
    protected Transformations localTransDict;
    protected Transformations parsingTransDict;

    protected String id;
    protected String modelName;
    protected MiningFunction functionName;
    protected String algorithmName;

    protected List<Variable> inputVars;
    protected Variable target;
    protected List<Variable> targets;

    protected List<ScoreResultDescriptor> desiredDescriptors;
    protected DataVal[] categories;

    /** The output record. */
    protected OutputRecord outputRecord;
    /** Processed record count. */
    protected long recordCount = 0;

    /** For missing value and outlier. */
    protected MissingOutlierHandler missingOutlierHandler;

    /** Compute derived variables or not. */
    protected boolean isComputeDerivedVars = true;
    protected List<String[]> sameEncodingExtension = null;
    protected ParamLearnMethod paramLearnMethod = null;
    protected Output output;
    protected Map<Integer, DateTimeType> wrappedFields = null;
    protected ResultFields resultFields = null;
    protected List<Double> importance = null;

    /*
     * State read by the model classes that build their own missing value handler and encoded
     * record for every score call (regression, support vector machine).
     */
    /** The derived predictors, resolved by finishSetup. */
    protected List<TransformVar> derivedVars = null;
    /** Replace missing input values by the missingValueReplacement of their field. */
    protected boolean isHandleMissing = false;
    /** Treat input values outside the field's range by its outlier treatment. */
    protected boolean isHandleOutlier = false;
    /** Count missing factor (categorical) values. */
    protected boolean isHandleFactorMissing = false;
    /** Check input values against the valid values of their field. */
    protected boolean isHandleInvalidValue = false;
    /** The model was written with the vendor extensions of its model element. */
    protected boolean isExtension = false;

    public String copyright() {
        return "Copyright Example Vendor 2011";
    }

    /**
     * Constructor.
     */
    protected BaseModel() {

    }

    /**
     * Constructor.
     * 
     * @param parent
     */
    protected BaseModel(ScoreModel parent) {
        // Shared state is copied from the parent once. A field left null here still resolves
        // through the parent in the getters below.
        this.parent = parent;
        if (parent != null) {
            this.settings = parent.getSettings();
            this.version = parent.getVersion();
            this.header = parent.getHeader();
            this.varList = parent.getVarList();
            this.transDict = parent.getTransformations();

            this.paramLearnMethod = parent.getParamLearnMethod();
        }
    }

    public List<String[]> getSameEncodingExtension() {
        return sameEncodingExtension;
    }

    public void setSameEncodingExtension(List<String[]> sameEncodingExtension) {
        this.sameEncodingExtension = sameEncodingExtension;
    }

    @Override
    public ParamLearnMethod getParamLearnMethod() {
        return this.paramLearnMethod;
    }

    @Override
    public void setParamLearnMethod(ParamLearnMethod paramLearnMethod) {
        this.paramLearnMethod = paramLearnMethod;
    }

    @Override
    public ScoreSettings getSettings() {
        // This model's own value wins. Otherwise the lookup recurses up the parent chain and
        // yields null only when no ancestor has a value.
        return this.settings != null ? this.settings : (this.parent != null ? this.parent
            .getSettings() : null);
    }

    @Override
    public ScoreModel getParent() {
        return this.parent;
    }

    @Override
    public String getVersion() {
        return this.version != null ? this.version : (this.parent != null ? this.parent
            .getVersion() : null);
    }

    @Override
    public Header getHeader() {
        return this.header != null ? this.header : (this.parent != null ? this.parent.getHeader()
            : null);
    }

    @Override
    public VarList getVarList() {
        return this.varList != null ? this.varList : (this.parent != null ? this.parent
            .getVarList() : null);
    }

    @Override
    public Transformations getTransformations() {
        return this.transDict != null ? this.transDict : (this.parent != null ? this.parent
            .getTransformations() : null);
    }

    @Override
    public Transformations getLocalTransformations() {
        return this.localTransDict;
    }

    @Override
    public void setLocalTransformations(Transformations localTransDict) {
        this.localTransDict = localTransDict;
    }

    @Override
    public Transformations getParsingTransformations() {
        return this.parsingTransDict;
    }

    @Override
    public void setParsingTransformations(Transformations parsingTransDict) {
        this.parsingTransDict = parsingTransDict;
    }

    @Override
    public ModelType getType() {
        // Every model class names its own type; a plain BaseModel without a parent is the holder
        // of the PMML header and dictionaries that the top-level model hangs from.
        return this.parent == null ? ModelType.RootModel : ModelType.Unknown;
    }

    @Override
    public String getSubType() {
        return "UNKNOWN";
    }

    @Override
    public List<Variable> getPredictors() {
        // The first result is cached. Later changes to the var list are not seen once inputVars is
        // set. When there is no var list, the cached list is Collections.emptyList(), which
        // rejects add, so addPredictor must not follow it.
        if (this.inputVars == null) {
            if (this.varList != null) {
                this.inputVars = this.varList.getInputs();
            }
            else {
                this.inputVars = Collections.emptyList();
            }
        }
        return this.inputVars;
    }

    @Override
    public void setPredictors(List<Variable> vars) {
        this.inputVars = vars;
    }

    @Override
    public void addPredictor(Variable var) {
        if (this.inputVars == null) {
            this.inputVars = new ArrayList<Variable>();
        }
        this.inputVars.add(var);
    }

    @Override
    public List<TransformVar> getDerivedPredictors() {
        // Derived inputs end up ordered from the farthest ancestor down to this model. For
        // example, grandparent [a], parent [b] and own [c] give [a, b, c], because each ancestor's
        // list is inserted at the head.
        List<TransformVar> result = new ArrayList<TransformVar>();

        if (this.localTransDict != null) {
            result.addAll(this.localTransDict.getDerivedInputs());
        }
        // Add localTransDict from model higher up in the nesting so they can be referenced from
        // lower in the nesting (and render a valid PMML).
        for (ScoreModel parentModel = getParent(); parentModel != null; parentModel = parentModel
            .getParent()) {
            Transformations trans = parentModel.getLocalTransformations();
            if (trans != null) {
                // Transformations in the top or in the nearer are more easy to be referenced, so
                // insert them head.
                result.addAll(0, trans.getDerivedInputs());
            }
        }
        // The fields of the TransformationDictionary can be referenced by every model.
        if (this.transDict != null) {
            result.addAll(0, this.transDict.getDerivedInputs());
        }

        return result;
    }

    @Override
    public List<Variable> getPossiblePredictors() {
        List<Variable> result = new ArrayList<Variable>(getPredictors().size());
        result.addAll(getPredictors());
        result.addAll(getDerivedPredictors());
        return result;
    }

    @Override
    public Variable getTarget() {
        // Resolution order is the cached value, then the var list, then the parent. The first
        // non-null value is kept for later calls.
        if (this.target == null && this.varList != null) {
            this.target = this.varList.getTarget();
        }
        if (this.target == null && this.parent != null) {
            this.target = this.parent.getTarget();
        }
        return this.target;
    }

    @Override
    public List<Variable> getTargets() {
        // Unlike the single target, the target list is not taken from the parent.
        if (this.targets == null && this.varList != null) {
            this.targets = this.varList.getTargets();
        }
        return this.targets;
    }

    @Override
    public void addTarget(Variable target) {
        // The first target added becomes the single target. Later ones only join the list.
        if (this.target == null) {
            this.target = target;
        }
        if (this.targets == null) {
            this.targets = new ArrayList<Variable>();
        }
        this.targets.add(target);
    }

    @Override
    public boolean hasMultiTargets() {
        return getTargets() != null && getTargets().size() > 1;
    }

    @Override
    public Variable getVar(String name) {
        // Search order is the var list, the shared transformation dictionary, the local
        // dictionary, the parsing dictionary, the output, then the ancestors. The first match
        // wins, so a name in the var list shadows the same name anywhere later.
        Variable result = null;

        // Find in the varList.
        if (this.varList != null) {
            result = this.varList.getVar(name);
        }
        // Find in transformation dictionary.
        if (result == null && this.transDict != null) {
            result = this.transDict.getVar(name);
        }
        // Find in local transformation dictionary.
        if (result == null && this.localTransDict != null) {
            result = this.localTransDict.getVar(name);
        }
        // Find in parsing transformation dictionary.
        if (result == null && this.parsingTransDict != null) {
            result = this.parsingTransDict.getVar(name);
        }

        // Find in Output
        if (result == null && null != this.output) {
            result = this.output.getVar(name);
        }

        // Find in parent model.
        if (result == null) {
            // The walk stops before the root model, so the root itself is never searched here.
            // Each ancestor's own getVar already searches that ancestor's parents.
            for (ScoreModel parentModel = getParent(); result == null && parentModel != null
                    && parentModel.getType() != ModelType.RootModel; parentModel = parentModel
                .getParent()) {
                // Find in the parent model itself.
                result = parentModel.getVar(name);
                if (result != null) {
                    return result;
                }
                // Find in local transformation dictionary.
                Transformations trans = parentModel.getLocalTransformations();
                if (trans != null) {
                    result = trans.getVar(name);
                }
                if (result != null) {
                    return result;
                }
                // Find in parsing transformation dictionary.
                trans = parentModel.getParsingTransformations();
                if (trans != null) {
                    result = trans.getVar(name);
                }
            }
        }

        // find in outputs in case of a tree submodel
        // we want to find the outputs( prediction, submodel, AffinityDistrubution), which are
        // stored in the node attribute.
        if (result == null && null != this.output) {
            result = this.output.getVar(name);
        }

        return result;
    }

    @Override
    public List<ScoreResultDescriptor> getResultDescriptors() {
        if (this.desiredDescriptors == null) {
            // The default comes from the output fields if present, otherwise from the result
            // fields. If neither exists it stays null and is recomputed on each call.
            this.desiredDescriptors = addProbabilitiesForParent(getPossibleResultDescriptors());
        }
        return this.desiredDescriptors;
    }

    /**
     * The segment of a mining model that combines its segments' category probabilities (see
     * {@link #needProbabilities()}) reports the probability of every target category, whatever
     * the score settings ask for: the descriptors missing for that are appended.
     */
    private List<ScoreResultDescriptor> addProbabilitiesForParent(List<ScoreResultDescriptor> possible) {
        Variable target = getTarget();
        if (possible == null || this.output != null || this.parent == null || !this.parent.needProbabilities()
                || target == null || !target.isCategorical() || target.getEncoder() == null) {
            return possible;
        }
        List<ScoreResultDescriptor> descriptors = new ArrayList<ScoreResultDescriptor>(possible);
        Encoder encoder = target.getEncoder();
        for (int i = 0; i < encoder.getNumOfCategories(); i++) {
            DataVal category = encoder.decode(i);
            boolean present = false;
            for (ScoreResultDescriptor d : descriptors) {
                if (d.getResultType() == ScoreResultType.Probability && category.equals(d.getCategory())) {
                    present = true;
                    break;
                }
            }
            if (!present) {
                descriptors.add(new ScoreResultDescriptor(ScoreResultType.Probability, target.getName(), target
                        .getStorage(), category));
            }
        }
        return descriptors;
    }

    @Override
    public void setResultDescriptors(List<ScoreResultDescriptor> desiredDescriptors) {
        // The output record is rebuilt at once from the new descriptors. If null was passed, the
        // descriptors used are the computed defaults.
        this.desiredDescriptors = desiredDescriptors;

        // Once resultDescriptors is specifically set, we'll need to refresh output because at this
        // point, the vars are all ready for scoring
        this.outputRecord = new OutputRecord(OutputUtils.createOutput(this, getResultDescriptors(),
            null), getResultDescriptors());
    }

    @Override
    public String getModelId() {
        return this.id;
    }

    @Override
    public void setModelId(String id) {
        this.id = id;
    }

    @Override
    public String getModelName() {
        return this.modelName;
    }

    @Override
    public void setModelName(String name) {
        this.modelName = name;
    }

    @Override
    public MiningFunction getFunctionName() {
        return this.functionName;
    }

    @Override
    public void setFunctionName(MiningFunction function) {
        this.functionName = function;
    }

    @Override
    public String getAlgorithmName() {
        return this.algorithmName;
    }

    @Override
    public void setAlgorithmName(String name) {
        this.algorithmName = name;
    }

    @Override
    public boolean finishSetup() {
        boolean result = true;
        // The parent's target is taken before categories are read, so a nested model with no
        // target of its own still gets the parent's categories.
        if (this.target == null && this.parent != null) {
            // If target is not assigned, try to get it from parent.
            this.target = this.parent.getTarget();
        }
        if (result && this.target != null && this.target.isCategorical()) {
            // Categories are set only for a categorical target. Otherwise they keep their previous
            // value, null by default.
            this.categories = ScoreUtils.getCategories(this.target);
        }
        if (null != this.parent && this.parent instanceof BaseModel) {
            BaseModel parentModel = (BaseModel) this.parent;
            if (null != parentModel.getResultFields()) {
                // The parent's result fields are added to this model's var list so names can
                // resolve through getVar. When this model has no var list of its own, getVarList
                // returns the parent's list and the fields go there. A var list must be reachable,
                // or this throws.
                for (Variable var : parentModel.getResultFields()) {
                    this.getVarList().addVar(var);
                }
            }

        }
        if (null != this.output) {
            // create a score record of the same size of the outputfields.
            int size = output.size();
            ScoreRecord outputFieldsRecord = output.getOutputFieldsRecord();
            // The output-fields record is sized to the number of output fields and created only
            // once. An existing record is kept.
            if (null == outputFieldsRecord) {
                outputFieldsRecord = new ScoreRecord(size);
                output.setOutputFieldsRecord(outputFieldsRecord);
            }
        }

        if (result) {
            // Calling getOutputRecord here builds the output record eagerly from the current
            // result descriptors.
            result = (getOutputRecord() != null);
        }

        // The handler is built last so that it sees the predictors and derived predictors as
        // resolved by the steps above.
        this.missingOutlierHandler = new MissingOutlierHandler(getPredictors(),
            getDerivedPredictors());
        this.derivedVars = getDerivedPredictors();

        return true;
    }

    @Override
    public DataModel getInputDataModel() {
        return VarListHelper.createDataModel(new VarList(getPredictors()));
    }

    @Override
    public DataModel getOutputDataModel() {
        return getOutputDataModel(null);
    }

    @Override
    public DataModel getOutputDataModel(DataModel inputDataModel) {
        DataModel result = null;

        List<ScoreResultDescriptor> descriptors = getResultDescriptors();
        VarList scoreOutputVarList;
        if (descriptors != null) {
            // When an input data model is given, it is converted to a var list and passed along
            // with the descriptors.
            scoreOutputVarList = OutputUtils.createOutput(this, descriptors, inputDataModel != null
                    ? VarListHelper.createVarList(inputDataModel, null) : null);
        }
        else {
            // Treat no result description equal to empty score output list.
            scoreOutputVarList = new VarList();
        }

        // Null descriptors lead to a data model built from an empty var list, not to a null
        // result.
        result = VarListHelper.createDataModel(scoreOutputVarList);

        if (inputDataModel != null) {
            // Merge score output and input data model.
            result = ScoreUtils.mergeDataModels(inputDataModel, result);
        }

        return result;
    }

    @Override
    public boolean preScore(VarList inputVarList) {
        if (inputVarList != null) {
            // Every active field of the mining schema must be in the input data; a derived field
            // is computed and needs no column.
            if (this.inputVars != null) {
                for (Variable var : this.inputVars) {
                    if (!var.isDerived() && inputVarList.indexOf(var.getName()) == -1) {
                        throw new ACException(Messages.VAR_NOT_FOUND_ERROR, var.getName());
                    }
                }
            }

            if (this.varList != null) {
                // Each var gets its column position in the incoming list, or -1 when the name is
                // absent. A matching list field is rejected with an ACException.
                for (Variable var : this.varList) {
                    String name = var.getName();
                    int index = inputVarList.indexOf(name);
                    if (index != -1) {
                        var.setValueIndex(index);
                        if (inputVarList.getVar(index).isList()) {
                            throw new ACException(ACMessages.METADATA_VAR_NOT_SUPPORT_LIST_FIELD,
                                name);
                        }
                    }
                    else {
                        var.setValueIndex(index);
                    }

                    // find datetme/time variables
                    if (DateTimeVal.needConvertToTime(var.getDateTimeType())) {
                        // The map is keyed by the same index, so it lines up with record positions
                        // in score(). An absent date/time var is keyed by -1.
                        if (this.wrappedFields == null) {
                            this.wrappedFields = new HashMap<Integer, DateTimeType>();
                        }
                        this.wrappedFields.put(index, var.getDateTimeType());
                    }

                }
            }

            // Set value indexes of local transformation variables.
            for (ScoreModel theModel = this; theModel != null; theModel = theModel.getParent()) {
                Transformations trans = theModel.getLocalTransformations();
                if (trans != null) {
                    for (Variable var : trans) {
                        String name = var.getName();
                        var.setValueIndex(inputVarList.indexOf(name));
                    }
                }
            }
        }
        return true;
    }

    @Override
    public boolean isOutputInputData(boolean flagOfSetttings) {
        return flagOfSetttings;
    }

    /**
     * Create a sparse score record.This method will set the value of local predictor variable to
     * the output sparse record. The values of variable holding the same index will be setted from
     * the same position of the input sparse record. The transformations will be performed after
     * calling this method.
     * 
     * @param in
     *            The sparse input record.
     * @return The sparse output record.
     */
    private ScoreRecord createScoreRecord(Record in) {
        ScoreRecord out = new ScoreRecord(in.getNumFields());
        for (Variable var : this.inputVars) {
            int index = var.getValueIndex();
            DataVal dataVal = null;
            if (index >= 0 && index < in.getNumFields()) {
                dataVal = in.getField(index);
            }
            out.setField(index, dataVal);
        }
        return out;
    }

    @Override
    public Record score(Record inputRecord, boolean isEncoded) {
        return score(inputRecord, isEncoded, this.missingOutlierHandler);
    }

    /**
     * Prepares a record for scoring with the given missing value and outlier handler instead of
     * the one built by finishSetup.
     * 
     * @param inputRecord the input record
     * @param isEncoded flag indicates whether the input data is encoded
     * @param missingOutlierHandler the handler
     * @return the record with handled values and the derived fields appended
     */
    protected Record score(Record inputRecord, boolean isEncoded, MissingOutlierHandler missingOutlierHandler) {
        // Scoring runs in a fixed order: missing and outlier handling on raw values, then
        // date/time wrapping, then the root's transformations, then local transformations, then
        // the derived-value check. Transformations therefore see values that are already handled
        // and wrapped.
        // A model that skips the base setup has no handler; its values are taken as they are.
        Record result = missingOutlierHandler != null ? missingOutlierHandler.processRawDataValues(inputRecord,
                isEncoded) : inputRecord;
        if (wrappedFields != null) {
            Record handled = result;
            ScoreRecord record = null;
            // When the handler's result equals the input, a new ScoreRecord of the same width is
            // filled, so the caller's record is not written to. Otherwise the handler's record is
            // reused, and it must be a ScoreRecord or the cast throws.
            if (result.equals(inputRecord)) {
                record = new ScoreRecord(inputRecord.getNumFields());
                result = record;
            }
            else {
                record = (ScoreRecord) result;
            }
            for (int i = 0; i < inputRecord.getNumFields(); i++) {
                DataVal value = handled.getField(i);
                DateTimeType type = wrappedFields.get(i);
                if (type != null) {
                    // Only indexes registered in preScore are wrapped with their date/time type.
                    // Every other field is copied as it is.
                    record.setField(i, new DateTimeVal(value, type));
                }
                else {
                    record.setField(i, value);
                }
            }
        }

        if (this.isComputeDerivedVars) {
            // The shared transformation dictionary is applied only by a model whose direct parent
            // is the root model.
            if (parent != null && parent.getType() == ModelType.RootModel) {
                Transformations transformations = parent.getTransformations();
                if (transformations != null) {
                    result = transformations.getValues(result);
                }
            }
            if (this.localTransDict != null) {
                result = this.localTransDict.getValues(result);
            }
            // for derived fields, the result field type is sometimes string, but its value is
            // double.
            // so we need do a check.
            if (missingOutlierHandler != null) {
                result = missingOutlierHandler.processDerivedValues(result, isEncoded);
            }
        }
        return result;
    }

    /**
     * Creates the encoded record of the possible predictors (the predictors followed by the
     * derived predictors) for one score call.
     * 
     * @param missingOutlierHandler the handler that processed the record
     * @return the encoded record
     */
    protected EncodedRecord createEncoder(MissingOutlierHandler missingOutlierHandler) {
        return new EncodedRecord(getPossiblePredictors(), missingOutlierHandler);
    }

    /**
     * Returns the output record with every field set to a null value of its storage, the result
     * of a record that cannot be scored.
     * 
     * @return the output record
     */
    public Record getOutputRecordWihtMissingValue() {
        OutputRecord record = getOutputRecord();
        List<ScoreResultDescriptor> descriptors = record.getResultDescriptors();
        for (int i = 0; i < record.getNumFields(); i++) {
            ScoreResultDescriptor descriptor = descriptors.get(i);
            VariableStorage storage = descriptor.getResultType() == ScoreResultType.PredictedValue
                    || descriptor.getStorage() == null ? descriptor.getTargetStorage() : descriptor.getStorage();
            if (descriptor.getResultType() != ScoreResultType.PredictedValue
                    && descriptor.getResultType() != ScoreResultType.ClusterId
                    && descriptor.getResultType() != ScoreResultType.EntityId) {
                // Confidences, probabilities and errors are real numbers whatever the target is.
                storage = VariableStorage.Real;
            }
            record.setField(i, storage != null ? ScoreUtils.makeNullVal(storage) : RealVal.makeNull());
        }
        return record;
    }

    /**
     * Fills the output record from a score result: the predicted value, confidence, standard
     * error and category probabilities of each target go to the fields whose descriptors ask for
     * them. A probability without a category is the probability of the predicted category.
     * Fields with no value in the result get a null value.
     * 
     * @param inputRecord the scored record (the fields of an Output element are computed on it)
     * @param result the score result
     * @return the output record
     */
    public OutputRecord getScoreRecord(Record inputRecord, BasicScoreResult result) {
        OutputRecord record = getOutputRecord();
        List<ScoreResultDescriptor> descriptors = record.getResultDescriptors();
        Variable defaultTarget = getTarget();
        for (int i = 0; i < record.getNumFields(); i++) {
            ScoreResultDescriptor descriptor = descriptors.get(i);
            String targetName = descriptor.getTarget();
            Variable target = targetName != null ? getVar(targetName) : null;
            if (target instanceof OutputField) {
                // A field of an Output element names the result by its own name; the value is
                // the one of its target field.
                String targetField = ((OutputField) target).getTargetField();
                targetName = targetField != null && !targetField.isEmpty() ? targetField : null;
                target = targetName != null ? getVar(targetName) : null;
            }
            if (target == null) {
                target = defaultTarget;
            }
            if (targetName == null && target != null) {
                targetName = target.getName();
            }
            DataVal predicted = result.getPredictedValueOfTarget(targetName);
            DataVal value = null;
            switch (descriptor.getResultType()) {
                case PredictedValue:
                    value = predicted;
                    break;
                case Confidence:
                    value = realOrNull(result.getPredictedConfidenceOfTarget(targetName));
                    break;
                case StandardError:
                    value = realOrNull(result.getStandardError(targetName));
                    break;
                case Probability: {
                    double[] probabilities = result.getCategoryProbabilityOfTarget(targetName);
                    DataVal category = descriptor.getCategory() != null ? descriptor.getCategory() : predicted;
                    if (probabilities != null && category != null && !category.isNull() && target != null
                            && target.getEncoder() != null) {
                        double code = target.getEncoder().encodeConst(category);
                        if (!Double.isNaN(code) && code >= 0 && code < probabilities.length) {
                            value = realOrNull(probabilities[(int) code]);
                        }
                    }
                    break;
                }
                case Extended:
                    // transformedValue fields of an Output element are computed on the record.
                    if (this.output != null && descriptor.getTag() != null) {
                        Variable field = this.output.getVar(descriptor.getTag());
                        if (field instanceof TransformVar) {
                            value = ((TransformVar) field).getValue(inputRecord);
                        }
                    }
                    break;
                default:
                    break;
            }
            if (value == null) {
                VariableStorage storage = descriptor.getResultType() == ScoreResultType.PredictedValue
                        && target != null ? target.getStorage() : VariableStorage.Real;
                value = ScoreUtils.makeNullVal(storage);
            }
            record.setField(i, value);
        }
        return record;
    }

    private static DataVal realOrNull(double value) {
        return Double.isNaN(value) ? RealVal.makeNull() : new RealVal(value);
    }

    /**
     * @return true when the model was written with the vendor extensions of its model element
     */
    public boolean isExtension() {
        return isExtension;
    }

    public void setExtension(boolean isExtension) {
        this.isExtension = isExtension;
    }

    @Override
    public boolean needProbabilities() {
        // A mining model that combines the category probabilities of its segments reads them from
        // the segments' output records.
        if (this instanceof MiningModel) {
            if (this instanceof SegmentationMiningModel && ((SegmentationMiningModel) this).getSegmentation() == null) {
                return false;
            }
            MultipleModelMethod method = ((MiningModel) this).getMultipleModelMethod();
            return method == MultipleModelMethod.average || method == MultipleModelMethod.weightedAverage
                    || method == MultipleModelMethod.max || method == MultipleModelMethod.median
                    || method == MultipleModelMethod.majorityVote || method == MultipleModelMethod.weightedMajorityVote
                    || method == MultipleModelMethod.weightedMedian;
        }
        return false;
    }

    @Override
    public RecordIterator score(final RecordIterator inputIterator, final boolean isEncoded) {
        // The iterator scores one record on each next() call. hasNext and progress come straight
        // from the input iterator.
        return new RecordIterator() {
            @Override
            public boolean hasNext() {
                return inputIterator.hasNext();
            }

            @Override
            public Record next() {
                return score(inputIterator.next(), isEncoded);
            }

            @Override
            public float getProgress() {
                return inputIterator.getProgress();
            }
        };
    }

    @Override
    public Record getValuesOfDerivedVars(Record record, boolean isEncoded) {
        Record result = record;

        // This applies the ancestors' local transformations, root first. This model's own
        // dictionary is applied after them.
        result = computeValuesOfDerivedVars(getParent(), record, isEncoded);

        Transformations localTransfromations = getLocalTransformations();
        if (localTransfromations != null) {
            result = localTransfromations.getValues(result);
        }

        return result;
    }

    @Override
    public MissingOutlierHandler getMissingOutlierHandler() {
        return this.missingOutlierHandler;
    }

    /**
     * Recursion reaches the top first, so the farthest ancestor's local transformations run first
     * and nearer ones can use their results. A null model returns the record unchanged.
     */
    protected Record computeValuesOfDerivedVars(ScoreModel model, Record record, boolean isEncoded) {
        if (model == null) {
            return record;
        }

        Record result = record;

        ScoreModel parent = model.getParent();
        if (parent != null) {
            result = computeValuesOfDerivedVars(parent, record, isEncoded);
        }

        Transformations transformations = model.getLocalTransformations();
        if (transformations != null) {
            result = transformations.getValues(result);
        }

        return result;
    }

    @Override
    public boolean isComputeDerivedVars() {
        return this.isComputeDerivedVars;
    }

    @Override
    public void setComputeDerivedVars(boolean isComputeDerivedVars) {
        this.isComputeDerivedVars = isComputeDerivedVars;
    }

    /**
     * Gets all the possible result descriptors for each model.
     * 
     * @return the possible result descriptors for the model
     */
    protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
        // Output fields take precedence over result fields. The result is null when neither is
        // set.
        if (null != this.output) {
            return this.getOutputDescriptor();
        }
        else if (null != this.resultFields) {
            return this.getResultFieldDescriptor();
        }

        return null;
    }

    /**
     * @return Returns the outputRecord.
     */
    public OutputRecord getOutputRecord() {
        // Built lazily on first use from the current result descriptors.
        if (outputRecord == null) {
            outputRecord = new OutputRecord(OutputUtils
                .createOutput(this, getResultDescriptors(), null), getResultDescriptors());
        }
        return outputRecord;
    }

    @Override
    public String toString() {
        return "BaseModel [algorithmName=" + algorithmName + ", categories="
                + Arrays.toString(categories) + ", desiredDescriptors=" + desiredDescriptors
                + ", functionName=" + functionName + ", header=" + header + ", id=" + id
                + ", inputVars=" + inputVars + ", localTransDict=" + localTransDict
                + ", modelName=" + modelName + ", outputRecord=" + outputRecord + ", parent="
                + parent + ", recourdCount=" + recordCount + ", settings=" + settings + ", target="
                + target + ", targets=" + targets + ", transDict=" + transDict + ", varList="
                + varList + ", version=" + version + "]";
    }

    protected void makeUpTarget(String expectedTargetName, MeasureLevel level,
                                VariableStorage storage) {
        Variable target = this.getTarget();
        if (null == target) {
            ArrayList<VarList> varListArray = new ArrayList<VarList>();
            VarList vars = this.getVarList();
            if (null != vars) {
                varListArray.add(vars);
            }
            vars = this.getTransformations();
            if (null != vars) {
                varListArray.add(vars);
            }
            vars = this.getLocalTransformations();
            if (null != vars) {
                varListArray.add(vars);
            }
            String targetName = expectedTargetName;
            // If the expected name is already used in the var list or either transformation
            // dictionary, the target is named "Survival" followed by the first free number. For
            // example, an existing "Survival" field gives "Survival1".
            int number = 0;
            boolean done = false;
            while (!done) {
                done = true;
                for (VarList varList : varListArray) {
                    if (null != varList.getVar(targetName)) {
                        number++;
                        targetName = "Survival" + number;
                        done = false;
                        break;
                    }
                }
            }

            target = new Variable(targetName, "Survival", level);
            target.setStorage(storage);
            // No target was set, so addTarget makes this the single target and the first entry of
            // the target list.
            this.addTarget(target);

        }
    }

    @Override
    public Output getOutput() {
        return output;
    }

    @Override
    public void setOutput(Output output) {
        this.output = output;
    }

    /**
     * A feature with no mapping gives Unknown, and callers drop such fields. transformedValue maps
     * to Extended.
     */
    private ScoreResultType ResultFeatureToType(ResultFeature feature) {
        ScoreResultType result = ScoreResultType.Unknown;
        switch (feature) {
            case predictedValue:
                result = ScoreResultType.PredictedValue;
                break;
            case transformedValue:
                result = ScoreResultType.Extended;
                break;
            case probability:
                result = ScoreResultType.Probability;
                break;
            case confidence:
                result = ScoreResultType.Confidence;
                break;
            case recordId:
                result = ScoreResultType.RecordId;
                break;
            case entityAffinity:
                result = ScoreResultType.EntityAffinity;
                break;
            case entityId:
                result = ScoreResultType.EntityId;
                break;
            default:
                break;
        }
        return result;
    }

    public List<ScoreResultDescriptor> getOutputDescriptor() {
        List<ScoreResultDescriptor> descriptors = null;
        if (null != this.output) {
            descriptors = new ArrayList<ScoreResultDescriptor>();
            int size = this.output.size();
            for (int i = 0; i < size; i++) {
                // Every var in the output must be an OutputField, or the cast throws.
                OutputField field = (OutputField) output.getVar(i);
                // Only fields marked as final results become descriptors. The tag is the field
                // name and the extended type is the feature's name.
                if (field.isFinalResult()) {
                    ResultFeature feature = field.getResultFeature();
                    ScoreResultType type = ResultFeatureToType(feature);
                    if (type != ScoreResultType.Unknown) {
                        ScoreResultDescriptor descriptor = new ScoreResultDescriptor(type, field
                            .getName(), field.getStorage());
                        if (field.getValue() != null) {
                            // A probability field about one category.
                            descriptor.setCategory(field.getValue());
                        }
                        descriptor.setExtendedType(feature.toString());
                        descriptor.setTag(field.getName());
                        descriptor.setMearureLevel(field.getMeasureLevel());
                        descriptor.setStorage(field.getStorage());
                        descriptors.add(descriptor);
                    }
                }
            }
        }
        return descriptors;
    }

    protected List<ScoreResultDescriptor> getResultFieldDescriptor() {
        List<ScoreResultDescriptor> descriptors = null;
        if (null != this.resultFields) {
            descriptors = new ArrayList<ScoreResultDescriptor>();
            int size = this.resultFields.size();
            for (int i = 0; i < size; i++) {
                // Unlike output fields, every result field with a mapped feature is used, with no
                // final-result filter.
                ResultField field = (ResultField) this.resultFields.getVar(i);
                ResultFeature feature = field.getResultFeature();
                ScoreResultType type = ResultFeatureToType(feature);
                if (type != ScoreResultType.Unknown) {
                    ScoreResultDescriptor descriptor = new ScoreResultDescriptor(type, field
                        .getName(), field.getStorage());
                    descriptor.setExtendedType(feature.toString());
                    descriptor.setTag(field.getName());
                    descriptor.setMearureLevel(field.getMeasureLevel());
                    descriptor.setStorage(field.getStorage());
                    descriptors.add(descriptor);
                }
            }
        }
        return descriptors;
    }

    public ResultFields getResultFields() {
        return this.resultFields;
    }

    public void setResultFields(ResultFields resultFields) {
        this.resultFields = resultFields;
    }

    @Override
    public List<Double> getImportance() {
        return this.importance;
    }

    @Override
    public void addImportance(double importance) {
        if (this.importance == null) {
            this.importance = new ArrayList<Double>();
        }
        // Values are kept in the order they were added, one per call.
        this.importance.add(importance);

    }

    public DataVal[] getCategories() {
        return categories;
    }
}
