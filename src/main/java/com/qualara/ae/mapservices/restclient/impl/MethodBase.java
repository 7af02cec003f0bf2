package com.qualara.ae.mapservices.restclient.impl;

import com.qualara.ae.mapservices.restclient.exception.EsriClientRequestException;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.httpclient.HttpMethod;

/**
 * One request to a map service: a URI (absolute, or relative to the service's base URL),
 * request headers and a body; apply() sends it with the client of {@link EsriClientScope}.
 */
public abstract class MethodBase {
    protected final String uriStr;
    protected final Map<String, String> headers;
    protected final String body;

    protected MethodBase(String uriStr, Map<String, String> headers, String body) {
        this.uriStr = uriStr;
        this.headers = headers;
        this.body = body;
    }

    public abstract RestResponse apply() throws EsriClientRequestException;

    /**
     * @return the request's URL: the URI when it is absolute, else the base URL followed by it
     */
    protected String makeURL(HttpController hc) {
        if (uriStr.startsWith("http://") || uriStr.startsWith("https://")) { //$NON-NLS-1$ //$NON-NLS-2$
            return uriStr;
        }
        return hc.getBaseUrl() + (uriStr.startsWith("/") ? "" : "/") + uriStr; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * Sends the method with the request headers and reads the answer.
     */
    protected RestResponse executeMethod(HttpMethod method, HttpController hc) throws IOException {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                method.setRequestHeader(header.getKey(), header.getValue());
            }
        }
        int status = hc.getHttpClient().executeMethod(method);
        return new RestResponse(status, method.getResponseBodyAsString());
    }

    /**
     * Gives the method's connection back; null is ignored.
     */
    protected void release(HttpMethod method) {
        if (method != null) {
            method.releaseConnection();
        }
    }
}
