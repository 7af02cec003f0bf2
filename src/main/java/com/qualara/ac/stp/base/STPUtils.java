package com.qualara.ac.stp.base;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmath.accumstats.ProvMeans;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.ac.ppm.base.PPMUtils;
import com.qualara.ac.stp.parameters.STPSettings;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.matrix.DenseRectMatrix;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.utilities.functional.Tuple2;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the STP engine. The computations it shares with the PPM engine are those of
 * {@link PPMUtils}; the ones that read the settings are the STP's own.
 */
public class STPUtils {

	private STPUtils() {
	}

	/**
	 * Read ACSerializable object from DataInput
	 */
	public static <T extends ACSerializable> T readObject(Class<T> clazz, DataInput dataInput) {
		return PPMUtils.readObject(clazz, dataInput);
	}

	/**
	 * Create DataInput from the opaque first field of a Record
	 */
	public static DataInput createDataInput(Record record) {
		return PPMUtils.createDataInput(record);
	}

	/**
	 * Parse task id from Parameters
	 */
	public static int getTaskId(Parameters parameters) {
		return PPMUtils.getTaskId(parameters);
	}

	/**
	 * Set the role of the location and time index fields to Input
	 */
	public static void changeLocationTimeFieldsRoleToInput(VarList varList, STPSettings settings) {
		for (Integer index : settings.getLocationFieldList()) {
			varList.getVar(index).setRole(VariableRole.Input);
		}
		varList.getVar(settings.getTimeIndexField()).setRole(VariableRole.Input);
	}

	/**
	 * whether the pt has a missing value
	 */
	public static boolean hasMissingValue(STPoint pt) {
		return PPMUtils.hasMissingValue(pt);
	}

	/**
	 * whether the record contains a missing value at one of the indexes
	 */
	public static boolean hasMissingValue(double[] record, int[] indexes) {
		return PPMUtils.hasMissingValue(record, indexes);
	}

	/**
	 * change int Array to DataVal list
	 */
	public static List<DataVal> intsToDataVals(int[] values) {
		return PPMUtils.intsToDataVals(values);
	}

	/**
	 * @return the indexes of the input fields followed by the target's
	 */
	public static int[] createTargetAndPredictorsIndexes(STPSettings settings) {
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
	 */
	public static void setIMissMatrix(List<Tuple2<Integer, Integer>> missingRecords, DenseRectMatrix imissMatrix) {
		PPMUtils.setIMissMatrix(missingRecords, imissMatrix);
	}

	/**
	 * @return the number of regression parameters of the predictors
	 */
	public static int getParameterNumber(VarList varList, List<Integer> predictorIndexes, boolean intercept) {
		return PPMUtils.getParameterNumber(varList, predictorIndexes, intercept);
	}

	/**
	 * @return the least squares coefficients of the last variable on the others
	 */
	public static double[] estimate(ProvMeans provMeans) {
		return PPMUtils.estimate(provMeans);
	}

	/**
	 * @return the least squares coefficients; redun receives the columns that are not redundant,
	 *         ryyVy the residual share and the variance of the last variable
	 */
	public static double[] estimate(ProvMeans provMeans, List<CCBitSet> redun, double[] ryyVy) {
		return PPMUtils.estimate(provMeans, redun, ryyVy);
	}

	/**
	 * @return the first size rows and columns of the inverse of the cross products
	 */
	public static DenseSymMatrix getV(ProvMeans provM, int size) {
		return PPMUtils.getV(provM, size);
	}

	/**
	 * @return the main effects design of the inputs, with the target as dependent
	 */
	public static LiteDesignMatrix createDesignMatrix(VarList varList, STPSettings settings) {
		if (varList == null || settings == null) {
			return null;
		}
		List<Integer> factors = new ArrayList<Integer>();
		List<Integer> factorCates = new ArrayList<Integer>();
		List<Integer> covariates = new ArrayList<Integer>();
		List<Integer> predictors = settings.getInputFieldList();
		for (Integer index : predictors) {
			if (varList.getVar(index).isCategorical()) {
				factors.add(index);
				factorCates.add(varList.getVar(index).getEncoder().getNumOfCategories());
			} else {
				covariates.add(index);
			}
		}
		LiteDesignMatrix designMat = new LiteDesignMatrix(factors, covariates);
		designMat.setDepVar(settings.getTargetField());
		if (designMat.createMainEffectsParams(predictors, factorCates, settings.isIntercept()) == -1) {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		return designMat;
	}

	/**
	 * @return the correlation matrix whose below-diagonal part is given row by row
	 */
	public static DenseSymMatrix createCorrelationMatrixByAddDiagonal(DenseSymMatrix corrNoDiag) {
		return PPMUtils.createCorrelationMatrixByAddDiagonal(corrNoDiag);
	}

	/**
	 * Clamp every value in the matrix to the range [min, max]
	 */
	public static void checkCorrelation(DenseSymMatrix mat, double max, double min) {
		PPMUtils.checkCorrelation(mat, max, min);
	}
}
