/*
 * Drives a two-step clustering run: it narrows the modeling fields, supplies the state each
 * map-reduce job broadcasts, takes in each job's result, and then derives evaluation statistics
 * for the exporters to write out. The settings, the variable list and a mapper state holding
 * continuous and categorical field indices are shared by all calls. Filtering and
 * feature-selection results rewrite those indices in both settings and mapper state, so later jobs
 * see the reduced field set. Output statistics exist only after a distribution-clustering result
 * is consumed, so computeModelEvaluation and both exporter getters must come after that step.
 */
package com.qualara.ac.cluster.twostep.model;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.acbase.Tuple2;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acxml.XMLExporter;
import com.qualara.ac.cluster.twostep.base.MapReduceJob;
import com.qualara.ac.cluster.twostep.featureprepare.DEResult;
import com.qualara.ac.cluster.twostep.featureprepare.DEStatXMLHandle;
import com.qualara.ac.cluster.twostep.featureprepare.FeatureFiltering;
import com.qualara.ac.cluster.twostep.i18n.Messages;
import com.qualara.ac.cluster.twostep.mapreduce.DCFinalizerResult;
import com.qualara.ac.cluster.twostep.mapreduce.FSFinalizerResult;
import com.qualara.ac.cluster.twostep.mapreduce.MapperState;
import com.qualara.ac.cluster.twostep.model.criterion.AICIndex;
import com.qualara.ac.cluster.twostep.model.criterion.BICIndex;
import com.qualara.ac.cluster.twostep.model.criterion.ModelCriterionIndex;
import com.qualara.ac.cluster.twostep.model.dist.Distance;
import com.qualara.ac.cluster.twostep.model.evaluation.AcrossFeatureImportance;
import com.qualara.ac.cluster.twostep.model.evaluation.WithinFeatureImportance;
import com.qualara.ac.cluster.twostep.output.PMMLExporter;
import com.qualara.ac.cluster.twostep.output.StatXMLExporter;
import com.qualara.ac.cluster.twostep.settings.Criterion;
import com.qualara.ac.cluster.twostep.settings.DistMeasure;
import com.qualara.ac.cluster.twostep.settings.TwoStepSettings;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datamodel.DataModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Facade of model building process.
 */
public class ModelBuilder
{
    public String copyright()
    {
        return "Copyright Example Company 2011";
    }

    private final static Logger log = Logger.getLogger(ModelBuilder.class);
    // All necessary information for modeling process
    private TwoStepSettings settings;
    // dictionary for all fields (vars)
    private VarList varList;
    // State used by mapper/reducer
    private MapperState mapperState;
    // Output statistics
    private OutputStats outputStats;

    /**
     * The mapper state starts with the field indices that settings hold at construction. Any later
     * change to those indices in settings must be copied over explicitly, as featureFiltering and
     * the feature-selection branch of consumeMRResults do.
     */
    public ModelBuilder(TwoStepSettings settings, VarList varList) {
        this.settings = settings;
        this.varList = varList;
        mapperState = new MapperState();
        mapperState.setCatVarIndex(settings.getCatVarIndex());
        mapperState.setContVarIndex(settings.getContVarIndex());
    }

    /**
     * Perform feature filtering
     * 
     * @param inputContainer
     */
    public void featureFiltering(ReadableContainer inputContainer) {
        // Parses the data-exploration statistics from the input container into per-field results.
        // The filter then uses these to drop unusable fields and updates the index arrays in
        // settings.
        DEStatXMLHandle deParse = new DEStatXMLHandle(varList, settings,
                inputContainer);
        deParse.parseInfo();
        List<DEResult> deResult = deParse.getDeRes();
        FeatureFiltering fFilter = new FeatureFiltering(deResult, settings,
                varList);
        fFilter.filtering();
        // the order of categorical vars and continous vars may have been
        // changed during filtering, reset them
        mapperState.setContVarIndex(settings.getContVarIndex());
        mapperState.setCatVarIndex(settings.getCatVarIndex());
    }

