package com.qualara.ac.acpmml.model.stem;

import com.qualara.math.MissingValue;

/**
 * The SpatialCovarianceStructure class stores the information of the
 * spatial covariance structure.
 */
public class SpatialCovarianceStructure {
    /**
     * Defaults to EOF, but both constructors overwrite it from their isEOF argument.
     */
    private boolean isEOF2FitTests = true;
    /**
     * The four coefficients start as the MissingValue marker and have no setters, so only the
     * five-argument constructor can give them values.
     */
    private double sigmaSquare = MissingValue.getMissing();
    private double theTa = MissingValue.getMissing();
    private double tauSquare = MissingValue.getMissing();
    private double poweredExp = MissingValue.getMissing();
    /**
     * Counts stay 0 and file names stay empty until the matching set...File method is called.
     */
    private int spatialCovMatrixRow = 0;
    private int spatialCovMatrixCol = 0;
    private String spatialCovMatrixCSVFile = "";
    private String spatialCovMatrixXMLFile = "";
    private int inverseOfSpatialCovMatrixRow = 0;
    private int inverseOfSpatialCovMatrixCol = 0;
    private String inverseOfSpatialCovMatrixCSVFile = "";
    private String inverseOfSpatialCovMatrixXMLFile = "";

    /**
     * The beta covariance matrix is recorded apart from the spatial ones and is set only through
     * setBetaCovMatrixFile.
     */
    private int betaCovMatrixRow = 0;
    private int betaCovMatrixCol = 0;
    private String betaCovMatrixCSVFile = "";
    private String betaCovMatrixXMLFile = "";

    /**
     * Constructor for SpatialCovarianceStructure
     *
     * @param isEOF - the spatial covariance structure model is EOF or not
     */
    public SpatialCovarianceStructure(boolean isEOF) {
        // With this constructor sigmaSquare, theTa, tauSquare and poweredExp all stay missing
        // values.
        super();
        this.isEOF2FitTests = isEOF;
    }

    /**
     * Constructor for SpatialCovarianceStructure
     *
     * @param isEOF       - the spatial covariance structure model is EOF or not
     * @param poweredExp  - the powered exponential model
     * @param sigmaSquare - Sigma^2 coefficient
     * @param theTa       - theta coefficient
     * @param tauSquare   - tau^2 coefficient
     */
    public SpatialCovarianceStructure(boolean isEOF, double poweredExp, double sigmaSquare, double theTa,
            double tauSquare) {
        // The parameter order differs from the field order: poweredExp comes before sigmaSquare,
        // so swapping arguments silently stores them in the wrong coefficient.
        super();
        this.isEOF2FitTests = isEOF;
        this.poweredExp = poweredExp;
        this.sigmaSquare = sigmaSquare;
        this.theTa = theTa;
        this.tauSquare = tauSquare;
    }

    /**
     * setSpatialCovMatrixFile
     *
     * @param csvFile   - the csv file name
     * @param xmlFile   - the xml file name
     * @param matrixRow - the row count of spatial cov matrix
     * @param matrixCol - the col count of spatial cov matrix
     */
    public void setSpatialCovMatrixFile(String csvFile, String xmlFile, int matrixRow, int matrixCol) {
        // All four values are replaced together; names and counts are stored without checks, so
        // empty names or zero or negative counts are kept as given.
        this.spatialCovMatrixCSVFile = csvFile;
        this.spatialCovMatrixXMLFile = xmlFile;
        this.spatialCovMatrixRow = matrixRow;
        this.spatialCovMatrixCol = matrixCol;
    }

    /**
     * getSpatialCovMatrixCSVFile the spatial covariance matrix CSV file name
     *
     * @return String: file name
     */
    public String getSpatialCovMatrixCSVFile() {
        return this.spatialCovMatrixCSVFile;
    }

    /**
     * getSpatialCovMatrixXMLFile the spatial covariance matrix XML file name
     *
     * @return String: file name
     */
    public String getSpatialCovMatrixXMLFile() {
        return this.spatialCovMatrixXMLFile;
    }

    /**
     * the row for the spatial covariance matrix
     *
     * @return int: row
     */
    public int getSpatialCovMatrixRow() {
        return this.spatialCovMatrixRow;
    }

    /**
     * getSpatialCovMatrixCol
     *
     * @return the col of the spatial covariance matrix
     */
    public int getSpatialCovMatrixCol() {
        return this.spatialCovMatrixCol;
    }

    /**
     * Inverse of spatial cov matrix
     *
     * @param csvFile   - the csv file name
     * @param xmlFile   - the xml file name
     * @param matrixRow - the row count of inverse spatial cov matrix
     * @param matrixCol - the col count of inverse spatial cov matrix
     */
    public void setInverseOfSpatialCovMatrixFile(String csvFile, String xmlFile, int matrixRow, int matrixCol) {
        // Nothing ties these counts to spatialCovMatrixRow and spatialCovMatrixCol; each matrix is
        // described on its own.
        this.inverseOfSpatialCovMatrixCSVFile = csvFile;
        this.inverseOfSpatialCovMatrixXMLFile = xmlFile;
        this.inverseOfSpatialCovMatrixRow = matrixRow;
        this.inverseOfSpatialCovMatrixCol = matrixCol;
    }

