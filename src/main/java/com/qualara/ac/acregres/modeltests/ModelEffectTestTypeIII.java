package com.qualara.ac.acregres.modeltests;

import com.qualara.ac.acbase.annotation.FromCppClass;

import java.util.List;

/**
 * Type III contrasts: the hypothesis of an effect is formed by the rows of the general estimable
 * function H that belong to the effect's parameters, so each effect is tested adjusted for all
 * other effects of the model. Rows of redundant parameters are zero and are dropped when the full
 * rank L is extracted.
 */
@FromCppClass("MCMATH_NAMESPACE::MCModelEffectTest")
public class ModelEffectTestTypeIII extends BaseModelEffectTest {

	public ModelEffectTestTypeIII() {
		super();
	}

	@Override
	public boolean computeEffectContrast(int ind, List<Integer> rowIndices) {
		if (ind < 0 || ind >= dataImpl.firstParams.size()) {
			throw new IllegalArgumentException();
		}
		int first = dataImpl.firstParams.get(ind);
		int nParam = dataImpl.nParams.get(ind);
		int nModPars = dataImpl.nParamL;
		dataImpl.mLMatrix.setNRowsCols(nParam, nModPars);
		for (int iRow = 0; iRow < nParam; iRow++) {
			int iPar = first + iRow;
			for (int iCol = 0; iCol < nModPars; iCol++) {
				dataImpl.mLMatrix.setElem(iRow, iCol, dataImpl.mHMatrix.getElem(iPar, iCol));
			}
			if (dataImpl.sweptGEFInfo.isIn(iPar)) {
				rowIndices.add(iPar + 1);
			}
		}
		return true;
	}
}
