/*
 * Turns precomputed statistics of one field or of a field pair into interestingness results. Each
 * calc method starts a fresh result object and fills one criterion after another through
 * interest(). interest() reads the settings to skip unused criteria, maps the statistic through
 * the criterion's threshold table with interpolate() and insight(), and marks significance from a
 * p-value. summary() then combines the filled criteria into one score. Effect sizes come from the
 * injected EffectAlgorithms. The shared settings are only read, so calls can come in any order.
 */
package com.qualara.ac.descriptives.datainterest;

import com.qualara.ac.acbase.Tuple2;
import com.qualara.ac.acmath.DataInterestInsights;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.ac.descriptives.settings.DataInterestingnessSettings;
import com.qualara.ac.descriptives.statistics.bivariate.CatBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.Crosstabulation;
import com.qualara.ac.descriptives.statistics.bivariate.MissingCrossTable;
import com.qualara.ac.descriptives.statistics.bivariate.ScaBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.ScaByCatBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.ScaByScaScatterPlot;
import com.qualara.ac.descriptives.statistics.bivariate.UniStatByCat;
import com.qualara.ac.descriptives.statistics.test.ChiSquareTest;
import com.qualara.ac.descriptives.statistics.univariate.CatUniStat;
import com.qualara.ac.descriptives.statistics.univariate.CountStat;
import com.qualara.ac.descriptives.statistics.univariate.ScaOrdStat;
import com.qualara.ac.descriptives.statistics.univariate.ScaUniStat;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.InterpolationAlgorithms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Computes the data interestingness of fields and field pairs from their statistics. Each
 * criterion maps a statistic through its threshold table (ST to IT, monotone cubic interpolation)
 * to an interestingness in [0, 1]; the insight is weak below the table's low level, strong from
 * its high level on and moderate in between; where a test exists its p-value against the
 * significance level gives the significance. The summary interestingness is the weighted mean of
 * the criteria used.
 */
public class InterestAlgorithms {

    /**
     * Supplies which criteria are used, the ST and IT tables, the criterion weights and the
     * significance level that every calc method reads.
     */
    private final DataInterestingnessSettings settings;
    private final EffectAlgorithms effectAlgorithms;

    public InterestAlgorithms(DataInterestingnessSettings settings, EffectAlgorithms effectAlgorithms) {
        this.settings = settings;
        this.effectAlgorithms = effectAlgorithms;
    }

    /**
     * Interpolated interestingness of x in the table; x beyond the last finite threshold gets the
     * last value.
     */
    static double interpolate(List<Double> st, List<Double> it, double x) {
        // A missing x, an empty table or ST and IT lists of different length all give a missing
        // value rather than an exception.
        if (st == null || it == null || st.isEmpty() || st.size() != it.size() || MissingValue.isMissing(x))
            return MissingValue.getMissing();
        // Infinite thresholds mark open ends of a table, so only the finite pairs go into the
        // interpolation; the two lists stay aligned by index.
        List<Double> fs = new ArrayList<Double>();
        List<Double> fi = new ArrayList<Double>();
        for (int i = 0; i < st.size(); i++) {
            if (!Double.isInfinite(st.get(i))) {
                fs.add(st.get(i));
                fi.add(it.get(i));
            }
        }
        if (fs.isEmpty())
            return MissingValue.getMissing();
        // Below the first finite threshold the curve is flat at its first value, so no
        // extrapolation happens.
        if (x <= fs.get(0))
            return fi.get(0);
        // At or beyond the last finite threshold the last value of the full IT list is used, which
        // includes an entry whose threshold is infinite.
        if (x >= fs.get(fs.size() - 1))
            return it.get(it.size() - 1);
        // Monotone interpolation keeps the curve from overshooting between points, so a larger
        // statistic never gets a smaller interestingness.
        double v = InterpolationAlgorithms.monotoneCubicInterpolation(fs, fi, x);
        // If the cubic step gives no value, linear interpolation inside the bracketing pair is
        // used instead; for thresholds 1 and 3 with values 0.2 and 0.6, x = 2 gives 0.4.
        if (MissingValue.isMissing(v)) {
            for (int i = 1; i < fs.size(); i++)
                if (x <= fs.get(i))
                    return fi.get(i - 1) + (fi.get(i) - fi.get(i - 1)) * (x - fs.get(i - 1)) / (fs.get(i) - fs.get(i - 1));
        }
        // The result is clamped to [0, 1].
        return Math.max(0.0, Math.min(1.0, v));
    }

