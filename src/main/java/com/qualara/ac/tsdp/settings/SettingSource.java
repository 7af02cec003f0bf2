package com.qualara.ac.tsdp.settings;

/**
 * Where the TSDP settings are read from: the parameters, or the TSDP output container of an earlier run.
 */
public enum SettingSource {

	PARAMETERS, CONTAINER;

	/**
	 * Returns the names in declaration order.
	 */
	public static String[] allStringValues() {
		SettingSource[] values = SettingSource.values();
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = values[i].toString();
		}
		return result;
	}
}
