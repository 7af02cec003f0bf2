/*
 * Connects the aggregate module to the framework's director lifecycle. The framework supplies a
 * data model through setDataModel, init combines it with the parameters into settings, and
 * getExecutionPlan builds the map/reduce plan from those settings. Settings see only a model set
 * before init, and the plan holds null settings if init has not run. postAnalyze returns the
 * results unchanged.
 */
package com.qualara.ac.aggregate.director;

import com.qualara.ac.aggregate.common.settings.AggregateSettings;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AggregateDirector implements ExecutionDirector, DataModelConsumer {

    private static final Logger log = LogManager.getLogger(AggregateDirector.class);
    /**
     * Read only by init; stays null when setDataModel has not been called first.
     */
    private DataModel dataModel;

    private AggregateSettings settings;

    @Override
    public DirectorDescriptor getDescriptor() {
        return new AggregateDirectorDescriptor();
    }

    @Override
    public void init(Parameters params, DirectorContext context) {
        // The guard avoids building the message string when debug logging is off.
        if(log.isEnabled(Level.DEBUG))
        {
            log.debug("Init component : " + this.getClass().getName());
        }
        settings = new AggregateSettings(params, dataModel);
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        return new AggregatePlan(settings);
    }

    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
        return results;
    }

    @Override
    public void setDataModel(DataModel dataModel) {
        this.dataModel = dataModel;
    }
}
