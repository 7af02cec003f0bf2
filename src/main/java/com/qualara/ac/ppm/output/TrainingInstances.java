package com.qualara.ac.ppm.output;

import com.qualara.ac.stp.exporter.OutputStreamHelper;
import com.qualara.math.matrix.DenseRectMatrix;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The training instances a spatio-temporal model keeps for forecasting: for each of its last
 * times, one row per location with the coordinates, the transformed predictors and the residual.
 * The training results carry the time index as their first field and column; the container
 * leaves it out, since the model's time range and the order of the blocks give it.
 */
public class TrainingInstances {

	private final String name;
	private final String csvFile;
	private final String xmlFile;
	private List<String> trainFields = null;
	private List<DenseRectMatrix> trainDataMatries = null;
	private final OutputStreamHelper writeHelper = new OutputStreamHelper();

	public TrainingInstances(String name, String csvFile, String xmlFile) {
		this.name = name;
		this.csvFile = csvFile;
		this.xmlFile = xmlFile;
	}

	/**
	 * @param fields the time field, the location fields, the parameters and the residual
	 * @param instances one matrix per time, the columns in the order of the fields
	 */
	public void setTrainData(List<String> fields, List<DenseRectMatrix> instances) {
		this.trainFields = fields;
		this.trainDataMatries = instances;
	}

	/**
	 * The training results hold the predictors and residuals multiplied by the inverse of the
	 * spatial covariance H H'; this multiplies the columns from the first given one back by it:
	 * it solves (H^-1)' w = c, then H^-1 v = w.
	 * 
	 * @param hInverse the inverse Cholesky factor H^-1 of the spatial covariance (lower triangle)
	 */
	public void untransform(CovarianceMatrix hInverse, int firstColumn) {
		DenseSymMatrix hInv = hInverse == null ? null : hInverse.getCovMatData();
		if (hInv == null || trainDataMatries == null) {
			return;
		}
		int n = hInv.getNRows();
		List<DenseRectMatrix> result = new ArrayList<DenseRectMatrix>();
		for (DenseRectMatrix mat : trainDataMatries) {
			DenseRectMatrix out = new DenseRectMatrix(mat);
			for (int c = firstColumn; c < mat.getNCols(); c++) {
				double[] w = new double[n];
				for (int i = n - 1; i >= 0; i--) {
					double sum = mat.getElem(i, c);
					for (int k = i + 1; k < n; k++) {
						sum -= hInv.getElem(k, i) * w[k];
					}
					w[i] = sum / hInv.getElem(i, i);
				}
				for (int i = 0; i < n; i++) {
					double sum = w[i];
					for (int k = 0; k < i; k++) {
						sum -= hInv.getElem(i, k) * out.getElem(k, c);
					}
					out.setElem(i, c, sum / hInv.getElem(i, i));
				}
			}
			result.add(out);
		}
		trainDataMatries = result;
	}

	/**
	 * @return the inverse (H^-1)' H^-1 of the spatial covariance, under the names of the given
	 *         inverse Cholesky factor H^-1, or the given matrix when it holds no data
	 */
	public static CovarianceMatrix inverseOf(CovarianceMatrix hInverse) {
		if (hInverse == null || hInverse.getCovMatData() == null) {
			return hInverse;
		}
		DenseSymMatrix inverse = new DenseSymMatrix(hInverse.getCovMatData());
		inverse.lTLTransL();
		CovarianceMatrix result = new CovarianceMatrix(hInverse.getName(), hInverse.getCsvFile(), hInverse.getXmlFile());
		result.setMatrixData(inverse);
		return result;
	}

	public List<String> getTrainFields() {
		return trainFields;
	}

	public List<DenseRectMatrix> getTrainDataMatries() {
		return trainDataMatries;
	}

	public String getCsvFile() {
		return csvFile;
	}

	public String getXmlFile() {
		return xmlFile;
	}

	public void exportTrainDataCsv(OutputStream csvOutput) throws IOException {
		List<DenseRectMatrix> withoutTime = new ArrayList<DenseRectMatrix>();
		for (DenseRectMatrix mat : trainDataMatries) {
			DenseRectMatrix cut = new DenseRectMatrix(mat.getNRows(), mat.getNCols() - 1);
			for (int i = 0; i < mat.getNRows(); i++) {
				for (int j = 1; j < mat.getNCols(); j++) {
					cut.setElem(i, j - 1, mat.getElem(i, j));
				}
			}
			withoutTime.add(cut);
		}
		writeHelper.writeTransPredictorsCsvData(trainFields.subList(1, trainFields.size()), withoutTime, csvOutput);
	}

	public void exportTrainDataXML(OutputStream xmlOutput) throws IOException {
		writeHelper.writeTransPredictorsDataModel(trainFields.subList(1, trainFields.size()), xmlOutput);
	}

	@Override
	public String toString() {
		return "TrainingInstances [name=" + name + ", fields=" + trainFields + "]";
	}
}
