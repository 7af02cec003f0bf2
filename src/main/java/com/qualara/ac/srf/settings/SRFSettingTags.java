package com.qualara.ac.srf.settings;

/**
 * Default values of settings that are not plain numbers or flags.
 */
public class SRFSettingTags {
	public String copyright() {
		return "Copyright Example Ltd. 2011";
	}

	/** Default way to give the minimal support of candidate nodes of interesting rules. */
	public static final String DefaultValue_minimalSupportOfCandicatesBy = SRFWayOfThresholdOfMinimalSupport.Percentage.name();
}
