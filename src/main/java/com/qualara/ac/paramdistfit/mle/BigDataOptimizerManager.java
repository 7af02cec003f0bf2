package com.qualara.ac.paramdistfit.mle;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.DDPair;
import com.qualara.ac.acbase.tuple.IIPair;
import com.qualara.ac.acmath.optimizer.BaseOptAccumStats;
import com.qualara.ac.acmath.optimizer.ConverCrit;
import com.qualara.ac.acmath.optimizer.OptimSettings;
import com.qualara.ac.acmath.optimizer.UCPassiveOptimizer;
import com.qualara.ac.acmath.optimizer.lbfgs.LBFGSOptimizer;
import com.qualara.ac.aclifetime.dp.base.SingletonMessageService;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.paramdistfit.enums.DistributionType;
import com.qualara.ac.paramdistfit.enums.PDFDistributionType;
import com.qualara.ac.paramdistfit.enums.ParamEstimationMethod;
import com.qualara.ac.paramdistfit.i18n.Messages;
import com.qualara.ac.paramdistfit.model.PDFGroupComparisonStats;
import com.qualara.ac.paramdistfit.model.PDFGroupResult;
import com.qualara.ac.paramdistfit.model.PDFOutputStats;
import com.qualara.ac.paramdistfit.mr.PDFBigDataStats;
import com.qualara.ac.paramdistfit.mr.PDFUtils;
import com.qualara.ac.paramdistfit.settings.PDFSettings;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.math.statistics.CCBitSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Runs the maximum likelihood fits of data too big for one reducer over the data in passes: one
 * optimizer per group and distribution (all four with AUTO, in the order Weibull, exponential,
 * lognormal, log-logistic), per fit whose goodness is tested (against the generalized
 * distribution), or per pair of groups compared. Each pass the optimizers say what they need;
 * the mappers accumulate it over their data for each optimizer, and the reducers merge it. The
 * results go into the output statistics. The order of the optimizers (layout) is what mappers
 * and manager agree on.
 */
public class BigDataOptimizerManager {

    private static final Logger log = Logger.getLogger(BigDataOptimizerManager.class);

    /** The distributions AUTO fits, in their order. */
    private static final DistributionType[] AUTO_DISTRIBUTIONS = { DistributionType.WEIBULL,
            DistributionType.EXPONENTIAL, DistributionType.LOGNORMAL, DistributionType.LOGLOGISTIC };

    /**
     * One fit: its group (or pair of groups), distribution and optimizer.
     */
    public static class BigDataOptimizer {

        private final int index;
        private final int group;
        private final IIPair pair;
        private final DistributionType dist;
        private final boolean forGoodness;
        private UCPassiveOptimizer uc = null;
        private LBFGSOptimizer lbfgs = null;
        private boolean stopped = false;
        private double accumWeight = 0;

        BigDataOptimizer(int index, int group, IIPair pair, DistributionType dist, boolean forGoodness) {
            this.index = index;
            this.group = group;
            this.pair = pair;
            this.dist = dist;
            this.forGoodness = forGoodness;
        }

        public int getIndex() {
            return index;
        }

        public int getGroup() {
            return group;
        }

        public IIPair getPair() {
            return pair;
        }

        public DistributionType getDist() {
            return dist;
        }

        /** Whether the records of group g belong to this fit. */
        public boolean covers(int g) {
            return pair == null ? group == g : pair.first == g || pair.second == g;
        }

        /** The parametrization of the statistics this fit accumulates. */
        public PDFDistributionType getType() {
            return PDFDistributionType.fromDistType(dist, forGoodness);
        }

        boolean isInitialized() {
            return uc != null || lbfgs != null;
        }

        boolean isActive() {
            return isInitialized() && !stopped;
        }

        /** The current estimates, on the optimized scale. */
        public double[] getEstParams() {
            return uc != null ? uc.getEstParams() : lbfgs != null ? lbfgs.getEstParams() : null;
        }

        int getIndicator() {
            int indicator = uc != null ? uc.getAccumStatsIndicator() : lbfgs.getAccumStatsIndicator();
            // Start values are not computed twice; the passes give full statistics instead.
            return uc != null && indicator == 1 ? 2 : indicator;
        }

        ConverCrit getStopReason() {
            return uc != null ? uc.getStopReason() : lbfgs != null ? lbfgs.getStopReason() : null;
        }

        boolean isConverged() {
            return stopped && PDFUtils.hasConverged(getStopReason());
        }
    }

    private final PDFSettings settings;
    private final PDFOutputStats outputStats;
    private final VarList varList;
    private final Map<Integer, ArrayList<DataVal>> indexToGroup;
    private final boolean forGoodness;
    private final boolean comparison;
    private final List<BigDataOptimizer> optims;