    /**
     * Classifies x against the raw ST list, infinite entries included. With st = [0.1, 0.3, 0.5,
     * 0.8]: 0.05 is VERYWEAK, 0.2 WEAK, 0.4 MODERATE, 0.6 STRONG and 0.9 VERYSTRONG. With only two
     * entries, every x from st[1] on is STRONG.
     */
    static DataInterestInsights.Insight insight(List<Double> st, double x) {
        if (MissingValue.isMissing(x) || st == null || st.size() < 2)
            return DataInterestInsights.Insight.UNKNOWN;
        double low = st.get(1), upp = st.get(st.size() - 2);
        if (x <= st.get(0))
            return DataInterestInsights.Insight.VERYWEAK;
        if (x < low)
            return DataInterestInsights.Insight.WEAK;
        if (x < upp)
            return DataInterestInsights.Insight.MODERATE;
        // VERYSTRONG needs a finite last threshold, so a table ending in infinity tops out at
        // STRONG.
        if (st.size() > 2 && !Double.isInfinite(st.get(st.size() - 1)) && x >= st.get(st.size() - 1))
            return DataInterestInsights.Insight.VERYSTRONG;
        return DataInterestInsights.Insight.STRONG;
    }

    /**
     * Returns null when the criterion is switched off or the statistic is missing, so callers and
     * summary() treat an absent criterion as null. The criterion name selects the weight and the
     * used flag, while the tables key selects the ST and IT lists, so several criteria can share
     * one table.
     */
    private BaseInterest interest(String criterion, String tables, double x, double pValue) {
        if (!settings.isUsed(criterion) || MissingValue.isMissing(x))
            return null;
        BaseInterest result = new BaseInterest();
        result.setInterestingness(interpolate(settings.getST(tables), settings.getIT(tables), x));
        result.setInsight(insight(settings.getST(tables), x));
        result.setWeight(settings.getWeight(criterion));
        // Without a p-value the significance is left unset. Otherwise p below the significance
        // level is SIGNIFICANT; p equal to it is INSIGNIFICANT.
        if (!MissingValue.isMissing(pValue))
            result.setSignification(pValue < settings.getSigLevel() ? DataInterestInsights.Significance.SIGNIFICANT
                    : DataInterestInsights.Significance.INSIGNIFICANT);
        return result;
    }

    /**
     * Weighted mean over the parts that are non-null and have both an interestingness and a
     * weight. For weights 1 and 3 with interestingness 0.2 and 0.6 the result is (0.2 + 1.8) / 4 =
     * 0.5. If no part counts, the result is missing.
     */
    private static double summary(BaseInterest... parts) {
        double sum = 0, weight = 0;
        for (BaseInterest part : parts) {
            if (part != null && !MissingValue.isMissing(part.getInterestingness()) && !MissingValue.isMissing(part.getWeight())) {
                sum += part.getWeight() * part.getInterestingness();
                weight += part.getWeight();
            }
        }
        return weight > 0 ? sum / weight : MissingValue.getMissing();
    }

    private static double missingShare(CountStat count) {
        return count == null ? MissingValue.getMissing() : count.getWeightedMissingPercentage();
    }

    /**
     * All completeness criteria share the "IComplete" table and have no test, so no significance
     * is set.
     */
    private BaseInterest completeness(String criterion, double missingShare) {
        return interest(criterion, "IComplete", missingShare, MissingValue.getMissing());
    }

