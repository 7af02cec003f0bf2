/*
 * One row of parameter statistics: a label and six boxed Double values, from the estimate and its
 * standard error up to the bounds of a confidence interval. Each value is stored exactly as set,
 * and nothing computes one from another or checks that they agree.
 */
package com.qualara.ac.output.xmldata.statxml.common;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class ParameterStats {
    private String paramLabel;
    private Double estimate;
    private Double stdError;
    private Double tTest;
    private Double sig;
    /**
     * The lower and upper confidence bounds are independent fields; either may be null while the
     * other is set, and nothing checks that the lower one is the smaller.
     */
    private Double confIntervalLower;
    private Double confIntervalUpper;

    public String getParamLabel() {
        return paramLabel;
    }

    public void setParamLabel(String paramLabel) {
        this.paramLabel = paramLabel;
    }

    public Double getEstimate() {
        return estimate;
    }

    public void setEstimate(Double estimate) {
        this.estimate = estimate;
    }

    public Double getStdError() {
        return stdError;
    }

    public void setStdError(Double stdError) {
        this.stdError = stdError;
    }

    public Double getTTest() {
        return tTest;
    }

    public void setTTest(Double tTest) {
        this.tTest = tTest;
    }

    public Double getSig() {
        return sig;
    }

    public void setSig(Double sig) {
        this.sig = sig;
    }

    public Double getConfIntervalLower() {
        return confIntervalLower;
    }

    public void setConfIntervalLower(Double confIntervalLower) {
        this.confIntervalLower = confIntervalLower;
    }

    public Double getConfIntervalUpper() {
        return confIntervalUpper;
    }

    public void setConfIntervalUpper(Double confIntervalUpper) {
        this.confIntervalUpper = confIntervalUpper;
    }
}
