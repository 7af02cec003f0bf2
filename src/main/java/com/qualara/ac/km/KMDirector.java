/*
 * Drives the Kaplan-Meier and life table estimation over one or two map-reduce iterations. The
 * framework calls setDataModel before init, since init builds the variable list from that model.
 * init parses the settings and resolves the algorithm. getExecutionPlan plans the job named in the
 * job field, and postAnalyze consumes its reducer output. Kaplan-Meier finishes after the data
 * preparation job, while a life table needs a second job whose merged interval counts become the
 * estimates. Either path ends in export, which writes StatXML into a container that
 * getContainerChannel then exposes; finished() turns true only after that.
 */
package com.qualara.ac.km;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.IIPair;
import com.qualara.ac.acbase.tuple.Tuple3;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.aclifetime.dp.DPController;
import com.qualara.ac.aclifetime.dp.DPFinalStatistics;
import com.qualara.ac.aclifetime.dp.DPSharedData;
import com.qualara.ac.aclifetime.dp.base.DPUtils;
import com.qualara.ac.aclifetime.dp.enums.AlgorithmType;
import com.qualara.ac.aclifetime.dp.mr.km.KMTimePointsCollector;
import com.qualara.ac.aclifetime.dp.mr.km.LTTimePointsCollector;
import com.qualara.ac.aclifetime.i18n.DPMessages;
import com.qualara.ac.aclifetime.shared.LifeTimeBaseSummary;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.km.lifetable.LTMapResult;
import com.qualara.ac.km.model.KMLTBaseOutputStats;
import com.qualara.ac.km.model.KMLTOutputStatsHelper;
import com.qualara.ac.km.output.KMLTStatXMLExporter;
import com.qualara.ac.km.settings.SettingParser;
import com.qualara.ac.km.settings.Settings;
import com.qualara.ac.km.settings.SupportedParameters;
import com.qualara.ac.km.shared.KMLTStrataGroupSummary;
import com.qualara.ac.paramdistfit.mr.PDFPlan;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.ContainersResult;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Estimates the non-parametric survival distributions (lta/km): the data preparation job reads
 * the records (Kaplan-Meier times, or the largest time for the cut points of a life table); a
 * Kaplan-Meier estimate is then computed from the prepared times, a life table from the counts
 * of a second job, LTMapper counting the records into the intervals. The distributions of each
 * stratum and group are written as StatXML.
 */
public class KMDirector implements IterativeExecutionDirector, DataModelConsumer, ContainerProducerDirector {

    /**
     * Job names passed to the components as the jobName parameter; KMMapComponent and
     * KMReduceComponent compare against LIFETABLE_JOB to choose their branch.
     */
    public static final String DATA_PREP_JOB = "DATA_PREP";

    public static final String LIFETABLE_JOB = "LIFETABLE";

    /**
     * Becomes Initialized in init and Finished once StatXML has been exported; finished() reads
     * it.
     */
    private ACConstants.State state = ACConstants.State.Loaded;
    private MutableParameters parameters;
    private DataModel dataModel;
    private VarList varList;
    private Settings settings;
    private DPController dpController;
    private DPSharedData dpSharedData;
    /**
     * Every run starts with data preparation; postAnalyze switches this to LIFETABLE_JOB only for
     * the life table algorithm.
     */
    private String job = DATA_PREP_JOB;
    private ContainerService containerService;
    /**
     * Stays null until export runs, so getContainerChannel returns null before then.
     */
    private ReadableContainer statXML = null;

    @Override
    public DirectorDescriptor getDescriptor() {
        return new ACDirectorDescriptor("lta", "km", "Kaplan-Meier and life table survival distributions",
                SupportedParameters.getSupportedParameters());
    }

    @Override
    public void setDataModel(DataModel model) {
        this.dataModel = model;
    }

