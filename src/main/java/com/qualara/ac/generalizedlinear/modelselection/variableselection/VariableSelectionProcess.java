package com.qualara.ac.generalizedlinear.modelselection.variableselection;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.DesignMatrix;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.generalizedlinear.settings.GLESettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Forward stepwise selection of effects, one step per pass over the records: the candidate
 * whose score test is most significant enters when its significance is below PIn; otherwise the
 * effect in the model whose Wald test is least significant is removed when its significance is
 * above POut; otherwise, or when the largest number of effects or of steps is reached, the
 * selection stops. Candidates are the settings' effects not among the start effects, unless
 * given.
 */
public class VariableSelectionProcess {

	/**
	 * Why the selection stopped.
	 */
	public static enum STOPREASON {
		NONE, NO_CHANGE, MAXEFFECT_REACHED, MAXSTEP_REACHED
	}

	private final GLESettings settings;
	private final DesignMatrix designMatrix;
	private List<ModelEffect> current = new ArrayList<ModelEffect>();
	private List<ModelEffect> candidates = null;
	private int maxEffect = Integer.MAX_VALUE;
	private int maxStep = Integer.MAX_VALUE;
	private double pIn = 0.05;
	private double pOut = 0.1;
	private int nSteps = 0;
	private boolean stop = false;
	private STOPREASON stopReason = STOPREASON.NONE;
	private final VarSelectHistory history = new VarSelectHistory();

	public VariableSelectionProcess(GLESettings settings, DesignMatrix designMatrix, VarList varList, int totalFreq,
			double[] distCounts) {
		this.settings = settings;
		this.designMatrix = designMatrix;
	}

	public void SetStartEffects(List<ModelEffect> effects) {
		current = new ArrayList<ModelEffect>(effects);
	}

	public void SetCandidateEffects(ArrayList<ModelEffect> effects) {
		candidates = new ArrayList<ModelEffect>(effects);
	}

	public void setMaxeffect(int maxEffect) {
		this.maxEffect = maxEffect;
	}

	public int getMaxeffect() {
		return maxEffect;
	}

	public void setMaxStep(int maxStep) {
		this.maxStep = maxStep;
	}

	public int getMaxStep() {
		return maxStep;
	}

	public void setPin(double pIn) {
		this.pIn = pIn;
	}

	public void setPout(double pOut) {
		this.pOut = pOut;
	}

	/**
	 * @return false when there is no candidate to select from
	 */
	public boolean init() {
		if (candidates == null) {
			candidates = new ArrayList<ModelEffect>();
			for (ModelEffect me : settings.getModelEffects()) {
				if (indexOf(current, me) < 0) {
					candidates.add(me);
				}
			}
		}
		return !candidates.isEmpty();
	}

	/**
	 * @return the next step's tests: the effects in the model and the candidates, by their
	 *         indices among the design matrix's effects
	 */
	public VariableSelectSharedData getShareData() {
		List<Integer> inModel = new ArrayList<Integer>();
		if (settings.isIntercept()) {
			inModel.add(0);
		}
		for (ModelEffect me : current) {
			inModel.add(ftIndex(me));
		}
		int[] cand = new int[candidates.size()];
		for (int i = 0; i < cand.length; i++) {
			cand[i] = ftIndex(candidates.get(i));
		}
		int[] in = new int[inModel.size()];
		for (int i = 0; i < in.length; i++) {
			in[i] = inModel.get(i);
		}
		VariableSelectSharedData data = new VariableSelectSharedData();
		data.setStepwiseShareData(designMatrix, in, cand);
		return data;
	}

	private int ftIndex(ModelEffect me) {
		return indexOf(settings.getModelEffects(), me) + (settings.isIntercept() ? 1 : 0);
	}

	private ModelEffect effectOf(int ft) {
		return settings.getModelEffects().get(ft - (settings.isIntercept() ? 1 : 0));
	}

	private static int indexOf(List<ModelEffect> effects, ModelEffect me) {
		for (int i = 0; i < effects.size(); i++) {
			if (me.equals(effects.get(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Enters or removes one effect by the step's tests, or stops.
	 */
	public void runStep(VariableSelectionMRResult result) {
		nSteps++;
		Tuple2<Integer, Double> best = null;
		for (Tuple2<Integer, Double> t : result.getCandidateStats()) {
			if (best == null || t.second < best.second) {
				best = t;
			}
		}
		Tuple2<Integer, Double> worst = null;
		for (Tuple2<Integer, Double> t : result.getInModelStats()) {
			if (worst == null || t.second > worst.second) {
				worst = t;
			}
		}
		if (best != null && best.second < pIn && current.size() < maxEffect) {
			ModelEffect me = effectOf(best.first);
			current.add(me);
			candidates.remove(indexOf(candidates, me));
			history.add(new VarSelectHistory.Step(true, me, best.second, new ArrayList<ModelEffect>(current)));
		} else if (worst != null && worst.second > pOut) {
			ModelEffect me = effectOf(worst.first);
			current.remove(indexOf(current, me));
			candidates.add(me);
			history.add(new VarSelectHistory.Step(false, me, worst.second, new ArrayList<ModelEffect>(current)));
		} else {
			stop = true;
			stopReason = best != null && best.second < pIn ? STOPREASON.MAXEFFECT_REACHED : STOPREASON.NO_CHANGE;
		}
		if (!stop && (nSteps >= maxStep || nSteps >= 4 * settings.getModelEffects().size() + 4)) {
			stop = true;
			stopReason = STOPREASON.MAXSTEP_REACHED;
		}
		if (!stop && candidates.isEmpty() && (worst == null || worst.second <= pOut)) {
			stop = true;
			stopReason = STOPREASON.NO_CHANGE;
		}
	}

	public boolean isStop() {
		return stop;
	}

	public STOPREASON getStopReason() {
		return stopReason;
	}

	/**
	 * @return the effects selected
	 */
	public List<ModelEffect> getOutModelEffects() {
		return current;
	}

	public VarSelectHistory getModelHistory() {
		return history;
	}
}
