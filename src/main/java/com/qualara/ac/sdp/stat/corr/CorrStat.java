package com.qualara.ac.sdp.stat.corr;

import com.qualara.math.MissingValue;

/**
 * The strength of the relation of two fields and its p-value. The strength is |Pearson r| for two
 * continuous fields (CONT_CONT), eta for a continuous and a categorical one (MIXED) and Cramer's V
 * for two categorical ones (CAT_CAT); all lie in [0, 1], larger is stronger. Either value may be
 * missing when the data cannot give it.
 */
public class CorrStat {

    public enum CorrType {
        CONT_CONT, CAT_CAT, MIXED
    }

    private final CorrType corrType;
    private final double correlation;
    private final double pValue;

    public CorrStat(CorrType corrType, double correlation, double pValue) {
        this.corrType = corrType;
        this.correlation = correlation;
        this.pValue = pValue;
    }

    public CorrType getCorrType() {
        return corrType;
    }

    public double getCorrelation() {
        return correlation;
    }

    public double getpValue() {
        return pValue;
    }

    public boolean isValid() {
        return !MissingValue.isMissing(correlation);
    }

    @Override
    public String toString() {
        return "CorrStat [corrType=" + corrType + ", correlation=" + correlation + ", pValue=" + pValue + "]";
    }
}
