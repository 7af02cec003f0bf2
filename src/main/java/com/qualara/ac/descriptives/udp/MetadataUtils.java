package com.qualara.ac.descriptives.udp;

import com.qualara.ac.acbase.efbining.ScaBin;
import com.qualara.ac.acbase.efbining.ScaBinList;

import java.util.List;

/**
 * Checks on the data of a field used by the data preparation.
 */
public final class MetadataUtils {

    private MetadataUtils() {
    }

    /**
     * True when the bins with weight hold one value only (a constant field); an empty or null list
     * counts as constant too.
     */
    public static boolean isOnlyOneValueInData(ScaBinList binList) {
        if (binList == null)
            return true;
        double lower = Double.NaN, upper = Double.NaN;
        for (ScaBin bin : binList) {
            if (!(bin.getWeight() > 0))
                continue;
            if (Double.isNaN(lower) || bin.getLower() < lower)
                lower = bin.getLower();
            if (Double.isNaN(upper) || bin.getUpper() > upper)
                upper = bin.getUpper();
        }
        return Double.isNaN(lower) || upper - lower <= 1e-14;
    }

    /**
     * True when at most one category has weight (a constant field).
     */
    public static boolean isOnlyOneValueInData(List<Double> distributions) {
        if (distributions == null)
            return true;
        int withWeight = 0;
        for (Double w : distributions)
            if (w != null && w > 0)
                withWeight++;
        return withWeight <= 1;
    }

    /**
     * The weight of the single-value bin at exactly value (0 when there is none).
     */
    public static double getWeightOfValue(ScaBinList binList, double value) {
        if (binList != null)
            for (ScaBin bin : binList)
                if (bin.containOneValue() && bin.getLower() == value)
                    return bin.getWeight();
        return 0.0;
    }
}
