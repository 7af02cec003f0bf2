/*
 * Holds every option of one pattern exploration run as mutable fields with defaults, which a
 * parser fills and the jobs read. Field positions start at -1 for "not set". Each field setter
 * also records whether that field has categories and user missing values. Several derived checks
 * combine these flags: needTimeIntervalDiscretJob decides whether an extra data pass must run, and
 * the event value checks need the value field to be present and continuous. The setters keep the
 * arrays, lists and map they are given, so the caller and this object share one instance.
 */
package com.qualara.ac.ebtspe.setting;

import com.qualara.ac.acbase.tuple.IIPair;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.ebtspe.base.MapReduceJob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All settings of event-based time series pattern exploration, filled by ParameterParser: the
 * fields (by their index in the VarList), how the time intervals between events and the event
 * values are discretized, the pattern search bounds, and the job being run.
 */
public class Setting {
    /**
     * Starts as UNKNOW until a caller sets the job. Nothing in this class derives it from the
     * other fields.
     */
    private MapReduceJob currentJob = MapReduceJob.UNKNOW;
    /**
     * Null until setMessageService is called, so getMessageService returns null before then.
     */
    private ACMessageService messageService = null;

    /**
     * A position of -1 means no field is set. For the event value field, hasEventValueField relies
     * on this.
     */
    private int entityIDVarIdx = -1;
    /**
     * False when the data model listed no categories for the field. needTimeIntervalDiscretJob
     * then asks for a pass to find them.
     */
    private boolean entityIDVarHasCats = false;
    private boolean entityIDVarHasUserMissing = false;
    private int eventTypeVarIdx = -1;
    private boolean eventTypeVarHasCats = false;
    private boolean eventTypeVarHasUserMissing = false;
    private int eventValueVarIdx = -1;
    /**
     * Categorical event values are never cut, so isEventValuePersist and
     * isEventValueUseUserCutPoints both give false while this is true.
     */
    private boolean eventValueVarIsCat = false;
    private boolean eventValueVarHasCats = false;
    private boolean eventValueVarHasUserMissing = false;
    private int eventTimeVarIdx = -1;
    private boolean eventTimeVarHasUserMissing = false;
    private List<String> failureTypeList = null;

    /**
     * PERSIST by default, so isTimeIntervalPersist is true, and needTimeIntervalDiscretJob with
     * it, unless another method is set.
     */
    private DiscretMethod timeIntervalDiscretMethod = DiscretMethod.PERSIST;
    /**
     * Starts as an empty array rather than null.
     */
    private double[] timeIntervalCutPoints = new double[0];
    /**
     * Defaults are 50 initial bins and 1 to 5 states. The setters take any int, so keeping the
     * minimum at most the maximum is up to the caller.
     */
    private int timeIntervalNumberOfInitBins = 50;
    private int timeIntervalMinStateNumber = 1;
    private int timeIntervalMaxStateNumber = 5;
    private TransformMethod timeIntervalTransMethod = TransformMethod.NONE;

    private DiscretMethod eventValueDiscretMethod = DiscretMethod.PERSIST;
    private double[] eventValueCutPoints = new double[0];
    private int eventValueNumberOfInitBins = 50;
    private int eventValueMinStateNumber = 1;
    private int eventValueMaxStateNumber = 5;
    /**
     * These three lists are replaced only together, by the three-list overload of
     * setEventValueNumberOfStateEachType. That overload does not touch the map below.
     */
    private List<String> evetEventType = new ArrayList<String>();
    private List<Integer> evetMinState = new ArrayList<Integer>();
    private List<Integer> evetMaxState = new ArrayList<Integer>();
    /** Least and most states of the values of each event type (by its category index). */
    private Map<Integer, IIPair> eventValueNumberOfStateEachType = new HashMap<Integer, IIPair>();

    /**
     * The time window defaults to negative and positive infinity, which leaves it open on both
     * ends until start or end is set.
     */
    private double minVerticalSupport = 0.6;
    private double startTime = Double.NEGATIVE_INFINITY;
    private double endTime = Double.POSITIVE_INFINITY;
    /**
     * AUTOMATIC by default. Within this class the field is read only through isPatternLevelAuto.
     */
    private PatternLevelMethod patternLevelMethod = PatternLevelMethod.AUTOMATIC;
    private int maxPatternLevel = 5;
    private boolean exportDiscretData = false;

    public MapReduceJob getCurrentJob() {
        return currentJob;
    }

    public void setCurrentJob(MapReduceJob currentJob) {
        this.currentJob = currentJob;
    }

