/*
 * Runs a sequence of ADMM fits, one per candidate penalty, and keeps the candidate whose fitted
 * parameters give the smallest average squared error over the cached records. The candidates are
 * either single lambdas or lambda1/lambda2 pairs. Calls must alternate: getExecutionPlan builds
 * the plan for the current candidate, and generateLambdaWarmSelectionResult reads that run's JSON
 * history, scores it and moves to the next candidate. Repeat until isFinish is true, then read
 * getLambda, getOptimEstimatedParams and getMinASE. Converged estimates from one fit become the
 * starting values of the next.
 */
package com.qualara.ac.generalizedlinear.admm.lambdawarmselection;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acjson.JsonReader;
import com.qualara.ac.acjson.admm.ADMMOptimHistory;
import com.qualara.ac.acjson.annotation.Persistence;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.record.FilterRecordIterator;
import com.qualara.ac.acregres.DesignMatrix;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.LinkFunctionType;
import com.qualara.ac.generalizedlinear.admm.base.ADMMUtils;
import com.qualara.ac.generalizedlinear.base.GLEFilterRecordIterator;
import com.qualara.ac.generalizedlinear.modelselection.variableselection.statistics.ASEStats;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.ac.generalizedlinear.settings.ScaleParaEstType;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.utilities.io.IOUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * do lambda choosen process
 *
 */
