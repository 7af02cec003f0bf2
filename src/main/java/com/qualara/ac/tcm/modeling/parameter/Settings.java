package com.qualara.ac.tcm.modeling.parameter;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.actimeseries.meta.FieldID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Settings related to algorithm, such as max lag and max number of predictors.
 */
public class Settings {
    public String copyright() {
        return "Copyright Sample Vendor 2011";
    }

    // field information, such as whether a field is a target or a predictor
    private List<ComplexField> complexFieldList = null;

    // max number of predictors for each target
    private int maxNumberOfPredictor = 20;

    /**
     * The one-argument setMaxNumberOfPredictor always sets this back to true; only the
     * two-argument form can make it false.
     */
    private boolean useDefaultValueOfMaxNumberOfPredictor = true;

    /**
     * -1 means no lag has been set yet. maxLagSource stays null unless the two-argument setMaxLag
     * supplies it.
     */
    private int maxLag = -1;
    private String maxLagSource = null;

    // stopping threshold
    private double epsilon = -1.0d;

    // fixed stopping threshold for coefficient of variation
    private double epsilon2 = -1.0d;

    /**
     * Same default as the confidenceLevel parameter in SupportedParameter.
     */
    private double confidenceLevel = 0.95d;

    // Is the data encoded in the TSDP output.
    private boolean isDataEncoded = false;

    // If the data is encoded, then set the value after encoding
    private List<Integer> dimFieldIndexList = null;
    /**
     * The three indices and the two counts below use -1 to mean not set.
     */
    private int metricFieldIndex = -1;
    private int valuesFieldIndex = -1;
    private int numberOfTimePoints = -1;
    private int numberOfTimeSeries = -1;

    /**
     * Starts empty rather than null. setGlobalTargetList replaces the reference, so a null passed
     * there is returned as is.
     */
    private Set<FieldID> globalTargetList = new HashSet<FieldID>();

    // used to indicate the job type
    private JobType jobType = JobType.DataPreparationMR;

    // number of models per job
    private int modelsPerJob = 100;

    // used to identify which portion of the TCMXML is generated; 0 means not a worker
    private int jobID = 0;

    // export or not export the covariance matrix
    private boolean exportCovarianceMatrix = false;

    // whether there is a valid model
    private boolean hasValidModel = false;

    private ACMessageService messageService = null;

    // enable task parallelization or not
    private boolean useTaskParallel = false;

    // is used as task parallel mapper or not
    private boolean isTaskParallelMapper = false;

    /**
     * setup the field list info which is used to get the index of each field
     */
    public void setFieldList(Collection<ComplexField> fieldList) {
        // Copies the collection, so later changes to the caller's collection are not seen here. A
        // null argument throws NullPointerException.
        this.complexFieldList = new ArrayList<ComplexField>(fieldList);
    }

    /**
     * get the field list info which is used to get the index of each field
     */
    public List<ComplexField> getFieldList() {
        // Null until setFieldList is called. This returns the internal list itself, so callers'
        // edits change these settings.
        return this.complexFieldList;
    }

    public int getMaxNumberOfPredictor() {
        return this.maxNumberOfPredictor;
    }

    public boolean isUseDefaultValueOfMaxNumberOfPredictor() {
        return this.useDefaultValueOfMaxNumberOfPredictor;
    }

    public void setMaxNumberOfPredictor(int maxNumberOfPredictor) {
        // The one-argument form always marks the value as the default.
        setMaxNumberOfPredictor(maxNumberOfPredictor, true);
    }

    public void setMaxNumberOfPredictor(int maxNumberOfPredictor, boolean useDefaultValueOfMaxNumberOfPredictor) {
        this.maxNumberOfPredictor = maxNumberOfPredictor;
        this.useDefaultValueOfMaxNumberOfPredictor = useDefaultValueOfMaxNumberOfPredictor;
    }

    public int getMaxLag() {
        return maxLag;
    }

    public String getMaxLagSource() {
        return this.maxLagSource;
    }

    public void setMaxLag(int maxLag) {
        // Clears any earlier source as well as setting the lag.
        setMaxLag(maxLag, null);
    }

    public void setMaxLag(int maxLag, String maxLagSource) {
        this.maxLag = maxLag;
        this.maxLagSource = maxLagSource;
    }

    /**
     * Get epsilon
     */
    public double getEpsilon() {
        return this.epsilon;
    }

    /**
     * Set epsilon
     */
    public void setEpsilon(double epsilon) {
        this.epsilon = epsilon;
    }

    /**
     * Get epsilon2
     */
    public double getEpsilon2() {
        return this.epsilon2;
    }

    /**
     * Set epsilon2
     */
    public void setEpsilon2(double epsilon) {
        this.epsilon2 = epsilon;
    }

    /**
     * @return the confidence level
     */
    public double getConfidenceLevel() {
        return this.confidenceLevel;
    }

    /**
     * Set confidence level, which is used to generate the confidence interval of forecasting value.
     */
    public void setConfidenceLevel(double confidenceLevel) {
        this.confidenceLevel = confidenceLevel;
    }

    public void setJobType(JobType type) {
        this.jobType = type;
    }

    /**
     * @return the job type.
     */
    public JobType getJobType() {
        return this.jobType;
    }

    /**
     * set the number of time points in time series data, used with number of time series
     */
    public void setNumberOfTimePoints(int numberOfTimePoints) {
        this.numberOfTimePoints = numberOfTimePoints;
    }

    /**
     * Get the number of time points in time series data
     */
    public int getNumberOfTimePoints() {
        return this.numberOfTimePoints;
    }

