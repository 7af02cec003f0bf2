package com.qualara.ac.output.base.util;

public class PropertyUtil {
	private PropertyUtil() {
		
	}
	
	private static Boolean isCP4DServices = null;

	/**
	 * Used to determine whether the services are running on premise or on CloudPak for Data
	 *
	 * @return Boolean (True), if running on CloudPak (False), otherwise
	 */
	public static Boolean isCP4DServices() {
		// The value is cached after the first call, and only the exact value "TRUE" selects
		// CloudPak, so "true" counts as on premise.
		if (isCP4DServices == null) {
			String sDeployedOnWSLocal = System.getenv("DEPLOYED_ON_WS_LOCAL");
			if (sDeployedOnWSLocal != null && sDeployedOnWSLocal.equals("TRUE")) {
				isCP4DServices = true; // running in CloudPak
			} else {
				isCP4DServices = false; // running on premise
			}
		}
		
		return isCP4DServices;
	}
}
