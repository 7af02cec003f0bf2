/*
 * Runs one local fitting pass for an ADMM mapper. initMapper reads the shared stream, keeps the
 * tuple for this mapper's offset along with the global vector z, and builds either a closed-form
 * quadratic solver or an iterative inner optimizer from the parsed settings. getMapperResults then
 * drives the client agent over the data. For the quadratic case it runs one pass; otherwise it
 * loops until the optimizer reports Stopped. Each pass encodes the current estimates into a
 * one-record channel with prepareForClient, and prepareForOptim decodes the agent's result record
 * into accumulated statistics for the solver. initMapper must run first because getMapperResults
 * relies on the fields it sets.
 */
package com.qualara.ac.admm.mr;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.tuple.Tuple5;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.admm.base.ADMMMessageService;
import com.qualara.ac.admm.fitting.closedform.ADMMClosedForm;
import com.qualara.ac.admm.fitting.common.ADMMConverCrit;
import com.qualara.ac.admm.fitting.common.BaseOptAccumStats;
import com.qualara.ac.admm.fitting.common.InnerOptimizer;
import com.qualara.ac.admm.fitting.lbfgs.LBFGSOptimizer;
import com.qualara.ac.admm.fitting.newtonraphson.UCInnerOptimizer;
import com.qualara.ac.admm.i18n.Messages;
import com.qualara.ac.admm.setting.OptimSettings;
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
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds per-mapper state between initMapper and getMapperResults; at most one of closedForm and
 * optimizer is created, chosen by isQuad.
 */
public class ADMMOptimMapper implements ADMMMapper {

	/** Context */
	private ComponentContext context = null;

	/** Client parameters */
	private Parameters clientInputParameters = null;

	/** Client data channel */
	private List<RecordChannel> clientInputData = null;

	/** Client agent */
	private MapperAgent agent = null;

	//===== Inner Optimizer
	private InnerOptimizer optimizer = null;

	/**
	 * Initial estimates from the tuple matching this mapper's offset; stays null when no shared
	 * input is given.
	 */
	private double[] estParams = null;

	private int[] nonNegInds = null;
	
	/**
	 * Redundancy set from the matched tuple, handed to the optimizer as its initial redundancy.
	 */
	private CCBitSet nonRedun = null;

	/**
	 * The tuple selected for this offset; getMapperResults writes the new estimates (and
	 * redundancy) into it in place and returns it.
	 */
	private Tuple5<Integer, double[], CCBitSet, double[], int[]> result = null;

	/**
	 * Global vector from the shared stream; passed to the solver and sent back unchanged in the
	 * result stream.
	 */
	private double[] vectorZ = null;

	private int nParam = 0;

	/**
	 * True only when the objectiveFunction parameter is exactly "Quadratic"; it also decides which
	 * fields prepareForOptim reads.
	 */
	private boolean isQuad = false;

	/**
	 * Created only in the quadratic case; optimizer is created only otherwise.
	 */
	private ADMMClosedForm closedForm = null;

	private OptimSettings settings = null;

	private ADMMMessageService messageServ = ADMMMessageService.getIntance();

	public ADMMOptimMapper() {
	}

