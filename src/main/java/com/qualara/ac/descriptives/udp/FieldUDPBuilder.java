package com.qualara.ac.descriptives.udp;

import com.qualara.ac.acbase.Tuple2;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.ContinuousEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.score.DateTimeType;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.ac.descriptives.base.DEVariable;
import com.qualara.ac.descriptives.base.UniqueVarNameGenerator;
import com.qualara.ac.descriptives.settings.UDPSettings;
import com.qualara.ac.descriptives.statistics.univariate.CatUniStat;
import com.qualara.ac.descriptives.statistics.univariate.CountStat;
import com.qualara.ac.descriptives.statistics.univariate.FieldStatistics;
import com.qualara.ac.descriptives.statistics.univariate.MRApprOrdStatEx;
import com.qualara.ac.descriptives.statistics.univariate.MRFieldStatistics;
import com.qualara.ac.descriptives.statistics.univariate.MRScaUniStat;
import com.qualara.ac.descriptives.statistics.univariate.Outlier;
import com.qualara.ac.acbase.efbining.Percentile;
import com.qualara.ac.acbase.efbining.ScaBin;
import com.qualara.ac.acbase.efbining.ScaBinList;
import com.qualara.ac.descriptives.statistics.univariate.ScaOrdStat;
import com.qualara.ac.descriptives.statistics.univariate.ScaUniStat;
import com.qualara.ac.descriptives.transformationrules.DateTimeRule;
import com.qualara.ac.descriptives.transformationrules.OutlierRule;
import com.qualara.ac.descriptives.transformationrules.TransformRule;
import com.qualara.ac.descriptives.transformationrules.TransformType;
import com.qualara.ac.descriptives.transformationrules.TrimBlankRule;
import com.qualara.ac.descriptives.transformationrules.ZeroInflationRule;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

/**
 * The univariate data preparation (UDP) of one field, run by the data summary reducer on the
 * field's merged statistics:
 * <ul>
 * <li>outlier detection (boxplot: below Q1 - k IQR or above Q3 + k IQR), which sets the lower and
 * upper outliers of the summary statistics and, when the handling method is setToMissingVal or
 * coerceToCutoffVal and there are outliers, adds a derived field with that handling;</li>
 * <li>zero-inflation detection: a non-negative field whose zeros weigh at least the threshold
 * times the average weight of its other bins is marked zero-inflated and, with handling on, gets
 * a derived field without its zeros;</li>
 * <li>date and time durations: a date, time or timestamp field gets a derived continuous field
 * holding its distance from the reference date or time, in the unit that suits its range;</li>
 * <li>blank trimming: a string field with leading or trailing blanks gets a derived field with
 * them trimmed;</li>
 * <li>field role handling: fields missing too often or (nearly) constant lose their input role,
 * string fields with a distinct value per record become record IDs;</li>
 * <li>measure handling: numeric fields with few distinct values become nominal (flag for two),
 * categorical fields with many numeric distinct values continuous.</li>
 * </ul>
 * Each derived field carries its one rule (from the field it is derived from) and its own
 * statistics, and comes back in the result list after the field itself.
 */
public class FieldUDPBuilder {

    private final UDPSettings udpSettings;
    private final UniqueVarNameGenerator nameGenerator;
    private final DerivedStatHelper derivedStatHelper = new DerivedStatHelper();

    public FieldUDPBuilder(UDPSettings udpSettings, UniqueVarNameGenerator nameGenerator) {
        this.udpSettings = udpSettings;
        this.nameGenerator = nameGenerator;
    }

    public String copyright() {
        return "Copyright Example Vendor 2011";
    }