    /**
     * Completeness is computed even without uniStat. The shape criteria need the univariate
     * statistics and skip any whose inputs are missing or whose standard error is not positive.
     */
    public ScaUniInterest calcScaUniInterest(ScaUniStat uniStat, CountStat countStat) {
        ScaUniInterest result = new ScaUniInterest();
        result.completeness = completeness("IUniContComplete", missingShare(countStat));
        if (uniStat != null) {
            if (uniStat.getLowerOutlier() != null && uniStat.getUpperOutlier() != null && uniStat.getWeight() > 0) {
                // Outliers in percent of the valid weight.
                double share = 100.0 * (uniStat.getLowerOutlier().getCount() + uniStat.getUpperOutlier().getCount())
                        / uniStat.getWeight();
                // For example, 3 lower and 2 upper outliers in a valid weight of 200 give a share
                // of 2.5.
                result.outliers = interest("IUniContOutliers", "IUniContOutliers", share, MissingValue.getMissing());
            }
            if (!MissingValue.isMissing(uniStat.getSkewness()) && uniStat.getStdErrSkew() > 0) {
                // The skewness over its standard error is a z statistic; its two-sided normal
                // p-value gives the significance.
                double z = Math.abs(uniStat.getSkewness() / uniStat.getStdErrSkew());
                result.asymmetry = interest("IUniContAsymmetry", "IUniContAsymmetry", z, 2 * normalUpper(z));
            }
            if (!MissingValue.isMissing(uniStat.getKurtosis()) && uniStat.getStdErrKurt() > 0) {
                double z = Math.abs(uniStat.getKurtosis() / uniStat.getStdErrKurt());
                result.peakedness = interest("IUniContPeakedness", "IUniContPeakedness", z, 2 * normalUpper(z));
            }
            // The effect result is stored even when no distShape interest follows; it is the only
            // input of distShape.
            result.esci = effectAlgorithms.calcScaUniEffect(uniStat);
            if (result.esci != null)
                result.distShape = interest("IUniContDistShape", "IUniContDistShape", result.esci.getEffectSize(),
                        uniStat.getdAgostinoK2() == null ? MissingValue.getMissing() : uniStat.getdAgostinoK2().getpValue());
        }
        // Null parts left by skipped criteria are ignored by summary().
        result.interestingness = summary(result.completeness, result.outliers, result.asymmetry, result.peakedness,
                result.distShape);
        return result;
    }

    /**
     * Upper tail of the standard normal; for z = 1.96 it is about 0.025, so the doubled two-sided
     * p is about 0.05.
     */
    static double normalUpper(double z) {
        return 1 - com.qualara.math.statistics.DistributionFunctions.cdfStdNorm(z);
    }

    public CatUniInterest calcCatUniInterest(CatUniStat uniStat, CountStat countStat) {
        CatUniInterest result = new CatUniInterest();
        result.completeness = completeness("IUniCateComplete", missingShare(countStat));
        // More than one category and a positive total keep expected = total / k and total -
        // expected above zero in the chi-square below.
        if (uniStat != null && uniStat.getTotalWeight() > 0 && uniStat.getNumOfCategories() > 1) {
            result.esci = effectAlgorithms.calcCatUniEffect(uniStat);
            ChiSquareTest test = uniStat.getOneSampleChiTest();
            if (result.esci != null)
                result.imbalance = interest("IUniCateImbalance", "IUniCateImbalance", result.esci.getEffectSize(),
                        test == null ? MissingValue.getMissing() : test.getpValue());
            if (settings.isUsed("IUniCateInfluentialCategories")) {
                InfluentialCategoriesForOneCat influentials = new InfluentialCategoriesForOneCat();
                double total = uniStat.getTotalWeight();
                int k = uniStat.getNumOfCategories();
                double expected = total / k;
                // max starts as missing so the first significant category always sets it.
                double sum = 0, weight = 0, max = MissingValue.getMissing();
                for (int i = 0; i < k; i++) {
                    double o = uniStat.getDistributions().get(i);
                    // The category against all others: a 1 df goodness-of-fit test.
                    double chi = (o - expected) * (o - expected) / expected
                            + (o - expected) * (o - expected) / (total - expected);
                    BaseInfluential item = new BaseInfluential();
                    item.oneCategoryIndex = i;
                    item.chiTest = new ChiSquareTest(chi, 1);
                    // The absolute deviation as a share of the total; the interpolation gets it
                    // times k, so 15 / 100 becomes 0.6 for k = 4.
                    item.effectSize = Math.abs(o - expected) / total;
                    item.interestingness = interpolate(settings.getiUniCateInfluentialCategoriesST(),
                            settings.getiUniCateInfluentialCategoriesIT(), item.effectSize * k);
                    item.insight = o > expected ? DataInterestInsights.UnusualInsight.UNUSUALHIGH
                            : o < expected ? DataInterestInsights.UnusualInsight.UNUSUALLOW
                                    : DataInterestInsights.UnusualInsight.NORMAL;
                    // Only significant categories are kept. Their average interestingness is
                    // weighted by their observed weight o, not by the settings weight.
                    if (item.chiTest.getpValue() < settings.getSigLevel()) {
                        influentials.influentials.add(item);
                        sum += o * item.interestingness;
                        weight += o;
                        if (MissingValue.isMissing(max) || item.interestingness > max)
                            max = item.interestingness;
                    }
                }
                // Sorting comes after the loop, so the indices stored in the items still refer to
                // the original category order.
                Collections.sort(influentials.influentials, STRONGEST_FIRST);
                result.influentialcategories = influentials;
                result.weightedAveIS = weight > 0 ? sum / weight : MissingValue.getMissing();
                result.maxIS = max;
            }
        }
        return result;
    }

