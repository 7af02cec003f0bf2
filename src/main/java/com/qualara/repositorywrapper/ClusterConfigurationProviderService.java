package com.qualara.repositorywrapper;

import java.util.Properties;

/**
 * Configuration the cluster repository holds for this cluster member: properties by repository
 * path (see {@link ClusterConfigurationUtils} for the paths), and the names of the member, the
 * cluster and the collective.
 */
public interface ClusterConfigurationProviderService {

	/**
	 * @return the properties stored at the repository path, or null on failure
	 */
	Properties getConfigurationProperties(String pathToConfigurationData);

	String getClusterMemberName();

	String getClusterName();

	String getCollectiveName();
}
