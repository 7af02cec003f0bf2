package com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect;

import com.qualara.ac.acregres.ModelEffect;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of distribution and link function selection: the effects of the models and the
 * combinations fitted with their average squared errors.
 */
public class DistLinkSelHistory {

	private ArrayList<ModelEffect> effects = new ArrayList<ModelEffect>();
	private List<DistLinkSelHistoryItem> history = new ArrayList<DistLinkSelHistoryItem>();

	public ArrayList<ModelEffect> getEffects() {
		return effects;
	}

	public void setEffects(ArrayList<ModelEffect> effects) {
		this.effects = effects;
	}

	public List<DistLinkSelHistoryItem> getHistory() {
		return history;
	}

	public void setHistory(List<DistLinkSelHistoryItem> history) {
		this.history = history;
	}
}
