package com.qualara.ac.acpmml.model.stem;

import com.qualara.ac.acbase.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.math.matrix.DenseRectMatrix;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.matrix.DenseSymSquareMatrix;

import java.util.ArrayList;
import java.util.List;

/**
 * The StemModelInfo class stores the information of the fields of StemModel.
 */
public class StemModelInfo {
    /**
     * With these defaults (zero counts, null arrays) isValid returns false, so an object from the
     * no-argument constructor fails validation until the setters have filled every checked field.
     */
    private int nTimes = 0;             // number of time periods
    private int nLocations = 0;         // number of locations
    private int nPredictors = 0;        // number of predictors
    private int maxLag = 0;             // maximum time lag for analysis
    /**
     * paramPairs and df are set by no constructor and checked by no rule in isValid; they come
     * only from their setters and may stay null.
     */
    private List<Tuple2<String, String>> paramPairs = null;    // <Auxiliary, AutoCorr>
    private double[] beta = null;
    private int[] df = null;            // degree of freedom
    private DenseSymSquareMatrix covarMatBeta = null;  // covariance matrix for beta coefficient estimates
    private double[] alpha = null;      // temporal correlation coefficients
    private ArrayList<double[]> transResids = null;  // Residuals passed to TOST
    private ArrayList<DenseRectMatrix> transPredictors = null; // Predictors passed to TOST
    /**
     * When false, isValid requires covarParams to hold exactly 4 values; when true, covarParams is
     * not checked and may be null.
     */
    private boolean covarModelEOF = true; // Whether covariance model is (approximate) EOF
    private double[] covarParams = null; // covariance parameters for powered-exponential

    /**
     * isValid accepts only 2 or 3 here, and coordinates must have exactly this many columns.
     */
    private int dimension = 2;          // dimension: 2 or 3
    private DenseRectMatrix coordinates = null;   // coordinates of locations

    // Utility variables -- internal implementation only
    private DenseSymMatrix covarMatSigmaS = null;
    private DenseSymMatrix invCholSigmaS = null;


    // number of records with missing locations or predictors
    private int nRecsWithMiss = 0;


    /**
     * constructor
     */
    public StemModelInfo() {
        // This constructor runs no validation.
        super();
    }

    /**
     * constructor
     *
     * @param nTimes          - nTimes
     * @param nLocations      - nLocations
     * @param nPredictors     - nPredictors
     * @param maxLag          - maxLag
     * @param beta            - beta
     * @param covarMatBeta    - covarMatBeta
     * @param alpha           - alpha
     * @param transResids     - Residuals passed to TOST
     * @param transPredictors - Predictors passed to TOST
     * @param covarModelEOF   - Whether covariance model is (approximate) EOF
     * @param covarParams     - covariance parameters for powered-exponential
     * @param dimension       - dimension
     * @param coordinates     - coordinates
     * @param covarMatSigmaS  - covarMatSigmaS
     * @param invCholSigmaS   - invCholSigmaS
     * @param nRecsWithMiss   - number of records with missing locations or predictors
     */
    public StemModelInfo(int nTimes, int nLocations,
            int nPredictors,
            int maxLag,
            double[] beta,
            DenseSymSquareMatrix covarMatBeta,
            double[] alpha,
            ArrayList<double[]> transResids, ArrayList<DenseRectMatrix> transPredictors,
            boolean covarModelEOF,
            double[] covarParams,
            int dimension,
            DenseRectMatrix coordinates,
            DenseSymMatrix covarMatSigmaS,
            DenseSymMatrix invCholSigmaS, int nRecsWithMiss) {
        super();
        this.nTimes = nTimes;
        this.nLocations = nLocations;
        this.nPredictors = nPredictors;
        this.maxLag = maxLag;
        this.beta = beta;
        this.covarMatBeta = covarMatBeta;
        this.alpha = alpha;
        this.transResids = transResids;
        this.transPredictors = transPredictors;
        this.covarModelEOF = covarModelEOF;
        this.covarParams = covarParams;
        this.dimension = dimension;
        this.coordinates = coordinates;
        this.covarMatSigmaS = covarMatSigmaS;
        this.invCholSigmaS = invCholSigmaS;

        this.nRecsWithMiss = nRecsWithMiss;

        // Validation runs only after every field is assigned; any mismatch throws ACException with
        // REGR_INTERNAL_ERROR instead of returning an inconsistent object.
        boolean valid = this.isValid();
        if (!valid) {
            throw new ACException(ACMessages.REGR_INTERNAL_ERROR);
        }
    }

