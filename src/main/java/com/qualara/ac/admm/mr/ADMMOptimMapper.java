/*
 * Runs one ADMM block's local optimization step by exchanging records with a client component
 * through a MapperAgent. initMapper reads the serialized shared state and keeps the tuple for this
 * block's offset, together with the global vector Z. It then builds either a closed-form solver,
 * for a quadratic objective, or an iterative inner optimizer. getMapperResults sends the current
 * estimates to the client and parses the statistics it returns: once for the quadratic case, and
 * otherwise repeatedly until the optimizer stops. Both methods use the instance fields, so
 * initMapper must run first.
 */
package com.qualara.ac.admm.mr;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.tuple.Tuple4;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.admm.base.ADMMMessageService;
import com.qualara.ac.admm.fitting.closedform.ADMMClosedForm;
import com.qualara.ac.admm.fitting.common.ADMMConverCrit;
import com.qualara.ac.admm.fitting.common.BaseOptAccumStats;
import com.qualara.ac.admm.fitting.common.BaseOptAccumStats.AccumStatsIndicator;
import com.qualara.ac.admm.fitting.common.InnerOptimizer;
import com.qualara.ac.admm.fitting.lbfgs.LBFGSOptimizer;
import com.qualara.ac.admm.fitting.newtonraphson.UCInnerOptimizer;
import com.qualara.ac.admm.i18n.Messages;
import com.qualara.ac.admm.setting.OptimSettings;
import com.qualara.ac.admm.setting.OptimSettings.OptimizationMethod;
import com.qualara.ac.admm.setting.OptimSettings.PenaltyType;
import com.qualara.ac.admm.setting.ParametersParser;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.RecordCounts;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.Structure;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DataVal.DataType;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ADMM Mapper to optimize sub-objective function.<br>
 * If the objective function is quadratic, then it uses a closed-form solution.<br>
 * Otherwise, a numerical optimization method (e.g. Newton-Raphson, L-BFGS) is applied.<br>
 */
public class ADMMOptimMapper implements ADMMMapper {
	public String copyright(){return "Copyright Example Vendor 2011";}
	
	private ComponentContext context = null;
	private Parameters clientInputParameters = null;
	private List<RecordChannel> clientInputData = null;
	private MapperAgent agent = null;
	
	private InnerOptimizer optimizer = null;
	/**
	 * Estimates for this block, taken from the shared stream; they stay null when no input is
	 * given or no tuple matches the offset.
	 */
	private double[] estParams = null; 
	private CCBitSet nonRedun = null;
	/**
	 * Tuple for this block. Its second and third members are overwritten with the new estimates
	 * and redundancy set, and it is returned as the mapper result.
	 */
	private Tuple4<Integer, double[], CCBitSet, double[]> result = null; 
	/**
	 * Global parameter vector read from the shared stream. It is passed to the solver and written
	 * back unchanged in the result.
	 */
	private double[] vectorZ = null; 
	
	private int nParam = 0;
	//indicates whether the objective function is quadratic
	private boolean isQuad = false;
	private ADMMClosedForm closedForm = null;
	private OptimSettings settings = null;
	
	/**
	 * Shared singleton used to report why the inner optimizer stopped.
	 */
	private ADMMMessageService messageServ = ADMMMessageService.getIntance();
	
