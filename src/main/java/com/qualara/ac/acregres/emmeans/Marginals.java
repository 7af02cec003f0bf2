package com.qualara.ac.acregres.emmeans;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.acbase.collections.DoubleArray;
import com.qualara.ac.acbase.collections.IntArray;
import com.qualara.ac.acbase.tuple.DIPair;
import com.qualara.ac.acbase.tuple.IIPair;
import com.qualara.ac.acmath.util.HashKey;
import com.qualara.ac.acregres.ContrastType;
import com.qualara.ac.acregres.FactorCounts;
import com.qualara.ac.acregres.LinkFunctionType;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.acregres.PAdjustType;
import com.qualara.ac.acregres.RegSettings;
import com.qualara.ac.acregres.RegrParameter;
import com.qualara.ac.acregres.TestType;
import com.qualara.ac.acregres.linkfunctions.LinkFunction;
import com.qualara.ac.acregres.linkfunctions.LinkFunctionFactory;
import com.qualara.ac.acregres.modeltests.Contrasts;
import com.qualara.ac.acregres.modeltests.ModelTests;
import com.qualara.ac.acregres.modeltests.TestStats;
import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseRectMatrix;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.matrix.RectMatrix;
import com.qualara.math.matrix.SymMatrix;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.math.statistics.DistributionFunctions;
import com.qualara.math.statistics.MathFun;
import com.qualara.math.statistics.Power;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * This file is for Estimated Marginal Means feature of General Linear Model.

 * The marginal means of the dependent variables for each collection of factorial
 * combinations can be computed using a Marginals object.
 * 
 * Computation methods depend on whether the data are complete or incomplete.
 * Incomplete data refers to when there is not at least one case for each
 * factorial combination of factors and covariates included in the specified
 * model effects. In this case, incomplete regression methods are used for the
 * estimated variances and covariances of the regression parameters.
 */

@FromCppClass("MCMATH_NAMESPACE::MCMarginals")
public class Marginals {

	/** Minimum value of integer factor levels. */
	final int minValue = 0;

	/** The internal representation of a missing value. */
	final int missingValue = -1;

	/** Parameter set. */
	double[] vBeta = null;

	/** Mean values of covariates. */
	double[] vCovarMeans = null;

	/** Array of cell means and row comparisons specifications. */
	List<EmmeansSpec> vEmmeansSpecs = null;

	/** Covariate indices from the analysis settings. */
	int[] vCovariatesInSettings = null;

	/** Vector of covariate mean values indexed by covariate index. */
	double[] vCovMeanRecord = null;

	/** Number of EMMEANS_TABLES. */
	int nEMSpecs = 0;

	/** True if the design is complete. */
	boolean bComplete = false;

	/** EMMEANS spec index for current L Matrix. */
	int currSpecIndex;

	/** This is the EMMEANS L Matrix. */
	DenseRectMatrix emLMatrix = null;

	/** Temporary L matrix to account for statistic test pertaining to all cells. */
	DenseRectMatrix tempLMatrix = null;

	/** Temporary CL matrix for doing tests. */
	DenseRectMatrix tempCLMatrix = null;

	/** Contrast Matrix for doing test. */
	DenseRectMatrix contrastMatrix;

	/** Category values for all EMMEANS factors. */
	int[][] vEMCellCats = null;

	/** Number of EMMEANS TESTS for the current table. */
	int nTests = 0;

	/** Current index for record of L matrix of current test/all if no tests. */
	int currTestRowOfL = -1;

	/** Local factor index of test factors. */
	int testFactorIndex = -1;

	/** EMMEANS factor index of test factors. */
	int emTestFactorIndex = -1;

	/** Sorted categorical values of factor being tested, within one EMMEANS. */
	IntArray vTestCats = new IntArray();

	/**
	 * Each factor used within any of the models effects. This is got from
	 * analysis settings.
	 */
	int[] vFactors = null;

	/** Number of factors in the analysis settings. */
	int nFactors;

	/** Category values for all active categories of factors. */
	ArrayList<IntArray> vFactorCats = null;

	/**
	 * Local indices of factors and covariates used in any of the effects (-1 if
	 * unused).
	 */
	int[] vLocalIndices = null;

	/** Vector of local factor indices corresponding to model effects. */
	ArrayList<IntArray> vLocEffectFactors = null;

	/** Number of effects in model. */
	int nEffects;

	/** Number of parameters per effect in model. */
	int[] vNEffectParams;

	/** Vector of hashtables for marginal means of cells. */
	ArrayList<Hashtable<HashKey, double[]>> vEMHashtables = new ArrayList<Hashtable<HashKey, double[]>>();

	/** List of indices of rows for each test of EMMEANS factor. */
	IntArray vTestRows; // [nTests + 1]

	/** Number of reference parameters. */
	int nParameters;

	/** Covariance matrix of estimates of regression parameters. */
	DenseSymMatrix fPECovar;

	/** Percentile value for the current case. */
	double percentile;

	/** Adjusted percentile value for the current case. */
	double adjPercentile;

	/** Degrees of freedom. */
	double nDF;

	/** The tolerance parameter is used for redundancy determination. */
	double tolerance;

	/** Test type setting. */
	TestType testType;

	/** Multiple comparison procedure. */
	PAdjustType pAdjustType;

	/** The vector containing model effects is provided by the pertaining object. */
	List<ModelEffect> vModelEffects = null;

	/** ModelTests object is provided for computing overall and individual tests. */
	ModelTests modelTestsObj = null;

	/** A status array for all effects and model. */
	ArrayList<Boolean> vStatuses = null;

	/**
	 * A boolean status returned (in certain cases) as part of the return value(s)
	 * of a call to a computation method.
	 */
	boolean status;

	LiteDesignMatrix fDM;

	RegSettings settings;

	FactorCounts factorCountsObj;

	LinkFunctionType linkFunType = LinkFunctionType.IDENTITY;

	double linkParam = 0.0;

	LinkFunction linkFunction;

	boolean isComputeIncompleteCounts = true;

	MultiCompareMarginals multiCompareMarginalsObj;

	ArrayList<MultiCompareMarginals> multiCompareMarginalList = null;

	ArrayList<EmmeansStats> vTempPairwiseTestResults = null;

	ArrayList<ArrayList<IIPair>> vTempTableFactors = null;

	ArrayList<IntArray> vTempCompareCategs = null;

	/** Degrees of freedom for each row of EMMEANS results. */
	double[] vLDF;

