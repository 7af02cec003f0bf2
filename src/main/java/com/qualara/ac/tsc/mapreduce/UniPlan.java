/*
 * Describes a map-only data-parallel job for univariate models, in which each mapper runs the tsc
 * uni_mapper component on the input container. The constructor adds the model type from Settings
 * to the parameters before getMapStream hands them to the component. No reduce stream and no
 * mapper or reducer hints are given.
 */
package com.qualara.ac.tsc.mapreduce;

import com.qualara.ac.acbase.mr.ACJobAware;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.tsc.settings.SettingUtils;
import com.qualara.ac.tsc.settings.Settings;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;

import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class UniPlan implements DataParallelPlan, JobDimension,
JobAware {
	public String copyright(){ return "Copyright IBM Corp. 2011"; }
	private static Logger log = Logger.getLogger(UniPlan.class);
	/**
	 * Protected so subclasses can reach the parameters.
	 */
	protected MutableParameters parameters;
	private ContainerChannel containerChannel;
	
	public UniPlan(MutableParameters parameters, 
			 ContainerChannel containerChannel,
			 Settings settings){
		this.parameters = parameters;
		this.containerChannel = containerChannel;
		SettingUtils.addModelType2Param(settings, parameters);
	}

	@Override
	public ExecutionStream getMapStream() {
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
      	// The component is an anonymous StreamComponent subclass whose instance initializer sets
      	// its fields, with local id "0" as used by the connection and container mapping below.
      	builder.setComponents(
         new Components(new StreamComponent[] {
            new StreamComponent()
            {{
               id = "0";
               componentId = "uni_mapper";
               moduleId = "tsc";
               // Must be qualified with UniPlan.this: inside the initializer a bare parameters
               // names the component's own field, so it would just be assigned to itself.
               parameters = UniPlan.this.parameters;
            }}
         }));

      	builder.setDataConnections(
      			new DataConnections().connect("0", "application"));

      	final ExecutionStream.Builder applicationBuilder = builder;
      	IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {{
      	    // Binds component "0" to the plan's container, so that container is the mapper's
      	    // input.
      	    mapId("0", containerChannel);
      	}};
      	applicationBuilder.setApplicationInputContainers(contMap);
      	// Leaves the application input data null; input reaches the mapper only through the
      	// container mapped above.
      	applicationBuilder.setApplicationInputData(null);
		return builder.build();
	}

	@Override
	public ExecutionStream getReduceStream() {
		return null;
	}

	@Override
	public Integer getNumMappersHint() {
		return null;
	}

	@Override
	public Integer getNumReducersHint() {
		return null;
	}

	@Override
	public void setProperties(Properties properties) {
		if(log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG))
			log.debug("JobAware properties: " + properties);
		// Builds an ACJobAware from the job properties, the same way the other plans read their
		// capacity.
		ACJobAware jobAware = new ACJobAware(properties);
		jobAware.getMaxMapCapacity();
	}
}