	/**
	 * Keeps the context, parameters and client channel list for getMapperResults, then restores
	 * this block's state and builds the solver. The client channel list is kept by reference and
	 * is changed later by adding channels.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void initMapper(ComponentContext context,  Parameters parameters, DataInput admmDataInput, List<RecordChannel> clientInputData, Integer offset){
		this.context = context;
		this.clientInputParameters = parameters;
		this.clientInputData = clientInputData;
		double[] vectorU = null;
		
		try{
			ADMMDataStream sharedDataObj = new ADMMDataStream();
			if(admmDataInput != null){
				sharedDataObj.readObject(admmDataInput);
				// With zero or several tuples the matching offset is searched. If none matches,
				// estParams, nonRedun, vectorU and result all remain null.
				if(sharedDataObj.getList().size() != 1){
					for(int i=0; i<sharedDataObj.getList().size(); i++){
						Tuple4<Integer, double[], CCBitSet, double[]> tuple4 = sharedDataObj.getList().get(i);
						if(tuple4.first.equals(offset)){
							estParams = tuple4.second;
							nonRedun = tuple4.third;
							vectorU = tuple4.fourth;
							result = tuple4;
							break;
						}
					}
				}else{
					// A single tuple is used whatever its stored offset. Its first member is set
					// to this mapper's offset, so the returned tuple carries the right block id.
					estParams = sharedDataObj.getList().get(0).second;
					nonRedun = sharedDataObj.getList().get(0).third;
					result = sharedDataObj.getList().get(0);
					vectorU = sharedDataObj.getList().get(0).fourth;
					result.first = offset;
				}
				
				vectorZ = sharedDataObj.getGlobalParams();
			} 
		}catch(IOException e){
			// Stream read failures surface as a serialization error with no cause attached.
			throw new ACException(ACMessages.SERIALIZATION_ERROR);
		}
		
		ParamParser parser = ParamParser.getParser(clientInputParameters);
		// Exact, case-sensitive match: any other objectiveFunction value selects the iterative
		// path.
		this.isQuad = parser.getString("objectiveFunction").equals("Quadratic");
		
		ParametersParser paramsParser = new ParametersParser(parameters);
		settings = new OptimSettings();
		paramsParser.parse(settings);
		nParam = settings.getNumberOfParameters();
		
		//For quadratic objective function
		if(isQuad){
			// The bound is strict: with a threshold of 1000, 999 parameters pass and 1000
			// parameters raise the error. The same bound applies to Newton-Raphson.
			if (settings.getNumberOfParameters() < settings.getThreshold4LargeP()) {
				
			} else {
				throw new ACException(Messages.ERR_SETTING_LARGE_PARAM_FOR_QUADRATIC, 
						nParam, settings.getThreshold4LargeP());
			}
			
			// The closed form gets the multiplier U, the global Z and the penalty rho parsed from
			// the client parameters.
			this.closedForm = new ADMMClosedForm(nParam, vectorU, vectorZ, parser.getDouble("rho"));
		}else{
			if(settings.getOptimizationMethod() == OptimizationMethod.NewtonRaphson){
				if(settings.getNumberOfParameters() < settings.getThreshold4LargeP()){
					
			    }else{
			    	throw new ACException(Messages.ERR_SETTING_LARGE_PARAM_FOR_NR, 
			    			nParam, settings.getThreshold4LargeP());
			    }
				
				optimizer = new UCInnerOptimizer(nParam, settings);
			} else if (settings.getOptimizationMethod() == OptimizationMethod.LBFGS) {
				optimizer = new LBFGSOptimizer(nParam, settings);
			} else if (settings.getOptimizationMethod() == OptimizationMethod.Automatic) {
				// Automatic uses Newton-Raphson below the threshold and L-BFGS at or above it.
				// getMapperResults repeats this rule when it sets isLBFGS.
				if (settings.getNumberOfParameters() < settings.getThreshold4LargeP()) {
					optimizer = new UCInnerOptimizer(nParam, settings);
				} else {
					optimizer = new LBFGSOptimizer(nParam, settings);
				}
			}
			
			//initialize optimizer
			optimizer.initialize(estParams);
			// The initial redundancy set is what the first client pass sends, while the optimizer
			// is in its Initialized state. U and Z make the optimizer's objective include the ADMM
			// regularization term.
			optimizer.setRedunInit(nonRedun);
			optimizer.setForRegularization(vectorU, vectorZ);
		}		
	}

	/**
	 * Drives the client through the agent and returns one ADMMMapResults under key "1". A new
	 * agent is made on every call.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Map<String, ACSerializable> getMapperResults(){
		Map<String, ACSerializable> mapperResult = new HashMap<String, ACSerializable>();
		
		agent = new MapperAgent(context, clientInputParameters);
		
		double objFun = 0.0;
		DenseSymMatrix mATA = null;
		double[] vATy = null;
		
		if(isQuad){
			//for quadratic objective function
			//send empty/initial data to client
			clientInputData.add(prepareForClient(new double[nParam], new CCBitSet(nParam), new double[nParam], 3, 0));
			
			// A cache channel from the agent, if present, is passed to the client together with
			// the parameter record.
			RecordChannel cacheChannel = agent.getClientOutputCacheChannel();
			if(cacheChannel != null){
				clientInputData.add(cacheChannel);
			}
			
			agent.execute(AFUtils.toTraversableBuilder(clientInputData));
			
			//parse data
			BaseOptAccumStats accumStats = prepareForOptim(agent.getClientOutputResultChannel());	
			
			//closed form
			closedForm.setAccumStats(accumStats.getObjFun(), accumStats.getGradient(), accumStats.getHessian());
			// If estimation fails, result keeps the incoming estimates and objFun stays 0.0.
			if(closedForm.estimate()){
	            //update estimated parameters
				result.second = closedForm.getEstParams();
				objFun = closedForm.getObjFun();
			}
			
			//keep A'A and A'y for no penalty or L2 regularization
			if (settings.getPenaltyType() == PenaltyType.NoPenalty || settings.getPenaltyType() == PenaltyType.L2Regularization) {
				// The A'A and A'y matrices are returned only for no penalty or L2 regularization;
				// for other penalties they stay null.
				mATA = closedForm.getATA();
				vATy = closedForm.getATy();
			}
		}else{
			// Because && binds tighter than ||, this is true for LBFGS, or for Automatic with
			// nParam at or above the threshold.
			boolean isLBFGS = settings.getOptimizationMethod() == OptimizationMethod.LBFGS 
							|| settings.getOptimizationMethod() == OptimizationMethod.Automatic
							    && settings.getNumberOfParameters() >= settings.getThreshold4LargeP();

			//Newton_Raphson or LBFGS			
			boolean isCompGradInLineSearch = optimizer.getAccumStatsIndicator() == BaseOptAccumStats.AccumStatsIndicator.Gradient;
			// Cache channel added on the previous pass, kept so it can be removed before the new
			// one is added.
			RecordChannel addedCacheChannel = null;
			//main loop for iterative optimization
			while(optimizer.getState() != InnerOptimizer.OptimState.Stopped){
				
				//for L-BFGS, directly use gradient from line search
				boolean hasComputedStats = isLBFGS && isCompGradInLineSearch && optimizer.getState() == InnerOptimizer.OptimState.AfterLineSearchLoop;
				// When the client is skipped, the result channel from the previous execute is
				// parsed again, because the line search already produced the gradient.
				if(! hasComputedStats) {
					
					CCBitSet redun = null;
					if(optimizer.getState() == InnerOptimizer.OptimState.Initialized){
						redun = optimizer.getRedunInit();
					}else{
						redun = optimizer.getRedunCur();
					}
					
					//compute sufficient statistics (gradient/hession) at the current estParams
					int compInd = 0;
					// Codes sent to the client are 0 for ObjFun, 1 for ObjFunSHAll, 2 for Gradient
					// and 3 for Hessian; the quadratic path always sends 3.
					switch(optimizer.getAccumStatsIndicator()){
						case ObjFun:
							compInd = 0;
							break;
						case ObjFunSHAll:
							compInd = 1;
							break;
						case Gradient:
							compInd = 2;
							break;
						case Hessian:
							compInd = 3;
							break;
					}
					
					boolean exist = false;
					// The channel named "ToClientRecordChannel" is replaced in place, so the list
					// holds only one such channel. The cache channel, if any, is held once and
					// renewed on every replacement.
					for(int i=0; i<clientInputData.size(); i++){
						// On the first pass no such channel exists yet, so the record is appended
						// below without any cache channel. Cache channels are added only from the
						// second pass on.
						if(clientInputData.get(i).getName().equals("ToClientRecordChannel")){
							clientInputData.set(i, prepareForClient(optimizer.getEstParams(), redun, 
									optimizer.getEstParamsChange(), compInd, optimizer.getNIterations()));
				            
							RecordChannel cacheChannel = agent.getClientOutputCacheChannel();
							if(addedCacheChannel != null){
								clientInputData.remove(addedCacheChannel);
							}
							addedCacheChannel = cacheChannel;
							if(cacheChannel != null){
								clientInputData.add(cacheChannel);
							}
							        
							exist = true;
						}
					}
					if(! exist){
						clientInputData.add(prepareForClient(optimizer.getEstParams(), redun, 
								optimizer.getEstParamsChange(), compInd, optimizer.getNIterations()));
					}
					
					// Each execute runs the client over the whole input list, including the
					// replaced parameter record.
					agent.execute(AFUtils.toTraversableBuilder(clientInputData));
				}
				
				//parse data
				BaseOptAccumStats accumStats = prepareForOptim(agent.getClientOutputResultChannel());	
				// objFun keeps the value from the last pass, and that value is reported.
				objFun = accumStats.getObjFun();
				
				//Optimize
				optimizer.processAccumStats(accumStats);
			}
			
			if (optimizer.getState() == InnerOptimizer.OptimState.Stopped) {
				// The final estimates and the current redundancy set become this block's output.
				result.second = optimizer.getEstParams();
				result.third = optimizer.getRedunCur();

				// Each listed stop reason sends one warning; any other reason sends none.
				ADMMConverCrit stopRule = optimizer.getStopReason();
				if (stopRule == ADMMConverCrit.MAX_LINESEARCHITERS){
					messageServ.sendWarningMessage(Messages.WARNING_MAX_ITER_REACHED_LINE_SEARCH);
				}else if (stopRule == ADMMConverCrit.COMPLETE_SEPARATION){
					messageServ.sendWarningMessage(Messages.WARNING_COMP_SEPARATION_DETECTED);
				}else if (stopRule == ADMMConverCrit.QUASI_SEPARATION){
					messageServ.sendWarningMessage(Messages.WARNING_QUASI_COMP_SEPARATION_DETECTED);
				}else if (stopRule == ADMMConverCrit.REDUNDANT_HESSIAN){
					messageServ.sendWarningMessage(Messages.WARNING_SINGULARITY_HESSIAN);
				}else if (stopRule == ADMMConverCrit.MAX_ITERATIONS){
					messageServ.sendWarningMessage(Messages.WARNING_MAX_ITER_REACHED_INNER_OPTIM);
				}else if (stopRule == ADMMConverCrit.INVALIDSTATS){
					messageServ.sendWarningMessage(Messages.WARNING_INVALID_STATS);
				}
			}
		}
		
		List<Tuple4<Integer, double[], CCBitSet, double[]>> res = 
			new ArrayList<Tuple4<Integer, double[], CCBitSet, double[]>>();
		res.add(result);
		
		// On the iterative path mATA and vATy are null.
		mapperResult.put("1", new ADMMMapResults(objFun,
				                                 new ADMMDataStream(res, vectorZ), 
				                                 mATA, 
				                                 vATy));
		return mapperResult;
	}
	
    /**
     * Builds a channel named "ToClientRecordChannel" that yields one six-field record. The fields
     * are the estimates, the redundancy flags as 0/1, the compInd code, the search direction, the
     * iteration count and the non-negativity flags, which are all 0. The values are converted
     * once, when this method runs.
     */
    private RecordChannel prepareForClient(
			final double[] estParams,
			final CCBitSet redun, 
			final double[] searDir,
			final int compInd,
			final int nIter){
    	final List<DataVal> params = new ArrayList<DataVal>();
		for(double ele : estParams){
			params.add(new RealVal(ele));
		}
		
		//boolean array to integer array
		final List<DataVal> redList = new ArrayList<DataVal>();
		// One INT per index below redun.size(), where true becomes 1. For example, flags {true,
		// false} give [1, 0].
		for(int i=0; i<redun.size(); i++){
			boolean val = redun.get(i);
			if(val){
				redList.add(new IntVal(1));
			}else{
				redList.add(new IntVal(0));
			}
		}
		
		final List<DataVal> direction = new ArrayList<DataVal>();
		for(double ele : searDir){
			direction.add(new RealVal(ele));
		}		
		
		final List<DataVal> nonNegInds = new ArrayList<DataVal>();
		// One zero per parameter, so no parameter is held non-negative.
		for(int i=0; i<estParams.length; i++){
			nonNegInds.add(new IntVal(0));
		}
		
		return new RecordChannel() {
			public String getName() {
				return "ToClientRecordChannel";
			}

			// A new iterator is returned on each call, so the channel can be read more than once.
			public RecordIterator getRecordIterator() {
				return new RecordIterator() {

					int index = 0;

					public float getProgress() {
						// Progress is 0 before the single record is read and 1 after.
						return index / (float) 1;
					}

					public boolean hasNext() {
						return index < 1;
					}

					public Record next() {
						index++;

						return new Record() {

							@Override
							public DataVal getField(int pos) {
								Object o = null;
								if (pos == 0){
									o = new ListVal(DataType.REAL, params);
								} else if (pos == 1){
									o = new ListVal(DataType.INT, redList);
								} else if (pos == 2){
									o = new IntVal(compInd);
								} else if (pos == 3){
									o = new ListVal(DataType.REAL, direction);
								} else if (pos == 4){
									o = new IntVal(nIter);
								} else if (pos == 5){
									o = new ListVal(DataType.INT, nonNegInds);
								}
								// Positions outside 0 to 5 return null.
								return (DataVal) o;
							}

							@Override
							public int getNumFields() {
								// Matches positions 0 to 5 handled in getField.
								return 6;
							}
						};
					}
				};
			}

			// Client can inspect input data
			public DataModel getDataModel() {
				// The model reports one record with weight 1, and its fields are declared in the
				// same order as the record positions.
				DataModel model = new DataModel() {
					{
						
						recordCounts = new RecordCounts() {
							{
								unweightedCounts = 1.0;
								badWeightCount = 0.0;
								droppedCount = 0.0;
								weightedCount = 1.0;
								weightedDroppedCount = 0.0;
							}
						};
						
						fields = new Fields() {
							{
								Field.Builder fieldBuilder = new Field.Builder();
								
								//for estimated parameters
								fieldBuilder.setName("estParams");
								fieldBuilder.setDisplayLabel("estParams");
								fieldBuilder.setMeasure(Measure.CONTINUOUS);
								fieldBuilder.setRole(Role.NONE);
								fieldBuilder.setStorage(Storage.REAL);
								fieldBuilder.setStructure(Structure.LIST);
								fieldBuilder.setElementCount(params.size());
								addField(fieldBuilder.build());
								
								//for redundant parameters
								fieldBuilder.setName("redun");
								fieldBuilder.setDisplayLabel("redun");
								fieldBuilder.setMeasure(Measure.NOMINAL);
								fieldBuilder.setRole(Role.NONE);
								fieldBuilder.setStorage(Storage.INT);
								fieldBuilder.setStructure(Structure.LIST);
								fieldBuilder.setElementCount(redList.size());
								addField(fieldBuilder.build());
								
								//for the indicator whether to compute the OptimStats
								addField(new Field("indicator", Measure.NOMINAL, Storage.INT, Role.NONE));
								
								//for the search direction
								fieldBuilder.setName("direction");
								fieldBuilder.setDisplayLabel("direction");
								fieldBuilder.setMeasure(Measure.CONTINUOUS);
								fieldBuilder.setRole(Role.NONE);
								fieldBuilder.setStorage(Storage.REAL);
								fieldBuilder.setStructure(Structure.LIST);
								fieldBuilder.setElementCount(direction.size());
								addField(fieldBuilder.build());
								
								//for number of iterations
								addField(new Field("nIter", Measure.NOMINAL, Storage.INT, Role.NONE));

								//for the parameters held non-negative (none here)
								fieldBuilder.setName("nonNegInds");
								fieldBuilder.setDisplayLabel("nonNegAdjIndices");
								fieldBuilder.setMeasure(Measure.NOMINAL);
								fieldBuilder.setRole(Role.NONE);
								fieldBuilder.setStorage(Storage.INT);
								fieldBuilder.setStructure(Structure.LIST);
								fieldBuilder.setElementCount(nonNegInds.size());
								addField(fieldBuilder.build());
							}
						};
					}
				};

				return model;
			}
		};
    }