    /**
     * getInverseOfSpatialCovMatrixCSVFile
     *
     * @return the inverse of spatial covariance matrix CSV
     */
    public String getInverseOfSpatialCovMatrixCSVFile() {
        return this.inverseOfSpatialCovMatrixCSVFile;
    }

    /**
     * getInverseOfSpatialCovMatrixXMLFile
     *
     * @return the inverse of spatial covariance matrix XML file
     */
    public String getInverseOfSpatialCovMatrixXMLFile() {
        return this.inverseOfSpatialCovMatrixXMLFile;
    }

    /**
     * getInverseOfSpatialCovMatrixRow
     *
     * @return the row of inverse of spatial covariance matrix
     */
    public int getInverseOfSpatialCovMatrixRow() {
        return this.inverseOfSpatialCovMatrixRow;
    }

    /**
     * getInverseOfSpatialCovMatrixCol
     *
     * @return the col of the inverse of spatial covariance matrix
     */
    public int getInverseOfSpatialCovMatrixCol() {
        return this.inverseOfSpatialCovMatrixCol;
    }

    /**
     * setBetaCovMatrixFile
     *
     * @param csvFile   - the csv file name which stores beta cov matrix
     * @param xmlFile   - the xml file name which stores beta cov matrix
     * @param matrixRow - row of the beta covariance matrix
     * @param matrixCol - col of the beta covariance matrix
     */
    public void setBetaCovMatrixFile(String csvFile, String xmlFile, int matrixRow, int matrixCol) {
        // Like the other file setters, this replaces all four beta values at once and checks none
        // of them.
        this.betaCovMatrixCSVFile = csvFile;
        this.betaCovMatrixXMLFile = xmlFile;
        this.betaCovMatrixRow = matrixRow;
        this.betaCovMatrixCol = matrixCol;
    }

    /**
     * getBetaCovMatrixRow
     *
     * @return row count of beta cov matrix
     */
    public int getBetaCovMatrixRow() {
        return this.betaCovMatrixRow;
    }

    /**
     * getBetaCovMatrixCol
     *
     * @return the col count of beta cov matrix
     */
    public int getBetaCovMatrixCol() {
        return this.betaCovMatrixCol;
    }

    /**
     * getBetaCovMatrixCSVFile
     *
     * @return csv file name of beta cov matrix
     */
    public String getBetaCovMatrixCSVFile() {
        return this.betaCovMatrixCSVFile;
    }

    /**
     * getBetaCovMatrixXMLFile
     *
     * @return xml file name of beta cov matrix
     */
    public String getBetaCovMatrixXMLFile() {
        return this.betaCovMatrixXMLFile;
    }

    /**
     * isEOF2FitTests the spatial covariance structure model is EOF or not
     *
     * @return true: the spatial covariance structure model is EOF
     * false: the spatial covariance structure model is not EOF
     */
    public boolean isEOF2FitTests() {
        /*
         * The spatial covariance structure is one of the following two cases:
         * 1) It is the EOF model when it is true
         * 2) It is not the EOF model when it is false
         */
        return isEOF2FitTests;
    }

    /**
     * getPoweredExp is power of exponential model
     *
     * @return the powered exponential model:
     */
    public double getPoweredExp() {
        // Returns the MissingValue marker unless the five-argument constructor was used.
        return this.poweredExp;
    }

    /**
     * get sigma square term
     *
     * @return Sigma^2 coefficient
     */
    public double getSigmaSquare() {
        return this.sigmaSquare;
    }

    /**
     * get theta coefficient
     *
     * @return theTa coefficient
     */
    public double getTheTa() {
        return theTa;
    }

    /**
     * get tauSquare
     *
     * @return tau^2 coefficient
     */
    public double getTauSquare() {
        return tauSquare;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The text is labelled VariogramParameters and leaves out the four beta covariance matrix
        // fields.
        return "VariogramParameters [isEOF2FitTests=" + isEOF2FitTests + ", sigmaSquare=" + sigmaSquare + ", theTa="
                + theTa + ", tauSquare=" + tauSquare + ", poweredExp=" + poweredExp + ", spatialCovMatrixRow="
                + spatialCovMatrixRow + ", spatialCovMatrixCol=" + spatialCovMatrixCol + ", spatialCovMatrixCsvFile="
                + spatialCovMatrixCSVFile + ", spatialCovMatrixXMLFile=" + spatialCovMatrixXMLFile
                + ", inverseOfSpatialCovMatrixRow=" + inverseOfSpatialCovMatrixRow
                + ", inverseOfSpatialCovMatrixCol=" + inverseOfSpatialCovMatrixCol
                + ", inverseOfSpatialCovMatrixCsvFile=" + inverseOfSpatialCovMatrixCSVFile
                + ", inverseOfSpatialCovMatrixXMLFile=" + inverseOfSpatialCovMatrixXMLFile + "]";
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
