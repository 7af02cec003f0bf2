/*
 * Drives an event-based pattern mining run as a sequence of map-reduce jobs. The constructor
 * parses the parameters into a Setting and picks the first job. getExecutionPlan builds a plan for
 * the current job, and postAnalyze folds the reducers' records into shared state before advancing
 * to the next job. Two JobShareData objects, one for mappers and one for reducers, carry rules,
 * encoders and the pattern forest between jobs; both hold the same VarList, so encoder changes
 * reach both. Jobs run as time-interval discretization, event-value discretization, repeated
 * pattern mining passes, then optional data output, with unneeded steps skipped.
 */
package com.qualara.ac.ebtspe.base;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.BinningEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.ebtspe.algorithm.DiscreteRule;
import com.qualara.ac.ebtspe.algorithm.EBTSLogger;
import com.qualara.ac.ebtspe.algorithm.PatternMining;
import com.qualara.ac.ebtspe.i18n.Messages;
import com.qualara.ac.ebtspe.mr.reducer.ReducerResult;
import com.qualara.ac.ebtspe.mr.reducer.patternmining.PatternMiningResult;
import com.qualara.ac.ebtspe.mr.reducer.timeintervaldiscret.BestTransformation;
import com.qualara.ac.ebtspe.mr.reducer.timeintervaldiscret.TimeDiscretResult;
import com.qualara.ac.ebtspe.mr.reducer.valuediscret.EventValueDiscretResult;
import com.qualara.ac.ebtspe.output.ModelXMLExporter;
import com.qualara.ac.ebtspe.output.OutputStats;
import com.qualara.ac.ebtspe.output.StatXMLExporter;
import com.qualara.ac.ebtspe.setting.ParameterParser;
import com.qualara.ac.ebtspe.setting.Setting;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.math.MissingValue;
import com.qualara.utilities.mimetype.MimeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Controller {
    private static final Logger log = Logger.getLogger(Controller.class);

    private MutableParameters parameters = null;
    private DataModel dataModel = null;
    private DirectorContext context = null;
    private Setting setting = new Setting();
    /**
     * Mirrors setting's current job, since updateJob writes both; postAnalyze uses this field to
     * choose which reducer result parser to apply.
     */
    private MapReduceJob currentJob = MapReduceJob.UNKNOW;
    private VarList varList = null;
    private boolean isFinished = false;
    private List<Integer> maxReducerCapability = new ArrayList<Integer>();
    /**
     * The two objects get different data: only the mapper copy receives the invalid event type
     * list, and only the reducer copy receives the pattern forest.
     */
    private JobShareData jobShareDataMapper = new JobShareData();
    private JobShareData jobShareDataReducer = new JobShareData();
    private PatternMining patternMining = null;
    /**
     * False when event-value rules need not be learned; the value discretization job is then
     * skipped, and the event value encoder's category count serves every event type.
     */
    private boolean needEventValueDiscretJob = true;

    /**
     * Order matters: parse must run before any setting getter is read. updateJob comes last
     * because it may jump straight to pattern mining, which needs the time-interval rule, encoders
     * and share data already in place.
     */
    public Controller(Parameters parameters, DataModel dataModel, DirectorContext context) {
        this.parameters = new MutableParameters(parameters);
        this.dataModel = dataModel;
        this.context = context;
        if (context != null) {
            setting.setMessageService(new ACMessageService(context.getMessageService()));
        }
        varList = VarListHelper.createVarList(dataModel, parameters);
        ParameterParser parameterParser = new ParameterParser(setting, parameters, varList);
        parameterParser.parse();

        needEventValueDiscretJob = setting.isEventValuePersist();
        jobShareDataReducer.setCheckUserMissing(setting);
        jobShareDataMapper.setCheckUserMissing(setting);

        // When the time interval rule is not learned, it is built up front from the user's cut
        // points; otherwise it arrives with the time discretization result.
        if(!setting.isTimeIntervalPersist()) {
            double[] cutPoints = setting.getTimeIntervalValueCutPoints();
            jobShareDataReducer.setTimeIntervlDiscreteRule(new DiscreteRule(cutPoints));
            jobShareDataMapper.setTimeIntervlDiscreteRule(new DiscreteRule(cutPoints));
        }
        jobShareDataReducer.setTimeIntervalTransMethod(setting.getTimeIntervalTransMethod());
        jobShareDataMapper.setTimeIntervalTransMethod(setting.getTimeIntervalTransMethod());

        // User cut points for event values become a binning encoder on the event value variable;
        // getOutputStats later applies the same cut points to every event type.
        if(setting.isEventValueUseUserCutPoints()) {
            Encoder encoder = new BinningEncoder(setting.getEventValueCutPoints());
            updateEventValueVarEncoder(encoder);
        }

        jobShareDataReducer.setVarList(varList);
        jobShareDataMapper.setVarList(varList);
        updateJob();
    }

    public ExecutionPlan getExecutionPlan() {
        // The current job name goes into the parameters under an internal key, so it travels with
        // the parameters handed to ExecPlan.
        parameters.setParameter(Parameter.makeStringParam("__internalCurrentJob", setting.getCurrentJob().toString()));
        log.info("getExecutionPlan_job:" + currentJob);

        return new ExecPlan(parameters, setting, varList, jobShareDataMapper, jobShareDataReducer, maxReducerCapability);
    }

    /**
     * Runs after each job with the reducers' output records. The result is parsed before
     * updateJob, so the new rules are in place for the next job, and the message is reported only
     * after the switch. The data output job yields no result, so nothing is reported for it.
     */
    public void postAnalyze(RecordIterator reducerResultIterator) {
        log.info("postAnalyze_job:" + currentJob);

        ReducerResult result = null;
        if(currentJob.isTimeDiscretJob()) {
            result = parseTimeDiscretResult(reducerResultIterator);
        }
        else if(currentJob.isValueDiscretJob()) {
            result = parseEventValueDiscretResult(reducerResultIterator);
        }
        else if(currentJob.isPatternMiningJob()) {
            result = parsePatternMiningResult(reducerResultIterator);
        }
        else if(currentJob.isDataOutputJob()) {

        }

        updateJob();
        if(result != null) {
            reportMessage(result.getMessage());
        }
    }

    private ReducerResult parseTimeDiscretResult(RecordIterator reducerResultIterator) {
        // Only the first record is read, so at least one must exist and any others are ignored.
        // Each part of the result is applied only when present; a missing part leaves the earlier
        // rule, encoder or transform in place.
        TimeDiscretResult result = ACSerializationUtils.readObject(TimeDiscretResult.class, reducerResultIterator.next());

        DiscreteRule rule = result.getDiscreteRule();
        if(rule != null) {
            jobShareDataReducer.setTimeIntervlDiscreteRule(rule);
            jobShareDataMapper.setTimeIntervlDiscreteRule(rule);
            log.info("--MRJOBINFO-- TimeInterval Dis Number:" + rule.getNumberOfCats());
        }
        Encoder encoder = result.getEntityIDVarEncoder();
        if(encoder != null) {
            updateEntityIDVarEncoder(encoder);
            log.info("--MRJOBINFO-- EntityID Number:" + encoder.getNumOfCategories());
        }
        encoder = result.getEventTypeVarEncoder();
        if(encoder != null) {
            updateEventTypeVarEncoder(encoder);
            log.info("--MRJOBINFO-- EventType Number:" + encoder.getNumOfCategories());
            // Runs after the new event type encoder is installed, so the check reads the updated
            // VarList.
            ParameterParser.checkEventValueNumberOfStateEachType(varList, setting);
        }
        encoder = result.getEventValueVarEncoder();
        if(encoder != null) {
            updateEventValueVarEncoder(encoder);
            log.info("--MRJOBINFO-- EventValue Number:" + encoder.getNumOfCategories());
        }
        BestTransformation transform = result.getBestTransform();
        if(transform != null) {
            jobShareDataReducer.setTimeIntervalTransMethod(transform.getTransMethod());
            jobShareDataMapper.setTimeIntervalTransMethod(transform.getTransMethod());
            log.info("--MRJOBINFO-- BestTransformation:" + transform.getTransMethod().toString());
        }
        return result;
    }

    /**
     * Each reducer sends a partial result; all records are merged into one before validate runs
     * and before the rules are shared.
     */
    private ReducerResult parseEventValueDiscretResult(RecordIterator reducerResultIterator) {
        EventValueDiscretResult result = new EventValueDiscretResult();
        while(reducerResultIterator.hasNext()) {
            EventValueDiscretResult r = ACSerializationUtils.readObject(EventValueDiscretResult.class, reducerResultIterator.next());
            result.merge(r);
        }
        result.validate();
        jobShareDataReducer.setEventValueDiscreteRules(result.getDiscreteRules());
        jobShareDataMapper.setEventValueDiscreteRules(result.getDiscreteRules());
        // The invalid event type list goes only to the mapper-side data.
        jobShareDataMapper.setInvalidEventTypeList(result.getInvalidEventType());
        // Logs how many value categories each event type's rule has; types without a rule stay 0.
        // With three types and rules of 4 and 5 categories for types 0 and 2, the log shows [4, 0,
        // 5].
        if(varList.getVar(setting.getEventTypeVarIdx()).getEncoder() != null && jobShareDataReducer.getEventValueDiscreteRules() != null) {
            int[] num = new int[varList.getVar(setting.getEventTypeVarIdx()).getEncoder().getNumOfCategories()];
            for(int i = 0; i < num.length; i++) {
                DiscreteRule tmpRule = jobShareDataReducer.getEventValueDiscreteRules().get(i);
                if(tmpRule != null) {
                    num[i] = tmpRule.getNumberOfCats();
                }
            }
            log.info("--MRJOBINFO-- EventValue dis Number:" + Arrays.toString(num));
        }
        return result;
    }

    private ReducerResult parsePatternMiningResult(RecordIterator reducerResultIterator) {
        PatternMiningResult result = new PatternMiningResult();
        while(reducerResultIterator.hasNext()) {
            PatternMiningResult r = ACSerializationUtils.readObject(PatternMiningResult.class, reducerResultIterator.next());
            result.merge(r);
        }

        // patternMining is created when the job switches to pattern mining, so it exists whenever
        // this parser runs.
        patternMining.updateMatchedPattern(result.getPatternMatchInfo(), result.getInactiveEntityID());
        return result;
    }

    /**
     * Each call that finds the run finished also writes the final result log again.
     */
    public boolean isFinished() {
        if(isFinished) {
            EBTSLogger.logFinalResult(jobShareDataReducer, patternMining);
        }
        return isFinished;
    }

    /**
     * Counts one time discretization job and one each for data output and value discretization
     * when enabled. It adds one per pattern level, assuming 20 levels when the level is automatic.
     * With export on, value discretization needed and a maximum level of 3, the hint is 1+1+1+3 =
     * 6.
     */
    public int getNumIterationsHint() {
        int n = 1;  //time-discret
        if(setting.isExportDiscretData()) {
            n++;    //data output
        }
        if(needEventValueDiscretJob) {
            n++;    //event-value-discretJob
        }
        if(setting.isPatternLevelAuto()) {
            n += 20;
        }
        else {
            n+= setting.getMaxPatternLevel();
        }
        return n;
    }

    /**
     * Adds the pattern model as PMML-typed XML plus a statistics XML. Without a director context
     * nothing is added, but getOutputStats still runs first and needs patternMining to exist.
     */
    public void export(List<ReadableContainer> outputContainer) {
        OutputStats outputStats = getOutputStats();
        if(context != null) {
            outputContainer.add(XMLHelper.writeXML2Container(
                    context.getContainerService(), new ModelXMLExporter(outputStats), Constant.PATTERN_XML,
                    Constant.PATTERN_XML + ".xml", MimeType.APPLICATION_VND_SPSS_PMML_XML));
            outputContainer.add(XMLHelper.writeStatXML2Container(
                    context.getContainerService(), new StatXMLExporter(dataModel, parameters)));
        }
    }

    /**
     * Advances the job state machine from the job that just ran, as read from setting. Unknown
     * goes to time discretization or straight to value discretization; time goes to value, and
     * value goes to pattern mining. Pattern mining repeats until patternMining reports finished.
     * Data output follows, or the run ends at once when discretized data is not exported; data
     * output ends the run. The new job is written back to setting so the next call starts from it.
     */
    private void updateJob() {
        currentJob = setting.getCurrentJob();
        if(currentJob.isUnknownJob()) {
            if(setting.needTimeIntervalDiscretJob()) {
                currentJob = MapReduceJob.TIME_DISCRET;
            }
            else {
                switchToValueDiscretJob();
            }
        }
        else if(currentJob.isTimeDiscretJob()) {
            switchToValueDiscretJob();
        }
        else if(currentJob.isValueDiscretJob()) {
            switchToPatternMiningJob();
        }
        else if(currentJob.isPatternMiningJob()) {
            if(patternMining.isFinished()) {
                currentJob = MapReduceJob.DATA_OUTPUT;
                if(!setting.isExportDiscretData()) {
                    isFinished = true;
                }
                // Clears the forest from the reducer data, so writeObject no longer writes it for
                // later jobs.
                jobShareDataReducer.setPatternForest(null);
            }
        }
        else if(currentJob.isDataOutputJob()) {
            isFinished = true;
        }

        setting.setCurrentJob(currentJob);
        log.info("current_job:" + currentJob.toString());
    }



    /**
     * Falls through to pattern mining when event-value rules need not be learned, so the value
     * discretization job never runs.
     */
    private void switchToValueDiscretJob() {
        currentJob = MapReduceJob.VALUE_DISCRET;
        if(!needEventValueDiscretJob) {
            switchToPatternMiningJob();
        }
    }

    public MapReduceJob getCurrentJob() {
        return setting.getCurrentJob();
    }

    public JobShareData getJobShareData() {
        return jobShareDataReducer;
    }

    /**
     * With user cut points, each event type gets its own rule built from the same cut points and
     * tagged with its type index. Otherwise the rules learned by the value discretization job are
     * used. Needs patternMining, so it works only once pattern mining has started.
     */
    public OutputStats getOutputStats() {
        OutputStats outputStats = new OutputStats(setting, varList);
        outputStats.setPatternForest(patternMining.getPatternForest());

        outputStats.setTimeDiscreteRule(jobShareDataReducer.getTimeIntervlDiscreteRule());
        if(setting.isEventValueUseUserCutPoints()) {
            double[] cutPoints = setting.getEventValueCutPoints();
            Map<Integer, DiscreteRule> valueDiscreteRules = new HashMap<Integer, DiscreteRule>();
            for(int i = 0; i < getNumberOfCats(setting.getEventTypeVarIdx()); i++) {
                valueDiscreteRules.put(i, new DiscreteRule(cutPoints, i));
            }
            outputStats.setValueDiscreteRules(valueDiscreteRules);
        }
        else {
            outputStats.setValueDiscreteRules(jobShareDataReducer.getEventValueDiscreteRules());
        }
        outputStats.setTransMethod(jobShareDataReducer.getTimeIntervalTransMethod());

        return outputStats;
    }

    /**
     * Needs encoders on the event type and entity ID variables and a time interval rule, because
     * their category counts size the PatternMining. Only the reducer data gets the new pattern
     * forest.
     */
    private void switchToPatternMiningJob() {
        currentJob = MapReduceJob.PATTERN_MINING;
        int eventTypeNumCats = getNumberOfCats(setting.getEventTypeVarIdx());
        boolean hasEventValue = setting.hasEventValueField();
        Map<Integer, Integer> eventTypeEventValueCats = getEventValueCatsOfEventType(eventTypeNumCats, hasEventValue);
        int numberOfEntity = getNumberOfCats(setting.getEntityIDVarIdx());
        int numberOfTimeInteval = jobShareDataReducer.getTimeIntervlDiscreteRule().getNumberOfCats();

        patternMining = new PatternMining(setting, numberOfEntity, numberOfTimeInteval, hasEventValue, eventTypeEventValueCats);
        jobShareDataReducer.setPatternForest(patternMining.getPatternForest());
    }

    private int getNumberOfCats(int varIndex) {
        return varList.getVar(varIndex).getEncoder().getNumOfCategories();
    }

    private void updateEntityIDVarEncoder(Encoder encoder) {
        varList.getVar(setting.getEntityIDVarIdx()).setEncoder(encoder);
    }

    private void updateEventTypeVarEncoder(Encoder encoder) {
        varList.getVar(setting.getEventTypeVarIdx()).setEncoder(encoder);
    }

    private void updateEventValueVarEncoder(Encoder encoder) {
        varList.getVar(setting.getEventValueVarIdx()).setEncoder(encoder);
    }

    private void reportMessage(MessageCollector msg) {
        msg.report(setting.getMessageService());
    }

    /**
     * Maps each event type code to its number of value categories, keeping only failure types, or
     * every type when none is given. Learned rules supply per-type counts. Without that job, every
     * type shares the event value encoder's count; without an event value field, each count is 0.
     * With three types, failure list [1] and no event value, the map is {1=0}.
     */
    private Map<Integer, Integer> getEventValueCatsOfEventType(int eventTypeNumCats, boolean hasEventValue) {
        List<Integer> failureType = getFailureType();
        Map<Integer, Integer> eventTypeEventValueCats = new HashMap<Integer, Integer>();
        if(hasEventValue) {
            if(needEventValueDiscretJob) {
                // Only types that have a learned rule appear here, so a failure type without a
                // rule is left out of the map.
                for(DiscreteRule rule : jobShareDataReducer.getEventValueDiscreteRules().values()) {
                    int et = rule.getTypeOfValue();
                    if(isInFailureType(et, failureType)) {
                        eventTypeEventValueCats.put(et, rule.getNumberOfCats());
                    }
                }
            }
            else {
                int ev = getNumberOfCats(setting.getEventValueVarIdx());
                for(int et = 0; et < eventTypeNumCats; et++) {
                    if(isInFailureType(et, failureType)) {
                        eventTypeEventValueCats.put(et, ev);
                    }
                }
            }
        }
        else {
            for(int et = 0; et < eventTypeNumCats; et++) {
                if(isInFailureType(et, failureType)) {
                    eventTypeEventValueCats.put(et, 0);
                }
            }
        }

        return eventTypeEventValueCats;
    }

    /**
     * Turns the user's failure type strings into event type codes through the event type encoder.
     * Values that encode as missing, and repeats, are skipped with a warning. If a list was given
     * but no value is usable, including an empty list, it throws. A null list gives an empty
     * result, which isInFailureType treats as all types.
     */
    private List<Integer> getFailureType() {
        Encoder encoder = varList.getVar(setting.getEventTypeVarIdx()).getEncoder();
        VariableStorage storage = varList.getVar(setting.getEventTypeVarIdx()).getStorage();
        List<Integer> failureType = new ArrayList<Integer>();
        List<String> failureTypeStr = setting.getFailureTypeList();
        if(failureTypeStr != null) {
            ACMessageService msg = setting.getMessageService();
            for(String f : failureTypeStr) {
                double t = encoder.encodeConst(VarListHelper.toDataVal(f, storage));
                if(!MissingValue.isMissing(t)) {
                    if(!failureType.contains((int)t)) {
                        failureType.add((int)t);
                    }
                    else {
                        Utility.sendWarningMessage(msg, Messages.DUPLICATE_FAILURE_TYPE_VALUE, f);
                    }
                }
                else {
                    Utility.sendWarningMessage(msg, Messages.INVALID_FAILURE_TYPE_VALUE, f);
                }
            }
            if(failureType.size() == 0) {
                throw new ACException(Messages.INVALID_FAILURE_TYPE_LIST);
            }
        }
        return failureType;
    }

    /**
     * An empty list means no filter, so every type counts as a failure type.
     */
    private boolean isInFailureType(int type, List<Integer> failureType) {
        boolean ret = true;
        if(failureType.size() > 0) {
            ret = failureType.contains(type);
        }
        return ret;
    }
}
