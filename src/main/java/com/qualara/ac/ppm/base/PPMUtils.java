package com.qualara.ac.ppm.base;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.acmath.accumstats.ProvMeans;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.acregres.RegSettings;
import com.qualara.ac.acregres.TestType;
import com.qualara.ac.acregres.modeltests.EffectAnalysisType;
import com.qualara.ac.acregres.modeltests.ModelEffectTest;
import com.qualara.ac.acregres.modeltests.ModelTestStats;
import com.qualara.ac.acregres.modeltests.TestStats;
import com.qualara.ac.acstem.base.ModelTestIIIStats;
import com.qualara.ac.acstem.base.STOls;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.ac.ppm.mr.fitregression.FitRegressionResult;
import com.qualara.ac.ppm.settings.PPMSettings;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseRectMatrix;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.utilities.functional.Tuple2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 *
 * PPM Utility
 *
 */
public class PPMUtils {
	private static final Logger log = Logger.getLogger(PPMUtils.class);
	static double tol = 1e-8; // tolerance for the Cholesky inverse in getV
	
	/**
	 * Set the tolerance used by getV
	 * @param tol
	 */
	public static void setTol(double tol) {
		// The tolerance is static, so a new value applies to every later getV call in the process,
		// not only to the caller's.
		PPMUtils.tol = tol;
	}


