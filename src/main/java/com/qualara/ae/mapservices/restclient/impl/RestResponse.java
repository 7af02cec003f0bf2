package com.qualara.ae.mapservices.restclient.impl;

/**
 * A map service's answer: the HTTP status and the body (JSON for f=json requests).
 */
public class RestResponse {
    private final int status;
    private final String body;

    public RestResponse(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public int getStatus() {
        return status;
    }

    public String getBody() {
        return body;
    }
}
