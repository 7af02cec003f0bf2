/*
 * Holds an Extension and caches its Bayes net settings, read once in setExtension;
 * getBayesNetSettings returns null until that call.
 */
package com.qualara.ac.output.xmldata.pmml;

import com.qualara.ac.output.xmldata.pmml.bayesnetmodel.BayesNetSettings;

public class MiningBuildTask {
	
	private Extension extension;
	
	private BayesNetSettings bayesNetSettings;

	public Extension getExtension() {
		return extension;
	}

	public void setExtension(Extension extension) {
		this.extension = extension;
		this.bayesNetSettings = this.extension.getBayesNetSettings();
	}

	public BayesNetSettings getBayesNetSettings() {
		return bayesNetSettings;
	}

}