    /**
     * set the number of time series in data
     */
    public void setNumberOfTimeSeries(int numberOfTimeSeries) {
        this.numberOfTimeSeries = numberOfTimeSeries;
    }

    /**
     * Get the number of time series in data
     */
    public int getNumberOfTimeSeries() {
        return this.numberOfTimeSeries;
    }

    /**
     * Get target list
     */
    public Set<FieldID> getGlobalTargetList() {
        return this.globalTargetList;
    }

    /**
     * Set globalTargetList
     */
    public void setGlobalTargetList(Set<FieldID> globalTargetList) {
        this.globalTargetList = globalTargetList;
    }

    /**
     * Get number of models per job
     */
    public int getModelsPerJob() {
        return modelsPerJob;
    }
    /**
     * Set modelsPerJob
     */
    public void setModelsPerJob(int modelsPerJob) {
        this.modelsPerJob = modelsPerJob;
    }

    /**
     * Get the container name of TCMXML stream.
     * @return TCMXML or TCMXML + jobID
     */
    public String getTCMXMLContainerName() {
        // Workers that are not task-parallel mappers get their own container per job. For example,
        // jobID 3 gives "TCMXML3", while jobID 0 or a task-parallel mapper gives "TCMXML".
        String name = "TCMXML";
        if (this.isWorker() && !this.isTaskParallelMapper()) {
            name += this.jobID;
        }

        return name;
    }

    /**
     * set jobID
     */
    public void setJobID(int jobID) {
        this.jobID = jobID;
    }

    /**
     * get jobID
     * @return jobID
     */
    public int getJobID() {
        return jobID;
    }

    /**
     * Check if jobID is valid or not.
     *
     * @return check whether it is a valid worker or not
     */
    public boolean isWorker() {
        // Any non-zero jobID counts as a worker, including negative values.
        return (this.jobID != 0);
    }

    /**
     * @return whether the data is encoded or not.
     */
    public boolean isDataEncoded() {
        return this.isDataEncoded;
    }

    /**
     * set data to be encoded or not.
     */
    public void setDataEncoded(boolean isDataEncoded) {
        this.isDataEncoded = isDataEncoded;
    }

    /**
     * Set the index of Dimension fields and Metric field if the data is fully encoded.
     */
    public void setDimensionMetricFieldIndex(List<Integer> dimFieldList, int metricField) {
        this.metricFieldIndex = metricField;
        // Keeps the caller's list reference; nothing is copied.
        this.dimFieldIndexList = dimFieldList;
    }

    /**
     * @return Dimension field's index
     */
    public List<Integer> getDimFieldIndexList() {
        return this.dimFieldIndexList;
    }

    /**
     * @return Metric field's index
     */
    public int getMetricFieldIndex() {
        return this.metricFieldIndex;
    }

    /**
     * @return the index of Dimension fields and Metric field in an integer array
     */
    public int[] getDimensionMetricFieldIndex() {
        // The metric index is always the last element. With no dimension list the result is just
        // {metricFieldIndex}; with dimensions [2, 5] and metric 7 it is {2, 5, 7}.
        int[] indices = new int[1];
        if (this.dimFieldIndexList != null) {
            int size = this.dimFieldIndexList.size();

            indices = new int[size + 1];
            for (int i = 0; i < size; i++) {
                indices[i] = this.dimFieldIndexList.get(i);
            }
        }

        indices[indices.length - 1] = this.metricFieldIndex;
        return indices;
    }

    /**
     * @return the index of field values.
     */
    public int getValuesFieldIndex() {
        return this.valuesFieldIndex;
    }

    /**
     * Set the index of field values
     */
    public void setValuesFieldIndex(int valuesFieldIndex) {
        this.valuesFieldIndex = valuesFieldIndex;
    }

    /**
     * @return whether to export the covariance matrix or not
     */
    public boolean isExportCovarianceMatrix() {
        return this.exportCovarianceMatrix;
    }

    /**
     * Set exportCovarianceMatrix or not.
     */
    public void setExportCovarianceMatrix(boolean exportCovarianceMatrix) {
        this.exportCovarianceMatrix = exportCovarianceMatrix;
    }

    /**
     * @return message service
     */
    public ACMessageService getMessageService() {
        return this.messageService;
    }

    /**
     * Set the message service.
     */
    public void setMessageService(ACMessageService messageService) {
        this.messageService = messageService;
    }

    /**
     * @return true, if there is a valid model.
     */
    public boolean hasValidModel() {
        return this.hasValidModel;
    }

    /**
     * set hasValidModel which is used to indicate whether at least one model is successfully generated.
     */
    public void setHasValidModel(boolean hasValidModel) {
        this.hasValidModel = hasValidModel;
    }

    /**
     * @return to use task parallel or not.
     */
    public boolean isUseTaskParallel() {
        return useTaskParallel;
    }

    /**
     * set useTaskParallel
     */
    public void setParallelType(boolean useTaskParallel) {
        // Despite its name, this only sets useTaskParallel.
        this.useTaskParallel = useTaskParallel;
    }

    /**
     * @return task parallel mapper or not
     */
    public boolean isTaskParallelMapper() {
        return isTaskParallelMapper;
    }

    /**
     * set task parallel mapper or not
     */
    public void setTaskParallelMapper(boolean isTaskParallelMapper) {
        this.isTaskParallelMapper = isTaskParallelMapper;
    }

    /**
     * get first target index
     */
    public int getFirstTarget() {
        // Workers are numbered from 1, so job 1 starts at target 0. For example, jobID 3 with 100
        // models per job starts at target 200.
        return (jobID - 1) * modelsPerJob;
    }
}
