/*
 * Runs a multi-pass MapReduce analysis. It optionally discretizes time intervals and event values,
 * then mines event patterns over repeated passes, and can end with a data output pass. The
 * constructor parses the parameters into a Setting and seeds two JobShareData objects, one for the
 * mapper side and one for the reducer side, with the same configuration. It then picks the first
 * job. The caller repeats a loop: getExecutionPlan runs the current job, and postAnalyze parses
 * the reducer records, updates the shared state and advances to the next job, until isFinished
 * returns true. export then writes the pattern model and statistics XML.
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
    private final static Logger log = Logger.getLogger(Controller.class);

    private MutableParameters parameters = null;
    private DataModel dataModel = null;
    private DirectorContext context = null;

    private Setting setting = new Setting();
    /**
     * Starts as UNKNOW so that the first updateJob call, made from the constructor, chooses the
     * first real job.
     */
    private MapReduceJob currentJob = MapReduceJob.UNKNOW;

    private VarList varList = null;

    private boolean isFinished = false;

    /**
     * The same list instance is handed to every ExecPlan, so anything stored in it carries over
     * between iterations.
     */
    private List<Integer> maxReducerCapability = new ArrayList<Integer>();

    /**
     * Values that both sides need are set on both objects in step. The invalid event type list is
     * set only on the mapper copy, and the pattern forest and the min/max flag only on the reducer
     * copy.
     */
    private JobShareData jobShareDataMapper = new JobShareData();
    private JobShareData jobShareDataReducer = new JobShareData();

    private PatternMining patternMining = null;

    /**
     * Copied from setting.isEventValuePersist(). When false, the VALUE_DISCRET pass is skipped and
     * mining starts straight after time discretization.
     */
    private boolean needEventValueDiscretJob = true;
    /**
     * Stays true until the first pattern mining pass has been parsed, so minTime and maxTime come
     * only from that first pass.
     */
    private boolean computeMinMaxTime = true;

    private double minTime = 0;
    private double maxTime = 0;

    /**
     * Creates the controller and prepares the first job.
     * 
     * @param parameters
     *            analysis parameters
     * @param dataModel
     *            the data model
     * @param context
     *            the director context, may be null
     */
    public Controller(Parameters parameters, DataModel dataModel,
            DirectorContext context) {
        // The parameters are wrapped so that getExecutionPlan can add the internal current-job
        // parameter.
        this.parameters = new MutableParameters(parameters);
        this.dataModel = dataModel;
        this.context = context;
        // With a null context no message service is installed, and export writes no containers.
        if (context != null) {
            setting.setMessageService(new ACMessageService(context.getMessageService()));
        }

        varList = VarListHelper.createVarList(dataModel, parameters);

        ParameterParser parameterParser = new ParameterParser(setting,
                parameters, varList);
        // The parse must finish before any setting value below is read, because it is what fills
        // the setting.
        parameterParser.parse();

        needEventValueDiscretJob = setting.isEventValuePersist();

        jobShareDataReducer.setCheckUserMissing(setting);
        jobShareDataMapper.setCheckUserMissing(setting);

        // When time intervals are not persisted, a rule is built at once from the configured cut
        // points. Otherwise the rule is left for parseTimeDiscretResult to supply.
        if (!setting.isTimeIntervalPersist()) {
            double[] cutPoints = setting.getTimeIntervalValueCutPoints();

            jobShareDataReducer
                    .setTimeIntervlDiscreteRule(new DiscreteRule(cutPoints));
            jobShareDataMapper
                    .setTimeIntervlDiscreteRule(new DiscreteRule(cutPoints));
        }

        jobShareDataReducer.setTimeIntervalTransMethod(setting
                .getTimeIntervalTransMethod());
        jobShareDataMapper.setTimeIntervalTransMethod(setting
                .getTimeIntervalTransMethod());

        // User cut points replace the event value variable's encoder with a binning encoder before
        // the varList is shared with both sides.
        if (setting.isEventValueUseUserCutPoints()) {
            Encoder encoder = new BinningEncoder(
                    setting.getEventValueCutPoints());
            updateEventValueVarEncoder(encoder);
        }

        jobShareDataReducer.setVarList(varList);
        jobShareDataMapper.setVarList(varList);

        // currentJob is still UNKNOW here, so this call picks TIME_DISCRET, VALUE_DISCRET or
        // PATTERN_MINING as the first job.
        updateJob(); // initialize first job
     }

    /**
     * Each call builds a new plan that works on the shared JobShareData objects. The current job's
     * name is stored as an internal string parameter so the plan can tell which pass to run.
     */
    public ExecutionPlan getExecutionPlan() {
        parameters
                .setParameter(Parameter.makeStringParam("__internalCurrentJob",
                        setting.getCurrentJob().toString()));

        log.debug("getExecutionPlan_job:" + currentJob);
        return new ExecPlan(parameters, setting, varList, jobShareDataMapper,
                jobShareDataReducer, maxReducerCapability);
    }

    /**
     * Parses the records of the job that just ran, then advances the job. Parsing must come first,
     * because updateJob reads state it fills in, such as patternMining.isFinished() and the event
     * value rules.
     */
    public void postAnalyze(RecordIterator reducerResultIterator) {
        log.debug("postAnalyze_job:" + currentJob);
        ReducerResult result = null;

        if (currentJob.isTimeDiscretJob()) {
            result = parseTimeDiscretResult(reducerResultIterator);
        } else if (currentJob.isValueDiscretJob()) {
            result = parseEventValueDiscretResult(reducerResultIterator);
        } else if (currentJob.isPatternMiningJob()) {
            result = parsePatternMiningResult(reducerResultIterator);
        } else if (currentJob.isDataOutputJob()) {
            // the data output job has no result to parse
        }

        updateJob();

        // result stays null after the data output job, so no messages are reported then.
        if (result != null) {
            reportMessage(result.getMessage());
        }
    }

    private ReducerResult parseTimeDiscretResult(
            RecordIterator reducerResultIterator) {
        // Only the first record is read; this pass is expected to yield one combined result.
        TimeDiscretResult result = ACSerializationUtils.readObject(
                TimeDiscretResult.class, reducerResultIterator.next());

        DiscreteRule rule = result.getDiscreteRule();
        // Each part of the result is optional. A null part leaves the value set in the constructor
        // or by an earlier pass.
        if (rule != null) {
            jobShareDataReducer.setTimeIntervlDiscreteRule(rule);
            jobShareDataMapper.setTimeIntervlDiscreteRule(rule);
            log.debug("--MRJOBINFO-- TimeInterval Dis Number:"
                    + rule.getNumberOfCats());
        }

        Encoder encoder = result.getEntityIDVarEncoder();
        if (encoder != null) {
            updateEntityIDVarEncoder(encoder);
            log.debug("--MRJOBINFO-- EntityID Number:"
                    + encoder.getNumOfCategories());
        }

        encoder = result.getEventTypeVarEncoder();
        if (encoder != null) {
            updateEventTypeVarEncoder(encoder);
            log.debug("--MRJOBINFO-- EventType Number:"
                    + encoder.getNumOfCategories());

            // The check runs here because the event type categories are known only once this
            // encoder is installed.
            ParameterParser.checkEventValueNumberOfStateEachType(varList,
                    setting);
        }

        encoder = result.getEventValueVarEncoder();
        if (encoder != null) {
            updateEventValueVarEncoder(encoder);
            log.debug("--MRJOBINFO-- EventValue Number:"
                    + encoder.getNumOfCategories());
        }

        // The best transformation found by the pass overrides the method taken from the setting in
        // the constructor.
        BestTransformation transform = result.getBestTransform();
        if (transform != null) {
            jobShareDataReducer.setTimeIntervalTransMethod(transform
                    .getTransMethod());
            jobShareDataMapper.setTimeIntervalTransMethod(transform
                    .getTransMethod());
            log.debug("--MRJOBINFO-- BestTransformation:"
                    + transform.getTransMethod().toString());
        }

        return result;
    }

    private ReducerResult parseEventValueDiscretResult(
            RecordIterator reducerResultIterator) {
        // Results from every reducer record are merged into one, and validate runs only on the
        // merged whole.
        EventValueDiscretResult result = new EventValueDiscretResult();
        while (reducerResultIterator.hasNext()) {
            EventValueDiscretResult r = ACSerializationUtils.readObject(
                    EventValueDiscretResult.class, reducerResultIterator.next());
            result.merge(r);
        }

        result.validate();
        jobShareDataReducer.setEventValueDiscreteRules(result
                .getDiscreteRules());
        jobShareDataMapper.setEventValueDiscreteRules(result.getDiscreteRules());
        jobShareDataMapper.setInvalidEventTypeList(result.getInvalidEventType());

        // The debug output gives the category count per event type code, and codes without a rule
        // stay 0. For example, with 3 event types and rules only for 0 and 2 with 4 and 5
        // categories, it logs [4, 0, 5].
        if (varList.getVar(setting.getEventTypeVarIdx()).getEncoder() != null
                && jobShareDataReducer.getEventValueDiscreteRules() != null) {
            int[] num = new int[varList.getVar(setting.getEventTypeVarIdx())
                    .getEncoder().getNumOfCategories()];
            for (int i = 0; i < num.length; i++) {
                DiscreteRule tmpRule = jobShareDataReducer
                        .getEventValueDiscreteRules().get(i);
                if (tmpRule != null) {
                    num[i] = tmpRule.getNumberOfCats();
                }
            }

            log.debug("--MRJOBINFO-- EventValue dis Number:"
                    + Arrays.toString(num));
        }

        return result;
    }

    private ReducerResult parsePatternMiningResult(
            RecordIterator reducerResultIterator) {

        PatternMiningResult result = new PatternMiningResult();

        while (reducerResultIterator.hasNext()) {

            PatternMiningResult r = ACSerializationUtils.readObject(
                    PatternMiningResult.class, reducerResultIterator.next());
            result.merge(r);
        }

        // patternMining was created by switchToPatternMiningJob before the first mining plan ran.
        // The matched patterns recorded here decide whether mining is finished in the next
        // updateJob.
        patternMining.updateMatchedPattern(result.getPatternMatchInfo(),
                result.getInactiveEntityID());

        // Only the first mining pass records the time range, because updateJob clears the flag
        // after it.
        if (computeMinMaxTime) {
            minTime = result.getMinTime();
            maxTime = result.getMaxTime();
        }

        return result;
    }

    /**
     * While finished, every call logs the final result again.
     */
    public boolean isFinished() {
        if (isFinished) {
            EBTSLogger.logFinalResult(jobShareDataReducer, patternMining);
        }
        return isFinished;
    }

    /**
     * The estimate is one pass, plus one each for data export and value discretization, plus 20
     * when the pattern level is automatic or else the maximum level. For example, export on, value
     * discretization needed and a maximum level of 3 gives 1+1+1+3 = 6.
     */
    public int getNumIterationsHint() {
        int n = 1;
        if (setting.isExportDiscretData()) {
            n++;
        }
        if (needEventValueDiscretJob) {
            n++;
        }
        if (setting.isPatternLevelAuto()) {
            n += 20;
        } else {
            n += setting.getMaxPatternLevel();
        }

        return n;
    }

    public void export(List<ReadableContainer> outputContainer) {
        // getOutputStats dereferences patternMining, so export is only valid after the mining job
        // has been set up.
        OutputStats outputStats = getOutputStats();
        if (context != null) {
            // Create pattern model XML file
    
            outputContainer.add(XMLHelper
            .writeXML2Container(context.getContainerService(),
            new ModelXMLExporter(outputStats),
            "PatternXML", "PatternXML.xml",
            MimeType.APPLICATION_VND_SPSS_PMML_XML));
    
            // Create statistics XML file
            outputContainer.add(XMLHelper.writeStatXML2Container(context
                    .getContainerService(), new StatXMLExporter(dataModel,
                    parameters, outputStats)));
        }
    }

    /**
     * Reads the job that just ran from the setting, chooses the next one and writes it back. The
     * order is UNKNOW, then TIME_DISCRET if needed, then VALUE_DISCRET if needed, then
     * PATTERN_MINING repeated while mining is unfinished, then DATA_OUTPUT if discretized data is
     * exported. When neither branch changes currentJob, the same job runs again.
     */
    private void updateJob() {
        currentJob = setting.getCurrentJob();

        // The flag is pushed before branching, so the first mining plan still computes the time
        // range.
        jobShareDataReducer.setComputeMinMaxTime(computeMinMaxTime);

        if (currentJob.isUnknownJob()) {
            if (setting.needTimeIntervalDiscretJob()) {
                currentJob = MapReduceJob.TIME_DISCRET;
            } else {
                switchToValueDiscretJob();
            }
        } else if (currentJob.isTimeDiscretJob()) {
            switchToValueDiscretJob();
        } else if (currentJob.isValueDiscretJob()) {
            switchToPatternMiningJob();
        } else if (currentJob.isPatternMiningJob()) {
            computeMinMaxTime = false;
            jobShareDataReducer.setComputeMinMaxTime(computeMinMaxTime);

            // With export off, the controller finishes here while currentJob still becomes
            // DATA_OUTPUT. The reducer-side pattern forest is cleared in either case so later
            // plans do not carry it.
            if (patternMining.isFinished()) {
                currentJob = MapReduceJob.DATA_OUTPUT;
                if (!setting.isExportDiscretData()) {
                    isFinished = true;
                }
                jobShareDataReducer.setPatternForest(null);
            }
        } else if (currentJob.isDataOutputJob()) {
            isFinished = true;
        }

        setting.setCurrentJob(currentJob);

        log.debug("current_job:" + currentJob.toString());
    }

    /**
     * When value discretization is not needed, this falls straight through to setting up pattern
     * mining.
     */
    private void switchToValueDiscretJob() {
        currentJob = MapReduceJob.VALUE_DISCRET;
        if (!needEventValueDiscretJob) {
            switchToPatternMiningJob();
        }
    }

    /**
     * This matches currentJob, because updateJob stores currentJob in the setting at its end.
     */
    public MapReduceJob getCurrentJob() {
        return setting.getCurrentJob();
    }

    public JobShareData getJobShareData() {
        return jobShareDataReducer;
    }

    /**
     * Builds the statistics that both XML exporters consume, taken from the reducer-side shared
     * data and the mining state.
     */
    public OutputStats getOutputStats() {
        OutputStats outputStats = new OutputStats(setting, varList);
        outputStats.setPatternForest(patternMining.getPatternForest());

        outputStats.setTimeDiscreteRule(jobShareDataReducer
                .getTimeIntervlDiscreteRule());

        outputStats.setMaxTime(maxTime);
        outputStats.setMinTime(minTime);

        // With user cut points, each event type gets a rule from the same cut points, keyed by its
        // code. For example, 3 event type categories give keys 0, 1 and 2. Otherwise the rules
        // come from the value discretization pass.
        if (setting.isEventValueUseUserCutPoints()) {
            double[] cutPoints = setting.getEventValueCutPoints();
            Map<Integer, DiscreteRule> valueDiscreteRules = new HashMap<Integer, DiscreteRule>();
            for (int i = 0; i < getNumberOfCats(setting.getEventTypeVarIdx()); i++) {
                valueDiscreteRules.put(i, new DiscreteRule(cutPoints, i));
            }
            outputStats.setValueDiscreteRules(valueDiscreteRules);
        } else {
            outputStats.setValueDiscreteRules(jobShareDataReducer
                    .getEventValueDiscreteRules());
        }

        outputStats.setTransMethod(jobShareDataReducer
                .getTimeIntervalTransMethod());
        return outputStats;
    }

    /**
     * This needs the entity ID and event type encoders and a time interval rule already in place,
     * because it reads their category counts. Those come from the constructor or from
     * parseTimeDiscretResult. A new PatternMining is created each time, and its forest is shared
     * with the reducer side.
     */
    private void switchToPatternMiningJob() {
        currentJob = MapReduceJob.PATTERN_MINING;

        int eventTypeNumCats = getNumberOfCats(setting.getEventTypeVarIdx());
        boolean hasEventValue = setting.hasEventValueField();
        Map<Integer, Integer> eventTypeEventValueCats = getEventValueCatsOfEventType(
                eventTypeNumCats, hasEventValue);

        int numberOfEntity = getNumberOfCats(setting.getEntityIDVarIdx());
        int numberOfTimeInteval = jobShareDataReducer
                .getTimeIntervlDiscreteRule().getNumberOfCats();
        patternMining = new PatternMining(setting, numberOfEntity,
                numberOfTimeInteval, hasEventValue, eventTypeEventValueCats);

        jobShareDataReducer.setPatternForest(patternMining.getPatternForest());
    }

    private void updateEventValueVarEncoder(Encoder encoder) {
        varList.getVar(setting.getEventValueVarIdx()).setEncoder(encoder);
    }

    private void updateEventTypeVarEncoder(Encoder encoder) {
        varList.getVar(setting.getEventTypeVarIdx()).setEncoder(encoder);
    }

    private void updateEntityIDVarEncoder(Encoder encoder) {
        varList.getVar(setting.getEntityIDVarIdx()).setEncoder(encoder);
    }

    /**
     * Precondition: the variable's encoder must already be set, because the method dereferences it
     * directly.
     */
    private int getNumberOfCats(int varIndex) {
        return varList.getVar(varIndex).getEncoder().getNumOfCategories();
    }

    private void reportMessage(MessageCollector msg) {
        msg.report(setting.getMessageService());
    }

    /**
     * Maps each selected event type code to its number of value categories. The selected types are
     * those in the failure type list, or every type when that list is empty. Discretized values
     * take each rule's count, and plain values use the event value encoder's count for every type.
     * With no event value field the count is 0. For example, with 4 types, failure codes {1, 3}, a
     * 5-category encoder and no discretization pass, the map is {1:5, 3:5}.
     */
    private Map<Integer, Integer> getEventValueCatsOfEventType(
            int eventTypeNumCats, boolean hasEventValue) {
        List<Integer> failureType = getFailureType();
        Map<Integer, Integer> eventTypeEventValueCats = new HashMap<Integer, Integer>();

        if (hasEventValue) {
            if (needEventValueDiscretJob) {
                // Keys come from each rule's type, so only event types that received a rule appear
                // in the map.
                for (DiscreteRule rule : jobShareDataReducer
                        .getEventValueDiscreteRules().values()) {
                    int et = rule.getTypeOfValue();
                    if (isInFailureType(et, failureType)) {
                        eventTypeEventValueCats.put(et, rule.getNumberOfCats());
                    }
                }
                return eventTypeEventValueCats;
            }

            int ev = getNumberOfCats(setting.getEventValueVarIdx());
            for (int et = 0; et < eventTypeNumCats; et++) {
                if (isInFailureType(et, failureType)) {
                    eventTypeEventValueCats.put(et, ev);
                }
            }
            return eventTypeEventValueCats;
        }

        for (int et = 0; et < eventTypeNumCats; et++) {
            if (isInFailureType(et, failureType)) {
                eventTypeEventValueCats.put(et, 0);
            }
        }
        return eventTypeEventValueCats;
    }

    /**
     * Turns the configured failure type strings into event type codes through the event type
     * encoder. Values the encoder does not know and repeated values each raise a warning and are
     * skipped. A configured list with no valid entry throws. A null list yields an empty list,
     * which means every type.
     */
    private List<Integer> getFailureType() {
        Encoder encoder = varList.getVar(setting.getEventTypeVarIdx()).getEncoder();
        VariableStorage storage = varList.getVar(setting.getEventTypeVarIdx()).getStorage();
        List<Integer> failureType = new ArrayList<Integer>();
        List<String> failureTypeStr = setting.getFailureTypeList();

        if (failureTypeStr != null) {
            ACMessageService msg = setting.getMessageService();

            for (String f : failureTypeStr) {

                double t = encoder.encodeConst(VarListHelper.toDataVal(f, storage));

                if (!MissingValue.isMissing(t))
                {
                    if (!failureType.contains((int) t)) {
                        failureType.add((int) t);
                    } else {
                        Utility.sendWarningMessage(msg,
                                Messages.DUPLICATE_FAILURE_TYPE_VALUE, f);
                    }
                } else {
                    Utility.sendWarningMessage(msg,
                            Messages.INVALID_FAILURE_TYPE_VALUE, f);
                }
            }

            // Here the list was configured, but every entry was either unknown to the encoder or a
            // repeat.
            if (failureType.size() == 0) {
                throw new ACException(Messages.INVALID_FAILURE_TYPE_LIST);
            }

            return failureType;
        }

        return failureType;
    }

    /**
     * An empty list means no filter, so every type qualifies.
     */
    private boolean isInFailureType(int type, List<Integer> failureType) {
        boolean ret = true;
        if (failureType.size() > 0) {
            ret = failureType.contains(type);
        }
        return ret;
    }
}