    public List<FieldStatistics> executeUDPAlgorithms(FieldStatistics stats) {
        List<FieldStatistics> result = new ArrayList<FieldStatistics>();
        result.add(stats);
        DEVariable var = stats.getVar();
        if (var == null)
            return result;

        handleFieldRole(stats);
        handleMeasure(stats);

        FieldStatistics dateStats = null;
        if (stats.getScaUniStat() != null || stats.getScaOrdStat() != null) {
            detectOutliers(stats.getScaUniStat(), stats.getScaOrdStat());
            FieldStatistics outlierStats = handleOutliers(stats);
            if (outlierStats != null)
                result.add(outlierStats);
            FieldStatistics zeroStats = handleZeroInflation(stats);
            if (zeroStats != null)
                result.add(zeroStats);
            dateStats = handleDateTime(stats);
            if (dateStats != null)
                result.add(dateStats);
        }
        if (stats.getCatUniStat() != null && var.isString()) {
            FieldStatistics trimStats = handleTrimBlanks(stats);
            if (trimStats != null)
                result.add(trimStats);
        }
        return result;
    }

    /**
     * A new derived variable from var: same role, the rule as its only rule.
     */
    private DEVariable createDerivedVar(DEVariable var, TransformRule rule) {
        DEVariable derived = var.clone();
        String newName = nameGenerator.getUniqueName(var.getName() + DEUtility.getNameSuffix(rule.getType()));
        derived.setName(newName);
        derived.setOriginalName(newName);
        derived.setDerivedField(true);
        derived.setReferVarName(var.getName());
        derived.setComputeUniStats(true);
        derived.getTransformRules().clearAllRules();
        rule.setOriginalName(var.getName());
        rule.setNewName(newName);
        derived.getTransformRules().addUDPRule(rule);
        return derived;
    }

    // ------------------------------------------------------------------------------------
    // Outliers
    // ------------------------------------------------------------------------------------

    /**
     * Boxplot outliers from the quartiles; the counts come from the bin list.
     */
    void detectOutliers(ScaUniStat uniStat, ScaOrdStat ordStat) {
        if (uniStat == null || ordStat == null || !"boxplot".equals(udpSettings.getOutlierDetectionMethod()))
            return;
        double[] bounds = boxplotBounds(ordStat, udpSettings.getKToControlBoxplotRange());
        if (bounds == null)
            return;
        uniStat.setLowerOutlier(countBelow(ordStat.getBinList(), bounds[0]));
        uniStat.setUpperOutlier(countAbove(ordStat.getBinList(), bounds[1]));
    }

    /**
     * Q1 - k IQR and Q3 + k IQR, or null without quartiles.
     */
    public static double[] boxplotBounds(ScaOrdStat ordStat, double k) {
        if (ordStat == null || ordStat.getPercentileList() == null)
            return null;
        Percentile q1 = ordStat.getPercentile(0.25);
        Percentile q3 = ordStat.getPercentile(0.75);
        if (q1 == null || q3 == null || MissingValue.isMissing(q1.getValue()) || MissingValue.isMissing(q3.getValue()))
            return null;
        double iqr = q3.getValue() - q1.getValue();
        return new double[] { q1.getValue() - k * iqr, q3.getValue() + k * iqr };
    }

    /**
     * The weight below boundary: bins wholly below count fully (lowerCount), a bin the boundary
     * cuts counts in proportion to the part below it, and upperCount also counts such bins fully.
     */
    public static Outlier countBelow(ScaBinList binList, double boundary) {
        double sure = 0, partial = 0, cut = 0;
        if (binList != null) {
            for (ScaBin bin : binList) {
                if (bin.getUpper() < boundary) {
                    sure += bin.getWeight();
                } else if (bin.getLower() < boundary) {
                    cut += bin.getWeight();
                    partial += bin.getWeight() * (boundary - bin.getLower()) / (bin.getUpper() - bin.getLower());
                }
            }
        }
        return new Outlier(boundary, sure + partial, sure, sure + cut);
    }

    /**
     * The weight above boundary, as countBelow.
     */
    public static Outlier countAbove(ScaBinList binList, double boundary) {
        double sure = 0, partial = 0, cut = 0;
        if (binList != null) {
            for (ScaBin bin : binList) {
                if (bin.getLower() > boundary) {
                    sure += bin.getWeight();
                } else if (bin.getUpper() > boundary) {
                    cut += bin.getWeight();
                    partial += bin.getWeight() * (bin.getUpper() - boundary) / (bin.getUpper() - bin.getLower());
                }
            }
        }
        return new Outlier(boundary, sure + partial, sure, sure + cut);
    }

