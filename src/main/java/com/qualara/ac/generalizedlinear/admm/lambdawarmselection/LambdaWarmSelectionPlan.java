/*
 * Wraps one ADMM estimation run as a delegate plan for the "admm" module and director. It hands
 * back the parameters it was given, builds its input containers from the mapper shared data, and
 * supplies an iteration source only when sampling is on. The constructor stores every setting; the
 * three booleans are read only later, when readDataFromInputs builds its source.
 */
package com.qualara.ac.generalizedlinear.admm.lambdawarmselection;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.generalizedlinear.admm.base.ADMMUtils;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.directorapi.plans.DelegateExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.IterationDataPointer;

public class LambdaWarmSelectionPlan implements DelegateExecutionPlan,IterationDataPointer{

	MutableParameters parameters = null;

	private ContainerService containerService = null;

	private ACSerializable mapperSharedData = null;

	GLESettings gleSettings = null;

	private ADMMUtils utils = null;

	boolean tgtIsCat = false;

	boolean useSample = false;

	boolean hasCaseCount = false;
	public LambdaWarmSelectionPlan(MutableParameters parameters,	ACSerializable mapperSharedData, GLESettings settings, ContainerService containerService,boolean tgtIsCat,boolean useSample,boolean hasCaseCount) {
		this.parameters = parameters;
		this.mapperSharedData = mapperSharedData;
		this.containerService = containerService;
		
		this.gleSettings = settings;
		this.tgtIsCat = tgtIsCat;
		this.useSample = useSample;
		this.hasCaseCount = hasCaseCount;
		
		utils = new ADMMUtils();
	}

	/**
	 * With sampling on, returns a single IterationSource that reports 1 for a categorical target;
	 * for any other target it reports 0 when there is a case count and 1 otherwise. With sampling
	 * off, it returns null instead of an array.
	 */
	@Override
	public Source[] readDataFromInputs() {
		if(this.useSample){
			Source[] res = new Source[1];
			
			if(tgtIsCat){
				res[0] = new IterationSource(){
					@Override
					public int get() {
						return 1;
					}					
				};
			}else{
				res[0] = new IterationSource(){
					@Override
					public int get() {
						if(hasCaseCount){
							return 0;
						}else{
							return 1;
						}
					}					
				};
			}
			return res;
		}else{
			return null;
		}
	}

	@Override
	public String getModuleId() {
		return "admm";
	}

	@Override
	public String getDirectorId() {
		return "admm";
	}

	@Override
	public Parameters getParameters() {
		return parameters;
	}

	/**
	 * A new container channel is built from the mapper shared data on each call, through the
	 * helper created in the constructor.
	 */
	@Override
	public ContainerChannel getInputContainers() {
		return utils.generateEstimateSharedData(mapperSharedData,containerService);
	}
}
