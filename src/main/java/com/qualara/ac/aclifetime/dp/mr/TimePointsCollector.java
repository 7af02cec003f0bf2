package com.qualara.ac.aclifetime.dp.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.aclifetime.dp.enums.RecurrentDataStatus;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.datarecord.DataVal;

import java.util.List;

/**
 * Collects what a lifetime component needs to know about the time points of its data while the
 * data preparation reads the records: each component has its own collector (the observed times
 * and their counts for Kaplan-Meier, the cut points of a life table, the number of distinct times
 * for distribution fitting, the time range for regression). A collector is filled in the mappers,
 * merged in the reducers and finished by calculator(). The class name written with it lets the
 * reader create it again.
 */
public interface TimePointsCollector extends ACSerializable, Mergeable<TimePointsCollector>, Cloneable {

    /**
     * Adds one record of the given status, times and frequency.
     */
    void updateTimePoint(StatusType status, double beginTime, double endTime, double frequency);

    /**
     * Adds the records of one recurrent-events subject, found to have the given status.
     */
    void updateTimePoint(DataVal subjectID, RecurrentDataStatus status, List<double[]> recordList);

    /**
     * Finishes the collected values once all are merged.
     */
    void calculator();

    String getInstanceClassName();

    /**
     * An empty collector with the same settings.
     */
    TimePointsCollector clone();
}