	/**
	 * Constructor.
	 * 
	 * @param compSettings Analysis settings.
	 * @param emSpecs      Array of EMMEANS specs.
	 * @param dm           Design Matrix.
	 * @param beta         Parameter Set.
	 * @param covarMeans   Mean values of covariates.
	 * @param factorCounts Counts for factor categories.
	 * @param lType        Link Function type.
	 * @param linkParam    Parameter for link function.
	 */
	public Marginals(RegSettings compSettings, List<EmmeansSpec> emSpecs, LiteDesignMatrix dm, double[] beta,
			double[] covarMeans, FactorCounts factorCounts, LinkFunctionType lType, double linkParam) {
		vBeta = beta;
		vCovarMeans = covarMeans;
		vEmmeansSpecs = emSpecs;
		this.settings = compSettings; // Save the analysis settings for subsequent use.

		// Get vector of covariates numerically ordered.
		vCovariatesInSettings = ACUtils.toArray(compSettings.getCovariates());

		nEMSpecs = vEmmeansSpecs.size();
		currSpecIndex = -1; // Current spec index set to the neutral value.
		vFactors = ACUtils.toArray(compSettings.getFactors()); // Vector of factor indices in settings.
		nFactors = vFactors.length; // Number of factors in settings.
		factorCountsObj = factorCounts; // Factor category counts; may be null.
		nEffects = dm.getNEffects();
		nParameters = vBeta.length;
		percentile = 0.0;
		adjPercentile = 0.0;
		nDF = 0.0;
		tolerance = compSettings.getTolerance(); // Needed for redundancy determination.
		testType = compSettings.getTestType(); // Needed for test computation.
		vModelEffects = dm.getModelEffects(); // Ensure that the model effects is set.
		fDM = dm; // This is the Design Matrix including all model effects.

		// Initialize multiple comparison procedure for future use.
		pAdjustType = PAdjustType.LSD;

		// Link Function and parameter assignment
		linkFunType = lType;
		this.linkParam = linkParam;

		// There is one slot per spec, all null, so set(specIndex, ...) works later. A
		// MultiCompareMarginals is created only for specs with more than one compare factor.
		multiCompareMarginalList = new ArrayList<MultiCompareMarginals>(emSpecs.size());
		for (int i = 0; i < emSpecs.size(); i++)
			multiCompareMarginalList.add(null);

		boolean result = true;

		// Check data consistency.
		if (result)
			result = checkConsistency();

		// Input covarMeans should have the same size as vCovariatesInSettings.
		if (result && (vCovarMeans.length != vCovariatesInSettings.length))
			result = false;

		if (result) {
			// Pick up default multiple comparison test for possible access by method.
			// Must be set before call to computeEmmeans().
			if (nEMSpecs > 0)
				pAdjustType = (vEmmeansSpecs.get(0).getPAdjust());

			// Set vector of covariate mean values.
			// Size of record is largest covariate index plus 1;
			// order is by index value.
			// Size is zero if no covariates.
			if (vCovariatesInSettings != null && vCovariatesInSettings.length > 0) {
				// The record is indexed by global covariate index, so its size is the largest
				// index plus 1. Covariates {2, 5} give a length-6 array with slots 2 and 5 filled
				// and the rest 0.0.
				int covMeanRecordSize = vCovariatesInSettings[0];
				for (int i = 1; i < vCovariatesInSettings.length; i++) {
					int size = vCovariatesInSettings[i];
					if (covMeanRecordSize < size)
						covMeanRecordSize = size;
				}

				vCovMeanRecord = new double[covMeanRecordSize + 1];
				// This loop relies on covarMeans matching the covariate list in length, which the
				// check above ensures.
				for (int i = 0; i < vCovarMeans.length; i++)
					vCovMeanRecord[vCovariatesInSettings[i]] = vCovarMeans[i];
			}

			// Initialize the LinkFunction object
			linkFunction = LinkFunctionFactory.createLinkFunction(linkFunType, this.linkParam);

			// When a check fails, computeEmmeans is skipped and emLMatrix stays null. All later
			// computations then fail or are unusable.
			computeEmmeans(); // Compute L Matrix and hashtables for incomplete data.
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param compSettings Analysis settings.
	 * @param emSpecs      Array of EMMEANS specs.
	 * @param dm           Design Matrix.
	 * @param beta         Parameter Set.
	 * @param covarMeans   Mean values of covariates.
	 */
	public Marginals(RegSettings compSettings, List<EmmeansSpec> emSpecs, LiteDesignMatrix dm, double[] beta,
			double[] covarMeans) {
		this(compSettings, emSpecs, dm, beta, covarMeans, null, LinkFunctionType.IDENTITY, 0.0);
	}

	/**
	 * Constructor without EMMEANS specs.
	 * 
	 * @param compSettings Analysis settings.
	 * @param dm           Design Matrix.
	 * @param beta         Parameter Set.
	 * @param covarMeans   Mean values of covariates.
	 * @param factorCounts Counts for factor categories.
	 */
	public Marginals(RegSettings compSettings, LiteDesignMatrix dm, double[] beta, double[] covarMeans,
			FactorCounts factorCounts) {
		vBeta = beta;
		vCovarMeans = covarMeans;
		vEmmeansSpecs = new ArrayList<EmmeansSpec>();
		this.settings = compSettings; // Save the analysis settings for subsequent use.
		// Get vector of covariates numerically ordered.
		vCovariatesInSettings = ACUtils.toArray(compSettings.getCovariates());

		nEMSpecs = vEmmeansSpecs.size();
		currSpecIndex = -1; // Current spec index set to the neutral value.
		vFactors = ACUtils.toArray(compSettings.getFactors()); // Vector of factor indices in settings.
		nFactors = vFactors.length; // Number of factors in settings.
		factorCountsObj = factorCounts; // Factor category counts; may be null.
		nEffects = dm.getNEffects();
		nParameters = vBeta.length;
		percentile = 0.0;
		adjPercentile = 0.0;
		nDF = 0.0;
		tolerance = compSettings.getTolerance(); // Needed for redundancy determination.
		testType = compSettings.getTestType(); // Needed for test computation.
		vModelEffects = dm.getModelEffects(); // Ensure that the model effects is set.

		fDM = dm; // This is the Design Matrix including all model effects.

		// Initialize multiple comparison procedure for future use.
		pAdjustType = PAdjustType.LSD;

		linkFunType = LinkFunctionType.IDENTITY;
		linkParam = 0.0;

		// Set multiple comparison procedure if there is one in EMMEANS spec.
		// Must be set before call to computeEmmeans().
		if (vEmmeansSpecs.size() > 0)
			pAdjustType = vEmmeansSpecs.get(0).getPAdjust();

		// Set vector of covariate mean values.
		// Size of record is largest covariate index plus 1;
		// order is by index value.
		// Size is zero if no covariates.
		if (vCovariatesInSettings.length > 0) {
			int covMeanRecordSize = vCovariatesInSettings[0];
			for (int i = 1; i < vCovariatesInSettings.length; i++)
				if (covMeanRecordSize < vCovariatesInSettings[i])
					covMeanRecordSize = vCovariatesInSettings[i];
			vCovMeanRecord = new double[covMeanRecordSize + 1];
			// covarMeans may not be longer than the covariate list, because each mean is placed at
			// the matching covariate's index.
			for (int i = 0; i < vCovarMeans.length; i++)
				vCovMeanRecord[vCovariatesInSettings[i]] = vCovarMeans[i];
		}
		computeEmmeans(); // Compute L Matrix and hashtables for incomplete data.
	}

	/**
	 * Constructor without EMMEANS specs.
	 * 
	 * @param compSettings Analysis settings.
	 * @param dm           Design Matrix.
	 * @param beta         Parameter Set.
	 * @param covarMeans   Mean values of covariates.
	 */
	public Marginals(RegSettings compSettings, LiteDesignMatrix dm, double[] beta, double[] covarMeans) {
		this(compSettings, dm, beta, covarMeans, null);
	}

	/**
	 * This sets the data structures and parameters needed for computing EMMEANS
	 * tests.
	 * 
	 * @param pPECovar  Covariance matrix of the parameter estimates.
	 * @param redund    Bitset indicating the redundant parameters.
	 * @param df        Number of residual degrees of freedom.
	 * @return True if the testing data were set.
	 */
	public boolean setEmmeansTesting(SymMatrix pPECovar, CCBitSet redund, double df) {
		boolean result = true;

		// Check arguments.
		if (pPECovar == null || df < 0.0)
			result = false;

		// Check covariance matrix and flag vector.
		// The size of the vector could be larger than the number of parameters.
		if (result && (pPECovar.getNRows() != vBeta.length || redund.size() < vBeta.length))
			result = false;

		if (result) {
			// The covariance matrix must be a DenseSymMatrix, otherwise the cast throws.
			fPECovar = (DenseSymMatrix) pPECovar;
			nDF = df;
			percentile = computePercentile(nDF);
			// ModelTests keeps the link function and p-adjustment set here. setEmmeansData later
			// updates only the p-adjustment per spec.
			modelTestsObj = new ModelTests(vBeta, redund, fPECovar, df);
			modelTestsObj.setTestType(testType);
			modelTestsObj.setPAdjustment(pAdjustType);
			modelTestsObj.setLinkFunction(linkFunction);
			modelTestsObj.setConfidenceLevel(settings.getConfidenceLevel());

			// The matrices for doing the tests.
			// (We use member variables so that they do not need to be setup everytime we
			// call a Test method,
			// and for no other reason).
			tempLMatrix = new DenseRectMatrix();
			tempCLMatrix = new DenseRectMatrix();
			contrastMatrix = new DenseRectMatrix();
		}
		return result;
	}

	// Methods for Marginal Means and their Standard Errors

	/**
	 * Compute EMMEANS statistics
	 * 
	 * @param specIndex  EMMEANS Spec index.
	 * @param lMatrix    The L matrix (out).
	 * @param emmeansStats List of EMMEANS statistics. (out) 
	 * @return status
	 */
	public boolean getEmmeansStats(int specIndex, RectMatrix lMatrix, ArrayList<EmmeansStats> emmeansStats) {
		boolean result = true;

		// Reset arguments.
		emmeansStats.clear();

		// Validate covariance matrix before calling setEmmeansData().
		if (fPECovar == null)
			result = false;

		// Validate index.
		if (result && (specIndex < 0 || specIndex >= vEmmeansSpecs.size()))
			result = false;

		// Set corresponding L Matrix data.
		if (result)
			result = setEmmeansData(specIndex);

		if (result) {
			// Get a copy of current L Matrix in the buffer.
			if (lMatrix == null)
				lMatrix = new DenseRectMatrix();
			// When the caller passed null, the copy goes to a local matrix the caller never sees.
			// The statistics still reach emmeansStats.
			lMatrix.resize(emLMatrix.getNRows(), emLMatrix.getNCols());
			lMatrix.copyRows(emLMatrix, 0, emLMatrix.getNRows());

			// Number of estimation parameters.
			int numCols = lMatrix.getNCols();
			if (numCols != nParameters) {
				result = false;
				return result;
			}

			// Number of rows of results.
			int numRes = lMatrix.getNRows();
			double[] lrow = null;
			double[] vlrow = new double[numCols];
			// Every result row uses the residual df set in setEmmeansTesting.
			vLDF = new double[numRes];
			Arrays.fill(vLDF, nDF);

			for (int i = 0; i < numRes; i++) {
				lrow = lMatrix.getRow(i);
				// Estimation Results.
				boolean ok = fPECovar.computeSV(lrow, vlrow);
				// A failure here returns at once, so emmeansStats keeps the rows already computed
				// and the rest are absent.
				if (!ok) {
					return false;
				}
				double mean = MathFun.dDot(numCols, lrow, 0, 1, vBeta, 0, 1);
				double variance = MathFun.dDot(numCols, lrow, 0, 1, vlrow, 0, 1);
				if (vEmmeansSpecs.get(specIndex).getScaleType() == ScaleType.ORIGINAL) {
					// We do the transformation of mean and standard error here.

					if (!MissingValue.isMissing(variance) && variance < 0)
						variance = 0.0;

					// stdErr1 stays on the link scale. The interval is built there and only its
					// ends are back-transformed, so it need not be symmetric about the response
					// mean.
					double stdErr1 = MissingValue.getMissing();
					if (!MissingValue.isMissing(variance))
						stdErr1 = Math.sqrt(variance);
					// Response mean
					double inverseLBeta = linkFunction.getInverseValue(mean); // Inverse Link
					// Derivative the inverse link function
					double firstDerivativeInverseLBeta = MissingValue.getMissing();
					double oneDivideFirstDerivativeInverseLBeta = MissingValue.getMissing();
					if (!MissingValue.isMissing(inverseLBeta)) {
						firstDerivativeInverseLBeta = linkFunction.get1stDerivativeValue(inverseLBeta);
					}
					if (!MissingValue.isMissing(firstDerivativeInverseLBeta) && firstDerivativeInverseLBeta != 0)
						oneDivideFirstDerivativeInverseLBeta = 1. / firstDerivativeInverseLBeta;
					// Delta method: the link-scale variance is scaled by the square of 1/d, where
					// d is the derivative value at the response mean. With d = 0.5 a variance of
					// 0.04 becomes 0.16, so the standard error goes from 0.2 to 0.4. A missing or
					// zero d gives a missing variance, and then no interval.
					if (!MissingValue.isMissing(oneDivideFirstDerivativeInverseLBeta)) {
						// Delta method.
						variance = variance * oneDivideFirstDerivativeInverseLBeta * oneDivideFirstDerivativeInverseLBeta;
					} else
						variance = MissingValue.getMissing();
					if (!MissingValue.isMissing(variance) && variance < 0.0)
						variance = 0.0;

					double stdErr = MissingValue.getMissing();
					if (!MissingValue.isMissing(variance))
						stdErr = Math.sqrt(variance);

					EmmeansStats emStats = new EmmeansStats();
					emStats.mean = (inverseLBeta);
					for (int k = 0; k < vEMCellCats[i].length; k++)
						emStats.vCategories.add(vEMCellCats[i][k]);
					emStats.stdError = (stdErr);
					emmeansStats.add(emStats);
					if (!MissingValue.isMissing(stdErr)) {
						// Compute confidence interval.
						double halfInterval = MissingValue.getMissing();
						if (!MissingValue.isMissing(percentile))
							halfInterval = stdErr1 * percentile;
						if (!MissingValue.isMissing(halfInterval)) {
							double lower = linkFunction.getInverseValue(mean - halfInterval);
							double upper = linkFunction.getInverseValue(mean + halfInterval);
							// A decreasing inverse link maps mean - h above mean + h, so the ends
							// are swapped to keep lower <= upper.
							if (lower <= upper) {
								emmeansStats.get(i).lowerCI = lower;
								emmeansStats.get(i).upperCI = upper;
							} else {
								emmeansStats.get(i).lowerCI = upper;
								emmeansStats.get(i).upperCI = lower;
							}

						}
					}
				} else {
					// Clamp small negative variances caused by ill-conditioning.
					if (!MissingValue.isMissing(variance) && variance < 0)
						variance = 0.0;

					double stdErr = MissingValue.getMissing();
					if (!MissingValue.isMissing(variance))
						stdErr = Math.sqrt(variance);
					emmeansStats.add(new EmmeansStats());
					emmeansStats.get(i).mean = (mean);
					for (int k = 0; k < vEMCellCats[i].length; k++)
						emmeansStats.get(i).vCategories.add(vEMCellCats[i][k]);
					emmeansStats.get(i).stdError = (stdErr);
					if (!MissingValue.isMissing(stdErr)) {
						// Compute confidence interval.
						double halfInterval = MissingValue.getMissing();
						if (!MissingValue.isMissing(percentile))
							halfInterval = stdErr * percentile;
						if (!MissingValue.isMissing(halfInterval)) {
							// On the model scale the interval is mean ± percentile × SE. For
							// example, mean 10, SE 2 and percentile 1.96 give 6.08 to 13.92.
							emmeansStats.get(i).lowerCI = (mean - halfInterval);
							emmeansStats.get(i).upperCI = (mean + halfInterval);
						}
					}
				}
			}
			return result;
		}
		return result;
	}

	public boolean setLinkFunction(LinkFunctionType linkFunType, double param) {
		boolean result = true;
		this.linkFunType = linkFunType;
		// Only the object built here changes. ModelTests keeps the link function it was given in
		// setEmmeansTesting, so call this first if tests should use the new link. A null result
		// from the factory is reported as false.
		linkFunction = LinkFunctionFactory.createLinkFunction(linkFunType, param);
		result = linkFunction != null;
		return result;
	}

	public boolean setLinkFunction(LinkFunctionType linkFunType) {
		return setLinkFunction(linkFunType, 0.0);
	}
	
	// Methods for Marginal Means T-Tests

	/**
	 * 
	 * @param specIndex Used to set the L matrix that will be used, etc.
	 * @return The number of tests to be done for current EMMEANS factor.
	 */
	public int getNEmmeansTests(int specIndex) {
		int result = -1;
		boolean status = false;

		// Set corresponding L Matrix data.
		if (specIndex >= 0 && specIndex < vEmmeansSpecs.size())
			status = setEmmeansData(specIndex);
		if (status)
			result = nTests;
		return result;
	}

	/**
	 * This returns the cols of the CL matrix for the current test and the two
	 * corresponding Tests as indicated on parameters "indResults" and
	 * "overallTestResult".
	 * 
	 * @param specIndex         EMMEANS Spec index.
	 * @param testIndex         Index of test for current EMMEANS spec.
	 * @param tableFactors      List of table factors.
	 * @param compareCategs     List of compare categories. (out)
	 * @param conMatrix         Contrast matrix. (out)
	 * @param indResults        Vector of individual test results. (out)
	 * @param overallTestResult Overall test result. (out) 
	 * @return True if the results are computed.
	 */
	public boolean getEmmeansTests(int specIndex, int testIndex, ArrayList<IIPair> tableFactors,
			ArrayList<Integer> compareCategs, RectMatrix conMatrix, ArrayList<TestStats> indResults,
			TestStats overallTestResult) {
		boolean result = true;

		// Validate and set arguments.
		if (specIndex < 0 || specIndex >= vEmmeansSpecs.size())
			result = false;

		if (result && vEmmeansSpecs.get(specIndex).getContrastType() == ContrastType.PAIRWISE) {
			result = false;
			// Call computePairwiseEmmeansTests() instead for pairwise tests.
		}

		// Set corresponding L Matrix data.
		if (result)
			result = setEmmeansData(specIndex);

		// Set EMMEANS table test data.
		if (result)
			result = setEmmeansTest(testIndex);

		if (result && (vTestCats.size() > 1)) {
			EmmeansSpec spec = vEmmeansSpecs.get(specIndex);

			// Reset size of ref. cat vector
			if (compareCategs.size() != vTestCats.size())
				ACUtils.resize(compareCategs, vTestCats.size(), 0);
			// The test categories are copied in ascending order. The SIMPLE branch below may move
			// the reference to the end.
			for (int i = 0; i < vTestCats.size(); i++)
				compareCategs.set(i, vTestCats.get(i));

			tableFactors.clear();
			IntArray factors = new IntArray(); // Stores re-ordered factor indices
			// Reorder the factors indice as they have nested levels.
			result = reorderFactors(spec.getFactors(), spec.getFactorsNestLevel(), factors);

			int[] cellCats = vEMCellCats[currTestRowOfL];
			for (int i = 0; i < cellCats.length; i++) {
				// The test factor is left out, so tableFactors lists only the grouping factors
				// with their categories from the block's first row.
				if (i != emTestFactorIndex) {
					IIPair newPair = new IIPair();
					newPair.first = (factors.get(i)); // data index.
					newPair.second = (cellCats[i]); // Category index.
					tableFactors.add(newPair);
				}
			}

			int contrValue;
			int adjustedContrastValue = -1;

			// For SIMPLE contrasts, get reference category and check it.
			if (spec.getContrastType() == ContrastType.SIMPLE) {
				contrValue = spec.getRefCateg();
				// Note that the refCategory is numerically ordered
				int icv = contrValue - minValue;
				// vTestCats is taken as ascending with distinct values of at least minValue, so
				// value v cannot sit past position v. The search starts at min(v, size-1) and
				// walks down. With {0, 2, 5} and reference 5 it starts at 2 and finds it there. A
				// negative reference skips the loop.
				if (icv >= vTestCats.size())
					icv = vTestCats.size() - 1;
				// check for negativity not needed
				for (; icv >= 0; --icv) {
					// The vector vTestCats indices correspond to the columns.
					if (vTestCats.get(icv) == contrValue) {
						// Cell Reference index -- assignment also loses sign in contrValue.
						adjustedContrastValue = icv + minValue;
						// Now reset the reference category.
						compareCategs.remove(compareCategs.get(icv));
						compareCategs.add(contrValue);
						break;
					}
				}
				// At this point if adjustedContrastValue and contrValue have different signs
				// or are nonneg and different
				// then the reference category was not found.
				// What we do in this case depends on the sign of contrValue.
				if ((adjustedContrastValue == -1) && (contrValue >= 0)) {
					// The reference category was not found.
					result = false;
					// A reference category that is given but not found makes the call fail.
					// adjustedContrastValue still points at the last position.
					adjustedContrastValue = vTestCats.size() - 1 + minValue;
				} else if ((contrValue < 0)) {
					// contrValue negative means the refCateg index was set to a negative value.
					// In this case we make the last active cat to be used as ref.
					adjustedContrastValue = vTestCats.size() - 1 + minValue;
					// The value has to be the last active category value.
					int len = vFactorCats.get(testFactorIndex).size();
					// A negative reference means "use the last category". This is accepted only if
					// the last category in this block is also the factor's last active category.
					if (vTestCats.get(adjustedContrastValue - minValue) != vFactorCats.get(testFactorIndex).get(len - 1))
						result = false;
				}
			}
			// The contrast matrix is built here only for incomplete data. For complete data,
			// setCompleteLMatrix has already built it when the spec was set.
			if (result && (!bComplete))
				// Generate the contrast Matrix.
				switch (spec.getContrastType()) {
				case SIMPLE:
					Contrasts.computeSimpleContrast(vTestCats.size(), adjustedContrastValue, contrastMatrix);
					break;
				case DEVIATION:
					Contrasts.computeDeviationContrast(vTestCats.size(), contrastMatrix);
					break;
				case HELMERT:
					Contrasts.computeHelmertContrast(vTestCats.size(), contrastMatrix);
					break;
				case DIFFERENCE:
					Contrasts.computeDifferenceContrast(vTestCats.size(), contrastMatrix);
					break;
				case REPEATED:
					Contrasts.computeRepeatedContrast(vTestCats.size(), contrastMatrix);
					break;
				case POLYNOMIAL:
					double[] metrics = ACUtils.toDArray(spec.getMetricValueList());
					Contrasts.computePolynomialContrast(vTestCats.size(), metrics, contrastMatrix);
					break;
				default:
					result = false;
					break;
				}
			// The test uses the block of vTestCats.size() rows that starts at the first row of the
			// current test.
			if (result) {
				// Get the row block of L matrix based on start
				// Row index and size of test.
				result = tempLMatrix.copyRows(emLMatrix, currTestRowOfL, vTestCats.size()); // Reduced size L Matrix.
				if (result) {
					// Call Contrast Matrix
					tempCLMatrix.resize(contrastMatrix.getNRows(), tempLMatrix.getNCols());
					// The product has one row per contrast row and one column per parameter.
					result = contrastMatrix.computeMatrixProduct(tempLMatrix, tempCLMatrix);
				}

				// Compute individual test statistic results.
				if (result) {
					// conMatrix is optional and receives a copy of the contrasted L rows.
					if (conMatrix != null) {
						conMatrix.resize(tempCLMatrix.getNRows(), tempCLMatrix.getNCols());
						conMatrix.copyRows(tempCLMatrix, 0, tempCLMatrix.getNRows());
					}

					if (vEmmeansSpecs.get(specIndex).getScaleType() == ScaleType.ORIGINAL) {
						modelTestsObj.computeOriginalOvAndIndTests(tempLMatrix, vBeta, contrastMatrix, indResults,
								overallTestResult, -1);
					} else {
						// Compute individual test statistic results.
						int size = tempCLMatrix.getNRows();
						// This is a zero right-hand side, one value per contrast row.
						double[] kMatrix = new double[size];
						Arrays.fill(kMatrix, 0.0);
						modelTestsObj.computeOvAndIndTests(tempCLMatrix, kMatrix, indResults, overallTestResult,
								-1);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Compute stats for a covariate based on value of cont. var.
	 * 
	 * @param covarIndex      : index within all vector of covariates.
	 * @param min             : minimum value of covariate.
	 * @param max             : maximum value of covariate.
	 * @param nPoints         : number of values to compute between min and max for
	 *                        which marginal means and statistics will be computed
	 * @param lMatrix         : L matrix for all.
	 * @param covarValues     : covariate values computed associated with results.
	 * @param emmeansStats    : marginal means for the covariate values. (out)
	 * @return Status of computation.
	 */
	public boolean getCovarEmmeans(int covarIndex, double min, double max, int nPoints, RectMatrix lMatrix,
			ArrayList<Double> covarValues, ArrayList<Double> emmeansStats) {
		boolean result = true;

		// Check input arguments
		if ((nPoints < 2) || (min >= max) || covarIndex < 0 || covarValues == null || emmeansStats == null)
			result = false;
		if (!result)
			return result;

		// covarIndex is the index with the vector of all covariates.

		// Reset arguments.
		covarValues.clear();
		emmeansStats.clear();

		// Initialize covarValues vector
		for (int i = 0; i < nPoints; i++) {
			covarValues.add(min);
		}

		for (int i = 0; i < nPoints; i++) {
			emmeansStats.add(0.0);
		}

		// Create covariate vector that will be varied.
		double covValue = min;
		// The grid includes both ends. min 0, max 10 and 5 points give 0, 2.5, 5, 7.5, 10. The
		// last value comes from repeated addition, so it can differ slightly from max.
		double step = (max - min) / (nPoints - 1.);
		for (int i = 1; i < nPoints; i++) {
			covValue += step;
			covarValues.set(i, covValue);
		}

		// Set corresponding L Matrix data.
		if (result)
			result = setEmmeansData4Covar(covarIndex, covarValues);

		// Only means are produced here, so neither the covariance matrix nor the completeness of
		// the design is needed. lMatrix must not be null.
		if (result) {
			// Get a copy of current L Matrix in the buffer.
			lMatrix.resize(emLMatrix.getNRows(), emLMatrix.getNCols());
			lMatrix.copyRows(emLMatrix, 0, emLMatrix.getNRows());

			// Number of estimation parameters.
			int numCols = lMatrix.getNCols();
			// Number of rows of results.
			int numRes = lMatrix.getNRows();

			if (result) {
				// Estimation Results.
				double[] lrow = null;
				for (int ii = 0; ii < numRes; ii++) {
					lrow = lMatrix.getRow(ii);
					double mean = MathFun.dDot(numCols, lrow, 0, 1, vBeta, 0, 1);

					emmeansStats.set(ii, mean);
				}
			}
		}
		return result;
	}

	/**
	 * Compute stats for a factor.
	 * 
	 * @param factIndex : index within all vector of factors.
	 * @param lMatrix   : L matrix for all.
	 * @param emmeansStats list of emmeans
	 * @return Status of computation.
	 */
	public boolean getFactorEmmeans(int factIndex, RectMatrix lMatrix, ArrayList<Double> emmeansStats) {
		boolean result = true;

		// Reset arguments.
		emmeansStats.clear();

		// Validate factor index.
		if ((factIndex < 0) || (factIndex >= vLocalIndices.length) || (vLocalIndices[factIndex] == missingValue))
			result = false;

		// Set corresponding L Matrix data.
		if (result)
			result = setEmmeansData4Factor(factIndex);

		if (result) {
			// Get a copy of current L Matrix in the buffer.
			lMatrix.resize(emLMatrix.getNRows(), emLMatrix.getNCols());
			lMatrix.copyRows(emLMatrix, 0, emLMatrix.getNRows());

			// Number of estimation parameters.
			int numCols = lMatrix.getNCols();
			if (numCols != nParameters)
				result = false;

			// Number of rows of results.
			int numRes = lMatrix.getNRows();
			if (numRes <= 0)
				result = false;

			// Get the local index for current factor,
			// i.e. the local index for vector of local factors
			// from current factor level.
			if (result) {
				// Estimation Results.
				double[] lrow = null;
				int localIndex = vLocalIndices[factIndex];
				
				IntArray categs = vFactorCats.get(localIndex);
				int lastCat = categs.get(categs.size()-1);
				// The list is sized to the largest active category value plus one and pre-filled
				// with missing values.
				ACUtils.resize(emmeansStats, lastCat+1, MissingValue.getMissing());
				for (int i = 0; i < numRes; i++) {
					// Estimation Results.
					lrow = lMatrix.getRow(i);
					double mean = MathFun.dDot(numCols, lrow, 0, 1, vBeta, 0, 1);

					// Row i belongs to the i-th active category of the factor, and its mean is
					// stored under that category's value.
					emmeansStats.set(categs.get(i), mean); // Sorted in category order.
				}

			}
		}
		return result;
	}

	// Methods for Comparison of Marginal Means

	/**
	 * Initialize the test pairwise combinations indices.
	 * 
	 * @param iEmmeans EMMEANS spec index.
	 * @param combins  List of category combinations. (out)
	 * @return Status of computation.
	 */
	public boolean getPWCombinations(int iEmmeans, ArrayList<ArrayList<Integer>> combins) {
		boolean result = true;

		if (iEmmeans < 0 || iEmmeans >= vEmmeansSpecs.size())
			result = false;

		IntArray emFactors = new IntArray();
		EmmeansSpec spec = vEmmeansSpecs.get(iEmmeans);
		List<Integer> testFactors = spec.getCompareFactors();

		if (result)
			result = reorderFactors(spec.getFactors(), spec.getFactorsNestLevel(), emFactors);

		if (result) {
			IntArray testIndices = new IntArray();
			for (int i = 0; i < testFactors.size(); i++) {
				int pos = emFactors.indexOf(testFactors.get(i).intValue());
				if (pos >= 0) {
					// For complete data the indices point into vFactorCats, one per compare
					// factor. For incomplete data they are columns of vEMCellCats in the nested
					// order.
					if (bComplete) {
						int locIndex = vLocalIndices[emFactors.get(pos)];
						testIndices.add(locIndex);
					} else
						testIndices.add(pos);
				}
			}

			// The size of testFactorCats must be the same as testIndices.
			combins.clear();
			if (bComplete) {
				ArrayList<IntArray> testFactorCats = new ArrayList<IntArray>();
				IntArray indices = new IntArray();
				for (int i = 0; i < testIndices.size(); i++) {
					testFactorCats.add(vFactorCats.get(testIndices.get(i)));
					indices.add(i);
				}

				Combinations combin = new Combinations();
				combin.set(testFactorCats, indices);
				int[] testCats = new int[testIndices.size()];
				Arrays.fill(testCats, 0);
				int nCombinations = (int) combin.getNCombinations();
				combin.reset();
				for (int i = 0; i < nCombinations; i++) {
					if (combin.next(testCats)) { // Record the combination
						ArrayList<Integer> cats = new ArrayList<Integer>();
						for (int j = 0; j < testCats.length; j++)
							cats.add(testCats[j]);
						combins.add(cats);
					}
				}
				return result;
			}

			// The cell categories are available only after a call to
			// setEmmeansData(), setCompleteLMatrix() or setIncompleteLMatrix().
			if (!setIncompleteLMatrix(iEmmeans)) {
				result = false;
				return result;
			}

			ArrayList<ArrayList<Integer>> allCombinSet = new ArrayList<ArrayList<Integer>>();
			// There is one combination per table row, so the same test categories repeat once for
			// each grouping combination.
			for (int iEmCell = 0; iEmCell < vEMCellCats.length; iEmCell++) {
				ArrayList<Integer> testCats = new ArrayList<Integer>();
				for (int iTestIndex = 0; iTestIndex < testIndices.size(); iTestIndex++)
					testCats.add(vEMCellCats[iEmCell][testIndices.get(iTestIndex)]);
				allCombinSet.add(testCats);
			}

			combins.clear();
			for (int i = 0; i < allCombinSet.size(); i++)
				combins.add(allCombinSet.get(i));

			return result;
		}
		return result;
	}

	/**
	 * Get reference to current EMMEANS spec for serialization.
	 * 
	 * @param specIndex EMMEANS spec index.
	 * @return Reference to current EMMEANS spec for serialization.
	 */
	public EmmeansSpec getEmmeansSpec(int specIndex) {
		return vEmmeansSpecs.get(specIndex);
	}

	/**
	 * Check model effects and analysis settings consistency.
	 * 
	 * @return Status of computation.
	 */
	private boolean checkConsistency() {
		boolean result = true;
		boolean hasIntercept = settings.isIntercept();

		// Check for valid model effects.
		if (vModelEffects != null && vModelEffects.size() != 0 && vModelEffects.get(0).isIntercept() == hasIntercept) {
			// The number of effects is determined by vModelEffects.
			int firstEffect = hasIntercept ? 1 : 0; // 0 -- skip intercept effect
			List<ModelEffect> settingEffects = settings.getModelEffects();
			// The model may not have more effects than the settings list plus the intercept. With
			// an intercept and 3 effects in the settings, at most 4 model effects are allowed.
			if (vModelEffects.size() > (settingEffects.size() + firstEffect))
				result = false;
		} else
			result = false;

		return result;
	}

	/**
	 * Compute all required EMM.
	 * 
	 * @return Status of computation.
	 */
	boolean computeEmmeans() {
		boolean result = true;

		// Check if data are complete.
		// A negative incomplete effect index means the data are complete.
		int effIndex = fDM.getIncompleteEffectIndex();
		// This also decides whether later L matrices come from category combinations or from the
		// incomplete hashtables.
		if (effIndex < 0)
			bComplete = true;

		// Create vector of all active factor categories.
		vFactorCats = new ArrayList<IntArray>(nFactors);
		for (int i = 0; i < nFactors; i++)
			vFactorCats.add(new IntArray());

		List<Integer> factoryCats = null;
		for (int iFac = 0; iFac < nFactors; iFac++) {
			// Without counts every category 0..n-1 is active. With counts, only categories with a
			// positive count are kept. Counts {3, 0, 5} give active categories {0, 2}, and an
			// empty count array gives none.
			if (factorCountsObj == null) {
				// Get details from analysis settings.
				factoryCats = settings.getFactorSizes();
				int facCats = factoryCats.get(iFac);
				for (int catIndex = 0; catIndex < facCats; catIndex++) // Keep active categories only in vFactorCats[iFac].
					vFactorCats.get(iFac).add(catIndex);
			} else {
				// Obtain active categories from factor counts.
				ArrayList<double[]> factorCatsCount = factorCountsObj.getFactorCategCounts();
				double[] catsCounts = factorCatsCount.get(iFac);
				if (catsCounts.length > 0) {
					// vFactorCats keeps active categories only.
					for (int catIndex = 0; catIndex < catsCounts.length; catIndex++) {
						if (catsCounts[catIndex] > 0.0)
							vFactorCats.get(iFac).add(catIndex);
					}
				}
			}
		}
		
		// Get largest factor index.
		int maxInd = 0;
		for (int iFac = 0; iFac < nFactors; iFac++) {
			int facIndex = vFactors[iFac];
			if (facIndex >= maxInd)
				maxInd = facIndex;
		}

		// Get largest covariate index.
		for (int iCov = 0; iCov < vCovariatesInSettings.length; iCov++) {
			int facIndex = vCovariatesInSettings[iCov];
			if (facIndex >= maxInd)
				maxInd = facIndex;
		}

		// Create vector of local indices,
		// sized to the max index value.
		vLocalIndices = new int[maxInd + 1];
		for (int i = 0; i < (maxInd + 1); i++) // All vLocalIndices' values are initialized to -1.
			vLocalIndices[i] = -1;

		// Get local factor indices for each index of factors.
		for (int iFac = 0; iFac < nFactors; iFac++) {
			// Get global factor index.
			int facIndex = vFactors[iFac];
			// Factors and covariates share one lookup array keyed by global index. A slot's
			// meaning depends on which list the index came from.
			vLocalIndices[facIndex] = iFac; // The position index of vLocalIndices is the local index.
		}

		// Get local indices for each index of covariates.
		for (int iCov = 0; iCov < vCovariatesInSettings.length; iCov++) {
			// Get global covariate index.
			int covIndex = vCovariatesInSettings[iCov];
			vLocalIndices[covIndex] = iCov;
		}

		// Create vector of effects for MarginalLMatrix computation.
		if (vLocEffectFactors == null)
			vLocEffectFactors = new ArrayList<IntArray>();

		// Entries are appended to whatever is already there, so this step must run once per
		// object, as the constructors ensure.
		for (int i = 0; i < vModelEffects.size(); i++) {
			ArrayList<Integer> effFactors = vModelEffects.get(i).getFactors();
			ArrayList<Integer> effFactorLevels = vModelEffects.get(i).getFactorNestLevels();
			IntArray originalFactors = new IntArray();
			getOriginalOrderFactorIndices(effFactors, effFactorLevels, originalFactors); // originalFactors stores the efffactor indices
			vLocEffectFactors.add(originalFactors);
		}

		// From here on nEffects counts the model effects, replacing the value read from the design
		// matrix.
		nEffects = vLocEffectFactors.size();

		// Convert all global indices to local (factor) indices.
		for (int iEff = 0; iEff < nEffects; iEff++) {
			// Global indices become positions in vFactorCats here. A factor absent from the
			// settings maps to -1.
			for (int eFac = 0; eFac < vLocEffectFactors.get(iEff).size(); eFac++)
				vLocEffectFactors.get(iEff).set(eFac, vLocalIndices[vLocEffectFactors.get(iEff).get(eFac)]);
		}

		// Validate EMMEANS specs.
		for (int iSpec = 0; iSpec < vEmmeansSpecs.size(); iSpec++) {
			EmmeansSpec spec = vEmmeansSpecs.get(iSpec);
			List<Integer> compFactors = spec.getCompareFactors();

			// Get the contrast factor index.
			int compFactor;
			if (compFactors.size() == 0)
				compFactor = -1;
			else
				compFactor = compFactors.get(0);
			if (compFactor >= 0) {
				// Get corresponding categories.
				int localCompFactor = vLocalIndices[compFactor];
				IntArray activeCats = vFactorCats.get(localCompFactor);

				// A compare factor with exactly one active category needs no reference or metric
				// setup.
				if (activeCats.size() != 1) {
					int categ = spec.getRefCateg();

					switch (spec.getContrastType()) {
					case SIMPLE:
						if (categ >= 0) {
							// Check if defined refCateg is valid.
							boolean found = false;
							for (int ic = 0; ic < activeCats.size(); ic++) {
								if (activeCats.get(ic) == categ - minValue) {
									found = true;
									break;
								}
							}
						}
						break;
					case POLYNOMIAL:
						// Default metric values are 1, 2, ..., number of active categories.
						if (spec.getMetricValueList().size() == 0) {
							// The default metrics are 1 to k for k active categories, so 3
							// categories give 1, 2, 3. The list is written into the caller's spec.
							ArrayList<Double> intValues = new ArrayList<Double>(activeCats.size());
							for (int i = 0; i < activeCats.size(); i++) {
								intValues.add(i + 1.0);
							}
							spec.setMetricValueList(intValues);
						}
						break;
					default:
						break;
					}
				}
			}

			// Validate the covariate entries for the spec.
			HashMap<Integer, Double> specCovars = spec.getCovariates();
			// Replace missing values with covariate means.
			Iterator<Map.Entry<Integer, Double>> it = specCovars.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, Double> entry = it.next();
				// put on a key that already exists only replaces the value. That is not a
				// structural change, so iterating the entry set at the same time is allowed.
				if (MissingValue.isMissing(entry.getValue())) {
					int localCovarIndex = vLocalIndices[entry.getKey()];
					specCovars.put(entry.getKey(), vCovarMeans[localCovarIndex]);
				}
			}

			// Enter missing covariates with mean values.
			for (int iSCov = 0; iSCov < vCovariatesInSettings.length; iSCov++) {
				// Missing covariates are given the mean value.
				int settingCovar = vCovariatesInSettings[iSCov];
				// After this, every spec's covariate map holds a value for each settings
				// covariate. The caller's spec objects are changed in place.
				if (!specCovars.containsKey(settingCovar)) { // Not found.
					int localCovarIndex = vLocalIndices[settingCovar];
					specCovars.put(settingCovar, vCovarMeans[localCovarIndex]);
				}
			}
		}

		if (result) {
			// vNEffectParams and the hashtables exist only for incomplete data. The complete-data
			// builders never read them.
			if (bComplete == false) {
				// Class member variable initialization.
				vNEffectParams = new int[nEffects];
				Arrays.fill(vNEffectParams, 0);

				// For each effect, get the number of parameters.
				int loopSize = nEffects;
				for (int iEff = 0; iEff < loopSize; iEff++)
					vNEffectParams[iEff] = fDM.getNParams4Effect(iEff);

				// Process the EMMEANS specs for setting up the corresponding hashtables.
				computeIncompleteCounts(effIndex);
			}
			// Initialize the EMMEANS L Matrix.
			emLMatrix = new DenseRectMatrix();
		}
		return result;
	}

	/**
	 * Put the factor indices of an effect in the order of their nest levels.
	 * 
	 * @param factorIndices         Factor indices.
	 * @param factorNestLevels      Corresponding nest levels.
	 * @param originalFactorIndices Ordered factor indices. (out)
	 */
	private void getOriginalOrderFactorIndices(ArrayList<Integer> factorIndices, ArrayList<Integer> factorNestLevels,
			IntArray originalFactorIndices) {
		originalFactorIndices.clear();
		if (factorIndices == null || factorNestLevels == null)
			return;
		// Assume that levels are numbered from 0 one by one, e.g.,
		// Level 3 cannot appear if level 2 does not appear
		for (int i = 0; i < factorNestLevels.size(); i++) {
			// This gives ascending level order, the reverse of reorderFactors. Factors [A, B, C]
			// with levels [0, 2, 1] become A, C, B. Levels of size or above are never reached.
			int val = i;
			for (int j = 0; j < factorNestLevels.size(); j++) {
				if (factorNestLevels.get(j) == val)
					originalFactorIndices.add(factorIndices.get(j));
			}
		}
	}

	/**
	 * Compute marginal means and record the entries in hashtables.
	 * 
	 * @param effIndex Index of first remaining model effect that has no estimable
	 *                 parameters - where incompleteness of case design matrix
	 *                 occurs.
	 * @return Status of computation.
	 */
	private boolean computeIncompleteCounts(int effIndex) {
		boolean result = true;

		// Process the EMMEANS specs for setting up the corresponding hashtables.
		ArrayList<IntArray> vEMLocFactors = new ArrayList<IntArray>(nEMSpecs);
		for (int i = 0; i < nEMSpecs; i++)
			vEMLocFactors.add(new IntArray());

		// The vector keeps EMSPEC's keys
		ArrayList<HashKey> vEMSpecKeys = new ArrayList<HashKey>(nEMSpecs);
		for (int iSpec = 0; iSpec < nEMSpecs; iSpec++) {
			// Get a vector of factors needed for each table.
			getEmmeansFactorIndices(iSpec, vEMLocFactors.get(iSpec), false);

			// Set the vector of hashtables.
			int nEMFactors = vEMLocFactors.get(iSpec).size();
			if (nEMFactors >= 0) {
				// Concoct a suitable key for each hashtable,
				// i.e. one for each spec.
				HashKey specKey = new HashKey(nEMFactors);
				vEMSpecKeys.add(specKey);
				vEMHashtables.add(new Hashtable<HashKey, double[]>());
			} else
				vEMHashtables.add(null);
		}

		// Get the whole factors involved
		IntArray allFactors = new IntArray(nFactors);
		for (int iFac = 0; iFac < nFactors; iFac++)
			allFactors.add(iFac);

		// Compute incomplete marginal means
		// Get combinations of all factor categories.
		Combinations effectCombinations = new Combinations();
		// Each parameter's values for the effect's own factors are written into categories before
		// reset. The enumeration then supplies the categories of the other factors, so every full
		// cell matching that parameter is visited.
		effectCombinations.set(vFactorCats, allFactors, vLocEffectFactors.get(effIndex));
		// If the number of full cells reaches the configured limit, counting stops. The flag read
		// through isComputeIncompleteCounts reports this, and the spec hashtables stay empty.
		if (effectCombinations.getNCombinations() >= settings.getFactorsCombination()) {
			// Unable to perform EMMEANS computation due to large number
			// of factor levels combination.
			isComputeIncompleteCounts = false;
			return false;
		}
		// Category counts for all factors.
		int[] categories = new int[nFactors];
		Arrays.fill(categories, 0);
		int nParam = fDM.getNParams4Effect(effIndex);

		// Get number of factors involved in current effect.
		IntArray effectFactors = vLocEffectFactors.get(effIndex);
		int nEffFactors = effectFactors.size();

		// Vector of values of factors of current effect reference parameter.
		IntArray effectVals = new IntArray(nEffFactors);
		effectVals.resize(nEffFactors, 0);

		// Loop for all specified model effect parameters for current effect,
		// get the corresponding parameter vector index + 1.
		for (int iPar = 0; iPar < nParam; iPar++) {
			// Get vector of categories of all cases corresponding to current parameter.
			getParameterFactorValuesFromDM(effectVals, effIndex, iPar);
			// Set correspondig category indices for all factors of current effect.
			for (int iVal = 0; iVal < nEffFactors; iVal++)
				categories[effectFactors.get(iVal)] = effectVals.get(iVal) - minValue;

			// Loop for all possible factor category combinations
			// corresponding to current parameter (i.e. effect).
			effectCombinations.reset();
			// categories is both the input and the output of next(). The effect's values must be
			// written before each reset.
			while (effectCombinations.next(categories)) {
				// Check for parameters corresponding to each state i.e.:
				// for each combination of values of effect factors,
				// the parameters indices as per the design matrix are got.
				boolean[] bFound = new boolean[1];
				// Only full cells that the design matrix maps to parameters add to the counts.
				int[] vParamInd = fDM.getParameterIndices(categories, bFound);
				if (bFound[0] == true) {
					for (int iSpec = 0; iSpec < nEMSpecs; iSpec++) {
						// For each cell of EMMEANS table (spec)
						// update cell frequency and correspondig parameter index
						// in the hashTable.

						// Update the key values considering only the ordinal categorical indices.
						HashKey specKey = vEMSpecKeys.get(iSpec);
						// The key lists the table factors' categories in vEMLocFactors order,
						// which keeps the test factor last.
						for (int iFac = 0; iFac < specKey.length(); iFac++) {
							int catIndex = vEMLocFactors.get(iSpec).get(iFac);
							specKey.updateHashKey(iFac, categories[catIndex]); // Ordinal categorical index
						}

						// Update current marginal means hashtable information.
						updateHashtable(iSpec, specKey, vParamInd);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Get array of appropriate local indices,
	 * namely of all factors in current
	 * EMMEANS cell (vFacIndices), and optionally
	 * marker location of current active test.
	 * 
	 * @param specIndex  Current EMMEANS specification.
	 * @param vFacIndices Vector of factor indices. (out)
	 * @param bSetTest    True if the test related data should be set.
	 * @return Status of computation.
	 */
	private boolean getEmmeansFactorIndices(int specIndex, IntArray vFacIndices, boolean bSetTest) {
		boolean result = true;

		vFacIndices.clear();

		int testIndex = -1;
		int emTestIndex = -1;

		// Step 1:
		// Reorder the factors indices to make them nested.
		IntArray emFactors = new IntArray(); // Stores the indices of re-ordered factors.
		result = reorderFactors(vEmmeansSpecs.get(specIndex).getFactors(),
				vEmmeansSpecs.get(specIndex).getFactorsNestLevel(), emFactors);
		if (result) {

			List<Integer> testFactors = vEmmeansSpecs.get(specIndex).getCompareFactors();
			// Step 2: Multiple compare factors are handled by MultiCompareMarginals.
			if (testFactors.size() > 1) {
				if (multiCompareMarginalList.get(specIndex) == null)
					multiCompareMarginalList.set(specIndex, new MultiCompareMarginals(this));
				multiCompareMarginalsObj = multiCompareMarginalList.get(specIndex);
				return multiCompareMarginalsObj.getEmmeansFactorIndices(specIndex, vFacIndices, bSetTest);
			} else {
				multiCompareMarginalsObj = multiCompareMarginalList.get(specIndex);
			}

			// Step 3: Get the vector of local indices.
			int testFactor = testFactors.size() == 0 ? -1 : testFactors.get(0);
			// One is the test factor; the remaining are the grouping factors.
			for (int iFac = 0; iFac < emFactors.size(); iFac++) {
				int locIndex = vLocalIndices[emFactors.get(iFac)];
				if (testFactor == emFactors.get(iFac)) {
					testIndex = locIndex;
					emTestIndex = iFac;
				} else
					vFacIndices.add(locIndex);
			}
			// The test index must be the last element.
			// Note that testIndex is -1 if no active test factor exists.
			if (testIndex >= 0)
				vFacIndices.add(testIndex);

			// Set test related data.
			if (bSetTest) {
				testFactorIndex = testIndex;
				emTestFactorIndex = emTestIndex;
			}
		}
		return result;
	}

	/**
	 * Get vector of category values for the
	 * currently active parameter (from effect).
	 * 
	 * @param effectVals   Vector of factor values. (out)
	 * @param effectIndex  Effect index.
	 * @param refParamIndex Reference parameter index.
	 */
	private void getParameterFactorValuesFromDM(IntArray effectVals, int effectIndex, int refParamIndex) {
		// Get current parameter vector index.
		int firstParamIndex = fDM.getFirstParam4Effect(effectIndex);

		int paramIndex = firstParamIndex + refParamIndex;
		if ((paramIndex >= 0) && (paramIndex < fDM.getNParameters())) {
			
			// Note that the parameter corresponds to those
			// present only in the design matrix.
			ArrayList<Integer> factorCats = fDM.getParameters().get(paramIndex)
					.getFactorCategories(); // Zero base categories.
			if (effectVals.size() == factorCats.size()) {
				for (int i = 0; i < effectVals.size(); i++) {
					effectVals.set(i, factorCats.get(i));
				}
			}
		}
	}

	/**
	 * Update the hashTables for marginal means, for supposedly incomplete cases.
	 * 
	 * @param specIndex EMMEANS Spec index.
	 * @param tableKey  Current EMMEANS hashtable key.
	 * @param vParamInd Vector of parameters indices.
	 * @return Status of computation.
	 */
	private boolean updateHashtable(int specIndex, HashKey tableKey, int[] vParamInd) {
		boolean result = true;

		// Store hashtable pointer.
		Hashtable<HashKey, double[]> pHashtable = vEMHashtables.get(specIndex);
		if (pHashtable == null)
			result = false;

		if (result) {
			// Here we assume that tableKey has already hash code and keys values
			tableKey.updateHashCode();
			
			double[] dataPtr = null;

			// The lookup depends on the hash code refreshed just above. The key's values were
			// changed in place by updateHashKey, so a stale hash would miss the entry or create a
			// duplicate one.
			dataPtr = pHashtable.get(tableKey);
			// Add new hashtable entry.
			if (dataPtr == null) {
				// If entry is not present, create a new hashtable entry for marginal cell.
				// Size: parameter counts + own cell frequency.
				double[] newDataPtr = new double[nParameters + 1];
				// Layout is one count per model parameter, then the number of full cells in this
				// table cell at index nParameters.
				Arrays.fill(newDataPtr, 0.0);
				// A copy goes into the table because the caller keeps mutating the same HashKey
				// for every cell. Storing tableKey itself would let later updates change a key
				// already in the table.
				pHashtable.put(new HashKey(tableKey), newDataPtr);
				dataPtr = pHashtable.get(tableKey);
			}

			// Keep count of corresponding cell frequencies.
			int loopSize = nEffects;
			// vParamInd holds one parameter index per effect for the current full cell. Take two
			// effects whose parameters for this cell are 0 and 3: counts[0] and counts[3] each
			// grow by 1, and so does counts[nParameters].
			for (int iPar = 0; iPar < loopSize; iPar++)
				dataPtr[vParamInd[iPar]] += 1.;

			// Increase also the corresponding last element,
			// namely the one entry for marginal cell frequency.
			dataPtr[nParameters] += 1.;
		}
		return result;
	}

	/**
	 * Put factors in list ordered so they are nested, from the highest
	 * nest level down. For example, for factors A, B, C with nest levels
	 * 0, 2, 1 the order is B, C, A.
	 * The matching is done based on factor
	 * level not on factor index.
	 * 
	 * @param oriFactors      Original factors.
	 * @param nestLevels      Corresponding nest levels.
	 * @param orderedFactors  The ordered factors.(out)
	 * @return Status of computation.
	 */
	private boolean reorderFactors(List<Integer> oriFactors, List<Integer> nestLevels, IntArray orderedFactors) {
		boolean result = true;
		
		// When no level set, use the original order
		if (nestLevels.size() == 0) {
			// orderedFactors is appended to, not cleared, so every caller passes a new array.
			for (int i = 0; i < oriFactors.size(); i++)
				orderedFactors.add(oriFactors.get(i));
			return result;
		}

		// The two vectors must have the same size.
		if (nestLevels.size() != oriFactors.size())
			result = false;

		if (result) {
			// This assumes that the levels start from zero.
			ArrayList<IntArray> factorsByLevels = new ArrayList<IntArray>();
			for (int i = 0; i < nestLevels.size(); i++) {
				int level = nestLevels.get(i);

				// Buckets grow to the highest level seen. Levels are read from the top bucket
				// down, so [A, B, C] with levels [0, 2, 1] gives B, C, A. A negative level throws.
				while (level >= factorsByLevels.size()) {
					factorsByLevels.add(new IntArray());
				}
				factorsByLevels.get(level).add(oriFactors.get(i));
			}

			// Now that the factors are set by levels
			// Reorder them starting from the outmost first.
			for (int i = factorsByLevels.size() - 1; i >= 0; --i) {
				int j = 0;
				for (; j < factorsByLevels.get(i).size(); ++j)
					orderedFactors.add(factorsByLevels.get(i).get(j)); // Add the factor
			}
			return result;
		}
		return result;
	}

	/**
	 * Compute matrices comprising Marginal L Matrix - L_MATRIX.
	 * and Marginal means and their statistics.
	 * 
	 * @param specIndex EMMEANS spec index.
	 * @return Status of computation.
	 */
	boolean setEmmeansData(int specIndex) {
		boolean result = true;

		List<Integer> testFactors = vEmmeansSpecs.get(specIndex).getCompareFactors();
		if (testFactors.size() > 1 && multiCompareMarginalList.get(specIndex) == null) {
			multiCompareMarginalList.set(specIndex, new MultiCompareMarginals(this));
		}

		// This is refreshed on every call, so it is null for specs with at most one compare factor
		// even if a previous spec had several.
		multiCompareMarginalsObj = multiCompareMarginalList.get(specIndex); // Will be null if no multitests

		// modelTestsObj is created only in setEmmeansTesting. That method must run before anything
		// that reaches here: tests, counts of tests, or pairwise results.
		modelTestsObj.setPAdjustment(vEmmeansSpecs.get(specIndex).getPAdjust());

		if (bComplete) {
			// The L matrix is rebuilt only when the spec changes. Every other builder of emLMatrix
			// sets currSpecIndex to -1 (or to its own spec), so this shortcut never reuses a
			// matrix built for a factor or covariate.
			if (currSpecIndex != specIndex) {
				result = setCompleteLMatrix(specIndex);
			}
		} else { // bComplete=false.
			if (result && (currSpecIndex != specIndex))
				result = setIncompleteLMatrix(specIndex);
		}

		return result;
	}

	/**
	 * Compute EMMEANS L Matrix for given factor - complete case.
	 * 
	 * @param factorIndex Factor index.
	 * @return Status of computation.
	 */
	private boolean setCompleteLMatrix4Factor(int factorIndex) {
		boolean result = true;
		// It is assumed that all parameters are safely estimable.
		// for all parameters (coefficients) which correspond to current effect.
		currSpecIndex = -1; // Reset.
		// Get covariates current values.
		DoubleArray covarExpressions = new DoubleArray();
		computeCovarExpressions(-1, covarExpressions);
		// Fill the L Matrix with coeffs for particular effect.
		// Note that the L Matrix is rectangular, i.e.
		// its number of columns is equal to all effects' parameters
		// plus the intercept parameter.

		// Local EMMEANS factors to be computed.
		IntArray locEMFactors = new IntArray();
		// The required effect factor
		locEMFactors.add(vLocalIndices[factorIndex]);
		int nEMFactors = 1;

		// Compute common multiplication parameter
		// In Complete case, all factors in model are present and it doesn't
		// need to worry for missing cells, i.e. multiplication factor is
		// simply the product of all effect factors.
		ArrayList<Combinations> vEffCombinations = new ArrayList<Combinations>();
		for (int iEff = 0; iEff < nEffects; iEff++) {
			Combinations combinations = new Combinations();
			// Note that we always take all the factors in effect
			// as they are and, if they are not present in marginal factors,
			// this factor will be taken into account as a marginal factor.
			combinations.set(vFactorCats, vLocEffectFactors.get(iEff), locEMFactors);
			vEffCombinations.add(combinations);
		}

		Combinations emCombinations = new Combinations();
		emCombinations.set(vFactorCats, locEMFactors);
		int nEmmeans = (int) emCombinations.getNCombinations();
		emLMatrix.setNRowsCols(nEmmeans, nParameters);

		vEMCellCats = new int[nEmmeans][];

		// Set up vector of active category numbers for all factors,
		// needed for processing EMMEANS combinations.
		int[] categories = new int[nFactors];
		Arrays.fill(categories, 0);

		// Generate all cell combinations of current level factors.
		int iRow = 0; // Row index.
		int startIndex = 0;
		// With an intercept, effect 0 is the intercept and column 0 is set directly, so the effect
		// loop starts at 1.
		if (settings.isIntercept())
			startIndex = 1;
		while (emCombinations.next(categories)) {
			// Here we are in the row of EMMEANS L Matrix.

			// Consider the intercept effect.
			if (settings.isIntercept())
				emLMatrix.setElem(iRow, 0, 1.);

			// For each effect the coefficient is the covariate expression
			// divided by the number of effect cells averaged over.
			// The computed value is put as COLUMN coeff for current row.
			for (int effInd = startIndex; effInd < nEffects; effInd++) {
				Combinations effCombinations = vEffCombinations.get(effInd);
				effCombinations.reset();
				// The divisor is the number of cells of the effect's factors that are not table
				// factors. An effect A*B with B in the table and A having 3 active categories puts
				// 1/3 of the expression in each matching column.
				double coeff = effCombinations.getNCombinations();
				if (coeff > 0.0) {
					coeff = covarExpressions.get(effInd) / coeff;
				}

				// Get the column number for the parameter that
				// is associated with current combination.
				while (effCombinations.next(categories)) {
					// Column number.
					int iCol = fDM.getEffectParameterIndex(effInd, categories);

					emLMatrix.setElem(iRow, iCol, coeff);
				}
			}
			vEMCellCats[iRow] = new int[nEMFactors];
			vEMCellCats[iRow][0] = categories[locEMFactors.get(0)] + minValue;
			iRow++; // Next row.
		}
		return result;
	}

	/**
	 * Compute EMMEANS L Matrix for given covariate - complete case.
	 * 
	 * @param covarIndex  Covariate index.
	 * @param covarValues Covariates values.
	 * @return Status of computation.
	 */
	private boolean setEmmeansData4Covar(int covarIndex, ArrayList<Double> covarValues) {
		boolean result = true;

		// It is assumed that all parameters are safely estimable.
		// for all parameters (coefficients) which correspond to current effect.
		currSpecIndex = -1; // Reset.
		// The reset to -1 forces the next setEmmeansData call to rebuild emLMatrix. This method
		// overwrites that matrix with covariate rows, and those rows have no cell categories.
		vEMCellCats = null;
		// Fill the L Matrix with coeffs for particular effect.
		// Note that the L Matrix is rectangular, i.e.
		// its number of columns is equal to all effects' parameters
		// plus the intercept parameter.

		int nValues = covarValues.size();

		// Get covariates current values.
		ArrayList<DoubleArray> vvCovarExpressions = new ArrayList<DoubleArray>();
		for (int i = 0; i < nValues; i++)
			vvCovarExpressions.add(new DoubleArray());

		// Initialize expressions to 1.0
		for (int c = 0; c < covarValues.size(); c++) {
			for (int i = 0; i < nEffects; i++) {
				vvCovarExpressions.get(c).add(1.0);
			}
		}

		for (int iEff = 0; iEff < nEffects; iEff++) {
			if (vModelEffects.get(iEff).getNCovariates() > 0) // If an effect has covariates.
			{
				ArrayList<Integer> covars = vModelEffects.get(iEff).getCovariates(); // Effect covariates.
				ArrayList<Integer> multipl = vModelEffects.get(iEff).getCovMultiplicities(); // Effect covariates
																								// multiplicities.
				double product = 1.;
				boolean indexFound = false;
				int mult = 0;
				for (int ic = 0; ic < covars.size(); ic++) {
					double meanVal = vCovMeanRecord[covars.get(ic)]; // Current mean.
					// Note that this check for the non - equality of covars[] value to covarIndex
					// hinges
					// upon there being no repeated occurrence of a covariate in the effect.
					if (covars.get(ic) != covarIndex) { // Common effects except the one requiring compute exprs.
						for (int i = 0; i < multipl.get(ic); i++)
							product *= meanVal;
					} else { // The effect that deserves computation of exprs at different levels.
						indexFound = true;
						mult = multipl.get(ic);
					}
				}
				// The value must be assigned after all the products have been computed.
				if (indexFound == false) {
					// The effect does not contain the covariate: same product for all values.
					for (int i = 0; i < nValues; i++)
						vvCovarExpressions.get(i).set(iEff, product);
				} else {
					// Multiply by the power of each covariate value.
					for (int i = 0; i < nValues; i++) {
						double val = covarValues.get(i);
						double thisProduct = val;
						// The varied covariate enters at its multiplicity: value 3 with
						// multiplicity 2 gives 9. The effect's other covariates stay at their
						// means.
						for (int m = 1; m < mult; m++)
							thisProduct *= val;
						vvCovarExpressions.get(i).set(iEff, product * thisProduct);
					}
				}
			}
		}

		ArrayList<Combinations> vEffCombinations = new ArrayList<Combinations>();
		for (int iEff = 0; iEff < nEffects; iEff++) {
			Combinations combinations = new Combinations();
			// Note that we always take all the factors in effect
			// as they are and, if they are not present in marginal factors,
			// this factor will be taken into account as a marginal factor.
			combinations.set(vFactorCats, vLocEffectFactors.get(iEff));
			vEffCombinations.add(combinations);
		}
		int nEmmeans = nValues;
		emLMatrix.setNRowsCols(nEmmeans, nParameters);

		// Set up vector of active category numbers for all factors,
		// needed for processing EMMEANS combinations.
		int[] categories = new int[nFactors];
		ArrayUtils.resize(categories, nFactors, 0);

		// Consider the intercept effect.
		if (settings.isIntercept()) {
			for (int iRow = 0; iRow < nValues; iRow++) {
				emLMatrix.setElem(iRow, 0, 1.);
			}
		}

		// For each effect the coefficient is the covariate expression
		// divided by the number of effect cells averaged over.
		// Note that for emLMatrix the columns correspond to effects
		// (generally present in the design matrix)
		for (int effInd = 0; effInd < nEffects; effInd++) {
			Combinations effCombinations = vEffCombinations.get(effInd);
			effCombinations.reset();
			double coeff = effCombinations.getNCombinations();

			while (effCombinations.next(categories)) {
				// Get the column number for the parameter that
				// is associated with current combination.
				int iCol = fDM.getEffectParameterIndex(effInd, categories);
				for (int iRow = 0; iRow < nValues; iRow++) {
					// The divisor is the number of category combinations of the effect's factors.
					// Take an effect with 3 active categories and a covariate expression of 16:
					// each of its 3 columns gets 16/3.
					double value = vvCovarExpressions.get(iRow).get(effInd) / coeff;
					emLMatrix.setElem(iRow, iCol, value);
				}
			}
		}
		return result;
	}

	/**
	 * Compute EMMEANS L Matrix for given factor - complete case.
	 * 
	 * @param factIndex Factor index.
	 * @return Status of computation.
	 */
	private boolean setEmmeansData4Factor(int factIndex) {
		boolean result = true;
		if (bComplete) { // Complete computations.
			result = setCompleteLMatrix4Factor(factIndex);
		} else
			result = false;
		return result;
	}

	/**
	 * Compute EMMEANS L Matrix for given spec - complete case.
	 * 
	 * @param specIndex EMMEANS spec index.
	 * @return Status of computation.
	 */
	boolean setCompleteLMatrix(int specIndex) {
		boolean result = true;

		// It is assumed that all parameters are safely estimable.
		// for all parameters (coefficients) which correspond to current effect.
		currSpecIndex = specIndex;

		// Get covariates current values.
		DoubleArray covarExpressions = new DoubleArray();
		computeCovarExpressions(specIndex, covarExpressions);

		// Fill the L Matrix with coeffs for particular effect.
		// Note that the L Matrix is rectangular, i.e.
		// its number of columns is equal to all effects' parameters
		// plus the intercept parameter.

		// Local EMMEANS factors to be computed.
		IntArray locEMFactors = new IntArray(); // Local indiices of EmmeansFactors
		// This call must come before the row loop. With bSetTest true it sets testFactorIndex and
		// emTestFactorIndex, which the loop and the test setup below read.
		getEmmeansFactorIndices(specIndex, locEMFactors, true);
		int nEMFactors = locEMFactors.size(); // EmmeansFactorCount

		// Compute common multiplication parameter
		// In Complete case, all factors in model are present and it doesn't
		// need to worry for missing cells, i.e. multiplication factor is
		// simply the product of all effect factors.
		ArrayList<Combinations> vEffCombinations = new ArrayList<Combinations>();
		for (int iEff = 0; iEff < nEffects; iEff++) {
			Combinations combinations = new Combinations();
			// Note that we always take all the factors in effect
			// as they are and, if they are not present in marginal factors,
			// this factor will be taken into account as a marginal factor.
			combinations.set(vFactorCats, vLocEffectFactors.get(iEff), locEMFactors);
			vEffCombinations.add(combinations);
		}

		Combinations emCombinations = new Combinations();
		emCombinations.set(vFactorCats, locEMFactors);
		int nEmmeans = (int) emCombinations.getNCombinations();
		// There is one row per combination of the table factors' active categories: 2 × 3
		// categories give 6 rows.
		emLMatrix.resize(nEmmeans, nParameters);

		vEMCellCats = new int[nEmmeans][];

		// Set up vector of active category numbers for all factors,
		// needed for processing EMMEANS combinations.
		int[] categories = new int[nFactors];
		Arrays.fill(categories, 0);

		// Generate all cell combinations of current level factors.
		int iRow = 0; // Row index.

		// Consider the intercept effect.
		int startIndex = 0;
		if (settings.isIntercept())
			startIndex = 1;
		while (emCombinations.next(categories)) {
			// Here we are in the row of EMMEANS L Matrix.

			// Consider the intercept effect.
			if (settings.isIntercept())
				emLMatrix.setElem(iRow, 0, 1.);

			// For each effect the coefficient is the covariate expression
			// divided by the number of effect cells averaged over.
			// The computed value is put as COLUMN coeff for current row.
			for (int effInd = startIndex; effInd < nEffects; effInd++) {
				Combinations effCombinations = vEffCombinations.get(effInd);
				effCombinations.reset();
				double coeff = effCombinations.getNCombinations();
				if (coeff > 0.0) {
					coeff = covarExpressions.get(effInd) / coeff;
				}

				// Get the column number for the parameter that is associated
				// with current combination.
				while (effCombinations.next(categories)) {
					// Column number.
					int iCol = fDM.getEffectParameterIndex(effInd, categories);

					emLMatrix.setElem(iRow, iCol, coeff);
				}
			}

			// Now filling in the grouping variables
			// for the table cell.
			vEMCellCats[iRow] = new int[nEMFactors];
			// locEMFactors has the test factor last, but vEMCellCats follows the nested factor
			// order. The test factor's category goes back to position emTestFactorIndex. For
			// example, with nested order [A, T, B] and local order [A, B, T], a row is stored as
			// [a, t, b].
			if(multiCompareMarginalsObj == null){
				int emFac = 0;
				for (int iFac = 0; iFac < nEMFactors; iFac++) {
					int facIndex;
					if (iFac == emTestFactorIndex) {
						facIndex = locEMFactors.get(nEMFactors - 1);
					} else {
						facIndex = locEMFactors.get(emFac++);
					}
					// Zero base category indices are needed for all the categories.
					vEMCellCats[iRow][iFac] = categories[facIndex] + minValue;
				}
			}else{
				multiCompareMarginalsObj.setCompleteEMCellCats(iRow, categories, locEMFactors);
			}
			++iRow; // Next row.
		}

		if (result && multiCompareMarginalsObj != null) {
			result = multiCompareMarginalsObj.doAfterCompleteLMatrix(specIndex);
		} else if (result) {
			nTests = 0;
			vTestCats.clear();

			if (testFactorIndex >= 0) {
				int nCats = vFactorCats.get(testFactorIndex).size();
				// Note that vFactorCats is sorted numerically for numeric categories,
				// or else in the order the category values appear in the data.
				for (int iCat = 0; iCat < nCats; ++iCat)
					vTestCats.add(vFactorCats.get(testFactorIndex).get(iCat) + minValue);

				// The rows are treated as nTests blocks of nCats consecutive rows, one block per
				// combination of grouping factors. For example, 6 rows with 3 test categories give
				// 2 tests, and test 1 is rows 3 to 5.
				if (nCats > 1)
					nTests = vEMCellCats.length / nCats;
			}

			// For SIMPLE contrasts, check reference category.
			if (result && (vTestCats.size() > 1)) {
				EmmeansSpec spec = vEmmeansSpecs.get(specIndex);

				int adjustedContrastValue = -1;
				int contrValue;

				// For SIMPLE contrasts, get reference category and check it.
				if (spec.getContrastType() == ContrastType.SIMPLE) {
					contrValue = spec.getRefCateg();
					// Note that the refCateg is numerically ordered
					int icv = contrValue - minValue;
					if (icv >= vTestCats.size())
						icv = vTestCats.size() - 1;
					// check for negativity not needed
					for (; icv >= 0; --icv) {
						// The vector vTestCats indices correspond to the columns.
						if (vTestCats.get(icv) == contrValue) {
							// Cell Reference index -- assignment also loses sign in contrValue.
							adjustedContrastValue = icv + minValue;
							break;
						}
					}

					// At this point if adjustedContrastValue and contrValue have different signs
					// or are nonneg and different
					// then the reference category was not found. What we do in this case
					// depends on the sign of contrValue.
					if ((adjustedContrastValue == -1) && (contrValue >= 0)) {
						// Reference category was set but it was not found.
						adjustedContrastValue = vTestCats.size() - 1 + minValue;
					} else if ((contrValue < 0)) {
						// contrValue negative means the refCateg index was set to a negative value.
						// In this case we make the last active cat to be used as ref.
						adjustedContrastValue = vTestCats.size() - 1 + minValue;
					}
				}

				// Generate the contrast Matrix.
				if (result) {
					// Unlike getEmmeansTests, a reference category that is not found falls back
					// here to the last position without failing. An unlisted contrast type leaves
					// contrastMatrix as it was.
					switch (spec.getContrastType()) {
					case SIMPLE:
						Contrasts.computeSimpleContrast(vTestCats.size(), adjustedContrastValue, contrastMatrix);
						break;
					case DEVIATION:
						Contrasts.computeDeviationContrast(vTestCats.size(), contrastMatrix);
						break;
					case HELMERT:
						Contrasts.computeHelmertContrast(vTestCats.size(), contrastMatrix);
						break;
					case DIFFERENCE:
						Contrasts.computeDifferenceContrast(vTestCats.size(), contrastMatrix);
						break;
					case REPEATED:
						Contrasts.computeRepeatedContrast(vTestCats.size(), contrastMatrix);
						break;
					case POLYNOMIAL:
						ArrayList<Double> metricValueList = spec.getMetricValueList();
						double[] metricValues = ACUtils.toDArray(metricValueList);
						Contrasts.computePolynomialContrast(vTestCats.size(), metricValues, contrastMatrix);
						break;
					default:
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Compute EMMEANS L Matrix.
	 * 
	 * @param specIndex EMMEANS spec index.
	 * @return Status of computation.
	 */
	boolean setIncompleteLMatrix(int specIndex) {
		boolean result = true;

		if (specIndex >= vEMHashtables.size() || vEMHashtables.get(specIndex) == null)
			result = false;

		if (result) {
			// It is assumed that all parameters are safely estimable.
			// The whole hashtable gives the L rows corresponding to
			// the marginal means for all the table cells.

			currSpecIndex = specIndex;

			// Note that for emLMatrix the columns correspond to effects
			// (generally present in the design matrix).
			IntArray locEMFactors = new IntArray(); // EMMEANS factors.
			getEmmeansFactorIndices(specIndex, locEMFactors, true);
			int nEMFactors = locEMFactors.size(); // Number of table factors.

			// Get all covariate expressions for EMMEANS factors.
			DoubleArray covarExpressions = new DoubleArray();
			computeCovarExpressions(specIndex, covarExpressions);

			Hashtable<HashKey, double[]> pHashTable = vEMHashtables.get(specIndex);

			// The table has one row per hashtable entry. If computeIncompleteCounts stopped at the
			// combination limit, the table is empty and the matrix has no rows.
			emLMatrix.resize(pHashTable.size(), nParameters);
			vEMCellCats = new int[pHashTable.size()][];
			// vTestRows holds the first row of each test. The row count is appended below as an
			// end marker, so test t spans rows vTestRows[t] up to vTestRows[t+1]-1.
			vTestRows = new IntArray();
			vTestRows.add(0);

			int iRow = 0; // Row number.
			// Rows are taken in sorted key order.
			Set<HashKey> theKeys = pHashTable.keySet();
			// Hashtable order is unspecified. Sorting the keys gives a fixed row order, so results
			// repeat from run to run. Because the test factor is the last key item, rows that
			// share grouping categories end up next to each other. HashKey must be Comparable for
			// the TreeSet.
			TreeSet<HashKey> sortedKeys = new TreeSet<HashKey>();
			for (HashKey key : theKeys) {
				sortedKeys.add(key);
			}
			for (HashKey pRowKey : sortedKeys) {
				double[] values = pHashTable.get(pRowKey);
				double nCombin = values[nParameters];
				if (nCombin > 0.) {
					int iCol = 0; // Column number.

					if (settings.isIntercept()) {
						emLMatrix.setElem(iRow, iCol, 1.);
						iCol++;
					}

					int loopSize = nEffects;
					// Columns are laid out effect by effect, with vNEffectParams[e] columns each.
					// With an intercept, effect 0 is the intercept and owns only column 0, so both
					// the effect loop and iCol start at 1.
					for (int effInd = iCol; effInd < loopSize; effInd++) {
						// Multiplication coeff: covariate expression divided by the cell frequency.
						double coeff = covarExpressions.get(effInd) / nCombin;

						int curEffectParam = vNEffectParams[effInd];

						// Loop for all parameters for current effect.
						// Set COLUMN coeff for current row.
						for (int iPar = 0; iPar < curEffectParam; iPar++) {
							// Note that an element value is set
							// only if relative parameter has a positive count.
							double count = values[iCol];
							if (count > 0.) {
								// The entry is the share of the table cell's full cells that use
								// this parameter, times the covariate expression. Say a table cell
								// covers 4 full cells, 2 of which use the parameter, and the
								// expression is 1. The entry is then 2 × 1/4 = 0.5.
								emLMatrix.setElem(iRow, iCol, count * coeff);
							}
							iCol++;
						}
					}
					// Update the vEMCellCats & testing related info regarding each row.
					processIncompleteTestFactors(iRow, nEMFactors, pRowKey, pHashTable);
				}
				++iRow; // Next row.
			}

			// The last number of row so as to be able
			// to handle also the last test index.
			nTests = 0;
			if (emTestFactorIndex >= 0 || multiCompareMarginalsObj != null) {
				nTests = vTestRows.size();
				vTestRows.add(iRow);
			}
		}

		// Testing.
		if (result && (emTestFactorIndex >= 0)) {
			// Check whether some test has more than one row.
			boolean isValid = false;
			for (int iTest = 1; !isValid && (iTest <= nTests); iTest++) {
				// A non-null row can be present only if there is a
				// difference greater than 1 between two subsequent indices.
				if (((vTestRows.get(iTest)) - (vTestRows.get(iTest - 1))) > 1)
					isValid = true;
			}
		}

		return result;
	}

	/**
	 * Set current test.
	 * 
	 * @param testIndex Test index.
	 * @return Status of computation.
	 */
	boolean setEmmeansTest(int testIndex) {
		boolean result = true;
		int testCatsSize = multiCompareMarginalsObj == null ? vTestCats.size() : multiCompareMarginalsObj.getTestCatsSize();
		if (result && (nTests <= 0))
			result = false;

		if (result && (testIndex < 0 || testIndex >= nTests)) {
			result = false;
		}

		if (result) {
			if (bComplete) {
				// In complete data every block has the same size, so test 2 with 3 categories
				// starts at row 6.
				currTestRowOfL = testIndex * testCatsSize;
			} else {
				if (result && multiCompareMarginalsObj != null) {
					result = multiCompareMarginalsObj.doAfterSetEmmeansTest(testIndex);
				} else {
					currTestRowOfL = vTestRows.get(testIndex);
					vTestCats.clear();
					// A block of one row yields a single test category. Callers then skip the
					// contrast work, since they all require more than one category.
					if (vTestRows.get(testIndex + 1) - vTestRows.get(testIndex) != 1) {
						int endRow = vTestRows.get(testIndex + 1);
						for (int iRow = currTestRowOfL; iRow < endRow; iRow++)
							vTestCats.add(vEMCellCats[iRow][emTestFactorIndex]);
					} else {
						currTestRowOfL = vTestRows.get(testIndex);
						vTestCats.add(vEMCellCats[currTestRowOfL][emTestFactorIndex]);
					}
				}
			}
		}
		return result;
	}

	/**
	 * 
	 * @param df Number of residual degrees of freedom
	 * @return The percentile needed for computing the confidence interval, or
	 *         Missing Value if failure.
	 */
	private double computePercentile(double df) {
		// The level is made two-sided: a 0.95 level gives probability 0.975. That is about 1.96
		// for the normal quantile, or the t quantile with df.
		double dProb = ((settings.getConfidenceLevel() / 2.0) + 0.5);
		return computePercentile(dProb, df);
	}

	/**
	 * 
	 * @param dProb Probability (according to supplied confidence level)
	 *              corresponding to the required percentile (integral).
	 * @param df    Number of residual degrees of freedom
	 * @return The percentile needed for computing the confidence interval, or
	 *         Missing Value if failure.
	 */
	private double computePercentile(double dProb, double df) {
		double result = MissingValue.getMissing();
		boolean bChiSquare = (testType == TestType.CHISQUARE || testType == TestType.ADJ_CHISQUARE);
		boolean bFTest = (testType == TestType.F_TEST || testType == TestType.ADJ_F_TEST);
		if (bChiSquare) {
			result = DistributionFunctions.idfStdNorm(dProb);
		} else if (bFTest) {
			// When df is not positive the residual df is used instead. Test types other than
			// chi-square or F leave the result missing, so no intervals are produced.
			if (df > 0.) {
				result = DistributionFunctions.idfT(dProb, df);
			} else {
				result = DistributionFunctions.idfT(dProb, nDF);
			}
		}

		return result;
	}

	/**
	 * 
	 * @param pAdj     Multiple comparison procedure.
	 * @param nonRedundNonEmptyGroupSize The number of needed tests for computing the
	 *                 chosen multiple comparison error adjustment.
	 * @return The percentile adjusted according to supplied
	 *         multiple comparison method.
	 */
	double computeAdjPercentile(PAdjustType pAdj, int nonRedundNonEmptyGroupSize) {
		return computeAdjPercentile(pAdj, nonRedundNonEmptyGroupSize, 0.0);
	}

	/**
	 * 
	 * @param pAdj     Multiple comparison procedure.
	 * @param nonRedundNonEmptyGroupSize The number of non-redundant comparisons, needed for
	 *                 computing the chosen multiple comparison error adjustment.
	 * @param df       Number of residual degrees of freedom.
	 * @return The percentile adjusted according to supplied
	 *         multiple comparison method.
	 */
	private double computeAdjPercentile(PAdjustType pAdj, int nonRedundNonEmptyGroupSize, double df) {
		double result = MissingValue.getMissing();

		double ciLevel = settings.getConfidenceLevel(); // Confidence interval level
		double alpha = (1. - ciLevel); // Significative level.
		double dProb = 0.;
		switch (pAdj) {
		case LSD:
			dProb = (ciLevel / 2.0) + 0.5;
			break;
		case BONFERRONI:
			// Bonferroni with level 0.95 and n = 3 gives 1 - 0.05/6 = 0.991667.
			dProb = (1. - alpha / (2. * nonRedundNonEmptyGroupSize));
			break;
		case SIDAK:
			// Sidak with level 0.95 and n = 3 gives 0.5 + 0.5 × 0.95^(1/3) = 0.991524.
			dProb = Power.pow(ciLevel, (1. / nonRedundNonEmptyGroupSize)); // Computed as (1-alpha)^(1/n).
			dProb = (0.5 + 0.5 * dProb);
			break;
		default:
			return MissingValue.getMissing();
		}

		boolean bChiSquare = false;
		if (testType == TestType.CHISQUARE || testType == TestType.ADJ_CHISQUARE)
			bChiSquare = true;

		boolean bFTest = false;
		if (testType == TestType.F_TEST || testType == TestType.ADJ_F_TEST)
			bFTest = true;

		if (bChiSquare) {
			// Quantile of the standard normal distribution.
			result = DistributionFunctions.idfStdNorm(dProb);
		} else if (bFTest) {
			// Quantile of the t distribution.
			if (df > 0.) {
				result = DistributionFunctions.idfT(dProb, df);
			} else {
				result = DistributionFunctions.idfT(dProb, nDF);
			}
		}
		return result;
	}

	/**
	 * @param specIndex          Spec index; -1 to use the covariate means.
	 * @param covarExpressions covarExpressions[i] = product of all covariates in Effect[i]. (out)
	 * @return Status of computation.
	 */
	private boolean computeCovarExpressions(int specIndex, DoubleArray covarExpressions) {
		// Get covariates list from appropriate spec or substitute means.
		// Needed for taking into account each effect separately
		// (analogous to DesignMatrix method).
		// Assumes that the number of effects in covarExpressions
		// is equal to the effects count of the model.

		boolean result = true;

		// Initialize return data.
		if (covarExpressions != null)
			covarExpressions.clear();

		HashMap<Integer, Double> covarValues = null;
		// With -1 the settings means are used, keyed by global index. A spec's map already has
		// every covariate filled in by computeEmmeans.
		if (specIndex < 0) {
			covarValues = new HashMap<Integer, Double>();
			for (int i = 0; i < vCovariatesInSettings.length; i++)
				covarValues.put(vCovariatesInSettings[i], vCovarMeans[i]);
		} else
			covarValues = vEmmeansSpecs.get(specIndex).getCovariates();

		for (int i = 0; i < nEffects; i++)
			covarExpressions.add(1.); // Init.

		// Compute expressions for all effects.
		for (int iEff = 0; iEff < nEffects; iEff++) {
			// Take into account effects with covariates.
			if (vModelEffects.get(iEff).getNCovariates() > 0) {
				ArrayList<Integer> covars = vModelEffects.get(iEff).getCovariates();
				ArrayList<Integer> multipl = vModelEffects.get(iEff).getCovMultiplicities();
				for (int ic = 0; ic < covars.size(); ic++) {
					// The expression is the product of each covariate's value raised to its
					// multiplicity. An effect X*X*Z with X = 2 and Z = 3 gives 2 × 2 × 3 = 12.
					double val = 0.; // Initialize.

					// A covariate of the effect without a value counts as zero.
					Integer key = covars.get(ic);
					// A covariate with no value counts as 0, which makes the whole effect's
					// expression 0.
					if (covarValues.containsKey(key)) {
						val = covarValues.get(key);
					}

					for (int j = 0; j < multipl.get(ic); j++) {
						Double temp = covarExpressions.get(iEff);
						temp = (temp * val);
						covarExpressions.set(iEff, temp);
					}
				}

			}
		}
		return result;
	}

	void processIncompleteTestFactors(int iRow, int nEMFactors,
			HashKey pRowKey, Hashtable<HashKey, double[]> table) {

		if (multiCompareMarginalsObj != null) {
			multiCompareMarginalsObj.processIncompleteTestFactors(iRow, nEMFactors, pRowKey, table);
			return;
		}
		vEMCellCats[iRow] = new int[nEMFactors];
		int emFac = 0;

		for (int iFac = 0; iFac < nEMFactors; iFac++) {
			if (iFac == emTestFactorIndex) {
				// The key holds the test factor's category last, and it is put back at its nested
				// position. Key (a, b, t) with emTestFactorIndex 1 gives cell categories [a, t,
				// b].
				vEMCellCats[iRow][iFac] = pRowKey.getItemAt(nEMFactors - 1) + minValue;
			} else {
				vEMCellCats[iRow][iFac] = pRowKey.getItemAt(emFac++) + minValue;
			}
		}

		if (emTestFactorIndex >= 0) {
		}
	}
	
	// Pairwise Comparison

	/**
	 * @param specIndex EMMEANS Spec index.
	 * @param testIndex Test index.
	 * @return The number of pairwise comparisons for the test, or -1 on failure.
	 */
	public int getNPairwiseEmmeansTests(int specIndex, int testIndex) {
		int result = -1;

		if (specIndex < 0 || specIndex >= vEmmeansSpecs.size())
			return -1;

		// The spec is not selected here. The test refers to whichever spec setEmmeansData last
		// loaded.
		boolean res = setEmmeansTest(testIndex);
		if (res) {
			int testCatsSize = vTestCats.size();
			if (multiCompareMarginalsObj != null)
				testCatsSize = multiCompareMarginalsObj.getTestCatsSize();
			// Ordered pairs are counted, k(k-1): 4 categories give 12. A single category gives 1,
			// so its row can still be returned.
			result = (testCatsSize * (testCatsSize - 1));
			if (result == 0)
				result = 1;
		}
		return result;

	}

	/**
	 * Get the results of one pairwise comparison.
	 * 
	 * @param specIndex         EMMEANS Spec index.
	 * @param testIndex         Test index.
	 * @param testPWIndex       Pairwise test index.
	 * @param tableFactors      Table factors. (out)
	 * @param compareCategs     The compare categories. (out)
	 * @param indRes            The individual test statistic result. (out)
	 * @return Status of computation.
	 */
	public boolean getPairwiseEmmeansTests(int specIndex, int testIndex, int testPWIndex,
			ArrayList<IIPair> tableFactors, ArrayList<Integer> compareCategs, EmmeansStats indRes) {
		boolean result = true;

		// Reset arguments.
		tableFactors.clear();
		compareCategs.clear();
		indRes.reset();
		// All pairwise results for a test are computed once, when testPWIndex is 0, and are kept
		// in the vTemp lists. Any other index only reads those lists. For each new spec or test,
		// callers must therefore ask for index 0 first, or they get the results of the previous
		// test.
		int groupSize = getNPairwiseEmmeansTests(specIndex, testIndex);

		// Compute the test results for all pairwise comparisons if needed.
		if(testPWIndex == 0 && groupSize > 1){

			if (vTempPairwiseTestResults == null)
				vTempPairwiseTestResults = new ArrayList<EmmeansStats>();
			else
				vTempPairwiseTestResults.clear();

			if (vTempTableFactors == null)
				vTempTableFactors = new ArrayList<ArrayList<IIPair>>();
			else
				vTempTableFactors.clear();

			if (vTempCompareCategs == null)
				vTempCompareCategs = new ArrayList<IntArray>();
			else
				vTempCompareCategs.clear();

			for (int i = 0; i < groupSize; i++) {
				EmmeansStats testRes = new EmmeansStats();
				ArrayList<IIPair> tempTableFactors = new ArrayList<IIPair>();
				IntArray tempCompareCategs = new IntArray();
				result = computePairwiseEmmeansTests(specIndex, testIndex, i, tempTableFactors, tempCompareCategs,
						testRes);
				vTempPairwiseTestResults.add(testRes); // Copy test result.
				vTempTableFactors.add(tempTableFactors);
				vTempCompareCategs.add(tempCompareCategs);
			}

			// Special treatment for the sequential Bonferroni/Sidak tests.
			if (vEmmeansSpecs.get(specIndex).getPAdjust() == PAdjustType.SEQ_BONFERRONI ||
			  vEmmeansSpecs.get(specIndex).getPAdjust() == PAdjustType.SEQ_SIDAK  ){	
				// Half the ordered count is the number of distinct pairs, so 12 becomes 6.
				processSequentialAdjustment(groupSize / 2, vEmmeansSpecs.get(specIndex).getPAdjust());
			}
		}
		// With one category there is no comparison, so the call reports false.
		if(groupSize > 1){
			ArrayList<IIPair> tempTableFactor = vTempTableFactors.get(testPWIndex);
			for (int i = 0; i < tempTableFactor.size(); i++) {
				IIPair aPair = new IIPair();
				aPair.first = (tempTableFactor.get(i).first);
				aPair.second = (tempTableFactor.get(i).second);
				tableFactors.add(aPair);
			}
	
			IntArray tempCompCat = vTempCompareCategs.get(testPWIndex);
			for (int i = 0; i < tempCompCat.size(); i++)
				compareCategs.add(tempCompCat.get(i));
	
			EmmeansStats stats = vTempPairwiseTestResults.get(testPWIndex);
			for (int i = 0; i < stats.vCategories.size(); i++)
				indRes.vCategories.add(stats.vCategories.get(i));
			indRes.mean = (stats.mean);
			indRes.stdError = (stats.stdError);
			indRes.lowerCI = (stats.lowerCI);
			indRes.upperCI = (stats.upperCI);
			indRes.sig = (stats.sig);
			indRes.df = (stats.df);
			indRes.t = (stats.t);

			return result;
		}

		else
			result = false;
		return result;
	}

	private boolean computePairwiseEmmeansTests(int specIndex, int testIndex, int testPWIndex,
			ArrayList<IIPair> tableFactors, IntArray compareCategs, EmmeansStats indRes) {
		boolean result = true;

		// Check arguments.
		if (specIndex < 0 || specIndex >= vEmmeansSpecs.size()) result = false;

		EmmeansSpec spec = vEmmeansSpecs.get(specIndex);

		// Set test first.
		if (result)
			result = setEmmeansData(specIndex);

		// Multi-factor comparisons are delegated before setEmmeansTest, which
		// MultiCompareMarginals handles itself.
		if (multiCompareMarginalsObj != null)
			return multiCompareMarginalsObj.getPairwiseEmmeansTests(specIndex, testIndex, testPWIndex, tableFactors,
					compareCategs, indRes);

		if (result)
			result = setEmmeansTest(testIndex);

		int testCatsSize = multiCompareMarginalsObj == null ? vTestCats.size() : multiCompareMarginalsObj.getTestCatsSize();

		if (result && (testCatsSize > 1)) {
			// Get indices of pair to be compared.
			IntArray compareIndices = new IntArray();
			// The pair follows the layout used by processSequentialAdjustment: index r compares
			// category r/(k-1) with one of the others.
			MultiCompareMarginals.computePairIndices(testPWIndex, testCatsSize, compareIndices);

			if (compareIndices.size() != 2) result = false;

			// Keep pairwise categories combination factor.
			compareCategs.clear();
			// compareCategs receives the first category of the pair and vCategories receives the
			// second.
			compareCategs.add(vTestCats.get(compareIndices.get(0)));

			// Keep pairwise categories combination factors.
			tableFactors.clear();
			IntArray factors = new IntArray(); // Stores indices of re-ordered factors.
			reorderFactors(spec.getFactors(), spec.getFactorsNestLevel(), factors);
			int[] cellCats = vEMCellCats[currTestRowOfL];
			for (int i = 0; i < cellCats.length; i++) {
				if (i != emTestFactorIndex) {
					IIPair newPair = new IIPair();
					newPair.first = (factors.get(i));
					newPair.second = (cellCats[i]);
					tableFactors.add(newPair);
				}
			}

			if (result) {
				// The pair's two L rows are taken from the current block and their difference
				// forms the single contrast row.
				result = MultiCompareMarginals.getNRowsFromAMatrix(emLMatrix, compareIndices, tempLMatrix,
						currTestRowOfL);
				// Subtract rows of L Matrix and put them on array of adjacent rows.
				result = MultiCompareMarginals.subtractPairMatrix(tempLMatrix, tempCLMatrix);

				// Compute individual test statistic results.
				double[] kMatrix = new double[1];
				Arrays.fill(kMatrix, 0.);
				TestStats indTestResult = new TestStats();
				ArrayList<TestStats> indResults = new ArrayList<TestStats>();
				if (vEmmeansSpecs.get(specIndex).getScaleType() == ScaleType.ORIGINAL) {
					DenseRectMatrix pwContrastMatrix = new DenseRectMatrix(1, 2);
					pwContrastMatrix.setElem(0, 0, 1.0);
					pwContrastMatrix.setElem(0, 1, -1.0);
					// The family size is k(k-1)/2 distinct pairs: 4 categories give 6.
					modelTestsObj.computeOriginalOvAndIndTests(tempLMatrix, vBeta, pwContrastMatrix, indResults,
							indTestResult, ( (testCatsSize - 1) * testCatsSize / 2));
					indTestResult = indResults.get(0);
				} else {
					boolean needCI = true;
					int row = 0;
					double kValue = 0.0;
					modelTestsObj.computeIndivTest(tempCLMatrix, row, kValue, (testCatsSize - 1) * testCatsSize / 2,
							indTestResult, needCI);
				}

				indRes.mean = indTestResult.getContrastEstimate();
				indRes.stdError = indTestResult.getStandardError();
				indRes.df = indTestResult.getDF2();
				indRes.t = (indTestResult.getWald());
				indRes.lowerCI = (indTestResult.getLowerConfidenceInterval());
				indRes.upperCI = (indTestResult.getUpperConfidenceInterval());
				// For the sequential procedures the raw p-value is stored here.
				// processSequentialAdjustment replaces it once all pairs are known. The other
				// procedures take the adjusted p-value from ModelTests.
				if (vEmmeansSpecs.get(specIndex).getPAdjust() == PAdjustType.SEQ_BONFERRONI ||
				  vEmmeansSpecs.get(specIndex).getPAdjust() == PAdjustType.SEQ_SIDAK ){
					indRes.sig = (indTestResult.getSig()); 
				}
				else indRes.sig = (indTestResult.getAdjSig());

				// Specific pair combination values are set!
				indRes.vCategories.clear();
				indRes.vCategories.add(vTestCats.get(compareIndices.get(1)));
			}
		} else if (result && testCatsSize == 1) {
			// Values obtained from the row without differecing contrast.
			// Keep categories combination factors;
			compareCategs.clear();
			compareCategs.add(vTestCats.get(0));
			tableFactors.clear();
			IntArray factors = new IntArray(); // Stores indices of re-ordered factors.
			reorderFactors(spec.getFactors(), spec.getFactorsNestLevel(), factors);
			int[] cellCats = vEMCellCats[currTestRowOfL];
			for (int i = 0; i < cellCats.length; i++) {
				if (i != emTestFactorIndex) {
					IIPair newPair = new IIPair();
					newPair.first = (factors.get(i));
					newPair.second = (cellCats[i]);
					tableFactors.add(newPair);
				}
			}

			indRes.reset();
			for (int i = 0; i < compareCategs.size(); i++) {
				indRes.vCategories.add(compareCategs.get(i));
			}
		}
		return result;
	}

	private void processSequentialAdjustment(int nonRedund, PAdjustType pAdjustment ) {
		   
	    // Only applied to pairwise comparisons.
	    // The state must be such that the array vTempPairwiseTestResults
	    // includes all the pairwise comparisons results.
		int iRow = 0;
		int smallGroupSize;
		
	    if(multiCompareMarginalsObj != null){
	    	smallGroupSize = multiCompareMarginalsObj.getTestCatsSize() - 1;
	    }
	    else 
	    	smallGroupSize = vTestCats.size() - 1;
	    
	    // A single category has no pairs, and returning here also avoids dividing by zero when
	    // grouping rows.
	    if(smallGroupSize == 0) return;
	    
	    if(pAdjustment == PAdjustType.SEQ_BONFERRONI ||
	    		pAdjustment == PAdjustType.SEQ_SIDAK ){
	  
	    // Here is where processing of sequential adjusted 
	    // pairwise comparisons starts.
	    // In order to achieve global adjusted coefficients, 
	    // two adjustment steps must be performed:
	    // a) the p-values have to be sorted in increasing order 
	    //    and multiplied for decreasing values by increasing multipliers;
	    // b) a correction must be reflected on the confidence intervals:
	    //   as usual, symmetrical intervals of the form [x - k, x + k]
	    //   are generated, but the coefficient k is computed 
	    //   with the final Bonferroni / Sidak coefficient.
	  
	    // Sort pairs of pVal / index.
	    ArrayList<DIPair> pValueIndexPairs = new ArrayList<DIPair>();
	  
	    // Get outstanding computed pVal-index pairs.
	    for (iRow = 0; iRow < vTempPairwiseTestResults.size(); iRow++) {
	  
	      // Results are laid out in groups of k-1 rows, one group per first category g. Row r
	      // compares category g with the j-th of the other categories. With k = 3, rows 0..5 are
	      // the pairs (0,1), (0,2), (1,0), (1,2), (2,0), (2,1). Only rows with g <= j, here 0, 1
	      // and 3, are one of each symmetric pair.
	      int groupNumber = iRow / smallGroupSize;
	      int groupIndex = iRow % smallGroupSize;
	  
	      // Enter p-values only for one of each pair of symmetric comparisons.
	      if (groupNumber > groupIndex) continue;
	  
	      double sig = vTempPairwiseTestResults.get(iRow).sig;
	      
	      if (!MissingValue.isMissing(sig)) {
	  
	        // Assemble a pair with the p-value - index for ordering before multiply steps.
	        DIPair aPVIPair = new DIPair();
	        aPVIPair.first = (sig);
	        aPVIPair.second = (iRow);
	  
	        // Enter sorted the pair p-value - index.
	        int v = 0;
	        for (v = 0; v < pValueIndexPairs.size(); v++) {
	          // The scan stops at the first strictly larger p-value, so the list stays ascending.
	          // Equal p-values keep their row order.
	          if (sig < (pValueIndexPairs.get(v).first) ) break; 
	              
	        }
	        pValueIndexPairs.add(v, aPVIPair);
	      }
	    }
	  
	    int iFirst = 0;
	    int nonRedCnt = 0;    
	    double adjPValue = 0.0;
	  
	    // Update multiple comparison parameters.
	    double ciLevel = settings.getConfidenceLevel(); // Confidence interval level
	    double alpha = (1. - ciLevel); // Significative level.
	    double newPerc = 0.0;
	      
	    double zProb = 0.0;
	    double halfCI = 0.0;
	          
	    double df2 = nDF;
	    
	    if(pValueIndexPairs.size() > 0 ){
	    	if (pAdjustment == PAdjustType.SEQ_BONFERRONI) {
	    		// This is a step-down (Holm-type) adjustment over n = nonRedund unordered pairs.
	    		// Take sorted p-values 0.01, 0.02, 0.04 with n = 3. Bonferroni gives 0.03, then 2
	    		// × 0.02 = 0.04, then 1 × 0.04 = 0.04. Sidak gives 1 - 0.99^3 = 0.029701 for the
	    		// first.
	    		adjPValue = nonRedund * (pValueIndexPairs.get(iFirst).first);
	    		zProb = (1. - alpha / (2. * nonRedund));
	    	}
	    	else{ // The case of SEQ_SIDAK
	    		adjPValue = Power.pow((1.0 - pValueIndexPairs.get(iFirst).first), (double) nonRedund);
	    		adjPValue = 1.0 - adjPValue;
	              
	    		zProb = Power.pow(ciLevel, (1. / nonRedund)); // Computed as (1-alpha)^(1/n).
	    		zProb = (0.5 + 0.5 * zProb);
	    	}
	              
	    	// Clamp the adjusted p-value to [0, 1].
	    	if (adjPValue > 1.0) {
	    		adjPValue = 1.0;
	    	} 
	    	else if(adjPValue < 0 )
	    		adjPValue = 0;
		        
	    	// Set new adjusted p-value in the record of pairwise test results
	    	// contained in the first pair of index-p-value vector.
	    	int index = (pValueIndexPairs.get(iFirst).second);
	    	vTempPairwiseTestResults.get(index).sig = (adjPValue);
	      
	    	// Update first sig adjusted confidence interval.
	    	double mean = vTempPairwiseTestResults.get(index).mean;
	    	double stdErr = vTempPairwiseTestResults.get(index).stdError;
	              
	    	// Degrees of freedom used for getting percentile for confidence interval.
	    	df2 = vTempPairwiseTestResults.get(index).df;
	              
	    	// Evaluate special percentile for these correction levels.
	    	newPerc =  computePercentile(zProb, df2);
	              
	    	// The first sorted result gets the full n-pair correction in both its p-value and its
	    	// interval.
	    	if (!MissingValue.isMissing(stdErr) && !MissingValue.isMissing(newPerc)) {
	    		halfCI = stdErr * newPerc;
	    		vTempPairwiseTestResults.get(index).lowerCI = (mean - halfCI);
	    		vTempPairwiseTestResults.get(index).upperCI = (mean + halfCI);
	    	}
	    }
	    
	    // Apply the step-down multipliers to the remaining sorted p-values.
	    for (iRow = iFirst + 1; iRow < pValueIndexPairs.size(); iRow++) {
	      nonRedCnt++;
	      double adjPValuePrev = adjPValue;
	      double pValue = pValueIndexPairs.get(iRow).first;
	      if (pAdjustment == PAdjustType.SEQ_BONFERRONI) {
	        adjPValue = (nonRedund - nonRedCnt) * pValue;
	  
	        // The multiplier drops by one for each later p-value: n, n-1, n-2 and so on. The CI
	        // probability uses the same reduced count.
	        zProb = (1. - alpha / (2. * (nonRedund - nonRedCnt)));
	      } else {
	        adjPValue = Power.pow((1.0 - pValue), (double) (nonRedund - nonRedCnt));
	        adjPValue = 1.0 - adjPValue;
	  
	        zProb = Power.pow(ciLevel, (1. / (nonRedund - nonRedCnt))); // Computed as (1-alpha)^(1/n).
	        zProb = (0.5 + 0.5 * zProb);
	      }
	  
	      // Clamp the adjusted p-value to [0, 1].
	      if (adjPValue > 1.0)
	        adjPValue = 1.0;
	      else if (adjPValue < 0) 
	    	  adjPValue = 0;
	  
	      // Adjusted p-value must always be non-decreasing.
	      if (adjPValue <= adjPValuePrev) {
	        adjPValue = adjPValuePrev;
	        // When the p-value is raised to the previous adjusted value, the effective Bonferroni
	        // multiplier becomes adjPValue/pValue. The CI probability is rebuilt from it. For
	        // example, previous 0.04 and current p 0.03 give a multiplier of 1.333 in place of 1.
	        if (pAdjustment == PAdjustType.SEQ_BONFERRONI) {
	          if (pValue > 0.0) {
	            zProb = (1. - alpha / (2. * adjPValue / pValue));
	          }
	        } else { // SEQ_SIDAK
	          if (pValue > 0.0 && pValue < 1.0 && adjPValue < 1.) {
	            // This solves (1 - p)^x = 1 - adj and keeps 1/x. The chi-square branch uses the
	            // first-order form 1 - alpha/(2x) of 0.5 + 0.5(1-alpha)^(1/x). Only the plain
	            // CHISQUARE and F_TEST types change zProb here. Other test types keep the value
	            // from the multiplier step above.
	            double oneOverX = (Math.log(1. - pValue) / Math.log(1. - adjPValue));
	            if (testType == TestType.CHISQUARE)
	              zProb = (1. - 0.5 * oneOverX * alpha);
	              else if (testType == TestType.F_TEST) {
	                zProb =  Power.pow(ciLevel, oneOverX);
	                zProb = (0.5 + 0.5 * zProb);
	              }
	          }
	        }
	      }
	      // Apply changed probability for CI
	      int index = (pValueIndexPairs.get(iRow).second);
	      double df_2 = vTempPairwiseTestResults.get(index).df;
	      newPerc = computePercentile(zProb, df_2);
	  
	      // Set new adjusted p-value in the array.
	      vTempPairwiseTestResults.get(index).sig = adjPValue;
	  
	      // Update adjusted confidence interval for current comparison values.
	      double mean = vTempPairwiseTestResults.get(index).mean;
	      double stdErr = vTempPairwiseTestResults.get(index).stdError;
	      if (!MissingValue.isMissing(stdErr) && !MissingValue.isMissing(newPerc)) {
	        halfCI = stdErr * newPerc;
	        vTempPairwiseTestResults.get(index).lowerCI = (mean - halfCI);
	        vTempPairwiseTestResults.get(index).upperCI = (mean + halfCI);
	      }
	  
	    }
	  
	    // Generate symmetric values for the duplicate pairwise combinations.
	    // I.e. for each value located in the pairwise combinations table
	    // cell[i][j] put same p-value located in cell[j][i],
	    // with the confidence interval negated.
	  
	    for (iRow = 0; iRow < vTempPairwiseTestResults.size(); iRow++) {
	      int groupNumber = iRow / smallGroupSize;
	      int groupIndex = iRow % smallGroupSize;
	  
	      // For each p-value put a copy to the symmetric location.
	      if (groupNumber > groupIndex) continue;
	      // The mirror of row r is (j+1)(k-1)+g. With k = 3: row 0 (0,1) maps to row 2 (1,0), row
	      // 1 (0,2) maps to row 4 (2,0), and row 3 (1,2) maps to row 5 (2,1). The mirror takes the
	      // same p-value and the negated interval: its lower bound is minus the upper bound and its
	      // upper bound is minus the lower bound.
	      int rowUpdate = (groupIndex + 1) * smallGroupSize + groupNumber;
	      vTempPairwiseTestResults.get(rowUpdate).sig = vTempPairwiseTestResults.get(iRow).sig;
	  
	      vTempPairwiseTestResults.get(rowUpdate).lowerCI = -vTempPairwiseTestResults.get(iRow).upperCI;
	      vTempPairwiseTestResults.get(rowUpdate).upperCI = -vTempPairwiseTestResults.get(iRow).lowerCI;
	    }
	  }
	}
	
	/**
	 * Overall test of a pairwise combination.
	 * 
	 * @param specIndex EMMEANS Spec index.
	 * @param testIndex Test index.
	 * @param tableFactors      Table factors. (out)
	 * @param overallTestRes The overall test result. (out)
	 * @return Status of computation.
	 */
	public boolean getPairwiseOverallTest(int specIndex, int testIndex, ArrayList<IIPair> tableFactors,
			TestStats overallTestRes) {
		boolean result = true;

		// Check arguments.
		if (specIndex < 0 || specIndex >= vEmmeansSpecs.size())
			result = false;

		// Set test first.
		if (result)
			result = setEmmeansData(specIndex);
		if (result)
			status = setEmmeansTest(testIndex);

		int testCatsSize = multiCompareMarginalsObj == null ? vTestCats.size() : multiCompareMarginalsObj.getTestCatsSize();

		// Keep table factors.
		if (result) {
			if(multiCompareMarginalsObj != null) {
				result = multiCompareMarginalsObj.getTableFactors(specIndex, tableFactors);
			} else{
				// For overall test, we don't keep the test factor,
				// but other parameters for simple effect.
				status = getTableFactors(specIndex, tableFactors);
			}
		}

		// Compute overall results only for a real pairwise table.
		if (result && testCatsSize > 1)
			Contrasts.computeSimpleContrast(testCatsSize, 0, contrastMatrix); // Compute CL Matrix which will be used for test.

		// Get value of actual test.
		if (result && (testCatsSize > 1)) {
			// Get the row block of L matrix based on start
			// Row index and size of test.
			if (result) // Note that now currTestRowOfL is the first row.
				result = tempLMatrix.copyRows(emLMatrix, currTestRowOfL, testCatsSize); // Reduced size L Matrix.
			// contrastMatrix is the simple contrast with reference position 0 built above, with
			// k-1 rows for k categories. It tests that all k means in the block are equal.
			if (result) {
				if (vEmmeansSpecs.get(specIndex).getScaleType() == ScaleType.ORIGINAL)
					modelTestsObj.computeOriginalOverallTest(tempLMatrix, vBeta, contrastMatrix, overallTestRes);
				else {
					// Call Contrast Matrix
					tempCLMatrix.resize(contrastMatrix.getNRows(), tempLMatrix.getNCols());
					result = contrastMatrix.computeMatrixProduct(tempLMatrix, tempCLMatrix);
					// Compute overall test statistic results.
					modelTestsObj.computeOverallTest(tempCLMatrix, overallTestRes);
				}
			}
		}
		return result;
	}

	/**
	 * 
	 * @param specIndex    The spec index corresponding to the one used for
	 *                     computing currently active test.
	 * @param tableFactors Table factors. (out)
	 * @return Status of computation.
	 */
	private boolean getTableFactors(int specIndex, ArrayList<IIPair> tableFactors) {
		boolean result = true;

		// Check specIndex.
		if (specIndex < 0 || specIndex >= vEmmeansSpecs.size())
			result = false;

		if (result) {
			EmmeansSpec spec = vEmmeansSpecs.get(specIndex);
			// Set arguments reset.
			tableFactors.clear();

			// Reorder the factors indices to make them nested.
			IntArray factors = new IntArray(); // Stores the indices of reordered factors.
			reorderFactors(spec.getFactors(), spec.getFactorsNestLevel(), factors);
			int[] cellCats = vEMCellCats[currTestRowOfL];
			for (int i = 0; i < cellCats.length; i++) {
				if (i != emTestFactorIndex) {
					IIPair newPair = new IIPair();
					newPair.first = (factors.get(i));
					newPair.second = (cellCats[i]);
					tableFactors.add(newPair);
				}
			}
		}
		return result;
	}

	/**
	 * This is false when the number of full cells reached the configured limit and no incomplete
	 * counts were made.
	 */
	public boolean isComputeIncompleteCounts() {
		return isComputeIncompleteCounts;
	}

}
