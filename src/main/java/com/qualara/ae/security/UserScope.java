package com.qualara.ae.security;

import com.qualara.utilities.thread.ThreadScope;

/**
 * STAND-IN: written so that the file system modules run. Nothing signs users in: code that acts for a user binds
 * it with {@code UserScope.get().doWith(user, work)}.
 * <p>
 * The user the current thread works for.
 */
public class UserScope extends ThreadScope<User> {

    private static final UserScope INSTANCE = new UserScope();

    private UserScope() {
    }

    /**
     * @return the process-wide scope; its value is per thread
     */
    public static UserScope get() {
        return INSTANCE;
    }
}