    /**
     * constructor
     *
     * @param nTimes          - nTimes
     * @param nLocations      - nLocations
     * @param nPredictors     - nPredictors
     * @param maxLag          - maxLag
     * @param beta            - beta
     * @param covarMatBeta    - covarMatBeta
     * @param alpha           - alpha
     * @param transResids     - Residuals passed to TOST
     * @param transPredictors - Predictors passed to TOST
     * @param covarModelEOF   - Whether covariance model is (approximate) EOF
     * @param covarParams     - covariance parameters for powered-exponential
     * @param dimension       - dimension
     * @param coordinates     - coordinates
     * @param covarMatSigmaS  - covarMatSigmaS
     * @param invCholSigmaS   - invCholSigmaS
     */
    public StemModelInfo(int nTimes, int nLocations, int nPredictors, int maxLag, double[] beta,
            DenseSymSquareMatrix covarMatBeta, double[] alpha, ArrayList<double[]> transResids,
            ArrayList<DenseRectMatrix> transPredictors, boolean covarModelEOF, double[] covarParams, int dimension,
            DenseRectMatrix coordinates, DenseSymMatrix covarMatSigmaS, DenseSymMatrix invCholSigmaS) {
        // Delegates with nRecsWithMiss set to 0, so the same validation and exception apply.
        this(nTimes, nLocations, nPredictors, maxLag, beta, covarMatBeta, alpha, transResids, transPredictors,
                covarModelEOF, covarParams, dimension, coordinates, covarMatSigmaS, invCholSigmaS, 0);
    }

    /**
     * isValid
     *
     * @return boolean:
     */
    public boolean isValid() {
        // Checks the shapes of all parts against the counts. Example: nTimes 5, nLocations 10,
        // nPredictors 3, maxLag 2 needs beta of length 3, covarMatBeta with 3 rows, alpha of
        // length 2, two residual arrays and two predictor matrices, a 10 by 2 or 10 by 3
        // coordinate matrix, and 10-row SigmaS matrices.
        boolean result = true;
        // Every check is chained with &&, so once one fails the rest are not evaluated; this keeps
        // the get(0) calls below from running on a null list.
        result = result && (this.nTimes > 0);
        result = result && (this.nLocations > 0);
        result = result && (this.nPredictors > 0);
        result = result && (this.maxLag > 0);

        // beta & covarMatBeta
        result = result && (this.beta != null && this.beta.length == this.nPredictors);
        // Only the row count of covarMatBeta is compared with nPredictors.
        result = result && (this.covarMatBeta != null && this.covarMatBeta.getNRows() == this.nPredictors);

        // alpha
        result = result && (this.alpha != null && this.alpha.length == this.maxLag);

        // transformed residuals & predictors
        result = result && (this.transResids != null && this.transResids.size() == this.maxLag);
        // Because maxLag must be positive and both lists must have maxLag entries, get(0) below
        // never meets an empty list.
        result = result && (this.transPredictors != null && this.transPredictors.size() == this.maxLag);

        // Powered-exponential parameters are required only when the covariance model is not EOF.
        if (!this.covarModelEOF) {
            result = result && (this.covarParams != null && this.covarParams.length == 4);
        }
        result = result && (this.dimension == 2 || this.dimension == 3);
        result =
                result &&
                        (coordinates != null && this.coordinates.getNRows() == this.nLocations && this.coordinates
                                .getNCols() == this.dimension);
        // For these matrices only the row count is compared with nLocations.
        result = result && (this.covarMatSigmaS != null && this.covarMatSigmaS.getNRows() == this.nLocations);
        result = result && (this.invCholSigmaS != null && this.invCholSigmaS.getNRows() == this.nLocations);

        // Only the first lag is checked: its residuals must have one value per location and its
        // predictor matrix must be nLocations by nPredictors. Entries 1 to maxLag-1 are not
        // examined.
        result = result && (this.transResids.get(0).length == this.nLocations);
        result = result && (this.transPredictors.get(0).getNRows() == this.nLocations);
        result = result && (this.transPredictors.get(0).getNCols() == this.nPredictors);

        result = result && nRecsWithMiss >= 0;

        return result;
    }