	@Override
	public void initMapper(ComponentContext context, Parameters parameters, DataInput admmDataInput,
			List<RecordChannel> clientInputData, Integer offset) {
		this.context = context;
		this.clientInputParameters = parameters;
		this.clientInputData = clientInputData;
		// u goes straight to the solver and is not kept as a field.
		double[] vectorU = null;
		try {
			ADMMDataStream sharedDataObj = new ADMMDataStream();
			if (admmDataInput != null) {
				sharedDataObj.readObject(admmDataInput);
				// With several tuples, the first one whose key equals offset is used; if none
				// matches, estParams, nonRedun, vectorU, nonNegInds and result all stay null.
				if (sharedDataObj.getList().size() != 1) {
					for (int i = 0; i < sharedDataObj.getList().size(); i++) {
						Tuple5<Integer, double[], CCBitSet, double[], int[]> tuple5 = sharedDataObj.getList().get(i);
						if (tuple5.first.equals(offset)) {
							estParams = tuple5.second;
							nonRedun = tuple5.third;
							vectorU = tuple5.fourth;
							nonNegInds = tuple5.fifth;
							result = tuple5;
							break;
						}
					}
				} else {
					// A single tuple is used whatever its key, and its key is then overwritten
					// with offset so the returned result carries this mapper's offset.
					estParams = sharedDataObj.getList().get(0).second;
					nonRedun = sharedDataObj.getList().get(0).third;
					result = sharedDataObj.getList().get(0);
					vectorU = sharedDataObj.getList().get(0).fourth;
					nonNegInds = sharedDataObj.getList().get(0).fifth;
					result.first = offset;
				}
				vectorZ = sharedDataObj.getGlobalParams();
			}
		} catch (IOException e) {
			throw new ACException(ACMessages.SERIALIZATION_ERROR);
		}

		ParamParser parser = ParamParser.getParser(clientInputParameters);
		isQuad = parser.getString("objectiveFunction").equals("Quadratic");

		ParametersParser parser1 = new ParametersParser(parameters);
		settings = new OptimSettings();
		parser1.parse(settings);
		nParam = settings.getNumberOfParameters();

		if (isQuad) {
			// The bound is strict: with a threshold of 1000, a model with 1000 parameters is
			// rejected.
			if (settings.getNumberOfParameters() >= settings.getThreshold4LargeP()) {
				throw new ACException(Messages.ERR_SETTING_LARGE_PARAM_FOR_QUADRATIC, nParam,
						settings.getThreshold4LargeP());
			}
			// The closed-form solver gets u, z and the rho parameter.
			closedForm = new ADMMClosedForm(nParam, vectorU, vectorZ, parser.getDouble("rho"));
		} else {
			// init optimizer
			if (settings.getOptimizationMethod() == OptimSettings.OptimizationMethod.NewtonRaphson) {
				// Newton-Raphson has the same parameter-count limit as the quadratic case.
				if (settings.getNumberOfParameters() >= settings.getThreshold4LargeP()) {
					throw new ACException(Messages.ERR_SETTING_LARGE_PARAM_FOR_NR, nParam,
							settings.getThreshold4LargeP());
				}
				optimizer = new UCInnerOptimizer(nParam, settings);
			} else if (settings.getOptimizationMethod() == OptimSettings.OptimizationMethod.LBFGS) {
				optimizer = new LBFGSOptimizer(nParam, settings);
			} else if (settings.getOptimizationMethod() == OptimSettings.OptimizationMethod.Automatic) {
				// Automatic picks by size: with a threshold of 500, 499 parameters gives
				// UCInnerOptimizer and 500 gives LBFGSOptimizer.
				if (settings.getNumberOfParameters() < settings.getThreshold4LargeP()) {
					optimizer = new UCInnerOptimizer(nParam, settings);
				} else {
					optimizer = new LBFGSOptimizer(nParam, settings);
				}
			}
			// The optimizer is set up with estimates first, then initial redundancy, then the u
			// and z vectors.
			optimizer.initialize(estParams);
			optimizer.setRedunInit(nonRedun);
			optimizer.setForRegularization(vectorU, vectorZ);
		}
	}

