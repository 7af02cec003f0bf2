/*
 * Four boxed Integer tallies: a total and a dropped figure, each kept both as a count and as a
 * frequency. Nothing here derives one figure from another or checks them against each other; each
 * setter stores its argument, null included, and each getter may return null when its figure was
 * never set.
 */
package com.qualara.ac.output.xmldata.statxml.common;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class Counts {
    private Integer totalCount;
    private Integer droppedCount;
    private Integer totalFreq;
    private Integer droppedFreq;

    public Integer getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    public Integer getDroppedCount() {
        return droppedCount;
    }

    public void setDroppedCount(Integer droppedCount) {
        this.droppedCount = droppedCount;
    }

    public Integer getTotalFreq() {
        return totalFreq;
    }

    public void setTotalFreq(Integer totalFreq) {
        this.totalFreq = totalFreq;
    }

    public Integer getDroppedFreq() {
        return droppedFreq;
    }

    public void setDroppedFreq(Integer droppedFreq) {
        this.droppedFreq = droppedFreq;
    }
}
