/*
 * Holds a spatial-temporal model's metadata (time field, training locations, spatial covariance
 * structure, intercept flag, factors and covariates) and the StemModelInfo the scorer reads.
 * setLocations copies the training points into the StemModelInfo's coordinate matrix. fillModel
 * reads the training instances and three matrices into it from a map of named input streams.
 * Because both write into whichever StemModelInfo is held at that moment, setModelInfo must come
 * before them. setLocations, setSpatialCovST and setHasIntercept must also come before fillModel.
 */
package com.qualara.ac.acpmml.model.stp;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acpmml.model.stem.SpatialCovarianceStructure;
import com.qualara.ac.acpmml.model.stem.StemModelInfo;
import com.qualara.ac.acpmml.model.stem.TimerIndex;
import com.qualara.ac.acpmml.model.stem.TrainingInstances;
import com.qualara.ac.acpmml.util.InputStreamHelper;
import com.qualara.math.matrix.DenseRectMatrix;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.matrix.DenseSymSquareMatrix;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class STPModelInfo
{
    public String copyright() { return "Copyright Example Corp. 2011"; } // $NON-NLS-1$
     
    private TimerIndex timer;
    private TrainingInstances locations;
    private SpatialCovarianceStructure spatialCovST;  // Sigma_S
    private boolean hasIntercept;
    private List<Variable> factors;
    private List<Variable> covariates;
    private StemModelInfo modelInfo;
    
    public STPModelInfo()
    {
        timer = null;
        locations = null;
        spatialCovST = null;
        hasIntercept = false;
        factors = new ArrayList<Variable>();
        covariates = new ArrayList<Variable>();
        modelInfo = new StemModelInfo();
    }

    public TimerIndex getTimer() {
		return timer;
	}

	public void setTimer(TimerIndex timer) {
		this.timer = timer;
	}

	public TrainingInstances getLocations() {
		return locations;
	}

	/**
	 * Builds an nLocations-by-dimension coordinate matrix with one row per training point; for
	 * example, four two-dimensional points give a 4 by 2 matrix.
	 */
	public void setLocations(TrainingInstances locations) {
		this.locations = locations;
		
		// locations to coordinates
		int nRows = this.locations.getNLocations();
		int nCols = this.locations.getDimension();
		
		DenseRectMatrix mat = new DenseRectMatrix(nRows, nCols);
		for (int i = 0; i < nRows; i++)  {
			double[] point = this.locations.getPoint(i);
			for (int j = 0; j < point.length; j++) {
				mat.setElem(i, j, point[j]);
			}
		}
		
		modelInfo.setCoordinates(mat);
	}

	public SpatialCovarianceStructure getSpatialCovST() {
		return spatialCovST;
	}

	public void setSpatialCovST(SpatialCovarianceStructure spatialCovST) {
		this.spatialCovST = spatialCovST;
	}

	public boolean isHasIntercept() {
		return hasIntercept;
	}

	public void setHasIntercept(boolean hasIntercept) {
		this.hasIntercept = hasIntercept;
	}

	public List<Variable> getFactors() {
		return factors;
	}

	public void setFactors(List<Variable> factors) {
		this.factors = factors;
	}

	public List<Variable> getCovariates() {
		return covariates;
	}

	public void setCovariates(List<Variable> covariates) {
		this.covariates = covariates;
	}
	
	public StemModelInfo getStemModelInfo() {
		return modelInfo;
	}

	public void setModelInfo(StemModelInfo modelInfo) {
		this.modelInfo = modelInfo;
	}

	/**
	 * Needs setLocations and setSpatialCovST first, since both are read here. Returns false if the
	 * training instances cannot be read; a failed matrix read throws instead.
	 */
	public boolean fillModel(Map<String, InputStream> inputStreams) {
		// n and D come from the StemModelInfo, so it must already hold the location and predictor
		// counts before this call.
		int L = locations.getL();
		int n = modelInfo.getNLocations();
		int D = modelInfo.getNPredictors();
		
		int dimension = locations.getDimension();

		ArrayList<DenseRectMatrix> transPredictors = new ArrayList<DenseRectMatrix>(L);
		ArrayList<double[]> transResids = new ArrayList<double[]>(L);
		// The reader fills the two lists, sized for L entries, and uses the intercept flag when
		// parsing the rows.
		boolean result = InputStreamHelper.readTrainingInstances(inputStreams.get(locations.getExtCSVfile()), dimension, L, n, D, hasIntercept, transPredictors, transResids);
		// If the training instances cannot be read, the model is not filled and false is returned.
		if (!result) {
			return false;
		}
		modelInfo.setTransPredictors(transPredictors);
		modelInfo.setTransResids(transResids);
		
		// Each matrix stream is looked up by its file name in the map; a failed read throws
		// ACException instead of returning false.
		modelInfo.setCovarMatSigmaS(readSpatialCovMat(inputStreams));
		modelInfo.setInvCholSigmaS(readInverseOfSpatialCovMat(inputStreams));
		modelInfo.setCovarMatBeta(readBetaCovMatrix(inputStreams));
		
		return true;
	}
	
	/**
	 * Reads an nRows symmetric matrix into the matrix's backing array and throws an internal-error
	 * ACException when the read fails.
	 */
	private DenseSymMatrix fillDenseSymMatrix(int nRows, InputStream csvFile)
	{
		DenseSymMatrix mat = new DenseSymMatrix(nRows);
		if (! InputStreamHelper.readDenseMatrix(csvFile, mat.getMatrix())) {
			throw new ACException(ACMessages.INTERNAL_ERROR, new Object[0]);
		}
		return mat;
	}
	
	/**
	 * Same as fillDenseSymMatrix, but reads into a square symmetric matrix object.
	 */
	private DenseSymSquareMatrix fillDenseSymSquareMatrix(int nRows, InputStream csvFile)
	{
		DenseSymSquareMatrix mat = new DenseSymSquareMatrix(nRows);
		if (! InputStreamHelper.readDenseSymSquareMatrix(csvFile, mat)) {
			throw new ACException(ACMessages.INTERNAL_ERROR, new Object[0]);
		}
		return mat;
	}
	
	private DenseSymMatrix readSpatialCovMat(Map<String, InputStream> inputStreams)
	{
		int rows = spatialCovST.getSpatialCovMatrixRow();
		InputStream csvFile = inputStreams.get(spatialCovST.getSpatialCovMatrixCSVFile());
		return fillDenseSymMatrix(rows, csvFile);
	}

	/**
	 * Read the same way as the spatial covariance matrix, using its own row count and file name.
	 */
	private DenseSymMatrix readInverseOfSpatialCovMat(Map<String, InputStream> inputStreams)
	{
		int rows = spatialCovST.getInverseOfSpatialCovMatrixRow();
		InputStream csvFile = inputStreams.get(spatialCovST.getInverseOfSpatialCovMatrixCSVFile());
		return fillDenseSymMatrix(rows, csvFile);
	}
	
	private DenseSymSquareMatrix readBetaCovMatrix(Map<String, InputStream> inputStreams) {
		int rows = spatialCovST.getBetaCovMatrixRow();
		InputStream csvFile = inputStreams.get(spatialCovST.getBetaCovMatrixCSVFile());
		return fillDenseSymSquareMatrix(rows, csvFile);
	}
    
}
