package com.qualara.repositorywrapper;

/**
 * Told when the cluster configuration service becomes active and when it goes away.
 */
public interface ServiceLifecycleListener {

	void serviceActivated(ClusterConfigurationProviderService service);

	void serviceDeactivated();
}
