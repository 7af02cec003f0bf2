package com.qualara.ae.http;

import com.qualara.ae.security.User;

import java.util.Locale;

/**
 * A REST request to the engine: method and path (e.g. GET /security/realms), made by a user
 * that is already authenticated, in the locale its messages are to be in.
 */
public class HTTPRequest {
    private final HTTPMethod method;
    private final String path;
    private final User user;
    private final Locale locale;

    public HTTPRequest(HTTPMethod method, String path, User user, Locale locale) {
        this.method = method;
        this.path = path;
        this.user = user;
        this.locale = locale == null ? Locale.getDefault() : locale;
    }

    public HTTPMethod getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public User getUser() {
        return user;
    }

    public Locale getLocale() {
        return locale;
    }

    @Override
    public String toString() {
        return method + " " + path; //$NON-NLS-1$
    }
}
