/*
 * Computes effect sizes from statistics that are already calculated and rates each one against a
 * low and an upper level from EffectSettings. Each calc method returns null when its statistic is
 * null or the effect cannot be computed. The private helper plain wraps an effect with missing
 * interval fields. calcScaBivEffect alone adds a confidence interval, built from Fisher's z of r.
 */
package com.qualara.ac.descriptives.datainterest;

import com.qualara.ac.descriptives.settings.EffectSettings;
import com.qualara.ac.descriptives.statistics.bivariate.CatBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.ScaBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.ScaByCatBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.UniStatByCat;
import com.qualara.ac.descriptives.statistics.test.ChiSquareTest;
import com.qualara.ac.descriptives.statistics.univariate.CatUniStat;
import com.qualara.ac.descriptives.statistics.univariate.ScaUniStat;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.DistributionFunctions;

/**
 * Effect sizes, their strength (weak below the low level of the effect settings, strong from the
 * upper level on, moderate in between) and, when asked for, their confidence interval at the
 * confidence level 1 - sigLevel:
 * <ul>
 * <li>continuous field: coefficient of variation |sd / mean|;</li>
 * <li>categorical field: Cohen's w = sqrt(chi-square / (N (k - 1))) of the one-sample test;</li>
 * <li>two continuous fields: r squared (interval from Fisher's z);</li>
 * <li>two categorical fields: Cramer's V;</li>
 * <li>continuous by categorical: eta squared (two-category or more-category levels).</li>
 * </ul>
 */
public class EffectAlgorithms {

    private final EffectSettings settings;

    public EffectAlgorithms(EffectSettings settings) {
        // Null settings fall back to defaults, so no method has to check settings for null.
        this.settings = settings == null ? new EffectSettings() : settings;
    }

    /**
     * A missing effect is UNKNOWN. Each level starts its own band: with low 0.1 and upp 0.3, 0.05
     * is WEAK, 0.1 is MODERATE and 0.3 is STRONG.
     */
    static EffSizeConfInter.EffectStrength strength(double effect, double low, double upp) {
        if (MissingValue.isMissing(effect))
            return EffSizeConfInter.EffectStrength.UNKNOWN;
        if (effect < low)
            return EffSizeConfInter.EffectStrength.WEAK;
        if (effect < upp)
            return EffSizeConfInter.EffectStrength.MODERATE;
        return EffSizeConfInter.EffectStrength.STRONG;
    }

    private EffSizeConfInter plain(double effect, double low, double upp) {
        // A missing effect gives null rather than an UNKNOWN rating, so calcCatBivEffect returns
        // null for a missing Cramer's V.
        if (MissingValue.isMissing(effect))
            return null;
        return new EffSizeConfInter(effect, strength(effect, low, upp), MissingValue.getMissing(),
                MissingValue.getMissing(), MissingValue.getMissing());
    }

    public EffSizeConfInter calcScaUniEffect(ScaUniStat stat) {
        // A zero mean is rejected before the division. For example, sd 2 and mean -4 give |2 / -4|
        // = 0.5.
        if (stat == null || MissingValue.isMissing(stat.getStdDev()) || MissingValue.isMissing(stat.getMean())
                || stat.getMean() == 0)
            return null;
        return plain(Math.abs(stat.getStdDev() / stat.getMean()), settings.getScaUniLowLevelAssessEffSize(),
                settings.getScaUniUppLevelAssessEffSize());
    }

    public EffSizeConfInter calcCatUniEffect(CatUniStat stat) {
        if (stat == null)
            return null;
        ChiSquareTest test = stat.getOneSampleChiTest();
        // !(x > 0) rejects zero, negative and NaN weights or degrees of freedom. For example,
        // chi-square 8, N 100 and df 2 give sqrt(8 / 200) = 0.2.
        if (test == null || !(stat.getTotalWeight() > 0) || !(test.getDf() > 0))
            return null;
        return plain(Math.sqrt(test.getChiSquare() / (stat.getTotalWeight() * test.getDf())),
                settings.getCatUniLowLevelAssessEffSize(), settings.getCatUniUppLevelAssessEffSize());
    }

    public EffSizeConfInter calcScaBivEffect(ScaBivStat stat) {
        if (stat == null || MissingValue.isMissing(stat.getPearsonR()))
            return null;
        double r = stat.getPearsonR();
        double effect = r * r;
        EffSizeConfInter.EffectStrength strength = strength(effect, settings.getScaBivPeasonLowLevelAssessEffSize(),
                settings.getScaBivPeasonUppLevelAssessEffSize());
        double n = stat.getWeight();
        // An interval is built only when asked for, when n > 3 so that sqrt(n - 3) is real and
        // nonzero, and when |r| < 1 so that z is finite.
        if (settings.isComputeEffectSizeCI() && n > 3 && Math.abs(r) < 1) {
            double z = 0.5 * Math.log((1 + r) / (1 - r));
            // q is the two-sided standard normal quantile; sigLevel 0.05 gives the 0.975 quantile,
            // about 1.96.
            double q = DistributionFunctions.idfStdNorm(1 - settings.getSigLevel() / 2);
            double lo = Math.tanh(z - q / Math.sqrt(n - 3));
            double hi = Math.tanh(z + q / Math.sqrt(n - 3));
            // The r bounds are squared. If they straddle zero, the lower bound of r squared is 0:
            // lo -0.1 and hi 0.5 give [0, 0.25]. Otherwise, lo 0.2 and hi 0.6 give [0.04, 0.36].
            double loSq = lo * hi < 0 ? 0 : Math.min(lo * lo, hi * hi);
            double hiSq = Math.max(lo * lo, hi * hi);
            // The level is stored as a percentage, so sigLevel 0.05 gives 95.
            return new EffSizeConfInter(effect, strength, loSq, hiSq, 100 * (1 - settings.getSigLevel()));
        }
        // Without an interval, the effect and its strength are still returned.
        return new EffSizeConfInter(effect, strength, MissingValue.getMissing(), MissingValue.getMissing(),
                MissingValue.getMissing());
    }

    public EffSizeConfInter calcCatBivEffect(CatBivStat stat) {
        if (stat == null)
            return null;
        return plain(stat.getCramerV(), settings.getCatBivLowLevelAssessEffSize(),
                settings.getCatBivUppLevelAssessEffSize());
    }

    public EffSizeConfInter calcMixedBivEffect(ScaByCatBivStat stat) {
        if (stat == null || MissingValue.isMissing(stat.getEta()))
            return null;
        // Counts only categories with positive weight. Exactly two selects the two-category
        // levels; any other count, including a null list, selects the more-category levels.
        int groups = 0;
        if (stat.getUniStatByCatList() != null)
            for (UniStatByCat g : stat.getUniStatByCatList())
                if (g.getWeight() > 0)
                    groups++;
        double effect = stat.getEta() * stat.getEta();
        if (groups == 2)
            return plain(effect, settings.getTwoCatLowLevelAssessEffSize(), settings.getTwoCatUppLevelAssessEffSize());
        return plain(effect, settings.getMoreCatLowLevelAssessEffSize(), settings.getMoreCatUppLevelAssessEffSize());
    }
}