    public ACMessageService getMessageService() {
        return messageService;
    }

    public void setMessageService(ACMessageService messageService) {
        this.messageService = messageService;
    }

    public int getEntityIDVarIdx() {
        return entityIDVarIdx;
    }

    /**
     * Only the sign of the count is kept: numOfCats 0, or any negative count, stores false, and
     * numOfCats 3 stores true.
     */
    public void setEntityIDVarIdx(int idx, int numOfCats, boolean hasUserMissing) {
        entityIDVarIdx = idx;
        entityIDVarHasCats = numOfCats > 0;
        entityIDVarHasUserMissing = hasUserMissing;
    }

    public boolean isEntityIDVarHasUserMissing() {
        return entityIDVarHasUserMissing;
    }

    public int getEventTypeVarIdx() {
        return eventTypeVarIdx;
    }

    /**
     * Like the entity id setter, this keeps only whether numOfCats is above zero.
     */
    public void setEventTypeVarIdx(int idx, int numOfCats, boolean hasUserMissing) {
        eventTypeVarIdx = idx;
        eventTypeVarHasCats = numOfCats > 0;
        eventTypeVarHasUserMissing = hasUserMissing;
    }

    public boolean isEventTypeVarHasCats() {
        return eventTypeVarHasCats;
    }

    public boolean isEventTypeVarHasUserMissing() {
        return eventTypeVarHasUserMissing;
    }

    /**
     * @param idx -1 when there is no event value field
     */
    public void setEventValueVarIdx(int idx, boolean isCat, int numOfCats, boolean hasUserMissing) {
        // With idx -1 the other flags are still stored. hasEventValueField and both event value
        // cut checks then return false whatever those flags are.
        eventValueVarIdx = idx;
        eventValueVarIsCat = isCat;
        eventValueVarHasCats = numOfCats > 0;
        eventValueVarHasUserMissing = hasUserMissing;
    }

    public int getEventValueVarIdx() {
        return eventValueVarIdx;
    }

    public boolean hasEventValueField() {
        // Any negative index counts as no field, not only -1.
        return eventValueVarIdx >= 0;
    }

    public boolean isEventValueVarHasUserMissing() {
        return eventValueVarHasUserMissing;
    }

    public int getEventTimeVarIdx() {
        return eventTimeVarIdx;
    }

    public void setEventTimeVarIdx(int idx, boolean hasUserMissing) {
        eventTimeVarIdx = idx;
        eventTimeVarHasUserMissing = hasUserMissing;
    }

    public boolean isEventTimeVarHasUserMissing() {
        return eventTimeVarHasUserMissing;
    }

    /**
     * The event types whose events patterns end with; null for every type.
     */
    public List<String> getFailureTypeList() {
        return failureTypeList;
    }

    public void setFailureTypeList(List<String> failureTypeList) {
        this.failureTypeList = failureTypeList;
    }

    public void setTimeIntervalDiscretMethod(DiscretMethod method) {
        timeIntervalDiscretMethod = method;
    }

    /** Whether the time intervals are cut by Persist rather than at given cut points. */
    public boolean isTimeIntervalPersist() {
        return timeIntervalDiscretMethod == DiscretMethod.PERSIST;
    }

    /**
     * Whether a pass over the data must run first: to cut the time intervals, or to find the
     * categories of a field the data model gives none for.
     */
    public boolean needTimeIntervalDiscretJob() {
        // True if any one term holds. With given cut points, entity and type fields that have
        // categories, and a continuous value field, all four terms are false and no pass runs.
        // Making the value field categorical without categories turns the last term true. With the
        // default PERSIST the first term alone makes this true.
        return isTimeIntervalPersist() || !entityIDVarHasCats || !eventTypeVarHasCats
                || (eventValueVarIsCat && !eventValueVarHasCats);
    }

    public double[] getTimeIntervalValueCutPoints() {
        return timeIntervalCutPoints;
    }

    public void setTimeIntervalCutPoints(double[] cutPoints) {
        // Stores the caller's array without copying it, so later changes to that array show
        // through getTimeIntervalValueCutPoints.
        timeIntervalCutPoints = cutPoints;
    }

    public int getTimeIntervalNumberOfInitBins() {
        return timeIntervalNumberOfInitBins;
    }

    public void setTimeIntervalNumberOfInitBins(int n) {
        timeIntervalNumberOfInitBins = n;
    }

    public int getTimeIntervalMinStateNumber() {
        return timeIntervalMinStateNumber;
    }

