/*
 * Holds the configuration for one lifetime data-processing run. It covers the component and
 * algorithm choice, how missing group or strata values and conflicting status or interval records
 * are treated, which record positions hold each field role, binning, and size caps on times and
 * intervals. Each value gets its default where the field is declared and changes only through a
 * plain setter; no method checks or adjusts what it is given. The accessors at the end answer
 * recurrent-data questions by reading fields already held here, or a constant.
 */
package com.qualara.ac.aclifetime.dp.settings;

import com.qualara.ac.aclifetime.dp.binning.Binning;
import com.qualara.ac.aclifetime.dp.enums.AlgorithmType;
import com.qualara.ac.aclifetime.dp.enums.ComponentType;
import com.qualara.ac.aclifetime.dp.enums.IntervalTreatment;
import com.qualara.ac.aclifetime.dp.enums.MissingTreatment;
import com.qualara.ac.aclifetime.dp.enums.RecurrentSepCases;
import com.qualara.ac.aclifetime.dp.enums.StatusTreatment;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.aclifetime.dp.status.DefinedStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DPSettings {
    private ComponentType componentType = ComponentType.NPDF;
    private AlgorithmType algorithmType = AlgorithmType.AUTO;
    /**
     * Starts at StatusType.None, so code reading it before setDefaultType runs gets that value and
     * never null.
     */
    private StatusType defaultType = StatusType.None;

    // Missing settings
    private MissingTreatment groupMissingTreatment = MissingTreatment.DISCARD;
    /**
     * Group and strata missing values are set apart so each can be discarded or handled
     * differently; both start as DISCARD, which matches the defaults declared for
     * groupMissingTreatment and strataMissingTreatment in SupportedParameters.
     */
    private MissingTreatment strataMissingTreatment = MissingTreatment.DISCARD;

    // Process Specifications
    private StatusTreatment statusTreatment = StatusTreatment.DISCARDCONFLICTRECORD;
    /**
     * getIntervalTreatment and getIntervalConflictTreatment both read this one field, so
     * setIntervalTreatment changes the answer of both.
     */
    private IntervalTreatment intervalTreatment = IntervalTreatment.DISCARDCONFLICTRECORD;
    /**
     * Null until setDefinedStatus runs, so any reader must handle the null case.
     */
    private DefinedStatus definedStatus = null;
    /**
     * Every single-field index from here down starts at -1 until its setter runs, so code reading
     * them must cope with -1 as well as a real position.
     */
    private int beginFieldIndex = -1;
    private int endFieldIndex = -1;
    private int statusFieldIndex = -1;
    private int frequencyFieldIndex = -1;
    /**
     * Null until setBinning runs; the cut-point count below is held apart from it and has its own
     * default.
     */
    private Binning binning = null;
    /**
     * Default 20 matches the numCutpoints default declared in SupportedParameters.
     */
    private int nCutPointBinning = 20;
    private int truncationFieldIndex = -1;
    private int subjectFieldIndex = -1;
    private int intervalFieldIndex = -1;
    /**
     * Group and strata indexes start as null rather than empty arrays, so a caller must test for
     * null before looping over them.
     */
    private int[] groupFieldIndexes = null;
    private int[] strataFieldIndexes = null;

    /**
     * Unlike the arrays above, these lists start empty and non-null, though a setter may later
     * swap in any list, null included.
     */
    private List<Integer> covariatFieldIndexes = new ArrayList<Integer>();
    private List<Integer> factorFieldIndexes = new ArrayList<Integer>();
    private List<Integer> factorCatsNum = new ArrayList<Integer>();

    /**
     * Null until setPredictorFieldIndexes runs, like the group and strata arrays.
     */
    private int[] predictorFieldIndexes = null;

    /**
     * Read and written through getMaxNumObservations and setMaxNumObservations, whose names differ
     * from this field.
     */
    private int maxNumObservedTimes = 10000;
    private int maxNumFailureTimes = 1000;
    private int maxNumDistinctIntervals = 10000;
    private int maxNumTurnbullIntervals = 1000;
    /**
     * Also returned by getMaxNumFailureTimePoints, so both getters report one value, 100000 until
     * changed.
     */
    private int maxRecurrentTimePoints = 100000;
    /**
     * Read through getIsRLTAFTModel and false until setIsRLTAFTModel runs.
     */
    private boolean isRLTAFTModel = false;

    /*
        This value determines how the status is treated.
        TRUE: status treated as string
        false: numerical value.
     */
    private boolean stringCatStatus = false;

    /**
     * Starts as an empty map; the getter hands out this map object itself, so entries a caller
     * adds land in the settings.
     */
    private HashMap<String, String> fieldsIndexMap = new HashMap<String, String>();
    private List<String> customerFieldsList = new ArrayList<String>();

    public MissingTreatment getStrataMissingTreatment() {
        return strataMissingTreatment;
    }

    public void setStrataMissingTreatment(MissingTreatment strataMissingTreatment) {
        this.strataMissingTreatment = strataMissingTreatment;
    }

    public MissingTreatment getGroupMissingTreatment() {
        return groupMissingTreatment;
    }

    public void setGroupMissingTreatment(MissingTreatment groupMissingTreatment) {
        this.groupMissingTreatment = groupMissingTreatment;
    }

    public StatusTreatment getStatusTreatment() {
        return statusTreatment;
    }

    public void setStatusTreatment(StatusTreatment statustreatment) {
        this.statusTreatment = statustreatment;
    }

    public DefinedStatus getDefinedStatus() {
        return definedStatus;
    }

    public void setDefinedStatus(DefinedStatus definedStatus) {
        this.definedStatus = definedStatus;
    }

    public StatusType getDefaultType() {
        return defaultType;
    }

    public void setDefaultType(StatusType defaultType) {
        this.defaultType = defaultType;
    }

    /**
     * Returns maxNumObservedTimes, which is 10000 until setMaxNumObservations runs.
     */
    public int getMaxNumObservations() {
        return maxNumObservedTimes;
    }

    public void setMaxNumObservations(int maxNumObservations) {
        this.maxNumObservedTimes = maxNumObservations;
    }

    public int getMaxNumFailureTimes() {
        return maxNumFailureTimes;
    }

    public void setMaxNumFailureTimes(int maxNumFailureTimes) {
        this.maxNumFailureTimes = maxNumFailureTimes;
    }

    public int getMaxRecurrentTimePoints() {
        return maxRecurrentTimePoints;
    }

    public void setMaxRecurrentTimePoints(int maxRecurrentTimePoints) {
        this.maxRecurrentTimePoints = maxRecurrentTimePoints;
    }

    public int getMaxNumDistinctIntervals() {
        return maxNumDistinctIntervals;
    }

    public void setMaxNumDistinctIntervals(
            int maxNumDistinctIntervals) {
        this.maxNumDistinctIntervals = maxNumDistinctIntervals;
    }

    public int getMaxNumTurnbullIntervals() {
        return maxNumTurnbullIntervals;
    }

    public void setMaxNumTurnbullIntervals(
            int maxNumTurnbullIntervals) {
        this.maxNumTurnbullIntervals = maxNumTurnbullIntervals;
    }

    public int getBeginFieldIndex() {
        return beginFieldIndex;
    }

    public void setBeginFieldIndex(int beginFieldIndex) {
        this.beginFieldIndex = beginFieldIndex;
    }

    public int getEndFieldIndex() {
        return endFieldIndex;
    }

    public void setEndFieldIndex(int endFieldIndex) {
        this.endFieldIndex = endFieldIndex;
    }

    public int getStatusFieldIndex() {
        return statusFieldIndex;
    }

    public void setStatusFieldIndex(int statusFieldIndex) {
        this.statusFieldIndex = statusFieldIndex;
    }

    public int getFrequencyFieldIndex() {
        return frequencyFieldIndex;
    }

    public void setFrequencyFieldIndex(int frequencyFieldIndex) {
        this.frequencyFieldIndex = frequencyFieldIndex;
    }

    public Binning getBinning() {
        return binning;
    }

    public void setBinning(Binning binning) {
        this.binning = binning;
    }

    public int getNumCutPointBinning() {
        return nCutPointBinning;
    }

    public void setNumCutPointBinning(int nCutPointBinning) {
        this.nCutPointBinning = nCutPointBinning;
    }

    public int getTruncationFieldIndex() {
        return truncationFieldIndex;
    }

    public void setTruncationFieldIndex(int optionTruncationField) {
        this.truncationFieldIndex = optionTruncationField;
    }

    public int getSubjectFieldIndex() {
        return subjectFieldIndex;
    }

    public void setSubjectFieldIndex(int optionSubjectField) {
        this.subjectFieldIndex = optionSubjectField;
    }

    public int getIntervalFieldIndex() {
        return intervalFieldIndex;
    }

    public void setIntervalFieldIndex(int optionIntervalField) {
        this.intervalFieldIndex = optionIntervalField;
    }

    /**
     * Returns the stored array itself, or null when no groups were set; changes a caller makes to
     * its elements show up here.
     */
    public int[] getGroupFieldIndexes() {
        return groupFieldIndexes;
    }

    /**
     * Keeps the given array reference without copying, so the caller and the settings share one
     * array afterward.
     */
    public void setGroupFieldIndexes(int[] optionGroupFields) {
        this.groupFieldIndexes = optionGroupFields;
    }

    public int[] getStrataFieldIndexes() {
        return strataFieldIndexes;
    }

    public void setStrataFieldIndexes(int[] strataFieldIndexes) {
        this.strataFieldIndexes = strataFieldIndexes;
    }

    public int[] getPredictorFieldIndexes() {
        return predictorFieldIndexes;
    }

    public void setPredictorFieldIndexes(int[] predictorFieldIndexes) {
        this.predictorFieldIndexes = predictorFieldIndexes;
    }

    public ComponentType getComponentType() {
        return componentType;
    }

    public void setComponentType(ComponentType componentType) {
        this.componentType = componentType;
    }

    public AlgorithmType getAlgorithmType() {
        return algorithmType;
    }

    public void setAlgorithmType(AlgorithmType algorithmType) {
        this.algorithmType = algorithmType;
    }

    public boolean isStringCatStatus() {
        return stringCatStatus;
    }

    public void setStringCatStatus(boolean stringCatStatus) {
        this.stringCatStatus = stringCatStatus;
    }

    public IntervalTreatment getIntervalTreatment() {
        return intervalTreatment;
    }

    public void setIntervalTreatment(IntervalTreatment intervalTreatment) {
        this.intervalTreatment = intervalTreatment;
    }

    public HashMap<String, String> getFieldsIndexMap() {
        return fieldsIndexMap;
    }

    /**
     * Stores the given map as the settings' own, so later changes the caller makes to that map are
     * seen here.
     */
    public void setFieldsIndexMap(HashMap<String, String> allFieldsIndex) {
        this.fieldsIndexMap = allFieldsIndex;
    }

    public List<String> getCustomerFieldsList() {
        return customerFieldsList;
    }

    /**
     * Like the other list setters, this keeps the reference it is given rather than copying it.
     */
    public void setCustomerFieldsList(List<String> customerFieldsList) {
        this.customerFieldsList = customerFieldsList;
    }

    public List<Integer> getCovariatFieldIndexes() {
        return covariatFieldIndexes;
    }

    public void setCovariatFieldIndexes(List<Integer> covariatFieldIndexes) {
        this.covariatFieldIndexes = covariatFieldIndexes;
    }

    public List<Integer> getFactorFieldIndexes() {
        return factorFieldIndexes;
    }

    public void setFactorFieldIndexes(List<Integer> factorFieldIndexes) {
        this.factorFieldIndexes = factorFieldIndexes;
    }

    public List<Integer> getFactorCatsNum() {
        return factorCatsNum;
    }

    public void setFactorCatsNum(List<Integer> factorCatsNum) {
        this.factorCatsNum = factorCatsNum;
    }

    /**
     * The treatment of conflicting intervals within one recurrent subject; the same setting as
     * getIntervalTreatment.
     */
    public IntervalTreatment getIntervalConflictTreatment() {
        return intervalTreatment;
    }

    /**
     * The most records one recurrent subject may have, the maxRecurrentTimePoints setting.
     */
    public int getMaxNumFailureTimePoints() {
        return maxRecurrentTimePoints;
    }

    /**
     * Whether the records within one recurrent subject are separate records; they never are here.
     */
    public RecurrentSepCases getTypeofSepRecordsWithinRLTSub() {
        // A constant, so no setter on this class can change this answer.
        return RecurrentSepCases.FALSE;
    }

    /**
     * Whether recurrent data is fitted by the AFT model with subjects (isAftWithSubject).
     */
    public boolean getIsRLTAFTModel() {
        return isRLTAFTModel;
    }

    public void setIsRLTAFTModel(boolean isRLTAFTModel) {
        this.isRLTAFTModel = isRLTAFTModel;
    }
}