    @Override
    public void init(Parameters params, DirectorContext context) {
        // Wrapped so the algorithm and jobName parameters can be added for the components that
        // read them.
        parameters = new MutableParameters(params);
        containerService = context.getContainerService();
        // Needs dataModel from setDataModel; init called without it has no model to build the
        // variable list from.
        varList = VarListHelper.createVarList(dataModel, parameters);
        settings = new Settings();
        SettingParser.parse(settings, parameters, varList);
        // AUTO becomes LIFETABLE when binning is given and KM otherwise, and is written back so
        // components that parse their own Settings from these parameters pick the same algorithm.
        if (settings.getAlgorithmType() == AlgorithmType.AUTO) {
            settings.setAlgorithmType(settings.getBinning() != null ? AlgorithmType.LIFETABLE : AlgorithmType.KM);
            parameters.setParameter(Parameter.makeStringParam("algorithm", settings.getAlgorithmType().name()));
        }
        // Only KM and LIFETABLE are handled by the rest of this class, so any other explicit
        // choice is rejected here.
        if (settings.getAlgorithmType() != AlgorithmType.KM && settings.getAlgorithmType() != AlgorithmType.LIFETABLE) {
            throw new ACException(DPMessages.UNSUPPORT_SETTING, settings.getAlgorithmType().name(), "algorithm");
        }
        // Created only after the algorithm is final, because it receives the same settings and
        // parameters.
        dpController = new DPController(settings, varList, parameters, context.getMessageService());
        state = ACConstants.State.Initialized;
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        // Rewritten before every plan so each iteration's components see the current job:
        // DATA_PREP first, then LIFETABLE for the second life table pass.
        parameters.setParameter(Parameter.makeStringParam("jobName", job));
        if (DATA_PREP_JOB.equals(job)) {
            // Data preparation gets the variable list and no shared data; the life table job gets
            // the data preparation's shared data instead.
            return new PDFPlan(parameters, null, varList, "km_map", "km_reduce");
        }
        return new PDFPlan(parameters, dpSharedData, null, "km_map", "km_reduce");
    }

    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
        // Only the first result is read; with no result, records is null.
        Iterator<DirectorExecutionResults.Result> it = results.iterator();
        RecordIterator records = it.hasNext() ? RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(
                it.next().asRecordChannel().getRecordIterator()) : null;
        if (DATA_PREP_JOB.equals(job)) {
            // The reducer output of the first job becomes the shared data that the life table job
            // and export both rely on.
            dpSharedData = (DPSharedData) dpController.consumeReducerResults(records);
            if (settings.getAlgorithmType() == AlgorithmType.LIFETABLE) {
                // The state stays Initialized, so finished() is false and the framework asks for a
                // second plan, now for the life table job.
                job = LIFETABLE_JOB;
            } else {
                export(kaplanMeier());
                state = ACConstants.State.Finished;
            }
        } else {
            LTMapResult counts = new LTMapResult();
            // Seeded with the data preparation's indexes, so the strata and groups keep them.
            if (dpSharedData.getStratum2Index() != null) {
                counts.setIndex2Stratum(DPUtils.swapKeyAndValue(dpSharedData.getStratum2Index()));
            }
            if (dpSharedData.getGroup2Index() != null) {
                counts.setIndex2Group(DPUtils.swapKeyAndValue(dpSharedData.getGroup2Index()));
            }
            // A null iterator skips the loop. Each reducer record is deserialized and merged,
            // remapping its strata and groups onto the seeded indexes by value.
            while (records != null && records.hasNext()) {
                counts.merge(ACSerializationUtils.readObject(LTMapResult.class, records.next()));
            }
            export(lifeTable(counts));
            state = ACConstants.State.Finished;
        }
        // Returns an empty result; the estimates leave through getContainerChannel.
        return new DirectorExecutionResults();
    }

    /**
     * The Kaplan-Meier estimate of each stratum and group from its prepared times.
     */
    private Map<IIPair, KMLTStrataGroupSummary> kaplanMeier() {
        // A TreeMap keeps the summaries ordered by stratum and group key.
        Map<IIPair, KMLTStrataGroupSummary> summaries = new TreeMap<IIPair, KMLTStrataGroupSummary>();
        for (Map.Entry<IIPair, DPFinalStatistics> entry : dpSharedData.getStatisticTimepoints().entrySet()) {
            KMTimePointsCollector collector = (KMTimePointsCollector) entry.getValue().getTimePointsCollector();
            KMLTStrataGroupSummary summary = new KMLTStrataGroupSummary();
            // When the collector is over its right limitation, no survival table is built and the
            // summary holds only the merged record statistics.
            if (!collector.isOverRightLimitation()) {
                // The survival table has to be generated from the total weight before the
                // Kaplan-Meier summary reads the collector.
                collector.genSurvivalTable(entry.getValue().getTotalWeight());
                summary = KMLTStrataGroupSummary.kaplanMeier(collector, settings.getCustomPercentileList());
            }
            summary.merge(entry.getValue());
            summaries.put(entry.getKey(), summary);
        }
        return summaries;
    }

    /**
     * The life table of each stratum and group from the interval counts.
     */
    private Map<IIPair, KMLTStrataGroupSummary> lifeTable(LTMapResult counts) {
        // User binning supplies the cut points; otherwise they come from the life table collector
        // of the data preparation job.
        double[] cuts = settings.getBinning() != null ? settings.getBinning().getPoints()
                : ((LTTimePointsCollector) dpSharedData.getTimePointsCollector()).getCutPoints();
        // Interval starts are 0 followed by the cuts, one more than the cuts: cuts {10, 20} give
        // starts {0, 10, 20}, i.e. intervals from 0, 10 and 20.
        double[] starts = new double[cuts.length + 1];
        System.arraycopy(cuts, 0, starts, 1, cuts.length);
        Map<IIPair, KMLTStrataGroupSummary> summaries = new TreeMap<IIPair, KMLTStrataGroupSummary>();
        for (Map.Entry<IIPair, DPFinalStatistics> entry : dpSharedData.getStatisticTimepoints().entrySet()) {
            IIPair key = entry.getKey();
            // The total key has no counts of its own, so its bins are the sum over every key in
            // counts.
            List<Tuple3<Double, Double, Double>> bins = key.equals(DPSharedData.TOTAL_KEY) ? total(counts, starts.length)
                    : counts.getIntervalCounts(key);
            double[] withdrawn = new double[starts.length];
            double[] events = new double[starts.length];
            double[] entering = new double[starts.length];
            // Fewer bins than starts leave the trailing intervals at zero, and bins past the last
            // start are ignored.
            for (int i = 0; i < starts.length && i < bins.size(); i++) {
                withdrawn[i] = bins.get(i).first;
                events[i] = bins.get(i).second;
                entering[i] = bins.get(i).third;
            }
            LifeTimeBaseSummary recordCounts = entry.getValue();
            // With user binning, the record statistics counted by the life table job replace the
            // data preparation's ones when it has an entry for this key.
            if (settings.getBinning() != null && counts.getSummary() != null && counts.getSummary().get(key) != null) {
                recordCounts = counts.getSummary().get(key);
            }
            KMLTStrataGroupSummary summary = KMLTStrataGroupSummary.lifeTable(starts, entering, events, withdrawn,
                    recordCounts.getTotalWeight(), settings.getCustomPercentileList());
            summary.merge(recordCounts);
            summaries.put(key, summary);
        }
        return summaries;
    }

    /**
     * The interval counts of all strata and groups together.
     */
    private static List<Tuple3<Double, Double, Double>> total(LTMapResult counts, int nBins) {
        // Starts with nBins zero tuples, so the list has exactly nBins entries even when counts
        // has no keys.
        List<Tuple3<Double, Double, Double>> total = new java.util.ArrayList<Tuple3<Double, Double, Double>>();
        for (int i = 0; i < nBins; i++) {
            total.add(new Tuple3<Double, Double, Double>(0.0, 0.0, 0.0));
        }
        for (IIPair key : counts.getKeys()) {
            List<Tuple3<Double, Double, Double>> bins = counts.getIntervalCounts(key);
            // Keys with fewer bins add only to the leading intervals, and extra bins are dropped.
            for (int i = 0; i < bins.size() && i < nBins; i++) {
                total.get(i).first += bins.get(i).first;
                total.get(i).second += bins.get(i).second;
                total.get(i).third += bins.get(i).third;
            }
        }
        return total;
    }

    private void export(Map<IIPair, KMLTStrataGroupSummary> summaries) {
        // Gathers the overall record counts and exclusions of the data preparation job, together
        // with the per-key summaries, into one output object.
        KMLTBaseOutputStats outputStats = new KMLTBaseOutputStats();
        outputStats.setAlgorithmType(settings.getAlgorithmType());
        outputStats.setTotalCount(dpSharedData.getTotalUnWeight());
        outputStats.setTotalFreq(dpSharedData.getTotalWeight());
        outputStats.setExcludedUW(dpSharedData.getExcludedUW());
        outputStats.setExcludedW(dpSharedData.getExcludedW());
        KMLTOutputStatsHelper.setStrataGroupSummary(dpSharedData, settings, outputStats, summaries);
        // The index maps are inverted so the exporter can turn stratum and group indexes back into
        // their values.
        statXML = XMLHelper.writeStatXML2Container(containerService, new KMLTStatXMLExporter(outputStats,
                DPUtils.swapKeyAndValue(dpSharedData.getStratum2Index()),
                DPUtils.swapKeyAndValue(dpSharedData.getGroup2Index())));
    }

    @Override
    public boolean finished() {
        return state == ACConstants.State.Finished;
    }

    @Override
    public int getNumIterationsHint() {
        // Before init the settings are null and the hint is 1; a life table needs two iterations.
        return settings != null && settings.getAlgorithmType() == AlgorithmType.LIFETABLE ? 2 : 1;
    }

    @Override
    public ContainerChannel getContainerChannel() {
        // Null until export has written StatXML.
        if (statXML == null) {
            return null;
        }
        return new ContainersResult("kmOutputContainerChannel", Collections.singletonList(statXML)).asContainerChannel();
    }
}