    public void setTimeIntervalMinStateNumber(int n) {
        timeIntervalMinStateNumber = n;
    }

    public int getTimeIntervalMaxStateNumber() {
        return timeIntervalMaxStateNumber;
    }

    public void setTimeIntervalMaxStateNumber(int n) {
        timeIntervalMaxStateNumber = n;
    }

    public TransformMethod getTimeIntervalTransMethod() {
        return timeIntervalTransMethod;
    }

    public void setTimeIntervalTransMethod(TransformMethod method) {
        timeIntervalTransMethod = method;
    }

    public void setEventValueDiscretMethod(DiscretMethod method) {
        eventValueDiscretMethod = method;
    }

    /** Whether continuous event values are cut by Persist, for each event type. */
    public boolean isEventValuePersist() {
        // Needs all three: a value field (index >= 0), values that are not categorical, and
        // PERSIST. Since the method defaults to PERSIST, a continuous value field is cut by
        // Persist unless another method is set.
        return hasEventValueField() && !eventValueVarIsCat && eventValueDiscretMethod == DiscretMethod.PERSIST;
    }

    /** Whether continuous event values are cut at the given cut points. */
    public boolean isEventValueUseUserCutPoints() {
        // This and isEventValuePersist are never both true, because the method cannot equal both
        // constants. Both are false when there is no value field or the values are categorical.
        return hasEventValueField() && !eventValueVarIsCat && eventValueDiscretMethod == DiscretMethod.CUT_POINTS;
    }

    public double[] getEventValueCutPoints() {
        return eventValueCutPoints;
    }

    public void setEventValueCutPoints(double[] cutPoints) {
        // Keeps the caller's array as is, like the time interval cut point setter.
        eventValueCutPoints = cutPoints;
    }

    public int getEventValueNumberOfInitBins() {
        return eventValueNumberOfInitBins;
    }

    public void setEventValueNumberOfInitBins(int n) {
        eventValueNumberOfInitBins = n;
    }

    public int getEventValueMinStateNumber() {
        return eventValueMinStateNumber;
    }

    public void setEventValueMinStateNumber(int n) {
        eventValueMinStateNumber = n;
    }

    public int getEventValueMaxStateNumber() {
        return eventValueMaxStateNumber;
    }

    public void setEventValueMaxStateNumber(int n) {
        eventValueMaxStateNumber = n;
    }

    /** The per event type states as given: the types, their least and their most states. */
    public void setEventValueNumberOfStateEachType(List<String> eventType, List<Integer> minState,
            List<Integer> maxState) {
        // Stores the three list references. The map eventValueNumberOfStateEachType is separate
        // and stays as it was.
        evetEventType = eventType;
        evetMinState = minState;
        evetMaxState = maxState;
    }

    public List<String> getEvetEventType() {
        return evetEventType;
    }

    public List<Integer> getEvetMinState() {
        return evetMinState;
    }

    public List<Integer> getEvetMaxState() {
        return evetMaxState;
    }

    public Map<Integer, IIPair> getEventValueNumberOfStateEachType() {
        return eventValueNumberOfStateEachType;
    }

    public void setEventValueNumberOfStateEachType(Map<Integer, IIPair> numberOfStateEachType) {
        // Replaces the map, which starts empty, with the caller's map itself. Its keys are event
        // type category indexes.
        eventValueNumberOfStateEachType = numberOfStateEachType;
    }

    public double getMinVerticalSupport() {
        return minVerticalSupport;
    }

    public void setMinVerticalSupport(double minVerticalSupport) {
        this.minVerticalSupport = minVerticalSupport;
    }

    public double getStartTime() {
        return startTime;
    }

    public void setStartTime(double startTime) {
        this.startTime = startTime;
    }

    public double getEndTime() {
        return endTime;
    }

    public void setEndTime(double endTime) {
        this.endTime = endTime;
    }

    public void setPatternLeveMethod(PatternLevelMethod method) {
        patternLevelMethod = method;
    }

    public boolean isPatternLevelAuto() {
        return patternLevelMethod == PatternLevelMethod.AUTOMATIC;
    }

    public int getMaxPatternLevel() {
        return maxPatternLevel;
    }

    public void setMaxPatternLevel(int maxPatternLevel) {
        this.maxPatternLevel = maxPatternLevel;
    }

    public boolean isExportDiscretData() {
        return exportDiscretData;
    }

    public void setExportDiscretData(boolean exportDiscretData) {
        this.exportDiscretData = exportDiscretData;
    }
}
