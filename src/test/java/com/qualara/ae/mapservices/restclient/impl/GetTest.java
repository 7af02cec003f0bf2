/*
 * Starts an HTTP server on the loopback address at a free port. It answers requests under the
 * services path with a JSON body echoing the request's query string and its X-Key header. A Get
 * with a path relative to the client's base address runs inside EsriClientScope.doWith, which
 * supplies the client it uses. The echoed body shows that the path, query and header reached the
 * server. After the server stops, a second Get to the same port fails, and the failure's message
 * code is checked.
 */
package com.qualara.ae.mapservices.restclient.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.ae.mapservices.restclient.api.EsriRemoteClient;
import com.qualara.ae.mapservices.restclient.exception.EsriClientRequestException;
import com.qualara.ae.mapservices.restclient.i18n.Messages;
import com.qualara.utilities.thread.ThreadScope;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * A GET to a map service (here one on loopback) through the client of the current scope.
 */
class GetTest {

    @Test
    void aGetReachesTheMapServiceOfTheScopeAndAFailureIsReported() throws Exception {
        // Port 0 lets the system pick a free port, read back after start. A backlog of 0 leaves
        // the queue length to the system.
        HttpServer service = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        service.createContext("/arcgis/rest/services", exchange -> {
            byte[] body = ("{\"query\":\"" + exchange.getRequestURI().getQuery() + "\",\"key\":\""
                    + exchange.getRequestHeaders().getFirst("X-Key") + "\"}").getBytes(StandardCharsets.UTF_8);
            // The declared length is the byte count of the body, not its character count.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        service.start();
        int port = service.getAddress().getPort();
        try {
            // The Get path is appended to this base: "services/World?f=json" reaches
            // /arcgis/rest/services/World, which falls under the server's context. The handler
            // then sees the query f=json.
            EsriRemoteClient client = new EsriRemoteClient("http://localhost:" + port + "/arcgis/rest/");
            RestResponse response = EsriClientScope.get().doWith(client, new ThreadScope.Scope<RestResponse>() {
                public RestResponse apply() {
                    return new Get("services/World?f=json", Collections.singletonMap("X-Key", "k1")).apply();
                }
            });
            assertEquals(200, response.getStatus());
            assertEquals("{\"query\":\"f=json\",\"key\":\"k1\"}", response.getBody());
        } finally {
            // stop(0) shuts the server without waiting, so nothing listens on the port afterwards.
            service.stop(0);
        }
        // The scope body returns the exception instead of throwing it, so the test can inspect it
        // after doWith.
        EsriClientRequestException failed = EsriClientScope.get().doWith(new EsriRemoteClient("http://localhost:" + port),
                new ThreadScope.Scope<EsriClientRequestException>() {
                    public EsriClientRequestException apply() {
                        try {
                            new Get("/services").apply();
                            return null;
                        } catch (EsriClientRequestException e) {
                            return e;
                        }
                    }
                });
        assertEquals(Messages.MAP_SERVICE_QUERY_FAILED.getCode(), failed.getLocMsg().getCode());
    }
}
