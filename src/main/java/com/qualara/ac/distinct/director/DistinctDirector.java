/*
 * Gives the framework the distinct job's descriptor. Once init has stored the parameters and
 * setDataModel has stored the input data model, each getExecutionPlan call turns both into a new
 * DistinctPlan. postAnalyze passes results through unchanged.
 */
package com.qualara.ac.distinct.director;

import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DistinctDirector implements ExecutionDirector, DataModelConsumer {

    /**
     * Logger.
     */
    private static final Logger log = Logger.getLogger(DistinctDirector.class);

    /**
     * Startup parameters.
     */
    private Parameters params = null;

    /**
     * Mapper input data model.
     */
    private DataModel mapperInputDm = null;


    @Override
    public DirectorDescriptor getDescriptor() {
        return new DistinctDirectorDescriptor();
    }

    @Override
    public void init(Parameters params, DirectorContext context) {
        // Guarded debug logging
        if(log.isEnabledFor(Level.DEBUG))
            log.debug("Init component : " + this.getClass().getName());
        this.params = params;
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        // Both fields must be set first. With null params, DistinctData fails as soon as it reads
        // a parameter. With a null data model, it only skips resolving the group-by field
        // positions.
        return new DistinctPlan(params, mapperInputDm);
    }

    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
        return results;
    }

    @Override
    public void setDataModel(DataModel dataModel) {
        // Without this call, group-by names are not checked against the input fields when the plan
        // is built.
        this.mapperInputDm = dataModel;
    }
}
