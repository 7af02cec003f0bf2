/*
 * Holds the metadata of a spatial-temporal model (timer, training locations, spatial covariance
 * description, intercept flag, factors and covariates) together with the StemModelInfo that the
 * scorer consumes. setLocations copies the location points into the StemModelInfo coordinate
 * matrix. fillModel then reads training predictors, residuals and three covariance matrices from
 * named input streams into it. Locations and spatial covariance must be set before fillModel,
 * because it takes sizes and stream names from them.
 */
package com.qualara.ac.acpmml.model.ppm;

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

public class PPMModelInfo {

	public String copyright() {
		return "Copyright Example Corp. 2011";
	}
	
	private TimerIndex timer = null;
	private TrainingInstances locations = null;
	private SpatialCovarianceStructure spatialCovar = null;

	
	private boolean hasIntercept = false;
	private List<Variable> factors = new ArrayList<Variable>();
	private List<Variable> covariates = new ArrayList<Variable>();
	
	/**
	 * setLocations and fillModel write into whichever instance is current, so calling setModelInfo
	 * afterwards replaces that data.
	 */
	private StemModelInfo modelInfo = new StemModelInfo();

	public TimerIndex getTimer() {
		return this.timer;
	}
	public void setTimer(TimerIndex timer) {
		this.timer = timer;
	}
	
	public TrainingInstances getLocations() {
		return this.locations;
	}
	/**
	 * Builds an nLocations by dimension matrix, one row per training point; for example, 3 points
	 * in 2D give a 3x2 matrix.
	 */
	public void setLocations(TrainingInstances locations) {
		this.locations = locations;
		int nRows = this.locations.getNLocations();
		int nCols = this.locations.getDimension();
		DenseRectMatrix mat = new DenseRectMatrix(nRows, nCols);
		for (int i = 0; i < nRows; i++) {
			double[] point = this.locations.getPoint(i);
			for (int j = 0; j < point.length; j++) {
				mat.setElem(i, j, point[j]);
			}
		}
		modelInfo.setCoordinates(mat);
	}
	
	public SpatialCovarianceStructure getspatialCovar() {
		return spatialCovar;
	}
	public void setspatialCovar(SpatialCovarianceStructure spatialCovar) {
		this.spatialCovar = spatialCovar;
	}

	public boolean hasIntercept() {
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
	
	/**
	 * Requires setLocations to have run, since it delegates to the locations object.
	 */
	public Variable getAreaSize() {
		return this.locations.getAreaSize();
	}

	public StemModelInfo getStemModelInfo() {
		return modelInfo;
	}
	public void setModelInfo(StemModelInfo modelInfo) {
		this.modelInfo = modelInfo;
	}

    /**
     * Returns false only when the training-instance read fails; a failed covariance read throws
     * ACException instead.
     */
    public boolean fillModel(Map<String, InputStream> inputStreams) {
    	int L = locations.getL(); 
        int N = modelInfo.getNLocations(); 
        int D = modelInfo.getNPredictors();
        int dimension = locations.getDimension();
        
    	ArrayList<DenseRectMatrix> transPredictors = new ArrayList<DenseRectMatrix>(L);
    	ArrayList<double[]> transResids = new ArrayList<double[]>(L);

    	// The training predictors and residuals are stored only when this read succeeds. Otherwise
    	// the StemModelInfo keeps its previous values and false is returned.
    	if (InputStreamHelper.readTrainingInstances(inputStreams.get(locations.getExtCSVfile()), 
    					dimension,
    					L, 
    					N, 
    					D, 
    					hasIntercept, 
    					transPredictors, 
    					transResids)) {
    		modelInfo.setTransPredictors(transPredictors);
    		modelInfo.setTransResids(transResids);
    	} else {
    		return false;
    	}
    	// The spatial covariance, its inverse and the beta covariance are read in that order; an
    	// exception part-way leaves the earlier matrices already set.
    	modelInfo.setCovarMatSigmaS(readSpatialCovMat(inputStreams));
    	modelInfo.setInvCholSigmaS(readInverseOfSpatialCovMat(inputStreams));
    	modelInfo.setCovarMatBeta(readBetaCovMatrix(inputStreams));

    	return true;
    }
    
	/**
	 * Reads the stream directly into the matrix's backing array and throws when the read fails.
	 */
	private DenseSymMatrix fillDenseSymMatrix(int nRows, InputStream csvFile){
    	DenseSymMatrix mat = new DenseSymMatrix(nRows);
    	if (!InputStreamHelper.readDenseMatrix(csvFile, mat.getMatrix())) {
        	throw new ACException(ACMessages.INTERNAL_ERROR, new Object[0]);
    	}
    	return mat;
	}
	
	/**
	 * Same as fillDenseSymMatrix, except that the helper fills the matrix object itself.
	 */
	private DenseSymSquareMatrix fillDenseSymSquareMatrix(int nRows, InputStream csvFile){
    	DenseSymSquareMatrix mat = new DenseSymSquareMatrix(nRows);
    	if (!InputStreamHelper.readDenseSymSquareMatrix(csvFile, mat)) {
        	throw new ACException(ACMessages.INTERNAL_ERROR, new Object[0]);
    	}
    	return mat;
	}
	
	private DenseSymMatrix readSpatialCovMat(Map<String, InputStream> inputStreams){
    	int rows = spatialCovar.getSpatialCovMatrixRow();
    	InputStream csvFile = inputStreams.get(spatialCovar.getSpatialCovMatrixCSVFile());
    	return fillDenseSymMatrix(rows, csvFile);
    }
    
    private DenseSymMatrix readInverseOfSpatialCovMat(Map<String, InputStream> inputStreams){
    	// The inverse matrix uses the same row count as the spatial covariance matrix.
    	int rows = spatialCovar.getSpatialCovMatrixRow();
    	InputStream csvFile = inputStreams.get(spatialCovar.getInverseOfSpatialCovMatrixCSVFile());
    	return fillDenseSymMatrix(rows, csvFile);
    }
    
    private DenseSymSquareMatrix readBetaCovMatrix(Map<String, InputStream> inputStreams){
    	// The beta covariance size comes from its own row setting, independent of the spatial
    	// matrices.
    	int rows = spatialCovar.getBetaCovMatrixRow();
    	InputStream csvFile = inputStreams.get(spatialCovar.getBetaCovMatrixCSVFile());
    	return fillDenseSymSquareMatrix(rows, csvFile);
    }
}
