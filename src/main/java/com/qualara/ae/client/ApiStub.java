package com.qualara.ae.client;

import com.qualara.ae.security.User;

import java.util.Locale;
import java.util.Map;

/**
 * A client of the engine's API for a user, with messages in a locale.
 */
public class ApiStub {

    private final User user;
    private final Locale locale;
    private final AnalyticApi analyticApi;

    public ApiStub(User user, Locale locale, Map<String, Boolean> executions) {
        this.user = user;
        this.locale = locale;
        this.analyticApi = new AnalyticApi(executions);
    }

    public User getUser() {
        return user;
    }

    public Locale getLocale() {
        return locale;
    }

    public AnalyticApi getAnalyticApi() {
        return analyticApi;
    }
}
