/*
 * Boots the file system and REST API modules and sends requests through the RuleDispatcher from
 * the service registrar. It checks a GET of the realm list, a POST to the same path that no rule
 * accepts, and a repeat of the GET after the modules are released. The dispatcher is still
 * registered after release, but the realm path then answers 404.
 */
package com.qualara.ae.restapis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ae.filesystem.hdfs.HdfsFileSystemModule;
import com.qualara.ae.http.HTTPMethod;
import com.qualara.ae.http.HTTPRequest;
import com.qualara.ae.http.HTTPResponse;
import com.qualara.ae.rest.RuleDispatcher;
import com.qualara.ae.security.Consumer;
import com.qualara.ae.security.User;
import com.qualara.utilities.services.ServiceRegistrar;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * The REST executors the REST API module registers answer requests through the engine's rule
 * dispatcher, in this process.
 */
class RestApiModuleTest {

    @Test
    void theRealmListExecutorAnswersThroughTheRuleDispatcher() {
        HdfsFileSystemModule fileSystem = new HdfsFileSystemModule();
        RestApiModule rest = new RestApiModule();
        fileSystem.boot();
        rest.boot();
        try {
            RuleDispatcher dispatcher = ServiceRegistrar.get().getService(RuleDispatcher.class);
            User user = new User(new Consumer(null), "ann");
            // Hadoop's local file system has no Kerberos: no realms, an empty answer.
            HTTPResponse realms = dispatcher.dispatch(new HTTPRequest(HTTPMethod.GET, "/security/realms", user, Locale.ENGLISH));
            assertEquals(200, realms.getStatus());
            assertEquals("application/json", realms.getContentType());
            // With no realms to list, the body is empty while the status is still 200.
            assertEquals("", realms.getBody());

            // A null locale is accepted. The 404 body names the method and path that found no
            // rule.
            HTTPResponse wrongMethod = dispatcher.dispatch(new HTTPRequest(HTTPMethod.POST, "/security/realms", user, null));
            assertEquals(404, wrongMethod.getStatus());
            assertTrue(wrongMethod.getBody().contains("POST /security/realms"), wrongMethod.getBody());
        } finally {
            rest.release();
            fileSystem.release();
        }
        RuleDispatcher dispatcher = ServiceRegistrar.get().getService(RuleDispatcher.class);
        // Once the REST API module is released, its rule for this path is gone.
        assertEquals(404, dispatcher.dispatch(new HTTPRequest(HTTPMethod.GET, "/security/realms", null, null)).getStatus());
    }
}
