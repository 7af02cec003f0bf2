package com.qualara.ac.descriptives.datainterest;

import com.qualara.math.MissingValue;

/**
 * The log odds ratio of a 2 x 2 table (a b / c d) with its standard error sqrt(1/a + 1/b + 1/c +
 * 1/d) and confidence interval. A table with an empty cell gets 0.5 added to every cell.
 */
public class LogOddsRatio {

    double logOddsRatio = MissingValue.getMissing();
    double stdErr = MissingValue.getMissing();
    double lowConf = MissingValue.getMissing();
    double uppConf = MissingValue.getMissing();

    LogOddsRatio() {
    }

    /**
     * The ratio of the table, z the normal quantile of the confidence level (1.96 for 95%).
     */
    static LogOddsRatio compute(double a, double b, double c, double d, double z) {
        LogOddsRatio result = new LogOddsRatio();
        if (a == 0 || b == 0 || c == 0 || d == 0) {
            a += 0.5;
            b += 0.5;
            c += 0.5;
            d += 0.5;
        }
        result.logOddsRatio = Math.log(a * d / (b * c));
        result.stdErr = Math.sqrt(1 / a + 1 / b + 1 / c + 1 / d);
        result.lowConf = result.logOddsRatio - z * result.stdErr;
        result.uppConf = result.logOddsRatio + z * result.stdErr;
        return result;
    }

    public double getLogOddsRatio() {
        return logOddsRatio;
    }

    public double getOddsRatio() {
        return MissingValue.isMissing(logOddsRatio) ? logOddsRatio : Math.exp(logOddsRatio);
    }

    public double getStdErr() {
        return stdErr;
    }

    public double getLowConf() {
        return lowConf;
    }

    public double getUppConf() {
        return uppConf;
    }

    @Override
    public int hashCode() {
        long t = Double.doubleToLongBits(logOddsRatio), s = Double.doubleToLongBits(stdErr);
        return 31 * (int) (t ^ (t >>> 32)) + (int) (s ^ (s >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        LogOddsRatio o = (LogOddsRatio) obj;
        return Double.compare(logOddsRatio, o.logOddsRatio) == 0 && Double.compare(stdErr, o.stdErr) == 0;
    }

    @Override
    public String toString() {
        return "LogOddsRatio [logOddsRatio=" + logOddsRatio + ", stdErr=" + stdErr + ", lowConf=" + lowConf
                + ", uppConf=" + uppConf + "]";
    }
}
