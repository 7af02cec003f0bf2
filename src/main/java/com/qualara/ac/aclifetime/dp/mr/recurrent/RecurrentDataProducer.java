package com.qualara.ac.aclifetime.dp.mr.recurrent;

import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;

import java.util.List;

/**
 * Turns the records of one recurrent-events subject into the record a component's later jobs
 * read, in the layout its data model gives.
 */
public interface RecurrentDataProducer {

    DataModel getDataModel();

    /**
     * The record of one subject, from its encoded records.
     */
    Record getRecord(List<double[]> valuesList);
}
