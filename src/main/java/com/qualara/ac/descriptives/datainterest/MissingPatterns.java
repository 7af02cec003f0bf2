package com.qualara.ac.descriptives.datainterest;

import com.qualara.math.MissingValue;

/**
 * How the missing values of two fields go together: the share of records with exactly one of the
 * two missing among records with any missing, and its interestingness (a low share means the two
 * fields are missing together).
 */
public class MissingPatterns {

    double oneMissingShare = MissingValue.getMissing();
    BaseInterest baseInterest = null;

    MissingPatterns() {
    }

    public double getOneMissingShare() {
        return oneMissingShare;
    }

    public BaseInterest getBaseInterest() {
        return baseInterest;
    }

    @Override
    public int hashCode() {
        long t = Double.doubleToLongBits(oneMissingShare);
        return 31 * (int) (t ^ (t >>> 32)) + (baseInterest == null ? 0 : baseInterest.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        MissingPatterns o = (MissingPatterns) obj;
        return Double.compare(oneMissingShare, o.oneMissingShare) == 0
                && (baseInterest == null ? o.baseInterest == null : baseInterest.equals(o.baseInterest));
    }

    @Override
    public String toString() {
        return "MissingPatterns [oneMissingShare=" + oneMissingShare + ", baseInterest=" + baseInterest + "]";
    }
}
