package com.qualara.ac.stp.mr.refitregressionmodel;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmath.ProvMeans;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.acstem.base.ProvMeansState;
import com.qualara.ac.stp.mr.detectmissing.RecordSTIndexes;
import com.qualara.ac.stp.mr.traininginst.TrainingInstRedShareData;
import com.qualara.math.matrix.DenseRectColOrderMatrix;
import com.qualara.math.matrix.DenseRectMatrix;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class collects all matrixes from the records in reducer.
 */
public class RefitRegRedMatrixes implements ACSerializable {

	/**
	 * <code>UID</code> of this class for serialize.
	 */
	private static final long serialVersionUID = 7403694327719982462L;

	/**
	 * Gets copyright message for this class.
	 * 
	 * @return string message
	 */
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * Indicates the Log variable.
	 */
	private final Logger log = Logger.getLogger(RefitRegRedMatrixes.class);

	/**
	 * <code>X</code> matrix in the reduce task.
	 */
	private DenseRectMatrix matX = null;

	/**
	 * <code>I</code> matrix in the reduce task.
	 */
	private DenseRectMatrix matI = null;

	/**
	 * Matrix for storing <code>Y</code>s.
	 */
	private DenseRectMatrix matY = null;

	/**
	 * When we updating the temporary matrixes, we need to keep record of how
	 * many records have been inputted.
	 */
	private transient int nRecords = 0;

	/**
	 * Number of locations.
	 */
	protected transient int nLocationNum = 0;

	/**
	 * Size of <code>Q</code>.
	 */
	protected transient int nRecordsQSize = 0;

	/**
	 * Number of parameters in regression.
	 */
	protected transient int nParameters = 0;

	/**
	 * Construct function.
	 */
	public RefitRegRedMatrixes() {

	}

	/**
	 * <code>RefitRegRedMatrixes</code> constructor.
	 * 
	 * @param shareData
	 *            <code>RefitRegressionModelRedShareData</code> which contains
	 *            the share information of reduce task in the refit phase,
	 */
	public RefitRegRedMatrixes(RefitRegressionModelRedShareData shareData) {
		// These sizes are set here. The copy constructor copies them and readObject derives them
		// from the matrix sizes, because only the three matrices are serialized.
		nLocationNum = shareData.getLocationNum();
		nRecordsQSize = shareData.getRecordsQ().calculateSize();
		nParameters = shareData.getMatDesign().getNParameters();
		this.matX = new DenseRectMatrix(shareData.getLocationNum(), shareData
				.getMatDesign().getNParameters());
		this.matY = new DenseRectMatrix(shareData.getLocationNum(), 1);
		this.matI = new DenseRectMatrix(shareData.getLocationNum(), shareData
				.getRecordsQ().calculateSize());
	}

	/**
	 * <code>RefitRegRedMatrixes</code> constructor.
	 * 
	 * @param shareData
	 *            <code>TrainingInstRedShareData</code> which contains the share
	 *            information of reduce task in the refit phase
	 */
	public RefitRegRedMatrixes(TrainingInstRedShareData shareData) {
		nLocationNum = shareData.getStLocations().getNLocations();
		nRecordsQSize = shareData.getRecordsQ().calculateSize();
		nParameters = shareData.getMatDesign().getNParameters();
		this.matX = new DenseRectMatrix(nLocationNum, shareData
				.getMatDesign().getNParameters());
		this.matY = new DenseRectMatrix(nLocationNum, 1);
		this.matI = new DenseRectMatrix(nLocationNum, shareData
				.getRecordsQ().calculateSize());
	}