    private FieldStatistics handleOutliers(FieldStatistics stats) {
        String method = udpSettings.getOutlierHandlingMethod();
        ScaUniStat uniStat = stats.getScaUniStat();
        ScaOrdStat ordStat = stats.getScaOrdStat();
        if (uniStat == null || ordStat == null || uniStat.getLowerOutlier() == null || uniStat.getUpperOutlier() == null)
            return null;
        if (!"setToMissingVal".equals(method) && !"coerceToCutoffVal".equals(method))
            return null;
        if (!(uniStat.getLowerOutlier().getUpperCount() + uniStat.getUpperOutlier().getUpperCount() > 0))
            return null;
        double lower = uniStat.getLowerOutlier().getBoundary();
        double upper = uniStat.getUpperOutlier().getBoundary();
        OutlierRule rule = new OutlierRule(method, lower, upper);
        DEVariable derived = createDerivedVar(stats.getVar(), rule);
        derived.setStorage(VariableStorage.Real);

        // The derived statistics are computed from the bins with the rule applied to their means.
        MRScaUniStat mrUni = new MRScaUniStat();
        CountStat count = new CountStat();
        if (stats.getScaCountStat() != null)
            count.merge(stats.getScaCountStat());
        double removed = 0;
        for (ScaBin bin : ordStat.getBinList()) {
            double mean = bin.getMean();
            if (mean < lower || mean > upper) {
                if ("setToMissingVal".equals(method)) {
                    removed += bin.getWeight();
                    continue;
                }
                mean = mean < lower ? lower : upper;
            }
            mrUni.update(mean, bin.getWeight());
        }
        FieldStatistics result = new FieldStatistics();
        result.setVar(derived);
        result.setScaCountStat(moveToMissing(count, removed));
        result.setScaUniStat(mrUni.getDerivedStatistics());
        return result;
    }

    private static CountStat moveToMissing(final CountStat countStat, final double weight) {
        if (!(weight > 0))
            return countStat;
        CountStat result = new CountStat();
        result.merge(countStat);
        result.updateMissingCount(weight);
        result.updateValidCount(-weight);
        return result;
    }

    // ------------------------------------------------------------------------------------
    // Zero inflation
    // ------------------------------------------------------------------------------------

    /**
     * The weight of the zeros when the field is zero-inflated, otherwise 0: the field has no
     * negative values, holds zeros and values other than zero, and the zeros weigh at least the
     * threshold times the average weight of its other bins.
     */
    public static double zeroInflationWeight(ScaOrdStat ordStat, int threshold) {
        if (ordStat == null || ordStat.getBinList() == null || ordStat.getBinList().size() < 2)
            return 0.0;
        ScaBinList bins = ordStat.getBinList();
        if (bins.get(0).getLower() < 0)
            return 0.0;
        double zero = MetadataUtils.getWeightOfValue(bins, 0.0);
        if (!(zero > 0))
            return 0.0;
        double others = 0;
        int numOthers = 0;
        for (ScaBin bin : bins) {
            if (!(bin.containOneValue() && bin.getLower() == 0.0)) {
                others += bin.getWeight();
                numOthers++;
            }
        }
        if (numOthers == 0 || !(others > 0))
            return 0.0;
        return zero >= threshold * (others / numOthers) ? zero : 0.0;
    }