    private final Map<Integer, double[]> estimates = new LinkedHashMap<Integer, double[]>();
    private final Map<Integer, Integer> indicators = new LinkedHashMap<Integer, Integer>();
    private final Map<Integer, double[]> estChanges = new LinkedHashMap<Integer, double[]>();
    private final Map<Integer, Double> initCoefs = new LinkedHashMap<Integer, Double>();

    /**
     * The fits of each group and distribution, or, forGoodness, the fits of the wider
     * distributions of those that converged (converge).
     */
    public BigDataOptimizerManager(PDFSettings settings, PDFOutputStats outputStats, VarList varList,
            Map<Integer, ArrayList<DataVal>> indexToGroup, CCBitSet converge, boolean forGoodness) {
        this.settings = settings;
        this.outputStats = outputStats;
        this.varList = varList;
        this.indexToGroup = indexToGroup;
        this.forGoodness = forGoodness;
        this.comparison = false;
        this.optims = layout(settings, indexToGroup, forGoodness, null);
        if (forGoodness && converge != null) {
            for (BigDataOptimizer optim : optims) {
                // A fit that did not converge is not tested.
                optim.stopped = !converge.get(optim.index);
            }
        }
    }

    /**
     * The fits of the pooled data of each pair of groups to compare.
     */
    public BigDataOptimizerManager(PDFSettings settings, PDFOutputStats outputStats, VarList varList,
            Map<Integer, ArrayList<DataVal>> indexToGroup, Map<DistributionType, List<IIPair>> compareGroups) {
        this.settings = settings;
        this.outputStats = outputStats;
        this.varList = varList;
        this.indexToGroup = indexToGroup;
        this.forGoodness = false;
        this.comparison = true;
        this.optims = layout(settings, indexToGroup, false, compareGroups);
    }

    /**
     * The optimizers of a job in their order: per pair of compareGroups when given, else per
     * group (ascending index, -1 without groups) and distribution.
     */
    public static List<BigDataOptimizer> layout(PDFSettings settings, Map<Integer, ArrayList<DataVal>> indexToGroup,
            boolean forGoodness, Map<DistributionType, List<IIPair>> compareGroups) {
        List<BigDataOptimizer> result = new ArrayList<BigDataOptimizer>();
        if (compareGroups != null) {
            for (Map.Entry<DistributionType, List<IIPair>> entry : compareGroups.entrySet()) {
                for (IIPair pair : entry.getValue()) {
                    result.add(new BigDataOptimizer(result.size(), -1, pair, entry.getKey(), false));
                }
            }
            return result;
        }
        TreeSet<Integer> groups = new TreeSet<Integer>();
        if (indexToGroup != null) {
            groups.addAll(indexToGroup.keySet());
        }
        if (groups.isEmpty()) {
            groups.add(-1);
        }
        DistributionType[] dists = settings.getDistributionType() == DistributionType.AUTO ? AUTO_DISTRIBUTIONS
                : new DistributionType[] { settings.getDistributionType() };
        for (Integer group : groups) {
            for (DistributionType dist : dists) {
                result.add(new BigDataOptimizer(result.size(), group, null, dist, forGoodness));
            }
        }
        return result;
    }

    private void initialize(BigDataOptimizer optim, double[] originalParams) {
        double[] params = originalParams.clone();
        PDFUtils.transformParams(params, optim.getType());
        if (params.length == 3) {
            OptimSettings optimSettings = new OptimSettings(settings.getOptSettings());
            PDFUtils.adjustOptimSettings(10, optimSettings);
            optim.lbfgs = new LBFGSOptimizer(3, optimSettings);
            optim.lbfgs.initialize(params);
        } else {
            OptimSettings optimSettings = new OptimSettings(settings.getOptSettings());
            optimSettings.setAllSHValues(true);
            optimSettings.setMaxStephalvings(6);
            optimSettings.setStartIterForCS(0);
            optimSettings.setNFisherIter(0);
            optimSettings.setMinimizeObjFun(false);
            optim.uc = new UCPassiveOptimizer(params.length, optimSettings);
            optim.uc.initialize(params);
        }
    }

    /**
     * User start values (original scale) for every fit.
     */
    public void setInitialValues(List<Double> initialValues) {
        double[] params = new double[initialValues.size()];
        for (int i = 0; i < params.length; i++) {
            params[i] = initialValues.get(i);
        }
        for (BigDataOptimizer optim : optims) {
            if (!optim.stopped) {
                initialize(optim, params);
            }
        }
    }

