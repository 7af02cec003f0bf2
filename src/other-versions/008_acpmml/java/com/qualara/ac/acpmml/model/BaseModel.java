/*
 * Supplies the shared state and default behaviour of scoring models. A nested model takes its
 * settings, version, header, variable list and global transformations from its parent. Predictors
 * and targets are read lazily from the variable list when they were never set, and output is built
 * from the result descriptors. The expected order is loading, then finishSetup, then preScore with
 * the input variables, which gives each predictor and derived field its column index, and then
 * scoring. The iterator form of score calls the per-record form once per input record, and
 * subclasses override that per-record form and getPossibleResultDescriptors.
 */
package com.qualara.ac.acpmml.model;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.common.Header;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.output.OutputUtils;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.ac.acpmml.transformations.Transformations;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Basic scoring model class
 */
public abstract class BaseModel implements ScoreModel {
    /**
     * Null at the top of the nesting; the metadata getters fall back to it whenever their own
     * field is null.
     */
    protected ScoreModel parent; // parent model

    protected ScoreSettings settings; // scoring settings

    protected String version; // PMML version

    protected Header header; // PMML header information

    protected VarList varList; // variable list

    protected Transformations transDict; // global transformations
    protected Transformations localTransDict; // local transformations

    protected String id; // model id
    protected String modelName; // model name
    protected MiningFunction functionName; // mining function
    protected String algorithmName; // algorithm name

    /**
     * Null until setPredictors, addPredictor or the first getPredictors call fills it.
     */
    protected List<Variable> inputVars; // input variables

    /**
     * The first target passed to addTarget, or else the variable list's target; targets holds
     * every one of them.
     */
    protected Variable target; // the primary target
    protected List<Variable> targets; // target variables

    protected List<ScoreResultDescriptor> desiredDescriptors; // desired result
                                                              // type

    /**
     * categories of the target var handled by the inner model if the model is to
     * predict the probability of each category
     */
    protected DataVal[] categories;

    /**
     * Built lazily by getOutputRecord and rebuilt on each setResultDescriptors call.
     */
    protected OutputRecord outputRecord; // the Record instance for creating the
                                         // output

    public String copyright() {
        return "Copyright Example Vendor 2011";
    }

    protected long recordCount = 0;

    // list of [value1, value2] pairs
    protected List<String[]> sameEncodingExtension = null;

    /**
     * Empty constructor
     */
    protected BaseModel() {
    }

    /**
     * Constructor
     * @param parent
     *            parent score model
     */
    protected BaseModel(ScoreModel parent) {
        // The parent's values are copied once here; any that come back null are still looked up
        // through the parent by the getters each time they are read.
        this.parent = parent;

        if (parent != null) {
            this.settings = parent.getSettings();
            this.version = parent.getVersion();
            this.header = parent.getHeader();
            this.varList = parent.getVarList();
            this.transDict = parent.getTransformations();
        }
    }

    public List<String[]> getSameEncodingExtension() {
        return sameEncodingExtension;
    }

    public void setSameEncodingExtension(List<String[]> sameEncodingExtension) {
        this.sameEncodingExtension = sameEncodingExtension;
    }

    @Override
    public ScoreSettings getSettings() {
        // Own value first, then the parent's, which recurses up the chain, so the result is null
        // only when no model in the chain holds one; the four getters below follow the same rule.
        return this.settings != null ? this.settings
                : (this.parent != null ? this.parent.getSettings() : null);
    }

    @Override
    public String getVersion() {
        return this.version != null ? this.version
                : (this.parent != null ? this.parent.getVersion() : null);
    }

    @Override
    public Header getHeader() {
        return this.header != null ? this.header
                : (this.parent != null ? this.parent.getHeader() : null);
    }

    @Override
    public VarList getVarList() {
        return this.varList != null ? this.varList
                : (this.parent != null ? this.parent.getVarList() : null);
    }

    @Override
    public Transformations getTransformations() {
        return this.transDict != null ? this.transDict
                : (this.parent != null ? this.parent.getTransformations()
                        : null);
    }

    @Override
    public Transformations getLocalTransformations() {
        // Unlike the global transformations, local ones are not taken from the parent.
        return this.localTransDict;
    }

    @Override
    public void setLocalTransformations(Transformations trans) {
        this.localTransDict = trans;
    }

    @Override
    public ModelType getType() {
        return ModelType.Unknown;
    }