	@Override
	public Map<String, ACSerializable> getMapperResults() {
		Map<String, ACSerializable> mapperResult = new HashMap<String, ACSerializable>();
		// A new agent is created on every call, so cached client output only comes from this
		// agent.
		agent = new MapperAgent(context, clientInputParameters);
		double objFun = 0;
		DenseSymMatrix mATA = null;
		double[] vATy = null;
		if (isQuad) {
			// The quadratic case needs one pass: zero estimates, an empty redundancy set, a zero
			// direction, indicator 3 (Hessian) and iteration 0.
			clientInputData.add(prepareForClient(new double[nParam], new CCBitSet(nParam), new double[nParam], 3, 0,
					new int[nParam]));
			// The cache channel is added only when the agent provides one.
			RecordChannel cacheChannel = agent.getClientOutputCacheChannel();
			if(cacheChannel != null){
				clientInputData.add(cacheChannel);
			}
			agent.execute(AFUtils.toTraversableBuilder(clientInputData));

			BaseOptAccumStats accumStats = prepareForOptim(agent.getClientOutputResultChannel());
			closedForm.setAccumStats(accumStats.getObjFun(), accumStats.getGradient(), accumStats.getHessian());

			// If estimation fails, result keeps its incoming estimates and objFun stays 0.
			if (closedForm.estimate()) {
				result.second = closedForm.getEstParams();
				objFun = closedForm.getObjFun();
			}

			// The ATA matrix and ATy vector are exported only with no penalty or L2
			// regularization; otherwise they are passed on as null.
			if (settings.getPenaltyType() == OptimSettings.PenaltyType.NoPenalty
					|| settings.getPenaltyType() == OptimSettings.PenaltyType.L2Regularization) {
				mATA = closedForm.getATA();
				vATy = closedForm.getATy();
			}

		} else {
			// Mirrors the constructor's choice: && binds tighter than ||, so this is LBFGS, or
			// Automatic with nParam at or above the threshold.
			boolean isLBFGS = settings.getOptimizationMethod() == OptimSettings.OptimizationMethod.LBFGS
					|| settings.getOptimizationMethod() == OptimSettings.OptimizationMethod.Automatic
							&& settings.getNumberOfParameters() >= settings.getThreshold4LargeP();
			// Captured once, before the loop, from the optimizer's first request.
			boolean isCompGradInLineSearch = optimizer.getAccumStatsIndicator() == BaseOptAccumStats.AccumStatsIndicator.Gradient;
			while (optimizer.getState() != InnerOptimizer.OptimState.Stopped) {
				// When LBFGS first asked for the gradient and is now after its line search, no new
				// client pass runs, and the agent's previous result channel is decoded again.
				boolean hasComputedStats = isLBFGS && isCompGradInLineSearch
						&& optimizer.getState() == InnerOptimizer.OptimState.AfterLineSearchLoop;
				if (!hasComputedStats) {
					CCBitSet redun = null;
					// A freshly initialized optimizer uses its initial redundancy; later passes
					// use the current one.
					if (optimizer.getState() == InnerOptimizer.OptimState.Initialized) {
						redun = optimizer.getRedunInit();
					} else {
						redun = optimizer.getRedunCur();
					}

					// Indicator code sent to the client: ObjFun 0, ObjFunSHAll 1, Gradient 2,
					// Hessian 3; any other value leaves 0.
					int compInd = 0;
					switch (optimizer.getAccumStatsIndicator()) {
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
					default:
						break;
					}

					boolean exist = false;
					// Any existing "ToClientRecordChannel" is replaced in place so the list does
					// not grow each iteration; the cache channel is appended only when the last
					// entry is not named "cacheChannel".
					for (int i = 0; i < clientInputData.size(); i++) {
						if (clientInputData.get(i).getName().equals("ToClientRecordChannel")) {
							clientInputData.set(i, prepareForClient(optimizer.getEstParams(), redun,
									optimizer.getEstParamsChange(), compInd, optimizer.getNIterations(),
									optimizer.getNonNegIndices()));
							RecordChannel cacheChannel = agent.getClientOutputCacheChannel();
							if(cacheChannel != null && !clientInputData.get(clientInputData.size() - 1).getName().equals("cacheChannel")){
								clientInputData.add(cacheChannel);
							}
							exist = true;
						}

					}

					// The first iterative pass has no client channel yet, so one is appended.
					if (!exist) {
						clientInputData.add(prepareForClient(optimizer.getEstParams(), redun, optimizer.getEstParamsChange(),
								compInd, optimizer.getNIterations(), optimizer.getNonNegIndices()));
					}

					// The agent runs over every channel in the list, data channels included.
					agent.execute(AFUtils.toTraversableBuilder(clientInputData));
				}
				// The decoded statistics move the optimizer's state; objFun is refreshed each
				// pass, so it holds the value from the last pass.
				BaseOptAccumStats accumStats = prepareForOptim(agent.getClientOutputResultChannel());
				optimizer.processAccumStats(accumStats);
				objFun = optimizer.getObjFunFinal();
			}

			if (optimizer.getState() == InnerOptimizer.OptimState.Stopped) {
				// On stop, the final estimates and current redundancy replace the incoming ones in
				// the shared tuple.
				result.second = optimizer.getEstParams();
				result.third = optimizer.getRedunCur();
				// Each listed stop reason raises one warning; any other reason raises none.
				ADMMConverCrit stopRule = optimizer.getStopReason();
				if (stopRule == ADMMConverCrit.MAX_LINESEARCHITERS) {
					messageServ.sendWarningMessage(Messages.WARNING_MAX_ITER_REACHED_LINE_SEARCH);
				} else if (stopRule == ADMMConverCrit.COMPLETE_SEPARATION) {
					messageServ.sendWarningMessage(Messages.WARNING_COMP_SEPARATION_DETECTED);
				} else if (stopRule == ADMMConverCrit.QUASI_SEPARATION) {
					messageServ.sendWarningMessage(Messages.WARNING_QUASI_COMP_SEPARATION_DETECTED);
				} else if (stopRule == ADMMConverCrit.REDUNDANT_HESSIAN) {
					messageServ.sendWarningMessage(Messages.WARNING_SINGULARITY_HESSIAN);
				} else if (stopRule == ADMMConverCrit.MAX_ITERATIONS) {
					messageServ.sendWarningMessage(Messages.WARNING_MAX_ITER_REACHED_INNER_OPTIM);
				} else if (stopRule == ADMMConverCrit.INVALIDSTATS) {
					messageServ.sendWarningMessage(Messages.WARNING_INVALID_STATS);
				}
			}
		}

		// The result stream always holds exactly one tuple, this mapper's.
		List<Tuple5<Integer, double[], CCBitSet, double[], int[]>> res = new ArrayList<Tuple5<Integer, double[], CCBitSet, double[], int[]>>();
		res.add(result);
		boolean isInternalError = false;
		// Only the iterative case can flag an internal error: INVALIDSTATS as the stop reason
		// together with a missing final objective.
		if(optimizer != null){
			isInternalError = optimizer.getStopReason() == ADMMConverCrit.INVALIDSTATS && MissingValue.isMissing(objFun);
		}
		// Results are returned under the single key "1".
		mapperResult.put("1", new ADMMMapResults(objFun, new ADMMDataStream(res, vectorZ), isInternalError, mATA, vATy));
		return mapperResult;
	}

