package com.qualara.ac.srf.base;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.ac.srf.tree.RFTree;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the state of a build the exporters read: settings, variables, the current job, the
 * shared information and the trees in the model.
 */
public class SRFModelManager {
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	private SRFSettings settings;
	private VarList varList;
	private MapReduceJob jobType = MapReduceJob.UNKNOWN;
	private SRFInfo sharedInfo;
	private List<RFTree> models = new ArrayList<RFTree>();

	public SRFModelManager(SRFSettings settings, VarList varList) {
		this.settings = settings;
		this.varList = varList;
	}

	public void setSettings(SRFSettings settings) {
		this.settings = settings;
	}

	public void setVarList(VarList varList) {
		this.varList = varList;
	}

	public void setJobType(MapReduceJob jobType) {
		this.jobType = jobType;
	}

	public SRFInfo getSharedInfo() {
		return this.sharedInfo;
	}

	public void setSharedInfo(SRFInfo sharedInfo) {
		this.sharedInfo = sharedInfo;
	}

	public List<RFTree> getModels() {
		return this.models;
	}

	/**
	 * Keeps a copy of the list, so later changes to the caller's list do not change the model.
	 */
	public void setModels(List<RFTree> models) {
		this.models = new ArrayList<RFTree>(models);
	}
}
