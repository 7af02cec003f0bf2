package com.qualara.ae.mapservices.restclient.api;

import com.qualara.ae.mapservices.restclient.impl.HttpController;

/**
 * A client of one map service (an ArcGIS REST endpoint), known by its base URL.
 */
public class EsriRemoteClient {
    private final HttpController httpController;

    public EsriRemoteClient(String baseUrl) {
        this.httpController = new HttpController(baseUrl);
    }

    public HttpController getHttpController() {
        return httpController;
    }
}