    /**
     * setNTimes: number of time periods
     *
     * @param nTimes - nTimes
     */
    public void setNTimes(int nTimes) {
        // Setters do not re-run isValid, so changing a count here can leave it out of step with
        // the arrays until isValid is called again.
        this.nTimes = nTimes;
    }

    /**
     * getNTimes: number of time periods
     *
     * @return the number of time periods
     */
    public int getNTimes() {
        return this.nTimes;
    }

    /**
     * setNLocations: number of locations
     *
     * @param nLocations -
     */
    public void setNLocations(int nLocations) {
        this.nLocations = nLocations;
    }

    /**
     * getNLocations: number of locations
     *
     * @return the number of locations
     */
    public int getNLocations() {
        return this.nLocations;
    }

    /**
     * setNPredictors: number of predictors
     *
     * @param nPredictors -
     */
    public void setNPredictors(int nPredictors) {
        this.nPredictors = nPredictors;
    }

    /**
     * getNPredictors: number of predictors
     *
     * @return int:
     */
    public int getNPredictors() {
        return this.nPredictors;
    }

    /**
     * setMaxLag: maximum time lag for analysis
     *
     * @param maxLag - The maximum time lag for temporal autocorrelation
     */
    public void setMaxLag(int maxLag) {
        this.maxLag = maxLag;
    }

    /**
     * getMaxLag: maximum time lag for analysis
     *
     * @return int:
     */
    public int getMaxLag() {
        return this.maxLag;
    }


    // <Auxiliary, AutoCorr>

    /**
     * setParamPairs: <Auxiliary, AutoCorr> pairs
     */
    public void setParamPairs(List<Tuple2<String, String>> paramPairs) {
        this.paramPairs = paramPairs;
    }

    /**
     * getParamPairs<Auxiliary, AutoCorr> pairs
     *
     * @return <Auxiliary, AutoCorr> pairs
     */
    public List<Tuple2<String, String>> getParamPairs() {
        return this.paramPairs;
    }



    // beta


    /**
     * setBeta: beta
     *
     * @param beta - beta 0, beta 1 etc
     */
    public void setBeta(double[] beta) {
        this.beta = beta;
    }

    /**
     * getBeta: beta
     *
     * @return beta 0, beta 1 etc
     */
    public double[] getBeta() {
        // Returns the stored array itself; changes made by callers alter the model's coefficients.
        return this.beta;
    }

    /**
     * getDf
     *
     * @return the df
     */
    public int[] getDf() {
        return this.df;
    }

    /**
     * setDf
     *
     * @param df the df to set
     */
    public void setDf(int[] df) {
        this.df = df;
    }

    /**
     * setCovarMatBeta
     *
     * @param covarMatBeta -
     */
    public void setCovarMatBeta(DenseSymSquareMatrix covarMatBeta) {
        this.covarMatBeta = covarMatBeta;
    }

    /**
     * getCovarMatBeta
     *
     * @return the covarMatBeta
     */
    public DenseSymSquareMatrix getCovarMatBeta() {
        return this.covarMatBeta;
    }

    // Temporal autocorrelation


    /**
     * setAlpha: temporal correlations
     *
     * @param alpha - The temporal autocorrelation coefficients
     */
    public void setAlpha(double[] alpha) {
        this.alpha = alpha;
    }

    /**
     * getAlpha: temporal correlations
     *
     * @return lag 1 , 2 and so forth
     */
    public double[] getAlpha() {
        return this.alpha;
    }