    /**
     * Orders by interestingness descending, used for the influential categories and the
     * influential cells.
     */
    static final Comparator<BaseInfluential> STRONGEST_FIRST = new Comparator<BaseInfluential>() {
        @Override
        public int compare(BaseInfluential a, BaseInfluential b) {
            return Double.compare(b.getInterestingness(), a.getInterestingness());
        }
    };

    private MissingPatterns missingPatterns(String criterion, MissingCrossTable table) {
        // Null when the table is absent or the criterion is off.
        if (table == null || !settings.isUsed(criterion))
            return null;
        double anyMissing = table.getAMissBMissCount() + table.getAMissBValidCount() + table.getAValidBMissCount();
        // Written as !(x > 0) so that zero and NaN both return null.
        if (!(anyMissing > 0))
            return null;
        MissingPatterns result = new MissingPatterns();
        // For 10 records with both missing and 30 with exactly one missing, the share is 30 / 40 =
        // 0.75. The interest input 1 - 0.75 = 0.25 is the share missing together. All
        // missing-pattern criteria use the shared "IBiMissingPatterns" table.
        result.oneMissingShare = (table.getAMissBValidCount() + table.getAValidBMissCount()) / anyMissing;
        result.baseInterest = interest(criterion, "IBiMissingPatterns", 1 - result.oneMissingShare,
                MissingValue.getMissing());
        return result;
    }

    /**
     * A table without a positive total count gives a missing share, so completeness returns null.
     */
    private static double missingShare(MissingCrossTable table) {
        if (table == null || !(table.getTotalCount() > 0))
            return MissingValue.getMissing();
        return table.getMissingPercentage();
    }

    public ScaBivInterest calcScaBivInterest(ScaBivStat bivStat, ScaByScaScatterPlot plot, ScaOrdStat ordStatX,
            ScaOrdStat ordStatY, ScaUniStat uniStatX, ScaUniStat uniStatY) {
        ScaBivInterest result = new ScaBivInterest();
        // Without bivariate statistics the result stays empty, with no interestingness.
        if (bivStat == null)
            return result;
        result.completeness = completeness("IBiContComplete", missingShare(bivStat.getMissTable()));
        result.missingpatterns = missingPatterns("IBiContMissingPatterns", bivStat.getMissTable());
        result.esci = effectAlgorithms.calcScaBivEffect(bivStat);
        if (result.esci != null) {
            AssociationSignificance association = new AssociationSignificance();
            association.setEffectsize(result.esci.getEffectSize());
            association.setBaseInterest(interest("IBiContAssociation", "IBiContAssociation", result.esci.getEffectSize(),
                    bivStat.getFisherTransT() == null ? MissingValue.getMissing() : bivStat.getFisherTransT().getpValue()));
            result.associationsign = association;
        }
        // Positive standard deviations keep the pooled value above zero; the missing check on the
        // first mean skips pairs whose means were not computed.
        if (uniStatX != null && uniStatY != null && !MissingValue.isMissing(bivStat.getFirstMean())
                && uniStatX.getStdDev() > 0 && uniStatY.getStdDev() > 0) {
            // Standardized difference of the means over the pooled standard deviation.
            double pooled = Math.sqrt((uniStatX.getVariance() + uniStatY.getVariance()) / 2);
            // The means come from bivStat but the variances from the univariate statistics. For
            // means 10 and 13 with variances 4 and 14, pooled = 3 and d = 1.
            double d = Math.abs(bivStat.getFirstMean() - bivStat.getSecondMean()) / pooled;
            result.meansComparison = interest("IBiContMeansComparison", "IBiContMeansComparison", d,
                    bivStat.getPairSamT() == null ? MissingValue.getMissing() : bivStat.getPairSamT().getpValue());
        }
        // Missing patterns and association are unwrapped to their BaseInterest; either may be
        // null.
        result.interestingness = summary(result.completeness, result.missingpatterns == null ? null
                : result.missingpatterns.baseInterest, result.associationsign == null ? null
                        : result.associationsign.baseInterest, result.meansComparison);
        return result;
    }

