/*
 * Builds one delegate execution plan for each parameter set that TCMParameterBuilder derives from
 * the setting. Every plan reports the module and director id "tcm" and returns its own parameter
 * set. All plans read their input from the same InputContainerParser. The segments list from the
 * same builder is kept so that callers can match plans to segments.
 */
package com.qualara.ac.htcm.modeling.mr;

import com.qualara.ac.htcm.modeling.setting.InputContainerParser;
import com.qualara.ac.htcm.modeling.setting.Setting;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.directorapi.plans.DelegateExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;

import java.util.ArrayList;
import java.util.List;

/** 
 * Build one TCM execution plan for each set of TCM parameters
 */
 
public class TCMExecPlanBuilder {
	public String copyright(){
		return "Copyright IBM Corp. 2011"; //$NON-NLS-1$
	}
	
	private List<ExecutionPlan> plan =new ArrayList<ExecutionPlan>();
	private List<List<String>> segments = null;
	
	/** 
	 * Construction method 
	 *
	 */ 
	public TCMExecPlanBuilder(Setting setting,Parameters parameters,final InputContainerParser inputContainerParser) {
		//build all tcm parameters here
		TCMParameterBuilder pb = new TCMParameterBuilder(setting,parameters);
		// The builder makes one parameter set for each segment and target/predictor metric, with
		// segments in the outer loop, so this list is shorter than the plan list whenever there
		// are several metrics.
		segments = pb.getSegments();
		for(final Parameters p:pb.getParameters()){
			// Plans keep the builder's order: with 2 segments and 3 metrics, plans 0 to 2 belong
			// to segment 0 and plans 3 to 5 to segment 1.
			plan.add(generateExecutionPlan(p,inputContainerParser));
		}
		
	}

	/**
	 * The segment of each plan, in plan order per target/predictor setting.
	 */
	public List<List<String>> getSegments(){
		return segments;
	}

	public List<ExecutionPlan> getPlans(){
		return plan;
	}
	
	private ExecutionPlan generateExecutionPlan(final Parameters parameter,final InputContainerParser inputContainerParser) {
		ExecutionPlan plan = new DelegateExecutionPlan(){
			@Override
			public String getModuleId() {
				return "tcm"; //$NON-NLS-1$
			}
			@Override
			public String getDirectorId() {
				return "tcm"; //$NON-NLS-1$
			}
			@Override
			public Parameters getParameters(){
				return parameter;
			}
			@Override
			public ContainerChannel getInputContainers() {
				// The channel is asked of the shared parser on each call rather than captured when
				// the plan is built.
				return inputContainerParser.getContainerChannel();
			}			
		};
		return plan;
	}

}
