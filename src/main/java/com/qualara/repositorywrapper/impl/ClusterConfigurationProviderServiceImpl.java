package com.qualara.repositorywrapper.impl;

import com.ibm.wsspi.collective.repository.RepositoryConnectionFactory;
import com.ibm.wsspi.collective.repository.RepositoryMember;
import com.ibm.wsspi.kernel.service.location.WsLocationAdmin;
import com.qualara.repositorywrapper.ClusterConfigurationProviderService;
import com.qualara.repositorywrapper.ServiceLifecycleListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

/*
 * Implementation component for plugin configuration information provider.
 */
public class ClusterConfigurationProviderServiceImpl implements ClusterConfigurationProviderService {

	final static String KEY_REPOSITORY_CONNECTION_FACTORY_REF="repositoryConnectionFactory";
	private volatile RepositoryConnectionFactory ivRcf;
	private volatile RepositoryMember ivMember;
	private static ClusterConfigurationProviderService svInstance = null;

	private String ivClusterMemberName = null;

	private static ArrayList<ServiceLifecycleListener> svLifeCycleListeners = new ArrayList<ServiceLifecycleListener>();
	private static boolean svServiceIsActive = false;

	protected void setRepositoryConnectionFactory(RepositoryConnectionFactory ref) {
		ivRcf = ref;
	}

	protected void unsetRepositoryConnectionFactory(RepositoryConnectionFactory ref) {
		ivRcf = null;
	}

	/**
	 * Order matters: ivMember, svInstance and the member name are set before the active flag and
	 * the callbacks, so listeners receive a fully prepared instance.
	 */
	protected synchronized void activate(ComponentContext cc) {
		System.out.println("ClusterConfigurationProviderServiceImpl.activate()....entry");
		RepositoryConnectionFactory ivRcf = this.ivRcf;
		ivMember = RepositoryConnectionFactory.getRepositoryMember();
		svInstance = this;

		/*
		 * Cache the cluster member name for bundles that will later call into this
		 * service in order to read the clustered configuration information.
		 */
		BundleContext bc = cc.getBundleContext();
		ServiceReference locationAdminRef = bc.getServiceReference(WsLocationAdmin.class);
		WsLocationAdmin locationAdmin = (WsLocationAdmin) bc.getService(locationAdminRef);
		ivClusterMemberName = locationAdmin.getServerName();

		synchronized (svLifeCycleListeners) {
			svServiceIsActive = true;

			fireLifecycleListenerActivatedCallbacks();
		}
	}

	protected synchronized void deactivate(ComponentContext cc) {
		// State is cleared before listeners are told, so calls made from serviceDeactivated() see
		// a null member and getConfigurationProperties() returns null.
		ivMember = null;
		synchronized (svLifeCycleListeners) {
			svInstance = null;
			svServiceIsActive = false;

			fireLifecycleListenerDeactivatedCallbacks();
		}
	}

	/**
	 * Do the work in this method to get configuration information from the cluster repository for the
	 *  node specified by the parameter.
	 *
	 *	Return a set of properties stored at the specified repository path. Returns null
	 *  on failure.
	 *
	 * @param pathToConfigurationData Path of the configuration data in the repository.
	 */
	@Override
	public Properties getConfigurationProperties(String pathToConfigurationData) {

		Properties configData = null;

		// With no repository member, either before activation or after deactivation, the method
		// returns null instead of throwing.
		if (ivMember != null) {
			try {
				configData = (Properties) ivMember.getData(pathToConfigurationData);
				System.out.println("ClusterConfigurationProviderServiceImpl.getConfigurationProperties()....data = " + configData.toString());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (NoSuchElementException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return configData;
	}

	/**
	 * Return the name of the local cluster member.
	 *
	 * @return The local cluster member name, or null if the service has not been activated.
	 */
	@Override
	public String getClusterMemberName() {
		return ivClusterMemberName;
	}

	/**
	 *	Return the default cluster name.
	 *
	 * @return The default cluster name.
	 */
	@Override
	public String getClusterName() {
		// Fixed value; it does not depend on the repository or on activation state.
		return "DefaultCluster";
	}
	
	/**
	 *	Return the default collective name.
	 *
	 * @return The default collective name.
	 */
	@Override
	public String getCollectiveName(){
		return "DefaultCollective";		
	}

	/**
	 * A listener added while the service is active is called at once; otherwise it is called from
	 * activate(). Listeners are never removed, and one added twice is called twice.
	 */
	public static void addLifecyleListener(ServiceLifecycleListener listener) {

		synchronized (svLifeCycleListeners) {
			svLifeCycleListeners.add(listener);

			if (svServiceIsActive) {
				listener.serviceActivated(svInstance);
			}
		}
	}

	private void fireLifecycleListenerActivatedCallbacks() {
		for(ServiceLifecycleListener listener : svLifeCycleListeners) {
			if (svServiceIsActive) {
				listener.serviceActivated(svInstance);
			}
		}
	}

	private void fireLifecycleListenerDeactivatedCallbacks() {
		for(ServiceLifecycleListener listener : svLifeCycleListeners) {
			listener.serviceDeactivated();
		}
	}
}