	/**
	 * Builds the single-record channel sent to the client.
	 */
	private RecordChannel prepareForClient(double[] estParams, CCBitSet redun, double[] searDir, int compInd,
			int nIter, int[] nonNegInds) {
		// Values are copied into DataVal lists when the channel is built, so later changes to the
		// optimizer's arrays do not reach this channel.
		final List<DataVal> params = new ArrayList<DataVal>();
		for (double ele : estParams) {
			params.add(new RealVal(ele));
		}

		final List<DataVal> redList = new ArrayList<DataVal>();
		// Each bit below redun.size() becomes 1 if set and 0 otherwise.
		for (int i = 0; i < redun.size(); i++) {
			boolean val = redun.get(i);
			if (val) {
				redList.add(new IntVal(1));
			} else {
				redList.add(new IntVal(0));
			}
		}

		final List<DataVal> direction = new ArrayList<DataVal>();
		for (double ele : searDir) {
			direction.add(new RealVal(ele));
		}

		final List<DataVal> inds = new ArrayList<DataVal>();
		for (int ele : nonNegInds) {
			inds.add(new IntVal(ele));
		}

		// getMapperResults looks for this name to replace the channel on later passes.
		return new RecordChannel() {

			@Override
			public String getName() {
				return "ToClientRecordChannel";
			}

			@Override
			public RecordIterator getRecordIterator() {
				// Each call returns a fresh iterator, so the channel can be read more than once.
				return new RecordIterator() {

					int index = 0;

					@Override
					public boolean hasNext() {
						// Yields exactly one record.
						return this.index < 1;
					}

					@Override
					public Record next() {
						this.index++;
						return new Record() {

							@Override
							public DataVal getField(int pos) {
								// Positions follow the data model's field order: 0 estParams, 1
								// redun, 2 indicator, 3 direction, 4 nIter, 5 nonNegInds; any
								// other position gives null.
								DataVal result = null;
								if (pos == 0)
									result = new ListVal(DataVal.DataType.REAL, params);
								else if (pos == 1)
									result = new ListVal(DataVal.DataType.INT, redList);
								else if (pos == 2)
									result = new IntVal(compInd);
								else if (pos == 3)
									result = new ListVal(DataVal.DataType.REAL, direction);
								else if (pos == 4)
									result = new IntVal(nIter);
								else if (pos == 5)
									result = new ListVal(DataVal.DataType.INT, inds);
								return result;
							}

							@Override
							public int getNumFields() {
								return 6;
							}

						};
					}

					@Override
					public float getProgress() {
						// Progress is 0 before the record is taken and 1 after.
						return this.index / 1.0F;
					}

				};
			}

			@Override
			public DataModel getDataModel() {
				DataModel model = new DataModel() {

					{
						this.recordCounts = new RecordCounts() {
							{
								// Counts describe the one unweighted record, with nothing dropped.
								super.unweightedCounts = 1;
								super.badWeightCount = 0;
								super.droppedCount = 0;
								super.weightedCount = 1;
								super.weightedDroppedCount = 0;
							}
						};

						this.fields = new Fields() {
							{
								Field.Builder fieldBuilder = new Field.Builder();

								fieldBuilder.setName("estParams");
								fieldBuilder.setDisplayLabel("estParams");
								fieldBuilder.setMeasure(Measure.CONTINUOUS);
								fieldBuilder.setRole(Role.NONE);
								fieldBuilder.setStorage(Storage.REAL);
								fieldBuilder.setStructure(Structure.LIST);
								// List lengths come from the built lists; for example, 10
								// estimates give an element count of 10.
								fieldBuilder.setElementCount(params.size());
								addField(fieldBuilder.build());

								fieldBuilder.setName("redun");
								fieldBuilder.setDisplayLabel("redun");
								fieldBuilder.setMeasure(Measure.NOMINAL);
								fieldBuilder.setRole(Role.NONE);
								fieldBuilder.setStorage(Storage.INT);
								fieldBuilder.setStructure(Structure.LIST);
								fieldBuilder.setElementCount(redList.size());
								addField(fieldBuilder.build());

								// The indicator is a scalar field, matching the IntVal at position
								// 2.
								addField(new Field("indicator", Measure.NOMINAL, Storage.INT, Role.NONE));

								fieldBuilder.setName("direction");
								fieldBuilder.setDisplayLabel("direction");
								fieldBuilder.setMeasure(Measure.CONTINUOUS);
								fieldBuilder.setRole(Role.NONE);
								fieldBuilder.setStorage(Storage.REAL);
								fieldBuilder.setStructure(Structure.LIST);
								fieldBuilder.setElementCount(direction.size());
								addField(fieldBuilder.build());

								addField(new Field("nIter", Measure.NOMINAL, Storage.INT, Role.NONE));

								fieldBuilder.setName("nonNegInds");
								// The display label differs from the field name here.
								fieldBuilder.setDisplayLabel("nonNegAdjIndices");
								fieldBuilder.setMeasure(Measure.CONTINUOUS);
								fieldBuilder.setRole(Role.NONE);
								fieldBuilder.setStorage(Storage.INT);
								fieldBuilder.setStructure(Structure.LIST);
								fieldBuilder.setElementCount(inds.size());
								addField(fieldBuilder.build());
							}

						};
					}

				};
				return model;
			}

		};
	}

