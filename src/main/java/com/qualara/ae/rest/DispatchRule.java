package com.qualara.ae.rest;

import com.qualara.ae.http.HTTPMethod;

/**
 * A method and path pair a request executor answers, e.g. GET /security/realms.
 */
public class DispatchRule {
    private final String path;
    private final HTTPMethod method;

    private DispatchRule(String path, HTTPMethod method) {
        this.path = path;
        this.method = method;
    }

    public static DispatchRule rule(String path, HTTPMethod method) {
        return new DispatchRule(path, method);
    }

    /**
     * @return true when the request's method and path are this rule's (a trailing slash aside)
     */
    public boolean matches(HTTPMethod requestMethod, String requestPath) {
        return method == requestMethod && requestPath != null && trim(path).equals(trim(requestPath));
    }

    private static String trim(String p) {
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p; //$NON-NLS-1$
    }

    @Override
    public String toString() {
        return method + " " + path; //$NON-NLS-1$
    }
}
