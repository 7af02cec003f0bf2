package com.qualara.repositorywrapper;

import com.qualara.repositorywrapper.impl.ClusterConfigurationProviderServiceImpl;

/**
 *	This class provides helper methods for handling configuration information stored in a
 *	Cluster repository.  Configuration data is stored in the repository under paths
 *	built by the methods of this class.
 *
 */
public class ClusterConfigurationUtils {

	private static final String ROOT = "/spss.configuration";
	private static final String PATH_SEPERATOR = "/";
	private static final String ANALYTIC_SERVER = "analytic.server";
	private static final String CATALYST = "catalyst";

	public static String getAnalyticServerConfigurationPath() {
		// Yields "/spss.configuration/analytic.server"; ROOT already starts with the separator, so
		// only one separator is inserted between the two segments.
		String path = ROOT.concat(PATH_SEPERATOR).concat(ANALYTIC_SERVER);
		return path;
	}

	public static String getCatalystConfigurationPath() {
		// Yields "/spss.configuration/catalyst".
		String path = ROOT.concat(PATH_SEPERATOR).concat(CATALYST);
		return path;
	}

	/**
	 * Calling this method will cause the configuration service to immediately call back to the
	 * ServiceLifecycleListener.serviceActivated() callback method (if the service is already
	 * active) or will call back as soon as the service is activated.
	 *
	 * @param listener The listener that will be notified about the lifecycle of the configuration service.
	 */
	public static void registerConfigurationServiceLifeCycleListener(
			com.qualara.repositorywrapper.ServiceLifecycleListener listener) {
		// The listener list is static, so registration works before the component is activated,
		// and the callback then arrives from activate().
		ClusterConfigurationProviderServiceImpl.addLifecyleListener(listener);
	}
}
