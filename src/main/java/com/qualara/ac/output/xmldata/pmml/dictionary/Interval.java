/*
 * Represents a numeric interval with optional left and right margins and a closure type, and
 * renders it as a short text condition with getIntervalStr.
 */
package com.qualara.ac.output.xmldata.pmml.dictionary;

import com.qualara.ac.output.xmldata.copyright.Copyright;

import java.text.DecimalFormat;

@Copyright
public class Interval implements DiscretizedValue {
    public enum ClosureType { openClosed, openOpen, closedOpen, closedClosed};

    private ClosureType closure;
    /**
     * Margins are boxed so that null can mark an open-ended side. The setters take primitives, so
     * once a margin is set it cannot be cleared.
     */
    private Double leftMargin;
    private Double rightMargin;

    public Interval() {
    }

    /**
     * @param closure
     */
    public void setClosure(ClosureType closure) {
        this.closure = closure;
    }

    /**
     * @return the leftMargin
     */
    public Double getLeftMargin() {
        return leftMargin;
    }

    /**
     * @param leftMargin
     */
    public void setLeftMargin(double leftMargin) {
        this.leftMargin = leftMargin;
    }

    /**
     * @return the rightMargin
     */
    public Double getRightMargin() {
        return rightMargin;
    }

    /**
     * @param rightMargin
     */
    public void setRightMargin(double rightMargin) {
        this.rightMargin = rightMargin;
    }

    /**
     * @return the closureType
     */
    public ClosureType getClosure() {
        return closure;
    }

    public String getIntervalStr(DecimalFormat numFormater) {
        String result = "";
        if (leftMargin == null && rightMargin == null) {
            return result;
        }

        // With one margin missing, the closure picks the operator and the result keeps a leading
        // space. Left 5 with closedOpen or closedClosed gives " >= 5", and other closures give " >
        // 5". Right 10 with closedOpen or openOpen gives " < 10", and otherwise " <= 10".
        if (leftMargin == null || rightMargin == null) {
            if (rightMargin == null) {
                if ((closure == Interval.ClosureType.closedOpen) || (closure == Interval.ClosureType.closedClosed)) {
                    result += " >= " + numFormater.format(leftMargin);
                } else {
                    result += " > " + numFormater.format(leftMargin);
                }
            }
            else {
                if ((closure == Interval.ClosureType.closedOpen) || (closure == Interval.ClosureType.openOpen)) {
                    result += " < " + numFormater.format(rightMargin);
                } else {
                    result += " <= " +  numFormater.format(rightMargin);
                }
            }
        } else {
            // With both margins set the closure is ignored; for example, 1.5 and 3 under a "0.#"
            // pattern give "1.5 ~ 3".
            result +=numFormater.format(leftMargin) + " ~ "+numFormater.format(rightMargin);
        }

        return result;
    }
}