    private FieldStatistics handleZeroInflation(FieldStatistics stats) {
        if (!udpSettings.isZeroInflationDetection())
            return null;
        double zeroWeight = zeroInflationWeight(stats.getScaOrdStat(), udpSettings.getZeroInflationThreshold());
        if (!(zeroWeight > 0))
            return null;
        DEVariable var = stats.getVar();
        var.setZeroInflated(true);
        MRFieldStatistics mrStats = stats.getMrFieldStat();
        if (!udpSettings.isZeroInflationHandling() || mrStats == null || mrStats.getScaUniStat() == null)
            return null;
        MRApprOrdStatEx withoutZero = mrStats.getScaApprOrdStatWithoutZero();
        if (withoutZero == null)
            return null;
        ZeroInflationRule rule = new ZeroInflationRule(zeroWeight);
        ScaOrdStat ordStat = derivedStatHelper.getDerivdScaOrdStat(var, mrStats, rule);
        ScaUniStat uniStat = derivedStatHelper.getDerivdScaUniStat(var, mrStats, rule);
        CountStat countStat = derivedStatHelper.getDerivdScaCountStat(stats.getScaCountStat(), rule);
        DEVariable derived = createDerivedVar(var, rule);
        derived.setZeroInflated(false);
        detectOutliers(uniStat, ordStat);
        FieldStatistics result = new FieldStatistics();
        result.setVar(derived);
        result.setScaCountStat(countStat);
        result.setScaUniStat(uniStat);
        result.setScaOrdStat(ordStat);
        return result;
    }

    // ------------------------------------------------------------------------------------
    // Date and time durations
    // ------------------------------------------------------------------------------------

    /**
     * The duration unit that suits a range of values of the given storage: dates are in days,
     * times and timestamps in seconds.
     */
    public static DateTimeRule.BestDuration bestDuration(VariableStorage storage, double range) {
        double days = storage == VariableStorage.Date ? range : range / 86400.0;
        if (storage == VariableStorage.Date || storage == VariableStorage.Timestamp) {
            if (days >= 2 * 365.25)
                return DateTimeRule.BestDuration.YEAR;
            if (days >= 60)
                return DateTimeRule.BestDuration.MONTH;
            if (storage == VariableStorage.Date || days >= 2)
                return DateTimeRule.BestDuration.DAY;
        }
        if (range >= 2 * 3600)
            return DateTimeRule.BestDuration.HOUR;
        if (range >= 120)
            return DateTimeRule.BestDuration.MINUTE;
        return DateTimeRule.BestDuration.SECOND;
    }

    /**
     * The size of the unit in the storage's own unit (days for dates, seconds otherwise).
     */
    public static double divisor(VariableStorage storage, DateTimeRule.BestDuration duration) {
        double day = storage == VariableStorage.Date ? 1.0 : 86400.0;
        switch (duration) {
        case YEAR:
            return 365.25 * day;
        case MONTH:
            return 30.4375 * day;
        case DAY:
            return day;
        case HOUR:
            return 3600.0;
        case MINUTE:
            return 60.0;
        default:
            return 1.0;
        }
    }

    private FieldStatistics handleDateTime(FieldStatistics stats) {
        DEVariable var = stats.getVar();
        VariableStorage storage = var.getStorage();
        boolean isDate = storage == VariableStorage.Date || storage == VariableStorage.Timestamp;
        boolean isTime = storage == VariableStorage.Time;
        if (var.isDerivedField() || !((isDate && udpSettings.isComputeDateDuration()) || (isTime && udpSettings.isComputeTimeDuration())))
            return null;
        ScaUniStat uniStat = stats.getScaUniStat();
        ScaOrdStat ordStat = stats.getScaOrdStat();
        if (uniStat == null || MissingValue.isMissing(uniStat.getRange()))
            return null;
        DateTimeRule.BestDuration duration = bestDuration(storage, uniStat.getRange());
        double reference = isTime ? udpSettings.getReferenceTime() : udpSettings.getReferenceDate();
        DateTimeRule rule = new DateTimeRule(duration, reference, divisor(storage, duration));
        DEVariable derived = createDerivedVar(var, rule);
        derived.setStorage(VariableStorage.Real);
        derived.setMeasureLevel(MeasureLevel.Continuous);
        derived.setDateTimeType(DateTimeType.Unknown);
        Encoder encoder = derivedStatHelper.getDerivedEncoder(var.getEncoder(), rule);
        derived.setEncoder(encoder != null ? encoder : new ContinuousEncoder());

        FieldStatistics result = new FieldStatistics();
        result.setVar(derived);
        result.setScaCountStat(stats.getScaCountStat());
        result.setScaUniStat(derivedStatHelper.getDerivedScaUniStat(uniStat, rule));
        if (ordStat != null && ordStat.getInterQuartMean() != null)
            result.setScaOrdStat(derivedStatHelper.getDerivedScaOrdStat(ordStat, rule));
        return result;
    }