    public CatBivInterest calcCatBivInterest(CatBivStat bivStat, Variable varX, Variable varY) {
        CatBivInterest result = new CatBivInterest();
        if (bivStat == null)
            return result;
        result.completeness = completeness("IBiCateComplete", missingShare(bivStat.getMissTable()));
        result.missingpatterns = missingPatterns("IBiCateMissingPatterns", bivStat.getMissTable());
        result.esci = effectAlgorithms.calcCatBivEffect(bivStat);
        Crosstabulation table = bivStat.getCrossTable();
        if (result.esci != null) {
            AssociationSignificance association = new AssociationSignificance();
            association.setEffectsize(result.esci.getEffectSize());
            association.setBaseInterest(interest("IBiCateAssociation", "IBiCateAssociation", result.esci.getEffectSize(),
                    bivStat.getPearsonChiTest() == null ? MissingValue.getMissing() : bivStat.getPearsonChiTest().getpValue()));
            // The log odds ratio is only defined for a 2 x 2 table. The quantile at 1 - sigLevel /
            // 2 gives the two-sided interval; a level of 0.05 gives about 1.96.
            if (table != null && table.getNumRows() == 2 && table.getNumCols() == 2)
                association.setLogOddsRatio(LogOddsRatio.compute(table.get(0, 0), table.get(0, 1), table.get(1, 0),
                        table.get(1, 1), com.qualara.math.statistics.DistributionFunctions.idfStdNorm(1 - settings.getSigLevel() / 2)));
            result.associationsign = association;
        }
        // Modes, similarity, monotonicity and influential cells all need a non-empty cross table;
        // without one those fields stay unset.
        if (table != null && table.getTotal() > 0) {
            result.fieldXModes = modes(table.getRowTotals(), varX);
            result.fieldYModes = modes(table.getColTotals(), varY);
            // Only fields with the same categories get common modes and a marginal comparison;
            // common modes are the X modes that also occur among the Y modes.
            if (varX != null && varY != null && DEUtility.haveSameCategories(varX, varY)) {
                result.similarInsight = DataInterestInsights.SimilarityInsight.SAMESCALES;
                result.commonModes = new ArrayList<DataVal>(result.fieldXModes);
                result.commonModes.retainAll(result.fieldYModes);
                result.marginalDC = marginalComparison(table);
            } else {
                result.similarInsight = DataInterestInsights.SimilarityInsight.DIFFERENTSCALES;
            }
            // Gamma needs both fields ordinal because it relies on the order of rows and columns;
            // its sign is dropped for the interestingness.
            if (varX != null && varY != null && varX.isOrdinal() && varY.isOrdinal()) {
                double gamma = gamma(table);
                if (!MissingValue.isMissing(gamma))
                    result.monotonicity = interest("IBiCateMonotonicity", "IBiCateMonotonicity", Math.abs(gamma),
                            MissingValue.getMissing());
            }
            if (settings.isUsed("IBiCateInfluentialCategories"))
                result.influentialcategories = influentialCells(table);
        }
        return result;
    }

    /**
     * max starts at 0, so all-zero totals give no modes. Ties give several modes. Indices the
     * encoder cannot decode are skipped.
     */
    private static List<DataVal> modes(double[] totals, Variable var) {
        List<DataVal> result = new ArrayList<DataVal>();
        double max = 0;
        for (double t : totals)
            max = Math.max(max, t);
        for (int i = 0; i < totals.length; i++)
            if (max > 0 && totals[i] == max && var != null && var.getEncoder() != null
                    && i < var.getEncoder().getNumOfCategories())
                result.add(var.getEncoder().decode(i));
        return result;
    }

