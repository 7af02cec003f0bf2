package com.qualara.ac.acpmml.model;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acpmml.common.Header;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.output.InputDataModelProducer;
import com.qualara.ac.acpmml.output.OutputDataModelProducer;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.ac.acpmml.transformations.Transformations;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

import java.util.List;

/**
 * Mining Scoring model
 */
public interface ScoreModel extends InputDataModelProducer,
        OutputDataModelProducer {
    /**
     * Get scoring settings
     * @return settings
     */
    ScoreSettings getSettings();

    /**
     * Get PMML version
     * @return version string
     */
    String getVersion();

    /**
     * Get PMML header
     * @return header instance
     */
    Header getHeader();

    /**
     * Get variables
     * @return list of variables
     */
    VarList getVarList();

    /**
     * Get transformation dictionary
     * @return transformations
     */
    Transformations getTransformations();

    /**
     * Get local transformations dictionary
     * @return local transformations
     */
    Transformations getLocalTransformations();

    /**
     * Set local transformations
     * @param trans The local transformations
     */
    void setLocalTransformations(Transformations trans);

    /**
     * Get model type
     * @return model type
     */
    ModelType getType();

    /**
     * Get model sub type
     * @return model sub type
     */
    String getSubType();

    /**
     * Get predictors
     * @return list of predictor variables
     */
    List<Variable> getPredictors();

    /**
     * Set predictors
     * @param preditors
     *            list of predictors
     */
    void setPredictors(List<Variable> preditors);

    /**
     * Add predictor
     * @param predictor
     *            the predictor to add
     */
    void addPredictor(Variable predictor);

    /**
     * Get target variable
     * @return target
     */
    Variable getTarget();

    /**
     * Get all target variables
     * @return list of all target variables
     */
    List<Variable> getTargets();

    /**
     * Add target variable
     * @param target
     *            target to add
     */
    void addTarget(Variable target);

    /**
     * Check whether the model has multiple targets
     * @return boolean indicator
     */
    boolean hasMultiTargets();

    /**
     * Get variable by name
     * @param name
     *            variable name
     * @return variable
     */
    Variable getVar(String name);

    /**
     * Get desired result descriptors
     * @return Collection of result descriptor
     */
    List<ScoreResultDescriptor> getResultDescriptors();

    /**
     * Set result descriptors
     * @param descriptors
     *            Collection of result descriptor
     */
    void setResultDescriptors(List<ScoreResultDescriptor> descriptors);

    /**
     * Get model id
     * @return model id
     */
    String getModelId();

    /**
     * Set model id
     * @param id
     *            the model id String
     */
    void setModelId(String id);

    /**
     * Get model name
     * @return model name
     */
    String getModelName();

    /**
     * Set model name
     * @param name
     *            model name
     */
    void setModelName(String name);

    /**
     * Get mining function name
     * @return functionName
     */
    MiningFunction getFunctionName();

    /**
     * Set functionName
     * @param functionName
     *            functionName
     */
    void setFunctionName(MiningFunction functionName);

    /**
     * Get algorithm name
     * @return algorithm name
     */
    String getAlgorithmName();

    /**
     * Set algorithm name
     * @param algorithmName
     *            algorithm name
     */
    void setAlgorithmName(String algorithmName);

    /**
     * Set up the model, this method must be called after the model has finished
     * loading
     * @return true if finish settings successfully
     */
    boolean finishSetup();

    /**
     * This must be called before the model scores
     * @param varList
     *            the var list of input
     * @return true if finish preScore operation successfully
     */
    boolean preScore(VarList varList);

    /**
     * Check whether the model should output the input data in the score result
     * @param flagOfSetttings
     *            the flag from settings
     * @return boolean indicator whether it's to output the input data
     */
    boolean isOutputInputData(boolean flagOfSetttings);

    /**
     * Score on record
     * @param inputRecord
     *            input data record
     * @param isEncoded
     *            flag indicates whether the input data is encoded
     * @return the scoring result
     */
    Record score(Record inputRecord, boolean isEncoded);

    /**
     * Score a set of records
     * @param inputIterator
     *            iterator of input records
     * @param isEncoded
     *            flag indicates whether the input data is encoded
     * @return iterator of scored record
     */
    RecordIterator score(RecordIterator inputIterator, boolean isEncoded);
}
