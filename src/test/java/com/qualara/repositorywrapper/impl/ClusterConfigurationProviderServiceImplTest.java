/*
 * Drives ClusterConfigurationProviderServiceImpl through activate and deactivate with proxy
 * contexts. It writes an analytic properties file into a temporary repository and points the
 * system property collective.repository.dir at that folder. It then registers a listener that
 * records each activation, as member name plus the properties read through the service, and each
 * deactivation. The ComponentContext proxy answers getBundleContext with a BundleContext proxy,
 * whose getService returns a WsLocationAdmin giving "member1". The file, the property and the
 * listener are all set up before activate, because the event list is checked right after it.
 */
package com.qualara.repositorywrapper.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.wsspi.kernel.service.location.WsLocationAdmin;
import com.qualara.repositorywrapper.ClusterConfigurationProviderService;
import com.qualara.repositorywrapper.ClusterConfigurationUtils;
import com.qualara.repositorywrapper.ServiceLifecycleListener;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

/**
 * The cluster configuration component activated and deactivated as the application server does
 * it (the server's contexts here are proxies), reading the configuration of the repository.
 */
class ClusterConfigurationProviderServiceImplTest {

    @TempDir
    File repository;

    @Test
    void listenersGetTheActivatedServiceWhichReadsTheRepositoryConfiguration() throws Exception {
        File analytic = new File(repository, "spss.configuration/analytic.server.properties");
        analytic.getParentFile().mkdirs();
        Files.write(analytic.toPath(), "engine.threads=4\n".getBytes(StandardCharsets.UTF_8));
        System.setProperty("collective.repository.dir", repository.getAbsolutePath());

        final List<Object> events = new ArrayList<Object>();
        ClusterConfigurationUtils.registerConfigurationServiceLifeCycleListener(new ServiceLifecycleListener() {
            public void serviceActivated(ClusterConfigurationProviderService service) {
                events.add(service.getClusterMemberName() + " "
                        + service.getConfigurationProperties(ClusterConfigurationUtils.getAnalyticServerConfigurationPath()));
            }

            public void serviceDeactivated() {
                events.add("deactivated");
            }
        });
        WsLocationAdmin location = () -> "member1";
        BundleContext bundle = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { BundleContext.class },
                (proxy, method, args) -> method.getName().equals("getService") ? location : null);
        ComponentContext context = (ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ComponentContext.class },
                (proxy, method, args) -> method.getName().equals("getBundleContext") ? bundle : null);

        ClusterConfigurationProviderServiceImpl service = new ClusterConfigurationProviderServiceImpl();
        service.activate(context);
        // The list holds the one activation event, whose second part is the printed form of the
        // analytic properties holding the single key written above.
        assertEquals("[member1 {engine.threads=4}]", events.toString());
        // No catalyst file was written, so that lookup is expected to give null.
        assertNull(service.getConfigurationProperties(ClusterConfigurationUtils.getCatalystConfigurationPath()));
        service.deactivate(context);
        assertEquals("deactivated", events.get(1));
        // After deactivate, even the analytic path that was read before is expected to give null.
        assertNull(service.getConfigurationProperties(ClusterConfigurationUtils.getAnalyticServerConfigurationPath()));
    }
}
