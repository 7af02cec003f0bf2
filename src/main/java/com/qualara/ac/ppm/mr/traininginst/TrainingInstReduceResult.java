/*
 * Reduces one reducer's records into training-instance matrices keyed by time index. init reads
 * the lag parameter and the shared design and location data. Each record is then decoded and fed
 * into a RefitRegRedMatrixes accumulator, and once that reports its update finished, the
 * accumulated matrices become one instance matrix for that time index. getReduceResult and finish
 * drop the transient working state, so init must run before any mergeResult and none may follow
 * them.
 */
package com.qualara.ac.ppm.mr.traininginst;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.ac.acstem.mr.Finishable;
import com.qualara.ac.ppm.base.PPMLocations;
import com.qualara.ac.ppm.mr.MultiSortRecord;
import com.qualara.ac.ppm.mr.refitregression.RefitRegRedMatrixes;
import com.qualara.ac.ppm.mr.results.PPMReduceResult;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.matrix.DenseRectColOrderMatrix;
import com.qualara.math.matrix.DenseRectMatrix;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.DataInput;
import java.io.IOException;

import org.apache.log4j.Logger;

public class TrainingInstReduceResult extends PPMReduceResult implements
		Finishable {
	private static final Logger log = Logger
	.getLogger(TrainingInstReduceResult.class);
	private TrainingInstRedResult reducerResult = null;
	private transient RefitRegRedMatrixes matrix = null;
	private transient DenseRectMatrix trainingInst = null;
	private transient TrainingInstRedShareData shareData = new TrainingInstRedShareData();
	private transient int maxTimeLag = 0;
	private transient int realValueSize = 0;
	private transient double[] designRowValues = null;

	@Override
	public void init(Parameters parameters, DataInput sharedData) {
		super.init(parameters, sharedData);
		final ParamParser parser = ParamParser.getParser(parameters);

		maxTimeLag = parser.getInt("arLag");
		// An IOException while reading the shared data is rethrown as IllegalStateException, which
		// ends init.
		try {
			shareData.readObject(sharedData);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read shared data", e);
		}
		// Number of real values per record: one per factor and per covariate plus one more, passed
		// to readMultiSortRecord.
		realValueSize = shareData.getMatDesign().getFactors().size()
				+ shareData.getMatDesign().getCovariates().size() + 1;
		// A scratch row of nParameters + 1 values, allocated once and passed to every update call.
		designRowValues = new double[shareData.getMatDesign().getNParameters() + 1];		

		reducerResult = new TrainingInstRedResult();
		log.debug("init RefitRegressionModelReduceResult");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void mergeResult(Record record) {
		MultiSortRecord multiRecord = MultiSortRecord.readMultiSortRecord(1, 2,
				realValueSize, record, null);

		// The first secondary field holds the time index as a real value and is truncated to int;
		// the second holds the location index.
		int timeIndex = (int) ((RealVal) multiRecord
				.getSecondarySortingFields().get(0)).getVal();
		int locIndex = (int) ((IntVal) multiRecord.getSecondarySortingFields()
				.get(1)).getVal();
		double[] realValue = new double[multiRecord.getRealValueList().size()];
		for (int i = 0; i < realValue.length; i++) {
			realValue[i] = multiRecord.getRealValueList().get(i)
					.getVal();
		}		

		// Created lazily; computeTrainingInst sets it back to null on every path, so each finished
		// group starts a fresh accumulator.
		if (matrix == null) {
			matrix = new RefitRegRedMatrixes(shareData);
		}
		matrix.update(timeIndex, locIndex, realValue, designRowValues,
				shareData.getMatDesign(), shareData.getRecordsQ());

		// Only a successful computation stores the instance, and a later instance for the same
		// time index replaces the earlier one.
		if (matrix.updateFinished()) {
			if (computeTrainingInst(shareData.getMatHInvTransHInv(),
					timeIndex, shareData.getStLocations(),
					shareData.getBetaArray())) {
				reducerResult.getMatrixes().put(timeIndex, trainingInst);

			}
		}		
	}

	public boolean computeTrainingInst(DenseSymMatrix matHInvTransHInv,
			int curTimeIndex, PPMLocations locations, double[] fullBeta) {
		// Instance columns: 0 is the time index, the next nDimension are coordinates, the next nD
		// come from computeSR, and the last is Z; for 2-D locations and nD = 3 that is 7 columns,
		// with Z in column 6.
		int nD = matrix.getMatX().getNCols();
		int nq = matrix.getMatI().getNCols();
		int nRows = matrix.getMatX().getNRows();
		int nDimension = locations.getDimension();
		int nColsInst = nDimension + nD + 2;
		
		

		// matHInvTransHInv must have one column per row of X; otherwise the accumulator is dropped
		// and nothing is stored.
		if (!(matHInvTransHInv.getNCols() == nRows)) {
			matrix = null;
			return false;
		}
		//log
		Runtime rt = Runtime.getRuntime();
		log.debug("-before computing:");
		log.debug("---Max Memory  = " + rt.maxMemory());
		log.debug("---Total Memory= " + rt.totalMemory());
		log.debug("---Free Memory = " + rt.freeMemory());
		//log end
		
		DenseRectMatrix matX = matrix.getMatX();
		DenseRectMatrix matI = matrix.getMatI();
		DenseRectMatrix matY = matrix.getMatY();
		
		//computeSR
		DenseRectMatrix finalX = new DenseRectMatrix(nRows, nD);
		DenseRectColOrderMatrix mat4PPM = new DenseRectColOrderMatrix(matX);
		// computeSR fills finalX (nRows by nD) from X and matHInvTransHInv; on failure the group
		// is abandoned.
		if (!mat4PPM.computeSR(matHInvTransHInv, finalX)) {
			matrix = null;
			return false;
		}
		mat4PPM = null;
		//log
		log.debug("-after DenseRectColOrderMatrix:");
		log.debug("---Max Memory  = " + rt.maxMemory());
		log.debug("---Total Memory= " + rt.totalMemory());
		log.debug("---Free Memory = " + rt.freeMemory());
		//log end
		
		// init the inst
		trainingInst = new DenseRectMatrix(nRows, nColsInst);
		for (int m = 0; m < nRows; m++) {
			// assign time index value
			trainingInst.setElem(m, 0, curTimeIndex);
			// assign the coordinates
			STPoint pnt = locations.getLocation(m);

			for (int n = 0; n < nDimension; n++) {
				trainingInst.setElem(m, n + 1, pnt.getCoordinate(n));
			}
			// assign the final X

			for (int k = 0; k < finalX.getNCols(); k++) {
				trainingInst.setElem(m, nDimension + 1 + k,
						finalX.getElem(m, k));
			}
		}
		finalX = null;
		//log
		log.debug("-after release finalX");
		log.debug("---Max Memory  = " + rt.maxMemory());
		log.debug("---Total Memory= " + rt.totalMemory());
		log.debug("---Free Memory = " + rt.freeMemory());
		//log end
		
		//new fullX
		DenseRectMatrix fullX = new DenseRectMatrix(nRows, nD + nq);
		double[] tempZ = new double[nRows];
		for (int nRowX = 0; nRowX < nRows; nRowX++){
			for (int nColX = 0; nColX < nD; nColX++)
				fullX.setElem(nRowX, nColX, matX.getElem(nRowX, nColX));
			for (int nColX = nD; nColX < nD + nq; nColX++)
				fullX.setElem(nRowX, nColX, matI.getElem(nRowX, nColX - nD));
		}
		//log
		log.debug("-new fullX");
		log.debug("---Max Memory  = " + rt.maxMemory());
		log.debug("---Total Memory= " + rt.totalMemory());
		log.debug("---Free Memory = " + rt.freeMemory());
		//log end
		
		//release matX and matI
		matrix = null;
		//log
		log.debug("-release matrix");
		log.debug("---Max Memory  = " + rt.maxMemory());
		log.debug("---Total Memory= " + rt.totalMemory());
		log.debug("---Free Memory = " + rt.freeMemory());
		//log end
		
		//compute Z
		tempZ = fullX.computeRV(fullBeta);
		fullX = null;
		//log
		log.debug("-release fullX");
		log.debug("---Max Memory  = " + rt.maxMemory());
		log.debug("---Total Memory= " + rt.totalMemory());
		log.debug("---Free Memory = " + rt.freeMemory());
		//log end
		
		// get the masked final Z
		for (int n = 0; n < tempZ.length; n++) {
			// Each entry becomes Y minus the computeRV value for that row, read by position from
			// matY's backing array.
			tempZ[n] = matY.getMatrix()[n] - tempZ[n];
		}
		
		//computeSV
		double[] finalZ = new double[nRows];
		// computeSV fills finalZ from these differences and matHInvTransHInv; on failure false is
		// returned and the partly filled trainingInst is not stored.
		if (!matHInvTransHInv.computeSV(tempZ, finalZ)) {
			return false;
		}
		tempZ = null;
		//log
		log.debug("-release tempZ");
		log.debug("---Max Memory  = " + rt.maxMemory());
		log.debug("---Total Memory= " + rt.totalMemory());
		log.debug("---Free Memory = " + rt.freeMemory());
		//log end
		
		for (int m = 0; m < nRows; m++) {
			// Z goes in the last column, after the time, coordinate and X columns.
			trainingInst.setElem(m, nColsInst - 1, finalZ[m]);
		}
		finalZ = null;
		//log
		log.debug("-release finalZ");
		log.debug("---Max Memory  = " + rt.maxMemory());
		log.debug("---Total Memory= " + rt.totalMemory());
		log.debug("---Free Memory = " + rt.freeMemory());
		//log end
		
		return true;
	}

	@Override
	public ACSerializable getReduceResult() {
		// Releases the shared data and scratch row before returning the map; a later mergeResult
		// would then fail on the null shareData.
		log.info("get RefitRegressionModelReduceResult");
		matrix = null;
		shareData = null;
		designRowValues = null;
		
		return reducerResult;

	}

	public int getMaxTimeLag() {
		return maxTimeLag;
	}

	public void setMaxTimeLag(int maxTimeLag) {
		this.maxTimeLag = maxTimeLag;
	}

	@Override
	public boolean finish() {
		// Drops the same transient state as getReduceResult, logs memory use and returns false.
		log.debug("finish()");
		log.debug("********************************************************");
		matrix = null;
		shareData = null;
		designRowValues = null;
		
		//log
		Runtime rt = Runtime.getRuntime();
		log.debug("-Finish() Memory Info:");
		log.debug("---Max Memory  = " + rt.maxMemory());
		log.debug("---Total Memory= " + rt.totalMemory());
		log.debug("---Free Memory = " + rt.freeMemory());
		//log end
		return false;
	}

}