    /**
     * Based on current job type, return the mapper state and var list to
     * broadcast, and set the job name parameter
     * 
     * @param jobType
     * @param parameters
     * @return
     */
    public Tuple2<ACSerializable, ACSerializable> prepareMRJobs(
            MapReduceJob jobType, MutableParameters parameters)
    {
        // Both broadcast values stay null for any job type other than feature selection and
        // distribution clustering, so the returned tuple then holds two nulls.
        ACSerializable mapState = null;
        VarList list = null;
        // The distance switch runs before the job-type switch and writes to both the job
        // parameters and settings. This keeps the mappers and later local steps, such as tightness
        // through settings.createDistance, on the same measure.
        if (settings.getCatVarIndex().length > 0 && settings.getDistMeasure() == DistMeasure.EUCLIDEAN) {
            // If categorical vars exists in modeling fields while the user
            // choose Euclidean distance measure, treat it as Log-likelihood
            // distance.
            parameters.setParameter(Parameter.makeStringParam("distMeasure",
                    DistMeasure.LOGLIKELIHOOD.toString()));
            settings.setDistMeasure(DistMeasure.LOGLIKELIHOOD);
            if (settings.hasMsgService()) {
                settings.getMsgService().sendWarningMessage(
                        Messages.CE_EUCLIDEAN_DISTANCE_AND_CATVAR);
            }
        }
        switch (jobType) {
        case FEATURE_SELECTION:
        case DISTRIBUTION_CLUSTERING:// broadcast mapper state and varlist
            mapState = mapperState;
            list = varList;
            break;
        default:
            break;
        }
        // name of the mapred job to run
        parameters.setParameter(Parameter.makeStringParam("jobName",
                jobType.toString()));
        // After a distribution-clustering result has been consumed, mapperState is null, so a
        // later call for either broadcast job type returns a null mapper state.
        return new Tuple2<ACSerializable, ACSerializable>(mapState, list);
    }

    /**
     * Collect results from a single mr job
     * 
     * @param jobType
     * @param result
     */
    public void consumeMRResults(MapReduceJob jobType, ACSerializable result)
    {
        switch (jobType) {
        case FEATURE_SELECTION:
            FSFinalizerResult fs = (FSFinalizerResult) result;
            int[] contVarIndexOld = settings.getContVarIndex();
            int[] catVarIndexOld = settings.getCatVarIndex();
            int[] contVarIndex = fs.getContVarIndex();
            int[] catVarIndex = fs.getCatVarIndex();
            // The case count is stored in both settings and mapper state, whatever the outcome of
            // the selection below.
            settings.setNumOfCases(fs.getnCases());
            mapperState.setnCases(fs.getnCases());
            // When selection leaves no field, the old index arrays are kept in settings and mapper
            // state and only a warning is sent. The debug log below therefore prints the
            // pre-selection indices in that case.
            if (contVarIndex.length == 0 && catVarIndex.length == 0) {
                // No feature left after adaptive feature selection.
                if (settings.hasMsgService()) {
                    settings.getMsgService().sendWarningMessage(
                            Messages.CE_NO_FEATURE_LEFT_AFTER_AFS);
                }
            } else {
                // Add filtering reason if a modeling field can not be used due
                // to adaptive feature selection
                if (contVarIndex.length < contVarIndexOld.length) {
                    // Each dropped field gets a reason, found as an old index missing from the new
                    // array. For example, old continuous {1, 4, 7} and new {1, 7} mark variable 4.
                    // The scan runs only when the new array is shorter.
                    for (int pos : contVarIndexOld) {
                        if (ACUtils.indexOf(contVarIndex, pos) == -1) {
                            settings.addFilteringReason(
                                    varList.getVar(pos).getName(),
                                    FilteringReasons.ADAPTIVE_FEATURE_SELECTION);
                        }
                    }
                }
                if (catVarIndex.length < catVarIndexOld.length) {
                    for (int pos : catVarIndexOld) {
                        if (ACUtils.indexOf(catVarIndex, pos) == -1) {
                            settings.addFilteringReason(
                                    varList.getVar(pos).getName(),
                                    FilteringReasons.ADAPTIVE_FEATURE_SELECTION);
                        }
                    }
                }
                // Mapper state and settings get the same selected arrays, so the next
                // prepareMRJobs broadcasts the reduced field set and the evaluation loops index
                // the same fields.
                mapperState.setContVarIndex(contVarIndex);
                mapperState.setCatVarIndex(catVarIndex);
                settings.setContVarIndex(contVarIndex);
                settings.setCatVarIndex(catVarIndex);
            }
            if (log.isDebugEnabled()) {
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("continous vars after feature selection: "
                            + Arrays.toString(settings.getContVarIndex()));
                }
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("categorical vars after feature selection: "
                            + Arrays.toString(settings.getCatVarIndex()));
                }
            }
            break;
        case DISTRIBUTION_CLUSTERING:
            // From here on the mapper state is gone. Feature selection and distribution clustering
            // cannot be prepared again with a real broadcast state.
            mapperState = null; // clear up some memory
            DCFinalizerResult r = (DCFinalizerResult) result;
            // This is the only place outputStats is created. Every evaluation and export method
            // reads it, so they all depend on this case having run.
            outputStats = new OutputStats(varList, settings);
            // set all output statistics used for building engine
            outputStats.setFinalClusters(r.getFinalSubclusters());
            outputStats.setFinalOutliers(r.getFinalOutliers());
            outputStats.setTotalCount(r.getNumCases());
            outputStats.setTotalExcludedCount(r.getNumExcludedCasee());
            outputStats.setOutlierStrength(r.getOutlierStrength());
            outputStats.setContVarMin(r.getContVarMin());
            outputStats.setContVarMax(r.getContVarMax());
            outputStats.setClusterGoodness(r.getClusterGoodness());
            outputStats.setModelGoodness(r.getModelGoodnesss());
            outputStats.setDisThresholds(r.getDisThresholds());
            outputStats.setNumOfActualOutliers(r.getNumOfActualOutliers());