    /**
     * setTransResids
     *
     * @param transResids the transResids to set
     */
    public void setTransResids(ArrayList<double[]> transResids) {
        this.transResids = transResids;
    }

    /**
     * getTransResids
     *
     * @return the transResids
     */
    public ArrayList<double[]> getTransResids() {
        return this.transResids;
    }

    /**
     * setTransPredictors
     *
     * @param transPredictors the transPredictors to set
     */
    public void setTransPredictors(ArrayList<DenseRectMatrix> transPredictors) {
        this.transPredictors = transPredictors;
    }

    /**
     * getTransPredictors
     *
     * @return the transPredictors
     */
    public ArrayList<DenseRectMatrix> getTransPredictors() {
        return this.transPredictors;
    }

    /**
     * setCovarModelEOF 1) It is the EOF model when it is true 2) It is not the EOF model when it is false
     * Whether covariance model is (approximate) EOF
     *
     * @param covarModelEOF the covarModelEOF to set
     */
    public void setCovarModelEOF(boolean covarModelEOF) {
        this.covarModelEOF = covarModelEOF;
    }

    /**
     * get CovarModelEOF
     *
     * @return the true/false
     */
    public boolean getCovarModelEOF() {
        return this.covarModelEOF;
    }

    /**
     * setCovarParams covariance parameters for powered-exponential
     *
     * @param covarParams the covarParams to set
     */
    public void setCovarParams(double[] covarParams) {
        // Needs exactly 4 values when covarModelEOF is false, or isValid fails.
        this.covarParams = covarParams;
    }

    /**
     * getCovarParams covariance parameters for powered-exponential
     *
     * @return the covarParams
     */
    public double[] getCovarParams() {
        return this.covarParams;
    }


    // Geospatial settings


    /**
     * setDimension: space dimension (2 or 3)
     *
     * @param dimension - dimension
     */
    public void setDimension(int dimension) {
        // Stored without checks; isValid rejects anything other than 2 or 3.
        this.dimension = dimension;
    }

    /**
     * getDimension: space dimension (2 or 3)
     *
     * @return int:
     */
    public int getDimension() {
        return this.dimension;
    }

    /**
     * setCoordinates: location coordinates
     *
     * @param coordinates - coordinates
     */
    public void setCoordinates(DenseRectMatrix coordinates) {
        this.coordinates = coordinates;
    }

    /**
     * getCoordinates: location coordinates
     *
     * @return coordinates
     */
    public DenseRectMatrix getCoordinates() {
        return this.coordinates;
    }

    // Utility variables -- internal implementation only


    /**
     * setCovarMatSigmaS
     *
     * @param covarMatSigmaS the covarMatSigmaS to set
     */
    public void setCovarMatSigmaS(DenseSymMatrix covarMatSigmaS) {
        this.covarMatSigmaS = covarMatSigmaS;
    }

    /**
     * getCovarMatSigmaS
     *
     * @return the covarMatSigmaS
     */
    public DenseSymMatrix getCovarMatSigmaS() {
        return this.covarMatSigmaS;
    }

    /**
     * setInvCholSigmaS
     *
     * @param invCholSigmaS the invCholSigmaS to set
     */
    public void setInvCholSigmaS(DenseSymMatrix invCholSigmaS) {
        this.invCholSigmaS = invCholSigmaS;
    }

    /**
     * getInvCholSigmaS
     *
     * @return the invCholSigmaS
     */
    public DenseSymMatrix getInvCholSigmaS() {
        return this.invCholSigmaS;
    }

    /**
     * setNRecsWithMiss
     *
     * @param nRecsWithMiss the nRecsWithMiss to set
     */
    public void setNRecsWithMiss(int nRecsWithMiss) {
        this.nRecsWithMiss = nRecsWithMiss;
    }

    /**
     * getNRecsWithMiss
     *
     * @return the number of records in a pass with missing locations or predictors
     */
    public int getNRecsWithMiss() {
        return this.nRecsWithMiss;
    }

    /**
     * copyright
     *
     * @return String:
     */
    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

}