	/**
	 * Read ACSerializable object from DataInput
	 *
	 * @param clazz
	 * @param dataInput
	 * @return
	 */
	public static <T extends ACSerializable> T readObject(Class<T> clazz, DataInput dataInput) {
		T result = null;
		try {
			// clazz needs an accessible no-argument constructor; reflective failures and read
			// errors are all rethrown as a serialization ACException.
			result = clazz.newInstance(); // It's ok, new on type T!
			result.readObject(dataInput);
		}
		catch (IllegalAccessException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
		catch (InstantiationException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
		catch (IOException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
		return result;
	}


	/**
	 * Create DataInput from the opaque first field of a Record
	 *
	 * @param record
	 * @return
	 */
	public static DataInput createDataInput(Record record) {
		DataInput result = null;

		int fields = record.getNumFields();

		// Returns null when the record has no fields or its first field is not opaque, so callers
		// must check before reading.
		if (fields > 0) {
			DataVal dataVal = record.getField(0);

			if (dataVal.getDataType() == DataVal.DataType.OPAQUE) {
				ByteBuffer byteBuff = ((OpaqueVal) dataVal).getVal();
				result = new DataInputStream(new ByteArrayInputStream(
						byteBuff.array()));
			}
		}

		return result;
	}


	/**
	 * Create DataInput from a ACSerializable object
	 *
	 * @param object
	 * @return
	 */
	public static DataInput createDataInput(ACSerializable object) {
		DataInput result = null;

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		DataOutput dataOutput = new DataOutputStream(outputStream);
		try {
			// The object is written out now; the returned input replays that snapshot and does not
			// see later changes to the object.
			object.writeObject(dataOutput);
			result = new DataInputStream(new ByteArrayInputStream(
					outputStream.toByteArray()));
		}
		catch (IOException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}

		return result;
	}


	/**
	 * Parse task id from Parameters
	 *
	 * @param parameters
	 * @return
	 */
	public static int getTaskId(Parameters parameters) {
		int result = 0;

		ParamParser parser = ParamParser.getParser(parameters);

		// Without a taskID parameter the id stays 0.
		if (parser.hasParam("taskID")) {
			result = parser.getInt("taskID");
		}

		return result;
	}


	/**
	 * Set the role of the location, time index and area size fields to Input
	 *
	 * @param varList
	 * @param settings
	 */
	public static void changeLocationTimeFieldsRoleToInput(VarList varList,
			PPMSettings settings) {
		for (int i = 0; i < settings.getLocationFieldList().size(); i++) {
			varList.getVar(settings.getLocationFieldList().get(i)).setRole(
					VariableRole.Input);
		}

		varList.getVar(settings.getTimeIndexField()).setRole(
				VariableRole.Input);

		varList.getVar(settings.getAreaSizeField()).setRole(
				VariableRole.Input);
	}
	
	/**
	 * whether the pt has a missing value
	 *
	 * @param pt
	 * @return
	 */
	public static boolean hasMissingValue(STPoint pt) {
		for (int i = 0; i < pt.dimension(); i++) {
			if (MissingValue.isMissing(pt.getCoordinate(i))) {
				return true;
			}
		}

		return false;
	}


	/**
	 * whether the record contains a missing value at one of the indexes
	 *
	 * @param record
	 * @param indexes
	 * @return
	 */
	public static boolean hasMissingValue(double[] record, int[] indexes) {
		// Every entry of indexes must be a valid position in record; an empty indexes array gives
		// false.
		for (int i = 0; i < indexes.length; i++) {
			if (MissingValue.isMissing(record[indexes[i]])) {
				return true;
			}
		}

		return false;
	}


	/**
	 * change int Array to DataVal list
	 *
	 * @param values
	 * @return
	 */
	public static List<DataVal> intsToDataVals(int[] values) {
		List<DataVal> ret = new ArrayList<DataVal>();

		for (int i = 0; i < values.length; i++) {
			ret.add(new IntVal(values[i]));
		}

		return ret;
	}


	/**
	 * merge all mapOrReduce Results
	 *
	 * @param iterator
	 * @param clazz
	 * @return
	 */
	public static <T extends ACSerializable> Mergeable<T> merge(RecordIterator iterator, Class<T> clazz) {
		Mergeable<T> mergedResult = null;
		T mapOrReduceResult = null;
		RecordIterator newIterator = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(iterator);			
		// With no records left after filtering, null is returned rather than an empty result.
		if (newIterator.hasNext()) {
			Record record = newIterator.next();
			mapOrReduceResult = ACSerializationUtils.readObject(clazz, record);
			// The first decoded result becomes the accumulator and later ones are merged into it
			// in arrival order; T must implement Mergeable<T> or this cast throws
			// ClassCastException.
			mergedResult = (Mergeable<T>) mapOrReduceResult;
			while (newIterator.hasNext()) {
				record = newIterator.next();
				mapOrReduceResult = ACSerializationUtils
						.readObject(clazz, record);
				mergedResult.merge(mapOrReduceResult);
			}
		}

		return mergedResult;
	}


	/**
	 * Create TargetAndPredictorsIndexes
	 *
	 * @param settings
	 * @return
	 */
	public static int[] createTargetAndPredictorsIndexes(PPMSettings settings) {
		// One slot per input field plus one for the target, which goes last: inputs [3, 5] with
		// target 7 give [3, 5, 7].
		int[] ret = new int[settings.getInputFieldList().size() + 1];
		int i;
		for (i = 0; i < settings.getInputFieldList().size(); i++) {
			ret[i] = settings.getInputFieldList().get(i);
		}
		ret[i] = settings.getTargetField();
		return ret;
	}


	/**
	 * Set IMissMatrix from missingRecords Array
	 *
	 * @param missingRecords
	 * @param imissMatrix
	 */
	public static void setIMissMatrix(List<Tuple2<Integer, Integer>> missingRecords,
			DenseRectMatrix imissMatrix) {
		// Clearing first makes every cell not listed in missingRecords 0; each tuple is (row,
		// column) and sets one cell to 1, so duplicate tuples are harmless.
		Arrays.fill(imissMatrix.getMatrix(), 0.0);

		for (Tuple2<Integer, Integer> miss : missingRecords) {
			imissMatrix.setElem(miss._1(), miss._2(), 1.0);
		}
	}


	/**
	 * Get Parameter Number
	 *
	 * @param varList
	 * @param predictorIndexes
	 * @param intercept
	 * @return
	 */
	public static int getParameterNumber(VarList varList,
			List<Integer> predictorIndexes, boolean intercept) {
		int ret = 0;
		// A categorical predictor adds one parameter per category, any other predictor adds one: a
		// 3-category factor, a continuous input and an intercept give 5.
		for (int i : predictorIndexes) {
			if (varList.getVar(i).isCategorical()) {
				ret += varList.getVar(i).getEncoder().getNumOfCategories();
			}
			else {
				ret++;
			}
		}

		if (intercept) {
			ret++;
		}

		return ret;
	}


	/**
	 * Estimate with ProvMeans
	 *
	 * @param provMeans
	 * @return Estimate from STOls
	 */
	public static double[] estimate(ProvMeans provMeans) {
		STOls ols;
		if (provMeans.getHasIntercept()) {
			ols = new STOls();
			ols.setupForInterceptRow(provMeans);
		}
		else {
			// only set up x matrix
			ols = new STOls(provMeans);
		}

		ols.fit();

		return ols.getBeta();
	}


	/**
	 * Estimate with ProvMeans
	 *
	 * @param provMeans
	 * @param redun
	 * @param ryyVy
	 * @return Estimate from STOls
	 */
	public static double[] estimate(ProvMeans provMeans, List<CCBitSet> redun, double[] ryyVy) {
		STOls ols;
		if (provMeans.getHasIntercept()) {
			ols = new STOls();
			ols.setupForInterceptRow(provMeans);// include constant term
		}
		else {
			// only set up x matrix
			ols = new STOls(provMeans);
		}

		// fit
		ols.fit();
		
		// set redun vector
		redun.add(ols.getRedun());
		
		// ryyVy: return value
		if (ryyVy.length != 2)
			ryyVy = new double[2];
		// The caller sees these two values only when it passed an array of length 2, since any
		// other length is replaced by a local array.
		ryyVy[0] = ols.getSweptMat().getMatrix()[ols.getSweptMat().getMatrix().length-1]; // last element of the swept matrix
		ryyVy[1] = ols.getVariances()[ols.getVariances().length-1]; // last variance
		
			
		return ols.getBeta();
	}


	/**
	 * getV
	 *
	 * @param provM
	 * @param size
	 * @return
	 */
	public static DenseSymMatrix getV(ProvMeans provM, int size) {
		DenseSymMatrix mXX = new DenseSymMatrix();
		// Failure to form the cross-product matrix from provM is reported as an internal
		// regression error.
		if (!STOls.xProdsToXX(provM, mXX)) {
			throw new ACException(ACMessages.REGR_INTERNAL_ERROR);
		}

		mXX = mXX.extractFirstNRows();

		// we get dense sym matrix of V(fullSize * fullSize)
		DenseSymMatrix matV = new DenseSymMatrix(mXX.getNCols());
		double[] wDiag = new double[mXX.getNCols()];
		boolean result = mXX.getDiagonal(wDiag);
		if (!result) {
			throw new ACException(ACMessages.REGR_INTERNAL_ERROR);
		}
		
		// matV is still empty here; only cholInverse below fills it.
		log.debug("wDiag = " + Arrays.toString(wDiag) + ", matV =" +matV.toString());
		// cholInverse reports failure as -1; tol is the shared static value set through setTol.
		int iResult = mXX.cholInverse(wDiag, tol, matV);
		if (iResult == -1) {
			throw new ACException(ACMessages.REGR_INTERNAL_ERROR);
		}

		// get first size * size from V
		DenseSymMatrix matRes = new DenseSymMatrix(size);
		// Only the leading size-by-size block of V is returned; if extraction fails this throws
		// instead of returning a partial matrix.
		if (!matV.extractFirstRows(size, matRes)) {
			throw new ACException(ACMessages.REGR_INTERNAL_ERROR);
		}
		return matRes;
	}


	/**
	 * Create LiteDesignMatrix
	 *
	 * @param varList
	 * @param settings
	 * @return
	 */
	public static LiteDesignMatrix createDesignMatrix(VarList varList,
			PPMSettings settings) {

		LiteDesignMatrix designMat = null;

		if (varList == null || settings == null) {
			return designMat;
		}

		// factors and covariates hold variable indexes, and factorCates lists category counts in
		// the same order as factors.
		List<Integer> factors = new ArrayList<Integer>();
		List<Integer> factorCates = new ArrayList<Integer>();
		List<Integer> covariates = new ArrayList<Integer>();
		List<Integer> predictors =  settings.getInputFieldList();

		for (Integer index : predictors) {
			if (varList.getVar(index).isCategorical()) {
				factors.add(index);
				factorCates.add(varList.getVar(index).getEncoder()
						.getNumOfCategories());
			}
			else {
				covariates.add(index);
			}
		}

		designMat = new LiteDesignMatrix(factors, covariates);
		designMat.setDepVar(settings.getTargetField());
		// -1 from createMainEffectsParams means the parameter layout could not be built.
		int ret = designMat.createMainEffectsParams(predictors, factorCates, settings.isIntercept());

		if (ret == -1) {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}

		return designMat;
	}
	
	/**
	 * Create LiteDesignMatrix
	 *
	 * @param varList
	 * @param settings
	 * @return
	 */
	public static LiteDesignMatrix createRefitRegDesignMatrix(VarList varList,
			PPMSettings settings) {
		LiteDesignMatrix designMat = null;

		if (varList == null || settings == null) {
			return designMat;
		}

		// Unlike createDesignMatrix, these lists hold positions within the input field list, not
		// variable indexes.
		List<Integer> factorsIndexList = new ArrayList<Integer>();
		List<Integer> factorsCategoriesList = new ArrayList<Integer>();
		List<Integer> covariatesIndexList = new ArrayList<Integer>();
		
		// positions of the predictors within the input field list
		List<Integer> tempInputList = new ArrayList<Integer>();

		for (int i = 0; i < settings.getInputFieldList().size(); i++) {
			Integer varIndex = settings.getInputFieldList().get(i);
			if (varList == null) {
				covariatesIndexList.add(i);
			}
			else if (varList.getVar(varIndex).isCategorical()) {
				factorsIndexList.add(i);
				factorsCategoriesList.add(varList.getVar(varIndex).getEncoder()
						.getNumOfCategories());
			}
			else {
				covariatesIndexList.add(i);
			}
			
			if (varList != null){
				tempInputList.add(i);
			}			
		}

		designMat = new LiteDesignMatrix(factorsIndexList, covariatesIndexList);
		// The dependent variable takes the position just after the inputs: with 3 inputs at
		// positions 0, 1, 2 it is 3.
		designMat.setDepVar(tempInputList.size());
		int ret = designMat.createMainEffectsParams(tempInputList, factorsCategoriesList,
				settings.isIntercept());

		if (ret == -1) {
			log.error("failed to create main effects params.");
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}

		return designMat;
	}


	/**
	 * createCorrelationMatrix by adding Diagonal to Matrix
	 *
	 * @param corrNoDiag
	 * @return
	 */
	public static DenseSymMatrix createCorrelationMatrixByAddDiagonal(
			DenseSymMatrix corrNoDiag) {
		// corrNoDiag holds the below-diagonal correlations shifted up one row, so an n-row input
		// gives an (n+1)-row result with element (i, j) moved to (i+1, j); a 1-row input [r] gives
		// [[1, r], [r, 1]].
		DenseSymMatrix corrMatrix = new DenseSymMatrix(
				corrNoDiag.getNRows() + 1);

		// set diagonal elements
		for (int i = 0; i < corrMatrix.getNRows(); i++) {
			corrMatrix.setElem(i, i, 1.0);
		}

		// set other elements
		for (int i = 0; i < corrNoDiag.getNRows(); i++) {
			for (int j = 0; j < i + 1; j++) {
				corrMatrix.setElem(i + 1, j, corrNoDiag.getElem(i, j));
			}
		}

		return corrMatrix;
	}


	/**
	 * create OutputContainer Channel
	 *
	 * @param outputContainers
	 * @return
	 */
	public static ContainerChannel createOutContainerChannel(final List<ReadableContainer> outputContainers) {
		return new ContainerChannel() {
			@Override
			public ContainerIterator getContainerIterator() {
				// Each call returns a fresh iterator over the same list, so the containers can be
				// walked more than once.
				return new ContainerIterator() {

					private Iterator<ReadableContainer> iter = 
					outputContainers.iterator();					
					private int contIterCount = 0;

					public boolean hasNext() {
						return iter.hasNext();
					}


					public ReadableContainer next() {
						contIterCount++;
						return iter.next();
					}


					@Override
					public float getProgress() {
						// Progress counts next() calls only: 0 before the first, 0.1 after it, and
						// 1.0 from the second on, whatever the list length.
						switch(contIterCount) {
						case 0:
							return 0.0f;
						case 1:
							return 0.1f;
						default:
							return 1.0f;
						}
					}

				};
			}

			@Override
			public String getName() {
				return "PPM_OutputContainerChannel";
			}

		};
	}


	/**
	 * Merge Fit Regression Reducer Result
	 *
	 * @param reducerResultsIter
	 * @return
	 */
	public static ACSerializable mergeFitRegResults(RecordIterator reducerResultsIter) {
		FitRegressionResult finalResult = null;
		RecordIterator newIterator = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(reducerResultsIter);
		while(newIterator.hasNext()) {
			Record record = newIterator.next();
			FitRegressionResult mapResult = ACSerializationUtils.readObject(FitRegressionResult.class, record);

			// The first decoded result is the accumulator; an empty iterator returns null.
			if(finalResult == null) {
				finalResult = mapResult;
			}else{
				finalResult.merge(mapResult);
			}
		} 

		return finalResult;
	}
	
	/**
	 * compute model test III stats: the overall model test followed by the test for each effect
	 * (and the intercept, if used)
	 * @param df -- df2
	 * @param beta
	 * @param matVbeta
	 * @param settings 
	 * @param varList
	 * @param modelTestStats
	 * @return
	 */
	public static List<ModelTestIIIStats> computeModelTestIIIStats(int df,
																	double[] beta,
																	DenseSymMatrix matVbeta,
																	PPMSettings settings,																	
																	VarList varList, ModelTestStats modelTestStats){		
		List<ModelTestIIIStats> testIII = new ArrayList<ModelTestIIIStats>();		
		TestStats pStats = null;
		String testID = "";
		ModelTestIIIStats s = null;
		
		// set regSettings
		RegSettings regSetting = new RegSettings();		
		regSetting.setDistributionType(DistributionType.NORMAL);
		regSetting.setTestType(TestType.F_TEST);
		regSetting.setInterceptUse(false); // intercept is added as an explicit effect below

		int nIncludedEffects = settings.getInputFieldList().size();
		List<ModelEffect> effects = new ArrayList<ModelEffect>(nIncludedEffects);
		List<Integer> indicesForGMatrix = new ArrayList<Integer>();
		List<Integer> numForGMatrix = new ArrayList<Integer>();
		int indexForG = 0;
		
		// process intercept
		if (settings.isIntercept()){
			ModelEffect efa = new ModelEffect();
			efa.addCovariate(0);
			regSetting.addModelEffect(efa);
			effects.add(efa);

			indicesForGMatrix.add(0); // start in G matrix
			numForGMatrix.add(1); // how many values for this effect in G matrix			
			indexForG = 1;
		}		

		for (int i = 0; i < nIncludedEffects; i++) {
			
			Integer varIndex = settings.getInputFieldList().get(i);
			ModelEffect ef = new ModelEffect();
			
			if (varList.getVar(varIndex).isCategorical())  {
				// factor found
				int nLevels = varList.getVar(varIndex).getEncoder().getNumOfCategories();				
				
				ef.addNewFactor(i+1);
				
				indicesForGMatrix.add(indexForG); // start in G matrix
				// Each effect's G-matrix block starts where the previous one ended: intercept, a
				// 3-level factor and a covariate start at 0, 1, 4 with widths 1, 3, 1.
				indexForG += nLevels;		
				
				numForGMatrix.add(nLevels); // how many values for this effect in G matrix
			}
			else{
				// covariate (will deal as factor with 1 level, this is the reason for 1 below)
				ef.addCovariate(i+1);
				indicesForGMatrix.add(indexForG); // start in G matrix
				indexForG ++;
				
				numForGMatrix.add(1); // how many values for this effect in G matrix	
			}
			
			regSetting.addModelEffect(ef);
			effects.add(ef);
		}		

		// set up variables
		List<Double> paramEstim = new ArrayList<Double>(beta.length);
		for (int i = 0; i < beta.length; i++) {
			paramEstim.add(beta[i]);
		}

		DenseSymMatrix covarMatrix = matVbeta.clone();
		CCBitSet G = null;
		
		// ModelEffectTest
		ModelEffectTest modelEffectTest = new ModelEffectTest(regSetting,
				effects, paramEstim, indicesForGMatrix, numForGMatrix,
				EffectAnalysisType.TYPEIII, covarMatrix, covarMatrix, G,
				DistributionType.NORMAL, 2, null, df);
		
		// for testModelEffect()
		if (modelTestStats == null) {
			// The effect test is run only when no stats were supplied; a supplied modelTestStats
			// is used as given for the per-effect rows.
			boolean result = modelEffectTest.testModelEffect();
			if (!result) {
				throw new ACException("testModelEffect", ACMessages.INTERNAL_ERROR);
			}
		}

		// get corrected model test stats
		ModelTestStats modelTestStats_corre = modelEffectTest.getCorrectedModelTestStats(null);
		if (modelTestStats_corre == null) {
			throw new ACException("getCorrectedModelTestStats", ACMessages.INTERNAL_ERROR);
		}
		
		// Test 0 of the corrected stats is the overall model test, always the first entry of the
		// returned list.
		pStats = modelTestStats_corre.getTestStats(0);
		
		if ( settings.isIntercept() )
			testID = "Corrected Model";
		else
			testID = "Model";
		// Degrees of freedom are truncated to int.
		s = new ModelTestIIIStats(testID, pStats.getSig(), pStats.getWald(), (int)pStats.getDF(), (int)pStats.getDF2());
		testIII.add(s);
		
		// for getTypeIIITestStats()
		if (modelTestStats == null) {
			modelTestStats = modelEffectTest.getTypeIIITestStats();
			if (modelTestStats == null) {
				throw new ACException("getTypeIIITestStats", ACMessages.INTERNAL_ERROR);
			}
		}		

		// form the ret structure: test stats for each effect
		for (int eff = 0; eff < modelTestStats.getNumberOfTests(); eff++) {
			if ( settings.isIntercept() ){
				if ( eff != 0) //begin from intercept( no intercept when intercept false)
					testID = varList.getVar(settings.getInputFieldList().get(eff-1)).getName();
				else
					testID = "Intercept";
			}
			else //no intercept
			{
				testID = varList.getVar(settings.getInputFieldList().get(eff)).getName();					
			}
			
			pStats = modelTestStats.getTestStats(eff);
			s = new ModelTestIIIStats(testID, pStats.getSig(), pStats.getWald(), (int)pStats.getDF(), (int)pStats.getDF2());			
			testIII.add(s);
		}

		return testIII;
	}

	/**
	 * Clamp every value in the matrix to the range [min, max]
	 * 
	 * @param mat
	 * @param max
	 * @param min
	 */
	public static void checkCorrelation(DenseSymMatrix mat, double max, double min) {
		if(mat != null){
			// Clamping happens in place on the matrix's backing array; a null matrix is left
			// unchanged. max is passed before min.
			double[] matArr = mat.getMatrix();
			int len = matArr.length;
			for (int i = 0; i < len; i++) {
				if ( matArr[i] > max )
					matArr[i] = max;
				else if ( matArr[i] < min )
					matArr[i] = min;
			}			
		}
		else
			return;		
	}
	
}
