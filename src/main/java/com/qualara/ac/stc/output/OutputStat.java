package com.qualara.ac.stc.output;

import com.qualara.ac.stc.base.STCInfo;
import com.qualara.ac.stc.base.STCModel;

/**
 * What an STC run reports: the case and location counts of the data and the best models kept.
 */
public class OutputStat {

	private STCInfo info;
	private STCModel[] models;

	public OutputStat(STCInfo info, STCModel[] models) {
		this.info = info;
		this.models = models == null ? new STCModel[0] : models;
	}

	public STCInfo getInfo() {
		return info;
	}

	public STCModel[] getModels() {
		return models;
	}
}
