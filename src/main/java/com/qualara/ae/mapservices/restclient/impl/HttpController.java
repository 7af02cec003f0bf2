package com.qualara.ae.mapservices.restclient.impl;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

/**
 * The HTTP side of a map service client: the service's base URL (e.g.
 * "http://maps.example.com/arcgis/rest/services") and the HTTP client its requests go through.
 */
public class HttpController {
    private final String baseUrl;
    private final HttpClient httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());

    public HttpController(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl; //$NON-NLS-1$
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }
}