    /**
     * The two margins against their common mean distribution: chi-square with k - 1 df.
     */
    private MarginalDistributionComparison marginalComparison(Crosstabulation table) {
        double[] rows = table.getRowTotals();
        double[] cols = table.getColTotals();
        // k is the smaller margin length, so extra categories on the longer side are left out.
        int k = Math.min(rows.length, cols.length);
        double total = table.getTotal();
        double[][] twoWay = new double[2][k];
        for (int i = 0; i < k; i++) {
            twoWay[0][i] = rows[i];
            twoWay[1][i] = cols[i];
        }
        MarginalDistributionComparison result = new MarginalDistributionComparison();
        result.chiTest = com.qualara.ac.descriptives.statistics.test.TestStatUtils.getPearsonChiSquareTest(twoWay);
        if (result.chiTest != null && total > 0)
            result.baseInterest = interest("IBiCateAssociation", "IBiCateAssociation",
                    Math.sqrt(result.chiTest.getChiSquare() / (2 * total)), result.chiTest.getpValue());
        return result;
    }

    /**
     * Goodman and Kruskal's gamma of a table with ordered rows and columns: (C - D) / (C + D)
     * over concordant and discordant pairs.
     */
    static double gamma(Crosstabulation table) {
        double concordant = 0, discordant = 0;
        int r = table.getNumRows(), c = table.getNumCols();
        // Each non-empty cell is paired with every cell in a later row: a cell further right is
        // concordant, one further left is discordant, and one in the same column is a tie and not
        // counted.
        for (int i = 0; i < r; i++)
            for (int j = 0; j < c; j++) {
                double w = table.get(i, j);
                if (w == 0)
                    continue;
                for (int k = i + 1; k < r; k++)
                    for (int l = 0; l < c; l++) {
                        if (l > j)
                            concordant += w * table.get(k, l);
                        else if (l < j)
                            discordant += w * table.get(k, l);
                    }
            }
        // For [[10, 5], [5, 10]], C = 10 * 10 = 100 and D = 5 * 5 = 25, so gamma = 75 / 125 = 0.6.
        // With no untied pairs the result is missing.
        return concordant + discordant > 0 ? (concordant - discordant) / (concordant + discordant)
                : MissingValue.getMissing();
    }

    /**
     * Cells whose weight departs significantly from independence (adjusted standardized residual
     * beyond the normal quantile of the significance level).
     */
    private InfluentialCategoriesForTwoCat influentialCells(Crosstabulation table) {
        InfluentialCategoriesForTwoCat result = new InfluentialCategoriesForTwoCat();
        double[] rows = table.getRowTotals();
        double[] cols = table.getColTotals();
        double n = table.getTotal();
        // The two-sided critical value, about 1.96 at a 0.05 level; it is also the scale for the
        // interestingness.
        double q = com.qualara.math.statistics.DistributionFunctions.idfStdNorm(1 - settings.getSigLevel() / 2);
        for (int i = 0; i < rows.length; i++)
            for (int j = 0; j < cols.length; j++) {
                // Empty rows or columns give an expected count of zero and are skipped.
                if (!(rows[i] > 0) || !(cols[j] > 0))
                    continue;
                // Expected count under independence.
                double e = rows[i] * cols[j] / n;
                // The denominator of the adjusted standardized residual. It is zero when a margin
                // holds the whole total, and that cell is then skipped.
                double denom = Math.sqrt(e * (1 - rows[i] / n) * (1 - cols[j] / n));
                if (!(denom > 0))
                    continue;
                // For n = 100, a row of 50, a column of 40 and a cell of 30: e = 20, denom =
                // sqrt(20 * 0.5 * 0.6) ≈ 2.449, z ≈ 4.08.
                double z = (table.get(i, j) - e) / denom;
                if (Math.abs(z) > q) {
                    BaseInfluential item = new BaseInfluential();
                    item.twoCategoriesIndexes = new Tuple2<Integer, Integer>(i, j);
                    item.chiTest = new ChiSquareTest(z * z, 1);
                    item.effectSize = Math.abs(table.get(i, j) - e) / n;
                    // Reaches 1 at twice the critical value; in the example 4.08 / 3.92 is capped
                    // to 1, and a barely significant cell gets just over 0.5.
                    item.interestingness = Math.min(1.0, Math.abs(z) / (2 * q));
                    item.insight = z > 0 ? DataInterestInsights.UnusualInsight.UNUSUALHIGH
                            : DataInterestInsights.UnusualInsight.UNUSUALLOW;
                    result.influentials.add(item);
                }
            }
        Collections.sort(result.influentials, STRONGEST_FIRST);
        return result;
    }

