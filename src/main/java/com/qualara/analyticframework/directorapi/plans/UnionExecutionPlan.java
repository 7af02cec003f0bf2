package com.qualara.analyticframework.directorapi.plans;

import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;

import java.util.List;

/**
 * Puts the records of the run's inputs (branches, in input order) one after another into a single
 * output. The framework first hands the plan the data models of all branches and takes the data
 * model of the output from it; then every record of branch i becomes the output record the plan
 * makes of it. How fields of the branches are matched up is the plan's business.
 */
public interface UnionExecutionPlan extends ExecutionPlan {

    /**
     * The data model of the output, given the data models of the branches in input order. Called
     * once, before any toOutputRecord.
     */
    DataModel getOutputDataModel(List<DataModel> branchDataModels);

    /**
     * The output record (laid out as the output data model says) for a record of a branch.
     */
    Record toOutputRecord(int branch, Record record);
}
