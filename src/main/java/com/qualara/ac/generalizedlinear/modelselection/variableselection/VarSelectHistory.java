package com.qualara.ac.generalizedlinear.modelselection.variableselection;

import com.qualara.ac.acregres.ModelEffect;

import java.util.ArrayList;
import java.util.List;

/**
 * The steps of a forward stepwise selection: which effect entered or was removed, its test's
 * significance, and the effects in the model after the step.
 */
public class VarSelectHistory extends ArrayList<VarSelectHistory.Step> {

	private static final long serialVersionUID = -3319455245618946221L;

	/**
	 * One step of the selection.
	 */
	public static class Step {
		private final boolean entered;
		private final ModelEffect actionEffect;
		private final double significance;
		private final List<ModelEffect> effects;

		public Step(boolean entered, ModelEffect actionEffect, double significance, List<ModelEffect> effects) {
			this.entered = entered;
			this.actionEffect = actionEffect;
			this.significance = significance;
			this.effects = effects;
		}

		/**
		 * @return true if the effect entered, false if it was removed
		 */
		public boolean isEntered() {
			return entered;
		}

		public ModelEffect getActionEffect() {
			return actionEffect;
		}

		public double getSignificance() {
			return significance;
		}

		public List<ModelEffect> getEffects() {
			return effects;
		}
	}
}