	/**
	 * Expected layout of the result record: 0 objective, 1 gradient, 2 Hessian, 3 ObjFunSH values,
	 * 4 and 5 observed response probability min and max, 6 computed probability min.
	 */
	private BaseOptAccumStats prepareForOptim(RecordChannel dataChannel) {
		BaseOptAccumStats accumStats = new BaseOptAccumStats();
		RecordIterator it = dataChannel.getRecordIterator();
		// Only the first record of the result channel is read.
		Record inRec = it.next();
		DataVal val = inRec.getField(0);
		// statVal[0]
		if (DataVal.DataType.REAL == val.getDataType()) {
			accumStats.setObjFun(((RealVal) val).getVal());
		}

		// statVal[1]
		val = inRec.getField(1);
		// The gradient length fixes the Hessian size; if field 1 is not a list, this stays 0.
		int nParams = 0;
		if (DataVal.DataType.LIST == val.getDataType()) {
			nParams = ((ListVal) val).size();

			double[] gradient = new double[nParams];
			for (int i = 0; i < nParams; i++) {
				DataVal val1 = ((ListVal) val).getElement(i);
				// Elements that are not REAL are left at 0.
				if (val1.getDataType() == DataVal.DataType.REAL) {
					gradient[i] = ((RealVal) val1).getVal();
				}
			}
			accumStats.setGradient(gradient);
		}

		// statVal[2]
		if (isQuad || !isQuad && optimizer.getAccumStatsIndicator() != null
				&& optimizer.getAccumStatsIndicator() == BaseOptAccumStats.AccumStatsIndicator.Hessian) {
			// The Hessian is read on every quadratic pass, but only on iterative passes when the
			// optimizer asked for it.
			val = inRec.getField(2);
			if (DataVal.DataType.LIST == val.getDataType()) {
				int size = ((ListVal) val).size();
				DenseSymMatrix hessMat = new DenseSymMatrix(nParams);
				// The list is copied element by element into the matrix's backing array, so the
				// client must send it in that array's order.
				double[] hessian = hessMat.getMatrix();
				for (int i = 0; i < size; i++) {
					DataVal val1 = ((ListVal) val).getElement(i);
					if (val1.getDataType() == DataVal.DataType.REAL) {
						hessian[i] = ((RealVal) val1).getVal();
					}
				}
				accumStats.setHessian(hessMat);
			}
		}

		// statVal[3]
		if (!isQuad && optimizer.getAccumStatsIndicator() != null
				&& optimizer.getAccumStatsIndicator() == BaseOptAccumStats.AccumStatsIndicator.ObjFunSHAll) {
			// ObjFunSH values are read only on iterative passes that request ObjFunSHAll.
			val = inRec.getField(3);
			if (DataVal.DataType.LIST == val.getDataType()) {
				int size = ((ListVal) val).size();
				double[] objFunSH = new double[size];
				for (int i = 0; i < size; i++) {
					DataVal val1 = ((ListVal) val).getElement(i);
					if (val1.getDataType() == DataVal.DataType.REAL) {
						objFunSH[i] = ((RealVal) val1).getVal();
					}
				}
				accumStats.setObjFunSHValues(objFunSH);
			}
		}

		// statVal[4]
		val = inRec.getField(4);
		// Fields 4 to 6 are read on every pass; a value that is not REAL leaves the matching
		// statistic unset.
		if (DataVal.DataType.REAL == val.getDataType()) {
			accumStats.setObsRespProbMin(((RealVal) val).getVal());
		}

		// statVal[5]
		val = inRec.getField(5);
		if (DataVal.DataType.REAL == val.getDataType()) {
			accumStats.setObsRespProbMax(((RealVal) val).getVal());
		}

		// statVal[6]
		val = inRec.getField(6);
		if (DataVal.DataType.REAL == val.getDataType()) {
			accumStats.setCompProbMin(((RealVal) val).getVal());
		}

		return accumStats;
	}

}
