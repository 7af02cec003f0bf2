/*
 * Holds one named covariance matrix with its CSV and XML file names, and writes it out through its
 * own OutputStreamHelper. Call setMatrixData before exportCovMatCsv, or the helper receives null
 * matrix data. exportCovMatXML passes only the name. The row count is cached when the data is set.
 */
package com.qualara.ac.ppm.output;

import com.qualara.ac.stp.exporter.OutputStreamHelper;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.IOException;
import java.io.OutputStream;

public class CovarianceMatrix {
    private String name = "";
    private String csvFile = "";
    private String xmlFile = "";
    private DenseSymMatrix covMatData = null;
    /**
     * Stays 0 until setMatrixData is called.
     */
    private int nbRows = 0;

    private OutputStreamHelper writeHelper = new OutputStreamHelper();

    public CovarianceMatrix(final String name, final String csvFile, final String xmlFile) {
        this.name = name;
        this.csvFile = csvFile;
        this.xmlFile = xmlFile;
    }

    public String getName() {
        return name;
    }

    public String getCsvFile() {
        return csvFile;
    }

    public String getXmlFile() {
        return xmlFile;
    }

    public DenseSymMatrix getCovMatData() {
        return covMatData;
    }

    public void setMatrixData(final DenseSymMatrix covMatData) {
        this.covMatData = covMatData;
        // A null argument throws NullPointerException here, after covMatData has already been
        // assigned.
        this.nbRows = covMatData.getNRows();
    }

    /**
     * Returns the count cached by setMatrixData rather than re-reading the matrix, for example 3
     * for a 3x3 matrix.
     */
    public int getMatrixRows() {
        return nbRows;
    }

    public void exportCovMatCsv(final OutputStream csvOutput) throws IOException {
        writeHelper.writeCovMatCsvData(name, covMatData, csvOutput);
    }

    public void exportCovMatXML(final OutputStream xmlOutput) throws IOException {
        // The XML export works from the name alone. The matrix data is not passed to the helper.
        writeHelper.writeCovMatDataModel(name, xmlOutput);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CovarianceMatrix [name=").append(name).append(", csvFile=").append(csvFile)
               .append(", xmlFile=").append(xmlFile).append(", covMatData=").append(covMatData)
               .append(", nbRows=").append(nbRows).append(", writeHelper=").append(writeHelper).append("]");
        return builder.toString();
    }

}