    @Override
    public String getSubType() {
        return "UNKNOWN";
    }

    @Override
    public List<Variable> getPredictors() {
        // On first read this caches the variable list's inputs, or an empty list when there is no
        // variable list; later reads return the cached list even if varList changes.
        if (this.inputVars == null) {
            if (this.varList != null) {
                this.inputVars = this.varList.getInputs();
            } else {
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
        // Starts a new list only when none is held yet; otherwise it appends to the list currently
        // held.
        if (this.inputVars == null) {
            this.inputVars = new ArrayList<Variable>();
        }

        this.inputVars.add(var);
    }

    @Override
    public Variable getTarget() {
        // Read once from the variable list and cached; a target set by addTarget takes precedence.
        if ((this.target == null) && (this.varList != null)) {
            this.target = this.varList.getTarget();
        }

        return this.target;
    }

    // find target variables from varlist
    @Override
    public List<Variable> getTargets() {
        if ((this.targets == null) && (this.varList != null)) {
            this.targets = this.varList.getTargets();
        }

        return this.targets;
    }

    // add the particular target variable to the internal variable list
    @Override
    public void addTarget(Variable target) {
        // Adding A and then B gives target A and targets [A, B].
        if (this.target == null) {
            this.target = target;
        }

        if (this.targets == null) {
            this.targets = new ArrayList<Variable>();
        }

        this.targets.add(target);
    }

    /**
     * Check whether the model has multiple targets
     * @return boolean indicator
     */
    @Override
    public boolean hasMultiTargets() {
        // Calls getTargets so that a list read lazily from the variable list is counted; one
        // target gives false, two or more give true.
        return (this.getTargets() != null) && (this.getTargets().size() > 1);
    }

    @Override
    public Variable getVar(String name) {
        // Looks in the variable list, then the global transformations, then the local ones, and
        // returns the first match, so a name in the variable list shadows a derived field of the
        // same name. It uses this model's own fields, not the parent-aware getters.
        Variable result = null;

        if (this.varList != null) {
            result = this.varList.getVar(name);
        }

        if ((result == null) && (this.transDict != null)) {
            result = this.transDict.getVar(name);
        }

        if ((result == null) && (this.localTransDict != null)) {
            result = this.localTransDict.getVar(name);
        }

        return result;
    }

    @Override
    public List<ScoreResultDescriptor> getResultDescriptors() {
        // Falls back to getPossibleResultDescriptors; a null result is not cached, so the next
        // call asks again.
        if (this.desiredDescriptors == null) {
            this.desiredDescriptors = this.getPossibleResultDescriptors();
        }

        return this.desiredDescriptors;
    }

    @Override
    public void setResultDescriptors(List<ScoreResultDescriptor> descriptors) {
        this.desiredDescriptors = descriptors;
        // Reads the descriptors back through getResultDescriptors, so passing null builds the
        // output from the possible descriptors instead.
        this.outputRecord = new OutputRecord(OutputUtils.createOutput(this,
                this.getResultDescriptors(), null), this
                .getResultDescriptors());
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
    public void setFunctionName(MiningFunction functionName) {
        this.functionName = functionName;
    }

    @Override
    public String getAlgorithmName() {
        return this.algorithmName;
    }

    @Override
    public void setAlgorithmName(String algorithmName) {
        this.algorithmName = algorithmName;
    }

    @Override
    public boolean finishSetup() {
        boolean result = true;

        // Categories are built only for a categorical target already held in the field, typically
        // set by addTarget.
        if (result && (this.target != null) && (this.target.isCategorical())) {
            this.categories = ScoreUtils.getCategories(this.target);
        }

        if (result) {
            // Calling getOutputRecord here builds the output record during setup rather than on
            // the first score.
            result = this.getOutputRecord() != null;
        }

        return true;
    }

    @Override
    public DataModel getInputDataModel() {
        // Wraps the predictors in a new VarList, so the input data model lists only predictors, in
        // predictor order.
        return VarListHelper.createDataModel(new VarList(this.getPredictors()));
    }

    @Override
    public DataModel getOutputDataModel() {
        return this.getOutputDataModel(null);
    }

    @Override
    public DataModel getOutputDataModel(DataModel inputDataModel) {
        DataModel result = null;

        List<ScoreResultDescriptor> descriptors = this.getResultDescriptors();
        VarList scoreOutputVarList;

        // With no descriptors the output gets no score columns, only the input columns when an
        // input model is given.
        if (descriptors != null) {
            // When an input data model is given, it is converted to a var list so createOutput can
            // see the input fields.
            scoreOutputVarList = OutputUtils.createOutput(this,
                    descriptors,
                    inputDataModel != null ? VarListHelper
                            .createVarList(inputDataModel, null) : null);
        } else {
            scoreOutputVarList = new VarList();
        }

        result = VarListHelper.createDataModel(scoreOutputVarList);

        // append input metadata
        if (inputDataModel != null) {
            // Input columns are merged with the score columns, so the result describes a row that
            // carries both.
            result = ScoreUtils.mergeDataModels(inputDataModel, result);
        }

        return result;
    }

    @Override
    public boolean preScore(VarList inputVarList) {
        // A null input list leaves every value index as it was.
        if (inputVarList != null) {
            // set indicator for prediction
            List<Variable> predictors = this.getPredictors();
            if (predictors != null) {
                for (Variable var : predictors) {
                    String name = var.getName();
                    // A predictor missing from the input keeps whatever value index it had before.
                    int index = inputVarList.indexOf(name);

                    if (index != -1) {
                        var.setValueIndex(index);
                        // The index is set before the check, so a list-typed input field still
                        // ends with its index assigned when the ACException is thrown.
                        if (inputVarList.getVar(index).isList()) {
                            throw new ACException(
                                    ACMessages.METADATA_VAR_NOT_SUPPORT_LIST_FIELD,
                                    new Object[] { name });
                        }
                    }
                }
            }

            // set indicator for transformation
            int pos = (inputVarList != null) ? inputVarList.size() : 0;
            // Derived fields are indexed after the input columns; with 5 input fields, the
            // transformations get 5, 6, 7 and so on. Local transformations are indexed after
            // the global ones.
            if (this.transDict != null) {
                // Only this model's own dictionaries are indexed, so the iteration order of each
                // dictionary fixes which index every derived field receives.
                for (Variable var : this.transDict) {
                    var.setValueIndex(pos++);
                }
            }
            if (this.localTransDict != null) {
                for (Variable var : this.localTransDict) {
                    var.setValueIndex(pos++);
                }
            }
        }

        return true;
    }

    @Override
    public boolean isOutputInputData(boolean flagOfSetttings) {
        // By default the flag from the settings is returned unchanged.
        return flagOfSetttings;
    }

    @Override
    public Record score(Record inputRecord, boolean encoded) {
      return null;
    }

    /**
     * Score a set of records
     * @param isEncoded
     *            flag indicates whether the input data is encoded
     */
    @Override
    public RecordIterator score(final RecordIterator inputIterator,
            final boolean isEncoded) {
        // Each next() scores one input record on demand; hasNext and progress come straight from
        // the source iterator, so nothing is buffered.
        return new RecordIterator() {
            @Override
            public boolean hasNext() {
                return inputIterator.hasNext();
            }

            @Override
            public Record next() {
                // Goes through BaseModel.this so the per-record score of the concrete subclass
                // runs.
                return BaseModel.this.score((Record) inputIterator.next(), isEncoded);
            }

            @Override
            public float getProgress() {
                return inputIterator.getProgress();
            }
        };
    }

    protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
        // Returns no descriptors by default, which leaves getResultDescriptors null.
        return null;
    }

    protected OutputRecord getOutputRecord() {
        // Built from the descriptors that are current at the first call; setResultDescriptors
        // replaces it afterwards.
        if (this.outputRecord == null) {
            this.outputRecord = new OutputRecord(OutputUtils.createOutput(
                    this, this.getResultDescriptors(), null), this
                    .getResultDescriptors());
        }

        return this.outputRecord;
    }

    @Override
    public String toString() {
        return "BaseModel [algorithmName=" + algorithmName + ", categories="
                + Arrays.toString(categories) + ", desiredDescriptors="
                + desiredDescriptors + ", functionName=" + functionName
                + ", header=" + header + ", id=" + id + ", inputVars="
                + inputVars + ", localTransDict=" + localTransDict
                + ", modelName=" + modelName + ", outputRecord=" + outputRecord
                + ", parent=" + parent + ", recourdCount=" + recordCount
                + ", settings=" + settings + ", target=" + target + ", targets="
                + targets + ", transDict=" + transDict + ", varList=" + varList
                + ", version=" + version + "]";
    }
}