    /**
     * Start values (original scale) for the fit of index i.
     */
    public void setInitialValuesForOptimizer(double[] params, int i) {
        BigDataOptimizer optim = optims.get(i);
        if (!optim.stopped) {
            initialize(optim, params);
        }
    }

    /**
     * Takes the merged start-value sums of the fits that have no start values yet; false when no
     * fit can start.
     */
    public boolean processInitValResults(RecordIterator iterator) {
        for (PDFBigDataStats stats : read(iterator).values()) {
            BigDataOptimizer optim = optims.get(stats.getIndex());
            if (optim.isInitialized() || optim.stopped) {
                continue;
            }
            PDFInitValues initValues = (PDFInitValues) stats.getPayload();
            if (initValues.computeInitValues()) {
                initialize(optim, initValues.getInitValues());
            }
        }
        boolean any = false;
        for (BigDataOptimizer optim : optims) {
            if (!optim.isInitialized()) {
                optim.stopped = true;
            }
            any = any || optim.isActive();
        }
        if (!any) {
            finish();
        }
        return any;
    }

    /**
     * Hands each fit the statistics the mappers accumulated for it; true while some fit needs
     * another pass. When all have stopped, their results go into the output statistics.
     */
    public boolean processAccumStats(RecordIterator iterator) {
        for (PDFBigDataStats stats : read(iterator).values()) {
            BigDataOptimizer optim = optims.get(stats.getIndex());
            if (!optim.isActive()) {
                continue;
            }
            BaseOptAccumStats accumStats = (BaseOptAccumStats) stats.getPayload();
            int indicator = optim.getIndicator();
            if (indicator != 3) {
                optim.accumWeight = accumStats.getAccumWeight();
            }
            if (optim.lbfgs != null) {
                // The line-search optimizer minimizes minus the log-likelihood.
                accumStats.changeSign();
                optim.stopped = optim.lbfgs.processAccumStats(accumStats);
            } else {
                if (indicator == 2) {
                    accumStats.getHessian().changeSign();
                }
                optim.stopped = optim.uc.processAccumStats(accumStats);
            }
        }
        estimates.clear();
        for (BigDataOptimizer optim : optims) {
            if (optim.isActive()) {
                return true;
            }
        }
        finish();
        return false;
    }

    private Map<Integer, PDFBigDataStats> read(RecordIterator iterator) {
        Map<Integer, PDFBigDataStats> result = new LinkedHashMap<Integer, PDFBigDataStats>();
        while (iterator != null && iterator.hasNext()) {
            PDFBigDataStats stats = ACSerializationUtils.readObject(PDFBigDataStats.class, iterator.next());
            PDFBigDataStats mine = result.get(stats.getIndex());
            if (mine == null) {
                result.put(stats.getIndex(), stats);
            } else {
                mine.merge(stats);
            }
        }
        return result;
    }

    /**
     * Records the results of the stopped fits.
     */
    private void finish() {
        int nConverged = 0;
        for (BigDataOptimizer optim : optims) {
            if (comparison) {
                finishComparison(optim);
            } else if (forGoodness) {
                finishGoodness(optim);
            } else {
                finishEstimation(optim);
            }
            if (optim.isConverged()) {
                nConverged++;
            }
        }
        if (!comparison && !forGoodness) {
            outputStats.setnGoodModels(nConverged);
        }
    }

    private void finishEstimation(BigDataOptimizer optim) {
        PDFGroupResult result = new PDFGroupResult();
        result.setGroup(optim.group);
        result.setDistribution(optim.dist);
        result.setEstMethod(ParamEstimationMethod.MLE);
        result.setTotalW(optim.accumWeight);
        if (optim.isInitialized()) {
            double[] transformed = optim.getEstParams().clone();
            double[] params = transformed.clone();
            PDFUtils.backTransformParams(params, optim.getType());
            result.setParams(params);
            if (optim.dist == DistributionType.LOGLOGISTIC) {
                result.setLogLogMuSigma(new double[] { transformed[0], transformed[1] * transformed[1] });
            }
            result.setLogLikelihood(optim.uc.getObjFunFinal());
            PDFUtils.computeAICandBIC(result);
            if (optim.isConverged()) {
                PDFUtils.computeCI(result, false, optim.dist, transformed, optim.uc.getHessianGI(),
                        settings.getConfidenceLevel());
            }
        }
        result.setModelBuilt(optim.isConverged());
        result.setModelSelected(optim.isConverged() && settings.getDistributionType() != DistributionType.AUTO);
        if (!optim.isConverged()) {
            if (optim.group != -1 && indexToGroup != null) {
                SingletonMessageService.getInstance().sendWarningMessage(Messages.MLE_FAILED_BIGDATA_GROUP,
                        PDFUtils.group2String(varList, settings.getGroupFieldIndexes(), indexToGroup.get(optim.group)));
            } else {
                SingletonMessageService.getInstance().sendWarningMessage(Messages.MLE_FAILED_BIGDATA);
            }
        }
        outputStats.getGroupBigDataResults().put(optim.index, result);
    }

