package com.qualara.ae.http;

/**
 * The answer to a REST request: an HTTP status, a content type and a body.
 */
public class HTTPResponse {
    private final int status;
    private final String contentType;
    private final String body;

    public HTTPResponse(int status, String contentType, String body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public int getStatus() {
        return status;
    }

    public String getContentType() {
        return contentType;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return status + " " + body; //$NON-NLS-1$
    }
}
