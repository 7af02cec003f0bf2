package com.qualara.ac.generalizedlinear.modelselection.variableselection;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmath.optimizer.common.HessianCompMethod;
import com.qualara.ac.acregres.DesignMatrix;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.DistLinkFuncComb;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What a pass of variable selection tests, in one of four kinds:
 * <ul>
 * <li>Wald: the effects of a fitted model, from its estimates and information matrix (no pass
 * over the data is needed);</li>
 * <li>score: candidate effects against a fitted model, whose estimates are extended by 0 for the
 * candidates' parameters;</li>
 * <li>no-intercept preparation: the effects of the model with an intercept, whose significant
 * effects start a selection without one;</li>
 * <li>stepwise: a step of forward stepwise selection, which fits the model of the effects in it
 * and tests those (Wald) and the candidates (score).</li>
 * </ul>
 * Effects are given by their index among the design matrix's effects (the intercept first when
 * there is one).
 */
public class VariableSelectSharedData implements ACSerializable {

	public static enum Kind {
		NONE, WALD, SCORE, NO_INTERCEPT_PREP, STEPWISE
	}

	private Kind kind = Kind.NONE;
	private DesignMatrix designMatrix = null;
	private int[] inModel = new int[0];
	private int[] candidates = new int[0];
	private double[] beta = new double[0];
	private DenseSymMatrix hessian = null;
	private int accumStatsIndicator = 2;

	public Kind getKind() {
		return kind;
	}

	public DesignMatrix getDesignMatrix() {
		return designMatrix;
	}

	public int[] getInModel() {
		return inModel;
	}

	public int[] getCandidates() {
		return candidates;
	}

	public double[] getBeta() {
		return beta;
	}

	public DenseSymMatrix getHessian() {
		return hessian;
	}

	public int getAccumStatsIndicator() {
		return accumStatsIndicator;
	}

	/**
	 * Wald tests of the effects waldInd of the fitted model (estimates beta, information matrix
	 * hessian).
	 */
	public void SetWaldShareData(GLESettings settings, DesignMatrix designMatrix, DesignMatrix fullDesignMatrix,
			int[] waldInd, double[] beta, DenseSymMatrix hessian, double[] gradient, ArrayList<ModelEffect> effects) {
		this.kind = Kind.WALD;
		this.designMatrix = designMatrix;
		this.inModel = waldInd;
		this.beta = beta;
		this.hessian = hessian;
	}

	/**
	 * Score tests of the effects candidates against the model of the effects ind (estimates beta,
	 * laid out by the effects ind in their order).
	 */
	public void SetScoreShareData(GLESettings settings, DesignMatrix designMatrix, int[] ind, double[] beta,
			double[] gradient, DenseSymMatrix hessian, int[] candidates, HessianCompMethod hessCompMethod, double estPhiK,
			List<ModelEffect> effects, int totalFreq, double[] distCounts) {
		this.kind = Kind.SCORE;
		this.designMatrix = designMatrix;
		this.inModel = ind;
		this.candidates = candidates == null ? new int[0] : candidates;
		this.beta = beta;
		this.accumStatsIndicator = hessCompMethod == HessianCompMethod.FISHER_SCORING ? 1 : 2;
	}

	/**
	 * Wald tests of all effects of the model with an intercept.
	 */
	public void setNoInterceptPrepShareData(GLESettings settings, DesignMatrix designMatrix, int totalFreq,
			double[] distCounts, DistLinkFuncComb distLinkComb, List<ModelEffect> effects) {
		this.kind = Kind.NO_INTERCEPT_PREP;
		this.designMatrix = designMatrix;
	}

	/**
	 * A step of forward stepwise selection: the effects in the model and the candidates.
	 */
	public void setStepwiseShareData(DesignMatrix designMatrix, int[] inModel, int[] candidates) {
		this.kind = Kind.STEPWISE;
		this.designMatrix = designMatrix;
		this.inModel = inModel;
		this.candidates = candidates;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(kind.ordinal());
		ACSerializationUtils.writeObject(DesignMatrix.class, designMatrix, out);
		ACSerializationUtils.writeIntArray(inModel, out);
		ACSerializationUtils.writeIntArray(candidates, out);
		ACSerializationUtils.writeDoubleArray(beta, out);
		out.writeBoolean(hessian != null);
		if (hessian != null) {
			hessian.writeObject(out);
		}
		out.writeInt(accumStatsIndicator);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		kind = Kind.values()[in.readInt()];
		designMatrix = ACSerializationUtils.readObject(DesignMatrix.class, in);
		inModel = ACSerializationUtils.readIntArray(in);
		candidates = ACSerializationUtils.readIntArray(in);
		beta = ACSerializationUtils.readDoubleArray(in);
		if (in.readBoolean()) {
			hessian = new DenseSymMatrix();
			hessian.readObject(in);
		}
		accumStatsIndicator = in.readInt();
		return this;
	}
}
