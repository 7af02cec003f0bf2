/*
 * Holds the record counts inherited from LifeTimeBaseSummary for one stratum and group, plus an
 * optional time points collector and optional predictor counts. Instances are merged, each adding
 * its counts, collector and predictor counts, and written to or read from a binary stream. The
 * collector's class name goes into the stream ahead of its data so that reading can rebuild the
 * right collector type, and a boolean flag records whether predictor counts follow.
 */
package com.qualara.ac.aclifetime.dp;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.aclifetime.dp.base.DPUtils;
import com.qualara.ac.aclifetime.dp.mr.TimePointsCollector;
import com.qualara.ac.aclifetime.shared.LifeTimeBaseSummary;
import com.qualara.ac.acregres.FactorCounts;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * What the data preparation found for one stratum and group (or for all records): the counts of
 * the records by status, the time points collector of the component, and, for parametric
 * regression, the counts of the predictor values.
 */
public class DPFinalStatistics extends LifeTimeBaseSummary implements ACSerializable, Mergeable<DPFinalStatistics> {

    private static final long serialVersionUID = 1L;

    /**
     * Counts how many instances have been folded into this one; starts at 1 for itself and, unlike
     * the other fields, is not written to the stream.
     */
    private int nMerged = 1;

    private TimePointsCollector timePointsCollector = null;

    private FactorCounts predictors = null;

    public DPFinalStatistics() {
    }

    public DPFinalStatistics(TimePointsCollector timePointsCollector) {
        this.timePointsCollector = timePointsCollector;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        super.writeObject(dataOutput);
        // A null name stands for no collector; readObject passes the name it reads to
        // DPUtils.readObject, so the order here, superclass data first, then name, collector and
        // predictors, must match readObject exactly.
        String className = timePointsCollector == null ? null : timePointsCollector.getInstanceClassName();
        ACSerializationUtils.writeString(className, dataOutput);
        DPUtils.writeObject(className, timePointsCollector, dataOutput);
        // This flag lets readObject tell whether predictor counts follow.
        dataOutput.writeBoolean(predictors != null);
        if (predictors != null) {
            predictors.writeObject(dataOutput);
        }
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        super.readObject(dataInput);
        String className = ACSerializationUtils.readString(dataInput);
        timePointsCollector = DPUtils.readObject(className, dataInput);
        // Reset first so an instance being reused does not keep the previous predictors when the
        // flag is false.
        predictors = null;
        if (dataInput.readBoolean()) {
            predictors = (FactorCounts) new FactorCounts().readObject(dataInput);
        }
        return this;
    }

    /**
     * Adds the counts, the time points and the predictor counts of other.
     */
    @Override
    public void merge(DPFinalStatistics other) {
        super.merge(other);
        // When this side has no collector it takes other's collector object itself, not a copy, so
        // both instances then refer to the same collector.
        if (timePointsCollector == null) {
            timePointsCollector = other.timePointsCollector;
        } else if (other.timePointsCollector != null) {
            timePointsCollector.merge(other.timePointsCollector);
        }
        if (predictors == null) {
            predictors = other.predictors;
        } else if (other.predictors != null) {
            predictors.mergeObject(other.predictors);
        }
        // Adding other's count keeps the merge count right when other already holds several merged
        // instances, for example 2 plus 3 gives 5.
        nMerged += other.nMerged;
    }

    @Override
    public int getNMerged() {
        return nMerged;
    }

    public TimePointsCollector getTimePointsCollector() {
        return timePointsCollector;
    }

    public void setTimePointsCollector(TimePointsCollector timePointsCollector) {
        this.timePointsCollector = timePointsCollector;
    }

    public FactorCounts getPredictors() {
        return predictors;
    }

    public void setPredictors(FactorCounts predictors) {
        this.predictors = predictors;
    }
}