	/**
	 * update data collecting matrixes.
	 * 
	 * @param timeIndex
	 *            time id of a record in the reduce phase.
	 * @param locIndex
	 *            location id of a record in the reduce phase.
	 * @param record
	 *            the record array includes predictors and <code>Y</code>.
	 * @param designRowValues
	 *            a row of design matrix.
	 * @param matLD
	 *            design matrix.
	 * @param recordsQ
	 *            the share data's <code>RecordSTIndexes</code>.
	 */
	public void update(int timeIndex, int locIndex, double[] record,
			double[] designRowValues, LiteDesignMatrix matLD,
			RecordSTIndexes recordsQ) {
		// The row buffer is cleared so that values left by the previous call cannot leak into this
		// row.
		Arrays.fill(designRowValues, 0d);
		if (!matLD.expandRowXY(record, designRowValues)) {
			if (log.isEnabledFor(Level.ERROR)) {
				log
						.error("Error occured when getting the row of design matrix of this record");
			}
			// A row that cannot be expanded stops the task; a partial row is never stored.
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		// The expanded row holds the parameters followed by Y in the last slot, so its length
		// should be nParameters + 1.
		for (int i = 0; i < designRowValues.length - 1; i++) {
			this.matX.setElem(nRecords, i, designRowValues[i]);
		}
		int IRecord = recordsQ.indexOfRecords(locIndex, timeIndex);
		if (IRecord != -1) {
			this.matI.setElem(nRecords, IRecord, 1);
		}
		this.matY.setElem(nRecords, 0, designRowValues[designRowValues.length -
				1]);
		// Each call fills the next row. More than nLocationNum calls before a reset would run past
		// the matrix rows.
		nRecords++;
	}

	/**
	 * multiply each matrix by a Symmetric matrix.
	 * 
	 * @param temp
	 *            a temp matrix to generate multiply results.
	 * @param matHORHInv
	 *            the matrix which will multiply.
	 */
	public void multiplyMatHORMatHInv(DenseRectMatrix temp,
			DenseSymMatrix matHORHInv) {
		// Each product goes into temp and is then copied back. If a product fails, the error is
		// logged and the task stops.
		if (matHORHInv.computeLR(matX, temp)) {
			temp.copyTo(matX);
		} else {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("multiplyMatHORMatHInv X error");
			}
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		if (matHORHInv.computeLR(matI, temp)) {
			temp.copyTo(matI);
		} else {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("multiplyMatHORMatHInv I error");
			}
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		if (matHORHInv.computeLR(matY, temp)) {
			temp.copyTo(matY);
		} else {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("multiplyMatHORMatHInv Y error");
			}
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
	}

	/**
	 * high speed version of multiplyMatHORMatHInv in which a row colomn matrix
	 * is used to compute results.
	 * 
	 * @param temp
	 *            a temp matrix to generate multiply results.
	 * @param matHORHInv
	 *            the matrix which will multiply.
	 */
	public void multiplyMatHORMatHInvHighSpeed(DenseRectMatrix temp,
			DenseSymMatrix matHORHInv) {
		// The column-ordered view of each matrix is multiplied by H inverse, with temp again
		// holding the product before it is copied back.
		if (new DenseRectColOrderMatrix(matX).computeLR(matHORHInv, temp)) {
			temp.copyTo(matX);
		} else {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("multiplyMatHORMatHInvHighSpeed X error");
			}
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		if (new DenseRectColOrderMatrix(matI).computeLR(matHORHInv, temp)) {
			temp.copyTo(matI);
		} else {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("multiplyMatHORMatHInvHighSpeed I error");
			}
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		if (new DenseRectColOrderMatrix(matY).computeLR(matHORHInv, temp)) {
			temp.copyTo(matY);
		} else {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("multiplyMatHORMatHInvHighSpeed Y error");
			}
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
	}

	/**
	 * high speed version of multiplyMatHORMatHInv in which a row colomn matrix
	 * is used to compute results.
	 * 
	 * @param matHORHInv
	 *            the matrix which will multiply.
	 */
	public void multiplyMatHORMatHInvHighSpeed(DenseSymMatrix matHORHInv) {
		// In this variant the output is written straight back into the source matrix, with no
		// temporary. If a product fails, the error is logged and the task stops.
		if (!new DenseRectColOrderMatrix(matX).computeLR(matHORHInv, matX)) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("multiplyMatHORMatHInvHighSpeed X error");
			}
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		if (!new DenseRectColOrderMatrix(matI).computeLR(matHORHInv, matI)) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("multiplyMatHORMatHInvHighSpeed I error");
			}
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		if (!new DenseRectColOrderMatrix(matY).computeLR(matHORHInv, matY)) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("multiplyMatHORMatHInvHighSpeed Y error");
			}
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
	}

	/**
	 * tells when the update is done.
	 * 
	 * @return if the updating of the matrixes is done.
	 */
	public boolean updateFinished() {
		// The matrices are complete once every location has supplied one row.
		return nRecords == nLocationNum;
	}

	/**
	 * get <code>ProvMeansState</code> from matrixes.
	 * 
	 * @param matXFinal
	 *            final X matrix
	 * @param matIFinal
	 *            final I matrix
	 * @param matYFinal
	 *            final Y matrix
	 * @param tempProvRecord
	 *            the array for copy the single value in the data matrix and
	 *            then update the provMean one by one.
	 * @return final <code>ProvMeansState</code>.
	 */
	public ProvMeansState getProvMeans(DenseRectMatrix matXFinal,
			DenseRectMatrix matIFinal, DenseRectMatrix matYFinal,
			double[] tempProvRecord) {
		ProvMeansState provMeans = new ProvMeansState(new ProvMeans(
				nParameters + nRecordsQSize + 1, false));
		for (int i = 0; i < nLocationNum; i++) {
			Arrays.fill(tempProvRecord, 0d);
			for (int j = 0; j < matXFinal.getNCols(); j++) {
				tempProvRecord[j] = matXFinal.getElem(i, j);
			}
			for (int k = 0; k < matIFinal.getNCols(); k++) {
				tempProvRecord[matXFinal.getNCols() + k] = matIFinal.getElem(i,
						k);
			}
			tempProvRecord[tempProvRecord.length - 1] = matYFinal.getElem(i, 0);
			// A failed update stops the task, so a partly built cross-product never reaches the
			// result.
			if (!provMeans.getProvMeans().update(tempProvRecord)) {
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("Failed to update cross-products matrix.");
				}
				throw new ACException(ACMessages.INTERNAL_ERROR);
			}
		}
		return provMeans;
	}

	/**
	 * get <code>ProvMeansState</code> from matrixes.
	 * 
	 * @param tempProvRecord
	 *            the array for copy the single value in the data matrix and
	 *            then update the provMean one by one.
	 * @return final <code>ProvMeansState</code>.
	 */
	public ProvMeansState getProvMeans(double[] tempProvRecord) {
		return getProvMeans(matX, matI, matY, tempProvRecord);
	}

	/**
	 * @return the nRecords
	 */
	public int getnRecords() {
		return nRecords;
	}

	/**
	 * @param nRecords
	 *            the nRecords to set
	 */
	public void setnRecords(int nRecords) {
		this.nRecords = nRecords;
	}

	/**
	 * @return the matX
	 */
	public DenseRectMatrix getMatX() {
		return matX;
	}

	/**
	 * @param matX
	 *            the matX to set
	 */
	public void setMatX(DenseRectMatrix matX) {
		this.matX = matX;
	}

	/**
	 * @return the matI
	 */
	public DenseRectMatrix getMatI() {
		return matI;
	}

	/**
	 * @param matI
	 *            the matI to set
	 */
	public void setMatI(DenseRectMatrix matI) {
		this.matI = matI;
	}

	/**
	 * @return the matY
	 */
	public DenseRectMatrix getMatY() {
		return matY;
	}

	/**
	 * @param matY
	 *            the matY to set
	 */
	public void setMatY(DenseRectMatrix matY) {
		this.matY = matY;
	}

	/**
	 * deep copy construct method.
	 * 
	 * @param matrix
	 *            original instance of the class.
	 */
	public RefitRegRedMatrixes(RefitRegRedMatrixes matrix) {
		this.matX = new DenseRectMatrix(matrix.getMatX());
		this.matY = new DenseRectMatrix(matrix.getMatY());
		this.matI = new DenseRectMatrix(matrix.getMatI());
		nLocationNum = matrix.nLocationNum;
		nRecordsQSize = matrix.nRecordsQSize;
		nParameters = matrix.nParameters;
	}

	/**
	 * write this object to data output stream.
	 * 
	 * @param dataOutput
	 *            data output stream.
	 * @throws IOException
	 *             if error occurred.
	 */
	public void writeObject(DataOutput dataOutput) throws IOException {
		matX.writeObject(dataOutput);
		matI.writeObject(dataOutput);
		matY.writeObject(dataOutput);
	}

	/**
	 * Reads data from a given input stream and sets to the object.
	 * 
	 * @param dataInput
	 *            data input stream.
	 * @throws IOException
	 *             if error occurred.
	 * @return this object with filled data.
	 */
	public Object readObject(DataInput dataInput) throws IOException {
		matX = new DenseRectMatrix();
		matX.readObject(dataInput);
		matI = new DenseRectMatrix();
		matI.readObject(dataInput);
		matY = new DenseRectMatrix();
		matY.readObject(dataInput);
		nLocationNum = matX.getNRows();
		nParameters = matX.getNCols();
		nRecordsQSize = matI.getNCols();
		return this;
	}
}