	//parse OptimStats
    private BaseOptAccumStats prepareForOptim(RecordChannel dataChannel){
		// Parses the client's result record by position: 0 is the objective, 1 the gradient, 2 the
		// Hessian, 3 the objFunSH values, and 4 to 6 the probability values. A field of an
		// unexpected type is skipped and leaves that statistic unset.
		BaseOptAccumStats accumStats =new BaseOptAccumStats();
		RecordIterator it = dataChannel.getRecordIterator();
		
		// Only the first record is read, and hasNext is not consulted.
		Record inRec = it.next();
						
		//objective function
		DataVal val = inRec.getField(0);
		if(DataType.REAL == val.getDataType()){
			accumStats.setObjFun(((RealVal)val).getVal());
		}
		
		//gradient
		val = inRec.getField(1);
		// The parameter count comes from the gradient list length and also sizes the Hessian. If
		// field 1 is not a list, the count stays 0.
		int nParams = 0;
		if(DataType.LIST == val.getDataType()){
			nParams = ((ListVal)val).size();
			double[] gradient = new double[nParams];
			for(int i=0; i<nParams; i++){
				DataVal elemVal = ((ListVal) val).getElement(i);
				if(elemVal.getDataType() == DataType.REAL){
					gradient[i] = ((RealVal)elemVal).getVal();
				}
			}
			accumStats.setGradient(gradient);
		}
		
		//Hessian
		if(isQuad || ! isQuad
			      && optimizer.getAccumStatsIndicator() != null
				  && optimizer.getAccumStatsIndicator() == AccumStatsIndicator.Hessian){
			
			val = inRec.getField(2);
			if(DataType.LIST == val.getDataType()){
				int size = ((ListVal)val).size();
				// The list elements are copied in order into the array behind getMatrix(), so the
				// client must send them in that array's layout.
				DenseSymMatrix hessMat = new DenseSymMatrix(nParams);
				double[] hessian = hessMat.getMatrix();
				for(int i=0; i<size; i++){
					DataVal elemVal = ((ListVal) val).getElement(i);
					if(elemVal.getDataType() == DataType.REAL){
						hessian[i] = ((RealVal)elemVal).getVal();
					}
				}
				accumStats.setHessian(hessMat);
			}
		}
		
		//Sufficient Statistics
		if(!isQuad && optimizer.getAccumStatsIndicator() != null
				&& optimizer.getAccumStatsIndicator() == AccumStatsIndicator.ObjFunSHAll){
			
			// Field 3 is read only on the iterative path, when the optimizer asks for ObjFunSHAll.
			val = inRec.getField(3);
			if(DataType.LIST == val.getDataType()){
				int size = ((ListVal)val).size();
				double[] objFunSH = new double[size];
				for(int i=0; i<size; i++){
					DataVal elemVal = ((ListVal) val).getElement(i);
					if(elemVal.getDataType() == DataType.REAL){
						objFunSH[i] = ((RealVal)elemVal).getVal();
					}
				}
				accumStats.setObjFunSHValues(objFunSH);
			}
		}
		
		//for Observed response probability and complete separation
		val = inRec.getField(4);
		// Fields 4 to 6 are read on every call, whatever the indicator.
		if(DataType.REAL == val.getDataType()){
			accumStats.setObsRespProbMin(((RealVal)val).getVal());
		}
		
		val = inRec.getField(5);
		if(DataType.REAL == val.getDataType()){
			accumStats.setObsRespProbMax(((RealVal)val).getVal());
		}
		
		val = inRec.getField(6);
		if(DataType.REAL == val.getDataType()){
			accumStats.setCompProbMin(((RealVal)val).getVal());
		}
		
		return accumStats;
	}

}