public class LambdaWarmSelectionProcess {
	
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}
	private double[] lambdaList = null;

	private List<Tuple2<Double, Double>> lambda1Lambda2List = null;

	private MutableParameters parameters = null;

	private ADMMUtils utils = null;

	private ContainerService containerService = null;

	private RecordChannel cachedData = null;

	private boolean tgtIsCat = false;

	private boolean useSample = false;

	private DesignMatrix designMatrix = null;

	private int[] effectIndex = null;

	private double[] depFreqCount = null;

	private double totalFreq = 0;

	private GLESettings settings = null;

	private VarList varList = null;

	/**
	 * Points at the candidate the next plan will use; only generateLambdaWarmSelectionResult
	 * advances it, once per parsed output.
	 */
	private int lambdaIndex = 0;
	
	private List<Double> estParams = null;
	
	private List<Double> optimEstParams = null;
	
	/**
	 * Starts at +infinity so that the first ASE that is not missing is always accepted;
	 * minASEIndex stays -1 until then.
	 */
	private double minASE = Double.POSITIVE_INFINITY;
	
	private int minASEIndex = -1;
	
	private CCBitSet initRedun = null;

	private boolean isPhiOrK = false;
	
	public LambdaWarmSelectionProcess(MutableParameters parameters,
			GLESettings settings, ContainerService containerService,
			RecordChannel cachedData, boolean tgtIsCat,boolean useSample,
			DesignMatrix designMatrix, int[] effectIndex, double[] depFreqCount,
			VarList varList, double totalFreq, double[] lambdaList,
			List<Tuple2<Double, Double>> lambda1Lambda2List) {
		this.parameters = parameters;
		this.settings = settings;
		this.containerService = containerService;
		this.cachedData = cachedData;
		this.tgtIsCat = tgtIsCat;
		this.useSample = useSample;
		this.designMatrix = designMatrix;
		this.effectIndex = effectIndex;
		this.varList = varList;
		this.totalFreq = totalFreq;
		this.depFreqCount = depFreqCount;
		this.lambdaList = lambdaList;
		this.lambda1Lambda2List = lambda1Lambda2List;
		utils = new ADMMUtils();
		
		this.lambdaIndex = 0;
		
		// isPhiOrK is true for a negative binomial model whose ancillary parameter is estimated by
		// MLE, or for a normal, inverse Gaussian, gamma or Tweedie model whose scale is estimated
		// by MLE. In those cases the last estimated parameter is transformed when results are
		// read.
		if(settings.getDistributionType()==DistributionType.NEG_BINOMIAL &&
				this.settings.getNegBinomAncParaEst() == ScaleParaEstType.MLE){
						 isPhiOrK = true;
		}
		
		if(this.settings.getScaleParaEstType() == ScaleParaEstType.MLE
				&& ( settings.getDistributionType() == DistributionType.NORMAL
				|| settings.getDistributionType() == DistributionType.INVERSE_GAUSS
				|| settings.getDistributionType() == DistributionType.GAMMA
				|| settings.getDistributionType() == DistributionType.TWEEDIE)){
			isPhiOrK = true;
		}
	}


	/**
	 * Once a previous fit has converged, its estimates replace the caller's initParams, which
	 * warm-starts this candidate. Without a converged fit, the caller's values are used. If
	 * neither candidate list is set, the method returns null.
	 */
	public ExecutionPlan getExecutionPlan(ACSerializable mapperSharedData, double[] initParams,CCBitSet initRedun, boolean hasCaseCount) {
		ExecutionPlan plan = null;
		if(this.estParams != null && this.estParams.size() > 0){
			int numOfParams = this.estParams.size();
			initParams = new double[numOfParams];
			for(int j=0;j<this.estParams.size();j++){
				initParams[j] = this.estParams.get(j);
			}
		}
		
		if (this.lambdaList != null) {
			MutableParameters mp = new MutableParameters(this.parameters);
			mp.setParameter(Parameter.makeRealParam("lambda",
					this.lambdaList[lambdaIndex]));
			plan = generateExecutionPlan(mp, this.settings, mapperSharedData,
					"admmOutput_" + lambdaIndex + ".json", this.designMatrix.getNFixedParameters(),
					initParams, initRedun,hasCaseCount);
		} else if (this.lambda1Lambda2List != null) {
			MutableParameters mp = new MutableParameters(this.parameters);
			mp.setParameter(Parameter.makeRealParam("lambda1",
					this.lambda1Lambda2List.get(lambdaIndex).first));
			mp.setParameter(Parameter.makeRealParam("lambda2",
					this.lambda1Lambda2List.get(lambdaIndex).second));
			plan = generateExecutionPlan(mp, this.settings, mapperSharedData,
					"admmOutput_" + lambdaIndex + ".json", this.designMatrix.getNFixedParameters(),
					initParams, initRedun,hasCaseCount);
		}
		// This redundancy set is the one returned later by getOptimEstimatedParams. It comes from
		// the most recent call.
		this.initRedun = initRedun;
		return plan;
	}

	/**
	 * The parameter count passed to the estimation parameters is taken from initParam.length.
	 * Penalty settings are then added, using whether the target is ordinal.
	 */
	private ExecutionPlan generateExecutionPlan(MutableParameters parameter,
			GLESettings settings, ACSerializable mapperSharedData,
			String containerEntryName, int numOfParams, double[] initParam,
			CCBitSet initRedun, boolean hasCaseCount) {
		MutableParameters params = this.utils.generateEstimateParameters(settings,
				parameter, initParam.length, initParam, initRedun,
				containerEntryName);
		
		utils.setParameters4Penalty(settings, params, designMatrix, varList.getTarget().isOrdinal());
		
		ExecutionPlan plan = new LambdaWarmSelectionPlan(params,
				mapperSharedData, settings, containerService,tgtIsCat,useSample,hasCaseCount);
		return plan;
	}

	/**
	 * Only CONTAINER results are read, and only the first container of each. A missing container
	 * or a missing "admmOutput.json" entry raises JSON_NOT_EXISTING, and a parse failure raises
	 * JSON_PARSE_ERROR. The container is closed even when an exception is thrown.
	 */
	public void generateLambdaWarmSelectionResult(DirectorExecutionResults results) {
		Iterator<DirectorExecutionResults.Result> it = results.iterator();
		while (it.hasNext()) {
			DirectorExecutionResults.Result result = it.next();
			if (result.getType() != DirectorExecutionResults.Result.ResultType.CONTAINER)
				continue;
			ContainerIterator inContainerIterator = result.asContainerChannel().getContainerIterator();
			ReadableContainer container = null;
			if(inContainerIterator.hasNext()){
				ReadableContainer inContainer = inContainerIterator.next();
				container = inContainer;
			}
			if(container != null){
				container.open();
				try{
					ContainerReadEntry entry = container.getEntry("admmOutput.json");
					if(entry == null){
						throw new ACException(ACMessages.JSON_NOT_EXISTING);
					}
					InputStream inputStream = entry.getData();
					if(inputStream != null){
						try {
							JSONObject obj = JSONObject.parse(inputStream);
							ADMMOptimHistory hist = new JsonReader(Persistence.PersistenceProfile.storage).readJson(ADMMOptimHistory.class, obj);
							List<Double> curEstParams = hist.getGlobalVar();
							boolean isConv = hist.getIsConverged();
							
							// The last global parameter is replaced by its exponential before
							// scoring and storage. For example, -0.693 becomes about 0.5.
							if(isPhiOrK){
								int pos = curEstParams.size()-1;
								double tau = curEstParams.get(pos);
								curEstParams.set(pos, Math.exp(tau));
							}
							
							double ase = computeASE(curEstParams);
							// A missing ASE never wins. Because of <=, a later candidate wins a
							// tie: with ASEs 2.0, 1.5, 1.5, index 2 is kept.
							if(!MissingValue.isMissing(ase) && ase <= this.minASE){
								this.minASE = ase;
								this.minASEIndex = this.lambdaIndex;
								this.optimEstParams = curEstParams;
							}

							// The warm start is replaced only by converged estimates, so a fit
							// that did not converge leaves the previous starting point in place.
							if(isConv){
								this.estParams = curEstParams;
							}
							
							lambdaIndex++;
						} catch (IOException e) {
							throw new ACException(ACMessages.JSON_PARSE_ERROR);
						}
					}
				}finally{
					IOUtils.close(new Closeable[]{container});
				}
			}else{
				throw new ACException(ACMessages.JSON_NOT_EXISTING);
			}
		}
	}

	/**
	 * Scores the parameters by a fresh full pass over the cached records, so every candidate is
	 * measured on the same data. When the link is negative binomial with an MLE ancillary
	 * parameter, the last element is also passed separately as the link parameter.
	 */
	private double computeASE(List<Double> estParams) {
		double[] beta = new double[estParams.size()];
		for(int i=0;i<estParams.size();i++){
			beta[i] = estParams.get(i);
		}
		double linkParam = 0.0;
		if(settings.getLinkFunctionType() == LinkFunctionType.NEG_BINOMIAL && 
				settings.getNegBinomAncParaEst() == ScaleParaEstType.MLE){
			linkParam = beta[beta.length - 1];
		}
		ASEStats aseStats = new ASEStats(designMatrix, effectIndex, beta, linkParam,depFreqCount,settings);
		FilterRecordIterator filterIterator = new GLEFilterRecordIterator(cachedData.getRecordIterator(), 
				this.varList, settings, true, totalFreq, this.depFreqCount, false); 
		aseStats.updateForIterator((Traversable) filterIterator);
		double ase = aseStats.getASEStats();
		return ase;
	}

	/**
	 * Returns the latest converged estimates, used as the warm start. This is null until some fit
	 * converges.
	 */
	public List<Double> getEstimatedParams() {
		return this.estParams;
	}
	
	/**
	 * Pairs the parameters of the lowest-ASE fit, which are null if no ASE was ever usable, with
	 * the most recent redundancy set.
	 */
	public Tuple2<List<Double>,CCBitSet> getOptimEstimatedParams() {
		return new Tuple2<List<Double>, CCBitSet>(this.optimEstParams,this.initRedun);
	}


	/**
	 * True once lambdaIndex has passed the last candidate. When lambdaList is null, the pair list
	 * is checked instead.
	 */
	public boolean isFinish() {
		boolean result = false;
		if (this.lambdaList != null) {
			if (this.lambdaIndex >= this.lambdaList.length)
				result = true;
		} else {
			if (this.lambdaIndex >= this.lambda1Lambda2List.size())
				result = true;
		}
		return result;
	}
	
	/**
	 * Result layout: slot 0 holds the single lambda, and slots 1 and 2 hold lambda1 and lambda2.
	 * Unused slots stay NaN. With no usable ASE (index -1), the last candidate is returned. For
	 * example, with the list {0.1, 0.01, 0.001} and a best index of 1, the result is {0.01, NaN,
	 * NaN}.
	 */
	public double[] getLambda() {
		double[] res = new double[3];
		res[0] = Double.NaN; res[1] = Double.NaN; res[2] = Double.NaN;
		
    	int choice = this.minASEIndex;
    	if(this.lambdaList != null ){
    		if(choice != -1){
    			res[0] = lambdaList[choice];
    		}else{
    			res[0] = lambdaList[lambdaList.length-1];
    		}
    	}
    	
    	if(lambda1Lambda2List != null ){
    		if(choice != -1){
    			res[1] = lambda1Lambda2List.get(choice).first;
    			res[2] = lambda1Lambda2List.get(choice).second;
    		}else{
    			res[1] = lambda1Lambda2List.get(lambda1Lambda2List.size()-1).first;
    			res[2] = lambda1Lambda2List.get(lambda1Lambda2List.size()-1).second;
    		}
    	}
    	
    	return res;
	}
	
	/**
	 * Returns +infinity if no candidate produced an ASE that was not missing.
	 */
	public double getMinASE(){
		return this.minASE;
	}

}