    /**
     * ordinal tells whether the categorical field is ordered, which gates the linearity criterion.
     */
    public ScaByCatInterest calcMixedBivInterest(ScaByCatBivStat bivStat, boolean ordinal) {
        ScaByCatInterest result = new ScaByCatInterest();
        if (bivStat == null)
            return result;
        result.completeness = completeness("IBiMixedComplete", missingShare(bivStat.getMissTable()));
        result.missingpatterns = missingPatterns("IBiMixedMissingPatterns", bivStat.getMissTable());
        result.esci = effectAlgorithms.calcMixedBivEffect(bivStat);
        if (result.esci != null) {
            AssociationSignificance association = new AssociationSignificance();
            association.setEffectsize(result.esci.getEffectSize());
            association.setBaseInterest(interest("IBiMixedAssociation", "IBiMixedAssociation", result.esci.getEffectSize(),
                    bivStat.getOneWayFtest() == null ? MissingValue.getMissing() : bivStat.getOneWayFtest().getpValue()));
            result.associationsign = association;
            // The squared Pearson correlation over the effect size; it needs a positive effect
            // size to divide by.
            if (ordinal && !MissingValue.isMissing(bivStat.getPearCorr()) && result.esci.getEffectSize() > 0)
                result.linearity = interest("IBiMixedLinearity", "IBiMixedLinearity",
                        bivStat.getPearCorr() * bivStat.getPearCorr() / result.esci.getEffectSize(), MissingValue.getMissing());
        }
        List<UniStatByCat> groups = bivStat.getUniStatByCatList();
        // A positive overall variance keeps the standard error of each group mean above zero.
        if (groups != null && !MissingValue.isMissing(bivStat.getVariance()) && bivStat.getVariance() > 0) {
            double sd = Math.sqrt(bivStat.getVariance());
            double maxMeanZ = MissingValue.getMissing(), maxVarRatio = MissingValue.getMissing();
            for (UniStatByCat g : groups) {
                if (!(g.getWeight() > 0))
                    continue;
                // The overall standard deviation scaled to the group size. For overall mean 50, sd
                // 10, group mean 53 and group weight 25, the standard error is 2 and z = 1.5.
                double z = Math.abs(g.getMean() - bivStat.getMean()) / (sd / Math.sqrt(g.getWeight()));
                if (MissingValue.isMissing(maxMeanZ) || z > maxMeanZ)
                    maxMeanZ = z;
                if (!MissingValue.isMissing(g.getVariance())) {
                    // Larger over smaller variance, always at least 1. The group variance is
                    // floored at 1e-300 so that a zero variance does not divide by zero. Group
                    // variance 4 against overall 16 gives 4.
                    double ratio = Math.max(g.getVariance(), bivStat.getVariance()) / Math.min(Math.max(g.getVariance(), 1e-300), bivStat.getVariance());
                    if (MissingValue.isMissing(maxVarRatio) || ratio > maxVarRatio)
                        maxVarRatio = ratio;
                }
            }
            // Only the largest group z is scored, with its two-sided normal p-value. If no group
            // had weight, maxMeanZ stays missing and interest() returns null.
            result.unusualCateMean = interest("IBiMixedUnusualCateMean", "IBiMixedUnusualCateMean", maxMeanZ,
                    MissingValue.isMissing(maxMeanZ) ? maxMeanZ : 2 * normalUpper(maxMeanZ));
            result.unusualCateVar = interest("IBiMixedUnusualCateVar", "IBiMixedUnusualCateVar", maxVarRatio,
                    MissingValue.getMissing());
        }
        // The same weighted mean as in the other calc methods, here over six optional parts.
        result.interestingness = summary(result.completeness, result.missingpatterns == null ? null
                : result.missingpatterns.baseInterest, result.associationsign == null ? null
                        : result.associationsign.baseInterest, result.linearity, result.unusualCateMean,
                result.unusualCateVar);
        return result;
    }
}
