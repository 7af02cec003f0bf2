/*
 * Groups what explains a model: an overall model quality, cluster model profiles, and a list of
 * predictive model quality entries, of which the single-entry getter exposes only the first.
 */
package com.qualara.ac.output.xmldata.pmml.modelexplanation;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.pmml.cluster.ModelProfiles;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.List;

@SuppressWarnings("PMD")
@Copyright
public class ModelExplanation {
	
	private ModelQuality modelQuality;
	
	private ModelProfiles modelProfile;
	
	private List<PredictiveModelQuality> predictiveModelQuality;

	public ModelQuality getModelQuality() {
		return modelQuality;
	}

	public void setModelQuality(ModelQuality modelQuality) {
		this.modelQuality = modelQuality;
	}

	public ModelProfiles getModelProfile() {
		return modelProfile;
	}

	@Path(xpath="Extension/ModelProfiles")
	public void setModelProfile(ModelProfiles modelProfile) {
		// The annotation binds this setter to the xpath Extension/ModelProfiles, which names a
		// nested element, not a direct child.
		this.modelProfile = modelProfile;
	}

	/**
	 * Returns the first entry of the predictive model quality list.
	 */
	public PredictiveModelQuality getPredictiveModelQuality() {
		// Returns null both when the list was never set and when it is empty, so callers need not
		// guard against IndexOutOfBoundsException; entries after the first are reachable only
		// through getPredictiveModelQualityAll.
		if (predictiveModelQuality == null || predictiveModelQuality.isEmpty()) {
			return null;
		}
		return predictiveModelQuality.get(0);
	}
	
	public List<PredictiveModelQuality> getPredictiveModelQualityAll() {
		// Returns the stored list itself, which is null until a list is set.
		return predictiveModelQuality;
	}

	public void setPredictiveModelQuality(List<PredictiveModelQuality> predictiveModelQuality) {
		this.predictiveModelQuality = predictiveModelQuality;
	}
}
