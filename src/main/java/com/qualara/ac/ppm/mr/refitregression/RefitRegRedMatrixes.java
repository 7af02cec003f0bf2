package com.qualara.ac.ppm.mr.refitregression;

import com.qualara.ac.ppm.mr.traininginst.TrainingInstRedShareData;
import com.qualara.math.matrix.DenseRectMatrix;

/**
 * This class collects all matrixes from the records in reducer: STP's, sized by PPM's shared data
 * of the refit.
 */
public class RefitRegRedMatrixes extends com.qualara.ac.stp.mr.refitregressionmodel.RefitRegRedMatrixes {

	/**
	 * <code>UID</code> of this class for serialize.
	 */
	private static final long serialVersionUID = 7403694327719982462L;

	public RefitRegRedMatrixes() {
	}

	/**
	 * @param shareData the shared information of the reduce task in the refit phase
	 */
	public RefitRegRedMatrixes(RefitRegressionModelRedShareData shareData) {
		nLocationNum = shareData.getLocationNum();
		nRecordsQSize = shareData.getRecordsQ().calculateSize();
		nParameters = shareData.getMatDesign().getNParameters();
		setMatX(new DenseRectMatrix(nLocationNum, nParameters));
		setMatY(new DenseRectMatrix(nLocationNum, 1));
		setMatI(new DenseRectMatrix(nLocationNum, nRecordsQSize));
	}

	/**
	 * @param shareData the shared information of the reduce task of the training instances
	 */
	public RefitRegRedMatrixes(TrainingInstRedShareData shareData) {
		super(shareData);
	}
}