            // The excluded count is read back from outputStats after being set from the result, so
            // the warning fires whenever the clustering job excluded any record.
            if (outputStats.getTotalExcludedCount() > 0
                    && settings.hasMsgService()) {
                settings.getMsgService().sendWarningMessage(
                        Messages.CE_RECORDS_EXCLUDED);
            }
            break;
        default:
            break;
        }

    }

    /**
     * Compute model evaluation, such as cluster importance, model criterion...
     */
    public void computeModelEvaluation()
    {
        // Ranking runs last because it ranks the tightness and importance arrays produced by the
        // earlier steps, together with the goodness taken from the clustering result. With zero
        // clusters nothing is computed and those statistics stay unset.
        if (outputStats.getNumOfClusters() > 0) {
            computeClusterTightness();
            computeClusterImportanse();
            computeCriterion();
            computeAcrossFeatureImportance();
            computeWithinFeatureImportance();
            computeRanking();
        }
    }

    /**
     * Compute the tightness of each final cluster
     */
    private void computeClusterTightness()
    {
        // One tightness value is computed per final cluster, using the distance measure currently
        // in settings. That measure may have been switched to log-likelihood in prepareMRJobs.
        double[] tightness = new double[outputStats.getNumOfClusters()];
        Distance dist = settings.createDistance();
        for (int i = 0; i < outputStats.getNumOfClusters(); i++) {
            tightness[i] = dist.getTightness(outputStats.getFinalClusters()
                    .get(i));
        }
        outputStats.setClusterTightness(tightness);
    }

    /**
     * This importance is the normalized information criterion of a cluster.
     */
    private void computeClusterImportanse()
    {
        double[] importance = new double[outputStats.getNumOfClusters()];
        ModelCriterionIndex ci = null;
        if (settings.getCriterion() == Criterion.AIC) {
            ci = new AICIndex(varList, settings);
        } else {
            ci = new BICIndex(varList, settings);
        }
        // oneAll starts from the selected field indices and absorbs a clone of every final
        // cluster. It serves as the single-cluster baseline whose criterion IC0 is compared with
        // each cluster's ICk.
        CFEntry oneAll = new CFEntry(settings.getContVarIndex(),
                settings.getCatVarIndex(), settings.getCatVarCntIndex());
        double IC0 = 0;
        double[] ICk = new double[outputStats.getNumOfClusters()];
        // The start is the most negative double, so the first cluster's difference always replaces
        // it, even when negative.
        double diffMax = -Double.MAX_VALUE;
        for (int i = 0; i < outputStats.getNumOfClusters(); i++) {
            oneAll.merge(outputStats.getFinalClusters().get(i).clone());
        }
        int numCont = 0;
        int numCat = 0;
        if (settings.getContVarIndex() != null) {
            numCont = settings.getContVarIndex().length;
        }
        if (settings.getCatVarIndex() != null) {
            numCat = settings.getCatVarIndex().length;
        }
        // Features are walked continuous first, then categorical. The loop passes both the
        // variable-list index and the combined position. For example, with 2 continuous and 3
        // categorical fields, i = 3 uses catVarIndex[1] at position 3.
        for (int i = 0; i < numCont + numCat; i++) {
            if (i < numCont) {
                IC0 += ci.getOneCluCI0FeaK(oneAll,
                        settings.getContVarIndex()[i], i, oneAll.getN());
            } else {
                IC0 += ci.getOneCluCI0FeaK(oneAll,
                        settings.getCatVarIndex()[i - numCont], i,
                        oneAll.getN());
            }
        }
        for (int i = 0; i < outputStats.getNumOfClusters(); i++) {
            for (int j = 0; j < numCont + numCat; j++) {
                if (j < numCont) {
                    ICk[i] += ci
                            .getOneClusterCIFeatrueK(
                                    outputStats.getFinalClusters(), i,
                                    settings.getContVarIndex()[j], j,
                                    oneAll.getN());
                } else {
                    ICk[i] += ci.getOneClusterCIFeatrueK(
                            outputStats.getFinalClusters(), i,
                            settings.getCatVarIndex()[j - numCont], j,
                            oneAll.getN());
                }
            }
            // diffMax ends as the largest IC0 − ICk[i] over all clusters. It becomes the divisor
            // that scales the largest importance to 1.
            if (diffMax < IC0 - ICk[i]) {
                diffMax = IC0 - ICk[i];
            }
        }
        for (int i = 0; i < outputStats.getNumOfClusters(); i++) {
            // For example, IC0 = 100 and ICk = {60, 80, 110} give differences {40, 20, −10} and
            // diffMax 40. The importances become {1, 0.5, 0}, because −0.25 is clamped to 0. If
            // diffMax is not positive, every importance is 0.
            importance[i] = diffMax > 0 ? (IC0 - ICk[i]) / diffMax : 0;
            if (importance[i] < 0) {
                importance[i] = 0;
            }
        }

        outputStats.setClusterImportance(importance);
    }

    /**
     * Compute the information criterion of the whole model and of each cluster
     */
    private void computeCriterion()
    {
        double modelCri = 0;
        double[] cluCri = new double[outputStats.getNumOfClusters()];
        ModelCriterionIndex ci = null;
        if (settings.getCriterion() == Criterion.AIC) {
            ci = new AICIndex(varList, settings);
        } else {
            ci = new BICIndex(varList, settings);
        }
        // The model criterion covers all final clusters together. Each per-cluster value also
        // takes the total case count.
        modelCri = ci.getCriterionIndex(outputStats.getFinalClusters());
        for (int i = 0; i < outputStats.getNumOfClusters(); i++) {
            cluCri[i] = ci.getOneClusterCI(outputStats.getFinalClusters(), i,
                    outputStats.getTotalCount());
        }
        outputStats.setModelCriterion(modelCri);
        outputStats.setClusterCriterion(cluCri);
    }

    /**
     * Compute across feature importance w.r.t whole model.
     */
    private void computeAcrossFeatureImportance()
    {
        // The model field importance stays null if there are no clusters. computeModelEvaluation
        // only calls this step when clusters exist.
        double[] acrossFeaImp = null;
        if (outputStats.getNumOfClusters() > 0) {
            AcrossFeatureImportance acrImp = new AcrossFeatureImportance(
                    varList, settings, outputStats.getFinalClusters());
            acrossFeaImp = acrImp.getAllFeatureImportance();
        }
        outputStats.setModelFieldImportance(acrossFeaImp);
    }

    /**
     * Compute within feature importance w.r.t each cluster.
     */
    private void computeWithinFeatureImportance()
    {
        // The list holds one importance array per final cluster, in cluster order. It is empty
        // when there are no clusters.
        List<double[]> withinFeaImp = new ArrayList<double[]>();
        if (outputStats.getNumOfClusters() > 0) {
            WithinFeatureImportance inImp = new WithinFeatureImportance(varList,
                    settings, outputStats.getFinalClusters());
            for (int i = 0; i < outputStats.getNumOfClusters(); i++) {
                double[] oneCluImp = null;
                oneCluImp = inImp.getAllFeatureImportance(
                        outputStats.getFinalClusters(), i,
                        outputStats.getTotalCount());
                withinFeaImp.add(oneCluImp);
            }
        }
        outputStats.setInClusterFieldImportance(withinFeaImp);
    }

    /**
     * Rank all entries, for example clusters, outliers and so on
     */
    private void computeRanking()
    {
        // Outlier ranking below runs even with zero clusters. The grouping then assumes each
        // outlier's probability array has at least one entry per cluster.
        if (outputStats.getNumOfClusters() > 0) {
            outputStats.setClusterTightnessRank(rankingArray(outputStats
                    .getClusterTightness()));
            outputStats.setClusterImportanceRank(rankingArray(outputStats
                    .getClusterImportance()));
            outputStats.setClusterGoodnessRank(rankingArray(outputStats
                    .getClusterGoodness()));
        }
        if (outputStats.getNumOfOutliers() > 0) {
            double[] cluSize = new double[outputStats.getNumOfOutliers()];
            double[] cluStrength = new double[outputStats.getNumOfOutliers()];
            for (int i = 0; i < outputStats.getNumOfOutliers(); i++) {
                cluSize[i] = outputStats.getFinalOutliers().get(i).getSize();
                cluStrength[i] = outputStats.getFinalOutliers().get(i)
                        .getStrength();
            }
            outputStats.setOutlierSizeRank(rankingArray(cluSize));
            outputStats.setOutlierStrenghRank(rankingArray(cluStrength));
            int[] numOfGroups = new int[outputStats.getNumOfClusters()];
            int[] nearestClu = new int[outputStats.getNumOfOutliers()];
            for (int i = 0; i < outputStats.getNumOfOutliers(); i++) {
                OutlierStats out = outputStats.getFinalOutliers().get(i);
                int tInd = 0;
                // The nearest cluster is the one with the highest posterior probability. The
                // strict comparison keeps the lowest index on ties.
                for (int j = 1; j < outputStats.getNumOfClusters(); j++) {
                    if (out.getProbabilities()[j] > out.getProbabilities()[tInd]) {
                        tInd = j;
                    }
                }
                nearestClu[i] = tInd;
                numOfGroups[tInd]++;
            }
            List<int[]> outlierGroup = new ArrayList<int[]>();
            // Each cluster gets an array sized exactly to its outlier count, so the fill loop
            // below never overruns.
            for (int i = 0; i < numOfGroups.length; i++) {
                outlierGroup.add(new int[numOfGroups[i]]);
            }
            int[] ind4EachClu = new int[outputStats.getNumOfClusters()];
            for (int i = 0; i < nearestClu.length; i++) {
                int cluInd = nearestClu[i];
                // Outliers are stored as 1-based numbers. For example, with nearest clusters {1,
                // 0, 1} over 2 clusters, the groups are [{2}, {1, 3}].
                outlierGroup.get(cluInd)[ind4EachClu[cluInd]++] = i + 1;
            }
            outputStats.setOutlierGrouping(outlierGroup);
        }
    }

    /**
     * Return the 1-based positions of the given array's values, ordered by
     * ascending value.
     * 
     * @param arr
     * 
     * @return
     */
    private int[] rankingArray(double[] arr)
    {
        // Returns null for a null or empty array. Callers pass that through to the rank setters
        // unchanged.
        int[] rk = null;
        if (arr != null && arr.length > 0) {
            double[] tmpArr = arr.clone();
            rk = new int[tmpArr.length];
            for (int i = 0; i < rk.length; i++) {
                rk[i] = i + 1;
            }
            // ranking
            int tInt = 0;
            double tDou = 0;
            // Selection sort runs on a copy, swapping values and positions together. For example,
            // {0.5, 0.2, 0.9} becomes rk {2, 1, 3}: the smallest value sits at position 2.
            for (int i = 0; i < rk.length; i++) {
                int smallInd = i;
                // The scan goes from the end toward i, and only a strictly smaller value moves
                // smallInd. Among equal minima the highest index is chosen, unless position i
                // already holds that minimum.
                for (int j = rk.length - 1; j > i; j--) {
                    if ((tmpArr[j] < tmpArr[smallInd])) {
                        smallInd = j;
                    }
                }
                if (smallInd != i) {
                    tDou = tmpArr[i];
                    tmpArr[i] = tmpArr[smallInd];
                    tmpArr[smallInd] = tDou;

                    tInt = rk[i];
                    rk[i] = rk[smallInd];
                    rk[smallInd] = tInt;
                }
            }
        }
        return rk;
    }

    /**
     * Get PMML exporter
     * 
     * @param appInfo
     * @return
     */
    public XMLExporter getPMMLExpoter(ApplicationInfo appInfo)
    {
        // The exporter is built from the current outputStats, so this is only meaningful after a
        // distribution-clustering result and the evaluation have been processed.
        return (new PMMLExporter(outputStats, settings, varList, appInfo));
    }

    /**
     * Get StatXML exporter
     * @param parameters
     * @param dataModel
     * @return
     */
    public XMLExporter getStatXMLExporter(Parameters parameters,
            DataModel dataModel)
    {
        // Like the PMML exporter, this reads outputStats, which is null until a
        // distribution-clustering result has been consumed.
        return (new StatXMLExporter(parameters, dataModel, outputStats));
    }
}
