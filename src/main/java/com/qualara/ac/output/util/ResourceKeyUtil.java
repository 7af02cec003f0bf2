package com.qualara.ac.output.util;

public class ResourceKeyUtil {

	private ResourceKeyUtil() {
	}

	/**
	 * A key safe in a path and as a resource name: each character other than a letter, a digit,
	 * '.', '-' or '_' becomes '_', e.g. "my file (1).csv" gives "my_file__1_.csv".
	 */
	public static String makeStringKey(String name) {
		return name.replaceAll("[^A-Za-z0-9._-]", "_");
	}
}