    // ------------------------------------------------------------------------------------
    // Trim blanks
    // ------------------------------------------------------------------------------------

    private FieldStatistics handleTrimBlanks(FieldStatistics stats) {
        if (!udpSettings.isTrimBlank())
            return null;
        DEVariable var = stats.getVar();
        Encoder encoder = var.getEncoder();
        if (encoder == null)
            return null;
        boolean blanks = false;
        for (int i = 0; i < encoder.getNumOfCategories() && !blanks; i++) {
            DataVal val = encoder.decode(i);
            if (val != null && val.getDataType() == DataVal.DataType.STRING)
                blanks = DEUtility.hasBlanks((String) val.getUnderlyingValue(), udpSettings.getTrimType());
        }
        if (!blanks)
            return null;
        TrimBlankRule rule = new TrimBlankRule(udpSettings.getTrimType());
        Tuple2<CatUniStat, Encoder> trimmed = derivedStatHelper.getDerivedCatUniStat(stats.getCatUniStat(), encoder, rule);
        DEVariable derived = createDerivedVar(var, rule);
        derived.setEncoder(trimmed.second);
        FieldStatistics result = new FieldStatistics();
        result.setVar(derived);
        result.setCatCountStat(stats.getCatCountStat());
        result.setCatUniStat(trimmed.first);
        return result;
    }

    // ------------------------------------------------------------------------------------
    // Field role and measure
    // ------------------------------------------------------------------------------------

    private void handleFieldRole(FieldStatistics stats) {
        if ("none".equals(udpSettings.getFieldRoleHandling()))
            return;
        DEVariable var = stats.getVar();
        if (var.getRole() == VariableRole.Target || var.getRole() == VariableRole.FrequencyWeight)
            return;
        CountStat count = stats.getScaCountStat() != null ? stats.getScaCountStat() : stats.getCatCountStat();
        if (count == null)
            return;
        double missing = count.getWeightedMissingPercentage();
        if (!MissingValue.isMissing(missing) && missing > udpSettings.getFieldRoleMissingValueThreshold()) {
            var.setRole(VariableRole.None);
            return;
        }
        CatUniStat catStat = stats.getCatUniStat();
        if (catStat != null && catStat.getTotalWeight() > 0) {
            double modeShare = 0;
            for (Double w : catStat.getDistributions())
                modeShare = Math.max(modeShare, w / catStat.getTotalWeight());
            if (modeShare > udpSettings.getFieldRoleModeValueThreshold()) {
                var.setRole(VariableRole.None);
                return;
            }
            if (var.isString() && catStat.getNumOfCategories() > udpSettings.getDiffStrValueThreshold()
                    && catStat.getNumOfCategories() >= catStat.getTotalWeight() * udpSettings.getFieldRoleNumericValueThreshold())
                var.setRole(VariableRole.RecordId);
        } else if (stats.getScaOrdStat() != null && MetadataUtils.isOnlyOneValueInData(stats.getScaOrdStat().getBinList())) {
            var.setRole(VariableRole.None);
        }
    }

    private void handleMeasure(FieldStatistics stats) {
        if ("none".equals(udpSettings.getMeasureHandling()))
            return;
        DEVariable var = stats.getVar();
        if (var.isContinuous() && var.isNumeric() && stats.getScaOrdStat() != null && stats.getCatUniStat() != null) {
            ScaBinList bins = stats.getScaOrdStat().getBinList();
            if (bins != null && bins.isDiscrete() && bins.size() <= udpSettings.getDiffNumValueThreshold())
                var.setMeasureLevel(bins.size() == 2 ? MeasureLevel.Flag : MeasureLevel.Nominal);
        } else if (var.isCategorical() && stats.getCatUniStat() != null && var.getEncoder() instanceof CategoricalEncoder) {
            int numCats = stats.getCatUniStat().getNumOfCategories();
            if (numCats == 2 && !var.isFlag())
                var.setMeasureLevel(MeasureLevel.Flag);
        }
    }
}
