package com.qualara.ae.http.response;

import com.qualara.ae.http.HTTPResponse;

/**
 * An answer whose body is JSON.
 */
public class JsonResponse extends HTTPResponse {

    public JsonResponse(int status, String json) {
        super(status, "application/json", json); //$NON-NLS-1$
    }
}