    private void finishGoodness(BigDataOptimizer optim) {
        PDFGroupResult result = outputStats.getGroupBigDataResults().get(optim.index);
        if (result == null || !optim.isConverged()) {
            return;
        }
        double generalizedLL = optim.lbfgs != null ? -optim.lbfgs.getObjFunFinal() : optim.uc.getObjFunFinal();
        PDFUtils.computeGoodnessTest(result.getLogLikelihood(), generalizedLL, result, settings.isDebug(), log);
        result.setModelSelected(result.getGoodnessPValue() > settings.getSigLevel4Goodness());
    }

    private void finishComparison(BigDataOptimizer optim) {
        if (!optim.isConverged()) {
            return;
        }
        double first = Double.NaN;
        double second = Double.NaN;
        for (PDFGroupResult result : outputStats.getGroupBigDataResults().values()) {
            if (result.getDistribution() == optim.dist && result.isModelBuilt()) {
                if (result.getGroup() == optim.pair.first) {
                    first = result.getLogLikelihood();
                } else if (result.getGroup() == optim.pair.second) {
                    second = result.getLogLikelihood();
                }
            }
        }
        if (outputStats.getGroupComparisonStats() == null) {
            outputStats.setGroupComparisonStats(new ArrayList<PDFGroupComparisonStats>());
        }
        outputStats.getGroupComparisonStats().add(new PDFGroupComparisonStats(optim.pair, new DDPair(first, second),
                optim.uc.getObjFunFinal(), optim.dist));
    }

    /**
     * What the active fits need from the next pass, by index.
     */
    private void prepare() {
        if (!estimates.isEmpty()) {
            return;
        }
        indicators.clear();
        estChanges.clear();
        initCoefs.clear();
        for (BigDataOptimizer optim : optims) {
            if (!optim.isActive()) {
                continue;
            }
            int indicator = optim.getIndicator();
            indicators.put(optim.index, indicator);
            if (indicator == 3) {
                if (optim.uc != null) {
                    estimates.put(optim.index, optim.uc.getEstParamsForStepHalving().clone());
                    estChanges.put(optim.index, optim.uc.getEstParamsChgForStepHalving().clone());
                    initCoefs.put(optim.index, optim.uc.getInitCoefForStepHalving());
                } else {
                    estimates.put(optim.index, optim.lbfgs.getEstParamsForStepHalving().clone());
                    estChanges.put(optim.index, optim.lbfgs.getEstParamsChange().clone());
                    initCoefs.put(optim.index, optim.lbfgs.getInitCoefForLineSearch());
                }
            } else {
                estimates.put(optim.index, optim.getEstParams().clone());
            }
        }
    }

    /** The parameters (optimized scale) each active fit is evaluated at next, by index. */
    public Map<Integer, double[]> getEstimates() {
        prepare();
        return estimates;
    }

    /** What each active fit accumulates next: 0, 2 or 4 at its parameters, 3 at step-halving points. */
    public Map<Integer, Integer> getAccumStatsIndicator() {
        prepare();
        return indicators;
    }

    /** The step direction of each fit in step halving. */
    public Map<Integer, double[]> getEstChanges() {
        prepare();
        return estChanges;
    }

    /** The coefficient of the first step-halving point of each fit in step halving. */
    public Map<Integer, Double> getInitCoef() {
        prepare();
        return initCoefs;
    }

    public BigDataOptimizer[] getOptims() {
        return optims.toArray(new BigDataOptimizer[optims.size()]);
    }

    /** The pair of groups of each comparison fit, by index. */
    public Map<Integer, IIPair> getCompareOptims() {
        Map<Integer, IIPair> result = new LinkedHashMap<Integer, IIPair>();
        for (BigDataOptimizer optim : optims) {
            if (optim.pair != null) {
                result.put(optim.index, optim.pair);
            }
        }
        return result;
    }

    /** Which fits converged, by index. */
    public CCBitSet getConvergeFlag() {
        CCBitSet flags = new CCBitSet(optims.size());
        for (BigDataOptimizer optim : optims) {
            flags.set(optim.index, optim.isConverged());
        }
        return flags;
    }

    public int getNConverged() {
        int n = 0;
        for (BigDataOptimizer optim : optims) {
            if (optim.isConverged()) {
                n++;
            }
        }
        return n;
    }
}
